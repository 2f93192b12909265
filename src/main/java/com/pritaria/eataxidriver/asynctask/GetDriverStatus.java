/*
 * Fetches the driver status codes from the GetDriverStatusCodes SOAP operation and stores them in
 * the "MyPrefs" shared preferences. doInBackground sends the request with a fixed strCode and
 * parses the returned XML, writing the Active, Problems, Recess and Busy values under the keys
 * active, problems, recess and busy. onPostExecute dismisses the spinner and calls updateStatus on
 * the activity whatever the outcome. When the request fails, the preferences keep whatever values
 * were stored before.
 */
package com.pritaria.eataxidriver.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.eataxidriver.HomeActivity;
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

public class GetDriverStatus extends AsyncTask<Integer, Void, Integer> {
    private final String TAG = "GetDriverStatus";
    private final String SOAP_ACTION = "http://tempuri.org/GetDriverStatusCodes";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "GetDriverStatusCodes";
    private String URL = null;
    /**
     * Becomes 1 once the response has been parsed and stays 0 if anything threw. onPostExecute
     * receives it but does not branch on it.
     */
    private int wsResponse = 0;
    private SharedPreferences sp;

    private ProgressDialog pd;
    private Context context;
    /**
     * Held as a plain Activity but cast to HomeActivity in onPostExecute, so passing any other
     * activity throws ClassCastException there.
     */
    private Activity mActivity;

    public GetDriverStatus(Context context, String url, Activity activity) {
        this.context = context;
        sp = this.context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        this.mActivity = activity;
        this.URL = url;
        Log.d("GetDriverStatus WS", URL);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.dialog_getting_options));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Integer... args) {
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("strCode", "SERVICE_CODE_PLACEHOLDER");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
        headerList.add(new HeaderProperty("Connection", "close"));

        try {
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();
            Log.d("Get Driver Status", resultString.toString());
            // parseXmlResponse either returns true or throws, so this line yields 1 after a
            // complete parse, and the field stays 0 otherwise.
            wsResponse = parseXmlResponse(resultString.toString()) ? 1 : 0;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return wsResponse;
    }

    @Override
    protected void onPostExecute(final Integer success) {
        super.onPostExecute(success);
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        ((HomeActivity) mActivity).updateStatus();
    }

    /**
     * Each recognised element's trimmed text is written to preferences as soon as it is read, with
     * its own apply. A parse that throws midway therefore keeps the values already written. Tags
     * are matched case-insensitively, and if an element appears twice, the later value is the one
     * stored.
     */
    private boolean parseXmlResponse(String xmlResponse) throws XmlPullParserException, IOException {
        XmlPullParserFactory pullParserFactory;

        pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setInput(new StringReader(xmlResponse));
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    Log.d(TAG, "Start document");
                    break;
                case XmlPullParser.START_TAG:
                    String startTag = parser.getName();
                    if (startTag.equalsIgnoreCase("Active")) {
                        sp.edit().putString("active", parser.nextText().trim()).apply();
                    } else if (startTag.equalsIgnoreCase("Problems")) {
                        sp.edit().putString("problems", parser.nextText().trim()).apply();
                    } else if (startTag.equalsIgnoreCase("Recess")) {
                        sp.edit().putString("recess", parser.nextText().trim()).apply();
                    } else if (startTag.equalsIgnoreCase("Busy")) {
                        sp.edit().putString("busy", parser.nextText().trim()).apply();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    Log.d(TAG, parser.getName());
                    break;
            }
            eventType = parser.next();
        }

        return true;
    }
}
