/*
 * Builds and drives a Swing panel that edits a reactor's advanced options: a colon-separated ratio
 * field and five check boxes, each writing straight into the shared ReactorCookie. Edits reach the
 * cookie through a document listener on the ratio field and action listeners on the check boxes,
 * and each accepted edit fires the MODIFIED property so that a container can react. A bad ratio
 * sets a message through the ERROR_PROPERTY property and turns the field red instead of touching
 * the cookie. initData copies the cookie's values into the controls while the ignoreModify flag is
 * raised, so loading does not feed back as user edits.
 */
package com.im.ijc.reactor.editor;

import com.google.common.base.Splitter;
import com.google.common.primitives.Ints;
import com.im.commons.ui.Colors;
import com.im.commons.ui.MacUtil;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.ijc.reactor.ReactorCookie;
import com.im.ijc.reactor.ReactorInput;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.DocumentEvent;

import org.openide.util.NbBundle;

public class AdvancedOptionsPanel extends JPanel {
  /**
   * Shared settings object: the panel reads it in initData and writes to it from every listener,
   * so it must be set before any of those run.
   */
  private ReactorCookie reactorCookie;
  public static final String ERROR_PROPERTY = "ERROR_PROPERTY";
  public static final String MODIFIED = "MODIFIED_PROPERTY";

  /**
   * Current validation message, or null when the ratio text is valid.
   */
  private String error;
  /**
   * Foreground colour of the ratio field as first built, used to undo the error colour once the
   * text is valid again.
   */
  private Color defaultColor;

  public AdvancedOptionsPanel(final ReactorCookie reactorCookie) {
    // initComponents must run first because the next lines read and listen to ratioField, which it
    // creates.
    initComponents();
    this.reactorCookie = reactorCookie;
    defaultColor = ratioField.getForeground();
    ratioField.getDocument().addDocumentListener(new DocumentAdapter() {

      @Override
      public void change(DocumentEvent e) {         
        if (ignoreModify)
          return;
        // Every token is parsed before any ratio is stored, so a bad token leaves the cookie's
        // ratios unchanged.
        List<Integer> data = new ArrayList<Integer>();
        try {
          // Splitter keeps empty tokens, so "" yields one empty token and "1::2" yields "1", "",
          // "2"; parseInt rejects those, and the catch below turns them into the error path.
          Iterable<String> split = Splitter.on(':').split(ratioField.getText());
          for (String token : split) {
            data.add(Integer.parseInt(token));
          }
          int[] ratio = Ints.toArray(data);
          ReactorInput[] ris = reactorCookie.getReactorInput();
          // A count must be given for every reactor input: with two inputs, "1:2" stores ratio 1
          // and ratio 2, while "1:2:3" or "3" falls through to the error path.
          if (ratio.length == ris.length) {
            for (int i = 0; i < ratio.length; i++) {
              ris[i].setRatio(ratio[i]);
            }
            ratioField.setForeground(defaultColor);
            setError(null);
            fireModified();
            return;
          }
        } catch (NumberFormatException e1) {
        }
        // Reached both when parsing fails and when the count does not match; MODIFIED is still
        // fired so listeners can see the new error state.
        ratioField.setForeground(Colors.NB_ERROR_FOREGROUND);
        setError(NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.msg.invalidRatio"));
        fireModified();

      }
    });
    // Until here the flag keeps its initial true value, so no listener writes to the cookie while
    // the panel is still being built.
    ignoreModify = false;
    MacUtil.setTransparent(this);
  }
  /**
   * Raised while the panel itself fills controls, in the constructor and in initData; every
   * listener returns early while it is true.
   */
  private boolean ignoreModify = true;
  private JCheckBox generateUnsuccessfullReactionsCheckBox;
  private JCheckBox ignoreReactivityCheckBox;
  private JCheckBox ignoreSelectivityCheckBox;
  private JCheckBox ignoreToleranceCheckBox;
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JTextField ratioField;
  private JCheckBox singleCheckbox;


  private void fireModified() {
    // Both values are null, and Swing only drops a property event when the two values are equal
    // and non-null, so this notifies listeners on every call.
    firePropertyChange(MODIFIED, null, null);
  }

  /**
   * Fires ERROR_PROPERTY with the old and new message; setting the same non-null message twice
   * sends no event, but null to null is still sent.
   */
  public void setError(String error) {
    String old = this.error;
    this.error = error;
    firePropertyChange(ERROR_PROPERTY, old, error);
  }

  public String getError() {
    return error;
  }

  /**
   * Loads the cookie's current settings into the controls; call it whenever the cookie's values
   * may differ from what the panel shows.
   */
  public void initData() {
    // Prevents setText from running the ratio listener, which would re-parse the text and write it
    // back to the cookie.
    ignoreModify = true;
    try {
      generateUnsuccessfullReactionsCheckBox.setSelected(reactorCookie.isShowUnsuccessfulReactions());
      singleCheckbox.setSelected(reactorCookie.isSingle());
      ignoreReactivityCheckBox.setSelected(reactorCookie.isIgnoreReactivity());
      ignoreSelectivityCheckBox.setSelected(reactorCookie.isIgnoreSelectivity());
      ignoreToleranceCheckBox.setSelected(reactorCookie.isIgnoreTolerance());
      StringBuilder ratio = new StringBuilder();
      for (ReactorInput ri : reactorCookie.getReactorInput()) {
        // Puts a colon only between values, so ratios 1, 2 and 3 become "1:2:3" and a single input
        // gives just "1".
        if (ratio.length() > 0) {
          ratio.append(':');
        }
        ratio.append(ri.getRatio());
      }
      ratioField.setText(ratio.toString());
      // The loaded text is shown as valid without parsing it, so any earlier error colour and
      // message are cleared.
      ratioField.setForeground(defaultColor);
      setError(null);
    } finally {
      ignoreModify = false;
    }
  }

  private void initComponents() {
    this.jLabel1 = new javax.swing.JLabel();
    this.generateUnsuccessfullReactionsCheckBox = new JCheckBox();
    this.singleCheckbox = new JCheckBox();
    this.ratioField = new JTextField();
    this.ignoreReactivityCheckBox = new JCheckBox();
    this.jLabel2 = new javax.swing.JLabel();
    this.ignoreSelectivityCheckBox = new JCheckBox();
    this.ignoreToleranceCheckBox = new JCheckBox();

    setBorder(null);

    jLabel1.setText(org.openide.util.NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.jLabel1.text")); // NOI18N
    generateUnsuccessfullReactionsCheckBox.setText(org.openide.util.NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.generateUnsuccessfullReactionsCheckBox.text")); // NOI18N
    generateUnsuccessfullReactionsCheckBox.setToolTipText(org.openide.util.NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.generateUnsuccessfullReactionsCheckBox.toolTipText")); // NOI18N
    generateUnsuccessfullReactionsCheckBox.addActionListener(new java.awt.event.ActionListener() {

      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        generateUnsuccessfullReactionsCheckBoxActionPerformed(evt);
      }
    });
    singleCheckbox.setText(org.openide.util.NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.singleCheckbox.text")); // NOI18N
    singleCheckbox.setToolTipText(org.openide.util.NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.singleCheckbox.toolTipText")); // NOI18N
    singleCheckbox.addActionListener(new java.awt.event.ActionListener() {

      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        singleCheckboxActionPerformed(evt);
      }
    });

    // This initial text is set before the document listener exists, so it is never parsed;
    // initData replaces it with the cookie's ratios.
    ratioField.setText(org.openide.util.NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.ratioField.text")); // NOI18N
    ratioField.setToolTipText(org.openide.util.NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.ratioField.toolTipText")); // NOI18N

    ignoreReactivityCheckBox.setText(org.openide.util.NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.ignoreReactivityCheckBox.text")); // NOI18N
    ignoreReactivityCheckBox.setToolTipText(org.openide.util.NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.ignoreReactivityCheckBox.toolTipText")); // NOI18N
    ignoreReactivityCheckBox.addActionListener(new java.awt.event.ActionListener() {

      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        ignoreReactivityCheckBoxActionPerformed(evt);
      }
    });

    jLabel2.setText(org.openide.util.NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.jLabel2.text")); // NOI18N

    ignoreSelectivityCheckBox.setText(org.openide.util.NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.ignoreSelectivityCheckBox.text")); // NOI18N
    ignoreSelectivityCheckBox.setToolTipText(org.openide.util.NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.ignoreSelectivityCheckBox.toolTipText")); // NOI18N
    ignoreSelectivityCheckBox.addActionListener(new java.awt.event.ActionListener() {

      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        ignoreSelectivityCheckBoxActionPerformed(evt);
      }
    });

    ignoreToleranceCheckBox.setText(org.openide.util.NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.ignoreToleranceCheckBox.text")); // NOI18N
    ignoreToleranceCheckBox.setToolTipText(org.openide.util.NbBundle.getMessage(AdvancedOptionsPanel.class, "AdvancedOptionsPanel.ignoreToleranceCheckBox.toolTipText")); // NOI18N
    ignoreToleranceCheckBox.addActionListener(new java.awt.event.ActionListener() {

      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        ignoreToleranceCheckBoxActionPerformed(evt);
      }
    });

    // Horizontally, the labels are indented 16 pixels and the controls sit in a column to the
    // right of jLabel1, with the ratio field and the unsuccessful-reactions box sharing one
    // column. Vertically, the ratio field and jLabel1 are baseline-aligned, and the three ignore
    // boxes form one baseline-aligned row under jLabel2.
    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addGap(16, 16, 16)
        .addGroup(layout.createParallelGroup(Alignment.LEADING)
          .addComponent(jLabel2)
          .addGroup(layout.createSequentialGroup()
            .addComponent(jLabel1)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(Alignment.LEADING)
              .addGroup(layout.createSequentialGroup()
                .addComponent(ignoreReactivityCheckBox)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(ignoreSelectivityCheckBox)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(ignoreToleranceCheckBox))
              .addComponent(singleCheckbox)
              .addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
                .addComponent(ratioField, Alignment.LEADING)
                .addComponent(generateUnsuccessfullReactionsCheckBox, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
          .addComponent(ratioField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabel1))
        .addPreferredGap(ComponentPlacement.RELATED)
        .addComponent(generateUnsuccessfullReactionsCheckBox)
        .addGap(10, 10, 10)
        .addComponent(singleCheckbox)
        .addGap(18, 18, 18)
        .addComponent(jLabel2)
        .addPreferredGap(ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
          .addComponent(ignoreReactivityCheckBox, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
          .addComponent(ignoreSelectivityCheckBox)
          .addComponent(ignoreToleranceCheckBox))
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
  }

  private void ignoreReactivityCheckBoxActionPerformed(ActionEvent evt) {
    // This and the four handlers below share one pattern: skip while the panel fills its own
    // controls, otherwise copy the box's state to the matching cookie setter and fire MODIFIED.
    if (!ignoreModify) {
      reactorCookie.setIgnoreReactivity(ignoreReactivityCheckBox.isSelected());
      fireModified();
    }
  }

  private void ignoreSelectivityCheckBoxActionPerformed(ActionEvent evt) {
    if (!ignoreModify) {
      reactorCookie.setIgnoreSelectivity(ignoreSelectivityCheckBox.isSelected());
      fireModified();
    }
  }

  private void singleCheckboxActionPerformed(ActionEvent evt) {
    if (!ignoreModify) {
      reactorCookie.setSingle(singleCheckbox.isSelected());
      fireModified();
    }
  }

  private void generateUnsuccessfullReactionsCheckBoxActionPerformed(ActionEvent evt) {
    if (!ignoreModify) {
      reactorCookie.setShowUnsuccessfulReactions(generateUnsuccessfullReactionsCheckBox.isSelected());
      fireModified();
    }
  }

  private void ignoreToleranceCheckBoxActionPerformed(ActionEvent evt) {
    if (!ignoreModify) {
      reactorCookie.setIgnoreTolerance(ignoreToleranceCheckBox.isSelected());
      fireModified();
    }
  }
}
