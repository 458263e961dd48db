/*
 * Looks up the library's strings and drawables by name at run time, each name prefixed as the
 * class comment says.
 */
package payment.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Resources of the payment library are named with the prefix "payment_". */
final class UiUtils {
    static String getString(Context context, String name, String... args) {
        // getIdentifier gives 0 for a missing name, and getString then throws
        // Resources.NotFoundException.
        int id = context.getResources().getIdentifier("payment_" + name, "string", context.getPackageName());
        return context.getString(id, (Object[]) args);
    }

    static Drawable getDrawable(Context context, String name) {
        int id = context.getResources().getIdentifier("payment_" + name, "drawable", context.getPackageName());
        return context.getResources().getDrawable(id);
    }

    static int dpToPx(Context context, float dp) {
        // 16 dp at density 2.0 gives 32 px, and at density 1.5 gives 24 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
