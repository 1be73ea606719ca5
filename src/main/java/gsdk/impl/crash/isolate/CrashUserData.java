/*
 * Attaches build info (git sha, branch), the JVM's os.arch value and the given SDK version to
 * crashes of any type. The same mutable public map is returned on each call, so entries put into
 * userData later are included too.
 */
package gsdk.impl.crash.isolate;

import com.bytedance.crash.AttachUserData;
import com.bytedance.crash.CrashType;

import java.util.HashMap;
import java.util.Map;

public class CrashUserData implements AttachUserData {

    public final HashMap<String, String> userData = new HashMap<>();

    public CrashUserData(String sdkVersion) {
        userData.put("git_sha", BuildInfo.GIT_SHA);
        userData.put("git_branch", BuildInfo.BRANCH_NAME);
        userData.put("abi", System.getProperty("os.arch"));
        userData.put("sdkVersion", sdkVersion);
    }

    @Override
    public Map<? extends String, ? extends String> getUserData(CrashType crashType) {
        return userData;
    }
}
