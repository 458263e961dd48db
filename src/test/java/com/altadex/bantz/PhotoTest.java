/*
 * Robolectric tests that drive MainActivity through its picture flows: picking from the gallery,
 * taking a camera photo, editing stickers in PhotoEditFragment, saving and sharing, answering the
 * chat's picture question, and changing the picture in settings. Each test starts from the main
 * screen via start(), which stores the ActivityController so that destroyActivity can tear the
 * activity down afterwards. Pictures are real JPEGs written into MediaStore or into the camera
 * intent's output Uri. Touches are synthesized as MotionEvents, and results are checked through
 * view state, dialogs, toasts, started intents and the decoded output. Asynchronous work is
 * awaited by polling conditions with TestUtil.waitFor, and the main looper is idled by hand
 * between steps.
 */
package com.altadex.bantz;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.OnboardingQuestion;
import com.altadex.bantz.fragment.ChatFragment;
import com.altadex.bantz.fragment.EmojiParentFragment;
import com.altadex.bantz.fragment.GalleryFragment;
import com.altadex.bantz.fragment.PackageListFragment;
import com.altadex.bantz.fragment.PhotoEditFragment;
import com.altadex.bantz.fragment.SettingsFragment;
import com.fenvevel.KES;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6 and the picture parts of jobs 8 and 10: gallery, camera, photo editor, picture answer, avatar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp") // the size TestUtil.layout lays out at
public class PhotoTest {

    /**
     * Set by start() and read by destroyActivity and openEditorFromCamera, which pauses and
     * resumes the activity through it; it stays null in a test that never calls start().
     */
    private ActivityController<MainActivity> controller;

    /**
     * Every test gets its activity through here so that the controller is recorded for teardown
     * and for the lifecycle steps in openEditorFromCamera.
     */
    private MainActivity start() {
        controller = TestUtil.startToMainScreen();
        return controller.get();
    }

    /** Singletons outlive a test: the chat's listeners in them go with the activity. */
    @After
    public void destroyActivity() {
        // Guards against a test that failed or returned before start() ran, when there is no
        // activity to destroy.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** FileProvider keeps its roots in a static cache, which would hold an earlier test's data folder. */
    @Before
    public void clearFileProviderCache() throws Exception {
        // The field is reached by reflection because it is private and static; clearing the map
        // makes the next FileProvider lookup rebuild its roots for this test's application.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static Bitmap picture(int width, int height, int color) {
        // ARGB_8888 gives full 8-bit channels, so colour checks after JPEG round trips only face
        // compression error and not reduced precision.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A real blue JPEG put into MediaStore; returns its file path. */
    private static String addPicture(MainActivity activity, String name, int width, int height) throws Exception {
        // Only the display name and MIME type are given; the media path comes back from the
        // provider and is read below through the DATA column.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream out = activity.getContentResolver().openOutputStream(uri);
        // Quality 90 keeps the solid blue close enough for assertNear's per-channel tolerance of
        // 40 after decoding.
        picture(width, height, Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The DATA column holds the file path that the gallery adapter reports, so callers can
        // compare it with grid items and editor arguments.
        Cursor c = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        String path = c.getString(0);
        c.close();
        return path;
    }

    private static PhotoEditFragment editor(MainActivity activity) {
        // Returns null once the editor has been removed, which several tests assert after closing
        // or cancelling.
        return (PhotoEditFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_PHOTOEDITFRAGMENT);
    }

    private static PhotoEditFragment editorWithPhoto(MainActivity activity) {
        // The layout pass comes first, because the wait below reads the fragment's view and
        // expects the photo load to have been started.
        TestUtil.layout(activity);
        final PhotoEditFragment edit = editor(activity);
        TestUtil.waitFor("the photo", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                // A drawable on ivBackground counts as "photo shown"; the limit of 30000 lets the
                // load complete on a background thread.
                return ((ImageView) edit.getView().findViewById(R.id.ivBackground)).getDrawable() != null;
            }
        }, 30000);
        return edit;
    }

    private static GridView gallery(MainActivity activity) {
        // The click that opens the gallery posts its fragment change, so the looper is idled
        // before the top fragment is checked.
        ShadowLooper.idleMainLooper();
        TestUtil.layout(activity);
        // Fails the test here if the gallery is not on top, instead of failing later on a wrong
        // cast.
        assertTrue(TestUtil.top(activity) instanceof GalleryFragment);
        return (GridView) TestUtil.top(activity).getView().findViewById(R.id.gvGallery);
    }

    @Test
    public void galleryPickOpensTheEditorWithThatPicture() throws Exception {
        MainActivity activity = start();
        // The permission is granted before the gallery opens, so the gallery lists pictures
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        addPicture(activity, "other.jpg", 300, 200);
        // Two pictures are added so that the test shows the chosen item, not just the only one,
        // reaches the editor.
        String path = addPicture(activity, "pick.jpg", 800, 600);
        activity.findViewById(R.id.tabPhoto).performClick();
        activity.findViewById(R.id.btGallery).performClick();
        GridView grid = gallery(activity);
        assertEquals(2, grid.getAdapter().getCount());
        // Makes no assumption about the gallery's order: if the picked path is item 0 it clicks 0,
        // otherwise 1, so with two items it always hits "pick.jpg".
        int i = path.equals(grid.getAdapter().getItem(0)) ? 0 : 1;
        grid.performItemClick(grid.getChildAt(i), i, i);
        ShadowLooper.idleMainLooper();
        // The editor receives the media path as its "photo_path" argument, so a correct pick means
        // that argument equals the path stored above.
        assertEquals(path, editorWithPhoto(activity).getArguments().getString("photo_path"));
    }

    @Test
    public void editorClosedWhileItsPhotoFailsToLoadStaysClosed() throws Exception {
        MainActivity activity = start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        String path = addPicture(activity, "broken.jpg", 300, 200);
        // Overwrites the stored JPEG with plain text so that decoding it later fails while the
        // gallery entry stays.
        FileOutputStream out = new FileOutputStream(path);
        out.write("not a picture".getBytes("UTF-8"));
        out.close();
        activity.findViewById(R.id.tabPhoto).performClick();
        activity.findViewById(R.id.btGallery).performClick();
        GridView grid = gallery(activity);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Transactions are run without idling the looper, so the editor exists while its failing
        // load has not yet reported back.
        activity.getSupportFragmentManager().executePendingTransactions(); // the looper stays still
        TestUtil.layout(activity); // starts loading the photo
        // Closes the editor before the failed load can react; the test then checks that the late
        // failure neither reopens the editor nor shows a dialog.
        editor(activity).getView().findViewById(R.id.btClose).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // About one second (50 rounds of 20 ms) of idling, giving the background load time to
        // finish and post its result to the main thread.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNull(editor(activity));
        // No error dialog should appear for an editor that is already gone.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The camera intent among the started ones (permission requests are listed too), or null. */
    private static ShadowActivity.IntentForResult cameraRequest(MainActivity activity) {
        ShadowActivity.IntentForResult request;
        // Each call removes a request from Robolectric's queue, so requests skipped here, such as
        // permission requests, are consumed; null comes back when the queue runs out without a
        // camera intent.
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction()));
        return request;
    }

    /** Plays the camera app: writes a white JPEG to the intent's output and returns RESULT_OK. */
    private static void takePhoto(MainActivity activity, int width, int height) throws Exception {
        ShadowActivity.IntentForResult request = cameraRequest(activity);
        // The app supplies the output Uri in the intent; writing the picture there is what a
        // camera app would do before returning.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream out = activity.getContentResolver().openOutputStream(output);
        picture(width, height, Color.WHITE).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // RESULT_OK with null data, so the app has to rely on the output Uri it passed, not on
        // returned extras.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    private static void answerPermission(MainActivity activity, boolean granted) {
        // Answers the most recent permission request, using its code and permission names so that
        // the activity routes the result as it would for a real reply.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
    }

    /** Photo tab, Camera, permission granted; the picture comes back while the camera app is in front. */
    private PhotoEditFragment openEditorFromCamera(MainActivity activity) throws Exception {
        activity.findViewById(R.id.tabPhoto).performClick();
        activity.findViewById(R.id.btCamera).performClick();
        // Pressing Camera must first ask for the CAMERA permission, before any camera intent is
        // started.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(activity, true);
        // Pausing and stopping first means the result arrives while the activity is in the
        // background.
        controller.pause().stop();
        takePhoto(activity, 640, 480);
        // While stopped, the result must not yet have opened the editor; the assertion pins that
        // the fragment change waits for resume.
        assertNull(editor(activity)); // delivered on resume
        // After resume the deferred editor opening runs on the looper, which is idled next.
        controller.start().resume();
        ShadowLooper.idleMainLooper();
        return editorWithPhoto(activity);
    }

    @Test
    public void cameraPictureOpensTheEditor() throws Exception {
        PhotoEditFragment edit = openEditorFromCamera(start());
        // The editor's photo path must point at the picture written by takePhoto; a width of 640
        // ties it to that 640 by 480 JPEG.
        assertEquals(640, BitmapFactory.decodeFile(edit.getArguments().getString("photo_path")).getWidth());
    }

    @Test
    public void deniedOrCancelledCameraOpensNothing() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.tabPhoto).performClick();
        activity.findViewById(R.id.btCamera).performClick();
        // Denial must start no camera intent and show the permission-denied toast.
        answerPermission(activity, false);
        assertNull(cameraRequest(activity));
        assertEquals(activity.getString(R.string.gallery_permission_denied), ShadowToast.getTextOfLatestToast());

        // Second attempt in the same test: after a grant the app creates the output file before
        // starting the camera.
        activity.findViewById(R.id.btCamera).performClick();
        answerPermission(activity, true);
        ShadowActivity.IntentForResult request = cameraRequest(activity);
        // Exactly one file in the app's "pictures" folder is expected: the empty output prepared
        // for the camera.
        File[] files = new File(activity.getFilesDir(), "pictures").listFiles();
        assertEquals(1, files.length);
        // A cancelled capture must delete that prepared file and open no editor.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertFalse(files[0].exists());
        assertNull(editor(activity));
    }

    /**
     * Shared by all gestures and kept static, so event times keep rising across calls; each
     * gesture starts a new downTime, 500 ms after the last event time.
     */
    private static long downTime, eventTime = 1000;

    /** Plays a gesture on the view; each step is an action, then x, y of each pointer. */
    private static void gesture(View view, float[]... steps) {
        // All events of one gesture share this downTime, as MotionEvent expects for one touch
        // sequence.
        downTime = eventTime += 500;
        for (float[] step : steps) {
            // A step holds the action and then x, y pairs, so its pointer count is half the
            // remaining length; for example at(DOWN2, 10, 20, 210, 20) is five floats and gives n
            // = 2.
            int n = step.length / 2;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
            for (int i = 0; i < n; i++) {
                props[i] = new MotionEvent.PointerProperties();
                // Pointer ids 0 and 1 follow array order, so the second finger keeps id 1 from
                // DOWN2 through UP2.
                props[i].id = i;
                props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = step[1 + 2 * i];
                coords[i].y = step[2 + 2 * i];
                coords[i].pressure = 1;
            }
            // Each event is 50 ms after the previous one; the trailing arguments are metaState 0,
            // buttonState 0, precisions 1, deviceId 0, edgeFlags 0, source 0 and flags 0.
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime += 50, (int) step[0], n, props, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    private static float[] at(int action, float... xy) {
        // Packs the action as the first float; the cast back to int in gesture keeps it exact,
        // since action codes are small integers.
        float[] step = new float[xy.length + 1];
        step[0] = action;
        System.arraycopy(xy, 0, step, 1, xy.length);
        return step;
    }

    /**
     * DOWN2 and UP2 put pointer index 1 into the action's index bits, so they stand for the second
     * finger going down and up.
     */
    private static final int DOWN = MotionEvent.ACTION_DOWN, UP = MotionEvent.ACTION_UP, MOVE = MotionEvent.ACTION_MOVE,
            DOWN2 = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            UP2 = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    private static int centreColor(ImageView view) {
        // Draws the drawable into a 20 by 20 bitmap and reads its middle pixel; this works for any
        // drawable type, but it also resets the drawable's bounds.
        Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.getDrawable().setBounds(0, 0, 20, 20);
        view.getDrawable().draw(new Canvas(b));
        return b.getPixel(10, 10);
    }

    private static void assertNear(int expected, int actual) {
        // Compares the blue, green and red bytes (shifts 0, 8, 16) with a tolerance of 40 each and
        // ignores alpha; for example 0xe53935 against 0xe03a30 passes, with differences of 5, 1
        // and 5.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 40);
    }

    private static View openPicker(MainActivity activity, PhotoEditFragment edit) {
        // The emoji picker is opened as a separate fragment on top, so the looper is idled and the
        // layout redone before its view is used.
        edit.getView().findViewById(R.id.btEmoji).performClick();
        ShadowLooper.idleMainLooper();
        TestUtil.layout(activity);
        assertTrue(TestUtil.top(activity) instanceof EmojiParentFragment);
        return TestUtil.top(activity).getView();
    }

    /** Emoji button, the picker's first sticker; waits until it is on the photo. */
    private static View placeSticker(MainActivity activity, PhotoEditFragment edit) {
        ViewPager pager = (ViewPager) openPicker(activity, edit).findViewById(R.id.viewPager);
        // getItem is asked for the current page's fragment, whose view already holds the emoji
        // grid.
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        GridView grid = (GridView) page.getView().findViewById(R.id.gvEmojis);
        // Clicking the first emoji should close the picker and return to the editor, which the
        // assertion below checks.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(TestUtil.top(activity) instanceof PhotoEditFragment);
        final ViewGroup photoEditor = (ViewGroup) edit.getView().findViewById(R.id.photoEditor);
        // The sticker is added to photoEditor only after loading, so the test waits for its single
        // child.
        TestUtil.waitFor("the sticker", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return photoEditor.getChildCount() == 1;
            }
        }, 30000);
        // A layout pass gives the sticker its width and height, which callers use to find its
        // centre.
        TestUtil.layout(activity);
        return photoEditor.getChildAt(0);
    }

    @Test
    public void stickersArePlacedMovedScaledTurnedAndRemoved() throws Exception {
        final MainActivity activity = start();
        PhotoEditFragment edit = openEditorFromCamera(activity);
        View picker = openPicker(activity, edit);
        ViewPager pager = (ViewPager) picker.findViewById(R.id.viewPager);
        // The adapter count shows which sticker packages are offered in the picker.
        assertEquals(2, pager.getAdapter().getCount()); // Shapes and Gems; Blinks is a GIF package
        pager.setCurrentItem(1, false);
        final RecyclerView strip = (RecyclerView) picker.findViewById(R.id.rvPackages);
        // Switching to page 1 must mark the second package icon active; the expected colours at
        // the icons' centres are read while the strip is laid out inside each poll.
        TestUtil.waitFor("the active icon of Gems", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                TestUtil.layout(activity);
                ImageView first = (ImageView) strip.getChildAt(0).findViewById(R.id.ivIcon);
                ImageView second = (ImageView) strip.getChildAt(1).findViewById(R.id.ivIcon);
                return first.getDrawable() != null && second.getDrawable() != null
                        && centreColor(first) == Color.parseColor("#9e9e9e") && centreColor(second) == Color.parseColor("#d81b60");
            }
        }, 30000);
        // Clicking the first icon must move the pager back to page 0; popBackStack then closes the
        // picker before a sticker is placed.
        strip.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        activity.getSupportFragmentManager().popBackStack();

        View sticker = placeSticker(activity, edit);
        View photoEditor = (View) sticker.getParent();
        float tx = sticker.getTranslationX(), ty = sticker.getTranslationY();
        // A new sticker must be centred: its translation is half the space left around it, within
        // one pixel.
        assertEquals((photoEditor.getWidth() - sticker.getWidth()) / 2, tx, 1);
        assertEquals((photoEditor.getHeight() - sticker.getHeight()) / 2, ty, 1);
        // The sticker's centre in photoEditor coordinates, where the gestures below touch.
        float x = tx + sticker.getWidth() / 2f, y = ty + sticker.getHeight() / 2f;
        // drag: the first move passes the touch slop, the second moves the sticker
        gesture(photoEditor, at(DOWN, x, y), at(MOVE, x + 30, y), at(MOVE, x + 80, y + 40), at(UP, x + 80, y + 40));
        // The first move of 30 only passes the touch slop, so the sticker follows from there to
        // +80, +40: a net shift of 50 across and 40 down.
        assertEquals(tx + 50, sticker.getTranslationX(), 0.5);
        assertEquals(ty + 40, sticker.getTranslationY(), 0.5);
        x += 50;
        y += 40;
        // pinch out to twice the size, then past the upper limit
        gesture(photoEditor, at(DOWN, x, y), at(DOWN2, x, y, x + 200, y), at(MOVE, x, y, x + 300, y), at(MOVE, x, y, x + 600, y));
        // Scaling follows from the second move's spread: 300 to 600 pixels doubles the size.
        assertEquals(2, sticker.getScaleX(), 0.01);
        // This gesture continues the same pinch with a new downTime; a spread of 6000 would far
        // exceed any sane scale, so the expected 4 is the cap.
        gesture(photoEditor, at(MOVE, x, y, x + 6000, y), at(UP2, x, y, x + 6000, y), at(UP, x, y));
        assertEquals(4, sticker.getScaleY(), 0.01);
        // pinch in below the lower limit
        gesture(photoEditor, at(DOWN, x, y), at(DOWN2, x, y, x + 7000, y), at(MOVE, x, y, x + 8000, y),
                at(MOVE, x, y, x + 250, y), at(UP2, x, y, x + 250, y), at(UP, x, y));
        assertEquals(0.25, sticker.getScaleX(), 0.01);
        // a quarter turn counter-clockwise
        gesture(photoEditor, at(DOWN, x, y), at(DOWN2, x, y, x + 200, y), at(MOVE, x, y, x + 141, y - 141),
                at(MOVE, x, y, x, y - 200), at(UP2, x, y, x, y - 200), at(UP, x, y));
        assertEquals(-90, sticker.getRotation(), 1);
        // double tap asks, Remove removes
        gesture(photoEditor, at(DOWN, x, y), at(UP, x, y), at(DOWN, x, y), at(UP, x, y));
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ((ViewGroup) photoEditor).getChildCount());
    }

    /** MainActivity drops the fragments' saved state when it is recreated: the editor's own round trip is played. */
    @Test
    public void stickersSurviveRecreation() throws Exception {
        MainActivity activity = start();
        PhotoEditFragment edit = openEditorFromCamera(activity);
        View sticker = placeSticker(activity, edit);
        View photoEditor = (View) sticker.getParent();
        float x = sticker.getTranslationX() + sticker.getWidth() / 2f, y = sticker.getTranslationY() + sticker.getHeight() / 2f;
        // The same drag as in the previous test: a net shift of 50 across and 40 down after the
        // slop.
        gesture(photoEditor, at(DOWN, x, y), at(MOVE, x + 30, y), at(MOVE, x + 80, y + 40), at(UP, x + 80, y + 40));
        x += 50;
        y += 40;
        // The spread goes 200, 300 (slop), 450, giving scale 1.5; the last move keeps about the
        // same spread (318 times the square root of 2 is about 450) but turns the pair by 45
        // degrees.
        gesture(photoEditor, at(DOWN, x, y), at(DOWN2, x, y, x + 200, y), at(MOVE, x, y, x + 300, y),
                at(MOVE, x, y, x + 450, y), at(MOVE, x, y, x + 318, y - 318), at(UP2, x, y, x + 318, y - 318), at(UP, x, y));
        float tx = sticker.getTranslationX(), ty = sticker.getTranslationY(), scale = sticker.getScaleX(), turn = sticker.getRotation();
        assertEquals(1.5, scale, 0.01);
        assertEquals(-45, turn, 1);

        FragmentManager fm = activity.getSupportFragmentManager();
        // A fresh editor for the same photo receives the old one's saved state, which copies what
        // Android would restore.
        PhotoEditFragment again = PhotoEditFragment.getInstance(edit.getArguments().getString("photo_path"));
        again.setInitialSavedState(fm.saveFragmentInstanceState(edit));
        // commitNow runs at once, so the new fragment's view exists on the next line; the old
        // editor is removed in the same transaction.
        fm.beginTransaction().remove(edit).add(R.id.fragmentHolder, again, MainActivity.TAG_PHOTOEDITFRAGMENT).commitNow();
        final ViewGroup restored = (ViewGroup) again.getView().findViewById(R.id.photoEditor);
        TestUtil.waitFor("the restored sticker", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return restored.getChildCount() == 1;
            }
        }, 30000);
        sticker = restored.getChildAt(0);
        // Scale, rotation and translation must all come back from the saved state within 0.01.
        assertEquals(scale, sticker.getScaleX(), 0.01);
        assertEquals(turn, sticker.getRotation(), 0.01);
        assertEquals(tx, sticker.getTranslationX(), 0.01);
        assertEquals(ty, sticker.getTranslationY(), 0.01);
    }

    private static AlertDialog latestDialog(String message) {
        // Idles first, because the dialog is shown from a posted task after the button click.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.message is the standard message view of the dialog, so the text compared is
        // what the user reads.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Button handlers may post their work, so the looper is idled before results are checked.
        ShadowLooper.idleMainLooper();
    }

    private static int mediaCount(MainActivity activity) {
        // Counts every image row in MediaStore; tests compare it before and after saving.
        Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void saveAndShareStoresThePictureAndOffersGalleryAndShare() throws Exception {
        MainActivity activity = start();
        PhotoEditFragment edit = openEditorFromCamera(activity);
        edit.getView().findViewById(R.id.btSaveShare).performClick();
        // Saving without a sticker must only warn and store nothing.
        click(latestDialog("Add at least one sticker before saving."), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, mediaCount(activity));

        int width = ((View) placeSticker(activity, edit).getParent()).getWidth();
        edit.getView().findViewById(R.id.btSaveShare).performClick();
        // The negative button is share; it must start ACTION_SEND with a JPEG stream and have
        // stored one picture.
        click(latestDialog("Your photo was saved. View it in the gallery or share it?"), DialogInterface.BUTTON_NEGATIVE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(1, mediaCount(activity));
        Bitmap saved = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(
                (Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)));
        // The saved picture's width matches the editor area, not the 640-pixel photo.
        assertEquals(width, saved.getWidth());
        // the red square sticker in the middle of the white photo
        assertNear(Color.parseColor("#e53935"), saved.getPixel(width / 2, saved.getHeight() / 2));
        assertNear(Color.WHITE, saved.getPixel(width / 2, saved.getHeight() / 2 + 100));
        // After sharing, the app returns to the package list.
        assertTrue(TestUtil.top(activity) instanceof PackageListFragment);

        edit = openEditorFromCamera(activity);
        placeSticker(activity, edit);
        edit.getView().findViewById(R.id.btSaveShare).performClick();
        // The positive button this time: it must open the stored picture with ACTION_VIEW on a
        // MediaStore Uri.
        click(latestDialog("Your photo was saved. View it in the gallery or share it?"), DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(2, mediaCount(activity));
        assertTrue(view.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    private static ChatFragment chat(MainActivity activity) {
        // The chat lives as a child fragment of the top fragment, so it is looked up in that
        // fragment's child manager, not the activity's.
        return (ChatFragment) TestUtil.top(activity).getChildFragmentManager().findFragmentByTag("ChatFragment");
    }

    /** Once the question is shown: the input row with the text (a button) or, for null, the text field. */
    private static View input(final MainActivity activity, final String question, final String text) {
        // A one-element array lets the anonymous condition hand the found row back to this method.
        final View[] found = new View[1];
        TestUtil.waitFor(question + " " + text, new TestUtil.Condition() {
            @Override
            public boolean holds() {
                TestUtil.layout(activity);
                ChatFragment chat = chat(activity);
                // The question must be in the feed before the input rows are searched, so the rows
                // found belong to that question.
                if (chat == null || chat.rvDynamicLayout == null || TestUtil.findText(chat.rvFeed, question) == null)
                    return false;
                for (int i = 0; i < chat.rvDynamicLayout.getChildCount(); i++) {
                    View row = chat.rvDynamicLayout.getChildAt(i);
                    // The loop goes through all rows without stopping, so with several matches the
                    // last row wins.
                    if (text == null ? row.findViewById(R.id.edMesage) != null : TestUtil.findText(row, text) != null)
                        found[0] = row;
                }
                return found[0] != null;
            }
        }, 30000);
        return found[0];
    }

    private static void answer(MainActivity activity, String question, String text) {
        // Always waits for the free-text row, whatever the answer is.
        View row = input(activity, question, null);
        ((EditText) row.findViewById(R.id.edMesage)).setText(text);
        row.findViewById(R.id.btSend).performClick();
        // 1600 ms of main-looper time lets the app's delayed chat steps run before the next
        // question is awaited.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
    }

    private static final String Q37 = "Send me a picture of yourself, Anna.";

    /** Chat tab, anonymous login, name and age answered: the picture question is shown. */
    private static OnboardingQuestion chatToPictureQuestion(MainActivity activity) {
        // The data controller is a singleton that keeps answers between tests, so they are cleared
        // before a new onboarding run.
        DataController.getInstance(activity).clearOnboardingAnswers(); // answers of an earlier test stay in memory
        activity.findViewById(R.id.tabChat).performClick();
        answer(activity, "Hi, I am your talent! What is your name?", "Anna");
        answer(activity, "Nice to meet you, Anna! How old are you?", "30");
        // Returns the picture question by its server key "37", which the upload tests poll.
        return DataController.getInstance(activity).getQuestionByServerKey("37");
    }

    private static void waitForUpload(final OnboardingQuestion q) {
        TestUtil.waitFor("the upload", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                // An answer starting with "http" means the upload finished and stored a URL;
                // before that it is null or something else.
                return q.getAnswer() != null && q.getAnswer().startsWith("http");
            }
        }, 30000);
    }

    private static Bitmap download(String url) throws Exception {
        // Downloads the stored picture so its pixel size can be checked.
        return BitmapFactory.decodeStream(new URL(url).openStream());
    }

    @Test
    public void pictureAnswerIsScaledUploadedAndShownAsAvatar() throws Exception {
        final MainActivity activity = start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        addPicture(activity, "me.jpg", 800, 600);
        OnboardingQuestion q37 = chatToPictureQuestion(activity);
        input(activity, Q37, "Gallery").findViewById(R.id.button).performClick();
        // gallery is called twice; each call idles and lays out again before returning the grid.
        gallery(activity).performItemClick(gallery(activity).getChildAt(0), 0, 0);
        waitForUpload(q37);
        Bitmap uploaded = download(q37.getAnswer());
        // The 800 by 600 picture is expected at 400 by 300, keeping its aspect ratio.
        assertEquals(400, uploaded.getWidth());
        assertEquals(300, uploaded.getHeight());
        final ImageView avatar = (ImageView) activity.findViewById(R.id.ivToolbarUser);
        final RecyclerView feed = chat(activity).rvFeed;
        TestUtil.waitFor("the avatars", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                TestUtil.layout(activity);
                // The name answer's row is found by its text; going up two parents reaches the row
                // that holds its avatar view.
                View name = TestUtil.findText(feed, "Anna"); // the name answer's row
                return avatar.getDrawable() != null && name != null
                        && ((ImageView) ((View) name.getParent().getParent()).findViewById(R.id.ivUserAvatar)).getDrawable() != null;
            }
        }, 30000);
        // The toolbar avatar must show the blue picture that was chosen.
        assertNear(Color.BLUE, centreColor(avatar));
    }

    /** Refuses connections to the Parse server's files endpoint only. */
    private static final ProxySelector FILES_UNREACHABLE = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            return Collections.singletonList(uri.getPath().contains("/files/")
                    ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
    };

    private static void setParseRetryDelay(long millis) throws Exception {
        // The method is private in the Parse SDK, so it is called by reflection; the tests set 20
        // ms for fast failures and put 1000 back afterwards.
        Method set = Class.forName("com.parse.ParseRequest").getDeclaredMethod("setDefaultInitialRetryDelay", long.class);
        set.setAccessible(true);
        set.invoke(null, millis);
    }

    private static View retryRow(RecyclerView feed) {
        for (int i = 0; i < feed.getChildCount(); i++) {
            View retry = feed.getChildAt(i).findViewById(R.id.holderRetry);
            if (retry != null && retry.getVisibility() == View.VISIBLE)
                return feed.getChildAt(i);
        }
        return null;
    }

    @Test
    public void failedPictureUploadShowsRetryAndRetryUploadsAgain() throws Exception {
        MainActivity activity = start();
        final OnboardingQuestion q37 = chatToPictureQuestion(activity);
        ProxySelector proxies = ProxySelector.getDefault();
        // The default selector is saved first and restored in finally, so a failure here cannot
        // leave later tests without file uploads.
        ProxySelector.setDefault(FILES_UNREACHABLE);
        setParseRetryDelay(20); // the SDK retries a failed connection four times
        try {
            input(activity, Q37, "Camera").findViewById(R.id.button).performClick();
            answerPermission(activity, true);
            takePhoto(activity, 640, 480);
            // Waits until the question is marked as failed, after the SDK's retries.
            TestUtil.waitFor("the failed upload", new TestUtil.Condition() {
                @Override
                public boolean holds() {
                    return q37.isUploadError();
                }
            }, 30000);
        } finally {
            ProxySelector.setDefault(proxies);
            setParseRetryDelay(1000);
        }
        // After the failure the picture buttons must come back, so the user can still answer.
        input(activity, Q37, "Camera"); // the buttons are back
        RecyclerView feed = chat(activity).rvFeed;
        View retry = retryRow(feed);
        // The visible retry row must be the last row of the feed.
        assertEquals(feed.getChildAt(feed.getChildCount() - 1), retry);

        // Retry runs with the normal proxy, so this time the upload should succeed and scale the
        // 640-pixel photo to 400.
        retry.performClick();
        waitForUpload(q37);
        assertFalse(q37.isUploadError());
        assertEquals(400, download(q37.getAnswer()).getWidth());
    }

    @Test
    public void unreadablePictureAnswerKeepsTheButtons() throws Exception {
        MainActivity activity = start();
        OnboardingQuestion q37 = chatToPictureQuestion(activity);
        input(activity, Q37, "Camera").findViewById(R.id.button).performClick();
        answerPermission(activity, true);
        // RESULT_OK without writing to the output Uri leaves an empty picture that cannot be read.
        shadowOf(activity).receiveResult(cameraRequest(activity).intent, Activity.RESULT_OK, null); // nothing written
        ShadowLooper.idleMainLooper();
        TestUtil.layout(activity);
        // The question stays unanswered, the buttons stay, and no retry row is shown.
        assertFalse(q37.isAnswered());
        input(activity, Q37, "Gallery"); // to pick again
        assertNull(retryRow(chat(activity).rvFeed));
    }

    /** The picture tag (37) as the chat backend holds it for the app's user. */
    private static String avatarTagOnServer() {
        try {
            // The token of the account the app uses selects whose tags the local server returns.
            String token = KES.shared().getAccountManager().getUser().token;
            // The "\\A" delimiter makes next() return the whole response body at once.
            Scanner in = new Scanner(new URL("http://127.0.0.1:8087/tags?token=" + token).openStream(), "UTF-8").useDelimiter("\\A");
            JSONArray tags = new JSONObject(in.next()).getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++)
                if (tags.getJSONObject(i).getInt("classification_id") == 37)
                    return tags.getJSONObject(i).getString("tag_value");
            // An empty string means no tag 37 yet; callers test it with startsWith("http").
            return "";
        } catch (Exception e) {
            // Wrapped as an AssertionError so the method can be used inside conditions, which
            // cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static void pickInSettings(MainActivity activity, String path) {
        TestUtil.top(activity).getView().findViewById(R.id.btChangePicture).performClick();
        // The positive button of the change-picture dialog chooses the gallery.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // Gallery
        GridView grid = gallery(activity);
        // The newest picture must be the grid's first item, which is the one clicked.
        assertEquals(path, grid.getAdapter().getItem(0));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
    }

    @Test
    public void settingsChangePictureUploadsItAndSendsTheAvatarTag() throws Exception {
        MainActivity activity = start();
        // CAMERA is granted up front, so the camera starts without a permission request and
        // takePhoto can follow the click at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        chatToPictureQuestion(activity);
        input(activity, Q37, "Camera").findViewById(R.id.button).performClick();
        takePhoto(activity, 640, 480);
        // The onboarding picture must reach the server as tag 37 before the settings change is
        // tried.
        TestUtil.waitFor("the onboarding tags", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return avatarTagOnServer().startsWith("http");
            }
        }, 30000);
        final String before = avatarTagOnServer();
        String path = addPicture(activity, "new.jpg", 300, 200);

        activity.findViewById(R.id.ivToolbarSettings).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestUtil.top(activity) instanceof SettingsFragment);
        // A failed upload leaves the picture free to change again.
        ProxySelector proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(FILES_UNREACHABLE);
        setParseRetryDelay(20);
        try {
            pickInSettings(activity, path);
            // A failed upload must show this toast.
            ChatAccountTest.waitForToast("Failed to upload file");
        } finally {
            ProxySelector.setDefault(proxies);
            setParseRetryDelay(1000);
        }
        // The progress dialog must be closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // "Updating profile"
        // The server's tag stays as it was after a failed upload.
        assertEquals(before, avatarTagOnServer());
        pickInSettings(activity, path);
        TestUtil.waitFor("the new avatar tag", new TestUtil.Condition() {
            @Override
            public boolean holds() {
                return !before.equals(avatarTagOnServer());
            }
        }, 30000);
        // The new 300 by 200 picture is expected at its original width of 300, not scaled up, and
        // the settings screen must stay open.
        assertEquals(300, download(avatarTagOnServer()).getWidth());
        assertTrue(TestUtil.top(activity) instanceof SettingsFragment);
    }
}
