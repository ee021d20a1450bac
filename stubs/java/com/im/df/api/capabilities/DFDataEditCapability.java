// Stand-in for the host's capability: a table whose rows may be edited.
package com.im.df.api.capabilities;

public interface DFDataEditCapability {

    enum Type { INSERT, UPDATE, DELETE }

    boolean isEditable(Type type);
}
