package com.altadex.bantz.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.crashlytics.android.answers.ContentViewEvent;
import com.altadex.bantz.MainActivity;
import com.altadex.bantz.PlayStoreInterface;
import com.altadex.bantz.PreferenceUtils;
import com.altadex.bantz.R;
import com.altadex.bantz.adapter.CircularPagerAdapter;
import com.altadex.bantz.adapter.PackageAdapter;
import com.altadex.bantz.data.Banner;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.Emoji;
import com.altadex.bantz.data.EmojiPackage;
import com.altadex.bantz.data.EmojiPackageWrapper;
import com.altadex.bantz.data.ParseApps;
import com.altadex.bantz.imagelib.GalleryController;
import com.altadex.bantz.util.Analytics;
import com.altadex.bantz.util.Misc;
import com.altadex.bantz.util.MixPanelHelper;
import com.fenvevel.AccountManager;
import com.fenvevel.KES;
import com.fenvevel.model.FormTag;
import com.fenvevel.model.User;

import java.util.ArrayList;

public class PackageListFragment extends BaseFragment implements FragmentManager.OnBackStackChangedListener, CircularPagerAdapter.CircularAdapterInterface
{

    /**
     * Used as the key for registering with the gallery controller and for the camera and gallery
     * requests, so results come back to this fragment's listener.
     */
    private static final String fragmentID = PackageListFragment.class.getSimpleName();

    public interface PackageListFragmentInterface
    {

    }

    //Controllers
    MixPanelHelper.MixPanelInterface mixPanelInterface;
    DataController dataController;
    MainActivity mainActivity;
    GalleryController.GalleryControllerInterface galleryControllerInterface;
    PlayStoreInterface playStoreInterface;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment. Banner posts run
     * there.
     */
    Handler mHandler = new Handler();

    LayoutInflater inflater;

    //Data
    ArrayList<EmojiPackageWrapper> packageList;
    ArrayList<ParseApps> parseAppsList;
    ArrayList<Banner> bannerList;

    //View
    PackageAdapter packageAdapter;

    CircularPagerAdapter bannerAdapter;

    RecyclerView rvPackages;

    View tabEmoji;
    View tabPhoto;
    View tabChat;
    TextView tvTabEmoji;
    TextView tvTabPhoto;
    TextView tvTabChat;
    TextView tvUnreadCount;
    ImageView ivTabEmoji;
    ImageView ivTabPhoto;
    ImageView ivTabChat;

    View btGallery;
    View btCamera;



    ViewFlipper viewFlipper;
    /**
     * -1 means no tab is shown yet. Valid tabs are 0 stickers, 1 photo edit and 2 chat.
     */
    int selectedPage = -1;

    private static final String TAG_TAB = "tab";


    /**
     * Delay in milliseconds between banner advances.
     */
    int bannerTime = 4000;
    boolean isResumed = false;

    @Override
    public void onBackStackChanged()
    {
        // Other fragments are added on top of this one rather than replacing it, so this fragment
        // stays resumed while covered. This check stops the banner rotation whenever this fragment
        // is not the top of fragmentHolder.
        Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentHolder);
        mHandler.removeCallbacks(nextPage);
        if (f == this)
        {
            startBanner();
        }
    }

    /**
     * Advances the banner and re-posts itself while resumed, giving one step every bannerTime
     * milliseconds.
     */
    Runnable nextPage = new Runnable()
    {
        @Override
        public void run()
        {
            packageAdapter.nextBanner();
            // Reschedules itself only while resumed; onPause also removes any pending post, so
            // rotation stops either way.
            if(isResumed == true)
            {
                mHandler.postDelayed(this, bannerTime);
            }
        }
    };

    DataController.DataControllerListener dataControllerListener = new DataController.DataControllerListener()
    {
        @Override
        public void onPackageChanged(boolean fromNetwork, Exception e)
        {
            // On error the previously loaded packages are kept as they are.
            if (e != null)
                return;
            // The list is cleared and refilled in place because the adapter holds this same
            // ArrayList instance. Assigning a new list would leave the adapter showing stale data.
            packageList.clear();
            dataController.getPackageList(packageList);
            packageAdapter.notifyDataSetChanged();
        }

        @Override
        public void onDataChanged(Exception e)
        {

        }

        @Override
        public void onAutoResponseChanged(Exception e)
        {

        }

        @Override
        public void onOnboardingQuestionChanged(Exception e)
        {

        }

        @Override
        public void onInAppItemsChanged(Exception e)
        {

        }

        @Override
        public void onReport(Emoji emoji, boolean success)
        {

        }

        @Override
        public void onBannerChanged(Exception e)
        {
            if (e != null)
                return;
            // Banners are refilled in the same list the banner adapter was built with. startBanner
            // runs again because the count may have just reached two.
            bannerList.clear();
            dataController.getBannerList(bannerList);
            bannerAdapter.notifyDataSetChanged();
            startBanner();
        }

    };


    View.OnClickListener onClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            if (view == tabEmoji)
            {
                selectPage(0);
                mixPanelInterface.getMixPanel().createEvent("Tab open")
                        .add("name",getString(R.string.tab_stickers))
                        .track();

            }
            else if (view == tabPhoto)
            {
                selectPage(1);
                mixPanelInterface.getMixPanel().createEvent("Tab open")
                        .add("name",getString(R.string.tab_photoedit))
                        .track();
            }
            else if (view == tabChat)
            {
                mainActivity.openChat();
                mixPanelInterface.getMixPanel().createEvent("Tab open")
                        .add("name",getString(R.string.tab_chat))
                        .track();
            }
            else if (view == btCamera)
            {
                Analytics.logContentView(new ContentViewEvent().putContentName("Take a picture"));
                galleryControllerInterface.getGalleryController().takePicture(fragmentID);
            }
            else if (view == btGallery)
            {
                Analytics.logContentView(new ContentViewEvent().putContentName("Open photo library"));
                galleryControllerInterface.getGalleryController().openGallery(fragmentID);
            }
        }
    };

    public void onPackageSelected(EmojiPackage emojiPackage)
    {
        String packageID = emojiPackage.getObjectId();
        EmojiPackageWrapper pack = dataController.getPackage(packageID);
        // A package the data controller does not know yields a toast and no navigation.
        if(pack == null)
        {
            Toast.makeText(getActivity(), "Package not available", Toast.LENGTH_SHORT).show();
        }
        else
        {
            Analytics.logContentView(new ContentViewEvent().putContentName("Banner tap").putCustomAttribute("Value", emojiPackage.getPackageName()));
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, 0, 0, android.R.anim.slide_out_right)
                    .add(R.id.fragmentHolder, EmojiGridFragment.getInstance(emojiPackage.getObjectId(), EmojiGridFragment.EmojiTask.Resize))
                    .addToBackStack("emojifragment")
                    .commit();
        }
    }

    PackageAdapter.PackageAdapterListener packageAdapterListener = new PackageAdapter.PackageAdapterListener()
    {
        public void onPurchase(EmojiPackage emojiPackage)
        {
            playStoreInterface.purchasePackage(true, emojiPackage);
        }

        @Override
        public void onOpen(EmojiPackage emojiPackage)
        {
            Analytics.logContentView(new ContentViewEvent().putContentName("Package View").putCustomAttribute("Value", emojiPackage.getPackageName()));
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, 0, 0, android.R.anim.slide_out_right)
                    .add(R.id.fragmentHolder, EmojiGridFragment.getInstance(emojiPackage.getObjectId(), EmojiGridFragment.EmojiTask.Resize))
                    .addToBackStack("emojifragment")
                    .commit();

        }

        @Override
        public void onOpenVendor(ParseApps apps)
        {
            mixPanelInterface.getMixPanel().createEvent("Open talent app")
                    .add("Source", "Sticker page")
                    .add("App", apps.getTitle())
                    .track();
            // The launch package is built from a fixed prefix and the app's URL scheme, e.g.
            // scheme "foo" gives "com.altadex.foo".
            String packageName = String.format("com.altadex.%s", apps.getUrlScheme());
            Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
            // If the app is installed it is launched and this activity finishes. Otherwise the
            // user is sent to download it.
            if (intent != null)
            {
                startActivity(intent);
                getActivity().finish();
            }
            else
            {
                Misc.downloadApp(getActivity(), packageName);
            }
        }
    };

    AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView parent, View v, int position, long id)
        {

        }
    };

    GalleryController.GalleryControllerListener galleryControllerListener = new GalleryController.GalleryControllerListener()
    {

        @Override
        public void onPictureSelected(String filepath)
        {
            // The tag check stops a second photo edit screen from stacking if a picture result
            // arrives while one is already open.
            if (getActivity().getSupportFragmentManager().findFragmentByTag("photoEditFragment") == null)
            {
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragmentHolder, PhotoEditFragment.getInstance(filepath), "photoEditFragment")
                        .addToBackStack("photoEditFragment")
                        .commit();
            }
        }
    };

    AccountManager.AccountListener accountListener = new AccountManager.AccountListener()
    {

        @Override
        public void onLoggingIn()
        {

        }

        @Override
        public void onUserChanged(User user)
        {
            updateBalance(user);
        }

        @Override
        public void onInsufficientCredit()
        {

        }

        @Override
        public void onLoginFail(Exception error)
        {

        }

        @Override
        public void onPasswordChange(boolean success, Exception e)
        {

        }

        @Override
        public void onPasswordReset(boolean success, Exception e)
        {

        }

        @Override
        public void onFormTags(FormTag[] formTags, Exception e, boolean put)
        {

        }
    };

    public String getTitle(Context context)
    {
        return context.getString(R.string.app_name);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement all four interfaces and be a MainActivity, or these
        // casts throw ClassCastException.
        mixPanelInterface = (MixPanelHelper.MixPanelInterface) context;
        mainActivity = (MainActivity) context;
        playStoreInterface = (PlayStoreInterface) context;
        galleryControllerInterface = (GalleryController.GalleryControllerInterface) context;

    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mixPanelInterface = null;
        mainActivity = null;
        galleryControllerInterface = null;
        playStoreInterface = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        dataController = DataController.getInstance(getContext());
        // The selected tab survives recreation through the value saved in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            selectedPage = savedInstanceState.getInt(TAG_TAB);
        }
        else
        {
            selectedPage = 0;
        }

        // Lists are filled before the adapters are built, because the adapters keep these list
        // references.
        packageList = new ArrayList();
        parseAppsList = new ArrayList();
        bannerList = new ArrayList();
        dataController.getPackageList(packageList);
        dataController.getBannerList(bannerList);
        dataController.getParseAppList(parseAppsList);
        bannerAdapter = new CircularPagerAdapter(dataController, bannerList, this);
        packageAdapter = new PackageAdapter(getActivity(), packageList, parseAppsList, bannerAdapter, packageAdapterListener);

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        dataController = null;
        packageList = null;
        parseAppsList = null;
        bannerList = null;
        packageAdapter = null;
        bannerAdapter = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        this.inflater = inflater;
        // The gallery listener, back stack listener, data listener and account listener registered
        // here are all removed again in onDestroyView.
        galleryControllerInterface.getGalleryController().registerListener(fragmentID, galleryControllerListener);
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(this);
        View v = inflater.inflate(R.layout.fragment_packagelist, container, false);
        // Fails fast with a clear message instead of a later null dereference when onCreate did
        // not set up the controller.
        if (dataController == null)
        {
            throw new NullPointerException("instant run problem");
        }
        dataController.addListener(dataControllerListener);
        rvPackages = (RecyclerView) v.findViewById(R.id.rvPackages);
        rvPackages.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvPackages.setAdapter(packageAdapter);

        tvUnreadCount = (TextView) v.findViewById(R.id.tvUnreadCount);

        tabEmoji = v.findViewById(R.id.tabEmoji);
        tabPhoto = v.findViewById(R.id.tabPhoto);
        tabChat = v.findViewById(R.id.tabChat);
        tabEmoji.setOnClickListener(onClickListener);
        tabPhoto.setOnClickListener(onClickListener);
        tabChat.setOnClickListener(onClickListener);

        tvTabEmoji = (TextView) v.findViewById(R.id.tvTabEmoji);
        tvTabPhoto = (TextView) v.findViewById(R.id.tvTabPhoto);
        tvTabChat = (TextView) v.findViewById(R.id.tvTabChat);

        ivTabEmoji = (ImageView) v.findViewById(R.id.ivTabEmoji);
        ivTabPhoto = (ImageView) v.findViewById(R.id.ivTabPhoto);
        ivTabChat = (ImageView) v.findViewById(R.id.ivTabChat);


        btGallery = v.findViewById(R.id.btGallery);
        btCamera = v.findViewById(R.id.btCamera);
        btGallery.setOnClickListener(onClickListener);
        btCamera.setOnClickListener(onClickListener);

        viewFlipper = (ViewFlipper) v.findViewById(R.id.viewFlipper);
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
          // Reset selectedPage to -1 first, otherwise selectPage would see the restored value as
          // already shown and return early, leaving the new flipper and tab icons unstyled.
          int pageToSelect = selectedPage;
        selectedPage = -1;
        selectPage(pageToSelect);
        KES.shared().getAccountManager().registerListener(accountListener);
        // Applies the current user right away instead of waiting for the first change callback.
        accountListener.onUserChanged(KES.shared().getAccountManager().getUser());


        return v;
    }

    private void selectPage(int page)
    {
        // Any value outside 0..2 falls back to the first tab, for example a missing or invalid
        // restored value.
        if (page < 0 || page > 2)
        {
            page = 0;
        }
        // Nothing is redrawn when the requested tab is already selected.
        if (selectedPage != page)
        {
            selectedPage = page;
            viewFlipper.setDisplayedChild(page);

            if (page != 0)
            {
                ivTabEmoji.setImageResource(R.drawable.smiley_grey);
                tvTabEmoji.setTextColor(Color.GRAY);
            }
            else
            {
                ivTabEmoji.setImageResource(R.drawable.smiley_white);
                tvTabEmoji.setTextColor(Color.WHITE);
            }

            if (page != 1)
            {
                ivTabPhoto.setImageResource(R.drawable.magicstick_grey);
                tvTabPhoto.setTextColor(Color.GRAY);
            }
            else
            {
                ivTabPhoto.setImageResource(R.drawable.magicstick_white);
                tvTabPhoto.setTextColor(Color.WHITE);
            }

            if (page != 2)
            {
                ivTabChat.setImageResource(R.drawable.chat_grey);
                tvTabChat.setTextColor(Color.GRAY);
            }
            else
            {
                ivTabChat.setImageResource(R.drawable.chat_white);
                tvTabChat.setTextColor(Color.WHITE);
            }

        }
    }

    private void  startBanner()
    {
        // Rotation needs the fragment resumed and at least two banners. Removing the callback
        // first keeps at most one nextPage pending, so repeated calls restart the 4000 ms wait
        // instead of stacking timers.
        if(isResumed == true && bannerList.size() >= 2)
        {
            mHandler.removeCallbacks(nextPage);
            mHandler.postDelayed(nextPage, bannerTime);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        isResumed = true;
        startBanner();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isResumed = false;
        mHandler.removeCallbacks(nextPage);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Unregisters everything registered in onCreateView and cancels the banner timer, so no
        // callback reaches the destroyed views.
        KES.shared().getAccountManager().unRegisterListener(accountListener);
        galleryControllerInterface.getGalleryController().unregisterListener(fragmentID);
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(this);
        dataController.removeListener(dataControllerListener);
        mHandler.removeCallbacks(nextPage);
        inflater = null;

        packageAdapter = null;

        // Detaches the adapter from the RecyclerView before the view reference is dropped.
        rvPackages.setAdapter(null);
        rvPackages = null;

        tabEmoji = null;
        tabPhoto = null;
        tabChat = null;


        tvTabEmoji = null;
        tvTabPhoto = null;
        tvTabChat = null;

        ivTabEmoji = null;
        ivTabPhoto = null;
        ivTabChat = null;

        btGallery = null;
        btCamera = null;
        tvUnreadCount = null;
        bannerAdapter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the current tab so onCreate can restore it.
        outState.putInt(TAG_TAB, selectedPage);
    }

    public void updateBalance(User user)
    {
        // A user who is not registered always shows a badge of 1. So does any user, including a
        // null one, while onboarding is incomplete. Otherwise unread_count is shown, e.g. 3 shows
        // "3" and 0 hides the badge.
        int unreadCount = user != null ? user.unread_count : 0;
        if (user != null && !user.isRegistered())
            unreadCount = 1;
        else if (!PreferenceUtils.getOnboardingComplete(getContext()))
            unreadCount = 1;

        if (unreadCount < 1)
        {
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            tvUnreadCount.setVisibility(View.INVISIBLE);
        }
        else
        {
            tvUnreadCount.setVisibility(View.VISIBLE);
            tvUnreadCount.setText(Integer.toString(unreadCount));
        }
    }

    /**
     * Scroller that ignores any requested duration and always scrolls over mDuration, 500 ms.
     */
    public class FixedSpeedScroller extends Scroller
    {

        private int mDuration = 500;

        public FixedSpeedScroller(Context context)
        {
            super(context);
        }

        public FixedSpeedScroller(Context context,
                                  Interpolator interpolator)
        {
            super(context, interpolator);
        }

        public FixedSpeedScroller(Context context,
                                  Interpolator interpolator, boolean flywheel)
        {
            super(context, interpolator, flywheel);
        }


        @Override
        public void startScroll(int startX, int startY, int dx, int dy,
                                int duration)
        {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy)
        {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

    class PackageViewHolder
    {
        ImageView imgPackage;
        TextView packageName;
        TextView packageDescription;
        TextView packagePrice;
        View btPurchase;

    }

}
