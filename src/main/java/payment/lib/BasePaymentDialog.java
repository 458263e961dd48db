package payment.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Map;

/**
 * A payment form. The owner sets clickListener (called with BUTTON_POSITIVE once every pane is
 * valid) and cancelListener before bindDialog.
 */
public abstract class BasePaymentDialog {

    public DialogInterface.OnClickListener clickListener;
    public DialogInterface.OnCancelListener cancelListener;

    public abstract void setIconId(int iconId);

    public abstract Bundle saveState();

    public abstract Dialog createDialog(Context context, DialogFactory factory);

    /** The non-empty inputs by pane key; persistent ones are stored for the next form. */
    public abstract Map collectInputs();

    public abstract void bindDialog(Context context, Dialog shownDialog, DialogFactory factory);
}
