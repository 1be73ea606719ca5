/*
 * Stand-in for the content provider of OPPO's open-capability system app (authority
 * com.oplus.ocs.out.OpenCapabilityThirdProvider; the phone is not rebuilt). Only a supported OPPO
 * phone has it: the start (-Dvendor.oppo=supported) and the tests put it in place for that phone.
 * "auth" admits the calling client and answers on the Messenger that the extras carry under
 * "callback", with result_code 0.
 */
package com.oplus.ocs.out;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class OpenCapabilityThirdProvider extends ContentProvider {
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("auth".equals(method) && extras != null && extras.getBinder("callback") != null) {
            Message reply = Message.obtain();
            Bundle data = new Bundle();
            data.putInt("result_code", 0);
            reply.setData(data);
            try {
                new Messenger(extras.getBinder("callback")).send(reply);
            } catch (RemoteException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
