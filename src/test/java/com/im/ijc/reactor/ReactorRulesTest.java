/*
 * Tests three sets of reactor rules through small helpers that build real objects and return what
 * those objects produced. The progress helper drives a ReactorProgress with a list of increase
 * calls and captures every value it sends to the feedback. The check helper puts rule properties
 * on one atom-mapped reaction and returns the validation result. The copy field test loads the
 * fixture project's Sample schema, wraps its Acids and Amines entities as reactant inputs, and
 * reads rows and names back from FieldsTableModel.
 */
package com.im.ijc.reactor;

import static com.im.ijc.reactor.Fixture.*;
import static org.junit.Assert.*;

import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import com.im.commons.progress.DFFeedback;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.reactor.ReactorDataValidationHelper.ReactionValidationResult;
import com.im.ijc.reactor.editor.FieldsTableModel;
import com.im.uiutil.CopyField;
import com.im.uiutil.difui.dfitemchooser.DFEntityWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;

/** The rules the jobs rest on: progress, rule checks, copy field rows and names. */
public class ReactorRulesTest {

    /**
     * Captures every value passed to the feedback, in order, so the assertions see how many
     * reports were sent and each value, not just the last one.
     */
    private static List<Integer> progress(ReactorProgress.Mode mode, List<Integer> limits, double size, int... increases) {
        List<Integer> sent = new ArrayList<>();
        ReactorProgress progress = new ReactorProgress(new DFFeedback() {
            @Override
            public void progress(int value) {
                sent.add(value);
            }
        }, limits, mode, size);
        // Each vararg is handed to increase in turn; what an argument means is decided inside
        // ReactorProgress.
        for (int i : increases) {
            progress.increase(i);
        }
        return sent;
    }

    @Test
    public void progressCountsCombinationsOrSequencesAndNeverGoesBack() {
        // Combinatorial mode with limits 3 and 4 and size 12: five increases produce only four
        // reports, so not every increase reaches the feedback, and each report is larger than the
        // one before.
        assertEquals(Arrays.asList(100, 125, 150, 250), progress(ReactorProgress.Mode.COMBINATORIAL, Arrays.asList(3, 4), 12, 0, 1, 1, 0, 1));
        // Sequential mode with size 4: three increases give three reports in equal steps of 75.
        assertEquals(Arrays.asList(75, 150, 225), progress(ReactorProgress.Mode.SEQUENTIAL, Arrays.asList(2, 2), 4, 0, 1, 0));
        // Same limits with size 600: four increases give only the reports 1 and 2, so the size
        // changes the values that are reported.
        assertEquals(Arrays.asList(1, 2), progress(ReactorProgress.Mode.SEQUENTIAL, Arrays.asList(2, 2), 600, 0, 1, 0, 1));
    }

    /**
     * The arguments are name and value pairs set as properties of the reaction; an odd count fails
     * with ArrayIndexOutOfBoundsException on the missing value.
     */
    private static ReactionValidationResult check(String... rules) throws Exception {
        Molecule reaction = MolImporter.importMol("[C:1](=[O:2])O.[N:3]>>[C:1](=[O:2])[N:3]", "smiles");
        for (int i = 0; i < rules.length; i += 2) {
            reaction.setProperty(rules[i], rules[i + 1]);
        }
        return ReactorDataValidationHelper.isValidReaction(reaction);
    }

    @Test
    public void rulesAreCheckedInOrderAndTheToleranceIsAListOfNumbers() throws Exception {
        // Exclude, selectivity and reactivity are all broken here, yet reactivity is reported, so
        // reactivity is checked first and the first failure is the result.
        assertEquals(ReactionValidationResult.INVALID_REACTIVITY, check("EXCLUDE", "(", "SELECTIVITY", "a >", "REACTIVITY", "1 +"));
        // Once reactivity is valid, the broken selectivity is the one reported.
        assertEquals(ReactionValidationResult.INVALID_SELECTIVITY, check("EXCLUDE", "(", "SELECTIVITY", "a >", "REACTIVITY", "charge(ratom(1)) > 0"));
        // Exclude and tolerance are both broken here, and exclude is reported, so it is checked
        // before tolerance.
        assertEquals(ReactionValidationResult.INVALID_EXCLUDE, check("EXCLUDE", "(", "TOLERANCE", "x"));
        // A trailing separator leaves an empty entry, and that alone makes the tolerance invalid.
        assertEquals(ReactionValidationResult.INVALID_TOLERANCE, check("TOLERANCE", "0.1;"));
        // Spaces around the numbers are accepted, and an empty selectivity does not fail
        // validation.
        assertEquals(ReactionValidationResult.VALID_REACTION, check("TOLERANCE", " 0.1; 0.2 ", "SELECTIVITY", ""));
        // A plain molecule and null both give NOT_A_REACTION rather than an exception.
        assertEquals(ReactionValidationResult.NOT_A_REACTION, ReactorDataValidationHelper.isValidReaction(MolImporter.importMol("CCO", "smiles")));
        assertEquals(ReactionValidationResult.NOT_A_REACTION, ReactorDataValidationHelper.isValidReaction(null));
    }

    /**
     * Builds one reactant input on the named entity, with one copy field per source name; field
     * ids are written as field:Entity/Name.
     */
    private static ReactorInput input(SchemaProviderCookie cookie, String entity, String... srcFields) {
        List<CopyField> fields = new ArrayList<>();
        for (String f : srcFields) {
            fields.add(new CopyField("field:" + entity + "/" + f, f, null));
        }
        return new ReactorInput(new DFEntityWrapper(cookie, "entity:" + entity), 0, fields);
    }

    @Test
    public void copyFieldRowsMapToTheirReactantAndSharedOrUsedNamesGetTheReactantNumber() throws Exception {
        FileObject project = project();
        SchemaProviderCookie cookie = DataObject.find(project.getFileObject("Sample.schema")).getLookup().lookup(SchemaProviderCookie.class);
        cookie.getSchemaProvider(true);
        // Reactants 1 and 2 share the Acids entity, and only reactants 1 and 3 start with copy
        // fields.
        ReactorInput[] inputs = {input(cookie, "Acids", "Name", "Carbons"), input(cookie, "Acids"), input(cookie, "Amines", "Mass")};
        FieldsTableModel model = new FieldsTableModel(inputs, null);
        // There is one row per copy field, so the reactant without fields adds none: 2 + 0 + 1 =
        // 3.
        assertEquals(3, model.getRowCount());
        assertSame(inputs[0], model.getReactorInput(1));
        assertSame(inputs[2], model.getReactorInput(2));
        assertSame(inputs[2].getCopyFields().get(0), model.getCopyField(2));
        // A row past the end gives null, not an exception.
        assertNull(model.getReactorInput(3));
        // Index 1 is the reactant position, so Carbons joins the second Acids input, and its row
        // goes between the first input's rows and Mass.
        model.addCopyFields(1, new CopyField("field:Acids/Carbons", null, null));
        // Carbons now comes from reactants 1 and 2, so both target names carry their reactant
        // number. Column 0 shows the position and entity, as in 2. Acids. Mass, now in row 3,
        // keeps its plain name.
        assertEquals(Arrays.asList("Carbons 1", "2. Acids", "Carbons 2", "Mass"),
                Arrays.asList(model.getValueAt(1, 2), model.getValueAt(2, 0), model.getValueAt(2, 2), model.getValueAt(3, 1)));
        // Here the target entity is Acids itself, so names that the Acids entity already has count
        // as used.
        FieldsTableModel intoAcids = new FieldsTableModel(new ReactorInput[]{input(cookie, "Amines")}, inputs[0].getEntity());
        intoAcids.addCopyFields(0, new CopyField("field:Amines/Mass", null, null));
        intoAcids.addCopyFields(0, new CopyField("field:Amines/Name", null, null));
        // Mass stays as it is, while Name is already taken in the target, so it becomes Name 1
        // after the single reactant.
        assertEquals(Arrays.asList("Mass", "Name 1"), Arrays.asList(intoAcids.getValueAt(0, 2), intoAcids.getValueAt(1, 2)));
    }
}
