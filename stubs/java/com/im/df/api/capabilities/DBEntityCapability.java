// Stand-in for the host's capability: a table stored in a database table.
package com.im.df.api.capabilities;

public interface DBEntityCapability {

    String getTableName();
}
