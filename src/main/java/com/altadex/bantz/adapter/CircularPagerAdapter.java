/*
 * Pages banners in a ViewPager that wraps around without end. setup pads the array with a copy of
 * the last banner before the first and a copy of the first after the last. Once scrolling stops,
 * the page change listener installed by attach jumps without animation from a padded copy to its
 * real twin. Each page shows the banner image loaded with Glide and the package price looked up
 * through DataController, and a tap reports the banner's package. Setting the adapter without
 * attach gives no wrap-around and starts on the padded copy.
 */
package com.altadex.bantz.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.altadex.bantz.R;
import com.altadex.bantz.data.Banner;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.EmojiPackage;
import com.parse.ParseFile;

import java.util.ArrayList;

public class CircularPagerAdapter extends PagerAdapter {
    private Banner[] pages;
    private int count;
    /**
     * Index into the padded array, written by the listener; it holds 0 or count - 1 until the jump
     * runs.
     */
    private int currentPage = 0;
    private CircularAdapterInterface circularAdapterInterface;
    DataController dataController;

    public CircularPagerAdapter(DataController dataController, ArrayList<Banner> banners, CircularAdapterInterface circularAdapterInterface) {
        this.dataController = dataController;
        this.circularAdapterInterface = circularAdapterInterface;
        setup(banners);
    }

    public void attach(ViewPager pager) {
        pager.setAdapter(this);
        pager.addOnPageChangeListener(new OnPageChangeListener(pager));
        // Starts on the first real banner, not on the padded copy at 0.
        pager.setCurrentItem(1, false);
    }

    public static void setup(ViewPager pager) {
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Example: banners A, B, C give pages [C, A, B, C, A] and count 5; a single banner A gives [A,
     * A, A]. An empty list throws at banners.get(-1).
     */
    public void setup(ArrayList<Banner> banners) {
        int bannerCount = banners.size();
        count = bannerCount + 2;
        pages = new Banner[count];
        for (int i = 0; i < bannerCount; i++) {
            pages[i + 1] = banners.get(i);
        }
        pages[0] = banners.get(bannerCount - 1);
        pages[count - 1] = banners.get(0);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        LayoutInflater inflater = (LayoutInflater) container.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ParseFile image =  pages[position].getImage();

        View itemView = inflater.inflate(R.layout.item_banner, container, false);

        View holderInfo = itemView.findViewById(R.id.holderInfo);
        holderInfo.setVisibility(View.INVISIBLE);
        TextView tvPackagePrice = (TextView) itemView.findViewById(R.id.tvPackagePrice);
        tvPackagePrice.setAlpha(0.85f);
        // The price text comes from the in-app item whose product id matches the banner's package.
        DataController.InAppItem item = dataController.getInAppItem(pages[position].getPackage().getProductID());
        tvPackagePrice.setText(DataController.getInAppItemPrice(tvPackagePrice.getResources(),item));
        itemView.setOnClickListener(itemClick);

        // The tag lets the shared itemClick listener find the banner behind a tapped page.
        itemView.setTag(pages[position]);

        final ImageView imageView = (ImageView) itemView.findViewById(R.id.ivBanner);

        Glide.with(container.getContext()).load(image.getUrl()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);

        container.addView(itemView, 0);

        return itemView;
    }

    /**
     * Shared by all pages; it reads the banner from the clicked view's tag.
     */
    View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Banner banner = (Banner) v.getTag();
            circularAdapterInterface.onPackageSelected(banner.getPackage());
        }
    };

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view returned by instantiateItem, which isViewFromObject matches by
        // identity.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    static class OnPageChangeListener implements ViewPager.OnPageChangeListener {
        ViewPager vp;

        public OnPageChangeListener(ViewPager viewPager) {
            this.vp = viewPager;
        }

        /**
         * Only records the index; the jump waits for the idle state so the swipe animation
         * finishes first.
         */
        @Override
        public void onPageSelected(int position) {
            PagerAdapter pagerAdapter = vp.getAdapter();
            if (pagerAdapter!=null)
                ((CircularPagerAdapter)pagerAdapter).currentPage = position;

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            PagerAdapter pagerAdapter = vp.getAdapter();
            if (pagerAdapter != null) {
                // Example with count 5: settling on 0 (the copy of C) jumps to 3 (the real C), and
                // settling on 4 (the copy of A) jumps to 1.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int pageCount = pagerAdapter.getCount();
                    if (((CircularPagerAdapter)pagerAdapter).currentPage == 0) {
                        vp.setCurrentItem(pageCount - 2, false);
                    } else if (((CircularPagerAdapter)pagerAdapter).currentPage == pageCount - 1) {
                        vp.setCurrentItem(1, false);
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }

    public interface CircularAdapterInterface {
        void onPackageSelected(EmojiPackage emojiPackage);
    }
}
