/*
 * A labelled EditText pane whose value is the field's text. The text is checked for being required
 * and then against an optional regular expression. A persistent field with no value starts with
 * PaymentDialog's saved input. hint, pattern and inputType are written by saveState and read back
 * by the Bundle constructor under the same keys.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A text field; a persistent one without a value starts with the input saved last time. */
final class FieldPane extends Pane {
    private final String hint;
    private final String pattern;
    private final int inputType;

    FieldPane(String key, String label, String hint, String value, String pattern, int inputType, boolean required) {
        // No style and no custom error, so a required empty field shows the library's "required"
        // string.
        super(key, label, value, 0, null, required);
        this.hint = hint;
        this.pattern = pattern;
        this.inputType = inputType;
    }

    FieldPane(Bundle bundle) {
        super(bundle);
        hint = bundle.getString("hint");
        pattern = bundle.getString("pattern");
        inputType = bundle.getInt("inputType");
    }

    @Override
    View createView(Context context, DialogFactory factory) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (label != null) {
            TextView labelView = new TextView(context);
            labelView.setText(label);
            layout.addView(labelView);
        }
        EditText edit = new EditText(context);
        // The id goes on the EditText, not on the layout, so validate finds the field itself and
        // puts the error on it with setError.
        edit.setId(viewId = PaymentDialog.nextId());
        edit.setHint(hint);
        edit.setInputType(inputType);
        edit.setText(value == null && isPersistent() ? PaymentDialog.getSavedInput(context, key) : value);
        layout.addView(edit);
        return layout;
    }

    @Override
    String read(View view) {
        return ((EditText) view).getText().toString();
    }

    /** Beside the required check, a non-empty input must match the whole pattern. */
    @Override
    String check(Context context, String input) {
        String message = super.check(context, input);
        // matches needs the whole input to fit: with the pattern \d{4}, "1234" passes and "12345"
        // gets the "invalid" string, while an empty optional input skips the pattern.
        if (message == null && !TextUtils.isEmpty(input) && pattern != null && !input.matches(pattern))
            message = UiUtils.getString(context, "invalid");
        return message;
    }

    @Override
    Bundle saveState() {
        Bundle bundle = super.saveState();
        bundle.putString("hint", hint);
        bundle.putString("pattern", pattern);
        bundle.putInt("inputType", inputType);
        return bundle;
    }
}
