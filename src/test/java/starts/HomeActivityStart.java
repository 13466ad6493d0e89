/*
 * Saves a one-entry server list naming the stub server's contentslist.xml, then lets StartHarness
 * run HomeActivity and print and capture what it shows.
 */
package starts;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import kr.co.welrirex.viewer.HomeActivity;

/** Starts the launcher, HomeActivity, on the stub server's contents list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityStart extends StartHarness {
    @Test
    public void start() throws Exception {
        SharedPreferences.Editor servers = RuntimeEnvironment.getApplication().getSharedPreferences("server_url", 0).edit();
        // The list is a count, server_url_size, plus numbered keys from server_url0; commit writes
        // it before the activity can read it.
        servers.putInt("server_url_size", 1).putString("server_url0", baseUrl() + "contentslist.xml").commit();
        start(HomeActivity.class, new Intent(), "HomeActivity");
    }
}
