/*
 * Gives the app a per-installation identifier. On first use, a random UUID without dashes (32 hex
 * characters) is written to a file in the app's private files directory; later calls read it back.
 */
package com.prilatec.tcb.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallIdUtils {
	private static final String INSTALLATION = "INSTALLATION";

	/**
	 * The method is synchronized and the result is cached in sID, so the file is created and read
	 * at most once per process. Any I/O failure is rethrown as an unchecked exception.
	 */
	public synchronized static String getId(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation)
			throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation)
			throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString().replace("-", "");
		out.write(id.getBytes());
		out.close();
	}

	private static String sID = null;
}
