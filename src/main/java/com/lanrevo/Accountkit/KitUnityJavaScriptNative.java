package com.lanrevo.Accountkit;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.json.JSONTokener;

public class KitUnityJavaScriptNative
{
    private KitWebDialog m_kKitWebDialog = null;
    private KitPageCallbacks remoteCallbacks;
    /**
     * Set by the first OnClose in callbacks mode and never cleared; it is volatile so the bridge
     * threads that read it without locking see the update.
     */
    private volatile boolean remoteClosed;

    /**
     * Callbacks mode: the dialog stays null, so every method takes the remoteCallbacks branch
     * first.
     */
    KitUnityJavaScriptNative(KitPageCallbacks callbacks) {
        m_kKitWebDialog = null;
        remoteCallbacks = callbacks;
    }

    /**
     * Dialog mode: remoteCallbacks stays null and remoteClosed stays false, so the closed-flag
     * checks never trip in this mode.
     */
    public KitUnityJavaScriptNative(KitWebDialog kitWebDialog)
    {
        m_kKitWebDialog = kitWebDialog;
    }

    @JavascriptInterface
    public void OnClose()
    {
        if (remoteCallbacks != null)
        {
            // The check-and-set under the lock lets only the first of repeated or concurrent close
            // calls send the OnClose message and close the page.
            synchronized (this) {
                if (remoteClosed) return;
                remoteClosed = true;
            }
            remoteCallbacks.sendMessage("UnityNative://OnClose");
            remoteCallbacks.close();
            return;
        }
        if (m_kKitWebDialog != null)
        {
            UnityPlayer.UnitySendMessage(m_kKitWebDialog.GetGameObjectName(), "OnReceivedMessage", "UnityNative://OnClose");

            // JavascriptInterface methods run on a WebView background thread, so releasing and
            // dismissing the dialog is posted to the main looper, after the close message has
            // already been sent.
            final Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Rechecked on the main thread because an earlier posted close may already
                    // have cleared the field; clearing it makes later calls skip every dialog
                    // branch.
                    if(m_kKitWebDialog != null)
                    {
                        m_kKitWebDialog.ReleaseResources();
                        m_kKitWebDialog.dismiss();
                        m_kKitWebDialog = null;
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void OpenWeb(String url)
    {
        if (remoteClosed) return;
        if (remoteCallbacks != null)
        {
            remoteCallbacks.openExternal(url);
            return;
        }
        if(m_kKitWebDialog != null)
        {
            // Hands the URL to whatever app handles ACTION_VIEW for it, started from the dialog's
            // context.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            m_kKitWebDialog.getContext().startActivity(intent);
        }
    }

    @JavascriptInterface
    public String GetNativeLanguage()
    {
        if (remoteCallbacks != null) {
            return remoteCallbacks.language();
        }
        if(m_kKitWebDialog != null)
        {
            return m_kKitWebDialog.GetNativeLanguage();
        }
        // With no receiver in either mode, for example after the dialog was dismissed, the page
        // gets an empty language string.
        return "";
    }

    public void SendErrorMessageToUnity(String errorMsg) {
        if (remoteClosed) return;
        if (remoteCallbacks != null) {
            remoteCallbacks.sendError(errorMsg);
            return;
        }
        // Copied to a local so a concurrent close that clears the field cannot null it between the
        // check and the send.
        KitWebDialog dialog = m_kKitWebDialog;
        if (dialog == null) return;
        UnityPlayer.UnitySendMessage(dialog.GetGameObjectName(), "OnReceivedError", errorMsg);
    }

    @JavascriptInterface
    public void OnPageResult(String pageName, String result)
    {
        if (remoteClosed) return;
        if (m_kKitWebDialog == null && remoteCallbacks == null)
            return;
        try {
            // A result that is not a JSON object makes this cast throw, which lands in the catch
            // and is reported as an error instead of a message.
            JSONObject jsData = (JSONObject) new JSONTokener(result).nextValue();
            String sPageName = "";
            if (jsData.has("pagename"))
                sPageName = jsData.getString("pagename");

            String sResultCode = "";
            if (jsData.has("resultcode"))
                sResultCode = jsData.getString("resultcode");

            String sUserID = "";
            if (jsData.has("userid"))
                sUserID = jsData.getString("userid");

            String sUserSession = "";
            if (jsData.has("usersession"))
                sUserSession = jsData.getString("usersession");

            String sUserName = "";
            if (jsData.has("username"))
                sUserName = jsData.getString("username");

            String sOtherParameters = "";
            if (jsData.has("otherparameters"))
                sOtherParameters = jsData.getString("otherparameters");

            String sMessage = "UnityNative://OnPageResult?pagename=" + sPageName + "&resultcode=" + sResultCode + "&userid=" + sUserID + "&usersession=" + sUserSession + "&username=" + sUserName;
            if (sOtherParameters != null && !sOtherParameters.isEmpty())
            {
                sMessage += "&otherparameters=" + sOtherParameters;
            }
            if (remoteCallbacks != null)
            {
                remoteCallbacks.sendMessage(sMessage);
            } else {
                UnityPlayer.UnitySendMessage(m_kKitWebDialog.GetGameObjectName(), "OnReceivedMessage", sMessage);
            }
            // A delivered result always ends the page; in callbacks mode this also sets the closed
            // flag, so later calls are ignored.
            OnClose();
        }
        catch (Throwable e)
        {
            // Failures are logged and also passed on through SendErrorMessageToUnity, which drops
            // them if callbacks mode has already closed.
            Log.e(EntryPoint.TAG, e.toString());
            SendErrorMessageToUnity(e.toString());
        }
    }
}
