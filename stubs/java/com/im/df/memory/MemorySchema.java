// Part of the stand-in for the host's data layer: an in-memory schema read from a schema file.
package com.im.df.memory;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFDataProvider;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewJChemBaseEntity;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MemorySchema extends MemoryItem implements DFSchema, DFLockable, DBSchemaCapability {

    private final SchemaProviderCookie cookie;
    private final List<DFEntity> entities = Collections.synchronizedList(new ArrayList<>());
    private final List<DFDataTree> trees = Collections.synchronizedList(new ArrayList<>());

    public MemorySchema(String id, String name, SchemaProviderCookie cookie) {
        super(id, name);
        this.cookie = cookie;
    }

    public SchemaProviderCookie getCookie() {
        return cookie;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public DFContainer<DFEntity> getEntities() {
        return new DFContainer<>(entities, NewEntityType::new);
    }

    @Override
    public DFContainer<DFDataTree> getDataTrees() {
        return new DFContainer<>(trees, null);
    }

    @Override
    public DFLockable getLockable() {
        return this;
    }

    @Override
    public boolean isLockedForever() {
        return false;
    }

    @Override
    public DFDataProvider getDataProvider() {
        return new DFDataProvider();
    }

    @Override
    public Collection<String> getAllTableNames(String dbSchemaName) {
        List<String> names = new ArrayList<>();
        for (DFEntity e : getEntities().getItems()) {
            names.add(((MemoryEntity) e).getTableName());
        }
        return names;
    }

    @Override
    public String getDefaultDBSchemaName() {
        return "DATA";
    }

    @Override
    public int getMaxTableNameLength() {
        return DBNameUtils.MAX_DB_IDENTIFIER_LENGTH;
    }

    /** A table with a structure field; its table name is made valid and unused. */
    public MemoryEntity addEntity(String entityName, String tableName, int tableType) {
        String table = new DBNameUtils.DefaultValidator(DBNameUtils.VType.TABLE, getAllTableNames(null),
                getMaxTableNameLength()).normalizeName(tableName);
        MemoryEntity entity = new MemoryEntity(this, uniqueId("entity:" + entityName, getEntities()), entityName, table, tableType);
        entities.add(entity);
        return entity;
    }

    public DFDataTree addDataTree(String treeName, DFEntity entity) {
        DFDataTree tree = new DFDataTree(this, uniqueId("tree:" + treeName, getDataTrees()), treeName, entity);
        trees.add(tree);
        return tree;
    }

    public void remove(DFItem item) {
        trees.remove(item);
        entities.remove(item);
    }

    /** The id itself, or with the first free number appended: ids follow names, so they stay the same from run to run. */
    static String uniqueId(String id, DFContainer<?> container) {
        String candidate = id;
        for (int i = 2; container.findItemById(candidate) != null; i++) {
            candidate = id + "#" + i;
        }
        return candidate;
    }

    /** New structure tables of the type, name and table name set in the options. */
    private final class NewEntityType implements DFNewType<DFEntity>, JChemEntityCapability {

        private final NewJChemBaseEntity options = new NewJChemBaseEntity();

        @Override
        public NewJChemBaseEntity getOptions() {
            return options;
        }

        @Override
        public List<DFEntity> create(DFEnvironmentRW env) {
            String table = options.getTableName() != null ? options.getTableName().getName() : options.getNewDFItemName();
            return Collections.singletonList(addEntity(options.getNewDFItemName(), table, options.getJchemTableType()));
        }
    }
}
