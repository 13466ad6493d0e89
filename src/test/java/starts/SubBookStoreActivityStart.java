package starts;

import android.content.Intent;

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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubBookStoreActivity.class);
        intent.putExtra("categoryname", System.getProperty("categoryname", "Novels"));
        intent.putExtra("identifier", System.getProperty("identifier", "novels"));
        start(SubBookStoreActivity.class, intent, "SubBookStoreActivity");
    }
}
