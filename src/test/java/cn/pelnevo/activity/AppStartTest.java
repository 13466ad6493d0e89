/*
 * Resolves the launcher intent against this app's manifest and checks that it names HomeActivity.
 * It then builds and runs that activity to see that it is bound to MyApplication and shows its
 * contents list.
 */
package cn.pelnevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The app as its manifest joins it: the launcher resolves to HomeActivity, which shows its list. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsHomeWithItsListFrame() throws Exception {
        // Storage is marked mounted before any activity is built, so the start path sees external
        // storage as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setPackage keeps the lookup to this app's own launcher entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals("kr.co.welrirex.viewer.HomeActivity", info.activityInfo.name);

        // The class comes from the resolved name, so the activity started is the one the manifest
        // declares; setup takes it to resumed.
        Activity home = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class)).setup().get();
        assertTrue(home.getApplication() instanceof MyApplication);
        assertEquals(View.VISIBLE, home.findViewById(R.id.contents_list).getVisibility());
    }
}
