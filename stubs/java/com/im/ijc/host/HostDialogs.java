// Stand-in for the host program's dialogs: a plain modal Swing dialog for each descriptor, with
// its options as buttons (OK is enabled while the descriptor is valid); a pressed option becomes
// the descriptor's value and is passed to its button listener.
package com.im.ijc.host;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = DialogDisplayer.class, position = 1000)
public class HostDialogs extends DialogDisplayer {

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        show(descriptor, true);
        return descriptor.getValue();
    }

    @Override
    public void notifyLater(NotifyDescriptor descriptor) {
        SwingUtilities.invokeLater(() -> notify(descriptor));
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        return show(descriptor, false);
    }

    /**
     * Every pressed option closes the dialog here, while NetBeans keeps a DialogDescriptor's
     * dialog open for an option left out of its closing options. The descriptor's additional
     * options and its message type are also ignored, so no extra buttons and no message icon
     * appear.
     */
    private static JDialog show(final NotifyDescriptor d, boolean now) {
        final JDialog dialog = new JDialog((Dialog) null, d.getTitle(), !(d instanceof DialogDescriptor) || ((DialogDescriptor) d).isModal());
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        Object message = d.getMessage();
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(message instanceof Component ? (Component) message : new JLabel(String.valueOf(message)), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (final Object option : options(d)) {
            final JButton button = option instanceof JButton ? (JButton) option : new JButton(label(option));
            if (option == NotifyDescriptor.OK_OPTION) {
                button.setEnabled(d.isValid());
                d.addPropertyChangeListener(e -> button.setEnabled(d.isValid()));
            }
            button.addActionListener(e -> {
                d.setValue(option);
                if (d instanceof DialogDescriptor && ((DialogDescriptor) d).getButtonListener() != null) {
                    ((DialogDescriptor) d).getButtonListener().actionPerformed(new ActionEvent(option, ActionEvent.ACTION_PERFORMED, ""));
                }
                dialog.dispose();
            });
            buttons.add(button);
        }
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                d.setValue(NotifyDescriptor.CLOSED_OPTION);
            }
        });
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        if (now) {
            dialog.setVisible(true);
        }
        return dialog;
    }

    private static Iterable<Object> options(NotifyDescriptor d) {
        if (d.getOptions() != null) {
            return Arrays.asList(d.getOptions());
        }
        switch (d.getOptionType()) {
            case NotifyDescriptor.YES_NO_OPTION:
                return Arrays.asList(NotifyDescriptor.YES_OPTION, NotifyDescriptor.NO_OPTION);
            case NotifyDescriptor.YES_NO_CANCEL_OPTION:
                return Arrays.asList(NotifyDescriptor.YES_OPTION, NotifyDescriptor.NO_OPTION, NotifyDescriptor.CANCEL_OPTION);
            case NotifyDescriptor.OK_CANCEL_OPTION:
                return Arrays.asList(NotifyDescriptor.OK_OPTION, NotifyDescriptor.CANCEL_OPTION);
            default:
                return Arrays.asList(NotifyDescriptor.OK_OPTION);
        }
    }

    private static String label(Object option) {
        if (option == NotifyDescriptor.OK_OPTION) {
            return "OK";
        } else if (option == NotifyDescriptor.CANCEL_OPTION) {
            return "Cancel";
        } else if (option == NotifyDescriptor.YES_OPTION) {
            return "Yes";
        } else if (option == NotifyDescriptor.NO_OPTION) {
            return "No";
        }
        return option == NotifyDescriptor.CLOSED_OPTION ? "Close" : String.valueOf(option);
    }
}
