/*
 * Stand-in for the Facebook SDK's game request dialog (an AAR no registry here serves): sends the
 * request through the Facebook app (com.facebook.katana), which answers with the request's id
 * ("request") and its recipients ("to").
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    public GameRequestDialog(Activity activity) {
        super(activity, 64210, "com.facebook.katana", "apprequests");
    }

    @Override
    protected Bundle paramsOf(GameRequestContent content) {
        return content.toBundle();
    }

    @Override
    protected Result resultOf(Intent data) {
        ArrayList<String> to = data.getStringArrayListExtra("to");
        return new Result(data.getStringExtra("request"), to != null ? to : new ArrayList<>());
    }

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}
