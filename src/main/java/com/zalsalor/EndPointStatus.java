/*
 * States an endpoint can report: stopped, connecting, negotiating, sleeping, waiting, connected,
 * refused, inaccessible or in error.
 */
package com.zalsalor;

public enum EndPointStatus {
    Stopped,
    Connecting,
    Negotiating,
    SleepingForRetry,
    SleepingForFreeSlot,
    SleepingForFreeLicense,
    Connected,
    WaitingForGuest,
    WaitingForHost,
    RefusedConsent,
    WaitingForConsent,
    WaitingForCapture,
    SessionInaccessible,
    EncounteredError
}
