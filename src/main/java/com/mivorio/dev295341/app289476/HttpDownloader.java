package com.mivorio.dev295341.app289476;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Plain HTTP GET downloads into files.
 */
public class HttpDownloader {
	public interface ProgressListener {
		/** Called after each block written; returning false stops the download. */
		boolean shouldContinue(long byteCount);

		void addBytes(long byteCount);
	}

	/**
	 * Opens and connects a GET request. userAgent may be null. An HTTP error status is thrown as
	 * an IOException with the status line.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		URLConnection urlConnection = new URL(url).openConnection();
		if (!(urlConnection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP URL: " + url);
		}
		HttpURLConnection connection = (HttpURLConnection) urlConnection;
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		connection.connect();
		int code = connection.getResponseCode();
		if (code >= 400) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
		}
		return connection;
	}

	/** True when the response's content type, without parameters, is one of types. */
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType == null)
			return false;
		int semicolon = contentType.indexOf(';');
		if (semicolon >= 0)
			contentType = contentType.substring(0, semicolon);
		return types.contains(contentType.trim().toLowerCase());
	}

	/**
	 * Writes the response body to file. When the listener stops it, or on an error, the partial
	 * file is deleted.
	 */
	public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
		boolean complete = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				listener.addBytes(count);
				if (!listener.shouldContinue(count))
					return;
			}
			complete = true;
		} finally {
			connection.disconnect();
			if (!complete)
				file.delete();
		}
	}
}
