/*
 * Shows a single emoji from a package, lets the user scale it with a seek bar, share it at that
 * scale and report it. The package and emoji ids come through getInstance's arguments, and
 * onCreate resolves them with the DataController obtained in onAttach. Glide loads the emoji into
 * the ZoomView; when it is ready, glideListener keeps the drawable and derives the scale bounds
 * from viewSize and the image width. The report button follows DataController's report status: the
 * fragment registers as a listener in onCreateView, unregisters in onDestroyView, and refreshes
 * the button in onReport. Sharing writes a file to the external cache, opens a chooser and
 * finishes the host activity.
 */
package com.altadex.bantz.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.altadex.bantz.R;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.Emoji;
import com.altadex.bantz.data.EmojiPackage;
import com.altadex.bantz.util.MixPanelHelper;
import com.altadex.bantz.widget.ZoomView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ResizeFragment extends BaseFragment implements DataController.DataControllerListener {

    private static final String TAG_PACKAGEID = "package_id";
    private static final String TAG_EMOJIID = "emoji_id";

    public static ResizeFragment getInstance(String packageID, String emojiID) {
        ResizeFragment fragment = new ResizeFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TAG_PACKAGEID, packageID);
        bundle.putString(TAG_EMOJIID, emojiID);
        fragment.setArguments(bundle);
        return fragment;
    }

    DataController dataController;
    MixPanelHelper.MixPanelInterface mixPanelInterface;
    String packageID, emojiID;
    Emoji emoji;
    EmojiPackage emojiPackage;
    ProgressBar progressReport;
    SeekBar seekBar;
    ZoomView zvEmoji;
    View btReport, btShare;
    float viewSize;
    /**
     * These defaults apply only until the image loads, when glideListener replaces minScale and
     * maxScale. scale always holds the value last applied from the seek bar.
     */
    float maxScale = 1f, minScale = 0.3f, scale = 1f;
    GlideDrawable drawable;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        dataController = DataController.getInstance(context);
        // The host activity must implement MixPanelInterface, otherwise this cast throws.
        mixPanelInterface = (MixPanelHelper.MixPanelInterface) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mixPanelInterface = null;
        dataController = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // viewSize is in pixels. It is the width the emoji reaches at maxScale.
        viewSize = getResources().getDimension(R.dimen.resize_view);
        packageID = bundle.getString(TAG_PACKAGEID);
        emojiID = bundle.getString(TAG_EMOJIID);
        emoji = dataController.getEmoji(emojiID);
        emojiPackage = dataController.getPackage(packageID).getEmojiPackage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        emoji = null;
        emojiPackage = null;
    }

    @Override
    public String getTitle(Context context) {
        return emojiPackage.getPackageName();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_resize, container, false);
        zvEmoji = (ZoomView) v.findViewById(R.id.ivEmoji);
        seekBar = (SeekBar) v.findViewById(R.id.seekBar);
        // The slider starts at its maximum, so the emoji first shows at maxScale.
        seekBar.setProgress(seekBar.getMax());
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        btReport = v.findViewById(R.id.btReport);
        progressReport = (ProgressBar) v.findViewById(R.id.progressReport);
        btShare = v.findViewById(R.id.btShare);
        btReport.setOnClickListener(onClickListener);
        btShare.setOnClickListener(onClickListener);

        Glide
            .with(getContext())
            .load(emoji.getImage().getUrl())
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .listener(glideListener)
            .into(zvEmoji);

        updateReportButton();
        dataController.addListener(this);
        // The scale is applied right away with the default bounds, so the view is sized before the
        // image arrives.
        onSeekBarChangeListener.onProgressChanged(seekBar, seekBar.getProgress(), false);

        return v;
    }

    /**
     * InProgress hides and disables the button and shows the spinner. Success keeps the button
     * visible but disabled. Every other status shows an enabled button and hides the spinner.
     */
    private void updateReportButton() {
        DataController.DataStatus dataStatus = dataController.getReportStatus(emoji);
        boolean btEnabled = true;
        int btVisible = View.VISIBLE, progressVisible = View.GONE;
        switch (dataStatus) {
            case InProgress:
                btEnabled = false;
                btVisible = View.INVISIBLE;
                progressVisible = View.VISIBLE;
                break;
            case Success:
                btEnabled = false;
                break;
        }
        btReport.setEnabled(btEnabled);
        btReport.setVisibility(btVisible);
        progressReport.setVisibility(progressVisible);
    }

    private void shareEmoji() {
        // Before the image loads, drawable is null and sharing does nothing.
        if (drawable != null) {
            mixPanelInterface
                    .getMixPanel()
                    .createEvent("Sticker share")
                    .add("source", "app")
                    .add("Pack type", !TextUtils.isEmpty(emojiPackage.getProductID())?"paid":"free")
                    .add("name", emoji.getName())
                    .track();
            // A GIF is shared as its raw bytes and ignores the slider. A still image is scaled by
            // the current scale before it is shared.
            if (drawable instanceof GifDrawable) {
                shareGif(getActivity(), ((GifDrawable)drawable).getData());
            } else if (drawable instanceof GlideBitmapDrawable) {
                Bitmap src = Bitmap.createBitmap(((GlideBitmapDrawable) drawable).getBitmap());
                if (src != null) {
                    // Sizes are truncated by the int cast. For example, a 150 px wide image at
                    // scale 1.5 gives 225 px, and at scale 0.47 gives 70 px.
                    int w = (int) (src.getWidth() * scale);
                    int h = (int) (src.getHeight() * scale);
                    Bitmap dst = Bitmap.createScaledBitmap(src, w, h, true);
                    // DENSITY_NONE stops the receiving side from density-scaling the pixels.
                    dst.setDensity(Bitmap.DENSITY_NONE);
                    shareImage(getActivity(), dst);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dataController.removeListener(this);
        zvEmoji = null;
        seekBar = null;
        btReport = null;
        progressReport = null;
        btShare = null;
    }

    private void shareImage(Context context, Bitmap bitmap){
        boolean error = true;
        // The millisecond timestamp gives each share its own file in the external cache directory.
        File f = new File(context.getExternalCacheDir()+ "/share" + Long.toString(System.currentTimeMillis()) + ".png" );
        try {
            FileOutputStream outStream = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();

            Uri imageUri = Uri.fromFile(f);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // The read grant lets the receiving app open the file URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent = Intent.createChooser(shareIntent, "Send your image");
            context.startActivity(shareIntent);
            error = false;
            // The host activity is finished once the chooser has been started.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        } catch(NullPointerException | IOException | ActivityNotFoundException e){}

        // error stays true if anything before the chooser started threw one of the caught
        // exceptions.
        if (error) {
            Toast.makeText(context, "Can't share content", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareGif(Context context, byte[] data){
        boolean error = true;
        File f = new File(context.getExternalCacheDir()+ "/share" + Long.toString(System.currentTimeMillis()) + ".gif" );
        try {
            FileOutputStream outStream = new FileOutputStream(f);
            // The GIF's bytes are written unchanged, under a GIF file name and MIME type. The
            // stream is closed even when the write fails.
            try {
                outStream.write(data);
            } finally {
                outStream.close();
            }

            Uri imageUri = Uri.fromFile(f);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/gif");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent = Intent.createChooser(shareIntent, "Send your image");
            context.startActivity(shareIntent);
            error = false;
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        } catch(NullPointerException | IOException | ActivityNotFoundException e){}

        if (error) {
            Toast.makeText(context, "Can't share content", Toast.LENGTH_SHORT).show();
        }
    }

    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // scale is assigned a float first so the division is not integer division. It maps
            // 0..max linearly onto minScale..maxScale: with max 100, progress 50 and the defaults
            // 0.3 and 1, 0.5 becomes 0.65.
            scale = progress;
            scale /= seekBar.getMax();
            scale = minScale + (maxScale - minScale) * scale;
            zvEmoji.setScaleX(scale);
            zvEmoji.setScaleY(scale);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == btShare) {
                shareEmoji();
            } else if (view == btReport) {
                // The button refreshes right away so it reflects the new status; onReport
                // refreshes it again when the result arrives.
                dataController.reportEmoji(emoji);
                updateReportButton();
            }
        }
    };

    RequestListener<String, GlideDrawable> glideListener = new RequestListener<String, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            // On failure drawable stays null, so sharing stays inactive; returning false lets
            // Glide handle the error.
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            drawable = resource;
            // For example, with viewSize 300 px and an image 150 px wide, maxScale is 2 and
            // minScale is 0.5. At full slider, the shared bitmap is 300 px wide.
            maxScale = viewSize / resource.getIntrinsicWidth();
            minScale = viewSize / 4f / resource.getIntrinsicWidth();
            // seekBar is null once the view is destroyed, so the scale is reapplied only while the
            // view exists.
            if (seekBar != null) {
                onSeekBarChangeListener.onProgressChanged(seekBar, seekBar.getProgress(), false);
            }
            return false;
        }
    };

    /**
     * Of the DataController callbacks in this class, only onReport does anything; the rest are
     * empty.
     */
    @Override
    public void onPackageChanged(boolean network, Exception e) {

    }

    @Override
    public void onBannerChanged(Exception e) {

    }

    @Override
    public void onAutoResponseChanged(Exception e) {

    }

    @Override
    public void onOnboardingQuestionChanged(Exception e) {

    }

    @Override
    public void onInAppItemsChanged(Exception e) {

    }

    @Override
    public void onReport(Emoji emoji, boolean success) {
        // Any report result triggers a refresh. The status is read again for this fragment's
        // emoji, whatever emoji the callback names.
        updateReportButton();
    }

    @Override
    public void onDataChanged(Exception e) {

    }
}
