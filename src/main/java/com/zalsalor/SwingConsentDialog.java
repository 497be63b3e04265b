package com.zalsalor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The guest's dialog that asks whether a host may take control; its buttons answer the session
 * with a ConsentResponseMessage. It is built and closed on the Swing thread.
 */
public class SwingConsentDialog implements ConsentDialog {
    private JDialog dialog;

    /**
     * The function that Client.refreshConsentDialogs calls for each host waiting for consent.
     */
    public static Delegates.Function<Tuple.TupleTriad<UUID, String, Runnable>, ConsentDialog> creator(final Services.MessagePreparerListener messagePreparerListener) {
        return host -> new SwingConsentDialog(host.getItem1(), host.getItem2(), messagePreparerListener);
    }

    public SwingConsentDialog(final UUID connectionID, final String hostName, final Services.MessagePreparerListener messagePreparerListener) {
        SwingUtilities.invokeLater(() -> {
            dialog = new JDialog((java.awt.Frame) null, "Consent", false);
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            JPanel buttons = new JPanel(new FlowLayout());
            buttons.add(answerButton(Constants.ConsentHostConsentButtonText, connectionID, true, messagePreparerListener));
            buttons.add(answerButton(Constants.ConsentHostRefuseButtonText, connectionID, false, messagePreparerListener));
            JLabel label = new JLabel(hostName + " asks to control this computer.");
            label.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            dialog.add(label, BorderLayout.CENTER);
            dialog.add(buttons, BorderLayout.SOUTH);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        });
    }

    private JButton answerButton(String text, final UUID connectionID, final boolean consent, final Services.MessagePreparerListener messagePreparerListener) {
        JButton button = new JButton(text);
        button.addActionListener(e -> {
            messagePreparerListener.messageReady(new Messages.ConsentResponseMessage(connectionID, consent));
            dialog.dispose();
        });
        return button;
    }

    public void dismiss() {
        SwingUtilities.invokeLater(() -> dialog.dispose());
    }
}
