/*
 * Integer result codes for extraction. SZ_OK marks success. Asset-extraction failures use 99901 to
 * 99904 and file-extraction failures use 99950 to 99953, each group headed by a general code.
 */
package com.privotix.unityplugin;

public class Z7ErrorCode 
{
	public static final int SZ_OK = 0;

	public static final int EXTRACT_ASSET_ERROR_CODE = 99901;
	public static final int EXTRACT_ASSET_ERROR_CODE_ASSETMANAGER = 99902;
	public static final int EXTRACT_ASSET_ERROR_CODE_FILE_NAME = 99903;
	public static final int EXTRACT_ASSET_ERROR_CODE_OUTPUTDIR = 99904;

	public static final int EXTRACT_FILE_ERROR_CODE = 99950;
	public static final int EXTRACT_FILE_ERROR_CODE_FILE_PATH = 99951;
	public static final int EXTRACT_FILE_ERROR_CODE_FILE_NOT_EXISTS = 99952;
	public static final int EXTRACT_FILE_ERROR_CODE_OUTPUTDIR = 99953;
}
