/*
 * Static bridge between a Unity game and VturboManager. The service, thread-registration,
 * game-info and server-socket calls are queued on one lazily built single-thread executor, so that
 * work runs off the caller's thread in submission order and the methods return before it finishes.
 * vaptInit checks permission and support before queuing vapt_init. callbackInit stores Unity
 * target names and then registers a callback that relays flag 8 and flag 2 events to Unity via
 * UnitySendMessage. Started service types are remembered, so a screen broadcast receiver can stop
 * them on screen off and start them again on screen on.
 */
package com.vivo.VAPT;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SharedMemory;
import android.system.ErrnoException;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.vivo.vturbo.CallBack;
import com.vivo.vturbo.VturboManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VaptImpl {
    private static String TAG = "VaptImpl";
    /**
     * Cached result of the last vaptSupported call; it stays false until that runs, and IsSupport
     * returns it without asking VturboManager again.
     */
    private static boolean isSupported = false;
    /**
     * Built on demand by GetVaptThread and replaced once it has been shut down, so calls made
     * after vaptRelease get a new worker.
     */
    private static ExecutorService executorService = null;
    /**
     * When true, checkPermission queries VturboManager a second time just to log the answer.
     */
    private static boolean isdebug = true;
    /**
     * Unity target names stored by callbackInit and read at each callback, so the callback sees
     * later changes to them.
     */
    private static String mVAPTFunctionName = null;
    private static String mGAMEFuncitonName = null;
    private static String mGameObjectName = null;
    private static String permissionCode = "YOUR_PERMISSION_CODE";
    /**
     * The only two flags the registered callback acts on.
     */
    public static final int FLAG_CALLBACK_GAME = 2;
    public static final int FLAG_CALLBACK_VAPT = 8;
    public static int FLAG_CALLBACK_NET_RATE = 1;
    public static int FLAG_CALLBACK_TEMP_LEVEL = 4;
    public static int FLAG_CALLBACK_SUPER_RESOLUTION = 16;
    public static int FLAG_CALLBACK_INTERPOLATION_FRAME = 32;
    public static int FLAG_CALLBACK_UNALLOCATED_KEY1 = 64;
    public static int FLAG_CALLBACK_UNALLOCATED_KEY2 = 128;
    public static int NET_OPT_FLAG = 256;
    /**
     * Service types that have been started, kept for the screen receiver. Copy-on-write lets the
     * main thread iterate while the worker thread adds, without a ConcurrentModificationException.
     * vaptStopService does not remove entries, so stopped services come back on the next
     * screen-on.
     */
    static List<Integer> arrayList = new CopyOnWriteArrayList<Integer>();
    /**
     * Listening socket and the peer it accepted; both are replaced by each ConnectServerSocket run
     * and closed by closeSockets.
     */
    static LocalServerSocket serverSocket = null;
    static LocalSocket receiveSocket = new LocalSocket();
    static String SOCKET_ADDRESS = "perfsdkmon";
    /**
     * Size in bytes applied to both the receive and the send buffer of the accepted socket.
     */
    static int  LOCALSERVER_BUFFER_SIZE = 2048;

    /**
     * Synchronized so concurrent first callers share one executor. A single thread runs tasks in
     * submission order, so vapt_init queued by vaptInit runs before a vapt_start queued later.
     */
    private static synchronized ExecutorService GetVaptThread() {
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setName("VaptThread");
                return t;
            });
        }
        return executorService;
    }

    public static boolean checkPermission() {
        if (isdebug) {
            Log.d(TAG, " ,checkPermission:" + VturboManager.getInstance().checkPermission(permissionCode));
        }
        return VturboManager.getInstance().checkPermission(permissionCode);
    }

    public static boolean vaptSupported() {
        isSupported = VturboManager.getInstance().vapt_isSupported();
        if (isdebug) {
            Log.d(TAG, " ,vaptSupported:" + isSupported);
        }
        return isSupported;
    }

    public static boolean IsSupport() {
        return isSupported;
    }

    public static void callbackInit(String gameObjectName, String functionName, String functionName2) {
        VaptImpl.mGameObjectName = gameObjectName;
        VaptImpl.mVAPTFunctionName = functionName;
        VaptImpl.mGAMEFuncitonName = functionName2;
        VaptImpl.registerVaptCallback();
        if (isdebug) {
            Log.d(TAG, " ,callbackInit gameObjectName:" + gameObjectName + " ,mVAPTFunctionName:" + mVAPTFunctionName + " ,mVAPTFunctionName:" + mGAMEFuncitonName);
        }
    }

    /**
     * Permission and support are checked on the caller's thread before vapt_init is queued. 0
     * comes back whether or not it was queued, and the init result only reaches the log.
     */
    public static int vaptInit() {
        if (!VaptImpl.checkPermission()) return 0;
        if (!VaptImpl.vaptSupported()) return 0;
        {
            if (isdebug) {
                Log.d(TAG, " ,vaptInit");
            }
            VaptImpl.GetVaptThread().execute(() -> {
                int result = VturboManager.getInstance().vapt_init();
                if (isdebug) {
                    Log.d(TAG, ","+"vaptInit result:" + result);
                }
            });
            return 0;
        }
    }

    public static int vaptStartService(int serviceType) {

        VaptImpl.GetVaptThread().execute(() -> {

            // The type is recorded before vapt_start and regardless of its result, so a failed
            // start is still retried on the next screen-on. The contains check keeps a type from
            // being listed twice.
            if (!arrayList.contains(serviceType)) {
                // 添加服务元素
                arrayList.add(serviceType);
            }

            int result = VturboManager.getInstance().vapt_start(serviceType);

            // For example, type 7 with result 0 gives "startService SERVICE_TYPE_BATTERY 0"; an
            // unmapped type leaves the name empty.
            String info = "startService " + VaptImpl.getServiceName(serviceType) + " " + result;

            if (isdebug) {
                Log.d(TAG, " ,vaptStartService result:" + result + " ,info:" + info);
            }

        });
        return 0;
    }

    public static int vaptStopService(int serviceType) {

        // Runs after any start already queued on the same executor, so a start followed by a stop
        // reaches VturboManager in that order.
        VaptImpl.GetVaptThread().execute(() -> {
            int result = VturboManager.getInstance().vapt_stop(serviceType);
            if (isdebug) {
                Log.d(TAG, " ,vaptStopService:" + result);
            }
        });
        return 0;
    }

    public static int vaptRelease() {

        // shutdown runs inside the task, so vapt_release and every task queued before it still
        // finish; later calls make GetVaptThread build a new executor.
        VaptImpl.GetVaptThread().execute(() -> {
            int result = VturboManager.getInstance().vapt_release();
            if (isdebug) {
                Log.d(TAG, ",vaptRelease:" + result);
            }
            executorService.shutdown();
        });
        return 0;
    }

    /**
     * Synchronous on whichever thread calls it; the register methods call it from inside their
     * worker tasks.
     */
    public static int getApiVersion() {
        int version = VturboManager.getInstance().getApiVersion();
        if (isdebug) {
            Log.d(TAG, " ,getApiVersion:" + version);
        }
        return version;
    }

    /**
     * Not queued: runs on the caller's thread immediately, possibly before earlier queued work
     * such as vapt_init.
     */
    public static void vaptSetVaptConfigCpuGpuMonitorPeriod(int mointorPeriod) {
        VturboManager.getInstance().vapt_cpuGpuBaseMonitorPeriod(mointorPeriod);
    }

    public static void vaptRegisterThread(int interval, int[] ids) {

        VaptImpl.GetVaptThread().execute(() -> {
            // The version check happens on the worker thread when the task runs; below 200 the
            // call is skipped without any log.
            if (VaptImpl.getApiVersion() >= 200) {
                int result = VturboManager.getInstance().registerCriticalThreads(interval, ids);
                if (isdebug) {
                    Log.d(TAG, " ,vaptRegisterThread result:" + ids + " ,result:" + result);
                }
            }
        });
    }

    public static void vaptUnRegisterThread(int[] ids)
    {
        VaptImpl.GetVaptThread().execute(() -> {
            if (VaptImpl.getApiVersion() >= 200) {
                int result = VturboManager.getInstance().unRegisterCriticalThreads(ids);
                if (isdebug) {
                    Log.d(TAG, " ,vaptUnRegisterThread result:" + result);
                }
            }
        });
    }

    public static void vaptTestShareMemory() {
        ParcelFileDescriptor parcelFileDescriptor = VturboManager.getInstance().vapt_getAshmem();
        testReadShareMemoryData(parcelFileDescriptor);
    }

    private static void testReadShareMemoryData(ParcelFileDescriptor parcelFileDescriptor) {
        Log.d(TAG, "testReadShareMemoryData parcelFileDescriptor " + parcelFileDescriptor);
        if (parcelFileDescriptor != null) {
            // On API 33 and later the descriptor is wrapped as SharedMemory, mapped read-only, and
            // the int at offset 0 is read in native byte order. Older versions only close the
            // descriptor without reading it.
            if (Build.VERSION.SDK_INT >= 33) {
                SharedMemory sharedMemory = null;
                sharedMemory = SharedMemory.fromFileDescriptor(parcelFileDescriptor);
                // The SharedMemory is closed in finally even when mapping fails, and an
                // ErrnoException reaches the caller as an unchecked RuntimeException.
                try {
                    ByteBuffer byteBuffer = sharedMemory.mapReadOnly();
                    byteBuffer.order(ByteOrder.nativeOrder());
                    int firstDataInt = byteBuffer.getInt(0);
                    Log.d(TAG, "testReadShareMemoryData firstDataInt = " + firstDataInt);
                    SharedMemory.unmap(byteBuffer);
                }
                catch (ErrnoException e) {
                    throw new RuntimeException(e);
                }
                finally {
                    sharedMemory.close();
                }
            } else {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    Log.e(TAG, "testReadShareMemoryData close,error" + e.toString());
                }
            }
        } else {
            Log.d(TAG, "vaptTestShareMemory parcelFileDescriptor = null");
        }
    }

    public static String vaptQueryShareMemoryConfig() {
        // Synchronous; passes an empty int array and true, and returns the reply string unchanged.
        String messge = VturboManager.getInstance().vapt_getAshmemConfig(new int[0], true);
        if (isdebug) {
            Log.d(TAG, " ,vaptQueryShareMemoryConfig result:" + messge);
        }
        return messge;
    }

    public static void registerVaptCallback() {
        if (isdebug) {
            Log.d(TAG, " ,registerVaptCallback");
        }
        CallBack backValue = new CallBack(){

            @Override
            public void onCallBack(int flag, Bundle bundle) {
                // Each event reads the "value" string from the bundle. Flag 8 goes to the VAPT
                // method and flag 2 to the game method on the same Unity object; other flags fall
                // through the switch unhandled.
                String valueStr = bundle.getString("value");
                switch (flag) {
                    case FLAG_CALLBACK_VAPT: {
                        if (isdebug) {
                            Log.d(TAG, " ,FLAG_CALLBACK_VAPT:8 valueStr = " + valueStr);
                        }
                        UnityPlayer.UnitySendMessage(mGameObjectName, mVAPTFunctionName, valueStr);
                        break;
                    }
                    case FLAG_CALLBACK_GAME: {
                        if (isdebug) {
                            Log.d(TAG, " ,FLAG_CALLBACK_VAPT:2 valueStr = " + valueStr);
                        }
                        UnityPlayer.UnitySendMessage(mGameObjectName, mGAMEFuncitonName, valueStr);
                        break;
                    }
                }
            }
        };
        // A new CallBack instance is registered on each call, and callbackInit calls this every
        // time it runs.
        VturboManager.getInstance().registerCallBack(backValue, 10);
    }

    public static boolean WriteLocalSocket(String msg)
    {
        return true;
    }

    public static boolean UpdateGameInfo(String msg)
    {
        // Rejected on the caller's thread; true only means the update was queued, not that it
        // succeeded.
        if (msg == null|| msg.isEmpty()) return false;
        VaptImpl.GetVaptThread().execute(() -> {
            try {
                if (isdebug) {
                    Log.d(TAG, "updateGameInfo message begin: " + msg);
                }
                VturboManager.getInstance().updateGameInfo(msg);
                if (isdebug) {
                    Log.d(TAG, "updateGameInfo message finish: " + msg);
                }
            }
            catch (Throwable exception) {
                Log.e(TAG, "localSocket:writeLocalSocket,error" + exception.toString());
            }
        });

        return true;
    }
    public static boolean ConnectLocalSocket(String socketname)
    {
        return true;
    }
    public static void CloseLocalSocket(String socketname)
    {
    }

    /**
     * Returns false at once; the socket work happens later on the worker thread.
     */
    public static boolean ConnectServerSocket(final String socketname)
    {
        VaptImpl.GetVaptThread().execute(() -> {

            // Frees the previous sockets before the new name is bound.
            VaptImpl.closeSockets();
            SOCKET_ADDRESS = socketname;
            try {
                serverSocket = new LocalServerSocket(SOCKET_ADDRESS);
            } catch (IOException e) {
                Log.e(TAG, "localSocket:ConnectServerSocket2,error" + e.toString());
                return;
            }

            try {
                // accept blocks the single worker thread until a client connects, so every task
                // queued afterwards, such as service starts or game info updates, waits until
                // then.
                receiveSocket = serverSocket.accept();
                receiveSocket.setReceiveBufferSize(LOCALSERVER_BUFFER_SIZE);
                receiveSocket.setSendBufferSize(LOCALSERVER_BUFFER_SIZE);
            } catch (Throwable exception) {
                Log.e(TAG, "localSocket:ConnectServerSocket4,error" + exception.toString());
            }
        });
        return false;
    }

    /**
     * Each close has its own try, so a failure on the accepted socket still lets the server socket
     * close; only serverSocket is reset to null.
     */
    private static void closeSockets() {
        try {
            if (receiveSocket != null) receiveSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "localSocket:closeSockets,error" + e.toString());
        }
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "localSocket:closeSockets,error" + e.toString());
        }
        serverSocket = null;
    }

    /**
     * Each call registers another receiver on the activity. The receiver only queues work: screen
     * off queues a stop and screen on queues a start for every recorded type, in list order.
     */
    public static void RegisterScreenReceiver(Activity activity) {

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    if (isdebug) {
                        Log.d(TAG, "屏幕关闭");
                    }

                    for(int key : arrayList) {
                        vaptStopService(key);
                    }

                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    if (isdebug) {
                        Log.d(TAG, "屏幕打开");
                    }

                    for(int key : arrayList){
                        vaptStartService(key);
                    }

                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        activity.registerReceiver(receiver, filter);
    }

    /**
     * Maps the three known service type codes to names for logging; any other code gives an empty
     * string.
     */
    private static String getServiceName(int type){
        String result = "";
        switch (type) {
            case 1:
                result = "SERVICE_TYPE_CPU_GPU_BASE";
                break;
            case 7:
                result = "SERVICE_TYPE_BATTERY";
                break;
            case 8:
                result = "SERVICE_TYPE_THERMAL";
                break;
        }
        return result;
    }
}
