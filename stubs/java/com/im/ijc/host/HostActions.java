// Stand-in for the host program's registration of the platform's Open and Delete actions, which
// the reactor file's node refers to.
package com.im.ijc.host;

import javax.swing.Action;

import org.openide.actions.DeleteAction;
import org.openide.actions.OpenAction;
import org.openide.awt.ActionID;
import org.openide.awt.ActionRegistration;
import org.openide.util.actions.SystemAction;

public final class HostActions {

    private HostActions() {
    }

    @ActionID(category = "System", id = "org.openide.actions.OpenAction")
    @ActionRegistration(displayName = "Open", lazy = false)
    public static Action open() {
        return SystemAction.get(OpenAction.class);
    }

    @ActionID(category = "Edit", id = "org.openide.actions.DeleteAction")
    @ActionRegistration(displayName = "Delete", lazy = false)
    public static Action delete() {
        return SystemAction.get(DeleteAction.class);
    }
}
