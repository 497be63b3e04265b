package com.zalsalor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
 * with a ConsentResponseMessage and then have the client dismiss it. It is built and closed on the
 * Swing thread.
 */
public class SwingConsentDialog implements ConsentDialog {
    private JDialog dialog;

    /**
     * The function that Client.refreshConsentDialogs calls for each host waiting for consent.
     */
    public static Delegates.Function<Tuple.TupleTriad<UUID, String, Runnable>, ConsentDialog> creator(final Services.MessagePreparerListener messagePreparerListener) {
        return new Delegates.Function<Tuple.TupleTriad<UUID, String, Runnable>, ConsentDialog>() {
            public ConsentDialog apply(Tuple.TupleTriad<UUID, String, Runnable> host) {
                return new SwingConsentDialog(host.getItem1(), host.getItem2(), host.getItem3(), messagePreparerListener);
            }
        };
    }

    public SwingConsentDialog(final UUID connectionID, final String hostName, final Runnable dismissProc, final Services.MessagePreparerListener messagePreparerListener) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog = new JDialog((java.awt.Frame) null, "Consent", false);
                dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                JPanel buttons = new JPanel(new FlowLayout());
                buttons.add(answerButton(Constants.ConsentHostConsentButtonText, connectionID, true, dismissProc, messagePreparerListener));
                buttons.add(answerButton(Constants.ConsentHostRefuseButtonText, connectionID, false, dismissProc, messagePreparerListener));
                JLabel label = new JLabel(hostName + " asks to control this computer.");
                label.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
                dialog.add(label, BorderLayout.CENTER);
                dialog.add(buttons, BorderLayout.SOUTH);
                dialog.pack();
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
            }
        });
    }

    private JButton answerButton(String text, final UUID connectionID, final boolean consent, final Runnable dismissProc, final Services.MessagePreparerListener messagePreparerListener) {
        JButton button = new JButton(text);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                messagePreparerListener.messageReady(new Messages.ConsentResponseMessage(connectionID, consent));
                dismissProc.run();
            }
        });
        return button;
    }

    public void dismiss() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.dispose();
            }
        });
    }
}
