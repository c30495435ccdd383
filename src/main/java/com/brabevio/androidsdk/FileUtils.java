/*
 * Helpers for the app's external storage folder: readFile loads a whole file from that folder as
 * text, and isExternalStorageMounted checks the storage state before anything is written there.
 */
package com.brabevio.androidsdk;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public final class FileUtils {

	public static String readFile(String fileName) {
		String userId = "";
		try {
			String filePath = TuringApiConfig.strTulingFileDir + File.separator
					+ fileName;
			File file = new File(filePath);
			FileInputStream fileInputStream = new FileInputStream(file);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int len;

			while ((len = fileInputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}

			outputStream.close();
			fileInputStream.close();
			userId = outputStream.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty string comes back when the file is missing or any read fails, because
		// exceptions are only printed.
		return userId;

	}

	public static boolean isExternalStorageMounted() {
		// sdcard是否可用
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);

	}
}
