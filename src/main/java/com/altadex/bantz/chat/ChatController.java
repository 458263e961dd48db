/*
 * Runs a chat screen backed by the shared "My" feed cache, whose list is shown by a ChatAdapter in
 * a reversed layout. A second ChatInputAdapter shows action rows, which enableInAppItems switches
 * between a single ask-question action and one row per consumable payment. Feed page results
 * arrive through onFeedChange, registered in the constructor and removed in onDestroy, and set the
 * footer and the empty or non-empty state. Item-level cache changes arrive through
 * onUpdateListener, registered in _onCreateView and removed in _onDestroyView, and become adapter
 * notifications. Paging requests older items below the last posted item's id, guarded by
 * loadingNextPage, which a completed page load clears.
 */
package com.altadex.bantz.chat;

import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;

import com.altadex.bantz.AppCfg;
import com.altadex.bantz.BaseController;
import com.altadex.bantz.PreferenceUtils;
import com.altadex.bantz.adapter.ChatAdapter;
import com.altadex.bantz.adapter.ChatInputAdapter;
import com.altadex.bantz.data.Action;
import com.altadex.bantz.data.Payment;
import com.altadex.bantz.fragment.ChatFragment;
import com.fenvevel.FeedCache;
import com.fenvevel.FeedManager;
import com.fenvevel.KES;
import com.fenvevel.model.PhotoComment;

import java.util.ArrayList;
import java.util.List;

public class ChatController extends BaseController {

    /**
     * Starts as None so that the constructor's enableInAppItems(false) is not skipped by the early
     * return for Keyboard.
     */
    InputType inputType = InputType.None;
    /**
     * Rebuilt by enableInAppItems, which reports the removed and inserted ranges at position 0 to
     * chatInputAdapter.
     */
    ArrayList<Action> actions = new ArrayList<>();

    /**
     * Filled with consumable items by the fragment's DataController in the constructor, before any
     * in-app rows are built from it.
     */
    List<Payment> payments = new ArrayList<>();
    boolean enableSuggested = false;

    /**
     * Sticky: once a page reports the bottom it stays true, and onLoadMore refuses further pages.
     */
    private boolean bottomReached = false;

    public ChatInputAdapter chatInputAdapter;
    enum InputType {
        None,
        Keyboard,
        InAppItems,
    }

    public interface ChatControllerListener {
        void onPostQuestion(int postID, String content);
        void onPurchase(int postID, Payment payment);
        void onDeleteQuestion(PhotoComment feedItem);

        ChatFragment getFragment();
    }

    FeedCache cache;
    private FeedCache.FeedArray list;

    private boolean loadingNextPage;
    ChatAdapter adapter;
    ChatControllerListener listener;
    private boolean firstShow;
    private String avatarURL;
    public ChatController(ChatControllerListener listener) {
        this.listener = listener;

        // Payments must be loaded first, because enableInAppItems builds rows from them.
        listener.getFragment().dataController.getConsumableItems(payments);
        // chatInputAdapter is still null here, so the null-checked notifications are skipped.
        // addSuggested is not reached because enableSuggested is false.
        enableInAppItems(false);

        chatInputAdapter = new ChatInputAdapter(inputAdapterListener);
        // actions already holds the single AskPaidQuestion row built by the call above.
        chatInputAdapter.addItems(actions);


        loadingNextPage = false;
        firstShow = true;

        cache = KES.shared().getFeedManager(null).cacheOf(FeedManager.FeedType.My);
        list = cache.getCache();
        adapter = new ChatAdapter(listener.getFragment().dataController,list, chatAdapterListener);


        KES.shared().getFeedManager(null).registerOnChangeListener(onFeedChange);
        // The first request carries no max id. The params object is kept so that retryLoad can
        // reissue the most recent query.
        refreshNetworkAction = KES.shared().getFeedManager(null).feed(FeedManager.FeedType.My);
        refreshNetworkAction.load();

    }

    public void setSuggestedQuestions(String[] suggestedQuestions) {
        chatInputAdapter.setSuggestedQuestions(suggestedQuestions);
        // After construction inputType is already Keyboard, so this call returns at once unless
        // the in-app rows are showing.
        enableInAppItems(false);
    }

    @Override
    public void setActive() {
        super.setActive();
        PreferenceUtils.setOnboardingComplete(listener.getFragment().getContext(), true);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the controller,
     * and the deferred footer and retry work runs there.
     */
    Handler mHandler = new Handler();

    FeedManager.OnChangeListener onFeedChange = new FeedManager.OnChangeListener() {
        @Override
        public void onPageLoaded(FeedManager.FeedWrapper wrapper) {

            // A null max_id with no unread items marks a first-page load. On success it scrolls to
            // position 0, the newest item in the reversed layout.
            if (wrapper.max_id == null && !wrapper.unreadItems) {
                if (wrapper.exception == null) {
                    listener.getFragment().scrollToPosition(0);
                } else {
                    // A failed first-page load over a non-empty appended list only shows the
                    // loading footer. Otherwise the error is shown. Both cases return before the
                    // footer logic below.
                    if (list.size() != 0 && wrapper.appended) {
                        adapter.setFooterType(ChatAdapter.FooterType.Loading);
                        return;
                    } else {
                        listener.getFragment().showError(wrapper.exception);
                        return;
                    }
                }

            } else {
                // Any other load (a paged or unread one) ends the current paging request, letting
                // loadMore issue the next one.
                loadingNextPage = false;
            }


            // Footer priority: an error shows Error, otherwise reaching the bottom hides it,
            // otherwise it keeps showing Loading.
            ChatAdapter.FooterType footerType = ChatAdapter.FooterType.Loading;
            if (wrapper.exception != null) {
                footerType = ChatAdapter.FooterType.Error;
            } else if (wrapper.flag_feedBottomReached) {
                footerType = ChatAdapter.FooterType.None;
            }

            adapter.setFooterType(footerType);
            bottomReached = bottomReached | wrapper.flag_feedBottomReached;


            // An empty list counts as "no posts" only once the cache reports it is loaded, so an
            // empty cache before the first load does not trigger it.
            if (list.size() == 0 && KES.shared().getFeedManager(null).cacheOf(FeedManager.FeedType.My).isLoaded()) {
                listener.getFragment().hasNoPosts();

            }

            if (list.size() > 0) {
                listener.getFragment().hasPosts();
            }

        }

        @Override
        public void onSuggestedQuestions(String[] questions, Exception error) {
        }

        private void showListAnimation() {
            if (firstShow) {
                firstShow = false;

                if (started && list.size() == 0) {
                }
            }
        }

        @Override
        public void onMarkAsReadResult(PhotoComment photoComment, Exception error) {

        }

        @Override
        public void onLikeResult(int questionID, int commentID, Exception error) {

        }

        @Override
        public void onReportResult(int questionID, Exception error) {

        }

        @Override
        public void onDeleteResult(int questionID, int commentID, Exception error) {

        }

        @Override
        public void onMarkAsPrivateResult(PhotoComment photoComment, Exception error) {

        }

        @Override
        public void onPosting(PhotoComment photoComment) {
        }

        @Override
        public void onPostResult(PhotoComment photoComment, Exception error) {
        }
    };


    /**
     * If the cache holds exactly one item and it failed to post, that item is posted again.
     */
    public void onItemPurchased() {

        if (cache.getCache().size() == 1) {
            PhotoComment p = cache.getCache().get(0);
            if (p.status == PhotoComment.PostStatus.Error) {
                KES.shared().getFeedManager(null).postQuestion(p);
            }
        }
    }

    /**
     * Cache positions are used directly as ChatAdapter positions, so each change is mirrored
     * one-to-one.
     */
    FeedCache.OnUpdateListener onUpdateListener = new FeedCache.OnUpdateListener() {
        @Override
        public void onItemInserted(int position) {
            adapter.notifyItemInserted(position);
            // An insert at 0 is the newest item, so the feed scrolls to show it.
            if (position == 0) {
                listener.getFragment().scrollToPosition(0);
            }

            if (list.size() > 0) {
                listener.getFragment().hasPosts();
            }

        }

        @Override
        public void onItemRemoved(int position) {
            adapter.notifyItemRemoved(position);

            // When the last item goes, the input falls back to the keyboard action and the
            // fragment switches to its empty state.
            if (list.size() == 0) {
                enableInAppItems(false);
                listener.getFragment().hasNoPosts();
            }
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
            adapter.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onItemUpdated(int position) {
            adapter.notifyItemChanged(position);
        }
    };

    /**
     * AppCfg.enableDCB forces the keyboard mode. Each branch returns early if that mode is already
     * active, so repeated calls send no notifications. For example, switching to in-app rows with
     * 3 payments removes 1 row and then inserts 3.
     */
    public void enableInAppItems(boolean enable) {
        if (AppCfg.enableDCB) {
            enable = false;
        }

        if (enable) {
            if (inputType == InputType.InAppItems) {
                return;
            }

            inputType = InputType.InAppItems;

            // The removal is reported with the old size before clearing, so the range matches what
            // the adapter last showed.
            if (chatInputAdapter != null && actions.size() > 0) {
                chatInputAdapter.notifyItemRangeRemoved(0, actions.size());
            }

            actions.clear();
            for (int i = 0; i < payments.size(); i++) {

                Payment p = payments.get(i);
                Action action = new Action(Action.ActionType.InAppPayment);
                action.setTag(p);
                actions.add(action);
            }

            if (chatInputAdapter != null) {
                chatInputAdapter.notifyItemRangeInserted(0, actions.size());
            }
        }

        if (!enable) {
            if (inputType == InputType.Keyboard) {
                return;
            }

            inputType = InputType.Keyboard;
            if (chatInputAdapter != null && actions.size() > 0) {
                chatInputAdapter.notifyItemRangeRemoved(0, actions.size());
            }
            actions.clear();

            Action action = new Action(Action.ActionType.AskPaidQuestion);
            actions.add(action);

            // addSuggested runs before the insert notification for the rebuilt actions.
            if (enableSuggested) {
                chatInputAdapter.addSuggested();
            }



            if (chatInputAdapter != null) {
                chatInputAdapter.notifyItemRangeInserted(0, actions.size());
            }
        }


    }


    ChatInputAdapter.InputAdapterListener inputAdapterListener = new ChatInputAdapter.InputAdapterListener() {
        @Override
        public void onButtonClick(Action.ActionType type) {

        }

        // Returns true only when the message was passed to onPostQuestion. Empty text, or a
        // balance below 1 (which opens the credit purchase instead), returns false.
        @Override
        public boolean onText(Action.ActionType type, String message) {

            if (TextUtils.isEmpty(message)) {
                return false;
            }

            if (KES.shared().getAccountManager().getUser().balance < 1) {
                listener.getFragment().buyCredits(true, null);
                return false;

            } else {
                listener.getFragment().hideKeyboard();
                listener.onPostQuestion(-1, message);
                return true;
            }
        }


        @Override
        public void onSuggestion(int pageNumber, String content) {
            // The page number is passed through as the post id.
            listener.onPostQuestion(pageNumber, content);
            listener.getFragment().scrollToPosition(0);
        }

        @Override
        public void onPurchase(int postID, Payment p) {
            listener.onPurchase(postID, p);
        }

        @Override
        public void onHideKeyboard() {
            listener.getFragment().hideKeyboard();
        }
    };

    ChatAdapter.ChatAdapterListener chatAdapterListener = new ChatAdapter.ChatAdapterListener() {
        @Override
        public void onRetrySend(PhotoComment photoComment) {
            // Only failed posts are retried. With a balance below 1, the comment goes to
            // buyCredits instead of being posted again.
            if (photoComment.status == PhotoComment.PostStatus.Error) {
                if (KES.shared().getAccountManager().getUser().balance < 1) {
                    listener.getFragment().buyCredits(false, photoComment);
                } else {
                    KES.shared().getFeedManager(null).postQuestion(photoComment);
                }
            }
        }

        @Override
        public void onDeleteQuestion(PhotoComment photoComment) {
            listener.onDeleteQuestion(photoComment);
        }

        // Returns true only when it has issued a page request. It refuses once the bottom is
        // reached, when the list is empty, when there is no last item, or when the cache reports
        // the last id as end of feed.
        public boolean onLoadMore() {
            if (bottomReached || list.getArraySize() == 0) {
                return false;
            }

            PhotoComment item = list.getLastItem();

            if (item == null) {
                return false;
            }

            // only posted items can be used as the paging anchor
            if (item.status != PhotoComment.PostStatus.Posted) {
                return false;
            }

            if (item.status == PhotoComment.PostStatus.Posted) {
                if (item.status == PhotoComment.PostStatus.Posted && KES.shared().getFeedManager(null).cacheOf(FeedManager.FeedType.My).isEOF(item.getID(FeedManager.FeedType.My))) {
                    return false;
                }
            }

            adapter.setFooterType(ChatAdapter.FooterType.Loading);

            refreshNetworkAction = KES.shared().getFeedManager(null).feed(FeedManager.FeedType.My);

            if (item.status == PhotoComment.PostStatus.Posted) {
                // Asks for items older than the anchor: a last posted id of 120 gives max id 119.
                refreshNetworkAction.setMaxID(item.getID(FeedManager.FeedType.My) - 1);
            }

            refreshNetworkAction.setAppended(true);
            refreshNetworkAction.load();
            return true;
        }

        // loadingNextPage blocks a second request until onPageLoaded clears it.
        @Override
        public void loadMore() {
            if (loadingNextPage) {
                return;
            }

            if (onLoadMore()) {
                loadingNextPage = true;
            } else {
                // When there is nothing to load, the footer is hidden through the handler, after
                // the current call has returned.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setFooterType(ChatAdapter.FooterType.None);
                    }
                });
            }
        }

        @Override
        public void retryLoad() {
            // Reissues the last query after a 2 s delay. For a page request that query keeps its
            // max id and appended flag.
            if (refreshNetworkAction != null) {
                // The loading footer's bind must not ask for the page a second time.
                loadingNextPage = true;
                adapter.setFooterType(ChatAdapter.FooterType.Loading);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshNetworkAction.load();
                    }
                }, 2000);
            }
        }
    };

    /**
     * The most recent feed query, replaced by the constructor and by each onLoadMore request.
     */
    private FeedManager.QueryParams refreshNetworkAction = null;

    public void setAvatarURL(String avatarURL) {
        adapter.userAvatar = avatarURL;
    }

    @Override
    public void _onCreateView() {
        KES.shared().getFeedManager(null).cacheOf(FeedManager.FeedType.My).registerOnUpdateListener(onUpdateListener);

        // Wires the input list and the feed list. The feed uses a reverse layout, so adapter
        // position 0 is drawn at the bottom.
        listener.getFragment().rvDynamicLayout.setLayoutManager(new LinearLayoutManager(listener.getFragment().getContext()));
        listener.getFragment().rvDynamicLayout.setAdapter(chatInputAdapter);

        listener.getFragment().rvFeed.setAdapter(adapter);
        listener.getFragment().feedLayoutManager.setReverseLayout(true);
        listener.getFragment().feedLayoutManager.setStackFromEnd(false);
        adapter.notifyDataSetChanged();

        for (int i = 0; i < list.size(); i++) {
            adapter.notifyItemInserted(i);

        }
    }

    @Override
    public void _onDestroyView() {
        // Mirrors _onCreateView by removing the update listener and detaching both adapters.
        KES.shared().getFeedManager(null).cacheOf(FeedManager.FeedType.My).unRegisterOnUpdateListener(onUpdateListener);
        listener.getFragment().rvDynamicLayout.setAdapter(null);
        listener.getFragment().rvFeed.setAdapter(null);
    }

    @Override
    public void _onStart() {

    }

    @Override
    public void _onStop() {

    }

    @Override
    public void onDestroy() {

        // Removes the page-load listener registered in the constructor.
        KES.shared().getFeedManager(null).unRegisterOnChangeListener(onFeedChange);
    }
}
