/*
 * Runs one account page session inside a separate bound service and shows its rendered surface in
 * a local KitSurfaceDialog. start registers lifecycle callbacks, shows the dialog and binds the
 * service. Once both the service messenger and the dialog's host token are known, open sends OPEN,
 * and the service answers over the replies messenger with a surface package, page events, errors
 * and UI requests. Every message carries this session's id and generation, and replies from
 * another uid or session are ignored. Shutdown moves from closing (CLOSE sent, waiting for
 * CLOSE_ACK or the 5 second timeout) to finished, which undoes every registration; a failure
 * before anything attaches runs the fallback instead of reporting an error.
 */
package com.lanrevo.Accountkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.UUID;

final class KitRemoteClient implements EntryPoint.Session, KitSurfaceDialog.Listener
{
    /**
     * A random id per instance, placed in every envelope and checked on every reply.
     */
    private final String id = UUID.randomUUID().toString();
    private final long generation = 1L;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final Context application;
    private final Bundle args;
    private final Runnable fallback;
    private final EntryPoint.SessionListener listener;
    /**
     * SSL prompts that are still open; finish dismisses them all.
     */
    private final ArrayList<AlertDialog> alerts = new ArrayList<>();
    private final Application.ActivityLifecycleCallbacks lifecycle =
            new Application.ActivityLifecycleCallbacks()
            {
                @Override
                public void onActivityCreated(Activity value, Bundle state)
                {
                }

                @Override
                public void onActivityStarted(Activity value)
                {
                }

                @Override
                public void onActivityResumed(Activity value)
                {
                }

                @Override
                public void onActivityPaused(Activity value)
                {
                }

                @Override
                public void onActivityStopped(Activity value)
                {
                }

                @Override
                public void onActivitySaveInstanceState(Activity value, Bundle state)
                {
                }

                @Override
                public void onActivityDestroyed(Activity value)
                {
                    // Only the destruction of the host activity ends the session, and Unity is
                    // told of the close first.
                    if (value != activity) return;
                    notifyClose();
                    close();
                }
            };
    /**
     * closing means shutdown has begun; finished means it is complete, and almost every method
     * then returns at once.
     */
    private boolean lifecycleRegistered, bound, attached, finished;
    private boolean closing, closeNotified;
    private IBinder token;
    private KitSurfaceDialog dialog;
    private int display, width, height;
    /**
     * Null until the service connects and again after finish; send does nothing while it is null.
     */
    private Messenger service;
    /**
     * A shared watchdog. During start it turns a slow attach into a failure, and so into the
     * fallback. During close it forces finish if no CLOSE_ACK arrives.
     */
    private final Runnable timeout = new Runnable()
    {
        @Override
        public void run()
        {
            if (closing) finish();
            else fail();
        }
    };
    /**
     * Uses the main looper, so replies are handled on the same thread as every other state change.
     */
    private final Messenger replies = new Messenger(
            new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message message)
                {
                    receive(message);
                }
            });
    private final ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder value)
        {
            if (finished) return;
            service = new Messenger(value);
            // If close came before the connection, the service is only asked to close, never to
            // open.
            if (closing)
            {
                send(KitRemoteProtocol.CLOSE, envelope());
                return;
            }
            open();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Losing the service while closing counts as a completed close; otherwise it is a
            // failure.
            if (closing) finish();
            else fail();
        }

        @Override
        public void onBindingDied(ComponentName name)
        {
            if (closing) finish();
            else fail();
        }

        @Override
        public void onNullBinding(ComponentName name)
        {
            // A null binding gives no messenger to talk to, so it always fails.
            fail();
        }
    };

    KitRemoteClient(Activity value, Bundle data, Runnable startFallback,
                    EntryPoint.SessionListener sessionListener)
    {
        activity = value;
        application = value.getApplicationContext();
        args = new Bundle(data);
        fallback = startFallback;
        listener = sessionListener;
    }

    @Override
    public void start()
    {
        try
        {
            // Marked as registered right away, so finish can undo it even if a later step throws.
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
            lifecycleRegistered = true;
            dialog = new KitSurfaceDialog(activity, this);
            dialog.show();
            Intent intent = new Intent(application, KitRemoteWebViewService.class);
            // A false result means no connection will ever arrive, so it fails at once, and
            // because nothing is attached the fallback runs.
            bound = application.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound)
            {
                fail();
                return;
            }
            // Starts the 5 second start watchdog; only a successful attach of a surface package
            // removes it.
            ui.postDelayed(timeout, 5000L);
        }
        catch (RuntimeException e)
        {
            fail();
        }
    }

    private Bundle envelope()
    {
        return KitRemoteProtocol.envelope(id, generation);
    }

    @Override
    public void onReady(IBinder value, int id, int surfaceWidth, int surfaceHeight)
    {
        if (closing || finished) return;
        // A repeated onReady with the same token, display and size is ignored, so OPEN is sent
        // again only when the surface changes.
        if (token == value && display == id
                && width == surfaceWidth && height == surfaceHeight) return;
        token = value;
        display = id;
        width = surfaceWidth;
        height = surfaceHeight;
        open();
    }

    private void open()
    {
        // OPEN needs both the service and the host token, so whichever of onServiceConnected and
        // onReady arrives second actually sends it.
        if (closing || finished || service == null || token == null) return;
        Bundle data = envelope();
        // Carries the page arguments along with the host token, display id and size of this
        // dialog's surface.
        data.putAll(args);
        data.putBinder("hostToken", token);
        data.putInt("displayId", display);
        data.putInt("width", width);
        data.putInt("height", height);
        send(KitRemoteProtocol.OPEN, data);
    }

    @Override
    public void onKeyboard(boolean visible, int keyboardHeight)
    {
        if (closing || finished) return;
        Bundle data = envelope();
        data.putString("type", "keyboard");
        data.putBoolean("visible", visible);
        data.putInt("height", keyboardHeight);
        // Keyboard changes are pushed as a UI_RESULT of type keyboard, without any matching
        // request.
        send(KitRemoteProtocol.UI_RESULT, data);
    }

    @Override
    public void onDismiss()
    {
        // Unity hears OnClose before the service is asked to close.
        notifyClose();
        close();
    }

    private void receive(Message message)
    {
        Bundle data = message.getData();
        // Accept only replies from our own uid that belong to this session
        if (message.sendingUid != application.getApplicationInfo().uid
                || !KitRemoteProtocol.matches(data, id, generation)) return;
        // A surface package is handled even while closing: a late package is released instead of
        // attached, so it is not left held.
        if (message.what == KitRemoteProtocol.PACKAGE)
        {
            Parcelable raw = data.getParcelable("surfacePackage");
            if (raw == null)
            {
                // A PACKAGE without a surface is a failure during start, but is ignored once
                // shutdown has begun.
                if (!closing && !finished) fail();
                return;
            }
            try
            {
                if (closing || finished)
                {
                    KitSurfaceDialog.releasePackage(raw);
                    return;
                }
                // A successful attach marks the session live and stops the start watchdog; from
                // then on failures are reported to Unity instead of falling back.
                if (dialog.attach(raw))
                {
                    attached = true;
                    ui.removeCallbacks(timeout);
                }
                else fail();
            }
            catch (RuntimeException e)
            {
                fail();
            }
            return;
        }
        if (finished) return;
        if (message.what == KitRemoteProtocol.JS_EVENT)
        {
            String event = data.getString("message");
            // OnClose and page results are acted on even while closing, as long as the session is
            // not finished.
            if ("UnityNative://OnClose".equals(event))
            {
                notifyClose();
                close();
                return;
            }
            if (event != null && event.startsWith("UnityNative://OnPageResult?"))
            {
                // A page result also marks the session attached, so later failures report an error
                // rather than running the fallback.
                attached = true;
                UnityPlayer.UnitySendMessage(args.getString("gameObjectName"),
                        "OnReceivedMessage", event);
                return;
            }
        }
        if (message.what == KitRemoteProtocol.CLOSE_ACK)
        {
            // A CLOSE_ACK without a local close means the service ended the page, so Unity is told
            // first.
            if (!closing) notifyClose();
            finish();
            return;
        }
        // Past this point every message is dropped once closing has begun.
        if (closing) return;
        if (message.what == KitRemoteProtocol.JS_EVENT)
        {
            String event = data.getString("message");
            if (event == null) return;
            attached = true;
            if ("UnityNative://OnClose".equals(event))
            {
                notifyClose();
                close();
                return;
            }
            UnityPlayer.UnitySendMessage(args.getString("gameObjectName"),
                    "OnReceivedMessage", event);
            return;
        }
        if (message.what == KitRemoteProtocol.ERROR)
        {
            // An error before anything is attached is treated as a failure, which runs the
            // in-process fallback.
            if (!attached)
            {
                fail();
                return;
            }
            UnityPlayer.UnitySendMessage(args.getString("gameObjectName"),
                    "OnReceivedError", data.getString("error", "AccountKit error"));
            return;
        }
        if (message.what == KitRemoteProtocol.UI_ACTION) handleUi(data);
    }

    private void handleUi(Bundle data)
    {
        // Every request ends in a respond call, either at once or from the SSL prompt, with
        // accepted or refused.
        if (activity.isFinishing() || activity.isDestroyed())
        {
            respond(data, false);
            return;
        }
        try
        {
            String type = data.getString("type");
            if ("external".equals(type))
            {
                // A missing handler for the URL throws a RuntimeException, which the catch below
                // answers as refused.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(data.getString("url")));
                activity.startActivity(intent);
                respond(data, true);
                return;
            }
            if ("ssl".equals(type))
            {
                // Positive accepts, while negative or back-cancel refuses; the alert is tracked so
                // finish can dismiss it.
                AlertDialog alert = new AlertDialog.Builder(activity)
                        .setMessage("do u want to view the web?")
                        .setPositiveButton("continue", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface target, int which)
                            {
                                respond(data, true);
                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface target, int which)
                            {
                                respond(data, false);
                            }
                        }).create();
                alert.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface target)
                    {
                        respond(data, false);
                    }
                });
                alerts.add(alert);
                alert.show();
                return;
            }
            // Unknown request types are refused.
            respond(data, false);
        }
        catch (RuntimeException e)
        {
            respond(data, false);
        }
    }

    private void respond(Bundle request, boolean accepted)
    {
        // Answers given after shutdown starts are dropped, for example a tap on an SSL prompt
        // after close.
        if (closing || finished) return;
        Bundle data = envelope();
        // Echoes the request's type and requestId alongside the answer.
        data.putString("type", request.getString("type"));
        data.putLong("requestId", request.getLong("requestId"));
        data.putBoolean("accepted", accepted);
        send(KitRemoteProtocol.UI_RESULT, data);
    }

    private void notifyClose()
    {
        // Unity receives OnClose at most once per session, whichever path ends it.
        if (closeNotified) return;
        closeNotified = true;
        UnityPlayer.UnitySendMessage(args.getString("gameObjectName"),
                "OnReceivedMessage", "UnityNative://OnClose");
    }

    private void send(int type, Bundle data)
    {
        if (finished || service == null) return;
        Message message = Message.obtain(null, type);
        message.setData(data);
        // replyTo lets the service answer on this session's replies messenger.
        message.replyTo = replies;
        try
        {
            service.send(message);
        }
        catch (RemoteException e)
        {
            if (closing) finish();
            else fail();
        }
    }

    private void fail()
    {
        if (finished) return;
        // The fallback runs only if nothing attached and no close was asked for. Example:
        // bindService fails in start, so attached and closing are both false and the fallback
        // runs. If the page was attached, Unity gets an error and OnClose instead; if closing, the
        // session just finishes.
        boolean fallbackNow = !attached && !closing;
        if (!fallbackNow && !closing)
        {
            UnityPlayer.UnitySendMessage(args.getString("gameObjectName"),
                    "OnReceivedError", "AccountKit remote connection failed");
            notifyClose();
        }
        finish();
        // Runs after finish, so onClosed has fired and the surface dialog is released before the
        // in-process dialog appears.
        if (fallbackNow) fallback.run();
    }

    @Override
    public void close()
    {
        if (closing || finished) return;
        closing = true;
        // The surface dialog goes away at once while the service gets time to acknowledge.
        if (dialog != null) dialog.release();
        ui.removeCallbacks(timeout);
        // Restarts the watchdog for the close phase; when it fires with closing set, it calls
        // finish.
        ui.postDelayed(timeout, 5000L);
        if (service != null) send(KitRemoteProtocol.CLOSE, envelope());
        else finish();
    }

    private void finish()
    {
        // Reached from many paths (timeout, ack, disconnect, failure), so only the first call does
        // any work.
        if (finished) return;
        finished = true;
        closing = true;
        // Drops the watchdog and any other pending callbacks on this handler.
        ui.removeCallbacksAndMessages(null);
        if (lifecycleRegistered)
        {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
            lifecycleRegistered = false;
        }
        for (AlertDialog alert : alerts) alert.dismiss();
        alerts.clear();
        if (dialog != null)
        {
            dialog.release();
            dialog = null;
        }
        if (bound)
        {
            application.unbindService(connection);
            bound = false;
        }
        service = null;
        token = null;
        // The listener is told last, after every resource has been released.
        listener.onClosed(this);
    }
}
