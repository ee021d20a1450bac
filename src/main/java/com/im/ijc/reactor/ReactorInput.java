/*
 * Holds the settings for one reactant source: the chosen entity or list wrapper, an index passed
 * to the molecule iterator, the fields to copy, the reactant index options, and a ratio that
 * defaults to 1. getMoleculesIterator turns these settings into a configured
 * DFDataTreeMoleculeIterator. setItem drops the copy fields when the new item resolves to a
 * different entity.
 */
package com.im.ijc.reactor;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFList;
import com.im.uiutil.CopyField;
import com.im.uiutil.DFDataTreeMoleculeIterator;
import com.im.uiutil.difui.dfitemchooser.DFEntityWrapper;
import com.im.uiutil.difui.dfitemchooser.DFItemWrapper;
import com.im.uiutil.difui.dfitemchooser.DFListWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactorInput {
	
	private DFItemWrapper item;
	
	private int index;
	
	private List<CopyField> copyFields;
	
	private boolean generateReactantIndex;
	
	private String reactantIndexFieldName;
	
	private String reactantIndexFieldId;
	
	private int ratio = 1;
	
	public ReactorInput(DFItemWrapper item, int index, List<CopyField> copyFields) {
		super();
		this.item = item;
		this.index = index;
		// Copied so that later changes to the caller's list do not reach this input; setCopyFields
		// copies the same way and getCopyFields returns a read-only view.
		this.copyFields = new ArrayList<CopyField>(copyFields);
	}

	public void setItem(DFItemWrapper item) {
		// Captured before item is replaced; copy fields are cleared only when DFItemWrapper.equal
		// reports that the old and new entities differ.
		DFEntity oldEnt = getEntity();
		this.item = item;
		if(!DFItemWrapper.equal(oldEnt, getEntity())) {
			copyFields.clear();
		}
	}

	public boolean isGenerateReactantIndex() {
		return generateReactantIndex;
	}

	public void setGenerateReactantIndex(boolean generateReactantIndex) {
		this.generateReactantIndex = generateReactantIndex;
	}

	public String getReactantIndexFieldName() {
		return reactantIndexFieldName;
	}

	public void setReactantIndexFieldName(String reactantIndexFieldName) {
		this.reactantIndexFieldName = reactantIndexFieldName;
	}

	public String getReactantIndexFieldId() {
		return reactantIndexFieldId;
	}

	public void setReactantIndexFieldId(String reactantIndexFieldId) {
		this.reactantIndexFieldId = reactantIndexFieldId;
	}

	public DFItemWrapper getItem() {
		return item;
	}
	
	/**
	 * An entity wrapper is returned as is and a list wrapper yields its entity wrapper; any other
	 * item, including null, gives null.
	 */
	public DFEntityWrapper getEntity() {
		if(item instanceof DFEntityWrapper) return (DFEntityWrapper) item;
		if(item instanceof DFListWrapper) return ((DFListWrapper)item).getEntityWrapper();
		return null;
	}
	
	public DFDataTreeMoleculeIterator getMoleculesIterator() {
		DFDataTreeMoleculeIterator iterator = null;
		// Picks the iterator constructor by item type; an item that is neither a DFEntity nor a
		// DFList throws IllegalStateException.
		if (item instanceof DFEntity) {
			iterator = new DFDataTreeMoleculeIterator((DFEntity) item, index);
		} else if (item instanceof DFList) {
			iterator = new DFDataTreeMoleculeIterator((DFList) item, index);
		} else {
			throw new IllegalStateException("Unknown reactant: " + item);
		}
		iterator.setCopyFields(copyFields);
		// The index field id is passed only when index generation is on; otherwise the stored id
		// is ignored.
		if(isGenerateReactantIndex()) {
			iterator.setIndexFieldId(reactantIndexFieldId);
		}
		return iterator;
	}

	public List<CopyField> getCopyFields() {
		return Collections.unmodifiableList(copyFields);
	}

	public void setCopyFields(List<CopyField> copyFields) {
		this.copyFields = new ArrayList<CopyField>(copyFields);
	}

	public int getRatio() {
		return ratio;
	}

	public void setRatio(int ratio) {
		this.ratio = ratio;
	}
}
