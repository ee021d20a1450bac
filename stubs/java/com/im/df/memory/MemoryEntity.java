// Part of the stand-in for the host's data layer: an in-memory table of structures with its
// fields, rows (values by field id) and lists.
package com.im.df.memory;

import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemoryEntity extends MemoryItem implements DFEntity, DBEntityCapability, StructureEntityCapability, DFDataEditCapability {

    private final MemorySchema schema;
    private final String tableName;
    private final int tableType;
    private final List<DFField> fields = Collections.synchronizedList(new ArrayList<>());
    private final List<DFList> lists = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, Map<String, Object>> rows = new LinkedHashMap<>();
    private int nextRowId = 1;

    MemoryEntity(MemorySchema schema, String id, String name, String tableName, int tableType) {
        super(id, name);
        this.schema = schema;
        this.tableName = tableName;
        this.tableType = tableType;
        addField("Structure", "CD_STRUCTURE", DFField.Type.STRUCTURE);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public int getJchemTableType() {
        return tableType;
    }

    @Override
    public boolean isEditable(Type type) {
        return true;
    }

    @Override
    public boolean isValid() {
        return schema.getEntities().getItems().contains(this);
    }

    @Override
    public DFSchema getSchema() {
        return schema;
    }

    @Override
    public DFContainer<DFField> getFields() {
        return new DFContainer<>(fields, null);
    }

    public DFContainer<DFList> getLists() {
        return new DFContainer<>(lists, null);
    }

    public DFField getStructureField() {
        for (DFField f : getFields().getItems()) {
            if (f instanceof DFFieldStructureCapability) {
                return f;
            }
        }
        return null;
    }

    public DFField addField(String fieldName, String columnName, DFField.Type type) {
        DFField field = DFField.create(this, MemorySchema.uniqueId("field:" + name + "/" + fieldName, getFields()),
                fieldName, columnName, type);
        fields.add(field);
        return field;
    }

    /** A list of the rows at these 1-based positions. */
    public DFList addList(String listName, List<Integer> positions) {
        List<Integer> all = getRowIds();
        List<Integer> ids = new ArrayList<>();
        for (int p : positions) {
            ids.add(all.get(p - 1));
        }
        MemoryList list = new MemoryList(this, MemorySchema.uniqueId("list:" + name + "/" + listName, getLists()), listName, ids);
        lists.add(list);
        return list;
    }

    public synchronized List<Integer> getRowIds() {
        return new ArrayList<>(rows.keySet());
    }

    /** A copy of the row's values by field id, or null for an unknown id. */
    public synchronized Map<String, Object> getRow(Integer rowId) {
        Map<String, Object> row = rows.get(rowId);
        return row == null ? null : new HashMap<>(row);
    }

    /** Adds a row; values of unknown field ids are dropped. */
    public synchronized Integer insert(Map<String, Object> values) {
        Map<String, Object> row = new HashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (getFields().findItemById(e.getKey()) != null) {
                row.put(e.getKey(), e.getValue());
            }
        }
        rows.put(nextRowId, row);
        return nextRowId++;
    }

    public synchronized void delete(Collection<?> ids) {
        rows.keySet().removeAll(ids);
    }
}
