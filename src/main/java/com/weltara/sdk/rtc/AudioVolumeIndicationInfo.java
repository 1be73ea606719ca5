/*
 * Holds one user's name and volume as a pair, so GameRTC can queue volume reports and later split
 * them into parallel arrays.
 */
package com.weltara.sdk.rtc;

class AudioVolumeIndicationInfo {
    public String _userName;
    public int _volume;

    public AudioVolumeIndicationInfo(String userName, int volume) {
        this._userName = userName;
        this._volume = volume;
    }

    public String GetUserName () {
        return this._userName;
    }

    public int GetVolume() {
        return this._volume;
    }
}
