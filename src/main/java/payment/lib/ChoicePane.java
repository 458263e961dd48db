/*
 * A radio group pane built from options. The chosen button is found by its position in the group,
 * and that position maps back to the option at the same index.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/** Radio buttons; the value is the chosen option's value. */
final class ChoicePane extends Pane {

    ChoicePane(String key, PaymentDialog.Option[] options, int selected, int style, String error, boolean required) {
        // A selected index outside 0 to options.length - 1, such as -1, gives a null value and
        // leaves nothing checked.
        super(key, null, selected >= 0 && selected < options.length ? options[selected].value : null, style, error, required);
        this.options = options;
    }

    ChoicePane(Bundle bundle) {
        super(bundle);
    }

    @Override
    View createView(Context context, DialogFactory factory) {
        RadioGroup group = new RadioGroup(context);
        group.setId(viewId = PaymentDialog.nextId());
        for (PaymentDialog.Option option : options) {
            RadioButton button = new RadioButton(context);
            button.setId(PaymentDialog.nextId());
            button.setText(option.label);
            if (style != 0)
                button.setTextAppearance(context, style);
            group.addView(button);
            // Every option value must be non-null, since equals is called on it.
            if (option.value.equals(value))
                group.check(button.getId());
        }
        return group;
    }

    @Override
    String read(View view) {
        RadioGroup group = (RadioGroup) view;
        // Works because the buttons were added in option order and are the group's only children;
        // with nothing checked the index is below zero and null is returned.
        int index = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
        return index < 0 ? null : options[index].value;
    }
}
