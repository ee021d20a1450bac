// Stand-in for the host's capability: a kind of table that holds structures.
package com.im.df.api.capabilities;

public interface JChemEntityCapability {
}
