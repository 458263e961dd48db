/*
 * A check box pane whose value travels as the string "true" or "false", so it fits Pane's String
 * value and Bundle state.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

/** A check box, with the value "true" or "false"; a required one must be checked. */
final class CheckPane extends Pane {

    CheckPane(String key, String label, boolean checked, int style, String error, boolean required) {
        super(key, label, String.valueOf(checked), style, error, required);
    }

    CheckPane(Bundle bundle) {
        super(bundle);
    }

    @Override
    View createView(Context context, DialogFactory factory) {
        CheckBox box = new CheckBox(context);
        box.setId(viewId = PaymentDialog.nextId());
        box.setText(label);
        if (style != 0)
            box.setTextAppearance(context, style);
        // A null value, or any string other than "true", leaves the box unchecked.
        box.setChecked("true".equals(value));
        return box;
    }

    @Override
    String read(View view) {
        return String.valueOf(((CheckBox) view).isChecked());
    }

    @Override
    String check(Context context, String input) {
        // An unchecked required box fails. An optional one is always valid, because Pane's
        // empty-input test is not used here.
        return required && !"true".equals(input) ? errorText(context) : null;
    }
}
