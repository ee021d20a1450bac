// Stand-in for the host program: opens the project folder given as its argument and shows its
// nodes in an explorer window whose context menus carry each node's registered actions.
package com.im.ijc.host;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.ActionMap;
import javax.swing.SwingUtilities;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.LifecycleManager;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.windows.TopComponent;

public final class HostMain {

    private HostMain() {
    }

    public static void main(String[] args) throws IOException {
        File dir = FileUtil.normalizeFile(new File(args.length > 0 ? args[0] : "stubs/sample"));
        FileObject folder = FileUtil.toFileObject(dir);
        Project project = folder == null ? null : ProjectManager.getDefault().findProject(folder);
        if (project == null) {
            System.err.println("Not a project folder (it needs a file named " + HostProjectFactory.MARKER + "): " + dir);
            System.exit(2);
        }
        OpenProjects.getDefault().open(new Project[]{project}, false);
        SwingUtilities.invokeLater(() -> new ExplorerWindow(DataFolder.findFolder(folder)).open());
    }

    private static final class ExplorerWindow extends TopComponent implements ExplorerManager.Provider {

        private final ExplorerManager manager = new ExplorerManager();

        ExplorerWindow(DataFolder folder) {
            setLayout(new BorderLayout());
            add(new BeanTreeView(), BorderLayout.CENTER);
            manager.setRootContext(folder.getNodeDelegate());
            ActionMap map = getActionMap();
            map.put("delete", ExplorerUtils.actionDelete(manager, true));
            associateLookup(ExplorerUtils.createLookup(manager, map));
            setDisplayName("Project " + folder.getName());
        }

        @Override
        public ExplorerManager getExplorerManager() {
            return manager;
        }

        @Override
        public int getPersistenceType() {
            return PERSISTENCE_NEVER;
        }

        @Override
        protected void componentClosed() {
            LifecycleManager.getDefault().exit();
        }
    }
}
