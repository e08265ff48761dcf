// Stand-in for the Consent SDK's com.google.ads.consent.ConsentInformation
// (com.google.android.ads.consent:consent-library), which no registry serves. The app never
// requests a consent info update, so the values keep their defaults: status UNKNOWN, and the
// request is not flagged as coming from the EEA.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;

    private final ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private final boolean requestLocationInEeaOrUnknown = false;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return requestLocationInEeaOrUnknown;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }
}
