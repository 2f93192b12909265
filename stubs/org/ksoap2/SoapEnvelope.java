// Stand-in for ksoap2-android (not served by the registries here): a SOAP 1.1 envelope that writes
// its request body and reads the first result of its answer.
package org.ksoap2;

import java.io.IOException;
import java.io.StringReader;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Writes the method's parameters in the method's own namespace, as .NET services expect. */
	public boolean dotNet;
	protected Object bodyOut;
	protected Object bodyIn;

	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public String write() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
				+ "\"><soap:Body>" + ((SoapObject) bodyOut).toXml(dotNet)
				+ "</soap:Body></soap:Envelope>";
	}

	/**
	 * Reads an answer: the text of the first element below the body's first element becomes the
	 * response; a Fault in the body throws.
	 */
	public void parse(String xml) throws IOException {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));
			int depth = -1;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG)
					continue;
				if ("Body".equals(parser.getName()) && ENV.equals(parser.getNamespace())) {
					depth = parser.getDepth();
				} else if (depth > 0 && "Fault".equals(parser.getName())) {
					throw new SoapFault(xml);
				} else if (depth > 0 && parser.getDepth() == depth + 2) {
					bodyIn = new SoapPrimitive(parser.nextText());
					return;
				}
			}
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
		throw new IOException("No result in the answer");
	}

	/** A SOAP fault that the service answered. */
	public static class SoapFault extends IOException {
		public SoapFault(String message) {
			super(message);
		}
	}
}
