/*
 * Lets the user pick database fields of one reactor input to add as copy fields through a
 * FieldsTableModel. selectNewCopyFields is the entry point: it builds the panel and shows it in a
 * dialog, then on OK adds one CopyField per selected field to the chosen input. The combo lists
 * the inputs, and each selection refills the field list through filterFields. That list holds only
 * fields of scalar types backed by a database column that are not already copied for that input.
 */
package com.im.ijc.reactor.editor;

import com.chemaxon.df.ui.util.DFObjectListCellRenderer;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.reactor.ReactorInput;
import com.im.uiutil.CopyField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

/**
 * Panel to select a field to be copied into the product.
 */
@SuppressWarnings("serial")
public class SelectFieldPanel extends JPanel {
    /**
     * Source of reactor inputs and their current copy fields, and the target that receives new
     * copy fields.
     */
    private FieldsTableModel tableModel;

    /** Creates new form SelectFieldPanel */
    private SelectFieldPanel(FieldsTableModel tableModel) {
	// initComponents attaches the combo listener, which reads tableModel; so tableModel is
	// assigned before updateModel, whose selection change fires that listener.
	initComponents();
	this.tableModel = tableModel;
	updateModel();
    }


    private void updateModel() {
	// Labels are one-based positions plus the item name, for example "1. " followed by the name of
	// the first input, so duplicate names stay distinguishable; combo index i still maps to
	// reactor input i.
	ReactorInput[] reactorInputs = tableModel.getReactorInputs();
	String names[] = new String[reactorInputs.length];
	for (int i=0; i < names.length; i++) {
	    names[i] = String.valueOf(i + 1) + ". " + reactorInputs[i].getItem().getName();
	}

	reactorInputCombo.setModel(new DefaultComboBoxModel<String>(names));
	// Selecting index 0 triggers the combo's action listener, which fills the field list for the
	// first input. With no inputs, index 0 is out of range and JComboBox throws
	// IllegalArgumentException.
	reactorInputCombo.setSelectedIndex(0);
    }

    /**
     * Returns the candidate fields for a new copy field. The entity's fields lose each source
     * field already in copyFields; the rest are kept only if they are integer, float, text, date
     * or boolean and have a DBFieldCapability.
     */
    static List<DFField> filterFields(DFEntity entity, List<CopyField> copyFields) {
	List<DFField> items = entity.getFields().getItems();
	for (CopyField copyField : copyFields) {
	    // List.remove drops only the first equal element, and does nothing if the field is not
	    // present.
	    items.remove(copyField.getSrcField(entity));
	}
	List<DFField> retItems = new ArrayList<DFField>();
	for (DFField item : items) {
            DBFieldCapability dbField = DIFUtilities.findCapability(item, DBFieldCapability.class);
            // A field must pass both the type test and the database-capability test; for example,
            // a text field with no DBFieldCapability is left out.
            if (DFFields.isInteger(item)
		    || DFFields.isFloat(item)
		    || DFFields.isText(item)
		    || DFFields.isDate(item)
		    || DFFields.isBoolean(item)) {
		if(dbField != null) {
		    retItems.add(item);
		}
	    }
	}
	return retItems;
    }
    
    /**
     * Shows the panel and, on OK, records the choices in tableModel; any other outcome adds
     * nothing.
     */
    static void selectNewCopyFields(FieldsTableModel tableModel) {
	SelectFieldPanel panel = new SelectFieldPanel(tableModel);
	DialogDescriptor dd = new DialogDescriptor(panel,
		NbBundle.getMessage(SelectFieldPanel.class, "SelectFieldPanel.msg.addCopyField")); //$NON-NLS-1$
	DialogDisplayer.getDefault().createDialog(dd).setVisible(true);
	// The result is read right after setVisible, so this relies on the dialog blocking until it is
	// closed.
	if (dd.getValue() == NotifyDescriptor.OK_OPTION) {
	    Object []selectedValues = panel.fieldList.getSelectedValues();
	    // All selected fields go to the one input chosen in the combo at the moment OK was
	    // pressed.
	    int reactantIndex = panel.reactorInputCombo.getSelectedIndex();
	    for (Object object: selectedValues) {
		DFField field = (DFField)object;
		// A new CopyField holds only the source field id; its other two arguments are passed as
		// null.
		tableModel.addCopyFields(reactantIndex, new CopyField(field.getId(), null, null));
	    }
	}
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        // JList allows multiple-interval selection by default, which is why several fields can be
        // added at once.
        fieldList = new JList();
        reactorInputCombo = new JComboBox();

        jScrollPane1.setViewportView(fieldList);

        reactorInputCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                reactorInputComboActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(21, 21, 21)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 231, Short.MAX_VALUE)
                    .addComponent(reactorInputCombo, GroupLayout.Alignment.TRAILING, 0, 231, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(reactorInputCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    /**
     * Rebuilds the field list for the newly selected input, so fields already copied for that
     * input are hidden.
     */
    private void reactorInputComboActionPerformed(ActionEvent evt) {
	int selectedIndex = reactorInputCombo.getSelectedIndex();
	// The index is -1 when the combo has no selection; the list is then left as it was.
	if (selectedIndex != -1) {
	    ReactorInput ri = tableModel.getReactorInputs()[selectedIndex];
	    List<CopyField> copyFields = tableModel.getCopyFields(selectedIndex);
	    List<DFField> availableFields = filterFields(ri.getEntity(), copyFields);
	    
	    fieldList.setListData(availableFields.toArray());
	    // The renderer is reset on every refresh; it controls how each DFField object is displayed
	    // in the list.
	    fieldList.setCellRenderer(new DFObjectListCellRenderer());
	}
    }

        
    private JList fieldList;
    private JScrollPane jScrollPane1;
    private JComboBox reactorInputCombo;
    
}
