// Stand-in for the host's capability: a field stored in a database column.
package com.im.df.api.capabilities;

public interface DBFieldCapability {

    String getColumnName();
}
