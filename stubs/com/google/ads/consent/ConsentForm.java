/*
 * Stand-in for the Google consent SDK's ConsentForm. load reports onConsentFormLoaded (or, without a
 * network connection, onConsentFormError) on the main thread; show opens a dialog with the options
 * that the builder enabled. The user's choice becomes the ConsentInformation status and is reported
 * by onConsentFormClosed(status, false).
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {

    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final List<ConsentStatus> options;
    private AlertDialog dialog;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        options = builder.options;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ConsentInformation.isOnline(context)) {
                listener.onConsentFormLoaded();
            } else {
                listener.onConsentFormError("No network connection");
            }
        });
    }

    public void show() {
        if (dialog == null) {
            String[] labels = new String[options.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = options.get(i) == ConsentStatus.PERSONALIZED
                        ? "Personalized ads" : "Non-personalized ads";
            }
            dialog = new AlertDialog.Builder(context)
                    .setTitle("Ads consent (privacy policy: " + privacyUrl + ")")
                    .setCancelable(false)
                    .setItems(labels, (d, which) -> {
                        ConsentStatus status = options.get(which);
                        ConsentInformation.getInstance(context).setConsentStatus(status);
                        // userPrefersAdFree is always false here. The SDK passes true when the
                        // user picks its ad-free option, which this stub's Builder cannot add.
                        listener.onConsentFormClosed(status, false);
                    })
                    .create();
        }
        dialog.show();
        listener.onConsentFormOpened();
    }

    public static class Builder {

        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private final List<ConsentStatus> options = new ArrayList<>();

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            options.add(ConsentStatus.PERSONALIZED);
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            options.add(ConsentStatus.NON_PERSONALIZED);
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
