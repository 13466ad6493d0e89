/*
 * Drives the player end to end under Robolectric: each test writes a content zip under external
 * storage, starts Player4UxActivity with the intent a caller would build, and waits for the layout
 * to appear. Every read or poke at the activity goes through main(), which posts to the main
 * looper's thread and blocks on a latch; until() repeats such a call until it gives a value. Tests
 * talk to the engine through reflection on CoreLib's static fields: they add messages, fill
 * SupportInfo requests, and read back recorded state. open() always tears down the previous
 * controller first, so one test can start the player several times in a row.
 */
package kr.co.welrirex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.soltaren.hypermedia.core.CoreLib;
import com.soltaren.hypermedia.core.SupportInfo;
import com.soltaren.hypermedia.core.VideoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/**
 * The player as the app starts it, on content zips in the engine stand-in's document form. Its
 * main loop re-posts itself, so the main looper runs on a thread of its own and the test reaches
 * it through main().
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class Player4UxActivityTest {
	/**
	 * Tests replace the word "document 3" to get older (2) and newer (4) content, and replace the
	 * toolbar line's button words to hide buttons. The two pages matter too: scene 1 is the page
	 * named Second, which later shows up as the screen name in analytics hits.
	 */
	static final String DOC = "hypermedia-document 3\nsize 1024 768\n"
			+ "toolbar bookmarks textsearch aspect contents\npage Cover\ntext A word here.\npage Second\n";

	/**
	 * open() replaces both fields each time, and close() destroys the controller held here before
	 * the next one is built.
	 */
	private ActivityController<Player4UxActivity> controller;
	private Player4UxActivity a;

	@Before
	public void storage() {
		// content() and the player both use external storage, so every test marks it as mounted
		// first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void close() throws Exception {
		// The controller is null only when a test never opened the player.
		if (controller != null) {
			// Lifecycle calls must run on the looper's own thread, because that looper runs apart
			// from the test thread.
			main(() -> controller.pause().stop().destroy());
		}
	}

	// Jobs

	@Test
	public void viewButtonExtractsBesideTheZipThenPlaysWithAToolbarThatHidesAndToggles() throws Exception {
		File dir = content("c1", "document.dbx", DOC);
		play(view(dir));
		// Extraction with contents_path writes the document into the zip's own folder.
		assertTrue(new File(dir, "document.dbx").exists());
		main(() -> {
			assertEquals(View.GONE, a.findViewById(R.id.progress_layout).getVisibility());
			assertEquals("Current : document.dbx(100%)", text(R.id.current_progress_text));
			assertEquals("Total : 1 / 1(100%)", text(R.id.progress_text));
			return null;
		});
		assertEquals(View.VISIBLE, (int) main(() -> toolbar()));
		// Advancing the clock by four seconds lets the toolbar's hide come due; after that, each
		// tap in the middle of the content toggles it.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
		until(() -> toolbar() == View.GONE);
		tap();
		until(() -> toolbar() == View.VISIBLE);
		tap();
		until(() -> toolbar() == View.GONE);
	}

	@Test
	public void contentThatCannotPlayIsReportedAndTheScreenCloses() throws Exception {
		// With no document in the zip, the message names document.st, the last name the player
		// looks for.
		File none = content("c2", "readme.txt", "no document");
		open(view(none));
		// until() returns the dialog itself as soon as it is non-null.
		AlertDialog warn = until(() -> ShadowAlertDialog.getLatestAlertDialog());
		main(() -> {
			assertEquals("File not found( " + none + "/document.st )", shadowOf(warn).getMessage().toString());
			warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			return null;
		});
		until(() -> a.isFinishing());

		open(view(content("c3", "document.dbx", DOC.replace("document 3", "document 2"))));
		// The latest dialog is still the first warning until the new one shows, so the test waits
		// for a different instance.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != warn);
		main(() -> {
			assertEquals(a.getString(R.string.object_version_mismatch),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			return null;
		});

		// The bytes are not a zip, so extraction fails and the player reports it with a toast
		// instead of a dialog.
		File broken = new File(external(), "Player4UX/c4");
		write(new File(broken, "content.zip"), "not a zip".getBytes());
		open(view(broken));
		until(() -> a.isFinishing());
		assertEquals(a.getString(R.string.contents_construct_error), ShadowToast.getTextOfLatestToast());

		open(view(content("c18", "document.dbx", DOC.replace("document 3", "document 4"))));
		until(() -> a.isFinishing());
		assertEquals("Could not open file: The content produced in the later version.", ShadowToast.getTextOfLatestToast());
		// Content made by a newer version never builds a layout.
		assertNull(a.mLayout);
	}

	@Test
	public void aZipGivenByFilePathIsExtractedIntoTheAppsStorageAndPlayed() throws Exception {
		// A filePath pointing at a file that does not exist finishes the player with the not-found
		// toast.
		open(new Intent(RuntimeEnvironment.getApplication(), Player4UxActivity.class)
				.putExtra("filePath", new File(external(), "missing.zip").getPath()));
		until(() -> a.isFinishing());
		assertEquals(a.getString(R.string.contents_not_found_error), ShadowToast.getTextOfLatestToast());

		// The "images/" entry with empty text is a folder entry, so extraction has to create the
		// folder before it writes dawn.png.
		File zip = new File(content("c5", "document.dbx", DOC, "images/", "", "images/dawn.png", "png"), "content.zip");
		play(new Intent(RuntimeEnvironment.getApplication(), Player4UxActivity.class)
				.putExtra("filePath", zip.getPath()));
		// With filePath, content goes into the app's files directory, not next to the zip, and the
		// progress line uses the shorter form checked below.
		assertTrue(new File(a.getFilesDir(), "document.dbx").exists());
		assertTrue(new File(a.getFilesDir(), "images/dawn.png").isFile());
		assertEquals("Current file(100%)", main(() -> text(R.id.current_progress_text)));
	}

	@Test
	public void toolbarButtonsReachTheEngine() throws Exception {
		play(view(content("c6", "document.dbx", DOC)));
		// Each click flips the bookmark, and the icon follows, with resource ids compared through
		// icon().
		click(R.id.btnBookmark);
		until(() -> icon(R.id.btnBookmark) == R.drawable.bookmark_button_on);
		click(R.id.btnBookmark);
		until(() -> icon(R.id.btnBookmark) == R.drawable.bookmark_button_off);

		// Each panel button leaves its panel's name in the engine's shownPanel field.
		click(R.id.btnBookmarkList);
		assertEquals("bookmarks", engine("shownPanel"));
		click(R.id.btnContentsList);
		assertEquals("contents", engine("shownPanel"));
		click(R.id.btnThumbnail_toolbar);
		assertEquals("thumbnails", engine("shownPanel"));

		// The test moves to scene 1 first, so that Home has something to return from.
		main(() -> { CoreLib.magazineDocumentTemplateSceneChangeTo(1, 0); return null; });
		click(R.id.btnHome);
		assertEquals(0, CoreLib.getMagazineDocumentTemplateCurArticle());

		// The first click switches to the "nomal" icon and turns off mPreserveAspectRatio; the
		// second click restores the full icon.
		click(R.id.btnAspect);
		assertEquals(R.drawable.aspect_button_nomal, (int) main(() -> icon(R.id.btnAspect)));
		until(() -> !a.mLayout.mPreserveAspectRatio);
		click(R.id.btnAspect);
		assertEquals(R.drawable.aspect_button_full, (int) main(() -> icon(R.id.btnAspect)));

		// Text search opens its list, hides the toolbar, and starts with an empty keyword.
		click(R.id.btnTextsearch);
		until(() -> a.findViewById(R.id.ntv_listview_root).getVisibility() == View.VISIBLE && toolbar() == View.GONE);
		assertEquals("", engine("searchKeyword"));
	}

	@Test
	public void buttonsTheContentDoesNotUseStayHiddenWithTheirWords() throws Exception {
		// Only "aspect" is left on the toolbar line, so the four buttons tied to the removed words
		// must be gone, while Home and Thumbnail, which have no word, stay.
		play(view(content("c7", "document.dbx", DOC.replace("bookmarks textsearch aspect contents", "aspect"))));
		main(() -> {
			for (int id : new int[] {R.id.btnBookmarkList, R.id.btnBookmark, R.id.btnTextsearch, R.id.btnContentsList}) {
				assertEquals(View.GONE, a.findViewById(id).getVisibility());
			}
			for (int id : new int[] {R.id.btnAspect, R.id.btnHome, R.id.btnThumbnail_toolbar}) {
				assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
			}
			return null;
		});
		// A hidden button's frame shows nothing beside it: no word of its own.
		until(() -> ((View) a.findViewById(R.id.btnAspect).getParent()).getWidth() > 0);
		// The wait above makes sure layout has happened, so a zero width here means hidden, not
		// yet unmeasured.
		for (int id : new int[] {R.id.btnBookmarkList, R.id.btnBookmark, R.id.btnTextsearch, R.id.btnContentsList}) {
			assertEquals(0, (int) main(() -> ((View) a.findViewById(id).getParent()).getWidth()));
		}
	}

	@Test
	public void theForceGpuNoticeAsksForTheDeveloperOptions() throws Exception {
		// The property is read while setup runs inside open(); the finally resets it so later
		// tests do not see it.
		ShadowSystemProperties.override("persist.sys.ui.hw", "true");
		try {
			open(view(content("c16", "document.dbx", DOC)));
		} finally {
			ShadowSystemProperties.reset();
		}
		AlertDialog notice = until(() -> ShadowAlertDialog.getLatestAlertDialog());
		main(() -> {
			assertEquals("Force GPU rendering is on. Turn it off in the developer options to play contents.",
					shadowOf(notice).getMessage().toString());
			assertEquals("Developer options", notice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			return null;
		});
	}

	@Test
	public void optionsDialogShowsAndSetsTheLayoutsSettings() throws Exception {
		play(view(content("c8", "document.dbx", DOC)));
		main(() -> {
			// The PopupMenu is used only to get a Menu that onCreateOptionsMenu can fill.
			Menu menu = new PopupMenu(a, a.findViewById(R.id.main_frame)).getMenu();
			a.onCreateOptionsMenu(menu);
			a.onOptionsItemSelected(menu.findItem(R.id.text));
			Dialog dlg = ShadowDialog.getLatestDialog();
			CheckBox track = dlg.findViewById(R.id.track_videos);
			CheckBox aa = dlg.findViewById(R.id.antialiasing);
			// The checkboxes start from the layout's settings, and clicking them writes straight
			// back to the layout.
			assertEquals(a.mLayout.isTrackVideos(), track.isChecked());
			assertEquals(a.mLayout.isAntialiasing(), aa.isChecked());
			track.performClick();
			aa.performClick();
			assertEquals(track.isChecked(), a.mLayout.isTrackVideos());
			assertEquals(aa.isChecked(), a.mLayout.isAntialiasing());
			return null;
		});
	}

	@Test
	public void optionsChosenWhileTheContentExtractsShowNothing() throws Exception {
		Intent intent = view(content("c19", "document.dbx", DOC));
		close();
		// Setup and the menu choice happen in one main-thread turn, before extraction can finish,
		// so no options dialog may appear.
		controller = main(() -> {
			ActivityController<Player4UxActivity> c = Robolectric.buildActivity(Player4UxActivity.class, intent).setup();
			a = c.get();
			Menu menu = new PopupMenu(a, a.findViewById(R.id.main_frame)).getMenu();
			a.onCreateOptionsMenu(menu);
			a.onOptionsItemSelected(menu.findItem(R.id.text));
			assertNull(ShadowDialog.getLatestDialog());
			return c;
		});
		// The test then waits for playback, so the player is not destroyed in the middle of
		// extraction.
		until(() -> a.mLayout != null);
	}

	@Test
	public void backAsksBeforeQuittingOrStopsAFullScreenVideo() throws Exception {
		// clip.mp4 is an empty entry; the Books.video call below starts it full screen with id 7.
		play(view(content("c9", "document.dbx", DOC, "clip.mp4", "")));
		main(() -> {
			com.soltaren.hypermedia.core.Books.video(7, "clip.mp4", 0, 0, 0, 0, true);
			return null;
		});
		until(() -> VideoManager.isPlayingFullscreenVideo());
		main(() -> {
			// The first back only stops the full-screen video and shows no dialog; the second back
			// asks before quitting.
			back();
			assertFalse(VideoManager.isPlayingFullscreenVideo());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			back();
			AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.really_quit), shadowOf(quit).getMessage().toString());
			quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			return null;
		});
		until(() -> a.isFinishing());
		// The engine records the stopped video's id as a long.
		assertEquals(7L, engine("stoppedVideoId"));
	}

	/**
	 * Robolectric's own WallpaperManager shadow cannot load below SDK 36 (it names a class of 36);
	 * this one keeps the image set.
	 */
	@Implements(WallpaperManager.class)
	public static class Wallpaper {
		/**
		 * Holds the bytes of the last setStream call; the test polls it to see that the wallpaper
		 * was set.
		 */
		static byte[] set;

		@Implementation
		protected int setStream(InputStream data, Rect crop, boolean backup, int which) throws IOException {
			set = data.readAllBytes();
			return 1;
		}
	}

	@Test
	@Config(shadows = Wallpaper.class)
	public void messagesOfTheContentCaptureSetTheResultAndClose() throws Exception {
		play(view(content("c10", "document.dbx", DOC)));
		// send() adds to the engine's message list, which the player reads on its loop;
		// "__capture" saves a file under DBPlayer and shows a toast.
		send("__capture");
		until(() -> a.getString(R.string.screen_capture_msg).equals(ShadowToast.getTextOfLatestToast()));
		File[] captures = new File(external(), "DBPlayer").listFiles();
		assertTrue(captures.length > 0);

		send("capture_wallpaper");
		until(() -> Wallpaper.set != null && Wallpaper.set.length > 0);

		// Messages that start with EXTRA_TEXT, EXTRA_XML or EXTRA_JSON set the matching result
		// code, with the rest of the message as the EXTRA_RESULT extra.
		send("EXTRA_TEXTsome text");
		until(() -> shadowOf(a).getResultCode() == Player4UxActivity.RESULT_CODE_TEXT);
		assertEquals("some text", shadowOf(a).getResultIntent().getStringExtra(Player4UxActivity.EXTRA_RESULT));
		send("EXTRA_XML<a/>");
		until(() -> shadowOf(a).getResultCode() == Player4UxActivity.RESULT_CODE_XML);
		send("EXTRA_JSON{}");
		until(() -> shadowOf(a).getResultCode() == Player4UxActivity.RESULT_CODE_JSON);
		assertEquals("{}", shadowOf(a).getResultIntent().getStringExtra(Player4UxActivity.EXTRA_RESULT));

		send("__close");
		until(() -> a.isFinishing());
	}

	@Test
	@Config(shadows = Wallpaper.class)
	public void aWallpaperThatCannotBeCapturedLeavesThePlayerRunning() throws Exception {
		play(view(content("c20", "document.dbx", DOC)));
		// A plain file named DBPlayer stands where the capture folder would go, so the capture
		// cannot be saved; the player must still handle __close afterwards.
		write(new File(external(), "DBPlayer"), new byte[0]); // no folder for the capture
		send("capture_wallpaper");
		send("__close");
		until(() -> a.isFinishing());
	}

	@Test
	public void requestsOfTheContentDialTrackShareAndScore() throws Exception {
		play(view(content("c11", "document.dbx", DOC)));
		// request() fills SupportInfo fields on the main thread, and the player acts on them at
		// its next tick.
		request(s -> { s.appLaunchUrl = "tel:0123"; s.showAppLaunchUrl = true; });
		Intent dial = until(() -> shadowOf(a).getNextStartedActivity());
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0123", dial.getDataString());

		main(() -> { CoreLib.magazineDocumentTemplateSceneChangeTo(1, 0); return null; });
		// Changing to scene 1 sends an appview hit whose &cd is that page's name, Second.
		until(() -> hits().size() > 0 && "Second".equals(hits().get(hits().size() - 1).get("&cd")));
		assertEquals("appview", hits().get(hits().size() - 1).get("&t"));

		request(s -> { s.shareMsg = "look"; s.shareMsgType = 0; s.isshareMsg = true; });
		Intent share = until(() -> shadowOf(a).getNextStartedActivity());
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("look", share.getStringExtra("shareMsg"));

		request(s -> { s.rateScorePopup = 80; s.showScorePopup = true; });
		AlertDialog score = until(() -> ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("your score is 80.", main(() -> shadowOf(score).getMessage().toString()));
	}

	// Rules

	@Test
	public void aZipEntryIsKeptInsideItsFolder() throws Exception {
		// The "../outside.txt" entry would land beside the content folder, so extraction fails and
		// nothing is written there.
		File dir = content("c12", "document.dbx", DOC, "../outside.txt", "escape");
		open(view(dir));
		until(() -> a.isFinishing());
		assertEquals(a.getString(R.string.contents_construct_error), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(dir.getParentFile(), "outside.txt").exists());
	}

	@Test
	public void aZipWithFoldersIsExtractedIntoTheContentFolder() throws Exception {
		File dir = content("c17", "document.dbx", DOC, "images/", "", "images/dawn.png", "png");
		play(view(dir));
		assertTrue(new File(dir, "images/dawn.png").isFile());
		// Folder entries resolve against the content folder, never the working directory.
		assertFalse(new File("images").exists());
	}

	@Test
	public void theDocumentChosenIsDbxThenSt() throws Exception {
		// When both are present the player picks document.dbx; document.st is used only when dbx
		// is missing.
		play(view(content("c13", "document.st", DOC, "document.dbx", DOC)));
		assertTrue(((String) engine("documentPath")).endsWith("c13/document.dbx"));
		play(view(content("c14", "document.st", DOC)));
		assertTrue(((String) engine("documentPath")).endsWith("c14/document.st"));
	}

	@Test
	public void thePlayersListenersTakeThePlaceOfTheLayoutsOwnHandling() throws Exception {
		play(view(content("c15", "document.dbx", DOC)));
		// The player itself starts an activity for an http launch URL.
		request(s -> { s.appLaunchUrl = "http://127.0.0.1/more"; s.showAppLaunchUrl = true; });
		assertNotNull(until(() -> shadowOf(a).getNextStartedActivity()));
		request(s -> { s.rateScorePopup = 5; s.showScorePopup = true; });
		AlertDialog score = until(() -> ShadowAlertDialog.getLatestAlertDialog());
		main(() -> {
			assertNull(shadowOf(a).getNextStartedActivity());
			// Only the player's score dialog is shown, with its confirm button, and the layout
			// starts no activity of its own.
			assertEquals(1, ShadowDialog.getShownDialogs().size());
			assertEquals(a.getString(R.string.confirm), score.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			return null;
		});
	}

	// Helpers

	/** A folder of external storage's Player4UX holding content.zip with the entries (name, text, ...). */
	private static File content(String name, String... entries) throws Exception {
		// Entries come in name/text pairs, so an odd count throws on entries[i + 1].
		File dir = new File(external(), "Player4UX/" + name);
		dir.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "content.zip")))) {
			for (int i = 0; i < entries.length; i += 2) {
				byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8);
				ZipEntry e = new ZipEntry(entries[i]);
				CRC32 crc = new CRC32();
				crc.update(data);
				// STORED entries must carry their size and CRC before putNextEntry, or
				// ZipOutputStream rejects them, so both are computed from the data first.
				e.setMethod(ZipEntry.STORED);
				e.setSize(data.length);
				e.setCrc(crc.getValue());
				zip.putNextEntry(e);
				zip.write(data);
			}
		}
		return dir;
	}

	private static File external() {
		return Environment.getExternalStorageDirectory();
	}

	private static void write(File file, byte[] data) throws Exception {
		// Parents are created first, so a path such as DBPlayer can be written as a plain file.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	/** The intent of the home screen's view button. */
	private static Intent view(File dir) {
		// lastScene "0" starts playback at the first scene.
		Bundle config = new Bundle();
		config.putString("lastScene", "0");
		return new Intent(RuntimeEnvironment.getApplication(), Player4UxActivity.class)
				.putExtra("contents_path", dir.getPath())
				.putExtra("remote_read_server", "http://127.0.0.1/")
				.putExtra("xml_config", config)
				.putExtra("tracker_id", "UA-TEST-1");
	}

	private void open(Intent intent) throws Exception {
		close();
		// The activity is built and set up on the main looper's thread; open() takes the instance
		// from it afterwards.
		controller = main(() -> Robolectric.buildActivity(Player4UxActivity.class, intent).setup());
		a = controller.get();
	}

	private void play(Intent intent) throws Exception {
		open(intent);
		// mLayout is non-null only once the content has loaded.
		until(() -> a.mLayout != null);
	}

	private static <T> T main(Callable<T> call) throws Exception {
		// Slot 0 holds the result and slot 1 any throwable; the latch hands both back to the test
		// thread.
		Object[] result = new Object[2];
		CountDownLatch done = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				result[0] = call.call();
			} catch (Throwable t) {
				result[1] = t;
			}
			done.countDown();
		});
		// If the looper does not run the post within 20 seconds, the test fails instead of
		// hanging.
		assertTrue("main looper stuck", done.await(20, TimeUnit.SECONDS));
		// A failure on the main thread is rethrown here, so assertion errors inside main() calls
		// fail the test.
		if (result[1] instanceof Exception) {
			throw (Exception) result[1];
		} else if (result[1] != null) {
			throw (Error) result[1];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Waits until the call gives true or a value other than null, and returns that. */
	private static <T> T until(Callable<T> call) throws Exception {
		// 500 polls with 20 ms sleeps wait about ten seconds plus the time of each main() call;
		// null and Boolean.FALSE keep the loop going.
		for (int i = 0; i < 500; i++) {
			T t = main(call);
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(20);
		}
		fail("timed out");
		// This line is never reached, because fail() throws; it is there only so the method
		// compiles.
		return null;
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		// Icons are compared by the resource id the drawable was created from.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private int toolbar() {
		return a.toolbarLayout.getVisibility();
	}

	private void click(int id) throws Exception {
		main(() -> a.findViewById(id).performClick());
	}

	private void back() {
		// The key goes straight to onKeyDown, with no view dispatch on the way.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** A tap in the middle of the content. */
	private void tap() throws Exception {
		main(() -> {
			// Down and up share one timestamp and the centre point, which makes a single tap
			// rather than a drag.
			long t = SystemClock.uptimeMillis();
			float x = a.mLayout.getWidth() / 2f;
			float y = a.mLayout.getHeight() / 2f;
			a.mLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			return a.mLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		});
	}

	/** A field of the engine stand-in's state. */
	private static Object engine(String name) throws Exception {
		return main(() -> {
			// The engine fields are static, so the field is read with a null target.
			Field f = CoreLib.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		});
	}

	/** The content sends a message, as the engine would. */
	@SuppressWarnings("unchecked")
	private static void send(String message) throws Exception {
		List<String> messages = (List<String>) engine("messages");
		// The list is changed on the main thread, the same thread where the player's loop reads
		// it.
		main(() -> messages.add(message));
	}

	interface Request {
		void set(SupportInfo s);
	}

	/** The content raises a request, as the engine would, for the player's next tick. */
	private static void request(Request r) throws Exception {
		// The shared SupportInfo object is changed in place, on the main thread, between the
		// player's ticks.
		SupportInfo s = (SupportInfo) engine("supportInfo");
		main(() -> {
			r.set(s);
			return null;
		});
	}

	private List<Map<String, String>> hits() {
		// Hits are parameter maps, keyed by names such as "&cd" and "&t", for the tracker id that
		// view() passes in.
		return GoogleAnalytics.getInstance(a).getTracker("UA-TEST-1").getHits();
	}
}
