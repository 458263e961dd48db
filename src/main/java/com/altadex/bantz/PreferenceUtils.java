package com.altadex.bantz;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.altadex.bantz.data.Action.ActionType;
import com.altadex.bantz.data.OnboardingQuestion;

/**
 * Onboarding state kept in the default shared preferences: the answers by question order index
 * with their action type, and the onboarding-complete flag.
 */
public class PreferenceUtils {
    private static final String KEY_ONBOARDING_COMPLETE = "onboarding_complete";
    private static final String KEY_ANSWER_PREFIX = "onboarding_answer_";
    private static final String KEY_ANSWER = KEY_ANSWER_PREFIX + "value_";
    private static final String KEY_ANSWER_TYPE = KEY_ANSWER_PREFIX + "type_";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setOnboardingComplete(Context context, boolean complete) {
        prefs(context).edit().putBoolean(KEY_ONBOARDING_COMPLETE, complete).commit();
    }

    public static boolean getOnboardingComplete(Context context) {
        return prefs(context).getBoolean(KEY_ONBOARDING_COMPLETE, false);
    }

    /**
     * A null type or answer removes that value.
     */
    public static void setOnboardingAnswer(Context context, int orderIndex, ActionType type, String answer) {
        prefs(context).edit()
                .putString(KEY_ANSWER_TYPE + orderIndex, type == null ? null : type.toString())
                .putString(KEY_ANSWER + orderIndex, answer)
                .commit();
    }

    /**
     * Puts the stored answers back into the questions, which are keyed by their order index.
     * Questions without a stored type keep their current answer.
     */
    public static void getOnboardingAnswer(Context context, SparseArray<OnboardingQuestion> questions) {
        SharedPreferences prefs = prefs(context);
        for (int i = 0; i < questions.size(); i++) {
            int orderIndex = questions.keyAt(i);
            String type = prefs.getString(KEY_ANSWER_TYPE + orderIndex, null);
            if (type != null) {
                questions.valueAt(i).setAnswer(ActionType.fromString(type), prefs.getString(KEY_ANSWER + orderIndex, null));
            }
        }
    }

    public static void deleteOnboardingAnswers(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(KEY_ANSWER_PREFIX))
                editor.remove(key);
        }
        editor.commit();
    }
}
