/*
 * Edits a reactor document held by a ReactorDataObject in a Swing form: the reaction shown in a
 * molecule view, one input chooser per reactant, an output destination, an iteration mode and an
 * output type, plus running or stopping the reaction. All persistent state lives in the
 * ReactorCookie. readFromCookie fills the widgets from it, and each user change goes through
 * setModified(true), which writes the widgets back with saveToCookie, re-runs validatePanel and
 * marks the data object dirty. The ignoreModified flag mutes that write-back while widgets are
 * filled from code, as in the constructor and readFromCookie. Execution runs on a RequestProcessor
 * thread, and a listener on the ExecuteReaction action switches the execute button's text.
 */
package com.im.ijc.reactor.editor;

import chemaxon.formats.MolExporter;
import chemaxon.license.LicenseHandler;
import chemaxon.marvin.beans.MSketchPane;
import chemaxon.marvin.swing.moleculeview.MoleculeViewComponent;
import chemaxon.struc.Molecule;
import chemaxon.struc.RxnMolecule;

import com.google.common.base.Objects;
import com.im.commons.ui.CollapsiblePanel;
import com.im.commons.ui.MacUtil;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.reactor.ExecuteReaction;
import com.im.ijc.reactor.ReactorCookie;
import com.im.ijc.reactor.ReactorDataObject;
import com.im.ijc.reactor.ReactorDataValidationHelper;
import com.im.ijc.reactor.ReactorInput;
import com.im.ijc.reactor.ReactorUtils;
import com.im.uiutil.CopyField;
import com.im.uiutil.DFHelper;
import com.im.uiutil.difui.dfitemchooser.DFEntityWrapper;
import com.im.uiutil.difui.dfitemchooser.DFItemChooser;
import com.im.uiutil.difui.dfitemchooser.DFSchemaWrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.cookies.SaveCookie;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

public final class ReactorEditorPanel extends JPanel {

	private static final Logger LOG = Logger.getLogger(ReactorEditorPanel.class.getName());
	/**
	 * Taken from the data object in the constructor after read(); the widgets are loaded from it
	 * and saveToCookie writes back into it.
	 */
	private ReactorCookie reactorCookie;
	private ReactorDataObject dataObject;
	/**
	 * The view's molecule is the working reaction: saveToCookie stores it, validatePanel checks it
	 * and the rule and sketch dialogs start from it.
	 */
	private MoleculeViewComponent view = null;
	/**
	 * The three dialog descriptors are built lazily on first use and then reused, so each button
	 * listener is attached only once.
	 */
	private DialogDescriptor reactionSelectorDialogDescriptor = null;
	private DialogDescriptor msketchDialogDescriptor = null;
	private DialogDescriptor ruleEditorDialogDescriptor = null;
	private ReactionInputPanel reactionInputPanel = null;
	private SketchPanelImpl sketchPanel = null;
	/**
	 * Created in initReactorSelector, which must run before initCustomComponents because that
	 * method adds a listener to this chooser.
	 */
	private DFItemChooser reactorOutputSelector;
	private ReactorRuleEditor ruleEditorPanel = null;
	/**
	 * Entry i is the input chooser for reactant i, shown on row i of reactantPanel; reactantLabels
	 * holds the label for the same row and is grown and shrunk in step with it by setReaction.
	 */
	private List<DFItemChooser> reactantSelectorList = new ArrayList<>();
	private List<JLabel> reactantLabels = new ArrayList<>();
	private boolean modified = false;
	/**
	 * Mode index in effect before a single-reactant reaction forced the sequential entry;
	 * setReaction restores it when the reactant count is above one.
	 */
	private int oldModeComboSelectionIndex = 0;
	/**
	 * Export of an empty Molecule in the same format that paintComponent uses, so an empty view
	 * can be recognised by string equality. If the export failed this is null, equals returns
	 * false and no help text is drawn.
	 */
	private static final String EMPTY_REACTION = createEmptyReaction();
	private static final String REACTION_HELP_TEXT = NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.SelectOrDrawReaction");
	private ExecuteReaction action;
	/**
	 * Held in a field because it is registered through WeakListeners; this strong reference keeps
	 * it alive for as long as the panel exists.
	 */
	private PropertyChangeListener executeReactionListener;

	/**
	 * The chooser is bound to the project that owns the document's file; when its schema finishes
	 * loading, the panel is revalidated.
	 */
	private void initReactorSelector() {
		Project project = FileOwnerQuery.getOwner(dataObject.getPrimaryFile());
		reactorOutputSelector = DFItemChooser.createOutputSelector(project);
		reactorOutputSelector.addPropertyChangeListener("DFSchemaWrapper_SchemaReady", keySchemaReadyListener);
	}
	/**
	 * Attached to every reactant chooser. Events whose old and new values are equal (two nulls
	 * included) are dropped; otherwise the change is written to the cookie, the copy-field summary
	 * is rebuilt and the advanced options reload. The null check is needed because readFromCookie
	 * sets chooser items before createAdvancedOptions has run.
	 */
	private final PropertyChangeListener keySelectionChangedListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			if (Objects.equal(evt.getOldValue(), evt.getNewValue())) {
				return;
			}
			setModified(true);
			updateCopyField();
			if (advancedOptionsPanel != null) {
				advancedOptionsPanel.initData();
			}
		}
	};
	/**
	 * Validation is posted to the Swing event thread, so validatePanel touches components there
	 * whichever thread fires the schema-ready event.
	 */
	private final PropertyChangeListener keySchemaReadyListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					validatePanel();
				}
			});
		}
	};

	/**
	 * Every step runs with ignoreModified set, so combo and chooser events fired while the widgets
	 * are filled neither write into the cookie nor mark the document dirty. The order matters: the
	 * output chooser must exist before initCustomComponents, the view before initComponents places
	 * it, and the mode combo must have its two entries before readFromCookie selects one.
	 */
	public ReactorEditorPanel(ReactorDataObject dataObject) {
		try {
			ignoreModified = true;
			this.dataObject = dataObject;
			dataObject.read();
			reactorCookie = dataObject.getCookie(ReactorCookie.class);
			initReactorSelector();
			initCustomComponents();
			initComponents();
			// Default name for a new result entity: the reactor's name, a space and a localized
			// results suffix.
			reactorOutputSelector.setNewEntityName(reactorCookie.getName() + ' ' + NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.Results"));
			// Index 0 is combinatorial and index 1 sequential; saveToCookie and readFromCookie map
			// these indices to iteration modes inversely (index 1 is mode 0).
			ComboBoxModel modeComboModel =
					new DefaultComboBoxModel<>(new String[]{
						NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.mode.Combinatorial"),
						NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.mode.item.Sequential")});
			modeCombo.setModel(modeComboModel);
			destinationPanel.add(reactorOutputSelector, BorderLayout.CENTER);
			readFromCookie();
			action = SystemAction.get(ExecuteReaction.class);
			executeReactionListener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Only reacts while it is still the listener stored in the field. A TRUE new
					// value means execution has started, so the panel is marked unmodified and the
					// button offers stop; any other value restores the execute text.
					if (executeReactionListener == this && ExecuteReaction.REACTION_EXECUTED_PROPERTY.equals(evt.getPropertyName())) {
						if (Boolean.TRUE.equals(evt.getNewValue())) {
							setModified(false);
							executeButton.setText(NbBundle.getMessage(ReactorEditorPanel.class,
									"ReactorEditorPanel.button.Stop"));
						} else {
							executeButton.setText(NbBundle.getMessage(ReactorEditorPanel.class,
									"ReactorEditorPanel.button.Execute"));
						}
					}

				}
			};
			// A weak listener, so the shared action does not keep a closed panel reachable; the
			// field above holds the strong reference.
			action.addPropertyChangeListener(WeakListeners.propertyChange(executeReactionListener, action));


			updateCopyField();
			// Runs after readFromCookie, so the advanced options panel is null during that first
			// load; each use of it elsewhere checks for null.
			createAdvancedOptions();

			// The circled step numbers 1 to 5 follow the workflow: reaction, reactants, copy
			// fields, destination, execute.
			reactionLabel.setIcon(CommonImageUtilities.getCircleStepIcon(1));
			step2Label.setIcon(CommonImageUtilities.getCircleStepIcon(2));
			copyFieldsIcon.setIcon(CommonImageUtilities.getCircleStepIcon(3));
			destinationLabel.setIcon(CommonImageUtilities.getCircleStepIcon(4));
			executeButton.setIcon(CommonImageUtilities.getCircleStepIcon(5));
			problemLabel.setIcon(CommonImageUtilities.getErrorIcon());
			validatePanel();
		} finally {
			// Cleared in finally so that a failure during setup cannot leave all later edits
			// muted.
			ignoreModified = false;
		}
		// modified is still false here, because every setModified call during construction was
		// ignored, so save and cancel start disabled.
		saveButton.setEnabled(isModified());
		cancelButton.setEnabled(isModified());
		MacUtil.setOpaque(this);
		MacUtil.setTransparent(reactionButtonPanel, saveButtonPanel, jPanel1, destinationPanel,
				reactorOutputSelector, reactantPanel);
	}

	/**
	 * Lays out one GridBagLayout grid: row 0 holds the reaction label and name, the reaction view
	 * spans rows 0 to 4, the reactants are on row 5, copy fields on row 6, destination on row 7,
	 * mode and output on row 8, advanced options on row 9 (added later), the filler label on row
	 * 10, the separator on row 11, problem text and execute on row 12, and save and cancel on row
	 * 13.
	 */
	private void initComponents() {
		reactionLabel = new JLabel();
		reactionHolderPanel = new JPanel();
		destinationLabel = new JLabel();
		executeButton = new JButton();
		separator1 = new JSeparator();
		destinationPanel = new JPanel();
		problemLabel = new JLabel();
		reactionNameText = new JTextField();
		reactionButtonPanel = new JPanel();
		rulesButton = new JButton();
		selectReactionButton = new JButton();
		saveButtonPanel = new JPanel();
		saveButton = new JButton();
		cancelButton = new JButton();
		copyFieldsLabel = new JLabel();
		copyFieldsField = new JTextField();
		customizeCopyFieldsButton = new JButton();
		jPanel1 = new JPanel();
		modeCombo = new JComboBox<>();
		modeLabel = new JLabel();
		productsLabel = new JLabel();
		outputCombo = new JComboBox<>();
		reactantPanel = new JPanel();
		emptyLabel = new JLabel();
		step2Label = new JLabel();
		copyFieldsIcon = new JLabel();

		setLayout(new GridBagLayout());

		reactionLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.reactionLabel.text"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(12, 12, 0, 0);
		add(reactionLabel, gridBagConstraints);

		// The holder has no top border and the name field above it has no bottom border, so the
		// two draw a single black frame; the holder's top inset of 33 leaves room for the name
		// field in the same cells.
		reactionHolderPanel.setBackground(new Color(255, 255, 255));
		reactionHolderPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, new Color(0, 0, 0)));
		reactionHolderPanel.setMinimumSize(new Dimension(2, 150));
		reactionHolderPanel.setPreferredSize(new Dimension(2, 150));
		reactionHolderPanel.setLayout(new BorderLayout());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.gridheight = 5;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(33, 5, 4, 0);
		add(reactionHolderPanel, gridBagConstraints);

		// view must already have been created by initCustomComponents; otherwise this add fails.
		reactionHolderPanel.add(view, BorderLayout.CENTER);

		destinationLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.destinationLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 12, 0, 0);
		add(destinationLabel, gridBagConstraints);

		executeButton.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.executeButton.text"));
		executeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				executeButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 6;
		gridBagConstraints.gridy = 12;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 23;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 0, 0, 12);
		add(executeButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 11;
		gridBagConstraints.gridwidth = 7;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		gridBagConstraints.insets = new Insets(20, 12, 0, 12);
		add(separator1, gridBagConstraints);

		destinationPanel.setLayout(new BorderLayout());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(12, 5, 0, 0);
		add(destinationPanel, gridBagConstraints);

		problemLabel.setForeground(new Color(255, 0, 0));
		problemLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.problemLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 12;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 12, 0, 0);
		add(problemLabel, gridBagConstraints);

		reactionNameText.setHorizontalAlignment(SwingConstants.CENTER);
		reactionNameText.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.reactionNameText.text"));
		reactionNameText.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, new Color(0, 0, 0)));
		// Losing focus reverts the name text, so only Enter commits an edited name.
		reactionNameText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent evt) {
				reactionNameTextFocusLost(evt);
			}
		});
		reactionNameText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent evt) {
				reactionNameTextKeyPressed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 100;
		gridBagConstraints.ipady = 5;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(12, 5, 0, 0);
		add(reactionNameText, gridBagConstraints);

		reactionButtonPanel.setLayout(new GridBagLayout());

		rulesButton.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.rulesButton.text"));
		rulesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				rulesButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 12;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 5, 0, 12);
		reactionButtonPanel.add(rulesButton, gridBagConstraints);

		selectReactionButton.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.selectReactionButton.text"));
		selectReactionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				selectReactionButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 12;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(12, 5, 5, 12);
		reactionButtonPanel.add(selectReactionButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 6;
		gridBagConstraints.gridy = 0;
		add(reactionButtonPanel, gridBagConstraints);

		saveButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		saveButton.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.saveButton.text"));
		saveButton.setMinimumSize(new Dimension(300, 29));
		saveButton.setPreferredSize(new Dimension(100, 29));
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				saveButtonActionPerformed(evt);
			}
		});
		saveButtonPanel.add(saveButton);

		cancelButton.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.cancelButton.text"));
		cancelButton.setPreferredSize(new Dimension(100, 29));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});
		saveButtonPanel.add(cancelButton);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 13;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 7, 7, 0);
		add(saveButtonPanel, gridBagConstraints);

		copyFieldsLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.copyFieldsLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.insets = new Insets(5, 4, 0, 0);
		add(copyFieldsLabel, gridBagConstraints);

		// Read-only summary built by updateCopyField; the fields themselves are changed through
		// the customize button.
		copyFieldsField.setEditable(false);
		copyFieldsField.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.copyFieldsField.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.1;
		gridBagConstraints.insets = new Insets(6, 5, 0, 0);
		add(copyFieldsField, gridBagConstraints);

		customizeCopyFieldsButton.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.customizeCopyFieldsButton.text"));
		customizeCopyFieldsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				customizeCopyFieldsButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(5, 5, 0, 0);
		add(customizeCopyFieldsButton, gridBagConstraints);

		jPanel1.setLayout(new GridBagLayout());

		// Every item event, including the deselect half of a change, marks the panel modified
		// unless ignoreModified is set.
		modeCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				modeComboItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 0.1;
		gridBagConstraints.insets = new Insets(5, 5, 5, 0);
		jPanel1.add(modeCombo, gridBagConstraints);

		modeLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.modeLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 0);
		jPanel1.add(modeLabel, gridBagConstraints);

		productsLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.productsLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.insets = new Insets(5, 5, 5, 0);
		jPanel1.add(productsLabel, gridBagConstraints);

		// setReaction empties and refills this combo, which fires item events too; readFromCookie
		// mutes them through ignoreModified.
		outputCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				outputComboItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 0.1;
		gridBagConstraints.insets = new Insets(5, 5, 5, 0);
		jPanel1.add(outputCombo, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(jPanel1, gridBagConstraints);

		// Filled row by row by setReaction, one label and one input chooser per reactant.
		reactantPanel.setMinimumSize(new Dimension(100, 80));
		reactantPanel.setLayout(new GridBagLayout());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.1;
		add(reactantPanel, gridBagConstraints);

		emptyLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.emptyLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		// The only component here with vertical weight, so spare height goes to row 10, keeping
		// the form at the top and the separator and buttons at the bottom.
		gridBagConstraints.gridy = 10;
		gridBagConstraints.weighty = 0.1;
		add(emptyLabel, gridBagConstraints);

		step2Label.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.step2Label.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(5, 12, 0, 0);
		add(step2Label, gridBagConstraints);

		copyFieldsIcon.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.copyFieldsIcon.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.insets = new Insets(0, 12, 0, 0);
		add(copyFieldsIcon, gridBagConstraints);
	}

	/**
	 * Package-private access to the cookie this panel edits.
	 */
	ReactorCookie getReactorCookie() {
		return reactorCookie;
	}

	/**
	 * The view overrides painting to draw help text over an empty molecule, and a double-click
	 * opens the sketcher; the output chooser gets its change listener here.
	 */
	private void initCustomComponents() {
		view = new MoleculeViewComponent() {
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				try {
					// The molecule is exported on every repaint so an empty view can be compared
					// with EMPTY_REACTION.
					String molStr = MolExporter.exportToFormat(getMolecule(), "cxsmarts");
					if (molStr.equals(EMPTY_REACTION)) {
						// Drawing uses a copy of the Graphics, disposed afterwards, so the gray
						// colour does not leak into later painting.
						final Graphics2D g2 = (Graphics2D) g.create();
						g2.setColor(Color.GRAY);
						final String[] text = REACTION_HELP_TEXT.split("\n");
						final Font font = getFont();
						// Lines are centred as a block. With a 150 px tall view, two lines and a
						// step of 17 px (line height plus 5), top is (150 - 34) / 2 = 58, so the
						// baselines fall at 58 and 75.
						final float height = this.getFontMetrics(font).getLineMetrics(REACTION_HELP_TEXT, g2).getHeight() + 5;
						float top = (this.getHeight() - text.length * height) / 2;
						for (int i = 0; i < text.length; i++) {
							// Each line is centred on its own; this subtraction and division use
							// int arithmetic, so an odd remainder rounds down before it becomes a
							// float.
							float left = (this.getWidth() - this.getFontMetrics(font).stringWidth(text[i])) / 2;
							g2.drawString(text[i], left, top + i * height);
						}
						g2.dispose();
					}
				} catch (IOException ioe) {
					LOG.log(Level.INFO, ioe.getMessage(), ioe);
				}

			}
		};
		view.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double-click opens the sketcher; it is loaded with the
				// current molecule, and OK in that dialog replaces the reaction.
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					getSketchPanel().setMolecule(view.getMolecule());
					DialogDisplayer.getDefault().createDialog(getMSketchDialogDescriptor()).setVisible(true);
				}
			}
		});
		reactorOutputSelector.addPropertyChangeListener("ReactorEntitySelector_SelectionChanged", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// A null old value is treated as the empty string; any other new value, null
				// included, marks the panel modified.
				String old = (String) (evt.getOldValue() == null ? "" : evt.getOldValue());
				if (!old.equals(evt.getNewValue())) {
					setModified(true);
				}
			}
		});
	}

	/**
	 * Shows the molecule and rebuilds what depends on it. For a reaction, the output combo is
	 * refilled with product count plus two entries, the reactant choosers are grown or shrunk to
	 * the reactant count and the mode combo is adjusted. For a non-reaction, every reactant
	 * chooser is dropped.
	 */
	private void setReaction(Molecule mol) {
		RxnMolecule reaction = null;
		if (mol.isReaction()) {
			reaction = RxnMolecule.getReaction(mol);
		}
		view.setMolecule(mol);

		// The selected output index is remembered before the combo is cleared and restored at the
		// end only if it is still in range. Going from two products (four entries) to one (three
		// entries) drops a selection of index 3, leaving whatever the refilled combo selects.
		int selectedOutput = outputCombo.getSelectedIndex();
		outputCombo.removeAllItems();

		if (reaction != null) {
			// The cookie's reactant count is updated at once, before any write-back through
			// saveToCookie.
			reactorCookie.setReactantCount(reaction.getReactantCount());
			outputCombo.addItem(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.Reaction"));
			for (int i = 0; i < reaction.getProductCount(); i++) {
				outputCombo.addItem(
						NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.Product") + (i + 1));
			}
			outputCombo.addItem(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.lbl.allProducts"));
			boolean updateAdvancedPanel = false;
			if (reactantSelectorList.size() > reaction.getReactantCount()) {
				while (reactantSelectorList.size() > reaction.getReactantCount()) {
					// Surplus choosers are taken from the end and both listeners detached, so
					// removed choosers no longer call back into this panel; the label for the same
					// row goes with them.
					DFItemChooser panel = reactantSelectorList.remove(reactantSelectorList.size() - 1);
					panel.removePropertyChangeListener("ReactorEntitySelector_SelectionChanged"
							, keySelectionChangedListener);
					panel.removePropertyChangeListener("DFSchemaWrapper_SchemaReady", keySchemaReadyListener);
					reactantPanel.remove(panel);
					JLabel label = reactantLabels.remove(reactantLabels.size() - 1);
					reactantPanel.remove(label);
					updateAdvancedPanel = true;
				}
			} else {
				Project project = FileOwnerQuery.getOwner(dataObject.getPrimaryFile());

				// Each new chooser goes on row gridy = current list size, so reactants occupy rows
				// 0 to n-1 with the chooser in columns 1 to 4 and its label in column 0; the
				// label's number is 1-based.
				while (reactantSelectorList.size() < reaction.getReactantCount()) {
					DFItemChooser panel = DFItemChooser.createInputSelector(project);
					panel.addPropertyChangeListener("ReactorEntitySelector_SelectionChanged", keySelectionChangedListener);
					panel.addPropertyChangeListener("DFSchemaWrapper_SchemaReady", keySchemaReadyListener);
					final JLabel label = new JLabel(NbBundle.getMessage(ReactorEditorPanel.class, "ReactantEditorPanel.lbl.reactant", reactantSelectorList.size() + 1));
					label.setBackground(Color.red);
					GridBagConstraints gridBagConstraints = new GridBagConstraints();
					gridBagConstraints.gridx = 1;
					gridBagConstraints.gridy = reactantSelectorList.size();
					gridBagConstraints.gridwidth = 4;
					gridBagConstraints.gridheight = 1;
					gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
					gridBagConstraints.fill = GridBagConstraints.BOTH;
					gridBagConstraints.weightx = 1.0;
					gridBagConstraints.weighty = 0.0;
					gridBagConstraints.insets = new Insets(2, 4, 2, 0);
					reactantPanel.add(panel, gridBagConstraints);
					reactantSelectorList.add(panel);
					gridBagConstraints.fill = GridBagConstraints.VERTICAL;
					gridBagConstraints.weightx = 0;
					gridBagConstraints.gridx = 0;
					gridBagConstraints.gridwidth = 1;
					gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
					gridBagConstraints.insets = new Insets(2, 5, 2, 0);
					reactantPanel.add(label, gridBagConstraints);
					reactantLabels.add(label);
					// Reactant labels take the copy-fields label's preferred size so their column
					// lines up with it.
					label.setPreferredSize(copyFieldsLabel.getPreferredSize());
					reactantPanel.revalidate();
					updateAdvancedPanel = true;
				}
			}
			// Adding or removing choosers changes the reactant inputs, so the change is written
			// back and the advanced options reload.
			if (updateAdvancedPanel && advancedOptionsPanel != null) {
				setModified(true);
				advancedOptionsPanel.initData();
			}
			// A single-reactant reaction forces index 1 (sequential) and locks the combo. With
			// more reactants the remembered index is restored; Math.max turns a missing selection
			// (-1) into index 0.
			if (reaction.getReactantCount() == 1) {
				oldModeComboSelectionIndex = modeCombo.getSelectedIndex();
				modeCombo.setSelectedIndex(1);
				modeCombo.setEnabled(false);
			} else {
				modeCombo.setSelectedIndex(Math.max(0, oldModeComboSelectionIndex));
				modeCombo.setEnabled(true);
			}
		} else {
			reactantPanel.removeAll();
			reactantSelectorList.clear();
		}
		if (selectedOutput > -1 && selectedOutput < outputCombo.getItemCount()) {
			outputCombo.setSelectedIndex(selectedOutput);
		}
		// The name shown comes from the molecule's NAME property, with a placeholder when it is
		// absent.
		String reactionName = mol.getProperty("NAME");
		reactionNameText.setText(reactionName == null ? NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.UnnamedReaction") : reactionName);
		updateCopyField();
		validatePanel();
		validate();
		repaint();
		view.repaint();
		revalidate();
	}

	/**
	 * OK replaces the reaction with the sketched molecule and marks the panel modified; cancel
	 * leaves the view untouched.
	 */
	private DialogDescriptor getMSketchDialogDescriptor() {
		if (msketchDialogDescriptor == null) {
			msketchDialogDescriptor = new DialogDescriptor(getSketchPanel(), NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.DrawReaction"));
			msketchDialogDescriptor.setOptions(new Object[]{
				DialogDescriptor.OK_OPTION, DialogDescriptor.CANCEL_OPTION});
			msketchDialogDescriptor.setModal(true);
			msketchDialogDescriptor.setButtonListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (e.getSource().equals(DialogDescriptor.OK_OPTION)) {
						setReaction(getSketchPanel().getMolecule());
						setModified(true);
					}
				}
			});
		}
		return msketchDialogDescriptor;
	}

	/**
	 * The dialog starts invalid, so OK stays disabled until the input panel's selection listener
	 * reports a correct choice. On any button, a changed user library is offered for saving first;
	 * only OK then applies the selected reaction.
	 */
	private DialogDescriptor getReactionSelectorDialogDescriptor() {
		if (reactionSelectorDialogDescriptor == null) {
			reactionSelectorDialogDescriptor = new DialogDescriptor(getReactionInputPanel(), NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.SelectReaction"));
			reactionSelectorDialogDescriptor.setOptions(new Object[]{DialogDescriptor.OK_OPTION, DialogDescriptor.CANCEL_OPTION});
			reactionSelectorDialogDescriptor.setModal(true);
			reactionSelectorDialogDescriptor.setValid(false);
			reactionSelectorDialogDescriptor.setButtonListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (getReactionInputPanel().isUserLibraryModified()) {
						DialogDescriptor dd = new DialogDescriptor(
								NbBundle.getMessage(ReactorEditorPanel.class,
								"ReactorEditorPanel.msg.UserLibraryChanged"),
								NbBundle.getMessage(ReactorEditorPanel.class,
								"ReactorEditorPanel.msg.UserLibraryChangedTitle"));
						dd.setModal(true);
						dd.setOptions(new Object[]{DialogDescriptor.YES_OPTION,
							DialogDescriptor.NO_OPTION});
						DialogDisplayer.getDefault().createDialog(dd).setVisible(true);

						if (dd.getValue() == DialogDescriptor.YES_OPTION) {
							getReactionInputPanel().saveUserLibrary();
						}
					}
					if (e.getSource().equals(DialogDescriptor.OK_OPTION)) {
						setReaction(getReactionInputPanel().getSelectedReaction());
						setModified(true);
					}
				}
			});
		}

		return reactionSelectorDialogDescriptor;
	}

	/**
	 * The rule editor works on a clone of the view's molecule (see rulesButtonActionPerformed), so
	 * cancel leaves the reaction unchanged.
	 */
	private DialogDescriptor getRuleEditorDialogDescriptor() {
		if (ruleEditorDialogDescriptor == null) {
			ruleEditorDialogDescriptor = new DialogDescriptor(getRuleEditorPanel(), NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.SpecifyRules"));
			ruleEditorDialogDescriptor.setOptions(new Object[]{DialogDescriptor.OK_OPTION, DialogDescriptor.CANCEL_OPTION});
			ruleEditorDialogDescriptor.setModal(true);
			ruleEditorDialogDescriptor.setButtonListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (e.getSource().equals(DialogDescriptor.OK_OPTION)) {
						// The reaction counts as changed when any of these four properties
						// differs. Objects.equal treats two nulls as equal. Only a changed
						// reaction replaces the view's molecule and marks the panel modified; an
						// unchanged one leaves earlier unsaved edits as they are.
						String[] props = new String[]{ReactorRuleEditor.PROPERTY_KEY_REACTIVITY, ReactorRuleEditor.PROPERTY_KEY_SELECTIVITY,
							ReactorRuleEditor.PROPERTY_KEY_TOLERANCE, ReactorRuleEditor.PROPERTY_KEY_EXCLUDE};
						boolean changed = false;
						Molecule oldReaction = reactorCookie.getReaction();
						Molecule newReaction = getRuleEditorPanel().getReaction();
						for (int i = 0; i < props.length; i++) {
							String oldVal = oldReaction.getProperty(props[i]);
							String newVal = newReaction.getProperty(props[i]);
							changed |= !Objects.equal(oldVal, newVal);
						}
						if (changed) {
							// The edited clone becomes the view's molecule; setModified then
							// copies it into the cookie through saveToCookie.
							view.setMolecule(newReaction);
							setModified(true);
						}
					}
				}
			});
		}

		return ruleEditorDialogDescriptor;
	}

	/**
	 * Each dialog body is created on first use and reused afterwards, keeping its state between
	 * openings.
	 */
	private SketchPanelImpl getSketchPanel() {
		if (sketchPanel == null) {
			sketchPanel = new SketchPanelImpl();
		}
		return sketchPanel;
	}

	private ReactorRuleEditor getRuleEditorPanel() {
		if (ruleEditorPanel == null) {
			ruleEditorPanel = new ReactorRuleEditor();
		}
		return ruleEditorPanel;
	}

	private ReactionInputPanel getReactionInputPanel() {
		if (reactionInputPanel == null) {
			reactionInputPanel = new ReactionInputPanel();
			// Every selection change updates whether the selector dialog's OK button is enabled.
			reactionInputPanel.setListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					getReactionSelectorDialogDescriptor().setValid(reactionInputPanel.isCorrect());
				}
			});
		}
		return reactionInputPanel;
	}

	/**
	 * Runs the checks in a fixed order, each skipped once one has failed, so problemLabel shows
	 * the first problem only: reactant schemas loaded, output schema loaded, reaction rules, each
	 * reactant chosen and valid, output chosen and distinct from every input, license, advanced
	 * options. Execute is enabled only when all pass.
	 */
	public void validatePanel() {
		boolean valid = true;
		for (int i = 0; i < reactantSelectorList.size() && valid; i++) {
			if (!reactantSelectorList.get(i).isInitialized()) {
				valid = false;
				problemLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.Waiting_for_schema_initialization"));
			}
		}
		if (valid && !reactorOutputSelector.isInitialized()) {
			valid = false;
			problemLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.Waiting_for_schema_initialization"));
		}
		if (valid) {
			Molecule reactionSchema = view.getMolecule();
			// A null view molecule skips the reaction check; otherwise only VALID_REACTION lets
			// validation continue.
			if (reactionSchema != null) {
				valid = false;
				switch (ReactorDataValidationHelper.isValidReaction(reactionSchema)) {
					case VALID_REACTION:
						valid = true;
						break;
					case INVALID_REACTIVITY:
						problemLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.InvalidReactivity"));
						break;
					case INVALID_SELECTIVITY:
						problemLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.InvalidSelectivity"));
						break;
					case INVALID_EXCLUDE:
						problemLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.InvalidExclude"));
						break;
					case INVALID_TOLERANCE:
						problemLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.InvalidTolerance"));
						break;
					case NOT_A_REACTION:
						problemLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.NotReaction"));
						break;
					default:
						problemLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.InvalidReaction"));
				}
			}
		}
		if (valid) {
			for (int i = 0; i < reactantSelectorList.size() && valid; i++) {
				if (reactantSelectorList.get(i).isEmpty() || !reactantSelectorList.get(i).isValidSelection()) {
					valid = false;
					// The reactant number in the message is 1-based: an empty second chooser
					// reports reactant 2.
					problemLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.MissingReactant", i + 1));
				}
			}
		}
		if (valid) {
			if (!reactorOutputSelector.isEmpty() && reactorOutputSelector.isValidSelection()) {
				for (int i = 0; i < reactantSelectorList.size() && valid; i++) {
					// When the output is an entity its schema's name is used, otherwise the item's
					// own name. An input whose schema name and entity name both match the output
					// makes the run invalid, so results are not written into an input.
					DFEntity entity = DFHelper.getEntityFromItem(reactantSelectorList.get(i).getItem());
					DFItem item = reactorOutputSelector.getItem();
					String outputSchemaName = item instanceof DFEntity ?
						((DFEntity) item).getSchema().getName() : item.getName();
					if (entity.getSchema().getName().equals(outputSchemaName) && entity.getName().equals(reactorOutputSelector.getSelectedItemName())) {
						valid = false;
						problemLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.InputMatchesOutput", i + 1));
					}
				}
			} else {
				valid = false;
				problemLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.MissingOutput"));
			}
		}

		// Checked through the Marvin license handler for the Reactor feature.
		if (valid && !LicenseHandler.getInstance().isLicensed("Reactor")) {
			valid = false;
			problemLabel.setText(NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.NoLicense"));
		}


		//advanced options
		if (valid)
			if (advancedOptionsPanel.getError() != null) {
				valid = false;
				problemLabel.setText(advancedOptionsPanel.getError());
			}
		// Earlier message text is left in place; it is only hidden while the panel is valid.
		problemLabel.setVisible(!valid);
		executeButton.setEnabled(valid);
	}

	/**
	 * Does nothing while ignoreModified is set. Only true writes the widgets into the cookie;
	 * false just updates the buttons and flags. The rules button needs a reaction in the view, and
	 * the flag is passed on to the data object.
	 */
	public void setModified(boolean modified) {
		if (!ignoreModified) {
			this.modified = modified;
			if (modified) {
				saveToCookie();
			}
			saveButton.setEnabled(this.modified);
			cancelButton.setEnabled(this.modified);
			rulesButton.setEnabled(view.getMolecule().isReaction());
			validatePanel();
			dataObject.setModified(modified);
		}
	}

	public boolean isModified() {
		return modified;
	}

	public void readFromCookie() {
		// The item events of the combos set below are ignored, so they do not write the panel's
		// old state over the cookie that is being read.
		boolean ignore = ignoreModified;
		ignoreModified = true;
		setReaction(reactorCookie.getReaction());
		ReactorInput[] reactantInput = reactorCookie.getReactorInput();
		for (int i = 0; i < reactantInput.length; i++) {
			// Items are applied only where both a cookie input and a chooser exist; the choosers
			// were just created by setReaction from the reaction's reactant count.
			if ((i < reactantSelectorList.size()) && (reactantInput[i] != null)) {
				// one may be null for empty cookie
				reactantSelectorList.get(i).setItem(reactantInput[i].getItem());
			}
		}
		reactorOutputSelector.setItem(reactorCookie.getReactorOutputSchema(), reactorCookie.getReactorOutputName());
		// iteration mode 0 is shown as the second (sequential) combo entry
		modeCombo.setSelectedIndex(reactorCookie.getIterationMode() == 0 ? 1 : 0);
		// The saved output type is clamped to the last entry: type 5 with four entries selects
		// index 3.
		outputCombo.setSelectedIndex(Math.min(reactorCookie.getOutputType(), outputCombo.getItemCount() - 1));
		// The previous flag is restored rather than cleared, so during construction the following
		// setModified(false) is also ignored.
		ignoreModified = ignore;
		// The freshly loaded state is explicitly marked unmodified.
		setModified(false);
		if (advancedOptionsPanel != null) {
			advancedOptionsPanel.initData();
		}
		view.repaint();
	}

	/**
	 * Copies every widget into the cookie. The reactant count is set before the loop, which
	 * indexes getReactorInput() by chooser position.
	 */
	private void saveToCookie() {
		reactorCookie.setReaction(view.getMolecule());
		reactorCookie.setReactantCount(reactantSelectorList.size());
		for (int i = 0; i < reactantSelectorList.size(); i++) {
			reactorCookie.getReactorInput()[i].setItem(reactantSelectorList.get(i).getItemWrapper());
		}

		DFItem item = reactorOutputSelector.getItem();
		// The output item is either an entity, whose schema is used, or a schema itself; with no
		// item the stored output schema is left as it was.
		DFSchema schema = item instanceof DFEntity ? ((DFEntity) item).getSchema() : (DFSchema) item;
		if (schema != null) {
			reactorCookie.setReactorOutputSchema(DFSchemaWrapper.create(schema));
		}
		reactorCookie.setReactorOutputName(reactorOutputSelector.getSelectedItemName());
		// Inverse of readFromCookie: combo index 1 (sequential) stores mode 0 and index 0 stores
		// mode 1.
		reactorCookie.setIterationMode(modeCombo.getSelectedIndex() > 0 ? 0 : 1);
		reactorCookie.setOutputType(outputCombo.getSelectedIndex());
	}

	/**
	 * Builds a comma-separated summary over the cookie inputs in order: each input's copy-field
	 * names, then its reactant index field name when that is generated. Two copy fields A and B
	 * plus index field C give "A, B, C".
	 */
	public void updateCopyField() {
		StringBuilder text = new StringBuilder();
		ReactorInput[] reactorInputs = reactorCookie.getReactorInput();
		int inputsWithItem = 0;
		for (ReactorInput input : reactorInputs) {
			if (input != null) {
				for (CopyField cf : input.getCopyFields()) {
					if (text.length() > 0) {
						text.append(", ");
					}
					text.append(cf.getFieldName());
				}
				if (input.getItem() != null) {
					inputsWithItem++;
				}
				if (input.isGenerateReactantIndex()) {
					if (text.length() > 0) {
						text.append(", ");
					}
					text.append(input.getReactantIndexFieldName());
				}
			}
		}
		// Customizing is allowed only when there is at least one input and every entry has an
		// item; a null entry counts toward the length but not toward the items, so it disables the
		// button.
		customizeCopyFieldsButton.setEnabled(inputsWithItem == reactorInputs.length && inputsWithItem != 0);
		copyFieldsField.setText(text.toString());
	}
	/**
	 * Created by createAdvancedOptions near the end of the constructor and null before then.
	 */
	private AdvancedOptionsPanel advancedOptionsPanel;

	/**
	 * While true, setModified does nothing, so programmatic widget updates cause no write-back.
	 */
	private boolean ignoreModified;
	private JButton cancelButton;
	private JTextField copyFieldsField;
	private JLabel copyFieldsIcon;
	private JLabel copyFieldsLabel;
	private JButton customizeCopyFieldsButton;
	private JLabel destinationLabel;
	private JPanel destinationPanel;
	private JLabel emptyLabel;
	private JButton executeButton;
	private JPanel jPanel1;
	private JComboBox modeCombo;
	private JLabel modeLabel;
	private JComboBox outputCombo;
	private JLabel problemLabel;
	private JLabel productsLabel;
	private JPanel reactantPanel;
	private JPanel reactionButtonPanel;
	private JPanel reactionHolderPanel;
	private JLabel reactionLabel;
	private JTextField reactionNameText;
	private JButton rulesButton;
	private JButton saveButton;
	private JPanel saveButtonPanel;
	private JButton selectReactionButton;
	private JSeparator separator1;
	private JLabel step2Label;

	/**
	 * Adds the advanced options in a collapsible section on row 9. Its error property triggers
	 * revalidation and its modified property marks the panel modified.
	 */
	private void createAdvancedOptions() {
		advancedOptionsPanel = new AdvancedOptionsPanel(reactorCookie);
		CollapsiblePanel collapsiblePanel = CollapsiblePanel.create(advancedOptionsPanel,
				NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.lbl.advancedOptions"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.insets = new Insets(0, 5, 5, 0);
		final JPanel panel = collapsiblePanel.getPanel();
		MacUtil.setTransparent(panel);
		add(panel, gridBagConstraints);
		advancedOptionsPanel.initData();
		advancedOptionsPanel.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (AdvancedOptionsPanel.ERROR_PROPERTY.equals(evt.getPropertyName())) {
					validatePanel();
				} else if (AdvancedOptionsPanel.MODIFIED.equals(evt.getPropertyName())) {
					setModified(true);
				}
			}
		});
	}

	private void selectReactionButtonActionPerformed(ActionEvent evt) {
		// The user library is reloaded each time before the selector dialog is shown.
		getReactionInputPanel().loadUserLibrary();
		DialogDisplayer.getDefault().createDialog(getReactionSelectorDialogDescriptor()).setVisible(true);

	}

	/**
	 * Widget state is written to the cookie before the save; if saving throws IOException it is
	 * logged and the panel stays modified.
	 */
	private void saveButtonActionPerformed(ActionEvent evt) {
		try {
			saveToCookie();
			dataObject.getCookie(SaveCookie.class).save();
			setModified(false);
		} catch (IOException ex) {
			LOG.log(Level.INFO, null, ex);
		}
	}

	/**
	 * Reloads the document and refills the widgets; with the flag now off, setModified(false)
	 * disables save and cancel and clears the data object's modified state.
	 */
	private void cancelButtonActionPerformed(ActionEvent evt) {
		dataObject.reload();
		readFromCookie();
		setModified(false);
	}

	/**
	 * While a run is active the button stops it. Otherwise it is disabled and the run posted to a
	 * RequestProcessor thread; finally re-enables it on the event thread even if the run throws,
	 * and its text is switched by executeReactionListener.
	 */
	private void executeButtonActionPerformed(ActionEvent evt) {
		if (action.isExecuted()) {
			//stop action
			action.stopExecution();
		} else {
			executeButton.setEnabled(false);
			RequestProcessor.getDefault().post(new Runnable() {
				@Override
				public void run() {
					try {
						action.executeReaction(reactorCookie, dataObject.getCookie(SaveCookie.class), true);
					} finally {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								executeButton.setEnabled(true);
							}
						});
					}
				}
			});
		}
	}

	private void rulesButtonActionPerformed(ActionEvent evt) {
		// A clone is passed so rule edits reach the view only through the dialog's OK handler.
		getRuleEditorPanel().setReaction(view.getMolecule().cloneMolecule());
		DialogDisplayer.getDefault().createDialog(getRuleEditorDialogDescriptor()).setVisible(true);
	}

	private void modeComboItemStateChanged(ItemEvent evt) {
		setModified(true);
	}

	private void outputComboItemStateChanged(ItemEvent evt) {
		setModified(true);
	}

	/**
	 * The name is stored on the view's molecule itself, and setReaction refreshes the form from
	 * it; moving focus to the view ends the edit.
	 */
	private void acceptNameChange() {
		Molecule mol = view.getMolecule();
		mol.setProperty("NAME", reactionNameText.getText());
		setReaction(mol);
		view.requestFocus();
	}

	/**
	 * Restores the text from the molecule's NAME property, dropping any uncommitted typing.
	 */
	private void cancelNameChange() {
		String name = view.getMolecule().getProperty("NAME");
		reactionNameText.setText(name == null ? NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.UnnamedReaction") : name);
		view.requestFocus();
	}

	private void reactionNameTextKeyPressed(KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			acceptNameChange();
		} else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
			cancelNameChange();
		}
	}

	private void reactionNameTextFocusLost(FocusEvent evt) {
		cancelNameChange();
	}

	private void customizeCopyFieldsButtonActionPerformed(ActionEvent evt) {
		// Every reactor input needs an entity whose schema has been loaded; otherwise an error is
		// shown and the customize dialog does not open.
		final String msg = NbBundle.getMessage(ReactorEditorPanel.class, "ReactorEditorPanel.msg.notInitializedReactantSchema");
		for (ReactorInput ri : reactorCookie.getReactorInput()) {
			DFEntityWrapper entity = ri.getEntity();
			if (entity == null) {
				ReactorUtils.showErrorMessage(msg);
				return;
			}
			final DFSchemaProvider schemaProvider = entity.getSchemaWrapper().getSchemaPropviderCookie().getSchemaProvider(false);
			if (schemaProvider.getState().getSchema() == null) {
				ReactorUtils.showErrorMessage(msg);
				return;
			}
		}
		// The panel is marked modified only when the dialog reports a change; the summary is
		// rebuilt either way.
		boolean customizeCopyFields = CustomizeCopyFieldsPanel.customizeCopyFields(reactorCookie);
		if (customizeCopyFields) {
			setModified(true);
		}
		updateCopyField();
	}

	/**
	 * Returns null when the export throws, after logging the error.
	 */
	private static String createEmptyReaction() {
		String molStr = null;
		try {
			molStr = MolExporter.exportToFormat(new Molecule(), "cxsmarts");
		} catch (IOException ex) {
			LOG.log(Level.INFO, null, ex);
		}
		return molStr;
	}

	/**
	 * Holds a Marvin sketch pane that fills the panel; setMolecule and getMolecule pass straight
	 * through to the pane's setMol and getMol.
	 */
	static final class SketchPanelImpl extends JPanel {

		private MSketchPane sketch = null;

		public SketchPanelImpl() {
			setLayout(new BorderLayout());
			sketch = new MSketchPane();
			add(sketch, BorderLayout.CENTER);
		}

		public void setMolecule(Molecule mol) {
			sketch.setMol(mol);
		}

		public Molecule getMolecule() {
			return sketch.getMol();
		}
	}
}
