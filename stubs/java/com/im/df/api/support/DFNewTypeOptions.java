// Stand-in for the host's options of a new item.
package com.im.df.api.support;

public interface DFNewTypeOptions {
}
