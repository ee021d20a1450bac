/*
 * Drives the reactor editor window through its Swing controls and checks what reaches the
 * ReactorCookie and the file. open writes a project, opens the file on the event thread, finds its
 * ReactorEditorTopComponent by the private dataObject field, and waits until every DFItemChooser
 * is initialized. Tests then set private controls by reflection on the event thread, taking
 * chooser 0 as the destination and choosers 1 and 2 as the reactants. tearDown clears the modified
 * flag before closing so no save question is raised.
 */
package com.im.ijc.reactor;

import static com.im.ijc.reactor.Fixture.*;
import static org.junit.Assert.*;

import com.im.ijc.reactor.editor.ReactorEditorPanel;
import com.im.uiutil.difui.dfitemchooser.DFItemChooser;

import chemaxon.formats.MolExporter;
import chemaxon.struc.Molecule;

import com.im.ijc.reactor.editor.AdvancedOptionsPanel;
import com.im.ijc.reactor.editor.FieldsTableModel;
import com.im.ijc.reactor.editor.SelectFieldPanel;
import com.im.uiutil.difui.dfitemchooser.DFEntityWrapper;
import com.im.uiutil.difui.dfitemchooser.DFItemWrapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

public class ReactorEditorTest {

    private ReactorDataObject dobj;
    private ReactorEditorTopComponent editor;
    private ReactorEditorPanel panel;

    @Before
    public void setUp() {
        TestDialogs.reset();
    }

    @After
    public void tearDown() throws Exception {
        // editor stays null when open never ran, and the deletion test sets it to null once the
        // window is gone.
        if (editor != null) {
            dobj.setModified(false);
            run(() -> editor.close());
        }
    }

    private void open(String reactant1, String reactant2, String destination) throws Exception {
        FileObject project = project("amides.xml", amideConfig(reactant1, reactant2, destination));
        dobj = reactor(project, "amides.xml");
        run(() -> {
            dobj.getLookup().lookup(OpenCookie.class).open();
            return null;
        });
        editor = onEdt(() -> {
            for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
                if (tc instanceof ReactorEditorTopComponent && field(tc, "dataObject") == dobj) {
                    return (ReactorEditorTopComponent) tc;
                }
            }
            return null;
        });
        panel = field(editor, "rep");
        // The choosers fill their items asynchronously, and the assertions read those items.
        waitFor(() -> TestDialogs.find(panel, DFItemChooser.class).stream().allMatch(DFItemChooser::isInitialized));
    }

    private List<DFItemChooser> choosers() {
        return TestDialogs.find(panel, DFItemChooser.class);
    }

    @Test
    public void openShowsTheFileSettings() throws Exception {
        open(reactant("Acids", "", ""), reactant("Amines", "", ""), destination("Amides", 1, 0));
        run(() -> {
            List<DFItemChooser> c = choosers();
            assertEquals("Amides", c.get(0).getSelectedItemName());
            assertEquals("Acids", c.get(1).getItem().getName());
            assertEquals("Amines", c.get(2).getItem().getName());
            assertEquals("Amide formation", ((JTextField) field(panel, "reactionNameText")).getText());
            // The mode combo and the iteration mode run opposite: mode 0 in the file shows as
            // index 1, and choosing index 0 stores mode 1. The output combo index equals the
            // output type.
            assertEquals(1, ((JComboBox<?>) field(panel, "modeCombo")).getSelectedIndex());
            assertEquals(1, ((JComboBox<?>) field(panel, "outputCombo")).getSelectedIndex());
            // With no valid licence found, the problem label shows that message and Execute stays
            // disabled.
            assertEquals("No valid license was found for the reactor.", ((JLabel) field(panel, "problemLabel")).getText());
            assertFalse(((JButton) field(panel, "executeButton")).isEnabled());
            return null;
        });
        run(() -> {
            ((JComboBox<?>) field(panel, "modeCombo")).setSelectedIndex(0);
            return null;
        });
        // The window title changes after the edit, so the test polls until it shows the name in
        // bold.
        waitFor(() -> String.valueOf(editor.getHtmlDisplayName()).contains("<b>amides</b>"));
        assertEquals(1, dobj.getLookup().lookup(ReactorCookie.class).getIterationMode());
    }

    @Test
    public void cancelReloads() throws Exception {
        open(reactant("Acids", "", ""), reactant("Amines", "", ""), destination("Amides", 1, 0));
        run(() -> {
            ((JComboBox<?>) field(panel, "modeCombo")).setSelectedIndex(0);
            choosers().get(1).getComponent(0);
            // The second-to-last item of the Acids chooser is chosen. Cancel must then restore the
            // mode and the table from the file and clear the modified flag.
            JComboBox<?> acids = (JComboBox<?>) choosers().get(1).getComponent(0);
            acids.setSelectedIndex(acids.getItemCount() - 2);
            ((JButton) field(panel, "cancelButton")).doClick();
            return null;
        });
        run(() -> {
            assertEquals(1, ((JComboBox<?>) field(panel, "modeCombo")).getSelectedIndex());
            assertEquals("Acids", choosers().get(1).getItem().getName());
            assertFalse(dobj.isModified());
            return null;
        });
    }

    private static void choose(DFItemChooser chooser, String name) {
        // Only entity items are considered, matched by name; if several match the last one is
        // kept, and with none the selection is left alone.
        JComboBox<?> combo = (JComboBox<?>) chooser.getComponent(0);
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i) instanceof DFEntityWrapper && name.equals(((DFItemWrapper) combo.getItemAt(i)).getName())) {
                combo.setSelectedIndex(i);
            }
        }
    }

    private String problem() throws Exception {
        JLabel label = field(panel, "problemLabel");
        // A hidden label counts as no problem, so callers get null rather than stale text.
        return label.isVisible() ? label.getText() : null;
    }

    @Test
    public void theSketchSetsTheReactionAndTheNameFieldRenamesIt() throws Exception {
        // Bare Reactant elements and no destination, so only the sketched reaction matters here.
        open("<Reactant/>", "<Reactant/>", "");
        TestDialogs.answer = d -> {
            TestDialogs.find((Container) d.getMessage(), JTextField.class).get(0).setText("[CH3:1][C:2](=[O:3])Cl.[OH:4][CH3:5]>>[CH3:1][C:2](=[O:3])[O:4][CH3:5]");
            return TestDialogs.ok(d);
        };
        run(() -> {
            Component view = field(panel, "view");
            // A double click, click count 2, on the reaction view opens the sketch dialog answered
            // above. Enter then commits the typed name, and Escape reverts the field to it.
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
            JTextField name = field(panel, "reactionNameText");
            name.setText("Methyl acetate");
            name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            name.setText("Other");
            name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, (char) 27));
            assertEquals("Methyl acetate", name.getText());
            return null;
        });
        Molecule reaction = dobj.getLookup().lookup(ReactorCookie.class).getReaction();
        // The reaction keeps the entered SMILES, atom maps included, and the committed name as its
        // NAME property.
        assertEquals("[CH3:1][C:2](=[O:3])Cl.[OH:4][CH3:5]>>[CH3:1][C:2](=[O:3])[O:4][CH3:5]", MolExporter.exportToFormat(reaction, "smiles"));
        assertEquals("Methyl acetate", reaction.getProperty("NAME"));
        assertTrue(dobj.isModified());
    }

    @Test
    public void anInvalidRuleIsReported() throws Exception {
        open(reactant("Acids", "", ""), reactant("Amines", "", ""), destination("Amides", 1, 0));
        TestDialogs.answer = d -> {
            // The rule text is left unbalanced. The editor must report it and disable Execute, yet
            // still store it as the REACTIVITY property.
            try {
                ((JTextPane) field(d.getMessage(), "reactivityTextPane")).setText("charge(ratom(1)) >");
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
            return TestDialogs.ok(d);
        };
        run(() -> {
            ((JButton) field(panel, "rulesButton")).doClick();
            assertEquals("The reactivity rule is invalid.", problem());
            assertFalse(((JButton) field(panel, "executeButton")).isEnabled());
            return null;
        });
        assertEquals("charge(ratom(1)) >", dobj.getLookup().lookup(ReactorCookie.class).getReaction().getProperty("REACTIVITY"));
        // OK on rules left as they were keeps the unsaved edits.
        run(() -> {
            ((JButton) field(panel, "rulesButton")).doClick();
            return null;
        });
        assertTrue(dobj.isModified());
    }

    @Test
    public void reactantAndDestinationChoicesReachTheCookie() throws Exception {
        open("<Reactant/>", "<Reactant/>", "");
        ReactorCookie cookie = dobj.getLookup().lookup(ReactorCookie.class);
        run(() -> {
            // Until reactant 1 is chosen the panel reports it; once both reactants are set, the
            // destination field suggests the file's base name followed by Products.
            assertEquals("Select a table or list for reactant 1.", problem());
            choose(choosers().get(1), "Acids");
            choose(choosers().get(2), "Amines");
            JTextField output = TestDialogs.find(choosers().get(0), JTextField.class).get(0);
            assertEquals("amides Products", output.getText());
            output.setText("Acids");
            // A destination named like a reactant table is refused, and a fresh name leaves only
            // the licence problem.
            assertEquals("Reactant 1 is the same table as the destination.", problem());
            output.setText("Amides");
            assertEquals("No valid license was found for the reactor.", problem());
            ((JComboBox<?>) field(panel, "modeCombo")).setSelectedIndex(1);
            ((JComboBox<?>) field(panel, "outputCombo")).setSelectedIndex(2);
            return null;
        });
        // Mode index 1 and output index 2, chosen above, are expected to store iteration mode 0
        // and output type 2.
        assertEquals("Acids", cookie.getReactorInput()[0].getItem().getName());
        assertEquals("Amines", cookie.getReactorInput()[1].getItem().getName());
        assertEquals("Sample", cookie.getReactorOutputSchema().getName());
        assertEquals("Amides", cookie.getReactorOutputName());
        assertEquals(0, cookie.getIterationMode());
        assertEquals(2, cookie.getOutputType());
    }

    @Test
    public void aRatioOfTheWrongLengthIsRefusedAndAGoodOneReachesTheInputs() throws Exception {
        open(reactant("Acids", "", ""), reactant("Amines", "", ""), destination("Amides", 1, 0));
        ReactorCookie cookie = dobj.getLookup().lookup(ReactorCookie.class);
        run(() -> {
            AdvancedOptionsPanel options = field(panel, "advancedOptionsPanel");
            JTextField ratio = field(options, "ratioField");
            // Three parts for two reactants are refused with the bundle message and leave the
            // second ratio at 1; 1:2 clears the error and gives the second reactant ratio 2.
            ratio.setText("1:2:3");
            assertEquals(NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.msg.invalidRatio"), options.getError());
            assertEquals(1, cookie.getReactorInput()[1].getRatio());
            ratio.setText("1:2");
            assertNull(options.getError());
            ((JCheckBox) field(options, "singleCheckbox")).doClick();
            return null;
        });
        assertEquals(2, cookie.getReactorInput()[1].getRatio());
        assertTrue(cookie.isSingle());
        assertTrue(dobj.isModified());
    }

    @Test
    public void copyFieldsAddedReachTheInputsOnOkAndClashingNamesAreRefused() throws Exception {
        open(reactant("Acids", "", ""), reactant("Amines", "", ""), destination("Amides", 1, 0));
        List<Boolean> okWhileClashing = new ArrayList<>();
        // Each field chooser picks reactant index okWhileClashing.size(), 0 and then 1, takes the
        // first field, and appends a placeholder. The copy fields dialog adds two fields and
        // expects the second to be named Name 2 in column 2. It renames that field to clash with
        // Name 1 and records whether OK went through, then gives it a free name.
        TestDialogs.answer = d -> {
            try {
                if (d.getMessage() instanceof SelectFieldPanel) {
                    TestDialogs.find((Container) d.getMessage(), JComboBox.class).get(0).setSelectedIndex(okWhileClashing.size());
                    okWhileClashing.add(null);
                    ((JList<?>) TestDialogs.find((Container) d.getMessage(), JList.class).get(0)).setSelectedIndex(0);
                    return TestDialogs.ok(d);
                }
                JButton add = field(d.getMessage(), "addButton");
                add.doClick();
                add.doClick();
                FieldsTableModel model = field(d.getMessage(), "tableModel");
                assertEquals("Name 2", model.getValueAt(1, 2));
                model.setValueAt("Name 1", 1, 2);
                // An OK refused for the clash returns CLOSED_OPTION, so false fills the first slot
                // and the list becomes false, null.
                okWhileClashing.set(0, TestDialogs.button(d, "OK") != NotifyDescriptor.CLOSED_OPTION);
                model.setValueAt("Amine name", 1, 2);
                return TestDialogs.button(d, "OK");
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
        };
        run(() -> {
            ((JButton) field(panel, "customizeCopyFieldsButton")).doClick();
            return null;
        });
        ReactorCookie cookie = dobj.getLookup().lookup(ReactorCookie.class);
        assertEquals(Arrays.asList(false, null), okWhileClashing);
        assertEquals("Name 1", cookie.getReactorInput()[0].getCopyFields().get(0).getFieldName());
        assertEquals("Amine name", cookie.getReactorInput()[1].getCopyFields().get(0).getFieldName());
        run(() -> {
            // The panel shows the copied field names of all reactants joined by a comma and a
            // space.
            assertEquals("Name 1, Amine name", ((JTextField) field(panel, "copyFieldsField")).getText());
            return null;
        });
    }

    @Test
    public void saveWritesTheSettingsAndClosingAsksToSave() throws Exception {
        open(reactant("Acids", "", ""), reactant("Amines", "", ""), destination("Amides", 1, 0));
        ReactorCookie cookie = dobj.getLookup().lookup(ReactorCookie.class);
        run(() -> {
            ((JComboBox<?>) field(panel, "modeCombo")).setSelectedIndex(0);
            ((JButton) field(panel, "saveButton")).doClick();
            return null;
        });
        // Save must clear the modified flag, and reload rereads the file to prove that the
        // settings were written.
        assertFalse(dobj.isModified());
        dobj.reload();
        assertEquals(1, cookie.getIterationMode());
        assertEquals("Amines", cookie.getReactorInput()[1].getItem().getName());
        assertEquals("Amides", cookie.getReactorOutputName());
        TestDialogs.answer = d -> NotifyDescriptor.CANCEL_OPTION;
        run(() -> {
            ((JComboBox<?>) field(panel, "outputCombo")).setSelectedIndex(0);
            // Cancel and closing the question both keep the window open and the changes unsaved.
            // Yes with the file locked fails to save and keeps the window open; after the lock is
            // released, Yes saves and allows closing.
            assertFalse(editor.canClose());
            TestDialogs.answer = d -> NotifyDescriptor.CLOSED_OPTION;
            assertFalse(editor.canClose());
            assertTrue(dobj.isModified());
            TestDialogs.answer = d -> NotifyDescriptor.YES_OPTION;
            FileLock lock = dobj.getPrimaryFile().lock();
            assertFalse(editor.canClose());
            assertEquals("Failed to save the reactor file.", TestDialogs.lastText());
            lock.releaseLock();
            assertTrue(editor.canClose());
            return null;
        });
        // The last dialog was the save question naming the file, and the saved output type 0 is
        // read back.
        assertEquals("amides has been modified. Save the changes?", TestDialogs.lastText());
        dobj.reload();
        assertEquals(0, cookie.getOutputType());
    }

    @Test
    public void deletingTheFileClosesItsEditor() throws Exception {
        open("<Reactant/>", "<Reactant/>", "");
        dobj.delete();
        // The window closes asynchronously after deletion; editor is cleared so tearDown does not
        // close it again.
        waitFor(() -> !editor.isOpened());
        editor = null;
    }

    @Test
    public void theWindowSystemRestoresAnEditorForTheSameFile() throws Exception {
        open("<Reactant/>", "<Reactant/>", "");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The editor's state is written the way the window system would persist it.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            editor.writeExternal(out);
        }
        run(() -> {
            editor.close();
            ReactorEditorTopComponent restored = new ReactorEditorTopComponent();
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                restored.readExternal(in);
            }
            // The restored component resolves the same data object. Opening the file is expected
            // to show this component rather than a new one, and it becomes editor so tearDown
            // closes it.
            assertSame(dobj, field(restored, "dataObject"));
            dobj.getLookup().lookup(OpenCookie.class).open();
            assertTrue(restored.isOpened());
            editor = restored;
            return null;
        });
    }
}
