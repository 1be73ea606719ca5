/*
 * Each test builds a fresh Activity, asks the singleton UIManager for layouts by resource id, and
 * checks which window the returned views end up in. tearDown unloads both layouts and drains the
 * main looper, so the singleton carries nothing into the next test. The scroll test bypasses
 * UIManager and captures the printed native calls through UnityMessages.
 */
package com.privotix.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privotix.base.ScrollChangedProxy;
import com.privotix.mlpass.R;
import com.privotix.unityplugin.UnityMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account service's screens: UIManager puts an mpass_ layout in a window over the game (a
 * passive toast stays in the game's content unless that window is open), the account center's row
 * lays out its state and action, and a scroll offset goes to native code once per change.
 */
@RunWith(RobolectricTestRunner.class)
public class UIManagerTest {
    /**
     * This activity is passed to every load and unload call.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // UIManager is a singleton that outlives the test, so both layouts are unloaded. An unload
        // of a layout that is not loaded just returns false, as the first test shows.
        UIManager.getInstance().unloadUI(activity, R.layout.mpass_accountcenter);
        UIManager.getInstance().unloadUI(activity, R.layout.mpass_showtoast);
        // Runs whatever the unloads posted to the main looper, as the first test does before it
        // checks that the window is gone.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAccountCenterShowsInItsOwnWindowAndTakesAToastWithItUntilUnloaded() {
        UIManager ui = UIManager.getInstance();
        View center = ui.loadUI(activity, R.layout.mpass_accountcenter);
        // Loading the same layout a second time must return the same view, not a new copy.
        assertSame(center, ui.loadUI(activity, R.layout.mpass_accountcenter));
        Dialog host = ShadowDialog.getLatestDialog();
        assertTrue(host.isShowing());
        // The loaded view's root is the dialog's decor view, so the view sits in that dialog's
        // window rather than in the activity.
        assertSame(host.getWindow().getDecorView(), center.getRootView());

        View toast = ui.loadUI(activity, R.layout.mpass_showtoast);
        // While the account center's window is open, the toast joins that window too.
        assertSame(host.getWindow().getDecorView(), toast.getRootView());

        assertTrue(ui.unloadUI(activity, R.layout.mpass_accountcenter));
        // The dialog only stops showing after the main looper runs, hence the idle before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host.isShowing());
        // After the unload, the toast sits under the activity's decor view again, so it is moved
        // back rather than dropped.
        assertSame(activity.getWindow().getDecorView(), toast.getRootView());
        // Unloading a layout that is no longer loaded returns false.
        assertFalse(ui.unloadUI(activity, R.layout.mpass_accountcenter));
    }

    @Test
    public void aToastAloneStaysInTheGamesContent() {
        View toast = UIManager.getInstance().loadUI(activity, R.layout.mpass_showtoast);

        assertSame(activity.getWindow().getDecorView(), toast.getRootView());
        assertEquals("Saved", ((TextView) toast.findViewById(R.id.tv_mpass_showtoast_content)).getText().toString());
    }

    @Test
    public void theRowCentresItsStateOnTheLabelAndPutsTheActionAtItsEnd() {
        View center = UIManager.getInstance().loadUI(activity, R.layout.mpass_accountcenter);
        // Measures and lays out at 1280 by 720 so that child positions are real values rather than
        // zeros.
        center.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        center.layout(0, 0, 1280, 720);

        ViewGroup row = center.findViewById(R.id.constraintlayout_mpass_accountcenter_group_item_list_item);
        assertTrue(row instanceof AccountCenterRowLayout);
        assertNotNull(row.getBackground().getColorFilter());
        View label = row.findViewById(R.id.tv_mpass_accountcenter_group_item_line_content);
        View state = row.getChildAt(1);
        View action = row.getChildAt(2);
        assertTrue(state instanceof StateTextView);
        // The state view is centred vertically on the label. For example, label top 10, label
        // height 40 and state height 20 give a state top of 10 + (40 - 20) / 2 = 20.
        assertEquals(label.getTop() + (label.getHeight() - state.getHeight()) / 2, state.getTop());
        // The gap after the label is 12 dp, converted to pixels with the screen density and
        // rounded. At density 1.5 that is 18 px.
        assertEquals(label.getRight() + Math.round(12 * activity.getResources().getDisplayMetrics().density), state.getLeft());
        // The action's right edge sits on the row's inner right edge, and the next check has it
        // centred vertically in the row.
        assertEquals(row.getWidth() - row.getPaddingRight(), action.getRight());
        assertEquals((row.getHeight() - action.getHeight()) / 2, action.getTop());
    }

    @Test
    public void aScrollOffsetGoesToNativeCodeOncePerChange() {
        View view = new View(activity);
        // 77 is the native handle the proxy includes with each call it prints.
        ScrollChangedProxy proxy = new ScrollChangedProxy(77L, view);
        String printed = UnityMessages.printed(() -> {
            proxy.onScrollChanged();
            // Only this line moves the offset. The first call reports the starting 0, and the
            // third call, with nothing changed, prints nothing.
            view.setScrollY(30);
            proxy.onScrollChanged();
            proxy.onScrollChanged();
        });
        assertEquals("nativeScrollChanged 77 0\nnativeScrollChanged 77 30\n", printed);
    }
}
