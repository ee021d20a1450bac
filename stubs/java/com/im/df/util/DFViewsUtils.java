// Stand-in for the host's view factory: records a grid view for a data tree.
package com.im.df.util;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;

public final class DFViewsUtils {

    private DFViewsUtils() {
    }

    public static void createViewForDataTree(DFDataTree tree, Object template, DFEnvironmentRW env) {
        tree.getViews().add("Grid view");
    }
}
