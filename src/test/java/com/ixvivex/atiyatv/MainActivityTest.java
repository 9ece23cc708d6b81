/*
 * Resolves the app's launcher intent, checks that it points to MainActivity, then builds that
 * activity through setup with the same intent and checks its title.
 */
package com.ixvivex.atiyatv;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launcherStartsMainActivity() {
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    ResolveInfo found = app.getPackageManager().resolveActivity(launch, 0);
    assertEquals(MainActivity.class.getName(), found.activityInfo.name);

    // Making the intent explicit gives it the same target that the package manager resolved.
    launch.setClassName(app, found.activityInfo.name);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    assertEquals("ATIYA TV", activity.getTitle().toString());
  }
}
