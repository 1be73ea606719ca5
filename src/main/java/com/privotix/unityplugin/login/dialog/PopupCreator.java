/*
 * Opens login-flow popups on the UI thread by mapping an integer popup type, taken as a
 * popup_type_def ordinal, to the fragment class that renders it. It also keeps parallel tables of
 * report ministeps that mark when each type starts and ends. create hands out a fresh id, then on
 * the UI thread either shows the popup at once when the app is in the foreground, or wraps the
 * arguments in a PopupEntry and caches it with the LogicDataProvider. create2 takes an id the
 * caller already has and always shows directly, with no foreground check. All three tables are
 * filled once in the static initializer and only read afterwards.
 */
package com.privotix.unityplugin.login.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.privotix.unityplugin.Utile;
import com.privotix.unityplugin.login.LogicDataProvider;
import com.privotix.unityplugin.report.client_loginv2_data;

import java.util.HashMap;
import java.util.Map;

public class PopupCreator {
    private static final String TAG = "PopupCreator";

    /**
     * Types travel as int ordinals rather than enum values, so reordering or inserting constants
     * changes the numbers callers pass and the keys of every table below.
     */
    public enum popup_type_def {
        ANNOUNCEMENT,
        ANNOUNCEMENT_FORCE,
        NETWORK_OFFLINE,
        NETWORK_NOT_AVAILABLE,
        PRIVATE_POLICY,
        DISKFULL,
        DIALOG_POPUP,
        SELECT_ZONE
    }

    /**
     * Nothing here reads this enum; create and create2 forward the button type int unchanged under
     * extra_button_type.
     */
    public enum popup_buttontype_def {
        NONE,
        CONFIRM,
        CANCEL_CONFIRM
    }

    public enum popup_click_def {
        NONE,
        CONFIRM,
        CANCEL
    }

    /**
     * Last id handed out by create. The pre-increment makes the first id 1, so 0 stays free as the
     * result returned when no activity is given.
     */
    private static volatile int _autoIncId = 0;
    /**
     * Keyed by popup_type_def ordinal. DIALOG_POPUP, DISKFULL and both network types share
     * SystemTipFragment, and both announcement types share BulltinFragment, so one class serves
     * several types, with the type itself passed in extra_popup_type.
     */
    private static Map<Integer, Class> popupImpl = new HashMap<Integer, Class>();
    /**
     * SELECT_ZONE has no entry in either ministep table, so lookups for it return null.
     */
    private static Map<Integer, client_loginv2_data.ministep> popupTypeMiniStepStart;
    private static Map<Integer, client_loginv2_data.ministep> popupTypeMiniStepEnd;

    static {
        popupImpl.put(popup_type_def.ANNOUNCEMENT.ordinal(), BulltinFragment.class);
        popupImpl.put(popup_type_def.ANNOUNCEMENT_FORCE.ordinal(), BulltinFragment.class);
        popupImpl.put(popup_type_def.NETWORK_OFFLINE.ordinal(), SystemTipFragment.class);
        popupImpl.put(popup_type_def.NETWORK_NOT_AVAILABLE.ordinal(), SystemTipFragment.class);
        popupImpl.put(popup_type_def.PRIVATE_POLICY.ordinal(), AgreementFragment.class);
        popupImpl.put(popup_type_def.DISKFULL.ordinal(), SystemTipFragment.class);
        popupImpl.put(popup_type_def.DIALOG_POPUP.ordinal(), SystemTipFragment.class);
        popupImpl.put(popup_type_def.SELECT_ZONE.ordinal(), ZoneSelectFragment.class);

        popupTypeMiniStepStart = new HashMap<Integer, client_loginv2_data.ministep>();
        popupTypeMiniStepStart.put(popup_type_def.ANNOUNCEMENT.ordinal(), client_loginv2_data.ministep.kJavaUIANNOUNCEMENTStart);
        popupTypeMiniStepStart.put(popup_type_def.ANNOUNCEMENT_FORCE.ordinal(), client_loginv2_data.ministep.kJavaUIANNOUNCEMENT_FORCEStart);
        popupTypeMiniStepStart.put(popup_type_def.NETWORK_OFFLINE.ordinal(), client_loginv2_data.ministep.kJavaUINETWORK_OFFLINEStart);
        popupTypeMiniStepStart.put(popup_type_def.NETWORK_NOT_AVAILABLE.ordinal(), client_loginv2_data.ministep.kJavaUINETWORK_NOT_AVAILABLEStart);
        popupTypeMiniStepStart.put(popup_type_def.PRIVATE_POLICY.ordinal(), client_loginv2_data.ministep.kJavaUIPRIVATE_POLICYStart);
        popupTypeMiniStepStart.put(popup_type_def.DISKFULL.ordinal(), client_loginv2_data.ministep.kJavaUIDISKFULLStart);
        popupTypeMiniStepStart.put(popup_type_def.DIALOG_POPUP.ordinal(), client_loginv2_data.ministep.kJavaUIDIALOG_POPUPStart);

        popupTypeMiniStepEnd = new HashMap<Integer, client_loginv2_data.ministep>();
        popupTypeMiniStepEnd.put(popup_type_def.ANNOUNCEMENT.ordinal(), client_loginv2_data.ministep.kJavaUIANNOUNCEMENTEnd);
        popupTypeMiniStepEnd.put(popup_type_def.ANNOUNCEMENT_FORCE.ordinal(), client_loginv2_data.ministep.kJavaUIANNOUNCEMENT_FORCEEnd);
        popupTypeMiniStepEnd.put(popup_type_def.NETWORK_OFFLINE.ordinal(), client_loginv2_data.ministep.kJavaUINETWORK_OFFLINEEnd);
        popupTypeMiniStepEnd.put(popup_type_def.NETWORK_NOT_AVAILABLE.ordinal(), client_loginv2_data.ministep.kJavaUINETWORK_NOT_AVAILABLEEnd);
        popupTypeMiniStepEnd.put(popup_type_def.PRIVATE_POLICY.ordinal(), client_loginv2_data.ministep.kJavaUIPRIVATE_POLICYEnd);
        popupTypeMiniStepEnd.put(popup_type_def.DISKFULL.ordinal(), client_loginv2_data.ministep.kJavaUIDISKFULLEnd);
        popupTypeMiniStepEnd.put(popup_type_def.DIALOG_POPUP.ordinal(), client_loginv2_data.ministep.kJavaUIDIALOG_POPUPEnd);
    }

    /**
     * Returns null for SELECT_ZONE or for any int that is not a mapped ordinal, so a caller
     * reporting the step has to handle null.
     */
    public static client_loginv2_data.ministep getMiniStepStart(int popupType) {
        return popupTypeMiniStepStart.get(popupType);
    }

    public static client_loginv2_data.ministep getMiniStepEnd(int popupType) {
        return popupTypeMiniStepEnd.get(popupType);
    }

    /**
     * Returns the new id synchronously, before the Runnable has run, so the popup may not exist
     * yet and, if the app is in the background, may only be queued. Returns 0 without posting
     * anything when activity is null.
     */
    public static int create(final Activity activity,
                             final int popupType,
                             final String title,
                             final String content,
                             final int popupButtontype,
                             final String cancelTxt,
                             final String confirmTxt,
                             final String extraData) {
        if (activity == null) {
            if (Utile.isDebug()) {
                Log.d(TAG, "create, activity is null");
            }
            return 0;
        }

        // The id is taken on the calling thread so it can be returned at once and matched later
        // against the shown popup or the cached entry.
        final int id = ++_autoIncId;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Foreground state is read when the Runnable runs on the UI thread, not when
                    // create was called, so a switch to background in between still routes the
                    // popup to the cache.
                    if (LogicDataProvider.getProvider().isAppInForeground()) {
                        // 创建窗口
                        Bundle args = new Bundle();
                        // Every argument is carried under a fixed key to BasePopupFragment.show,
                        // together with the fragment class looked up for the type.
                        args.putInt("extra_dialog_id", id);
                        args.putInt("extra_popup_type", popupType);
                        args.putString("extra_title", title);
                        args.putString("extra_content", content);
                        args.putInt("extra_button_type", popupButtontype);
                        args.putString("extra_cancel", cancelTxt);
                        args.putString("extra_confirm", confirmTxt);
                        args.putString("extra_data", extraData);

                        // 直接创建，显示窗口
                        BasePopupFragment.show(activity, id, args, popupImpl.get(popupType));
                    }
                    else {
                        // 把事件缓存起来.
                        PopupEntry ev = new PopupEntry(id, popupType, title, content, popupButtontype, cancelTxt, confirmTxt, extraData);
                        // The cached entry keeps the same id that was already returned to the
                        // caller, so a later show through create2 can reuse it.
                        LogicDataProvider.getProvider().cacheShowPopupEvent(ev);
                    }
                }
                catch (Exception ex) {
                    // Any failure while building or showing is swallowed. Outside debug builds
                    // nothing is logged, and the caller still holds an id for a popup that never
                    // appeared.
                    if (Utile.isDebug()) {
                        Log.d(TAG, "create,  Exception:" + ex.toString());
                    }
                }
            }
        });

        if (Utile.isDebug()) {
            Log.d(TAG, String.format("create, id:%d, popupType:%d title:%s, popupButtonType:%d", id, popupType, title, popupButtontype));
        }

        return id;
    }

    /**
     * Packs the arguments the same way as create, but the id comes from the caller and the popup
     * is shown whatever the foreground state, so nothing is ever cached. Returns the passed id
     * unchanged, or 0 when activity is null.
     */
    public static int create2(final Activity activity,
                             final int id,
                             final int popupType,
                             final String title,
                             final String content,
                             final int popupButtontype,
                             final String cancelTxt,
                             final String confirmTxt,
                             final String extraData) {
        if (activity == null) {
            if (Utile.isDebug()) {
                Log.d(TAG, "create, activity is null");
            }
            return 0;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 创建窗口
                    Bundle args = new Bundle();
                    args.putInt("extra_dialog_id", id);
                    args.putInt("extra_popup_type", popupType);
                    args.putString("extra_title", title);
                    args.putString("extra_content", content);
                    args.putInt("extra_button_type", popupButtontype);
                    args.putString("extra_cancel", cancelTxt);
                    args.putString("extra_confirm", confirmTxt);
                    args.putString("extra_data", extraData);

                    // 直接创建，显示窗口
                    BasePopupFragment.show(activity, id, args, popupImpl.get(popupType));
                }
                catch (Exception ex) {
                    if (Utile.isDebug()) {
                        Log.d(TAG, "create2,  Exception:" + ex.toString());
                    }
                }
            }
        });

        if (Utile.isDebug()) {
            Log.d(TAG, String.format("create2, id:%d, popupType:%d title:%s, popupButtonType:%d", id, popupType, title, popupButtontype));
        }

        return id;
    }

    /**
     * Holds the arguments of a create call that ran while the app was in the background, together
     * with the id already returned to the caller.
     */
    public static class PopupEntry {
        public int id;
        public int popupType;
        public String title;
        public String content;
        public int popupButtontype;
        public String cancelTxt;
        public String confirmTxt;
        public String extraData;

        public PopupEntry(int id,
                          int popupType, String title,
                          String content, int popupButtontype,
                          String cancelTxt, String confirmTxt,
                          String extraData) {
            this.id = id;
            this.popupType = popupType;
            this.title = title;
            this.content = content;
            this.popupButtontype = popupButtontype;
            this.cancelTxt = cancelTxt;
            this.confirmTxt = confirmTxt;
            this.extraData=extraData;
        }

        /**
         * Two entries are equal when their ids match, whatever their other fields hold, so
         * collection lookups and removals match on id alone.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (!(obj instanceof PopupEntry)) {
                return false;
            }

            return ((PopupEntry)obj).id == this.id;
        }
    }
}
