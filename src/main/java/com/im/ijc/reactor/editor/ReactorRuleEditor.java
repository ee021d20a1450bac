/*
 * Edits four text rules stored as string properties on a reaction Molecule: reactivity,
 * selectivity, tolerance and exclude. The constructor builds three tabs, each with a read-only
 * help pane above an input area, and puts code-assisting chemical-terms text panes into the three
 * scroll panes. setReaction copies the properties into the inputs, and getReaction writes the
 * input text back onto the same Molecule and returns it. A caller therefore loads with
 * setReaction, lets the user edit, then reads the result with getReaction.
 */
package com.im.ijc.reactor.editor;

import chemaxon.marvin.util.codeassist.CodeAssistFactory;
import chemaxon.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.NbBundle;

/**
 * Displays and updates the reaction template features. 
 */
@SuppressWarnings("serial")
public class ReactorRuleEditor extends JPanel {
    /**
     * Property names under which the four rule texts live on the reaction; setReaction reads and
     * getReaction writes exactly these keys, so renaming one changes both what is loaded and what
     * is saved.
     */
    @SuppressWarnings("javadoc")
    public final static String PROPERTY_KEY_REACTIVITY = "REACTIVITY",
	    PROPERTY_KEY_SELECTIVITY = "SELECTIVITY", PROPERTY_KEY_TOLERANCE = "TOLERANCE", PROPERTY_KEY_EXCLUDE = "EXCLUDE";

    /**
     * The editable chemical-terms panes, created in the constructor after initComponents; they are
     * the scroll-pane contents, not the help panes.
     */
    private JTextPane reactivityTextPane = null, selectivityTextPane = null, excludeTextPane = null;
    /**
     * Starts as an empty Molecule so getReaction works even if setReaction was never called; after
     * setReaction it is the caller's own object, and edits are written into it.
     */
    private Molecule reaction = new Molecule();

    public ReactorRuleEditor() {
	// Must run before the code below, because it creates tabbedPane and the scroll panes that the
	// listener and viewports use.
	initComponents();

	// On every tab switch, focus is pulled to the tab strip itself rather than left in a pane of
	// the hidden tab.
	tabbedPane.addChangeListener(new ChangeListener() {
	    @Override
	    public void stateChanged(ChangeEvent evt) {
		tabbedPane.requestFocus();
	    }
	});

	// Each pane is a separate instance, so the three rule texts are edited and read independently.
	reactivityTextPane = CodeAssistFactory.createChemicalTermsTextPane();
	selectivityTextPane = CodeAssistFactory.createChemicalTermsTextPane();
	excludeTextPane = CodeAssistFactory.createChemicalTermsTextPane();

	// These panes become the scroll panes' views, so getReaction reads text from them and not from
	// any component built in initComponents.
	reactivityScrollPane.setViewportView(reactivityTextPane);
	selectivityScrollPane.setViewportView(selectivityTextPane);
	excludeScrollPane.setViewportView(excludeTextPane);
    }

    /**
     * Builds the fixed layout; all visible texts, help content types and tab titles come from the
     * resource bundle. In GroupLayout addComponent takes minimum, preferred and maximum sizes, so
     * 445 is a preferred width and Short.MAX_VALUE lets a component grow with the panel.
     */
    private void initComponents() {
        tabbedPane = new JTabbedPane();
        reactivityPanel = new JPanel();
        reactivityHelpTextPane = new JTextPane();
        reactivityScrollPane = new JScrollPane();
        selectivityPanel = new JPanel();
        selectivityHelpTextPane = new JTextPane();
        selectivityScrollPane = new JScrollPane();
        toleranceLabel = new JLabel();
        toleranceTextField = new JTextField();
        excludePanel = new JPanel();
        excludeHelpTextPane = new JTextPane();
        excludeScrollPane = new JScrollPane();
        problemLabel = new JLabel();

        setLayout(new BorderLayout());

        // The help pane is borderless, read-only and transparent so it reads like a label on the
        // panel. Its content type is set before its text, because changing a text pane's content
        // type installs a new document and would drop text already set.
        reactivityHelpTextPane.setBorder(null);
        reactivityHelpTextPane.setContentType(NbBundle.getMessage(ReactorRuleEditor.class, "ReactorRuleEditor.reactivityHelpTextPane.contentType")); // NOI18N
        reactivityHelpTextPane.setEditable(false);
        reactivityHelpTextPane.setText(NbBundle.getMessage(ReactorRuleEditor.class, "ReactorRuleEditor.reactivityHelpTextPane.text")); // NOI18N
        reactivityHelpTextPane.setOpaque(false);

        GroupLayout reactivityPanelLayout = new GroupLayout(reactivityPanel);
        reactivityPanel.setLayout(reactivityPanelLayout);
        reactivityPanelLayout.setHorizontalGroup(
            reactivityPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, reactivityPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(reactivityPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(reactivityScrollPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 445, Short.MAX_VALUE)
                    .addComponent(reactivityHelpTextPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 445, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The help pane stays at its preferred height, while the scroll pane, preferred height
        // 125, takes all extra vertical space.
        reactivityPanelLayout.setVerticalGroup(
            reactivityPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(reactivityPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(reactivityHelpTextPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(reactivityScrollPane, GroupLayout.DEFAULT_SIZE, 125, Short.MAX_VALUE)
                .addContainerGap())
        );

        tabbedPane.addTab(NbBundle.getMessage(ReactorRuleEditor.class, "ReactorRuleEditor.reactivityPanel.TabConstraints.tabTitle"), reactivityPanel); // NOI18N

        selectivityHelpTextPane.setBorder(null);
        selectivityHelpTextPane.setContentType(NbBundle.getMessage(ReactorRuleEditor.class, "ReactorRuleEditor.selectivityHelpTextPane.contentType")); // NOI18N
        selectivityHelpTextPane.setEditable(false);
        selectivityHelpTextPane.setText(NbBundle.getMessage(ReactorRuleEditor.class, "ReactorRuleEditor.selectivityHelpTextPane.text")); // NOI18N
        selectivityHelpTextPane.setOpaque(false);

        // Label and field share one row under the selectivity scroll pane; the field's bundle text
        // is only an initial value that setReaction overwrites.
        toleranceLabel.setText(NbBundle.getMessage(ReactorRuleEditor.class, "ReactorRuleEditor.toleranceLabel.text")); // NOI18N

        toleranceTextField.setText(NbBundle.getMessage(ReactorRuleEditor.class, "ReactorRuleEditor.toleranceTextField.text")); // NOI18N

        GroupLayout selectivityPanelLayout = new GroupLayout(selectivityPanel);
        selectivityPanel.setLayout(selectivityPanelLayout);
        selectivityPanelLayout.setHorizontalGroup(
            selectivityPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, selectivityPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(selectivityPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(selectivityScrollPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 445, Short.MAX_VALUE)
                    .addComponent(selectivityHelpTextPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 445, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, selectivityPanelLayout.createSequentialGroup()
                        .addComponent(toleranceLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(toleranceTextField, GroupLayout.DEFAULT_SIZE, 371, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // The tolerance row is baseline-aligned so the label text lines up with the field text,
        // and it sits below the scroll pane, which absorbs the spare height.
        selectivityPanelLayout.setVerticalGroup(
            selectivityPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(selectivityPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(selectivityHelpTextPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(selectivityScrollPane, GroupLayout.DEFAULT_SIZE, 75, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(selectivityPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(toleranceLabel)
                    .addComponent(toleranceTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        tabbedPane.addTab(NbBundle.getMessage(ReactorRuleEditor.class, "ReactorRuleEditor.selectivityPanel.TabConstraints.tabTitle"), selectivityPanel); // NOI18N

        excludeHelpTextPane.setBorder(null);
        excludeHelpTextPane.setContentType(NbBundle.getMessage(ReactorRuleEditor.class, "ReactorRuleEditor.excludeHelpTextPane.contentType")); // NOI18N
        excludeHelpTextPane.setEditable(false);
        excludeHelpTextPane.setText(NbBundle.getMessage(ReactorRuleEditor.class, "ReactorRuleEditor.excludeHelpTextPane.text")); // NOI18N
        excludeHelpTextPane.setOpaque(false);

        GroupLayout excludePanelLayout = new GroupLayout(excludePanel);
        excludePanel.setLayout(excludePanelLayout);
        excludePanelLayout.setHorizontalGroup(
            excludePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, excludePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(excludePanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(excludeScrollPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 445, Short.MAX_VALUE)
                    .addComponent(excludeHelpTextPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 445, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The exclude tab has no extra row, so its scroll pane is given a larger preferred height
        // of 193.
        excludePanelLayout.setVerticalGroup(
            excludePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(excludePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(excludeHelpTextPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(excludeScrollPane, GroupLayout.DEFAULT_SIZE, 193, Short.MAX_VALUE)
                .addContainerGap())
        );

        tabbedPane.addTab(NbBundle.getMessage(ReactorRuleEditor.class, "ReactorRuleEditor.excludePanel.TabConstraints.tabTitle"), excludePanel); // NOI18N

        // Tabs fill the centre; the problem label sits below them in red text.
        add(tabbedPane, BorderLayout.CENTER);

        problemLabel.setForeground(new Color(255, 0, 0));
        problemLabel.setText(NbBundle.getMessage(ReactorRuleEditor.class, "ReactorRuleEditor.problemLabel.text")); // NOI18N
        add(problemLabel, BorderLayout.SOUTH);
    }

    /**
     * Set the reaction for editing.
     * The reactivity, selectivity, tolerance and exclude properties are individually set.
     * 
     * @param reaction reaction
     * @see #getReaction
     */
    public void setReaction(Molecule reaction) {
	// The reference is kept, not copied, so a later getReaction modifies the caller's Molecule.
	this.reaction = reaction;
	// A missing property gives null; a property holding a non-String value makes the cast throw
	// ClassCastException.
	String reactivity = (String)reaction.getPropertyObject(PROPERTY_KEY_REACTIVITY);
	String selectivity = (String)reaction.getPropertyObject(PROPERTY_KEY_SELECTIVITY);
	String tolerance = (String)reaction.getPropertyObject(PROPERTY_KEY_TOLERANCE);
	String exclude = (String)reaction.getPropertyObject(PROPERTY_KEY_EXCLUDE);

	// Missing properties are shown as empty text so the inputs never keep text from a previously
	// loaded reaction.
	reactivityTextPane.setText(reactivity == null ? "" : reactivity);
	selectivityTextPane.setText(selectivity == null ? "" : selectivity);
	excludeTextPane.setText(exclude == null ? "" : exclude);
	toleranceTextField.setText(tolerance == null ? "" : tolerance);
    }

    /**
     * Get the reaction resulting from user editing.
     * 
     * @return user edited reaction
     * @see #setReaction
     */
    public Molecule getReaction() {
	// All four properties are always written, even when empty. For example, a reaction with no
	// EXCLUDE property shows an empty exclude pane, and getReaction then stores EXCLUDE as the
	// empty string instead of leaving it absent.
	reaction.setProperty(PROPERTY_KEY_REACTIVITY, reactivityTextPane.getText());
	reaction.setProperty(PROPERTY_KEY_SELECTIVITY, selectivityTextPane.getText());
	reaction.setProperty(PROPERTY_KEY_EXCLUDE, excludeTextPane.getText());
	reaction.setProperty(PROPERTY_KEY_TOLERANCE, toleranceTextField.getText());
	return reaction;
    }

    private JTextPane excludeHelpTextPane;
    private JPanel excludePanel;
    private JScrollPane excludeScrollPane;
    private JLabel problemLabel;
    private JTextPane reactivityHelpTextPane;
    private JPanel reactivityPanel;
    private JScrollPane reactivityScrollPane;
    private JTextPane selectivityHelpTextPane;
    private JPanel selectivityPanel;
    private JScrollPane selectivityScrollPane;
    private JTabbedPane tabbedPane;
    private JLabel toleranceLabel;
    /**
     * Plain text field; its text is stored unchanged, with no numeric check.
     */
    private JTextField toleranceTextField;
}
