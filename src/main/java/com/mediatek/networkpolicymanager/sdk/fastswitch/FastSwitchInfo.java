/*
 * Holds one set of fast-switch parameters and sends it across process boundaries as a Parcelable.
 * The short constructors fill the fields they don't take with -1 or null and delegate to the full
 * constructor. writeToParcel and readFromParcel use one fixed field order, and the Parcel
 * constructor and CREATOR rely on it to rebuild an instance. Two static immutable tables map
 * textual parameter keys to numeric ids and convert one id string into another.
 */
package com.mediatek.networkpolicymanager.sdk.fastswitch;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class FastSwitchInfo implements Parcelable {

    /**
     * The group id of current fastswitch param.
     */
    public int groupId;

    /**
     * The net type of current fastswitch param.
     */
    public int netType;

    /**
     * The fastswitch L2 RTT threshold.
     */
    public int l2RttThr;

    /**
     * The fastswitch L2 RTT IE threshold.
     */
    public int l2RttIeThr;

    /**
     * The fastswitch L4 RTT threshold.
     */
    public int l4RttThr;

    /**
     * The fastswitch RSSI threshold.
     */
    public int rssiThr;

    /**
     * The fastswitch RSSI LWE threshold.
     */
    public int rssiLweThr;

    /**
     * The re-confirm threshold.
     */
    public int reconfirmThr;

    /**
     * The fastswitch debug flag.
     */
    public int debugFlag;

    /**
     * The action text.
     */
    public String actionText;

    /**
     * The extra text.
     */
    public String extraText;

    /**
     * The retry count.
     */
    public int retryCount;

    /**
     * The retry timeout.
     */
    public int timeoutMs;

    public Bundle extras;

    /**
     * Parameter key to parameter id.
     */
    public static final Map<String, Integer> paramIdMap = Map.ofEntries(
            Map.entry("parmactext", 0),
            Map.entry("parml2rttthr", 1),
            Map.entry("parml2rttiethr", 4),
            Map.entry("parml4rttthr", 7),
            Map.entry("parmrssithr", 10),
            Map.entry("parmrssilweithr", 13),
            Map.entry("parmreconfirmthr", 16),
            Map.entry("parmdebug", 501));

    /**
     * Both keys and values are decimal strings, so lookups need a String key: get("2") returns
     * "1", while get(2) returns null because an Integer key never matches. Ids that are absent,
     * such as "1", also return null.
     */
    public static final Map<String, String> legacyParamIdMap = Map.ofEntries(
            Map.entry(String.valueOf(2), String.valueOf(1)),
            Map.entry(String.valueOf(3), String.valueOf(2)),
            Map.entry(String.valueOf(5), String.valueOf(3)),
            Map.entry(String.valueOf(6), String.valueOf(4)),
            Map.entry(String.valueOf(8), String.valueOf(5)),
            Map.entry(String.valueOf(9), String.valueOf(6)),
            Map.entry(String.valueOf(11), String.valueOf(7)),
            Map.entry(String.valueOf(12), String.valueOf(8)),
            Map.entry(String.valueOf(14), String.valueOf(9)),
            Map.entry(String.valueOf(15), String.valueOf(10)),
            Map.entry(String.valueOf(17), String.valueOf(11)),
            Map.entry(String.valueOf(18), String.valueOf(12)),
            Map.entry(String.valueOf(502), String.valueOf(501)),
            Map.entry(String.valueOf(503), String.valueOf(502)));

    /**
     * All six threshold fields are set to -1 here, and only the text, debug and retry settings
     * come from the caller.
     */
    public FastSwitchInfo(int groupId, int netType, String actionText, String extraText,
            int debugFlag, int retryCount, int timeoutMs, Bundle extras) {
        this(groupId, netType, -1, -1, -1, -1, -1, extras, -1,
                actionText, extraText, debugFlag, retryCount, timeoutMs);
    }

    /**
     * Every threshold, both texts, the debug flag, the retry count and the timeout are left unset,
     * as -1 or null.
     */
    public FastSwitchInfo(int groupId, int netType, Bundle extras) {
        this(groupId, netType, -1, -1, -1, -1, -1, extras, -1, null, null, -1, -1, -1);
    }

    /**
     * Uses the given threshold for every threshold field.
     */
    public FastSwitchInfo(int groupId, int netType, int rssiThr, Bundle extras) {
        // For example, rssiThr 50 sets l2RttThr, l2RttIeThr, l4RttThr, rssiThr, rssiLweThr and
        // reconfirmThr all to 50, while debugFlag, retryCount and timeoutMs stay -1.
        this(groupId, netType, rssiThr, rssiThr, rssiThr,
                rssiThr, rssiThr, extras, rssiThr, null, null, -1, -1, -1);
    }

    /**
     * Construction function for FastSwitchInfo.
     */
    public FastSwitchInfo(int groupId, int netType,
            int l2RttThr, int l2RttIeThr,
            int l4RttThr, int rssiThr,
            int rssiLweThr, Bundle extras,
            int reconfirmThr, String actionText,
            String extraText, int debugFlag,
            int retryCount, int timeoutMs) {
        // The parameter list puts extras between rssiLweThr and reconfirmThr, which mirrors the
        // parcel layout; many int parameters sit next to each other, so swapped arguments still
        // compile.
        this.groupId = groupId;
        this.netType = netType;
        this.l2RttThr = l2RttThr;
        this.l2RttIeThr = l2RttIeThr;
        this.l4RttThr = l4RttThr;
        this.rssiThr = rssiThr;
        this.rssiLweThr = rssiLweThr;
        this.extras = extras;
        this.reconfirmThr = reconfirmThr;
        this.actionText = actionText;
        this.extraText = extraText;
        this.debugFlag = debugFlag;
        this.retryCount = retryCount;
        this.timeoutMs = timeoutMs;
    }

    public FastSwitchInfo(Parcel source) {
        // These defaults are set first, and readFromParcel then overwrites every one of the
        // fourteen fields.
        this.groupId = -1;
        this.netType = -1;
        this.l2RttThr = -1;
        this.l2RttIeThr = -1;
        this.l4RttThr = -1;
        this.rssiThr = -1;
        this.rssiLweThr = -1;
        this.extras = null;
        this.reconfirmThr = -1;
        this.actionText = null;
        this.extraText = null;
        this.debugFlag = -1;
        this.retryCount = -1;
        this.timeoutMs = -1;
        readFromParcel(source);
    }

    /**
     * Reads in exactly the order writeToParcel writes, so any change to one method must be
     * mirrored in the other. The method is final, so the constructor's call to it can't reach an
     * override. readBundle returns null when a null bundle was written.
     */
    public final void readFromParcel(Parcel source) {
        this.groupId = source.readInt();
        this.netType = source.readInt();
        this.l2RttThr = source.readInt();
        this.l2RttIeThr = source.readInt();
        this.l4RttThr = source.readInt();
        this.rssiThr = source.readInt();
        this.rssiLweThr = source.readInt();
        this.extras = source.readBundle();
        this.reconfirmThr = source.readInt();
        this.actionText = source.readString();
        this.extraText = source.readString();
        this.debugFlag = source.readInt();
        this.retryCount = source.readInt();
        this.timeoutMs = source.readInt();
    }

    /**
     * Prints the values by position, in parcel order and without field names, so adding a field
     * shifts how the output is read.
     */
    public String toString() {
        return "FastSwitchInfo" + "("
                + groupId + "," + netType + "," + l2RttThr + ","
                + l2RttIeThr + "," + l4RttThr + ","
                + rssiThr + "," + rssiLweThr + ","
                + extras + ","
                + reconfirmThr + "," + actionText + ","
                + extraText + "," + debugFlag + ","
                + retryCount + "," + timeoutMs + ")";
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field carries a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order is the wire layout that readFromParcel expects: thirteen ints and strings,
        // with the bundle in eighth place.
        parcel.writeInt(groupId);
        parcel.writeInt(netType);
        parcel.writeInt(l2RttThr);
        parcel.writeInt(l2RttIeThr);
        parcel.writeInt(l4RttThr);
        parcel.writeInt(rssiThr);
        parcel.writeInt(rssiLweThr);
        parcel.writeBundle(extras);
        parcel.writeInt(reconfirmThr);
        parcel.writeString(actionText);
        parcel.writeString(extraText);
        parcel.writeInt(debugFlag);
        parcel.writeInt(retryCount);
        parcel.writeInt(timeoutMs);
    }

    /**
     * Rebuilds an instance through the Parcel constructor; IFastSwitchListener.Stub uses it to
     * decode incoming notifications.
     */
    public static final Parcelable.Creator<FastSwitchInfo> CREATOR
            = new Parcelable.Creator<FastSwitchInfo>() {
        @Override
        public FastSwitchInfo createFromParcel(Parcel source) {
            return new FastSwitchInfo(source);
        }

        @Override
        public FastSwitchInfo[] newArray(int size) {
            return new FastSwitchInfo[size];
        }
    };
}
