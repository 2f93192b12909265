/*
 * Sends a job status code for a driver to a SOAP service on a background thread. It parses the
 * reply for job details and a driver status, saves them to the "MyPrefs" preferences and returns
 * the status code. The constructor flags choose which of three screens gets the result in
 * onPostExecute. The preference writes happen inside doInBackground, so they finish before that
 * callback runs.
 */
package com.pritaria.eataxidriver.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.eataxidriver.FinishedActivity;
import com.pritaria.eataxidriver.NewJobActivity;
import com.pritaria.eataxidriver.PositiveActivity;
import com.pritaria.eataxidriver.R;
import com.pritaria.eataxidriver.utils.Utils;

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

public class UpdateJobStatus extends AsyncTask<Integer, Integer, Integer> {

	private Context context;
	private Activity mActivity;
	private final String TAG = "Update Job Status";
	private final String SOAP_ACTION = "http://tempuri.org/UpdateJobStatus";
	private final String NAMESPACE = "http://tempuri.org/";
	private final String METHOD_NAME = "UpdateJobStatus";
	private String URL = null;
	private ProgressDialog pd;
	private int wsResponse = 0;
	/**
	 * Only the first true flag, checked in the order isNewJob, isPositive, isFinished, picks the
	 * callback. If none is true, no screen is notified. isAccepted is not read here.
	 */
	private boolean isNewJob = false, isPositive = false, isFinished = false, isAccepted = false;
	private SharedPreferences sp;

	public UpdateJobStatus(Context ctx, String URL, Activity mActivity, boolean isNewJob, boolean isPositive,
			boolean isFinished) {
		this.context = ctx;
		this.mActivity = mActivity;
		this.URL = URL;
		// Private preferences file whose keys this task writes for other screens to read, for
		// example current_driver_status.
		sp = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		this.isNewJob = isNewJob;
		this.isPositive = isPositive;
		this.isFinished = isFinished;
		Log.d("Update_Job_Status WS", this.URL);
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
		int intDriver = params[0];
		// execute() must receive the driver id and then the job status code, in that order.
		int intStatus = params[1];
		Log.d("intDriver", intDriver + "");
		Log.d("Job Status", intStatus + "");

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		String strCode = "YOUR_SERVICE_CODE";
		request.addProperty("strCode", strCode);
		request.addProperty("intDriver", intDriver);
		request.addProperty("intJobStatus", intStatus);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE hse = new HttpTransportSE(URL);
		
		List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
		headerList.add(new HeaderProperty("Connection", "close"));
		// If the call, the cast or the parse throws, nothing is written to preferences and the
		// callback receives 0.
		try {
			hse.call(SOAP_ACTION, envelope, headerList);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			Log.d("Web Service Response", response.toString());
			wsResponse = parseXmlResponse(response.toString());

		} catch (Exception e) {			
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
		// mActivity must be an instance of the class that matches the chosen flag, or the cast
		// throws ClassCastException on the UI thread.
		if (isNewJob) {
			((NewJobActivity) mActivity).statusUpdated(result);
		} else if (isPositive) {
			((PositiveActivity) mActivity).statusUpdated(result);
		} else if (isFinished) {
			((FinishedActivity) mActivity).statusUpdated(result);
		}
	}

	/**
	 * Picks six elements by local name, case-insensitively; if a name repeats, its last value
	 * wins. Any element that is absent leaves its variable null, or 0 for the status.
	 */
	private int parseXmlResponse(String xmlString) throws XmlPullParserException, IOException {
		String addressName = null, address1 = null, comments = null, customer_type = null, telephone = null;
		int fkDriverStatus = 0;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xmlString));
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				Log.d(TAG, "Start document");
			} else if (eventType == XmlPullParser.START_TAG) {
				String response = xpp.getName();

				if (response.equalsIgnoreCase("addressName")) {
					addressName = xpp.nextText().trim();
				}
				if (response.equalsIgnoreCase("address1")) {
					address1 = xpp.nextText().trim();
				}
				if (response.equalsIgnoreCase("comments")) {
					// A self-closing <comments/> is skipped, so comments stays null rather than
					// being read as an empty string.
					if (!xpp.isEmptyElementTag()) {
						comments = xpp.nextText().trim();
					}
				}
				if (response.equalsIgnoreCase("customerType")) {
					customer_type = xpp.nextText().trim();
				}
				if (response.equalsIgnoreCase("telephone1")) {
					telephone = xpp.nextText().trim();
				}
				if (response.equalsIgnoreCase("fkDriverStatus")) {
					String status = xpp.nextText().trim();
					// Non-numeric text throws NumberFormatException, which propagates to
					// doInBackground. Nothing is saved and the result becomes 0.
					fkDriverStatus = Integer.parseInt(status);
				}
			}
			eventType = xpp.next();
		}
		SharedPreferences.Editor editor = sp.edit();
		// No driver status in the response: keep the job details and treat the job as accepted
		if (fkDriverStatus == 0) {
			editor.putString("addressName", addressName);
			editor.putString("telephone", telephone);
			editor.putString("comments", comments);
			editor.putString("address1", address1);
			editor.putString("customer_type", customer_type);
			// A reply that carries details but no fkDriverStatus is stored as accepted. Example:
			// address and telephone with no status saves the five strings and returns the ACCEPTED
			// code. A reply with fkDriverStatus 3 saves only current_driver_status = 3 and returns
			// 3, leaving the stored job details as they were.
			fkDriverStatus = Utils.Status.ACCEPTED.getStatus();
		}
		editor.putInt("current_driver_status", fkDriverStatus);
		// commit writes synchronously, which is fine here because the method runs on the
		// background thread.
		editor.commit();

		// Returns the driver status code itself rather than 1 or 0, so statusUpdated receives a
		// status value on success.
		return fkDriverStatus;
	}
}
