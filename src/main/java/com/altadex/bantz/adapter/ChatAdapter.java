/*
 * Shows a feed of photo comments in a RecyclerView, where a null entry in the feed array is drawn
 * as the footer row. getItemViewType maps each entry to Sent (pending with no post error),
 * WithAnswer or Footer, and onCreateViewHolder and onBindViewHolder switch on that same ordinal to
 * create and fill the matching holder. setFooterType changes the footer entry in the shared list,
 * and holders report user actions back through ChatAdapterListener.
 */
package com.altadex.bantz.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.altadex.bantz.R;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.MessageViewHolder;
import com.fenvevel.FeedCache;
import com.fenvevel.FeedManager;
import com.fenvevel.model.PhotoComment;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    enum ChatItemType {
        Sent,
        WithAnswer,
        Footer
    }

    public enum FooterType {
        None, Loading, Error
    }

    FeedCache.FeedArray list;
    boolean hasPurchaseLayer = false;
    int dataLength = 0;
    DataController dataController;
    ChatAdapterListener listener;
    protected FooterType footerType = FooterType.None;
    public boolean outOfSync = false;
    public boolean isPosting = false;
    /**
     * Passed to both message holders on every bind, so set it before rows are bound or rebind them
     * after changing it.
     */
    public String userAvatar = null;

    public ChatAdapter(DataController dataController, FeedCache.FeedArray list, ChatAdapterListener listener) {
        //  Indicate that this adapter uniquely identifies ids
        super();
        this.list = list;
        // Stable ids let RecyclerView match rows across data changes by getItemId rather than by
        // position.
        setHasStableIds(true);
        this.dataController = dataController;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType is always an ordinal produced by getItemViewType, so values()[viewType]
        // recovers the enum constant.
        ChatItemType chatItemType = ChatItemType.values()[viewType];
        RecyclerView.ViewHolder holder = null;

        switch (chatItemType) {
            case Sent:
                holder = new MessageViewHolder.QuestionHolder(inflater.inflate(R.layout.item_chat_user, parent, false));
                break;
            case WithAnswer:
                holder = new MessageViewHolder.QuestionAnswerHolder(inflater.inflate(R.layout.item_chat, parent, false), listener);
                break;
            case Footer:
                holder = new MessageViewHolder.FooterHolder(inflater.inflate(R.layout.footer_feed, parent, false), listener);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatItemType chatItemType = ChatItemType.values()[getItemViewType(position)];
        // At the footer position this is null; only the Footer branch runs there, and it does not
        // use the comment.
        PhotoComment comment = list.get(position);

        switch (chatItemType) {
            case Sent:
                MessageViewHolder.QuestionHolder holderSend = (MessageViewHolder.QuestionHolder) holder;
                holderSend.updateViews(userAvatar, comment);
                break;
            case WithAnswer:
                if (comment.isUnread()) {
                }
                MessageViewHolder.QuestionAnswerHolder holderComplete = (MessageViewHolder.QuestionAnswerHolder) holder;
                holderComplete.updateViews(userAvatar, dataController, comment);
                break;
            case Footer:
                MessageViewHolder.FooterHolder footerHolder = (MessageViewHolder.FooterHolder) holder;
                footerHolder.updateViews(footerType);
                break;

        }
    }

    @Override
    public int getItemViewType(int position) {
        PhotoComment comment = list.get(position);
        // Example: a comment with status Pending and postErrorCode 0 becomes Sent; a Pending
        // comment with a nonzero error code, or any other status, becomes WithAnswer.
        return comment == null ? ChatItemType.Footer.ordinal() :
                comment.status == PhotoComment.PostStatus.Pending && comment.postErrorCode == 0 ?
                        ChatItemType.Sent.ordinal() : ChatItemType.WithAnswer.ordinal();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        // The footer check comes first because list.get returns null there, and calling getID on
        // it would throw.
        return getItemViewType(position) == ChatItemType.Footer.ordinal() ? -1 : list.get(position).getID(FeedManager.FeedType.My);
    }

    /**
     * Does nothing when the type is unchanged. None removes the footer entry from the list, and
     * any other type inserts one (or rebinds the one there), so getItemCount includes the footer.
     */
    public void setFooterType(FooterType newType) {
        if (footerType != newType) {
            footerType = newType;
            if (footerType == FooterType.None)
                list.removeFooter();
            else if (list.size() > list.getArraySize())
                notifyItemChanged(list.size() - 1);
            else
                list.insertFooter();
        }
    }

    /**
     * Callbacks the holders use for retrying a failed send, deleting a question, retrying the load
     * and loading more.
     */
    public interface ChatAdapterListener {
        void onRetrySend(PhotoComment comment);

        void onDeleteQuestion(PhotoComment comment);

        void retryLoad();

        void loadMore();
    }
}
