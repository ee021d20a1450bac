/*
 * Replaces the NetBeans dialog service in tests so that no window ever opens. Every notification
 * and dialog is recorded in SHOWN and answered at once by the static answer function. A test sets
 * answer, often by using the button or ok helpers, runs the code under test, and then reads the
 * recorded descriptors or their message text. Both fields are static, so reset brings back the
 * defaults between tests.
 */
package com.im.ijc.reactor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * The tests' DialogDisplayer: records what is shown, and each dialog answers, as the test says,
 * when it is shown, pressing its option as a person would (the button listener hears it).
 */
public class TestDialogs extends DialogDisplayer {

    /**
     * A copy-on-write list, so a test can iterate it while the code under test adds descriptors,
     * even from another thread, without ConcurrentModificationException.
     */
    public static final List<NotifyDescriptor> SHOWN = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a function set by the test is seen by whichever thread shows the next dialog;
     * the default closes every dialog.
     */
    public static volatile Function<NotifyDescriptor, Object> answer = d -> NotifyDescriptor.CLOSED_OPTION;

    public static void reset() {
        SHOWN.clear();
        answer = d -> NotifyDescriptor.CLOSED_OPTION;
    }

    @Override
    public Object notify(NotifyDescriptor d) {
        SHOWN.add(d);
        Object value = answer.apply(d);
        // Setting the value on the descriptor lets code that calls getValue after showing see the
        // same answer as the return value.
        d.setValue(value);
        return value;
    }

    @Override
    public Dialog createDialog(final DialogDescriptor d) {
        // The dialog never appears: setVisible(true) answers synchronously, and hiding does
        // nothing.
        return new JDialog() {
            @Override
            public void setVisible(boolean visible) {
                if (visible) {
                    Object value = TestDialogs.this.notify(d);
                    ActionListener listener = d.getButtonListener();
                    if (listener != null) {
                        // The chosen option becomes the event source, so a listener that compares
                        // the source with its buttons acts as if that button had been pressed.
                        listener.actionPerformed(new ActionEvent(value, ActionEvent.ACTION_PERFORMED, ""));
                    }
                }
            }
        };
    }

    /** The text of the last message shown, or null. */
    public static String lastText() {
        return SHOWN.isEmpty() ? null : text(SHOWN.get(SHOWN.size() - 1));
    }

    public static String text(NotifyDescriptor d) {
        Object m = d.getMessage();
        // A JLabel message gives its text; any other message gives its string form, and a null
        // message gives the text null.
        return m instanceof JLabel ? ((JLabel) m).getText() : String.valueOf(m);
    }

    /** The enabled button option with this text, as a person could press it, else CLOSED_OPTION. */
    public static Object button(NotifyDescriptor d, String text) {
        for (Object o : d.getOptions()) {
            // The first option with matching text decides the result; a disabled one yields
            // CLOSED_OPTION, because a person could not press it.
            if (o instanceof AbstractButton && ((AbstractButton) o).getText().equals(text)) {
                return ((AbstractButton) o).isEnabled() ? o : NotifyDescriptor.CLOSED_OPTION;
            }
        }
        return NotifyDescriptor.CLOSED_OPTION;
    }

    /** OK when the dialog lets it be pressed, else CLOSED_OPTION. */
    public static Object ok(NotifyDescriptor d) {
        return d.isValid() ? NotifyDescriptor.OK_OPTION : NotifyDescriptor.CLOSED_OPTION;
    }

    /** Every component of that type inside the container, in order. */
    public static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first: a match is added before the components inside it, and a matching container
        // is searched as well.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
