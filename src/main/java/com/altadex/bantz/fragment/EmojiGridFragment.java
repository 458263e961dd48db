/*
 * Shows the emojis of one package in a grid, loaded through DataController and drawn with Glide,
 * and passes a tapped emoji to the host activity. The task argument chooses what a tap does:
 * Resize snapshots and blurs a source view as a backdrop before calling onEmojiResize, while Pick
 * records an analytics event and calls onEmojiPicked. When the package has an in-app item that is
 * not available, a buy layer covers the grid, grid taps are switched off and the buy button asks
 * the host to start a purchase. onAttach stores the host's callbacks, onCreate loads the package
 * and its emoji list, onCreateView binds the views, and a DataController listener keeps the list
 * current while the view exists.
 */
package com.altadex.bantz.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.altadex.bantz.PlayStoreInterface;
import com.altadex.bantz.R;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.Emoji;
import com.altadex.bantz.data.EmojiPackageWrapper;
import com.altadex.bantz.util.Graphic;
import com.altadex.bantz.util.MixPanelHelper;

import java.util.ArrayList;
import java.util.List;

public class EmojiGridFragment extends BaseFragment {

    /**
     * Chosen per instance through getInstance; onCreate rebuilds it from its ordinal, so
     * reordering the constants changes how saved arguments are read.
     */
    public enum EmojiTask {Resize, Pick};
    private static final String TAG_TASK = "task";
    private static final String TAG_PACKAGEID = "packageid";

    int selectedPackage = 0;

    /**
     * Packs the package ID and the task's ordinal into the arguments bundle, which onCreate reads
     * back; arguments are kept when the system recreates the fragment.
     */
    public static EmojiGridFragment getInstance(String packageID, EmojiTask aTask){
        EmojiGridFragment fragment = new EmojiGridFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TAG_TASK, aTask.ordinal());
        bundle.putString(TAG_PACKAGEID, packageID);
        fragment.setArguments(bundle);
        return fragment;
    }

    EmojiAdapter emojiAdapter;
    EmojiTask task;
    String packageID;
    EmojiPackageWrapper mPackage;
    DataController dataController;
    ArrayList<Emoji> emojiList;
    DataController.InAppItem inAppItem;

    // Initialization /////////////////////////////////////////////////////////
    @Override
    public void onAttach(Context aContext) {
        super.onAttach(aContext);
        dataController = DataController.getInstance(aContext);
        // These casts throw ClassCastException unless the host activity implements
        // EmojiGridFragmentInterface, PlayStoreInterface and MixPanelInterface.
        emojiGridFragmentInterface = (EmojiGridFragmentInterface) aContext;
        playStoreInterface = (PlayStoreInterface) aContext;
        mixPanelInterface = (MixPanelHelper.MixPanelInterface) aContext;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops every reference to the host activity taken in onAttach.
        dataController = null;
        emojiGridFragmentInterface = null;
        playStoreInterface = null;
        mixPanelInterface = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Restores the task from the ordinal written by getInstance.
        task = EmojiTask.values()[bundle.getInt(TAG_TASK)];
        packageID = bundle.getString(TAG_PACKAGEID);
        selectedPackage = -1;
        emojiList = new ArrayList<>();
        // dataController is set by onAttach, which runs before onCreate; getEmojiList fills
        // emojiList in place, the same list the adapter is built on later.
        mPackage = dataController.getPackage(packageID);
        dataController.getEmojiList(mPackage.getEmojiPackage(), emojiList);
        // This in-app item decides, in updatePurchaseLayer, whether the buy layer covers the grid.
        inAppItem = dataController.getInAppItem(mPackage.getEmojiPackage().getProductID());

        // Records a package-open event, flagged with whether the grid was opened for resizing.
        mixPanelInterface.getMixPanel().createPackageEvent("Package open",
                task == EmojiTask.Resize, mPackage.getEmojiPackage(), inAppItem)
                .track();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        emojiList = null;
    }

    /**
     * With no in-app item, or one reporting itself available, the buy layer is hidden and taps
     * reach gridClick. Otherwise the layer is shown, grid taps are removed, the buy button starts
     * a purchase, and the price label shows either the unavailable text (price below zero) or the
     * price and currency formatted into the paid string. Needs the views from onCreateView and
     * runs again after each package change.
     */
    private void updatePurchaseLayer(){
        boolean enabled = true;

        // Cleared first so that, once the item is available, the buy button no longer starts a
        // purchase.
        btPurchase.setOnClickListener(null);

        if (inAppItem == null || inAppItem.isAvailable())
            enabled = true;
        else {
            enabled = false;
            btPurchase.setOnClickListener(purchaseClick);

            if (inAppItem.price < 0)
                tvPackagePrice.setText(R.string.package_unavailable);
            else
                tvPackagePrice.setText( String.format(getString(R.string.package_paid),
                    inAppItem.price, inAppItem.currency));
        }

        if (enabled) {
            layerBuy.setVisibility(View.INVISIBLE);
            gvEmojis.setOnItemClickListener(gridClick);
        } else {
            layerBuy.setVisibility(View.VISIBLE);
            layerBuy.setEnabled(false);
            gvEmojis.setOnItemClickListener(null);
        }
    }


    // Lifecycle methods ////////////////////////////////////////////////////////////////////////////
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // dataController is only null if onAttach has not run or onDetach has cleared it; this
        // stops here instead of failing later in the method.
        if (dataController == null)
            throw new NullPointerException("instant run problem");
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_emojigrid, container, false);
        // In Resize mode the content starts below the toolbar height; in Pick mode the background
        // is cleared so whatever lies behind shows through.
        if (task == EmojiTask.Resize) {
            v.setPadding(0, (int) getResources().getDimension(R.dimen.toolbar_height), 0, 0);
        }
        if (task == EmojiTask.Pick) {
            v.setBackgroundColor(Color.TRANSPARENT);
        }
        blurSrc = v.findViewById(R.id.blurSource);
        blurView = v.findViewById(R.id.blurView);
        // The adapter wraps emojiList itself, so the in-place refills done by the package listener
        // appear after notifyDataSetChanged.
        emojiAdapter = new EmojiAdapter(getActivity(), 0, emojiList);
        gvEmojis = (GridView) v.findViewById(R.id.gvEmojis);
        gvEmojis.setAdapter(emojiAdapter);
        gvEmojis.setOnItemClickListener(gridClick);
        layerBuy = v.findViewById(R.id.layerBuy);
        tvPackagePrice = (TextView) v.findViewById(R.id.tvPackagePrice);
        btPurchase = v.findViewById(R.id.btPurchase);
        // Runs last because it uses btPurchase, layerBuy, tvPackagePrice and gvEmojis, and may
        // replace the grid click listener set just above.
        updatePurchaseLayer();
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listening starts once the view exists and stops in onDestroyView, so the listener only
        // runs while the adapter and views are set.
        dataController.addListener(dataControllerListener);
    }

    /**
     * Fades the backdrop out over 300 ms, then removes its background and recycles the bitmap. The
     * end action checks blurView again because onDestroyView may have nulled it during the fade;
     * blurred is nulled after recycling so it is not recycled twice.
     */
    public void clearBlur(){
        if (blurView != null) {
            blurView.animate().setDuration(300).alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (blurView != null) {
                        blurView.setBackground(null);
                        if (blurred != null) {
                            blurred.recycle();
                            blurred = null;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        inflater = null;
        // Matches addListener in onViewCreated; the fields cleared below are only valid between
        // onCreateView and here.
        dataController.removeListener(dataControllerListener);
        emojiAdapter = null;
        blurSrc = null;
        blurView = null;
        gvEmojis = null;
        layerBuy = null;
        btPurchase = null;
        tvPackagePrice = null;
    }

    @Override
    public String getTitle(Context aContext) {
        // With a package ID the title is that package's name, looked up fresh from dataController;
        // otherwise a fixed pick prompt.
        return packageID != null ? dataController.getPackage(packageID).getEmojiPackage().getPackageName() :
            "Pick an emoji";
    }

    // Inner classes ////////////////////////////////////////////////////////////////////////////////
    DataController.DataControllerListener dataControllerListener =
            new DataController.DataControllerListener() {
        // On success the package is looked up again and emojiList is emptied and refilled in
        // place, so the adapter sees the new items, then the buy layer is reapplied; a non-null
        // exception leaves both as they were.
        @Override public void onPackageChanged(boolean network, Exception exception) {
            if (exception == null) {
                emojiList.clear();
                mPackage = dataController.getPackage(packageID);
                dataController.getEmojiList(mPackage.getEmojiPackage(), emojiList);
                emojiAdapter.notifyDataSetChanged();
                updatePurchaseLayer();
            }
        }

        @Override public void onBannerChanged(Exception exception) {
        }

        @Override public void onAutoResponseChanged(Exception exception) {
        }

        @Override
        public void onOnboardingQuestionChanged(Exception exception) {
        }

        @Override public void onInAppItemsChanged(Exception exception) {}

        @Override
        public void onReport(Emoji emoji, boolean success) {
        }

        @Override
        public void onDataChanged(Exception exception) {
        }
    };

    /**
     * Set on the buy button only while the buy layer is shown; asks the host to purchase this
     * fragment's package.
     */
    View.OnClickListener purchaseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playStoreInterface.purchasePackage(false, mPackage.getEmojiPackage());
        }
    };

    /**
     * Backdrop bitmap set as blurView's background by a Resize tap and recycled by clearBlur.
     */
    Bitmap blurred;

    AdapterView.OnItemClickListener gridClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps only arrive while the buy layer is hidden, since updatePurchaseLayer removes
            // this listener otherwise.
            Emoji e = emojiAdapter.getItem(position);
            if (task == EmojiTask.Resize) {
                final int size = 150;
                // Keeps the source's aspect ratio at a width of 150: a 1080 by 1920 view gives
                // 1920 * 150 / 1080 = 266 after integer division. The source must already be laid
                // out with a nonzero width.
                int newHeight = blurSrc.getHeight() * size / blurSrc.getWidth();
                // Snapshot the source view, shrink it and blur it as the backdrop
                blurred = Bitmap.createBitmap(blurSrc.getWidth(), blurSrc.getHeight(),
                        Bitmap.Config.ARGB_8888);
                // White fill first so transparent parts of the source view come out white in the
                // snapshot.
                blurred.eraseColor(Color.WHITE);
                Canvas c = new Canvas(blurred);
                blurSrc.draw(c);
                // The blur step then works on a 150-pixel-wide copy instead of the full-size
                // snapshot; Graphic.fastblur's result becomes the backdrop.
                blurred = Bitmap.createScaledBitmap(blurred, size, newHeight, false);
                blurred = Graphic.fastblur(blurred, 31);
                blurView.setBackground(new BitmapDrawable(getResources(), blurred));
                // Stops any running fade, such as one from clearBlur, before fading the backdrop
                // in over 300 ms.
                blurView.animate().cancel();
                blurView.animate().alpha(1).setDuration(300).start();
                emojiGridFragmentInterface.onEmojiResize(mPackage.getEmojiPackage().getObjectId(), e.getObjectId());
            } else {
                // A package with an empty product ID is reported as free, any other as paid.
                mixPanelInterface.getMixPanel().createEvent("Event Photo Sticker paste")
                        .add("Pack type", TextUtils.isEmpty(mPackage.getEmojiPackage().getProductID()) ? "free" : "paid")
                        .add("Pack name", mPackage.getEmojiPackage().getPackageName())
                        .add("Sticker name", e.getName())
                        .track();
                emojiGridFragmentInterface.onEmojiPicked(mPackage.getEmojiPackage().getObjectId(), e.getObjectId());
            }
        }
    };

    EmojiGridFragmentInterface emojiGridFragmentInterface;
    LayoutInflater inflater;
    View blurSrc, layerBuy, btPurchase, blurView;
    TextView tvPackagePrice;
    GridView gvEmojis;
    MixPanelHelper.MixPanelInterface mixPanelInterface;

    /**
     * Callbacks the host activity must implement; each receives the package's object ID and the
     * tapped emoji's object ID.
     */
    public interface EmojiGridFragmentInterface {
        public void onEmojiResize(String packageId, String emojiId);
        public void onEmojiPicked(String packageId, String emojiId);
    }

    PlayStoreInterface playStoreInterface;

    /**
     * Grid adapter over emojiList; it inflates cells with the fragment's inflater field, which is
     * only set between onCreateView and onDestroyView.
     */
    class EmojiAdapter extends ArrayAdapter<Emoji> {

        public EmojiAdapter(Context context, int resource, List<Emoji> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EmojiViewHolder viewHolder;
            // New cells are inflated and get a holder stored as their tag; recycled cells reuse
            // that holder instead of calling findViewById again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_emojigrid, parent, false);
                viewHolder = new EmojiViewHolder();
                convertView.setTag(viewHolder);

                viewHolder.imgEmoji = (ImageView) convertView.findViewById(R.id.ivEmoji);
            } else
                viewHolder = (EmojiViewHolder) convertView.getTag();
            Emoji e = getItem(position);
            // Resets the cell to the loading image so a recycled cell does not show its previous
            // emoji while Glide loads; DiskCacheStrategy.SOURCE keeps the downloaded source on
            // disk and fitCenter scales it into the cell.
            viewHolder.imgEmoji.setImageResource(R.drawable.image_loading);
            Glide.with(getContext())
                    .load(e.getImage().getUrl())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .fitCenter()
                    .placeholder(R.drawable.image_loading)
                    .into(viewHolder.imgEmoji);
            return convertView;
        }
    }
    class EmojiViewHolder {
        ImageView imgEmoji;
    }
}
