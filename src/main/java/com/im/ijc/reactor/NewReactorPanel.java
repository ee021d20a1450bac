/*
 * Shows a dialog that asks for the name of a new reactor file in a project's directory and returns
 * it. The text field is prefilled with the first free name made of the prefix plus a number. Every
 * edit revalidates the name: an empty name, or one whose .xml file already exists, puts a message
 * in the red error label, and only the OK state enables the create button. getNewFileName builds
 * the panel, blocks on the dialog and returns the typed text only when that button was chosen.
 */
package com.im.ijc.reactor;

import com.im.commons.ui.beans.DocumentAdapter;
import com.im.commons.ui.util.CommonImageUtilities;

import java.awt.Color;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.util.NbBundle;

public class NewReactorPanel extends JPanel {

    private Project project;
    private JButton newFileOption;
    /**
     * The OK state is this single space: setMessage enables the button only on an exact match, and
     * because it trims to empty, no error icon is shown.
     */
    private static final String OK_MESSAGE = " ";
    /**
     * Numbers tried run from 1 to 999; if all are taken, the field keeps its default text from the
     * bundle.
     */
    private final int MAX_FILES_LIMIT = 1000;

    private NewReactorPanel(Project project, String fileNamePrefix) {
        initComponents();

        this.project = project;
        // The project's display name is preferred; without ProjectInformation the directory name
        // is shown.
        ProjectInformation prjInf = project.getLookup().lookup(ProjectInformation.class);
        if (prjInf != null) {
            projectLabel.setText(prjInf.getDisplayName());
        } else {
            projectLabel.setText(project.getProjectDirectory().getName());
        }

        newFileOption = new JButton(NbBundle.getMessage(NewReactorPanel.class, "NewReactorPanel.createButtonLabel"));
        // Must follow the button's creation because setMessage enables or disables it; this call
        // sets the initial state for the default text.
        updateStatus();

        DocumentListener listener = new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                updateStatus();
            }
        };

        reactorTextField.getDocument().addDocumentListener(listener);

        if (fileNamePrefix != null) {
            FileObject projectDirectory = project.getProjectDirectory();
            // Example: prefix "reactor" with reactor1.xml present and reactor2.xml absent sets the
            // text to "reactor2".
            for (int i = 1; i < MAX_FILES_LIMIT; ++i) {
                if (projectDirectory.getFileObject(fileNamePrefix + i + ".xml") == null) {
                    reactorTextField.setText(fileNamePrefix + i);
                    break;
                }
            }
        }
    }

    /**
     * The dialog reports the chosen option as this same instance, which getNewFileName compares by
     * identity.
     */
    private JButton getNewFileOption() {
        return newFileOption;
    }

    private JLabel errorLabel;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel projectLabel;
    private JTextField reactorTextField;

    /**
     * Places the project label beside jLabel3 on the first row, the name field beside jLabel2 on
     * the second, and the red error label at the bottom; all texts come from the bundle.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        reactorTextField = new JTextField();
        errorLabel = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        projectLabel = new JLabel();

        reactorTextField.setText(NbBundle.getMessage(NewReactorPanel.class, "NewReactorPanel.reactorTextField.text")); // NOI18N

        errorLabel.setForeground(Color.red);
        errorLabel.setText(NbBundle.getMessage(NewReactorPanel.class, "NewReactorPanel.errorLabel.text")); // NOI18N

        jLabel2.setText(NbBundle.getMessage(NewReactorPanel.class, "NewReactorPanel.jLabel2.text")); // NOI18N

        jLabel3.setText(NbBundle.getMessage(NewReactorPanel.class, "NewReactorPanel.jLabel3.text")); // NOI18N

        projectLabel.setText(NbBundle.getMessage(NewReactorPanel.class, "NewReactorPanel.projectLabel.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(errorLabel, GroupLayout.DEFAULT_SIZE, 421, Short.MAX_VALUE)
                .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(projectLabel, GroupLayout.DEFAULT_SIZE, 291, Short.MAX_VALUE)
                .addComponent(reactorTextField, GroupLayout.DEFAULT_SIZE, 291, Short.MAX_VALUE))
                .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, 163, Short.MAX_VALUE)
                .addGap(270, 270, 270)))));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                .addComponent(projectLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(reactorTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jLabel2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 25, Short.MAX_VALUE)
                .addComponent(errorLabel)
                .addContainerGap()));
    }

    public static String getNewFileName(Project project, String fileNamePrefix) {
        NewReactorPanel panel = new NewReactorPanel(project, fileNamePrefix);
        DialogDescriptor descriptor = new DialogDescriptor(panel, NbBundle.getMessage(NewReactorPanel.class, "NewReactorPanel.msg.NewReactorFile"));
        // Only two options exist, so any outcome other than the create button, including closing
        // the window, yields null.
        descriptor.setOptions(new Object[]{panel.getNewFileOption(), NotifyDescriptor.CLOSED_OPTION});
        // A DialogDescriptor built with this constructor is modal, so setVisible returns only
        // after the dialog closes.
        DialogDisplayer.getDefault().createDialog(descriptor).setVisible(true);
        if (descriptor.getValue() == panel.getNewFileOption()) {
            return panel.reactorTextField.getText();
        } else {
            return null;
        }
    }

    /**
     * Validates the trimmed text; for example, "  r1 " checks for r1.xml.
     */
    private void updateStatus() {
        String fileName = reactorTextField.getText().trim();
        if ("".equals(fileName)) {
            setMessage(NbBundle.getMessage(NewReactorPanel.class, "NewReactorPanel.msg.FillNewFileName"));
        } else {
            // The .xml suffix matches the file that NewReactorAction creates from this name.
            FileObject fo = project.getProjectDirectory().getFileObject(fileName + ".xml");
            if (fo != null) {
                setMessage(NbBundle.getMessage(NewReactorPanel.class, "NewReactorPanel.msg.FileAlreadyExists"));
            } else {
                setMessage(OK_MESSAGE);
            }
        }
    }

    public void setMessage(String message) {
        errorLabel.setText(message);
        // Any message that is not blank gets the error icon.
        errorLabel.setIcon("".equals(message.trim()) ? null : CommonImageUtilities.getErrorIcon());
        // A blank message other than OK_MESSAGE, such as "", shows no icon but still disables the
        // button.
        newFileOption.setEnabled(OK_MESSAGE.equals(message));
    }
}
