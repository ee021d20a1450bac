/*
 * Checks the reaction library panel, which shows built-in reactions in one tab and the user
 * library, kept in the dot file user_reaction_library.mrv, in another, with one filter field
 * narrowing both. Loading runs in the background, so waitLoaded polls the panel's private flags
 * before anything is read. Each test writes or deletes the dot file first and drives the panel on
 * the event thread. It then checks the outcome by reading the file back or by loading a fresh
 * panel.
 */
package com.im.ijc.reactor;

import static com.im.ijc.reactor.Fixture.*;
import static org.junit.Assert.*;

import chemaxon.common.util.DotfileUtil;
import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.beans.MSketchPane;
import chemaxon.struc.MDocument;
import chemaxon.struc.Molecule;

import com.im.ijc.reactor.editor.ReactionInputPanel;
import com.im.ijc.reactor.editor.ReactorEditorPanel;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.cookies.OpenCookie;
import org.openide.windows.TopComponent;

public class ReactionLibraryTest {

    private static void waitLoaded(ReactionInputPanel input, String flag) throws ReflectiveOperationException, InterruptedException {
        // Gives up quietly after 200 tries of 50 ms; unlike waitFor it does not fail, so a later
        // assertion reports the problem.
        for (int i = 0; i < 200 && !(Boolean) field(input, flag); i++) {
            Thread.sleep(50);
        }
    }

    /** A reaction library panel with a user library of the named standard reactions, loaded. */
    private static ReactionInputPanel withUserLibrary(String... names) throws Exception {
        // Overwrites the user library with the named reactions in the given order; closing the
        // exporter completes the file before the panel reads it.
        try (MolExporter exporter = new MolExporter(new FileOutputStream(DotfileUtil.getDotFile("user_reaction_library.mrv")), "mrv")) {
            for (String name : names) {
                exporter.write(libraryReaction(name));
            }
        }
        // The panel is built and loads the user library on the event thread, while the wait for
        // its flag happens on the test thread.
        ReactionInputPanel input = onEdt(ReactionInputPanel::new);
        run(() -> {
            input.loadUserLibrary();
            return null;
        });
        waitLoaded(input, "usrImporterInitialized");
        return input;
    }

    /** Picks the amide reaction through the filter, then adds a user reaction, saves the library and finds it again. */
    @Test
    public void pickALibraryReactionThenAddAUserReactionThatIsFoundAgainAfterSaving() throws Exception {
        TestDialogs.reset();
        // With no user library at the start, the saved one must hold exactly the added reaction.
        Files.deleteIfExists(DotfileUtil.getDotFile("user_reaction_library.mrv").toPath());
        ReactorDataObject dobj = reactor(project("r.xml", "<ReactorConfiguration><Reactants/></ReactorConfiguration>"), "r.xml");
        // Answers each dialog by its message. The library panel is handled below. A container
        // holding an MSketchPane gets the reaction SMILES in its first text field. Any other
        // container gets the name Acylation, and anything else is answered YES_OPTION.
        TestDialogs.answer = d -> {
            try {
                Object m = d.getMessage();
                if (m instanceof ReactionInputPanel) {
                    waitLoaded((ReactionInputPanel) m, "cxnImporterInitialized");
                    JTabbedPane tabs = field(m, "libraryTabPane");
                    // The first dialog since reset picks a built-in reaction; a later one clears
                    // the filter, switches to the user tab and adds a reaction there.
                    if (TestDialogs.SHOWN.size() == 1) {
                        ((JTextField) field(m, "filterText")).setText("amide");
                        JList<?> list = field(m, "cxnReactionList");
                        assertEquals(2, list.getModel().getSize());
                        // The filter amide leaves two built-in reactions, and their order is not
                        // relied on, so the index is chosen by NAME.
                        list.setSelectedIndex(((Molecule) list.getModel().getElementAt(0)).getProperty("NAME").equals("Amide formation") ? 0 : 1);
                    } else {
                        ((JTextField) field(m, "filterText")).setText("");
                        tabs.setSelectedIndex(1);
                        ((JButton) field(m, "addButton")).doClick();
                    }
                    return TestDialogs.ok(d);
                } else if (m instanceof Container && !TestDialogs.find((Container) m, MSketchPane.class).isEmpty()) {
                    TestDialogs.find((Container) m, JTextField.class).get(0).setText("[C:1](=[O:2])Cl.[N:3]>>[C:1](=[O:2])[N:3]");
                } else if (m instanceof Container) {
                    TestDialogs.find((Container) m, JTextField.class).get(0).setText("Acylation");
                } else {
                    return NotifyDescriptor.YES_OPTION;
                }
                return NotifyDescriptor.OK_OPTION;
            } catch (ReflectiveOperationException | InterruptedException ex) {
                throw new AssertionError(ex);
            }
        };
        ReactorCookie cookie = dobj.getLookup().lookup(ReactorCookie.class);
        run(() -> {
            dobj.getLookup().lookup(OpenCookie.class).open();
            ReactorEditorPanel panel = null;
            for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
                // The editor window is found by the identity of its private dataObject field, and
                // its panel is read from the rep field.
                if (tc instanceof ReactorEditorTopComponent && field(tc, "dataObject") == dobj) {
                    panel = field(tc, "rep");
                }
            }
            JButton select = field(panel, "selectReactionButton");
            select.doClick();
            assertEquals("Amide formation", cookie.getReaction().getProperty("NAME"));
            // Picking the amide reaction gives the reactor two reactant inputs.
            assertEquals(2, cookie.getReactorInput().length);
            // The second pick adds Acylation through the sketch and name dialogs; the editor
            // window, three levels above the panel, is then closed.
            select.doClick();
            ((TopComponent) panel.getParent().getParent().getParent()).close();
            return null;
        });
        // The user reaction added in the second pick is now the reactor's reaction.
        assertEquals("Acylation", cookie.getReaction().getProperty("NAME"));
        ReactionInputPanel again = onEdt(ReactionInputPanel::new);
        run(() -> {
            again.loadUserLibrary();
            return null;
        });
        waitLoaded(again, "usrImporterInitialized");
        JTable table = field(again, "usrReactionTable");
        // The fresh panel reads the saved file in the background, so the row count is polled.
        waitFor(() -> table.getModel().getRowCount() == 1);
        assertEquals("Acylation", ((Molecule) table.getModel().getValueAt(0, 0)).getProperty("NAME"));
    }

    /** A user reaction renamed in its cell while the filter hides another, then the library saved: both stay. */
    @Test
    public void renamingAndSavingWhileFilteredKeepsEveryUserReaction() throws Exception {
        ReactionInputPanel input = withUserLibrary("Esterification", "Amide formation");
        File library = DotfileUtil.getDotFile("user_reaction_library.mrv");
        run(() -> {
            // The filter hides Esterification, so view row 0 is Amide formation. Saving afterwards
            // must still write the hidden reaction, keeping the file order and the new name.
            JTable table = field(input, "usrReactionTable");
            ((JTextField) field(input, "filterText")).setText("amide");
            assertEquals(1, table.getRowCount());
            table.editCellAt(0, 0);
            ((JTextField) table.getEditorComponent()).setText("Amide coupling");
            table.getCellEditor().stopCellEditing();
            input.saveUserLibrary();
            return null;
        });
        List<String> names = new ArrayList<>();
        MolImporter importer = new MolImporter(library.getPath());
        for (MDocument doc = importer.nextDoc(); doc != null; doc = importer.nextDoc()) {
            names.add(doc.getPrimaryMolecule().getProperty("NAME"));
        }
        assertEquals(Arrays.asList("Esterification", "Amide coupling"), names);
    }

    /** A filter typed after a pick that hides it leaves nothing selected in either tab. */
    @Test
    public void filterThatHidesTheSelectedReactionLeavesNothingSelected() throws Exception {
        ReactionInputPanel input = withUserLibrary("Reductive amination", "Esterification");
        waitLoaded(input, "cxnImporterInitialized");
        run(() -> {
            JTextField filter = field(input, "filterText");
            JList<?> list = field(input, "cxnReactionList");
            // Index 1 of the built-in list is expected to be Esterification; the filter amin hides
            // it and must clear the selection.
            list.setSelectedIndex(1);
            assertEquals("Esterification", input.getSelectedReaction().getProperty("NAME"));
            filter.setText("amin");
            assertNull(input.getSelectedReaction());
            filter.setText("");
            ((JTabbedPane) field(input, "libraryTabPane")).setSelectedIndex(1);
            JTable table = field(input, "usrReactionTable");
            // In the user tab, row 1 is Esterification, as withUserLibrary wrote it; amin keeps
            // only Reductive amination and the selection is cleared again.
            table.setRowSelectionInterval(1, 1);
            assertEquals("Esterification", input.getSelectedReaction().getProperty("NAME"));
            filter.setText("amin");
            assertEquals(1, table.getRowCount());
            assertNull(input.getSelectedReaction());
            return null;
        });
    }
}
