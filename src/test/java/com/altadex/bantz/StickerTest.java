/*
 * Tests the sticker screen (ResizeFragment), reached from the main screen by tapping a package row
 * and then the first cell of its emoji grid. It covers the size slider, sharing as PNG or animated
 * GIF through a chooser intent, and reporting a sticker against the Parse stub. The private
 * ResizeFragment fields drawable, emojiID and emoji are read by reflection.
 */
package com.altadex.bantz;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.Emoji;
import com.altadex.bantz.fragment.ResizeFragment;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StickerTest {

    /**
     * Uses the Shapes package.
     */
    private ResizeFragment openFirstSticker(final MainActivity activity) {
        return openFirstSticker(activity, "Shapes");
    }

    private ResizeFragment openFirstSticker(final MainActivity activity, String packageName) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvPackages);
        // Only rows already laid out can be found, so the main screen must be laid out first, as
        // startToMainScreen does.
        TestUtil.rowWithText(list, packageName).performClick();
        ShadowLooper.idleMainLooper();
        // Lays out the new grid so it has child views; getChildAt(0) is null before that.
        TestUtil.layout(activity);
        GridView grid = (GridView) activity.findViewById(R.id.gvEmojis);
        // Clicks position 0 with id 0, like a tap on the first sticker.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(TestUtil.top(activity) instanceof ResizeFragment);
        // Lays out the sticker screen so its views have sizes before the tests read them.
        TestUtil.layout(activity);
        return (ResizeFragment) TestUtil.top(activity);
    }

    @Test
    public void sliderScalesTheSticker() {
        MainActivity activity = TestUtil.startToMainScreen().get();
        ResizeFragment resize = openFirstSticker(activity);
        SeekBar seekBar = (SeekBar) resize.getView().findViewById(R.id.seekBar);
        View sticker = resize.getView().findViewById(R.id.ivEmoji);
        // The starting scale is the full one: progress 0 must shrink it, X and Y stay equal, and
        // max progress brings it back.
        float full = sticker.getScaleX();
        seekBar.setProgress(0);
        assertTrue(sticker.getScaleX() < full);
        assertEquals(sticker.getScaleX(), sticker.getScaleY(), 0.0001f);
        seekBar.setProgress(seekBar.getMax());
        assertEquals(full, sticker.getScaleX(), 0.0001f);
    }

    @Test
    public void shareWritesPngAndStartsChooser() throws Exception {
        File png = share("Shapes", "image/png");
        assertTrue(png.length() > 0);
    }

    @Test
    public void animatedStickerIsSharedAsGif() throws Exception {
        // Blinks holds an animated sticker, so it must be shared as image/gif.
        File gif = share("Blinks", "image/gif");
        assertTrue(gif.getName().endsWith(".gif"));
        byte[] head = new byte[6];
        FileInputStream in = new FileInputStream(gif);
        in.read(head);
        in.close();
        // A GIF file starts with the six ASCII bytes GIF89a, its signature and version.
        assertEquals("GIF89a", new String(head, "US-ASCII"));
    }

    /** Shares the package's first sticker; returns the file sent, of the given type. */
    private File share(String packageName, String type) throws Exception {
        final MainActivity activity = TestUtil.startToMainScreen().get();
        final ResizeFragment resize = openFirstSticker(activity, packageName);
        // The sticker image loads later into the private field drawable; sharing waits until it is
        // set.
        final Field drawable = ResizeFragment.class.getDeclaredField("drawable");
        drawable.setAccessible(true);
        TestUtil.waitFor("the sticker image", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                try {
                    return drawable.get(resize) != null;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }, 30000);

        resize.getView().findViewById(R.id.btShare).performClick();
        // Sharing starts a chooser whose EXTRA_INTENT is the send intent; the path of its
        // EXTRA_STREAM Uri is read as a local file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void reportRaisesReportedCountOnTheServer() throws Exception {
        MainActivity activity = TestUtil.startToMainScreen().get();
        final ResizeFragment resize = openFirstSticker(activity);
        final View button = resize.getView().findViewById(R.id.btReport);
        String emojiId = (String) getField(resize, "emojiID");
        // The server's count before the report, read with a query by the emoji's id.
        int before = ParseQuery.getQuery(Emoji.class).get(emojiId).getInt("reportedCount");

        button.performClick();
        // The button hides and the progress shows at once, before the looper runs.
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, resize.getView().findViewById(R.id.progressReport).getVisibility());
        // The report is done when the button shows again.
        TestUtil.waitFor("the report", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return button.getVisibility() == View.VISIBLE;
            }
        }, 30000);
        assertFalse(button.isEnabled());
        assertEquals(DataController.DataStatus.Success,
                DataController.getInstance(activity).getReportStatus((Emoji) getField(resize, "emoji")));
        // The server count rises by exactly one; for example, 3 becomes 4.
        assertEquals(before + 1, ParseQuery.getQuery(Emoji.class).get(emojiId).getInt("reportedCount"));
    }

    private static Object getField(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared in the runtime class itself, not inherited
        // ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
