/*
 * Reports a new status code for a driver to a SOAP service on a background thread, under a spinner
 * that cannot be cancelled. doInBackground sends the driver id and status and reduces the string
 * reply, itself XML, to 1 or 0. onPostExecute closes the dialog and passes the code to
 * OptionsActivity.statusUpdated. The activity is held as a plain Activity and cast at that point,
 * so it must be an OptionsActivity.
 */
package com.pritaria.eataxidriver.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.eataxidriver.OptionsActivity;
import com.pritaria.eataxidriver.R;

import java.io.IOException;
import java.io.StringReader;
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

public class UpdateDriverStatus extends AsyncTask<Integer, Integer, Integer> {

	private Context context;
	private Activity mActivity;
	private final String TAG = "Update Driver Status";
	private final String SOAP_ACTION = "http://tempuri.org/UpdateDriverStatus";
	private final String NAMESPACE = "http://tempuri.org/";
	private final String METHOD_NAME = "UpdateDriverStatus";
	private String URL = null;
	private ProgressDialog pd;
	/**
	 * Keeps its default of 0 when any exception occurs, so the callback cannot tell a failed call
	 * from a rejected update.
	 */
	private int wsResponse = 0;

	public UpdateDriverStatus(Context ctx, String URL, Activity mActivity) {
		this.context = ctx;
		this.mActivity = mActivity;
		this.URL = URL;
		Log.d("UpdateDriver Status WS", this.URL);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(context);
		pd.setMessage(context.getString(R.string.dialog_update_status_text));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		pd.show();
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		// execute() must receive two arguments, the driver id and then the status code; with
		// fewer, the array access throws before the request is built.
		int intDriver = params[0];
		int intStatus = params[1];
		Log.d("intDriver", intDriver + "");
		Log.d("Driver Status", intStatus + "");

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		String strCode = "YOUR_SERVICE_CODE";
		request.addProperty("strCode", strCode);
		request.addProperty("intDriver", intDriver);
		request.addProperty("intDriverStatus", intStatus);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE hse = new HttpTransportSE(URL);
		
		List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
		// Asks the server to close the connection after replying, so each update opens a fresh
		// socket.
		headerList.add(new HeaderProperty("Connection", "close"));

		try {
			hse.call(SOAP_ACTION, envelope, headerList);
			// A reply that is not a SoapPrimitive throws ClassCastException into the catch below,
			// leaving the result at 0.
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			Log.d("Web Service Response", response.toString());
			wsResponse = parseXmlResponse(response.toString());

		} catch (Exception e) {
			// Failures are only printed to the stack trace; the user sees no message and the
			// callback still runs with 0.
			e.printStackTrace();
		}

		return wsResponse;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		((OptionsActivity) mActivity).statusUpdated(result);
	}

	/**
	 * Scans the whole document and keeps the trimmed text of the last element whose local name is
	 * Result in any case. Example: "<Result>Status Updated</Result>" returns 1.
	 * "<Result>Failed</Result>", an empty document or no Result element returns 0.
	 */
	private int parseXmlResponse(String xmlString) throws XmlPullParserException, IOException {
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
				// nextText advances to Result's END_TAG, so the loop's next() resumes after it.
				if (xpp.getName().equalsIgnoreCase("Result")) response = xpp.nextText().trim();
			} else if (eventType == XmlPullParser.END_TAG) {
				Log.d(TAG, xpp.getName());
			}
			eventType = xpp.next();
		}
		if (response != null) {
			if (response.equalsIgnoreCase("Status Updated")) {
				return 1;
			}
		}
		return 0;
	}
}
