/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * a stream of a user. See RTCEngine.
 */
package com.ss.bytertc.engine.data;

public enum StreamIndex { STREAM_INDEX_MAIN, STREAM_INDEX_SCREEN }
