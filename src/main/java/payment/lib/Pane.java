package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One part of a payment form. A pane with a key gives its value to collectInputs. Its state goes
 * to a Bundle (saveState) and comes back through the Bundle constructor of its kind.
 */
abstract class Pane {
    protected final String key;
    protected final String label;
    protected String value;
    protected final String error;
    protected final int style;
    protected final boolean required;
    protected PaymentDialog.Option[] options = null;
    private boolean persistent = false;
    /** Id of the view that shows the value, given by createView. */
    protected int viewId = View.NO_ID;

    Pane(String key, String label, String value, int style, String error, boolean required) {
        this.key = key;
        this.label = label;
        this.value = value;
        this.style = style;
        this.error = error;
        this.required = required;
    }

    Pane(Bundle bundle) {
        key = bundle.getString("key");
        label = bundle.getString("label");
        value = bundle.getString("value");
        error = bundle.getString("error");
        style = bundle.getInt("style");
        required = bundle.getBoolean("required");
        persistent = bundle.getBoolean("persistent");
        String[] labels = bundle.getStringArray("labels");
        String[] values = bundle.getStringArray("values");
        if (labels != null) {
            options = new PaymentDialog.Option[labels.length];
            for (int i = 0; i < labels.length; i++)
                options[i] = new PaymentDialog.Option(labels[i], values[i]);
        }
    }

    abstract View createView(Context context, DialogFactory factory);

    /** The value the pane's view shows. */
    String read(View view) {
        return value;
    }

    /** The message for an invalid value, or null when it is valid. */
    String check(Context context, String input) {
        return required && TextUtils.isEmpty(input) ? errorText(context) : null;
    }

    String errorText(Context context) {
        return error != null ? error : UiUtils.getString(context, "required");
    }

    String getKey() {
        return key;
    }

    boolean isPersistent() {
        return persistent;
    }

    void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    String getValue(View form) {
        View view = form.findViewById(viewId);
        return view == null ? value : read(view);
    }

    /** Shows the message on the view (a toast for views without text) when the value is invalid. */
    boolean validate(View form) {
        View view = form.findViewById(viewId);
        String message = view == null ? null : check(view.getContext(), read(view));
        if (message != null) {
            if (view instanceof TextView)
                ((TextView) view).setError(message);
            else
                Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
        }
        return message == null;
    }

    Bundle saveState(View form) {
        value = getValue(form);
        return saveState();
    }

    Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        bundle.putString("label", label);
        bundle.putString("value", value);
        bundle.putString("error", error);
        bundle.putInt("style", style);
        bundle.putBoolean("required", required);
        bundle.putBoolean("persistent", persistent);
        if (options != null) {
            String[] labels = new String[options.length];
            String[] values = new String[options.length];
            for (int i = 0; i < options.length; i++) {
                labels[i] = options[i].label;
                values[i] = options[i].value;
            }
            bundle.putStringArray("labels", labels);
            bundle.putStringArray("values", values);
        }
        return bundle;
    }
}
