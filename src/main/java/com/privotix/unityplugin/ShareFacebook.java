package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Facebook work behind FacebookManager: login, shares, requests to friends, Graph API calls,
 * app events and the live video. Results go to the Unity object set by setGameObjectName: a login
 * as the other social logins report one (OnSetTokenType "facebook", OnSetAccount, OnSetToken, then
 * OnSignInSucceeded, or OnSignInFailed with the reason); a share or message as OnShareSucceeded
 * (the post id) or OnShareFailed; a request as OnGameRequestSucceeded ({"requestId","to"}) or
 * OnGameRequestFailed; a Graph call as OnGraphRequestSucceeded (the JSON answer) or
 * OnGraphRequestFailed. The dialogs answer through onActivityResult.
 */
public class ShareFacebook {
    private static final String TAG = "ShareFacebook";
    private static final String TOKEN_TYPE = "facebook";

    private static final String SHARE_TYPE_LINK = "1";
    private static final String SHARE_TYPE_LOCAL_IMAGE = "3";
    private static final String SHARE_TYPE_LOCAL_VIDEO = "4";

    private final Activity mActivity;
    private final CallbackManager mCallbackManager = CallbackManager.Factory.create();
    private List<String> mPermissions = new ArrayList<>();
    private String mGameObjectName = "";
    private String mPicture = "";
    private FbEventData mLiveEvent;

    public ShareFacebook(Activity activity) {
        mActivity = activity;
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                AccessToken token = result.getAccessToken();
                send("OnSetTokenType", TOKEN_TYPE);
                send("OnSetAccount", token.getUserId());
                send("OnSetToken", token.getToken());
                send("OnSignInSucceeded", "");
            }

            @Override
            public void onCancel() {
                sendLoginFailed("cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                sendLoginFailed(error.getMessage());
            }
        });
    }

    /**
     * The app id, and the read permissions the login asks for, separated by commas
     * ("public_profile,email"); none given asks for the public profile.
     */
    public void configDeveloperInfo(String appId, String permission) {
        FacebookSdk.setApplicationId(appId);
        mPermissions = new ArrayList<>();
        for (String p : (permission != null ? permission : "").split(",")) {
            if (!p.trim().isEmpty()) {
                mPermissions.add(p.trim());
            }
        }
        if (mPermissions.isEmpty()) {
            mPermissions.add("public_profile");
        }
    }

    public void setGameObjectName(String gameObjectName) {
        mGameObjectName = gameObjectName;
    }

    /**
     * "userId", "token" or "appId" of the login; "" for another key or when nobody is logged in.
     */
    public String getValue(String key) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        String value = null;
        if ("appId".equals(key)) {
            value = FacebookSdk.getApplicationId();
        } else if (token != null && "userId".equals(key)) {
            value = token.getUserId();
        } else if (token != null && "token".equals(key)) {
            value = token.getToken();
        }
        return value != null ? value : "";
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void login() {
        LoginManager.getInstance().logInWithReadPermissions(mActivity, mPermissions);
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    public void sendLoginFailed(String error) {
        send("OnSetTokenType", TOKEN_TYPE);
        send("OnSignInFailed", error != null ? error : "");
    }

    /**
     * The local picture that an image share without its own file sends.
     */
    public void setPicture(String picture) {
        mPicture = picture;
    }

    /**
     * Opens the page to like: the link when there is one, else the Facebook page of the id.
     */
    public void Like(String facebookId, String message, String link) {
        String url = !TextUtils.isEmpty(link) ? link : "https://www.facebook.com/" + facebookId;
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void doGraphRequest(String httpMethod, String graphPath, HashMap<String, String> params) {
        HttpMethod method;
        try {
            method = HttpMethod.valueOf(httpMethod.toUpperCase());
        } catch (Throwable t) {
            send("OnGraphRequestFailed", "unknown http method: " + httpMethod);
            return;
        }
        Bundle bundle = new Bundle();
        if (params != null) {
            for (Map.Entry<String, String> pair : params.entrySet()) {
                bundle.putString(pair.getKey(), pair.getValue());
            }
        }
        new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, bundle, method, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    send("OnGraphRequestFailed", response.getError().getErrorMessage());
                } else {
                    send("OnGraphRequestSucceeded", response.getJSONObject().toString());
                }
            }
        }).executeAsync();
    }

    /**
     * A request to friends: "message", "title", "data" and "to" (ids separated by commas).
     */
    public void sendGameRequest(JSONObject params) {
        GameRequestContent.Builder content = new GameRequestContent.Builder()
                .setMessage(params.optString("message"))
                .setTitle(params.optString("title"))
                .setData(params.optString("data"));
        String to = params.optString("to");
        if (!to.isEmpty()) {
            content.setRecipients(Arrays.asList(to.split(",")));
        }
        showGameRequest(content.build());
    }

    public void Invite(String appLinkUrl, String previewImageUrl) {
        Invite(appLinkUrl, previewImageUrl, "", "");
    }

    /**
     * Invites through a share of the app's link, the promotion text and code as its quote.
     */
    public void Invite(String appLinkUrl, String previewImageUrl, String promotionText, String promotionCode) {
        String quote = ((promotionText != null ? promotionText : "") + " " + (promotionCode != null ? promotionCode : "")).trim();
        showShare(new ShareDialog(mActivity), new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(appLinkUrl))
                .setQuote(quote.isEmpty() ? null : quote)
                .build());
    }

    /**
     * Asks friends for help: a request with the message, the link as its data.
     */
    public void AskHelp(String linkUrl, String message) {
        showGameRequest(new GameRequestContent.Builder().setMessage(message).setData(linkUrl).build());
    }

    /**
     * Shares by "shareType": 1 a link ("url"), 3 a local image, 4 a local video (the file's path
     * under a key holding "url"; an image share without one sends the picture of setPicture);
     * "quote" goes with a link.
     */
    public void share(HashMap<String, String> params) {
        String shareType = params.get("shareType");
        String url = "";
        for (Map.Entry<String, String> pair : params.entrySet()) {
            if (pair.getKey().contains("url") && pair.getValue() != null) {
                url = pair.getValue();
            }
        }
        ShareContent content;
        if (SHARE_TYPE_LINK.equals(shareType)) {
            content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).setQuote(params.get("quote")).build();
        } else if (SHARE_TYPE_LOCAL_IMAGE.equals(shareType)) {
            String path = !url.isEmpty() ? url : mPicture;
            content = new ShareMediaContent.Builder().addMedium(new SharePhoto.Builder().setImageUrl(Uri.fromFile(new File(path))).build()).build();
        } else if (SHARE_TYPE_LOCAL_VIDEO.equals(shareType)) {
            content = new ShareMediaContent.Builder().addMedium(new ShareVideo.Builder().setLocalUrl(Uri.fromFile(new File(url))).build()).build();
        } else {
            send("OnShareFailed", "unknown shareType: " + shareType);
            return;
        }
        showShare(new ShareDialog(mActivity), content);
    }

    /**
     * An app event: its name under "eventName", the other keys its parameters.
     */
    public void logEvent(HashMap<String, String> params) {
        String name = params.get("eventName");
        if (TextUtils.isEmpty(name)) {
            if (Utile.isDebug()) Utile.LogError(TAG, "logEvent, eventName is empty");
            return;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> pair : params.entrySet()) {
            if (!"eventName".equals(pair.getKey())) {
                bundle.putString(pair.getKey(), pair.getValue());
            }
        }
        AppEventsLogger.newLogger(mActivity).logEvent(name, bundle);
    }

    /**
     * Sends a link ("url") and its "quote" through Messenger.
     */
    public void SendToMessage(HashMap<String, String> params) {
        showShare(new MessageDialog(mActivity), new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(params.containsKey("url") ? params.get("url") : ""))
                .setQuote(params.get("quote"))
                .build());
    }

    public FbEventData GetLiveEventData() {
        return mLiveEvent;
    }

    /**
     * Creates a live video of the logged-in user through the Graph API; FacebookManager hears the
     * outcome, and the video becomes the current live event.
     */
    public void startCreateLiveEvent(final String title, final String description) {
        if (AccessToken.getCurrentAccessToken() == null) {
            FacebookManager.onCreateLiveCallback(false, FacebookManager.ERROR_NO_ACCOUNT);
            return;
        }
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("description", description);
        new GraphRequest(AccessToken.getCurrentAccessToken(), "me/live_videos", params, HttpMethod.POST, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject video = response.getJSONObject();
                if (response.getError() != null || video == null) {
                    FacebookManager.onCreateLiveCallback(false, response.getError() != null ? response.getError().getErrorMessage() : "");
                    return;
                }
                String permalink = video.optString("permalink_url");
                mLiveEvent = new FbEventData(video.optString("id"), title, description, "",
                        video.optString("stream_url"), permalink.isEmpty() ? "" : "https://www.facebook.com" + permalink);
                FacebookManager.onCreateLiveCallback(true, "");
            }
        }).executeAsync();
    }

    private void showShare(FacebookDialogBase<ShareContent, Sharer.Result> dialog, ShareContent content) {
        dialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                send("OnShareSucceeded", result.getPostId() != null ? result.getPostId() : "");
            }

            @Override
            public void onCancel() {
                send("OnShareFailed", "cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                send("OnShareFailed", error.getMessage());
            }
        });
        dialog.show(content);
    }

    private void showGameRequest(GameRequestContent content) {
        GameRequestDialog dialog = new GameRequestDialog(mActivity);
        dialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                JSONObject json = new JSONObject();
                try {
                    json.put("requestId", result.getRequestId());
                    json.put("to", new JSONArray(result.getRequestRecipients()));
                } catch (Throwable t) {
                    // Keys and values are plain strings; nothing to fail.
                }
                send("OnGameRequestSucceeded", json.toString());
            }

            @Override
            public void onCancel() {
                send("OnGameRequestFailed", "cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                send("OnGameRequestFailed", error.getMessage());
            }
        });
        dialog.show(content);
    }

    private void send(String method, String message) {
        if (Utile.isDebug()) Utile.LogDebug(TAG, method + ": " + message);
        UnityBridge.sendMessage(mGameObjectName, method, message);
    }
}
