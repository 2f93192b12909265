/*
 * Fetches the list of companies from one of three fixed servers and hands it to LoginActivity,
 * moving on to the next server when a request fails. An integer "counter" in the "MyPrefs" shared
 * preferences picks the server: doInBackground reads it to choose the transport. onPostExecute
 * either resets it to 0 after any parsed response, or advances it and launches a fresh GetCompany,
 * so each retry is a new task instance. When the server tried at counter 2 also fails, the counter
 * returns to 0 and a no-network toast is shown. Each table element of the returned XML becomes one
 * CompanyModel.
 */
package com.pritaria.eataxidriver.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.eataxidriver.LoginActivity;
import com.pritaria.eataxidriver.R;
import com.pritaria.eataxidriver.model.CompanyModel;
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

public class GetCompany extends AsyncTask<Void, List<CompanyModel>, List<CompanyModel>> {
    private final String TAG = "Get Company";
    private final String URL_01 = "http://www.dispatch-primary.example/webService/DispatchWebService.asmx";
    private final String URL_02 = "http://dispatch-cloud.example/webService/DispatchWebService.asmx";
    private final String URL_03 = "http://www.dispatch-backup.example/webService/DispatchWebService.asmx";
    private final String SOAP_ACTION = "http://tempuri.org/GetCompanyList";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "GetCompanyList";
    /**
     * Stays null unless the call and the parse both succeed, and a null result is what
     * onPostExecute treats as a server failure.
     */
    private List<CompanyModel> dataList = null;
    private LoginActivity mActivity;
    private ProgressDialog pd;
    private Context context;
    private SharedPreferences sp;

    public GetCompany(Context context, LoginActivity activity) {
        // The same preferences file holds the server counter, which outlives each task so the
        // chained retries can see it.
        sp = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        this.mActivity = activity;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.pleaseWait));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected List<CompanyModel> doInBackground(Void... params) {
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // Counter 0 uses URL_02, 1 uses URL_03 and 2 uses URL_01, so a full failover pass tries
        // the servers in the order 02, 03, 01.
        HttpTransportSE androidHttpTransport = null;

        // The stored counter selects which server to try
        if (sp.getInt("counter", 0) == 0)
            androidHttpTransport = new HttpTransportSE(URL_02);
        else if (sp.getInt("counter", 0) == 1)
            androidHttpTransport = new HttpTransportSE(URL_03);
        else if (sp.getInt("counter", 0) == 2)
            androidHttpTransport = new HttpTransportSE(URL_01);

        List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
        headerList.add(new HeaderProperty("Connection", "close"));

        try {
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();
            // Any failure here, whether network, cast or parse, leaves dataList null.
            dataList = parseXmlResponse(resultString.toString());
        } catch (Exception exception) {
            exception.printStackTrace();
            Utils.showLog(TAG, "" + exception.getLocalizedMessage());
        }
        Utils.showLog(TAG, "Counter =" + sp.getInt("counter", 0));
        return dataList;
    }

    @Override
    protected void onPostExecute(final List<CompanyModel> objects) {
        super.onPostExecute(objects);
        pd.dismiss();
        // A non-null list means the server answered, even with zero companies. An empty list does
        // not update the activity, but it still resets the counter, so it does not trigger
        // failover.
        if (objects != null) {
            if (objects.size() > 0)
                mActivity.updateCompanyList(objects);
            sp.edit().putInt("counter", 0).apply();
        } else {
            // Move on to the next server and retry; after the last of the three, stop and tell
            if (sp.getInt("counter", 0) == 2) {
                // The last server in the sequence failed, so the counter is reset and the next
                // attempt starts from the first choice again.
                sp.edit().putInt("counter", 0).apply();
                Utils.showToast(context, context.getString(R.string.no_network_found));
            } else {
                // Example: counter 0 fails, so 1 is stored and a new task runs against URL_03. If
                // that fails, 2 is stored and URL_01 is tried. If that also fails, the branch
                // above resets to 0.
                sp.edit().putInt("counter", sp.getInt("counter", 0) + 1).apply();
                // onPostExecute runs on the UI thread, so the retry task is created and started
                // from there. The thread-pool executor lets it run without waiting behind tasks on
                // the default serial executor.
                new GetCompany(context, mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Creates a CompanyModel at each table start tag and fills its name and URL from the
     * companyName and WebServiceURL elements, matched case-insensitively. It adds the model when
     * table closes. The local dataList shadows the field and is created at START_DOCUMENT, so a
     * response with no table elements yields an empty list rather than null.
     */
    private List<CompanyModel> parseXmlResponse(String xmlResponse) throws XmlPullParserException, IOException {
        Log.d(TAG, xmlResponse);
        XmlPullParserFactory pullParserFactory;
        List<CompanyModel> dataList = null;
        CompanyModel model = null;

        pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setInput(new StringReader(xmlResponse));
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    dataList = new ArrayList<CompanyModel>();
                    Log.d(TAG, "Start document");
                    break;
                case XmlPullParser.START_TAG:
                    String startTag = parser.getName();
                    if (startTag.equalsIgnoreCase("table")) {
                        model = new CompanyModel();
                    } else if (startTag.equalsIgnoreCase("companyName")) {
                        model.setCompanyName(parser.nextText());
                    } else if (parser.getName().equalsIgnoreCase("WebServiceURL")) {
                        model.setCompanyURL(parser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    Log.d(TAG, parser.getName());
                    if (parser.getName().equalsIgnoreCase("table")) {
                        dataList.add(model);
                    }
                    break;
            }
            eventType = parser.next();
        }

        return dataList;
    }
}
