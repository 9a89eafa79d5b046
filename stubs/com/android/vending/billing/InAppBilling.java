// Stand-in for Google Play's in-app billing service (v3), which is not on this device: a purchase
// answers unpaid (BILLING_UNAVAILABLE, nothing charged, no purchase record) unless a test has
// called acceptPurchasesForTest(true); then it answers RESULT_OK with the purchase record Play
// would give (JSON) and its SHA1withRSA signature by the stand-in's key (getPublicKey).
// The app never sets it: only a test's own call may.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.UUID;

public final class InAppBilling {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnPurchaseFinishedListener {

        /** purchaseData and dataSignature are null unless responseCode is RESULT_OK. */
        void onPurchaseFinished(int responseCode, String purchaseData, String dataSignature);
    }

    private static volatile boolean sPurchasesAccepted;
    private static KeyPair sKeys;

    private InAppBilling() {
    }

    /** For tests only: whether purchases go through (false, unpaid, unless a test says so). */
    public static void acceptPurchasesForTest(boolean accepted) {
        sPurchasesAccepted = accepted;
    }

    /** Buys the product; the answer reaches the listener on the main thread. */
    public static void launchPurchaseFlow(Activity activity, String productId, String developerPayload,
                                          final OnPurchaseFinishedListener listener) {
        final int response;
        String data = null;
        String signature = null;
        // Answers at once with no purchase screen, unlike Play, where the user confirms in Play's
        // own UI.
        if (!sPurchasesAccepted) {
            response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        } else {
            response = BILLING_RESPONSE_RESULT_OK;
            try {
                JSONObject purchase = new JSONObject();
                purchase.put("orderId", "GPA." + UUID.randomUUID());
                purchase.put("packageName", activity.getPackageName());
                purchase.put("productId", productId);
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseState", 0);
                purchase.put("developerPayload", developerPayload == null ? "" : developerPayload);
                purchase.put("purchaseToken", UUID.randomUUID().toString());
                data = purchase.toString();
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(keys().getPrivate());
                signer.update(data.getBytes("UTF-8"));
                signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        final String purchaseData = data;
        final String dataSignature = signature;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(response, purchaseData, dataSignature);
            }
        });
    }

    /** The key (Base64 X.509) that verifies the stand-in's purchase signatures. */
    public static String getPublicKey() {
        return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private static synchronized KeyPair keys() {
        if (sKeys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // A new key pair is made per process, so signatures verify only against
                // getPublicKey from the same run, unlike Play, whose key for an app stays fixed.
                generator.initialize(1024, new SecureRandom());
                sKeys = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return sKeys;
    }
}
