/*
 * Exercises the main screen: the banner pager's timed rotation and wrap-around, the tabs that flip
 * between the emoji and photo pages, and the package list and banners that open an emoji grid.
 * openedGrid runs pending main-looper work, checks that the grid fragment is on top and lays it
 * out, so its views can be read. The banner test moves the clock by hand in 100 ms steps and draws
 * a frame after each step, so page scrolls settle before each page is read.
 */
package com.altadex.bantz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.altadex.bantz.adapter.CircularPagerAdapter;
import com.altadex.bantz.fragment.EmojiGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static EmojiGridFragment openedGrid(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        assertTrue(TestUtil.top(activity) instanceof EmojiGridFragment);
        TestUtil.layout(activity);
        return (EmojiGridFragment) TestUtil.top(activity);
    }

    @Test
    public void bannersAdvanceEveryFourSecondsAndWrapAround() {
        MainActivity activity = TestUtil.startToMainScreen().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        CircularPagerAdapter adapter = (CircularPagerAdapter) pager.getAdapter();
        int last = adapter.getCount() - 1;
        // Watches the pager in 100 ms steps (drawing each frame so scrolls settle) and notes the
        // clock at every page change, so the steps are 4 s apart within the 100 ms resolution.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        StringBuilder pages = new StringBuilder();
        java.util.ArrayList<Integer> advanceTimes = new java.util.ArrayList<>();
        int page = adapter.getCurrentPage();
        // 200 steps of 100 ms cover 20 s, or five 4 s periods.
        for (int time = 100; time <= 5 * 4000; time += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(canvas);
            int now = adapter.getCurrentPage();
            if (now != page) {
                pages.append(now).append(' ');
                // Only moves to the next index are timed; the jump from the last index back to 1
                // is not, so it cannot break the 4 s spacing.
                if (now == page + 1)
                    advanceTimes.add((int) SystemClock.uptimeMillis());
                page = now;
            }
        }
        // Three banners give pages [C, A, B, C, A]: settling on the copy of A at the end jumps back
        // to the real A (page 1), and rotation goes on from there.
        assertTrue(pages.toString(), pages.toString().contains(last + " 1 2 "));
        for (int i = 1; i < advanceTimes.size(); i++)
            assertEquals(4000, advanceTimes.get(i) - advanceTimes.get(i - 1), 100);
        // At least four timed advances in 20 s, so the rotation kept going.
        assertTrue(advanceTimes.size() >= 4);
    }

    @Test
    public void tabsSwitchPages() {
        MainActivity activity = TestUtil.startToMainScreen().get();
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipper);
        // Child 0 is the emoji page and child 1 the photo page.
        assertEquals(0, flipper.getDisplayedChild());
        activity.findViewById(R.id.tabPhoto).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        activity.findViewById(R.id.tabEmoji).performClick();
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void talentAppRowOpensItsMarketPageWhenNotInstalled() {
        MainActivity activity = TestUtil.startToMainScreen().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvPackages);
        // For a talent app not installed on the device, the row starts a VIEW intent for its
        // market details page.
        TestUtil.rowWithText(list, "Style Talent").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getData().toString(), intent.getData().toString().startsWith("market://details?id=com.altadex."));
    }

    @Test
    public void packageRowsShowPricesAndOpenTheirGrid() {
        MainActivity activity = TestUtil.startToMainScreen().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvPackages);
        View free = TestUtil.rowWithText(list, "Shapes");
        // A free package shows the free label, and the paid one shows the unavailable label, both
        // in the row and later in its grid.
        assertEquals(activity.getString(R.string.package_free),
                ((TextView) free.findViewById(R.id.tvPackagePrice)).getText().toString());
        View paid = TestUtil.rowWithText(list, "Gems");
        assertEquals(activity.getString(R.string.package_unavailable),
                ((TextView) paid.findViewById(R.id.tvPackagePrice)).getText().toString());

        free.performClick();
        EmojiGridFragment grid = openedGrid(activity);
        // The free grid hides the buy layer and lists four emojis.
        assertEquals(View.INVISIBLE, grid.getView().findViewById(R.id.layerBuy).getVisibility());
        assertEquals(4, ((GridView) grid.getView().findViewById(R.id.gvEmojis)).getAdapter().getCount());

        // Pops the free grid before clicking the paid row that was found earlier.
        activity.getSupportFragmentManager().popBackStackImmediate();
        paid.performClick();
        grid = openedGrid(activity);
        // The paid grid shows the buy layer with the same unavailable label as its row.
        assertEquals(View.VISIBLE, grid.getView().findViewById(R.id.layerBuy).getVisibility());
        assertEquals(activity.getString(R.string.package_unavailable),
                ((TextView) grid.getView().findViewById(R.id.tvPackagePrice)).getText().toString());
    }

    @Test
    public void bannerOpensItsPackage() {
        MainActivity activity = TestUtil.startToMainScreen().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Clicks whichever banner page is the pager's first child; the grid it opens must list at
        // least one emoji.
        View page = pager.getChildAt(0);
        page.performClick();
        EmojiGridFragment grid = openedGrid(activity);
        assertTrue(((GridView) grid.getView().findViewById(R.id.gvEmojis)).getAdapter().getCount() > 0);
    }
}
