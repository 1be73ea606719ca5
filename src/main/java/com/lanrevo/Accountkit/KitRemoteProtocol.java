/*
 * Defines the message codes and the session envelope shared by the client and the remote service.
 * envelope stamps a bundle with the version, session id and generation, and matches accepts a
 * bundle only when all three equal the expected values.
 */
package com.lanrevo.Accountkit;

import android.os.Bundle;

final class KitRemoteProtocol
{
    static final int VERSION = 1;
    static final int OPEN = 1;
    static final int PACKAGE = 2;
    static final int JS_EVENT = 3;
    static final int ERROR = 4;
    static final int UI_ACTION = 5;
    static final int UI_RESULT = 6;
    static final int CLOSE = 7;
    static final int CLOSE_ACK = 8;

    static Bundle envelope(String sessionId, long generation)
    {
        Bundle data = new Bundle();
        data.putInt("version", VERSION);
        data.putString("sessionId", sessionId);
        data.putLong("generation", generation);
        return data;
    }

    static boolean matches(Bundle data, String sessionId, long generation)
    {
        // A missing version or generation reads as 0, so a bundle without an envelope never
        // matches.
        return data != null && data.getInt("version") == VERSION
                && sessionId != null && sessionId.equals(data.getString("sessionId"))
                && generation == data.getLong("generation");
    }

    private KitRemoteProtocol()
    {
    }
}
