// Stand-in for the chemistry toolkit's DotfileUtil: files in a dot folder of the user's home.
package chemaxon.common.util;

import java.io.File;

public class DotfileUtil {

    private DotfileUtil() {
    }

    /** The named file in ~/.chemtoolkit (the folder is created when missing). */
    public static File getDotFile(String name) {
        File dir = new File(System.getProperty("user.home"), ".chemtoolkit");
        dir.mkdirs();
        return new File(dir, name);
    }
}
