/*
 * Lets the user pick one reaction from two libraries shown as tabs: a read-only bundled list
 * loaded from a classpath resource, and an editable user table read from and written to a dot
 * file. Both libraries sit in filter models that show only names containing every word typed in
 * the shared filter box. The selection in the visible tab drives the preview, the editor buttons
 * and getSelectedReaction. The constructor starts the bundled load on a background runner and
 * keeps the tabs disabled until it finishes, while the user table shows a placeholder model until
 * loadUserLibrary is called. Adding, sketch-editing, deleting, rule-editing and in-place renaming
 * all change the user model at the element's unfiltered index and set a modified flag that
 * saveUserLibrary checks and clears before rewriting the file.
 */
package com.im.ijc.reactor.editor;

import chemaxon.common.util.DotfileUtil;
import chemaxon.formats.MolExporter;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.swing.moleculeview.MoleculeViewComponent;
import chemaxon.marvin.util.codeassist.toolbar.AbstractFilterListModel;
import chemaxon.struc.MDocument;
import chemaxon.struc.Molecule;

import com.google.common.annotations.VisibleForTesting;
import com.im.commons.progress.BackgroundRunner;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.ijc.reactor.ReactorUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;

/**
 * UI component for selecting reactions from standard and user-defined libraries
 * It also allows specifying configuration (rules) of the chemical reaction
 * user libraries is persisted in the user_reaction_library.mrv dot file
 */
public class ReactionInputPanel extends JPanel {

	/**
	 * Preview shared by both tabs; each selection or tab change replaces its molecule, with an
	 * empty Molecule when nothing is selected, and fit-on-resize keeps the drawing scaled to the
	 * panel.
	 */
	private MoleculeViewComponent view;
	/**
	 * External selection listener, registered on both the bundled list and the user table's
	 * selection model; kept so setListSelectionListener can unregister it, and called with a null
	 * event when the tab changes.
	 */
	private ListSelectionListener listener = null;

	/**
	 * Resolved with getResourceAsStream from the loading runner's class, so it is looked up next
	 * to this package on the classpath rather than on disk.
	 */
	@VisibleForTesting
	static final String CXN_REACTION_LIBRARY = "reaction_library.mrv";
	/**
	 * Absolute path computed once when the class loads; the same path is used for reading in
	 * loadUserLibrary and for writing in saveUserLibrary.
	 */
	private static final String USR_REACTION_LIBRARY = DotfileUtil.getDotFile("user_reaction_library.mrv").getAbsolutePath();

	/**
	 * Grey placeholder text painted over a list or table while its library is still loading.
	 */
	private static final String LOADING_LIBRARY =
			NbBundle.getBundle(ReactionInputPanel.class).getString("ReactionInputPanel.msg.LoadingLibrary");
	/**
	 * Grey hint painted inside the filter box while its text is empty.
	 */
	private static final String FILTER_HELP =
			NbBundle.getBundle(ReactionInputPanel.class).getString("ReactionInputPanel.msg.FilterHelp");

	/**
	 * False while a load is running; the overridden paintComponent methods draw the loading text
	 * while their flag is false, and each load sets its flag again in its finally block, so a
	 * failed load also clears the overlay.
	 */
	private boolean cxnImporterInitialized = false;
	private boolean usrImporterInitialized = false;
	/**
	 * Set by every add, edit, delete, rule change and in-place rename of the user library; only
	 * saveUserLibrary clears it.
	 */
	private boolean userLibModified = false;


	/**
	 * Dialogs and their panels are created lazily on first use and then reused, so state such as
	 * the name field's text survives between openings unless a caller resets it.
	 */
	private ReactorEditorPanel.SketchPanelImpl sketchPanel = null;

	private DialogDescriptor msketchDialogDescriptor = null;
	private DialogDescriptor confirmDeleteDialogDescriptor = null;
	// reaction name input dialog
	private DialogDescriptor reactionNameInputDialogDescriptor = null;
	//edit rule dialog
	private DialogDescriptor ruleEditorDialogDescriptor = null;
	private JTextField reactionNameInputText = null;
	private JPanel newItemNamePanel = null;
	private ReactorRuleEditor ruleEditorPanel = null;

	private final static Logger logger = Logger.getLogger(ReactionInputPanel.class.getName());

	/**
	 * Bundled library model; it is detached from the list while loading and attached again when
	 * the load ends.
	 */
	private final ReactionFilterListModel cxnListModel = new ReactionFilterListModel();
	/**
	 * User library model, serving both as a filtered list and as the user table's model once
	 * loadUserLibrary attaches it.
	 */
	private final ReactionFilterTableModel usrTableModel = new ReactionFilterTableModel();

	/**
	 * Loads the selected user reaction into the rule editor and opens the modal rule dialog; the
	 * dialog's OK listener writes the edited reaction back.
	 */
	private Action RULES_USERLIB_ACTION =  new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if ( usrReactionTable.getSelectedRow() != -1 ) {
				getRuleEditorPanel().setReaction(	(Molecule)usrReactionTable.getModel().getValueAt(usrReactionTable.getSelectedRow(), 0) );
				DialogDisplayer.getDefault().createDialog(getRuleEditorDialogDescriptor()).setVisible(true);				
			}
		}
	};

	private Action ADDREACTION_USERLIB_ACTION =  new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			// Clearing the selection is what makes the sketch dialog's OK handler append a new
			// element instead of replacing the selected one, since it branches on the selected row
			// being -1.
			usrReactionTable.clearSelection();
			getSketchPanel().setMolecule(new Molecule());
			DialogDisplayer.getDefault().createDialog(getMSketchDialogDescriptor()).setVisible(true);
		}
	};

	private Action EDITREACTION_USERLIB_ACTION =  new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if ( usrReactionTable.getSelectedRow() != -1 ) {
				final int selected = usrReactionTable.getSelectedRow();
				// A cell value that is not a Molecule opens the sketcher on an empty molecule;
				// saving it then replaces that row's element through the same OK handler.
				Molecule mol =
						usrReactionTable.getModel().getValueAt(usrReactionTable.getSelectedRow(), 0) instanceof Molecule ? 
								(Molecule)usrReactionTable.getModel().getValueAt(usrReactionTable.getSelectedRow(), 0) : new Molecule();
								getSketchPanel().setMolecule(mol);
								DialogDisplayer.getDefault().createDialog(getMSketchDialogDescriptor()).setVisible(true);
								// The dialog is modal, so setVisible returns only after the OK or
								// Cancel handling has run; the row index saved before opening is
								// then selected again.
								usrReactionTable.getSelectionModel().setSelectionInterval(  selected, selected );
			}
		}
	};

	private Action DELETEREACTION_USERLIB_ACTION =  new AbstractAction() {

		public void actionPerformed(ActionEvent e) {
			if ( usrReactionTable.getSelectedRow() != -1 ) {
				DialogDisplayer.getDefault().createDialog(getConfirmDeleteDialogDescriptor()).setVisible(true);
				// Only a YES answer to the modal confirmation removes anything; the element is
				// removed by value, so the visible row maps to the right entry even when the
				// filter hides others.
				if ( getConfirmDeleteDialogDescriptor().getValue().equals(DialogDescriptor.YES_OPTION) ) {
					usrTableModel.removeElement(usrReactionTable.getModel().getValueAt(usrReactionTable.getSelectedRow(), 0));
					userLibModified = true;
					updateEditorButtons();
				}
			}
		}
	};

	private JButton addButton;
	private JList cxnReactionList;
	private JScrollPane cxnReactionListScrollPane;
	private JButton deleteButton;
	private JButton editButton;
	private JLabel filterLabel;
	private JTextField filterText;
	private JTabbedPane libraryTabPane;
	private JPanel previewPanel;
	private JButton rulesButton;
	private JPanel usrPanel;
	private JScrollPane usrReactionListScrollPane;
	private JTable usrReactionTable;

	/**
	 * Initializes the component
	 */
	public ReactionInputPanel() {
		view = new MoleculeViewComponent();
		view.setFitOnResize(true);

		initComponents();
		updateEditorButtons();

		loadChemaxonLibrary();
	}

	/**
	 * Add is always enabled, and Edit and Delete need a selected row. Rules also needs the
	 * selected cell to hold a Molecule whose isReaction is true. Only the user table's selection
	 * is consulted, whichever tab is showing.
	 */
	private void updateEditorButtons() {
		ADDREACTION_USERLIB_ACTION.setEnabled(true);
		EDITREACTION_USERLIB_ACTION.setEnabled( usrReactionTable.getSelectedRow() != -1 );
		DELETEREACTION_USERLIB_ACTION.setEnabled( usrReactionTable.getSelectedRow() != -1 );
		if ( usrReactionTable.getSelectedRow() != -1 ) {
			if ( usrReactionTable.getModel().getValueAt(usrReactionTable.getSelectedRow(), 0) instanceof Molecule ) {
				Molecule mol = (Molecule)usrReactionTable.getModel().getValueAt(usrReactionTable.getSelectedRow(), 0);
				RULES_USERLIB_ACTION.setEnabled( mol.isReaction() );
			} else 
				RULES_USERLIB_ACTION.setEnabled( false );
		} else
			RULES_USERLIB_ACTION.setEnabled( false );			
	}
	
	private ReactorEditorPanel.SketchPanelImpl getSketchPanel() {
		if ( sketchPanel == null )
			sketchPanel = new ReactorEditorPanel.SketchPanelImpl();
		return sketchPanel;
	}

	private DialogDescriptor getConfirmDeleteDialogDescriptor() {
		if ( confirmDeleteDialogDescriptor == null ) {
			confirmDeleteDialogDescriptor = new DialogDescriptor(
					NbBundle.getBundle(ReactionInputPanel.class).getString("ReactionInputPanel.msg.DeleteReaction"),
					NbBundle.getBundle(ReactionInputPanel.class).getString("ReactionInputPanel.msg.ConfirmDeleteReaction"));
			confirmDeleteDialogDescriptor.setModal(true);
			confirmDeleteDialogDescriptor.setOptions(new Object[] {DialogDescriptor.YES_OPTION, DialogDescriptor.NO_OPTION});
		}
		return confirmDeleteDialogDescriptor;
	}

	/**
	 * The name dialog offers only OK; its valid state follows the text field listener below, so OK
	 * is disabled while the trimmed name is empty.
	 */
	private DialogDescriptor getReactionNameInputDialogDescriptor() {
		if ( reactionNameInputDialogDescriptor == null ){
			reactionNameInputDialogDescriptor = new DialogDescriptor(getNameInputDialogComponent(), "" );
			reactionNameInputDialogDescriptor.setModal(true);
			reactionNameInputDialogDescriptor.setOptions(new Object [] {DialogDescriptor.OK_OPTION});
		}
		return reactionNameInputDialogDescriptor;
	}

	private DialogDescriptor getRuleEditorDialogDescriptor(){
		if ( ruleEditorDialogDescriptor == null ) {
			ruleEditorDialogDescriptor = new DialogDescriptor(
					getRuleEditorPanel(),
					NbBundle.getBundle(ReactorEditorPanel.class).getString("ReactorEditorPanel.msg.SpecifyRules") );
			// On OK, the editor's reaction replaces the selected row's element at its unfiltered
			// index; a null reaction or no selection leaves the model unchanged, but the modified
			// flag is still set.
			ruleEditorDialogDescriptor.setOptions( new Object [] {DialogDescriptor.OK_OPTION,   DialogDescriptor.CANCEL_OPTION	} );
			ruleEditorDialogDescriptor.setModal(true);
			ruleEditorDialogDescriptor.setButtonListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if( e.getSource().equals(DialogDescriptor.OK_OPTION) ) {
						Molecule mol = ruleEditorPanel.getReaction();
						if ( mol != null ) {
							if ( usrReactionTable.getSelectedRow() != -1 ) {
								// The visible row is turned into an index into the full element
								// list by looking up the row's element, because with a filter
								// active the two indexes differ.
								int index = usrTableModel.getUnfilteredIndexOf( usrReactionTable.getModel().getValueAt(usrReactionTable.getSelectedRow(), 0) );
								usrTableModel.setElementAt(mol, index);
							}
						}
						userLibModified = true;
						updateEditorButtons();
					}
				}
			});
		}
		return ruleEditorDialogDescriptor;
	}

	private ReactorRuleEditor getRuleEditorPanel() {
		if ( ruleEditorPanel == null )
			ruleEditorPanel = new ReactorRuleEditor();
		return ruleEditorPanel;
	}

	private JPanel getNameInputDialogComponent() {
		if ( newItemNamePanel == null) {
			newItemNamePanel = new JPanel();
			newItemNamePanel.setLayout( new BorderLayout() );
			newItemNamePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			newItemNamePanel.add(new JLabel(NbBundle.getBundle(ReactionInputPanel.class).getString("ReactionInputPanel.msg.InputReactionName")), BorderLayout.NORTH);
			newItemNamePanel.add(getReactionNameInputText(), BorderLayout.SOUTH);
			// Fixed preferred size of 320 by 50 pixels for the label above and the text field
			// below.
			newItemNamePanel.setPreferredSize(new Dimension(320, 50));
		}
		return newItemNamePanel;
	}

	private JTextField getReactionNameInputText() {
		if ( reactionNameInputText == null ) {
			reactionNameInputText = new JTextField();
			reactionNameInputText.getDocument().addDocumentListener(new DocumentAdapter() {
				@Override
				public void change(DocumentEvent e) {
					// Runs on every document change, so the OK button is enabled again as soon as
					// a non-blank name is typed.
					getReactionNameInputDialogDescriptor().setValid( !"".equalsIgnoreCase(getReactionNameInputText().getText().trim()) );
				}
			});
		}
		return reactionNameInputText;
	}

	private DialogDescriptor getMSketchDialogDescriptor() {
		if (msketchDialogDescriptor == null) {
			msketchDialogDescriptor = new DialogDescriptor(
					getSketchPanel(),
					NbBundle.getBundle(ReactorEditorPanel.class).getString("ReactorEditorPanel.msg.DrawReaction") );
			msketchDialogDescriptor.setOptions( new Object [] {DialogDescriptor.OK_OPTION,   DialogDescriptor.CANCEL_OPTION	} );
			msketchDialogDescriptor.setModal(true);
			// On OK, a sketched molecule with no NAME property first gets a name from the modal
			// name dialog, which is pre-filled with the default new-reaction text. With no row
			// selected the molecule is appended and the last visible row selected; otherwise it
			// replaces the element behind the selected row at its unfiltered index.
			msketchDialogDescriptor.setButtonListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if( e.getSource().equals(DialogDescriptor.OK_OPTION) ) {
						Molecule mol = getSketchPanel().getMolecule();
						String name = mol.getProperty("NAME");
						if ( name == null ) {
							getReactionNameInputDialogDescriptor().setTitle(
									NbBundle.getBundle(ReactionInputPanel.class).getString("ReactionInputPanel.msg.NewReaction") );
							name = NbBundle.getBundle(ReactionInputPanel.class).getString("ReactionInputPanel.msg.NewReaction");
							getReactionNameInputText().setText(name);
							// Selecting the whole default text lets the first keystroke replace it
							// instead of appending to it.
							getReactionNameInputText().setSelectionStart(0);
							getReactionNameInputText().setSelectionEnd(name.length());
							DialogDisplayer.getDefault().createDialog(getReactionNameInputDialogDescriptor()).setVisible(true);
							// Whatever the field holds when the dialog closes becomes the name.
							mol.setProperty("NAME", getReactionNameInputText().getText());
						}
						if ( usrReactionTable.getSelectedRow() == -1 ) {
							usrTableModel.addElement(mol);
							// getRowCount counts visible rows, so this selects the last visible
							// row.
							usrReactionTable.getSelectionModel().setSelectionInterval(  usrReactionTable.getModel().getRowCount() -1,  usrReactionTable.getModel().getRowCount() -1  );
						} else {
							usrTableModel.setElementAt(mol, usrTableModel.getUnfilteredIndexOf(usrReactionTable.getModel().getValueAt(usrReactionTable.getSelectedRow(), 0)));
						}
						userLibModified = true;
						updateEditorButtons();
					}
				}
			});
		}
		return msketchDialogDescriptor;
	}

	/**
	 * Runs the bundled library load on a background runner, and the tab pane is enabled only after
	 * the load ends. Each document's primary molecule is added with a normalised name.
	 */
	private void loadChemaxonLibrary() {
		//Reaction library is a mrv file
		cxnImporterInitialized = false;
		// Clearing and repainting first shows the loading overlay on an empty list while the
		// runner works.
		cxnListModel.clear();
		cxnReactionList.repaint();
		BackgroundRunner runner = new BackgroundRunner() {

			@Override
			public void phase1InRequestProcessor() {
				MolImporter importer = null;
				try {
					importer = new MolImporter( this.getClass().getResourceAsStream(CXN_REACTION_LIBRARY) );
				} catch (Exception ex) {
					logger.log(Level.WARNING, "Failed to load " + CXN_REACTION_LIBRARY, ex);
				}

				//temporarily remove the model from the list
				cxnReactionList.setModel(new DefaultListModel<String>());
				try {
					if (importer != null) {
						MDocument doc = importer.nextDoc();
						while (doc != null) {
							Molecule mol = doc.getPrimaryMolecule();

							//trim and make the first letter uppercased to display a normalized value
							String name = mol.getProperty("NAME");
							if (name == null || "".equalsIgnoreCase(name.trim())) {
								// A missing or blank name is replaced by the localized
								// unnamed-reaction text.
								name = NbBundle.getBundle(ReactorEditorPanel.class).getString("ReactorEditorPanel.msg.UnnamedReaction");
							}
							name = name.trim();
							// For a non-blank name the trim leaves at least one character, so
							// substring(0, 1) is in range; for example "  esterification " becomes
							// "Esterification".
							name = name.substring(0, 1).toUpperCase() + name.substring(1);

							mol.setProperty("NAME", name);
							cxnListModel.addElement(mol);
							doc = importer.nextDoc();
						}
					}
					cxnReactionList.repaint();
				} catch (MolFormatException ex) {
					ReactorUtils.showErrorMessage(NbBundle.getBundle(ReactorEditorPanel.class).getString("ReactionInputPanel.msg.InvalidLibrary"));
					logger.log(Level.INFO, ex.getMessage(), ex);
				} catch (IOException ex) {
					ReactorUtils.showErrorMessage(NbBundle.getBundle(ReactorEditorPanel.class).getString("ReactionInputPanel.msg.LibraryReadFailed"));
					logger.log(Level.INFO, ex.getMessage(), ex);
				} finally {
					closeImporter(importer);
					// The real model is attached again even after a read error, so the list shows
					// whatever was read before the error.
					cxnReactionList.setModel(cxnListModel);
					cxnImporterInitialized = true;
					//enable the tabpane when the list is initialized
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							libraryTabPane.setEnabled(true);
							filterLists();
						}
					});
				}
			}
		};
		runner.start();
	}

	/**
	 * Accepts null; a failure while closing is only logged, so callers in finally blocks never
	 * throw from here.
	 */
	private void closeImporter(MolImporter importer) {
		if (importer != null) {
			try {
				importer.close();
			} catch (IOException ex) {
				logger.log(Level.INFO, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Loads reactions from the user-defined library contained in the
	 * user_reaction_library.mrv dot file 
	 */
	public synchronized void loadUserLibrary() {
		// The lock covers only this setup; the file is read later on the runner's thread, after
		// the method has returned.
		usrImporterInitialized = false;
		// Clearing and repainting first shows the loading overlay on an empty table.
		usrTableModel.clear();
		usrReactionTable.repaint();

		// With no readable file, such as before anything was saved, the empty model is attached at
		// once and no background work runs.
		if ( (new File(USR_REACTION_LIBRARY)).canRead() ) {
			BackgroundRunner runner = new BackgroundRunner() {

				@Override
				public void phase1InRequestProcessor() {
					MolImporter importer = null;
					try {
						// A failed importer leaves importer null, so the loop is skipped and the
						// user library is empty; the user is told.
						importer = new MolImporter(USR_REACTION_LIBRARY);
					} catch (Exception ex) {
						logger.log(Level.SEVERE, ex.getMessage(), ex);
						ReactorUtils.showErrorMessage(NbBundle.getBundle(ReactorEditorPanel.class).getString("ReactionInputPanel.msg.LibraryReadFailed"));
					}

					//temporarily remove the model from the list
					usrReactionTable.setModel( new DefaultTableModel() );
					try {
						if (importer != null) {
							MDocument doc = importer.nextDoc();
							while (doc != null) {
								Molecule mol = doc.getPrimaryMolecule();
								// Unlike the bundled list, names are kept exactly as stored, with
								// no trimming, capitalising or default.
								usrTableModel.addElement(mol);
								doc = importer.nextDoc();
							}
						}
						usrReactionTable.repaint();
					} catch (MolFormatException ex) {
						logger.log( Level.SEVERE, ex.getMessage(), ex );
						ReactorUtils.showErrorMessage(NbBundle.getBundle(ReactorEditorPanel.class).getString("ReactionInputPanel.msg.InvalidLibrary"));
					} catch (IOException ex) {
						logger.log(Level.SEVERE, ex.getMessage(), ex);
						ReactorUtils.showErrorMessage(NbBundle.getBundle(ReactorEditorPanel.class).getString("ReactionInputPanel.msg.LibraryReadFailed"));
					} finally {
						closeImporter(importer);
						// Attached again in all cases, so a partial read leaves the elements read
						// before the error in the table.
						usrReactionTable.setModel(usrTableModel);
						usrImporterInitialized = true;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								filterLists();
							}
						});
					}
				}
			};
			runner.start();
		} else {
			usrReactionTable.setModel(usrTableModel);
			usrImporterInitialized = true;
		}
	}

	private void initComponents() {
		previewPanel = new JPanel();
		libraryTabPane = new JTabbedPane();
		cxnReactionListScrollPane = new JScrollPane();

		cxnReactionList = new JList() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (!cxnImporterInitialized) {
					// Drawing uses a copy of the Graphics so the colour change does not carry over
					// to later painting; the copy is disposed afterwards.
					Graphics2D g2 = (Graphics2D) g.create();
					g2.setColor(Color.LIGHT_GRAY);
					// The text is centred horizontally: with a 300-pixel-wide list and a 120-pixel
					// text, x = (300 - 120) / 2 = 90, and the baseline sits at half the height.
					int width = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), LOADING_LIBRARY);
					g2.drawString(LOADING_LIBRARY, (getWidth() - width) / 2, getHeight() / 2);
					g2.dispose();
				}
			}
		};
		usrPanel = new JPanel();
		usrReactionListScrollPane = new JScrollPane();
		usrReactionTable = new JTable() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (!usrImporterInitialized) {
					Graphics2D g2 = (Graphics2D) g.create();
					g2.setColor(Color.LIGHT_GRAY);
					int width = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), LOADING_LIBRARY);
					g2.drawString(LOADING_LIBRARY, (getWidth() - width) / 2, getHeight() / 2);
					g2.dispose();
				}
			}
		};
		// These renderer and editor apply because ReactionFilterTableModel reports Molecule as its
		// only column class; cells show the NAME property and are renamed in place.
		usrReactionTable.setDefaultRenderer(Molecule.class, new ReactionTableCellRenderer());
		usrReactionTable.setDefaultEditor(Molecule.class, new ReactionTableCellEditor());
		usrReactionListScrollPane.getViewport().setBackground(usrReactionTable.getBackground());


		// Changing the user table's selection updates the preview and the editor buttons in the
		// same way the bundled list's listener does.
		usrReactionTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				Molecule molecule = getSelectedReaction();
				view.setMolecule(molecule == null ? new Molecule() : molecule);
				updateEditorButtons();
			}
		});

		addButton = new JButton();
		editButton = new JButton();
		deleteButton = new JButton();
		rulesButton = new JButton();
		filterLabel = new JLabel();
		filterText = new JTextField() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if ("".equalsIgnoreCase(getText())) {
					Graphics2D g2 = (Graphics2D) g.create();
					g2.setColor(Color.LIGHT_GRAY);
					int width = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), FILTER_HELP);
					// The baseline (height + font size) / 2 roughly centres the text vertically;
					// for a 24-pixel box and a 12-point font it is 18.
					g2.drawString(FILTER_HELP, (getWidth() - width) / 2, (getHeight() + getFont().getSize()) / 2);
					g2.dispose();
				}
			}
		};

		// Every edit of the filter text refilters both libraries at once.
		filterText.getDocument().addDocumentListener(new DocumentAdapter() {
			@Override
			public void change(DocumentEvent e) {
				filterLists();
			}
		});

		previewPanel.setBackground(new Color(255, 255, 255));
		previewPanel.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		previewPanel.setLayout(new BorderLayout());

		// Stays disabled until the bundled load's finally block enables it on the event thread.
		libraryTabPane.setEnabled(false);
		libraryTabPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				libraryTabPaneStateChanged(evt);
			}
		});

		cxnReactionList.setModel(cxnListModel);
		cxnReactionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		cxnReactionList.setCellRenderer(new ReactionListCellRenderer());
		cxnReactionList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				reactionListValueChanged(evt);
			}
		});

		cxnReactionListScrollPane.setViewportView(cxnReactionList);

		libraryTabPane.addTab(NbBundle.getMessage(ReactionInputPanel.class, "ReactionInputPanel.cxnReactionListScrollPane.TabConstraints.tabTitle"), cxnReactionListScrollPane); // NOI18N

		// Placeholder with four empty rows and no columns; it stays until loadUserLibrary attaches
		// usrTableModel, and filterLists skips it because it is not a filter model.
		usrReactionTable.setModel(new DefaultTableModel(
				new Object [][] {
						{},
						{},
						{},
						{}
				},
				new String[] {

				}
				));
		usrReactionTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
		usrReactionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		usrReactionTable.setShowHorizontalLines(false);
		usrReactionTable.setShowVerticalLines(false);
		usrReactionListScrollPane.setViewportView(usrReactionTable);

		addButton.setAction( ADDREACTION_USERLIB_ACTION );
		addButton.setText(NbBundle.getMessage(ReactionInputPanel.class,
				"ReactionInputPanel.addButton.text")); // NOI18N

		editButton.setAction( EDITREACTION_USERLIB_ACTION );
		editButton.setText(NbBundle.getMessage(ReactionInputPanel.class,
				"ReactionInputPanel.editButton.text")); // NOI18N

		deleteButton.setAction( DELETEREACTION_USERLIB_ACTION );
		deleteButton.setText(NbBundle.getMessage(ReactionInputPanel.class,
				"ReactionInputPanel.deleteButton.text")); // NOI18N

		rulesButton.setAction( RULES_USERLIB_ACTION );
		rulesButton.setText(NbBundle.getMessage(ReactionInputPanel.class,
				"ReactionInputPanel.rulesButton.text")); // NOI18N

		GroupLayout usrPanelLayout = new GroupLayout(usrPanel);
		usrPanel.setLayout(usrPanelLayout);
		usrPanelLayout.setHorizontalGroup(
				usrPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(usrPanelLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(addButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(editButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(deleteButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 90, Short.MAX_VALUE)
						.addComponent(rulesButton)
						.addContainerGap())
						.addComponent(usrReactionListScrollPane, GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE)
				);
		usrPanelLayout.setVerticalGroup(
				usrPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING,
						usrPanelLayout.createSequentialGroup()
						.addComponent(usrReactionListScrollPane, GroupLayout.DEFAULT_SIZE,
								117, Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(usrPanelLayout
										.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(editButton)
										.addComponent(addButton)
										.addComponent(deleteButton)
										.addComponent(rulesButton)
										)
				));
		libraryTabPane.addTab(
				NbBundle.getMessage(ReactionInputPanel.class,
						"ReactionInputPanel.usrPanel.TabConstraints.tabTitle"),
						usrPanel);

		filterLabel.setText(NbBundle.getMessage(ReactionInputPanel.class, "ReactionInputPanel.filterLabel.text")); // NOI18N

		// The hint is painted only while this text is empty.
		filterText.setText(NbBundle.getMessage(ReactionInputPanel.class, "ReactionInputPanel.filterText.text")); // NOI18N

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(libraryTabPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE,
										447, Short.MAX_VALUE)
										.addComponent(previewPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE,
												447, Short.MAX_VALUE)
												.addGroup(GroupLayout.Alignment.LEADING, layout
														.createSequentialGroup()
														.addComponent(filterLabel)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(filterText, GroupLayout.DEFAULT_SIZE, 348, Short.MAX_VALUE)))
														.addContainerGap())
				);
		// The tab pane is fixed at 198 pixels high, so vertical growth goes to the preview panel
		// below it.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(filterLabel)
								.addComponent(filterText, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(libraryTabPane, GroupLayout.PREFERRED_SIZE, 198, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(previewPanel, GroupLayout.DEFAULT_SIZE, 143, Short.MAX_VALUE)
								.addContainerGap())
				);

		previewPanel.add(view, BorderLayout.CENTER);

	}

	private void reactionListValueChanged(ListSelectionEvent evt) {
		Molecule molecule = getSelectedReaction();
		view.setMolecule(molecule == null ? new Molecule() : molecule);
		updateEditorButtons();
	}

	/**
	 * A tab switch changes which selection getSelectedReaction reports, so the preview is
	 * refreshed and the external listener is told with a null event, which it must tolerate.
	 */
	private void libraryTabPaneStateChanged(ChangeEvent evt) {
		Molecule molecule = getSelectedReaction();
		view.setMolecule(molecule == null ? new Molecule() : molecule);
		if (this.listener != null) {
			this.listener.valueChanged(null);
		}
		updateEditorButtons();
	}

	//filter both reaction lists (the reaction table and the chemaxon reaction list)
	private void filterLists() {
		if (cxnReactionList.getModel() instanceof ReactionFilterListModel) {
			((ReactionFilterListModel) cxnReactionList.getModel()).filter();
		}
		// ReactionFilterTableModel extends ReactionFilterListModel, so this check matches the user
		// model once it is attached.
		if (usrReactionTable.getModel() instanceof ReactionFilterListModel) {
			((ReactionFilterListModel) usrReactionTable.getModel()).filter();
		}
	}

	/**
	 * @return true if a reaction is selected in either tab
	 */
	public boolean isCorrect() {
		return getSelectedReaction() != null;
	}

	/**
	 * returns the current selected reaction
	 *
	 * @return molecule representation of the selected reaction
	 */
	public Molecule getSelectedReaction() {
		// Index 1 is the user tab, the second tab added; any other index, -1 included, reads the
		// bundled list.
		return (libraryTabPane.getSelectedIndex() == 1 ? getSelectedReactionFromUserLibrary() : getSelectedReactionFromChemaxonLibrary());
	}

	/**
	 * returns the current selected reaction from the User tab
	 *
	 * @return molecule representation of the selected reaction
	 */
	protected Molecule getSelectedReactionFromUserLibrary() {
		// The instanceof check returns null when the placeholder model, which holds no Molecule,
		// is attached.
		if ( usrReactionTable.getSelectedRow() != -1 
				&& usrReactionTable.getModel().getValueAt(usrReactionTable.getSelectedRow(), 0) instanceof Molecule) {
			return (Molecule)usrReactionTable.getModel().getValueAt(usrReactionTable.getSelectedRow(), 0);
		}
		return null;
	}

	/**
	 * returns the current selected reaction from the chemaxon reaction library
	 *
	 * @return molecule representation of the selected reaction
	 */
	protected Molecule getSelectedReactionFromChemaxonLibrary() {
		if (cxnReactionList.getSelectedValue() instanceof Molecule) {
			return (Molecule)cxnReactionList.getSelectedValue();
		}
		return null;
	}

	/**
	 * Sets listeners for selection in the reaction lists
	 * @param listener
	 */
	public void setListSelectionListener(ListSelectionListener listener) {
		// Replaces any earlier listener on both components, so the two never hold more than one
		// listener set through here.
		if (this.listener != null) {
			cxnReactionList.removeListSelectionListener(this.listener);
			usrReactionTable.getSelectionModel().removeListSelectionListener(this.listener);
		}
		this.listener = listener;
		cxnReactionList.addListSelectionListener(listener);
		usrReactionTable.getSelectionModel().addListSelectionListener(listener);
	}

	/**
	 * @return true if the user library is modified, false otherwise
	 */
	public boolean isUserLibraryModified() {
		return userLibModified;
	}

	/**
	 * saves user reaction list
	 */
	public synchronized void saveUserLibrary() {
		// Does nothing when unmodified. The flag is cleared before writing, so a failed write is
		// only logged and the flag stays cleared.
		if ( userLibModified ) {
			userLibModified = false;
			// Rewrites the whole user library file in mrv format from all of the model's elements,
			// hidden by the filter or not, in order.
			try (MolExporter exporter =  new MolExporter(new FileOutputStream(USR_REACTION_LIBRARY), "mrv") ) {
				if (exporter != null) {
					for ( Object mol : usrTableModel.getAllElements() )
						exporter.write( (Molecule)mol );
				}
			} catch (IOException e) {
				logger.log( Level.WARNING, "Cannot save user library " + USR_REACTION_LIBRARY, e );
			}
		}
	}

	private static final class ReactionListCellRenderer extends DefaultListCellRenderer {

		/**
		 * Shared by the list renderer, the table renderer and the cell editor; it returns the NAME
		 * property, or the localized unnamed text for a missing name or a non-Molecule value.
		 */
		public static String getText( Object value ) {
			String name = null;
			if (value instanceof Molecule) {
				name = ((Molecule) value).getProperty("NAME");
			}
			if (name == null) {
				name = NbBundle.getBundle(ReactorEditorPanel.class).getString("ReactorEditorPanel.msg.UnnamedReaction");
			}
			return name;

		}
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			label.setText( getText(value) );
			return label;
		}
	}

	private static final class ReactionTableCellRenderer extends DefaultTableCellRenderer {

		@Override                
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			label.setText( ReactionListCellRenderer.getText(value) );
			return label;
		}
	} 

	private class ReactionFilterListModel extends AbstractFilterListModel {

		@Override
		protected boolean filter(Object element) {
			boolean result = true;
			if (element instanceof Molecule) {
				String name = ((Molecule) element).getProperty("NAME");
				String[] needle = filterText.getText().toLowerCase().split(" ");
				String haystack = (name != null ? name.toLowerCase() : "");
				for (int i = 0; i < needle.length && result; i++) {
					result = result && haystack.contains(needle[i]);
				}
			}
			return result;
		}
		public void setElementAt(Object element, int index) {
			// Writes the backing list at an unfiltered index, then refilters, so a renamed element
			// may disappear from or appear in the visible rows.
			vector.setElementAt(element, index);
			filter();
		}

		/**
		 * Every element, the ones the filter hides included.
		 */
		public List<Object> getAllElements() {
			// This is the model's own backing list, hidden elements included, so changes made
			// through it bypass filtering and events.
			return vector;
		}
	}

	/**
	 * Exposes the filtered view as a one-column table of Molecule cells with an empty header and
	 * every cell editable; the list's add and remove events are repeated to the table's listeners.
	 */
	private class ReactionFilterTableModel extends  ReactionFilterListModel implements TableModel {
		protected List<TableModelListener> tableModelListeners = new ArrayList<TableModelListener>();

		private ReactionFilterTableModel() {
		}

		public int getRowCount() {
			// Rows are the visible, filtered elements, so row indexes are view positions, not
			// indexes into the full list.
			return filteredVector.size();
		}

		public int getColumnCount() {
			return 1;
		}

		public String getColumnName(int columnIndex) {
			return "";
		}

		public Class<?> getColumnClass(int columnIndex) {
			return Molecule.class;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			return getElementAt(rowIndex);
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// The visible row is mapped to its unfiltered index by looking up the row's element
			// before writing, then an UPDATE event is sent for that same visible row.
			setElementAt(aValue, getUnfilteredIndexOf(getElementAt(rowIndex)));
			fireTableChanged( new TableModelEvent(this, rowIndex, rowIndex, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE) );
		}

		public void addTableModelListener(TableModelListener l) {
			tableModelListeners.add(l);
		}

		public void removeTableModelListener(TableModelListener l) {
			tableModelListeners.remove(l);
		}

		/**
		 * Each list interval event is also sent to the table listeners as an INSERT or DELETE with
		 * the same indexes, which is how the JTable sees additions and removals.
		 */
		protected void fireIntervalAdded(Object source, int index0, int index1) {
			super.fireIntervalAdded(source, index0, index1);
			fireTableChanged( new TableModelEvent(this, index0, index1, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT) );
		}

		protected void fireIntervalRemoved(Object source, int index0, int index1) {
			super.fireIntervalRemoved(source, index0, index1);
			fireTableChanged( new TableModelEvent(this, index0, index1, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE) );
		}

		/**
		 * Listeners are called in registration order on the caller's thread.
		 */
		protected void fireTableChanged( TableModelEvent e ) {
			for ( TableModelListener listener : tableModelListeners )
				listener.tableChanged(e);
		}
	}

	private class ReactionTableCellEditor extends AbstractCellEditor implements TableCellEditor {
		private JTextField textField = new JTextField();
		private Molecule molecule  = null;
		public ReactionTableCellEditor() {
		}

		/**
		 * Renames the edited molecule in place and marks the library modified; the same object is
		 * returned, so setValueAt stores it back at its own index.
		 */
		public Object getCellEditorValue() {
			if ( molecule != null ) {
				userLibModified = true;
				molecule.setProperty("NAME", textField.getText());
			}
			return molecule;
		}

		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			// The cast holds because this editor is registered only for the Molecule column class.
			molecule = (Molecule)value;
			textField.setText( ReactionListCellRenderer.getText(value) );
			return textField;
		}

		@Override
		public boolean isCellEditable(EventObject evt) {
			// A mouse starts editing only on a double or later click, so single clicks just select
			// rows; other events such as typing start editing at once.
			if ( evt instanceof MouseEvent ) 
				return ((MouseEvent)evt).getClickCount() >= 2;
			return true;
		}
	}
}
