/*
 * A form button with no key; its click goes to the owning PaymentDialog's clickListener as a
 * neutral press with a null dialog.
 */
package payment.lib;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/** A button in the form; it calls the form's clickListener with BUTTON_NEUTRAL and no dialog. */
final class ActionPane extends Pane {
    private PaymentDialog dialog;

    ActionPane(String text) {
        super(null, text, null, 0, null, false);
    }

    ActionPane(Bundle bundle) {
        super(bundle);
    }

    /**
     * Must be called before the button is clicked, also after a restore from a Bundle, which does
     * not bring the dialog back; the listener reads this field only at click time.
     */
    void setDialog(PaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    View createView(Context context, DialogFactory factory) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.clickListener != null)
                    dialog.clickListener.onClick(null, DialogInterface.BUTTON_NEUTRAL);
            }
        });
        return button;
    }
}
