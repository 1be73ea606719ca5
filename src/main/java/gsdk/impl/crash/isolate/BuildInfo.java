/*
 * Holds constants describing this module's build: package, build type, edition, version strings
 * and source revision. CrashUserData copies GIT_SHA and BRANCH_NAME into the user data it attaches
 * to crash reports.
 */
package gsdk.impl.crash.isolate;

public final class BuildInfo {

    public static final boolean DEBUG = false;

    public static final String PACKAGE_NAME = "com.bytedance.ttgame.module.crash.impl.isolate";

    public static final String BUILD_TYPE = "release";

    public static final String EDITION = "i18n";

    public static final int UNKNOWN_ID = -1;

    public static final String VERSION_NAME = "30.14.2-rc6";

    public static final String BRANCH_NAME = "release_3.14.2.9";

    public static final String GIT_SHA = "abd496b52";

    public static final String LEGACY_SDK_VERSION = "3.14.2.5-rc1";

    public static final String SDK_VERSION = "3.14.2.9-rc14";
}
