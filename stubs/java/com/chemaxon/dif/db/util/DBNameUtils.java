// Stand-in for the host's database name rules: checks names and turns display names into valid,
// unused identifiers.
package com.chemaxon.dif.db.util;

import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class DBNameUtils {

    public static final int MAX_DB_IDENTIFIER_LENGTH = 30;

    private DBNameUtils() {
    }

    /** TABLE and COLUMN names are database identifiers; ENTITY and FIELD names are display names. */
    public enum VType { TABLE, COLUMN, ENTITY, FIELD }

    public interface Validator {

        String validate(String name);

        String normalizeName(String name);
    }

    public static class DefaultValidator implements Validator {

        private final VType type;
        private final List<String> used = new ArrayList<>();
        private int maxLength = MAX_DB_IDENTIFIER_LENGTH;

        public DefaultValidator(VType type) {
            this.type = type;
        }

        public DefaultValidator(VType type, String[] usedNames) {
            this(type, Arrays.asList(usedNames), MAX_DB_IDENTIFIER_LENGTH);
        }

        public DefaultValidator(VType type, Collection<String> usedNames, int maxLength) {
            this.type = type;
            used.addAll(usedNames);
            this.maxLength = maxLength;
        }

        /** Column names of fields, names of other items. */
        public DefaultValidator(VType type, DFContainer<?> items) {
            this.type = type;
            for (DFItem item : items.getItems()) {
                used.add(type == VType.COLUMN && item instanceof DBFieldCapability
                        ? ((DBFieldCapability) item).getColumnName() : item.getName());
            }
        }

        public void setMaxLength(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public String validate(String name) {
            if (name == null || name.trim().isEmpty()) {
                return "The name is empty";
            }
            if (name.length() > maxLength) {
                return "The name " + name + " is longer than " + maxLength + " characters";
            }
            return isUsed(name) ? "The name " + name + " is already used" : null;
        }

        @Override
        public String normalizeName(String name) {
            String base = name.trim();
            if (type == VType.TABLE || type == VType.COLUMN) {
                base = base.replaceAll("[^A-Za-z0-9_]", "_");
                if (base.isEmpty() || !Character.isLetter(base.charAt(0))) {
                    base = "T" + base;
                }
            }
            String candidate = cut(base, "");
            for (int i = 2; isUsed(candidate); i++) {
                candidate = cut(base, String.valueOf(i));
            }
            return candidate;
        }

        private String cut(String base, String suffix) {
            return base.substring(0, Math.min(base.length(), maxLength - suffix.length())) + suffix;
        }

        private boolean isUsed(String name) {
            for (String u : used) {
                if (u != null && u.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
