package com.altadex.bantz.imagelib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.altadex.bantz.R;
import com.altadex.bantz.fragment.GalleryFragment;
import com.altadex.bantz.util.PermissionController;
import com.altadex.bantz.util.PermissionController.PermissionCodes;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Gets a picture from the camera or from the device's gallery for whoever asked, named by an id.
 * The picture's file path reaches the listener registered under that id, while the activity is
 * resumed; a result that arrives while it is paused is delivered on resume.
 */
public class GalleryController {

    public interface GalleryControllerInterface {
        GalleryController getGalleryController();
    }

    public interface GalleryControllerListener {
        void onPictureSelected(String filePath);
    }

    private final FragmentActivity activity;
    private final HashMap<String, GalleryControllerListener> listeners = new HashMap<>();
    /**
     * Who asked for the camera or the gallery last, and the camera's output file.
     */
    private String requesterID;
    private File cameraFile;
    private String pendingID, pendingFile;
    private boolean resumed = false;

    public GalleryController(FragmentActivity activity) {
        this.activity = activity;
    }

    public void registerListener(String id, GalleryControllerListener listener) {
        listeners.put(id, listener);
    }

    public void unregisterListener(String id) {
        listeners.remove(id);
    }

    /**
     * Asks for the camera permission when needed, then starts the camera writing to a new file.
     */
    public void takePicture(String id) {
        requesterID = id;
        if (PermissionController.checkPermission(activity, Manifest.permission.CAMERA))
            startCamera();
        else
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                    PermissionCodes.CAMERA_REQUEST_CODE);
    }

    /**
     * Asks for the permission to read pictures when needed, then shows the gallery over the
     * screen.
     */
    public void openGallery(String id) {
        requesterID = id;
        if (PermissionController.checkPermission(activity, readPicturesPermission()))
            showGallery();
        else
            ActivityCompat.requestPermissions(activity, new String[]{readPicturesPermission()},
                    PermissionCodes.GALLERY_REQUEST_CODE);
    }

    private static String readPicturesPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private void startCamera() {
        try {
            cameraFile = createCameraFile();
        } catch (IOException e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", cameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, PermissionCodes.REQUEST_IMAGE_CAPTURE);
    }

    private void showGallery() {
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentHolder, GalleryFragment.getInstance(requesterID))
                .addToBackStack("galleryfragment")
                .commit();
    }

    /**
     * A new empty JPEG file in the app's pictures folder.
     */
    public File createCameraFile() throws IOException {
        File dir = new File(activity.getFilesDir(), "pictures");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Can't create " + dir);
        return File.createTempFile("IMG_", ".jpg", dir);
    }

    public void onPictureSelected(String id, String filename) {
        pendingID = id;
        pendingFile = filename;
        deliver();
    }

    private void deliver() {
        if (resumed && pendingFile != null) {
            String file = pendingFile;
            pendingFile = null;
            GalleryControllerListener listener = listeners.get(pendingID);
            if (listener != null)
                listener.onPictureSelected(file);
        }
    }

    /**
     * Returns true when the result is the camera's. A cancelled picture removes its empty file.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PermissionCodes.REQUEST_IMAGE_CAPTURE || cameraFile == null)
            return false;
        File file = cameraFile;
        cameraFile = null;
        if (resultCode == Activity.RESULT_OK)
            onPictureSelected(requesterID, file.getAbsolutePath());
        else
            file.delete();
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PermissionCodes.CAMERA_REQUEST_CODE && requestCode != PermissionCodes.GALLERY_REQUEST_CODE)
            return;
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, R.string.gallery_permission_denied, Toast.LENGTH_SHORT).show();
        } else if (requestCode == PermissionCodes.CAMERA_REQUEST_CODE) {
            startCamera();
        } else {
            showGallery();
        }
    }

    public void onResume() {
        resumed = true;
        deliver();
    }

    public void onPause() {
        resumed = false;
    }
}
