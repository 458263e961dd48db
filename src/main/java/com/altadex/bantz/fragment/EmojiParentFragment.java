/*
 * Hosts a pager with one EmojiGridFragment in Pick mode for each non-GIF emoji package, plus a
 * horizontal tab strip of package icons kept in step with it. onCreate builds packageList from
 * DataController, and both the pager adapter and the tab adapter index into that list, so page i
 * and tab i are the same package. selectedPackage holds the current page: a page change scrolls
 * the strip and rebinds it so the selected tab shows its active icon, and tapping a tab moves the
 * pager. The close button pops the back stack.
 */
package com.altadex.bantz.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altadex.bantz.R;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.EmojiPackage;
import com.altadex.bantz.data.EmojiPackageWrapper;

import java.util.ArrayList;

public class EmojiParentFragment extends BaseFragment {

    public enum EmojiTask {Resize, Pick};

    int selectedPackage = 0;

    DataController dataController;
    ArrayList<EmojiPackageWrapper> packageList;

    // Initialization /////////////////////////////////////////////////////////
    @Override
    public void onAttach(Context aContext) {
        super.onAttach(aContext);
        dataController = DataController.getInstance(aContext);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dataController = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedPackage = -1;
        packageList = new ArrayList<>();
        ArrayList<EmojiPackageWrapper> tmp = new ArrayList<>();
        // getPackageList fills tmp; only non-GIF packages are copied into packageList, so GIF
        // packages get neither a page nor a tab.
        dataController.getPackageList(tmp);
        for (int i=0; i<tmp.size(); i++) {
            EmojiPackage p = tmp.get(i).getEmojiPackage();
            if (! p.isPackageGIF()) {
                dataController.getInAppItem(p.getProductID());
                packageList.add(tmp.get(i));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        packageList = null;
    }

    // Lifecycle methods ////////////////////////////////////////////////////////////////////////////
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fails at once if onAttach has not set dataController.
        if (dataController == null)
            throw new NullPointerException("instant run problem");
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_emojiparent, container, false);

        btClose = v.findViewById(R.id.btClose);
        btClose.setOnClickListener(onClickListener);

        viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        // The pager adapter reads packageList in its constructor, so onCreate must already have
        // built the list.
        viewPager.setAdapter(new EmojiFragmentAdapter(getChildFragmentManager()) );
        // Keeps up to two pages on each side of the current one alive, so nearby grids are not
        // rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(pageChangeListener);
        rvPackages = (RecyclerView) v.findViewById(R.id.rvPackages);
        rvPackages.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false));
        tabbarAdapter = new TabbarAdapter();
        rvPackages.setAdapter(tabbarAdapter);
        // Setting the adapter does not report the first page to the listener, so page 0 is
        // selected by hand; this needs rvPackages and tabbarAdapter assigned above and is skipped
        // when there are no packages.
        if (tabbarAdapter.getItemCount() > 0) {
            pageChangeListener.onPageSelected(0);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        inflater = null;
        // Removes the page listener added in onCreateView before the views are released.
        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager = null;
        rvPackages = null;
        tabbarAdapter = null;
        btClose = null;
    }


    @Override
    public String getTitle(Context aContext) {
        return "Pick an emoji";
    }

    // Inner classes ////////////////////////////////////////////////////////////////////////////////
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (v == btClose) {
                // Close pops the most recent entry from the fragment manager's back stack.
                getFragmentManager().popBackStack();
            }
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // Records the page as the selected package, brings its tab into view and rebinds every
            // tab so only this one shows the active icon.
            selectedPackage = position;
            rvPackages.scrollToPosition(position);
            tabbarAdapter.notifyDataSetChanged();
        }

        @Override public void onPageScrollStateChanged(int state) {}
    };

    View.OnClickListener itemClick = new View.OnClickListener(){
        @Override public void onClick(View view) {
            // The tag holds the tab's position, written in onBindViewHolder; moving the pager
            // without animation fires onPageSelected, which updates the strip. Tapping the tab
            // already selected does nothing.
            int position = (int)view.getTag();
            if (position != selectedPackage)
                viewPager.setCurrentItem(position, false);
        }
    };

    /**
     * All grid fragments are created, one per package, when the adapter is built; getItem hands
     * back the prebuilt instance, so page i always shows packageList entry i.
     */
    class EmojiFragmentAdapter extends FragmentStatePagerAdapter {

        ArrayList<Fragment> fragments;

        public EmojiFragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            fragments = new ArrayList<>();
            for (int i=0; i<packageList.size(); i++){
                EmojiGridFragment fragment = EmojiGridFragment.getInstance(
                    packageList.get(i).getEmojiPackage().getObjectId(),
                    EmojiGridFragment.EmojiTask.Pick);
                fragments.add(fragment);
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }
    }

    RecyclerView rvPackages;
    TabbarAdapter tabbarAdapter;
    public class TabbarAdapter extends RecyclerView.Adapter<TabbarViewHolder> {

        private Context mContext;
        /**
         * Colors are read from the activity when the adapter is created in onCreateView, while the
         * fragment is attached.
         */
        int selectedColor      = ContextCompat.getColor(getActivity(), R.color.colorPrimary),
            selectedTextColor  = ContextCompat.getColor(getActivity(), R.color.tabbarSelectedText),
            textColor          = ContextCompat.getColor(getActivity(), R.color.tabbarUnselectedText);

        @Override public TabbarViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_simpepackage, null);
            return new TabbarViewHolder(v);
        }

        @Override public void onBindViewHolder(TabbarViewHolder viewHolder, int i) {
            EmojiPackageWrapper wrapper = packageList.get(i);
            // Stores the position for itemClick; recycled holders get their current position on
            // every bind.
            viewHolder.rootView.setTag(new Integer(i));
            // The tab matching selectedPackage gets the active icon and every other tab the
            // inactive one.
            if (i == selectedPackage)
                wrapper.getTabIconActive(viewHolder.imageView.getContext(), viewHolder.imageView);
            else
                wrapper.getTabIconInactive(viewHolder.imageView.getContext(), viewHolder.imageView);
        }

        @Override public int getItemCount() {
            return packageList.size();
        }
    }
    public class TabbarViewHolder extends RecyclerView.ViewHolder {

        protected View rootView;
        protected ImageView imageView;

        public TabbarViewHolder(View v) {
            super(v);
            rootView = v;
            // One click listener per holder; the position comes from the tag at click time, not
            // from the holder itself.
            rootView.setOnClickListener(itemClick);
            imageView = (ImageView)v.findViewById(R.id.ivIcon);
        }
    }


    ViewPager viewPager;
    View btClose;

    class EmojiViewHolder {
        ImageView imgEmoji;
    }

    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    LayoutInflater inflater;
}
