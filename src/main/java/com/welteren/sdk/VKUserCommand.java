/*
 * Sends a users.get call to the VK API with a fixed list of profile and photo fields and returns
 * the response text exactly as received.
 */
package com.welteren.sdk;

import android.util.Log;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.internal.ApiCommand;

public class VKUserCommand extends ApiCommand<String> {
    @Override
    protected String onExecute(VKApiManager manager) {
        try {
            VKMethodCall call = new VKMethodCall.Builder()
                    .method("users.get")
                    .args("fields", "id,first_name,last_name,photo_big," +
                            "photo_max,photo_medium,photo,photo_max_orig")
                    .version("5.131")
                    .build();

            // ResponseApiParser returns its input unchanged, so the caller gets the raw response
            // string and must parse it itself.
            return manager.execute(call, new ResponseApiParser());

        } catch (Exception e) {
            Log.e("SDKVK", "onExecute, Exception: " + e.toString());
            // A failure in building or running the call is logged and turned into null, so callers
            // must treat null as failure; no exception reaches them.
            return null;
        }
    }

    private class ResponseApiParser implements VKApiResponseParser<String>{
        @Override
        public String parse(String response) {
            return response;
        }
    }
}
