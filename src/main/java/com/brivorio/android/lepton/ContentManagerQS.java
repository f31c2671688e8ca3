package com.brivorio.android.lepton;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Loads the content files: model.xml, the geometry and the images. Paths lie under
 * Lepton.BASE_DIR; remote loading fetches the same path under BASE_URL.
 */
public class ContentManagerQS {
	private static String TAG = "Lepton";

	public static String BASE_URL = "";

	/**
	 * With remote set, the part of path after Lepton.BASE_DIR is fetched from BASE_URL; the local
	 * file is read when it is not remote or the fetch fails. Returns null when the file is missing.
	 */
	public static byte[] loadFileBytes(String path, boolean remote) {
		if (remote) {
			String name = path.startsWith(Lepton.BASE_DIR) ? path.substring(Lepton.BASE_DIR.length()) : "/" + path;
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + name).openConnection();
				if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
					try (InputStream in = c.getInputStream()) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[65536];
						for (int n; (n = in.read(buffer)) > 0;)
							out.write(buffer, 0, n);
						return out.toByteArray();
					}
				}
				Log.w(TAG, "HTTP " + c.getResponseCode() + " for " + BASE_URL + name);
				c.disconnect();
			} catch (Exception e) {
				Log.w(TAG, "Cannot fetch " + BASE_URL + name + ": " + e);
			}
		}
		File file = new File(path);
		if (!file.isFile())
			return null;
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			Log.e(TAG, "Cannot read " + path + ": " + e);
			return null;
		}
	}
}
