/*
 * Builds pipe-delimited cold-start telemetry records from device and app details, then delivers
 * them through an injected ILogReporter, a raw TCP socket, or both. Report gathers CPU, memory,
 * identifier, disk and version fields and passes the record to Send. If no advertising ID is known
 * yet, it parks the record with a placeholder and polls on the main looper until the ID appears;
 * flushPendingReports then substitutes the ID and sends. Send appends to a locked wait list and
 * starts a SendReportThread when none is flagged running; that thread drains the list into a
 * second list and writes each record on its own connection. Disk sizes are filled asynchronously
 * into a shared DiskSpaceInfo that later reports read.
 */
package com.privotix.unityplugin.report;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.DeviceEnvironment;
import com.privotix.unityplugin.Utile;
import com.lanrevo.sdk.DeviceInformation;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("unused")
public class sdk_coldstartapp_elapsedtime_log {
	private static final String TAG = "MLSDK-ColdStartApp";
	/**
	 * Literal token written in place of the advertising ID in buffered content.
	 * flushPendingReports replaces every occurrence with the real ID, so the token must not
	 * otherwise appear in report text.
	 */
	private static final String PLACEHOLDER_ADVERTISING_ID = "{placeholder_id_advertising_id}";

	/**
	 * When set, Send hands each formatted record here first. Whether the socket path also runs
	 * depends on isBreakOldReport.
	 */
	public static ILogReporter logReporter;

	// 是否上报log, -1为未获取, 0为不上报, 1为上报
	private static int mIsReportColdStartEnable = -1;

	/**
	 * Goes true just after a SendReportThread starts and false when its run loop ends.
	 * CheckSendReportThread starts a new thread only while this is false.
	 */
	private static AtomicBoolean mThreadIsRunning = new AtomicBoolean(false);
	private static SendReportThread mSendReportThread = null;

	/**
	 * Incoming records from Send, guarded by mWaitSendLock. On each pass the sender thread moves
	 * them all into mNewSendList.
	 */
	private static List<ReportInfo> mWaitSendList = new ArrayList<>();
	private static ReentrantLock mWaitSendLock = new ReentrantLock();
	/**
	 * Counts every record queued by Send. Failure logs print mSendCount and this value as
	 * "sent/added".
	 */
	private static AtomicLong mAddCount = new AtomicLong(0);
	/**
	 * Records being transmitted in the current pass, guarded by mNewSendLock. The sender thread
	 * holds that lock for the whole pass.
	 */
	private static List<ReportInfo> mNewSendList = new ArrayList<>();
	private static ReentrantLock mNewSendLock = new ReentrantLock();
	private static AtomicLong mSendCount = new AtomicLong(0);

	// Buffered reports that contain the advertising ID placeholder,
	// flushed once the real ID is available.
	// Each entry is {basicInfo, reportName, contentTemplate}
	private static final List<String[]> sPendingReports = new ArrayList<>();
	/**
	 * Held only to add an entry, or to copy and clear the list during a flush.
	 */
	private static final ReentrantLock sPendingReportsLock = new ReentrantLock();

	// Polling handler for when GPS advertising ID is still empty
	static final Handler sMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Keeps at most one polling chain alive. It is set when the first check is posted and cleared
	 * only when the chain ends.
	 */
	static final AtomicBoolean sAdvertisingIdCheckScheduled = new AtomicBoolean(false);
	/**
	 * Checks the advertising ID every 600 ms, re-posting itself while the ID is null or empty and
	 * the device information is still being gathered. Once an ID appears, or the device
	 * information is complete without one, it hands the flush to client_report_init.executeFlush.
	 * Any Throwable from the flush is logged only in debug mode.
	 */
	private static final Runnable sAdvertisingIdCheckRunnable = new Runnable() {
		@Override
		public void run() {
			String adId = DeviceInformation.GetGPSAdid();
			if (adId != null && !adId.isEmpty() || DeviceInformation.IsFinished()) {
				sAdvertisingIdCheckScheduled.set(false);
				client_report_init.executeFlush(new Runnable() {
					@Override
					public void run() {
						try {
							flushPendingReports(adId);
						} catch (Throwable t) {
							if (AppInfo.isDebugMode()) {
								Log.e(TAG, "executeFlush, flushPendingReports, Throwable: " + t.toString());
							}
						}
					}
				});
			} else {
				// Still no ID, so re-post. The chain ends when an ID is returned or the device
				// information is complete.
				sMainHandler.postDelayed(this, 600);
			}
		}
	};

	private static void scheduleAdvertisingIdCheck() {
		// Because of compareAndSet, repeated Report calls during the wait each add a pending entry
		// but post only one runnable.
		if (sAdvertisingIdCheckScheduled.compareAndSet(false, true)) {
			sMainHandler.postDelayed(sAdvertisingIdCheckRunnable, 600);
		}
	}

	private static void queuePendingReport(String basicInfo, String reportName, String contentTemplate) {
		sPendingReportsLock.lock();
		try {
			sPendingReports.add(new String[]{basicInfo, reportName, contentTemplate});
		} finally {
			sPendingReportsLock.unlock();
		}
	}

	/**
	 * Copies and clears under the lock, then sends outside it. Entries queued after the copy stay
	 * pending for a later flush.
	 */
	static void flushPendingReports(String adId) {
		List<String[]> toFlush;
		sPendingReportsLock.lock();
		try {
			toFlush = new ArrayList<>(sPendingReports);
			sPendingReports.clear();
		} finally {
			sPendingReportsLock.unlock();
		}
		for (String[] entry : toFlush) {
			// String.replace swaps every occurrence. For example, content "a|<token>|b" with adId
			// "abc" becomes "a|abc|b".
			String content = entry[2].replace(PLACEHOLDER_ADVERTISING_ID, adId);
			Send(entry[0], entry[1], content);
		}
	}

	/**
	 * The convenience overloads funnel into the ten-argument Report. Omitted strings become "",
	 * and result and both numeric extras become 0.
	 */
	public static void Report(Activity activ, String sInfo) {
		Report( activ,  sInfo, "");
	}

	public static void Report(Activity activ, String sInfo, int result) {
		Report( activ,  sInfo, result, "");
	}

	public static void Report(Activity activ, String sInfo, String sExtendA) {
		Report( activ,  sInfo, 0, sExtendA);
	}

	public static void Report(Activity activ, String sInfo, int result, String sExtendA) {
		// sExtendA lands in the sExtendD slot; slots A to C and E stay empty.
		Report( activ,  sInfo, result, "", "", "", sExtendA, "",0, 0);
	}

	public static void Report(Activity activ, String sInfo, String sExtendA, String sExtendB, String sExtendC, String sExtendD) {
		Report( activ,  sInfo, 0, sExtendA, sExtendB, sExtendC, sExtendD, "",0, 0);
	}
	
	//专用于验证验证对应字段
	public static void ReportVerify(Activity activ, String sInfo, String sExtendA, String sExtendB, String sExtendC, long iImportantExtend1, long iImportantExtend2) {
		// The three strings shift into the C, D and E slots, A and B stay empty, and the two longs
		// become the last two fields.
		Report( activ,  sInfo, 0, "", "", sExtendA, sExtendB, sExtendC,iImportantExtend1,iImportantExtend2);
	}

	public static void Report(Activity activ, String sInfo, int result, String sExtendA, String sExtendB, String sExtendC, String sExtendD, String sExtendE,long iImportantExtend1,long iImportantExtend2) 
	{
		// Read once from shared preferences with default "1" and cached in a static field, so
		// later preference changes are not seen. A non-numeric stored value makes parseInt throw
		// out of Report, because this runs before the try.
		if (mIsReportColdStartEnable == -1)
		{
			String sEnable = Utile.GetSharedPreferences(activ, "_REPORT_COLDSTART_", "1");
			mIsReportColdStartEnable = Integer.parseInt(sEnable);
		}

		// Only 0 disables reporting; any other stored number reports.
		if (mIsReportColdStartEnable == 0)
			return;

		try {
			int iMaxCpuFreq = AndroidUtile.GetMaxCpusFreq();
			int iTotalMem = (int) AndroidUtile.GetTotalMemory(activ);
			int iFreeMem = (int) AndroidUtile.GetFreeMemory(activ);

			// Takes the advertising ID from AppInfo first, then DeviceInformation. If both are
			// empty, the placeholder is used and the record is buffered below.
			String sGpsAdid = AppInfo.getGPSAdId(activ);
			if (sGpsAdid == null || sGpsAdid.isEmpty())
			{
				sGpsAdid = DeviceInformation.GetGPSAdid();
			}
			boolean bAdidEmpty = (sGpsAdid == null || sGpsAdid.isEmpty());
			if (bAdidEmpty) sGpsAdid = PLACEHOLDER_ADVERTISING_ID;

			// The MAC hash, Android ID, model and manufacturer use the same fallback to
			// DeviceInformation. A value that is still null is appended as the text "null".
			String sMAC = AndroidUtile.getMACMD5(activ);
			if (sMAC == null || sMAC.isEmpty())
			{
				sMAC = DeviceInformation.GetParams("mac_md5");
			}

			String sAndroidId = AndroidUtile.getAndroidId(activ);
			if (sAndroidId == null || sAndroidId.isEmpty())
			{
				sAndroidId = DeviceInformation.GetParams("android_id");
			}

			String sTelModel = AndroidUtile.getTelModel();
			if (sTelModel == null || sTelModel.isEmpty())
			{
				sTelModel = DeviceInformation.GetParams("device_name");
			}

			String sManufacturer = AndroidUtile.getManufacturer();
			if (sManufacturer == null || sManufacturer.isEmpty())
			{
				sManufacturer = DeviceInformation.GetParams("device_manufacturer");
			}

			String sCPUType = AndroidUtile.getCPUType(activ);

			// Only creates the holder or starts a background query. The disk fields appended below
			// hold whatever an earlier query stored, which is 0 until one succeeds.
			GetDiskInfo(activ);
			
			// Produces versionCode|clientVersion|result; for example, versions 120 and 1.2.3 with
			// result 0 give "120|1.2.3|0".
			StringBuilder sbBasicInfo = new StringBuilder();
			sbBasicInfo.append(AppInfo.getAPKVersionCode()).append("|");
			sbBasicInfo.append(AppInfo.getClientVersion()).append("|");
			sbBasicInfo.append(result);

			// Field order is fixed by position. Channel and install UUID share one field joined by
			// '&', as do model and manufacturer, so inserting a field shifts every later position.
			StringBuilder sbReportInfo = new StringBuilder();
			sbReportInfo.append(sInfo).append("|");
			sbReportInfo.append(iMaxCpuFreq).append("|");
			sbReportInfo.append(iTotalMem).append("|");
			sbReportInfo.append(iFreeMem).append("|");
			sbReportInfo.append(sGpsAdid).append("|");
			sbReportInfo.append(sMAC).append("|");
			sbReportInfo.append(sAndroidId).append("|");

			sbReportInfo.append(AppInfo.getChannel()).append("&");
			sbReportInfo.append(AppInfo.getInstallUUID(activ)).append("|");
			
			sbReportInfo.append(sCPUType).append("|");
			sbReportInfo.append(sTelModel).append("&");
			sbReportInfo.append(sManufacturer).append("|");

			sbReportInfo.append(AppInfo.getOSVersion()).append("|");

			sbReportInfo.append(AppInfo.getEngineVersion()).append("|");
			sbReportInfo.append(AppInfo.getEngineInnerVersion()).append("|");

			sbReportInfo.append(AppInfo.getExtractAll(activ) ? "1" : "0").append("|");
			sbReportInfo.append(AppInfo.getInstallLaunchCount()).append("|");

			sbReportInfo.append(sExtendA).append("|");
			sbReportInfo.append(sExtendB).append("|");
			sbReportInfo.append(sExtendC).append("|");
			sbReportInfo.append(sExtendD).append("|");
			// GetDiskInfo above always leaves _diskSpaceInfo non-null, so these reads are safe
			// from null.
			sbReportInfo.append(_diskSpaceInfo.mTotalDiskspace).append("|");
			sbReportInfo.append(_diskSpaceInfo.mFreeDiskspace).append("|");

			sbReportInfo.append(AppInfo.getLaunchCount()).append("|");
			sbReportInfo.append(sExtendE).append("|");
			sbReportInfo.append(iImportantExtend1).append("|");
			sbReportInfo.append(iImportantExtend2);
			
			if (bAdidEmpty)
			{
				// GPS advertising ID is not available yet.
				// Buffer the report and poll until the real ID appears.
				queuePendingReport(sbBasicInfo.toString(), "sdk_coldstartapp_elapsedtime_log", sbReportInfo.toString());
				scheduleAdvertisingIdCheck();
			} else
			{
				Send(sbBasicInfo.toString(), "sdk_coldstartapp_elapsedtime_log", sbReportInfo.toString());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Returns true while the thread is flagged running. If records wait with no thread, it
	 * restarts one and returns true; otherwise it reports whether an in-flight pass still holds
	 * records.
	 */
	public static boolean IsRunning() {
		if (mThreadIsRunning.get())
			return true;

		mWaitSendLock.lock();
		boolean bHasInfo = (mWaitSendList.size() > 0);
		mWaitSendLock.unlock();
		
		if( bHasInfo ){
			CheckSendReportThread();
			return true;
		}

		mNewSendLock.lock();
		bHasInfo = (mNewSendList.size() > 0);
		mNewSendLock.unlock();

		return bHasInfo;
	}

	public static void setLogReporter(ILogReporter reporter){
		logReporter = reporter;
	}

	/**
	 * With a reporter, non-empty content and no marker string, it prepends two literal brace
	 * tokens, the basic info, milliseconds since app begin and the name. If isBreakOldReport is
	 * true it stops there; otherwise, or with no reporter, the record also goes to the socket
	 * queue.
	 */
	private static void Send( String mBasicInfo,  String mReportName, String mContent)
	{
		if( logReporter != null && !TextUtils.isEmpty(mContent) && !mContent.contains("[MLSDKLogReport], ")) {
			String msg = "{osslog_datetime}|{osslog_client_ip}|" + mBasicInfo + "|" + (SystemClock.elapsedRealtime() - AppInfo.getAppBeginTime()) + "|" + mReportName + "|" + mContent;
			logReporter.report(mReportName, msg, false);
			if (logReporter.isBreakOldReport())
				return;
		}

		mWaitSendLock.lock();

		try
		{
			ReportInfo info = new ReportInfo();
			info.mBasicInfo = mBasicInfo;
			// Startup time is taken at queue time, so send delays do not change it.
			info.mStartupTime = SystemClock.elapsedRealtime() - AppInfo.getAppBeginTime();
			info.mReportName = mReportName;
			info.mContent = mContent;
			mWaitSendList.add(info);

			mAddCount.addAndGet(1);

			// Runs while mWaitSendLock is held, so this check and the enqueue are not interleaved
			// with other Send calls.
			CheckSendReportThread();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		mWaitSendLock.unlock();
	}

	/**
	 * If start throws, the flag stays false, so the next call tries again.
	 */
	private static void CheckSendReportThread()
	{
		if (!mThreadIsRunning.get())
		{
			try
			{
				mSendReportThread = new SendReportThread();
				mSendReportThread.setPriority(Thread.MAX_PRIORITY);
				mSendReportThread.start();

				mThreadIsRunning.set(true);
			}
			catch (Throwable t)
			{
				Log.e(TAG, "CheckSendReportThread, Throwable: " + t.toString());
			}
		}
	}
	
	//关于包体大小的变量和方法
	public static class DiskSpaceInfo
	{
		public boolean mGetInfo = false;
		public int mFreeDiskspace = 0;
		public int mTotalDiskspace = 0;
	}
	
	/**
	 * Created lazily by GetDiskInfo and written by the package-size callback.
	 */
	static DiskSpaceInfo _diskSpaceInfo = null;
	
	/**
	 * The first call only allocates the holder. A later call starts a query task when the
	 * persistent data path is non-empty and no info has been stored, and each such call starts
	 * another task.
	 */
	private static void GetDiskInfo(Activity activity )
	{
		if(_diskSpaceInfo == null )
		{	
			_diskSpaceInfo = new DiskSpaceInfo();
		}
		else if(_diskSpaceInfo.mGetInfo == false && DeviceEnvironment.GetPersistentDataPath() != null && !DeviceEnvironment.GetPersistentDataPath().equals(""))
		{
			QueryDiskSpaceInfoTask task = new QueryDiskSpaceInfoTask(activity);
			task.execute(_diskSpaceInfo);
		}
	}

	private static class SendReportThread extends Thread {
		/**
		 * Produces basic|startup|name|content, the reporter message layout without its two leading
		 * tokens.
		 */
		protected String WrapLog(String sBasicInfo, long iStartupTime, String sReportName, String sContent) {
			StringBuilder sb = new StringBuilder();
			sb.append(sBasicInfo).append("|");
			sb.append(iStartupTime).append("|");
			sb.append(sReportName).append("|");
			sb.append(sContent);

			return sb.toString();
		}

		/**
		 * Frame layout: byte 0x02, then the decimal byte length and a comma, then the payload. The
		 * array has ten extra trailing bytes left at zero; for example, a 5-byte payload gives
		 * 0x02 '5' ',' five bytes, then ten zeros. getBytes uses the default charset, and the
		 * length counts bytes, not characters.
		 */
		private byte[] WrapBuffer(String sContent) {
			byte[] c2s_ping_data = sContent.getBytes();
			String sHead = String.valueOf(c2s_ping_data.length) + ",";
			byte[] bHead = sHead.getBytes();
			byte[] bData = new byte[1 + 10 + bHead.length + c2s_ping_data.length];

			bData[0] = 0x02;
			System.arraycopy(bHead, 0, bData, 1, bHead.length);
			System.arraycopy(c2s_ping_data, 0, bData, 1 + bHead.length, c2s_ping_data.length);

			return bData;
		}

		@Override
		public void run() {
			// Runs at most 31 passes, sleeping 50 ms between them, then clears the flag. Records
			// arriving afterwards need Send or IsRunning to start a new thread.
			for (int i = 0; i <= 30; i++) {
				try {
					// The copy and the clear both happen under mWaitSendLock, so no record is lost
					// or sent twice between the lists.
					mWaitSendLock.lock();
					mNewSendLock.lock();
					mNewSendList.addAll(mWaitSendList);
					mNewSendLock.unlock();
					mWaitSendList.clear();
					mWaitSendLock.unlock();

					// Held across all network I/O in the pass, so IsRunning's check of
					// mNewSendList waits until the pass ends.
					mNewSendLock.lock();

					for (int ii = 0; ii < mNewSendList.size(); ii++) {
						long sendcount = mSendCount.addAndGet(1);
						long addcount = mAddCount.get();

						int iSocketErrCount = 0;
						Socket socket = null;

						// Makes up to three connection attempts. An attempt that connects but
						// never reports isConnected hits continue, which skips the error count.
						// The "create failed" log below therefore fires only when no attempt
						// threw.
						for (int j = 3; j > 0; --j) {
							try {
								String sIP = AppInfo.getReportIP();
								int iPort = AppInfo.getReportPort();

								socket = new Socket(sIP, iPort);

								try {
									socket.setReuseAddress(true);
								} catch (Throwable ignored) {
								}
								try {
									socket.setKeepAlive(true);
								} catch (Throwable ignored) {
								}
								try {
									socket.setTcpNoDelay(true);
								} catch (Throwable ignored) {
								}
								try {
									socket.setSoTimeout(1000);
								} catch (Throwable ignored) {
								}

								int iTCPWaitCount = 0;
								// Waits up to 11 times 50 ms for the connection.
								while (!socket.isConnected() && iTCPWaitCount <= 10) {
									try {
										sleep(50);
									} catch (Throwable ignored) {
									}

									iTCPWaitCount++;
								}

								if (socket.isConnected() == false) {
									try {
										socket.close();
									} catch (Throwable ignored) {
									}

									socket = null;
									continue;
								}

								break;
							} catch (Throwable t) {
								if (iSocketErrCount == 0) {
									Log.e(TAG, "SendReportThread, run: " + sendcount + "/" + addcount + ", create report socket Throwable: " + t.toString());
								}
							}

							iSocketErrCount++;
						}

						// After all attempts fail, the record is skipped and not retried; it is
						// cleared with the rest at the end of the pass.
						if (socket == null) {
							if (iSocketErrCount == 0) {
								Log.e(TAG, "SendReportThread, run: " + sendcount + "/" + addcount + ", create report socket failed");
							}

							continue;
						}

						OutputStream outputStream = null;

						try {
							ReportInfo info = mNewSendList.get(ii);

							String sLog = WrapLog(info.mBasicInfo, info.mStartupTime, info.mReportName, info.mContent);

						// In debug mode, picks the log tag by a substring found in the basic info
						// or content.
						if( AppInfo.isDebugMode() ) {
								try {
									if (info.mBasicInfo.contains("SDKOverride") || info.mContent.contains("SDKOverride")) {
										Log.d("MLSDK-PreDownloadLogic", sLog);
									} else if (info.mBasicInfo.contains("SDKVerify") || info.mContent.contains("SDKVerify")) {
										Log.d("MLSDK-DynamicSOLoader", sLog);
									} else {
										Log.d(TAG, sLog);
									}
								} catch (Throwable ignored) {
								}
							}

							byte[] bLog = WrapBuffer(sLog);

							outputStream = socket.getOutputStream();

							outputStream.write(bLog);
							outputStream.flush();
							outputStream.close();
							outputStream = null;
						} catch (Throwable t) {
							Log.e(TAG, sendcount + "/" + addcount + ", " + "report socket write Throwable: " + t.toString());
						}

						// Closes whatever stream or socket the write path left open.
						try {
							if (outputStream != null) {
								try {
									outputStream.close();
									outputStream = null;
								} catch (Throwable ignored) {
								}
							}

							if (socket != null) {
								try {
									socket.close();
									socket = null;
								} catch (Throwable ignored) {
								}
							}

							outputStream = null;
							socket = null;
						} catch (Throwable ignored) {
						}
					}

					// Clears every record in the pass, whether or not it was sent.
					mNewSendList.clear();
					mNewSendLock.unlock();

					try {
						sleep(50);
					} catch (InterruptedException ignored) {
					}
				} catch (Throwable t) {
					// Any unexpected Throwable ends the passes early; the flag is still reset
					// below.
					break;
				}
			}

			// Lets CheckSendReportThread start a fresh thread.
			mThreadIsRunning.set(false);

			// Records queued after the final pass would otherwise wait for the next Send.
			mWaitSendLock.lock();
			try {
				if (!mWaitSendList.isEmpty()) {
					CheckSendReportThread();
				}
			} finally {
				mWaitSendLock.unlock();
			}
		}
	}

	/**
	 * Calls QueryPackageSize and waits up to 4500 ms on a latch before returning its argument. The
	 * callback writes the static _diskSpaceInfo directly.
	 */
	static class QueryDiskSpaceInfoTask extends AsyncTask<DiskSpaceInfo, Void, DiskSpaceInfo> {
		private CountDownLatch latch = null;
		private Activity activity;

		QueryDiskSpaceInfoTask(Activity activity){
			this.activity = activity;
		}

		@Override
		protected DiskSpaceInfo doInBackground(DiskSpaceInfo... diskSpaceInfo) {
			// Returns null when no holder is passed.
			if( diskSpaceInfo == null || diskSpaceInfo.length == 0){
				return null;
			}
			DiskSpaceInfo spaceInfo = diskSpaceInfo[0];

			latch = new CountDownLatch(1);

			final String assetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();

			AndroidUtile.QueryPackageSize(activity, activity.getPackageName(), new AndroidUtile.OnPackageSizeCallback() {
				@Override
				public void onStats(long cacheSize, long dataSize, long codeSize) {
					int freeDiskSpace = 0;
					int totalDiskSpace = 0;

					// Makes up to three attempts. Each tries StatFs, then falls back to File
					// usable and total space for whichever value is still at or below zero, and
					// stops once total is positive.
					int iSdkRunCnt = 3;
					while (iSdkRunCnt-- > 0) {
						try {
							StatFs statFs = new StatFs(assetsDataPath);

							long availableBytes = statFs.getAvailableBytes();
							long totalBytes = statFs.getTotalBytes();

							// Converts bytes to MiB rounded through float; for example,
							// 64,000,000,000 bytes / 1,048,576 = 61035.16, which rounds to 61035.
							freeDiskSpace = Math.round(availableBytes * 1.0f / (1024 * 1024));
							totalDiskSpace = Math.round(totalBytes * 1.0f / (1024 * 1024));
							if (totalDiskSpace <= 0)
							{
								Log.w(TAG, "SendColdStartReport, StatFs, 1, can not get total disk space");
							}
						} catch (Throwable t) {
							Log.e(TAG, "SendColdStartReport, StatFs, 1, Throwable: " + t.toString());
						}

						if (freeDiskSpace <= 0 || totalDiskSpace <= 0) {
							try {
								File file = new File(assetsDataPath);

								if (freeDiskSpace <= 0) {
									freeDiskSpace = Math.round(file.getUsableSpace() * 1.0f / (1024 * 1024));
								}
								if (totalDiskSpace <= 0) {
									totalDiskSpace = Math.round(file.getTotalSpace() * 1.0f / (1024 * 1024));
								}

								if (totalDiskSpace <= 0)
								{
									Log.w(TAG, "SendColdStartReport, StatFs, 2, can not get total disk space");
								}
							} catch (Throwable t) {
								Log.e(TAG, "SendColdStartReport, StatFs, 2, Throwable: " + t.toString());
							}
						}

						if (totalDiskSpace > 0) {
							break;
						}
					}

					// All attempts failed: leave the disk info untouched
					if (totalDiskSpace <= 0) {
						latch.countDown();
						return;
					}

					// Setting mGetInfo stops GetDiskInfo from starting further tasks.
					_diskSpaceInfo.mGetInfo = true;
					_diskSpaceInfo.mFreeDiskspace = freeDiskSpace;
					_diskSpaceInfo.mTotalDiskspace = totalDiskSpace;
					latch.countDown();
				}
			});

			try {
				latch.await(4500, TimeUnit.MILLISECONDS);
			} catch (Throwable t) {
				Log.e(TAG, "doInBackground, Throwable: " + t.toString());
			}

			return diskSpaceInfo[0];
		}
	}

	/**
	 * One queued record; mStartupTime is milliseconds since app begin at queue time.
	 */
	public static class ReportInfo {
		public String mBasicInfo = "";
		public long mStartupTime = 0;
		public String  mReportName = "";
		public String mContent = "";
	}
}
