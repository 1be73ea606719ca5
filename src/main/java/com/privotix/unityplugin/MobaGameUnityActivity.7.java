/*
 * Drives the launch sequence of a Unity player activity: it shows a splash logo that fades in,
 * stays, and fades out, then starts the pre-setup and pre-download checks and, when needed,
 * resource extraction. The splash is ended either by the fade-out animation or by a fallback
 * timer; both reach stopSplashLogo, and atomic flags make that end run once. Finishing the splash
 * calls checkStartGame and then the splash-video check. No-space errors, restart and process kill
 * are each guarded by a boolean so they act once per activity instance, and restart and kill first
 * wait briefly for pending reports.
 */
package com.privotix.unityplugin;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.unityplugin.report.NLNodeTypeJ;
import com.privotix.unityplugin.report.ReportManager;
import com.privotix.unityplugin.report.client_loginv2_data;
import com.privotix.unityplugin.report.client_report_init;
import com.privotix.unityplugin.report.sdk_coldstartapp_elapsedtime_log;
import com.privotix.unityplugin.report.unity2017_launch_log;
import com.privotix.unityplugin.splashvideo.ISplashVideo;
import com.privotix.unityplugin.ui.PromptDialog;
import com.unity3d.player.UnityPlayerActivity;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity listens to its own splash fade animations and takes 7-Zip task callbacks.
 */
public final class MobaGameUnityActivity
		extends UnityPlayerActivity
		implements Animation.AnimationListener,
		ISevenZipTaskCallback {
	/**
	 * Static reference passed as the context to the login-step report calls.
	 */
	private static MobaGameUnityActivity mStaticActivity;
	private boolean mIsRestart;
	private boolean mIsKilled;
	private String mPersistentAssetsDataPath;
	private boolean mIsNoSpaceErrorShown;
	private ViewGroup mViewContainer;
	private View mSplashLogoView;
	private Animation mSplashLogoAnimationFadeIn;
	private Animation mSplashLogoAnimationFadeOut;
	private boolean mIsUnityPlayerRemoved;
	private String mUsePreDownloadLogic;
	/**
	 * Counts doPreSetup calls; the first call also does one-time setup, and the count is compared
	 * against PreDownloadLogic.getOverrideTypeCount().
	 */
	private int mPreDownloadLogicCheckCount;
	/**
	 * Set in showSplashLogo on the calling thread and cleared on the UI thread inside
	 * stopSplashLogo; it blocks a second showSplashLogo while the logo is up.
	 */
	private AtomicBoolean mIsSplashLogoPlaying;
	/**
	 * One-way latch so onSplashLogoFinished runs its body only once per instance.
	 */
	private AtomicBoolean mIsSplashLogoFinished;
	private ISplashVideo mSplashVideo;
	private PromptDialog mNoSpaceErrorPromptDialog;
	private PreDownloadLogic.CheckResult mPreDownloadCheckResult;

	private void initWebViewSettings() {
		try {
			// WebView.setDataDirectorySuffix exists from API 28, and Android requires each process
			// that uses WebView to have its own data directory, so the main process (name equal to
			// the package) keeps the default and other processes get their process name as a
			// suffix.
			if (Build.VERSION.SDK_INT >= 28) {
				String processName = AndroidUtile.getProcessName(this);
				if (processName != null && !processName.equals(getPackageName())) {
					WebView.setDataDirectorySuffix(processName);
				}
			}
		} catch (Throwable exception) {
			Log.e("MobaGameUnityActivity",
					"initWebViewSettings, setDataDirectorySuffix, Throwable: " + exception.toString());
		}
	}

	private void showSplashLogo() {
		if (this.mIsSplashLogoPlaying.get()) {
			if (AppInfo.isDebugMode()) {
				Log.w("MobaGameUnityActivity",
						"UnityPlayer, SplashScreen, showSplashLogo, showing...");
			}
			return;
		}
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "UnityPlayer, SplashScreen, showSplashLogo");
		}
		this.mIsSplashLogoPlaying.set(true);
		// Only the stay value is read with false here; it is read again with true in
		// onAnimationEnd once the fade-in ends.
		String startDurationText = this.getAndResetSharedPreferences("__SplashLogoStartDuration__", "0", true);
		String endDurationText = this.getAndResetSharedPreferences("__SplashLogoEndDuration__", "0", true);
		String stayDurationText = this.getAndResetSharedPreferences("__SplashLogoStayDuration__", "0", false);
		long endDuration = 0L;
		long stayDuration = 0L;
		long startDuration = 0L;
		// A single parse failure leaves that value and every later value in this block at 0, which
		// falls back to the defaults below.
		try {
			startDuration = Long.parseLong(startDurationText);
			stayDuration = Long.parseLong(stayDurationText);
			endDuration = Long.parseLong(endDurationText);
		} catch (Throwable throwable) {
			// empty catch block
		}
		// Fallback deadline; for example start 300, end 200 and stay 2000 give 2500 ms, while a
		// missing start or end keeps 1200 ms.
		long totalDuration = 1200L;
		if (startDuration != 0L && endDuration != 0L) {
			totalDuration = startDuration + endDuration + stayDuration;
		}
		try {
			// The deadline is capped so the splash can never last past 5000 ms, and the timer
			// fires 100 ms after it (5100 ms at most).
			if (totalDuration > 5000L) {
				totalDuration = 5000L;
			}
			Handler handler = new Handler(Looper.getMainLooper());
			// Fallback that ends the splash even if the animation callbacks never arrive;
			// stopSplashLogo ignores it when the fade-out already ended the splash.
			handler.postDelayed(new Runnable() {

				public void run() {
					MobaGameUnityActivity.this.stopSplashLogo("onDelayed");
				}
			}, totalDuration + 100L);
		} catch (Throwable throwable) {
			Log.e("MobaGameUnityActivity",
					"UnityPlayer, SplashScreen, showSplashLogo, postDelayed, Throwable: "
							+ throwable.toString());
		}
		client_report_init.analysisStart(NLNodeTypeJ.kShowSplashLogo);
		client_loginv2_data.ReportMainStep(mStaticActivity, client_loginv2_data.mainstep.kShowSplashLogo);
		client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kShowSplashLogo,
				client_loginv2_data.ministep.kShowSplashLogoStart);
		try {
			// -1 is MATCH_PARENT for both sizes and gravity 17 is Gravity.CENTER.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
			layoutParams.gravity = 17;
			layoutParams.topMargin = 0;
			layoutParams.bottomMargin = 0;
			this.mSplashLogoView = this.getLayoutInflater()
					.inflate(com.privotix.unityplugin.unitylauncher.R.layout.splash_screen, null);
			this.mSplashLogoView.setAlpha(1.0f);
			// Visibility 0 is View.VISIBLE.
			this.mSplashLogoView.setVisibility(0);
			this.mViewContainer.addView(this.mSplashLogoView, layoutParams);
			this.mSplashLogoAnimationFadeIn = AnimationUtils.loadAnimation(this.getApplicationContext(),
					com.privotix.unityplugin.unitylauncher.R.anim.fade_in);
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "UnityPlayer, SplashScreen, showSplashLogo"
						+ ", startDuration: " + startDuration
						+ ", endDuration: " + endDuration);
			}
			long defaultDuration = this.mSplashLogoAnimationFadeIn.getDuration();
			// A configured start duration wins; otherwise the fade-in is capped at 1000 ms, and a
			// shorter resource duration is kept.
			if (startDuration != 0L) {
				this.mSplashLogoAnimationFadeIn.setDuration(startDuration);
			} else if (defaultDuration > 1000L) {
				this.mSplashLogoAnimationFadeIn.setDuration(1000L);
			}
			this.mSplashLogoAnimationFadeOut = AnimationUtils.loadAnimation(this.getApplicationContext(),
					com.privotix.unityplugin.unitylauncher.R.anim.fade_out);
			defaultDuration = this.mSplashLogoAnimationFadeOut.getDuration();
			// Same rule for the fade-out, with a 200 ms cap when no end duration is configured.
			if (endDuration != 0L) {
				this.mSplashLogoAnimationFadeOut.setDuration(endDuration);
			} else if (defaultDuration > 200L) {
				this.mSplashLogoAnimationFadeOut.setDuration(200L);
			}
			// Both animations report to this activity, whose onAnimationEnd chains fade-in, stay
			// delay and fade-out.
			this.mSplashLogoAnimationFadeIn.setAnimationListener(this);
			this.mSplashLogoAnimationFadeOut.setAnimationListener(this);
			this.mSplashLogoView.startAnimation(this.mSplashLogoAnimationFadeIn);
			// Brings the logo above the Unity player view that is already in the container.
			this.mSplashLogoView.bringToFront();
		} catch (Throwable throwable) {
			String message = "UnityPlayer, SplashScreen, showSplashLogo, Throwable: " + throwable.toString();
			Log.e("MobaGameUnityActivity", message);
			unity2017_launch_log.report("MobaGameUnityActivity", message);
			// Any failure while building the splash ends it at once, so the launch sequence still
			// reaches onSplashLogoFinished.
			this.stopSplashLogo("Throwable");
		}
	}

	private void stopSplashLogo(String from) {
		if (!this.mIsSplashLogoPlaying.get()) {
			if (AppInfo.isDebugMode()) {
				Log.w("MobaGameUnityActivity",
						"UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from)
								+ ", stopSplashLogo, stoped");
			}
			return;
		}
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "UnityPlayer, SplashScreen, from: "
					+ (from == null ? "null" : from)
					+ ", stopSplashLogo");
		}
		// The flag is cleared and views are touched on the UI thread because the timer or
		// animation callbacks may call this from elsewhere. Repeated calls are absorbed because
		// removeSplashLogoView returns when the view is already gone and onSplashLogoFinished is
		// latched.
		this.runOnUiThread(new Runnable() {

			public void run() {
				MobaGameUnityActivity.this.mIsSplashLogoPlaying.set(false);
				client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kShowSplashLogo,
						client_loginv2_data.ministep.kShowSplashLogoEnd);
				MobaGameUnityActivity.this.removeSplashLogoView("stopSplashLogo");
				MobaGameUnityActivity.this.onSplashLogoFinished("stopSplashLogo");
				client_report_init.analysisEnd(NLNodeTypeJ.kShowSplashLogo);
			}
		});
	}

	/**
	 * Detaches and cancels both animations before removing the view, so neither can call
	 * onAnimationEnd and restart the chain after the splash is ended.
	 */
	private void removeSplashLogoView(String from) {
		if (this.mSplashLogoView == null) {
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity",
						"UnityPlayer, SplashScreen, removeSplashLogoView\uff0c from: "
								+ (from == null ? "null" : from));
			}
			return;
		}
		if (this.mSplashLogoAnimationFadeIn != null) {
			this.mSplashLogoAnimationFadeIn.setAnimationListener(null);
			this.mSplashLogoAnimationFadeIn.cancel();
			this.mSplashLogoAnimationFadeIn = null;
		}
		if (this.mSplashLogoAnimationFadeOut != null) {
			this.mSplashLogoAnimationFadeOut.setAnimationListener(null);
			this.mSplashLogoAnimationFadeOut.cancel();
			this.mSplashLogoAnimationFadeOut = null;
		}
		// The field is cleared at once so later calls return early, while the real removal runs 1
		// ms later on the view's own message queue.
		if (this.mSplashLogoView != null) {
			View view = this.mSplashLogoView;
			this.mSplashLogoView = null;
			String removeFrom = from;
			view.postDelayed(new Runnable() {

				public void run() {
					// Visibility 8 is View.GONE, which hides the view even if removing it from its
					// parent fails.
					view.setVisibility(8);
					ViewParent viewParent = view.getParent();
					if (viewParent != null) {
						if (AppInfo.isDebugMode()) {
							Log.d("MobaGameUnityActivity",
									"UnityPlayer, SplashScreen, removeSplashLogoView, from: "
											+ (removeFrom == null ? "null" : removeFrom)
											+ ", remove splashView from parent: " + viewParent.toString());
						}
						try {
							((ViewGroup) viewParent).removeView(view);
						} catch (Throwable throwable) {
							// empty catch block
						}
					}
				}
			}, 1L);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		try {
			// Only animations other than the two splash fades are logged; the splash ones need no
			// action when they start.
			if (animation != this.mSplashLogoAnimationFadeIn && animation != this.mSplashLogoAnimationFadeOut
					&& AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity",
						"UnityPlayer, SplashScreen, SplashLogo, onAnimationStart: " + animation.toString());
			}
		} catch (Throwable throwable) {
			String message = "UnityPlayer, SplashScreen, SplashLogo, onAnimationStart, Throwable: "
					+ throwable.toString();
			Log.e("MobaGameUnityActivity", message);
			unity2017_launch_log.report("MobaGameUnityActivity", message);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		try {
			// After the fade-in, the logo stays for the configured stay time (0 if unset or
			// unparsable) before the fade-out starts.
			if (animation == this.mSplashLogoAnimationFadeIn) {
				String stayDurationText = this.getAndResetSharedPreferences("__SplashLogoStayDuration__", "0", true);
				long stayDuration = 0L;
				try {
					stayDuration = Long.parseLong(stayDurationText);
				} catch (Throwable throwable) {
					// empty catch block
				}
				if (AppInfo.isDebugMode()) {
					Log.d("MobaGameUnityActivity",
							"UnityPlayer, SplashScreen, SplashLogo, onAnimationEnd staytime: " + stayDuration);
				}
				if (this.mSplashLogoView != null) {
					this.mSplashLogoView.postDelayed(new Runnable() {

						public void run() {
							// If removeSplashLogoView ran during the stay delay, the fade-in field
							// is already null and no fade-out is started on a removed view.
							if (mSplashLogoAnimationFadeIn != null) {
								mSplashLogoAnimationFadeIn.setAnimationListener(null);
								mSplashLogoAnimationFadeIn = null;
								if (mSplashLogoView != null) {
									mSplashLogoView.startAnimation(MobaGameUnityActivity.this.mSplashLogoAnimationFadeOut);
									mSplashLogoView.bringToFront();
								}
							}
						}
					}, stayDuration);
				}
			} else if (animation == this.mSplashLogoAnimationFadeOut) {
				// The fade-out ending is the normal way the splash ends, before the fallback
				// timer.
				this.stopSplashLogo("onAnimationEnd-FadeOut");
			} else if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity",
						"UnityPlayer, SplashScreen, SplashLogo, onAnimationEnd: " + animation.toString());
			}
		} catch (Throwable throwable) {
			String message = "UnityPlayer, SplashScreen, SplashLogo, onAnimationEnd, Throwable: " + throwable.toString();
			Log.e("MobaGameUnityActivity", message);
			unity2017_launch_log.report("MobaGameUnityActivity", message);
		}
	}

	private void onSplashLogoFinished(String from) {
		// Without this latch, a second path into here would run checkStartGame and the
		// splash-video check twice.
		if (this.mIsSplashLogoFinished.get()) {
			return;
		}
		this.mIsSplashLogoFinished.set(true);
		// checkStartGame runs before the splash-video check.
		this.checkStartGame("onSplashLogoFinished");
		if (from == null) {
			from = "null";
		}
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "UnityPlayer, SplashScreen, onSplashLogoFinished, from: "
					+ from + ", isUnityPlayerRemoved: " + this.mIsUnityPlayerRemoved);
		}
		this.mSplashVideo.checkPlaySplashVideo(from);
	}

	private void showNoSpaceError(String reason, String tips, final boolean isShowPhoneStorage) {
		// The dialog is shown at most once per activity instance, even if several callers report
		// no space.
		if (this.mIsNoSpaceErrorShown) {
			return;
		}
		this.mIsNoSpaceErrorShown = true;
		if (reason == null) {
			reason = "";
		}
		if (tips == null) {
			tips = "";
		}

		final String errmsg = "Show no space error(" + reason + ")";
		Log.e("MobaGameUnityActivity", errmsg);
		unity2017_launch_log.report("MobaGameUnityActivity", errmsg);
		// An empty tip falls back to the SpaceTips string resource.
		final String fShowTips = tips == null || tips.isEmpty()
				? this.getString(com.privotix.unityplugin.unitylauncher.R.string.SpaceTips)
				: tips;
		runOnUiThread(new Runnable() {

			public void run() {
				// Any older dialog is dismissed first so only one no-space dialog is on screen.
				if (mNoSpaceErrorPromptDialog != null) {
					mNoSpaceErrorPromptDialog.dismiss();
					mNoSpaceErrorPromptDialog = null;
				}
				mNoSpaceErrorPromptDialog = new PromptDialog(MobaGameUnityActivity.this).setDialogType(4)
						.setAnimationEnable(true).setContentText(fShowTips)
						.setPositiveListener(com.privotix.unityplugin.unitylauncher.R.string.button_ok,
								new PromptDialog.OnPositiveListener() {
					@Override
					public void onClick(PromptDialog dialog) {
						dialog.dismiss();
						mNoSpaceErrorPromptDialog = null;
						// The OK button opens the system internal-storage settings when
						// isShowPhoneStorage is true; otherwise it restarts the app.
						if (isShowPhoneStorage) {
							Intent intent = new Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
							startActivity(intent);
						} else {
							restart("showNoSpaceError");
						}
					}
				});
				mNoSpaceErrorPromptDialog.show();
			}
		});
	}

	private void restart(String from) {
		if (from == null) {
			from = "null";
		}
		// Restart runs once; later calls only log.
		if (this.mIsRestart) {
			Log.w("MobaGameUnityActivity", "restart, from: " + from + ", restart...");
			return;
		}
		this.mIsRestart = true;
		try {
			Intent intent = this.getIntent();
			if (intent != null) {
				// The launch intent is marked with -1 under "__ACTIVITY_TAG_" before the restart.
				intent.putExtra("__ACTIVITY_TAG_", -1);
			}
			Log.d("MobaGameUnityActivity", "restart"
					+ ", from: " + from
					+ ", pid: " + android.os.Process.myPid()
					+ ", tid: " + android.os.Process.myTid()
					+ ", threadId: " + Thread.currentThread().getId());
			// Pending reports get their wait before the app goes down.
			this.checkReport("restart");
			AndroidUtile.ReStart(this, 10);
		} catch (Throwable throwable) {
			String message = "restart, from: " + from + ", Throwable: " + throwable.toString();
			Log.e("MobaGameUnityActivity", message);
			unity2017_launch_log.report("MobaGameUnityActivity", message);
		}
	}

	private void killMe(String from) {
		if (from == null) {
			from = "null";
		}
		// Same one-shot guard as restart, using its own flag.
		if (this.mIsKilled) {
			Log.w("MobaGameUnityActivity", "killMe, from: " + from + ", killed...");
			return;
		}
		this.mIsKilled = true;
		try {
			Intent intent = this.getIntent();
			if (intent != null) {
				intent.putExtra("__ACTIVITY_TAG_", -1);
			}
			Log.d("MobaGameUnityActivity", "killMe"
					+ ", from: " + from
					+ ", pid: " + android.os.Process.myPid()
					+ ", tid: " + android.os.Process.myTid()
					+ ", threadId: " + Thread.currentThread().getId());
			this.checkReport("killMe");
			try {
				// Finish and kill are wrapped separately so a failure in finish still lets the
				// process be killed.
				this.finish();
			} catch (Throwable throwable) {
				Log.e("MobaGameUnityActivity",
						"killMe, from: " + from + ", finish, Throwable: " + throwable.toString());
			}
			try {
				android.os.Process.killProcess(android.os.Process.myPid());
			} catch (Throwable throwable) {
				Log.e("MobaGameUnityActivity",
						"killMe, from: " + from + ", killProcess, Throwable: " + throwable.toString());
			}
		} catch (Throwable throwable) {
			String message = "killMe, from: " + from + ", Throwable: " + throwable.toString();
			Log.e("MobaGameUnityActivity", message);
			unity2017_launch_log.report("MobaGameUnityActivity", message);
		}
	}

	// Waits up to about one second for pending reports to finish.
	private void checkReport(String from) {
		if (from == null) {
			from = "null";
		}
		try {
			// Polls every 50 ms and returns as soon as ReportManager and the cold-start log are
			// both idle; this blocks the calling thread.
			long startTime = SystemClock.elapsedRealtime();
			if (ReportManager.IsRunning()) {
				Log.w("MobaGameUnityActivity", "checkReport: " + from
						+ ", ReportManager is running...");
			}
			if (sdk_coldstartapp_elapsedtime_log.IsRunning()) {
				Log.w("MobaGameUnityActivity", "checkReport: " + from
						+ ", SDKCommonReport is running...");
			}
			long waited;
			do {
				if (!ReportManager.IsRunning() && !sdk_coldstartapp_elapsedtime_log.IsRunning()) return;
				try {
					Thread.sleep(50L);
				} catch (Throwable throwable) {
					// empty catch block
				}
				// With no report finishing, the loop ends after about 20 polls, and the log then
				// shows waited/1000 as 1 because of integer division.
				waited = SystemClock.elapsedRealtime() - startTime;
			} while (waited < 1000L);
			Log.w("MobaGameUnityActivity", "checkReport: " + from
					+ ", has been waiting for " + waited / 1000L
					+ " seconds, there may be a network error!");
		} catch (Throwable throwable) {
			String message = "checkReport: " + from + ", Throwable: " + throwable.toString();
			Log.e("MobaGameUnityActivity", message);
			unity2017_launch_log.report("MobaGameUnityActivity", message);
		}
	}

	private void preSetup(String from) {
		new PreSetupLogic(this, from).start();
	}

	final void GotoPresetup() {
		// The splash starts first so it is on screen while the pre-setup checks run.
		showSplashLogo();
		// The "__SDKOverrideExec__" preference is cleared before the override account and zone are
		// reported with the "preSetup" tag.
		Utile.SetSharedPreferences(this, "__SDKOverrideExec__", "", true);
		String str = Utile.GetSharedPreferences(this, "__SDKOverrideZoneId__", "");
		sdk_coldstartapp_elapsedtime_log.Report(this, "SDKOverride",
				Utile.GetSharedPreferences(this, "__SDKOverrideAccountId__", ""),
				str, "", "preSetup");
		doPreSetup();
	}

	private boolean checkExtract(String from) {
		// A non-empty result from canStartUnity means extraction is needed; it is then recorded in
		// AppInfo and shared preferences, reported as a login step, and started, and true tells
		// the caller extraction has begun.
		String info = UnityConfig.canStartUnity("MobaGameUnityActivity", from, true, true);
		if (info != null && !info.isEmpty()) {
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "checkExtract, from: "
						+ (from == null ? "null" : from)
						+ ", info: " + info);
			}
			AppInfo.setExtractAll(true);
			Utile.SetSharedPreferences(this, "__If_Extracted_Resources__", "1", true);
			client_loginv2_data.ReportMainStep(mStaticActivity, client_loginv2_data.mainstep.kExtract);
			client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kExtract,
					client_loginv2_data.ministep.kExtractStart);
			this.extractAll("Extract With " + info);
			return true;
		}
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity",
					"checkExtract, from: " + (from == null ? "null" : from));
		}
		return false;
	}

	private void doPreSetup() {
		// The first call reports the pre-download step and configures PreDownloadLogic logging and
		// its persistent assets path before any check runs.
		if (this.mPreDownloadLogicCheckCount <= 0) {
			client_loginv2_data.ReportMainStep(mStaticActivity, client_loginv2_data.mainstep.kPreDownload);
			client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kPreDownload,
					client_loginv2_data.ministep.kPreDownloadStart);
			PreDownloadLogic.setLoggable(AppInfo.isDebugMode());
			PreDownloadLogic.setPersistentAssetsDataPath(this.mPersistentAssetsDataPath);
		}
		++this.mPreDownloadLogicCheckCount;
		// Each call runs one check until the count passes the override type count. For example,
		// with a count of 2, calls one and two run PreDownloadLogic.check and the third call
		// finishes pre-setup.
		if (this.mPreDownloadLogicCheckCount <= PreDownloadLogic.getOverrideTypeCount()) {
			this.mUsePreDownloadLogic = PreDownloadLogic.check(this, this.mPreDownloadCheckResult);
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "doPreSetup"
						+ ", PreDownloadLogic.check " + this.mPreDownloadLogicCheckCount
						+ ": [" + this.mUsePreDownloadLogic + "]");
			}
			// An empty or null check result means no pre-download is needed, so pre-setup finishes
			// without waiting for another call.
			if (this.mUsePreDownloadLogic == null || this.mUsePreDownloadLogic.isEmpty()) {
				this.onPreSetupFinished();
			}
		} else {
			this.onPreSetupFinished();
		}
	}

}
