package payment.lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;

public final class DeviceInfo {
    /** What reading the phone number needs (READ_PHONE_NUMBERS exists from API 26). */
    public static final String PHONE_NUMBER_PERMISSION = Build.VERSION.SDK_INT >= 26 ?
            Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE;

    /** The SIM's phone number, or null without the permission to read it. */
    static String getPhoneNumber(Context context) {
        if (context.checkPermission(PHONE_NUMBER_PERMISSION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
            return null;
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
    }
}
