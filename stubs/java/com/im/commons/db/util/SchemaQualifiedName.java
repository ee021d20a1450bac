// Stand-in for the host's database name qualified by its database schema (the in-memory data has one).
package com.im.commons.db.util;

public final class SchemaQualifiedName {

    private final String name;

    public SchemaQualifiedName(String schema, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
