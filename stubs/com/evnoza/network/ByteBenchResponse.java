/*
 * Stand-in for the ByteBench device-benchmark SDK (com.evnoza, a vendor SDK that no registry
 * serves): the HTTP status that the host's network worker fills in.
 */
package com.evnoza.network;

public class ByteBenchResponse {
    public int mHttpCode;
}
