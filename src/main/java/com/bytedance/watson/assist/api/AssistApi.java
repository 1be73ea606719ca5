package com.bytedance.watson.assist.api;

/**
 * The assist service of an app, as AssistFactory.create hands it out.
 */
public interface AssistApi {
}
