/*
 * Wraps Play Games Services calls for one activity: it initializes the SDK, checks sign-in,
 * fetches a server auth code and the player id, submits scores, unlocks achievements and opens the
 * leaderboard and achievement screens. Every SDK call goes through runOnUiThread to reach the main
 * thread, and results arrive through Task listeners. A successful authentication check drives the
 * rest: onAuthenticatedResult stores the flag, then starts the server-access and player-id
 * requests, whose results are cached in fields and forwarded to the optional PGSListener. The
 * cached mIsAuthenticated gates the achievement and leaderboard-screen methods, so isAuthenticated
 * must first complete successfully.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class SocialPGSHelper {
    private static final String TAG = "MLSDK-SocialPGSHelper";
    /**
     * Used as the context for every SDK client and to launch the UI screens.
     */
    private Activity mActivity = null;

    /**
     * Bound to the main looper, so tasks posted from any thread run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Optional: when null, results are still cached but not reported.
     */
    private PGSListener mPGSListener;
    /**
     * Stays empty until setClientId; while it is empty, requestServerSideAccess does nothing.
     */
    private String mClientId = "";
    /**
     * These three fields are written only by the result handlers below and hold the latest result
     * of each request.
     */
    private String mAuthenticationCode;
    private String playerId;
    private boolean mIsAuthenticated = false;

    /**
     * Request codes passed to startActivityForResult when opening the achievements and leaderboard
     * screens.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;


    // 回调监听接口
    public interface PGSListener {
        void onAuthenticated(boolean isAuthenticated); // 是否登入成功

        void onRequestServerSideAccess(String authenticationCode); // 请求成功后的code

        void onGetPlayerId(String playerId); // 获取玩家Id
    }

    public SocialPGSHelper(Activity activity) {
        mActivity = activity;

        // When the constructor runs off the main thread, initialization is only queued and may not
        // have run when the constructor returns; a failure is only logged, and later SDK calls
        // then fail inside their own try blocks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PlayGamesSdk.initialize(mActivity.getApplicationContext());
                } catch (Throwable e) {
                    if (Utile.isDebug())
                        Utile.LogError(TAG + ", ctor, Error: " + e.toString());
                }
            }
        });

        if (Utile.isDebug())
            Utile.LogDebug(TAG, "ctor, init finish");
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public void setPGSListener(PGSListener pgsListener) {
        mPGSListener = pgsListener;
    }

    private void runOnUiThread(final Runnable task) {
        try {
            // Runs the task inline when already on the main thread, which keeps call order;
            // otherwise it queues behind pending main-thread work. Looper.myLooper() is null on
            // plain background threads, which take the post branch.
            if (Looper.myLooper() != null && Looper.myLooper().getThread() == Looper.getMainLooper().getThread()) {
                task.run();
            } else {
                handler.post(task);
            }
        } catch (Throwable e) {
            if (Utile.isDebug())
                Utile.LogError(TAG + ", runOnUiThread, Exception:" + e);
        }
    }

    public boolean isGooglePlayServicesAvailable() {
        try {
            // Any status other than SUCCESS gives false, and so does an exception.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity) == ConnectionResult.SUCCESS)
                return true;
        } catch (Throwable e) {
            if (Utile.isDebug())
                Utile.LogError(TAG + ", isGooglePlayServicesAvailable, Throwable: " + e.toString());
        }
        return false;
    }

    /**
     * Every path, including a failed task, a null result and a thrown exception, ends in one
     * onAuthenticatedResult call, with false on failure.
     */
    public void isAuthenticated() {
        // Check authentication state
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PlayGames.getGamesSignInClient(mActivity).isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                        @Override
                        public void onComplete(final Task<AuthenticationResult> task) {
                            // Re-dispatching keeps the state change and the listener callback on
                            // the main thread; when the listener already runs there, the task runs
                            // inline.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!task.isSuccessful()) {
                                        if (Utile.isDebug())
                                            Utile.LogDebug(TAG, "isAuthenticated, onComplete, failed");

                                        onAuthenticatedResult(false);
                                        return;
                                    }

                                    AuthenticationResult result = task.getResult();
                                    if (result == null) {
                                        if (Utile.isDebug())
                                            Utile.LogDebug(TAG, "isAuthenticated, onComplete, result is null");

                                        onAuthenticatedResult(false);
                                        return;
                                    }

                                    final boolean isAuthenticated = result.isAuthenticated();
                                    // A true result also starts requestServerSideAccess and
                                    // getPlayerId before the listener hears onAuthenticated(true).
                                    onAuthenticatedResult(isAuthenticated);

                                    if (Utile.isDebug())
                                        Utile.LogDebug(TAG, "isAuthenticated, onComplete, isAuthenticated: " + mIsAuthenticated);
                                }
                            });
                        }
                    });
                } catch (Throwable e) {
                    if (Utile.isDebug())
                        Utile.LogError(TAG, "isAuthenticated, Throwable: " + e.toString());
                    onAuthenticatedResult(false);
                }
            }
        });
    }

    /**
     * Requests a server-side auth code for the configured client id.
     */
    public void requestServerSideAccess() {
        // Returns without reporting, so the listener receives no onRequestServerSideAccess call at
        // all while no client id is set.
        if (TextUtils.isEmpty(mClientId)) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "requestServerSideAccess, clientId is null or empty");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The false argument leaves forceRefreshToken off.
                    Task<String> requestTask = PlayGames.getGamesSignInClient(mActivity).requestServerSideAccess(mClientId, false);

                    requestTask.addOnCompleteListener(new OnCompleteListener<String>() {
                        // Unlike isAuthenticated, this handles the result directly in the Task
                        // listener without dispatching it to the main thread again.
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                if (Utile.isDebug())
                                    Utile.LogDebug(TAG, "requestServerSideAccess, onComplete, failed!");
                                // A failure reports null, which the Unity adapter sends as an
                                // empty string.
                                onRequestServerSideAccessResult(null);
                                return;
                            }

                            final String authCode = task.getResult();
                            onRequestServerSideAccessResult(authCode);

                            if (Utile.isDebug())
                                Utile.LogDebug(TAG, "requestServerSideAccess, onComplete, authentication Code: " + !TextUtils.isEmpty(mAuthenticationCode));
                        }
                    });
                } catch (Throwable e) {
                    if (Utile.isDebug())
                        Utile.LogError(TAG, "requestServerSideAccess, Throwable: " + e.toString());
                    onRequestServerSideAccessResult(null);
                }
            }
        });
    }

    public void getPlayerId() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The current player id is looked up on each call, not read from the cached
                    // field.
                    PlayersClient playersClient = PlayGames.getPlayersClient(mActivity);
                    playersClient.getCurrentPlayerId().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                if (Utile.isDebug())
                                    Utile.LogDebug(TAG, "printAccountInfo, onComplete, failed");
                                // Reporting null on failure also clears an earlier cached id, so
                                // getPlayerId2 returns null afterwards.
                                onGetPlayerId(null);
                                return;
                            }

                            final String playerId = task.getResult();
                            onGetPlayerId(playerId);

                            if (Utile.isDebug())
                                Utile.LogDebug(TAG, "printAccountInfo, onComplete, playerId: " + SocialPGSHelper.this.playerId);
                        }
                    });
                } catch (Throwable e) {
                    if (Utile.isDebug())
                        Utile.LogError(TAG, "getPlayerId, Throwable: " + e.toString());
                    onGetPlayerId(null);
                }
            }
        });
    }

    /**
     * Non-blocking: returns whatever the last getPlayerId completion stored.
     */
    public String getPlayerId2() {
        return playerId;
    }

    private void onAuthenticatedResult(boolean isAuthenticated) {
        mIsAuthenticated = isAuthenticated;

        // The follow-up requests start only on success; a false result leaves the cached auth code
        // and player id as they were.
        if (mIsAuthenticated) {
            requestServerSideAccess();
            getPlayerId();
        }

        if (mPGSListener == null)
            return;
        mPGSListener.onAuthenticated(mIsAuthenticated);
    }

    private void onRequestServerSideAccessResult(String authenticationCode) {
        mAuthenticationCode = authenticationCode;

        if (mPGSListener == null)
            return;
        mPGSListener.onRequestServerSideAccess(mAuthenticationCode);
    }

    private void onGetPlayerId(String playerId) {
        this.playerId = playerId;

        if (mPGSListener == null)
            return;
        mPGSListener.onGetPlayerId(this.playerId);
    }

    public void submitScore(final String leadboardID, String score) {
        // Parsing happens on the caller's thread before dispatch: "42" gives 42, while null, "",
        // "4.2" or a value outside the long range throws, and then the score is dropped with only
        // a debug log.
        long scorelong = 0;
        try {
            scorelong = Long.parseLong(score);
        } catch (Exception e) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "submitScore, score data Type Error(Long expected), Exception:" + e.toString());
            return;
        }

        final long scorelong2 = scorelong;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LeaderboardsClient client = PlayGames.getLeaderboardsClient(mActivity);
                    // The returned task is not observed, so no success or failure is reported.
                    client.submitScore(leadboardID, scorelong2);
                } catch (Throwable e) {
                    if (Utile.isDebug())
                        Utile.LogError(TAG, "submitScore, Throwable: " + e.toString());
                }
            }
        });
    }

    public void showLeaderboard(final String leaderboardID) {
        // Checks only the cached flag, so before a successful isAuthenticated check this returns
        // quietly.
        if (!mIsAuthenticated) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "showLeaderboard, isSignedIn: false");

            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Task<Intent> leaderboardIntentTask = null;

                    // An empty or null id opens the screen listing all leaderboards; otherwise the
                    // named leaderboard opens.
                    if (TextUtils.isEmpty(leaderboardID))
                        leaderboardIntentTask = PlayGames.getLeaderboardsClient(mActivity).getAllLeaderboardsIntent();
                    else
                        leaderboardIntentTask = PlayGames.getLeaderboardsClient(mActivity).getLeaderboardIntent(leaderboardID);

                    // Only success is handled; if fetching the intent fails, no callback or log
                    // follows.
                    leaderboardIntentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(final Intent intent) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                                    } catch (Throwable e) {
                                        if (Utile.isDebug())
                                            Utile.LogError(TAG, "showLeaderboard, Throwable: " + e.toString());
                                    }
                                }
                            });
                        }
                    });
                } catch (Throwable e) {
                    if (Utile.isDebug())
                        Utile.LogError(TAG, "showLeaderboard, Throwable: " + e.toString());
                }
            }
        });
    }

    public void showAchievements() {
        // Same gate as showLeaderboard: it needs a successful earlier authentication check.
        if (!mIsAuthenticated) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "showAchievements, isSignedIn: false");
            return;
        }

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PlayGames.getAchievementsClient(mActivity).getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(final Intent intent) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The intent is launched from inside a main-thread
                                            // task, like the leaderboard screen.
                                            mActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                                        } catch (Exception e2) {
                                            if (Utile.isDebug())
                                                Utile.LogError(TAG, "showAchievements, Exception: " + e2.toString());
                                        }
                                    }
                                });
                            }
                        });
                    } catch (Throwable e) {
                        if (Utile.isDebug())
                            Utile.LogError(TAG, "showAchievements, Throwable: " + e.toString());
                    }
                }
            });
        } catch (Throwable e) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "showAchievements, Throwable: " + e.toString());
        }
    }

    public void unlockAchievement(final String achieveID) {
        // Checks the cached flag only; the unlock is not retried later if it is skipped here.
        if (!mIsAuthenticated) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "unlockAchievement, isSignedIn: false");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fire-and-forget: unlock returns no task, so the outcome is not reported.
                    PlayGames.getAchievementsClient(mActivity).unlock(achieveID);
                } catch (Throwable e) {
                    if (Utile.isDebug())
                        Utile.LogError(TAG, "unlockAchievement, Throwable: " + e.toString());
                }
            }
        });
    }
}
