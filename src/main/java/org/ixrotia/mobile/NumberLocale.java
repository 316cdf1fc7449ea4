/*
 * Adds the nu=latn extension and keeps the language, script and region, so ar-EG becomes
 * ar-EG-u-nu-latn.
 */
package org.ixrotia.mobile;

import java.util.Locale;

/** Returns the given locale with Latin digits. */
final class NumberLocale {
  static Locale latin(Locale locale) {
    return new Locale.Builder().setLocale(locale).setUnicodeLocaleKeyword("nu", "latn").build();
  }
}
