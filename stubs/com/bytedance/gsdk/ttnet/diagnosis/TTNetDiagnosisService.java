/*
 * Stand-in for the TTNet diagnosis SDK (com.bytedance.gsdk.ttnet.diagnosis, a vendor SDK that no
 * registry serves), over the game network engine that GameSdkClient.tryInitGameSdk started: a
 * request is built by the engine's GameSdkContext when it starts (GameSdkNetExpRequest does the
 * work), its report goes to the callback with the user's extra info added ("userExtraInfo"), and
 * a user log goes to the engine. Before the engine is started, no request can be made.
 */
package com.bytedance.gsdk.ttnet.diagnosis;

import com.melveren.gsdk.net.impl.GameSdkContext;
import com.melveren.gsdk.net.impl.GameSdkDiagnosisRequest;

import org.chromium.gsdk.engine.GameSdkClient;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each createRequest overload wraps its targets in a Request that only records them until start.
 * start builds the engine request, replays the extra commands recorded so far in the order they
 * were added, then starts it; commands given later go straight to the running request. Every
 * factory and reportUserLog throw IllegalStateException while GameSdkClient has no context.
 */
public class TTNetDiagnosisService {

    public static IDiagnosisRequest createRequest(int reqType, List<String> targets, int netDetectType, int timeout) {
        return new Request(context(), reqType, targets, netDetectType, 0, timeout);
    }

    public static IDiagnosisRequest createRequest(int reqType, String target, int netDetectType, int multiNetAction, int timeout) {
        return new Request(context(), reqType, Collections.singletonList(target), netDetectType, multiNetAction, timeout);
    }

    public static IDiagnosisRequest createRequest(int reqType, String target, int netDetectType, int timeout) {
        return new Request(context(), reqType, Collections.singletonList(target), netDetectType, 0, timeout);
    }

    public static void reportUserLog(String log) {
        context().reportNetDiagnosisUserLog(log);
    }

    private static GameSdkContext context() {
        GameSdkContext context = GameSdkClient.getGameSdkContext();
        if (context == null) {
            throw new IllegalStateException("the game network engine is not initialised");
        }
        return context;
    }

    private static final class Request implements IDiagnosisRequest {
        private final GameSdkContext context;
        private final int reqType;
        private final List<String> targets;
        private final int netDetectType;
        private final int multiNetAction;
        private final int timeout;
        private final Map<String, String> commands = new LinkedHashMap<>();
        private volatile String extraInfo;
        private GameSdkDiagnosisRequest request;

        Request(GameSdkContext context, int reqType, List<String> targets, int netDetectType, int multiNetAction, int timeout) {
            this.context = context;
            this.reqType = reqType;
            this.targets = targets;
            this.netDetectType = netDetectType;
            this.multiNetAction = multiNetAction;
            this.timeout = timeout;
        }

        @Override
        public synchronized void start(IDiagnosisCallback callback) {
            request = context.newNetDiagnosisRequestBuilder((r, result) -> {
                String report = result;
                if (extraInfo != null) {
                    try {
                        report = new JSONObject(result).put("userExtraInfo", extraInfo).toString();
                    } catch (Exception ignored) {
                        // Not a JSON report: handed on as it is.
                    }
                }
                if (callback != null) {
                    callback.onDiagnosisComplete(report);
                }
            }, null).setRequestType(reqType).setTargets(targets).setNetDetectType(netDetectType)
                    .setMultiNetAction(multiNetAction).setTimeout(timeout).build();
            for (Map.Entry<String, String> command : commands.entrySet()) {
                request.doExtraCommand(command.getKey(), command.getValue());
            }
            request.start();
        }

        @Override
        public synchronized void cancel() {
            if (request != null) {
                request.cancel();
            }
        }

        @Override
        public synchronized void doExtraCommand(String key, String value) {
            commands.put(key, value);
            if (request != null) {
                request.doExtraCommand(key, value);
            }
        }

        @Override
        public void setUserExtraInfo(String info) {
            extraInfo = info;
        }
    }
}
