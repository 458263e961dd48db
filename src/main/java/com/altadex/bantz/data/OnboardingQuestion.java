package com.altadex.bantz.data;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.altadex.bantz.PreferenceUtils;
import com.altadex.bantz.data.Action.ActionType;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.File;
import java.util.List;

@ParseClassName("OnboardingQuestion")
public class OnboardingQuestion extends ParseObject {

	private static Handler handler = new Handler();

	public OnboardingQuestion() {
	}

	public String getQuestion() {
		return getString("question");
	}

	public Author getAuthor() {
		return (Author) getParseObject("author");
	}

	public String getLanguage() {
		return getString("language");
	}

	public ParseFile getImage() {
		return getParseFile("authorImage");
	}

	public int getOrderNumberIndex() {
		return getInt("orderNumberIndex");
	}

	public String getServerKey() {
		return getString("serverKey");
	}

	public List<Action> getActions() {
		return getList("actions");
	}

	private Settings settings;

	public void setSettings(Settings src) {
		settings = src;
	}

	public Settings getSettings() {
		return settings;
	}

	/**
	 * An answer that starts with this prefix is a local file path that has not been uploaded yet.
	 */
	public final static String filePrefix = "file://";

	public static ParseQuery<OnboardingQuestion> getQuery() {
		ParseQuery<OnboardingQuestion> q = ParseQuery.getQuery(OnboardingQuestion.class);
		q.include("author");
		// Including both pointers lets getAuthor, getActions and isPictureAnswer work without
		// separate fetches.
		q.include("actions");
		return q;
	}

	/*
	*  Current Answer, and type of answer
	* */
	private String answer = null;

	public String getAnswer() {
		return answer;
	}

	private ActionType answerType;

	public void setAnswerAction(ActionType at) {
		answerType = at;
	}

	public ActionType getAnswerAction() {
		return answerType;
	}

	public void clearAnswer() {
		answerType = null;
		answer = null;
	}

	/**
	 * AskPaidQuestion leaves the answer and type unchanged. A null type keeps the previous one. On
	 * a question with no type yet, setAnswer(null, "x") stores "x" before throwing.
	 */
	public OnboardingQuestion setAnswer(ActionType answerType, String newValue) {
		if (answerType != ActionType.AskPaidQuestion) {
			answer = newValue;
			if (answerType != null) {
				this.answerType = answerType;
			}
			if (this.answerType == null) {
				throw new IllegalStateException("action type required");
			}
		}
		return this;
	}

	public void uploadIfRequired() {
		// Uploads only a picture answer that is still a local file, and only when no upload is in
		// flight.
		if (isPictureAnswer()) {
			if (answer != null && answer.startsWith(filePrefix)) {
				if (parseFile == null) {
					upload();
				}
			}
		}
	}

	public void saveAnswer(Context context) {
		if (context != null) {
			// The stored answer is keyed by order index; a null context skips saving.
			PreferenceUtils.setOnboardingAnswer(context, getOrderNumberIndex(), answerType, answer);
		}
	}

	ParseFile parseFile = null;
	private boolean uploadError = false;

	/**
	 * True from the start of upload until saveCallback clears parseFile.
	 */
	public boolean isUploading() { return parseFile != null; }
	public boolean isUploadError() { return uploadError; }
	public void setUploadError() { uploadError = true; }

	public boolean isAnswered() {
		return answerType != null &&
			!TextUtils.isEmpty(answer) &&
			!isUploadError() &&
			!isUploading() &&
			!(isPictureAnswer() && answer.startsWith(filePrefix));
	}

	SaveCallback saveCallback = new SaveCallback() {
		@Override
		public void done(ParseException e) {
			// The URL must be read before parseFile is cleared. On failure, the answer keeps its
			// local path so uploadIfRequired can try again. dataController is told only after the
			// state is settled.
			uploadError = (e != null);
			if (!uploadError) {
				answer = parseFile.getUrl();
			}
			parseFile = null;
			dataController.onFileUploadResult(OnboardingQuestion.this);
		}
	};

	private void upload() {
		if (parseFile == null) {
			if (!TextUtils.isEmpty(answer) && answer.startsWith(filePrefix)) {
				// Clears any earlier error. If the file no longer exists, nothing starts and no
				// callback fires.
				uploadError = false;
				File file = new File(answer.substring(filePrefix.length()));
				if (file.exists()) {
					parseFile = new ParseFile(file);
					parseFile.saveInBackground(saveCallback);
				}
			}
		}
	}

	public interface OnboardingQuestionInterface {
		void onFileUploadResult(OnboardingQuestion q);
	};

	public DataController dataController;

	Boolean pictureAnswer = null;
	public boolean isPictureAnswer() {
		// Computed once and cached. The result is true if any action is ButtonCamera or ButtonLib.
		// The stored "actions" list must be present.
		if (pictureAnswer != null) {
			return pictureAnswer;
		} else {
			pictureAnswer = false;
			List<Action> actions = getActions();
			for (int i = 0; i < actions.size(); i++) {
				Action a = actions.get(i);
				if (a.getActionType() == ActionType.ButtonCamera || a.getActionType() == ActionType.ButtonLib) {
					pictureAnswer = true;
				}
			}
			return pictureAnswer;
		}
	}

	/**
	 * Replaces each "{key}" with the answer of the question whose server key is key, so "Hi {12}!"
	 * with question 12 answered "Sam" gives "Hi Sam!". An unknown key, empty braces or an empty
	 * answer leave the raw "{key}" text. A "{" without a closing "}" ends the scan, and the
	 * remaining text is copied unchanged.
	 */
	public String getFormattedQuestion() {
		StringBuilder result = new StringBuilder();
		String q = getQuestion();
		int i = q.indexOf('{');
		while (i >= 0) {
			result.append(q,0,i);
			q = q.substring(i);
			// The search for "}" starts from the current "{", since q now begins there.
			i = q.indexOf('}');
			if (i < 0) {
				break;
			}
			String raw = q.substring(0,i+1);
			String key = q.substring(1, i);
			q = q.substring(i+1);
			if (!TextUtils.isEmpty(key)) {
				OnboardingQuestion ques = dataController.getQuestionByServerKey(key);
				if (ques != null) {
					// The answer for key 35 is shown lower case with a capital first letter
					if ("35".equals(key) && !TextUtils.isEmpty(ques.getAnswer())) {
						// The emptiness check ensures that charAt(0) exists.
						StringBuilder sb = new StringBuilder(ques.getAnswer().toLowerCase());
						sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
						key = sb.toString();
					} else {
						key = ques.getAnswer();
					}
				}
			}
			if (TextUtils.isEmpty(key)) {
				key = raw;
			}
			result.append(key);
			i = q.indexOf('{');
		}
		result.append(q);
		return result.toString();
	}


}
