/*
 * Keeps one consent dialog open for each session connection that needs consent, keyed by
 * connection ID. refreshConsentDialogs reads the current connections from the message map and
 * closes dialogs whose connection no longer needs consent. It then opens dialogs for newly flagged
 * connections through the caller's factory. The no-dialogs callback runs when nothing needs
 * consent or when the last dialog is dismissed.
 */
package com.zalsalor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class Client {

  protected Map<Class<?>, Object> messageMap = new HashMap<Class<?>, Object>();

  /**
   * Null until the first connection needing consent appears, so the dismissal pass is skipped
   * before then.
   */
  private Map<UUID, ConsentDialog> consentDialogs;

  public void refreshConsentDialogs(final Delegates.Function<Tuple.TupleTriad<UUID, String, Runnable>, ConsentDialog> createAndShowConsentDialogFunc, final Runnable onNoConsentDialogsOpenProc) {
    Map<UUID, Messages.SessionConnectionInfo> hostConnectionsNeedingConsent = new HashMap<UUID, Messages.SessionConnectionInfo>();

    Messages.SessionConnectionInfo[] connections;
    // Peers on protocol 17 or later store SessionInfoMessage in the map, and older peers store
    // SessionInfoMessageOld5. The two types are unrelated, so each branch reads its connections.
    if (OSToolkit.getInstance().getProtocolVersion() >= 17)
      connections = Extensions.getFromMessageMapOrDefaultMessage(messageMap, Messages.SessionInfoMessage.class).connections;
    else
      connections = Extensions.getFromMessageMapOrDefaultMessage(messageMap, Messages.SessionInfoMessageOld5.class).connections;

    for (Messages.SessionConnectionInfo connection : connections) {
      if (connection.attributes.contains(Messages.SessionConnectionInfoAttribute.NEEDS_CONSENT))
        hostConnectionsNeedingConsent.put(connection.connectionID, connection);
    }

    if (consentDialogs != null) {
      // Iterates over a copy because dismissConsentDialog removes entries, and changing a HashMap
      // while iterating its key set would throw.
      for (final UUID connectionID : Extensions.copyToList(consentDialogs.keySet())) {
        if (! hostConnectionsNeedingConsent.containsKey(connectionID))
          dismissConsentDialog(connectionID, onNoConsentDialogsOpenProc);
      }
    }

    // Runs the callback even when no dialog was ever opened.
    if (hostConnectionsNeedingConsent.size() == 0) {
      if (onNoConsentDialogsOpenProc != null)
        onNoConsentDialogsOpenProc.run();
    } else {
      if (consentDialogs == null)
        consentDialogs = new HashMap<UUID, ConsentDialog>();

      for (Map.Entry<UUID, Messages.SessionConnectionInfo> entry : hostConnectionsNeedingConsent.entrySet()) {
        if (! consentDialogs.containsKey(entry.getKey())) {
          final UUID connectionID = entry.getValue().connectionID;
          consentDialogs.put(connectionID,
            createAndShowConsentDialogFunc.apply(
              Tuple.create(connectionID, entry.getValue().participantName, new Runnable() {
                public void run() {
                  dismissConsentDialog(connectionID, onNoConsentDialogsOpenProc);
                }
              })));
        }
      }
    }
  }

  private void dismissConsentDialog(UUID connectionID, Runnable onNoConsentDialogsOpenProc) {
    // Removes the entry before the emptiness check, so closing the last dialog triggers the
    // callback.
    consentDialogs.remove(connectionID).dismiss();
    if (consentDialogs.isEmpty() && onNoConsentDialogsOpenProc != null)
      onNoConsentDialogsOpenProc.run();
  }

  /**
   * Returns true on the first Host connection; an empty array gives false.
   */
  protected boolean hasHostConnection(Messages.SessionConnectionInfo[] connections) {
    for (Messages.SessionConnectionInfo connection : connections) {
      if (connection.processType == ProcessType.Host)
        return true;
    }
    return false;
  }
}
