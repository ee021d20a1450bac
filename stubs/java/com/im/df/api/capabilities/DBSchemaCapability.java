// Stand-in for the host's capability: a schema stored in a database.
package com.im.df.api.capabilities;

public interface DBSchemaCapability {

    java.util.Collection<String> getAllTableNames(String dbSchemaName);

    String getDefaultDBSchemaName();

    int getMaxTableNameLength();
}
