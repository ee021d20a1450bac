// Stand-in for the host's query expression; only the query for all rows is used.
package com.im.df.api.dml;

public final class DFTermExpression {

    public static final DFTermExpression ALL_DATA = new DFTermExpression();

    private DFTermExpression() {
    }
}
