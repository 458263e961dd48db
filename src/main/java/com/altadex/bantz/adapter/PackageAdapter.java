/*
 * Feeds one RecyclerView with a flat row layout: a banner at position 0, one row per package
 * wrapper, and then, only when vendor apps exist, a separator followed by one row per vendor app.
 * Each click listener reads the model that the last bind stored in the clicked view's tag and
 * forwards it to PackageAdapterListener. BannerHolder stores its pager in the adapter's viewPager
 * field, attaches it to the shared CircularPagerAdapter and swaps in a fixed-duration scroller.
 * nextBanner advances that pager unless disableBannerScroll is set, which happens while the banner
 * is touched or detached from the window.
 */
package com.altadex.bantz.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.altadex.bantz.R;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.EmojiPackage;
import com.altadex.bantz.data.EmojiPackageWrapper;
import com.altadex.bantz.data.ParseApps;
import com.altadex.bantz.data.VendorApps;
import com.altadex.bantz.widget.FixedARViewPager;
import com.parse.ParseFile;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

public class PackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    PackageAdapterListener listener;

    /**
     * Depends on PackageHolder.updateViews, which tags the purchase button with its package in the
     * same branch that makes the button clickable.
     */
    View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EmojiPackage pkg = (EmojiPackage)  view.getTag();
            listener.onPurchase(pkg);
        }
    };

    /**
     * The row view's tag is set to its package on every bind, so this always reports the package
     * currently shown in the row.
     */
    View.OnClickListener openClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EmojiPackage pkg = (EmojiPackage)  view.getTag();
            listener.onOpen(pkg);

        }
    };

    /**
     * Reads the ParseApps tag that VendorAppHolder.updateViews puts on the row view.
     */
    View.OnClickListener openVendorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ParseApps parseApp = (ParseApps)  view.getTag();
            listener.onOpenVendor(parseApp);

        }
    };

    /**
     * Packages occupy adapter positions 1 to list.size(), and vendor apps follow after the
     * separator row.
     */
    List<EmojiPackageWrapper> list;
    List<ParseApps> parseApps;
    Context context;
    DataController dataController;


    CircularPagerAdapter bannerAdapter;
    /**
     * True pauses nextBanner. It is set on touch down or when the banner row is detached, and
     * cleared on touch up, cancel or reattach.
     */
    boolean disableBannerScroll = false;


    public PackageAdapter(Context context, List<EmojiPackageWrapper> list,List<ParseApps> vendors, CircularPagerAdapter bannerAdapter,PackageAdapterListener listener) {
        this.context = context;
        this.bannerAdapter = bannerAdapter;
        dataController = DataController.getInstance(context);
        this.list = list;
        this.parseApps = vendors;
        // Stable ids here are just positions (see getItemId), so they stay valid only while rows
        // keep their order.
        setHasStableIds(true);
        this.listener = listener;
    }


    /**
     * Holds the pager of the most recently created BannerHolder. It stays null until a banner row
     * is inflated, and nextBanner and the touch listener check for that.
     */
    FixedARViewPager viewPager;

    /**
     * Each call animates one page past bannerAdapter's current page. It does nothing while paused
     * or before any banner exists.
     */
    public void nextBanner() {
        if (!disableBannerScroll) {
            if (viewPager != null) {
                viewPager.setCurrentItem(bannerAdapter.getCurrentPage() + 1, true);
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        // Leaving the window pauses auto-advance, so the off-screen pager is not scrolled.
        if (holder instanceof BannerHolder) {
            disableBannerScroll = true;
        }

    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        if (holder instanceof BannerHolder) {
            disableBannerScroll = false;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType is always an ItemType ordinal from getItemViewType, so indexing values() maps
        // it back to the same constant.
        ItemType itemType = ItemType.values()[viewType];
        RecyclerView.ViewHolder holder = null;

        switch (itemType) {
            case Separator:
                holder = new SeparatorHolder(inflater.inflate(R.layout.item_packagelist_separator, parent, false));
                break;
            case Package:
                holder = new PackageHolder(inflater.inflate(R.layout.item_packagelist, parent, false));
                break;
            case VendorApp:
                holder = new VendorAppHolder(inflater.inflate(R.layout.item_vendorlist, parent, false));
                break;
            case Banner:
                holder = new BannerHolder(inflater.inflate(R.layout.item_bannerholder, parent, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemType itemType = ItemType.values()[getItemViewType(position)];

        switch (itemType) {
            // Banner and separator rows carry no per-position data, so they need no binding.
            case Banner:
                break;
            case Separator:
                break;
            case Package: {
                // The banner takes position 0, so position 1 maps to list index 0.
                EmojiPackageWrapper wrapper = list.get(position - 1);
                PackageHolder packageViewHolder = (PackageHolder) viewHolder;
                packageViewHolder.updateViews(wrapper);
                break;
            }
            case VendorApp: {
                // With 3 packages, rows are banner 0, packages 1 to 3, separator 4, then vendors.
                // Position 5 gives 5 - 2 - 3 = 0, the first vendor.
                ParseApps parseApp = parseApps.get(position - 2 - list.size());
                VendorAppHolder vendorApp = (VendorAppHolder) viewHolder;
                vendorApp.updateViews(parseApp);
                break;
            }
        }
    }


    /**
     * Trace with list.size() = 2: position 0 is Banner; positions 1 and 2 become 0 and 1 after the
     * shift, which is Package; position 3 becomes 2, which is Separator; position 4 and beyond is
     * VendorApp.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ItemType.Banner.ordinal();
        }
        position -= 1;
        if (position < list.size()) {
            return ItemType.Package.ordinal();
        }

        if (position == list.size()) {
            return ItemType.Separator.ordinal();
        }

        return ItemType.VendorApp.ordinal();
    }

    @Override
    public int getItemCount() {
        // Counts one banner plus all packages. The separator and vendor rows are added only when
        // vendors exist: 3 packages and 2 vendors give 4 + 3 = 7, while 3 packages and no vendors
        // give 4, so the separator position is never requested.
        int retval = list.size() + 1;
        if (parseApps.size() > 0) {
            retval+=parseApps.size()+1;
        }
        return retval;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one package row. The row click opens the package and the purchase button requests a
     * purchase.
     */
    public class PackageHolder extends RecyclerView.ViewHolder {
        ImageView imgPackage;
        TextView packageName, packageDescription, packagePrice;
        View btPurchase;

        public PackageHolder(View itemView) {
            super(itemView);

            imgPackage = (ImageView) itemView.findViewById(R.id.ivPackage);
            packageName = (TextView)itemView.findViewById(R.id.tvCategory);
            packageDescription = (TextView)itemView.findViewById(R.id.tvContent);
            packagePrice = (TextView)itemView.findViewById(R.id.tvPackagePrice);

            btPurchase = itemView.findViewById(R.id.btPurchase);
            btPurchase.setOnClickListener(payClickListener);
            itemView.setOnClickListener(openClickListener);
        }

        public void updateViews(EmojiPackageWrapper wrapper) {
            EmojiPackage pkg = wrapper.getEmojiPackage();

            // Holders are recycled, so the button is reset to non-clickable before the
            // availability check below decides again.
            btPurchase.setClickable(false);

            packageName.setText(pkg.getPackageName());
            // Shows the emoji count in parentheses, for example 12 emojis gives "(12)".
            // Locale.ENGLISH keeps the digits fixed whatever the device locale.
            packageDescription.setText(String.format(Locale.ENGLISH, "(%s)", pkg.getEmojis().size()));

            DataController.InAppItem pkgItem = dataController.getInAppItem(pkg.getProductID());
            // pkgItem may be null here. The price text comes from DataController for either case,
            // while the purchase branch below runs only for a non-null item.
            packagePrice.setText(DataController.getInAppItemPrice(context.getResources(), pkgItem));

            // The button is tagged and enabled only for a known item whose isAvailable() is false.
            if (pkgItem != null && !pkgItem.isAvailable()) {
                btPurchase.setTag(pkg);
                btPurchase.setClickable(true);
            }

            itemView.setTag(pkg);

            // The image load is left to the wrapper, which receives the target view.
            wrapper.getImage(context,imgPackage);
        }
    }

    /**
     * Binds one vendor app row. Clicking anywhere on the row reports the app through
     * openVendorClickListener.
     */
    public class VendorAppHolder extends RecyclerView.ViewHolder {
        ImageView ivCategory;
        TextView tvCategory,tvContent,buttonText;

        public VendorAppHolder(View itemView) {
            super(itemView);

            ivCategory = (ImageView) itemView.findViewById(R.id.ivPackage);
            tvCategory = (TextView)itemView.findViewById(R.id.tvCategory);
            tvContent = (TextView)itemView.findViewById(R.id.tvContent);
            buttonText = (TextView)itemView.findViewById(R.id.btOpenText);

            itemView.setOnClickListener(openVendorClickListener);
        }

        public void updateViews(ParseApps app) {
            tvCategory.setText(app.getTitle());
            buttonText.setText(app.getButtonTitle());

            this.itemView.setTag(app);
            ParseFile f = app.getImage();
            if(f != null) {
                // Glide loads the file URL into the icon, using its SOURCE disk cache strategy.
                Glide.with(ivCategory.getContext())
                        .load(app.getImage().getUrl())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(ivCategory);

            } else {
                // Clearing the image stops a recycled row from keeping the previous vendor's icon
                // when this app has none.
                ivCategory.setImageBitmap(null);
            }

        }
    }

    public class SeparatorHolder extends RecyclerView.ViewHolder {
        public SeparatorHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * A Scroller whose two startScroll overloads both replace the duration with mDuration, so
     * every animated pager move takes the same time.
     */
    public class FixedSpeedScroller extends Scroller {

        /**
         * Scroller durations are in milliseconds, so each page change animates over 500 ms.
         */
        private int mDuration = 500;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }


        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

    public interface PackageAdapterListener {
        void onPurchase(EmojiPackage pkg);
        void onOpen(EmojiPackage pkg);
        void onOpenVendor(ParseApps parseApp);
    }

    /**
     * The ordinals double as RecyclerView view type ids, read back in onCreateViewHolder and
     * onBindViewHolder.
     */
    enum ItemType {
        Banner,
        Package,
        Separator,
        VendorApp;
    }

    /**
     * Holds the banner pager. Creating it rebinds the adapter's shared viewPager field to this
     * holder's pager.
     */
    public class BannerHolder extends RecyclerView.ViewHolder{

        View.OnTouchListener viewPagerTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch down pauses auto-advance and touch up or cancel resumes it. Returning false
                // leaves the event to the pager itself.
                if(viewPager != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        disableBannerScroll = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        disableBannerScroll = false;
                    }
                }
                return false;
            }
        };

        /**
         * Assigns the adapter-wide viewPager first, because the reflection step and the listener
         * setup below both act on it.
         */
        public BannerHolder(View itemView) {
            super(itemView);
            viewPager = (FixedARViewPager) itemView.findViewById(R.id.viewPager);
            try {
                Field mScroller;
                // Writes ViewPager's private mScroller field through reflection. If the field is
                // missing or inaccessible, the exception is swallowed and the pager keeps its
                // default scroller.
                mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);
                FixedSpeedScroller scroller = new FixedSpeedScroller(viewPager.getContext(),
                        new AccelerateDecelerateInterpolator());
                mScroller.set(viewPager, scroller);
            } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {

            }

            viewPager.setOnTouchListener(viewPagerTouch);
            // Hands the pager to the shared CircularPagerAdapter, whose getCurrentPage nextBanner
            // uses.
            bannerAdapter.attach(viewPager);

        }

        public void updateViews(VendorApps app) {
        }
    }




}
