/*
 * Sends a SOAP 1.1 logout request for one driver id on a background thread while a spinner that
 * cannot be cancelled is shown. doInBackground builds the request, calls the service and turns the
 * reply into 1 or 0 through parseXmlResponse. The reply is a string value that holds XML of its
 * own, so it is parsed a second time here. onPostExecute closes the dialog and hands the code to
 * HomeActivity.showResponse.
 */
package com.pritaria.eataxidriver.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.eataxidriver.HomeActivity;
import com.pritaria.eataxidriver.R;
import com.pritaria.eataxidriver.utils.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Logout extends AsyncTask<Integer, Integer, Integer> {

	private Context context;
	private HomeActivity mActivity;
	private final String TAG = "Logout";
	private final String SOAP_ACTION = "http://tempuri.org/Logout";
	private final String NAMESPACE = "http://tempuri.org/";
	private final String METHOD_NAME = "Logout";
	private String URL = null;
	private ProgressDialog pd;
	/**
	 * Stays 0 when the call or the parse throws, so 0 stands for both a failed call and an
	 * unexpected reply.
	 */
	private int wsResponse = 0;

	public Logout(Context ctx, String URL, HomeActivity mActivity) {
		context = ctx;
		this.mActivity = mActivity;
		this.URL = URL;
		Log.d("Logout Web Service URL", this.URL);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(context);
		pd.setMessage(context.getString(R.string.dialog_logout_text));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		pd.show();
		Utils.showLog(TAG, "OnPre Execute Logout");
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		Utils.showLog(TAG, "doIn Background Logout");
		// The driver id must be the first argument to execute(); calling execute() with no
		// arguments throws ArrayIndexOutOfBoundsException before any request is sent.
		int intDriver = params[0];
		Log.d("intDriver", intDriver + "");
		
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		String strCode = "YOUR_SERVICE_CODE";
		request.addProperty("strCode", strCode);
		request.addProperty("intDriver", intDriver);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Switches ksoap2 to its .NET-compatible encoding, which the service endpoint expects.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
				
		HttpTransportSE hse = new HttpTransportSE(URL);
		hse.debug = true;
		
		List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
		// Asks the server to close the socket after it replies, so no kept-alive connection is
		// reused for the next call.
		headerList.add(new HeaderProperty("Connection", "close"));		

		try {			
			hse.call(SOAP_ACTION, envelope, headerList);
			// The service answers with a plain string value, so the result is cast to
			// SoapPrimitive. Any other response type raises ClassCastException, which the catch
			// below absorbs, and the result stays 0.
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			Log.d("Web Service Response", response.toString());
			wsResponse = parseXmlResponse(response.toString());

		} catch (Exception e) {
			// Only a socket timeout produces a message for the user. Every other exception is only
			// logged.
			if(e instanceof SocketTimeoutException) {
				Utils.showAlertDialog(context, "Server Time Out,Try Again", null);
			}
			Utils.showLog(TAG, e.getLocalizedMessage());
		}

		return wsResponse;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		Utils.showLog(TAG, "onPostExecute Logout");
		mActivity.showResponse(result);
	}

	/**
	 * Walks every parser event. Because the element name is compared case-insensitively and the
	 * factory is namespace-aware, any Result element matches whatever its prefix, and a later one
	 * overwrites an earlier one. Example: "<Result> logged out </Result>" trims to "logged out",
	 * which matches and returns 1. A missing Result or any other text returns 0.
	 */
	private int parseXmlResponse(String xmlString) throws XmlPullParserException, IOException {
		Log.d(TAG, xmlString);
		String response = null;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xmlString));
		int eventType = xpp.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				Log.d(TAG, "Start document");
			} else if (eventType == XmlPullParser.START_TAG) {
				// nextText leaves the parser on Result's END_TAG, so the next() call below
				// continues after the element.
				if (xpp.getName().equalsIgnoreCase("Result")) response = xpp.nextText().trim();
			} else if (eventType == XmlPullParser.END_TAG) {
				Log.d(TAG, xpp.getName());
			}
			eventType = xpp.next();
		}
		
		if (response != null) {
			if (response.equalsIgnoreCase("Logged Out")) {
				return 1;
			}
		}
		
		return 0;
	}
}
