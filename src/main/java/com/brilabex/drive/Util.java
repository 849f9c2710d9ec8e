package com.brilabex.drive;

import android.os.Environment;

import java.io.File;

/**
 * Locates the folder that holds the Drive files.
 */
class Util
{
	private static final String CWD_PATH = "/Drive/Android";

	/**
	 * Returns the first of sPath[1], sPath[0] and the external storage that holds Drive/Android,
	 * or null when none does.
	 */
	static String getDriveRoot(String[] sPath)
	{
		String[] roots = { sPath[1], sPath[0], isSDCardPresent() ? Environment.getExternalStorageDirectory().getAbsolutePath() : null };
		for (String root : roots)
		{
			if (root != null && new File(root + CWD_PATH).isDirectory())
				return root;
		}
		return null;
	}

	static boolean isSDCardPresent()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
};
