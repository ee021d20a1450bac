// Stand-in for the host's chooser of a data item among the schemas of a project. The input
// selector chooses one table or list; the output selector chooses a schema and a table name (an
// existing data tree's or a new one). It connects the project's schemas in the background and then
// fires DFSchemaWrapper_SchemaReady; a choice by the user fires ReactorEntitySelector_SelectionChanged.
package com.im.uiutil.difui.dfitemchooser;

import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;
import com.im.df.memory.MemoryEntity;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

import org.netbeans.api.project.Project;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.RequestProcessor;

public class DFItemChooser extends JPanel {

    public static final String SELECTION_CHANGED = "ReactorEntitySelector_SelectionChanged";
    public static final String SCHEMA_READY = "DFSchemaWrapper_SchemaReady";
    private static final RequestProcessor RP = new RequestProcessor("Schema connection", 2);

    private final boolean output;
    private final List<SchemaProviderCookie> cookies = new ArrayList<>();
    private final JComboBox<DFItemWrapper> itemCombo = new JComboBox<>();
    private final JComboBox<String> nameCombo = new JComboBox<>();
    private final JTextField nameField = (JTextField) nameCombo.getEditor().getEditorComponent();
    private volatile boolean initialized;
    private boolean updating;
    private DFItemWrapper selected;
    private String name = "";
    private String newEntityName = "";

    private DFItemChooser(Project project, boolean output) {
        super(new BorderLayout(5, 0));
        this.output = output;
        if (project != null) {
            for (Enumeration<? extends FileObject> e = project.getProjectDirectory().getChildren(true); e.hasMoreElements();) {
                try {
                    SchemaProviderCookie cookie = DataObject.find(e.nextElement()).getLookup().lookup(SchemaProviderCookie.class);
                    if (cookie != null) {
                        cookies.add(cookie);
                    }
                } catch (DataObjectNotFoundException ex) {
                    // not a data file
                }
            }
        }
        itemCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
                return super.getListCellRendererComponent(list, label((DFItemWrapper) value), index, sel, focus);
            }
        });
        itemCombo.addActionListener(e -> {
            if (!updating && !Objects.equals(selected, itemCombo.getSelectedItem())) {
                DFItemWrapper old = selected;
                selected = (DFItemWrapper) itemCombo.getSelectedItem();
                if (output) {
                    fillNames();
                    firePropertyChange(SELECTION_CHANGED, null, name);
                } else {
                    firePropertyChange(SELECTION_CHANGED, old, selected);
                }
            }
        });
        add(itemCombo, output ? BorderLayout.WEST : BorderLayout.CENTER);
        if (output) {
            nameCombo.setEditable(true);
            nameField.getDocument().addDocumentListener(new DocumentAdapter() {
                @Override
                public void change(DocumentEvent e) {
                    String old = name;
                    name = nameField.getText();
                    if (!updating) {
                        firePropertyChange(SELECTION_CHANGED, old, name);
                    }
                }
            });
            add(nameCombo, BorderLayout.CENTER);
        }
        RP.post(() -> {
            for (SchemaProviderCookie cookie : cookies) {
                cookie.getSchemaProvider(true);
            }
            SwingUtilities.invokeLater(() -> {
                initialized = true;
                fillItems();
                firePropertyChange(SCHEMA_READY, false, true);
            });
        });
    }

    public static DFItemChooser createInputSelector(Project project) {
        return new DFItemChooser(project, false);
    }

    public static DFItemChooser createOutputSelector(Project project) {
        return new DFItemChooser(project, true);
    }

    private static String label(DFItemWrapper item) {
        if (item == null) {
            return " ";
        }
        String schema = item.cookie.getDataObject().getName();
        if (item instanceof DFListWrapper) {
            return schema + ": " + ((DFListWrapper) item).getEntityWrapper().getName() + " / " + item.getName();
        }
        return item instanceof DFSchemaWrapper ? schema : schema + ": " + item.getName();
    }

    /** Tables and lists of every schema, or the schemas; the chosen item stays listed even when it is gone. */
    private void fillItems() {
        List<DFItemWrapper> items = new ArrayList<>();
        if (!output) {
            items.add(null);
        }
        for (SchemaProviderCookie cookie : cookies) {
            DFSchema schema = cookie.getSchemaProvider(false).getState().getSchema();
            if (output) {
                items.add(new DFSchemaWrapper(cookie));
            } else if (schema != null) {
                for (DFEntity entity : schema.getEntities().getItems()) {
                    items.add(new DFEntityWrapper(cookie, entity.getId()));
                    for (DFList list : ((MemoryEntity) entity).getLists().getItems()) {
                        items.add(new DFListWrapper(cookie, entity.getId(), list.getId()));
                    }
                }
            }
        }
        if (output && selected == null && !items.isEmpty()) {
            selected = items.get(0);
        }
        if (selected != null && !items.contains(selected)) {
            items.add(selected);
        }
        updating = true;
        itemCombo.removeAllItems();
        for (DFItemWrapper item : items) {
            itemCombo.addItem(item);
        }
        itemCombo.setSelectedItem(selected);
        updating = false;
        fillNames();
    }

    /** The names of the chosen schema's data trees; the name typed stays. */
    private void fillNames() {
        if (!output) {
            return;
        }
        updating = true;
        String keep = name;
        nameCombo.removeAllItems();
        DFSchema schema = selected == null ? null : ((DFSchemaWrapper) selected).getSchema();
        if (schema != null) {
            for (DFDataTree tree : schema.getDataTrees().getItems()) {
                nameCombo.addItem(tree.getName());
            }
        }
        nameField.setText(keep);
        updating = false;
    }

    public void setNewEntityName(String newEntityName) {
        this.newEntityName = newEntityName;
    }

    /** Chooses a table or list; no event is fired. */
    public void setItem(DFItemWrapper item) {
        selected = item;
        fillItems();
    }

    /** Chooses a schema (null: the project's first) and a table name (null: the new name). */
    public void setItem(DFSchemaWrapper schema, String itemName) {
        selected = schema;
        updating = true;
        nameField.setText(itemName != null ? itemName : newEntityName);
        updating = false;
        fillItems();
    }

    /** The chosen table or list; for the output, the existing table of that name or else the schema. */
    public DFItem getItem() {
        return getItemWrapper();
    }

    public DFItemWrapper getItemWrapper() {
        if (output && selected != null) {
            DFSchema schema = ((DFSchemaWrapper) selected).getSchema();
            DFDataTree tree = schema == null ? null : schema.getDataTrees().findItemByName(name);
            if (tree != null) {
                return new DFEntityWrapper(selected.cookie, tree.getRootVertex().getEntity().getId());
            }
        }
        return selected;
    }

    public String getSelectedItemName() {
        return output ? name : selected == null ? null : selected.getName();
    }

    public boolean isEmpty() {
        return selected == null || (output && name.trim().isEmpty());
    }

    public boolean isValidSelection() {
        return selected != null && selected.isValid();
    }

    public boolean isInitialized() {
        return initialized;
    }
}
