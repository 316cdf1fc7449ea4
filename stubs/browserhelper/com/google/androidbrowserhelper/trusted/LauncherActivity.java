/*
 * Stand-in for Android Browser Helper's LauncherActivity, which no registry here serves: it opens
 * the address in the activity's android.support.customtabs.trusted.DEFAULT_URL meta-data in a
 * browser and finishes. See README.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        try {
            Bundle data = getPackageManager().getActivityInfo(new ComponentName(this, getClass()), PackageManager.GET_META_DATA).metaData;
            String url = data == null ? null : data.getString("android.support.customtabs.trusted.DEFAULT_URL");
            if (url != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception ignored) {}
        finish();
    }
}
