// Stand-in for the Consent SDK's com.google.ads.consent.ConsentStatus
// (com.google.android.ads.consent:consent-library), which no registry serves.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED
}
