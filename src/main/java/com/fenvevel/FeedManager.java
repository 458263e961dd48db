package com.fenvevel;

import android.content.Context;
import android.content.Intent;

import com.fenvevel.model.PhotoComment;
import com.fenvevel.model.StrUtil;
import com.fenvevel.model.User;
import com.fenvevel.net.DataFetcher;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The question feeds of the logged-in user: loading pages into their {@link FeedCache}, posting,
 * deleting, marking as read and the suggested questions. Listeners are called on the main thread.
 */
public class FeedManager {

    public enum FeedType {
        My
    }

    public interface OnChangeListener {
        /**
         * A page arrived, or failed (wrapper.exception).
         */
        void onPageLoaded(FeedWrapper wrapper);

        void onPosting(PhotoComment photoComment);

        void onPostResult(PhotoComment photoComment, Exception error);

        void onDeleteResult(int id, int conversationID, Exception e);

        void onReportResult(int id, Exception e);

        void onLikeResult(int questionID, int answerID, Exception e);

        void onMarkAsReadResult(PhotoComment photoComment, Exception error);

        void onMarkAsPrivateResult(PhotoComment photoComment, Exception error);

        void onSuggestedQuestions(String[] result, Exception e);
    }

    /**
     * A loaded page: max_id and appended as the query had them; unreadItems marks a page of
     * unread items only, which this manager never loads.
     */
    public static class FeedWrapper extends ResultWrapper {
        public Integer max_id;
        public boolean unreadItems;
        public boolean appended;
        public boolean flag_feedBottomReached;
        public PhotoComment[] photoComments;
    }

    /**
     * What the other calls answer: the posted question, the user after a change, suggestions.
     */
    static class CallResult extends ResultWrapper {
        PhotoComment posted;
        User user;
        String[] suggested;
    }

    /**
     * One backend call whose answer goes into a CallResult.
     */
    abstract static class Call extends NetworkExecutable<CallResult> {
        @Override
        protected CallResult getResultWrapper() {
            return new CallResult();
        }
    }

    /**
     * A page query; load() may run again with the same values.
     */
    public class QueryParams {
        final FeedType type;
        Integer maxID = null;
        boolean appended = false;

        QueryParams(FeedType type) {
            this.type = type;
        }

        /**
         * Only items with this id or lower.
         */
        public void setMaxID(int maxID) {
            this.maxID = maxID;
        }

        public void setAppended(boolean appended) {
            this.appended = appended;
        }

        public void load() {
            loadPage(this);
        }
    }

    static final int PAGE_SIZE = 10;
    /** The backend's error code for a question refused for lack of credit. */
    static final int INSUFFICIENT_CREDIT = 402;

    private final KES session;
    private final Context context;
    private final ArrayList<OnChangeListener> listeners = new ArrayList<>();
    private final FeedCache[] caches = new FeedCache[FeedType.values().length];
    /** Local ids count down from -2, as -1 is the list footer's id. */
    private int nextLocalID = -2;

    FeedManager(KES session, Context context) {
        this.session = session;
        this.context = context;
        for (int i = 0; i < caches.length; i++) caches[i] = new FeedCache();
    }

    public FeedCache cacheOf(FeedType type) {
        return caches[type.ordinal()];
    }

    public void registerOnChangeListener(OnChangeListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterOnChangeListener(OnChangeListener listener) {
        listeners.remove(listener);
    }

    private OnChangeListener[] listeners() {
        return listeners.toArray(new OnChangeListener[listeners.size()]);
    }

    private String token() {
        return session.getAccountManager().getUser().token;
    }

    private static int errorCode(Exception e) {
        return e instanceof DataFetcher.KESNetworkException ? ((DataFetcher.KESNetworkException) e).error.code : 0;
    }

    public QueryParams feed(FeedType type) {
        return new QueryParams(type);
    }

    private void loadPage(final QueryParams query) {
        final String token = token();
        NetworkService.execute(context, null, new NetworkExecutable<FeedWrapper>() {
            @Override
            protected FeedWrapper getResultWrapper() {
                FeedWrapper wrapper = new FeedWrapper();
                wrapper.max_id = query.maxID;
                wrapper.appended = query.appended;
                return wrapper;
            }

            @Override
            protected void onExecute(Context context, Intent intent, FeedWrapper wrapper) throws DataFetcher.KESNetworkException, IOException {
                wrapper.photoComments = NetworkAPI.getQuestions(token, wrapper.max_id, PAGE_SIZE);
                wrapper.flag_feedBottomReached = wrapper.photoComments.length < PAGE_SIZE;
            }

            @Override
            protected void run(Context context, KES session, FeedWrapper wrapper) {
                if (!StrUtil.strEqual(token, token())) return;
                if (wrapper.exception == null) cacheOf(query.type).addPage(wrapper);
                for (OnChangeListener l : listeners()) l.onPageLoaded(wrapper);
            }
        });
    }

    /**
     * Adds a new question on top of the feed and posts it. null photoURL and parentID are not sent.
     */
    public void postQuestion(boolean isPrivate, PhotoComment.MessageType type, String message, String photoURL,
                             double longitude, double latitude, Integer parentID) {
        PhotoComment p = new PhotoComment(nextLocalID--);
        p.isPrivate = isPrivate;
        p.type = type;
        p.message = message;
        p.photoURL = photoURL;
        p.longitude = longitude;
        p.latitude = latitude;
        p.parentID = parentID;
        cacheOf(FeedType.My).insert(0, p);
        postQuestion(p);
    }

    /**
     * Posts a question of the feed (again). On success the backend's copy takes its place and the
     * user's balance drops by one; a refusal for lack of credit also calls onInsufficientCredit.
     */
    public void postQuestion(final PhotoComment p) {
        final FeedCache cache = cacheOf(FeedType.My);
        final String token = token();
        p.status = PhotoComment.PostStatus.Pending;
        cache.updated(p);
        for (OnChangeListener l : listeners()) l.onPosting(p);
        NetworkService.execute(context, null, new Call() {
            @Override
            protected void onExecute(Context context, Intent intent, CallResult wrapper) throws DataFetcher.KESNetworkException, IOException {
                JSONObject answer = NetworkAPI.postQuestion(token, p);
                wrapper.posted = new PhotoComment(answer.optJSONObject("question"));
                wrapper.user = new User(answer.optJSONObject("user"));
            }

            @Override
            protected void run(Context context, KES session, CallResult wrapper) {
                PhotoComment result = p;
                if (wrapper.exception == null) {
                    result = wrapper.posted;
                    cache.replace(p, result);
                    session.getAccountManager().updateUser(token, wrapper.user);
                } else {
                    p.status = PhotoComment.PostStatus.Error;
                    p.postErrorCode = errorCode(wrapper.exception);
                    cache.updated(p);
                }
                for (OnChangeListener l : listeners()) l.onPostResult(result, wrapper.exception);
                if (errorCode(wrapper.exception) == INSUFFICIENT_CREDIT) session.getAccountManager().onInsufficientCredit();
            }
        });
    }

    /**
     * Removes a question from the feed; one the backend has (a positive id) is deleted there too.
     */
    public void deletePending(final int id) {
        FeedCache cache = cacheOf(FeedType.My);
        int position = cache.indexOf(id);
        if (position >= 0) cache.remove(position);
        if (id < 0) {
            for (OnChangeListener l : listeners()) l.onDeleteResult(id, 0, null);
            return;
        }
        final String token = token();
        NetworkService.execute(context, null, new Call() {
            @Override
            protected void onExecute(Context context, Intent intent, CallResult wrapper) throws DataFetcher.KESNetworkException, IOException {
                NetworkAPI.deleteQuestion(token, id);
            }

            @Override
            protected void run(Context context, KES session, CallResult wrapper) {
                for (OnChangeListener l : listeners()) l.onDeleteResult(id, 0, wrapper.exception);
            }
        });
    }

    /**
     * Called by {@link PhotoComment#markAsRead()}; the user with the lower unread count follows.
     */
    public void markAsRead(final PhotoComment p) {
        final String token = token();
        NetworkService.execute(context, null, new Call() {
            @Override
            protected void onExecute(Context context, Intent intent, CallResult wrapper) throws DataFetcher.KESNetworkException, IOException {
                wrapper.user = NetworkAPI.markAsRead(token, p.getID());
            }

            @Override
            protected void run(Context context, KES session, CallResult wrapper) {
                if (wrapper.exception == null) session.getAccountManager().updateUser(token, wrapper.user);
                for (OnChangeListener l : listeners()) l.onMarkAsReadResult(p, wrapper.exception);
            }
        });
    }

    /**
     * The answer comes through onSuggestedQuestions.
     */
    public void getSuggestedQuestions() {
        final String token = token();
        NetworkService.execute(context, null, new Call() {
            @Override
            protected void onExecute(Context context, Intent intent, CallResult wrapper) throws DataFetcher.KESNetworkException, IOException {
                wrapper.suggested = NetworkAPI.getSuggestedQuestions(token);
            }

            @Override
            protected void run(Context context, KES session, CallResult wrapper) {
                for (OnChangeListener l : listeners()) l.onSuggestedQuestions(wrapper.suggested, wrapper.exception);
            }
        });
    }

    /**
     * Empties every cache, for another login.
     */
    void clear() {
        for (FeedCache cache : caches) cache.clear();
    }
}
