/*
 * Checks how MainActivity reacts to Urban Airship pushes delivered while it is in front or
 * stopped. push feeds one extra to deliverPush, takes the activity intent the app starts, and
 * hands it to the running activity as a new intent. In front, a package or chat push opens its
 * screen at once. After a stop, the package list stays on top and the dialog's positive button
 * opens the screen.
 */
package com.altadex.bantz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.altadex.bantz.fragment.ChatParentFragment;
import com.altadex.bantz.fragment.EmojiGridFragment;
import com.altadex.bantz.fragment.PackageListFragment;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Hands a push to the app and the link it starts to the running activity. */
    private static Intent push(ActivityController<MainActivity> controller, String key, String value) {
        Bundle extras = new Bundle();
        extras.putString(key, value);
        UAirship.shared().getPushManager().deliverPush(extras);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // newIntent delivers the intent to the existing activity through onNewIntent instead of
        // building another activity.
        controller.newIntent(intent);
        // Runs the fragment transactions the intent posts, so callers can assert on the top
        // fragment.
        ShadowLooper.idleMainLooper();
        return intent;
    }

    @Test
    public void notificationsAreOffWhileTheAppIsInFront() {
        ActivityController<MainActivity> controller = TestUtil.startToMainScreen();
        PushManager pushManager = UAirship.shared().getPushManager();
        // Notifications are off while the activity is started. Stopping turns them on, and start
        // alone, without resume, turns them off again.
        assertFalse(pushManager.getUserNotificationsEnabled());
        controller.pause().stop();
        assertTrue(pushManager.getUserNotificationsEnabled());
        controller.start();
        assertFalse(pushManager.getUserNotificationsEnabled());
    }

    @Test
    public void packagePushOpensTheGridInFrontAndAsksFromTheBackground() {
        ActivityController<MainActivity> controller = TestUtil.startToMainScreen();
        Intent intent = push(controller, GazApplication.PUSH_PACKAGE, "Shapes");
        // The background parameter is 0 when the push arrives with the activity in front.
        assertEquals("0", intent.getData().getQueryParameter("background"));
        assertTrue(TestUtil.top(controller.get()) instanceof EmojiGridFragment);

        // Pops the grid so the package list is on top again before going to the background.
        controller.get().getSupportFragmentManager().popBackStackImmediate();
        controller.pause().stop();
        intent = push(controller, GazApplication.PUSH_PACKAGE, "Shapes");
        // The same push while stopped carries background=1.
        assertEquals("1", intent.getData().getQueryParameter("background"));
        controller.start().resume();
        ShadowLooper.idleMainLooper();
        // After returning, the grid is not opened yet; the package list stays on top until the
        // dialog is answered.
        assertTrue(TestUtil.top(controller.get()) instanceof PackageListFragment);
        TestUtil.click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestUtil.top(controller.get()) instanceof EmojiGridFragment);
    }

    @Test
    public void chatAnswerPushOpensTheChatOrAsksFirst() {
        ActivityController<MainActivity> controller = TestUtil.startToMainScreen();
        push(controller, GazApplication.PUSH_KES, "answer");
        assertTrue(TestUtil.top(controller.get()) instanceof ChatParentFragment);

        controller.get().getSupportFragmentManager().popBackStackImmediate();
        controller.pause().stop();
        push(controller, GazApplication.PUSH_KES, "answer");
        controller.start().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(TestUtil.top(controller.get()) instanceof PackageListFragment);
        TestUtil.click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestUtil.top(controller.get()) instanceof ChatParentFragment);
    }
}
