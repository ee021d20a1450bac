// Stand-in for the host's options of a new structure table.
package com.im.df.api.support;

import com.im.commons.db.util.SchemaQualifiedName;

public final class DFNewTypeWellKnownOptions {

    private DFNewTypeWellKnownOptions() {
    }

    public static class NewJChemBaseEntity implements DFNewTypeOptions {

        private int jchemTableType = 1;
        private String name;
        private SchemaQualifiedName tableName;

        public int getJchemTableType() {
            return jchemTableType;
        }

        public void setJchemTableType(int jchemTableType) {
            this.jchemTableType = jchemTableType;
        }

        public String getNewDFItemName() {
            return name;
        }

        public void setNewDFItemNameSafe(String name) {
            this.name = name;
        }

        public SchemaQualifiedName getTableName() {
            return tableName;
        }

        public void setTableName(SchemaQualifiedName tableName) {
            this.tableName = tableName;
        }
    }
}
