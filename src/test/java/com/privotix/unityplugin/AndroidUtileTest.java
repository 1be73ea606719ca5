/*
 * Checks AndroidUtile's static helpers one by one against Robolectric shadows. These cover intent
 * tags, memory in megabytes, the active network's type name, the wake lock, asset copy and read,
 * and JSON to map conversion. Each test sets only the system state it reads, on the application
 * and a fresh activity from setUp.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/** The AndroidUtile members that Unity and the activities call by name. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUtileTest {
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void tagTravelsToTheStartedActivityWithTheCallersLink() {
        // The incoming intent already holds tag 1; the started one must carry the new tag, 400,
        // with the data and other extras copied.
        Intent from = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open")).putExtra("k", "v").putExtra(AndroidUtile.ACTIVITY_TAG, 1);

        AndroidUtile.SendTag2ActivityWithIntent(activity, 400, Activity.class, from);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("game://open"), started.getData());
        assertEquals("v", started.getStringExtra("k"));
        // Building the activity without setup is enough for it to hold the intent the tag is read
        // from.
        Activity next = Robolectric.buildActivity(Activity.class, started).get();
        assertEquals(400, AndroidUtile.GetBuddleTag(next));
        AndroidUtile.ResetBuddleTag(next);
        // After a reset the tag reads 0.
        assertEquals(0, AndroidUtile.GetBuddleTag(next));
    }

    @Test
    public void memoryIsGivenInMegabytes() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 4096 MB in bytes is 4096 * 1024 * 1024 = 4294967296, past the int range, hence the long
        // literal. Divided by 1024 twice it gives 4096 again.
        info.totalMem = 4096L * 1024 * 1024;
        info.availMem = 1536L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);

        assertEquals(4096, AndroidUtile.GetTotalMemory(activity));
        assertEquals(1536, AndroidUtile.GetFreeMemory(activity));
    }

    @Test
    public void networkTypeNamesTheActiveConnection() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // A mobile connection with the LTE subtype is named 4G.
        assertEquals("4G", AndroidUtile.GetNetworkType(app));

        // No active network gives NONE, not null.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("NONE", AndroidUtile.GetNetworkType(app));
    }

    @Test
    public void wakeLockIsHeldUntilUnlocked() {
        AndroidUtile.WakeLock(activity);
        // The lock that WakeLock acquired is the latest one Robolectric created.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        AndroidUtile.WakeUnLock();
        assertFalse(lock.isHeld());
    }

    @Test
    public void copyAssetWritesTheFileAndLeavesNoneWhenTheAssetIsMissing() {
        File dir = new File(app.getFilesDir(), "out");

        // The sub folder does not exist yet, so CopyAsset must create it.
        assertTrue(AndroidUtile.CopyAsset(app.getAssets(), "version/android/realversion.xml", dir.getPath(), "sub/realversion.xml"));
        // ReadAssetsContent's length counts chars while File.length counts bytes, so this compare
        // relies on the file being one byte per char.
        assertEquals(AndroidUtile.ReadAssetsContent(app, "version/android/realversion.xml").length(), new File(dir, "sub/realversion.xml").length());

        // A missing asset gives false and leaves no partial file behind.
        assertFalse(AndroidUtile.CopyAsset(app.getAssets(), "Resources8-1.dat", dir.getPath(), "Resources8-1.dat"));
        assertFalse(new File(dir, "Resources8-1.dat").exists());
    }

    @Test
    public void missingAssetsGiveDefaultTierAndRegion() {
        // With no assets_tier file, ReadAssetsContent gives null, the tier is 0 and the region is
        // empty.
        assertNull(AndroidUtile.ReadAssetsContent(app, "MLSDK/android/assets_tier"));
        assertEquals(0, AndroidUtile.GetAssetsTier(app));
        assertEquals("", AndroidUtile.GetAssetsRegionGroup(app));
    }

    @Test
    public void jsonToMapTurnsNestedValuesIntoMapsAndLists() throws Exception {
        // A nested object becomes a Map and an array a List. A JSON null stays null both inside
        // the list and as a map value, and its key is kept.
        Map<String, Object> map = AndroidUtile.jsonToMap(new JSONObject("{\"a\":{\"b\":[1,\"x\",null]},\"n\":null}"));

        assertEquals(Arrays.asList(1, "x", null), ((Map<?, ?>) map.get("a")).get("b"));
        assertTrue(map.containsKey("n"));
        assertNull(map.get("n"));
    }
}
