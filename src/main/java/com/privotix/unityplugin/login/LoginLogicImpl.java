/*
 * Forwards login-flow events from the game to a native Android login UI and its popup dialogs.
 * Nearly every call first hands its arguments to the LogicDataProvider singleton. Then, only if a
 * LoginUI already exists, it posts a Runnable to the main looper that calls a no-argument LoginUI
 * method, so the passed data reaches the UI only through the provider. onStart has to run first
 * because it creates the LoginUI; onFinish tears the UI down and removes every dialog fragment
 * whose tag was registered through onFragmentCreate. Zone selection keeps its open dialog's id in
 * the provider, where zero means no dialog is showing.
 */
package com.privotix.unityplugin.login;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.privotix.unityplugin.NativeLogin;
import com.privotix.unityplugin.Utile;
import com.privotix.unityplugin.login.dialog.BasePopupFragment;
import com.privotix.unityplugin.login.dialog.PopupCreator;
import com.privotix.unityplugin.login.dialog.ZoneSelectFragment;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

/**
 * Every UI-touching step runs inside a Runnable posted to the main thread, so callers may invoke
 * these methods from any thread.
 */
public class LoginLogicImpl implements  LoginLogic {

	final private static String TAG = "LoginLogicImpl";
	private LoginUI loginUI;
	/**
	 * Bound to the main looper; every post below runs on the UI thread in the order it was posted.
	 */
	private Handler handler = null;
	/**
	 * Entries are added and removed one at a time, so a tag registered twice stays listed until it
	 * has been destroyed twice.
	 */
	private List<String> fragments = null;	// 记录哪些tag的fragment还活着
	/**
	 * Read once in the constructor and never refreshed, so it may be null for the whole life of
	 * this object.
	 */
	private Activity activity;

    public LoginLogicImpl() {
		this.handler = new Handler(Looper.getMainLooper());
		this.fragments = new LinkedList<String>();

		try {
			// UnityPlayer.currentActivity is a static field, hence get(null); if the class or
			// field is missing, the exception is only logged and activity stays null.
			Class<?> localClass = Class.forName("com.unity3d.player.UnityPlayer");
			Field l_field = localClass.getDeclaredField("currentActivity");
			activity = (Activity)l_field.get(null);
			if (activity == null) {
				if (Utile.isDebug()) {
					Log.e(TAG, "can not find UnityActivity");
				}
			} else {
				if (Utile.isDebug()) {
					Log.d(TAG, "create LoginLogic instance success");
				}
			}
		} catch (Exception e) {
			if (Utile.isDebug()) {
				Log.e(TAG, "create LoginLogic Exception: " + e.toString());
			}
		}
    }

    @Override
    public void onStart() {
		if (Utile.isDebug()) {
			Log.d(TAG, "onStart____ from ___");
		}
		// loginUI is set only inside the Runnable below, so this guard turns away calls made after
		// that Runnable has run.
		if ( this.loginUI != null ) {
			if (Utile.isDebug()) {
				Log.d(TAG, "onStart, can be called only once ");
			}
			return ;
		}

		try {
			// When the app is in the background nothing is posted; only the request to show the
			// login UI is recorded and the method returns. If this check throws, the method goes
			// on as if the app were in the foreground.
			boolean bIsInForeground = LogicDataProvider.getProvider().isAppInForeground();
			if ( !bIsInForeground ) {
				LogicDataProvider.getProvider().cacheShowLoginUI(true);
				return ;
			}
		} catch ( Exception e ) {
			if (Utile.isDebug()) {
				Log.d(TAG, "onStart,  cacheShowLoginUI, Exception:" + e.toString());
			}
		}

		if (Utile.isDebug()) {
			Log.d(TAG, "onStart 0");
		}

		this.handler.post( new Runnable() {
            @Override
            public void run() {
                if (Utile.isDebug()) {
                    Log.d(TAG, "onStart 1");
                }

                try {
					// This is the only place loginUI is assigned. Until this Runnable has run, the
					// other methods see null and just hand their data to the provider.
					loginUI = new LoginUI();
                    loginUI.showLoading( activity );
                    if (Utile.isDebug()) {
                        Log.d(TAG, "onStart 2");
                    }
                }catch ( Exception e )  {
                    if (Utile.isDebug()) {
                        Log.d(TAG, "onStart Exception:" + e.toString() );
                    }
                }
            }
        });
    }// onStart

    @Override
    public void showAccountInfo( final String authName, final String authType, final String userToken, boolean rememberPassword ){
        if (Utile.isDebug()) {
            Log.d(TAG, "showAccountInfo" );
        }
		// Cached before the null check so that account data sent before onStart is still held by
		// the provider.
		LogicDataProvider.getProvider().cacheAccountInfo(authName, authType, userToken, rememberPassword);

		if (this.loginUI == null) {
			if (Utile.isDebug()) {
				Log.d(TAG, "showAccountInfo 0");
			}
			return ;
		}

		if (Utile.isDebug()) {
			Log.d(TAG, "showAccountInfo 1");
		}
        this.handler.post( new Runnable() {
            @Override
            public void run() {
                if (Utile.isDebug()) {
                    Log.d(TAG, "showAccountInfo 2");
                }

                if ( loginUI == null  ) {return;}

                try {
                    loginUI.showAccountInfo();
                }catch ( Exception e )  {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "showAccountInfo, Exception: " + e.toString() );
                    }
                }

                if (Utile.isDebug()) {
                    Log.d(TAG, "showAccountInfo 3");
                }
            }
        });
    }// showAccountInfo

	/**
	 * 显示网络连接状态
	 * @param errorCode	错误代码
	 */
	public void showNetConnectState( int errorCode, final String remark ){
        if (Utile.isDebug()) {
            Log.d(TAG, "showNetConnectState, " + remark + "(" + errorCode + ")" );
        }

		LogicDataProvider.getProvider().cacheNetConnectState(errorCode, remark);

		if (this.loginUI == null) {
			if (Utile.isDebug()) {
				Log.d(TAG, "showNetConnectState 0");
			}
			return ;
		}

		if (Utile.isDebug()) {
			Log.d(TAG, "showNetConnectState 1");
		}
        this.handler.post( new Runnable() {
            @Override
            public void run() {
				try {
                    if (Utile.isDebug()) {
                        Log.d(TAG, "showNetConnectState 2");
                    }

                    if ( loginUI == null  ) {return;}

					loginUI.showNetConnectState();
				} catch (Exception e) {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "showNetConnectState, Exception: " + e.toString());
                    }
				}

				if (Utile.isDebug()) {
					Log.d(TAG, "showNetConnectState 3");
				}
			}
		});
	}

	/**
	 * 进度
	 * @param remark	资源描述
	 */
	public void onLoading( String remark, int currentCnt, int totalCnt, int currentPer, int totalPer) {
        if (Utile.isDebug()) {
            Log.d(TAG, "onLoading" );
        }

		// Handed on in LoginLogic's order: downloaded size, total size, percentage, speed.
		LogicDataProvider.getProvider().cacheDownloadData(remark, currentCnt, totalCnt, currentPer, totalPer);

		if (this.loginUI == null) {
			if (Utile.isDebug()) {
				Log.d(TAG, "onLoading 0");
			}
			return ;
		}

		if (Utile.isDebug()) {
			Log.d(TAG, "onLoading 1");
		}

        this.handler.post( new Runnable() {
            @Override
            public void run() {
                if (Utile.isDebug()) {
                    Log.d(TAG, "onLoading 2");
                }

                if ( loginUI == null  ) {return;}

                try {
                    loginUI.onLoading();
                } catch ( Exception e )  {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "onLoading, Exception: " + e.toString() );
                    }
                }

                if (Utile.isDebug()) {
                    Log.d(TAG, "onLoading 3");
                }
            }
        });
    }// onLoading

    @Override
    public void onFinish() {
        if (Utile.isDebug()) {
            Log.d(TAG, "onFinish ");
		}

		this.handler.post( new Runnable() {
			@Override
			public void run() {

				try {
					// Runs before the loginUI check, so a show request recorded while in the
					// background is dropped even if no UI was ever created.
					LogicDataProvider.getProvider().cacheShowLoginUI(false);
					LogicDataProvider.getProvider().cleanShowPopupEvent();
				}catch ( Exception e )  {
					if (Utile.isDebug()) {
						Log.d(TAG, "onFinish, unregisterActivityLifecycleCallbacks, Exception:" + e.toString() );
					}
				}

				// loginUI is never set back to null here, so a later onStart still stops at its
				// own guard and creates no new UI.
				if ( loginUI == null ) {
					return ;
				}

				try {
					loginUI.onFinish();
				} catch (Exception e)  {
					if (Utile.isDebug()) {
						Log.e(TAG, "onFinish, Exception: " + e.toString() );
					}
				}

				try {
					if (Utile.isDebug()) {
						Log.d(TAG, "onFinish, find all unclosed fragments(dialog) and close .." );
					}
					// If activity is null this throws; the outer catch logs it and the tag list
					// keeps its entries.
					FragmentManager fm = activity.getFragmentManager();
					for ( int i = 0; i < fragments.size(); i++ ) {
						String tag = fragments.get(i);
						try {
							// Each tag gets its own transaction and try block, so one failed
							// removal does not stop the rest; tags whose fragment is no longer
							// found are skipped.
							FragmentTransaction trans = fm.beginTransaction();
							Fragment fragmentFind = fm.findFragmentByTag(tag);
							if ( fragmentFind != null ) {
								trans.remove(fragmentFind).commit();
								if (Utile.isDebug()) {
									Log.d(TAG, "onFinish, remove unclosed fragment " + tag );
								}
							}
						} catch ( Exception e )  {
							if (Utile.isDebug()) {
								Log.e(TAG, "onFinish, remove fragment" + tag + ", Exception: " + e.toString() );
							}
						}
					}//for loop
					// Cleared after the loop regardless of whether each removal succeeded.
					fragments.clear();
				} catch ( Exception e )  {
					if (Utile.isDebug()) {
						Log.e(TAG, "onFinish, remove all fragment, Exception: " + e.toString() );
					}
				}
			}
		} );
    }// onFinish

    @Override
    public boolean startGame( final View gmaeView ){
        if (Utile.isDebug()) {
            Log.d(TAG, "startGame " );
        }

		// A true result only means the work was posted, not that LoginUI.startGame succeeded.
		if ( this.loginUI == null ) {return false;}


		this.handler.post( new Runnable() {
            @Override
            public void run() {
                try {
                    if ( loginUI == null ) {return ;}

                    loginUI.startGame(gmaeView);
                    // Called after LoginUI.startGame so the game view takes input focus once the
                    // login UI has handed over.
                    gmaeView.requestFocus();
                }catch ( Exception e )  {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "startGame, Exception: " + e.toString() );
                    }
                }
            }
        });

        return true;
    }// startGame

    /**
     * 显示客服按钮
     * @param bShowed 是否显示
     */
    public void showCustomerService( final boolean bShowed ) {
        if (Utile.isDebug()) {
            Log.d(TAG, "showCustomerService " );
        }

		// Cached even without a UI, in the same way as showAccountInfo.
		LogicDataProvider.getProvider().cacheShowCustomerServiceStatus(bShowed);

		if ( this.loginUI == null ) {return ;}

		this.handler.post( new Runnable() {
            @Override
            public void run() {
                try {
                    if ( loginUI == null  ) {return;}
                    loginUI.showCustomerService( );
                }catch ( Exception e )  {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "showCustomerService, Exception: " + e.toString() );
                    }
                }
            }
        });
    }// showCustomerService

    /**
     * 显示用户协议类型
     * @param typeName 类型
     * @param remark 备注
     * @param version 版本
     */
    public void showPrivacyAgreement( final String typeName, final int version, final String remark, final String source, final boolean confirmed ) {
        if (Utile.isDebug()) {
            Log.d(TAG, "showPrivacyAgreement " );
        }

		// All five values go only to the provider; LoginUI.showPrivacyAgreement receives none of
		// them.
		LogicDataProvider.getProvider().cachePrivacy(typeName, version, remark, source, confirmed);

		if ( this.loginUI == null  )  {return;}

		this.handler.post( new Runnable() {
            @Override
            public void run() {
                try {
                    if ( loginUI == null  ) {return;}
                    loginUI.showPrivacyAgreement( );
                }catch ( Exception e )  {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "showPrivacyAgreement, Exception: " + e.toString() );
                    }
                }
            }
        });
    }// showPrivacyAgreement

    @Override
	public void showProgressBar( final boolean bShowed ) {
        if (Utile.isDebug()) {
            Log.d(TAG, "showProgressBar" );
        }

		// Unlike its siblings, the posted Runnable here has no try block around the LoginUI call.
		LogicDataProvider.getProvider().cacheShowProgressBar(bShowed);

		if ( this.loginUI == null  ) {return;}

		this.handler.post( new Runnable() {
            @Override
            public void run() {
                if ( loginUI == null  ) {return;}
                loginUI.showProgressBar();
            }
        });
    }// showProgressBar

	@Override
	public void showZoneSelect(String title, String zone_data) {
		if (Utile.isDebug()) {
			Log.d(TAG, "showZoneSelect");
		}

		LogicDataProvider.getProvider().cacheZoneSelect(title, zone_data);

		// Unlike the methods above, this does not check loginUI, so the zone dialog can appear
		// before onStart or after onFinish.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Activity _activity = activity;
					if (_activity == null) {
						Log.e(TAG, "showZoneSelect, activity is null");
						return;
					}

					// A non-zero id means a zone dialog is already open. It is refreshed in place
					// instead of stacking a second dialog.
					int dialogId = LogicDataProvider.getProvider().getZone_select_dialog_id();
					if (dialogId != 0) {
						ZoneSelectFragment.RefreshIfShowing(_activity, dialogId);
						return;
					}

					PopupCreator.popup_type_def _PopupType = PopupCreator.popup_type_def.SELECT_ZONE;
					PopupCreator.popup_buttontype_def _ButtonType = PopupCreator.popup_buttontype_def.NONE;
					// Type and button style are passed as enum ordinals. The returned id is cached
					// so that later show and close calls can find this dialog.
					dialogId = PopupCreator.create(_activity, _PopupType.ordinal(), title, zone_data, _ButtonType.ordinal(), "", "", "");
					LogicDataProvider.getProvider().cacheZoneSelectDialogId(dialogId);
					if (Utile.isDebug()) {
						Log.d(TAG, "showZoneSelect, created, dialogId:" + dialogId);
					}
				} catch (Throwable th) {
					Log.e(TAG, "showZoneSelect, Throwable: " + th.toString());
				}
			}
		});
	}// showZoneSelect

	@Override
	public void closeZoneSelect() {
		if (Utile.isDebug()) {
			Log.d(TAG, "closeZoneSelect");
		}

		this.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					LogicDataProvider ldp = LogicDataProvider.getProvider();

					// Zero is the "not showing" value that showZoneSelect also tests.
					int dialogId = ldp.getZone_select_dialog_id();
					if (dialogId == 0) {
						if (Utile.isDebug()) {
							Log.d(TAG, "closeZoneSelect, not showing");
						}
						return;
					}

					Activity _activity = activity;
					if (_activity == null) {
						Log.e(TAG, "closeZoneSelect, activity is null, dialogId:" + dialogId);
					} else {
						BasePopupFragment.DismissPopup(_activity, dialogId);
						if (Utile.isDebug()) {
							Log.d(TAG, "closeZoneSelect, dialogId:" + dialogId);
						}
					}

					// Reached even when activity is null, so the cached id is reset and the next
					// showZoneSelect builds a fresh dialog.
					ldp.cleanZoneSelect();
				} catch (Throwable th) {
					Log.e(TAG, "closeZoneSelect, Throwable: " + th.toString());
				}
			}
		});
	}// closeZoneSelect

	@Override
	public void onZoneSelected(int groupId, int zoneId, boolean merge) {
		if (Utile.isDebug()) {
			Log.d(TAG, String.format("onZoneSelected, groupId:%d, zoneId:%d, skipTutorial:%b",
					groupId, zoneId, merge));
		}

		try {
			// Failures from the native side are only logged; the zone dialog is closed either way.
			NativeLogin.nativeOnZoneSelected(groupId, zoneId, merge);
		} catch (Throwable th) {
			if (Utile.isDebug()) {
				Log.d(TAG, "onZoneSelected, nativeOnZoneSelected, Throwable: " + th.toString());
			}
		}

		closeZoneSelect();
	}// onZoneSelected

	@Override
	public void onZoneSelectCanceled() {
		if (Utile.isDebug()) {
			Log.d(TAG, "onZoneSelectCanceled");
		}

		// A cancel is reported to the native side as the same call as a selection, with group 0,
		// zone 0 and merge false.
		onZoneSelected ( 0, 0, false );
	}// onZoneSelectCanceled

	/**
	 * fragment被创建
	 * @param tag
	 */
	public void onFragmentCreate(String tag) {
		// Null or empty tags are ignored, so they are never tracked or removed by onFinish.
		if (TextUtils.isEmpty(tag)) {
			return ;
		}
		if (Utile.isDebug()) {
			Log.d(TAG, "onFragmentCreate, add tag" + tag );
		}
		fragments.add( tag );
	}//onFragmentCreate

	/**
	 * fragment被销毁
	 * @param tag
	 */
	public void onFragmentDestroy( String tag ) {
		if (TextUtils.isEmpty(tag)) {
			return ;
		}
		// Removes only the first matching entry; a tag that is not listed leaves the list
		// unchanged.
		fragments.remove( tag );
		if (Utile.isDebug()) {
			Log.d(TAG, "onFragmentDestroy, remove tag: " + tag );
		}
	}//onFragmentDestroy

}// class LoginLogicImpl
