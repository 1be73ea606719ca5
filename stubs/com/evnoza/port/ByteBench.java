/*
 * Stand-in for the ByteBench device-benchmark SDK (com.evnoza, a vendor SDK that no registry
 * serves): the SDK's entry point. init keeps the configuration, sets up the SDK's log level
 * (BXLogUtils) and loads its native benchmark library (BXByteBenchLibsLoader), which is absent
 * here, so the device is scored by the server alone (see BTCStrategyManagement). Requests go
 * through the network worker that the host registered, to the configured base url.
 */
package com.evnoza.port;

import com.evnoza.ByteBenchConfiguration;
import com.evnoza.network.ByteBenchRequest;
import com.evnoza.network.ByteBenchResponse;
import com.evnoza.network.IByteBenchNetWorker;
import com.evnoza.tools.BXByteBenchLibsLoader;
import com.evnoza.tools.BXLogUtils;
import com.evnoza.tools.BXNativeLibsLoader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ByteBench {
    private static volatile IByteBenchNetWorker netWorker;
    private static volatile ByteBenchConfiguration configuration;

    public static void registerNetworkImp(IByteBenchNetWorker worker) {
        netWorker = worker;
    }

    public static void init(ByteBenchConfiguration config) {
        configuration = config;
        BXLogUtils.setUp("ByteBench", config.getLogLevel());
        BXNativeLibsLoader.setContext(config.getContext());
        BXByteBenchLibsLoader.loadLibs();
        BXLogUtils.i("ByteBench", "init, native benchmark " + (BXByteBenchLibsLoader.isLibsLoaded() ? "loaded" : "absent"));
    }

    public static ByteBenchConfiguration getConfiguration() {
        return configuration;
    }

    /** POSTs the body to the path through the host's worker; the answer, or null on a failure or a non-2xx status. */
    public static String post(String path, Map<String, String> headers, String body) {
        IByteBenchNetWorker worker = netWorker;
        if (worker == null || configuration == null) {
            return null;
        }
        ByteBenchRequest request = new ByteBenchRequest();
        request.mUrl = path;
        request.mHeaders = headers;
        request.mHttpMethod = 1;
        request.mRequestBody = body;
        ByteBenchResponse response = new ByteBenchResponse();
        try {
            ByteArrayOutputStream out = worker.execute(request, response);
            return out != null && response.mHttpCode / 100 == 2 ? out.toString(StandardCharsets.UTF_8.name()) : null;
        } catch (Exception e) {
            BXLogUtils.w("ByteBench", "request " + path, e);
            return null;
        }
    }
}
