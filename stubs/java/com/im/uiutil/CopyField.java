// Stand-in for the host's copy field: a field of a source table copied into a field of a target table.
package com.im.uiutil;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import com.im.df.memory.MemoryEntity;

public class CopyField {

    private final String srcFieldId;
    private String fieldName;
    private final String columnName;
    private String fieldId;

    public CopyField(String srcFieldId, String fieldName, String columnName, String fieldId) {
        this.srcFieldId = srcFieldId;
        this.fieldName = fieldName;
        this.columnName = columnName;
        this.fieldId = fieldId;
    }

    public CopyField(String srcFieldId, String fieldName, String columnName) {
        this(srcFieldId, fieldName, columnName, null);
    }

    public String getSrcFieldId() {
        return srcFieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public DFField getSrcField(DFEntity source) {
        return source.getFields().findItemById(srcFieldId);
    }

    /** True when the field id names a field of the target. */
    public boolean exists(DFEntity target) {
        return fieldId != null && target.getFields().findItemById(fieldId) != null;
    }

    /** Adds to the target a field of the source field's type and keeps its id. */
    public void create(DFEntity source, DFEntity target, DFEnvironmentRW env) {
        String column = columnName != null ? columnName
                : new DBNameUtils.DefaultValidator(DBNameUtils.VType.COLUMN, target.getFields()).normalizeName(fieldName);
        DFField field = ((MemoryEntity) DIFUtilities.unwrap(target)).addField(fieldName, column, getSrcField(source).getType());
        fieldId = field.getId();
    }
}
