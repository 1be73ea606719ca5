/*
 * Prepares native resource libraries and native setup for a Unity player activity before the game
 * starts. ResourcesExtractor reads a per-ABI resource list from assets, preferring the v2 file,
 * and adds its entry count to the shared static activity. It can resolve where the class loader
 * would load a library from, and copy whole streams or byte ranges from a jar URL, an APK zip
 * entry or a plain file into a libResources<index> file. PreSetupLogic runs a chain of steps on a
 * main-looper Handler: check extraction, pass the AssetManager to native code, then wait for
 * plugin init and login before native init.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Animation;
import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.unityplugin.report.unity2017_launch_log;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class MobaGameUnityActivity extends UnityPlayerActivity implements Animation.AnimationListener, ISevenZipTaskCallback
{
	/**
	 * Read by every ResourcesExtractor constructor to accumulate mResourceTotalCount, so it must
	 * be assigned before any extractor is built, or the constructor throws NullPointerException.
	 */
	private static MobaGameUnityActivity mStaticActivity;

	/**
	 * Used by PreSetupLogic._finish to wait for init and login and to choose the init argument
	 * from the current channel type.
	 */
	private final IGamePlugin mGamePlugin;

	private int mBeginExtractPSS;	
	private String mPersistentAssetsDataPath;
	private String mZ7Version;
	
	/**
	 * Running sum of resource list entries over all extractors constructed; each constructor adds
	 * at least 1 because of the "0|0" fallback.
	 */
	private int mResourceTotalCount;

	/**
	 * The constructor does the list loading synchronously on the caller's thread; only the start
	 * time is taken in onPreExecute.
	 */
	private static class ResourcesExtractor extends AsyncTask<Void, Void, String>
	{
		private static final String TAG = "ResourcesExtractor";

		private Activity mActivity;
		private String mInfo;
		private String mPersistentAssetsDataPath;
		private int mBeginExtractPSS;
		private long mExtractBufSize;
		private String mZ7Version;
		private int mResourceFileSize = 0;
		private long mTimeStart;
		private int mEndExtractPSS = 0;
		private boolean resourcesReadSectionError = false; // 读取配置失败
		private boolean resourcesReadSection = false; // 配置已读取
		/**
		 * Set only when the v2 list asset was found and non-empty.
		 */
		private boolean mZV2 = false;

		private String[] libResourceArr = null; // 资源列表
		/**
		 * Static and replaced by a new empty list in every constructor, so delTmpResources only
		 * sees paths recorded after the latest construction.
		 */
		private static List<String> mResourcesList;

		public ResourcesExtractor(Activity activity, String info, String persistentAssetsDataPath, long extractbufsize,
				int beginExtractPSS, String Z7Version)
		{
			mActivity = activity;
			mInfo = info;
			mPersistentAssetsDataPath = persistentAssetsDataPath;
			mExtractBufSize = extractbufsize;
			mBeginExtractPSS = beginExtractPSS;
			mZ7Version = Z7Version;

			// Maps CPUArch codes 1, 2 and 3 to x86, armeabi-v7a and arm64-v8a; any other code
			// keeps "unknown", so the lookup goes to MLSDK/android/unknown/.
			int cpuarch = CPUArch.get(activity);
			mResourcesList = new ArrayList<String>();

			String arch = "unknown";
			if (cpuarch == 1)
			{
				arch = "x86";
			}
			else if (cpuarch == 2)
			{
				arch = "armeabi-v7a";
			}
			else if (cpuarch == 3)
			{
				arch = "arm64-v8a";
			}

			String resources_bytes = null;
			
			// 获得资源清单
			try
			{
				// 优先v2
				resources_bytes = AndroidUtile.ReadAssetsContent(mActivity, "MLSDK/android/" + arch + "/unitypluginmoba_resources_bytes_v2");
				// A null or empty v2 result falls back to the older list name, and mZV2 stays
				// false.
				if (!TextUtils.isEmpty(resources_bytes))
				{
					mZV2 = true;
				}
				else
				{
					resources_bytes = AndroidUtile.ReadAssetsContent(mActivity, "MLSDK/android/" + arch + "/unitypluginmoba_resources_bytes");
				}

				if (!TextUtils.isEmpty(resources_bytes))
				{
					// Trim, drop any carriage returns, then split on ';': "a|b;c|d\r\n" gives
					// ["a|b", "c|d"], and a trailing ';' adds no empty entry because split drops
					// trailing empty strings.
					this.libResourceArr = resources_bytes.trim().replace("\r", "").split(";");
					resourcesReadSection = true;
				}
			}
			catch (Throwable e)
			{
				// Both assets missing is not an error: the error flag is set only when reading
				// throws, and resourcesReadSection then stays false.
				resourcesReadSectionError = true;
				String warningMsg = "extractAll, info: " + this.mInfo + ", decode unitypluginmoba_resources_bytes error. " + e;
				Log.e(TAG, warningMsg);
				unity2017_launch_log.report(TAG, warningMsg);
			}

			if (this.libResourceArr != null)
			{
				mStaticActivity.mResourceTotalCount += this.libResourceArr.length;
			}
			else
			{
				// 未读取到配置时使用默认值
				this.libResourceArr = new String[] {"0|0"};
				mStaticActivity.mResourceTotalCount += this.libResourceArr.length;
			}

			if (AppInfo.isDebugMode())
			{
				Log.d(TAG, String.format("ctor, resources_bytes conf:%s", resources_bytes));
			}
		}
		
		/**
		 * 获得libResources加载路径
		 * 
		 * @param activity
		 * @param libName libResourcesXXX
		 */
		public static String getResourcesPath(Activity activity, String libName)
		{
			String path = null;
			String newPath = null;
			try
			{
				// 调用ClassLoader的findLibrary接口
				ClassLoader cl = ResourcesExtractor.class.getClassLoader();
				Method findLibraryMethod = cl.getClass().getMethod("findLibrary", String.class);
				findLibraryMethod.setAccessible(true);
				path = (String) findLibraryMethod.invoke(cl, libName);

				if (path == null)
				{
					Log.e(TAG, String.format("getResourcesPath %s, path is null", libName));
					return null;
				}

				if (Build.VERSION.SDK_INT <= 29) // Android 10
				{
					return path;
				}
				
				if (path.contains("!") == false)
				{
					if (AppInfo.isDebugMode())
					{
						String warnMsg = String.format("getResourcesPath %s, ! not found in path:%s ", libName, path);
						Log.e(TAG, warnMsg);
						unity2017_launch_log.report(TAG, warnMsg);						
					}
					return path;
				}
				
				String basePath = null;
				
				String prefix = "/split_config.";
				int spos = path.lastIndexOf(prefix);
				if (spos < 0)
				{
					String warnMsg = String.format("getResourcesPath %s, /split_config not found in path: %s", libName, path);
					Log.e(TAG, warnMsg);
					unity2017_launch_log.report(TAG, warnMsg);
					return path;
				}

				basePath = path.substring(0, spos);
				// spos now marks where "/split_config." begins, so the suffix kept for the new
				// path starts with that separator.
				spos = basePath.length();
				
				// updatedir存在，直接返回结果
				File updatedir = new File(basePath);
				if (updatedir.exists())
				{
					Log.e(TAG, String.format("getResourcesPath %s, install Root: %s", libName, basePath));
					return path;
				}
				
				// updatedir不存在，构造新的路径
				// 寻找native lib所在路径
				String nativeLibPath = activity.getApplicationInfo().nativeLibraryDir;
				// If nativeLibraryDir already lies under the old base, the install root has not
				// changed and there is nothing to rewrite.
				if (nativeLibPath == null || nativeLibPath.contains(basePath))
				{
					return path;
				}
				
				nativeLibPath = new File(nativeLibPath).getParentFile().getParentFile().getAbsolutePath();

				// 构造新的path
				newPath = nativeLibPath + path.substring(spos);					
				Log.d(TAG, String.format("getResourcesPath %s, new path: %s", libName, newPath));

				// 校验一下新构造的path, 不检验内容，只检验是否存在对应的目录
				spos = newPath.lastIndexOf("!/lib/");
				File tmpFile = new File(newPath.substring(0, spos));
				if (tmpFile.exists() == false)
				{
					String warnMsg = String.format("getResourcesPath %s, new path not exists: %s", libName, newPath);
					Log.e(TAG, warnMsg);
					unity2017_launch_log.report(TAG, warnMsg);						
					return path;
				}
				
				Log.e(TAG, String.format("getResourcesPath %s, done", libName));
				return newPath;
			}
			catch (Throwable e)
			{
				String workingMsg = "getResourcesPath " + libName + ", Throwable: " + e.toString();
				Log.e(TAG, workingMsg);
				unity2017_launch_log.report(TAG, workingMsg);
			}
			// 新路径已构造时返回新路径
			return newPath != null ? newPath : path;
		}
		
		/**
		 * Deletes every recorded path that still exists, then clears the list. An exception is
		 * swallowed and leaves the list uncleared, including paths already deleted.
		 */
		public static void delTmpResources()
		{
			if (mResourcesList.size() <= 0)
			{
				return;
			}
			try
			{
				for (String filepath : mResourcesList)
				{
					File f = new File(filepath);
					if (!f.exists())
					{
						continue;
					}

					f.delete();

					if (AppInfo.isDebugMode())
					{
						Log.e(TAG, "delTmpResources, del fake resources. " + filepath);
					}
				}
				mResourcesList.clear();
			}
			catch (Throwable e)
			{
				if (AppInfo.isDebugMode())
				{
					Log.e(TAG, "delTmpResources, Exception:" + e);
				}
			}
		}

		/**
		 * jarpath must be in jar URL form, archive path then "!/" and entry. If the connection
		 * fails, the stream stays null, writeStream2Dat returns null, and so does this method.
		 */
		public String extractFromJarFile(String jarpath, boolean needSkip, long readFrom, long readBytes, int so_index, int so_fake)
		{
			String libPath = null;

			try
			{
				InputStream is = null;

				try
				{
					String url = "jar:file://" + jarpath;
					is = new URL(url).openConnection().getInputStream();
				}
				catch (Throwable e)
				{
					String workingMsg = "extractFromJarFile, getInputStream, Throwable: " + e.toString();
					Log.e("MobaGameUnityActivity", workingMsg);
					unity2017_launch_log.report("ResourcesExtractor", workingMsg);
				}

				String ret = writeStream2Dat(is, "extractFromJarFile", needSkip, readFrom, readBytes, so_index, so_fake);
				if (!TextUtils.isEmpty(ret))
				{
					libPath = ret;
				}
			}
			catch (Throwable e)
			{
				String workingMsg = "extractFromJarFile, writeStream, Throwable: " + e.toString();
				Log.e("MobaGameUnityActivity", workingMsg);
				unity2017_launch_log.report("ResourcesExtractor", workingMsg);
			}
			return libPath;
		}

		public String extractFromZipFile(String zippath, String libName, boolean needSkip, long readFrom, long readBytes,
				int so_index, int so_fake)
		{
			String apkpath = null;
			try
			{
				// Keeps only the archive path before the last "!"; with no "!", substring(0, -1)
				// throws, apkpath stays null and the method returns null.
				apkpath = zippath.substring(0, zippath.lastIndexOf("!")); // 截取apk路径
			}
			catch (Throwable e)
			{
				String workingMsg = "extractFromZipFile, find apk, Throwable: " + e.toString();
				Log.e("MobaGameUnityActivity", workingMsg);
				unity2017_launch_log.report("ResourcesExtractor", workingMsg);
			}
			if (TextUtils.isEmpty(apkpath))
			{
				return null;
			}

			String libpath = null;
			String libfilename = libName + ".so";
			ZipFile zipfile = null;
			ZipEntry zipentry = null;
			try
			{
				try
				{
					zipfile = new ZipFile(apkpath);
					Enumeration<?> zipentries = zipfile.entries();
					if (zipentries == null)
					{
						return null;
					}

					// Takes the first entry whose name ends with libName + ".so". This is a suffix
					// match, so any longer name with that ending also matches. On each miss
					// zipentry is reset, so it is null when nothing matched.
					while (zipentries.hasMoreElements())
					{
						zipentry = (ZipEntry) zipentries.nextElement();
						String name = zipentry.getName();
						if (name.endsWith(libfilename))
						{
							break;
						}
						zipentry = null;
					}
				}
				catch (Throwable e)
				{
					zipentry = null;
					String workingMsg = "extractFromZipFile, find Resources, Throwable: " + e.toString();
					Log.e("MobaGameUnityActivity", workingMsg);
					unity2017_launch_log.report("ResourcesExtractor", workingMsg);
				}

				if (zipentry != null)
				{
					try
					{
						InputStream is = zipfile.getInputStream(zipentry);
						String ret = writeStream2Dat(is, "extractFromZipFile", needSkip, readFrom, readBytes, so_index, so_fake);
						if (!TextUtils.isEmpty(ret))
						{
							libpath = ret;
						}
					}
					catch (Throwable e)
					{
						String workingMsg = "extractFromZipFile, writeStream, Throwable: " + e.toString();
						Log.e("MobaGameUnityActivity", workingMsg);
						unity2017_launch_log.report("ResourcesExtractor", workingMsg);
					}
				}
			}
			finally
			{
				// Runs on every exit, including the early return for a null entry enumeration.
				if (zipfile != null)
				{
					try
					{
						zipfile.close();
					}
					catch (Throwable e)
					{
					}
				}
			}
			return libpath;
		}

		// 从lib文件中提取
		public String extractFromLibsFile(String jarpath, boolean needSkip, long readFrom, long readBytes, int so_index, int so_fake)
		{
			if (AppInfo.isDebugMode())
			{
				Log.d("MobaGameUnityActivity", "extractFromLibsFile, path:" + jarpath);
			}
			
			// With no byte range to cut, the file is already usable in place, so its own path is
			// returned and nothing is copied.
			if (!needSkip)
			{
				return jarpath;
			}
			
			String libPath = null;
			try
			{
				InputStream is = null;
				
				is = new FileInputStream(jarpath);
				String ret = writeStream2Dat(is, "extractFromLibsFile", needSkip, readFrom, readBytes, so_index, so_fake);
				if (!TextUtils.isEmpty(ret))
				{
					libPath = ret;
				}
			}
			catch (Throwable e)
			{
				String workingMsg = "extractFromLibsFile, writeStream, Throwable: " + e.toString();
				Log.e("MobaGameUnityActivity", workingMsg);
				unity2017_launch_log.report("ResourcesExtractor", workingMsg);
			}
			
			if (AppInfo.isDebugMode())
			{
				Log.d("MobaGameUnityActivity", "extractFromLibsFile, ret:" + libPath);
			}
			return libPath;
		}

		/**
		 * Writes into the libResources<so_index> path given by DynamicSOLoader and returns that
		 * path, or null on failure. A partly written file is left in place. Without needSkip the
		 * whole stream is copied; with it, readFrom bytes are skipped and at most readBytes are
		 * copied. It always closes the caller's stream.
		 */
		public String writeStream2Dat(InputStream is, String functionName, boolean needSkip, long readFrom, long readBytes, int so_index, int so_fake)
		{
			if (is == null)
			{
				return null;
			}

			String libPath = null;
			libPath = DynamicSOLoader.getInstance().getApplibFilePath("libResources" + so_index);
			File libFile = new File(libPath);

			// Non-zero so_fake opens in append mode. The existing file is kept only when needSkip
			// is also set, so several ranges with the same so_index build up one file. Otherwise
			// it is recreated empty first.
			boolean append = so_fake != 0;
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try
			{
				if (needSkip && append)
				{
					// keep file
				}
				else
				{
					if (libFile.exists())
					{
						libFile.delete();
					}
					libFile.createNewFile();
				}

				bis = new BufferedInputStream(is);
				bos = new BufferedOutputStream(new FileOutputStream(libFile, append));

				if (!needSkip)
				{
					byte[] buf = new byte[8192];
					int read;
					while ((read = bis.read(buf)) != -1)
					{
						bos.write(buf, 0, read);
					}
				}
				else
				{
					// 跳过指定字节数
					long totalSkipped = 0;
					while (totalSkipped < readFrom)
					{
						long skipped = readFrom - totalSkipped;
						long actualSkipped = bis.skip(skipped);
						// skip may return 0 before end of stream; reading a single byte either
						// moves forward by one or shows EOF. At EOF the loop stops short, and the
						// copy loop then writes nothing.
						if (actualSkipped <= 0)
						{
							if (bis.read() == -1)
							{
								break;
							}
							totalSkipped++;
						}
						else
						{
							totalSkipped += actualSkipped;
						}
					}

					// 只读取指定字节数（或文件中实际可读取的最大字节数）
					byte[] buffer = new byte[16384];
					int bytesRead;
					// Example: readBytes 40000 copies chunks of 16384, 16384 and 7232 and stops. A
					// readBytes of zero or less writes nothing, and an early EOF leaves the file
					// shorter than asked.
					while (readBytes > 0 && (bytesRead = bis.read(buffer, 0, Math.min(buffer.length, (int) readBytes))) != -1)
					{
						bos.write(buffer, 0, bytesRead);
						readBytes -= bytesRead;
					}
				}

				bos.flush();
				if (AppInfo.isDebugMode())
				{
					Log.d("MobaGameUnityActivity", "writeStream2Dat, completely.");
				}
			}
			catch (Throwable e)
			{
				String workingMsg = String.format("writeStream2Dat, from: %s, Throwable: %s", functionName, e.toString());
				Log.e("MobaGameUnityActivity", workingMsg);
				unity2017_launch_log.report("ResourcesExtractor", workingMsg);
				libPath = null;
			}
			finally
			{
				// Closes the output first so buffered bytes are flushed to the file, then both
				// input layers. Each close has its own try so one failure does not skip the
				// others.
				try
				{
					if (bos != null)
						bos.close();
				}
				catch (Throwable e)
				{
					String workingMsg = String.format("writeStream2Dat, from: %s, close bos, Throwable: %s", functionName, e.toString());
					Log.e("MobaGameUnityActivity", workingMsg);
				}
				try
				{
					if (bis != null)
						bis.close();
				}
				catch (Throwable e)
				{
					String workingMsg = String.format("writeStream2Dat, from: %s, close bis, Throwable: %s", functionName, e.toString());
					Log.e("MobaGameUnityActivity", workingMsg);
				}
				try
				{
					if (is != null)
						is.close();
				}
				catch (Throwable e)
				{
					String workingMsg = String.format("writeStream2Dat, from: %s, close is, Throwable: %s", functionName, e.toString());
					Log.e("MobaGameUnityActivity", workingMsg);
				}
			}
			return libPath;
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the background work, marking the start of extraction
			// timing.
			mTimeStart = System.currentTimeMillis();
		}
	}

	/**
	 * Holds the activity weakly. Each step re-reads the reference and ends the chain quietly if
	 * the activity has been collected.
	 */
	static class PreSetupLogic
	{
		private static final String TAG = "PreSetupLogic";
		private static final int MSG_CHECKEXTRACT = 1;
		private static final int MSG_SETUP_MOBACPP = 2;
		private static final int MSG_SETUP_FINISH = 3;
		
		WeakReference<MobaGameUnityActivity> actRef = null;
		String mFrom = null;
		/**
		 * Bound to the main looper, so every step runs on the main thread, including those queued
		 * from the worker thread.
		 */
		final Handler mH = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case MSG_CHECKEXTRACT: {
					// start() sends an empty message, so obj, and with it info, is null on that
					// path.
					String info = (String) msg.obj;
					_checkExtract(info);
				}
				break;
				case MSG_SETUP_MOBACPP: {
					_setupMobaCpp();
				}
				break;
				case MSG_SETUP_FINISH: {
					_finish();
				}
				break;
				}			
			}
		};
		
		PreSetupLogic(MobaGameUnityActivity act, String from)
		{
			actRef = new WeakReference<MobaGameUnityActivity>(act);
			mFrom = from;
		}
		
		private void start() {
			mH.sendEmptyMessage(MSG_CHECKEXTRACT);
		}
		
		final void _checkExtract(String info)
		{
			MobaGameUnityActivity act = actRef.get();
			if (act == null)
			{
				Log.e(TAG, "_checkExtract act is null");
				return;
			}
			
			// A true result ends the chain here; only false goes on to the native setup step.
			if (act.checkExtract(info))
			{
				return;
			}
			
			mH.sendEmptyMessage(MSG_SETUP_MOBACPP);
		}
		
		final void _setupMobaCpp()
		{
			MobaGameUnityActivity act = actRef.get();
			if (act == null)
			{
				Log.e(TAG, "_setupMobaCpp act is null");
				return;
			}
			
			// Without the dynamic loader the AssetManager is passed through reflection on the main
			// thread. With it, the call moves to a worker thread. Either way MSG_SETUP_FINISH is
			// sent even when the call throws, so a failure never stalls the chain.
			if (DynamicSOLoader.sMobaCppDL == false)
			{
				// 设置AssetManager到so
				try
				{
					String classname = "com.privotix.unityplugin.NativeUtility";
					String methodname = "invokeFunctionSetAssetManager";
					Class<?> clazz = Class.forName(classname);
					Method fun = clazz.getDeclaredMethod(methodname, AssetManager.class);
					fun.invoke(null, act.getAssets());
				}
				catch (Throwable e)
				{
					if (AppInfo.isDebugMode())
					{
						Log.e(TAG, "_setupMobaCpp, " + 0 + ", NativeUtility.invokeFunctionSetAssetManager, Exception:" + e);
					}
				}
				mH.sendEmptyMessage(MSG_SETUP_FINISH);
			}
			else
			{		
				// The Runnable holds act strongly, so the activity stays reachable until this
				// thread ends, whatever the weak reference says.
				Runnable task = new Runnable() {
					@Override
					public void run() 
					{
						try
						{
							// 设置AssetManager到so
							DynamicSOLoader.invokeFunctionSetAssetManager(act.getAssets());
						}
						catch (Throwable e)
						{
							if (AppInfo.isDebugMode())
							{
								Log.e(TAG, "_setupMobaCpp, " + 1 + ", NativeUtility.invokeFunctionSetAssetManager, Exception:" + e);
							}
						}
						
						mH.sendEmptyMessage(MSG_SETUP_FINISH);
					}
				};
				Thread work = new Thread(task);
				work.setName("Moba-PreSetupLogic");
				work.start();
			}
		}
		
		final void _finish()
		{
			MobaGameUnityActivity act = actRef.get();
			if (act == null)
			{
				Log.e(TAG, "_finish act is null");
				return;
			}
			
			// The callback picks init argument "1" for the COOL_A channel and "0" for any other.
			// Then it submits the token and initialises the data services in that order.
			act.mGamePlugin.waitForInitAndLogin(new Runnable() {				
				@Override
				public void run() 
				{
					if(act.mGamePlugin.getCurrentChannelType() == ChannelType.COOL_A) {
						Jar.invoke_init("1");
					}else {
						Jar.invoke_init("0");
					}
					NativeUtility.invokeFunctionSubmitExtend(AppInfo.getToken());
					DataServiceV2.initAll();
				}
			});
		}
	}
}
