/*
 * Wraps Android Credential Manager sign-in with a Google ID token and the Play Games leaderboard
 * and achievement clients behind one object owned by the plugin. signIn requests a credential, and
 * handleSignIn turns it into cached email, id and token fields before it notifies the
 * SignInListener. Two flags control access: mIsSignedIn is set by the credential flow, and
 * mIsAuthenticated is set by checkAuthenticated through Play Games. Score, unlock and achievement
 * calls need either flag to be true. Game-service calls are sent to the main thread through
 * runOnUiThread, while Credential Manager callbacks arrive on a separate single-thread executor.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SocialGooglePlayHelper {
    private static final String TAG = "MLSDK-SocialGooglePlayHelper";
    /**
     * getTokenType returns this value for every call, whichever path led to sign-in.
     */
    public static final String kTokenTypeOAuth2 = "google";

    /**
     * This handler is bound to the main looper, so anything posted to it runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Single-thread executor shared by all Credential Manager requests of this helper.
     */
    private final Executor mCredentialExecutor = Executors.newSingleThreadExecutor();

    /**
     * Set only by the asynchronous completion in checkAuthenticated, and false until that
     * completion reports success.
     */
    private boolean mIsAuthenticated;

    public interface ChooseAccountCallback {
        /**
         * On choose account.
         * @param account The account
         */
        void onChoose(String account);

        /**
         * On cancel.
         */
        void onCancel();
    }

    // 延迟回调函数
    public interface OnCompletedCallback {
        /**
         * On notify.
         * @param ret The ret
         */
        void onNofity(boolean ret);
    }

    // 登陆监听者
    public interface SignInListener {
        /**
         * On sign in succeeded.
         * @param email The email
         * @param id The id
         * @param idToken The id token
         */
        void onSignInSucceeded(String email, String id, String idToken);

        /**
         * On sign in failed.
         * @param errorMsg The error message
         */
        void onSignInFailed(String errorMsg);

        /**
         * On sign in silently.
         * @param email The email
         * @param id The id
         * @param idToken The id token
         */
        void onSignInSilently(String email, String id, String idToken);
    }

    /**
     * The constant RC_ACHIEVEMENT_UI.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;

    /**
     * The constant RC_LEADERBOARD_UI.
     */
    private static final int RC_LEADERBOARD_UI = 9004;    

    private Activity mActivity = null;
    private CredentialManager credentialManager = null;
    private String mClientId = "";
    private ChooseAccountCallback mChooseAccountCallback = null;
    private SignInListener mSignInListener = null;
    private OnCompletedCallback mOnSignOutCompletedCallback = null;
    private OnCompletedCallback mOnRevokeAccessCompletedCallback = null;

    /**
     * Set true only by onSignInSucceeded and set false by onSignInFailed, by a failed-path signIn,
     * or by a completed signOut. A failed sign-out leaves it true.
     */
    private boolean mIsSignedIn = false;
    private GetSignInWithGoogleOption mGoogleSignInOpt = null;

    
    /**
     * These cache the last credential's fields as non-null strings, so signIn can replay them
     * without a new request while mIsSignedIn is true.
     */
    private String mEmail = "";
    private String mId = "";
    private String mIdToken = "";

    // token类型
    public String getTokenType() {
        return kTokenTypeOAuth2;
    }

    /**
     * Instantiates a new Sign in client helper.
     * @param context The context
     * @param clientId The Google client id
     */
    public SocialGooglePlayHelper(Context context, String clientId) {
        // The cast requires an Activity. Any other Context throws a ClassCastException here.
        mActivity = (Activity) context;

        this.mClientId = clientId;
    }

    public CredentialManager GetCredentialManager()
    {
        // Created lazily on first use and then reused by both sign-in and sign-out.
        if (credentialManager == null)
        {
            credentialManager = CredentialManager.Companion.create(mActivity);
        }
        return credentialManager;
    }

    /**
     * Sets sign in listener.
     * @param listener The listener
     */
    public void setSignInListener(SignInListener listener) {
        mSignInListener = listener;
    }

    private void runOnUiThread(Runnable runnable) {
        // myLooper returns null on a thread without a looper, and such callers fall through to
        // posting. Only code already on the main thread runs inline, so it is not delayed.
        if (Looper.myLooper() != null
                && Looper.myLooper().getThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Sign in.
     */
    public void signIn() {
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "signIn");

        // When already signed in, the cached mEmail, mId and mIdToken are re-sent to the listener
        // and no credential request is made.
        if (isSignedIn()) {
            onSignInSucceeded();
        } else {            
            mIsSignedIn = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The option is rebuilt on each attempt from mClientId, the client ID
                        // fixed at construction.
                        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(mClientId).build();
                        GetCredentialRequest request = new GetCredentialRequest.Builder()
                                .addCredentialOption(option)
                                .build();
                        // Results are delivered on the shared single-thread executor, so
                        // handleSignIn and the listener callbacks run off the main thread.
                        GetCredentialManager().getCredentialAsync(mActivity, request, null, mCredentialExecutor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {                            
                            @Override
                            public void onResult(GetCredentialResponse res) {
                                handleSignIn(res);
                            }
                            
                            @Override 
                            public void onError(GetCredentialException e)
                            {
                                onSignInFailed("onError " + e.toString());
                            }
                        });
                    } catch (Exception e) {
                        // An exception thrown while building or sending the request is logged
                        // and reported to the listener as a failure.
                        if (Utile.isDebug())
                            Utile.LogDebug(TAG, "signIn, Exception: " + e.toString());
                        onSignInFailed("signIn, Exception: " + e.toString());
                    }
                }
            });
        }
    }

    /**
     * Sign out.
     */
    public void signOut() {
        signOut(null);
    }

    private boolean mIsSignOutPending = false;

    /**
     * Sign out.
     *
     * @param callback Execute after sign out
     */
    public void signOut(OnCompletedCallback callback) {
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "signOut, isSignOutPending: " + mIsSignOutPending);
        
        // The callback is stored before the state check, so a new call replaces any callback still
        // waiting from an earlier sign-out.
        mOnSignOutCompletedCallback = callback;
        // When not signed in, the callback is told false at once and cleared, and no request is
        // made.
        if (!isSignedIn()) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "signOut, isSignedIn: false");

            if (mOnSignOutCompletedCallback != null) {
                mOnSignOutCompletedCallback.onNofity(false);
                mOnSignOutCompletedCallback = null;
            }
            return;
        }

        mIsSignOutPending = true;

        ClearCredentialStateRequest request = new ClearCredentialStateRequest();
        GetCredentialManager().clearCredentialStateAsync(request, null, mCredentialExecutor, new CredentialManagerCallback<Void, ClearCredentialException>() {
            @Override
            public void onResult(Void res) {
                // On success both flags are cleared and the stored callback is notified true
                // exactly once, then dropped.
                mIsSignOutPending = false;
                mIsSignedIn = false;
                if (mOnSignOutCompletedCallback != null) {
                    mOnSignOutCompletedCallback.onNofity(true);
                    mOnSignOutCompletedCallback = null;
                }
                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "signOut, onResult, completed");
            }
            
            @Override 
            public void onError(ClearCredentialException e)
            {
                // On error only the pending flag is reset. mIsSignedIn stays true and the stored
                // callback is notified false, then dropped.
                mIsSignOutPending = false;
                if (mOnSignOutCompletedCallback != null) {
                    mOnSignOutCompletedCallback.onNofity(false);
                    mOnSignOutCompletedCallback = null;
                }
                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "signOut, onResult, onError + " + e.toString());
            }
        });
    }

    /**
     * Is signed in boolean.
     *
     * @return the boolean
     */
    public boolean isSignedIn() {
        return mIsSignedIn == true;
    }

    /**
     * Submit leaderboard scores.
     *
     * @param leaderboardID The leader board id
     * @param scoreText The score
     */
    public void submitScore(String leaderboardID, String scoreText) {                
        // Either a credential sign-in or a Play Games authentication is enough to allow the
        // submission.
        if (!isSignedIn() && !mIsAuthenticated)
        {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "submitScore, isSignedIn: false");

            return;
        }
        
        long score;
        try
        {
            // The text must be a whole decimal number within long range. For example, "1500" gives
            // 1500L, while "15.5" or "" throws and is logged, and nothing is submitted.
            score = Long.parseLong(scoreText);
        }
        catch(Exception e)
        {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "submitScore, score data Type Error(Long expected), Exception:" + e.toString());            

            return;
        }        

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    PlayGames.getLeaderboardsClient(mActivity).submitScore(leaderboardID, score);
                }
                catch(Throwable ex)
                {
                    if (Utile.isDebug())
                        Utile.LogError(TAG, "submitScore, Throwable: " + ex.toString());
                }
            }
        });
    }

    /**
     * Gets leaderboard.
     *
     * @param leaderboardID The Id of the leaderboard to show
     *                      If leaderBoardID is empty, all of the leaderboards are shown
     */
    public void showLeaderboard(String leaderboardID) {
        // Unlike the score and achievement methods, this one has no sign-in check and always asks
        // for the intent.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Task<Intent> task;
                    // TextUtils.isEmpty is true for both null and "", and either value opens the
                    // list of all leaderboards instead of a single one.
                    if (TextUtils.isEmpty(leaderboardID)) {
                        task = PlayGames.getLeaderboardsClient(mActivity).getAllLeaderboardsIntent();
                    } else {
                        task = PlayGames.getLeaderboardsClient(mActivity).getLeaderboardIntent(leaderboardID);
                    }

                    // Only the success path is handled here. The intent is launched on the main
                    // thread with RC_LEADERBOARD_UI as its request code.
                    task.addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(final Intent intent) {                            
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        mActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                                    }
                                    catch(Throwable ex)
                                    {
                                       if (Utile.isDebug())
                                            Utile.LogError(TAG, "showLeaderboard, Throwable: " + ex.toString());
                                    }
                                }
                            });                                                                               
                        }
                    });
                }
                catch(Throwable ex)
                {
                    if (Utile.isDebug())
                        Utile.LogError(TAG, "showLeaderboard, Throwable: " + ex.toString());
                }
            }
        });
    }       
    
    public void showAchievements()
    {
        // This uses the same access rule as submitScore: the credential flag or the Play Games
        // flag must be set.
        if (!isSignedIn() && !mIsAuthenticated)
        {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "showAchievements, isSignedIn: false");

            return;
        }
        
        try
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The intent is fetched asynchronously, and the success listener posts the
                        // launch back to the main thread with RC_ACHIEVEMENT_UI.
                        Task<Intent> task = PlayGames.getAchievementsClient(mActivity).getAchievementsIntent();
                        task.addOnSuccessListener(new OnSuccessListener<Intent>()
                        {
                            public void onSuccess(final Intent intent)
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            mActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                                        }
                                        catch (Exception ex)
                                        {
                                            if (Utile.isDebug())
                                                Utile.LogError(TAG, "showAchievements, Exception: " + ex.toString());
                                        }
                                    }
                                }); 
                            }
                        });
                    }
                    catch(Throwable ex)
                    {
                        if (Utile.isDebug())
                            Utile.LogError(TAG, "showAchievements, Throwable: " + ex.toString());
                    }
                }
            });
        }
        catch (Throwable ex)
        {
            if (Utile.isDebug())
                Utile.LogError(TAG, "showAchievements, Throwable: " + ex.toString());
        }
    }

    /**
     * Unlock achievement.
     *
     * @param achieveID The achievement id
     */
    public void unlockAchievement(String achieveID)
    {
        // Without either flag the unlock is skipped, and only a debug log records it.
        if (!isSignedIn() && !mIsAuthenticated)
        {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "unlockAchievement, isSignedIn: false");

            return;
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // achieveID goes to the achievements client exactly as given, with no local
                    // check.
                    PlayGames.getAchievementsClient(mActivity).unlock(achieveID);
                }
                catch(Throwable ex)
                {
                    if (Utile.isDebug())
                        Utile.LogError(TAG, "unlockAchievement, Throwable: " + ex.toString());
                }
            }
        });
    }

    /**
     * On activity result.
     *
     * @param requestCode The request code
     * @param responseCode The result code
     * @param data The data
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        // All values are only logged, so the request codes used by the leaderboard and achievement
        // screens produce no further action here.
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", responseCode: " + responseCode + ", data: " + data);
    }

    private void handleSignIn(GetCredentialResponse res) {
        try
        {                     
            Credential credential = res.getCredential();

            // Only a CustomCredential whose type matches the Google ID token type is accepted. Any
            // other credential goes to onSignInFailed with the response text attached.
            if (credential instanceof CustomCredential
                    && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                // 使用获取的令牌

                GoogleIdTokenCredential credentialData = GoogleIdTokenCredential.createFrom(((CustomCredential)credential).getData());

                // mEmail takes the credential's getId value and mId takes getDisplayName. Each
                // null becomes "", so the listener never receives null.
                mEmail = credentialData.getId();
                if (mEmail == null)
                    mEmail = "";

                mId = credentialData.getDisplayName();
                if (mId == null)
                    mId = "";

                mIdToken = credentialData.getIdToken();
                if (mIdToken == null)
                    mIdToken = "";

                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "handleSignIn, email: " + mEmail + ", id: " + mId);

                onSignInSucceeded();
            } else {
                // 其他类型的凭据，不是我们期望的
                onSignInFailed( "credential error" + res.toString());
            }
        }
        catch(Throwable ex)
        {
            if (Utile.isDebug())
                Utile.LogError(TAG, "handleSignIn, Throwable: " + ex.toString());
            
            // A Throwable from parsing or reading the credential is passed on as the failure text.
            onSignInFailed(ex.toString());
        }        
    }

    private void onSignInSucceeded() {
        // The flag is set before the listener runs, so a signIn called from inside the callback
        // sees the signed-in state and replays the cache.
        mIsSignedIn = true; // Make sure

        if (mSignInListener != null)
        {
            mSignInListener.onSignInSucceeded(mEmail, mId, mIdToken);
        }
    }

    private void onSignInFailed(String errorMsg) {
        // A null message is replaced, so listeners always get non-null text.
        if (errorMsg == null)
            errorMsg = "Unkhown Error";

        if (Utile.isDebug())
            Utile.LogDebug(TAG, "onSignInFailed, errorMsg: " + errorMsg);

        // Any failure clears the signed-in state, including a failure that follows an earlier
        // success.
        mIsSignedIn = false;

        if (mSignInListener != null)
        {
            mSignInListener.onSignInFailed(errorMsg);
        }
    }

    public void checkAuthenticated(){
        // The check is asynchronous. A gated call made right after this one may still see the old
        // mIsAuthenticated value.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    PlayGames.getGamesSignInClient(mActivity).isAuthenticated()
                    .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                        @Override
                        public void onComplete(Task<AuthenticationResult> task){
                            try{

                                // A failed task returns early and keeps the previous
                                // mIsAuthenticated value instead of clearing it.
                                if (!task.isSuccessful()) {
                                    if (Utile.isDebug())
                                        Utile.LogError(TAG, "isAuthenticated, onComplete, task failed: ");
                                    return;
                                }
                                
                                AuthenticationResult authResult = task.getResult();
                                // The flag becomes true only when the result exists and reports
                                // authenticated. A null result sets it to false.
                                mIsAuthenticated = authResult != null && authResult.isAuthenticated();

                                if (Utile.isDebug())
                                    Utile.LogError(TAG, "isAuthenticated, onComplete, auth ret: " + mIsAuthenticated);
                            }
                            catch (Throwable e) {
                                if (Utile.isDebug())
                                    Utile.LogError(TAG, "isAuthenticated, onComplete, Throwable: " + e.toString());                                
                            }
                        }
                    });
                }
                catch (Throwable e) {
                    if (Utile.isDebug())
                        Utile.LogError(TAG, "isAuthenticated, Throwable: " + e.toString());                    
                }
            }
        });
    }
}
