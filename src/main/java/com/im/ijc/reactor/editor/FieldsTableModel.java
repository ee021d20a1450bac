/*
 * Swing table model that shows the copy fields of all reactor inputs as one flat list of rows,
 * input after input in array order. It works on per-input copies of the lists, so edits, additions
 * and removals stay local until applyChanges hands them to the inputs. A row number is resolved to
 * an input and a position in its list by adding up list sizes. Adding a field can rename
 * same-named unbound fields through normalizeFldName.
 */
package com.im.ijc.reactor.editor;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.ijc.reactor.ReactorInput;
import com.im.uiutil.CopyField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import org.openide.util.NbBundle;

public class FieldsTableModel extends AbstractTableModel {

  private ReactorInput[] reactorInputs;
  private DFEntity entity;
  /**
   * One list per reactor input at the same index, copied in the constructor.
   */
  private List<CopyField>[] copyFields;

  public FieldsTableModel(ReactorInput[] reactorInputs, DFEntity entity) {
    this.reactorInputs = reactorInputs;
    this.entity = entity;

    copyFields = new List[reactorInputs.length];
    for (int i = 0; i < reactorInputs.length; i++) {
      copyFields[i] = new ArrayList<>(reactorInputs[i].getCopyFields());
    }
  }

  @Override
  public int getRowCount() {
    int size = 0;
    for (List<CopyField> cfs : copyFields) {
      size += cfs.size();
    }
    return size;
  }

  public ReactorInput getReactorInput(int row){
    int index = getReactorInputIndex(row);
    return index == -1 ? null : reactorInputs[index];
  }

  /**
   * Adds up list sizes until they pass row. With sizes [2, 0, 3], rows 0 and 1 give 0, rows 2 to 4
   * give 2 (input 1 is skipped because the sum stays at 2), and row 5 or higher gives -1.
   */
  private int getReactorInputIndex(int row){
    int size = 0;
    for (int i = 0; i < copyFields.length; i++) {
      size += copyFields[i].size();
      if(size > row){
        return i;
      }
    }
    return -1;
  }

  /**
   * Same walk as getReactorInputIndex, minus the sizes of the earlier lists: with sizes [2, 0, 3],
   * row 3 gives element 1 of the third list; out-of-range rows give null.
   */
  public CopyField getCopyField(int row) {
    int size = 0;
    for (List<CopyField> cfs : copyFields) {
      int prevSize = size;
      size += cfs.size();
      if (size > row) {
        return cfs.get(row - prevSize);
      }
    }
    return null;
  }

  /**
   * Without an explicit name, the field is named after its source field in the reactant's entity;
   * if that cannot be found, nothing is added and no event is fired.
   */
  public void addCopyFields(int reactorInputIndex, CopyField cf) {
    String fldName = cf.getFieldName();
    if (fldName == null) {
      DFField srcField = cf.getSrcField(reactorInputs[reactorInputIndex].getEntity());
      if (srcField == null) {
        return;
      }
      fldName = srcField.getName();
    }
    cf.setFieldName(fldName);
    copyFields[reactorInputIndex].add(cf);
    normalizeFldName(fldName);
    fireTableDataChanged();
  }

  /**
   * Removes the first element equal to cf, if any.
   */
  public void removeCopyField(int reactorInputIndex, CopyField cf) {
    copyFields[reactorInputIndex].remove(cf);
    fireTableDataChanged();
  }

  @Override
  public int getColumnCount() {
    return Column.values().length;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    CopyField cf = getCopyField(rowIndex);
    switch (getCol(columnIndex)) {
      case REACTANT_NAME:
        int index = getReactorInputIndex(rowIndex);
        // Shows the 1-based input number before the item name, e.g. "2. " for the second input.
        return (index + 1) + ". " + getReactorInput(rowIndex).getItem().getName();
      case SRC_FIELD_NAME:
        return cf.getSrcField(getReactorInput(rowIndex).getEntity()).getName();
      case FIELD_NAME:
        return cf.getFieldName();
      default:
        throw new IllegalArgumentException("Invalid column index " + columnIndex);
    }
  }

  private Column getCol(int columnIndex) {
    return Column.values()[columnIndex];
  }

  @Override
  public String getColumnName(int column) {
    return getCol(column).getLabel();
  }

  /**
   * Only FIELD_NAME is editable, and not when the copy field is bound to a field that still exists
   * in the output entity; a stale id is cleared here, so the field is then treated as new.
   */
  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    if (getCol(columnIndex) == Column.FIELD_NAME) {
      CopyField copyField = getCopyField(rowIndex);
      String fieldId = copyField.getFieldId();
      if (fieldId != null) {
        if (entity != null && entity.getFields().findItemById(fieldId) != null) {
          return false;
        } else {
          copyField.setFieldId(null); // delete invalid id
          return true;
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    CopyField cf = getCopyField(rowIndex);
    switch (getCol(columnIndex)) {
      case FIELD_NAME:
        // The name is stored unchecked; the cell-updated event lets the panel's listener
        // revalidate.
        cf.setFieldName((String) aValue);
        fireTableCellUpdated(rowIndex, columnIndex);
        break;
      default:
        throw new IllegalArgumentException("Invalid column index " + columnIndex);
    }
  }

  /**
   * Each input receives the working list itself.
   */
  public void applyChanges() {
    for (int i = 0; i < reactorInputs.length; i++) {
      reactorInputs[i].setCopyFields(copyFields[i]);
    }
  }

  public enum Column {

    REACTANT_NAME("FieldsTableModel.lbl.reactantName"),
    SRC_FIELD_NAME("FieldsTableModel.lbl.srcFieldName"),
    FIELD_NAME("FieldsTableModel.lbl.fieldName");
    private String bundleKey;

    private Column(String bundleKey) {
      this.bundleKey = bundleKey;
    }

    String getLabel() {
      return NbBundle.getMessage(FieldsTableModel.class, bundleKey);
    }
  }

  /**
   * Row-based removal used by the panel: the owning list is found from the row and the element is
   * removed by equality.
   */
  void removeCopyField(int selectedRow) {
    copyFields[getReactorInputIndex(selectedRow)].remove(getCopyField(selectedRow));
    fireTableDataChanged();
  }

  ReactorInput[] getReactorInputs() {
    return reactorInputs;
  }

  List<CopyField> getCopyFields(int selectedIndex) {
    return copyFields[selectedIndex];
  }

  /**
   * If two or more copy fields have the given name, or the name is already used
   * in the output entity, it renames the copy fields that are not bound to an existing
   * field and whose source field has this name by appending the reactant index
   * (the first reactant 1, the second reactant 2, etc).
   * 
   * @param fldName the field name
   */
  private void normalizeFldName(String fldName) {
    final Set<String> usedFields = new HashSet<>();
    // Reserved in addition to the entity's names, even when there is no entity.
    usedFields.add("CdId");
    if(this.entity != null) {
      usedFields.addAll(DFFields.toNames(this.entity.getFields().getItems()));
    }

    int count = 0;
    for (List<CopyField> list : copyFields) {
      for (CopyField copyField : list) {
        if (fldName.equals(copyField.getFieldName())) {
          count++;
        }
      }
    }

    // For example, when the first and second reactants both add source field "Name", the count is
    // 2, so the unbound copies become "Name 1" and "Name 2".
    if (count > 1 || usedFields.contains(fldName)) {
      for (int i = 0; i < copyFields.length; i++) {
        DFEntity reactantEntity = reactorInputs[i].getEntity();
        for (CopyField copyField : copyFields[i]) {
          if (fldName.equals(copyField.getFieldName()) && copyField.getFieldId() == null) {
            DFField srcField = copyField.getSrcField(reactantEntity);
            // Only copies whose source field really has this name are renamed, so a copy the user
            // named differently from its source is left as it is.
            if (srcField != null && srcField.getName().equals(fldName)) {
              copyField.setFieldName(fldName + " " + (i + 1));
            }
          }
        }
      }
    }
  }
}
