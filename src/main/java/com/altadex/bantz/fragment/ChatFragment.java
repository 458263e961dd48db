/*
 * Runs the chat screen. It waits for three things from the shared KES managers: the current user,
 * the first page of the user's feed and the suggested questions. Only when all three have arrived
 * successfully, with the view created and no error recorded, does it post a one-time step that
 * hands control to either the onboarding controller or the chat controller. The account, feed,
 * billing, onboarding and chat listeners are fields that update shared flags and then call
 * updateUI, which switches between the progress spinner and an error text taken from stored
 * auto-responses. Posting, deleting and buying go through the chat controller listener, which also
 * records analytics events, while billing status changes drive a banner with retry and continue
 * buttons. Listeners are registered in onCreate and onCreateView and removed in onDestroy and
 * onDestroyView, so each pair must stay matched.
 */
package com.altadex.bantz.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.altadex.bantz.AppCfg;
import com.altadex.bantz.MainActivity;
import com.altadex.bantz.PreferenceUtils;
import com.altadex.bantz.R;
import com.altadex.bantz.chat.ChatController;
import com.altadex.bantz.chat.OnboardingController;
import com.altadex.bantz.data.AutoResponse;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.Payment;
import com.altadex.bantz.data.Settings;
import com.altadex.bantz.imagelib.GalleryController;
import com.altadex.bantz.util.DCB;
import com.altadex.bantz.util.KESUtil;
import com.altadex.bantz.util.MixPanelHelper;
import com.altadex.bantz.util.PermissionController;
import com.fenvevel.AccountManager;
import com.fenvevel.BillingManager;
import com.fenvevel.FeedManager;
import com.fenvevel.KES;
import com.fenvevel.billing.CreditItem;
import com.fenvevel.model.FormTag;
import com.fenvevel.model.PhotoComment;
import com.fenvevel.model.User;
import com.fenvevel.net.DataFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the chat screen's state in package-visible fields so the anonymous listener fields below
 * can read and change it. View references are valid only between onCreateView and onDestroyView,
 * which sets them back to null.
 */
public class ChatFragment extends BaseFragment {
    public static final String FRAGMENT_TAG = "ChatFragment";
    public static final String fragmentID = ChatFragment.class.getSimpleName();
    private static final String TAG = ChatFragment.class.getSimpleName();

    /**
     * Last error reported by the user fetch, the feed page load or the suggested-question load.
     * While it is non-null, initializeData does nothing and updateUI shows the error text instead
     * of the spinner. It is reset only in onCreate and onDestroy.
     */
    Exception networkException = null;

    /**
     * Assigned from the host context in onAttach and cleared in onDetach, so these three
     * interfaces and mainActivity are null whenever the fragment is detached.
     */
    public GalleryController.GalleryControllerInterface galleryControllerInterface;
    public PermissionController.PermissionControllerInterface permissionControllerInterface;
    public MixPanelHelper.MixPanelInterface mixPanelInterface;

    View layerWelcomeMsg;
    TextView tvWelcomeMsg;
    ImageView ivWelcomeAvatar;

    public RecyclerView rvFeed;
    ProgressBar progressBar;
    View btRefresh;
    /**
     * Extra parameters of the last successfully loaded user; rinitialize merges them into the
     * onboarding controller.
     */
    FormTag[] formTags;
    /**
     * Raw text of the user's form tag under server key "36", sent unchanged with question
     * analytics events.
     */
    String currentAge;
    /**
     * Balance from the last successful user load, used only as the credit count in analytics
     * events.
     */
    int currentBalance;

    TextView tvError;

    MainActivity mainActivity;

    View holderSend;

    public RecyclerView rvDynamicLayout;

    public LinearLayoutManager feedLayoutManager;
    public DataController dataController;

    ProgressBar billingProgress;
    View holderBilling, holderButtons;
    TextView tvBillingStatus;
    View btCreditRetry, btCreditContinue;
    /**
     * Set when the user taps continue on the billing banner. While it is true, every status given
     * to billingListener.onStatus is treated as Idle, until onPurchase clears it again.
     */
    boolean skipBillingError;

    ChatController chatController;
    OnboardingController onboardingController;
    boolean isOnboarding = false;
    /**
     * True between onStart and onStop.
     */
    public boolean isStarted = false;

    /**
     * Readiness flags for initializeData: dataInitialized makes start-up run once, dataMerged
     * records that form tags reached onboarding, and the next two mark successful loads.
     */
    boolean dataInitialized;
    boolean dataMerged;
    boolean feedLoaded = false;
    boolean userLoaded = false;
    /**
     * Null until the suggested-question callback succeeds; a null result is replaced by an empty
     * array, so null keeps meaning not loaded yet.
     */
    public String[] suggestedQuestions = null;

    @Override
    public String getTitle(Context context) {
        return "";
    }

    /**
     * Casts the host to each callback interface, so a host that is not a MainActivity implementing
     * all of them throws ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        galleryControllerInterface = (GalleryController.GalleryControllerInterface) context;
        permissionControllerInterface = (PermissionController.PermissionControllerInterface) context;
        mainActivity = (MainActivity) context;
        mixPanelInterface = (MixPanelHelper.MixPanelInterface) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        galleryControllerInterface = null;
        permissionControllerInterface = null;
        mainActivity = null;
        mixPanelInterface = null;
    }

    /**
     * True only between onCreateView and onDestroyView; updateUI, initializeData and onPurchase
     * check it before touching views.
     */
    boolean viewCreated = false;
    /**
     * Limits read from stored settings in onCreate; while either stays 0, the age-based question
     * cap in onPurchase is skipped.
     */
    int ageRestriction = 0;
    int maxQuestions = 0;
    /**
     * Whether the user has any message in the feed; onPurchased uses it to decide whether the chat
     * controller hears about a purchase.
     */
    boolean hasPostedItem = false;

    /**
     * Resets the readiness flags so a recreated fragment waits for fresh loads, builds both
     * controllers and then starts the suggested-question load and the location request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skipBillingError = false;
        dataInitialized = false;
        dataMerged = false;
        feedLoaded = false;
        userLoaded = false;
        networkException = null;

        dataController = DataController.getInstance(getContext());
        onboardingController = new OnboardingController(this, onboardingControllerListener);
        chatController = new ChatController(chatControllerListener);

        // Settings that are missing leave the defaults of 0.
        Settings setting = dataController.getSetting("max_age");
        if (setting != null) ageRestriction = setting.getValue();

        setting = dataController.getSetting("max_question");
        if (setting != null) maxQuestions = setting.getValue();

        // Initialize feed
        KES.shared().getFeedManager(null).registerOnChangeListener(onFeedChange);
        // Requested after the listener is registered, so the result reaches
        // onFeedChange.onSuggestedQuestions.
        KES.shared().getFeedManager(null).getSuggestedQuestions();

        // Asks for coarse location. A grant stores the last known position for posted questions; a
        // denial only shows a toast.
        PermissionController.PermissionBuilder builder = new PermissionController.PermissionBuilder();
        builder.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        builder.setCallback(new PermissionController.PermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                updateLocation();
            }

            @Override
            public void onPermissionDenied(String permission) {
                Toast.makeText(getActivity(), R.string.permission_chat_location, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermissionRationale(String permission) {
            }
        });
        // An IllegalStateException from the request is swallowed, so creation continues without
        // location.
        try {
            permissionControllerInterface.getPermissionController().requestPermission(getActivity(), PermissionController.PermissionCodes.REQUEST_CHAT, builder);
        } catch (IllegalStateException e) {
        }
    }

    public void setUserAvatar(String url) {
        mainActivity.setUserAvatar(url);
    }

    /**
     * Walks the enabled providers from last to first and keeps the first non-null last known
     * location; for example, with providers [gps, network], network is tried first. Without
     * permission or any fix, latitude and longitude keep their previous values, 0 by default.
     */
    private void updateLocation() {

        if (getContext() == null) return;

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        LocationManager lm = (LocationManager)
                getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);
        Location l = null;

        for (int i = providers.size() - 1; i >= 0; i--) {
            l = lm.getLastKnownLocation(providers.get(i));
            if (l != null) break;
        }

        if (l != null) {
            latitude = l.getLatitude();
            longitude = l.getLongitude();
        }
    }


    /**
     * Undoes onCreate: unregisters from the shared feed manager so it stops calling into this
     * fragment, then releases both controllers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        KES.shared().getFeedManager(null).unRegisterOnChangeListener(onFeedChange);
        networkException = null;
        formTags = null;
        suggestedQuestions = null;
        chatController.onDestroy();
        chatController = null;
        if (onboardingController != null) {
            onboardingController.onDestroy();
            onboardingController = null;
        }
        dataController = null;
    }

    /**
     * Reactivates onboarding only after rinitialize has merged the form tags; before that, an
     * empty feed only shows the welcome layer.
     */
    public void hasNoPosts() {
        if (AppCfg.hasOnboarding && dataMerged) onboardingController.setActive();
        if (layerWelcomeMsg != null) layerWelcomeMsg.setVisibility(View.VISIBLE);
    }

    public void hasPosts() {
        if (layerWelcomeMsg != null) layerWelcomeMsg.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds the views, registers the account listener, lets the chat controller build its views
     * and shows either the spinner or the error before trying to start.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewCreated = true;
        View result = inflater.inflate(R.layout.fragment_chat, container, false);

        holderBilling = result.findViewById(R.id.holderBilling);
        layerWelcomeMsg = result.findViewById(R.id.layerWelcomeMsg);
        tvWelcomeMsg = (TextView) result.findViewById(R.id.tvWelcoMessage);
        ivWelcomeAvatar = (ImageView) result.findViewById(R.id.ivWelcomeAvatar);

        billingProgress = (ProgressBar) holderBilling.findViewById(R.id.creditProgress);
        holderButtons = holderBilling.findViewById(R.id.holderButtons);
        btCreditRetry = holderBilling.findViewById(R.id.btCreditRetry);
        btCreditRetry.setOnClickListener(onClickListener);

        btCreditContinue = holderBilling.findViewById(R.id.btCreditContinue);
        btCreditContinue.setOnClickListener(onClickListener);

        tvBillingStatus = (TextView) holderBilling.findViewById(R.id.creditStatus);

        progressBar = (ProgressBar) result.findViewById(R.id.progressBar);

        btRefresh = result.findViewById(R.id.btRefresh);
        btRefresh.setVisibility(View.GONE);

        feedLayoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps the latest messages at the bottom of the list.
        feedLayoutManager.setStackFromEnd(true);
        tvError = (TextView) result.findViewById(R.id.tvError);

        rvFeed = (RecyclerView) result.findViewById(R.id.rvChat);
        rvFeed.setHasFixedSize(false);
        rvFeed.setLayoutManager(feedLayoutManager);
        rvFeed.addItemDecoration(new DividerItemDecoration(getContext()));

        holderSend = result.findViewById(R.id.holderSend);

        rvDynamicLayout = (RecyclerView) result.findViewById(R.id.rvDyamicLayout);

        scrollInitialized = false;
        titleVisible = false;

        // Account events flow from here until onDestroyView; onStart also replays the current user
        // through this same listener.
        KES.shared().getAccountManager().registerListener(accountListener);

        chatController.onCreateView();

        updateUI();

        // A view recreated after an earlier start-up does not run rinitialize again, because
        // dataInitialized is still true.
        if (networkException == null) {
            initializeData();
        }

        // Without DCB, the banner reflects the activity's billing state at once. Pending orders
        // outside PaymentProcess are shown as PaymentFail; for example, Idle with one pending
        // order shows the banner with retry and continue.
        if (!AppCfg.enableDCB) {
            mainActivity.setBillingListener(billingListener);

            BillingManager.BillingStatus billingStatus = ((MainActivity) getActivity()).getBillingStatus();
            List<BillingManager.PendingOrder> pendingOrderList = KES.shared().getBillingManager().getPendingOrders();

            if (billingStatus != BillingManager.BillingStatus.PaymentProcess && pendingOrderList != null && pendingOrderList.size() > 0) {
                billingStatus = BillingManager.BillingStatus.PaymentFail;
            }

            billingListener.onStatus(billingStatus);
        } else {
            holderBilling.setVisibility(View.GONE);
            billingProgress.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * Fills the welcome layer with the stored auto-response found by the device language and id
     * -3, and with the operator avatar loaded through Glide, which keeps the source image in its
     * disk cache.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AutoResponse autoResponse = dataController.getAutoResponse(Locale.getDefault().getLanguage(), -3);

        if (tvWelcomeMsg != null && autoResponse != null) {
            tvWelcomeMsg.setText(autoResponse.getText());
        }

        if (ivWelcomeAvatar != null && dataController.getOperatorAvatar() != null) {
            Glide.with(this)
                    .load(dataController.getOperatorAvatar().getUrl())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(ivWelcomeAvatar);
        }
    }

    /**
     * Reverses onCreateView. It detaches the billing, gallery and account listeners, drops every
     * callback posted on the handler and releases the view references.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideKeyboard();

        mainActivity.setBillingListener(null);

        btRefresh = null;
        viewCreated = false;
        handler.removeCallbacksAndMessages(null);
        galleryControllerInterface.getGalleryController().unregisterListener(fragmentID);
        KES.shared().getAccountManager().unRegisterListener(accountListener);

        chatController.onDestroyView();
        layerWelcomeMsg = null;
        tvWelcomeMsg = null;
        ivWelcomeAvatar = null;
        progressBar = null;
        holderSend = null;
        tvBillingStatus = null;
        tvError = null;
        holderBilling = null;
        billingProgress = null;
        holderButtons = null;
        btCreditRetry = null;
        btCreditContinue = null;
        // Adapters and layout managers are detached so the recycler views can be released.
        rvDynamicLayout.setLayoutManager(null);
        rvDynamicLayout.setAdapter(null);
        rvDynamicLayout = null;
        rvFeed.setAdapter(null);
        rvFeed = null;
        feedLayoutManager = null;
    }

    /**
     * Two timestamps kept per message in its tag slot.
     */
    class ReadTag {
        public long shownAt;
        public long oldShownAt;
    }

    /**
     * Creates the ReadTag on first use, so later calls for the same message return the same
     * object; a tag of any other type fails the cast.
     */
    protected ReadTag getPhotoCommentTag(PhotoComment p) {
        ReadTag tag = (ReadTag) p.getTag();
        if (tag == null) {
            tag = new ReadTag();
            p.setTag(tag);
        }
        return tag;
    }

    /**
     * Replays the current user through accountListener so balance, form tags and readiness are
     * refreshed on every start, before the chat controller starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        accountListener.onUserChanged(KES.shared().getAccountManager().getUser(true));
        isStarted = true;
        chatController.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
        chatController.onStop();
    }

    /**
     * Called from each load callback and from onCreateView, and it proceeds only on the call where
     * the last missing piece arrives. Posting rinitialize defers the controller switch until the
     * current callback has returned.
     */
    private void initializeData() {
        if (dataInitialized || networkException != null || !viewCreated || !userLoaded || !feedLoaded || suggestedQuestions == null)
            return;

        dataInitialized = true;
        handler.post(rinitialize);
    }

    /**
     * Merges the user's form tags into onboarding, then picks the active controller. With
     * onboarding enabled, an unfinished onboarding or an empty My feed cache shows onboarding;
     * otherwise chat opens. For example, finished onboarding with 0 cached messages still shows
     * onboarding.
     */
    Runnable rinitialize = new Runnable() {
        @Override
        public void run() {
            dataMerged = true;
            onboardingController.mergeTags(formTags);
            boolean hasChatHistory = KES.shared().getFeedManager(null).cacheOf(FeedManager.FeedType.My).getCache().size() > 0;
            if (AppCfg.hasOnboarding && (!onboardingController.isCompleted() || !hasChatHistory)) {
                onboardingController.setActive();
            } else {
                chatController.setActive();
            }
        }
    };

    /**
     * Hides the soft keyboard through the focused view's window token. It needs an attached
     * activity, since getActivity is used directly.
     */
    public void hideKeyboard() {
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Records the error; initializeData then stops proceeding until the fragment is recreated.
     */
    public void showError(Exception e) {
        networkException = e;
        updateUI();
    }

    /**
     * With no error, the spinner stays visible until dataInitialized is set. With an error, the
     * text is the auto-response for the server's error code, or for code 0 when the error is not a
     * KESNetworkException.
     */
    public void updateUI() {
        if (!viewCreated) return;

        if (networkException == null) {
            progressBar.setVisibility(dataInitialized ? View.GONE : View.VISIBLE);
            tvError.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            int errorcode = 0;
            if (networkException instanceof DataFetcher.KESNetworkException) {
                errorcode = ((DataFetcher.KESNetworkException) networkException).error.code;
            }

            tvError.setVisibility(View.VISIBLE);
            tvError.setText(dataController.getAutoResponse(errorcode).getText());
        }
    }

    /**
     * Coordinates sent with every posted question; they stay 0 and 0 until updateLocation finds a
     * fix.
     */
    double longitude = 0, latitude = 0;
    /**
     * Remember which post is waiting on a credit purchase; accountListener.onUserChanged sends it
     * and clears it once the balance is positive.
     */
    boolean fromEditor = false;
    PhotoComment lastPhotoComment = null;

    /**
     * Starts a DCB payment only when DCB is enabled; otherwise it just records the waiting post
     * for the next user change.
     */
    public void buyCredits(boolean fromEditor, PhotoComment photoComment) {
        this.fromEditor = fromEditor;
        lastPhotoComment = photoComment;
        if (AppCfg.enableDCB) {
            mainActivity.getDcb().payDCB(DCB.ServiceID.Question, true, "1 question", "credit");
        }
    }

    /**
     * Retry asks the billing manager to process the pending credits again; continue hides the
     * banner and suppresses billing statuses until the next purchase attempt.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btCreditRetry) {
                KES.shared().getBillingManager().processPendingCredits();
            } else if (v == btCreditContinue) {
                skipBillingError = true;
                billingListener.onStatus(BillingManager.BillingStatus.Idle);
            }
        }
    };

    AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {

        @Override
        public void onLoginFail(Exception error) {

        }

        @Override
        public void onPasswordReset(boolean success, Exception error) {

        }

        @Override
        public void onLoggingIn() {

        }

        // With credits available, it first sends the post that was waiting on a purchase. That is
        // the current chat input as a custom question when it came from the editor, otherwise the
        // stored message. A failed fetch is then recorded as the error; a successful one updates
        // balance, form tags, avatar and age, and may trigger start-up.
        @Override
        public void onUserChanged(User user) {
            if (user.balance > 0) {
                if (fromEditor) {
                    fromEditor = false;
                    // Index -1 marks the question as custom in the analytics event.
                    chatControllerListener.onPostQuestion(-1, chatController.chatInputAdapter.getInputText());
                } else if (lastPhotoComment != null) {
                    KES.shared().getFeedManager(null).postQuestion(lastPhotoComment);
                    lastPhotoComment = null;
                }
            }

            mainActivity.setBalance(user);

            if (user.lastFetchResult != null) {
                networkException = user.lastFetchResult;
            } else {
                userLoaded = true;
                currentBalance = user.balance;
                formTags = user.extra_parameters;

                // The tag under server key "37" supplies the avatar URL to both the chat
                // controller and the activity.
                FormTag tmp = KESUtil.getFormTagByServerKey(formTags, "37");
                if (tmp != null && tmp.tag_value != null) {
                    chatController.setAvatarURL(tmp.tag_value);
                    mainActivity.setUserAvatar(tmp.tag_value);
                }

                tmp = KESUtil.getFormTagByServerKey(formTags, "36");
                if (tmp != null && tmp.tag_value != null) currentAge = tmp.tag_value;

                initializeData();
                // In-app items are offered only when the balance is exactly 0.
                chatController.enableInAppItems(user.balance == 0);
            }

            updateUI();
        }

        @Override
        public void onPasswordChange(boolean success, Exception error) {
        }

        // A notice of insufficient credit starts a purchase only while the chat controller is
        // active.
        @Override
        public void onInsufficientCredit() {
            if (chatController.isActive()) buyCredits(false, null);
        }

        // Only results of form tag writes are forwarded, to onboarding; results of fetches are
        // ignored here.
        @Override
        public void onFormTags(FormTag[] formTags, Exception exception, boolean fromPut) {
            if (fromPut) {
                onboardingController.onFormTagsPutResult(formTags, exception);
            }
        }
    };

    private boolean scrollInitialized;
    private boolean titleVisible = false;

    private FeedManager.QueryParams nextPageNetworkAction = null;
    private int minID = 0;

    /**
     * Registered from onCreate to onDestroy, so callbacks can arrive while no view exists;
     * updateUI returns early in that case.
     */
    FeedManager.OnChangeListener onFeedChange = new FeedManager.OnChangeListener() {

        @Override
        public void onPageLoaded(FeedManager.FeedWrapper wrapper) {
            if (wrapper.exception != null) {
                networkException = wrapper.exception;
            } else {
                feedLoaded = true;
                // Starts as whether the loaded page holds any message; a null or empty array makes
                // it false.
                hasPostedItem = wrapper.photoComments != null && wrapper.photoComments.length > 0;
                initializeData();
            }

            updateUI();
        }

        @Override
        public void onPosting(PhotoComment photoComment) {
        }

        @Override
        public void onPostResult(PhotoComment photoComment, Exception error) {
            // Becomes true after a successful post; a failed post leaves it unchanged.
            hasPostedItem |= error == null;
        }

        @Override
        public void onDeleteResult(int id, int conversationID, Exception e) {

        }

        @Override
        public void onReportResult(int id, Exception e) {

        }

        @Override
        public void onLikeResult(int questionID, int answerID, Exception e) {

        }

        @Override
        public void onMarkAsReadResult(PhotoComment photoComment, Exception error) {

        }

        @Override
        public void onMarkAsPrivateResult(PhotoComment photoComment, Exception error) {
        }

        @Override
        public void onSuggestedQuestions(String[] result, Exception e) {
            if (e != null) {
                networkException = e;
            } else {
                suggestedQuestions = result;
                if (suggestedQuestions == null) suggestedQuestions = new String[0];
                chatController.setSuggestedQuestions(suggestedQuestions);
                onboardingController.setSuggestedQuestions(suggestedQuestions);
                initializeData();
            }

            updateUI();
        }
    };

    private boolean isVisibleToUser = false;

    /**
     * Created together with the fragment; it defers rinitialize, and onDestroyView clears its
     * queue.
     */
    private Handler handler = new Handler();

    /**
     * Marks onboarding complete in preferences. It then switches to chat when onboarding produced
     * a question or the My feed already has cached messages, and posts the question, if any, with
     * its suggested index. With an empty question and an empty cache, neither controller is
     * changed.
     */
    OnboardingController.OnboardingControllerListener onboardingControllerListener = new OnboardingController.OnboardingControllerListener() {
        @Override
        public void onComplete(int index, String question) {
            PreferenceUtils.setOnboardingComplete(getContext(), true);

            // Notify the controller to change accordingly
            if (!TextUtils.isEmpty(question) || KES.shared().getFeedManager(null).cacheOf(FeedManager.FeedType.My).getCache().size() != 0) {
                chatController.setActive();
                if (!TextUtils.isEmpty(question)) chatControllerListener.onPostQuestion(index, question);
            }
        }
    };

    /**
     * After a purchase while chat is active, in-app items are hidden; the chat controller is told
     * about the purchase only if the user has no message yet.
     */
    BillingManager.BillingListener billingListener = new BillingManager.BillingListener() {
        @Override
        public void onPurchased(int quantity) {
            if (chatController.isActive()) {
                chatController.enableInAppItems(false);
                if (!hasPostedItem) chatController.onItemPurchased();
            }
        }

        @Override
        public void onItemPurchased(String productID) {
        }

        @Override
        public void onCreditList(ArrayList<CreditItem> result) {

        }

        // Maps a status to the banner. The spinner is hidden for PaymentFail, InventoryFail,
        // InitFailed and Idle and shown otherwise, the buttons appear only for PaymentFail, and
        // Idle hides the banner. For example, PaymentProcess shows the processing text with the
        // spinner. It uses view fields directly, so it must run only while the view exists.
        @Override
        public void onStatus(BillingManager.BillingStatus status) {
            if (skipBillingError) status = BillingManager.BillingStatus.Idle;

            // Show progress or Error?
            if (status == BillingManager.BillingStatus.PaymentFail || status == BillingManager.BillingStatus.InventoryFail || status == BillingManager.BillingStatus.InitFailed || status == BillingManager.BillingStatus.Idle) {
                billingProgress.setVisibility(View.GONE);
            } else {
                billingProgress.setVisibility(View.VISIBLE);
            }

            // Should we show retry/continue buttons?
            if (status == BillingManager.BillingStatus.PaymentFail) {
                holderButtons.setVisibility(View.VISIBLE);
            } else {
                holderButtons.setVisibility(View.GONE);
            }

            if (status == BillingManager.BillingStatus.Idle) {
                // Hide billing group
                holderBilling.setVisibility(View.GONE);
            } else {
                // Show billing group
                if (status == BillingManager.BillingStatus.Init) {
                    tvBillingStatus.setText(R.string.credit_status_init);
                } else if (status == BillingManager.BillingStatus.InitFailed) {
                    tvBillingStatus.setText(R.string.credit_status_initfail);
                } else if (status == BillingManager.BillingStatus.InventoryFail) {
                    tvBillingStatus.setText(R.string.credit_status_inventoryfail);
                } else if (status == BillingManager.BillingStatus.PaymentProcess) {
                    tvBillingStatus.setText(R.string.credit_status_processing);
                } else if (status == BillingManager.BillingStatus.PaymentFail) {
                    ArrayList<BillingManager.PendingOrder> pending = KES.shared().getBillingManager().getPendingOrders();
                    if (pending != null && pending.size() == 0) {
                    }
                    tvBillingStatus.setText(R.string.credit_status_processing_fail);
                } else if (status == BillingManager.BillingStatus.Disconnected) {
                    tvBillingStatus.setText(R.string.credit_status_disconnected);

                }
                holderBilling.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Does nothing while there is no view.
     */
    public void scrollToPosition(int position) {
        if (rvFeed != null) rvFeed.scrollToPosition(position);
    }

    /**
     * Posts the text as a new question with the stored coordinates, then logs a Question asked
     * event with its origin, the age text and the balance.
     */
    ChatController.ChatControllerListener chatControllerListener = new ChatController.ChatControllerListener() {
        @Override
        public void onPostQuestion(int index, String question) {
            KES.shared().getFeedManager(null).postQuestion(false, PhotoComment.MessageType.Post, question, null, longitude, latitude, null);

            MixPanelHelper.MixpanelEvent event = mixPanelInterface.getMixPanel().createEvent("Question asked");

            // A negative index means the user typed the question; 0 or more is its position in the
            // suggested list.
            if (index < 0) {
                event.add("QuestionType", "custom");
            } else {
                event.add("QuestionType", "suggested").add("Suggested question position", index);
            }

            event.add("Age", currentAge).add("Available credits", currentBalance).track();
        }

        // Deletes the pending message by id, then logs it as suggested only if its text exactly
        // equals one of the suggested questions, otherwise as custom.
        @Override
        public void onDeleteQuestion(PhotoComment photoComment) {
            KES.shared().getFeedManager(null).deletePending(photoComment.getID());

            boolean isSuggested = false;
            //-- Check if the question is suggested
            if (suggestedQuestions != null) {
                for (int i = 0; i < suggestedQuestions.length; i++) {
                    if (suggestedQuestions[i] != null && suggestedQuestions[i].equals(photoComment.message)) {
                        isSuggested = true;
                        break;
                    }
                }
            }

            mixPanelInterface.getMixPanel().createEvent("Delete question")
                    .add("Available credits", currentBalance)
                    .add("Question type", isSuggested ? "suggested" : "custom")
                    .track();
        }

        // Does nothing without a view, and with DCB the payment goes straight to DCB. Otherwise a
        // non-Idle billing state or any pending order is shown in the banner instead of buying. A
        // purchase starts only from Idle, after the age cap check.
        @Override
        public void onPurchase(int index, Payment payment) {
            if (!viewCreated) return;

            if (AppCfg.enableDCB) {
                mainActivity.getDcb().payDCB(DCB.ServiceID.Question, true, "1 question", "credit");
            } else {
                skipBillingError = false;
                BillingManager.BillingStatus billingStatus = ((MainActivity) getActivity()).getBillingStatus();

                List<BillingManager.PendingOrder> pendingOrderList = KES.shared().getBillingManager().getPendingOrders();

                if (pendingOrderList != null && pendingOrderList.size() > 0) {
                    billingStatus = BillingManager.BillingStatus.PaymentFail;
                }

                if (billingStatus != BillingManager.BillingStatus.Idle) {
                    billingListener.onStatus(billingStatus);
                } else {
                    // The cap applies only when both limits are set. Example: ageRestriction 17,
                    // maxQuestions 5, age tag "15", balance 3 and 2 questions asked gives 5 >= 5,
                    // so a limit dialog appears and nothing is bought. An unset or unparsable age
                    // stays 0 and skips the cap.
                    if (ageRestriction > 0 && maxQuestions > 0) {
                        FormTag formTag = KESUtil.getFormTagByServerKey(KES.shared().getAccountManager().getUser().extra_parameters, "36");

                        int age = 0;
                        if (formTag != null && !TextUtils.isEmpty(formTag.tag_value)) {
                            try {
                                age = Integer.parseInt(formTag.tag_value);
                            } catch (NumberFormatException e) {

                            }
                        }

                        // Allow access if age is not set
                        if (age > 0 && age <= ageRestriction) {
                            User user = KES.shared().getAccountManager().getUser();

                            if (user.balance + user.questionCount >= maxQuestions) {
                                new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_purchase_title).setMessage(R.string.dialog_purchase_question_limit).setNegativeButton(R.string.dialog_button_cancel, null).show();
                                return;
                            }
                        }
                    }
                    // Logs the purchase, priced from the matching in-app item, before handing over
                    // to the billing manager.
                    DataController.InAppItem inAppItem = dataController.getInAppItem(payment.getProductID());
                    mixPanelInterface.getMixPanel().createEvent("Credits Purchase")
                            .add("Title", payment.getTitle())
                            .add("Suggested credit position", index)
                            .add("Number of credits", currentBalance)
                            .addPrice(inAppItem)
                            .add("Highlighted", payment.getHighlighted() ? "yes" : "no")
                            .track();
                    KES.shared().getBillingManager().buyCredits(getActivity(), payment.getProductID());
                }
            }
        }

        @Override
        public ChatFragment getFragment() {
            return ChatFragment.this;
        }
    };

    /**
     * Adds the chat_message_divider dimension, truncated to whole pixels once in the constructor,
     * above and below every item, so two neighbouring messages are spaced by twice that amount.
     */
    public class DividerItemDecoration extends RecyclerView.ItemDecoration {
        int divider = 0;

        public DividerItemDecoration(Context context) {
            divider = (int) context.getResources().getDimension(R.dimen.chat_message_divider);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.top = divider;
            outRect.bottom = divider;
        }
    }
}
