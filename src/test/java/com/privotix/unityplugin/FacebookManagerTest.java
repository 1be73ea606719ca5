/*
 * Tests FacebookManager as Unity calls it. Login succeeds or fails as the facebook.login system
 * property says, and share and request dialogs are started for result from the game activity. App
 * events, Graph requests against a local server and live video creation are covered too.
 * UnityMessages catches the replies to Unity and lets the test await them by object and method
 * name. Each test clears the manager's statics and the current token and builds a new
 * MobaGameUnityActivity. Afterwards it removes the listeners it added to the activity's shared
 * static list.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Facebook from Unity's calls: login as the run answers it, dialogs answered through the game activity, events, Graph calls and the live video. */
@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
    /**
     * The activity that starts dialogs for result and receives their answers.
     */
    private Activity game;
    /**
     * The listener count before this test, so tearDown removes only those added since.
     */
    private int listeners;

    private static Field field(String name) throws Exception {
        Field f = FacebookManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @SuppressWarnings("unchecked")
    private static List<GameActivityEventListener> gameListeners() throws Exception {
        // The static list may still be null in a new process. It is created here so that counting
        // and trimming it work.
        Field f = MobaGameUnityActivity.class.getDeclaredField("mActivityEventListener");
        f.setAccessible(true);
        if (f.get(null) == null) {
            f.set(null, new ArrayList<GameActivityEventListener>());
        }
        return (List<GameActivityEventListener>) f.get(null);
    }

    /** A new process: Facebook not initialised; the game activity has the listeners it had. */
    @Before
    public void setUp() throws Exception {
        // With these cleared, InitFacebook runs as on a first start.
        field("staticFacebook").set(null, null);
        field("callbackManager").set(null, null);
        com.facebook.AccessToken.setCurrentAccessToken(null);
        listeners = gameListeners().size();
        game = Robolectric.buildActivity(MobaGameUnityActivity.class).get();
        // The app id "1234" shows up in logged events. "Fb" is the Unity object that receives
        // every callback.
        FacebookManager.InitFacebook(game, "1234", "public_profile,email");
        FacebookManager.SetFacebookCallback("Fb");
    }

    @After
    public void tearDown() throws Exception {
        // Both properties are process-wide and would otherwise carry into the next test.
        System.clearProperty("facebook.login");
        System.clearProperty("facebook.graph.url");
        // Removes from the shared list each listener added after the count taken in setUp.
        gameListeners().subList(listeners, gameListeners().size()).clear();
    }

    /**
     * Registers an activity of that package that answers the platform action in the default
     * category, so share dialogs find an installed app.
     */
    private void installFacebookApp(String pkg) {
        ComponentName platform = new ComponentName(pkg, pkg + ".PlatformActivity");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(platform);
        IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(platform, filter);
    }

    private static HashMap<String, String> map(String... pairs) {
        HashMap<String, String> m = new HashMap<>();
        // Arguments alternate key, value, key, value.
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    @Test
    public void theAccountTheRunGivesLogsInAndTheOtherAnswersFail() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            // Login succeeds with the account id given by this property.
            System.setProperty("facebook.login", "1000123");
            FacebookManager.FacebookLogin();
            // Success carries no argument; the account and the token arrive as separate messages.
            assertEquals("[]", unity.await("Fb", "OnSignInSucceeded", 1, 2000).toString());
            assertEquals("[1000123]", unity.of("Fb", "OnSetAccount").toString());
            // The token is "EAA" followed by 32 hex digits.
            assertTrue(unity.of("Fb", "OnSetToken").get(0).matches("EAA[0-9a-f]{32}"));
            assertEquals("1000123", FacebookManager.GetFaceBookValue("userId"));
            FacebookManager.FacebookLogout();
            // After logout the stored token reads back as empty.
            assertEquals("", FacebookManager.GetFaceBookValue("token"));

            // Without the property the login is cancelled. An "error:" value fails with the text
            // after the prefix.
            System.clearProperty("facebook.login");
            FacebookManager.FacebookLogin();
            System.setProperty("facebook.login", "error:Network is unreachable");
            FacebookManager.FacebookLogin();
            assertEquals("[cancelled, Network is unreachable]", unity.await("Fb", "OnSignInFailed", 2, 2000).toString());
            // All three logins sent the token type "facebook", the failed ones included.
            assertEquals("[facebook, facebook, facebook]", unity.of("Fb", "OnSetTokenType").toString());
        }
    }

    @Test
    public void sharesAndRequestsGoThroughTheFacebookAppAndItsAnswersReachUnity() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            // This first share runs before any Facebook app is installed. Its "not installed"
            // failure shows up in OnShareFailed later.
            FacebookManager.Share(map("shareType", "1", "url", "https://game.example/s40", "quote", "Join me"));
            installFacebookApp("com.facebook.katana");
            FacebookManager.Share(map("shareType", "1", "url", "https://game.example/s40", "quote", "Join me"));
            ShadowActivity.IntentForResult share = shadowOf(game).getNextStartedActivityForResult();
            Bundle params = share.intent.getBundleExtra("params");
            // The link and the quote travel in the "params" bundle of the started intent.
            assertEquals("https://game.example/s40 Join me", params.getString("link") + " " + params.getString("quote"));
            // Answering the intent through the activity delivers the post id to Unity.
            shadowOf(game).receiveResult(share.intent, Activity.RESULT_OK, new Intent().putExtra("postId", "10_20"));
            assertEquals("[10_20]", unity.await("Fb", "OnShareSucceeded", 1, 2000).toString());

            // The promotion text and the promotion code are joined with a space to form the quote.
            FacebookManager.InviteFriendsWithPromotionDetails("https://game.example/app", "", "Free skin", "S40");
            ShadowActivity.IntentForResult invite = shadowOf(game).getNextStartedActivityForResult();
            assertEquals("Free skin S40", invite.intent.getBundleExtra("params").getString("quote"));
            // The cancelled result adds "cancelled" after the earlier not-installed failure.
            shadowOf(game).receiveResult(invite.intent, Activity.RESULT_CANCELED, null);
            assertEquals("[com.facebook.katana is not installed, cancelled]", unity.await("Fb", "OnShareFailed", 2, 2000).toString());

            FacebookManager.SendGameRequest(map("message", "Help me", "to", "7,8"));
            ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
            // A game request uses the method "apprequests", and the "to" value "7,8" is split into
            // a list.
            assertEquals("apprequests [7, 8]", request.intent.getStringExtra("method") + " " + request.intent.getBundleExtra("params").getStringArrayList("to"));
            shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK,
                    new Intent().putExtra("request", "r9").putStringArrayListExtra("to", new ArrayList<>(Arrays.asList("7", "8"))));
            // The answer reaches Unity as JSON holding the request id and the list of recipients.
            assertEquals("[{\"requestId\":\"r9\",\"to\":[\"7\",\"8\"]}]", unity.await("Fb", "OnGameRequestSucceeded", 1, 2000).toString());
        }
    }

    @Test
    public void anEventIsLoggedWithItsParameters() {
        // The second event has no eventName and is not logged, so only one entry appears.
        FacebookManager.LogEvent(map("eventName", "level_up", "level", "3"));
        FacebookManager.LogEvent(map("level", "4"));
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("AppEvents");
        assertEquals(1, events.size());
        // The log line is the event name, its parameter bundle and the app id.
        assertEquals("level_up Bundle[{level=3}] app=1234", events.get(0).msg);
    }

    @Test
    public void graphCallsAndTheLiveVideoGoToTheGraphApiWithTheToken() throws Exception {
        List<String> asked = new ArrayList<>();
        // /me and /me/live_videos answer 200 with fixed JSON. Any other path answers 400 with an
        // error message, which the manager passes on to Unity.
        HttpServer graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            asked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            String path = exchange.getRequestURI().getPath();
            byte[] out = (path.equals("/me/live_videos")
                    ? "{\"id\":\"77\",\"stream_url\":\"rtmps://live.example:443/rtmp/77?s=1\",\"permalink_url\":\"/videos/77/\"}"
                    : path.equals("/me") ? "{\"id\":\"1000123\",\"name\":\"Ann\"}"
                    : "{\"error\":{\"message\":\"Unknown path components: " + path + "\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.startsWith("/me") ? 200 : 400, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        graph.start();
        // This property points the manager's Graph calls at the local server.
        System.setProperty("facebook.graph.url", "http://127.0.0.1:" + graph.getAddress().getPort());
        try (UnityMessages unity = new UnityMessages()) {
            FacebookManager.CreateLive("Finals", "Season 40");
            // With no login, creating a live video fails at once with ERROR_NO_ACCOUNT.
            assertEquals("[ERROR_NO_ACCOUNT]", unity.await("Fb", "OnCreateLive", 1, 2000).toString());

            System.setProperty("facebook.login", "1000123");
            FacebookManager.FacebookLogin();
            unity.await("Fb", "OnSignInSucceeded", 1, 2000);
            String token = FacebookManager.GetFaceBookValue("token");
            // The method is given in lower case and is still accepted.
            FacebookManager.SendGraphRequest("get", "me", map("fields", "id,name"));
            assertEquals("[{\"id\":\"1000123\",\"name\":\"Ann\"}]", unity.await("Fb", "OnGraphRequestSucceeded", 1, 3000).toString());
            FacebookManager.SendGraphRequest("GET", "nothing", map());
            FacebookManager.SendGraphRequest("PATCH", "me", map());
            // PATCH is refused before any request is sent, so its failure arrives first. The
            // unknown path fails with the server's own message.
            assertEquals("[unknown http method: PATCH, Unknown path components: /nothing]", unity.await("Fb", "OnGraphRequestFailed", 2, 3000).toString());

            FacebookManager.CreateLive("Finals", "Season 40");
            // Success is reported with an empty argument; the details are read through
            // GetEventDataValue.
            assertEquals("[ERROR_NO_ACCOUNT, ]", unity.await("Fb", "OnCreateLive", 2, 3000).toString());
            assertEquals("rtmps://live.example:443/rtmp/77?s=1 https://www.facebook.com/videos/77/ Finals",
                    FacebookManager.GetEventDataValue("ingestionAddress") + " " + FacebookManager.GetEventDataValue("watchUri") + " " + FacebookManager.GetEventDataValue("title"));
            // GET sends the fields and the access token in the query, with the comma encoded, and
            // an empty body.
            assertEquals("GET /me?fields=id%2Cname&access_token=" + token + " ", asked.get(0));
            // The POST sends title and description form-encoded in the body. The replace makes
            // either order of those two fields match, and index 2 skips the failed GET on
            // /nothing.
            assertEquals("POST /me/live_videos title=Finals&description=Season%2040&access_token=" + token, asked.get(2).replaceAll("description=Season%2040&title=Finals", "title=Finals&description=Season%2040"));
        } finally {
            // Stopped in finally so a failed assert still frees the port.
            graph.stop(0);
        }
    }
}
