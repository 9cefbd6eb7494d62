package net.sysaza.websockets;

/**
 * The kinds of message the server pushes to web socket clients; the name is sent as the message's
 * PayloadType so that clients can route it.
 */
public enum WebSocketMessagePayloadType {
    /**
     * Names are sent to clients as is, so renaming or removing a constant breaks their routing.
     */
    AsyncSave,
    ReportAsync,
    ReportPrinterAdjustment,
    NotificationsV2Counts,
    UserLockout
}
