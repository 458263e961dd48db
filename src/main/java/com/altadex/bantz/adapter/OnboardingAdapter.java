/*
 * Lists onboarding questions in a RecyclerView, each shown as a received question, an answered
 * one, or one whose send failed. getItemViewType picks the type from the question's upload error,
 * whether it has an answer, and, for the last row only, the outOfSync and isPosting flags.
 * onCreateViewHolder and onBindViewHolder turn that ordinal back into the enum to pick and fill
 * the holder. setUserAvatar stores the avatar URL and rebinds every row.
 */
package com.altadex.bantz.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.altadex.bantz.R;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.OnboardingQuestion;
import com.altadex.bantz.data.OnboardingViewHolder;

import java.util.List;

public class OnboardingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    enum ItemType {
        Received,
        SentError,
        Complete
    }

    /**
     * Held by reference, so the caller changes the data and must then notify the adapter itself.
     */
    List<OnboardingQuestion> list;
    boolean hasPurchaseLayer = false;
    int dataLength = 0;
    DataController dataController;
    OnboardingAdapterListener listener;
    /**
     * These flags only affect the last row's type, and setting them does not notify, so that row
     * must be rebound afterwards.
     */
    public boolean outOfSync = false;
    public boolean isPosting = false;
    String userAvatar = null;

    public OnboardingAdapter(DataController dataController, List<OnboardingQuestion> list, OnboardingAdapterListener listener) {
        //  Indicate that this adapter uniquely identifies ids
        super();
        this.list = list;
        setHasStableIds(true);
        this.dataController = dataController;
        this.listener = listener;
    }

    public void setUserAvatar(String url) {
        userAvatar = url;

        // Every row is rebound so holders that are already bound pick up the new URL.
        for (int i = 0; i < getItemCount(); i++)
            notifyItemChanged(i);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ItemType itemType = ItemType.values()[viewType];
        RecyclerView.ViewHolder holder = null;

        switch (itemType) {

            case SentError:
                holder = new OnboardingViewHolder.QuestionAnswerError(listener, inflater.inflate(R.layout.item_onboarding, parent, false));
                break;
            case Received:
                holder = new OnboardingViewHolder.QuestionHolder(inflater.inflate(R.layout.item_chat_operator, parent, false));
                break;

            case Complete:
                holder = new OnboardingViewHolder.QuestionAnswerHolder(inflater.inflate(R.layout.item_onboarding, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemType itemType = ItemType.values()[getItemViewType(position)];
        OnboardingQuestion question = list.get(position);

        switch (itemType) {
            case SentError:
                OnboardingViewHolder.QuestionAnswerError holderSentError = (OnboardingViewHolder.QuestionAnswerError) holder;
                holderSentError.updateViews(userAvatar, question);
                break;

            case Received:
                OnboardingViewHolder.QuestionHolder holderReceived = (OnboardingViewHolder.QuestionHolder) holder;
                holderReceived.updateViews(question);
                break;
            case Complete:
                OnboardingViewHolder.QuestionAnswerHolder holderComplete = (OnboardingViewHolder.QuestionAnswerHolder) holder;
                holderComplete.updateViews(userAvatar, question);
                break;

        }
    }

    @Override
    public int getItemViewType(int position) {
        OnboardingQuestion question = list.get(position);
        // Example: for the last of 5 rows, with outOfSync true and isPosting false, the row is
        // SentError even without an upload error. Once isPosting is true, it becomes Received or
        // Complete depending on whether the answer is empty.
        return (question.isUploadError() ||
                (position == getItemCount() - 1 && outOfSync && !isPosting)) ?
                ItemType.SentError.ordinal() :
                TextUtils.isEmpty(question.getAnswer()) ? ItemType.Received.ordinal() : ItemType.Complete.ordinal();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        // With stable ids on, this order number index must differ between rows for RecyclerView to
        // tell them apart.
        return list.get(position).getOrderNumberIndex();
    }

    /**
     * Retry callback handed to the SentError holders.
     */
    public interface OnboardingAdapterListener {
        void onRetrySend(OnboardingQuestion question);
    }
}
