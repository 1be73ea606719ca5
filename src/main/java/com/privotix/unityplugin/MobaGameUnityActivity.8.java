/*
 * Decides at startup whether the native (C++) login path is used, then waits for several
 * asynchronous conditions before starting it. The switch comes from cached preferences or, if none
 * is cached, from a POST to the version server raced against a one-second timer; whichever answers
 * first is applied and persisted. A semicolon-separated switch string is split into per-feature
 * integer preferences, which are then folded into a combined flag on AppInfo.
 * checkNativeLoginInitAndLoad is the join point: it is re-entered after pre-setup, after the
 * switch decision and after device information loads, and it reaches nativeLoginAsync only once
 * all of these are done.
 */
package com.privotix.unityplugin;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.animation.Animation;

import com.privotix.common.network.http.HttpWebRequest;
import com.privotix.common.network.http.IAsyncCallback;
import com.privotix.common.network.http.IWebResponse;
import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.unityplugin.report.NLNodeTypeJ;
import com.privotix.unityplugin.report.client_loginv2_data;
import com.privotix.unityplugin.report.client_report_init;
import com.lanrevo.sdk.DeviceInformation;
import com.unity3d.player.UnityPlayerActivity;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class MobaGameUnityActivity extends UnityPlayerActivity implements
		Animation.AnimationListener, ISevenZipTaskCallback {
	
	/**
	 * Passed as the context to the login-step reports.
	 */
	private static MobaGameUnityActivity mStaticActivity;
	
	/**
	 * Set by onPreSetupFinished; one of the gates that checkNativeLoginInitAndLoad waits on.
	 */
	private AtomicBoolean mIsPreSetupFinished;
	
	/**
	 * True once the switch decision is known, either from cache (ifCClass > 0) or from the server
	 * reply or timeout.
	 */
	private AtomicBoolean mIsNativeLoginIfCClassFinished;
	/**
	 * Buffer that the HTTP request writes its body into; it is created or reset in getOutputStream
	 * and set to null after onResult reads it.
	 */
	private ByteArrayOutputStream mNativeLoginIfCClassBAOutputStream;
	/**
	 * Guards onNativeLoginIfCClassServerReturn so that only the first of the timeout and the
	 * server reply is applied.
	 */
	private AtomicBoolean mIsNativeLoginIfCClassServerReturned;
	
	/**
	 * Set only when the remaining main-control counter was positive in initNativeLoginSwitch;
	 * cleanNativeLoginSwitch clears it.
	 */
	private boolean mUseNativeLoginMainCtrl;
	private boolean mUseNativeLoginCopyLoadSO;
	
	/**
	 * Set on the main thread once DeviceInformation reports finished; checked only when
	 * DeviceInformationSettings.shouldMask() is true.
	 */
	private AtomicBoolean mIsDeviceInformationFinish;
    /**
     * Ensures the polling thread in checkDeviceInformationFinish is started at most once.
     */
    private AtomicBoolean mIsDeviceInformationFinishCheck;

	/**
	 * Folds the feature preferences into one decimal flag, and only when main control is enabled.
	 * For example, login, update and copy-load all enabled give 1 + 10 + 1000 = 1011; with main
	 * control at 0 the flag stays 0 whatever the others hold.
	 */
	private void checkNativeLoginCClass() {
		try {
			if (NativeLogin.isChannelAvailable()) {
				int cppOptFlag = 0;
				// check whether cpp-main-control is enabled, update
				// cpp-*-opt flag as well
				if (UnityPlayerPrefs.getInt(this, "newcoldstart_mainctrl", 0) > 0) {
					// update cpp login optimization flag
					if (UnityPlayerPrefs.getInt(this, "newcoldstart_cpp_login", 0) > 0) {
						cppOptFlag += 1;
					}
					// update cpp update optimization flag
					if (UnityPlayerPrefs.getInt(this, "newcoldstart_cpp_update", 0) > 0) {
						cppOptFlag += 10;
					}
					
					if (UnityPlayerPrefs.getInt(this, "newcoldstart_cppcopyloadso4java", 0) > 0) {
					    cppOptFlag += 1000;
					}
				}
				if (AppInfo.isDebugMode()) {
					Log.d("MobaGameUnityActivity", "checkNativeLoginCClass, cppOptFlag: " + cppOptFlag);
				}
				// A disabled channel leaves the AppInfo value untouched, and any exception is
				// logged and swallowed.
				AppInfo.setCClass(cppOptFlag);
				
			}
		} catch (Throwable t) {
			Log.e("MobaGameUnityActivity", "checkNativeLoginCClass, Throwable: " + t.toString());
		}
	}
	
	/**
	 * Loads the cached switch state into AppInfo. When no state has ever been stored, the default
	 * is 1 if the string resource holds a positive integer and 0 otherwise. A resource that is
	 * missing or not numeric keeps the default at 0.
	 */
	private void checkNativeLoginIfCClass() {
		try {
			if (NativeLogin.isChannelAvailable()) {
				int ifCClassDefaultValue = 0;
				if (!UnityPlayerPrefs.contains(this, "newcoldstart_ifcclass")) {
					Resources res = getResources();
					int resID = res.getIdentifier("mlsdk_unitylauncher_newcoldstart_mainctrl", "string",
							getPackageName());
					if (resID > 0) {
						try {
							int val = Integer.parseInt(res.getString(resID));
							if (val > 0) {
								// try use resource predefined value
								ifCClassDefaultValue = 1;
							}
						} catch (Throwable t2) {
							if (AppInfo.isDebugMode()) {
								Log.e("MobaGameUnityActivity",
										"checkNativeLoginIfCClass, parse mlsdk_unitylauncher_newcoldstart_mainctrl Exception:" + t2);
							}
						}
					}
				}
				int ifCClass = UnityPlayerPrefs.getInt(this, "newcoldstart_ifcclass", ifCClassDefaultValue);
				if (AppInfo.isDebugMode()) {
					Log.d("MobaGameUnityActivity", "checkNativeLoginIfCClass: " + ifCClass);
				}
				AppInfo.setIfCClass(ifCClass);
			}
		} catch (Throwable t) {
			Log.e("MobaGameUnityActivity", "checkNativeLoginIfCClass, Throwable: " + t.toString());
		}
	}
	
	/**
	 * Uses the cached decision when there is one; otherwise it asks the server. State 1 replays
	 * the stored switch string, and state 2 is already final. State 0 sets the finished flag
	 * false, starts a one-second timer and a POST with one-second timeouts. The timer and the
	 * reply both end in onNativeLoginIfCClassServerReturn, and only the first one counts.
	 */
	private void checkNativeLoginRequestIfCClass() {
		try {
			if (NativeLogin.isChannelAvailable()) {
				int ifCClass = AppInfo.getIfCClass();
				if (AppInfo.isDebugMode()) {
					Log.d("MobaGameUnityActivity", "checkNativeLoginRequestIfCClass: " + ifCClass);
				}
				if (ifCClass == 1) {
					try {
						// use previous good params
						String paramsDefaultVal = "999;999;999;999;999;0;999;999";
						String params = UnityPlayerPrefs.getString(this, "newcoldstart_ifcclass_params", paramsDefaultVal);
						if (params != null && !params.isEmpty()) {
							parseNativeLoginSwitch("UnityPlayerPrefs", params);
							checkNativeLoginCClass();
						} else {
							if (AppInfo.isDebugMode()) {
								Log.e("MobaGameUnityActivity",
										"checkNativeLoginRequestIfCClass, params is null or empty");
							}
							UnityPlayerPrefs.setInt(this, "newcoldstart_ifcclass", 0);
							ifCClass = 0;
							AppInfo.setIfCClass(ifCClass);
						}
					} catch (Throwable t2) {
						Log.e("MobaGameUnityActivity", "checkNativeLoginIfCClass, params, Throwable: " + t2.toString());
					}
					
				}
				// State 2 and state 1 both count as decided; only 0 waits for the network.
				if (ifCClass > 0) {
					mIsNativeLoginIfCClassFinished.set(true);
				} else {
					mIsNativeLoginIfCClassFinished.set(false);
					try {
					    Handler postHandler = new Handler(Looper.getMainLooper());
					    postHandler.postDelayed(new Runnable() {
					        public void run() {
					            if (AppInfo.isDebugMode()) {
					                Log.d("MobaGameUnityActivity", "checkNativeLoginRequestIfCClass, timeout1000");
					            }
					            // The value "0" makes the handler store state 0, so a launch that
					            // times out runs without the switch, and the next launch asks the
					            // server again.
					            onNativeLoginIfCClassServerReturn("Timeout", "", -1, "0");
					        }
					    }, 1000L);
					} catch (Throwable t) {
					    if (AppInfo.isDebugMode()) {
                            Log.e("MobaGameUnityActivity", "checkNativeLoginRequestIfCClass, timer Throwable: " + t.toString());
                        }
					}
					String baseUrl = AppInfo.getGetVersionUrl();
					// Strips trailing slashes and question marks before appending the path, so a
					// base ending in "/v/?" becomes ".../v/get_nativeloginswitch".
					baseUrl = baseUrl.replaceAll("[/?]+$", "");
					final String url = baseUrl + "/get_nativeloginswitch";
					if (AppInfo.isDebugMode()) {
						Log.d("MobaGameUnityActivity", "checkNativeLoginRequestIfCClass, HttpWebRequest, url: "
								+ url);
					}
					HttpWebRequest webReq = new HttpWebRequest(url);
					webReq.setLoggable(AppInfo.isDebugMode());
					webReq.setMethod("POST");
					webReq.setConnectTimeoutMS(1000);
					webReq.setReadTimeoutMS(1000);
					webReq.setWriteTimeoutMS(1000);
					webReq.begin(new IAsyncCallback() {

						public InputStream getInputStream() {
							return null;
						}

						public void onResult(IWebResponse webResponse) {
							if (AppInfo.isDebugMode()) {
								Log.d("MobaGameUnityActivity",
										"checkNativeLoginRequestIfCClass, HttpWebRequest, onResult, webResponse: "
												+ webResponse.toString());
							}
							// The defaults -1 and "" stand for "no usable answer" if the buffer is
							// absent or parsing fails, and both lead to state 0.
							String serverRawResponse = "";
							String serverValue = "";
							int serverCode = -1;
							try {
								if (mNativeLoginIfCClassBAOutputStream != null) {
									String serverResponse = new String(mNativeLoginIfCClassBAOutputStream.toByteArray());
									serverRawResponse = serverResponse;
									if (serverResponse.length() > 0) {
										if (AppInfo.isDebugMode()) {
											Log.d("MobaGameUnityActivity",
													"checkNativeLoginRequestIfCClass, HttpWebRequest, onResult, serverResponse: "
															+ serverResponse);
										}
										JSONObject serverReturn = new JSONObject(serverResponse);
										// If Code is missing, optInt gives -1 and the string form
										// is parsed as well. A non-numeric string throws, the
										// exception is caught, and the code stays -1.
										serverCode = serverReturn.optInt("Code", -1);
										if (serverCode < 0) {
											serverCode = Integer.parseInt(serverReturn.optString("Code", "-1"));
										}
										if (serverCode == 0) {
											// Rand 1 passes through the server's switch string;
											// Rand 2 becomes the marker "2". Any other Rand leaves
											// serverValue empty, which the handler treats as
											// disabled.
											int serverRandomVal = serverReturn.optInt("Rand", 0);
											if (serverRandomVal == 1) {
												serverValue = serverReturn.optString("Switch", "");
											} else if (serverRandomVal == 2) {
												serverValue = "2";
											} else {
												if (AppInfo.isDebugMode()) {
													Log.e("MobaGameUnityActivity",
															"checkNativeLoginRequestIfCClass, HttpWebRequest, onResult, serverValue: ");
												}
											}
										} else {
											if (AppInfo.isDebugMode()) {
												Log.e("MobaGameUnityActivity",
														"checkNativeLoginRequestIfCClass, HttpWebRequest, onResult, serverCode: "
																+ serverCode);
											}
										}
									}
									// Clearing the buffer means a later callback cannot read this
									// body again.
									mNativeLoginIfCClassBAOutputStream = null;
								}
							} catch (Throwable t) {
								Log.e("MobaGameUnityActivity",
										"checkNativeLoginRequestIfCClass, HttpWebRequest, onResult, Throwable: "
												+ t.toString());
							}
							
							// This runs even after an exception, so the wait in
							// checkNativeLoginInitAndLoad always ends.
							onNativeLoginIfCClassServerReturn("onResult", serverRawResponse, serverCode, serverValue);
						}

						// A retry or redirect may ask for a stream more than once. Resetting the
						// buffer keeps only the latest body.
						public OutputStream getOutputStream(int code) {
							if (AppInfo.isDebugMode()) {
								Log.d("MobaGameUnityActivity",
										"checkNativeLoginIfCClass, HttpWebRequest, getOutputStream, code: "
												+ code);
							}
							if (mNativeLoginIfCClassBAOutputStream != null) {
								mNativeLoginIfCClassBAOutputStream.reset();
							} else {
								mNativeLoginIfCClassBAOutputStream = new ByteArrayOutputStream();
							}
							return mNativeLoginIfCClassBAOutputStream;
						}
					});
				}
			}
		} catch (Throwable t) {
			Log.e("MobaGameUnityActivity", "checkNativeLoginRequestIfCClass, Throwable: " + t.toString());
		}
	}
	
	/**
	 * Runs only once per activity because of the returned flag. Empty, null and "0" store state 0.
	 * "2" stores state 2, and the server is then not asked on later launches. Any other value is
	 * parsed into preferences and then stored as the replayable string with state 1.
	 */
	private void onNativeLoginIfCClassServerReturn(final String from, final String serverRawResponse,
			final int serverCode, final String serverValue) {
		if (mIsNativeLoginIfCClassServerReturned.get()) {
			if (AppInfo.isDebugMode()) {
				Log.w("MobaGameUnityActivity", "onNativeLoginIfCClassServerReturn, from: "
						+ (from == null ? "null" : from) + ", returned...");
			}
			return;
		} else {
			mIsNativeLoginIfCClassServerReturned.set(true);
		}
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "onNativeLoginIfCClassServerReturn, from: "
					+ (from == null ? "null" : from) + ", serverCode: " + serverCode
					+ ", serverValue: " + serverValue + ", serverRawResponse: " + serverRawResponse);
		}
		if (serverValue != null && !"".equals(serverValue) && !"0".equals(serverValue)) {
			if ("2".equals(serverValue)) {
				// store the random result so the server is not asked again
				UnityPlayerPrefs.setInt(this, "newcoldstart_ifcclass", 2);
				AppInfo.setIfCClass(2);
			} else {
				try {
					parseNativeLoginSwitch(from, serverValue);
					checkNativeLoginCClass();
					
					UnityPlayerPrefs.setString(this, "newcoldstart_ifcclass_params", serverValue);
					UnityPlayerPrefs.setInt(this, "newcoldstart_ifcclass", 1);
					AppInfo.setIfCClass(1);
				} catch (Throwable t2) {
					Log.e("MobaGameUnityActivity", "onNativeLoginIfCClassServerReturn, from: "
							+ (from == null ? "null" : from) + ", Throwable: " + t2.toString());
				}
			}
		} else {
			UnityPlayerPrefs.setInt(this, "newcoldstart_ifcclass", 0);
			AppInfo.setIfCClass(0);
		}
		
		// Marks the decision done even on failure and re-runs the join point, which may be the
		// last gate it was waiting on.
		mIsNativeLoginIfCClassFinished.set(true);
		checkNativeLoginInitAndLoad();
	}
	
	/**
	 * Maps the positions of the split string to preference keys in a fixed order. Each position is
	 * parsed on its own, so one bad number does not stop the rest.
	 */
	private void parseNativeLoginSwitch(final String from, final String params) {
		try {
			// save params to cclass prefs
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "parseNativeLoginSwitch, from: "
						+ (from != null ? from : "null") + ", params: " + (params != null ? params : "null"));
			}
			// String.split drops trailing empty fields. "1;1;;" gives only two entries, so the
			// keys at indices 2 and above are not written and keep their earlier values.
			String[] paramsArray = params.split(";");
			parseIntParamAndUpdatePref(paramsArray, 0, "newcoldstart_mainctrl", 999);
			parseIntParamAndUpdatePref(paramsArray, 1, "newcoldstart_cpp_login", 999);
			parseIntParamAndUpdatePref(paramsArray, 2, "newcoldstart_cpp_update", 999);
			parseIntParamAndUpdatePref(paramsArray, 3, "newcoldstart_pre_engine", 999);
			parseIntParamAndUpdatePref(paramsArray, 4, "newcoldstart_cppcopyloadso4java", 999);
			parseIntParamAndUpdatePref(paramsArray, 5, "newcoldstart_cpplog", 0);
			parseIntParamAndUpdatePref(paramsArray, 6, "newcoldstart_refresh_popup", 999);
			parseIntParamAndUpdatePref(paramsArray, 7, "newcoldstart_skip_refresh_if_lack_disk_space", 999);
		} catch (Throwable t) {
			Log.e("MobaGameUnityActivity",
					"parseNativeLoginSwitch, from: " + (from == null ? "null" : from) + ", params: "
							+ (params == null ? "null" : params) + ", Throwable: " + t.toString());
		}
	}
	
	/**
	 * An empty field writes defaultValue. A non-numeric field throws inside the try, so nothing is
	 * written for that key. An index past the array end also leaves the key unchanged.
	 */
	private void parseIntParamAndUpdatePref(String[] paramsArray, int index, String key,
			int defaultValue) {
		try {
			int valueVal;
			if (paramsArray != null && index < paramsArray.length) {
				String value = paramsArray[index];
				if (value != null && !value.isEmpty()) {
					valueVal = Integer.parseInt(value);
				} else {
					valueVal = defaultValue;
				}
				UnityPlayerPrefs.setInt(this, key, valueVal);
				if (AppInfo.isDebugMode()) {
					Log.d("MobaGameUnityActivity",
							"parseIntParamAndUpdatePref, index: " + index + ", key: "
									+ (key != null ? key : "null") + ", value: " + valueVal
									+ ", defaultValue: " + defaultValue);
				}
			}
		} catch (Throwable t) {
			Log.e("MobaGameUnityActivity",
					"parseIntParamAndUpdatePref, index: " + index + ", key: "
							+ (key == null ? "null" : key) + ", defaultValue: " + defaultValue
							+ ", Throwable: " + t.toString());
		}
	}

	
	/**
	 * Reports the end of the pre-download step, then opens the pre-setup gate.
	 */
	private void onPreSetupFinished() {
		client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kPreDownload, client_loginv2_data.ministep.kPreDownloadEnd);
		
		mIsPreSetupFinished.set(true);
		checkNativeLoginInitAndLoad();
	}
	
	/**
	 * Polls DeviceInformation every 8 ms on a background thread and then sets the finished flag on
	 * the main thread before re-entering the join point. When already off the main thread it polls
	 * in place instead of starting another thread.
	 */
	private void checkDeviceInformationFinish() {
        Runnable r = new Runnable()
        {
            public void run()
            {
                if (AppInfo.isDebugMode()) {
                    Log.d("MobaGameUnityActivity", "nativeLoginAsync, load DeviceInformation, 0");
                }
                while (!DeviceInformation.IsFinished()) {
                    try {
                        Thread.sleep(8L);
                    } catch (Throwable t) {
                        
                    }
                }
                if (AppInfo.isDebugMode()) {
                    Log.d("MobaGameUnityActivity", "nativeLoginAsync, load DeviceInformation, 1");
                }
                
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public void run() {
                        mIsDeviceInformationFinish.set(true);
                        checkNativeLoginInitAndLoad();
                    }
                });
            }
        };
        // Looping here on the main thread would block it, so on the main thread the polling runs
        // in a new thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            r.run();
        } else {
            new Thread(r).start();
        }
	}
	
	/**
	 * Returns early until every gate is open. The device-information gate applies only when
	 * shouldMask() is true, and the first pass through it starts the poll. The pre-setup and
	 * switch-decision gates must also be open. Once all are open it reports the start of native
	 * login, sets or clears the native switches, and calls nativeLoginAsync.
	 */
	private void checkNativeLoginInitAndLoad() {
		if (DeviceInformationSettings.shouldMask() && !mIsDeviceInformationFinish.get()) {
		    if (AppInfo.isDebugMode()) {
                Log.d("MobaGameUnityActivity", "checkNativeLoginInitAndLoad, checkDeviceInformationFinish not finished...");
            }
		    if (!mIsDeviceInformationFinishCheck.get()) {
		        mIsDeviceInformationFinishCheck.set(true);
		        checkDeviceInformationFinish();
		    }
		    return;
		}
	    if (!mIsPreSetupFinished.get()) {
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "checkNativeLoginInitAndLoad, preSetup not finished...");
			}
			return;
		}
		
		if (!mIsNativeLoginIfCClassFinished.get()) {
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "checkNativeLoginInitAndLoad, ifcclass not finished...");
			}
			return;
		}
		client_loginv2_data.ReportMainStep(mStaticActivity, client_loginv2_data.mainstep.kNativeLogin);
		client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kNativeLogin, client_loginv2_data.ministep.kNativeLoginStart);
		int ifCClass = AppInfo.getIfCClass();
		String scriptingBackend = UnityConfig.getScriptingBackend(this);
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "checkNativeLoginInitAndLoad, scriptingBackend: " + scriptingBackend
					+ ", ifCClass: " + ifCClass
					+ ", CClass: " + AppInfo.getCClass());
		}
		// The native switches are set only for state 1 with the RepackIL2CPP backend; every other
		// case clears them.
		if (ifCClass == 1) {
			if ("RepackIL2CPP".equals(scriptingBackend)) {
				initNativeLoginSwitch();
			} else {
				cleanNativeLoginSwitch();
			}
		} else {
			cleanNativeLoginSwitch();
		}
		nativeLoginAsync();
	}
	
	/**
	 * Consumes one launch from the main-control counter. A counter of 3 is stored back as 2 with
	 * result 1, and a counter of 0 stores result 0 and no copy-load. The string resource is read
	 * only when the preference has never been set.
	 */
	private void initNativeLoginSwitch() {
		if (NativeLogin.isChannelAvailable()) {
			int newcoldstartMainctrlnull = 0;
			if (!UnityPlayerPrefs.contains(this, "newcoldstart_mainctrl")) {
				Resources res = getResources();
				int resID = res.getIdentifier("mlsdk_unitylauncher_newcoldstart_mainctrl", "string",
						getPackageName());
				if (resID > 0) {
					try {
						int val = Integer.parseInt(res.getString(resID));
						newcoldstartMainctrlnull = val;
					} catch (Throwable t2) {
						if (AppInfo.isDebugMode()) {
							Log.e("MobaGameUnityActivity",
									"initNativeLoginSwitch, parse mlsdk_unitylauncher_newcoldstart_mainctrl Exception:" + t2);
						}
					}
				}
			}
			int mainCtrl = UnityPlayerPrefs.getInt(this, "newcoldstart_mainctrl", newcoldstartMainctrlnull);
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "initNativeLoginSwitch, newcoldstart_mainctrl: " + mainCtrl);
			}
			if (mainCtrl > 0) {
				UnityPlayerPrefs.setInt(this, "newcoldstart_mainctrl", mainCtrl - 1);
				UnityPlayerPrefs.setInt(this, "newcoldstart_mainctrl_result", 1);
				mUseNativeLoginMainCtrl = true;
				
				// The copy-load counter is consumed the same way, but only on launches that also
				// consumed main control.
				int copyLoadSO = UnityPlayerPrefs.getInt(this, "newcoldstart_cppcopyloadso4java", 0);
				if (AppInfo.isDebugMode()) {
					Log.d("MobaGameUnityActivity", "initNativeLoginSwitch, newcoldstart_cppcopyloadso4java: " + copyLoadSO);
				}
				if (copyLoadSO > 0) {
					UnityPlayerPrefs.setInt(this, "newcoldstart_cppcopyloadso4java", copyLoadSO - 1);
					UnityPlayerPrefs.setInt(this, "newcoldstart_cppcopyloadso4cpp", 1);
					if (UnityPlayerPrefs.getInt(this, "newcoldstart_cppcopyloadso4cpp", 1) == 1) {
					    mUseNativeLoginCopyLoadSO = true;
					}
				}
			} else {
				UnityPlayerPrefs.setInt(this, "newcoldstart_mainctrl_result", 0);
				UnityPlayerPrefs.setInt(this, "newcoldstart_cppcopyloadso4cpp", 0);
			}
			client_report_init.analysisStart(NLNodeTypeJ.kNativeLogin);
		} else {
			Log.d("MobaGameUnityActivity",
					"initNativeLoginSwitch, NativeLogin not available on channel: "
							+ AppInfo.getChannel());
		}
	}
	
	/**
	 * Resets both instance flags and the two result preferences, so the native side sees every
	 * feature off for this launch.
	 */
	private void cleanNativeLoginSwitch() {
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "cleanNativeLoginSwitch");
		}
		mUseNativeLoginMainCtrl = false;
		mUseNativeLoginCopyLoadSO = false;
		UnityPlayerPrefs.setInt(this, "newcoldstart_mainctrl_result", 0);
		UnityPlayerPrefs.setInt(this, "newcoldstart_cppcopyloadso4cpp", 0);
	}

}
