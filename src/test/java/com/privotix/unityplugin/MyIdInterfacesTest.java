/*
 * Exercises the app set ID lookup through MyAppSetIdInterface and AndroidUtile, and the messaging
 * token set through MyInstanceIdInterface and read back through PushNotifacationManager.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J8, J9: the app set ID and the messaging token through their reflection forwarders. */
@RunWith(RobolectricTestRunner.class)
public class MyIdInterfacesTest {
    @Test
    public void theAppSetIdIsAnsweredAndStaysTheSame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> answers = new ArrayList<>();
        MyAppSetIdInterface.TaskListener listener = new MyAppSetIdInterface.TaskListener() {
            @Override
            public void onSuccess(String id) {
                answers.add(id);
            }

            @Override
            public void onFail(String errorMsg) {
                answers.add("fail " + errorMsg);
            }
        };

        MyAppSetIdInterface.requestId(activity, listener);
        // A second lookup made before the main looper runs; the listener must still hear just one
        // answer.
        AndroidUtile.GetAppSetID(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, answers.size());
        // 36 characters of lowercase hex and dashes, the form of a UUID string.
        assertTrue(answers.get(0), answers.get(0).matches("[0-9a-f-]{36}"));
        // A later GetAppSetID returns the same ID the listener got.
        assertEquals(answers.get(0), AndroidUtile.GetAppSetID(activity));
    }

    @Test
    public void aSetTokenIsWhatUnityGetsAndAnEmptyOneKeepsIt() {
        MyInstanceIdInterface.setToken("token-1");
        // The empty token is ignored, so token-1 stays.
        MyInstanceIdInterface.setToken("");

        assertEquals("token-1", PushNotifacationManager.GetInstanceIdToken());
    }
}
