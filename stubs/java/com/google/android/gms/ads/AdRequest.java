// Stand-in for Google Mobile Ads' AdRequest: an ad request with no targeting set.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    /** The content URL given for targeting; the Builder here sets none, so null. */
    public String getContentUrl() {
        return null;
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
