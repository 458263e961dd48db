/*
 * A Spinner pane that lists option labels in order; the selected position maps straight back to
 * the option at that index.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/** A drop-down list; the value is the selected option's value. */
final class ListPane extends Pane {

    ListPane(String key, PaymentDialog.Option[] options, int selected, int style, String error, boolean required) {
        super(key, null, selected >= 0 && selected < options.length ? options[selected].value : null, style, error, required);
        this.options = options;
    }

    ListPane(Bundle bundle) {
        super(bundle);
    }

    @Override
    View createView(Context context, DialogFactory factory) {
        Spinner spinner = new Spinner(context);
        spinner.setId(viewId = PaymentDialog.nextId());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // When no option matches the value, the first one is shown, so read then returns the first
        // option's value and not null while options exist.
        int selection = 0;
        for (int i = 0; i < options.length; i++) {
            adapter.add(options[i].label);
            if (options[i].value.equals(value))
                selection = i;
        }
        spinner.setAdapter(adapter);
        spinner.setSelection(selection);
        return spinner;
    }

    @Override
    String read(View view) {
        int index = ((Spinner) view).getSelectedItemPosition();
        // The position is below zero when the spinner has no selection, as with an empty list.
        return index < 0 ? null : options[index].value;
    }
}
