/*
 * Holds a reactor document's settings in memory for ReactorCookie; only the name is read from the
 * owning ReactorDataObject. Setters store values as given and getters return them, so callers
 * share the same ReactorInput array until it is replaced. The query methods scan reactorInputs in
 * order, and getOutputEntity resolves the output data tree through ReactorUtils.
 */
package com.im.ijc.reactor;

import chemaxon.struc.Molecule;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.uiutil.CopyField;
import com.im.uiutil.difui.dfitemchooser.DFSchemaWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ReactorCookieImpl implements ReactorCookie {
    
    private ReactorDataObject dataObj;
    private int iterationMode = 0;
    private int outputType = 0;
    private DFSchemaWrapper outputSchema = null;
    private String outputName = null;
    /**
     * Starts as an empty array, so the scanning methods return false or null before any inputs are
     * set.
     */
    private ReactorInput[] reactorInputs = new ReactorInput[0];
    private Molecule reaction = null;
    private boolean showUnsuccessfulReactions;
    private boolean single;
    private boolean ignoreReactivity;
    private boolean ignoreSelectivity;
    private boolean ignoreTolerance;
    private boolean productIndexes;

    public ReactorCookieImpl(ReactorDataObject dataObj) {
        this.dataObj = dataObj;
    }   

    @Override
    public String getName() {
        return dataObj.getName();
    }

    @Override
    public Molecule getReaction() {
        return reaction;
    }

    @Override
    public void setReaction(Molecule reaction) {
        this.reaction = reaction;
    }
    
    @Override    
    public void setReactorInput(ReactorInput[] items) {
        reactorInputs = items;
    }

    @Override
    public ReactorInput[] getReactorInput() {
        return reactorInputs;
    }
    
    /**
     * True when any input has a copy field or generates a reactant index; false when there are no
     * inputs.
     */
    @Override    
    public boolean isCopyFields() {
        for (ReactorInput reactorInput : reactorInputs) {
            if (!reactorInput.getCopyFields().isEmpty() || reactorInput.isGenerateReactantIndex())
                return true;
        }
        return false;
    }

    /**
     * Matches only inputs that generate an index, so an id stored on an input with generation off
     * does not count. key must be non-null because equals is called on it.
     */
    @Override
    public boolean containsReactantIndexField(String key) {
        for (ReactorInput reactorInput : reactorInputs) {
            if (reactorInput.isGenerateReactantIndex() && key.equals(reactorInput.getReactantIndexFieldId())) {
                return true;
            }
        }
        return false;
    }

    @Override    
    public void setReactorOutputSchema(DFSchemaWrapper schema) {
        outputSchema = schema;
    }

    @Override
    public DFSchemaWrapper getReactorOutputSchema() {
        return outputSchema;
    }

    @Override
    public void setReactorOutputName(String name) {
        outputName = name;
    }

    @Override
    public String getReactorOutputName() {
        return outputName;
    }

    @Override
    public void setIterationMode(int mode) {    
        iterationMode = mode;
    }

    @Override
    public int getIterationMode() {
        return iterationMode;
    }

    @Override
    public void setOutputType(int type) {
        outputType = type;

    }

    @Override
    public int getOutputType() {
        return outputType;
    }

    /**
     * Returns the first copy field whose id equals key, searching in input order and then field
     * order, or null if none matches.
     */
    @Override
    public CopyField getCopyField(String key) {
        for (ReactorInput reactorInput : reactorInputs) {
            for (CopyField cf : reactorInput.getCopyFields()) {
                if (key.equals(cf.getFieldId())) {
                    return cf;
                }
            }
        }
        return null;
    }

    @Override
    public DFEntity getOutputEntity() {
        DFDataTree dataTree = ReactorUtils.getExistingDataTree(this);
        // Yields null when there is no existing data tree; otherwise the entity of the tree's root
        // vertex.
        return dataTree != null ? dataTree.getRootVertex().getEntity() : null;
    }

    @Override
    public void setReactantCount(int size) {
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and cannot
        // remove or add elements.
        List<ReactorInput> ris = new ArrayList<ReactorInput>(Arrays.asList(reactorInputs));
        // Example: with 3 inputs and size 1, the last two are removed and the first keeps its
        // settings.
        while (ris.size() > size) {
            ris.remove(ris.size() - 1);
        }
        while (ris.size() < size) {
            // Each new input gets the current list size as its second argument; growing from 2 to
            // 4 adds inputs built with 2 and then 3.
            ris.add(new ReactorInput(null, ris.size(), new ArrayList<CopyField>()));
        }
        // The field gets a new array and the previous array is left unchanged, so callers still
        // holding it do not see the change.
        reactorInputs = ris.toArray(new ReactorInput[ris.size()]);
    }

    @Override
    public boolean isShowUnsuccessfulReactions() {
        return showUnsuccessfulReactions;
    }

    @Override
    public void setShowUnsuccessfulReactions(boolean val) {
        showUnsuccessfulReactions = val;
    }
    
    @Override
    public void setSingle(boolean single) {
        this.single = single;
    }

    @Override
    public boolean isSingle() {
        return single;
    }

    @Override
    public void setIgnoreReactivity(boolean ignoreReactivity) {
        this.ignoreReactivity = ignoreReactivity;
    }

    @Override
    public boolean isIgnoreReactivity() {
        return ignoreReactivity;
    }

    @Override
    public void setIgnoreSelectivity(boolean ignoreSelectivity) {
        this.ignoreSelectivity = ignoreSelectivity;
    }

    @Override
    public boolean isIgnoreSelectivity() {
        return ignoreSelectivity;
    }

    @Override
    public void setIgnoreTolerance(boolean ignoreTolerance) {
        this.ignoreTolerance = ignoreTolerance;
    }

    @Override
    public boolean isIgnoreTolerance() {
        return ignoreTolerance;
    }

    @Override
    public void setProductIndexes(boolean productIndexes) {
        this.productIndexes = productIndexes;
    }

    @Override
    public boolean isProductIndexes() {
        return productIndexes;
    }
}
