/*
 * Groups the RecyclerView view holders for a chat list: question-only rows, question-with-answer
 * rows, a paging footer and a purchase-credit row. QuestionAnswerHolder reuses QuestionHolder's
 * binding of the question text and avatar. It then picks the answer text from the server's
 * response or from an auto response, based on post status and error code. Clicks read the bound
 * PhotoComment back from the row's tag, so updateViews must run before a click can act. Binding
 * the footer in its loading state itself asks the listener for more data.
 */
package com.altadex.bantz.data;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.altadex.bantz.R;
import com.altadex.bantz.adapter.ChatAdapter;
import com.altadex.bantz.util.Graphic;
import com.fenvevel.model.PhotoComment;
import com.parse.ParseFile;

public class MessageViewHolder {

	public static class QuestionHolder extends RecyclerView.ViewHolder {
		Graphic.CircleTransform circleTransform;
		TextView tvQuestion;
		ImageView ivUserAvatar;
		View holderError;
		public QuestionHolder(View itemView) {
			super(itemView);
			circleTransform = new Graphic.CircleTransform(itemView.getContext());
			tvQuestion = (TextView)itemView.findViewById(R.id.tvUserMessage);
			ivUserAvatar = (ImageView)itemView.findViewById(R.id.ivUserAvatar);
			holderError = itemView.findViewById(R.id.holderRetry);
			// Question-only rows hide the retry area; the subclass constructor shows it again
			// after calling super.
			holderError.setVisibility(View.GONE);
		}

		public void updateViews(String userPhotoURL, PhotoComment photoComment) {
			// With no avatar URL, the avatar view keeps whatever image it had. The question text
			// is set in every case, so photoComment must not be null.
			if (!TextUtils.isEmpty(userPhotoURL)) {
				// Local files are loaded without the memory cache
				DrawableRequestBuilder creator = Glide.with(ivUserAvatar.getContext()).load(userPhotoURL);
				if (userPhotoURL.startsWith("file://")) {
					creator = creator.skipMemoryCache(true);
				}
				creator.fitCenter().bitmapTransform(circleTransform).into(ivUserAvatar);
			}
			tvQuestion.setText(photoComment.message);
		}
	}

	public static class QuestionAnswerHolder extends QuestionHolder {
		ChatAdapter.ChatAdapterListener listener;
		TextView tvAnswer, tvRetry;
		ImageView imgAvatar;
		View btDelete;
		public QuestionAnswerHolder(View itemView, ChatAdapter.ChatAdapterListener l) {
			super(itemView);
			circleTransform = new Graphic.CircleTransform(itemView.getContext());
			listener = l;
			tvAnswer = (TextView)itemView.findViewById(R.id.tvOperatorMessage);
			imgAvatar = (ImageView)itemView.findViewById(R.id.ivAvatarOperator);
			tvRetry = (TextView)itemView.findViewById(R.id.tvRetry);
			btDelete = itemView.findViewById(R.id.btDeleteQUestion);
			// The row and the delete button share one listener, which tells them apart by view
			// identity.
			itemView.setOnClickListener(onClickListener);
			btDelete.setOnClickListener(onClickListener);
			holderError.setVisibility(View.VISIBLE);
		}
		public void updateViews(String userPhotoURL, DataController dataController, PhotoComment photoComment) {
			super.updateViews(userPhotoURL, photoComment);

			ParseFile operatorPhoto = null;
			// The tag lets the click listener find the comment this row currently shows, even
			// after recycling.
			itemView.setTag(photoComment);
			AutoResponse autoResponse = null;
			// Only a comment that is not in Error status and has error code 0 counts as posted.
			// For example, status Pending with code 5 goes to the else branch: it shows the auto
			// response for code 5, the "sending" label, and a hidden delete button.
			if ((photoComment.status != PhotoComment.PostStatus.Error) && (photoComment.postErrorCode == 0)) {
				btDelete.setEnabled(false);
				holderError.setVisibility(View.INVISIBLE);
				if ((photoComment.responses != null) && (photoComment.responses.length > 0)) {
					// The response is here, so mark the question as "read"
					photoComment.markAsRead();
					// Display the server response
					operatorPhoto = dataController.getOperatorAvatar();
					// Only the first server response is displayed.
					tvAnswer.setText(photoComment.responses[0].comment);
				} else {
					// With no response yet, the answer slot shows whatever auto response
					// DataController returns for code -1.
					autoResponse = dataController.getAutoResponse(-1);
					tvAnswer.setText(autoResponse.getText());
				}
			} else {
				autoResponse = dataController.getAutoResponse(photoComment.postErrorCode);
				tvAnswer.setText(autoResponse.getText());
				if (photoComment.status == PhotoComment.PostStatus.Pending) {
					tvRetry.setText(R.string.chat_item_sending);
					btDelete.setVisibility(View.GONE);
					btDelete.setEnabled(false);
				} else {
					tvRetry.setText(R.string.chat_item_resend);
					btDelete.setVisibility(View.VISIBLE);
					btDelete.setEnabled(true);
				}
				holderError.setVisibility(View.VISIBLE);
			}
			// Without an operator photo, the avatar comes from the auto response's author.
			// getAutoResponse must therefore return an object whose author is present.
			if ((operatorPhoto == null) && (autoResponse != null)) {
				operatorPhoto = autoResponse.getAuthor().getImage();
			}
			if (operatorPhoto != null) {
				Glide.with(imgAvatar.getContext()).load(operatorPhoto.getUrl())
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.bitmapTransform(circleTransform)
					.into(imgAvatar);
			} else {
				// A recycled row drops the image of the comment it showed before.
				Glide.clear(imgAvatar);
			}
		}
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoComment photoComment = (PhotoComment) itemView.getTag();
				// Taps do nothing unless the status is Error: a row tap asks to resend, and the
				// delete button asks to delete.
				if (photoComment.status == PhotoComment.PostStatus.Error) {
					if (v == itemView) {
						listener.onRetrySend(photoComment);
					} else if (v == btDelete) {
						listener.onDeleteQuestion(photoComment);
					}
				}
			}
		};
	}

	public static class FooterHolder extends RecyclerView.ViewHolder {
		ChatAdapter.ChatAdapterListener listener;
		View progress, btRetry;
		public FooterHolder(View itemView, ChatAdapter.ChatAdapterListener l) {
			super(itemView);
			listener = l;
			progress = itemView.findViewById(R.id.progress);
			btRetry = itemView.findViewById(R.id.btRetry);
			btRetry.setOnClickListener(retryClick);
		}
		public void updateViews(ChatAdapter.FooterType footerType) {
			// Each bind of a footer in the Loading state calls loadMore. Every other footer type
			// shows the retry button instead.
			if (footerType == ChatAdapter.FooterType.Loading) {
				progress.setVisibility(View.VISIBLE);
				btRetry.setVisibility(View.GONE);
				listener.loadMore();
			} else {
				progress.setVisibility(View.GONE);
				btRetry.setVisibility(View.VISIBLE);
			}
		}
		View.OnClickListener retryClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The footer's own views change only when it is bound again.
				listener.retryLoad();
			}
		};
	}

	/**
	 * Holds no views of its own and has no binding logic.
	 */
	static public class PurchaseCredit extends RecyclerView.ViewHolder {
		public PurchaseCredit(View itemView) {
			super(itemView);
		}
	}

}
