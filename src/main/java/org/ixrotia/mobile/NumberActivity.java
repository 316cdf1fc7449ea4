/*
 * Base Activity that rebuilds its context from the first configured locale with Latin numerals and
 * makes that locale the JVM default. It hands the base context to the static stores, which keep
 * its application context. Every start re-applies FLAG_SECURE to match the lock, then notifies
 * LocalLock and SessionIdle, and onStop undoes this in reverse order before super.onStop.
 */
package org.ixrotia.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;
import android.view.WindowManager;

import java.util.Locale;

/** Keeps the user's locale but forces Latin digits for every Activity. */
public abstract class NumberActivity extends Activity {
  @Override protected void attachBaseContext(Context base) {
    Configuration configuration = new Configuration(base.getResources().getConfiguration());
    Locale locale = NumberLocale.latin(configuration.getLocales().get(0));
    // Also covers String.format and other calls that use the default locale.
    Locale.setDefault(locale);
    configuration.setLocales(new LocaleList(locale));
    super.attachBaseContext(base.createConfigurationContext(configuration));
    PlaybackMemory.configure(base);
    LocalLock.configure(base);
    MediaSeen.configure(base);
    EditDrafts.configure(base);
  }

  @Override protected void onStart() {
    super.onStart();
    // Checked on every start, so turning the lock on or off takes effect the next time an activity
    // starts. FLAG_SECURE blocks screenshots and the recents preview.
    if (LocalLock.enabled())
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    LocalLock.start(this);
    SessionIdle.start(this);
  }

  @Override public void onUserInteraction() {
    super.onUserInteraction();
    SessionIdle.interaction(this);
  }

  @Override protected void onStop() {
    SessionIdle.stop(this);
    LocalLock.stop(this);
    super.onStop();
  }
}
