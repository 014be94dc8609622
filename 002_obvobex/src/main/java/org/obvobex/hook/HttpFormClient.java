package org.obvobex.hook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Posts a web form and returns the text of the answer. A field whose name starts with "%" is sent
 * as an uploaded file named after the rest of the name (multipart/form-data); without such a field
 * the form is url-encoded. The options are more fields of the same form.
 */
public class HttpFormClient {

	public String post(String url, JSONObject fields, JSONObject options) throws IOException {
		JSONObject form = new JSONObject();
		for (JSONObject part : new JSONObject[] { fields, options }) {
			if (part != null) {
				for (Iterator<String> it = part.keys(); it.hasNext();) {
					String name = it.next();
					form.put(name, part.get(name));
				}
			}
		}

		boolean multipart = false;
		for (String name : form.keySet()) {
			multipart |= name.startsWith("%");
		}

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String contentType;
		if (multipart) {
			String boundary = "----FormBoundary" + Long.toHexString(System.nanoTime());
			contentType = "multipart/form-data; boundary=" + boundary;
			for (String name : form.keySet()) {
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"";
				if (name.startsWith("%")) {
					head += name.substring(1) + "\"; filename=\"" + name.substring(1)
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
				} else {
					head += name + "\"\r\n\r\n";
				}
				body.write(head.getBytes(StandardCharsets.UTF_8));
				body.write(String.valueOf(form.get(name)).getBytes(StandardCharsets.UTF_8));
				body.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		} else {
			contentType = "application/x-www-form-urlencoded; charset=UTF-8";
			String query = "";
			for (String name : form.keySet()) {
				query += (query.length() > 0 ? "&" : "") + URLEncoder.encode(name, "UTF-8") + "="
						+ URLEncoder.encode(String.valueOf(form.get(name)), "UTF-8");
			}
			body.write(query.getBytes(StandardCharsets.UTF_8));
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		OutputStream out = conn.getOutputStream();
		body.writeTo(out);
		out.close();

		// an error status throws an IOException here
		InputStream in = conn.getInputStream();
		try {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
