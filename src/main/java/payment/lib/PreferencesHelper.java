/*
 * Commits SharedPreferences edits with apply, which writes them to storage asynchronously.
 */
package payment.lib;

import android.content.SharedPreferences;

final class PreferencesHelper {
    static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
