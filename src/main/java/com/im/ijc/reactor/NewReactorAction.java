/*
 * Adds a folder-context action that creates a new reactor XML file from a bundled template inside
 * a project and then opens it. The project comes from the first selected node: the owner of its
 * data object's file, or of the data object behind the schema of its DFItemCookie item, with the
 * first open project as fallback. NewReactorPanel supplies the file name. The file is written
 * inside an atomic filesystem action, and opening it is posted to the Swing event thread
 * afterwards.
 */
package com.im.ijc.reactor;

import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DFItemCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;

@ActionID(category = "File", id = "com.im.ijc.reactor.NewReactorAction")
@ActionRegistration(displayName = "#CTL_NewReactorAction", lazy = false)
@ActionReference(path = "Loaders/folder/any/Actions", position = 100)
public final class NewReactorAction extends NodeAction {

    private static final Logger LOG = Logger.getLogger(NewReactorAction.class.getName());

    /**
     * The name dialog is shown before the atomic action; a cancelled dialog gives null, and the
     * null check below then writes nothing.
     */
    protected void performAction(Node[] activatedNodeArray) {
        final Project project = getProject(activatedNodeArray);
        final String newFileName = NewReactorPanel.getNewFileName(project, "reactor");
        try {
            project.getProjectDirectory().getFileSystem().runAtomicAction(new FileSystem.AtomicAction() {
                @Override
                public void run() throws IOException {
                    if (newFileName != null) {
                        final FileObject file = FileUtil.createData(project.getProjectDirectory(), newFileName + ".xml");
                        // The relative resource name resolves against the package of this
                        // anonymous class, com.im.ijc.reactor.
                        InputStream templateIs = getClass().getResourceAsStream("ReactorTemplate.xml");
                        OutputStream os = file.getOutputStream();
                        try {
                            FileUtil.copy(templateIs, os);
                        } finally {
                            templateIs.close();
                            os.close();
                        }
                        // invokeLater defers opening to the event thread, after the atomic action
                        // has finished writing.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    DataObject dobj = DataObject.find(file);
                                    final OpenCookie cookie = dobj.getCookie(OpenCookie.class);
                                    // A file without an OpenCookie is created but not opened.
                                    if (cookie != null) {
                                        cookie.open();
                                    }
                                } catch (DataObjectNotFoundException ex) {
                                    LOG.log(Level.WARNING, "Cannot find data object " + file.getPath(), ex);
                                }
                            }
                        });
                    }
                }
            });
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Cannot perform action", ex);
        }
    }

    /**
     * True whenever getProject finds a project, which includes the fallback to the first open
     * project.
     */
    protected boolean enable(Node[] activatedNodes) {
        Project project = getProject(activatedNodes);
        return project != null;
    }

    /**
     * Only the first node is examined. When a data object is found, its owner is returned as is,
     * even null, without trying the open-projects fallback.
     */
    private Project getProject(Node[] activatedNodes) {
        if (activatedNodes.length > 0) {
            Node node = activatedNodes[0];
            DataObject dobj = node.getLookup().lookup(DataObject.class);
            if (dobj != null) {
                FileObject primaryFile = dobj.getPrimaryFile();
                return FileOwnerQuery.getOwner(primaryFile);
            } else {
                DFItemCookie cookie = node.getLookup().lookup(DFItemCookie.class);
                if (cookie != null) {
                    DFItem item = cookie.getItem();
                    DFSchema schema = DFSchemas.find(item);
                    SchemaProviderCookie providerCookie = DIFUtilities.findCapability(
                            schema, SchemaProviderCookie.class);
                    dobj = providerCookie.getDataObject();
                    if (dobj != null) {
                        FileObject primaryFile = dobj.getPrimaryFile();
                        return FileOwnerQuery.getOwner(primaryFile);
                    }
                }
            }
        }

        // Reached with no nodes, with a node that has neither a data object nor a DFItemCookie, or
        // when the schema gives no data object.
        OpenProjects openProjects = OpenProjects.getDefault();
        Project[] projects = openProjects.getOpenProjects();
        if (projects.length > 0) {
            return projects[0];
        }
        return null;
    }

    public String getName() {
        return NbBundle.getMessage(NewReactorAction.class, "CTL_NewReactorAction");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
}
