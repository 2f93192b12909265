// Stand-in for ksoap2-android (not served by the registries here): a SOAP method call and its
// parameters, in the order they were added.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.put(name, value);
		return this;
	}

	/** The call as a body element; with dotNet the parameters share the method's namespace. */
	public String toXml(boolean dotNet) {
		StringBuilder xml = new StringBuilder();
		xml.append(dotNet ? "<" + name + " xmlns=\"" : "<n0:" + name + " xmlns:n0=\"").append(escape(namespace)).append("\">");
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			xml.append('<').append(property.getKey()).append('>').append(escape(String.valueOf(property.getValue())))
					.append("</").append(property.getKey()).append('>');
		}
		return xml.append(dotNet ? "</" + name + ">" : "</n0:" + name + ">").toString();
	}

	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public String toString() {
		return name + properties;
	}
}
