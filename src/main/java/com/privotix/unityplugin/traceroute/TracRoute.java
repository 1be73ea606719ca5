/*
 * Traces a route hop by hop by running the system ping with a growing TTL, one background task per
 * hop, and reports each hop to a Unity object by name. A task pings with the current ttl, parses
 * the replying address and times into a TracerouteContainer, sends it as OnTraceRtInfo and stores
 * it. Its onPostExecute then decides whether to start the next task. The target address, ttl
 * counter, hop list, task list and stop-all flag are shared by every task, and the lists and flag
 * are static, so all instances share them.
 */
package com.privotix.unityplugin.traceroute;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class TracRoute {
	private static String TAG = "MLSDK-TracRoute";
	public static boolean mDebug = false;
	private final int MAX_TTL = 30;
	private String ipToPing;
	/**
	 * Hops collected so far, in order. onPostExecute compares the last entry's address with
	 * ipToPing to tell whether the target was reached.
	 */
	private static List<TracerouteContainer> traces = new ArrayList<TracerouteContainer>();
	private static final String FROM_PING = "From";
	private static final String SMALL_FROM_PING = "from";
	private static final String ICMP_SEQ = "icmp_seq";
	private static final String PING = "PING";
	private static final String PARENTHESE_OPEN_PING = "(";
	private static final String PARENTHESE_CLOSE_PING = ")";
	private static final String TIME_PING = "time=";
	private static final String EXCEED_PING = "exceed";
	private static final String UNREACHABLE_PING = "100%";
	/**
	 * Tasks started and not yet finished, kept so StopTrac can cancel them; each task removes
	 * itself at the end of onPostExecute.
	 */
	private static List<ExecuteTracerouteAsyncTask> listTask = new ArrayList<TracRoute.ExecuteTracerouteAsyncTask>();
	/**
	 * Set by StopTrac and cleared by StartTrac; a finishing task checks it before chaining
	 * another.
	 */
	private static boolean isStopAllTask = false;
	public String UnityMessageObj = "";

	/**
	 * TTL for the next ping. It starts at 1 and is advanced by onPostExecute. It is separate from
	 * StartTrac's ttl argument, which becomes each task's maxTtl.
	 */
	private int ttl = 1;

	public void setDebug(boolean aDebug) {
		mDebug = aDebug;
	}

	/**
	 * Cancels earlier tasks and clears the hop list before resetting the stop flag. The ttl
	 * argument is the highest hop to probe, while the first ping uses the ttl field.
	 */
	public void StartTrac(String url, int ttl) {
		StopTrac(true);

		if (mDebug) {
			Log.d(TAG, "StartTrac, url: " + url + ", ttl: " + ttl);
		}

		isStopAllTask = false;
		ExecuteTracerouteAsyncTask task = new ExecuteTracerouteAsyncTask(ttl, url);
		// If execute throws, the task is cancelled and never added to the list.
		try {
			task.execute();
			listTask.add(task);
		}catch (Throwable throwable) {
			task.stopTask(true);
		}
	}

	/**
	 * Marks every chain as stopped, cancels each listed task and empties both lists. The ttl field
	 * and ipToPing keep their values.
	 */
	public void StopTrac(boolean mayInterruptIfRunning) {
		if (mDebug) {
			Log.d(TAG, "StopTrac, mayInterruptIfRunning: " + mayInterruptIfRunning);
		}

		isStopAllTask = true;
		for (int i = 0; i < listTask.size(); i++) {
			listTask.get(i).stopTask(mayInterruptIfRunning);
		}
		listTask.clear();
		traces.clear();
	}

	/**
	 * Pings a single hop in the background. onPostExecute, on the main thread, then starts a new
	 * task for the next hop, so a trace moves forward one task at a time.
	 */
	private class ExecuteTracerouteAsyncTask extends AsyncTask<Void, Void, String> {

		private int maxTtl;
		private String url;
		private boolean isTaskStop = false;

		public ExecuteTracerouteAsyncTask(int maxTtl, String url) {
			this.maxTtl = maxTtl;
			this.url = url;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String commandLinePingResponse = "";
			try {

				// If launchPing throws, the response stays empty and the catch below reports the
				// error. onPostExecute then returns early, ending the chain.
				commandLinePingResponse = launchPing(url);
				TracerouteContainer tracerouteContainer = new TracerouteContainer(ttl, parseIpFromPing(commandLinePingResponse),
						parseTimeFromPing(commandLinePingResponse));
				String strTrace = tracerouteContainer.toString();
				sendMessage(UnityMessageObj, "OnTraceRtInfo", strTrace);
				traces.add(tracerouteContainer);
			} catch (Throwable e) {
				if (mDebug) {
					Log.e(TAG, "doInBackground, Throwable: " + e.toString());
				}
				// The failure goes out as an OnTraceRtInfo message, followed by OnTraceFinished.
				sendMessage(UnityMessageObj, "OnTraceRtInfo", "Exception: " + e.toString());
				showResultInLog();
			}
			return commandLinePingResponse;
		}

		private String launchPing(String ip) throws IOException {
			long timeS = System.nanoTime();
			// String.valueOf turns a null url into the text "null". A host starting with a dash is
			// refused so ping cannot read it as an option.
			String host = String.valueOf(ip).trim();
			if (host.startsWith("-")) {
				throw new IllegalArgumentException("Invalid host: " + host);
			}
			// Three echo requests limited to the current ttl. The array form passes host as one
			// argument with no shell parsing.
			Process process = Runtime.getRuntime().exec(new String[]{"ping", "-c", String.valueOf(3), "-t", String.valueOf(ttl), host});
			InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			StringBuilder echo = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				echo.append(line);

				if (line.contains(FROM_PING) || line.contains(SMALL_FROM_PING)) {

					// Lines from intermediate hops carry no time, so append the elapsed time ourselves
					if (!line.contains(TIME_PING)) {
						long timeE = System.nanoTime();
						// Nanoseconds since launch converted to milliseconds: 250000000 ns gives
						// 250.0, written as "time=250.0 " so parseTimeFromPing picks it up.
						float time = (timeE - timeS) / 1000000F;
						echo.append(" time=").append(time).append(" ");
					}
				}
				echo.append("\n");
			}

			try {
				bufferedReader.close();
			} catch (Throwable throwable) {
				if (mDebug) {
					Log.e(TAG, "launchPing, close BufferedReader Throwable: " + throwable.toString());
				}
			}

			try {
				inputStreamReader.close();
			} catch (Throwable throwable) {
				if (mDebug) {
					Log.e(TAG, "launchPing, destroy InputStreamReader Throwable: " + throwable.toString());
				}
			}

			if (process != null) { 
				try {
					process.destroy();
				} catch (Throwable throwable) {
					if (mDebug) {
						Log.e(TAG, "launchPing, destroy process Throwable: " + throwable.toString());
					}
				}
			}

			String result = echo.toString();
			// Output with no lines counts as a failure, so doInBackground reports an exception
			// instead of storing an empty hop.
			if (result.equals("")) {
				throw new IllegalArgumentException();
			}

			// Only the first hop's output sets the target address, taken from the PING header
			// line.
			if (ttl == 1) {
				ipToPing = parseIpToPingFromPing(result);
			}
			return result;
		}

		/**
		 * Cancels the AsyncTask and sets isTaskStop, which stops this task from chaining another
		 * even if its onPostExecute still runs.
		 */
		public void stopTask(boolean mayInterruptIfRunning) {
			super.cancel(mayInterruptIfRunning);
			isTaskStop =  true;
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result means launchPing failed and the error was already reported, so no
			// further hop is started.
			if (result == null || result.isEmpty()) {
				return;
			}
			
			boolean stop = false;
			boolean relaunch = false;
			// With no stored hop, nothing is chained. If the last hop replied from the target and
			// ttl is below maxTtl, that hop is removed and ttl jumps to maxTtl for one more run;
			// if ttl already equals maxTtl, the trace ends with OnTraceFinished. For example, with
			// maxTtl 30 and the target reached at ttl 8, the ttl-8 entry is dropped, a ttl-30 ping
			// runs, and the trace then stops.
			if (traces.size() == 0) {
				return;
			} else if (traces.get(traces.size() - 1).getIp().equals(ipToPing)) {

				if (ttl < maxTtl) {
					ttl = maxTtl;
					traces.remove(traces.size() - 1);
					relaunch = true;
				} else {
					stop = true;
				}

			} else if (ttl < maxTtl) {
				// The target is not reached yet, so probe the next hop. If ttl has reached maxTtl
				// without meeting the target, no task follows and the trace ends with OnTraceFinished.
				ttl++;
				relaunch = true;
			} else {
				stop = true;
			}

			if (!stop) {
				// A new task starts only if neither this task nor the whole trace was stopped, and
				// it is listed only after execute succeeds.
				if (relaunch && !isTaskStop) {
					if (!isStopAllTask) {
						ExecuteTracerouteAsyncTask task = new ExecuteTracerouteAsyncTask(maxTtl, url);
						try {
							task.execute();
							listTask.add(task);
						}catch (Throwable throwable) {
							task.stopTask(true);
						}
					}
				}
			} else {
				showResultInLog();
			}

			super.onPostExecute(result);
			// Cancels this finished task and drops it from the list so StopTrac no longer sees it.
			this.stopTask(true);
			listTask.remove(this);
		}

	}

	/**
	 * Sends OnTraceFinished with an empty parameter; no result text is built.
	 */
	private void showResultInLog() {
		 String strResult = "";
		 sendMessage(UnityMessageObj, "OnTraceFinished", strResult);
	}

	private static String parseIpFromPing(String ping) {
		String result = "";

		try {
			String lowerPing = ping.toLowerCase();
			if (lowerPing.contains(SMALL_FROM_PING)) {
				result = lowerPing.substring(lowerPing.indexOf(SMALL_FROM_PING) + 5);

				if (result.contains(PARENTHESE_OPEN_PING)) {
					result = result.substring(result.indexOf(PARENTHESE_OPEN_PING) + 1, result.indexOf(PARENTHESE_CLOSE_PING));
				} else {
					// Otherwise the address ends at the first colon of that line, or at its first
					// space if there is no colon. Any exception leaves the result empty, which
					// TracerouteContainer shows as "*".
					result = result.substring(0, result.indexOf("\n"));
					if (result.contains(":")) {
						result = result.substring(0, result.indexOf(":"));
					} else {
						result = result.substring(0, result.indexOf(" "));
					}
				}
			}
		} catch (Throwable throwable) {
			if (mDebug) {
				Log.e(TAG, "parseIpFromPing, Throwable: " + throwable.toString());
			}
		}

		return result;
	}

	private static String parseIpToPingFromPing(String ping) {
		String result = "";

		try {
			if (ping.contains(PING)) {
				result = ping.substring(ping.indexOf(PARENTHESE_OPEN_PING) + 1, ping.indexOf(PARENTHESE_CLOSE_PING));
			}
		} catch (Throwable throwable) {
			if (mDebug) {
				Log.e(TAG, "parseIpToPingFromPing, Throwable: " + throwable.toString());
			}
		}

		return result;
	}

	private static ArrayList<String> parseTimeFromPing(String ping) {
		ArrayList<String> result = new ArrayList<String>();
		try {
			int index = ping.indexOf(TIME_PING);
			while (index >= 0) {
				// Skips the five characters of "time=" and keeps the text up to the next space, so
				// "time=12.4 ms" gives "12.4". Every occurrence is collected in order; a value
				// with no space after it throws, which ends the scan but keeps earlier values.
				ping = ping.substring(index + 5);
				result.add(ping.substring(0, ping.indexOf(" ")));
				ping = ping.substring(ping.indexOf(" ") + 1);
				index = ping.indexOf(TIME_PING);
			}

		} catch (Throwable throwable) {
			if (mDebug) {
				Log.e(TAG, "parseTimeFromPing, Throwable: " + throwable.toString());
			}
		}

		return result;
	}
	
	/**
	 * Calls UnityPlayer.UnitySendMessage by reflection. Nothing is sent while the object or method
	 * name is null or empty, as with the default empty UnityMessageObj, and errors are only
	 * logged.
	 */
	public static void sendMessage(String name, String method, String param) {
		if (name == null || name.isEmpty() || method == null || method.isEmpty()) {
			return;
		}
		
		try {
			Class<?> unityPlayerClazz = Class.forName("com.unity3d.player.UnityPlayer");
			if (unityPlayerClazz != null) {
				Method unitySendHandler = unityPlayerClazz.getDeclaredMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
				unitySendHandler.setAccessible(true);
				unitySendHandler.invoke(null, new Object[]{name, method, param});
			}
		} catch (Throwable throwable) {
			Log.e(TAG, "sendMessage, Throwable: " + throwable.toString());
		}
	}
}
