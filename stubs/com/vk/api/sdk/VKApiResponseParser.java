/*
 * Stand-in for the VK SDK's response parser (an AAR no registry here serves): turns the API's
 * answer into the command's result.
 */
package com.vk.api.sdk;

public interface VKApiResponseParser<T> {
    T parse(String response) throws Exception;
}
