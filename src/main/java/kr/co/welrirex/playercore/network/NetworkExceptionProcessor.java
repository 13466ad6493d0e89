/*
 * Offers two static operations: downloading a file, and opening a saved file as an XML pull
 * parser. Each catches its own failure, logs it under the tag Net and answers false. On failure
 * both go through tellUser, which with ALERT_DIALOG posts a dialog to the handler's thread and
 * otherwise stays silent. The download writes to a temporary .part file and renames it into place
 * only after the whole stream has been copied.
 */
package kr.co.welrirex.playercore.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Network and saved-file reads for the viewer. Each answers whether it worked; when one fails it
 * tells the user through the given handler, which runs on the screen's thread.
 */
public class NetworkExceptionProcessor
{
	/** alertMode: tell the user in a dialog. Any other value only logs the failure. */
	public static final int ALERT_DIALOG = 1;
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 4000;

	/**
	 * Downloads url into file. The bytes go to a ".part" file beside it first, so a failed download
	 * leaves the file as it was.
	 */
	public static boolean getFile(Context context, URL url, Handler handler, int alertMode, File file, int iconId)
	{
		// A .part left by an earlier attempt is overwritten when the new FileOutputStream opens
		// it.
		File part = new File(file.getPath() + ".part");
		try
		{
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			InputStream input = connection.getInputStream();
			try
			{
				OutputStream output = new FileOutputStream(part);
				try
				{
					byte buffer[] = new byte[4096];
					int count;
					while((count = input.read(buffer)) != -1)
						output.write(buffer, 0, count);
				}
				finally
				{
					// The nested finally blocks close the output before the input, even when the
					// copy throws.
					output.close();
				}
			}
			finally
			{
				input.close();
			}
			// A failed rename becomes an IOException so it takes the same failure path as a
			// network error.
			if(part.renameTo(file) == false)
				throw new IOException("Cannot rename " + part + " to " + file);
			return true;
		}
		catch (IOException e)
		{
			Log.e("Net", "Failed in getting " + url, e);
			// Deletes the partial file; the target file itself was never opened for writing.
			part.delete();
			tellUser(context, handler, alertMode, iconId, "Network error", "Could not download " + url);
			return false;
		}
	}

	/**
	 * Opens the saved XML file on a new parser in loadXmlData.parser, at the start of the document.
	 */
	public static boolean processXmlInLocal(Context context, File file, LoadXmlData loadXmlData, Handler handler, int alertMode)
	{
		try
		{
			// The whole file is read into memory and decoded as UTF-8 before parsing.
			byte bytes[] = Files.readAllBytes(file.toPath());
			XmlPullParser parser = Xml.newPullParser();
			// setInput does not parse yet, so malformed XML shows up later as the caller walks
			// events, not here.
			parser.setInput(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
			loadXmlData.parser = parser;
			return true;
		}
		catch (IOException | XmlPullParserException e)
		{
			Log.e("Net", "Failed in reading " + file, e);
			tellUser(context, handler, alertMode, 0, "Error", "Could not read " + file.getName());
			return false;
		}
	}

	private static void tellUser(final Context context, Handler handler, int alertMode, final int iconId, final String title, final String message)
	{
		// Any mode other than ALERT_DIALOG stops here, leaving only the log line.
		if(alertMode != ALERT_DIALOG) return;
		handler.post(new Runnable()
		{
			public void run()
			{
				// Skips the dialog when the activity is already finishing by the time the post
				// runs.
				if(context instanceof Activity && ((Activity) context).isFinishing()) return;
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				// 0 means no icon; processXmlInLocal always passes 0.
				if(iconId != 0) alert.setIcon(iconId);
				alert.setTitle(title);
				alert.setMessage(message);
				alert.setPositiveButton(android.R.string.ok, null);
				alert.show();
			}
		});
	}
}
