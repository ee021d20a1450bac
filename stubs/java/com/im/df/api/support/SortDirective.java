// Stand-in for the host's sort order of a query; rows of the in-memory data keep their order.
package com.im.df.api.support;

public final class SortDirective {

    public static final SortDirective EMPTY = new SortDirective();

    private SortDirective() {
    }
}
