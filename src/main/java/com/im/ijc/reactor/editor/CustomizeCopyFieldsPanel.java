/*
 * A modal dialog panel for editing, per reactant, which source fields are copied into the
 * reaction's output entity and under which names, and whether a reactant index field is generated
 * and what it is called. The constructor fills a FieldsTableModel working copy from the cookie's
 * reactor inputs and builds one checkbox and text field row per input. Every table change,
 * checkbox click or text edit reruns validateFields, which shows the first problem found and
 * disables OK. customizeCopyFields shows the dialog and writes the model and the index settings
 * back to the ReactorInput objects only when OK is chosen, so Cancel leaves them unchanged.
 */
package com.im.ijc.reactor.editor;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.google.common.base.Strings;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.ijc.reactor.ReactorCookie;
import com.im.ijc.reactor.ReactorInput;
import com.im.uiutil.CopyField;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class CustomizeCopyFieldsPanel extends JPanel {

  /**
   * Output entity; may be null, and every use below checks for that before reading its fields.
   */
  private DFEntity entity;
  private FieldsTableModel tableModel;
  private ReactorCookie reactorCookie;
  /**
   * Kept parallel with reactantIndexFields and with the cookie's ReactorInput array: entry i of
   * each belongs to input i, filled in order by initIndexField.
   */
  private final List<JCheckBox> reactantIndexCheckBoxes = new ArrayList<>();
  private final List<JTextField> reactantIndexFields = new ArrayList<>();
  /**
   * Passed to the dialog as an option so customizeCopyFields can recognise OK by identity;
   * setErrorMessage enables or disables it.
   */
  private final JButton okButton = new JButton(NbBundle.getMessage(CustomizeCopyFieldsPanel.class, "CustomizeCopyFieldsPanel.lbl.ok"));
  private JButton addButton;
  private JLabel errorLabel;
  private JTable fieldsTable;
  private JPanel indexPanel;
  private JLabel jLabel2;
  private JScrollPane jScrollPane1;
  private JButton removeButton;

  /**
   * initComponents must run before the table and index panel are used, and initIndexField must
   * fill the lists before updateIndexField reads them by index.
   */
  private CustomizeCopyFieldsPanel(final ReactorCookie cookie) {
    initComponents();
    this.reactorCookie = cookie;
    this.entity = reactorCookie.getOutputEntity();
    tableModel = new FieldsTableModel(cookie.getReactorInput(), entity);
    fieldsTable.setModel(tableModel);
    initIndexField();
    updateIndexField();
    tableModel.addTableModelListener(new TableModelListener() {
      @Override
      public void tableChanged(TableModelEvent e) {
        validateFields();
      }
    });
    errorLabel.setText(" ");
  }

  /**
   * Returns true only when OK was chosen; the copy fields are applied first, then each input's
   * index flag and name, with text that is blank after trimming stored as null (for example "  "
   * becomes null).
   */
  public static boolean customizeCopyFields(final ReactorCookie cookie) {
    CustomizeCopyFieldsPanel panel = new CustomizeCopyFieldsPanel(cookie);
    DialogDescriptor dd = new DialogDescriptor(panel, NbBundle.getMessage(CustomizeCopyFieldsPanel.class, "CustomizeCopyFieldsPanel.msg.copyField"));
    dd.setOptions(new Object[]{panel.okButton, NotifyDescriptor.CANCEL_OPTION});
    DialogDisplayer.getDefault().createDialog(dd).setVisible(true);
    // Cancel or closing the window leaves some other value, so nothing is written and false is
    // returned.
    if (dd.getValue() == panel.okButton) {
      panel.tableModel.applyChanges();
      for (int i = 0; i < panel.reactantIndexCheckBoxes.size(); i++) {
        JCheckBox checkBox = panel.reactantIndexCheckBoxes.get(i);
        JTextField textField = panel.reactantIndexFields.get(i);
        ReactorInput ri = panel.reactorCookie.getReactorInput()[i];
        ri.setGenerateReactantIndex(checkBox.isSelected());
        ri.setReactantIndexFieldName(Strings.emptyToNull(textField.getText().trim()));
      }
      return true;
    }
    return false;
  }

  /**
   * Table at column 1 spanning rows 0 to 3 and taking all extra space, add and remove buttons in
   * column 2, label in column 0, index panel below the table in row 4 and the error label in row
   * 5.
   */
  private void initComponents() {
    jScrollPane1 = new JScrollPane();
    fieldsTable = new JTable();
    addButton = new JButton();
    removeButton = new JButton();
    jLabel2 = new JLabel();
    indexPanel = new JPanel();
    errorLabel = new JLabel();
    setLayout(new GridBagLayout());

    // Placeholder model, replaced by the FieldsTableModel in the constructor.
    fieldsTable.setModel(new DefaultTableModel(new Object[][]{{}, {}, {}, {}}, new String[0]));
    jScrollPane1.setViewportView(fieldsTable);
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridheight = 4;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(12, 12, 0, 0);
    add(jScrollPane1, gridBagConstraints);

    Mnemonics.setLocalizedText(addButton, NbBundle.getMessage(CustomizeCopyFieldsPanel.class, "CustomizeCopyFieldsPanel.addButton.text"));
    addButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        addButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 45;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(15, 6, 0, 12);
    add(addButton, gridBagConstraints);

    Mnemonics.setLocalizedText(removeButton, NbBundle.getMessage(CustomizeCopyFieldsPanel.class, "CustomizeCopyFieldsPanel.removeButton.text"));
    removeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        removeButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 18;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(6, 6, 0, 12);
    add(removeButton, gridBagConstraints);

    Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(CustomizeCopyFieldsPanel.class, "CustomizeCopyFieldsPanel.jLabel2.text"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(12, 12, 0, 0);
    add(jLabel2, gridBagConstraints);

    indexPanel.setLayout(new GridBagLayout());
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(16, 13, 0, 0);
    add(indexPanel, gridBagConstraints);

    errorLabel.setForeground(Color.red);
    Mnemonics.setLocalizedText(errorLabel, NbBundle.getMessage(CustomizeCopyFieldsPanel.class, "CustomizeCopyFieldsPanel.errorLabel.text"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(12, 12, 12, 0);
    add(errorLabel, gridBagConstraints);
  }

  private void addButtonActionPerformed(ActionEvent evt) {
    // The selection dialog receives the model itself, so the fields it adds go straight into this
    // working copy.
    SelectFieldPanel.selectNewCopyFields(tableModel);
  }

  private void removeButtonActionPerformed(ActionEvent evt) {
    int[] selectedRows = fieldsTable.getSelectedRows();
    if (selectedRows.length > 0) {
      // Rows are removed from the highest index down so earlier removals do not shift rows still
      // to be removed: with rows 1 and 3 selected, removing 1 first would turn the old row 3 into
      // row 2.
      for (int r = selectedRows.length - 1; r >= 0; r--) {
        tableModel.removeCopyField(selectedRows[r]);
      }
    }
  }

  /**
   * Enables each index text field only while its checkbox is ticked, and makes it read-only with a
   * tooltip when the input's stored index field id still exists in the output entity; it ends by
   * revalidating.
   */
  private void updateIndexField() {
    for (int i = 0; i < reactorCookie.getReactorInput().length; i++) {
      JCheckBox checkBox = reactantIndexCheckBoxes.get(i);
      JTextField field = reactantIndexFields.get(i);
      field.setEnabled(checkBox.isSelected());
      ReactorInput reactorInput = reactorCookie.getReactorInput()[i];
      String fieldId = reactorInput.getReactantIndexFieldId();
      if (fieldId != null && entity != null && entity.getFields().findItemById(fieldId) != null) {
        field.setEditable(false);
        field.setToolTipText(NbBundle.getMessage(CustomizeCopyFieldsPanel.class, "CustomizeCopyFieldsPanel.msg.existingIndexField"));
      }
    }
    validateFields();
  }

  /**
   * Seeds the used names with the output entity's field names, then checks copy field names and
   * afterwards ticked index names, stopping at the first failure so its message stays shown and OK
   * stays disabled; the error is cleared only when everything passes.
   */
  private void validateFields() {
    final Set<String> usedFields = new HashSet<>();
    if (entity != null) {
      usedFields.addAll(DFFields.toNames(entity.getFields().getItems()));
    }

    DBNameUtils.DefaultValidator validator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.FIELD, usedFields.toArray(new String[0]));

    for (int r = 0; r < tableModel.getReactorInputs().length; r++) {
      List<CopyField> copyFields = tableModel.getCopyFields(r);
      for (CopyField copyField : copyFields) {
        // A copy field bound to an existing output field whose name is unchanged is skipped,
        // because its name is already in usedFields and checking it would report it as a duplicate
        // of itself.
        if (copyField.getFieldId() != null && entity != null) {
          DFField existingField = entity.getFields().findItemById(copyField.getFieldId());
          if(existingField != null && existingField.getName().equals(copyField.getFieldName())){
            continue;
          }
        }
        if (!validateField(copyField.getFieldName(), validator, usedFields, NbBundle.getMessage(CustomizeCopyFieldsPanel.class, "CustomizeCopyFieldsPanel.msg.invalidFieldName", copyField.getFieldName()))) {
          return;
        }

      }
    }
    // Only ticked index fields are checked, using the text as typed.
    for (int i = 0; i < reactantIndexCheckBoxes.size(); i++) {
      JCheckBox idxCheckBox = reactantIndexCheckBoxes.get(i);
      if (idxCheckBox.isSelected()) {
        String value = reactantIndexFields.get(i).getText();
        ReactorInput reactant = reactorCookie.getReactorInput()[i];
        // Same skip as for copy fields: an index field that already exists under the same name is
        // not rechecked.
        if (reactant.getReactantIndexFieldId() != null && entity != null) {
          DFField existingField = entity.getFields().findItemById(reactant.getReactantIndexFieldId());
          if(existingField != null && existingField.getName().equals(value)){
            continue;
          }
        }
        // The message carries the name and the 1-based reactant number, e.g. 2 for the second
        // input.
        if (!validateField(value, validator, usedFields, NbBundle.getMessage(CustomizeCopyFieldsPanel.class, "CustomizeCopyFieldsPanel.msg.invalidIndexField", value, (i + 1)))) {
          return;
        }
      }
    }
    setErrorMessage(null);
  }

  /**
   * First the validator's own name check, then a duplicate check that relies on Set.add returning
   * false; each accepted name is added, so two copy fields both named "MW" make the second fail
   * with errorMsg.
   */
  private boolean validateField(String fieldName, DBNameUtils.DefaultValidator validator, Set<String> usedFields, String errorMsg) {
    String msg = validator.validate(fieldName);
    if (msg != null) {
      setErrorMessage(msg);
      return false;
    }
    if (!usedFields.add(fieldName)) {
      setErrorMessage(errorMsg);
      return false;
    }
    return true;
  }

  /**
   * Null clears the label to a single space and removes the icon while enabling OK; any message
   * shows the error icon and disables OK.
   */
  private void setErrorMessage(String msg) {
    if (msg == null) {
      errorLabel.setText(" ");
      errorLabel.setIcon(null);
      okButton.setEnabled(true);
    } else {
      errorLabel.setIcon(CommonImageUtilities.getErrorIcon());
      errorLabel.setText(msg);
      okButton.setEnabled(false);
    }
  }

  /**
   * Adds one row per reactor input to indexPanel, with the checkbox in column 0 and the name field
   * in column 1; one shared document listener revalidates on every edit.
   */
  private void initIndexField() {
    DocumentAdapter documentListener = new DocumentAdapter() {
      @Override
      public void change(DocumentEvent e) {
        validateFields();
      }
    };
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridy = 0;
    constr.gridheight = 1;
    constr.gridwidth = 1;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.anchor = GridBagConstraints.NORTHWEST;
    constr.weightx = 1.0;
    constr.insets = new Insets(6, 6, 0, 0);
    for (int i = 0; i < reactorCookie.getReactorInput().length; i++) {
      ReactorInput reactorInput = reactorCookie.getReactorInput()[i];
      JCheckBox indexCheckBox = new JCheckBox();
      // The loop variable cannot be captured by the listener, so a final copy is taken.
      final int index = i;
      indexCheckBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          JTextField field = reactantIndexFields.get(index);
          // On any click, an empty field gets a default name built from the bundle with the
          // 1-based reactant number, before enabling it and revalidating.
          if ("".equals(field.getText())) {
            field.setText(NbBundle.getMessage(CustomizeCopyFieldsPanel.class, "CustomizeCopyFieldsPanel.msg.index", (index + 1)));
          }
          updateIndexField();
          validateFields();
        }
      });
      indexCheckBox.setText(NbBundle.getMessage(CustomizeCopyFieldsPanel.class, "CustomizeCopyFieldsPanel.reactantIndex", (i + 1)));
      // setSelected fires no ActionEvent, so setting the initial state here does not trigger the
      // listener above.
      indexCheckBox.setSelected(reactorInput.isGenerateReactantIndex());
      constr.gridx = 0;
      constr.weightx = 0;
      indexPanel.add(indexCheckBox, constr);
      reactantIndexCheckBoxes.add(indexCheckBox);

      constr.gridx = 1;
      constr.weightx = 0.1;
      // A null stored name is shown as empty text.
      JTextField textField = new JTextField(Strings.nullToEmpty(reactorInput.getReactantIndexFieldName()));
      textField.getDocument().addDocumentListener(documentListener);
      indexPanel.add(textField, constr);
      reactantIndexFields.add(textField);
      // The same constraints object is reused; GridBagLayout keeps its own copy on add, so moving
      // to the next row does not affect rows already added.
      constr.gridy++;
    }

  }
}
