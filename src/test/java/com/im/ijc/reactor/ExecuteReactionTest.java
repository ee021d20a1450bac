/*
 * Checks that running the reaction fills the output table the way the reactor file configures it.
 * amides builds and reads a reactor that joins Acids and Amines from the sample schema. execute
 * runs ExecuteReaction and blocks until its task ends, and rows renders every output row as one
 * line of text so whole rows can be compared. TestDialogs is reset before each test so message
 * checks see only that test's dialogs.
 */
package com.im.ijc.reactor;

import static com.im.ijc.reactor.Fixture.*;
import static org.junit.Assert.*;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;

import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import com.im.df.memory.MemoryEntity;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

import org.junit.Before;
import org.junit.Test;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.actions.SystemAction;

public class ExecuteReactionTest {

    /**
     * copyField elements placed inside a reactant: srcFieldId names the source field and fieldName
     * the output column, which rows prints as, for example, Acid name=Acetic acid.
     */
    private static final String ACID_NAME = "<copyField srcFieldId=\"field:Acids/Name\" fieldName=\"Acid name\"/>";
    private static final String AMINE_MASS = "<copyField srcFieldId=\"field:Amines/Mass\" fieldName=\"Amine mass\"/>";

    @Before
    public void setUp() {
        TestDialogs.reset();
    }

    /** The amide reactor of Acids (name and index copied) and Amines (mass copied), its schema connected. */
    private static ReactorDataObject amides(String destination) throws Exception {
        // Only Acids gets indexFieldName, so the output gains an Acid index column; Amines passes
        // no extra attributes.
        ReactorDataObject dobj = reactor(project("amides.xml", amideConfig(reactant("Acids", "indexFieldName=\"Acid index\"", ACID_NAME),
                reactant("Amines", "", AMINE_MASS), destination)), "amides.xml");
        dobj.read();
        // The returned provider is discarded; the call is made for its effect, before any
        // execution, so the output schema is connected when the reaction runs.
        dobj.getLookup().lookup(ReactorCookie.class).getReactorOutputSchema().getSchemaPropviderCookie().getSchemaProvider(true);
        return dobj;
    }

    private static ReactorCookie cookie(String destination) throws Exception {
        return amides(destination).getLookup().lookup(ReactorCookie.class);
    }

    /** Each row of the reaction's output table: its structure as SMILES and its other values. */
    private static List<String> rows(ReactorCookie cookie) throws Exception {
        // Null while no output table exists, as the licence test asserts; otherwise the root
        // entity is the in-memory table holding the rows.
        DFDataTree tree = ReactorUtils.getExistingDataTree(cookie);
        MemoryEntity table = (MemoryEntity) tree.getRootVertex().getEntity();
        List<String> rows = new ArrayList<>();
        for (Integer id : table.getRowIds()) {
            Map<String, Object> row = table.getRow(id);
            StringBuilder text = new StringBuilder();
            for (DFField f : table.getFields().getItems()) {
                Object value = row.get(f.getId());
                // A structure is written as SMILES without its field name and any other value as
                // name=value. Parts are joined by spaces in field order and the trailing space is
                // trimmed, giving lines such as CC(=O)NC Acid name=Acetic acid Acid index=1 Amine
                // mass=31.06.
                text.append(value instanceof MarvinStructure ? MolExporter.exportToFormat(((MarvinStructure) value).getMolecule(), "smiles")
                        : f.getName() + "=" + value).append(' ');
            }
            rows.add(text.toString().trim());
        }
        return rows;
    }

    private static void execute(ReactorCookie cookie, boolean targetExists) throws Exception {
        // With targetExists the existing tree is passed so products are appended to it; otherwise
        // null is passed and a new table is made. waitFinished blocks so rows read afterwards see
        // every product.
        SystemAction.get(ExecuteReaction.class).executeReaction(cookie, cookie.getReactorOutputName(), targetExists,
                targetExists ? ReactorUtils.getExistingDataTree(cookie) : null).waitFinished();
    }

    @Test
    public void theNodesExecuteActionEndsInTheLicenceMessage() throws Exception {
        ReactorDataObject dobj = amides(destination("Amides", 1, 1));
        Node node = dobj.getNodeDelegate();
        Action execute = null;
        // If several actions are ExecuteReaction the last one wins; the copy is bound to the
        // node's lookup so it acts on this reactor.
        for (Action a : node.getActions(true)) {
            if (a instanceof ExecuteReaction) {
                execute = ((ContextAwareAction) a).createContextAwareInstance(node.getLookup());
            }
        }
        assertTrue(execute.isEnabled());
        Action action = execute;
        // The action is performed on the event thread, as a menu click would be.
        run(() -> {
            action.actionPerformed(new ActionEvent(node, ActionEvent.ACTION_PERFORMED, ""));
            return null;
        });
        assertEquals("No valid license was found for the reactor.", TestDialogs.lastText());
        assertNull(ReactorUtils.getExistingDataTree(dobj.getLookup().lookup(ReactorCookie.class)));
    }

    @Test
    public void productsLandInANewTableWithCopiedValuesThenAreAppended() throws Exception {
        ReactorCookie cookie = cookie(destination("Amides", 1, 1));
        execute(cookie, false);
        List<String> rows = rows(cookie);
        assertEquals(12, rows.size());
        assertEquals("CC(=O)NC Acid name=Acetic acid Acid index=1 Amine mass=31.06", rows.get(0));
        assertEquals("C(=O)(c1ccc(Cl)cc1)N2CCCCC2 Acid name=4-Chlorobenzoic acid Acid index=4 Amine mass=85.15", rows.get(11));
        // The second run passes the existing table, so 12 more rows follow the first 12. rows
        // still holds the first run's lines, so indexes 12 to 23 must repeat them exactly.
        execute(cookie, true);
        assertEquals(24, rows(cookie).size());
        assertEquals(rows, rows(cookie).subList(12, 24));
    }

    @Test
    public void theOutputIsTheReactionAProductByIndexOrAllProductsFused() throws Exception {
        ReactorCookie cookie = cookie(destination("Reactions", 0, 0));
        // A mapped reaction with two products replaces the library one, and output type 0 writes
        // the whole reaction, reactants and products, as the row's structure.
        cookie.setReaction(MolImporter.importMol("[C:1](=[O:2])[OH:3].[N:4]>>[C:1](=[O:2])[N:4].[OH2:3]", "smiles"));
        execute(cookie, false);
        assertEquals("CC(=O)O.CN>>CC(=O)NC.O Acid name=Acetic acid Acid index=1 Amine mass=31.06", rows(cookie).get(0));
        cookie.setOutputType(2);
        // Each run gets a new destination name so it writes a new table instead of appending to
        // the previous one.
        cookie.setReactorOutputName("Water");
        execute(cookie, false);
        assertEquals("O Acid name=Acetic acid Acid index=1 Amine mass=31.06", rows(cookie).get(0));
        cookie.setOutputType(3);
        cookie.setReactorOutputName("Both");
        execute(cookie, false);
        assertEquals(3, rows(cookie).size());
        assertEquals("C(=O)(c1ccccc1)Nc2ccccc2.O Acid name=Benzoic acid Acid index=2 Amine mass=93.13", rows(cookie).get(1));
    }

    @Test
    public void anEmptyReactantTableIsReportedAndNothingRuns() throws Exception {
        ReactorCookie cookie = cookie(destination("Amides", 1, 1));
        MemoryEntity amines = (MemoryEntity) DIFUtilities.unwrap(cookie.getReactorInput()[1].getEntity());
        amines.delete(amines.getRowIds());
        // With a reactant table emptied, executeReaction returns null instead of a task and only
        // the message is shown.
        assertNull(SystemAction.get(ExecuteReaction.class).executeReaction(cookie, "Amides", false, null));
        assertEquals("Reactant Amines has no rows. The reaction was not started.", TestDialogs.lastText());
    }
}
