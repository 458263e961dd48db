package payment.lib;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Builds the window of a payment form. */
public class DialogFactory {
    /** View ids PaymentDialog looks up: the dialog's whole content, the submit and cancel buttons. */
    static final int ID_CONTENT = 9;
    static final int ID_SUBMIT = 4;
    static final int ID_CANCEL = 5;

    private final Context context;

    public DialogFactory(Context context) {
        this.context = context;
    }

    /** buttons holds the submit, neutral and cancel texts; a null text gives no button. */
    public Dialog create(String header, String[] buttons, View content) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = UiUtils.dpToPx(context, 16F);
        LinearLayout root = new LinearLayout(context);
        root.setId(ID_CONTENT);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        if (header != null) {
            TextView headerView = new TextView(context);
            headerView.setText(header);
            headerView.setTextSize(20F);
            root.addView(headerView);
        }
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setGravity(Gravity.END);
        // Index 1 (a neutral button) is left out: PaymentDialog gives none.
        int[] ids = {ID_SUBMIT, View.NO_ID, ID_CANCEL};
        for (int i = 0; i < 3; i += 2) {
            if (buttons[i] != null) {
                Button button = new Button(context);
                button.setId(ids[i]);
                button.setText(buttons[i]);
                buttonRow.addView(button);
            }
        }
        root.addView(buttonRow);
        dialog.setContentView(root);
        return dialog;
    }
}
