/*
 * Saves the stub server's root as the default bookstore_server preference, then lets StartHarness
 * run SubBookStoreActivity on one category and print and capture what it shows.
 */
package starts;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.pelnevo.activity.addsub.SubBookStoreActivity;

/** Starts the bookstore's category screen, SubBookStoreActivity, on the stub server's catalogue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubBookStoreActivityStart extends StartHarness {
    @Test
    public void start() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("bookstore_server", baseUrl()).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubBookStoreActivity.class);
        // The system properties categoryname and identifier pick another category; without them
        // the kids category is started.
        intent.putExtra("categoryname", System.getProperty("categoryname", "少儿"));
        intent.putExtra("identifier", System.getProperty("identifier", "kids"));
        start(SubBookStoreActivity.class, intent, "SubBookStoreActivity");
    }
}
