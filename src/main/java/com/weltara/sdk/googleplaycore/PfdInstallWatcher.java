/*
 * Tracks split-install sessions through one registered state listener plus a one-off
 * getSessionStates snapshot, and counts sessions that have not reached a terminal status.
 * InitForExtraction creates the manager, registers the listener and requests the snapshot. Live
 * updates and snapshot results both go through applySessionStatusLocked under sLock. A shared
 * sequence counter stamps requests and updates, so a snapshot never overwrites a newer update.
 * PfdInstallWatcherListener callbacks run outside the lock, and Stop unregisters and resets
 * everything, including the callback.
 */
package com.weltara.sdk.googleplaycore;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manage one shared PFD SplitInstall listener and expose basic state change callbacks.
 */
public final class PfdInstallWatcher
{
	private static final String TAG = "PfdInstallWatcher";

	/**
	 * Guards every static field below; library calls and listener callbacks are made after
	 * releasing it.
	 */
	private static final Object sLock = new Object();
	/**
	 * Holds only sessions whose last applied status is non-terminal, so each entry is one session
	 * counted in sActiveSessionCount.
	 */
	private static final HashMap<Integer, Integer> sSessionStatuses = new HashMap<Integer, Integer>();
	/**
	 * Sequence number of the latest live update per session; a snapshot requested before that
	 * update leaves the session alone.
	 */
	private static final HashMap<Integer, Integer> sSessionUpdateSeqs = new HashMap<Integer, Integer>();

	private static Context sApplicationContext = null;
	private static SplitInstallManager sSplitInstallManager = null;
	private static SplitInstallStateUpdatedListener sStateUpdatedListener = null;
	private static PfdInstallWatcherListener sListener = null;
	private static boolean sListenerRegistered = false;
	/**
	 * Stays false until a snapshot result is applied; while false, InitForExtraction requests
	 * another snapshot.
	 */
	private static boolean sSnapshotSucceeded = false;
	private static boolean sInitialized = false;
	private static boolean sLogEnabled = false;
	/**
	 * A single counter for both snapshot requests and live updates, putting them in one order.
	 */
	private static int sObservationSeq = 0;
	/**
	 * Sequence of the newest applied snapshot; results for older requests are dropped.
	 */
	private static int sLastSnapshotSeq = 0;
	private static int sActiveSessionCount = 0;
	/**
	 * elapsedRealtime of the latest snapshot or update, -1 until one occurs.
	 */
	private static long sLastObservationAt = -1;

	private PfdInstallWatcher()
	{
	}

	public static void SetListener(PfdInstallWatcherListener listener)
	{
		synchronized (sLock)
		{
			sListener = listener;
		}
	}

	public static void SetLogEnabled(boolean enabled)
	{
		synchronized (sLock)
		{
			sLogEnabled = enabled;
		}
	}

	private static boolean isLogEnabled()
	{
		synchronized (sLock)
		{
			return sLogEnabled;
		}
	}

	private static void logD(String message)
	{
		if (isLogEnabled())
		{
			Log.d(TAG, message);
		}
	}

	private static void logW(String message)
	{
		if (isLogEnabled())
		{
			Log.w(TAG, message);
		}
	}

	/**
	 * State is copied and reset under the lock, and the listener is unregistered only after the
	 * lock is released. sListener is cleared too, so InitForExtraction(context) alone restarts
	 * tracking without callbacks.
	 */
	public static void Stop()
	{
		SplitInstallManager splitInstallManager = null;
		SplitInstallStateUpdatedListener stateUpdatedListener = null;
		synchronized (sLock)
		{
			splitInstallManager = sSplitInstallManager;
			stateUpdatedListener = sStateUpdatedListener;

			sApplicationContext = null;
			sSplitInstallManager = null;
			sStateUpdatedListener = null;
			sListenerRegistered = false;
			sSnapshotSucceeded = false;
			sInitialized = false;
			sListener = null;
			sSessionStatuses.clear();
			sSessionUpdateSeqs.clear();
			sObservationSeq = 0;
			sLastSnapshotSeq = 0;
			sActiveSessionCount = 0;
			sLastObservationAt = -1;
		}

		if (splitInstallManager != null && stateUpdatedListener != null)
		{
			try
			{
				splitInstallManager.unregisterListener(stateUpdatedListener);
				logD("Stop, listener unregistered");
			}
			catch (Throwable t)
			{
				logW("Stop, unregisterListener Throwable: " + t.toString());
			}
		}
		else
		{
			logD("Stop, listener not registered");
		}
	}

	public static void InitForExtraction(Context context, PfdInstallWatcherListener listener)
	{
		SetListener(listener);
		InitForExtraction(context);
	}

	/**
	 * A null context is ignored. Once initialized with a successful snapshot this returns at once;
	 * if initialized but no snapshot has succeeded, the existing manager is reused and only the
	 * snapshot is requested again.
	 */
	public static void InitForExtraction(Context context)
	{
		if (context == null)
		{
			return;
		}

		SplitInstallManager splitInstallManager = null;
		synchronized (sLock)
		{
			if (sInitialized)
			{
				if (sSnapshotSucceeded)
				{
					return;
				}
				splitInstallManager = sSplitInstallManager;
			}
		}

		if (splitInstallManager == null)
		{
			try
			{
				Context applicationContext = context;
				// The application context is used when available, so that is the context stored
				// and passed to the factory.
				Context appContext = context.getApplicationContext();
				if (appContext != null)
				{
					applicationContext = appContext;
				}

				splitInstallManager = SplitInstallManagerFactory.create(applicationContext);
				if (splitInstallManager == null)
				{
					return;
				}

				final SplitInstallStateUpdatedListener stateUpdatedListener = new SplitInstallStateUpdatedListener()
				{
					@Override
					public void onStateUpdate(SplitInstallSessionState state)
					{
						onSessionStateUpdate(state);
					}
				};
				// The listener is registered before the snapshot is requested, so updates arriving
				// during the query are recorded with later sequence numbers.
				splitInstallManager.registerListener(stateUpdatedListener);

				synchronized (sLock)
				{
					sApplicationContext = applicationContext;
					sSplitInstallManager = splitInstallManager;
					sStateUpdatedListener = stateUpdatedListener;
					sListenerRegistered = true;
					sInitialized = true;
				}
				logD("InitForExtraction, listener registered");
			}
			catch (Throwable t)
			{
				// Nothing is marked initialized on failure, so a later call starts over.
				logW("InitForExtraction, Throwable: " + t.toString());
				return;
			}
		}

		requestSessionStatesSnapshot(splitInstallManager);
	}

	/**
	 * Whether the listener is registered and a session snapshot has completed successfully.
	 */
	public static boolean IsSessionQueryAvailable()
	{
		synchronized (sLock)
		{
			return sSplitInstallManager != null && sListenerRegistered && sSnapshotSucceeded;
		}
	}

	public static boolean HasActiveInstallSessions()
	{
		synchronized (sLock)
		{
			return sActiveSessionCount > 0;
		}
	}

	/**
	 * Milliseconds since the last session observation, returns -1 when there is none.
	 */
	public static long GetLastSessionUpdateElapsedMs()
	{
		synchronized (sLock)
		{
			if (sLastObservationAt < 0)
			{
				return -1;
			}
			// Example: an observation at 10000 ms and a current time of 12500 ms give 2500; a
			// negative difference is clamped to 0.
			long elapsedMs = SystemClock.elapsedRealtime() - sLastObservationAt;
			return elapsedMs >= 0 ? elapsedMs : 0;
		}
	}

	private static void requestSessionStatesSnapshot(SplitInstallManager splitInstallManager)
	{
		final int requestSeq;
		synchronized (sLock)
		{
			// The number is taken before the query, so any live update arriving afterwards gets a
			// larger one and beats this snapshot.
			requestSeq = ++sObservationSeq;
		}

		try
		{
			Task<List<SplitInstallSessionState>> task = splitInstallManager.getSessionStates();
			// With no task, or on failure, sSnapshotSucceeded stays false and the next
			// InitForExtraction retries.
			if (task == null)
			{
				return;
			}

			task.addOnSuccessListener(new OnSuccessListener<List<SplitInstallSessionState>>()
			{
				@Override
				public void onSuccess(List<SplitInstallSessionState> sessionStates)
				{
					onSessionSnapshotSucceeded(sessionStates, requestSeq);
				}
			});
			task.addOnFailureListener(new OnFailureListener()
			{
				@Override
				public void onFailure(Exception e)
				{
					logW("getSessionStates, onFailure: " + e);
				}
			});
		}
		catch (Throwable t)
		{
			logW("getSessionStates, Throwable: " + t.toString());
		}
	}

	private static void onSessionSnapshotSucceeded(List<SplitInstallSessionState> sessionStates, int requestSeq)
	{
		int activeSessionCount = 0;
		synchronized (sLock)
		{
			// Results arriving after Stop, or for a request no newer than one already applied, are
			// ignored.
			if (!sInitialized)
			{
				return;
			}
			if (requestSeq <= sLastSnapshotSeq)
			{
				return;
			}

			sLastSnapshotSeq = requestSeq;

			HashMap<Integer, Boolean> snapshotSessionIds = new HashMap<Integer, Boolean>();
			if (sessionStates != null)
			{
				for (int i = 0; i < sessionStates.size(); ++i)
				{
					SplitInstallSessionState sessionState = sessionStates.get(i);
					if (sessionState == null)
					{
						continue;
					}

					int sessionId = sessionState.sessionId();
					snapshotSessionIds.put(sessionId, Boolean.TRUE);
					Integer updateSeq = sSessionUpdateSeqs.get(sessionId);
					// Example: request 3 is sent, then a live update for session 7 gets sequence
					// 4. When the snapshot returns, session 7's entry is skipped because 4 exceeds
					// 3, keeping the newer status.
					if (updateSeq == null || updateSeq <= requestSeq)
					{
						applySessionStatusLocked(sessionId, sessionState.status());
					}
				}
			}

			// Tracked sessions absent from the snapshot are dropped as finished unless a live
			// update reached them after the request. Every entry is active, so each removal lowers
			// the count, never below 0.
			Iterator<Map.Entry<Integer, Integer>> iterator = sSessionStatuses.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<Integer, Integer> entry = iterator.next();
				if (!snapshotSessionIds.containsKey(entry.getKey()))
				{
					Integer updateSeq = sSessionUpdateSeqs.get(entry.getKey());
					if (updateSeq == null || updateSeq <= requestSeq)
					{
						iterator.remove();
						if (sActiveSessionCount > 0)
						{
							sActiveSessionCount--;
						}
					}
				}
			}

			sSnapshotSucceeded = true;
			sLastObservationAt = SystemClock.elapsedRealtime();
			activeSessionCount = sActiveSessionCount;
			logD("session snapshot, sessions: " + (sessionStates != null ? sessionStates.size() : 0) + ", activeSessions: " + sActiveSessionCount);
		}

		// Notified after the lock is released, with the count captured inside it.
		notifySnapshotCompleted(activeSessionCount);
	}

	private static void onSessionStateUpdate(SplitInstallSessionState sessionState)
	{
		if (sessionState == null)
		{
			return;
		}

		int sessionId = 0;
		int status = 0;
		int activeSessionCount = 0;
		synchronized (sLock)
		{
			sessionId = sessionState.sessionId();
			status = sessionState.status();
			// Stamping the session first lets a snapshot requested earlier recognise this status
			// as newer.
			sSessionUpdateSeqs.put(sessionId, ++sObservationSeq);
			applySessionStatusLocked(sessionId, status);
			sLastObservationAt = SystemClock.elapsedRealtime();
			activeSessionCount = sActiveSessionCount;
			logD("onStateUpdate, sessionId: " + sessionId + ", status: " + status + ", activeSessions: " + sActiveSessionCount);
		}

		notifySessionStateChanged(sessionId, status, activeSessionCount);
	}

	private static void notifySnapshotCompleted(int activeSessionCount)
	{
		PfdInstallWatcherListener listener = null;
		synchronized (sLock)
		{
			// The listener is read under the lock but called outside it, so a slow callback cannot
			// hold sLock; an exception it throws is only logged.
			listener = sListener;
		}

		if (listener == null)
		{
			return;
		}

		try
		{
			listener.onSnapshotCompleted(activeSessionCount);
		}
		catch (Throwable t)
		{
			logW("onSnapshotCompleted, Throwable: " + t.toString());
		}
	}

	private static void notifySessionStateChanged(int sessionId, int status, int activeSessionCount)
	{
		PfdInstallWatcherListener listener = null;
		synchronized (sLock)
		{
			// Same pattern as notifySnapshotCompleted: lock only to read the listener, then call
			// it.
			listener = sListener;
		}

		if (listener == null)
		{
			return;
		}

		try
		{
			listener.onSessionStateChanged(sessionId, status, activeSessionCount);
		}
		catch (Throwable t)
		{
			logW("onSessionStateChanged, Throwable: " + t.toString());
		}
	}

	/**
	 * Caller must hold sLock. The count changes only on a transition: new or terminal to active
	 * adds 1, active to terminal subtracts 1 (floored at 0), and other moves leave it unchanged.
	 */
	private static void applySessionStatusLocked(int sessionId, int status)
	{
		Integer key = Integer.valueOf(sessionId);
		Integer oldStatus = sSessionStatuses.get(key);
		boolean oldActive = oldStatus != null && !isTerminalStatus(oldStatus.intValue());
		boolean newActive = !isTerminalStatus(status);

		if (newActive)
		{
			sSessionStatuses.put(key, Integer.valueOf(status));
		}
		else
		{
			sSessionStatuses.remove(key);
		}

		if (oldActive && !newActive)
		{
			if (sActiveSessionCount > 0)
			{
				sActiveSessionCount--;
			}
		}
		else if (!oldActive && newActive)
		{
			sActiveSessionCount++;
		}
	}

	// installed, failed and canceled sessions are terminal
	private static boolean isTerminalStatus(int status)
	{
		// Any other status, including an unlisted value, counts as active.
		switch (status)
		{
			case 5:
			case 6:
			case 7:
				return true;
			default:
				return false;
		}
	}
}
