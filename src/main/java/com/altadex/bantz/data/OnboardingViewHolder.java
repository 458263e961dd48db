/*
 * RecyclerView view holders for an onboarding chat list: operator question bubbles, user answers
 * shown as text or as a picture, a failed-answer row that retries on tap, and an empty purchase
 * row. QuestionHolder binds the question text and loads the author avatar as a circle through
 * Glide. QuestionAnswerHolder runs that binding first, then adds the user avatar and the answer.
 * QuestionAnswerError keeps the bound question as the item tag so a tap can hand it back to the
 * adapter listener.
 */
package com.altadex.bantz.data;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.altadex.bantz.R;
import com.altadex.bantz.adapter.OnboardingAdapter;
import com.altadex.bantz.util.Graphic;

public class OnboardingViewHolder {

    public static class QuestionHolder extends RecyclerView.ViewHolder {
        TextView tvQuestion;
        ImageView imgAvatar;
        /**
         * Built once per holder so that each bind reuses the same transform.
         */
        Graphic.CircleTransform circleTransform;

        public QuestionHolder(View itemView) {
            super(itemView);
            tvQuestion = (TextView) itemView.findViewById(R.id.tvOperatorMessage);
            imgAvatar = (ImageView) itemView.findViewById(R.id.ivAvatarOperator);
            circleTransform = new Graphic.CircleTransform(itemView.getContext());
        }

        /**
         * The author must not be null, because getImage is called on it; only the author's image
         * may be absent.
         */
        public void updateViews(OnboardingQuestion question) {
            tvQuestion.setText(question.getFormattedQuestion());
            if (question.getAuthor().getImage() != null) {
                Glide.with(imgAvatar.getContext())
                        .load(question.getAuthor().getImage().getUrl())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .bitmapTransform(circleTransform)
                        .into(imgAvatar);
            } else {
                // A recycled holder drops the image of the author it showed before.
                Glide.clear(imgAvatar);
            }
        }
    }

    public static class QuestionAnswerHolder extends QuestionHolder {
        ImageView ivUserAvatar;
        TextView tvAnswer;

        View holderPicture;
        ImageView ivPicture;

        ProgressBar progressBar;

        /**
         * This field hides the parent's field of the same name: the parent's transform still
         * rounds the operator avatar, and this one rounds the user avatar.
         */
        Graphic.CircleTransform circleTransform;

        public QuestionAnswerHolder(View itemView) {
            super(itemView);
            circleTransform = new Graphic.CircleTransform(itemView.getContext());

            holderPicture = itemView.findViewById(R.id.holderPicture);

            ivUserAvatar = (ImageView) itemView.findViewById(R.id.ivUserAvatar);
            tvAnswer = (TextView) itemView.findViewById(R.id.tvUserMessage);
            ivPicture = (ImageView) itemView.findViewById(R.id.ivChatPicture);

            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }

        /**
         * An empty or null userAvatar makes no load request for ivUserAvatar.
         */
        public void updateViews(String userAvatar, OnboardingQuestion question) {
            super.updateViews(question);
            if (!TextUtils.isEmpty(userAvatar)) {
                DrawableRequestBuilder creator = Glide.with(ivUserAvatar.getContext())
                        .load(userAvatar);
                // Local file URIs bypass the memory cache, so each bind reads the file again
                // rather than reusing a decoded copy.
                if (userAvatar.startsWith("file://"))
                    creator = creator.skipMemoryCache(true);
                creator.fitCenter()
                        .bitmapTransform(circleTransform)
                        .into(ivUserAvatar);
            }
            // Both views get their visibility set on every bind because a recycled holder may last
            // have shown the other kind of answer.
            if (!question.isPictureAnswer()) {
                tvAnswer.setText(question.getAnswer());
                tvAnswer.setVisibility(View.VISIBLE);
                holderPicture.setVisibility(View.GONE);
            } else {
                tvAnswer.setVisibility(View.GONE);
                holderPicture.setVisibility(View.VISIBLE);

                if (question.getAnswer().startsWith("file://") && !question.isUploadError())
                    progressBar.setVisibility(View.VISIBLE);
                else
                    progressBar.setVisibility(View.GONE);

                DrawableRequestBuilder creator = Glide.with(ivPicture.getContext())
                        .load(question.getAnswer());
                if (question.getAnswer().startsWith("file://"))
                    creator = creator.skipMemoryCache(true);
                creator.fitCenter()
                        .into(ivPicture);
            }
        }

    }

    /**
     * Row for an answer that failed to send; the retry area is made visible once in the
     * constructor, since this holder type shows only failed answers.
     */
    public static class QuestionAnswerError extends QuestionAnswerHolder {
        OnboardingAdapter.OnboardingAdapterListener listener;

        /**
         * Reads the question from the item tag, which updateViews sets, so a tap before the first
         * bind passes null to onRetrySend.
         */
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRetrySend((OnboardingQuestion) itemView.getTag());
            }
        };

        View holderError;

        public QuestionAnswerError(OnboardingAdapter.OnboardingAdapterListener listener, View itemView) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(onClickListener);

            holderError = itemView.findViewById(R.id.holderRetry);
            holderError.setVisibility(View.VISIBLE);
        }

        @Override
        public void updateViews(String userAvatar, OnboardingQuestion question) {
            super.updateViews(userAvatar, question);
            // Set after binding, so a click always sends the question that is currently shown.
            itemView.setTag(question);
        }
    }

    /**
     * Binds nothing; its layout is shown as inflated.
     */
    public static class PurchaseCredit extends RecyclerView.ViewHolder {

        public PurchaseCredit(View itemView) {
            super(itemView);

        }
    }

}
