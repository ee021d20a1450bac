// Stand-in for the host's field helpers.
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.util.DIFUtilities;
import com.im.df.memory.MemoryEntity;

import java.util.ArrayList;
import java.util.List;

public final class DFFields {

    private DFFields() {
    }

    public static List<String> toNames(List<DFField> fields) {
        List<String> names = new ArrayList<>();
        for (DFField f : fields) {
            names.add(f.getName());
        }
        return names;
    }

    public static DFField createIntegerField(DFEntity entity, String name, String columnName, DFEnvironmentRW env) {
        return ((MemoryEntity) DIFUtilities.unwrap(entity)).addField(name, columnName, DFField.Type.INTEGER);
    }

    public static boolean isInteger(DFField f) {
        return f.getType() == DFField.Type.INTEGER;
    }

    public static boolean isFloat(DFField f) {
        return f.getType() == DFField.Type.FLOAT;
    }

    public static boolean isText(DFField f) {
        return f.getType() == DFField.Type.TEXT;
    }

    public static boolean isDate(DFField f) {
        return f.getType() == DFField.Type.DATE;
    }

    public static boolean isBoolean(DFField f) {
        return f.getType() == DFField.Type.BOOLEAN;
    }
}
