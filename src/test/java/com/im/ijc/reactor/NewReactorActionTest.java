/*
 * Runs the New Reactor action on a project folder node with a scripted dialog. The answer records
 * the suggested name, tries a blank name and a taken one, then creates amides. The test then waits
 * for the new file's editor and checks that the file has no reactants.
 */
package com.im.ijc.reactor;

import static com.im.ijc.reactor.Fixture.*;
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JTextField;

import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataFolder;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

public class NewReactorActionTest {

    @Test
    public void theDialogSuggestsAFreeNameRefusesEmptyAndTakenOnesThenCreatesAndOpensTheFile() throws Exception {
        TestDialogs.reset();
        // reactor1.xml already exists, so the suggested name checked below is reactor2.
        FileObject project = project("reactor1.xml", "<ReactorConfiguration/>");
        List<Object> seen = new ArrayList<>();
        TestDialogs.answer = d -> {
            JTextField name = TestDialogs.find((Container) d.getMessage(), JTextField.class).get(0);
            seen.add(name.getText());
            name.setText(" ");
            // Pressing Create with a blank or a taken name is expected to yield CLOSED_OPTION,
            // unlike the final press.
            seen.add(TestDialogs.button(d, "Create"));
            name.setText("reactor1");
            seen.add(TestDialogs.button(d, "Create"));
            name.setText("amides");
            return TestDialogs.button(d, "Create");
        };
        Node folder = DataFolder.findFolder(project).getNodeDelegate();
        Action action = ((ContextAwareAction) SystemAction.get(NewReactorAction.class)).createContextAwareInstance(folder.getLookup());
        assertTrue(action.isEnabled());
        run(() -> {
            action.actionPerformed(new ActionEvent(folder, ActionEvent.ACTION_PERFORMED, ""));
            return null;
        });
        // The editor opens asynchronously, so the opened windows are polled for one titled amides.
        waitFor(() -> TopComponent.getRegistry().getOpened().stream().anyMatch(tc -> "amides".equals(tc.getHtmlDisplayName())));
        assertEquals("reactor2", seen.get(0));
        assertEquals(NotifyDescriptor.CLOSED_OPTION, seen.get(1));
        assertEquals(NotifyDescriptor.CLOSED_OPTION, seen.get(2));
        assertEquals(0, reactor(project, "amides.xml").getLookup().lookup(ReactorCookie.class).getReactorInput().length);
    }
}
