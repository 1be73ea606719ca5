/*
 * Fetches the app set ID through Google Play services' AppSet client and reports it to a
 * TaskListener once the asynchronous task completes. A success callback passes the ID, or an empty
 * string when the returned info is null. A failure callback, or any throwable raised while
 * building the request, passes the error text to onFail.
 */
package com.privotix.unityplugin;

import android.app.Activity;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class MyAppSetIdImpl {
    private static final String TAG = "MyAppSetIdImpl";

    public static void requestId(Activity activity, MyAppSetIdInterface.TaskListener taskListener) {
        try {
            AppSetIdClient appSetIdClient = AppSet.getClient(activity.getApplicationContext());
            Task<AppSetIdInfo> task = appSetIdClient.getAppSetIdInfo();
            task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                @Override
                public void onSuccess(AppSetIdInfo appSetIdInfo) {
                    String id = "";
                    if (appSetIdInfo != null) {
                        id = appSetIdInfo.getId();
                    }

                    // With a null listener the result is dropped without notice; the same check
                    // guards each callback path.
                    if (null != taskListener) {
                        taskListener.onSuccess(id);
                    }
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (null != taskListener) {
                        taskListener.onFail(e.toString());
                    }
                }
            });

        } catch (Throwable th) {
            // Only errors raised while creating the client or task land here; failures after the
            // task starts arrive through onFailure instead.
            if (null != taskListener) {
                taskListener.onFail(th.toString());
            }
        }
    }
}
