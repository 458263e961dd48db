package com.altadex.bantz;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.Emoji;
import com.altadex.bantz.data.EmojiPackage;
import com.altadex.bantz.data.EmojiPackageWrapper;
import com.altadex.bantz.data.OnboardingQuestion;
import com.altadex.bantz.data.Payment;
import com.altadex.bantz.fragment.BaseFragment;
import com.altadex.bantz.fragment.ChangePswFragment;
import com.altadex.bantz.fragment.ChatParentFragment;
import com.altadex.bantz.fragment.EmojiGridFragment;
import com.altadex.bantz.fragment.GalleryFragment;
import com.altadex.bantz.fragment.PackageListFragment;
import com.altadex.bantz.fragment.PhotoEditFragment;
import com.altadex.bantz.fragment.ResizeFragment;
import com.altadex.bantz.fragment.SettingsFragment;
import com.altadex.bantz.fragment.SplashFragment;
import com.altadex.bantz.imagelib.GalleryController;
import com.altadex.bantz.util.DCB;
import com.altadex.bantz.util.Graphic;
import com.altadex.bantz.util.MixPanelHelper;
import com.altadex.bantz.util.PermissionController;
import com.fenvevel.BillingManager.BillingListener;
import com.fenvevel.BillingManager.BillingStatus;
import com.fenvevel.KES;
import com.fenvevel.billing.CreditItem;
import com.fenvevel.model.StrUtil;
import com.fenvevel.model.User;
import com.parse.ParseFile;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity
        implements EmojiGridFragment.EmojiGridFragmentInterface,
        FragmentManager.OnBackStackChangedListener,
        GalleryFragment.GalleryFragmentListener,
        GalleryController.GalleryControllerInterface,
        PermissionController.PermissionControllerInterface,
        MixPanelHelper.MixPanelInterface,
        PlayStoreInterface {

    /**
     * Passed to billing init, and used in onItemPurchased to tell consumable credit products apart
     * from packages that become owned once bought.
     */
    private final static String CREDIT_PREFIX = "questionpack";
    /**
     * Product ID of the purchase that unlocks every package; it is never added to productList and
     * is handled separately wherever credit items are read.
     */
    private final static String PACKAGE_UNLIMITED = "unlimited";
    /**
     * Saved-state key written in onSaveInstanceState and read in onCreate; the string value must
     * stay the same in both places.
     */
    private final static String TAG_INITIALIZED = "intialized";

    /**
     * Fragment tag that onEmojiPicked uses to find the photo editor that receives the chosen
     * emoji.
     */
    public final static String TAG_PHOTOEDITFRAGMENT = "photoEditFragment";

    AlertDialog parseErrorDialog = null;
    AlertDialog kesErrorDialog = null;

    int resultCode = 0;
    InitController initController;
    DataController dataController;
    Handler handler = new Handler();
    ArrayList<CreditItem> mCreditList = null;
    GalleryController mGalleryController;
    PermissionController permissionController;
    MixPanelHelper mMixPanelHelper;
    DCB dcb;
    BillingStatus mBillingStatus;
    BillingListener fragmentBillingListener = null;
    String[] productList;

    public BillingStatus getBillingStatus() {
        return mBillingStatus;
    }

    public void setBillingListener(BillingListener listener) {
        fragmentBillingListener = listener;
    }

    ArrayList<DeepLinkController> deepLinkControllers = new ArrayList<>();
    boolean activityStarted = false;

    /**
     * Builds a package deep link and routes it back into this activity, e.g. id "abc" from
     * background gives "<scheme>://<host>?id=abc&background=1". NEW_TASK is needed because the
     * context may not be an activity.
     */
    public static void openPackage(Context context, String packageID, boolean fromBackground) {
        String scheme = context.getString(R.string.deeplink_scheme);
        String host = context.getString(R.string.deeplink_host_package);
        int bckgrnd = fromBackground ? 1 : 0;
        Uri uri = Uri.parse(String.format("%s://%s?id=%s&background=%d", scheme, host, packageID, bckgrnd));

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClass(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Builds the chat deep link. When an intent is passed in, it is reused so its extras and
     * target are kept, but its action and data are overwritten. setFlags replaces any flags it
     * already had.
     */
    public static void kesEvent(Context context, Intent originalIntent, boolean fromBackground) {
        String scheme = context.getString(R.string.deeplink_scheme);
        String host = context.getString(R.string.deeplink_host_kes);
        int bckgrnd = fromBackground ? 1 : 0;
        Uri uri = Uri.parse(String.format("%s://%s?background=%d", scheme, host, bckgrnd));
        Intent intent;
        if (originalIntent == null) {
            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setClass(context, MainActivity.class);
        }
        else {
            intent = originalIntent;
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only VIEW intents become deep links. Each controller is queued and waits until start-up
        // has finished and the activity is started.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            new DeepLinkController(intent);
        }
    }

    DCB.PaymentListener paymentListener = new DCB.PaymentListener() {
        @Override
        public void onPaymentSuccess(String packageID) {

        }

        @Override
        public void onPurchasedItems(DCB.ServiceID serviceID, String[] itemList) {
            // Only package purchases are copied into the owned-item state.
            if (serviceID == DCB.ServiceID.Package) {
                updatePurchased(serviceID);
            }
        }

        @Override
        public void onInitialized() {

        }

        @Override
        public void onPaymentSupported(DCB.ServiceID serviceId, boolean isSupported) {

        }
    };

    Location mLastLocation = null;

    public double getLongitude() {
        // 0 is returned while no location is known, so 0/0 can't be told apart from a real fix at
        // that point.
        return mLastLocation == null ? 0 : mLastLocation.getLongitude();
    }

    public double getLatitude() {
        return mLastLocation == null ? 0 : mLastLocation.getLatitude();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dataController = DataController.getInstance(this);

        boolean alreadyInitialized = false;
        // A saved "initialized" flag only skips the splash screen, and only when the data tasks
        // have already finished; otherwise start-up runs again in full.
        if (savedInstanceState != null) {
            alreadyInitialized = savedInstanceState.getBoolean(TAG_INITIALIZED, false);

            if (!dataController.tasksCompleted())
                alreadyInitialized = false;


            // Clearing the bundle before super.onCreate drops the saved fragment state, so the
            // fragment manager starts empty and InitController rebuilds the screen.
            savedInstanceState.clear();
        }

        permissionController = new PermissionController();
        mMixPanelHelper = new MixPanelHelper(this);

        mGalleryController = new GalleryController(this);

        if (AppCfg.noScreenshot)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);

        // Views are looked up before InitController is built, because its constructor changes the
        // toolbar and may call onBackStackChanged.
        setContentView(R.layout.activity_main);

        circleTransform = new Graphic.CircleTransform(this);

        toolBar = findViewById(R.id.toolbar);
        toolBarLogo = findViewById(R.id.ivToolbarLogo);

        tvTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        ivToolbarIcon = (ImageView) findViewById(R.id.ivToolbarIcon);
        ivToolbarIcon.setOnClickListener(toolbarClick);

        btSettings = findViewById(R.id.ivToolbarSettings);
        btSettings.setOnClickListener(onClickListener);

        rootView = findViewById(R.id.rootView);

        creditHolder = findViewById(R.id.holderCredit);
        if (!AppCfg.enableDCB)
            creditHolder.setOnClickListener(onClickListener);
        tvCredit = (TextView) findViewById(R.id.tvCredit);

        avatarLayout = findViewById(R.id.toolbarAvatar);
        ivOperatorAvatar = (ImageView) findViewById(R.id.ivToolbarOperator);
        ivUserAvatar = (ImageView) findViewById(R.id.ivToolbarUser);

        // Must run before InitController, whose constructor commits a fragment transaction.
        super.onCreate(savedInstanceState);

        dcb = DCB.getInstance(this, permissionController);

        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Registered before InitController exists, but callbacks are only delivered by doCallbacks
        // below, after initController is set, since every callback uses it.
        dataController.addListener(dataControllerListener);

        initController = new InitController(alreadyInitialized);

        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            new DeepLinkController(getIntent());
        }

        dataController.doCallbacks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // DataController is obtained with getInstance and can outlive this activity, so the
        // listener has to be removed here.
        dataController.removeListener(dataControllerListener);
    }

    DataController.DataControllerListener dataControllerListener = new DataController.DataControllerListener() {
        @Override
        public void onPackageChanged(boolean fromNetwork, Exception error) {
            // Network package results only matter to pending deep links that asked for a fetch.
            // Cached results drive start-up instead.
            if (fromNetwork) {
                for (DeepLinkController deepLinkController : new ArrayList<>(deepLinkControllers)) {
                    deepLinkController.onPackageChanged(error);
                }

            }
            else {
                if (error != null) {
                    retryParse();
                }
                else {
                    // Builds the billing product list first, then re-checks whether the main
                    // screen can open.
                    initController.onProductList();
                    initController.dataUpdated();
                }
            }
        }

        @Override
        public void onBannerChanged(Exception error) {
            if (error != null) {
                retryParse();
            } else {
                initController.dataUpdated();
            }
        }

        @Override
        public void onAutoResponseChanged(Exception error) {
            if (error != null) {
                retryParse();
            } else {
                initController.dataUpdated();
            }
        }

        @Override
        public void onOnboardingQuestionChanged(Exception error) {
            if (error != null) {
                retryParse();
            } else {
                initController.dataUpdated();
            }
        }

        @Override
        public void onInAppItemsChanged(Exception error) {
            if (error != null) {
                retryParse();
            } else {
                initController.dataUpdated();
                // Order here is the reverse of onPackageChanged; both calls are needed whichever
                // data arrives last.
                initController.onProductList();
            }
        }

        @Override
        public void onReport(Emoji emoji, boolean success) {
            if (emoji != null) {
                retryParse();
            }
            else {
                initController.dataUpdated();
            }
        }

        @Override
        public void onDataChanged(Exception error) {
            if (error != null)
                retryParse();
            else {
                initController.dataUpdated();
            }
        }
    };

    private void retryParse() {
        // Shown only before start-up finishes, and only one dialog at a time. Every exit path
        // clears parseErrorDialog so a later error can show it again.
        if (!initController.isInitialized && parseErrorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Network problem")
                    .setMessage("Retry download?")
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            parseErrorDialog = null;
                            dialogInterface.dismiss();
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            parseErrorDialog = null;
                            finish();
                        }
                    })
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            parseErrorDialog = null;
                            // Yes refetches; No or cancel closes the activity, since start-up
                            // can't go on without the data.
                            dataController.fetchData();
                        }
                    });
            parseErrorDialog = builder.create();
            parseErrorDialog.show();
        }
    }

    /**
     * Handles one incoming VIEW intent and removes itself from deepLinkControllers via done() once
     * it has acted or given up.
     */
    class DeepLinkController {

        Intent intent;

        boolean intentProcessed = false;
        String packageID = null;
        boolean fromBackground = false;
        boolean packageReceived = false;

        public DeepLinkController(Intent intent) {
            this.intent = intent;
            // Listed before processing, so a link handled at once can remove itself in done().
            deepLinkControllers.add(this);
            processDeepLink();
        }

        public void onPackageChanged(Exception e) {
            packageReceived = true;
            processPackage();
        }

        public void onStart() {
            processDeepLink();
        }

        private void processDeepLink() {
            // Called again from onStart and from tryMainScreen, so a link that arrives early is
            // processed later.
            if (!initController.isInitialized || !activityStarted)
                return;

            // The intent is parsed only once and its reference dropped; later calls reuse the
            // stored packageID and fromBackground.
            if (!intentProcessed) {
                intentProcessed = true;

                Uri data = intent.getData();
                intent = null;

                boolean process;

                String backgroundParam = data.getQueryParameter("background");
                // Only "1" counts as background; a missing parameter means foreground.
                fromBackground = StrUtil.strEqual("1", backgroundParam);

                // The package host gives a package link; any other host is treated as a chat link.
                if (getString(R.string.deeplink_host_package).equals(data.getHost())) {
                    packageID = data.getQueryParameter("id");
                    process = true;
                }
                else
                    process = true;

                if (!process) {
                    done();
                    return;
                }
            }

            if (packageID != null)
                processPackage();
            else
                processChat();
        }

        private void processPackage() {
            final EmojiPackage p = dataController.getPackageByName(packageID);
            // For an unknown package, ask once for a network fetch. When that fetch has reported
            // back (packageReceived) and the package is still unknown, give up.
            if (p == null) {
                if (packageReceived)
                    done();
                else
                    dataController.fetchPackages(true);
            }
            else {
                // Foreground links open the grid straight away. Posting moves the transaction out
                // of the current callback. Background links ask first.
                if (!fromBackground) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getSupportFragmentManager().beginTransaction()
                                    .add(R.id.fragmentHolder, EmojiGridFragment.getInstance(p.getObjectId(), EmojiGridFragment.EmojiTask.Resize))
                                    .addToBackStack("emojifragment")
                                    .commit();
                        }
                    });
                }
                else {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.dialog_title_newpackage)
                            .setMessage(String.format(getString(R.string.dialog_message_newpackage), packageID))
                            .setPositiveButton(R.string.dialog_button_open, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getSupportFragmentManager().beginTransaction()
                                            .add(R.id.fragmentHolder, EmojiGridFragment.getInstance(p.getObjectId(), EmojiGridFragment.EmojiTask.Resize))
                                            .addToBackStack("emojifragment")
                                            .commit();

                                }
                            })
                            .setNegativeButton(R.string.dialog_button_later, null)
                            .show();
                }

                done();
            }
        }

        private void processChat() {
            // Removed first so the link is handled once, even when the chat is already on screen
            // and nothing else happens.
            done();

            Fragment f = getSupportFragmentManager().findFragmentByTag("ChatParentFragment");
            // The tag matches the one given in showChatFragment.
            if (f == null || !f.isVisible()) {
                if (!fromBackground) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            openChat();
                        }
                    });
                }
                else {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.dialog_title_chatanswer)
                            .setMessage(R.string.dialog_message_chatanswer)
                            .setPositiveButton(R.string.dialog_button_open, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openChat();
                                }
                            })
                            .setNegativeButton(R.string.dialog_button_later, null)
                            .show();
                }
            }
        }

        private void done() {
            deepLinkControllers.remove(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Must be set before the pending deep links are retried below, or they return early again.
        activityStarted = true;
        GazApplication.mainActivityRunning = true;

        initController.onStart();

        for (DeepLinkController deepLinkController : new ArrayList<>(deepLinkControllers)) {
            deepLinkController.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityStarted = false;
        GazApplication.mainActivityRunning = false;

        initController.onStop();
    }

    View avatarLayout;
    ImageView ivOperatorAvatar;
    ImageView ivUserAvatar;
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The settings button always opens settings; the credit holder only has this listener
            // when DCB is off.
            if (v == btSettings) {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(
                                R.anim.slide_in_right, 0, 0,
                                android.R.anim.slide_out_right)
                        .add(R.id.fragmentHolder, new SettingsFragment())
                        .addToBackStack("settingsfragment")
                        .commit();
            }
            else if (v == creditHolder) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.dialog_credit_info_title)
                        .setMessage(R.string.dialog_credit_info_message)
                        .setNeutralButton(R.string.dialog_button_close, null)
                        .show();
            }
        }
    };

    TextView tvCredit;
    View.OnClickListener toolbarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == ivToolbarIcon) {
                // With fragments stacked, the toolbar icon acts as back; on the root screen it
                // asks to log out.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                    getSupportFragmentManager().popBackStack();
                else
                    askLogout();
            }
        }
    };

    View rootView;
    View toolBar;
    View toolBarLogo;
    TextView tvTitle;
    ImageView ivToolbarIcon;
    View btSettings;
    View creditHolder;

    private void askLogout() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_logout)
                .setMessage(R.string.dialog_message_logout)
                .setPositiveButton(R.string.dialog_button_logout, new LogoutClickListener(this))
                .setNeutralButton(R.string.dialog_button_logout_clear, new ClearOnboardingClickListener(this))
                .setNegativeButton(R.string.dialog_button_close, null)
                .show();
    }

    @Override
    public void onBackStackChanged() {
        boolean showBackButton = getSupportFragmentManager().getBackStackEntryCount() > 0;
        boolean showSettingsButton = true;
        boolean showCredit = false;

        // Whichever fragment is on top after a back-stack change drives the toolbar state. The
        // package list also refreshes its balance every time it comes back to the top.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragmentHolder);
        if (f != null && f instanceof PackageListFragment) {
            PackageListFragment p = (PackageListFragment) f;
            User user = KES.shared().getAccountManager().getUser();
            p.updateBalance(user);
        }

        if (showBackButton) {
            showSettingsButton = true;
            showCredit = false;

            toolBarLogo.setVisibility(View.INVISIBLE);
            tvTitle.setVisibility(View.VISIBLE);
            ivToolbarIcon.setImageResource(R.drawable.arrow_topbar);

            String title = "";
            if (f instanceof BaseFragment) {
                BaseFragment base = (BaseFragment)f;
                title = base.getTitle(this);
                tvTitle.setText(title);
            }

            if (f instanceof EmojiGridFragment) {
                EmojiGridFragment g = (EmojiGridFragment)f;
                g.clearBlur();
            }


            // Settings hides its own button; the chat screen shows credit and avatars in place of
            // the title.
            if (f instanceof SettingsFragment)
                showSettingsButton = false;

            if (f instanceof ChatParentFragment) {
                showCredit = true;
                showSettingsButton = false;
            }
        }
        else {
            toolBarLogo.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.INVISIBLE);
            ivToolbarIcon.setImageBitmap(null);
        }

        if (TextUtils.isEmpty("37"))
            showCredit = false;

        // With DCB enabled the credit area is never shown, and it is never clickable either (see
        // onCreate).
        if (AppCfg.enableDCB)
            showCredit = false;

        if (showCredit) {
            avatarLayout.setVisibility(View.VISIBLE);
            ParseFile file = dataController.getOperatorAvatar();
            // With no operator avatar file, the previous image stays in place.
            if (file != null)
                Glide.with(this)
                        .load(file.getUrl())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .bitmapTransform(circleTransform)
                        .into(ivOperatorAvatar);

            creditHolder.setEnabled(true);
            creditHolder.setVisibility(View.VISIBLE);
            tvTitle.setVisibility( View.INVISIBLE);
        }
        else {
            tvTitle.setVisibility(showBackButton ? View.VISIBLE : View.INVISIBLE);
            avatarLayout.setVisibility(View.INVISIBLE);
            creditHolder.setEnabled(false);
            creditHolder.setVisibility(View.GONE);
        }

        if (!showSettingsButton) {
            btSettings.setVisibility(View.GONE);
            btSettings.setEnabled(false);
        }
        else {
            btSettings.setVisibility(View.VISIBLE);
            btSettings.setEnabled(true);
        }
    }

    Graphic.CircleTransform circleTransform;

    @Override
    protected void onResume() {
        super.onResume();
        permissionController.onResume();
        mGalleryController.onResume();

        // Each resume restarts the full splash delay, because onPause removes the pending
        // runnable.
        initController.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        permissionController.onPause();
        mGalleryController.onPause();

        initController.onPause();
    }

    /**
     * Opens a package by name: directly in the foreground, or after confirmation when started from
     * the background. An unknown package is ignored.
     */
    class OfferNewPackage implements Runnable {
        String packageID;
        boolean background;

        public OfferNewPackage(String packageID, boolean background) {
            this.packageID = packageID;
            this.background = background;
        }

        @Override
        public void run() {
            final EmojiPackage p = dataController.getPackageByName(packageID);

            if (p != null) {
                if (!background) {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragmentHolder, EmojiGridFragment.getInstance(p.getObjectId(), EmojiGridFragment.EmojiTask.Resize))
                            .addToBackStack("emojifragment")
                            .commit();
                }
                else {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.dialog_title_newpackage)
                            .setMessage(String.format(getString(R.string.dialog_message_newpackage), packageID))
                            .setPositiveButton(R.string.dialog_button_open, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getSupportFragmentManager().beginTransaction()
                                            .add(R.id.fragmentHolder, EmojiGridFragment.getInstance(p.getObjectId(), EmojiGridFragment.EmojiTask.Resize))
                                            .addToBackStack("emojifragment")
                                            .commit();

                                }
                            })
                            .setNegativeButton(R.string.dialog_button_later, null)
                            .show();
                }
            }
        }
    }

    /**
     * Gates the main screen on: the splash delay, finished data tasks, the activity being started,
     * a passing data check, and a credit list. It also starts and stops billing with the activity.
     */
    class InitController {

        private boolean isStarted;

        Runnable splashDelay = new Runnable() {
            @Override
            public void run() {
                splashCompleted = true;
                tryMainScreen();
            }
        };

        private boolean splashCompleted = false;
        private boolean isInitialized = false;
        private boolean playStoreInitSuccess = false;
        private boolean billingStarted;

        protected InitController(boolean alreadyInitialized) {
            // Start-up that was already finished skips the splash and the toolbar is shown at
            // once; otherwise the splash is added without a back-stack entry.
            splashCompleted = alreadyInitialized;

            if (!splashCompleted) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragmentHolder, new SplashFragment())
                        .commit();
                toolBar.setVisibility(View.GONE);
            }
            else {
                toolBar.setVisibility(View.VISIBLE);
                onBackStackChanged();
            }
        }

        protected void onResume() {
            if (!splashCompleted)
                handler.postDelayed(splashDelay, 1500);
        }

        protected void onPause() {
            handler.removeCallbacks(splashDelay);
        }

        protected void onStart() {
            // User notifications are turned off while the activity is started and turned back on
            // in onStop.
            UAirship.shared().getPushManager().setUserNotificationsEnabled(false);
            isStarted = true;

            dataController.fetchData();

            // Does nothing until onProductList has built productList; onProductList then calls it
            // again itself.
            startBilling();

            tryMainScreen();

            mMixPanelHelper.createEvent("App opened").track();
        }

        protected void onStop() {
            UAirship.shared().getPushManager().setUserNotificationsEnabled(true);

            isStarted = false;

            stopBilling();
        }

        private void dataUpdated() {
            tryMainScreen();
        }

        protected void onProductList() {
            // The list is built once. A later data change doesn't rebuild it or reinitialise
            // billing.
            if (productList == null) {
                ArrayList<EmojiPackageWrapper> packageList = new ArrayList<>();
                ArrayList<Payment> inAppItems = new ArrayList<>();
                try {
                    dataController.getPackageList(packageList);
                    dataController.getConsumableItems(inAppItems);
                }
                catch (IllegalStateException e) {
                    // Data isn't ready yet; productList stays null, so a later callback retries.
                    return;
                }

                ArrayList<String> tmp = new ArrayList<>();
                // Packages without a product ID are skipped; every consumable item is added. For
                // example, packages "p1" and "" plus consumable "c1" give ["p1", "c1"].
                for (int i = 0; i < packageList.size(); i++) {
                    EmojiPackageWrapper w = packageList.get(i);
                    String pid = w.getEmojiPackage().getProductID();
                    if (!TextUtils.isEmpty(pid))
                        tmp.add(pid);
                }

                for (int i = 0; i < inAppItems.size(); i++) {
                    tmp.add(inAppItems.get(i).getProductID());
                }

                productList = new String[tmp.size()];
                tmp.toArray(productList);

                KES.shared().getBillingManager().init("BASE64_PUBLIC_KEY_PLACEHOLDER", CREDIT_PREFIX, productList);
                updatePurchased(DCB.ServiceID.Package);

                startBilling();
            }
        }

        private void startBilling() {
            // Needs both a started activity and a product list; whichever arrives last starts
            // billing.
            if (!isStarted || productList == null)
                return;
            // The flag keeps the billing and DCB onStart calls from repeating until stopBilling
            // runs.
            if (!billingStarted) {
                billingStarted = true;

                KES.shared().getBillingManager().onStart(MainActivity.this, billingListener);

                if (dcb != null)
                    dcb.onStart(paymentListener);
            }
        }

        private void stopBilling() {
            if (billingStarted) {
                billingStarted = false;
                KES.shared().getBillingManager().onStop(MainActivity.this);
                if (dcb != null)
                    dcb.onStop();
            }
        }

        public void onBillingStatus(BillingStatus status) {
            mBillingStatus = status;
            // When billing fails to start or to read inventory, an empty credit list is set so
            // start-up is not blocked; playStoreInitSuccess stays false.
            if (mCreditList == null &&
                    (status == BillingStatus.InitFailed || status == BillingStatus.InventoryFail)) {
                mCreditList = new ArrayList<>();


                onCreditList(false);
            }
        }

        private void onCreditList(boolean success) {
            playStoreInitSuccess = success;
            tryMainScreen();
        }

        private void tryMainScreen() {
            // Called from many callbacks; the checks below must all pass, and after the first
            // success or configuration error it does nothing.
            if (isInitialized)
                return;

            if (!splashCompleted)
                return;

            if (!dataController.tasksCompleted())
                return;

            if (!isStarted)
                return;

            String dataCheck = dataController.dataCheck();

            if (dataCheck != null) {
                // Marked initialized even on failure, so the dialog shows once and retryParse no
                // longer appears.
                isInitialized = true;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Configuration error")
                        .setMessage(dataCheck)
                        .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();

                return;
            }

            // Set either by the billing credit list or by onBillingStatus after a billing failure.
            if (mCreditList == null)
                return;

            isInitialized = true;

            // Pending deep links are processed now that start-up is done.
            for (DeepLinkController deepLinkController : new ArrayList<>(deepLinkControllers)) {
                deepLinkController.onStart();
            }

            OnboardingQuestion question = dataController.getQuestionByServerKey("37");
            if (question != null) {
                setUserAvatar(question.getAnswer());
            }

            initMainScreen();
        }
    }

    SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            ivUserAvatar.setImageBitmap(resource);
        }
    };

    public void setUserAvatar(String path) {
        // A null or empty path clears the avatar.
        if (!TextUtils.isEmpty(path)) {
            Glide.with(ivUserAvatar.getContext())
                    .load(path)
                    .fitCenter()
                    .bitmapTransform(circleTransform)
                    .into(ivUserAvatar);

        }
        else
            ivUserAvatar.setImageBitmap(null);

    }

    @Override
    public boolean onSupportNavigateUp() {
        getSupportFragmentManager().popBackStack();
        return true;
    }

    private void initMainScreen() {

        PackageListFragment fragment = new PackageListFragment();

        // Replace removes the splash fragment, which was added without a back-stack entry.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentHolder, fragment)
                .commit();

        // The toolbar was hidden during the splash screen.
        toolBar.setVisibility(View.VISIBLE);

        onBackStackChanged();
    }

    @Override
    public void onPictureSelected(String fragmentID, int[] location, Drawable d, String filename) {
        // Pops the gallery first, then hands the chosen file to the gallery controller.
        getSupportFragmentManager().popBackStack();
        mGalleryController.onPictureSelected(fragmentID, filename);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each handler gets the result in turn (billing, then DCB, then gallery), and the first
        // one that takes it stops the chain; only unclaimed results reach super.
        if (!KES.shared().getBillingManager().handleActivityResult(requestCode, resultCode, data)
                && (dcb == null || !dcb.onActivityResult(requestCode, resultCode, data))
                && !mGalleryController.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public void onEmojiResize(String packageID, String emojiId) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right, 0, 0,
                        android.R.anim.slide_out_right)
                .add(R.id.fragmentHolder, ResizeFragment.getInstance(packageID, emojiId))
                .addToBackStack("resizefragment")
                .commit();
    }

    @Override
    public void onEmojiPicked(String packageID, String emojiID) {
        // Pops the picker first, then adds the emoji to the photo editor if it is still present.
        getSupportFragmentManager().popBackStack();

        PhotoEditFragment photoEditFragment = (PhotoEditFragment) getSupportFragmentManager().findFragmentByTag(TAG_PHOTOEDITFRAGMENT);
        if (photoEditFragment != null)
            photoEditFragment.addEmoji(emojiID);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to decide whether to skip the splash screen.
        outState.putBoolean(TAG_INITIALIZED, initController.isInitialized);
    }

    @Override
    public void purchasePackage(final boolean fromPackageList, final EmojiPackage emojiPackage) {
        final String productID = emojiPackage.getProductID();

        final DataController.InAppItem inAppItem = dataController.getInAppItem(productID);

        // An item already owned through in-app purchase or the old app is not sold again.
        if (inAppItem.fromInAppPurchase || inAppItem.fromOldApp)
            return;

        // When DCB is available it handles every package payment, and store prices are not
        // checked.
        if (dcb != null) {
            dcb.payDCB(DCB.ServiceID.Package, false, "Buy " + emojiPackage.getPackageName(), productID);
        }
        else {
            // A negative price means the store has given no price for this product.
            if (inAppItem == null || inAppItem.price < 0) {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(R.string.dialog_title_error)
                        .setMessage(R.string.dialog_message_item_unavailable)
                        .setNegativeButton(R.string.dialog_button_close, null)
                        .show();
                return;
            }

            CreditItem unlimitedItem = null;
            // mCreditList is set before the main screen can open.
            for (int i = 0; i < mCreditList.size(); i++) {
                CreditItem creditItem = mCreditList.get(i);
                if (PACKAGE_UNLIMITED.equals(creditItem.productId)) {
                    unlimitedItem = creditItem;
                    break;
                }
            }

            // Without an unlimited product in the store, the package is bought directly and no
            // analytics event is queued.
            if (unlimitedItem == null) {
                KES.shared().getBillingManager().buyCredits(this, productID);
                return;
            }

            final Dialog dialog = new Dialog(this);
            final String btAllText = String.format(getString(R.string.dialog_purchase_btall),
                    unlimitedItem.currency, unlimitedItem.price);

            dialog.setContentView(R.layout.dialog_purchase);
            final Button btAll = (Button) dialog.findViewById(R.id.btPurchaseAll);
            Button btSingle = (Button) dialog.findViewById(R.id.btPurchaseSingle);
            Button btCancel = (Button) dialog.findViewById(R.id.btCancel);

            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            btSingle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The event is queued under the product ID and tracked only when
                    // onItemPurchased reports that product.
                    purchaseEvents.put(productID, mMixPanelHelper.createPackageEvent("Package Purchase", fromPackageList, emojiPackage, inAppItem));
                    KES.shared().getBillingManager().buyCredits(MainActivity.this, productID);
                }
            });

            btAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    purchaseEvents.put(PACKAGE_UNLIMITED,
                            mMixPanelHelper.createEvent("Purchase " + PACKAGE_UNLIMITED + " Sticker access")
                            .addPrice(inAppItem)
                            .addSource(fromPackageList)
                            .add("Message", btAllText));
                    KES.shared().getBillingManager().buyCredits(MainActivity.this, PACKAGE_UNLIMITED);
                }
            });

            btSingle.setText(String.format(getString(R.string.dialog_purchase_btsingle),
                    emojiPackage.getPackageName(), inAppItem.currency, inAppItem.price));

            btAll.setText(btAllText);

            dialog.show();
        }
    }

    @Override
    public GalleryController getGalleryController() {
        return mGalleryController;
    }

    @Override
    public PermissionController getPermissionController() {
        return permissionController;
    }

    @Override
    public MixPanelHelper getMixPanel() {
        return mMixPanelHelper;
    }

    /**
     * Pending purchase analytics events keyed by product ID; each is removed when tracked.
     */
    HashMap<String, MixPanelHelper.MixpanelEvent> purchaseEvents = new HashMap<>();

    BillingListener billingListener = new BillingListener() {
        @Override
        public void onPurchased(int quantity) {
            // The current fragment's listener, if any, gets billing events after the activity has
            // handled them.
            if (fragmentBillingListener != null)
                fragmentBillingListener.onPurchased(quantity);
        }

        @Override
        public void onStatus(BillingStatus billingStatus) {
            initController.onBillingStatus(billingStatus);
            if (fragmentBillingListener != null)
                fragmentBillingListener.onStatus(billingStatus);
        }

        @Override
        public void onCreditList(ArrayList<CreditItem> creditList) {
            // A null list is ignored. Start-up then keeps waiting unless a failure status arrives.
            if (creditList != null) {
                for (int i = 0; i < creditList.size(); i++) {
                    CreditItem ci = creditList.get(i);
                    // Consumables take the store price and currency. The unlimited product only
                    // records ownership. Any other ID is treated as a package and gets price,
                    // currency and ownership.
                    Payment payment = dataController.getConsumableItem(ci.productId);
                    if (payment != null) {
                        payment.setPrice(ci.price);
                        payment.setCurrency(ci.currency);
                    }
                    else if (PACKAGE_UNLIMITED.equals(ci.productId)) {
                        if (ci.purchased)
                            dataController.setUnlimited();
                    }
                    else {
                        DataController.InAppItem inAppItem = dataController.getInAppItem(ci.productId);
                        inAppItem.price = ci.price;
                        inAppItem.currency = ci.currency;
                        inAppItem.fromInAppPurchase= ci.purchased;
                    }
                }

                // Stored only after the prices are copied, since tryMainScreen opens the main
                // screen as soon as this is set.
                MainActivity.this.mCreditList = creditList;
                initController.onCreditList(true);
            }

        }

        @Override
        public void onItemPurchased(String productID) {
            // Unlimited unlocks everything. Credit-prefixed products are consumables and are never
            // marked owned; e.g. "questionpack10" is skipped.
            if (PACKAGE_UNLIMITED.equals(productID)) {
                dataController.setUnlimited();
                dataController.broadcastPackageChanged();

                MixPanelHelper.MixpanelEvent event = purchaseEvents.remove(productID);
                if (event != null)
                    event.track();
            }
            else if (!productID.startsWith(CREDIT_PREFIX)) {
                dataController.getInAppItem(productID).fromInAppPurchase = true;
                dataController.broadcastPackageChanged();

                MixPanelHelper.MixpanelEvent event = purchaseEvents.get(productID);
                if (event != null) {
                    // Removed before tracking so each queued event is sent at most once.
                    purchaseEvents.remove(productID);
                    event.track();
                }
            }
        }
    };

    private void updatePurchased(DCB.ServiceID serviceID) {
        // Needs the billing product list and a DCB instance. Listeners are only notified when at
        // least one purchased item was found.
        if (productList == null || dcb == null)
            return;

        String[] list = DCB.getService(serviceID).getPurchasedItems();
        for (int i = 0; i < list.length; i++) {
            dataController.getInAppItem(list[i]).fromInAppPurchase = true;
        }
        if (list.length > 0)
            dataController.broadcastPackageChanged();
    }


    public DCB getDcb() {
        return dcb;
    }

    public void setBalance(User user) {
        // "?" is shown for a missing or unregistered user rather than a balance.
        if (user == null || !user.isRegistered())
            tvCredit.setText("?");
        else
            tvCredit.setText(Integer.toString(user.balance));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        MixPanelHelper.MixpanelEvent event = mMixPanelHelper.createEvent("Permission alert");
        // grantResults is read by the same index as permissions. The event is tracked once per
        // permission, with that permission's values.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            event.add("type", permission);
            event.add("granted", grantResults[i] == PackageManager.PERMISSION_GRANTED ? "yes" : "no")
                    .track();
        }

        // Both controllers see every permission result, before the fragments get it through super.
        permissionController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mGalleryController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // ====other fragments ====

    private void showChatFragment() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right, 0, 0,
                        android.R.anim.slide_out_right)
                .add(R.id.fragmentHolder, new ChatParentFragment(), "ChatParentFragment")
                .addToBackStack("chatparentfragment")
                .commit();
    }

    public void openChat() {
        showChatFragment();
    }

    public void onChangePasswordClicked() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right, 0, 0,
                        android.R.anim.slide_out_right)
                .add(R.id.fragmentHolder, new ChangePswFragment())
                .addToBackStack("changepswfragment")
                .commit();
    }

    public void onPasswordChange() {
        getSupportFragmentManager().popBackStack();
    }

}
