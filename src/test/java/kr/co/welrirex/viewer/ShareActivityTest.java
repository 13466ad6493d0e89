/*
 * Exercises ShareActivity under Robolectric. Each test registers one made-up ACTION_SEND app with
 * the shadow package manager, starts the activity with the shareMsg and shareMsgtype extras, and
 * works the AlertDialog the activity opens. Type 0 must send the message as text and type 1 as an
 * image file, while any other type only shows a toast. A pick, Cancel or Back must each finish the
 * activity.
 */
package kr.co.welrirex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** ShareActivity as Player4UxActivity starts it for a share from the content. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	/**
	 * The app answers only ACTION_SEND queries with exactly takesType, so the activity lists
	 * Mailer only when it asks with that MIME type; setup() runs through resume, so the dialog is
	 * already up when this returns.
	 */
	private ShareActivity share(String msg, int type, String takesType) {
		ActivityInfo ai = new ActivityInfo();
		ai.packageName = "com.example.mailer";
		ai.name = "com.example.mailer.Send";
		ai.applicationInfo = new ApplicationInfo();
		ai.applicationInfo.packageName = ai.packageName;
		ai.applicationInfo.nonLocalizedLabel = "Mailer";
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = ai;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType(takesType), ri);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
		i.putExtra("shareMsg", msg).putExtra("shareMsgtype", type);
		return Robolectric.buildActivity(ShareActivity.class, i).setup().get();
	}

	private ListView list() {
		return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	@Test
	public void listsTheSendAppsAndAPickSendsTheText() {
		ShareActivity a = share("hello", 0, "text/plain");
		ListView list = list();
		assertEquals(1, list.getAdapter().getCount());
		TextView label = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.launchLabel);
		assertEquals("Mailer", label.getText().toString());

		// A null view still reaches the list's item click listener, here for position 0, the one
		// Mailer row.
		list.performItemClick(null, 0, 0);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.example.mailer.Send", sent.getComponent().getClassName());
		assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(a.isFinishing());
	}

	@Test
	public void aPickSendsTheImageFileWithItsOwnType() {
		ShareActivity a = share("/sdcard/cap.png", 1, "image/*");
		list().performItemClick(null, 0, 0);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals("image/png", sent.getType());
		assertEquals(Uri.fromFile(new File("/sdcard/cap.png")), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void cancelOrBackCloses() {
		ShareActivity a = share("hello", 0, "text/plain");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs what the click posted, so the finish has happened before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());

		ShareActivity b = share("hello", 0, "text/plain");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(b.isFinishing());
	}

	@Test
	public void anUnknownTypeSaysSo() {
		// 7 is neither 0 nor 1, the types used above, so the unknown-type toast must be the latest
		// one shown.
		share("hello", 7, "text/plain");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sharing_unknowtype),
				ShadowToast.getTextOfLatestToast());
	}
}
