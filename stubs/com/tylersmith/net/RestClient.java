// Small replacement for the outside library class com.tylersmith.net.RestClient, written from this project's callers: real HTTP through HttpURLConnection.
package com.tylersmith.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class RestClient {

	public enum RequestMethod { GET, POST }

	private static Context context;

	private final String url;
	private final ArrayList<String[]> params = new ArrayList<String[]>();
	private String jsonString;
	private String response;

	/** Keeps the application context; called once before the service is used. */
	public static void initRestClient(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public RestClient(String url) {
		this.url = url;
	}

	public void addParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	/** The body sent by a POST. */
	public void setJSONString(String json) {
		jsonString = json;
	}

	/** The body text of the last answer. */
	public String getResponse() {
		return response;
	}

	/**
	 * Sends the request: the parameters go URL-encoded in the query, a POST sends the JSON string
	 * as its body. Connection and I/O failures are thrown to the caller.
	 */
	public void execute(RequestMethod method) throws Exception {
		StringBuilder query = new StringBuilder();
		for (String[] p : params) {
			query.append(query.length() == 0 ? "?" : "&");
			query.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
		try {
			conn.setRequestMethod(method.name());
			conn.setRequestProperty("Accept-Encoding", "gzip");
			if (method == RequestMethod.POST) {
				byte[] body = (jsonString == null ? "" : jsonString).getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}

			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null && "gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1; ) {
					bytes.write(buf, 0, n);
				}
				in.close();
			}
			response = bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
