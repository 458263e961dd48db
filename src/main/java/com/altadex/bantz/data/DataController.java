/*
 * Singleton cache of app content loaded through Parse queries: emoji packages with their emojis,
 * banners, auto-responses, onboarding questions, payment items, settings, an app list and an
 * author image. fetchData starts one background query per kind. A fetch normally starts only when
 * no query of its kind is pending and its data is absent. Its callback fills the matching map and
 * then notifies every registered DataControllerListener with null or the error. setupQuery chooses
 * cache-first or network-first from the age of the last recorded download, and tasksCompleted
 * stores that time once every kind has loaded. The class also tracks purchase availability per
 * product id and the state of emoji reports, and most getters may only be called once the matching
 * fetch has succeeded.
 */
package com.altadex.bantz.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.SparseArray;

import com.altadex.bantz.PreferenceUtils;
import com.altadex.bantz.R;
import com.altadex.bantz.util.Preferences;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataController {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is both the Parse cache age
     * limit and the threshold setupQuery uses to decide whether to go to the network first.
     */
    public static final long MAX_CACHE_AGE = 24 * 60 * 60 * 1000;

    /**
     * Created by the first getInstance call and kept afterwards; release clears only listeners,
     * not this reference.
     */
    private static DataController sInstance;

    /**
     * Each query field is non-null while its fetch is pending and stops a second fetch of the same
     * kind from starting. fetchSettings, fetchAuthor and fetchParseApps clear theirs on every
     * callback, fetchPackages on success or a non-cache-miss error, and the rest only on a
     * non-cache-miss error.
     */
    ParseQuery packageQuery;
    ParseQuery bannerQuery;
    ParseQuery autoResponseQuery;
    ParseQuery onboardingQuestionQuery;
    ParseQuery paymentQuery;
    ParseQuery settingsQuery;
    ParseQuery authorQuery;
    ParseQuery parseAppsQuery;

    /**
     * These stay null until their first successful fetch, and tasksCompleted and several getters
     * treat null as not loaded yet. packageList and emojiList are keyed by Parse object id.
     */
    HashMap<String, EmojiPackageWrapper> packageList;
    HashMap<String, Banner> bannerList;
    HashMap<String, SparseArray<AutoResponse>> autoResponses;
    /**
     * Read by getAutoResponse(int), which therefore needs auto-responses loaded before it is
     * called.
     */
    SparseArray<AutoResponse> autoResponseNoLang;
    SparseArray<OnboardingQuestion> onboardingQuestions;
    SparseArray<Payment> inAppItems;
    ArrayList<ParseApps> parseApps;
    HashMap<String, Emoji> emojiList;
    HashMap<String, Settings> settings;
    ParseFile authorImage;

    /**
     * Time of a network-first query prepared by setupQuery; 0 means nothing waits to be stored.
     * tasksCompleted writes it to preferences and resets it.
     */
    long networkDownloadTime;

    /**
     * Set by setUnlimited and read by every InAppItem in isAvailable, so turning it on opens all
     * products at once, including ones already cached.
     */
    private boolean unlimited = false;
    /**
     * Set by checkOldApp and never cleared; copied into each InAppItem that getInAppItem creates
     * afterwards.
     */
    boolean mOldAppPresent = false;
    /**
     * Takes the place of a null check for the author fetch, whose only result is an image that may
     * stay null.
     */
    boolean authorFetched = false;

    /**
     * Report states; None is never stored, only returned by getReportStatus for emojis with no
     * entry.
     */
    public enum DataStatus {None, InProgress, Success};

    /**
     * One InAppItem per product id, created lazily by getInAppItem so all callers share the same
     * instance.
     */
    HashMap<String, InAppItem> paidPackages;

    /**
     * Report state per emoji object id: InProgress while a save runs, Success after it, no entry
     * otherwise.
     */
    HashMap<String, DataStatus> reported;

    ArrayList<EmojiPackage> packages = new ArrayList<EmojiPackage>();
    /**
     * Called in registration order; addListener and removeListener throw on duplicate or missing
     * entries.
     */
    ArrayList<DataControllerListener> listeners = new ArrayList<DataControllerListener>();
    /**
     * Receives each upload result forwarded by onFileUploadResult.
     */
    ArrayList<OnboardingQuestion.OnboardingQuestionInterface> onboardingQuestionInterfaces = new ArrayList<OnboardingQuestion.OnboardingQuestionInterface>();

    Context mContext;

    /**
     * Private, so instances come only from getInstance. checkOldApp runs last because it walks
     * paidPackages, which must exist by then; no listeners are registered yet, so its notification
     * reaches nobody.
     */
    private DataController(Context context) {
        networkDownloadTime = 0;
        mContext = context;
        paidPackages = new HashMap<String, InAppItem>();
        reported = new HashMap<String, DataStatus>();

        checkOldApp();
    }

    public ParseFile getOperatorAvatar() {
        return authorImage;
    }

    /**
     * Inner class so isAvailable can read the controller's unlimited flag. price starts at -1,
     * which getInAppItemPrice shows as unavailable until a real price is set.
     */
    public class InAppItem {
        public boolean fromOldApp = false;
        public boolean fromInAppPurchase = false;
        public double price = -1;
        public String currency;
        public boolean isAvailable() {
            return unlimited || fromOldApp || fromInAppPurchase;
        }
    }

    /**
     * Picks the label in this order: a null item gives free, an available item gives open, a
     * negative price gives unavailable, otherwise the paid format string gets price and currency.
     * For example, an unavailable item with price 0.99 and currency EUR yields the paid string
     * filled with 0.99 and EUR.
     */
    public static String getInAppItemPrice(Resources res, InAppItem iap) {
        return iap == null ?
                res.getString(R.string.package_free) :
                (iap.isAvailable() ?
                        res.getString(R.string.package_open) :
                        (iap.price < 0 ?
                                res.getString(R.string.package_unavailable) :
                                String.format(res.getString(R.string.package_paid), iap.price, iap.currency)
                        )

                );
    }

    public void setUnlimited() {
        unlimited = true;
    }

    /**
     * Returns null for a null or empty product id, which getInAppItemPrice then shows as free.
     * Otherwise it returns the cached entry, or creates one that is marked as from the old app if
     * that app was already detected.
     */
    public InAppItem getInAppItem(String productid) {
        InAppItem iap = null;
        if (!TextUtils.isEmpty(productid)) {
            iap = paidPackages.get(productid);
            if (iap == null) {
                iap = new InAppItem();
                iap.fromInAppPurchase = false;
                iap.fromOldApp = mOldAppPresent;
                paidPackages.put(productid, iap);
            }
        }
        return iap;
    }

    /**
     * Linear search by product id over the payment items. It throws IllegalStateException before
     * payments have loaded and returns null when nothing matches; productid must not be null.
     */
    public Payment getConsumableItem(String productid) {
        if (inAppItems == null)
            throw new IllegalStateException();
        for (int i = 0; i < inAppItems.size(); i++)
            if (productid.equals(inAppItems.valueAt(i).getProductID()))
                return inAppItems.valueAt(i);
        return null;
    }

    /**
     * Sends the same notice checkOldApp sends after detection: fromNetwork false and no error.
     */
    public void broadcastPackageChanged() {
        for (int i = 0, l = listeners.size(); i < l; i++)
            listeners.get(i).onPackageChanged(false, null);
    }

    // returns true if old app present
    public boolean checkOldApp() {
        // Once detection has succeeded, later calls return true without asking PackageManager
        // again.
        boolean retval = mOldAppPresent;
        if (!retval) {
            try {
                PackageManager pm = mContext.getPackageManager();
                // getPackageInfo throws NameNotFoundException when the named package is not
                // installed, so reaching the next line means it is present.
                pm.getPackageInfo("com.altadex.gazmoji", PackageManager.GET_ACTIVITIES);
                mOldAppPresent = retval = true;
                // Only entries created before detection need this update; entries created later
                // take the flag from getInAppItem. Here only product ids starting with autounlock
                // are marked.
                for (Map.Entry<String, InAppItem> entry : paidPackages.entrySet()) {
                    if (entry.getKey().startsWith("autounlock"))
                        entry.getValue().fromOldApp = true;
                }

                for (int i = 0, l = listeners.size(); i < l; i++)
                    listeners.get(i).onPackageChanged(false, null);

            } catch (PackageManager.NameNotFoundException _e) {
                // old app not installed
            }
        }
        return retval;
    }

    /**
     * The application context is stored rather than the caller's, so the singleton does not keep
     * an activity alive. The context passed on later calls is ignored.
     */
    public static DataController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DataController(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Only listeners are dropped; loaded data, pending queries and report state remain.
     */
    public void release() {
        listeners.clear();
    }

    /**
     * Adding the same interface twice is silently ignored, unlike addListener, which throws.
     */
    public void addFileUploadListener(OnboardingQuestion.OnboardingQuestionInterface e) {
        int i = onboardingQuestionInterfaces.indexOf(e);
        if (i < 0) onboardingQuestionInterfaces.add(e);
    }
    public void removeFileUploadListener(OnboardingQuestion.OnboardingQuestionInterface e) {
        onboardingQuestionInterfaces.remove(e);
    }

    /**
     * Registering a listener twice throws IllegalStateException instead of producing duplicate
     * callbacks.
     */
    public void addListener(DataControllerListener listener) {
        if (listeners.indexOf(listener) >= 0)
            throw new IllegalStateException("listener already registered");
        listeners.add(listener);
    }

    /**
     * Throws IllegalStateException when the listener is not registered, so each add must be paired
     * with exactly one remove.
     */
    public void removeListener(DataControllerListener listener) {
        if (listeners.indexOf(listener) < 0)
            throw new IllegalStateException("listener does not exist");

        listeners.remove(listener);
    }

    /**
     * Matches names case-insensitively, lower-casing both sides with the English locale so the
     * result does not depend on the device locale. It returns the first match in hash map order,
     * or null for an empty name or no match; packageList must have loaded.
     */
    public EmojiPackage getPackageByName(String packageName) {
        EmojiPackage retval = null;
        if (!TextUtils.isEmpty(packageName)) {
            packageName = packageName.toLowerCase(Locale.ENGLISH);
            for (EmojiPackageWrapper pw : packageList.values()) {
                EmojiPackage pak = pw.getEmojiPackage();
                if (packageName.equals(pak.getPackageName().toLowerCase(Locale.ENGLISH))) {
                    retval = pak;
                    break;
                }
            }
        }
        return retval;
    }

    public EmojiPackageWrapper getPackage(String id) {
        return packageList.get(id);
    }

    public Emoji getEmoji(String id) {
        return emojiList.get(id);
    }

    /**
     * Appends every package wrapper to dest, then sorts all of dest by package order number,
     * including entries it already held. Throws IllegalStateException before the first successful
     * package fetch.
     */
    public void getPackageList(List<EmojiPackageWrapper> dest) {
        if (packageList == null)
            throw new IllegalStateException("no package list received");

        for (EmojiPackageWrapper pw : packageList.values())
            dest.add(pw);
        Collections.sort(dest, new PackageOrderComparator());

    }

    /**
     * Looks in the language-less table. When errorCode has no response, the entry for code 0 is
     * returned, or null if that is also missing. For example, with entries for 0 and 404, code 500
     * yields the code-0 response.
     */
    public AutoResponse getAutoResponse(int errorCode) {
        AutoResponse r = autoResponseNoLang.get(errorCode);
        if (r == null) // catch-all response
            r = autoResponseNoLang.get(0);
        return r;
    }

    /**
     * Unlike the single-argument form, this has no fallback to code 0 or to another language; an
     * unknown language or code gives null.
     */
    public AutoResponse getAutoResponse(String lang, int errorCode) {
        SparseArray<AutoResponse> tmp = autoResponses.get(lang);
        return (tmp == null) ? null : tmp.get(errorCode);
    }

    /**
     * Only emojis with an image are added, the same filter used when filling emojiList; dest is
     * then sorted by emoji order number.
     */
    public void getEmojiList(EmojiPackage emojiPackage, List<Emoji> dest) {
        List<Emoji> src = emojiPackage.getEmojis();
        for (int i = 0; i < src.size(); i++) {
            Emoji e = src.get(i);
            if (e.getImage() != null)
                dest.add(src.get(i));
        }
        Collections.sort(dest, new EmojiOrderComparator());
    }

    /**
     * Appends every loaded banner and sorts dest by banner order number; bannerList must have
     * loaded.
     */
    public void getBannerList(List<Banner> dest) {
        for (Banner banner : bannerList.values())
            dest.add(banner);
        Collections.sort(dest, new BannerComparator());
    }

    public void getParseAppList(List<ParseApps> dest){
        for(int i = 0; i < parseApps.size(); i++){
            dest.add(parseApps.get(i));
        }
    }
    /**
     * Linear search in order-number order; key must not be null because equals is called on it.
     */
    public OnboardingQuestion getQuestionByServerKey(String key) {
        for (int i = 0; i < onboardingQuestions.size(); i++) {
            OnboardingQuestion oq = onboardingQuestions.valueAt(i);
            if (key.equals(oq.getServerKey()))
                return oq;
        }
        return null;
    }


    /**
     * Throws IllegalStateException before payments have loaded. Items come out in ascending order
     * number because SparseArray keeps its keys sorted.
     */
    public void getConsumableItems(List<Payment> dest) {
        if (inAppItems == null)
            throw new IllegalStateException();
        for (int i = 0; i < inAppItems.size(); i++)
            dest.add(inAppItems.valueAt(i));
    }

    public Settings getSetting(String key) {
        return settings.get(key);
    }

    /**
     * Adds questions in ascending order number, the key order SparseArray keeps.
     */
    public void getOnboardingQuestions(List<OnboardingQuestion> dest) {
        for (int i = 0; i < onboardingQuestions.size(); i++)
            dest.add(onboardingQuestions.valueAt(i));
    }

    /**
     * Starts only when no package query is pending and either nothing is loaded or skipCache asks
     * for a reload. For example, with packages loaded and no query pending, skipCache false
     * returns at once. skipCache true queries the network only and bypasses setupQuery and its
     * download-time bookkeeping.
     */
    public void fetchPackages(boolean skipCache) {
        if (!(packageQuery == null && (packageList == null || skipCache)))
            return;


        packageQuery = EmojiPackage.getQuery();
        // Loads the emoji objects together with each package, so getEmojis returns full objects.
        packageQuery.include("emojis");
        if (skipCache)
            packageQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        else
            setupQuery(packageQuery);
        packageQuery.findInBackground(new FindCallback<EmojiPackage>() {
            @Override
            public void done(List<EmojiPackage> list, ParseException e) {
                if (e != null) {
                    // A cache miss notifies no listener and leaves packageQuery set.
                    if (e.getCode() != ParseException.CACHE_MISS) {
                        // Read before packageQuery is cleared on the next line, because the flag
                        // comes from that query's cache policy.
                        boolean fromNetwork = packageQuery.getCachePolicy() == ParseQuery.CachePolicy.NETWORK_ONLY;
                        packageQuery = null;
                        for (int i = 0, l = listeners.size(); i < l; i++)
                            listeners.get(i).onPackageChanged(fromNetwork, e);
                    }
                } else {
                    // A reload merges into the existing maps: wrappers already present are kept by
                    // object id, and packages missing from the new result stay in the map.
                    if (packageList == null) {
                        packageList = new HashMap<String, EmojiPackageWrapper>();
                        emojiList = new HashMap<String, Emoji>();
                    }
                    for (int i = 0, l = list.size(); i < l; i++) {
                        EmojiPackage pak = list.get(i);
                        // Hidden packages and packages without emojis are skipped entirely.
                        if (pak.isVisible()) {
                            List<Emoji> src = pak.getEmojis();
                            if (src == null || src.size() == 0)
                                continue;

                            EmojiPackageWrapper pw = packageList.get(pak.getObjectId());
                            if (pw == null) {
                                pw = new EmojiPackageWrapper(mContext, pak);
                                packageList.put(pak.getObjectId(), pw);
                            }
                            for (int j = 0; j < src.size(); j++) {
                                Emoji em = src.get(j);
                                // Emojis without an image stay out of emojiList, so getEmoji
                                // returns null for them.
                                if (em.getImage() != null)
                                    emojiList.put(em.getObjectId(), src.get(j));
                            }
                        }
                    }

                    // fromNetwork is true only for a network-only query, that is one started with
                    // skipCache. packageQuery is cleared after this loop because the loop reads
                    // its cache policy.
                    for (int i = 0, l = listeners.size(); i < l; i++)
                        listeners.get(i).onPackageChanged(packageQuery.getCachePolicy() == ParseQuery.CachePolicy.NETWORK_ONLY, null);
                    packageQuery = null;
                }
            }
        });
    }

    private void fetchBanners() {
        if (!(bannerQuery == null && bannerList == null))
            return;

        bannerQuery = Banner.getQuery();
        // Loads the linked package so its visibility can be checked below.
        bannerQuery.include("package");
        setupQuery(bannerQuery);
        bannerQuery.findInBackground(new FindCallback<Banner>() {
            @Override
            public void done(List<Banner> banners, ParseException e) {
                if (e != null) {
                    if (e.getCode() != ParseException.CACHE_MISS) {
                        bannerQuery = null;
                        for (int i = 0, l = listeners.size(); i < l; i++)
                            listeners.get(i).onBannerChanged(e);
                    }
                } else {
                    if (bannerList == null)
                        bannerList = new HashMap<String, Banner>();
                    for (int i = 0; i < banners.size(); i++) {
                        Banner banner = banners.get(i);
                        // A banner is kept only if it and its package are visible and its image
                        // file has a URL.
                        if (banner.isVisible() && banner.getPackage().isVisible()) {
                            ParseFile pf = banner.getImage();
                            if (pf != null && pf.getUrl() != null)
                                bannerList.put(banner.getObjectId(), banner);
                        }
                    }

                    for (int i = 0, l = listeners.size(); i < l; i++)
                        listeners.get(i).onBannerChanged(null);
                }
            }
        });
    }

    private void fetchAutoResponse() {
        // On success the query field stays set, so from then on the loaded map alone keeps later
        // calls from fetching again.
        if (!(autoResponseQuery == null && autoResponses == null))
            return;

        autoResponseQuery = AutoResponse.getQuery();
        setupQuery(autoResponseQuery);
        autoResponseQuery.findInBackground(new FindCallback<AutoResponse>() {
            @Override
            public void done(List<AutoResponse> autoResponse, ParseException e) {
                if (e != null) {
                    if (e.getCode() != ParseException.CACHE_MISS) {
                        autoResponseQuery = null;
                        for (int i = 0, l = listeners.size(); i < l; i++)
                            listeners.get(i).onAutoResponseChanged(e);
                    }
                } else {
                    if (autoResponses == null) {
                        autoResponses = new HashMap<String, SparseArray<AutoResponse>>();
                    }
                    for (int i = 0; i < autoResponse.size(); i++) {
                        AutoResponse r = autoResponse.get(i);
                        // Responses are grouped by language, then by error code; a later response
                        // with the same language and code replaces the earlier one.
                        SparseArray<AutoResponse> tmp = autoResponses.get(r.getLanguage());
                        if (tmp == null) {
                            tmp = new SparseArray<AutoResponse>();
                            // Responses without a language are the fallback; until they are seen, the
                            // first language's table stands in.
                            if (autoResponseNoLang == null || TextUtils.isEmpty(r.getLanguage()))
                                autoResponseNoLang = tmp;
                            autoResponses.put(r.getLanguage(), tmp);
                        }
                        tmp.put(r.getErrorCode(), r);
                    }

                    for (int i = 0, l = listeners.size(); i < l; i++)
                        listeners.get(i).onAutoResponseChanged(null);

                }
            }
        });
    }

    private void fetchOnboardingQuestions() {
        if (!(onboardingQuestionQuery == null && onboardingQuestions == null))
            return;

        onboardingQuestionQuery = OnboardingQuestion.getQuery();
        setupQuery(onboardingQuestionQuery);
        onboardingQuestionQuery.findInBackground(new FindCallback<OnboardingQuestion>() {
            @Override
            public void done(List<OnboardingQuestion> onboardingQuestion, ParseException e) {
                if (e != null) {
                    if (e.getCode() != ParseException.CACHE_MISS) {
                        onboardingQuestionQuery = null;
                        for (int i = 0, l = listeners.size(); i < l; i++)
                            listeners.get(i).onOnboardingQuestionChanged(e);
                    }
                } else {
                    // Questions are keyed by order number, so when two share a number only the
                    // later one remains.
                    if (onboardingQuestions == null)
                        onboardingQuestions = new SparseArray<OnboardingQuestion>();
                    for (int i = 0; i < onboardingQuestion.size(); i++) {
                        OnboardingQuestion oq = onboardingQuestion.get(i);
                        List<Action> actions = oq.getActions();
                        // A question without actions is left out; the others still load.
                        if (actions == null)
                            continue;
                        // Gives each kept question a reference to this controller.
                        oq.dataController = DataController.this;
                        onboardingQuestions.put(oq.getOrderNumberIndex(), oq);
                    }

                    // restore saved answers
                    PreferenceUtils.getOnboardingAnswer(mContext, onboardingQuestions);

                    for (int i = 0, l = listeners.size(); i < l; i++)
                        listeners.get(i).onOnboardingQuestionChanged(null);
                }
            }
        });
    }

    /**
     * Clears the answer of every loaded question; onboardingQuestions must have loaded.
     */
    public void clearOnboardingAnswers() {
        List<OnboardingQuestion> list = new ArrayList<OnboardingQuestion>();
        getOnboardingQuestions(list);
        for (int i = 0; i < list.size(); i++)
            list.get(i).clearAnswer();
    }

    private void fetchPayments() {
        if (!(paymentQuery == null && inAppItems == null))
            return;

        paymentQuery = Payment.getQuery();
        setupQuery(paymentQuery);
        paymentQuery.findInBackground(new FindCallback<Payment>() {
            @Override
            public void done(List<Payment> payments, ParseException e) {
                if (e != null) {
                    if (e.getCode() != ParseException.CACHE_MISS) {
                        paymentQuery = null;
                        for (int i = 0, l = listeners.size(); i < l; i++)
                            listeners.get(i).onInAppItemsChanged(e);
                    }
                } else {
                    if (inAppItems == null)
                        inAppItems = new SparseArray<Payment>();
                    for (int i = 0; i < payments.size(); i++) {
                        Payment p = payments.get(i);
                        // Keyed by order number, which sets the order getConsumableItems returns.
                        inAppItems.put(p.getOrderNumberIndex(), p);
                    }

                    for (int i = 0, l = listeners.size(); i < l; i++)
                        listeners.get(i).onInAppItemsChanged(null);
                }
            }
        });
    }

    /**
     * Re-sends onInAppItemsChanged with no error to every listener, but only once payment items
     * have loaded.
     */
    public void doCallbacks() {
        if (inAppItems != null)
            for (int i = 0, l = listeners.size(); i < l; i++)
                listeners.get(i).onInAppItemsChanged(null);
    }

    private void fetchSettings() {
        if (!(settingsQuery == null && settings == null))
            return;

        settingsQuery = Settings.getQuery();
        setupQuery(settingsQuery);
        settingsQuery.findInBackground(new FindCallback<Settings>() {
            @Override
            public void done(List<Settings> settingses, ParseException e) {
                // Cleared before either branch, so after any error, including a cache miss, the
                // next fetchData tries again.
                settingsQuery = null;
                if (e != null) {
                    if (e.getCode() != ParseException.CACHE_MISS)
                        for (int i = 0, l = listeners.size(); i < l; i++)
                            listeners.get(i).onDataChanged(e);
                } else {
                    if (settings == null)
                        settings = new HashMap<String, Settings>();
                    for (int i = 0; i < settingses.size(); i++) {
                        Settings s = settingses.get(i);
                        // Keyed by setting key; a duplicate key keeps the last setting.
                        settings.put(s.getKey(), s);
                    }

                    for (int i = 0, l = listeners.size(); i < l; i++)
                        listeners.get(i).onDataChanged(null);
                }
            }
        });
    }

    private void fetchAuthor() {
        // Checks authorFetched instead of a null map because the only result kept is an image.
        if (!(authorQuery == null && !authorFetched))
            return;

        authorQuery = Author.getQuery();
        setupQuery(authorQuery);
        authorQuery.findInBackground(new FindCallback<Author>() {
            @Override
            public void done(List<Author> authors, ParseException e) {
                authorQuery = null;
                if (e != null) {
                    if (e.getCode() != ParseException.CACHE_MISS)
                        for (int i = 0, l = listeners.size(); i < l; i++)
                            listeners.get(i).onDataChanged(e);
                } else {
                    // Marked fetched even when no talent author exists, in which case
                    // getOperatorAvatar keeps returning null.
                    authorFetched = true;
                    for (int i = 0; i < authors.size(); i++) {
                        Author a = authors.get(i);
                        // Only the first author flagged as talent supplies the image.
                        if (a.isTalent()) {
                            authorImage = a.getImage();
                            break;
                        }
                    }

                    for (int i = 0, l = listeners.size(); i < l; i++)
                        listeners.get(i).onDataChanged(null);
                }
            }
        });
    }

    private void fetchParseApps(){
        if (!(parseAppsQuery == null && parseApps == null))
            return;

        parseAppsQuery = VendorApps.getQuery();
        setupQuery(parseAppsQuery);

        parseAppsQuery.findInBackground(new FindCallback<ParseApps>() {
            @Override
            public void done(List<ParseApps> apps, ParseException e) {
                parseAppsQuery = null;
                if (e != null) {
                    if (e.getCode() != ParseException.CACHE_MISS)
                        for (int i = 0, l = listeners.size(); i < l; i++)
                            listeners.get(i).onDataChanged(e);
                } else {
                    if(parseApps == null)
                        parseApps = new ArrayList<ParseApps>();

                    for (int i = 0; i < apps.size(); i++) {
                        ParseApps app = apps.get(i);
                        // Hidden apps are left out; the list is only appended to.
                        if(app.isVisible())
                            parseApps.add(apps.get(i));
                    }

                    for (int i = 0, l = listeners.size(); i < l; i++)
                        listeners.get(i).onDataChanged(null);
                }
            }
        });
    }

    /**
     * Starts every fetch. Each runs in the background, so completion order need not follow this
     * order. Calling again restarts only fetches whose data is missing and whose query is not
     * pending; tasksCompleted tells when everything has arrived.
     */
    public void fetchData() {
        fetchSettings();
        fetchPackages(false);
        fetchBanners();
        fetchOnboardingQuestions();
        fetchAutoResponse();
        fetchPayments();
        fetchParseApps();
        fetchAuthor();
    }

    public String dataCheck() { // attaches settings to questions and reports unknown onboarding actions
        String retval = "";
        // Needs settings and onboarding questions loaded. Each setting whose key equals a
        // question's server key is attached to that question.
        for (Settings s : settings.values()) {
            OnboardingQuestion oq = getQuestionByServerKey(s.getKey());
            if (oq != null)
                oq.setSettings(s);
        }

        // Every action of unknown type adds one message, each ending in a space, so two unknown
        // actions give two messages. The method returns null rather than an empty string when
        // there are none.
        for (int i = 0; i < onboardingQuestions.size(); i++) {
            OnboardingQuestion oq = onboardingQuestions.valueAt(i);
            for (int j = 0; j < oq.getActions().size(); j++) {
                Action a = oq.getActions().get(j);
                if (a.getActionType() == Action.ActionType.Unknown)
                    retval += String.format("unknown onboarding action [%s] ", a.getActionTypeString());
            }
        }

        return retval.length() > 0 ? retval : null;
    }

    /**
     * True only when all eight kinds have loaded. At that point a pending network download time is
     * written to preferences once and reset, so that time is stored only after a full load
     * succeeded.
     */
    public boolean tasksCompleted() {
        boolean retval = (packageList != null &&
                bannerList != null &&
                autoResponses != null &&
                onboardingQuestions != null &&
                inAppItems != null &&
                settings != null &&
                authorFetched &&
                parseApps != null);

        if (retval && networkDownloadTime != 0) {
            Preferences.setLastDownloadTime(mContext, networkDownloadTime);
            networkDownloadTime = 0;
        }

        return retval;
    }

    /**
     * Sends at most one report per emoji while one is pending or has succeeded. The InProgress
     * entry blocks repeats, and ReportCallback removes it on failure so the emoji can be reported
     * again.
     */
    public void reportEmoji(Emoji e) {
        if (!reported.containsKey(e.getObjectId())) {
            reported.put(e.getObjectId(), DataStatus.InProgress);
            // Increments the counter on the Emoji object, then saves it in the background; the
            // result arrives in ReportCallback.
            e.increment("reportedCount", 1);
            e.saveInBackground(new ReportCallback(e));
        }

    }

    /**
     * Emojis never reported, or whose report failed, give None.
     */
    public DataStatus getReportStatus(Emoji e) {
        DataStatus status = reported.get(e.getObjectId());
        if (status == null)
            status = DataStatus.None;
        return status;
    }

    /**
     * Sorts ascending by package order number. Equal numbers compare as 0, so Collections.sort,
     * being stable, keeps their current relative order.
     */
    public class PackageOrderComparator implements Comparator<EmojiPackageWrapper> {
        @Override
        public int compare(EmojiPackageWrapper t, EmojiPackageWrapper t1) {
            return t.getEmojiPackage().getOrderNumberIndex() < t1.getEmojiPackage().getOrderNumberIndex() ? -1 : (t.getEmojiPackage().getOrderNumberIndex() > t1.getEmojiPackage().getOrderNumberIndex() ? 1 : 0);
        }
    }

    /**
     * Same ascending order-number rule, applied to banners.
     */
    public class BannerComparator implements Comparator<Banner> {
        @Override
        public int compare(Banner t, Banner t1) {
            return t.getOrderNumberIndex() < t1.getOrderNumberIndex() ? -1 : (t.getOrderNumberIndex() > t1.getOrderNumberIndex() ? 1 : 0);
        }
    }

    /**
     * Same ascending order-number rule, applied to emojis.
     */
    public class EmojiOrderComparator implements Comparator<Emoji> {
        @Override
        public int compare(Emoji t, Emoji t1) {
            return t.getOrderNumberIndex() < t1.getOrderNumberIndex() ? -1 : (t.getOrderNumberIndex() > t1.getOrderNumberIndex() ? 1 : 0);
        }
    }

    public void onFileUploadResult(OnboardingQuestion oq) {
        if (!oq.isUploadError()) // save the answer only if the upload succeeded
            oq.saveAnswer(mContext);

        // Every registered interface hears the result, whether or not the upload failed.
        for (int i = 0; i < onboardingQuestionInterfaces.size(); i++)
            onboardingQuestionInterfaces.get(i).onFileUploadResult(oq);
    }

    /**
     * Network-first when the last recorded download is more than a day old, cache-first otherwise.
     * For example, a last download 30 hours ago gives 108,000,000 ms, above 86,400,000, so the
     * query uses NETWORK_ELSE_CACHE and networkDownloadTime is set for tasksCompleted to store.
     */
    private void setupQuery(ParseQuery q) {
        long current = System.currentTimeMillis();

        q.setMaxCacheAge(MAX_CACHE_AGE);
        long lastDownload = Preferences.getLastDownloadTime(mContext);
        if (current - lastDownload > MAX_CACHE_AGE) {
            networkDownloadTime = current;
            q.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        } else {
            q.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        }
    }

    /**
     * Handles the save started by reportEmoji. Success records Success; failure removes the entry,
     * so getReportStatus returns None and reportEmoji may try again. Listeners get onReport in
     * both cases.
     */
    class ReportCallback implements SaveCallback {
        Emoji emoji;

        public ReportCallback(Emoji emoji) {
            this.emoji = emoji;
        }

        @Override
        public void done(ParseException e) {
            boolean success = (e==null);
            if (success)
                reported.put(emoji.getObjectId(), DataStatus.Success);
            else
                reported.remove(emoji.getObjectId());
            for (int i = 0, l = listeners.size(); i < l; i++) {
                listeners.get(i).onReport(emoji, success);
            }

        }
    }

    /**
     * Each callback receives null on success or the failing exception. onPackageChanged also says
     * whether the data came from a network-only reload, and onDataChanged is shared by the
     * settings, author and app-list fetches.
     */
    public interface DataControllerListener {
        public void onPackageChanged(boolean fromNetwork, Exception e);
        public void onBannerChanged(Exception e);
        public void onAutoResponseChanged(Exception e);
        public void onOnboardingQuestionChanged(Exception e);
        public void onInAppItemsChanged(Exception e);
        public void onDataChanged(Exception e);
        public void onReport(Emoji e, boolean success);
    }
}
