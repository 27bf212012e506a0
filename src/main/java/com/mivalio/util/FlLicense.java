package com.mivalio.util;

/**
 * The licence manager of the native library: which features (modules such as "CHEM") the
 * installation may use, and the licence's number, vendor and remaining days.
 */
public class FlLicense {
    /** Loads the licence manager of the utility library (where the program library is not used). */
    public static native void loadUtil() throws FlException;

    /** Loads the licence manager of the program library. */
    public static native void loadMivalio() throws FlException;

    /** Whether the licence covers the feature. */
    public static native boolean hasLicenseFor(String feature);

    /** Checks the feature out; an error when the licence does not cover it. */
    public void hasFeature(String feature) throws FlException {
        if (!hasLicenseFor(feature)) {
            FlException e = new FlException("No_license_for_feature");
            e.addParameterPair("Feature", feature);
            throw e;
        }
    }

    public native String getLicenseNumber() throws FlException;

    public native String getVendorString() throws FlException;

    public native int getDaysLeft() throws FlException;
}
