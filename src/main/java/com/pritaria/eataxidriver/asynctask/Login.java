/*
 * Checks a username and password against the Login SOAP operation on a background thread and
 * passes the outcome to LoginActivity.loginResponse. doInBackground sends the credentials with a
 * fixed strCode and reads the intDriver value out of the XML string the service returns.
 * onPostExecute dismisses the spinner and forwards that value. The value is the parsed intDriver,
 * 0 when the response carried no intDriver element, or -1 when the call or the parsing threw.
 */
package com.pritaria.eataxidriver.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.eataxidriver.LoginActivity;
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

public class Login extends AsyncTask<String, Integer, Integer> {
    private final String TAG = "Login";
    private final String SOAP_ACTION = "http://tempuri.org/Login";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "Login";
    private String URL = null;
    /**
     * Handed to loginResponse, and set either from the parsed response or to -1 in the catch.
     */
    private int driverResult = 0;

    private ProgressDialog pd;
    private Context context;
    private LoginActivity mActivity;

    public Login(Context context, String url, LoginActivity activity) {
        this.context = context;
        this.mActivity = activity;
        this.URL = url;
        Log.d("Login Web Service URL", URL);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.dialog_login_text));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected Integer doInBackground(String... args) {
        // args[0] is the username and args[1] the password. Fewer than two arguments throw
        // ArrayIndexOutOfBoundsException, outside the try, before the request is built.
        Log.d("Username", args[0]);

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("strCode", "LOGIN_CODE_PLACEHOLDER");
        request.addProperty("username", args[0]);
        request.addProperty("password", args[1]);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
        headerList.add(new HeaderProperty("Connection", "close"));

        try {
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();
            Log.d("Web Service Response", resultString.toString());
            // A response without an intDriver element gives 0, which is distinct from the -1 used
            // when the exchange itself fails.
            driverResult = parseXmlResponse(resultString.toString());
        } catch (Exception exception) {
            exception.printStackTrace();
            // -1: the request failed, so the credentials were not checked.
            driverResult = -1;
        }
        return driverResult;
    }

    @Override
    protected void onPostExecute(final Integer success) {
        super.onPostExecute(success);
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        // success is the parsed driver value, 0 or -1, and telling these apart is left to
        // LoginActivity.
        mActivity.loginResponse(success);
    }

    /**
     * Returns the integer in the last intDriver element, matched case-insensitively and trimmed.
     * For example, <intDriver>7</intDriver> gives 7. A non-numeric value throws
     * NumberFormatException, which doInBackground turns into -1.
     */
    private int parseXmlResponse(String xmlResponse) throws XmlPullParserException, IOException {
        XmlPullParserFactory pullParserFactory;
        int intDriver = 0;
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
                    if (parser.getName().equalsIgnoreCase("intDriver")) {
                        intDriver = Integer.parseInt(parser.nextText().trim());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    Log.d(TAG, parser.getName());
                    break;
            }
            eventType = parser.next();
        }

        return intDriver;
    }
}
