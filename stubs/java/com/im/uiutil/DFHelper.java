// Stand-in for the host's item helpers and its data tree view: a window listing the tree's rows,
// the structure as SMILES and every field.
package com.im.uiutil;

import chemaxon.formats.MolExporter;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.memory.MemoryEntity;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.openide.windows.TopComponent;

public final class DFHelper {

    private static final Map<DFDataTree, TopComponent> VIEWS = new WeakHashMap<>();

    private DFHelper() {
    }

    /** The table of a table or list, else null. */
    public static DFEntity getEntityFromItem(DFItem item) {
        if (item instanceof DFEntity) {
            return (DFEntity) item;
        }
        return item instanceof DFList ? ((DFList) item).getEntity() : null;
    }

    /** Opens the tree's grid view, or brings it to the front, showing the rows as they are now. */
    public static void activateOrOpenViews(DFDataTree tree) {
        TopComponent view = VIEWS.get(tree);
        if (view == null) {
            view = new TopComponent();
            view.setLayout(new BorderLayout());
            view.add(new JScrollPane(new JTable()), BorderLayout.CENTER);
            VIEWS.put(tree, view);
        }
        String title = tree.getViews().isEmpty() ? "Grid view" : tree.getViews().get(0);
        view.setDisplayName(tree.getName() + " - " + title);
        view.setToolTipText(tree.getDescription());
        ((JTable) ((JScrollPane) view.getComponent(0)).getViewport().getView()).setModel(rows(tree));
        view.open();
        view.requestActive();
    }

    private static DefaultTableModel rows(DFDataTree tree) {
        MemoryEntity entity = (MemoryEntity) tree.getRootVertex().getEntity();
        List<DFField> fields = entity.getFields().getItems();
        DefaultTableModel model = new DefaultTableModel();
        for (DFField f : fields) {
            model.addColumn(f.getName());
        }
        DFResultSet resultSet = tree.getSchema().getDataProvider().getDefaultResultSet(tree, false, DFEnvironmentRO.DEV_NULL);
        resultSet.applyQuery(DFTermExpression.ALL_DATA, null);
        for (Integer id : resultSet.getIds()) {
            Map<String, Object> row = entity.getRow(id);
            Object[] cells = new Object[fields.size()];
            for (int i = 0; i < cells.length; i++) {
                Object value = row == null ? null : row.get(fields.get(i).getId());
                cells[i] = value instanceof MarvinStructure ? smiles((MarvinStructure) value) : value;
            }
            model.addRow(cells);
        }
        return model;
    }

    private static String smiles(MarvinStructure structure) {
        try {
            return MolExporter.exportToFormat(structure.getMolecule(), "smiles");
        } catch (IOException ex) {
            return ex.getMessage();
        }
    }
}
