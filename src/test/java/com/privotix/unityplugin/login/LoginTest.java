/*
 * Drives the login screen end to end on a Robolectric activity that serves as the Unity player's
 * current activity. Each test starts with fresh LoginMgr, LogicDataProvider and game-area
 * singletons, calls the logic or AndroidUtile entry points, then moves the paused main looper on
 * in 16 ms steps so that posted work and animation frames run. Results are read from the view
 * tree, the fragment manager (popups carry their dialog id as tag), shared preferences,
 * Robolectric's record of started activities and services, and the native login calls taken from
 * captured standard output. setUp swaps standard output and tearDown restores it, so the two must
 * stay paired.
 */
package com.privotix.unityplugin.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.R;
import com.privotix.unityplugin.Utile;
import com.privotix.unityplugin.alive.ForegroundService;
import com.privotix.unityplugin.login.dialog.AgreementFragment;
import com.privotix.unityplugin.login.dialog.BulltinFragment;
import com.privotix.unityplugin.login.dialog.PopupCreator;
import com.privotix.unityplugin.login.dialog.SystemTipFragment;
import com.privotix.unityplugin.login.dialog.ZoneSelectFragment;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * The login screen, its popups and the loading notification as native login and C# drive them
 * through LoginMgr.getLogic(), AndroidUtile and LoginUI, over the activity that the Unity player
 * runs in, on a phone held sideways.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class LoginTest {
    /**
     * Two groups. Asia holds Dawn with s 0 and Dusk with s 2; Europe holds Tide with s 1. The skip
     * toggle has a label and v of 0, so it starts unticked.
     */
    private static final String ZONES = "{\"skip\":{\"t\":\"Skip tutorial\",\"v\":0},\"g\":["
            + "{\"g_id\":1,\"n\":\"Asia\",\"z\":[{\"i\":101,\"n\":\"Dawn\",\"s\":0},{\"i\":102,\"n\":\"Dusk\",\"s\":2}]},"
            + "{\"g_id\":2,\"n\":\"Europe\",\"z\":[{\"i\":201,\"n\":\"Tide\",\"s\":1}]}]}";

    private Activity activity;
    private LoginLogic logic;
    private PrintStream out;
    /**
     * Collects everything printed to standard output during a test, so nativeLogin() can pick out
     * the native calls.
     */
    private ByteArrayOutputStream printed;

    @Before
    public void setUp() throws Exception {
        // Frames follow the clock, as on a device; the pulsing network line animates for ever.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Code that looks for the Unity player's activity finds this test activity.
        UnityPlayer.currentActivity = activity;
        // The process singletons start afresh for each test, as in a new process.
        set(LoginMgr.class, "logic", null);
        set(LogicDataProvider.class, "provider", null);
        // GameRect's no-argument constructor is private; a fresh instance drops the game area an
        // earlier test worked out.
        Constructor<ScreenUtil.GameRect> rect = ScreenUtil.GameRect.class.getDeclaredConstructor();
        rect.setAccessible(true);
        set(ScreenUtil.class, "gameRect", rect.newInstance());
        // Fetched after the reset, so this is a new logic object bound to this test's activity.
        logic = LoginMgr.getLogic();
        out = System.out;
        printed = new ByteArrayOutputStream();
        // Autoflush puts each line in the buffer as soon as it is printed, so nothing is lost
        // before an assertion reads it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void tearDown() {
        // Without this, the captured stream would keep swallowing output after the test.
        System.setOut(out);
    }

    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Lets the main thread run for 100 ms: frames come as the clock moves on, one a 16 ms step. */
    private static void idle() {
        idle(100);
    }

    private static void idle(long millis) {
        // Steps until t reaches millis, so idle(100) runs 7 steps, 112 ms of clock, and every step
        // lets the paused choreographer deliver one frame.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Fragment fragment(int dialogId) {
        // Popups are added under their dialog id as tag, so the id returned when one is opened
        // finds its fragment.
        return activity.getFragmentManager().findFragmentByTag(String.valueOf(dialogId));
    }

    /** Lines that the native login library's stand-in printed. */
    private String nativeLogin() {
        StringBuilder b = new StringBuilder();
        for (String line : printed.toString().split("\n")) {
            // Keeps only the prefixed lines and strips the prefix, one call per line, so
            // assertions compare the exact order of calls.
            if (line.startsWith("nativelogin ")) {
                b.append(line.substring("nativelogin ".length())).append('\n');
            }
        }
        return b.toString();
    }

    private static void click(View v) {
        // Idles after the click so the work it posts, and any fade, finishes before the next
        // check.
        v.performClick();
        idle();
    }

    @Test
    public void loginScreenShowsTheCachedAccountThenLoadingAndPrivacyUpdates() {
        // The two %s take the version and the role. With false no update notice is shown, unlike
        // the later call with true.
        logic.showAccountInfo("Version %s   Role %s", "1.2.3", "10086", false);
        logic.onStart();
        idle();

        assertTrue(activity.getFragmentManager().findFragmentByTag("LoginUI") instanceof LoginUI);
        assertEquals("Version 1.2.3   Role 10086", text(R.id.tvAccountInfo));
        // No preference, nothing in the persistent folder: the asset (373x196), cut to its 640/784 band.
        assertEquals(160, ((BitmapDrawable) ((ImageView) view(R.id.imgBG)).getDrawable()).getBitmap().getHeight());

        // 1572864 bytes is 1.5 MB, 3145728 is 3 MB and 524288 is 512 KB, with 50 as the
        // percentage, giving the line asserted below.
        logic.onLoading("Downloading %s / %s, %s/s", 1572864, 3145728, 50, 524288);
        logic.showPrivacyAgreement("I have read the Privacy Policy", 15, "https://example.com/privacy", "OK", false);
        idle();
        assertEquals("Downloading 1.5MB / 3MB, 512KB/s", text(R.id.tvSpeed));
        assertEquals("50%", text(R.id.tvProgress));
        assertEquals(50, ((ProgressBar) view(R.id.pbLoading)).getProgress());
        assertEquals("I have read the Privacy Policy", text(R.id.tvLicense));
    }

    @Test
    public void backgroundImageFromThePreferenceComesBeforeTheAsset() throws Exception {
        File image = new File(activity.getCacheDir(), "bg.jpg");
        ImageIO.write(new BufferedImage(200, 98, BufferedImage.TYPE_INT_RGB), "jpg", image);
        Utile.SetSharedPreferences(activity, "moba_loading_bg", image.getAbsolutePath());
        logic.onStart();
        idle();

        // Same cut as the asset: 98 * 640 / 784 = 80 pixels high, which shows the preference image
        // was used.
        assertEquals(80, ((BitmapDrawable) ((ImageView) view(R.id.imgBG)).getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void stateLineCustomerServiceLicenceTickAndPrivacyLink() {
        logic.onStart();
        idle();
        logic.showNetConnectState(2, "Weak network");
        // A state of 1 clears the line instead of showing its text, so it ends up empty after both
        // calls.
        logic.showNetConnectState(1, "not shown");
        idle();
        assertEquals("", text(R.id.tvLoadingInfo));
        logic.showNetConnectState(2, "Weak network");
        idle();
        assertEquals("Weak network", text(R.id.tvLoadingInfo));
        // An update notice under the account line hides the state line and highlights the version.
        logic.showAccountInfo("Version %s", "2.0", "", true);
        idle();
        assertEquals(View.INVISIBLE, view(R.id.tvLoadingInfo).getVisibility());
        // "Version 2.0" is 11 characters, and exactly one colour span covers it.
        assertEquals(1, ((Spanned) ((TextView) view(R.id.tvAccountInfo)).getText()).getSpans(0, 11, ForegroundColorSpan.class).length);

        // The customer service button stays hidden until showCustomerService(true).
        assertEquals(View.GONE, view(R.id.customerService).getVisibility());
        logic.showCustomerService(true);
        idle();
        click(view(R.id.customerService));
        assertEquals("nativeOnCustomerServiceClick\n", nativeLogin());

        click(view(R.id.imgLicense));
        click(view(R.id.imgLicense));
        // Each tap on the licence tick adds to the stored count, so two taps give "2"; "0" is only
        // the default for an unset key.
        assertEquals("2", Utile.GetSharedPreferences(activity, "moba_login_privacy_click", "0"));

        logic.showPrivacyAgreement("Read the Privacy Policy", 9, "https://example.com/privacy", "Agree", false);
        idle();
        TextView licence = view(R.id.tvLicense);
        // The link span is looked up at character 9, the offset passed as the second argument,
        // where "Privacy Policy" starts.
        ClickableSpan[] link = ((Spanned) licence.getText()).getSpans(9, 10, ClickableSpan.class);
        link[0].onClick(licence);
        idle();
        AgreementFragment agreement = shown(AgreementFragment.class);
        assertEquals("https://example.com/privacy", shadowOf((android.webkit.WebView) view(R.id.webviewPopup)).getLastLoadedUrl());
        // The link's popup was registered with AndroidUtile, so its button closes it.
        click(agreement.getView().findViewById(com.privotix.unityplugin.unitylauncher.R.id.btnForce));
        assertNull(shown(AgreementFragment.class));
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // Looks the popup up by type, because the test never receives a dialog id for the link's
        // popup; returns null when none is shown.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    @Test
    public void startGamePutsTheGameUnderTheLoginScreenAndFinishFadesItAndItsPopupsOut() {
        logic.onStart();
        idle();
        // The id returned is the popup's fragment tag and is used below to check it goes away with
        // the login screen.
        int news = AndroidUtile.PopupDialog(activity, PopupCreator.popup_type_def.ANNOUNCEMENT.ordinal(), "News", "a[t]b", 1, "", "OK", "");
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View login = view(R.id.loginUI);
        // Climbs from the login layout to its ancestor that is a direct child of the content view,
        // so child indices compare siblings.
        while (login.getParent() != content) {
            login = (View) login.getParent();
        }
        View game = new FrameLayout(activity);
        assertTrue(logic.startGame(game));
        idle();
        // The game view is inserted directly below the login screen, so it stays covered until the
        // screen fades.
        assertEquals(content.indexOfChild(login) - 1, content.indexOfChild(game));

        logic.onFinish();
        // 32 steps, 512 ms of frames, let the fade and the removal of the screen and its popups
        // complete.
        idle(500);
        assertNull(activity.getFragmentManager().findFragmentByTag("LoginUI"));
        assertNull(fragment(news));
        // Only the login screen and its popups go; the game view stays attached.
        assertNotNull(game.getParent());
    }

    @Test
    public void zonePickerPicksASelectableZoneOfTheShownGroupWithTheSkipToggle() {
        logic.showZoneSelect("Pick a zone", ZONES);
        idle();
        // The provider keeps the open picker's dialog id, which is also its fragment tag.
        int dialogId = LogicDataProvider.getProvider().getZone_select_dialog_id();
        assertTrue(fragment(dialogId) instanceof ZoneSelectFragment);
        assertEquals("Pick a zone", text(R.id.tvTitle));
        ListView groups = view(com.privotix.unityplugin.unitylauncher.R.id.lvGroup);
        ViewGroup zones = view(com.privotix.unityplugin.unitylauncher.R.id.rvZone);
        assertEquals(2, groups.getCount());
        // With no sel in the JSON, the first group, Asia, is shown with its two zones.
        assertEquals(2, zones.getChildCount());
        // Dusk is under maintenance: dimmed, and a click on it goes nowhere.
        assertFalse(zones.getChildAt(1).isEnabled());
        click(zones.getChildAt(1));
        // The click on the disabled zone reaches nothing on the native side.
        assertEquals("", nativeLogin());

        // Selects Europe at position 1, and the zone list is rebuilt with its one zone.
        groups.performItemClick(groups.getChildAt(1), 1, 1);
        idle();
        assertEquals(1, zones.getChildCount());
        assertEquals("Tide", ((TextView) zones.getChildAt(0).findViewById(com.privotix.unityplugin.unitylauncher.R.id.tvZoneName)).getText().toString());
        View skip = view(com.privotix.unityplugin.unitylauncher.R.id.llSkipTutorial);
        click(skip);
        assertTrue(skip.isActivated());
        click(zones.getChildAt(0));

        // The pick reports the group id, the zone id and the ticked skip toggle together, then
        // closes the picker.
        assertEquals("nativeOnZoneSelected 2 201 true\n", nativeLogin());
        assertNull(fragment(dialogId));
        // The id is reset to 0 once the picker has closed.
        assertEquals(0, LogicDataProvider.getProvider().getZone_select_dialog_id());
    }

    @Test
    public void zonePickerRefreshesInPlaceAndCancelsOnCloseOrAfterTwentyIdleSeconds() {
        logic.showZoneSelect("Pick a zone", ZONES);
        idle();
        int dialogId = LogicDataProvider.getProvider().getZone_select_dialog_id();
        // A second call while the picker is open refreshes the same dialog. This JSON has no skip
        // object, so the skip row is removed.
        logic.showZoneSelect("Pick again", "{\"sel\":{\"g_id\":2},\"g\":[{\"g_id\":2,\"n\":\"Europe\",\"z\":[]}]}");
        idle();
        assertEquals(dialogId, LogicDataProvider.getProvider().getZone_select_dialog_id());
        assertEquals("Pick again", text(R.id.tvTitle));
        assertEquals(1, ((ListView) view(com.privotix.unityplugin.unitylauncher.R.id.lvGroup)).getCount());
        assertEquals(View.GONE, view(com.privotix.unityplugin.unitylauncher.R.id.llSkipTutorial).getVisibility());

        click(view(com.privotix.unityplugin.unitylauncher.R.id.btnClose));
        // Closing counts as a cancel and reports 0 0 false.
        assertEquals("nativeOnZoneSelected 0 0 false\n", nativeLogin());
        assertNull(fragment(dialogId));

        logic.showZoneSelect("Pick a zone", ZONES);
        idle();
        int second = LogicDataProvider.getProvider().getZone_select_dialog_id();
        // 1188 steps make 19008 ms, just short of the 20 s limit, so the picker is still open.
        idle(19000);
        assertNotNull(fragment(second));
        // 63 more steps bring the total to 20016 ms, past the limit, so it cancels the same way a
        // close does.
        idle(1000);
        assertEquals("nativeOnZoneSelected 0 0 false\nnativeOnZoneSelected 0 0 false\n", nativeLogin());
        assertNull(fragment(second));
    }

    @Test
    public void popupsByTypeWithBBCodeAndTheNetworkProblemLink() {
        // Two [p] paragraphs, each split by [t] into a title and content, make four rows: title,
        // content, title, content.
        int news = AndroidUtile.PopupDialog(activity, PopupCreator.popup_type_def.ANNOUNCEMENT.ordinal(), "News",
                "Season 2[t][b]Starts[/b] today[p]Maintenance[t]At 04:00[n]", 1, "", "OK", "");
        idle();
        ViewGroup list = fragment(news).getView().findViewById(R.id.linear_layout);
        assertEquals(4, list.getChildCount());
        assertEquals("Season 2", ((TextView) list.getChildAt(0).findViewById(R.id.bulltin_content_title_text)).getText().toString());
        // The content row shows the text with its BBCode tags removed.
        assertEquals("Starts today", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("At 04:00", ((TextView) list.getChildAt(3)).getText().toString());

        int force = AndroidUtile.PopupDialog(activity, PopupCreator.popup_type_def.ANNOUNCEMENT_FORCE.ordinal(), "Notice",
                "[ff0000]Update[-] now", 1, "", "OK", "");
        idle();
        assertTrue(fragment(force) instanceof BulltinFragment);
        // The forced announcement is a single BulltinFragment; its colour tags are gone from the
        // shown text.
        assertEquals("Update now", ((TextView) fragment(force).getView().findViewById(R.id.tvContent)).getText().toString());

        Intent help = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example.com/net_check"))
                .addCategory(Intent.CATEGORY_DEFAULT).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registers an activity that resolves the help URL, so opening the link from the popup can
        // start something.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(help, browser);
        // The extras are separated by |, and each is a prefix followed by its value; the
        // extraNetcheck_ value becomes the problem line and the extraUrl_ value the link it opens.
        int tip = AndroidUtile.PopupDialog(activity, PopupCreator.popup_type_def.NETWORK_NOT_AVAILABLE.ordinal(), "Network",
                "No network", 2, "Later", "Retry",
                "extraNetcheck_Check the network|extraUrl_https://help.example.com/net_check|extraReport_1");
        idle();
        View root = fragment(tip).getView();
        assertTrue(fragment(tip) instanceof SystemTipFragment);
        TextView problem = root.findViewById(R.id.tvNetworkProblem);
        assertEquals("Check the network", problem.getText().toString());
        click(problem);
        assertEquals("nativeOnNetworkProblemUrlOpen\n", nativeLogin());
        assertEquals("https://help.example.com/net_check", shadowOf(activity).getNextStartedActivity().getDataString());

        // Buttons report through AndroidUtile; a popup nobody registered stays for its creator to close.
        click(root.findViewById(com.privotix.unityplugin.unitylauncher.R.id.btnLeft));
        // The left button carries the label passed as "Later".
        assertEquals("Later", ((TextView) root.findViewById(com.privotix.unityplugin.unitylauncher.R.id.btnLeft)).getText().toString());
        assertNotNull(fragment(tip));
        AndroidUtile.DismissPopup(activity, tip);
        idle();
        assertNull(fragment(tip));

        // 42 matches no popup type: an id is still returned but nothing is shown.
        int unknown = AndroidUtile.PopupDialog(activity, 42, "?", "?", 1, "", "OK", "");
        idle();
        assertTrue(unknown > 0);
        assertNull(fragment(unknown));
    }

    @Test
    public void loadingNotificationRunsInTheForegroundServiceWithItsProgress() {
        int id = LoginUI.newLoadingNotification();
        // Robolectric only records a started service, so the test builds the ForegroundService
        // itself from the captured intent.
        LoginUI.startLoadingNotification(id, "download", "Downloading", "1.5MB / 3MB", 50, 100, 0, 0, false, false);
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), start.getComponent().getClassName());
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);

        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(id, shadowOf(service.get()).getLastForegroundNotificationId());
        // The notification's RemoteViews are inflated here so the text and progress it carries can
        // be read.
        View views = n.contentView.apply(activity, null);
        assertEquals("Downloading", ((TextView) views.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("1.5MB / 3MB", ((TextView) views.findViewById(R.id.tvDesc)).getText().toString());
        assertEquals(50, ((ProgressBar) views.findViewById(R.id.progressBar)).getProgress());

        LoginUI.updateLoadingNotification(id, "download", "Downloading", "3MB / 3MB", 100, 100, 0, 0, false, false);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // The update posts to the NotificationManager under the same id.
        View updated = shadowOf(nm).getNotification(id).contentView.apply(activity, null);
        assertEquals(100, ((ProgressBar) updated.findViewById(R.id.progressBar)).getProgress());

        LoginUI.stopLoadingNotification(id);
        assertNull(shadowOf(nm).getNotification(id));
        // Stopping cancels the notification and has the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void loginScreenAndPopupAskedForInTheBackgroundWaitForTheGameActivity() {
        // Marks the app as being in the background before anything is asked for.
        LogicDataProvider.getProvider().onActivityPaused(activity);
        logic.onStart();
        int news = AndroidUtile.PopupDialog(activity, PopupCreator.popup_type_def.ANNOUNCEMENT.ordinal(), "News", "a[t]b", 1, "", "OK", "");
        idle();
        // The popup still gets an id, even though it is held back.
        assertTrue(news > 0);
        assertNull(fragment(news));
        assertNull(activity.getFragmentManager().findFragmentByTag("LoginUI"));
        // Only the game activity's resume shows them; another's only brings the app to the front.
        LogicDataProvider.getProvider().onActivityResumed(activity);
        idle();
        assertNull(fragment(news));
        assertTrue(LogicDataProvider.getProvider().isAppInForeground());
    }

    @Test
    public void sizesScaleFromTheDesignToTheGameArea() {
        logic.onStart();
        idle();
        assertFalse(ScreenUtil.isFoldScreenOrPad(activity));
        // The design's 1280 maps to the 800-wide area (scale 0.625), while its 320 maps to 180
        // (scale 360 / 640 = 0.5625): each axis scales on its own.
        assertEquals(800, ScreenUtil.getHorizontalSize(1280));
        assertEquals(180, ScreenUtil.getVerticalSize(320));
        // The login screen fills the full 800 width of the game area.
        assertEquals(800, view(R.id.loginUI).getWidth());
    }

    @Test
    @Config(qualifiers = "w600dp-h480dp")
    public void aPadGetsAGameAreaOfTheDesignRatioAcrossItsWidth() {
        logic.onStart();
        idle();
        assertTrue(ScreenUtil.isFoldScreenOrPad(activity));
        // A game area 600 wide at the design ratio is 300 high, so the design's full 640 height
        // maps to 300.
        assertEquals(300, ScreenUtil.getVerticalSize(640));
        assertEquals(300, view(R.id.loginUI).getHeight());
    }
}
