// Stand-in for ksoap2-android (not served by the registries here): posts a SOAP 1.1 envelope over
// HttpURLConnection and hands the answer to the envelope.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {
	private static final int TIMEOUT = 20000;
	private final String url;
	/** Set by callers that want the exchange kept for debugging; this stand-in keeps nothing. */
	public boolean debug;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		call(soapAction, envelope, null);
	}

	public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers)
			throws IOException {
		byte[] request = envelope.write().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		if (headers != null) {
			for (HeaderProperty header : headers)
				connection.setRequestProperty(header.getKey(), header.getValue());
		}
		try {
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			int code = connection.getResponseCode();
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String answer = in == null ? "" : read(in);
			// A fault comes with status 500 and is reported as such; other errors have no envelope.
			if (code >= 400 && !answer.contains("Fault"))
				throw new IOException("HTTP " + code + " from " + url);
			envelope.parse(answer);
		} finally {
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toString("UTF-8");
	}
}
