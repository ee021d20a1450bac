// Stand-in for the host's database name qualified by its database schema.
package com.im.commons.db.util;

public final class SchemaQualifiedName {

    private final String schema;
    private final String name;

    public SchemaQualifiedName(String schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }
}
