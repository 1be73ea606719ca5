/*
 * Supplies the crash SDK with common parameters, a device id and a user id. These are read from
 * the CrashInitConfig given at construction and from CrashService at call time. Patch, session and
 * plugin info are not provided and come back as null.
 */
package gsdk.impl.crash.isolate;

import android.text.TextUtils;
import android.util.Log;

import com.bytedance.crash.ICommonParams;
import com.bytedance.ttgame.module.crash.CrashInitConfig;
import com.bytedance.ttgame.module.crash.CrashService;
import com.ss.android.common.applog.TeaAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrashCommonParams implements ICommonParams {

    private final CrashInitConfig config;

    public CrashCommonParams(CrashInitConfig config) {
        this.config = config;
    }

    @Override
    public Map<String, Object> getCommonParams() {
        // "aid" and "channel" are put first, so a CrashService param with the same key overwrites
        // them.
        Map<String, Object> commonParams = new HashMap<>();

        commonParams.put("aid", config.getAid());
        commonParams.put("channel", config.getChannel());
        commonParams.putAll(CrashService.getInstance().getParams());

        return commonParams;
    }

    @Override
    public List<String> getPatchInfo() {
        return null;
    }

    @Override
    public String getSessionId() {
        return null;
    }

    /**
     * The server device id from TeaAgent is used when the config asks for the default id.
     * Otherwise a non-empty configured id is used, and failing that, CrashService's id.
     */
    @Override
    public String getDeviceId() {
        if (config.isUseDefaultDeviceId()) {
            return TeaAgent.getServerDeviceId();
        }

        if (!TextUtils.isEmpty(config.getDeviceId())) {
            return config.getDeviceId();
        }

        return CrashService.getInstance().getDeviceId();
    }

    /**
     * A non-empty configured user id wins over CrashService's. A non-numeric id ends in the
     * catch and gives 0.
     */
    @Override
    public long getUserId() {
        try {
            // The id stays 0 when neither source has a non-empty id; for example, config "" and
            // CrashService "7" gives 7.
            long id = 0L;

            if (!TextUtils.isEmpty(config.getUserId())) {
                id = Long.parseLong(config.getUserId());
            } else if (!TextUtils.isEmpty(CrashService.getInstance().getUserId())) {
                id = Long.parseLong(CrashService.getInstance().getUserId());
            }

            return id;
        } catch (Throwable e) {
            Log.e("CrashService", "npth get uid error: " + e.getMessage());
        }
        return 0;
    }

    @Override
    public Map<String, Integer> getPluginInfo() {
        return null;
    }
}
