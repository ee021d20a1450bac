/*
 * Hosts the reactor editor panel for one ReactorDataObject in a window, inside a scroll pane. Both
 * the package-private constructor and readExternal set the data object first and then call
 * initialize. initialize wires a property listener so that name or modified changes refresh the
 * tab title, shown bold while modified, and then builds the panel. canClose asks whether to save
 * pending edits. Once the window has been closed, componentActivated reloads schema providers for
 * the inputs in the background. The data object is written with the window state, and restoring
 * also registers this component with the data object's ReactorEditorSupport.
 */
package com.im.ijc.reactor;

import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.reactor.editor.ReactorEditorPanel;
import com.im.uiutil.difui.dfitemchooser.DFEntityWrapper;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.cookies.SaveCookie;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.windows.TopComponent;

public class ReactorEditorTopComponent extends TopComponent {

    private static final Logger LOG = Logger.getLogger(ReactorEditorTopComponent.class
			.getName());

    private static final String PREFERRED_ID = "IJC_ReactorEditor";

	private static final long serialVersionUID = 1L;

	/**
	 * Set by the package-private constructor or by readExternal before initialize runs; the public
	 * no-argument constructor leaves it and rep null until readExternal supplies it.
	 */
	private ReactorDataObject dataObject;

	/**
	 * Kept in a field because it is registered only through WeakListeners; without this strong
	 * reference the listener could be collected and title updates would stop.
	 */
	private PropertyChangeListener dataObjectListener;
	
	private ReactorEditorPanel rep;

	/**
	 * Set in componentClosed; componentActivated checks it to decide whether schema providers need
	 * refreshing.
	 */
	private boolean closed;

    public ReactorEditorTopComponent() {
	}

	ReactorEditorTopComponent(ReactorDataObject dataObject) {
		this.dataObject = dataObject;
		initialize();
	}
	
	void validatePanel() {
		rep.validatePanel();
	}

	public void updateName() {
        final String name = dataObject.getName();
        // The name is captured now, but the modified flag is read when the runnable runs on the
        // event thread, so the bold state reflects that later moment.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setHtmlDisplayName(ReactorEditorTopComponent.this.dataObject.isModified() ? "<html><b>" + name + "</b></html>" : name);
            }
        });
    }
	
	
	private void initialize() {
		updateName();
		dataObjectListener = new PropertyChangeListener() {			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if("name".equals(evt.getPropertyName()) || "modified".equals(evt.getPropertyName())) {
					updateName();
				}
			}
		};
        dataObject.addPropertyChangeListener(WeakListeners.propertyChange(dataObjectListener, dataObject));		
		
		setLayout(new BorderLayout());
		rep = new ReactorEditorPanel(dataObject);
		
		JScrollPane scrollPane = new JScrollPane(rep);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		add(scrollPane, BorderLayout.CENTER);
		
        setIcon(ImageUtilities.loadImage("com/im/ijc/reactor/resources/reactor.png"));		
	}
	
    @Override
    public int getPersistenceType() {
        // The window system keeps this component only if it is open when state is saved;
        // writeExternal and readExternal carry its data object.
        return TopComponent.PERSISTENCE_ONLY_OPENED;
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }
    
	@Override
	public boolean canClose() {
		// Looked up before asking the user; only the YES branch uses it.
		SaveCookie saveCookie = dataObject.getLookup().lookup(SaveCookie.class);
		// YES saves; a failed save is reported and keeps the window open. CANCEL, or closing the
		// question, keeps the window open. NO discards edits by reloading the data object and
		// refreshing the panel from the cookie.
		if(dataObject.isModified()) {
			NotifyDescriptor nd = new NotifyDescriptor.Confirmation(NbBundle.getMessage(ReactorEditorTopComponent.class, "ReactorEditorTopComponent.msg.save", dataObject.getName()), NotifyDescriptor.YES_NO_CANCEL_OPTION);
			Object val = DialogDisplayer.getDefault().notify(nd);
			if(val == NotifyDescriptor.YES_OPTION) {
				try {
					saveCookie.save();
				} catch (IOException ex) {
					LOG.log(Level.INFO, null, ex);
					ReactorUtils.showErrorMessage(NbBundle.getMessage(ReactorEditorTopComponent.class, "ReactorDataObject.msg.SaveFailed"));
					return false;
				}
			} else if (val == NotifyDescriptor.CANCEL_OPTION || val == NotifyDescriptor.CLOSED_OPTION) {
				return false;
			}else {
				//Reload from the file/cookie
				dataObject.reload();
				rep.readFromCookie();
			}
		}
		return true;
	}

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("reaction_enumeration");
    }

    @Override
    protected void componentClosed() {
    	super.componentClosed();
    	closed = true;
    }
    
    @Override
    protected void componentActivated() {
    	final ReactorCookie rc = dataObject.getLookup().lookup(ReactorCookie.class);
    	rep.requestFocusInWindow();
		if(closed) {
			// Posted to the default RequestProcessor so the schema provider calls run off the
			// event thread.
			RequestProcessor.getDefault().post(new Runnable() {
				@Override
				public void run() {
					for(ReactorInput ri: rc.getReactorInput()) {
						DFEntityWrapper entity = ri.getEntity();
						// Inputs without an entity have no schema to load and are skipped.
						if(entity != null) {
							SchemaProviderCookie spc = entity.getSchemaWrapper().getSchemaPropviderCookie();
							spc.getSchemaProvider(true);
						}
					}
				}
			});
    	}
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        
        // Read in the same order writeExternal wrote it, after the superclass state, and assigned
        // before initialize because initialize reads it.
        dataObject = (ReactorDataObject) in.readObject();
        initialize();
		// Links the restored component to the data object's ReactorEditorSupport, which the
		// constructor path does not do here.
		dataObject.getLookup().lookup(ReactorEditorSupport.class).setTopComponent(this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        
        out.writeObject(dataObject);
    }

}
