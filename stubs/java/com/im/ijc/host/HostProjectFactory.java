// Stand-in for the host program's project type: a folder that holds a file named project.host.
package com.im.ijc.host;

import java.io.IOException;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ProjectFactory;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.FileObject;
import org.openide.util.Lookup;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = ProjectFactory.class)
public class HostProjectFactory implements ProjectFactory {

    public static final String MARKER = "project.host";

    @Override
    public boolean isProject(FileObject dir) {
        return dir.getFileObject(MARKER) != null;
    }

    @Override
    public Project loadProject(FileObject dir, ProjectState state) throws IOException {
        return isProject(dir) ? new HostProject(dir) : null;
    }

    @Override
    public void saveProject(Project project) {
    }

    private static final class HostProject implements Project {

        private final FileObject dir;

        HostProject(FileObject dir) {
            this.dir = dir;
        }

        @Override
        public FileObject getProjectDirectory() {
            return dir;
        }

        @Override
        public Lookup getLookup() {
            return Lookup.EMPTY;
        }
    }
}
