/*
 * getInstance returns null when carrier billing is off. Otherwise it sets the static preferences
 * that every Service reads, so Service calls depend on getInstance having run first. A purchase
 * runs payDCB, then the permission request, then showForm, then charge. A paid charge either adds
 * a credit through the KES account manager or is recorded by Service.add. onStart registers the
 * listener and reports initialisation, support per ServiceID and the Package items. onStop clears
 * the listener, so a charge finished after it is still recorded but reported to no one.
 */
package com.altadex.bantz.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.Toast;

import com.altadex.bantz.AppCfg;
import com.altadex.bantz.R;
import com.carrierbilling.CarrierBillingService;
import com.fenvevel.AccountManager;
import com.fenvevel.KES;

import java.util.HashSet;
import java.util.Set;

import payment.lib.DeviceInfo;
import payment.lib.DialogFactory;
import payment.lib.PaymentDialog;

/**
 * Carrier billing (DCB): the payment.lib form asks for the phone number, then the operator's
 * billing service (a stand-in in stubs/java) charges it. Consumable purchases are question
 * credits for the chat account; other purchases are kept in SharedPreferences.
 */
public class DCB {

    /**
     * The enum names double as SharedPreferences keys and as the ids passed to
     * CarrierBillingService.isSupported.
     */
    public enum ServiceID { Package, Question }

    public interface PaymentListener {
        void onPaymentSuccess(String packageID);

        void onPurchasedItems(ServiceID serviceID, String[] itemList);

        void onInitialized();

        void onPaymentSupported(ServiceID serviceId, boolean isSupported);
    }

    /** The items bought through one service that stay bought. */
    public static class Service {
        private final ServiceID id;

        Service(ServiceID id) {
            this.id = id;
        }

        /**
         * Returns an empty array when nothing has been stored for this service.
         */
        public String[] getPurchasedItems() {
            Set<String> items = preferences.getStringSet(id.name(), new HashSet<String>());
            return items.toArray(new String[items.size()]);
        }

        void add(String productID) {
            // The set that getStringSet returns must not be modified, so a copy is changed and
            // written back as a new set.
            Set<String> items = new HashSet<>(preferences.getStringSet(id.name(), new HashSet<String>()));
            items.add(productID);
            preferences.edit().putStringSet(id.name(), items).apply();
        }
    }

    /**
     * Static, so every Service instance shares the file opened by the last getInstance call.
     */
    private static SharedPreferences preferences;
    private final Activity activity;
    private final PermissionController permissionController;
    private PaymentListener listener = null;

    /** Null when carrier billing is off (AppCfg.enableDCB). */
    public static DCB getInstance(Activity activity, PermissionController permissionController) {
        if (!AppCfg.enableDCB)
            return null;
        preferences = activity.getApplicationContext().getSharedPreferences("dcb_purchases", Context.MODE_PRIVATE);
        return new DCB(activity, permissionController);
    }

    private DCB(Activity activity, PermissionController permissionController) {
        this.activity = activity;
        this.permissionController = permissionController;
    }

    /**
     * Each call makes a new Service; all of its state lives in preferences, so instances are
     * interchangeable.
     */
    public static Service getService(ServiceID id) {
        return new Service(id);
    }

    public void onStart(PaymentListener paymentListener) {
        listener = paymentListener;
        listener.onInitialized();
        // One support report for each ServiceID, then the stored Package items; Question is
        // consumable and has none stored.
        for (ServiceID id : ServiceID.values())
            listener.onPaymentSupported(id, CarrierBillingService.isSupported(id.name()));
        listener.onPurchasedItems(ServiceID.Package, getService(ServiceID.Package).getPurchasedItems());
    }

    public void onStop() {
        listener = null;
    }

    /** The payment form is a dialog, so no activity result is DCB's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Asks for the phone number permission first; the form opens whatever the answer. */
    public void payDCB(final ServiceID serviceID, final boolean consumable, final String description, final String productID) {
        PermissionController.PermissionBuilder builder = new PermissionController.PermissionBuilder()
                .addPermission(DeviceInfo.PHONE_NUMBER_PERMISSION);
        builder.setCallback(new PermissionController.PermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                showForm(serviceID, consumable, description, productID);
            }

            @Override
            public void onPermissionDenied(String permission) {
                showForm(serviceID, consumable, description, productID);
            }

            @Override
            public void onPermissionRationale(String permission) {
                showForm(serviceID, consumable, description, productID);
            }
        });
        // Every callback path opens the form, so a denied permission only means the number can't
        // be pre-read.
        permissionController.requestPermission(activity, PermissionController.PermissionCodes.DCB_REQUEST, builder);
    }

    private void showForm(final ServiceID serviceID, final boolean consumable, final String description, final String productID) {
        // The pattern takes an optional plus and 6 to 15 digits, e.g. "+1234567" passes while
        // "12345" fails.
        final PaymentDialog form = new PaymentDialog.Builder()
                .addLabelPane(description)
                .addFieldPane("msisdn", activity.getString(R.string.payment_phone_label),
                        activity.getString(R.string.payment_phone_hint), null, "\\+?[0-9]{6,15}",
                        InputType.TYPE_CLASS_PHONE, true, true)
                .build();
        DialogFactory factory = new DialogFactory(activity);
        final Dialog dialog = form.createDialog(activity, factory);
        form.clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The number is read from the form before the dialog is dismissed.
                String msisdn = (String) form.collectInputs().get("msisdn");
                dialog.dismiss();
                charge(serviceID, consumable, description, productID, msisdn);
            }
        };
        form.cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        };
        form.bindDialog(activity, dialog, factory);
        dialog.show();
    }

    private void charge(ServiceID serviceID, boolean consumable, String description, String productID, String msisdn) {
        // The result comes back directly from this call, which runs from the form's click handler.
        CarrierBillingService.Charge charge = CarrierBillingService.charge(msisdn, productID, description);
        // On failure nothing is recorded and the listener isn't called; only the toast shows the
        // message.
        if (!charge.paid) {
            Toast.makeText(activity, activity.getString(R.string.payment_failed, charge.message), Toast.LENGTH_LONG).show();
            return;
        }
        if (consumable) {
            // One credit per payment; the new balance comes back through onUserChanged.
            KES.shared().getAccountManager().addCredits(charge.orderID, productID, 1, new AccountManager.CreditCallback() {
                @Override
                public void onResult(boolean success) {
                    if (!success)
                        Toast.makeText(activity, R.string.payment_credit_failed, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Non-consumables are remembered locally so later getPurchasedItems calls and onStart
            // report them.
            getService(serviceID).add(productID);
        }
        // Skipped after onStop, when no listener is registered.
        if (listener != null) {
            listener.onPaymentSuccess(productID);
            listener.onPurchasedItems(serviceID, getService(serviceID).getPurchasedItems());
        }
    }
}
