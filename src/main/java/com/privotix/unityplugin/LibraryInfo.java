/*
 * Holds the data for one library entry: a name, two hash strings, a priority, a split flag, a file
 * size and a verification kind with its time. The constructor sets everything except file size and
 * verification, which stay 0 and Invalid until their setters run.
 */
package com.privotix.unityplugin;

public class LibraryInfo {
    public enum eVerifyType {
        Invalid,
        MD5,
        XXHash,
    }
    private String mName = "", mMD5 = "", mXXHash = "";
    private int mPriority = 0;
    private boolean mIsSplit = false;
    private long mFileSize = 0;
    private eVerifyType mVerifyType = eVerifyType.Invalid;
    private long mVerifyTimeMS = 0;
    public LibraryInfo(String name, String md5, String xxHash, int priority, boolean isSplit)
    {
        setName(name);
        setMD5(md5);
        setXXHash(xxHash);
        setPriority(priority);
        setSplit(isSplit);
    }
    public void setName(String name) {
        mName = name;
    }
    public String getName() {
        // The getters for the name and both hashes return an empty string in place of null, so
        // callers can compare them without null checks.
        return mName == null ? "" : mName;
    }
    public void setMD5(String MD5) {
        // Non-empty hashes are stored upper-cased, so "ab12" becomes "AB12" and matches an
        // upper-case digest. Null and empty values are stored unchanged.
        if (!(MD5 == null || MD5.isEmpty()))
            MD5 = MD5.toUpperCase();
        mMD5 = MD5;
    }
    public String getMD5() {
        return mMD5 == null ? "" : mMD5;
    }
    public void setXXHash(String xxHash) {
        if (!(xxHash == null || xxHash.isEmpty()))
            xxHash = xxHash.toUpperCase();
        mXXHash = xxHash;
    }
    public String getXXHash() {
        return mXXHash == null ? "" : mXXHash;
    }
    public void setPriority(int priority) {
        mPriority = priority;
    }
    public int getPriority() {
        return mPriority;
    }
    public void setSplit(boolean istrue) {
        mIsSplit = istrue;
    }
    public boolean isSplit() { return mIsSplit; }
    public void setFileSize(long sz) {
        mFileSize = sz;
    }
    public long getFileSize() {
        return mFileSize;
    }
    public void setVerifyType(eVerifyType v, long timeMS) {
        // The kind and its time are written together, so the stored time always belongs to the
        // stored kind.
        mVerifyType = v;
        mVerifyTimeMS = timeMS;
    }
    public eVerifyType getVerifyType() {
        return mVerifyType;
    }
    public long getVerifyTimeMS() {
        return mVerifyTimeMS;
    }
}
