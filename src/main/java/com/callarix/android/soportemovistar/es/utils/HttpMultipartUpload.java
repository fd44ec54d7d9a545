/*
 * Builds a multipart/form-data request body by hand and POSTs it over one HttpURLConnection: a
 * text part "environment" first, then the file's bytes as part "file", then the closing boundary.
 * The HTTP status is reduced to a boolean, while I/O errors propagate as IOException after the
 * connection is released.
 */
package com.callarix.android.soportemovistar.es.utils;

import com.backelite.bkdroid.util.BkLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one file to a server as a multipart/form-data POST.
 */
public class HttpMultipartUpload {

	private static final String TAG = "HttpMultipartUpload";
	private static final String LINE_END = "\r\n";
	private static final String TWO_HYPHENS = "--";
	/**
	 * The same boundary goes into the Content-Type header and into every delimiter line below,
	 * written as two hyphens, BOUNDARY and CRLF; it must not occur inside the file's bytes.
	 */
	private static final String BOUNDARY = "*****soportemovistar*****";

	/**
	 * Posts the file as the part "file" named fileName, plus the form field "environment".
	 *
	 * @return true only when the server answers HTTP 200
	 */
	public static boolean upload(URL url, File file, String fileName, String environment)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
			dos.writeBytes("Content-Disposition: form-data; name=\"environment\"" + LINE_END);
			// The empty line ends the part's headers; the field value follows on the next line.
			dos.writeBytes(LINE_END);
			dos.writeBytes(environment + LINE_END);

			dos.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
			dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
					+ fileName + "\"" + LINE_END);
			dos.writeBytes("Content-Type: application/octet-stream" + LINE_END);
			dos.writeBytes(LINE_END);
			InputStream in = new FileInputStream(file);
			try {
				// Copies in 4096-byte chunks so the whole file is never held in memory; read
				// returns -1 at end of file, and the stream is closed even if a write throws.
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					dos.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			dos.writeBytes(LINE_END);
			// The closing delimiter carries two trailing hyphens, which tells the server that no
			// part follows.
			dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);
			dos.flush();
			dos.close();

			// Any status other than 200, including 201 or 204, makes the method return false.
			int code = conn.getResponseCode();
			BkLog.d(TAG, "upload " + fileName + " -> HTTP " + code);
			return code == HttpURLConnection.HTTP_OK;
		} finally {
			// Runs on success, on a non-200 answer and on an exception alike, releasing the
			// connection.
			conn.disconnect();
		}
	}
}
