/*
 * A read-only line of text; with a null key and no view id it holds no input value.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** A line of text, such as what is being bought. */
final class LabelPane extends Pane {

    LabelPane(String text) {
        super(null, text, null, 0, null, false);
    }

    LabelPane(Bundle bundle) {
        super(bundle);
    }

    @Override
    View createView(Context context, DialogFactory factory) {
        TextView text = new TextView(context);
        text.setText(label);
        return text;
    }
}
