// Stand-in for the host's field of a table, with its type and its database column.
package com.im.df.api.ddl;

import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.memory.MemoryEntity;
import com.im.df.memory.MemoryItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DFField extends MemoryItem implements DBFieldCapability {

    public enum Type { INTEGER, FLOAT, TEXT, DATE, BOOLEAN, STRUCTURE }

    public interface Convertor {
        Object convert(Object value, Object options);
    }

    private final MemoryEntity entity;
    private final String columnName;
    private final Type type;

    public DFField(MemoryEntity entity, String id, String name, String columnName, Type type) {
        super(id, name);
        this.entity = entity;
        this.columnName = columnName;
        this.type = type;
    }

    /** A structure field carries the structure capability. */
    public static DFField create(MemoryEntity entity, String id, String name, String columnName, Type type) {
        return type == Type.STRUCTURE ? new StructureField(entity, id, name, columnName) : new DFField(entity, id, name, columnName, type);
    }

    @Override
    public String getColumnName() {
        return columnName;
    }

    public Type getType() {
        return type;
    }

    public DFEntity getEntity() {
        return entity;
    }

    @Override
    public boolean isValid() {
        return entity.getFields().getItems().contains(this);
    }

    /** Converts a value (of any type, or its text) into this field's type; null stays null. */
    public Convertor getConvertor() {
        return (value, options) -> {
            if (value == null || type == Type.STRUCTURE) {
                return value;
            }
            String text = value.toString().trim();
            try {
                switch (type) {
                    case INTEGER:
                        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
                    case FLOAT:
                        return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
                    case BOOLEAN:
                        return value instanceof Boolean ? value : Boolean.valueOf(text);
                    case DATE:
                        return value instanceof java.util.Date ? value : new SimpleDateFormat("yyyy-MM-dd").parse(text);
                    default:
                        return value.toString();
                }
            } catch (NumberFormatException | ParseException ex) {
                throw new IllegalArgumentException("Cannot convert " + value + " for field " + name, ex);
            }
        };
    }

    private static final class StructureField extends DFField implements DFFieldStructureCapability {
        StructureField(MemoryEntity entity, String id, String name, String columnName) {
            super(entity, id, name, columnName, Type.STRUCTURE);
        }
    }
}
