/*
 * Static helpers for the reactor module. They show plain and titled message dialogs, locate a
 * schema's SchemaProviderCookie relative to the project that owns a reaction file, resolve the
 * entity behind an entity or list, and look up an existing output data tree by name.
 */
package com.im.ijc.reactor;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;

public class ReactorUtils {
	
	private static final Logger LOG = Logger.getLogger(ReactorUtils.class.getName());

	public static void showErrorMessage(String message) {
		DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(message));
	}
	
	public static void showMessageDialog(String message, String title) {
		DialogDescriptor dd = new DialogDescriptor(message, title);
		// Replaces the default options so the dialog offers only an OK button.
		dd.setOptions(new Object[] {DialogDescriptor.OK_OPTION}); 
		DialogDisplayer.getDefault().createDialog(dd).setVisible(true);			
	}
	
	public static SchemaProviderCookie getSchemaProviderCookie(String schemaPath, FileObject reactionFileObject) {
		Project project = FileOwnerQuery.getOwner(reactionFileObject);
		// schemaPath is resolved against the directory of the project owning the reaction file,
		// not against the file's own folder.
		FileObject schemaFileObject = project.getProjectDirectory().getFileObject(schemaPath);
		
		if(schemaFileObject != null) {
			try {
				DataObject dataObject = DataObject.find(schemaFileObject);
				return dataObject.getLookup().lookup(SchemaProviderCookie.class);
			} catch (DataObjectNotFoundException ex) {
				// A lookup failure is logged and falls through to return null, the same result as
				// a missing schema file.
				LOG.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
		
		return null;
		
	}
	
	public static DFEntity getEntityFromInput(DFItem item) {
		if(item instanceof DFEntity) {
			return (DFEntity) item;
		}else if(item instanceof DFList) {
			// A list resolves to its entity; any other item, including null, gives null.
			return ((DFList) item).getEntity();
		}
		return null;
	}
	
	public static DFDataTree getExistingDataTree(ReactorCookie rc) {
		
		DFSchema outputSchema = rc.getReactorOutputSchema();
		// Without an output schema there is nothing to search, so null is returned.
		if(outputSchema != null) {
			// Matches the data tree by the configured output name and returns whatever
			// findItemByName gives for that name.
			return outputSchema.getDataTrees().findItemByName(rc.getReactorOutputName());
		}
		return null;
		
	}
	
}
