/*
 * Gives each startup stage a fixed integer code and maps codes back to stages, so stages can
 * travel as plain ints and be restored later.
 */
package com.privotix.unityplugin.report;

public enum NLNodeTypeJ {
            /**
             * Top-level stages use small consecutive codes, 0 through 13.
             */
            kInvalid(0),
            kOnCreate(1),
            kExtract(2),
            kShowSplashLogo(3),
            kShowSplashVideo(4),
            kPreDownload(5),
            kNativeLogin(6),
            kCopyLogic(7),
            kStartGame(8),
            kLoadLogic(9),
            kStartEngine(10),
            kCSharpStart(11),
            kShowGame(12),
            kJavaUI(13),

        /**
         * Sub-steps of kOnCreate start at 4097 and rise by one per step.
         */
        kOnCreate_InitActivity(4097),
        kOnCreate_InBackgroundRecorder(4098),
        kOnCreate_InitPersistentAssetsDataPath(4099),
        kOnCreate_CheckNLIfCClass(4100),
        kOnCreate_InitLogReport(4101),
        kOnCreate_InitCrashSDK(4102),
        kOnCreate_InitSDKReportClient(4103),
        kOnCreate_InitPerformanceSDK(4104),
        kOnCreate_CheckUnityPlayer(4105),
        kOnCreate_loadIL2CPP(4106),
        kOnCreate_checkLibUnity(4107),
        kOnCreate_super(4108),
        kOnCreate_ExceptionHandler(4109),
        kOnCreate_DeviceInformation(4110),
        kOnCreate_NLCreateThread(4111),
        kOnCreate_NLMain(4112),
        kOnCreate_NLThread(4113),

        /**
         * Sub-steps of kNativeLogin start at 24577.
         */
        kNativeLogin_LoadNLSO(24577),
        kNativeLogin_LoadSetArgs(24578),
        kNativeLogin_Login_Start_NL(24579);

	NLNodeTypeJ(int c) {
		this.code = c;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Linear scan over all constants; an unknown code, such as 14, yields kInvalid rather than
	 * null or an exception.
	 */
	public static NLNodeTypeJ fromCode(int i) {
		for (NLNodeTypeJ s : NLNodeTypeJ.values()) {
			if (s.code == i) {
				return s;
			}
		}
		return kInvalid;
	}

	private final int code;
};
