/*
 * Shows a photo from a file path as the background with a PhotoEditor layer on top where emojis
 * are placed, then saves the combined picture to the media store and offers to view or share it.
 * The path arrives through getInstance's arguments and is read in onCreate. The background is
 * loaded by Glide only after ivBackground is laid out with a new, nonzero size. The progress bar
 * is hidden when that load ends or when the editor reports an emoji result. The emoji picker is
 * pushed as a separate fragment, and the chosen emoji comes back through addEmoji. View fields
 * live from onCreateView to onDestroyView, and dataController lives from onAttach to onDetach.
 */
package com.altadex.bantz.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.answers.ContentViewEvent;
import com.altadex.bantz.R;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.util.Analytics;
import com.altadex.bantz.widget.PhotoEditor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoEditFragment extends Fragment {

    private static final String TAG_PATH = "photo_path";

    /**
     * The path is kept in the arguments bundle rather than a field, so it survives recreation of
     * the fragment; onCreate reads it back under TAG_PATH.
     */
    public static PhotoEditFragment getInstance(String path) {
        PhotoEditFragment result = new PhotoEditFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TAG_PATH, path);
        result.setArguments(bundle);
        return result;
    }

    /**
     * Progress stays visible until the editor reports a result through listener. The emoji is
     * placed in the middle at full size.
     */
    public void addEmoji(String emojiID) {
        setProgressEnabled(true);
        // This needs the fragment both attached and holding a view: dataController is only set
        // between onAttach and onDetach, and photoEditor only between onCreateView and
        // onDestroyView.
        photoEditor.addEmoji(dataController.getEmoji(emojiID), 1f, 0f, null);
    }

    ViewGroup rootView;
    PhotoEditor photoEditor;
    View btClose, btEmoji, btSaveShare;
    ImageView ivBackground;
    ProgressBar progressBar;
    DataController dataController;
    String photoPath;

    /**
     * Registered with the editor in onCreateView. It hides the progress bar on either outcome and
     * shows an error dialog only when the emoji could not be added.
     */
    PhotoEditor.EmojiListener listener = new PhotoEditor.EmojiListener() {
        @Override
        public void onEmojiAddResult(boolean success) {
            setProgressEnabled(false);
            if (!success) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_title_error)
                        .setMessage(R.string.dialog_message_emoji)
                        .setPositiveButton(R.string.dialog_button_close, null)
                        .show();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        dataController = DataController.getInstance(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dataController = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be built through getInstance, so that the arguments exist and hold the
        // path.
        photoPath = getArguments().getString(TAG_PATH);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photoedit, container, false);
        rootView = (ViewGroup) v;
        btClose = v.findViewById(R.id.btClose);
        btClose.setOnClickListener(onClickListener);
        btEmoji = v.findViewById(R.id.btEmoji);
        btEmoji.setOnClickListener(onClickListener);
        btSaveShare = v.findViewById(R.id.btSaveShare);
        btSaveShare.setOnClickListener(onClickListener);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        photoEditor = (PhotoEditor) v.findViewById(R.id.photoEditor);
        // On first creation savedInstanceState is null; otherwise it is the bundle that
        // photoEditor.saveState filled in onSaveInstanceState.
        photoEditor.restoreInstanceState(savedInstanceState);
        photoEditor.setEmojiListener(listener);
        ivBackground = (ImageView) v.findViewById(R.id.ivBackground);
        // The background is not loaded here. Loading waits for layout so that fitCenter can scale
        // the photo to the view's real size.
        ivBackground.addOnLayoutChangeListener(layoutChangeListener);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The background request is cleared, so its listener never sees the views gone. Sticker
        // callbacks from the editor may still arrive, so setProgressEnabled checks progressBar for
        // null.
        Glide.clear(ivBackground);
        rootView = null;
        photoEditor = null;
        btClose = null;
        btEmoji = null;
        btSaveShare = null;
        ivBackground = null;
        progressBar = null;
    }

    /**
     * VISIBLE with an indeterminate animation while busy. INVISIBLE rather than GONE keeps the
     * bar's space in the layout.
     */
    private void setProgressEnabled(boolean enabled) {
        if (progressBar != null) {
            if (enabled) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.setIndeterminate(false);
            }
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks on views that are not visible are dropped. The background error dialog also
            // routes through here by passing btClose directly.
            if (view.getVisibility() == View.VISIBLE) {
                if (view == btClose) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else if (view == btEmoji) {
                    // The picker is added on top in fragmentHolder instead of replacing this
                    // fragment, so the editor keeps its state and Back pops only the picker.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.anim.slide_in_left, 0, 0, R.anim.slide_out_left)
                            .add(R.id.fragmentHolder, new EmojiParentFragment())
                            .addToBackStack("emojifragment")
                            .commit();
                } else if (view == btSaveShare) {
                    saveShare();
                }
            }
        }
    };

    View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int width = right - left;
            int height = bottom - top;
            // A reload happens only when the size actually changed and is positive. For example, a
            // first pass from 0x0 to 1080x1500 loads the photo, while a later pass at the same
            // size does nothing.
            if (width != oldRight - oldLeft || height != oldBottom - oldTop) {
                if (width > 0 && height > 0) {
                    Glide
                            .with(getActivity())
                            .load("file://" + photoPath)
                            .skipMemoryCache(true)
                            .fitCenter()
                            .listener(backgroundCallback)
                            .into(ivBackground);
                }
            }
        }
    };

    RequestListener backgroundCallback = new RequestListener<String, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            // On failure the progress bar is taken out of the layout, and the dialog's button
            // closes this fragment through the same path as btClose. Returning false leaves the
            // target handling to Glide.
            rootView.removeView(progressBar);
            setProgressEnabled(false);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.dialog_message_background)
                    .setPositiveButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            onClickListener.onClick(btClose);
                        }
                    })
                    .show();
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            // Returning false lets Glide put the loaded drawable into ivBackground as usual.
            setProgressEnabled(false);
            return false;
        }
    };

    /**
     * With no emoji placed, only an information dialog is shown. Otherwise the background and the
     * editor layer are drawn into one bitmap, that bitmap is inserted into the media store, and a
     * dialog reacts to the result.
     */
    private void saveShare() {
        if (photoEditor.getEmojiCount() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_title_information)
                    .setMessage(R.string.dialog_message_noemoji)
                    .setPositiveButton(R.string.dialog_button_close, null)
                    .show();
        } else {
            // The bitmap takes the editor's size. The background is drawn into it first, so the
            // editor's content ends up on top.
            Bitmap bitmap = Bitmap.createBitmap(photoEditor.getWidth(), photoEditor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c =new Canvas(bitmap);
            ivBackground.draw(c);
            photoEditor.setSaving(true);
            // Layer types exist only from API 11. The editor is switched to a software layer for
            // the draw into the bitmap's canvas and is set to a hardware layer afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                photoEditor.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            photoEditor.draw(c);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                photoEditor.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            photoEditor.setSaving(false);

            // The stamp forms part of the stored title, with a "test_" prefix, and also serves as
            // the image description.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            String imagePath = null;
            try {
                // insertImage returns the new image's URI as a string, or null when it fails. A
                // thrown exception is swallowed and also leaves imagePath null, so both failures
                // lead to the error branch.
                imagePath = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "test_" + timeStamp + ".jpg", timeStamp);
            } catch (Exception e){
            }

            if (!TextUtils.isEmpty(imagePath)) {
                // Final copies are needed so the dialog's click listeners can capture them.
                final String fImagePath = imagePath;
                final Activity fActivity = getActivity();
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_title_saved)
                        .setMessage(R.string.dialog_message_aftersave)
                        .setNeutralButton(R.string.dialog_button_close, null)
                        .setPositiveButton(R.string.dialog_button_gallery, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Two pops remove this fragment and the entry beneath it on the
                                // back stack. The pops are carried out asynchronously, so
                                // startActivity still runs on the captured activity.
                                getActivity().getSupportFragmentManager().popBackStack();
                                getActivity().getSupportFragmentManager().popBackStack();
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(fImagePath), "image/*");
                                try {
                                    fActivity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getActivity(), R.string.toast_message_gallery_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.dialog_button_share, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Analytics.logContentView(new ContentViewEvent().putContentName("Share photo"));
                                getActivity().getSupportFragmentManager().popBackStack();
                                getActivity().getSupportFragmentManager().popBackStack();
                                Intent intent = new Intent();
                                intent.setType("image/jpeg");
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fImagePath));
                                try {
                                    fActivity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getActivity(), R.string.toast_message_share_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .show();
            } else {
                // On failure, the same two entries are popped before the error dialog is shown.
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_title_error)
                        .setMessage(R.string.dialog_message_error_save)
                        .setPositiveButton(R.string.dialog_button_close, null)
                        .show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The editor writes its state here, and restoreInstanceState reads it back in
        // onCreateView.
        photoEditor.saveState(outState);
    }
}
