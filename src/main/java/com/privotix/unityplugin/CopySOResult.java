/*
 * Carries a result code plus an optional message; a new instance starts as kInvalid with an empty
 * message until setError records the outcome.
 */
package com.privotix.unityplugin;

public class CopySOResult {

    public CopySOResult() {
        setError(eErrorCode.kInvalid, "");
    }

    public CopySOResult(eErrorCode eCode, String errorMsg) {
        setError(eCode, errorMsg);
    }

    private eErrorCode mErrorCode;

    private String mErrorMsg;

    public void setError(eErrorCode eCode, String errorMsg) {
        mErrorCode = eCode;
        mErrorMsg = errorMsg;
    }

    public eErrorCode getErrorCode(){
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    /**
     * Gives the enum constant name and appends ", message" only when a message is set, e.g.
     * "kError_Logic_Copy, disk full" or just "kOK".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mErrorCode.toString());
        if(mErrorMsg != null && !mErrorMsg.isEmpty()) {
            sb.append(", ");
            sb.append(mErrorMsg);
        }
        return sb.toString();
    }

    /**
     * Ordinals serve as the int form of each code, so inserting or reordering constants shifts
     * every later value; kError_MaxCount has ordinal 20, the number of codes declared before it.
     */
    public enum eErrorCode {
        kInvalid,
        kOK,

        kError,
        kError_WithoutExtracted,
        kError_OverrideInstall,

        kError_Logic_Copy,
        kError_Metadata_Copy,
        kError_Metadata_Delete,

        kError_BinaryPatchMD5Missing,

        kError_BinaryPatchMD5,
        kError_Logic_MD5,
        kError_Logic_XXHash,
        kError_Metadata_MD5,
        kError_Metadata_XXHash,
        kError_Metadata_Invalid,

        kError_Files_Empty,

        kError_File_Copy,

        kError_Logic_Move,
        kError_Metadata_Move,
        kError_File_Move,

        kError_MaxCount;

        /**
         * Maps an ordinal back to its constant, e.g. 1 gives kOK; a negative or out-of-range value
         * such as 99 falls through to kInvalid.
         */
        public static eErrorCode fromInt(int v) {
            try {
                for (eErrorCode code : eErrorCode.values()) {
                    if (code.ordinal() == v) {
                        return code;
                    }
                }
            }
            catch (Throwable e) {
            }
            return eErrorCode.kInvalid;
        }
    }
}
