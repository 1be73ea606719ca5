/*
 * Drives the plugin's network helpers under Robolectric and checks what reaches Unity.
 * Connectivity broadcasts must rescan Wi-Fi and mobile state and notify the registered listeners.
 * Multi-network setup must register its callbacks with the connectivity service. The reachability
 * probe runs against loopback and against a name that does not resolve. An HTTPS request has its
 * certificate checked against a name other than the URL's host. Messages are collected by
 * UnityMessages inside try-with-resources, and later messages are read by index because earlier
 * ones stay in its list. The HTTPS test replaces the process-wide default socket factory and puts
 * it back afterwards.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Connectivity state, multiple networks, the reachability probe and HTTPS with a replaced host name. */
@RunWith(RobolectricTestRunner.class)
public class NetworkToolsTest {

    /**
     * Builds a NetworkInfo that reports CONNECTED and available for the given legacy type, so the
     * shadow connectivity service lists that network as up; the subtype is 0.
     */
    private static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void eachConnectivityChangeRescansTheNetworksAndTellsEachListenerOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager networks = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Removes the networks Robolectric installs by default, so only the two added below decide
        // the results.
        networks.clearAllNetworks();
        Network wifi = ShadowNetwork.newInstance(1);
        Network mobile = ShadowNetwork.newInstance(2);
        networks.addNetwork(wifi, connected(ConnectivityManager.TYPE_WIFI));
        networks.addNetwork(mobile, connected(ConnectivityManager.TYPE_MOBILE));
        // Mobile starts with capabilities that lack INTERNET, which is why the first scan reports
        // mobile as not connected.
        NetworkCapabilities mobileCaps = ShadowNetworkCapabilities.newInstance();
        networks.setNetworkCapabilities(mobile, mobileCaps);
        // The receiver listens for the connectivity action, so each sendBroadcast reaches it once
        // the main looper runs.
        app.registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        NetworkStateChangedCallback callback = new NetworkStateChangedCallback("Net", "OnNetworkChanged");
        NetworkStateReceiver.AddListener(callback);
        // Adding the same callback twice must still give one message per broadcast; the final
        // count of 2 depends on this.
        NetworkStateReceiver.AddListener(callback);
        try (UnityMessages unity = new UnityMessages()) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Broadcasts are delivered on the main looper, so it is idled before the state is
            // read.
            ShadowLooper.idleMainLooper();
            assertTrue(NetworkStateReceiver.isWIFIConnected());
            // Mobile counts only with the internet capability.
            assertFalse(NetworkStateReceiver.isMobileConnected());

            // For the second scan Wi-Fi is gone and mobile now has INTERNET, so both flags must
            // swap, which shows each broadcast rebuilds the state instead of keeping the old
            // values.
            networks.clearAllNetworks();
            networks.addNetwork(mobile, connected(ConnectivityManager.TYPE_MOBILE));
            shadowOf(mobileCaps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            networks.setNetworkCapabilities(mobile, mobileCaps);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            assertFalse(NetworkStateReceiver.isWIFIConnected());
            assertTrue(NetworkStateReceiver.isMobileConnected());

            // After removal the third broadcast sends nothing, so three broadcasts yield two
            // messages: one for each broadcast made while registered, and none extra for the
            // duplicate add.
            NetworkStateReceiver.RemoveListener(callback);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            assertEquals(2, unity.of("Net", "OnNetworkChanged").size());
        }
    }

    @Test
    public void initRegistersForCellularAndWifiNetworksOnce() {
        // Init needs an Activity, and that activity's connectivity shadow records every network
        // callback registered.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowConnectivityManager networks = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));

        assertTrue(MultiNetworkUtility.Init(activity));
        // The second Init must register nothing new, so the count stays at 3.
        assertTrue(MultiNetworkUtility.Init(activity));
        // The request for a cellular network, and the watches on cellular and Wi-Fi networks.
        assertEquals(3, networks.getNetworkCallbacks().size());
        // A pointer is set before the callbacks fire, so they reach the step that would hand
        // network handles on.
        MultiNetworkUtility.setUpdateMultinetorkStateFunctionPointer(7);
        for (ConnectivityManager.NetworkCallback callback : networks.getNetworkCallbacks()) {
            // Without the native library the handles cannot be passed on; that is only logged.
            callback.onAvailable(ShadowNetwork.newInstance(5));
        }
        // The test expects 1 from the SDK Robolectric runs.
        assertEquals(1, MultiNetworkUtility.getSdkVersionSupportMultiNetwork());
    }

    @Test
    public void theProbeSendsItsResultToUnityOrOnlyToTheJavaCallback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (UnityMessages unity = new UnityMessages()) {
            // Probes loopback with a 2000 ms timeout; the object and method are set before check()
            // so the answer goes to Net.OnReachable.
            InetAddressChecker here = new InetAddressChecker(app, "http://127.0.0.1", 2000);
            here.SetUnityGameObjectName("Net");
            here.SetUnityGameObjectMethodName("OnReachable");
            here.check();
            // The result is JSON whose flags are the strings "true" and "false", not booleans, and
            // it includes the resolved host address.
            JSONObject result = new JSONObject(unity.await("Net", "OnReachable", 5000));
            assertEquals("true", result.get("result"));
            assertEquals("true", result.get("isReachable"));
            assertEquals("127.0.0.1", result.get("hostAddress"));

            // A name that does not resolve: the probe fails and says why.
            InetAddressChecker nowhere = new InetAddressChecker(app, "https://unreachable.invalid/", 2000);
            nowhere.SetUnityGameObjectName("Net");
            nowhere.SetUnityGameObjectMethodName("OnReachable");
            nowhere.check();
            // await with a count of 2 waits for the second OnReachable message, because index 0
            // still holds the loopback result.
            result = new JSONObject(unity.await("Net", "OnReachable", 2, 5000).get(1));
            assertEquals("false", result.get("result"));
            assertEquals("false", result.get("isReachable"));
            assertTrue(result.getString("errorMsg").startsWith("java.net.UnknownHostException"));

            AtomicReference<Boolean> reachable = new AtomicReference<>();
            // With a Java callback set, the result goes only to that callback, so the Unity count
            // stays at 2 below.
            nowhere.SetJavaCallback(reachable::set);
            nowhere.check();
            // Polls up to 250 times 20 ms, about 5 s, because the probe answers on another thread;
            // the AtomicReference makes its write visible here.
            for (int i = 0; i < 250 && reachable.get() == null; i++) {
                Thread.sleep(20);
            }
            assertEquals(false, reachable.get());
            assertEquals(2, unity.of("Net", "OnReachable").size());
        }
    }

    @Test
    public void theJavaCallbackCanCheckAgainAtOnce() throws Exception {
        InetAddressChecker here = new InetAddressChecker(RuntimeEnvironment.getApplication(), "http://127.0.0.1", 2000);
        // A blocking queue lets the test thread wait for results posted from the probe's thread.
        BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
        here.SetJavaCallback(new InetAddressChecker.InetAddressCheckerCallback() {
            @Override
            public void onNotify(boolean isReachable) {
                results.add(isReachable);
                // Only the first notification registers the callback again and checks again, so
                // exactly two results arrive and the chain stops there.
                if (results.size() == 1) {
                    here.SetJavaCallback(this);
                    here.check();
                }
            }
        });
        here.check();
        // Each poll waits up to 5 s; a timeout returns null, which fails the comparison with true.
        assertEquals(true, results.poll(5, TimeUnit.SECONDS));
        assertEquals(true, results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void httpsVerifyChecksTheCertificateAgainstTheGivenHostName() throws Exception {
        // A certificate for game.test, made by the JDK's keytool, served on 127.0.0.1 and trusted.
        File dir = Files.createTempDirectory("https").toFile();
        File store = new File(dir, "game.p12");
        // keytool writes a self-signed RSA key pair for game.test, with a matching DNS subject
        // alternative name, into a PKCS12 store valid for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "game",
                "-keyalg", "RSA", "-dname", "CN=game.test", "-ext", "SAN=dns:game.test", "-validity", "2")
                .redirectErrorStream(true).start();
        // The output is drained before waitFor so keytool cannot block on a full pipe; stderr is
        // merged into the same stream.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is used as the trust store, so clients using this context accept the
        // self-signed certificate.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // the URL is built.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = "{\"zone\":\"7\"}".getBytes(StandardCharsets.UTF_8);
            // Each request makes its own TLS handshake, so each is verified.
            exchange.getResponseHeaders().add("Connection", "close");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // HttpsVerify takes no socket factory argument, so the process default is swapped for one
        // that trusts the test certificate and is restored in finally.
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        try (UnityMessages unity = new UnityMessages()) {
            AndroidUtile.HttpsVerify("{\"connectTimeout\":\"2000\",\"charsetName\":\"UTF-8\"}", url, "game.test", "Net", "OnHttps");
            assertEquals("{\"zone\":\"7\"}", unity.await("Net", "OnHttps", 5000));

            // With empty options and other.test, a name the certificate does not carry, the
            // message sent is an empty string instead of the body.
            AndroidUtile.HttpsVerify("", url, "other.test", "Net", "OnHttps");
            assertEquals("", unity.await("Net", "OnHttps", 2, 5000).get(1));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
            server.stop(0);
        }
    }
}
