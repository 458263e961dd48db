/*
 * Runs a step-by-step onboarding chat. Questions loaded from the data controller are shown one at
 * a time in the feed, the user answers through input rows or pictures, and the answers are sent to
 * the account manager as form tags. Questions with a server key are asked in order. Questions
 * without a key form a closing stage, added only once the server's tags are confirmed, and replies
 * there are handed to the listener through completed. Each answer goes through nextQuestion, which
 * either schedules rNextQuestion after a delay or, after the last keyed question, uploads the
 * tags. onFormTagsPutResult and mergeTags then settle the sync state.
 */
package com.altadex.bantz.chat;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.altadex.bantz.PreferenceUtils;
import com.altadex.bantz.R;
import com.altadex.bantz.adapter.ChatInputAdapter;
import com.altadex.bantz.adapter.OnboardingAdapter;
import com.altadex.bantz.data.Action;
import com.altadex.bantz.data.OnboardingQuestion;
import com.altadex.bantz.data.Payment;
import com.altadex.bantz.fragment.ChatFragment;
import com.altadex.bantz.imagelib.GalleryController;
import com.altadex.bantz.util.Graphic;
import com.fenvevel.KES;
import com.fenvevel.model.FormTag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OnboardingController {
    ChatFragment chatFragment;
    ArrayList<Action> emptyActions = new ArrayList<>();
    UpdateAnimator updateAnimator = new UpdateAnimator();
    /**
     * Set in the constructor to the last question without a server key, or left null when every
     * question has one.
     */
    OnboardingQuestion lastQuestion = null;
    /**
     * Tags sent by putFormTags. setTagValue keeps one tag per classification id, but mergeTags
     * appends server tags without removing duplicates, and setTagValue then updates the first
     * match.
     */
    ArrayList<FormTag> formTags = new ArrayList<>();
    /**
     * allQuestions is filled once by the data controller in the constructor. onboardingQuestions
     * is the part of it shown so far, with closing questions appended later, and it is the same
     * list handed to OnboardingAdapter.
     */
    ArrayList<OnboardingQuestion> allQuestions, onboardingQuestions;
    ChatInputAdapter chatInputAdapter;
    OnboardingAdapter onboardingAdapter;
    GridLayoutManager dynamicLayoutManager;
    /**
     * True only when mergeTags found every keyed question answered and echoed by a non-empty
     * server tag, or when allQuestions was empty.
     */
    boolean mCompleted = false;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the
     * controller.
     */
    Handler mHandler;
    OnboardingControllerListener onboardingControllerListener;

    public interface OnboardingControllerListener {
        public void onComplete(int quickQuestion, String questionText);
    }

    /**
     * Shows the next question after an answer: it redraws the row just answered, reveals further
     * questions and fills the input rows with the newest one's actions. It does nothing once the
     * fragment's input view is gone.
     */
    Runnable rNextQuestion = new Runnable() {
        @Override
        public void run() {
            if (chatFragment.rvDynamicLayout != null) {
                updateView();
                addQuestions();
                List<Action> actions = onboardingQuestions.get(onboardingQuestions.size() - 1).getActions();
                populateItems(actions);
            }
        }
    };

    /**
     * Both listeners are registered before loading, so that picture and upload results reach this
     * controller. The adapter is built last, over the still-empty shown list.
     */
    public OnboardingController(ChatFragment chatFragment, OnboardingControllerListener listener) {
        onboardingControllerListener = listener;
        mHandler = new Handler();
        this.chatFragment = chatFragment;
        chatFragment.galleryControllerInterface.getGalleryController().registerListener(ChatFragment.fragmentID, galleryControllerListener);
        chatFragment.dataController.addFileUploadListener(onboardingQuestionInterface);
        allQuestions = new ArrayList<>();
        onboardingQuestions = new ArrayList<>();
        chatFragment.dataController.getOnboardingQuestions(allQuestions);
        chatInputAdapter = new ChatInputAdapter(inputAdapterListener);
        // Scans from the end and stops at the first question without a server key, so with keys
        // [35, 37, empty, empty] it picks the fourth.
        for (int i = allQuestions.size(); i > 0; --i) {
            OnboardingQuestion q = allQuestions.get(i - 1);
            if (TextUtils.isEmpty(q.getServerKey())) {
                lastQuestion = q;
                break;
            }
        }
        onboardingAdapter = new OnboardingAdapter(chatFragment.dataController, onboardingQuestions, adapterListener);
    }
    public boolean isCompleted() {
        return mCompleted;
    }

    /**
     * Appends keyed questions from the end of the shown list. Answered ones keep the run going,
     * the first unanswered one is added and ends it, and a question without a key ends it before
     * being added. Example: [35 answered, 37 answered, 40 unanswered, closing] added to an empty
     * list gives three rows.
     */
    private void addQuestions() {
        int start = onboardingQuestions.size();
        int count = 0;
        for (int i = start; i < allQuestions.size(); i++) {
            OnboardingQuestion q = allQuestions.get(i);
            if (TextUtils.isEmpty(q.getServerKey())) break;
            ++count;
            onboardingQuestions.add(q);
            if (!q.isAnswered()) break;
        }
        if (count > 0 && onboardingAdapter != null) {
            // List indices are adapter positions: with start 2 and count 3, positions 2 to 4 are
            // reported as inserted.
            onboardingAdapter.notifyItemRangeInserted(start, count);
        }
    }

    /**
     * Adds each question without a server key that is not yet shown, passing over keyed ones. It
     * then fills the inputs for the new current question, which is the last closing one.
     */
    private void addClosingQuestion() {
        int start = onboardingQuestions.size();
        int count = 0;
        for (int i = start; i < allQuestions.size(); i++) {
            OnboardingQuestion q = allQuestions.get(i);
            if (!TextUtils.isEmpty(q.getServerKey())) continue;
            // Skips questions already in the shown list, so a repeated call adds nothing and sends
            // no notification.
            if (onboardingQuestions.indexOf(q) >= 0) continue;
            ++count;
            onboardingQuestions.add(q);
        }
        if (count > 0 && onboardingAdapter != null) {
            onboardingAdapter.notifyItemRangeInserted(start, count);
            populateItems(getActions());
        }
    }


    /**
     * Posts the listener call instead of making it at once, so it runs after the current input
     * handling returns, and onDestroy drops it if it is still pending. The index is -1 for typed
     * replies and for sync completion.
     */
    private void completed(final int index, final String question) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onboardingControllerListener.onComplete(index, question);
            }
        });
    }

    public void setSuggestedQuestions(String[] suggestedQuestions) {
        chatInputAdapter.setSuggestedQuestions(suggestedQuestions);
    }

    /**
     * Hands the feed and input views to this controller. It clears the stored completion flag,
     * restores the inputs for an unanswered current question, resumes any pending upload and then
     * attaches the adapters. The feed stacks from the end, so the newest question sits at the
     * bottom.
     */
    public void setActive() {
        PreferenceUtils.setOnboardingComplete(chatFragment.getContext(), false);
        OnboardingQuestion q = getCurrentQuestion();
        if (TextUtils.isEmpty(q.getAnswer())) {
            List<Action> actions = getActions();
            populateItems(actions);
        }
        getCurrentQuestion().uploadIfRequired();
        chatFragment.feedLayoutManager.setReverseLayout(false);
        chatFragment.feedLayoutManager.setStackFromEnd(true);
        chatFragment.rvFeed.setAdapter(onboardingAdapter);
        chatFragment.rvDynamicLayout.setLayoutManager(dynamicLayoutManager);
        chatFragment.rvDynamicLayout.setAdapter(chatInputAdapter);
        chatFragment.rvDynamicLayout.setItemAnimator(updateAnimator);
    }

    /**
     * Passing null removes every pending callback, including a scheduled rNextQuestion and posted
     * completion calls, so none of them runs after teardown.
     */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        chatFragment.dataController.removeFileUploadListener(onboardingQuestionInterface);
    }

    public List<Action> getActions() {
        OnboardingQuestion question = getCurrentQuestion();
        return question == null ? null : question.getActions();
    }

    /**
     * The newest shown question, or null before any question is shown.
     */
    public OnboardingQuestion getCurrentQuestion() {
        int i = onboardingQuestions.size();
        return i == 0 ? null : onboardingQuestions.get(i - 1);
    }

    /**
     * Chooses the input grid. Several plain buttons go up to three per row (2 buttons give 2
     * columns, 5 give 3), while any keyboard or paid-question action, or a single action, gets one
     * full-width column.
     */
    private void populateItems(List<Action> actions) {
        if (actions != null) {
            boolean hasInputAction = false;
            for (int i = 0; i < actions.size(); i++) {
                Action.ActionType actionType = actions.get(i).getActionType();
                // The listed cases fall through to the same assignment, and the loop stops at the
                // first input action.
                switch (actionType) {
                    case AskPaidQuestion:
                    case KeyboardPhone:
                    case KeyboardText:
                    case KeyboardNumber:
                    case KeyboardEmail:
                        hasInputAction = true;
                }
                if (hasInputAction)
                    break;
            }
            if (actions.size() > 1 && !hasInputAction) {
                dynamicLayoutManager = new GridLayoutManager(chatFragment.getContext(), Math.min(3, actions.size()));
                chatFragment.rvDynamicLayout.setLayoutManager(dynamicLayoutManager);
            } else {
                dynamicLayoutManager = new GridLayoutManager(chatFragment.getContext(), 1);
                chatFragment.rvDynamicLayout.setLayoutManager(dynamicLayoutManager);
            }
            chatInputAdapter.addItems(actions);
            // Suggested questions are offered only at the closing stage, where the current
            // question has no key.
            if (TextUtils.isEmpty(getCurrentQuestion().getServerKey())) {
                chatInputAdapter.enableSuggested(true);
            }
            chatFragment.rvFeed.scrollToPosition(onboardingQuestions.size() - 1);
        }
    }
    /**
     * Redraws only the last feed row, the current question, so its answer or upload state is
     * shown.
     */
    private void updateView() {
        int count = onboardingAdapter.getItemCount();
        if (count > 0)
            onboardingAdapter.notifyItemChanged(onboardingAdapter.getItemCount() - 1);
    }

    /**
     * True when the next question to show lies past the end of allQuestions or has no server key,
     * meaning every keyed question is shown. With four questions, the fourth without a key, and
     * three shown, index 3 is checked and its empty key gives true.
     */
    private boolean isLastQuestion() {
        int idx = onboardingQuestions.size();
        return idx > allQuestions.size() - 1 ? true : TextUtils.isEmpty(allQuestions.get(idx).getServerKey());
    }

    /**
     * After the last keyed question, marks the feed out of sync until the server confirms, sends
     * all answers and redraws the last row.
     */
    private boolean processLastQuestion() {
        boolean sent = isLastQuestion();
        if (sent) {
            onboardingAdapter.outOfSync = true;
            uploadTags();
            updateView();
        }
        return sent;
    }
    /**
     * Clears the inputs before moving on, so a second answer cannot be sent for the same question.
     * Any pending rNextQuestion is removed first, so quick answers schedule only one reveal, 1.5
     * seconds later.
     */
    private void nextQuestion() {
        chatInputAdapter.removeItems();
        updateAnimator.setActions(null);
        if (!processLastQuestion()) {
            mHandler.removeCallbacks(rNextQuestion);
            mHandler.postDelayed(rNextQuestion, 1500);
        }
    }

    /**
     * Every shown question's answer goes into formTags, then the whole array is sent in one call,
     * and the result returns through onFormTagsPutResult. isPosting lets the adapter show that a
     * send is in progress.
     */
    private void uploadTags() {
        onboardingAdapter.isPosting = true;
        for (int i = 0; i < onboardingQuestions.size(); i++) {
            OnboardingQuestion q = onboardingQuestions.get(i);
            setTagValue(q.getServerKey(), q.getAnswer());
        }
        FormTag[] tags = new FormTag[formTags.size()];
        formTags.toArray(tags);
        KES.shared().getAccountManager().putFormTags(tags);
    }
    /**
     * isPosting is read back from the account manager because another put may still be running. On
     * success the closing questions are shown and completion is reported. On an error the last row
     * is redrawn in the out-of-sync state, and a resend can go through onRetrySend.
     */
    public void onFormTagsPutResult(FormTag[] tags, Exception e) {
        onboardingAdapter.isPosting = KES.shared().getAccountManager().isUpdatingFormTags();
        onboardingAdapter.outOfSync = e != null;
        if (!onboardingAdapter.outOfSync) {
            addClosingQuestion();
            completed(-1, null);
        } else {
            updateView();
        }
    }
    /**
     * Updates the tag whose classification id prints as id, or adds a new one. A new tag parses id
     * with Integer.valueOf, so id must be a decimal integer or a NumberFormatException is thrown;
     * key "35" matches classification id 35.
     */
    private void setTagValue(String id, String value) {
        for (int i = 0; i < formTags.size(); i++) {
            FormTag ft = formTags.get(i);
            if (id.equals(Integer.toString(ft.classification_id))) {
                ft.tag_value = value;
                return;
            }
        }
        FormTag ft = new FormTag();
        formTags.add(ft);
        ft.classification_id = Integer.valueOf(id);
        ft.tag_value = value;
    }


    /**
     * Applies tags read from the server: non-empty values become FromServer answers of the
     * matching questions, the feed reveals the answered questions plus the next one, and the
     * avatar comes from question 37. Completion holds only when every keyed question is answered
     * and each has a non-empty tag in formtags. A null array, or a missing or empty tag, leaves
     * the feed out of sync instead.
     */
    public void mergeTags(FormTag[] formtags) {
        mCompleted = true;
        onboardingAdapter.isPosting = KES.shared().getAccountManager().isUpdatingFormTags();
        if (formtags != null) {
            for (int i = 0; i < formtags.length; ++i) {
                formTags.add(formtags[i]);
            }
        }
        onboardingAdapter.outOfSync = false;
        if (formtags != null) {
            for (int i = 0; i < formtags.length; ++i) {
                FormTag formTag = formtags[i];
                if (!TextUtils.isEmpty(formTag.tag_value)) {
                    OnboardingQuestion q = chatFragment.dataController.getQuestionByServerKey(Integer.toString(formTag.classification_id));
                    if (q != null) {
                        q.setAnswer(Action.ActionType.FromServer, formTag.tag_value);
                    }
                }
            }
        }
        addQuestions();
        OnboardingQuestion question = chatFragment.dataController.getQuestionByServerKey("37");
        if (question != null) {
            chatFragment.setUserAvatar(question.getAnswer());
            onboardingAdapter.setUserAvatar(question.getAnswer());
        } else {
            chatFragment.setUserAvatar(null);
            onboardingAdapter.setUserAvatar(null);
        }

        // With no questions at all there is nothing to ask, so mCompleted keeps the true value set
        // at the top.
        if (allQuestions.size() == 0) return;
        mCompleted = false;
        for (int i = 0; i < allQuestions.size(); i++) {
            OnboardingQuestion q = allQuestions.get(i);
            if (TextUtils.isEmpty(q.getServerKey())) continue;
            if (!q.isAnswered()) {
                return;
            }
        }
        // Local answers exist but nothing came from the server, so they still need sending.
        if (formtags == null) {
            onboardingAdapter.outOfSync = true;
            return;
        }

        // A keyed question with no matching tag keeps empty true, the same as a tag with an empty
        // value.
        for (int i = 0; i < allQuestions.size(); i++) {
            OnboardingQuestion keyedQuestion = allQuestions.get(i);
            if (TextUtils.isEmpty(keyedQuestion.getServerKey())) continue;
            boolean empty = true;
            for (int j = 0; j < formtags.length; j++) {
                FormTag ft = formtags[j];
                String id = Integer.toString(ft.classification_id);
                if (keyedQuestion.getServerKey().equals(id)) {
                    empty = TextUtils.isEmpty(ft.tag_value);
                    break;
                }
            }
            if (empty) {
                onboardingAdapter.outOfSync = true;
                return;
            }
        }
        mCompleted = true;
        addClosingQuestion();
    }


    /**
     * Each handler acts on the current question. onText returns false when it refuses the value
     * and shows a dialog, and true otherwise.
     */
    ChatInputAdapter.InputAdapterListener inputAdapterListener = new ChatInputAdapter.InputAdapterListener() {
        @Override
        public boolean onText(Action.ActionType actionType, String value) {
            chatFragment.hideKeyboard();
            // At the closing stage a typed reply is not stored. It is passed to the listener as
            // the question text.
            if (TextUtils.isEmpty(getCurrentQuestion().getServerKey())) {
                completed(-1, value);
            } else {
                OnboardingQuestion q = getCurrentQuestion();
                chatFragment.mixPanelInterface.getMixPanel().createEvent("On-boarding steps")
                        .add("ActionType", actionType.toString())
                        .track();
                // The name answer may contain letters only
                if ("35".equals(q.getServerKey())) {
                    // Any character that is not a letter, such as a space or a digit, is refused,
                    // and so is an empty value: "Anna" passes, "Anna B" does not.
                    boolean error = false;
                    if (!TextUtils.isEmpty(value)) {
                        for (int i = 0; i < value.length(); ++i) {
                            char c = value.charAt(i);
                            if (Character.isWhitespace(c) || !Character.isLetter(c)) {
                                error = true;
                                break;
                            }
                        }
                    } else {
                        error = true;
                    }
                    if (error) {
                        new AlertDialog.Builder(chatFragment.getContext()).setTitle(R.string.dialog_onboarding_name_title)
                                .setMessage(String.format(chatFragment.getResources().getString(R.string.dialog_onboarding_name_message), value))
                                .setNeutralButton(R.string.dialog_button_continue, null)
                                .show();
                        return false;
                    }
                }
                if (actionType == Action.ActionType.KeyboardNumber && q.getSettings() != null) {
                    // Text that cannot be parsed becomes Integer.MIN_VALUE, below any range, so it
                    // is refused.
                    int ivalue = 0;
                    try {
                        ivalue = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        ivalue = Integer.MIN_VALUE;
                    }
                    // Both bounds are inclusive: with minimum 18 and value 99, 17 and 100 are
                    // refused, while 18 and 99 are accepted.
                    if (ivalue < q.getSettings().getMinValue() || ivalue > q.getSettings().getValue()) {
                        new AlertDialog.Builder(chatFragment.getContext()).setTitle(R.string.dialog_onboarding_invalidvalue_title)
                                .setMessage(q.getSettings().getErrorMessage())
                                .setNeutralButton(R.string.dialog_button_continue, null)
                                .show();
                        return false;
                    }
                }
                // The answer is saved before moving on.
                q.setAnswer(actionType, value).saveAnswer(chatFragment.getContext());
                nextQuestion();
            }
            return true;
        }

        @Override
        public void onButtonClick(Action.ActionType actionType) {
            OnboardingQuestion question = getCurrentQuestion();
            // Presses are ignored while the question's file is uploading. Skip stores an empty
            // answer and moves on. Camera and gallery only record the chosen action and open the
            // picker, and the picked image returns through onPictureSelected.
            if (!question.isUploading()) {
                if (actionType == Action.ActionType.ButtonSkip) {
                    question.setAnswer(actionType, "").saveAnswer(chatFragment.getContext());
                    nextQuestion();
                } else {
                    question.setAnswerAction(actionType);
                    if (actionType == Action.ActionType.ButtonCamera) {
                        chatFragment.galleryControllerInterface.getGalleryController().takePicture(ChatFragment.fragmentID);
                    } else if (actionType == Action.ActionType.ButtonLib) {
                        chatFragment.galleryControllerInterface.getGalleryController().openGallery(ChatFragment.fragmentID);
                    }
                }
            }
        }

        @Override
        public void onSuggestion(int position, String suggested) {
            completed(position, suggested);
        }

        @Override
        public void onPurchase(int position, Payment payment) {

        }

        @Override
        public void onHideKeyboard() {
            chatFragment.hideKeyboard();
        }
    };

    /**
     * Takes the picked image, scales it to at most 400 pixels wide, saves it to a new camera file,
     * stores it as a file URI answer on the current question and uploads it. The upload result
     * returns through onFileUploadResult.
     */
    GalleryController.GalleryControllerListener galleryControllerListener = new GalleryController.GalleryControllerListener() {
        @Override
        public void onPictureSelected(String filePath) {
            OnboardingQuestion q = getCurrentQuestion();
            try {
                File output = chatFragment.galleryControllerInterface.getGalleryController().createCameraFile();
                Bitmap bitmap = Graphic.decodeMaxWidth(filePath, 400);
                // A null decode is turned into an IOException, so every failure goes through the
                // same catch below.
                if (bitmap == null) throw new IOException();
                Graphic.saveBitmap(output, bitmap);
                q.setAnswer(null, "file://" + output.getAbsolutePath());
                // The picture question also sets the user's avatar
                if ("37".equals(q.getServerKey())) {
                    chatFragment.setUserAvatar(q.getAnswer());
                    onboardingAdapter.setUserAvatar(q.getAnswer());
                }
                q.uploadIfRequired();
            } catch (IOException e) {
                // On failure, the inputs are left in place so the user can pick again. There is no
                // file to upload, so no retry row.
                updateView();
                return;
            }
            updateView();
            // Inputs are removed only after a successful save, so no second pick can start during
            // the upload.
            chatInputAdapter.removeItems();
        }
    };


    /**
     * Resends after a failure. A failed file upload is retried with the inputs hidden; otherwise
     * all tags are sent again.
     */
    OnboardingAdapter.OnboardingAdapterListener adapterListener = new OnboardingAdapter.OnboardingAdapterListener() {
        @Override
        public void onRetrySend(OnboardingQuestion question) {
            if (question.isUploadError()) {
                chatInputAdapter.removeItems();
                question.uploadIfRequired();
            } else {
                uploadTags();
            }
            updateView();
        }
    };

    /**
     * Handles upload results only for questions in the shown list and ignores the rest. On an
     * error the current question's inputs return. On success the avatar is updated for question 37
     * and the flow moves on.
     */
    OnboardingQuestion.OnboardingQuestionInterface onboardingQuestionInterface = new OnboardingQuestion.OnboardingQuestionInterface() {
        @Override
        public void onFileUploadResult(OnboardingQuestion question) {
            int idx = onboardingQuestions.indexOf(question);
            if (idx >= 0) {
                onboardingAdapter.notifyItemChanged(idx);
                if (question.isUploadError()) {
                    populateItems(getActions());
                    updateView();
                } else {
                    if ("37".equals(question.getServerKey())) {
                        String url = question.getAnswer();
                        onboardingAdapter.setUserAvatar(url);
                        chatFragment.setUserAvatar(url);
                    }
                    nextQuestion();
                }
            }
        }
    };

    /**
     * Holds off filling the inputs until a row animation finishes: pending actions are applied
     * once and then cleared. nextQuestion also clears them, so old actions are not shown.
     */
    class UpdateAnimator extends DefaultItemAnimator {
        List<Action> actions = null;

        protected void setActions(List<Action> actions) {
            this.actions = actions;
        }

        @Override
        public void onAnimationFinished(RecyclerView.ViewHolder viewHolder) {
            super.onAnimationFinished(viewHolder);
            if (actions != null) {
                populateItems(actions);
                actions = null;
            }
        }
    }
}
