// Stand-in for the program's native library: the licence manager, which always refuses.
package com.mivalio.stubs.nat;

import static com.mivalio.stubs.nat.Natives.on;

/**
 * The licence manager: it loads (there is nothing to load) and then covers no feature. There is
 * no licence, so it has no number, no vendor and no days left.
 */
final class LicenseNatives {

  private LicenseNatives() {
  }

  static void register() {
    on("FlLicense", "loadUtil,loadMivalio", (s, a) -> null);
    on("FlLicense", "hasLicenseFor", (s, a) -> Boolean.FALSE);
    on("FlLicense", "getLicenseNumber", (s, a) -> "");
    on("FlLicense", "getVendorString", (s, a) -> "");
    on("FlLicense", "getDaysLeft", (s, a) -> 0);
  }
}
