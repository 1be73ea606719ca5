/*
 * Drives WidgetWorker under Robolectric against a local HttpServer. For any .png path the server
 * returns a generated 40x20 PNG. For every other path it records the method, the X-Lang header and
 * the body with whitespace removed, then answers with the current config text, or with a 500 and
 * no body while that text is empty. setUp resets WorkManager's static instance, starts the server
 * and stores its config URL in preferences; tearDown stops the server and cancels the work. The
 * worker, the network and the image loading finish asynchronously and post back to the main
 * looper, so tests poll with idle and await.
 */
package com.privotix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotix.unityplugin.MobaGameMainActivityWithExtractor;
import com.privotix.widget.widget.PromoteAppWidget;
import com.privotix.widget.widget.PromoteAppWidgetSmall;
import com.sun.net.httpserver.HttpServer;

import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/**
 * The home-screen widget: placing one starts WidgetWorker, which asks the config server (here on
 * 127.0.0.1, named by the "__widget_config_url__" preference) for each size's image and title,
 * stores them and shows them in the widgets; the image comes through Glide.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetWorkerTest {
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Volatile because server threads read it while the test thread changes it.
     */
    private volatile String config = "";
    /**
     * Server threads append to it under its own lock; each entry is "method lang body".
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // WorkManager keeps the first application of the process; each test has an application of its own.
        Field workManager = WorkManager.class.getDeclaredField("instance");
        workManager.setAccessible(true);
        workManager.set(null, null);
        // One black image, encoded once and served for both normal.png and large.png.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            if (exchange.getRequestURI().getPath().endsWith(".png")) {
                body = png.toByteArray();
            } else {
                try (InputStream in = exchange.getRequestBody()) {
                    synchronized (requests) {
                        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Lang") + " "
                                + new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s", ""));
                    }
                }
                body = config.getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 tells HttpServer no body follows, so an empty config becomes a bare
            // 500.
            exchange.sendResponseHeaders(body.length == 0 ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        WidgetUtils.SetSharedPreferences(app, "__widget_config_url__", base + "config", true);
    }

    @After
    public void tearDown() {
        server.stop(0);
        WidgetWorker.cancelWork(app);
    }

    @Test
    public void aPlacedWidgetShowsTheFetchedContentOfItsSizeOnceTheConfigIsGood() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A server error, then an answer that is not the config: nothing is stored or shown.
        int id = widgets.createWidget(PromoteAppWidget.class, R.layout.promote_app_widget_normal);
        // This first request gets the 500, since config is still empty.
        await(() -> requests.size() >= 1 ? "" : null);
        config = "<html>not json</html>";
        // Placing the widget restarts the work once more, so one or two requests may have come.
        int before = requests.size();
        WidgetWorker.restartWork(app);
        await(() -> requests.size() > before ? "" : null);
        // Half a second of looper time lets the worker finish with the bad answer before checking
        // that nothing was stored or shown.
        idle(500);
        assertEquals("", WidgetUtils.GetSharedPreferences(app, "widget_image_url_2*4", ""));
        assertEquals("", text(widgets.getViewFor(id)));

        // Two records, one per size key, each with a background URL and a title.
        config = "{\"data\":{\"records\":["
                + "{\"data\":{\"size\":\"2*4\",\"background\":\"" + base + "normal.png\",\"title_1\":\"Season 40 starts\"}},"
                + "{\"data\":{\"size\":\"4*4\",\"background\":\"" + base + "large.png\",\"title_1\":\"Big news\"}}]}}";
        WidgetWorker.restartWork(app);

        // The widget was placed with the normal layout, so it shows the "2*4" record's title.
        assertEquals("Season 40 starts", await(() -> text(widgets.getViewFor(id)).isEmpty() ? null : text(widgets.getViewFor(id))));
        // Waits for a BitmapDrawable, that is, the fetched image actually set on the view.
        await(() -> image(widgets.getViewFor(id)));
        // The config request is a POST with X-Lang "en" and a body asking only for the data field.
        assertEquals("POST en {\"fields\":[\"data\"]}", requests.get(requests.size() - 1));
        // The 4*4 record is stored even though no large widget is placed yet.
        assertEquals(base + "large.png", WidgetUtils.GetSharedPreferences(app, "widget_image_url_4*4", ""));
        assertEquals("1,24,1;", WidgetUtils.getWidgetExist(app));

        // Resized to 250x250 dp, the widget takes the large layout and the 4*4 content.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 250);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        // The options are stored and the provider's handler is also called directly; from 250x250
        // dp it switches to the large layout and the 4*4 content.
        new PromoteAppWidget().onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), id, options);
        assertEquals("Big news", await(() -> text(widgets.getViewFor(id)).equals("Big news") ? "Big news" : null));
    }

    @Test
    public void aTapNotesTheWidgetForTheGameAndOpensIt() {
        // A click intent aimed explicitly at the small provider, as its own button would send it.
        new PromoteAppWidgetSmall().onReceive(app, new Intent(PromoteAppWidget.ACTION_CLICK).setClass(app, PromoteAppWidgetSmall.class));

        assertEquals("1,22", WidgetUtils.getClickWidgetInfo());
        // A second read is empty, so the first read uses up the stored click.
        assertEquals("", WidgetUtils.getClickWidgetInfo());
        assertEquals(MobaGameMainActivityWithExtractor.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(View widget) {
        return ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString();
    }

    /**
     * Returns null until a bitmap is set, so await keeps waiting through any earlier drawable.
     */
    private static Object image(View widget) {
        Object drawable = ((ImageView) widget.findViewById(R.id.image_test)).getDrawable();
        return drawable instanceof BitmapDrawable ? drawable : null;
    }

    /**
     * Pumps the main looper every 20 ms for the given time, letting posted work and callbacks run.
     */
    private static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the value is there. */
    private static <T> T await(Supplier<T> value) throws Exception {
        // Gives up after ten seconds; assertNotNull then fails the test with the last null.
        long end = System.currentTimeMillis() + 10000;
        T result;
        while ((result = value.get()) == null && System.currentTimeMillis() < end) {
            idle(20);
        }
        assertNotNull(result);
        return result;
    }
}
