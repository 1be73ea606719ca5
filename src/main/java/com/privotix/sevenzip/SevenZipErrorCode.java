/*
 * Integer result codes: SZ_OK is 0, and failures sit above the base 99900, with asset extraction
 * errors at 99901 to 99905 and file extraction errors offset by a further 50, at 99951 to 99954.
 */
package com.privotix.sevenzip;

public class SevenZipErrorCode {
    public static final int SZ_OK = 0;
    public static final int EXTRACT_ERROR_CODE = 99900;
    public static final int EXTRACT_ASSET_ERROR_CODE = EXTRACT_ERROR_CODE + 1;
    public static final int EXTRACT_ASSET_ERROR_CODE_ASSETMANAGER = EXTRACT_ERROR_CODE + 2;
    public static final int EXTRACT_ASSET_ERROR_CODE_FILE_PATH = EXTRACT_ERROR_CODE + 3;
    public static final int EXTRACT_ASSET_ERROR_CODE_OUTPUTDIR = EXTRACT_ERROR_CODE + 4;
    public static final int EXTRACT_ASSET_ERROR_CODE_EXTRACTING = EXTRACT_ERROR_CODE + 5;

    /**
     * Starting the file range 50 above the base leaves 99906 to 99949 unused between the two
     * groups.
     */
    public static final int EXTRACT_FILE_ERROR_CODE = EXTRACT_ERROR_CODE + 50;
    public static final int EXTRACT_FILE_ERROR_CODE_FILE_PATH = EXTRACT_FILE_ERROR_CODE + 1;
    public static final int EXTRACT_FILE_ERROR_CODE_FILE_NOT_EXISTS = EXTRACT_FILE_ERROR_CODE + 2;
    public static final int EXTRACT_FILE_ERROR_CODE_OUTPUTDIR = EXTRACT_FILE_ERROR_CODE + 3;
    public static final int EXTRACT_FILE_ERROR_CODE_EXTRACTING = EXTRACT_FILE_ERROR_CODE + 4;
};
