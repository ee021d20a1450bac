/*
 * Node cookie giving access to the settings of one reactor document: the reaction molecule, one
 * ReactorInput per reactant, the output schema and name, iteration mode, output type and the
 * reaction option flags. ReactorCookieImpl keeps these in memory and also answers the lookups by
 * field id.
 */
package com.im.ijc.reactor;

import chemaxon.struc.Molecule;

import com.im.df.api.ddl.DFEntity;
import com.im.uiutil.CopyField;
import com.im.uiutil.difui.dfitemchooser.DFSchemaWrapper;

import org.openide.nodes.Node;

public interface ReactorCookie extends Node.Cookie {
    
    String getName();

    Molecule getReaction();
    
    void setReaction(Molecule reaction);
    
    void setReactorInput(ReactorInput[] items);
    
    ReactorInput[] getReactorInput();
    
    void setReactorOutputSchema(DFSchemaWrapper schema);
    
    DFSchemaWrapper getReactorOutputSchema();
    
    void setReactorOutputName(String name);
    
    String getReactorOutputName();
    
    void setIterationMode(int mode);
    
    int getIterationMode();
    
    void setOutputType(int type);
    
    int getOutputType();
    
    boolean isCopyFields();
    
    CopyField getCopyField(String key);
    
    DFEntity getOutputEntity();
    
    /**
     * In ReactorCookieImpl this removes inputs from the end or appends new empty ones until
     * exactly size remain.
     */
    void setReactantCount(int size);
    
    boolean containsReactantIndexField(String key);
    
    boolean isShowUnsuccessfulReactions();
    
    void setShowUnsuccessfulReactions(boolean val);

    void setSingle(boolean single);
    
    boolean isSingle();

    void setIgnoreReactivity(boolean ignore);
    
    boolean isIgnoreReactivity();
    
    void setIgnoreSelectivity(boolean ignore);
    
    boolean isIgnoreSelectivity();

    void setIgnoreTolerance(boolean ignore);
    
    boolean isIgnoreTolerance();

    void setProductIndexes(boolean val);
    
    boolean isProductIndexes();
}
