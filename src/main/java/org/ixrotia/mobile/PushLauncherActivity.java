/*
 * Uses the Android Browser Helper LauncherActivity unchanged, with no behavior of its own.
 */
package org.ixrotia.mobile;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

public class PushLauncherActivity extends LauncherActivity {
}
