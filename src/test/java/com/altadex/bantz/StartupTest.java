/*
 * Runs MainActivity's start-up against the stub servers under Robolectric with native graphics. It
 * covers a failed fetch that offers a retry, loaded data with an unknown action type, and a normal
 * start whose main screen is drawn to target/main-screen.png. Tests that need a fresh load call
 * forgetLoadedData, which clears the DataController singleton and Parse's cached query results so
 * the activity loads as in a new process. stubs runs a bash script and requires it to exit with 0.
 */
package com.altadex.bantz;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;

import com.altadex.bantz.data.Action;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.fragment.PackageListFragment;
import com.altadex.bantz.fragment.SplashFragment;
import com.altadex.bantz.util.Preferences;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupTest {

    /** A fresh start: the data singleton of an earlier test in this JVM is dropped. */
    private static void forgetLoadedData() throws Exception {
        TestUtil.newProcess();
        ParseQuery.clearAllCachedResults();
    }

    private static void stubs(String script) throws Exception {
        // Blocks until the script ends; its output is discarded but its errors go to the test's
        // own stderr.
        assertEquals(0, new ProcessBuilder("bash", script).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor());
    }

    private static AlertDialog waitForDialog() {
        // Polls the main looper every 20 ms for up to 90 s; a dialog that exists but is not
        // showing does not count.
        TestUtil.waitFor("a dialog", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        }, 90000);
        // Assumes the latest dialog is a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void failedFetchAsksToRetryAndYesRefetches() throws Exception {
        forgetLoadedData();
        // Downloaded lately but the cache is gone, so the queries go to the network and fail
        // there (with no download time they would fall back to the missing cache and wait).
        Preferences.setLastDownloadTime(RuntimeEnvironment.getApplication(), System.currentTimeMillis());
        // Reads the Parse stub's process id from stubs/run/parse.pid and stops that process;
        // ProcessHandle.of(...).get() throws if no such process runs.
        int parse = Integer.parseInt(new String(Files.readAllBytes(Paths.get("stubs/run/parse.pid"))).trim());
        ProcessHandle.of(parse).get().destroy();
        // The finally block restarts the stubs and clears the singleton again even when an
        // assertion fails, so later tests get a live server and a fresh load.
        try {
            ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
            // Advances the main looper clock by 1.5 s so messages posted with a delay up to then
            // are run.
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            AlertDialog dialog = waitForDialog();
            assertTrue(TestUtil.findText(dialog.getWindow().getDecorView(), "Network problem") != null);
            // Answering No on the retry dialog must finish the activity.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(first.get().isFinishing());

            // Forgets the first dialog, so waitForDialog can only return one the second activity
            // shows.
            ShadowDialog.reset();
            final ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            dialog = waitForDialog();
            // The server comes back before Yes is clicked, so the refetch reaches it and the main
            // screen appears.
            stubs("stubs/start.sh");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestUtil.waitFor("the main screen", new TestUtil.Condition() {
                @Override
                public boolean holds() {
                    return TestUtil.top(second.get()) instanceof PackageListFragment;
                }
            }, 90000);
        } finally {
            stubs("stubs/start.sh");
            forgetLoadedData();
        }
    }

    @Test
    public void unknownOnboardingActionShowsConfigurationError() throws Exception {
        forgetLoadedData();
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final DataController data = DataController.getInstance(controller.get());
        // Waits up to 60 s for the loading tasks to end before changing the data.
        TestUtil.waitFor("the data", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return data.tasksCompleted();
            }
        }, 60000);
        // The data holds an action type this app does not know.
        Action action = (Action) data.getQuestionByServerKey("36").getActions().get(0);
        // Changes only the loaded object in memory; the looper step below lets start-up go on and
        // read it.
        action.put("actionType", "wave_hand");

        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        AlertDialog dialog = waitForDialog();
        assertTrue(TestUtil.findText(dialog.getWindow().getDecorView(), "Configuration error") != null);
        // Start-up stops on the splash screen rather than going on to the main screen.
        assertTrue(TestUtil.top(controller.get()) instanceof SplashFragment);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp") // the size TestUtil.layout and the screenshot use
    public void startsToMainScreenWithSeededData() throws Exception {
        ActivityController<MainActivity> controller = TestUtil.startToMainScreen();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());

        // Banner row, the seeded packages, the separator and the visible talent apps.
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.rvPackages);
        // 1 banner + 3 packages + 1 separator + 2 talent apps = 7 rows. rowWithText then fails on
        // any name that is not among the laid-out rows.
        assertEquals(7, rows.getAdapter().getItemCount());
        for (String name : new String[]{"Shapes", "Gems", "Blinks", "Talent apps", "Style Talent", "Music Talent"})
            TestUtil.rowWithText(rows, name);

        final ImageView banner = (ImageView) activity.findViewById(R.id.ivBanner);
        // The banner image arrives later; waits up to 30 s for it so the screenshot shows it.
        TestUtil.waitFor("the banner image", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return banner.getDrawable() != null;
            }
        }, 30000);
        // Lays out again after the image is set, at the same 480 by 800 as the bitmap.
        TestUtil.layout(activity);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        File out = new File("target/main-screen.png");
        FileOutputStream fos = new FileOutputStream(out);
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
    }
}
