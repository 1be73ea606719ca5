/*
 * Binds an app to a system service found by intent action and forwards its calls over the returned
 * binder. startTMS creates a background handler thread, then either posts the app's package name
 * and meta-data identity to an HTTP check, whose returned code goes into the bind intent, or, when
 * no validated network is active, binds after a short delay with no code. When the service
 * connects, TmsServiceConnection registers the client and callback, notifies the listener, starts
 * tracking started activities and sends any pending app-start notice. Forwarding methods need a
 * held binder, and all but isLowRamDevice also need a successful registration; otherwise, or when
 * the remote call throws, they return false, 0, null or nothing.
 */
package com.transsion.tms.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.tms.sdk.aidl.ITMSCallback;
import com.transsion.tms.sdk.aidl.ITMSServer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public final class TMSManager {
    /**
     * Shared instance created by getTMSManager; the constructor is public, so other instances can
     * exist, each with its own handler, connection and state.
     */
    private static TMSManager mTMSManager = null;

    private final static String TAG = "Tran_TMSManager";
    private static final String APP_PACKAGE_KEY = "package";
    /**
     * Serves as the meta-data key read by getAppIdentity and also as the extra and bundle key that
     * carries the identity to the service.
     */
    private static final String APP_IDENTITY_KEY = "com.transsion.tms.sdk.AUTH_CODE";
    /**
     * Bundle key under which the code returned by the HTTP check reaches the service, always as
     * text.
     */
    private static final String APP_CHECK_GUID = "checkGuid";
    /**
     * Action used to look the service up; queryService keeps only the first match.
     */
    private static final String ACTION_TMS_SERVER = "com.transsion.tms.sdk.TMS_SERVER";
    /**
     * mClientRegisterState becomes SUCCEED only when the server's registerClient returns true, and
     * goes back to FAILED on disconnect or stopTMS.
     */
    private static final int REGISTER_STATE_FAILED = 0;
    private static final int REGISTER_STATE_SUCCEED = 1;

    private Application mContext;
    private ITMSServer mTMSServer = null;
    private TMSConnectionListener mConnectionListener;
    private ITMSCallback mTMSCallback;
    /**
     * A single connection object, so the same instance is passed to bindService and later to
     * unbindService.
     */
    private TmsServiceConnection mServerConnection = new TmsServiceConnection();
    private ForegroundActivityTracker mAppForegroundListener;//监听前后台用户交互
    private int mClientRegisterState = REGISTER_STATE_FAILED;
    /**
     * True once bindService accepted the request; it stays true across a disconnect and is cleared
     * only by stopTMS.
     */
    private boolean mServiceBound = false;
    /**
     * Cleared before each remote appStartCompleted call, so a call that throws is not repeated on
     * the next connection.
     */
    private boolean mNotifyAppStartCompleted = false;//应用启动已完成但尚未通知TMSServer

    /**
     * Created once by initHandler and never replaced; its messages run on the TMSHandler thread.
     */
    private Handler mHandler = null;
    /**
     * Message codes: REQUESTWITHOKHTTP runs the HTTP check, BINDSERVICE binds using msg.obj as the
     * check code.
     */
    private static final int REQUESTWITHOKHTTP = 1;
    private static final int BINDSERVICE = 2;

    /**
     * Read by the check thread when it builds the request: true selects the pre-release endpoint
     * and logs the outgoing request.
     */
    private boolean isDebugMode;

    /**
     * Lazily creates the shared instance under a class lock; the context given on later calls is
     * ignored.
     */
    public static TMSManager getTMSManager(Context context) {
        if (mTMSManager == null) {
            synchronized (TMSManager.class) {
                if (mTMSManager == null) {
                    mTMSManager = new TMSManager(context);
                }
            }
        }
        return mTMSManager;
    }

    public TMSManager(Context context) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held; the cast requires getApplicationContext to return an Application.
        mContext = (Application) context.getApplicationContext();
        //创建用户交互前后台监听
        mAppForegroundListener = new ForegroundActivityTracker();
    }

    /**
     * 开启TMS，并绑定连接监听
     */
    public void startTMS(TMSConnectionListener connectionListener, ITMSCallback callback) {
        // bindService and onServiceConnected read these later, so they are stored before any
        // message is posted.
        mConnectionListener = connectionListener;
        mTMSCallback = callback;
        // Later startTMS calls reuse the existing handler thread.
        initHandler();
        // With a validated network the HTTP check runs first and posts BINDSERVICE itself;
        // otherwise BINDSERVICE is posted with no obj, so the service gets the code as the text
        // null.
        if (isNetworkAvailable(mContext)) {
            mHandler.sendEmptyMessageDelayed(REQUESTWITHOKHTTP, 100);
        } else {
            mHandler.sendEmptyMessageDelayed(BINDSERVICE, 100);
        }
    }

    /**
     * 绑定 TMSServer
     * @param appIdentity at ApplicationMeta "com.transsion.tms.sdk.AUTH_CODE"
     * @return true|false
     */
    private boolean bindService(String appIdentity,Object code) {
        Log.d(TAG, "bindService: "+code);
        //检查用户appIdentity是否为空
        if (TextUtils.isEmpty(appIdentity)) {
            Log.e(TAG, "App authority value is null!!!");
            if(mConnectionListener != null){
                Log.d(TAG, "server is not find");
                mConnectionListener.onServerBindFail();
            }
            return false;
        }

        //检测手机中TMSServer服务是否存在
        Intent intent = new Intent(ACTION_TMS_SERVER);
        // From API 24 only a system service can match; with no match execution falls through to
        // the failure report below.
        ComponentName compName = queryService(intent);
        if (compName != null) {
            // A copy, so the extras and explicit component are added without touching the intent
            // used for the lookup.
            Intent bindIntent = new Intent(intent);
            //通过内部将appIdentity传递给TMSServer
            bindIntent.putExtra(APP_IDENTITY_KEY, appIdentity);
            bindIntent.putExtra(APP_PACKAGE_KEY, mContext.getPackageName());

            //通过Bundle传递appIdentity、包名和校验结果
            Bundle bundle = new Bundle();
            bundle.putString(APP_IDENTITY_KEY, appIdentity);
            bundle.putString(APP_PACKAGE_KEY, mContext.getPackageName());
            bundle.putString(APP_CHECK_GUID, String.valueOf(code));
            // putExtras merges the bundle into the extras set above, so the identity and package
            // are carried under the same keys, now with the check code added.
            bindIntent.putExtras(bundle);
            // An explicit component is required for bindService on API 21 and later; an implicit
            // intent would throw.
            bindIntent.setComponent(compName);

            try {
                // True only means the system accepted the bind; mTMSServer is set later in
                // onServiceConnected on the main thread.
                mServiceBound = mContext.bindService(bindIntent, mServerConnection, Context.BIND_AUTO_CREATE);
                if (mServiceBound) {
                    return true;
                }
                // A refused bind still unbinds mServerConnection before falling through to the
                // failure report; an exception here also lands in the catch.
                mContext.unbindService(mServerConnection);
            } catch (Exception e) {
                // Any bind error, such as a SecurityException, is only logged and then reported as
                // a bind failure below.
                Log.e(TAG, "Filed to bind service: " + compName);
            }
        }
        // Reached when no service matched, the bind was refused, or it threw; each of these calls
        // onServerBindFail once.
        if(mConnectionListener != null){
            Log.d(TAG, "server is not find");
            mConnectionListener.onServerBindFail();
        }
        return false;
    }

    private String getAppIdentity(){
        try {
            // Any value type under the key is converted with toString, so a numeric meta-data
            // value becomes its decimal text; missing meta-data, a missing key or an unknown
            // package all give null.
            Bundle metaData = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if(metaData != null){
                Object appIdentityObj = metaData.get(APP_IDENTITY_KEY);
                return appIdentityObj != null ? appIdentityObj.toString() : null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Deprecated
    public void restartTMS(){
        // Binds only while no binder is held, runs on the caller's thread and skips the HTTP
        // check, so the service receives the code as the text null.
        if(mTMSServer == null){
            bindService(getAppIdentity(), null);
        }
    }

    private void initHandler() {
        // Returning early keeps one HandlerThread per manager however often startTMS is called.
        if (mHandler != null) {
            return;
        }
        //开启子线程处理消息
        HandlerThread handlerThread = new HandlerThread("TMSHandler");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "handleMessage: "+msg);
                // Message codes other than the two below are ignored.
                switch (Integer.valueOf(msg.what)){
                    case REQUESTWITHOKHTTP:
                        sendRequstWithOkHTTP();
                        break;
                    case BINDSERVICE:
                        // msg.obj is null when posted by startTMS and holds the server's code when
                        // posted by sendRequstWithOkHTTP.
                        bindService(getAppIdentity(), msg.obj);
                        break;
                }
            }
        };
    }

    public static boolean isNetworkAvailable(Context context) {
        Log.d(TAG, "isNetworkAvailable: ");
        ConnectivityManager connMgr = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager is treated as offline.
        if (connMgr == null) {
            return false;
        }
        // Only a network the system has validated counts, so a connected network with no working
        // internet gives false; below API 23 the result is always false and startTMS binds
        // directly.
        boolean mNetWorkState = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connMgr.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities nc = connMgr.getNetworkCapabilities(network);
                if (nc != null) {
                    mNetWorkState = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            }
        }
        return mNetWorkState;
    }
    /**
     * 向服务端校验包名与guid，并将返回的code交给bindService
     */
    private void sendRequstWithOkHTTP() {
        Log.d(TAG, "sendRequstWithOkHTTP: ");
        //检测手机中TMSServer服务是否存在
        ComponentName component = queryService(new Intent(ACTION_TMS_SERVER));
        // The service is looked up before any traffic, so a device without it fails at once
        // through onServerBindFail.
        if(component != null){
            // execute below blocks, and it runs on this new thread; fallback bindService calls in
            // this block also run here, while the success path returns to the handler thread
            // through BINDSERVICE.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient okHttpClient = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    // Built by concatenation: package com.example.app with identity abc gives
                    // {"packageName":"com.example.app","guid":"abc"}; a null identity becomes
                    // "guid":"null".
                    RequestBody body = RequestBody.create(JSON,"{"+"\"packageName\":\""+mContext.getPackageName()+"\",\"guid\":\""+getAppIdentity()+"\"}");
                    Request request = new Request.Builder()
                            .url("https://developer.tms.example/api/teop/checkGuid")
                            .post(body)
                            .build();
                    // Debug mode rebuilds the request for the pre-release endpoint with the same
                    // body, then logs method, URL, headers and body text.
                    if(isDebugMode){
                        request = new Request.Builder()
                                .url("https://developer-pre.tms.example/api/teop/checkGuid")
                                .post(body)
                                .build();
            // 调试模式下打印请求内容
            if (body != null) {
                Request copy = request; // 原始请求
                Buffer buffer = new Buffer(); // 存放请求体
                // A string-backed body can be written more than once, so copying it into the
                // buffer still leaves it whole for the call below.
                try {
                    // 向buffer中写入请求体
                    body.writeTo(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // 设置默认编码格式
                Charset charset = Charset.forName("UTF-8");
                // UTF-8 is the fallback; this body's content type already names utf-8, so the
                // logged text decodes the same either way.
                MediaType contentType = body.contentType();
                if (contentType != null) {
                    // 从body的contentType取新的编码格式
                    charset = contentType.charset(Charset.forName("UTF-8"));
                }
                String content = buffer.readString(charset);
                Log.d(TAG, ("发送请求: method：").concat(copy.method()) +
                ("\nurl：").concat(String.valueOf(copy.url())) +
                        ("\n请求头：").concat(String.valueOf(copy.headers())) +
                                    ("\n请求参数: ").concat(content));
            }
        }
                    try {
                        // Any I/O failure goes to the catch and falls back to binding with the
                        // code text null.
                        Response response = okHttpClient.newCall(request).execute();
                        // Any status outside 200 to 299 also binds with a null code, on this
                        // worker thread rather than the handler thread.
                        if(!response.isSuccessful()){
                            Log.d(TAG, "[downloadFile] connect failed!!!!");
                            bindService(getAppIdentity(), null);
                        }else {
                            // The reply must be a JSON object; unparseable text throws
                            // JSONException and takes the same null-code fallback.
                            String responseText = response.body().string();
                            Log.d(TAG, "run: "+responseText);
                            JSONObject jsonObject = new JSONObject(responseText);
                            // On success the bind is handed back to the handler thread, carrying
                            // the server's code in msg.obj.
                            Message msg = new Message();
                            msg.what = BINDSERVICE;
                            // The reply must hold a "code" field. Without it get throws
                            // JSONException and the bind uses the code "null". The value may be any JSON type;
                            // it reaches the bundle through String.valueOf.
                            msg.obj = jsonObject.get("code");
                            mHandler.sendMessage(msg);
                            }
                        // Reached after either status branch unless reading or parsing threw.
                        if (response != null) {
                            response.close();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        bindService(getAppIdentity(), null);
                    }
                }
            }).start();
        }else{
            // Without a matching service no thread is started and the listener hears
            // onServerBindFail directly.
            Log.d(TAG, "queryService fail!");
            if(mConnectionListener != null){
                Log.d(TAG, "server is not find");
                mConnectionListener.onServerBindFail();
            }
        }
    }

    /**
     * 检查TMSServer服务是否存在
     * @param intent 目标服务的意图
     */
    private ComponentName queryService(Intent intent){
        // From API 24 only components of system apps match, so an installed app declaring the same
        // action is not found; below that any app's service can match.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            flags = PackageManager.MATCH_SYSTEM_ONLY;
        }
        List<ResolveInfo> queryIntentServices = mContext
                .getPackageManager()
                .queryIntentServices(intent, flags);
        // With several matches the first entry in the returned list wins; an empty or null list
        // gives null.
        if (queryIntentServices != null && queryIntentServices.size() > 0) {
            return new ComponentName(queryIntentServices.get(0).serviceInfo.packageName, queryIntentServices.get(0).serviceInfo.name);
        }

        Log.e(TAG, "Not found TMS Server!!!");
        return null;
    }

    /**
     * 注册客户端Callback
     * @param tmsCallback client callback interface
     * @return  true|false
     */
    @Deprecated
    public boolean registerClient(ITMSCallback tmsCallback) {
        return registerClientInternal(tmsCallback);
    }
    private synchronized boolean registerClientInternal (ITMSCallback tmsCallback)  {
	    // Once registered, only the callback is sent again, and true is returned whatever
	    // registerCallBack reports.
	    if(mClientRegisterState == REGISTER_STATE_SUCCEED ) {
	        Log.d(TAG, "Client has registered !! only do registerCallback");
	        registerCallBack(tmsCallback);
	        return true;
	    } else {
	        try {
	            // With no binder yet the method returns false and the state stays FAILED.
	            if (mTMSServer != null) {
	                boolean ret = mTMSServer.registerClient();
	                if(ret ) {
	                    Log.d(TAG, "Client register success !!");
	                    // The state turns SUCCEED before the callback is sent, so a false from
	                    // registerCallBack still leaves the client registered while the method
	                    // returns false.
	                    mClientRegisterState = REGISTER_STATE_SUCCEED;
	                    // A null callback keeps the earlier mTMSCallback and the result is
	                    // registerClient's alone; otherwise the callback result decides.
	                    if(tmsCallback != null) {
	                        mTMSCallback = tmsCallback;
	                        ret = mTMSServer.registerCallBack(tmsCallback);
	                    }
	                }
	                return ret;
	            }
	        } catch (RemoteException e) {
                e.printStackTrace();
            }
	        return false;
	    }
    }

    /**
     * Handles the bind result; both callbacks run on the main thread.
     */
    public class TmsServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface gives null only for a null binder, in which case nothing else is done.
            mTMSServer = ITMSServer.Stub.asInterface(iBinder);
            if (mTMSServer != null) {
                Log.d(TAG, "service connect success !!");
                // Registers with whichever callback startTMS or registerCallBack last stored, so a
                // reconnect restores it.
                boolean ret = registerClientInternal (mTMSCallback);
                Log.d(TAG, "registerCallBack:"+ret);
                if (mConnectionListener != null) {
                    // A connected service whose registration fails is reported as
                    // onServerBindFail, not onConnected.
                    if (ret) {
                        mConnectionListener.onConnected();
                    }else {
                        mConnectionListener.onServerBindFail();
                    }
                }
                //注册用户交互前后台事件监听
                mContext.registerActivityLifecycleCallbacks(mAppForegroundListener);
                // Activity tracking has just begun, so activities started before the connection
                // are not counted. A pending appStartCompleted is then sent even if registration
                // just failed.
                if(mNotifyAppStartCompleted) {
                    Log.d(TAG, "app start completed notified before service connected.");
                    try {
                        mNotifyAppStartCompleted = false;
                        mTMSServer.appStartCompleted();	
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected");
            // Clearing the binder makes every forwarding method return its default until the next
            // onServiceConnected; mServiceBound stays true, so stopTMS still unbinds.
            mTMSServer = null;
            mClientRegisterState = REGISTER_STATE_FAILED;
            if (mConnectionListener != null) {
                mConnectionListener.onDisconnected();
            }
            //取消用户交互前后台事件监听
            mContext.unregisterActivityLifecycleCallbacks(mAppForegroundListener);
        }
    }

    public boolean isLowRamDevice() {	
        // Unlike the other queries this needs only a binder, not a successful registration.
        if (mTMSServer != null) {
            try {
                return mTMSServer.isLowRamDevice();
            } catch (RemoteException e) {
                e.printStackTrace();
            }	
            return false;
        }
        return false;
    }

    public boolean isAppStartAccelerated() {
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.isAppStartAccelerated();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void appStartCompleted() {
    	// Set first so a call made before the connection is replayed by onServiceConnected; with a
    	// registered binder it is cleared and sent at once.
    	mNotifyAppStartCompleted = true;
    	if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
    	    try {
	    		mNotifyAppStartCompleted = false;
    	    	mTMSServer.appStartCompleted();
    	    } catch (RemoteException e) {
    	    	e.printStackTrace();
    	    }
    	}
    }

    public boolean registerCallBack(ITMSCallback tmsCallback) {
        // Before registration succeeds nothing is stored; afterwards the callback is stored too,
        // so a later reconnect registers it again.
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                mTMSCallback = tmsCallback;
                return mTMSServer.registerCallBack(tmsCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean requestBoost(String scene, int duration, String hintType) {
        // Same guard as the methods below: without a registered client and binder, or when the
        // remote call throws RemoteException, the default is returned and the caller is not told
        // which case occurred.
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.requestBoost(scene, duration, hintType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean requestBindCpu(String scene, long mask) {
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.requestBindCpu(scene, mask);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean requestUnbindCpu(long handle) {
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.requestUnbindCpu(handle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean requestRefreshMode(int mode) {
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.requestRefreshMode(mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean requestResource(String hintType, int value, boolean on) {
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.requestResource(hintType, value, on);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public float getDeviceTemperature(String type) {
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.getDeviceTemperature(type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // 0f also stands for not connected, so callers cannot tell it from a real reading of zero.
        return 0f;
    }

    public String getServerVersion() {
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.getServerVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // null when not registered or when the remote call fails.
        return null;
    }

    public boolean setMultilinkEnabledByPhone(boolean on) {
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.setMultilinkEnabledByPhone(on);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean isDualDataEnabledSupport() {
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.isDualDataEnabledSupport();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean setDualPatternModeEnabled(boolean on) {
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.setDualPatternModeEnabled(on);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean isSupportFeatureByType(String feature) {
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.isSupportFeatureByType(feature);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    //提供给客户端传递应用信息给TMSServer
    public void uploadAppInfo(String uploadData) {
        // Dropped when not registered; nothing is queued for a later connection.
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                mTMSServer.uploadAppInfo(uploadData);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    //是否支持手机端多链路加速功能
    @Deprecated
    public boolean isSupportAccelerate(){
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.isSupportAccelerate();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    //客户端App网络加速
    public boolean switchAppNetWorkAccelerated(boolean isOn, String pkgName){
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.switchAppNetWorkAccelerated(isOn, pkgName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    //检测网络加速情况
    public boolean isAppNetWorkAccelerated(){
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.isAppNetWorkAccelerated();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    //是否开启指定的加速功能
    public boolean isAcceleratedEnabled(String AcceleratedKey){
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                return mTMSServer.isAcceleratedEnabled(AcceleratedKey);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 取消所有TMS请求
     */
    public boolean cancelAllRequest() {
	if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
        try {
            return mTMSServer.cancelAllRequest();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}

	return false;
    }

    /**
     * 取消特定requestId的TMS请求
     *
     * @param requestId TMS请求的id
     * @return true|false
     */
    public boolean cancelRequest(String requestId) {
   	if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
        try {
            return mTMSServer.cancelRequest(requestId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
   	}

   	return false;
    }

    public boolean isPrimaryCellularNetwork(Network network) {
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                // Network is Parcelable, so the object passes across the binder as is.
                return mTMSServer.isPrimaryCellularNetwork(network);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void startVibrator(int usage, int cmdId, int loop, int effectId) {
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                // This overload sends a null package name; the one below passes the caller's
                // unchanged.
                mTMSServer.startVibrator(null, usage, cmdId, loop, effectId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void startVibrator(String packageName, int usage, int cmdId, int loop, int effectId) {
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                mTMSServer.startVibrator(packageName, usage, cmdId, loop, effectId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopVibrator() {
        if (mClientRegisterState == REGISTER_STATE_SUCCEED && mTMSServer != null) {
            try {
                mTMSServer.stopVibrator();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public String getSDKVersion() {
    	// Constant text, separate from the service's own version returned by getServerVersion.
    	return "1.2.5";
    }
	
	/**
	 * Unbinds whenever a bind request was accepted, whether or not the service is connected or
	 * registered.
	 */
	public void stopTMS() {
        if(mServiceBound) {
                // State is cleared before unbinding; an explicit unbind does not trigger
                // onServiceDisconnected, so the listener gets no onDisconnected here.
                mServiceBound = false;
                mTMSServer = null;
                mClientRegisterState = REGISTER_STATE_FAILED;
        		mContext.unbindService(mServerConnection);
                //取消用户交互前后台事件监听
                mContext.unregisterActivityLifecycleCallbacks(mAppForegroundListener);
	    }
	}

	public void isDebugMode(boolean isDebugMode) {
        	// Applies to checks whose request is built after this call, since the worker thread
        	// reads the flag then.
        	this.isDebugMode = isDebugMode;
	}
    //监听app的前后台事件
    public class ForegroundActivityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Holds activities that are started and not yet stopped; non-empty means foreground, and
         * each change is sent with setForeground.
         */
        public ArrayList<Activity> activities = new ArrayList<>();
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Duplicates are allowed: two started instances of one activity class add two entries.
            activities.add(activity);
            Log.d(TAG, "onActivityStarted: " + activities.size());
            // Updates are sent only while a binder is held; changes made while disconnected are
            // not replayed later.
            if (mTMSServer != null) {
                try {
                    mTMSServer.setForeground(!activities.isEmpty());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Removes only the first entry with a matching class name, not necessarily the same
            // instance; with two started instances of one class, stopping either removes whichever
            // is listed first, leaving one entry.
            for(Iterator<Activity> items=activities.iterator();items.hasNext();){
                if(items.next().getLocalClassName().equals(activity.getLocalClassName())){
                    items.remove();
                    break;
                }
            }
            Log.d(TAG, "onActivityStopped: " + activities.size());
            if (mTMSServer != null) {
                try {
                    mTMSServer.setForeground(!activities.isEmpty());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
