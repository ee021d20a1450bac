// Stand-in for the host's iterator over the structures of a table's or a list's rows, in order.
// Each molecule carries, as properties keyed by each copy field's field id, the row's value of its
// source field, and under the index field id the row's 1-based position.
package com.im.uiutil;

import chemaxon.struc.Molecule;
import chemaxon.util.iterator.MoleculeIterator;

import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.util.DIFUtilities;
import com.im.df.memory.MemoryEntity;
import com.im.df.memory.MemoryList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DFDataTreeMoleculeIterator implements MoleculeIterator {

    private final DFEntity entity;
    private final MemoryEntity table;
    private final List<Integer> rowIds;
    private final int index;
    private List<CopyField> copyFields = new ArrayList<>();
    private String indexFieldId;
    private AbsoluteFeedback progress;
    private boolean updateProgressBar;
    private volatile boolean stopped;
    private int position;

    public DFDataTreeMoleculeIterator(DFEntity entity, int index) {
        this.entity = entity;
        this.table = (MemoryEntity) DIFUtilities.unwrap(entity);
        this.rowIds = table.getRowIds();
        this.index = index;
    }

    public DFDataTreeMoleculeIterator(DFList list, int index) {
        this.entity = list.getEntity();
        this.table = (MemoryEntity) DIFUtilities.unwrap(entity);
        this.rowIds = ((MemoryList) DIFUtilities.unwrap(list)).getRowIds();
        this.index = index;
    }

    public void setCopyFields(List<CopyField> copyFields) {
        this.copyFields = new ArrayList<>(copyFields);
    }

    public void setIndexFieldId(String indexFieldId) {
        this.indexFieldId = indexFieldId;
    }

    public void setReactorProgress(AbsoluteFeedback progress) {
        this.progress = progress;
    }

    public void setUpdateProgressBar(boolean updateProgressBar) {
        this.updateProgressBar = updateProgressBar;
    }

    public int getSize() {
        return rowIds.size();
    }

    public boolean isEmpty() {
        return rowIds.isEmpty();
    }

    public DFEntity getEntity() {
        return entity;
    }

    public void stopIteration() {
        stopped = true;
    }

    @Override
    public boolean hasNext() {
        return !stopped && position < rowIds.size();
    }

    @Override
    public Molecule next() {
        Map<String, Object> row = table.getRow(rowIds.get(position++));
        MarvinStructure structure = (MarvinStructure) row.get(table.getStructureField().getId());
        Molecule mol = structure == null ? new Molecule() : structure.getMolecule().cloneMolecule();
        for (CopyField cf : copyFields) {
            DFField src = cf.getSrcField(table);
            if (src != null && cf.getFieldId() != null) {
                mol.setPropertyObject(cf.getFieldId(), row.get(src.getId()));
            }
        }
        if (indexFieldId != null) {
            mol.setPropertyObject(indexFieldId, position);
        }
        if (updateProgressBar && progress != null) {
            progress.increase(index);
        }
        return mol;
    }
}
