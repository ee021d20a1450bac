/*
 * Creates a new JChem-based entity and data tree in a target schema for reaction output, then adds
 * the fields that each reactor input asks for. The setters must run first, because createDataTree
 * reads targetSchema, targetDataTreeName, tableName and reactorInputs from the fields.
 * createDataTree makes every schema change inside a background task and blocks until that task
 * ends. It then returns the tree the task stored in targetDataTree, the same field that
 * getTargetDataTree returns or fills by a lookup by name.
 */
package com.im.ijc.reactor;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.df.util.DFViewsUtils;
import com.im.uiutil.CopyField;

import java.util.List;

import org.openide.util.NbBundle;

public class EntityBuilder {

    private DFSchema targetSchema;
    private String targetDataTreeName;
    private String tableName;
    private DFDataTree targetDataTree;
    private ReactorInput[] reactorInputs;

    public EntityBuilder() {
    }

    public void setTargetDataTreeName(String targetDataTreeName) {
        this.targetDataTreeName = targetDataTreeName;
    }

    /**
     * Caches the first non-null lookup result; a null result is not cached, so later calls search
     * again. targetSchema must be set before the first call.
     */
    public DFDataTree getTargetDataTree() {
        if (targetDataTree == null) {
            targetDataTree = targetSchema.getDataTrees().findItemByName(targetDataTreeName);
        }
        return targetDataTree;
    }

    public void setTargetEntityName(String targetEntityName) {
        this.tableName = targetEntityName;
    }

    public void setTargetSchema(DFSchema targetSchema) {
        this.targetSchema = targetSchema;
    }

    public void setReactorInputs(ReactorInput[] reactorInputs) {
        this.reactorInputs = reactorInputs;
    }

    /**
     * tableType goes unchanged into the new entity's options as its JChem table type. The steps
     * run in order: build the entity, add its fields, create the data tree on it, rename and
     * describe the tree, then create its view.
     */
    public DFDataTree createDataTree(final int tableType) {
        UIBackgroundRunnerRW task = new UIBackgroundRunnerRW(targetSchema.getLockable(),
                NbBundle.getBundle(EntityBuilder.class).getString("ReactionExport.msg.CreateDataTree"), false) {

            @Override
            public void phase1InRequestProcessor() {
                DFEntity entity = createJChemBaseEntity(targetDataTreeName, tableName);
                updateCopyFields(entity, getEnvironment());
                targetDataTree = DFDataTrees.createDataTree(entity, entity.getName(), getEnvironment());
                targetDataTree.setName(targetDataTreeName, getEnvironment());
                targetDataTree.setDescription(NbBundle.getBundle(ExecuteReaction.class).getString("ReactionExport.msg.OutputFromReaction"), getEnvironment());
                DFViewsUtils.createViewForDataTree(targetDataTree, null, getEnvironment());
            }

            private DFEntity createJChemBaseEntity(String name, String tableName) {
                // Picks the first offered entity type with JChemEntityCapability; its options are
                // cast to NewJChemBaseEntity, so a type with other options throws
                // ClassCastException.
                DFNewType<DFEntity> nt = DIFUtilities.findFirstAppropriateNewType(targetSchema.getEntities().getNewTypes(),
                        false, new Class[]{JChemEntityCapability.class}, new Class[0]);
                DFNewTypeWellKnownOptions.NewJChemBaseEntity newEntityOptions = (DFNewTypeWellKnownOptions.NewJChemBaseEntity) nt.getOptions();
                newEntityOptions.setJchemTableType(tableType);
                newEntityOptions.setNewDFItemNameSafe(name);
                DBSchemaCapability dbSchema = DIFUtilities.findCapability(targetSchema, DBSchemaCapability.class);
                DBNameUtils.Validator validator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.TABLE, dbSchema.getAllTableNames(
                        dbSchema.getDefaultDBSchemaName()), dbSchema.getMaxTableNameLength());
                // This assigns the parameter, which shadows the field, so the tableName field
                // keeps the requested name. The validator is given the table names already in the
                // default DB schema and the maximum table name length.
                tableName = validator.normalizeName(tableName);
                newEntityOptions.setTableName(new SchemaQualifiedName(dbSchema.getDefaultDBSchemaName(), tableName));
                return nt.create(getEnvironment()).iterator().next();
            }
        };
        // waitFinished blocks the caller until phase1InRequestProcessor returns, which is why the
        // next line can read the field the task set.
        task.start().waitFinished();

        return targetDataTree;
    }

    /**
     * A copy field is created only when it does not exist on the entity and no entity field
     * already has its name; a name clash reports an error and skips that field.
     */
    public void updateCopyFields(DFEntity entity, DFEnvironmentRW env) {
        for (ReactorInput ri : reactorInputs) {
            for (CopyField copyField : ri.getCopyFields()) {
                if (!copyField.exists(entity)) {
                    // Names are recomputed for each copy field, so fields created earlier in this
                    // loop count as clashes.
                    List<String> names = DFFields.toNames(entity.getFields().getItems());
                    if (!names.contains(copyField.getFieldName())) {
                        copyField.create(ri.getEntity(), entity, env);
                    } else {
                        ReactorUtils.showErrorMessage(NbBundle.getMessage(EntityBuilder.class, "EntityBuilder.msg.fieldExist", copyField.getFieldName()));
                    }
                }
            }
            String reactantIndexFieldId = ri.getReactantIndexFieldId();
            // An index field is made when generation is on and the stored id is null or no longer
            // found on the entity; storing the new id afterwards makes a repeat call skip it.
            if (ri.isGenerateReactantIndex() && (reactantIndexFieldId == null || entity.getFields().findItemById(reactantIndexFieldId) == null)) {
                DBNameUtils.DefaultValidator validator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.COLUMN, entity.getFields());
                // The requested name is kept as the field name, while its column name is
                // normalized against the entity's current fields.
                DFField indexField = DFFields.createIntegerField(entity, ri.getReactantIndexFieldName(), validator.normalizeName(ri.getReactantIndexFieldName()), env);
                ri.setReactantIndexFieldId(indexField.getId());
            }
        }
    }
}
