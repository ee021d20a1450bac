/*
 * Checks that the loaders recognize reactor files, that a file survives a save and a reread, that
 * its node shows the expected actions, and that malformed or incomplete files are read without
 * failing. read builds a project holding the one file r.xml and parses it into its cookie.
 */
package com.im.ijc.reactor;

import static com.im.ijc.reactor.Fixture.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import org.junit.Before;
import org.junit.Test;
import org.openide.awt.Actions;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;

public class ReactorDataObjectTest {

    @Before
    public void setUp() {
        TestDialogs.reset();
    }

    private static List<String> actionNames(Node node) {
        List<String> names = new ArrayList<>();
        // Null entries stand for separators and are skipped; cutAmpersand drops the mnemonic
        // marker so names compare as shown in menus.
        for (Action a : node.getActions(true)) {
            if (a != null) {
                names.add(Actions.cutAmpersand(String.valueOf(a.getValue(Action.NAME))));
            }
        }
        return names;
    }

    @Test
    public void templateAndSavedFilesAreReactorFilesWithTheirActionsAndOtherXmlIsNot() throws Exception {
        String template;
        try (InputStream in = ReactorDataObject.class.getResourceAsStream("ReactorTemplate.xml")) {
            template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // plain.xml nests ReactorConfiguration under another root and is expected not to be a
        // reactor file.
        FileObject project = project("new.xml", template, "plain.xml", "<project><ReactorConfiguration/></project>");
        ReactorDataObject created = reactor(project, "new.xml");
        created.getLookup().lookup(ReactorCookie.class).setReaction(libraryReaction("Amide formation"));
        created.getLookup().lookup(SaveCookie.class).save();
        // The saved file is copied to a new name so that a fresh data object reads what was
        // written rather than the cookie already in memory.
        FileObject saved = project.getFileObject("new.xml").copy(project, "saved", "xml");
        ReactorDataObject copy = (ReactorDataObject) DataObject.find(saved);
        copy.read();
        assertEquals("Amide formation", copy.getLookup().lookup(ReactorCookie.class).getReaction().getProperty("NAME"));
        assertFalse(DataObject.find(project.getFileObject("plain.xml")) instanceof ReactorDataObject);
        // The list is compared exactly, so order matters and no other action may appear.
        assertEquals(List.of("Open", "Execute Reaction", "Delete"), actionNames(copy.getNodeDelegate()));
        assertTrue(actionNames(DataFolder.findFolder(project).getNodeDelegate()).contains("New Reactor..."));
    }

    private static ReactorCookie read(String content) throws IOException {
        ReactorDataObject dobj = reactor(project("r.xml", content), "r.xml");
        dobj.read();
        return dobj.getLookup().lookup(ReactorCookie.class);
    }

    @Test
    public void aMalformedFileIsReported() throws Exception {
        ReactorCookie cookie = read("<ReactorConfiguration><Reactants>");
        assertEquals("The reactor file cannot be read: it is not valid XML.", TestDialogs.lastText());
        assertNull(cookie.getReaction());
    }

    @Test
    public void missingAttributesAndOutOfRangeValuesFallBackToTheDefaults() throws Exception {
        // The first reactant lacks schemaId and schemaPath and has ratio 3; the destination has no
        // schema, output -2 and mode x. The test expects no item, ratio 1, no copy fields and no
        // reactant index. It also expects an empty second slot in a two-element array, no output
        // schema, output type 0, iteration mode 1 and no dialog.
        ReactorCookie cookie = read(amideConfig("<Reactant entityId=\"entity:Acids\" ratio=\"3\" indexFieldName=\"Index\">"
                + "<copyField srcFieldId=\"field:Acids/Name\" fieldName=\"Name\"/></Reactant>", "",
                "<Destination displayedName=\"Amides\" output=\"-2\" mode=\"x\"/>"));
        ReactorInput[] inputs = cookie.getReactorInput();
        assertEquals(2, inputs.length);
        assertNull(inputs[0].getItem());
        assertEquals(1, inputs[0].getRatio());
        assertTrue(inputs[0].getCopyFields().isEmpty());
        assertFalse(inputs[0].isGenerateReactantIndex());
        assertNull(inputs[1]);
        assertNull(cookie.getReactorOutputSchema());
        assertEquals("Amides", cookie.getReactorOutputName());
        assertEquals(0, cookie.getOutputType());
        assertEquals(1, cookie.getIterationMode());
        assertTrue(TestDialogs.SHOWN.isEmpty());
    }
}
