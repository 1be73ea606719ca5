/*
 * Stand-in for the ByteBench device-benchmark SDK (com.evnoza, a vendor SDK that no registry
 * serves): a request that the SDK hands to the host's network worker (method 0 GET, 1 POST; the url
 * is a path under the configured base url).
 */
package com.evnoza.network;

import java.util.Map;

public class ByteBenchRequest {
    public String mUrl;
    public Map<String, String> mHeaders;
    public int mHttpMethod;
    public String mRequestBody;
}
