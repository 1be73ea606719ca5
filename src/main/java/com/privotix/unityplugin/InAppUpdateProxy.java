/*
 * Wraps the Play in-app update API for callers that pass plain listeners instead of Tasks.
 * checkAppUpdateInfo must run first, because it lazily creates the one shared AppUpdateManager
 * that registerListener, unregisterListener, startUpdateFlowForResult and completeUpdate all
 * depend on; until then each of them logs and returns or reports a failure.
 * startUpdateFlowForResult stores the caller's ActivityResultCallback, and the host activity must
 * forward its results to onActivityResult so that callback hears how the flow ended. Most failures
 * reach listeners as Strings rather than as thrown exceptions, and the string helpers turn API
 * status ints into names for the debug logs.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallErrorCode;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class InAppUpdateProxy {
	private static final String TAG = "InAppUpdateProxy";
	/**
	 * When false, every log call in this class is skipped; listeners are still told of failures
	 * either way.
	 */
	private static boolean mDebug = false;
	/**
	 * Shared by all methods and created only once, on the first checkAppUpdateInfo call, with the
	 * Context given then.
	 */
	private static AppUpdateManager mAppUpdateManager = null;
	/**
	 * Set by startUpdateFlowForResult once its null checks pass and kept after a result arrives,
	 * so a later flow replaces it; onActivityResult reads it.
	 */
	private static ActivityResultCallback mActivityResultCallback = null;

	/**
	 * Receives the update flow's outcome in the shape of an activity result, either forwarded by
	 * onActivityResult or, when the flow could not start, built here with
	 * RESULT_IN_APP_UPDATE_FAILED and null data.
	 */
	public interface ActivityResultCallback {
		void onResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * On success checkAppUpdateInfo calls both onComplete and onSuccess with the same info; on a
	 * failed task onFailure can be called twice, once from the completion handler and once from
	 * the failure handler, with different messages.
	 */
	public interface AppUpdateInfoTaskListener {
		void onComplete(AppUpdateInfo appUpdateInfo);
		void onSuccess(AppUpdateInfo appUpdateInfo);
		void onFailure(String errorMessage);
	}

	/**
	 * completeUpdate calls onComplete whenever its task finishes, plus onSuccess or onFailure for
	 * the outcome.
	 */
	public interface CompleteUpdateListener {
		void onComplete();
		void onSuccess();
		void onFailure(String errorMessage);
	}

	/**
	 * onStateUpdate and onFailure have empty bodies, so an instance reacts to nothing unless a
	 * subclass overrides them; the name given at construction is only stored and read back through
	 * getName.
	 */
	public static class AppUpdateInstallStateUpdatedListener implements InstallStateUpdatedListener {
		private String mName = null;
		public AppUpdateInstallStateUpdatedListener(String name) {
			mName = name;
		}
		public String getName() {
			return mName;
		}
		@Override
		public void onStateUpdate(InstallState state) {

		}
		/**
		 * Not part of InstallStateUpdatedListener; startUpdateFlowForResult calls it with a reason
		 * when the flow cannot be started.
		 */
		public void onFailure(String errorMessage) {

		}
	}
	/**
	 * Class.forName throws when the update classes are not packaged; catching Throwable covers
	 * errors as well as exceptions, so a missing library yields false rather than a crash.
	 */
	static public boolean isAvailable() {
		boolean result = false;
		try {
			Class inAppUpdateProxyClass = Class.forName("com.google.android.play.core.appupdate.AppUpdateManager");
			if (inAppUpdateProxyClass != null) {
				result = true;
			}
		} catch(Throwable e) {
			if (mDebug) {
				Utile.LogWarn(TAG, "isAvailable, Throwable: " + e.toString());
			}
		}
		return result;
	}
	static public void setDebug(boolean flag) {
		mDebug = flag;
	}
	static public void checkAppUpdateInfo(Context context, final AppUpdateInfoTaskListener listener) {
		// Without the library no manager is created, so the later calls that need it will also
		// fail.
		if (!InAppUpdateProxy.isAvailable()) {
			if (listener != null) {
				listener.onFailure("API 21");
			}
			return;
		}
		if (mDebug) {
			Utile.LogDebug(TAG, "checkAppUpdateInfo...");
		}
		try {
			// The manager is made only once; the Context from the first call is the one it keeps,
			// and Contexts passed later are ignored.
			if (mAppUpdateManager == null) {
				mAppUpdateManager = AppUpdateManagerFactory.create(context);
			}

			// All three handlers below are attached to the same task, so a successful lookup
			// reaches the listener through both onComplete and onSuccess.
			Task<AppUpdateInfo> task = mAppUpdateManager.getAppUpdateInfo();
			task.addOnCompleteListener(
					new OnCompleteListener<AppUpdateInfo>() {
						@Override
						public void onComplete(Task<AppUpdateInfo> task) {
							if (task == null) {
								if (mDebug) {
									Utile.LogWarn(TAG, "checkAppUpdateInfo, onComplete, task is null");
								}
								if (listener != null) {
									listener.onFailure("onComplete, task is null");
								}
								return;
							}

							// These guards run inside the completion handler, so a failed task
							// gets onFailure here as well as from the failure handler.
							if (!task.isComplete()) {
								if (mDebug) {
									Utile.LogWarn(TAG, "checkAppUpdateInfo, onComplete, task is not complete");
								}
								if (listener != null) {
									listener.onFailure("onComplete, task is not complete");
								}
								return;
							}

							if (!task.isSuccessful()) {
								if (mDebug) {
									Utile.LogWarn(TAG, "checkAppUpdateInfo, onComplete, task is not successful");
								}
								if (listener != null) {
									listener.onFailure("onComplete, task is not successful");
								}
								return;
							}


							// getResult is read only after isSuccessful, since on a failed task it
							// throws instead of returning.
							AppUpdateInfo appUpdateInfo = task.getResult();
							if (appUpdateInfo == null) {
								if (mDebug) {
									Utile.LogWarn(TAG, "checkAppUpdateInfo, onComplete, appUpdateInfo is null");
								}
								if (listener != null) {
									listener.onFailure("onComplete, appUpdateInfo is null");
								}
								return;
							}

							// The info is unpacked only for the log line; the listener gets the
							// object itself.
							if (mDebug) {
								String packageName = appUpdateInfo.packageName();
								int availableVersionCode = appUpdateInfo.availableVersionCode();
								int updateAvailability = appUpdateInfo.updateAvailability();
								int installStatus = appUpdateInfo.installStatus();
								Utile.LogDebug(TAG,
										"checkAppUpdateInfo, onComplete" +
												", packageName: " + packageName +
												", availableVersionCode: " + availableVersionCode +
												", updateAvailability: " + InAppUpdateProxy.getUpdateAvailabilityString(updateAvailability) +
												", installStatus: " + InAppUpdateProxy.getInstallStatusString(installStatus) +
												""
								);
							}

							if (listener != null) {
								listener.onComplete(appUpdateInfo);
							}
						}
					}
			);
			task.addOnSuccessListener(
					new OnSuccessListener<AppUpdateInfo>() {
						@Override
						public void onSuccess(AppUpdateInfo appUpdateInfo) {
							if (appUpdateInfo == null) {
								if (mDebug) {
									Utile.LogWarn(TAG, "checkAppUpdateInfo, onSuccess, appUpdateInfo is null");
								}
								if (listener != null) {
									listener.onFailure("onSuccess, appUpdateInfo is null");
								}
								return;
							}

							if (mDebug) {
								String packageName = appUpdateInfo.packageName();
								int availableVersionCode = appUpdateInfo.availableVersionCode();
								int updateAvailability = appUpdateInfo.updateAvailability();
								int installStatus = appUpdateInfo.installStatus();
								Utile.LogDebug(TAG,
										"checkAppUpdateInfo, onSuccess" +
												", packageName: " + packageName +
												", availableVersionCode: " + availableVersionCode +
												", updateAvailability: " + InAppUpdateProxy.getUpdateAvailabilityString(updateAvailability) +
												", installStatus: " + InAppUpdateProxy.getInstallStatusString(installStatus) +
												""
								);
							}
							if (listener != null) {
								listener.onSuccess(appUpdateInfo);
							}
						}
					}
			);
			task.addOnFailureListener(
					new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							// A null exception still produces the message "Unknown Error", so the
							// listener never receives null.
							String errorMessage = "Unknown Error";
							if (e != null) {
								errorMessage = e.toString();
							}
							if (mDebug) {
								Utile.LogWarn(TAG, "checkAppUpdateInfo, onFailure: " + errorMessage);
							}
							if (listener != null) {
								listener.onFailure("onFailure: " + errorMessage);
							}
						}
					}
			);
		} catch (Throwable e) {
			// Reached when the factory or getAppUpdateInfo throws synchronously; no task handlers
			// were attached then, so this is the only failure report.
			if (mDebug) {
				Utile.LogError(TAG, "checkAppUpdateInfo, Throwable: " + e.toString());
			}
			if (listener != null) {
				listener.onFailure("Throwable: " + e.toString());
			}
		}
	}
	/**
	 * Only logs while no checkAppUpdateInfo call has created the manager, so a listener registered
	 * that early never hears install states.
	 */
	static public void registerListener(AppUpdateInstallStateUpdatedListener listener) {
		if (mAppUpdateManager == null) {
			if (mDebug) {
				Utile.LogError(TAG, "registerListener, AppUpdateManager is null");
			}
			return;
		}
		mAppUpdateManager.registerListener(listener);
	}
	/**
	 * Same guard as registerListener: before the manager exists the call only logs.
	 */
	static public void unregisterListener(AppUpdateInstallStateUpdatedListener listener) {
		if (mAppUpdateManager == null) {
			if (mDebug) {
				Utile.LogError(TAG, "unregisterListener, AppUpdateManager is null");
			}
			return;
		}
		mAppUpdateManager.unregisterListener(listener);
	}
	/**
	 * Reports through the callback and listener, not its return value, which is false on every
	 * path, even when the flow starts. A failure before the flow starts sends
	 * RESULT_IN_APP_UPDATE_FAILED with request code MAIN_APP_UPDATE_FLOW straight to the callback;
	 * a started flow reports later through onActivityResult.
	 */
	static public boolean startUpdateFlowForResult(
			final AppUpdateInfo appUpdateInfo,
			int appUpdateType,
			Activity activity,
			ActivityResultCallback activityResultCallback,
			AppUpdateInstallStateUpdatedListener listener) {

		if (mAppUpdateManager == null) {
			if (mDebug) {
				Utile.LogError(TAG,
						"startUpdateFlowForResult" +
								", appUpdateType: " + InAppUpdateProxy.getAppUpdateTypeString(appUpdateType) +
								", AppUpdateManager is null"
								+ ""
				);
			}
			// The failure is delivered directly and mActivityResultCallback is left unchanged, so
			// onActivityResult would still reach any earlier stored callback.
			if (activityResultCallback != null) {
				activityResultCallback.onResult(
						MobaGameActivityTags.MAIN_APP_UPDATE_FLOW,
						ActivityResult.RESULT_IN_APP_UPDATE_FAILED,
						null
				);
			}
			if (listener != null) {
				listener.onFailure("AppUpdateManager is null");
			}
			return false;
		}

		if (appUpdateInfo == null) {
			if (mDebug) {
				Utile.LogError(TAG,
						"startUpdateFlowForResult" +
								", appUpdateType: " + InAppUpdateProxy.getAppUpdateTypeString(appUpdateType) +
								", appUpdateInfo is null"
								+ ""
				);
			}
			if (activityResultCallback != null) {
				activityResultCallback.onResult(
						MobaGameActivityTags.MAIN_APP_UPDATE_FLOW,
						ActivityResult.RESULT_IN_APP_UPDATE_FAILED,
						null
				);
			}
			if (listener != null) {
				listener.onFailure("AppUpdateInfo is null");
			}
			return false;
		}

		if (mDebug) {
			Utile.LogDebug(TAG,
					"startUpdateFlowForResult" +
							", appUpdateType: " + InAppUpdateProxy.getAppUpdateTypeString(appUpdateType) +
							""
			);
		}

		// Stored before the flow starts, since the activity result can only come back through
		// onActivityResult; if starting throws, the callback is also told directly below.
		mActivityResultCallback = activityResultCallback;
		try {
			// appUpdateType is passed through unchecked; FLEXIBLE and IMMEDIATE are the only
			// values getAppUpdateTypeString names.
			AppUpdateOptions appUpdateOptions = AppUpdateOptions.newBuilder(appUpdateType).build();
			// MAIN_APP_UPDATE_FLOW is the request code onActivityResult matches on, so both places
			// must use the same constant.
			mAppUpdateManager.startUpdateFlowForResult(
					appUpdateInfo,
					activity,
					appUpdateOptions,
					MobaGameActivityTags.MAIN_APP_UPDATE_FLOW
			);
		} catch (Throwable e) {
			if (mDebug) {
				Utile.LogError(TAG,
						"startUpdateFlowForResult" +
								", appUpdateType: " + InAppUpdateProxy.getAppUpdateTypeString(appUpdateType) +
								", Throwable: " + e.toString()
								+ ""
				);
			}
			if (activityResultCallback != null) {
				activityResultCallback.onResult(
						MobaGameActivityTags.MAIN_APP_UPDATE_FLOW,
						ActivityResult.RESULT_IN_APP_UPDATE_FAILED,
						null
				);
			}
			if (listener != null) {
				listener.onFailure("startUpdateFlowForResult, Throwable: " + e.toString());
			}
		}
		return false;
	}
	/**
	 * Asks Play to install an update that has already been downloaded; needs the manager created
	 * by checkAppUpdateInfo.
	 */
	static public void completeUpdate(final CompleteUpdateListener listener) {
		if (mAppUpdateManager == null) {
			if (mDebug) {
				Utile.LogError(TAG, "completeUpdate, AppUpdateManager is null");
			}
			if (listener != null) {
				listener.onFailure("AppUpdateManager is null");
			}
			return;
		}
		try {
			Task<Void> task = mAppUpdateManager.completeUpdate();
			task.addOnCompleteListener(
					new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							if (mDebug) {
								Utile.LogDebug(TAG, "completeUpdate, onComplete");
							}
							if (listener != null) {
								listener.onComplete();
							}
						}
					}
			);
			task.addOnSuccessListener(
					new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void unused) {
							if (mDebug) {
								Utile.LogDebug(TAG, "completeUpdate, onSuccess");
							}
							if (listener != null) {
								listener.onSuccess();
							}
						}
					}
			);
			task.addOnFailureListener(
					new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							// Unlike checkAppUpdateInfo, the message reaches the listener without
							// an "onFailure: " prefix.
							String errorMessage = "Unknown Error";
							if (e != null) {
								errorMessage = e.toString();
							}
							if (mDebug) {
								Utile.LogWarn(TAG, "completeUpdate, onFailure: " + errorMessage);
							}
							if (listener != null) {
								listener.onFailure(errorMessage);
							}
						}
					}
			);
		} catch (Throwable e) {
			if (mDebug) {
				Utile.LogError(TAG, "completeUpdate, Throwable: " + e.toString());
			}
			if (listener != null) {
				listener.onFailure("Throwable: " + e.toString());
			}
		}
	}


	/**
	 * Maps the known UpdateAvailability constants to their names and any other value to its
	 * decimal text, so an unlisted 99 becomes "99"; it never returns null.
	 */
	static public String getUpdateAvailabilityString(int updateAvailability) {
		if (updateAvailability == UpdateAvailability.UNKNOWN) {
			return "UNKNOWN";
		}
		else if (updateAvailability == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
			return "UPDATE_NOT_AVAILABLE";
		}
		else if (updateAvailability == UpdateAvailability.UPDATE_AVAILABLE) {
			return "UPDATE_AVAILABLE";
		}
		else if (updateAvailability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
			return "DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS";
		}
		else {
			return String.valueOf(updateAvailability);
		}
	}
	/**
	 * Same scheme for update types; only FLEXIBLE and IMMEDIATE have names.
	 */
	static public String getAppUpdateTypeString(int appUpdateType) {
		if (appUpdateType == AppUpdateType.FLEXIBLE) {
			return "FLEXIBLE";
		}
		else if (appUpdateType == AppUpdateType.IMMEDIATE) {
			return "IMMEDIATE";
		}
		else {
			return String.valueOf(appUpdateType);
		}
	}
	/**
	 * Same scheme for install states, used in checkAppUpdateInfo's debug logs.
	 */
	static public String getInstallStatusString(int installStatus) {
		if (installStatus == InstallStatus.UNKNOWN) {
			return "UNKNOWN";
		}
		else if (installStatus == InstallStatus.PENDING) {
			return "PENDING";
		}
		else if (installStatus == InstallStatus.DOWNLOADING) {
			return "DOWNLOADING";
		}
		else if (installStatus == InstallStatus.DOWNLOADED) {
			return "DOWNLOADED";
		}
		else if (installStatus == InstallStatus.INSTALLING) {
			return "INSTALLING";
		}
		else if (installStatus == InstallStatus.INSTALLED) {
			return "INSTALLED";
		}
		else if (installStatus == InstallStatus.FAILED) {
			return "FAILED";
		}
		else if (installStatus == InstallStatus.CANCELED) {
			return "CANCELED";
		}
		else if (installStatus == InstallStatus.REQUIRES_UI_INTENT) {
			return "REQUIRES_UI_INTENT";
		}
		else {
			return String.valueOf(installStatus);
		}
	}
	/**
	 * Same scheme for install error codes; an unlisted code comes back as its number.
	 */
	static public String getInstallErrorCodeString(int installErrorCode) {
		if (installErrorCode == InstallErrorCode.NO_ERROR) {
			return "NO_ERROR";
		}
		else if (installErrorCode == InstallErrorCode.NO_ERROR_PARTIALLY_ALLOWED) {
			return "NO_ERROR_PARTIALLY_ALLOWED";
		}
		else if (installErrorCode == InstallErrorCode.ERROR_UNKNOWN) {
			return "ERROR_UNKNOWN";
		}
		else if (installErrorCode == InstallErrorCode.ERROR_API_NOT_AVAILABLE) {
			return "ERROR_API_NOT_AVAILABLE";
		}
		else if (installErrorCode == InstallErrorCode.ERROR_INVALID_REQUEST) {
			return "ERROR_INVALID_REQUEST";
		}
		else if (installErrorCode == InstallErrorCode.ERROR_INSTALL_UNAVAILABLE) {
			return "ERROR_INSTALL_UNAVAILABLE";
		}
		else if (installErrorCode == InstallErrorCode.ERROR_INSTALL_NOT_ALLOWED) {
			return "ERROR_INSTALL_NOT_ALLOWED";
		}
		else if (installErrorCode == InstallErrorCode.ERROR_DOWNLOAD_NOT_PRESENT) {
			return "ERROR_DOWNLOAD_NOT_PRESENT";
		}
		else if (installErrorCode == InstallErrorCode.ERROR_INTERNAL_ERROR) {
			return "ERROR_INTERNAL_ERROR";
		}
		else {
			return String.valueOf(installErrorCode);
		}
	}

	/**
	 * The host activity must call this from its own onActivityResult; results with any other
	 * request code are ignored, and the stored callback stays set after use.
	 */
	static public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MobaGameActivityTags.MAIN_APP_UPDATE_FLOW) {
			if (mActivityResultCallback != null) {
				mActivityResultCallback.onResult(requestCode, resultCode, data);
			}
		}
	}
}
