/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * a user in a room. See RTCEngine.
 */
package com.ss.bytertc.engine;

public class UserInfo {
    private final String uid;
    private final String extraInfo;

    private UserInfo(String uid, String extraInfo) {
        this.uid = uid;
        this.extraInfo = extraInfo;
    }

    public static UserInfo create(String uid, String extraInfo) {
        return new UserInfo(uid, extraInfo);
    }

    public String getUid() {
        return uid;
    }
}
