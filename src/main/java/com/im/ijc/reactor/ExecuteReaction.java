/*
 * Runs a reaction over the molecules of one or more input data trees and inserts each product as a
 * row of a target entity. performAction checks and sets preparingReaction under reactionLock, then
 * the three-argument executeReaction checks the output, license and target name and, if the target
 * exists, asks whether to overwrite or append. The four-argument executeReaction builds or reuses
 * the target data tree, configures a Reactor inside a ConcurrentReactorProcessor and sizes the
 * progress, then react starts a background task that loops over products until the reactants run
 * out or stopExecution is called. The flags preparingReaction and executingReaction keep the
 * action disabled through enable and are reported by isExecuted, while the reactantIterators field
 * is shared by the setup, the background loop and stopExecution.
 */
package com.im.ijc.reactor;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.license.LicenseHandler;
import chemaxon.reaction.ConcurrentReactorProcessor;
import chemaxon.reaction.ReactionException;
import chemaxon.reaction.Reactor;
import chemaxon.struc.MPropertyContainer;
import chemaxon.struc.Molecule;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.Task;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.UsedEntitiesUtils;
import com.im.uiutil.DFDataTreeMoleculeIterator;
import com.im.uiutil.DFHelper;
import com.im.uiutil.difui.dfitemchooser.DFSchemaWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.ActionID;
import org.openide.awt.ActionRegistration;
import org.openide.cookies.SaveCookie;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * With lazy set to false the platform creates this action instance itself, so the enable override
 * below decides when the menu item is active.
 */
@ActionID(category = "Reactor", id = "com.im.ijc.reactor.ExecuteReaction")
@ActionRegistration(displayName = "#ExecuteReaction.msg.ExecuteReaction", lazy = false)
public final class ExecuteReaction extends CookieAction {
	/**
	 * Property fired from false to true when the product loop starts and from true to false when
	 * the run ends.
	 */
	public static final String REACTION_EXECUTED_PROPERTY = "REACTION_EXECUTED";
    /**
     * Read from other threads by enable and isExecuted. preparingReaction is cleared in the
     * finally of the three-argument executeReaction, and executingReaction is set in react before
     * the background task starts and cleared by that task.
     */
    private volatile boolean preparingReaction, executingReaction;
    /**
     * Limit used both when truncating the generated name and when making room for a numeric
     * suffix.
     */
    private static final int MAX_TABLE_NAME_LENGTH = DBNameUtils.MAX_DB_IDENTIFIER_LENGTH;
    private static final Logger LOG = Logger.getLogger(ExecuteReaction.class.getName());
    /**
     * Set by stopExecution(), reset to false just before the product loop and checked once per
     * loop pass.
     */
    private boolean stopExecution;
    /**
     * Filled by the four-argument executeReaction, read by the background loop and by
     * stopExecution, and set to null by the task when the loop ends.
     */
    private DFDataTreeMoleculeIterator[] reactantIterators;

    @Override
    protected void performAction(Node[] activatedNodes) {
        // Check and set happen under one lock so two quick invocations cannot both start a
        // preparation.
        synchronized(reactionLock){
            if (preparingReaction || executingReaction){
                return;
            }
            preparingReaction = true;
        }
        // mode() allows exactly one node, so only index 0 is read. A missing ReactorCookie makes
        // executeReaction return at once, and a missing SaveCookie only skips the save.
        final ReactorCookie reactorCookie = activatedNodes[0].getLookup().lookup(ReactorCookie.class);
        final SaveCookie saveCookie = activatedNodes[0].getLookup().lookup(SaveCookie.class);
        executeReaction(reactorCookie, saveCookie, true);
    }

    /**
     * With showOverrideDialog false, an existing target is overwritten without asking. The finally
     * clears preparingReaction on every exit, including each early return.
     */
    public void executeReaction(ReactorCookie reactorCookie, SaveCookie saveCookie, boolean showOverrideDialog){
        try {
            if (reactorCookie == null)
                return;

            // validate output

            DFSchemaWrapper outputSchemaWrapper = reactorCookie.getReactorOutputSchema();
            if (outputSchemaWrapper == null){
                ReactorUtils.showErrorMessage(NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.msg.missingOutput"));
                return;
            }
            DFSchema outputSchema = outputSchemaWrapper.getSchema();
            if (outputSchema == null || !outputSchema.isValid()){
                ReactorUtils.showErrorMessage(NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.msg.notInitializedSchema"));
                return;
            }

            // A non-null tree means the output name already exists, which selects the overwrite or
            // append branch below instead of generating a free table name.
            DFDataTree existingTree = ReactorUtils.getExistingDataTree(reactorCookie);
            boolean targetExists = (existingTree != null);


            // don't execute the reaction if its input and output is the same...
            for (int i = 0; i < reactorCookie.getReactorInput().length; i++) {
                DFEntity entity = reactorCookie.getReactorInput()[i].getEntity();
                if (entity.getSchema().getName().equalsIgnoreCase(reactorCookie.getReactorOutputSchema().getName()) && reactorCookie.getReactorOutputName().equalsIgnoreCase(entity.getName())){
                    ReactorUtils.showMessageDialog(NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.msg.InputMatchesOutput", i+1), NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.msg.TargetExists"));
                    return;
                }
            }

            if (!LicenseHandler.getInstance().isLicensed("Reactor")) {
                ReactorUtils.showMessageDialog(NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.msg.NoLicense"), NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.msg.LicenseProblem"));
                return;
            }
            String targetEntityName = generateEntityName(outputSchema, reactorCookie.getReactorOutputName());
            
            if (!targetExists) {
                // fix table name for target table (now possible name clash
                // with other tables)
                List<DFEntity> list = outputSchema.getEntities()
                        .getItems();
                // Suffixes are tried on the base name, not stacked. If PRODUCTS and PRODUCTS2 are
                // both taken, the loop ends at 3 and the name becomes PRODUCTS3.
                if (isEntityExists(targetEntityName, list)) {
                    int suffix = 2;
                    while(isEntityExists(withSuffix(targetEntityName, suffix), list)){
                        suffix++;
                    }
                    targetEntityName = withSuffix(targetEntityName, suffix);
                }
            } else {
                // if no confirmation - not delete old data
                boolean appendAllowed = false;
                boolean overwriteAllowed = false;
                boolean differentTypes = true;
                JButton overwriteButton = null;
                JButton appendButton = null;

                // Built over the single existing tree. Its shared-entity list decides whether the
                // tree may be dropped, and it also performs that deletion in the background task.
                final UsedEntitiesUtils utils = new UsedEntitiesUtils(Arrays.asList(new DFDataTree[]{existingTree}));
                DFEntity ent = existingTree.getRootVertex().getEntity();
                StructureEntityCapability cap = DIFUtilities.findCapability(ent, StructureEntityCapability.class);
                if (cap != null) {
                    // Output types below 1 map to table type 1 and all others to 2, the same
                    // mapping used for targetTableType when a new tree is created. Without a
                    // StructureEntityCapability, differentTypes stays true.
                    int existingType = cap.getJchemTableType();
                    int newType = reactorCookie.getOutputType() < 1 ? 1 : 2;
                    differentTypes = existingType != newType;
                    // The insert check runs only for entities that have the structure capability.
                    // Without insert rights the run is refused before any dialog appears.
                    if (!DIFUtilities.isEntityDataEditable(ent, DFDataEditCapability.Type.INSERT)) {
                        message(NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.msg.CannotAddRow", ent.getName()));
                        return;
                    }
                }
                boolean overwritePermitted = DIFUtilities.isEntityDataEditable(ent, DFDataEditCapability.Type.DELETE);
                // When the table types differ, rows cannot be appended, and overwriting means
                // dropping the tree, which is offered only if no entity is shared. When the types
                // match, append is always offered and overwrite needs delete rights.
                if (differentTypes) {
                    overwriteAllowed = utils.getSharedEntities().isEmpty();
                    appendAllowed = false;
                } else {
                    overwriteAllowed = overwritePermitted;
                    appendAllowed = true;
                }
                JLabel messageLabel = new JLabel();
                DialogDisplayer dd = DialogDisplayer.getDefault();
                messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                DialogDescriptor descriptor = new DialogDescriptor(messageLabel,
                        NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.msg.TargetExists"));
                List<Object> optionsList = new ArrayList<Object>();
                if (overwriteAllowed) {
                    overwriteButton = new JButton(NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.msg.Overwrite"));
                    optionsList.add(overwriteButton);
                }
                if (appendAllowed) {
                    appendButton = new JButton(NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.msg.Append"));
                    optionsList.add(appendButton);
                }
                // Cancel is always present. The label text picks one of four messages from the two
                // flags, including the case where neither overwrite nor append is possible.
                optionsList.add(DialogDescriptor.CANCEL_OPTION);
                if (appendAllowed) {
                    if (overwriteAllowed){
                        messageLabel.setText(NbBundle.getBundle(ExecuteReaction.class).getString("ExecuteReaction.msg.ConfirmOverwriteOrAppend"));
                    }else{
                        messageLabel.setText(NbBundle.getBundle(ExecuteReaction.class).getString("ExecuteReaction.msg.ConfirmAppendNotOverwrite"));
                    }
                } else {
                    if (overwriteAllowed) {
                        messageLabel.setText(NbBundle.getBundle(ExecuteReaction.class).getString("ExecuteReaction.msg.ConfirmOverwrite"));
                    } else {
                        messageLabel.setText(NbBundle.getBundle(ExecuteReaction.class).getString("ExecuteReaction.msg.CanNotOverwrite"));                        
                    }                    
                }

                
                // Without the dialog the descriptor value is never chosen by the user, and the
                // condition below then takes the overwrite path on its own. Choosing Append falls
                // through to the run into the existing tree.
                if (showOverrideDialog){
                    descriptor.setOptions(optionsList.toArray());
                    descriptor.setModal(true);
                    dd.createDialog(descriptor).setVisible(true);
                    // closing the dialog counts as cancel
                    if (descriptor.getValue() == DialogDescriptor.CANCEL_OPTION
                            || descriptor.getValue() == DialogDescriptor.CLOSED_OPTION) {
                        return;
                    }
                }

                if (descriptor.getValue() == overwriteButton || !showOverrideDialog) {
                    final DFEntity entity = existingTree.getRootVertex().getEntity();
                    final DFEntityDataProvider entityDataProvider = entity.getSchema().getDataProvider().getEntityDataProvider(entity);
                    // All row ids are collected before the task starts. The DEV_NULL environment
                    // discards feedback from this query.
                    final List ids = entityDataProvider.queryForIds(DFTermExpression.ALL_DATA, SortDirective.EMPTY, DFEnvironmentRO.DEV_NULL);
                    final String finalTargetEntityName = targetEntityName;
                    final boolean finalDifferentTypes = differentTypes;
                    BackgroundRunner br = new UIBackgroundRunnerRW(entityDataProvider.getLockable(), 
                            NbBundle.getBundle(ExecuteReaction.class).getString("ExecuteReaction.msg.deletingOldDataTask"), true) {

                        @Override
                        public void phase1InRequestProcessor() {
                            // With matching types, the rows are deleted and the reaction runs into
                            // the same tree. Otherwise the tree and its non-shared entities are
                            // deleted, the code waits for that, and the reaction then creates a
                            // new tree under the generated name.
                            if (!finalDifferentTypes) {
                                entityDataProvider.deleteIds(ids, this.getEnvironment());
                                executeReaction(reactorCookie, finalTargetEntityName, targetExists, existingTree);
                            } else {
                                BackgroundRunner runner = utils.deleteDataTreeWithNonSharedEntities(true);
                                runner.getTask().waitFinished();
                                executeReaction(reactorCookie, finalTargetEntityName, false, null);
                            }
                            // The save runs after the reaction task has started, not after the
                            // products are inserted, because react returns without waiting.
                            save(saveCookie);
                        }
                    };
                    // Waiting keeps preparingReaction set until the deletion is done and the run has
                    // started. Returning here skips the save below. In this path, saving happens
                    // inside the background task.
                    br.start().waitFinished();
                    return;
                }
            }                      
            
            // Reached for a new target or after Append was chosen. In the append case targetExists
            // is true and the existing tree receives the rows.
            executeReaction(reactorCookie, targetEntityName, targetExists, existingTree);    
            save(saveCookie);
        }finally{
            preparingReaction = false;
        }
    }

    /**
     * A null cookie is skipped, and an IOException is only logged, so a failed save never stops
     * the reaction.
     */
    private void save(SaveCookie saveCookie) {
        // as soon as Reactor is about to work in its own tread
        // there is no way to know when reaction is finished
        // so save immediately
        if (saveCookie != null)
            try {
                saveCookie.save();
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Cannot save cookie "+saveCookie, ex); // NOI18N
        }
    }

    /**
     * Returns the started reaction Task, or null when no data tree can be created, the reaction
     * cannot be set or a reactant is empty. In each null case no background run starts and
     * executingReaction stays false.
     */
    public Task executeReaction(final ReactorCookie reactorCookie, String targetEntityName, final boolean targetExists, final DFDataTree existingTree) throws MissingResourceException {
        final EntityBuilder entityBuilder = new EntityBuilder();
        entityBuilder.setTargetSchema(reactorCookie.getReactorOutputSchema());
        entityBuilder.setTargetDataTreeName(reactorCookie.getReactorOutputName());
        entityBuilder.setTargetEntityName(targetEntityName);
        entityBuilder.setReactorInputs(reactorCookie.getReactorInput());

        int targetTableType = reactorCookie.getOutputType() < 1 ? 1 : 2;
        DFDataTree dataTree = null;
        if (existingTree == null) {
            dataTree = entityBuilder.createDataTree(targetTableType);
        } else {
            dataTree = existingTree;
            // Copy fields on an existing tree are updated in a background task and waited for, so
            // the target fields exist before any product row is inserted.
            if (reactorCookie.isCopyFields()) {
                final DFEntity entity = dataTree.getRootVertex().getEntity();
                UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(entity), NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.updatingEntity"), false) {

                    @Override
                    public void phase1InRequestProcessor() {
                        entityBuilder.updateCopyFields(entity, getEnvironment());
                    }
                };
                runner.start().waitFinished();
            }
        }

        if (dataTree == null) {
            return null;
        }


        Reactor reactor = new Reactor();
        // Copying reactant properties puts the copy-field values onto the products, where the
        // product loop reads them by key.
        if (reactorCookie.isCopyFields()) {
            reactor.setCopyAllReactantProperties(true);
        }
        setRuntimeOptions(reactor, reactorCookie);
        try {
            reactor.setReaction(reactorCookie.getReaction());
        } catch (ReactionException ex) {
            LOG.log(Level.SEVERE, NbBundle.getBundle(ExecuteReaction.class).getString("ExecuteReaction.msg.ReactorFailed"), ex);
            return null;
        }

        // Uses the same split on the output type as the table type, with values 1 and 0.
        reactor.setResultType(reactorCookie.getOutputType() < 1 ? 1 : 0);

        ReactorInput[] reactants = reactorCookie.getReactorInput();
        // The array has one slot per input in input order. A slot stays null when that input gives
        // no iterator.
        reactantIterators = new DFDataTreeMoleculeIterator[reactants.length];
        for (int i=0; i<reactantIterators.length; i++) {
            DFDataTreeMoleculeIterator molIter = reactants[i].getMoleculesIterator();
            if (molIter != null) {
                reactantIterators[i] = molIter;
                // An empty reactant ends the whole run with a message naming its entity, because
                // it could not give any products.
                if (molIter.isEmpty()) {
                    DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                            NbBundle.getMessage(this.getClass(), "ExecuteReaction.msg.emptyEntity", molIter.getEntity().getName())
                            ));
                    return null;
                }
            }
        }
       

        
        // Holds the progress total as a double, so the product of sizes is not bound by int range.
        // In sequential mode 0 with sizes 10, 40 and 25, the total is 40 and only the 40-molecule
        // iterator drives progress. In the other mode the total is 10 × 40 × 25 = 10000 and every
        // iterator drives it.
        double maxIter = 0;
        final ConcurrentReactorProcessor processor = new ConcurrentReactorProcessor();
        processor.setReactor(reactor);

        DFDataTreeMoleculeIterator molIterator = null;
        if (reactorCookie.getIterationMode() == 0){
            for (DFDataTreeMoleculeIterator molIt : reactantIterators) {
                if (molIt.getSize() > maxIter) {
                    molIterator = molIt;
                    maxIter = molIt.getSize();
                }
            }
            molIterator.setUpdateProgressBar(true);
        }else{
            maxIter = 1;
            for (DFDataTreeMoleculeIterator molIt : reactantIterators) {
                maxIter *= molIt.getSize();
                molIt.setUpdateProgressBar(true);
        }
        }
       
        // The raw output type is passed on because the product loop uses it to pick or fuse
        // products.
        return react(reactorCookie, processor, dataTree, reactorCookie.getOutputType(), maxIter, reactorCookie.getIterationMode());
    }

    /**
     * Cuts the displayed name to the length limit, then normalizes it with a validator. With a
     * schema, the validator checks the name as a table name against that schema's entities, and
     * without one it checks it as an entity name. A null name gives null.
     */
    private String generateEntityName(DFSchema schema, String displayedName) {
        if (displayedName != null) {
            if (displayedName.length() > MAX_TABLE_NAME_LENGTH) {
                displayedName = displayedName.substring(0, MAX_TABLE_NAME_LENGTH);
            }
            DBNameUtils.DefaultValidator validator;
            if (schema == null) {
                validator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.ENTITY);
            } else {
                validator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.TABLE, schema.getEntities());
            }
            validator.setMaxLength(MAX_TABLE_NAME_LENGTH);
            return validator.normalizeName(displayedName);
        } else {
            return null;
        }
    }

    /**
     * The name with the suffix appended, cut first where both would pass MAX_TABLE_NAME_LENGTH.
     */
    private String withSuffix(String name, int suffix) {
        String end = String.valueOf(suffix);
        // Keeps the result within the limit. With a limit of 30, a 30-character name and suffix 12
        // give its first 28 characters followed by 12.
        return name.substring(0, Math.min(name.length(), MAX_TABLE_NAME_LENGTH - end.length())) + end;
    }

    /**
     * Compares with each entity's database table name, case-sensitively. Entities without a
     * DBEntityCapability never match.
     */
    private boolean isEntityExists(String name, List<DFEntity> list){
        for (DFEntity ent : list) {
            DBEntityCapability entCap = DIFUtilities.findCapability(ent, DBEntityCapability.class);
            if (entCap != null && name.equals(entCap.getTableName()))
                return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.msg.ExecuteReaction");
    }

    @Override
    protected Class[] cookieClasses() {
        // Together with mode(), this enables the action only for a selection of exactly one node
        // that carries a ReactorCookie.
        return new Class[]{ReactorCookie.class};
    }

    @Override
    protected int mode() {
        return MODE_EXACTLY_ONE;
    }

    @Override
    protected void initialize() {
        super.initialize();
        // see org.openide.util.actions.SystemAction.iconResource() Javadoc for more details
        putValue("noIconInMenu", Boolean.TRUE); // NOI18N
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        // performAction runs on the thread that invokes the action, so the modal dialog and the
        // waitFinished calls block that thread.
        return false;
    }
    

    /**
     * Returns the first field that has a structure capability, or null if the entity has none.
     */
    private DFField getStructureField(DFEntity entity){
        for (DFField field : entity.getFields().getItems()) {
            DFFieldStructureCapability cap = DIFUtilities.findCapability(field, DFFieldStructureCapability.class);
            if (cap != null)
                return field;
        }
        return null;
    }

    /**
     * Sets executingReaction before starting the task, so the action stays disabled after
     * preparingReaction is cleared. Returns the started Task without waiting for it.
     */
    private Task react(final ReactorCookie reactorCookie, final ConcurrentReactorProcessor processor, final DFDataTree targetDataTree, final int output, final double iterationsNum, final int iterationMode){
        final DFEntity targetEntity = targetDataTree.getRootVertex().getEntity();
        final DFEntityDataProvider targetEntityDataProvider = targetEntity.getSchema().getDataProvider().getEntityDataProvider(targetEntity);

        executingReaction = true;
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(targetEntityDataProvider.getLockable(), 
                NbBundle.getBundle(ExecuteReaction.class).getString("ExecuteReaction.msg.ReactorIsWorking"), false) {

            @Override
                public void phase1InRequestProcessor() {
                // ReactorProgress gets the per-reactant sizes in input order and the total computed
                // above.
                this.getEnvironment().getFeedback().switchToDeterminate(ReactorProgress.PROGRESS_SIZE);
                List<Integer> limits = new ArrayList<Integer>();
                for (DFDataTreeMoleculeIterator reactantIterator : reactantIterators) {
                    limits.add(reactantIterator.getSize());
                }
                ReactorProgress.Mode mode = iterationMode == 0 ? ReactorProgress.Mode.SEQUENTIAL : ReactorProgress.Mode.COMBINATORIAL;
                ReactorProgress reactorProgress = new ReactorProgress(this.getEnvironment().getFeedback(), limits, mode, iterationsNum);
                for (DFDataTreeMoleculeIterator iterator : reactantIterators) {
                    iterator.setReactorProgress(reactorProgress);
                }
                
                // If setting the reactants fails, the product loop is skipped, but the iterator
                // cleanup, the view handling and the final property event still run.
                boolean reactantsSet = false;
                try {
                    processor.setReactantIterators(reactantIterators, iterationMode);
                    reactantsSet = true;
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.msg.FailedToSetReactants"), ex);
                } catch (ReactionException ex) {
                    LOG.log(Level.SEVERE, NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.msg.FailedToSetReactants"), ex);
                }
                
                if (reactantsSet) {

                ExecuteReaction.this.firePropertyChange(REACTION_EXECUTED_PROPERTY, false, true);
                Molecule[] products = null;
                Map<String, Object> resultsMap = new HashMap<String, Object>(1);

                stopExecution = false;
                // Each pass inserts at most one row. The loop ends when react() returns null or
                // when stopExecution() sets the flag.
                while(!stopExecution){
                    try {
                        resultsMap.clear();
                        products = react();
                        if (products == null)
                            break;
                        String targetID = getStructureField(targetEntity).getId();
                        Molecule product = null;
                        Molecule copyFieldProduct = null;
                        // A single product is used as is. An output value equal to the product
                        // count plus one fuses all products into one molecule, taking properties
                        // from the first. Any other value picks products[output - 1], or index 0
                        // below 1. For example, output 3 with two products fuses them, and output
                        // 2 with three products takes products[1].
                        if (products.length == 1) {
                            product = products[0];
                        	copyFieldProduct = product;
                        } else if (output == products.length + 1) { // put all products in to one molecule
                            product = new Molecule();
                            copyFieldProduct = products[0];
                            for (int i = 0; i < products.length; i++) {
                                product.fuse(products[i]);
                            }

                        } else {
                            product = products[output < 1 ? 0 : output - 1];
                            copyFieldProduct = product;
                        }
                        MPropertyContainer properties = copyFieldProduct.properties();
                        

                        // Only properties named as copy fields or reactant index fields, with a
                        // target field of the same id, are converted into row values and removed
                        // from the molecule's properties.
                        for (String key : properties.getKeys()) {
                            if (reactorCookie.getCopyField(key) != null || reactorCookie.containsReactantIndexField(key)) {
                                Object val = properties.getObject(key);
                                DFField field = targetEntity.getFields().findItemById(key);
                                if (field != null) {
                                    resultsMap.put(key, field.getConvertor().convert(val, null));
                                    properties.remove(properties.get(key));
                                }
                            }
                        }

                        // The structure goes under the id of the target's structure field, and
                        // each pass inserts exactly one row.
                        resultsMap.put(targetID, new MarvinStructure(product));
                        targetEntityDataProvider.insert(resultsMap, null, this.getEnvironment());

                    } catch (Exception ex) {
                        LOG.log(Level.WARNING, NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.msg.ReactorFailed"), ex);
                        this.getEnvironment().getFeedback().addMessage(DFFeedback.Type.WARNING, NbBundle.getMessage(ExecuteReaction.class, "ExecuteReaction.msg.ReactorFailed"), ex);
                    }
                }
                }

                // Clearing the shared iterators and the flag re-enables the action and leaves
                // stopExecution() with nothing to stop.
                reactantIterators = null;
                executingReaction = false;

                // A finished run refreshes the result set and opens the views afterwards on the
                // event thread. After a cancel, the views are opened without a refresh. Either way
                // the end of the run is reported.
                if (!this.getEnvironment().getFeedback().isCancelled()) {
                    // The refresh queries all data on the default result set in the background,
                    // then phase2InAWT opens or activates the views.
                    DFSchema targetSchema = DFSchemas.find(targetDataTree);
                    final DFResultSet resultSet = targetSchema.getDataProvider().getDefaultResultSet(targetDataTree, false, DFEnvironmentRO.DEV_NULL);
                    UIBackgroundRunnerRW refreshRunner = new UIBackgroundRunnerRW(resultSet.getLockable(), NbBundle.getBundle(ExecuteReaction.class).getString("ExecuteReaction.msg.RefreshViews"), false) {

                        @Override
                        public void phase1InRequestProcessor() {
                            resultSet.applyQuery(DFTermExpression.ALL_DATA, this.getEnvironment());
                        }

                        @Override
                        public void phase2InAWT() {
                            DFHelper.activateOrOpenViews(targetDataTree);
                        }
                    };
                    refreshRunner.start();
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            DFHelper.activateOrOpenViews(targetDataTree);
                        }
                    });
                }
                // Fired once the view work is scheduled, while the refresh may still be running.
                ExecuteReaction.this.firePropertyChange(REACTION_EXECUTED_PROPERTY, true, false);
            }

            // Swaps the thread's context class loader for the one from the default Lookup during
            // processor.react and restores it in the finally, even when react throws. Products get
            // 2D cleaning before they are returned.
            private Molecule[] react() throws IOException, ReactionException {
                ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(Lookup.getDefault().lookup(ClassLoader.class));
                Molecule[] products;
                try {
                    products = processor.react();
                    clean2D(products);
                } finally {
                    Thread.currentThread().setContextClassLoader(previousLoader);
                }
                return products;                
            }
        };
        return runner.start();
    }

    /**
     * Accepts null, which is the value that ends the product loop, and cleans each product in
     * place in two dimensions.
     */
    private void clean2D(Molecule[] products) {
        if (products != null) {
            for (Molecule product : products) {
                Cleaner.clean(product, 2, "t500");
            }
        }
    }    
    
    @Override
    protected boolean enable(Node[] activatedNodes) {
        // Disabled while a run is being prepared or executed, and also when the cookie lacks a
        // valid output schema, an output name or a real reaction, or when any input entity is
        // missing or invalid.
        if (preparingReaction || executingReaction)
            return false;
        if (activatedNodes.length != 1)
            return false;
        ReactorCookie cookie = activatedNodes[0].getCookie(ReactorCookie.class);
        if (cookie == null || cookie.getReactorOutputSchema() == null || !cookie.getReactorOutputSchema().isValid() || cookie.getReactorOutputName() == null || cookie.getReaction() == null || !cookie.getReaction().isReaction()) {
            return false;
        }

        for (ReactorInput ri : cookie.getReactorInput()) {
            DFEntity entity = ri.getEntity();
            if (entity == null || !entity.isValid()) {
                return false;
            }
        }

        DFSchemaWrapper reactorOutputSchema = cookie.getReactorOutputSchema();
        if (reactorOutputSchema == null)
            return false;
        DFSchema schema = reactorOutputSchema.getSchema();
        if (schema == null)
            return false;
        // A schema locked forever cannot take the new rows or tables, so the action stays disabled
        // for it.
        DFLockable lockable = schema.getLockable();
        if (lockable.isLockedForever())
            return false;
        return true;
    }

    /**
     * Passes the ratio of each input in input order. For the ignore flags, ignoring reactivity and
     * tolerance gives 1 | 4 = 5.
     */
    private void setRuntimeOptions(Reactor reactor, ReactorCookie reactorCookie){
		ReactorInput[] ris = reactorCookie.getReactorInput();
		int[] ratio = new int[ris.length];
		for (int i = 0; i < ratio.length; i++) {
			ratio[i] = ris[i].getRatio();
		}
		reactor.setRatio(ratio);

		reactor.setShowUnsuccessfulReactions(reactorCookie.isShowUnsuccessfulReactions());
		reactor.setSingle(reactorCookie.isSingle());

		// bit flags: 1 = reactivity, 2 = selectivity, 4 = tolerance
		int ignore = 0;
		if (reactorCookie.isIgnoreReactivity())
			ignore |= 1;
		if (reactorCookie.isIgnoreSelectivity())
			ignore |= 2;
		if (reactorCookie.isIgnoreTolerance())
			ignore |= 4;
		reactor.setIgnoreRules(ignore);
    }
    
    /**
     * Lock that performAction uses to make checking and setting the preparation flag one step.
     */
    public final Object reactionLock = new Object();
    public boolean isExecuted(){
        // True from the guarded start in performAction until the preparation aborts or the
        // background run clears executingReaction.
        return preparingReaction || executingReaction;
    }

    public void stopExecution() {
        stopExecution = true;
        // The field is copied to a local first because the background task may set it to null at
        // the same time.
        DFDataTreeMoleculeIterator[] iterators = reactantIterators;
        if (iterators != null){
            for(DFDataTreeMoleculeIterator molIter : iterators){
                if (molIter != null){
                    molIter.stopIteration();
                }
            }
        }
    }

    private void message(String msg) {
        // Shows the text as a plain information dialog through the platform's default displayer.
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(msg));
    }
}
