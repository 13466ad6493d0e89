/*
 * Builds an expansion file's name from the main or patch flag, the version code and the package
 * name, and checks that a file of that name sits in this app's folder under external storage with
 * an exact byte size. A name made by getExpansionAPKFileName is one that doesFileExist can look
 * up, as both join the same package name.
 */
package kr.co.welrirex.viewer;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Finds the app's expansion files: the .obb files delivered beside the app, kept in shared storage
 * under Android/obb/<package name>/ and named main.<version>.<package name>.obb (or patch.).
 */
public class ExpansionHelper {

	/**
	 * The folder of all apps' expansion files, relative to the external storage root. The package
	 * name follows it directly.
	 */
	public static final String EXP_PATH = File.separator + "Android" + File.separator + "obb"
			+ File.separator;

	/**
	 * For example, the main file of version 3 of a.b is "main.3.a.b.obb".
	 */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/**
	 * True when the file is in the app's expansion folder with exactly the given size. A file of
	 * another size counts as missing, and is deleted when deleteFileOnMismatch is set.
	 */
	public static boolean doesFileExist(Context c, String fileName, long fileSize,
			boolean deleteFileOnMismatch) {
		// For package a.b the file looked for is <external storage
		// root>/Android/obb/a.b/<fileName>.
		File file = new File(Environment.getExternalStorageDirectory().toString() + EXP_PATH
				+ c.getPackageName() + File.separator + fileName);
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				// The result of delete is not checked, so false comes back whether or not the file
				// was removed.
				file.delete();
			}
		}
		return false;
	}
}
