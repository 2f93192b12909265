// Stand-in for ksoap2-android (not served by the registries here): the envelope whose response is
// the answer's result value.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public Object getResponse() throws SoapFault {
		if (bodyIn == null)
			throw new SoapFault("No response");
		return bodyIn;
	}
}
