/*
 * Bound service that hosts at most one KitRemoteWebSession in its own process and is driven by
 * Messenger messages on the main thread. Messages from other uids or without version 1 are
 * dropped. what 1 attaches or rehosts a session and carries the reply Messenger, 6 delivers UI
 * results and 7 closes. When the session closes or the client unbinds, a five-second timer kills
 * the process unless binding or a later attach bumps the epoch first.
 */
package com.lanrevo.Accountkit;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.webkit.WebView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class KitRemoteWebViewService extends Service {
	private final Handler ui = new Handler(Looper.getMainLooper());
	private final ScheduledExecutorService shutdownTimer = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Each increment voids any pending kill that was scheduled under an older value.
	 */
	private final AtomicInteger shutdownEpoch = new AtomicInteger();
	private Messenger messenger;
	private KitRemoteWebSession session;
	/**
	 * Read by the task posted in onUnbind to see whether a new bind arrived in the meantime.
	 */
	private boolean bound;

	// Kills the process after 5 seconds unless a newer epoch cancels it
	private void scheduleShutdownLimit() {
		final int epoch = shutdownEpoch.incrementAndGet();
		shutdownTimer.schedule(new Runnable() {
			@Override public void run() {
				if (shutdownEpoch.get() == epoch) {
					Process.killProcess(Process.myPid());
				}
			}
		}, 5L, TimeUnit.SECONDS);
	}

	void onSessionClosing() {
		scheduleShutdownLimit();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// Gives this process its own WebView data directory, because Android does not let two
			// processes share one.
			WebView.setDataDirectorySuffix("MLAccountKitWebView");
		}
		messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				// Only accept messages from this app's own uid
				if (message.sendingUid != getApplicationInfo().uid) {
					return;
				}
				Bundle profile = message.getData();
				if (profile == null || profile.getInt("version") != 1) {
					return;
				}
				// Attach: a session with the same id and generation is only rehosted; anything
				// else replaces the current session.
				if (message.what == 1) {
					shutdownEpoch.incrementAndGet();
					Messenger replyTo = message.replyTo;
					if (replyTo == null) {
						return;
					}
					if (session != null && session.matches(profile)) {
						try {
							session.rehost(profile);
						} catch (RuntimeException e) {
							session.close();
							session = null;
						}
						return;
					}
					if (session != null) {
						session.close();
						session = null;
					}
					shutdownEpoch.incrementAndGet();
					try {
						session = new KitRemoteWebSession(KitRemoteWebViewService.this, replyTo, profile);
					} catch (RuntimeException e) {
						// A failed construction reports an error (4) and then closed (8) under the
						// profile's ids, so the client can match them to its request.
						Bundle error = KitRemoteProtocol.envelope(profile.getString("sessionId"),
								profile.getLong("generation"));
						error.putString("error", "AccountKit remote attachment failed");
						send(replyTo, 4, error);
						send(replyTo, 8, error);
					}
					return;
				}
				// Messages 6 and 7 are handled only for the current, matching session.
				if (session == null || !session.matches(profile)) {
					return;
				}
				if (message.what == 6) {
					session.onUiResult(profile);
				} else if (message.what == 7) {
					scheduleShutdownLimit();
					session.close();
					session = null;
				}
			}
		});
	}

	private void send(Messenger target, int what, Bundle payload) {
		Message message = Message.obtain(null, what);
		message.setData(payload);
		try {
			target.send(message);
		} catch (RemoteException ignored) {
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		shutdownEpoch.incrementAndGet();
		bound = true;
		return messenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not used; the posted check kills the process after
		// teardown unless a new bind has arrived.
		bound = false;
		scheduleShutdownLimit();
		if (session != null) {
			session.close();
			session = null;
		}
		ui.post(new Runnable() {
			@Override public void run() {
				if (!bound) {
					Process.killProcess(Process.myPid());
				}
			}
		});
		return false;
	}

	@Override
	public void onDestroy() {
		if (session != null) {
			session.close();
			session = null;
		}
		super.onDestroy();
		// shutdownNow also drops any pending kill task.
		shutdownTimer.shutdownNow();
	}
}
