package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads request: carries no targeting, only the error codes. */
public final class AdRequest {
    /**
     * The real class also defines codes 0 and 1.
     */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
