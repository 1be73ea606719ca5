/*
 * Stand-in for the ByteBench device-benchmark SDK (com.evnoza, a vendor SDK that no registry
 * serves): the host's network worker, which the SDK sends its requests through.
 */
package com.evnoza.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface IByteBenchNetWorker {
    ByteArrayOutputStream execute(ByteBenchRequest request, ByteBenchResponse response) throws IOException;

    boolean downloadFile(String url, String path, String filename);
}
