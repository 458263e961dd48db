package com.altadex.bantz;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altadex.bantz.data.DataController;
import com.altadex.bantz.fragment.PackageListFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/** Runs the main looper while the app's network threads talk to the servers in stubs/. */
public final class TestUtil {

    public interface Condition {
        boolean holds();
    }

    private TestUtil() {
    }

    public static void waitFor(String what, Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.holds())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lays the screen out at phone size so lists and pagers make their rows. */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /** The first view below root whose text is the given one. */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The row of a list that holds the given text. */
    public static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null)
                return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + text);
    }

    /** The dialog on screen. */
    public static Dialog dialog() {
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    public static void click(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Drops what a new process would not have: the data singleton with what it loaded and owns. */
    public static void newProcess() throws Exception {
        Field instance = DataController.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder);
    }

    /** Starts MainActivity and waits past the splash until the main screen is on top. */
    public static ActivityController<MainActivity> startToMainScreen() {
        return startToMainScreen(Robolectric.buildActivity(MainActivity.class));
    }

    public static ActivityController<MainActivity> startToMainScreen(final ActivityController<MainActivity> controller) {
        controller.setup();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        waitFor("the main screen", new Condition() {
            @Override
            public boolean holds() {
                return top(controller.get()) instanceof PackageListFragment;
            }
        }, 60000);
        layout(controller.get());
        return controller;
    }
}
