/*
 * Static helpers that read facts about the installed app and the device from Android services: the
 * package version name and code, the zip timestamp of classes.dex, the secure Android ID, a
 * fingerprint-readiness check that can show a dialog, and a check of the signing certificate's RSA
 * modulus. Each helper takes a Context and keeps no state. Lookup failures become a fallback value
 * instead of an exception.
 */
package com.teltanor.etrade.th.common;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.etrade.th.R;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.zip.ZipFile;

public final class DeviceInfo {
    /**
     * Returns an empty string when the package lookup throws.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Returns true only when the fingerprint service exists, USE_FINGERPRINT is granted, hardware
     * is detected and at least one fingerprint is enrolled; that path returns directly, so result
     * stays false on every other path. No enrolled fingerprint picks error3, every other failure
     * picks error2, and the message is shown through Dialogs only when showMessage is set.
     */
    public static boolean isFingerprintReady(Context context, boolean showMessage) {
        int messageId;
        boolean result = false;
        try {
            Object fingerprintService = context.getSystemService("fingerprint");
            if(fingerprintService == null) {
                messageId = R.string.setting_fingerprint_login_error2;
            }
            else {
                FingerprintManager manager = (FingerprintManager)fingerprintService;
                // A result of 0 is PackageManager.PERMISSION_GRANTED.
                if(ContextCompat.checkSelfPermission(context, "android.permission.USE_FINGERPRINT") == 0) {
                    if(!manager.isHardwareDetected()) {
                        messageId = R.string.setting_fingerprint_login_error2;
                    }
                    else if(!manager.hasEnrolledFingerprints()) {
                        messageId = R.string.setting_fingerprint_login_error3;
                    }
                    else {
                        return true;
                    }
                }
                else {
                    messageId = R.string.setting_fingerprint_login_error2;
                }
            }
        }
        catch(NoClassDefFoundError ex) {
            messageId = R.string.setting_fingerprint_login_error2;
        }

        if(showMessage) {
            Dialogs.showMessage(context, messageId);
        }

        return result;
    }

    /**
     * Returns 0 when the package lookup throws.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (Exception error) {
            return 0;
        }
    }

    // Uses the timestamp of classes.dex inside the installed APK
    public static PreciseDateTime getBuildTime(Context context) {
        PreciseDateTime buildTime;
        try {
            ZipFile buildInfo = new ZipFile(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir);
            long buildDate = buildInfo.getEntry("classes.dex").getTime();
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(buildDate);
            buildTime = new PreciseDateTime(instance);
            buildInfo.close();
        }
        catch (Exception error) {
            buildTime = new PreciseDateTime(0, 0, 0);
        }

        return buildTime;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    // Compares the hash of the signing key's RSA modulus with the expected value
    public static boolean isSignatureValid(Context context) {
        try {
            // Flag 64 is PackageManager.GET_SIGNATURES; only the first signature is parsed as
            // X.509, and any exception on the way, such as a non-RSA key failing the cast, returns
            // false.
            return ((RSAPublicKey)((X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(context.getPackageManager().getPackageInfo(context.getPackageName(), 64).signatures[0].toByteArray()))).getPublicKey()).getModulus().hashCode() == 163779504;
        }
        catch (Exception error) {
            return false;
        }
    }
}
