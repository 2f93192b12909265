/*
 * Requests a driver's job report for a date from the GetJobsReport SOAP operation and passes the
 * parsed jobs to ReportActivity.updateReports. The caller gives the date and the driver id as
 * strings to execute. doInBackground sends them with a fixed strCode and turns the XML string the
 * service returns into one ReportModel per Jobs element. onPostExecute dismisses the spinner and
 * forwards the result. The result is null when the request or the parsing failed, and an empty
 * list when the response held no jobs.
 */
package com.pritaria.eataxidriver.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.eataxidriver.R;
import com.pritaria.eataxidriver.ReportActivity;
import com.pritaria.eataxidriver.model.ReportModel;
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

public class JobReports extends AsyncTask<String, List<ReportModel>, List<ReportModel>> {
    private final String TAG = "Job Reports";
    private final String SOAP_ACTION = "http://tempuri.org/GetJobsReport";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "GetJobsReport";
    private String URL = null;
    /**
     * Stays null unless the call and the parse both succeed.
     */
    private List<ReportModel> dataList;

    private ReportActivity mActivity;
    private ProgressDialog pd;
    private Context context;

    public JobReports(Context context, String url, ReportActivity activity) {
        this.mActivity = activity;
        this.context = context;

        this.URL = url;
        Utils.showLog(TAG, URL);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.dialog_report_text));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected List<ReportModel> doInBackground(String... params) {
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("strCode", "SERVICE_CODE_PLACEHOLDER");
        // params[0] is the date, sent as strDate, and params[1] is the driver id. A missing or
        // non-numeric id throws here, outside the try, before any request is made.
        request.addProperty("intDriver", Integer.parseInt(params[1]));
        request.addProperty("strDate", params[0]);
        Utils.showLog(TAG, request.toString());

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
        headerList.add(new HeaderProperty("Connection", "close"));

        try {
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();
            // Any failure here, whether network, a response that is not a SoapPrimitive, or
            // malformed XML, leaves dataList null.
            dataList = parseXmlResponse(resultString.toString());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return dataList;
    }

    @Override
    protected void onPostExecute(final List<ReportModel> objects) {
        super.onPostExecute(objects);
        Utils.showLog(TAG, String.valueOf(objects));
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        // Called with null on failure as well, so the activity decides what to show in that case.
        mActivity.updateReports(objects);
    }

    /**
     * Starts a ReportModel at each Jobs start tag and fills it from the AddressName, Address1,
     * Comments, JobStatus, Created and CustomerType children, matched case-insensitively. It
     * appends the model at the Jobs end tag, and other elements are ignored. Example: two Jobs
     * elements give a two-element list in document order. The list is created at START_DOCUMENT,
     * so a response with no Jobs elements gives an empty list.
     */
    private List<ReportModel> parseXmlResponse(String xmlResponse) throws XmlPullParserException, IOException {
        Log.d(TAG, xmlResponse);
        XmlPullParserFactory pullParserFactory;
        List<ReportModel> dataList = null;
        ReportModel model = null;

        pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setInput(new StringReader(xmlResponse));
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    dataList = new ArrayList<ReportModel>();
                    Log.d(TAG, "Start document");
                    break;
                case XmlPullParser.START_TAG:
                    String startTag = parser.getName();
                    if (startTag.equalsIgnoreCase("Jobs")) {
                        model = new ReportModel();
                    } else if (startTag.equalsIgnoreCase("AddressName")) {
                        // nextText leaves the parser on the element's end tag, so the next() at
                        // the bottom of the loop continues after that element.
                        model.setAddressName(parser.nextText());
                    } else if (parser.getName().equalsIgnoreCase("Address1")) {
                        model.setAddress(parser.nextText());
                    } else if (parser.getName().equalsIgnoreCase("Comments")) {
                        model.setJobComments(parser.nextText());
                    } else if (parser.getName().equalsIgnoreCase("JobStatus")) {
                        model.setJobStatus(parser.nextText());
                    } else if (parser.getName().equalsIgnoreCase("Created")) {
                        model.setCreated(parser.nextText());
                    } else if (parser.getName().equalsIgnoreCase("CustomerType")) {
                        model.setCustomerType(parser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    Log.d(TAG, parser.getName());
                    if (parser.getName().equalsIgnoreCase("Jobs")) {
                        dataList.add(model);
                    }
                    break;
            }
            eventType = parser.next();
        }

        return dataList;
    }
}
