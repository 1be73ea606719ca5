/*
 * The states the Wi-Fi P2P services report through OnStateChangeListener.onStateChange, as the
 * int of getValue.
 */
package com.privotix.wifip2p;

public enum P2PTransferStatus {
    StartServerSuccess(0),
    StartServerFailed(1),
    StartClientFailed(2),
    TransferSuccess(3),
    TransferError(4),
    DownloadError(5),
    NoSpace(6);

    private final int value;

    P2PTransferStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
