/*
 * Checks how the main activity handles links in its custom scheme: a package link opens that
 * package's emoji grid and a chat link opens the chat. With background=1 the activity first shows
 * a dialog over the package list and opens the target only on the positive button; with
 * background=0 it opens the target straight away. Links waiting to be handled sit in
 * deepLinkControllers, which the tests check is empty once each link is asked about or its fetch
 * ends.
 */
package com.altadex.bantz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.altadex.bantz.fragment.ChatParentFragment;
import com.altadex.bantz.fragment.EmojiGridFragment;
import com.altadex.bantz.fragment.PackageListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private static Intent link(String hostAndQuery) {
        // The host names the target; the query carries the package id and the background flag.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("bantz://" + hostAndQuery));
    }

    @Test
    public void packageLinkInFrontOpensTheGrid() {
        ActivityController<MainActivity> controller = TestUtil.startToMainScreen();
        controller.newIntent(link("package?id=Shapes&background=0"));
        // newIntent delivers the link to the running activity, and idling the main looper lets the
        // grid's fragment transaction finish.
        ShadowLooper.idleMainLooper();
        assertTrue(TestUtil.top(controller.get()) instanceof EmojiGridFragment);
    }

    @Test
    public void packageLinkFromBackgroundAsksFirst() {
        // The link is the launch intent here, so its dialog appears over the package list as soon
        // as the main screen is up.
        Intent intent = link("package?id=gems&background=1").setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = TestUtil.startToMainScreen(
                Robolectric.buildActivity(MainActivity.class, intent));
        assertTrue(TestUtil.top(controller.get()) instanceof PackageListFragment);
        TestUtil.click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestUtil.top(controller.get()) instanceof EmojiGridFragment);
    }

    @Test
    public void linksThatArriveInTheBackgroundAreAllAskedOnReturn() {
        ActivityController<MainActivity> controller = TestUtil.startToMainScreen();
        controller.pause().stop();
        // While the activity is stopped both links are held, and start asks about each one: two
        // more shown dialogs than before.
        controller.newIntent(link("chat?background=1"));
        controller.newIntent(link("package?id=gems&background=1"));
        int shown = ShadowDialog.getShownDialogs().size();
        controller.start();
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        assertTrue(controller.get().deepLinkControllers.isEmpty());
    }

    @Test
    public void unknownPackagesAreFetchedOnceThenGivenUp() {
        final ActivityController<MainActivity> controller = TestUtil.startToMainScreen();
        controller.newIntent(link("package?id=NoSuchPackage"));
        controller.newIntent(link("package?id=NoOtherPackage"));
        // Package ids the app does not have: each waits in deepLinkControllers while it is fetched
        // over the network for up to 30 s, then is dropped, leaving the package list on top.
        assertEquals(2, controller.get().deepLinkControllers.size());
        TestUtil.waitFor("the network fetch", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return controller.get().deepLinkControllers.isEmpty();
            }
        }, 30000);
        assertTrue(TestUtil.top(controller.get()) instanceof PackageListFragment);
    }

    @Test
    public void chatLinkOpensTheChatOrAsksFirst() {
        ActivityController<MainActivity> controller = TestUtil.startToMainScreen();
        controller.newIntent(link("chat?background=1"));
        assertTrue(TestUtil.top(controller.get()) instanceof PackageListFragment);
        TestUtil.click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestUtil.top(controller.get()) instanceof ChatParentFragment);

        // Back, and the chat's exit animation plays to its end as on a screen.
        controller.get().getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestUtil.layout(controller.get());
        controller.get().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        // With background=0 the chat opens without a dialog.
        controller.newIntent(link("chat?background=0"));
        ShadowLooper.idleMainLooper();
        assertTrue(TestUtil.top(controller.get()) instanceof ChatParentFragment);
    }
}
