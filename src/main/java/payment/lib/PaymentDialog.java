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

    private Dialog dialog = null;
    protected String submitText;
    protected String cancelText;
    private String headerText;
    protected boolean showIcon;
    private int iconId = -1;

    protected final ArrayList panes = new ArrayList();
    private int layoutId;

    /**
     * Used by the Builder; it starts with no panes, null texts and no custom icon.
     */
    protected PaymentDialog() {}

    /**
     * Rebuilds a dialog from a Bundle in the layout written by saveState. A missing pane count
     * reads as 0 and gives no panes.
     */
    public PaymentDialog(Bundle bundle) {
        super();
        submitText = bundle.getString("com.fortumo.android.key.SUBMIT_TEXT_KEY");
        cancelText = bundle.getString("com.fortumo.android.key.CANCLE_TEXT_KEY");
        headerText = bundle.getString("com.fortumo.android.key.HEADER_TEXT_KEY");
        iconId = bundle.getInt("com.fortumo.android.key.ICON_ID_KEY", -1);
        showIcon = bundle.getBoolean("com.fortumo.android.key.SHOW_ICON_KEY", false);
        int paneCount = bundle.getInt("com.fortumo.android.key.PANE_COUNT");
        for (int j = 0; j < paneCount; j++) {
            // Keys are suffixed with the pane's position, matching saveState, so panes come back
            // in their saved order; a missing type reads as 0 and that pane is skipped.
            int paneType = bundle.getInt((new StringBuilder()).append("com.fortumo.android.key.PANE_TYPE").append(j).toString(), 0);
            Bundle paneBundle = bundle.getBundle((new StringBuilder()).append("com.fortumo.android.bundle.PANE").append(j).toString());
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
                    // Restored action panes need the dialog reference just as those added through
                    // the Builder do.
                    pane = new ActionPane(paneBundle);
                    ((ActionPane) pane).setDialog(this);
                    break;

                case 6:
                    pane = new ListPane(paneBundle);
                    break;

                default: {
                    Logger logger = Logging.logger;
                    break;
                }
            }
            if (pane != null) {
                panes.add(pane);
            }
        }

    }

    @Override
    public final void setIconId(int i) {
        iconId = i;
    }

    public static final class Builder {

        private PaymentDialog dialog;

        public final Builder addLabelPane(String text) {
            dialog.panes.add(new LabelPane(text));
            return this;
        }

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

        public final Builder enableIcon() {
            dialog.showIcon = true;
            return this;
        }

        /**
         * Returns the same instance on every call, so later Builder calls keep changing an already
         * built dialog.
         */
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


    protected static String getSavedInput(Context context, String key) {
        // Reads values stored by collectInputs for persistent panes. For "msisdn" with nothing
        // stored, it falls back to the device phone number, which may still be null.
        String value = context.getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS", 0).getString(key, null);
        if (TextUtils.isEmpty(value) && "msisdn".equalsIgnoreCase(key)) {
            value = DeviceInfo.getPhoneNumber(context);
        }
        return value;
    }

    /**
     * Shared by all dialogs in the process, so form ids start at 100 and never repeat within a
     * run.
     */
    private static int idCounter = 100;

    @Override
    public final Bundle saveState() {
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
            Pane pane = (Pane) panes.get(i);
            // These codes must match the switch in the Bundle constructor (1 field, 2 label, 3
            // check, 4 choice, 5 action, 6 list); an unknown pane is saved as 0, which the
            // constructor drops on restore.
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
            else {
                Logger logger = Logging.logger;
            }
            bundle.putInt("com.fortumo.android.key.PANE_TYPE" + i, paneType);
            // With a live form view, the pane's state is read from its views so the user's current
            // edits survive; otherwise the pane saves what it already holds.
            Bundle paneBundle = formView != null ? pane.saveState(formView) : pane.saveState();
            bundle.putBundle("com.fortumo.android.bundle.PANE" + i, paneBundle);
        }
        return bundle;
    }

    @Override
    public final Dialog createDialog(Context context, DialogFactory factory) {
        String submit = submitText;
        if (submit == null) {
            submit = UiUtils.getString(context, "ok", new String[0]);
        }
        String cancel = cancelText;
        if (cancel == null) {
            cancel = UiUtils.getString(context, "cancel", new String[0]);
        }

        String[] buttons = new String[3];
        buttons[0] = submit;
        buttons[1] = null;
        buttons[2] = cancel;

        LinearLayout linearlayout = new LinearLayout(context);
        linearlayout.setOrientation(1);
        linearlayout.setMinimumWidth(UiUtils.dpToPx(context, 280F));
        // Every call takes a fresh id; saveState, collectInputs and the submit check all find the
        // form through layoutId.
        linearlayout.setId(layoutId = nextId());
        for (int j = 0; j < panes.size(); j++) {
            View view = ((Pane) panes.get(j)).createView(context, factory);
            if (view != null) {
                // Only the first pane is placed beside the icon; if that pane yields no view, no
                // icon is shown at all.
                if (showIcon && j == 0) {
                    LinearLayout linearlayout1 = new LinearLayout(context);
                    linearlayout1.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutparams.leftMargin = UiUtils.dpToPx(context, 24F);
                    layoutparams.rightMargin = UiUtils.dpToPx(context, 24F);
                    view.setLayoutParams(layoutparams);
                    linearlayout1.setOrientation(0);
                    ImageView imageview = new ImageView(context);
                    android.widget.LinearLayout.LayoutParams layoutparams1 = new android.widget.LinearLayout.LayoutParams(-2, -2);
                    layoutparams1.leftMargin = UiUtils.dpToPx(context, 12F);
                    layoutparams1.bottomMargin = UiUtils.dpToPx(context, 12F);
                    imageview.setLayoutParams(layoutparams1);
                    // -1 means no custom icon was set, so the built-in "cart" drawable is used.
                    if (iconId == -1) {
						imageview.setImageDrawable(UiUtils.getDrawable(context, "cart"));
					} else {
						imageview.setImageDrawable(context.getResources().getDrawable(iconId));
					}
                    linearlayout1.addView(imageview);
                    linearlayout1.addView(view);
                    linearlayout.addView(linearlayout1);
                } else {
					linearlayout.addView(view);
				}
            } else {
				Logger logger = Logging.logger;
			}
        }

        ScrollView scrollview = new ScrollView(context);
        scrollview.addView(linearlayout);
        String header = headerText;
        dialog = factory.create(header, buttons, scrollview);
        return dialog;
    }

    @Override
    public final Map collectInputs() {
        SharedPreferences.Editor editor;
        java.util.HashMap hashmap;
        hashmap = new java.util.HashMap();
        // An empty map is returned when no dialog has been created or its form view is not found.
        if (dialog == null) {
            Logger logger = Logging.logger;
        } else {
            View view = dialog.findViewById(layoutId);
            if (view == null) {
                Logger logger = Logging.logger;
            } else if (dialog != null) {
                editor = dialog.getContext().getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS", 0).edit();
                for (Pane pane : (ArrayList<Pane>) panes) {
                    String key = pane.getKey();
                    String value = pane.getValue(view);
                    // Pairs with an empty key or value are neither returned nor stored. Only
                    // persistent panes are written, and all writes are applied once after the
                    // loop.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        if (pane.isPersistent())
                            editor.putString(key, value);
                        hashmap.put(key, value);
                    }
                }
                PreferencesHelper.apply(editor);
            }
        }
        return hashmap;
    }

    protected static int nextId() {
        return idCounter++;
    }

    @Override
    public final void bindDialog(Context context, Dialog shownDialog, DialogFactory factory) {
        // A different dialog instance gets its content from a newly built one. The view with id 9
        // is detached first because a view can have only one parent. The shown dialog then holds
        // the form, so validation and collectInputs look there.
        if (shownDialog != dialog) {
            Dialog created = createDialog(context, factory);
            View view = created.findViewById(9);
            ((ViewGroup) view.getParent()).removeAllViews();
            shownDialog.setContentView(view);
            dialog = shownDialog;
        }
        // When no view with id 4 exists, the dialog is shown first so its window holds the button
        // views. The search then matches the submit text, the "ok" string unless submitText is
        // set.
        Button btnSubmit = (Button) shownDialog.findViewById(4);
        if (btnSubmit == null) {
            shownDialog.show();

            if (btnSubmit == null) {
                // Look for the submit button by its label anywhere in the window's view tree
                String okText = submitText != null ? submitText : UiUtils.getString(context, "ok", new String[0]);

                // Depth-first walk over the decor view with an explicit stack. Each child is
                // tested before it is pushed, and the first case-insensitive match ends the whole
                // search.
                Stack childStack = new Stack();
                childStack.push(shownDialog.getWindow().getDecorView());

                search:
                while (!childStack.isEmpty()) {
                    View child = (View) childStack.pop();
                    if (child instanceof ViewGroup) {
                        ViewGroup viewgroup = (ViewGroup) child;
                        for (int k = 0; k < viewgroup.getChildCount(); k++) {
                            View view1 = viewgroup.getChildAt(k);
                            if ((view1 instanceof Button) && okText.equalsIgnoreCase(((Button) view1).getText().toString())) {
                                btnSubmit = (Button) view1;
                                break search;
                            }

                            childStack.push(view1);
                        }

                    }
                }
            }
        }
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                boolean valid = true;
                if (dialog != null) {
                    View form = dialog.findViewById(layoutId);
                    if (form != null) {
                        // Every pane is validated, even after one has failed
                        for (Pane pane : (ArrayList<Pane>) panes) {
                            // The call comes before the && so that every pane's validate runs;
                            // with valid first, Java would skip the remaining panes once one
                            // fails.
                            valid = pane.validate(form) && valid;
                        }
                    }
                }
                // -1 is DialogInterface.BUTTON_POSITIVE. The listener only fires when no pane
                // failed, or when the form cannot be found.
                if (valid && clickListener != null)
                    clickListener.onClick(dialog, -1);

            }

        });
        Button button1 = (Button) shownDialog.findViewById(5);
        if (button1 != null) {
            button1.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    if (cancelListener != null)
                        cancelListener.onCancel(shownDialog);
                }
            });
        }

        // Back and outside-touch cancels reach the same cancelListener as the cancel button.
        shownDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialoginterface) {
                if (cancelListener != null)
                    cancelListener.onCancel(dialoginterface);
            }
        });
    }

}
