// Stand-in for the host's capability: a field holding structures.
package com.im.df.api.capabilities;

public interface DFFieldStructureCapability {
}
