// Stand-in for the host's capability: a field holding plain data of one type.
package com.im.df.api.capabilities;

public interface DFFieldDataTypeCapability {
}
