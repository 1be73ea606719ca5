/*
 * Looks up the player glue service through ModuleManager and hands it a host inject container or a
 * params provider. The effects are then read from IUnityPlayerService, SettingsManager and
 * GlobalConfig's common params provider. These effects live in static state: GlueRegistry,
 * GlobalConfig and SettingsManager's fields. For that reason @Before clears settingsJson and
 * @After resets every piece the tests change, which keeps one test's host from leaking into the
 * next.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bytedance.gmvideoplayer.core.common.CommonParamsProvider;
import com.bytedance.gmvideoplayer.core.common.GlobalConfig;
import com.bytedance.gmvideoplayer.core.common.SettingsManager;
import com.bytedance.gmvideoplayer.player.exoplayer.EXOPlayer;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.module.gamevideoplayer.api.exoplayer.IEXOPlayerService;
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IParamsProvider;
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService;
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer;
import com.bytedance.ttgame.module.gamevideoplayer.api.unityplayer.IUnityPlayerService;
import com.privotix.unityplugin.UnityInitProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import gsdk.impl.gamevideoplayer.glue.GlueRegistry;

/**
 * The video player's module services, found through ModuleManager as the manifest registers them:
 * the host's settings, parameters and game info handed to the players, the Unity player's settings
 * and EXOPlayer as the player class.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerGlueTest {
    private IPlayerGlueService glue;

    @Before
    public void start() {
        // The provider is started before the lookup so that ModuleManager has the application when
        // it resolves the glue service.
        Robolectric.setupContentProvider(UnityInitProvider.class);
        glue = ModuleManager.INSTANCE.getService(IPlayerGlueService.class);
        SettingsManager.settingsJson = null;
    }

    @After
    public void forgetTheHost() {
        // The glue calls in the tests leave their objects in these statics, so each one is set
        // back to null or false here.
        GlueRegistry.setPlayerInjectContainer(null);
        GlueRegistry.setParamsProvider(null);
        GlobalConfig.getInstance().setCommonParamsProvider(null);
        SettingsManager.settingsJson = null;
        SettingsManager.enableDrawSync = false;
    }

    @Test
    public void exoPlayerIsThePlayerClass() {
        assertEquals(EXOPlayer.class, ModuleManager.INSTANCE.getService(IEXOPlayerService.class).getPlayerClass());
    }

    /** The host's settings decide the Unity player's process and version, and reach SettingsManager. */
    @Test
    public void hostSettingsReachTheUnityPlayerAndThePlayerProcess() throws Exception {
        IUnityPlayerService unity = ModuleManager.INSTANCE.getService(IUnityPlayerService.class);
        // With no container set yet, multiprocess is expected to be on.
        assertTrue(unity.isUnityPlayerMultiprocessEnable());

        // This JSON turns multiprocess off, sets the "vulkan" player version to 2 and turns draw
        // sync on with 1. It has no "gles" entry.
        JSONObject settings = new JSONObject("{\"enable_unity_player_multiprocess\":false,"
                + "\"android_player_version_config\":{\"vulkan\":2},\"enable_draw_sync\":1}");
        glue.setInjectContainer(new IPlayerInjectContainer() {
            @Override
            public JSONObject getSettings() {
                return settings;
            }

            @Override
            public void sendLog(boolean addPrefix, String eventName, JSONObject eventParams) {
            }
        });

        // Once the container is set, the Unity player reads the new settings on its next call.
        assertFalse(unity.isUnityPlayerMultiprocessEnable());
        assertEquals(2, unity.getPlayerVersion("vulkan"));
        // "gles" is missing from the version config, so the expected value is 1.
        assertEquals(1, unity.getPlayerVersion("gles"));
        // Loaded in this process, and so handed to the player process when a player connects.
        assertTrue(SettingsManager.enableDrawSync);
        // SettingsManager keeps the settings as their JSON string, equal to settings.toString().
        assertEquals(settings.toString(), SettingsManager.settingsJson);
    }

    /** The host's parameters feed the player's monitor and the game info's app id. */
    @Test
    public void hostParamsReachTheMonitorAndTheGameInfo() throws Exception {
        // The glue passes the provider on to GlobalConfig, where common params are read from it.
        glue.setParamsProvider(new Params());
        CommonParamsProvider common = GlobalConfig.getInstance().getCommonParamsProvider();

        // isCNRegion returns true, so isOversea is expected to be false.
        assertFalse(common.isOversea());
        assertEquals("1128", common.getHostAid());
        assertEquals("googleplay", common.getChannel());
        // app_id comes from the provider's host aid, "1128", and server_id comes from setServerId.
        JSONObject info = glue.getGameInfo().setServerId("s1").toJSONObject();
        assertEquals("1128", info.getString("app_id"));
        assertEquals("s1", info.getString("server_id"));
    }

    /** A host in mainland China. */
    private static final class Params implements IParamsProvider {
        @Override public String getHostAid() { return "1128"; }
        @Override public boolean isCNRegion() { return true; }
        @Override public int getHostVersionCode() { return 7; }
        @Override public String getHostVersionName() { return "1.0.7"; }
        @Override public String getChannel() { return "googleplay"; }
        /**
         * The device id is null and both monitor URL lists are empty, so none of these values is
         * checked.
         */
        @Override public String getDeviceId() { return null; }
        @Override public List<String> getMonitorConfigUrls() { return Collections.emptyList(); }
        @Override public List<String> getMonitorReportUrls() { return Collections.emptyList(); }
    }
}
