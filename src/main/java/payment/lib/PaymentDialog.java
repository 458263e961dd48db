/*
 * Builds a form dialog from an ordered list of panes, each of which makes its own view, and can
 * save and restore that setup through a Bundle. Panes come either from the Builder or from a
 * Bundle written by saveState, which stores each pane's type as a number from 1 to 6 and its own
 * nested Bundle under index-suffixed keys. createDialog stacks the pane views in a vertical layout
 * inside a scroll view and passes it to a DialogFactory. bindDialog moves that content into the
 * dialog that is actually shown and wires its submit and cancel buttons. The form's generated id,
 * kept in layoutId, is how saveState, collectInputs and the submit handler find the live views
 * again.
 */
package payment.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public final class PaymentDialog extends BasePaymentDialog {

    /**
     * The Dialog that holds the form. It is null until createDialog runs, and bindDialog replaces
     * it when a different instance is shown.
     */
    private Dialog dialog = null;
    protected String submitText;
    protected String cancelText;
    private String headerText;
    protected boolean showIcon;
    /**
     * The value -1 means the built-in "cart" drawable is used for the icon.
     */
    private int iconId = -1;

    /**
     * List order is both the on-screen order of pane views and the index used in the saved Bundle
     * keys.
     */
    protected final ArrayList<Pane> panes = new ArrayList<>();
    /**
     * Id given to the form layout by createDialog. It stays 0 until then, so lookups made before
     * that find nothing.
     */
    private int layoutId;

    /**
     * Used only by Builder. Fields start null or false, and iconId starts at -1.
     */
    protected PaymentDialog() {}

    public PaymentDialog(Bundle bundle) {
        super();
        submitText = bundle.getString("com.fortumo.android.key.SUBMIT_TEXT_KEY");
        cancelText = bundle.getString("com.fortumo.android.key.CANCLE_TEXT_KEY");
        headerText = bundle.getString("com.fortumo.android.key.HEADER_TEXT_KEY");
        iconId = bundle.getInt("com.fortumo.android.key.ICON_ID_KEY", -1);
        showIcon = bundle.getBoolean("com.fortumo.android.key.SHOW_ICON_KEY", false);
        // A missing count reads as 0, which gives a dialog with no panes.
        int paneCount = bundle.getInt("com.fortumo.android.key.PANE_COUNT");
        for (int j = 0; j < paneCount; j++) {
            // Type 0, or any number outside 1 to 6, falls to default and the pane is dropped. For
            // example, types 1, 0, 2 restore as a FieldPane and a LabelPane at list indices 0 and
            // 1.
            int paneType = bundle.getInt("com.fortumo.android.key.PANE_TYPE" + j, 0);
            Bundle paneBundle = bundle.getBundle("com.fortumo.android.bundle.PANE" + j);
            Pane pane = null;
            switch (paneType) {
                case 1:
                    pane = new FieldPane(paneBundle);
                    break;

                case 2:
                    pane = new LabelPane(paneBundle);
                    break;

                case 3:
                    pane = new CheckPane(paneBundle);
                    break;

                case 4:
                    pane = new ChoicePane(paneBundle);
                    break;

                case 5:
                    // Action panes need a back reference to this dialog, the same link
                    // Builder.addActionPane sets.
                    pane = new ActionPane(paneBundle);
                    ((ActionPane) pane).setDialog(this);
                    break;

                case 6:
                    pane = new ListPane(paneBundle);
                    break;

                default:
                    break;
            }
            if (pane != null) {
                panes.add(pane);
            }
        }

    }

    @Override
    public final void setIconId(int iconId) {
        this.iconId = iconId;
    }

    /**
     * Every add call appends to the same dialog instance in call order. build returns that
     * instance itself, so calls made after build still change it.
     */
    public static final class Builder {

        private PaymentDialog dialog;

        public final Builder addLabelPane(String text) {
            dialog.panes.add(new LabelPane(text));
            return this;
        }

        /**
         * When persistent is true, collectInputs also writes this pane's non-empty value to shared
         * preferences under its key.
         */
        public final Builder addFieldPane(String key, String label, String hint, String value, String pattern, int inputType, boolean required, boolean persistent) {
            FieldPane fieldPane = new FieldPane(key, label, hint, value, pattern, inputType, required);
            fieldPane.setPersistent(persistent);
            dialog.panes.add(fieldPane);
            return this;
        }

        public final Builder addCheckPane(String key, String label, boolean checked, int style, String error, boolean required) {
            dialog.panes.add(new CheckPane(key, label, checked, style, error, required));
            return this;
        }

        public final Builder addChoicePane(String key, Option[] options, int selected, int style, String error, boolean required) {
            dialog.panes.add(new ChoicePane(key, options, selected, style, error, required));
            return this;
        }

        public final Builder addListPane(String key, Option[] options, int selected, int style, String error, boolean required) {
            dialog.panes.add(new ListPane(key, options, selected, style, error, required));
            return this;
        }

        public final Builder addActionPane(String text) {
            ActionPane actionPane = new ActionPane(text);
            actionPane.setDialog(dialog);
            dialog.panes.add(actionPane);
            return this;
        }

        public final Builder submitText(String s) {
            dialog.submitText = s;
            return this;
        }

        public final Builder cancelText(String s) {
            dialog.cancelText = s;
            return this;
        }

        /**
         * With the icon on, createDialog puts it in a row beside the first pane's view.
         */
        public final Builder enableIcon() {
            dialog.showIcon = true;
            return this;
        }

        public final PaymentDialog build() {
            return dialog;
        }

        public Builder() {
            dialog = new PaymentDialog();
        }
    }

    public static final class Option {

        public final String label;
        public final String value;

        public Option(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }


    /**
     * Reads a value stored by collectInputs. If it is null or empty and the key is "msisdn" in any
     * letter case, the device phone number is used instead.
     */
    protected static String getSavedInput(Context context, String key) {
        String value = context.getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS", Context.MODE_PRIVATE).getString(key, null);
        if (TextUtils.isEmpty(value) && "msisdn".equalsIgnoreCase(key)) {
            value = DeviceInfo.getPhoneNumber(context);
        }
        return value;
    }

    /**
     * Static, so it is shared by all instances. Ids start at 100 and rise by one per createDialog
     * call.
     */
    private static int idCounter = 100;

    @Override
    public final Bundle saveState() {
        // When the form is live, each pane saves what is currently in its widgets. Otherwise it
        // saves its stored state only.
        View formView = null;
        if (dialog != null) {
            formView = dialog.findViewById(layoutId);
        }
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.key.ATYPE", "DCB");
        bundle.putInt("com.fortumo.android.key.PANE_COUNT", panes.size());
        bundle.putString("com.fortumo.android.key.SUBMIT_TEXT_KEY", submitText);
        bundle.putString("com.fortumo.android.key.CANCLE_TEXT_KEY", cancelText);
        bundle.putString("com.fortumo.android.key.HEADER_TEXT_KEY", headerText);
        bundle.putBoolean("com.fortumo.android.key.SHOW_ICON_KEY", showIcon);
        bundle.putInt("com.fortumo.android.key.ICON_ID_KEY", iconId);
        for (int i = 0; i < panes.size(); i++) {
            Pane pane = panes.get(i);
            // Mirrors the constructor's switch. A pane that matches none of the classes is saved
            // as type 0, and the constructor skips it on restore.
            int paneType = 0;
            if (pane instanceof LabelPane)
                paneType = 2;
            else if (pane instanceof FieldPane)
                paneType = 1;
            else if (pane instanceof CheckPane)
                paneType = 3;
            else if (pane instanceof ChoicePane)
                paneType = 4;
            else if (pane instanceof ActionPane)
                paneType = 5;
            else if (pane instanceof ListPane)
                paneType = 6;
            bundle.putInt("com.fortumo.android.key.PANE_TYPE" + i, paneType);
            // Keys are suffixed with the list index, so restoring in order 0 to count-1 keeps the
            // pane order.
            Bundle paneBundle = formView != null ? pane.saveState(formView) : pane.saveState();
            bundle.putBundle("com.fortumo.android.bundle.PANE" + i, paneBundle);
        }
        return bundle;
    }

    /**
     * Null button texts fall back to the localized "ok" and "cancel" strings. Each call builds
     * fresh views and a new form id.
     */
    @Override
    public final Dialog createDialog(Context context, DialogFactory factory) {
        String submit = submitText;
        if (submit == null) {
            submit = UiUtils.getString(context, "ok");
        }
        String cancel = cancelText;
        if (cancel == null) {
            cancel = UiUtils.getString(context, "cancel");
        }

        // Index 0 holds submit, index 2 holds cancel, and the middle slot stays null.
        String[] buttons = new String[3];
        buttons[0] = submit;
        buttons[1] = null;
        buttons[2] = cancel;

        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setMinimumWidth(UiUtils.dpToPx(context, 280F));
        // A new id on every build means layoutId always points at the most recent form.
        form.setId(layoutId = nextId());
        // Panes that return a null view add nothing.
        for (int j = 0; j < panes.size(); j++) {
            View view = panes.get(j).createView(context, factory);
            if (view != null) {
                // The icon row is tied to index 0, so if the first pane has no view, no icon is
                // shown.
                if (showIcon && j == 0) {
                    LinearLayout iconRow = new LinearLayout(context);
                    iconRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    LinearLayout.LayoutParams paneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A 24dp margin on each side sets the pane view apart from the icon on its
                    // left.
                    paneParams.leftMargin = UiUtils.dpToPx(context, 24F);
                    paneParams.rightMargin = UiUtils.dpToPx(context, 24F);
                    view.setLayoutParams(paneParams);
                    iconRow.setOrientation(LinearLayout.HORIZONTAL);
                    ImageView iconView = new ImageView(context);
                    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    iconParams.leftMargin = UiUtils.dpToPx(context, 12F);
                    iconParams.bottomMargin = UiUtils.dpToPx(context, 12F);
                    iconView.setLayoutParams(iconParams);
                    // An iconId from setIconId or the saved Bundle wins over the default drawable.
                    if (iconId == -1) {
						iconView.setImageDrawable(UiUtils.getDrawable(context, "cart"));
					} else {
						iconView.setImageDrawable(context.getResources().getDrawable(iconId));
					}
                    iconRow.addView(iconView);
                    iconRow.addView(view);
                    form.addView(iconRow);
                } else {
					form.addView(view);
				}
            }
        }

        // The scroll view lets a form taller than the dialog scroll. The factory gets the header,
        // the button texts and this content.
        ScrollView scrollview = new ScrollView(context);
        scrollview.addView(form);
        dialog = factory.create(headerText, buttons, scrollview);
        return dialog;
    }

    /**
     * Returns an empty map when there is no dialog or the form is not found. If two panes share a
     * key, the later pane's value replaces the earlier one in both the map and the preferences.
     */
    @Override
    public final Map collectInputs() {
        SharedPreferences.Editor editor;
        HashMap<String, String> inputs = new HashMap<>();
        if (dialog != null) {
            View view = dialog.findViewById(layoutId);
            if (view != null) {
                editor = dialog.getContext().getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS", Context.MODE_PRIVATE).edit();
                for (Pane pane : panes) {
                    String key = pane.getKey();
                    String value = pane.getValue(view);
                    // Panes with no key, such as ones that only show text, and empty values are
                    // left out of the result.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        if (pane.isPersistent())
                            editor.putString(key, value);
                        inputs.put(key, value);
                    }
                }
                // All persistent values are written in one batch after the loop.
                PreferencesHelper.apply(editor);
            }
        }
        return inputs;
    }

    /**
     * Returns the current value and then increments it: the first call gives 100, the next gives
     * 101.
     */
    protected static int nextId() {
        return idCounter++;
    }

    @Override
    public final void bindDialog(Context context, Dialog shownDialog, DialogFactory factory) {
        // A different dialog instance gets its content from a newly built one. The content view
        // is detached first because a view can have only one parent. The shown dialog then holds
        // the form, so validation and collectInputs look there.
        if (shownDialog != dialog) {
            // Building again assigns a new layoutId, which the shown dialog's form then carries.
            Dialog created = createDialog(context, factory);
            View view = created.findViewById(DialogFactory.ID_CONTENT);
            ((ViewGroup) view.getParent()).removeAllViews();
            shownDialog.setContentView(view);
            dialog = shownDialog;
        }
        // When no submit button exists, the dialog is shown first so its window holds the button
        // views. The search then matches the submit text, the "ok" string unless submitText is
        // set.
        Button btnSubmit = (Button) shownDialog.findViewById(DialogFactory.ID_SUBMIT);
        if (btnSubmit == null) {
            // Showing the dialog first lets its window create the button views so they can be
            // searched.
            shownDialog.show();

            if (btnSubmit == null) {
                // Look for the submit button by its label anywhere in the window's view tree
                String okText = submitText != null ? submitText : UiUtils.getString(context, "ok");

                // Depth-first search with an explicit stack. The first Button whose text matches,
                // ignoring case, is used.
                Stack<View> childStack = new Stack<>();
                childStack.push(shownDialog.getWindow().getDecorView());

                search:
                while (!childStack.isEmpty()) {
                    View child = childStack.pop();
                    if (child instanceof ViewGroup) {
                        ViewGroup viewgroup = (ViewGroup) child;
                        for (int k = 0; k < viewgroup.getChildCount(); k++) {
                            View candidate = viewgroup.getChildAt(k);
                            if ((candidate instanceof Button) && okText.equalsIgnoreCase(((Button) candidate).getText().toString())) {
                                btnSubmit = (Button) candidate;
                                break search;
                            }

                            childStack.push(candidate);
                        }

                    }
                }
            }
        }
        // The handler reads the dialog field at click time, so it sees the dialog set by the
        // rebinding above.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                boolean valid = true;
                if (dialog != null) {
                    View form = dialog.findViewById(layoutId);
                    if (form != null) {
                        // Every pane is validated, even after one has failed
                        for (Pane pane : panes) {
                            valid = pane.validate(form) && valid;
                        }
                    }
                }
                // The listener only fires when no pane
                // failed, or when the form cannot be found.
                if (valid && clickListener != null)
                    clickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);

            }

        });
        // A cancel button is optional. When present, it reports the shown dialog to
        // cancelListener.
        Button btnCancel = (Button) shownDialog.findViewById(DialogFactory.ID_CANCEL);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    if (cancelListener != null)
                        cancelListener.onCancel(shownDialog);
                }
            });
        }

        // System cancels, such as the back key, reach the same cancelListener as the cancel
        // button.
        shownDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialoginterface) {
                if (cancelListener != null)
                    cancelListener.onCancel(dialoginterface);
            }
        });
    }

}
