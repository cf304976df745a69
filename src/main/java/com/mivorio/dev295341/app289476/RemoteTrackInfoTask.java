package com.mivorio.dev295341.app289476;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast v1 status page, http://host:port/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A failed fetch or a page not in that form calls onTrackInfoFailed.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

	public RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected ShoutcastInfo doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(params[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// Shoutcast v1 serves the status page only to browsers; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			in.close();
			return parse(out.toString("UTF-8"));
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/** The status values of a 7.html page, or null when the page is not in the 7-field form. */
	private static ShoutcastInfo parse(String html) {
		int start = html.indexOf("<body>");
		int end = html.indexOf("</body>", start);
		if (start < 0 || end < 0)
			return null;
		// The song title is everything after the sixth comma, commas included.
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7)
			return null;
		int[] values = new int[6];
		try {
			for (int i = 0; i < 6; i++)
				values[i] = Integer.parseInt(fields[i].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5], fields[6]);
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info != null)
			listener.onTrackInfo(info);
		else
			listener.onTrackInfoFailed();
	}
}
