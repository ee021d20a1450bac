// Stand-in for the host's capability: a table of structures, of a table type.
package com.im.df.api.capabilities;

public interface StructureEntityCapability {

    int getJchemTableType();
}
