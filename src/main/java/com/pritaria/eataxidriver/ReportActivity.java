package com.pritaria.eataxidriver;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pritaria.eataxidriver.asynctask.JobReports;
import com.pritaria.eataxidriver.model.ReportModel;
import com.pritaria.eataxidriver.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * @Description This class is used to provide reports for All the jobs with respect to date
 *
 */
public class ReportActivity extends FragmentActivity implements View.OnClickListener {
	private SharedPreferences sp;
	private List<ReportModel> reportList;
	private Button btnDate;
	private ListView lvReports;
	private  ReportAdapter mAdapter;
	private TextView tvCompleted,tvNegative,tvCancelled,tvEmpty;
	private LinearLayout llReport;
	private String selectDate;
	private int completed_jobs=0,negative_jobs=0,cancelled_jobs=0;
	/**
	 * A day of 0 means no date has been picked yet, since valid days start at 1. selected_month is
	 * 0-based, as Calendar and DatePickerDialog use.
	 */
	private int selected_month=0,selected_year=0,selected_day=0;

	private static final String TAG = "ReportActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_reports);
		// bindComponents must run before init, which sets the adapter on lvReports. init must run
		// before initializeDate, whose request reads sp.
		bindComponents();
		init();
		addListeners();
		initializeDate();
	}

	/**
	 * This method initialize the current date selection on button click and service gets
	 * call
	 */
	private void initializeDate()
	{		
		// The same Utils.sdf formatter is used in onDateSet, so the service always receives one
		// date format.
		btnDate.setText(Utils.sdf.format((Calendar.getInstance()).getTime()));  // initially date button contains current date on load of <b>ReportActivity</b>
														// and viewable on button text
		callReportWS(btnDate.getText().toString());
	}

	/**
	 * This method is used to initialize service with the respect to selected date 
	 * @param vDate
	 */
	private void callReportWS(String vDate)
	{		
		// passing login url, selected date and driver id as parameters to service
		new JobReports(ReportActivity.this,sp.getString("login_url", null),ReportActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,vDate,String.valueOf(sp.getInt("driver", 0)));
	}

	/**
	 * Initialize components
	 */
	private void bindComponents()
	{
		btnDate = (Button)findViewById(R.id.btnSelectDate);
		lvReports = (ListView)findViewById(R.id.lvReportList);

		llReport = (LinearLayout)findViewById(R.id.reportLayout);
		tvEmpty = (TextView)findViewById(R.id.tvEmpty);
		tvCancelled = (TextView)findViewById(R.id.tvCancelledJobs);
		tvCompleted = (TextView)findViewById(R.id.tvCompletedJobs);
		tvNegative=(TextView)findViewById(R.id.tvNegativeJobs);
	}

	/**
	 * Private Variables initialization and objects creation
	 */
	private void init()
	{		
		sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		reportList = new ArrayList<ReportModel>();
		mAdapter = new ReportAdapter();
		lvReports.setAdapter(mAdapter); 

		updateStatus(0,0,0); // update the counts of completed,cancelled and negative on load of <b>ReportActivity</b>
	}

	/**
	 * Add listeners to action components
	 */
	private void addListeners()
	{
		btnDate.setOnClickListener(this);
	}

	/**
	 * The argument order is completed, cancelled, negative, which differs from the order in which
	 * the labels are set.
	 */
	private void updateStatus(int completed,int cancelled,int negative)
	{
		tvCompleted.setText(getString(R.string.completed_jobs, completed));
		tvNegative.setText(getString(R.string.negative_jobs, negative));
		tvCancelled.setText(getString(R.string.cancelled_jobs, cancelled));
	}
	
	/**
	 * @Description This method is used to reload the <b>listview</b> with the respect to service response
	 * This service is used to make the status count of completed,cancelled and negative on load of <b>ReportActivity</b>
	 * @param reports
	 */
	public void updateReports(List<ReportModel> reports) {		

		// Counters are reset on every response, so a null or empty result shows zeros instead of
		// the previous date's totals.
		completed_jobs = negative_jobs = cancelled_jobs = 0;
		if(reports!=null)
		{
			Utils.showLog(TAG, "Reports is not null");
			if(reports.size()>0)
			{
				tvEmpty.setVisibility(View.GONE);
				lvReports.setVisibility(View.VISIBLE);
				if(reportList.size()>0)
				{
					reportList.clear();
				}
				reportList.addAll(reports); // replacing old list and added new list
				mAdapter.notifyDataSetChanged();
				
				for(int iX=0;iX<reportList.size();iX++)
				{
					ReportModel vModel = reportList.get(iX);
					// Matching ignores case. Any status other than Completed or Negative,
					// including an unexpected one, is counted as cancelled.
					if(vModel.getJobStatus().equalsIgnoreCase("Completed")) // getting counts with respect to completed jobs
					{
						completed_jobs++;
					}
					else if(vModel.getJobStatus().equalsIgnoreCase("Negative")) // negative jobs counts
					{
						negative_jobs++;
					}
					else{ // cancelled jobs counts
						cancelled_jobs++;
					}
				}
			}			
			else{
				tvEmpty.setVisibility(View.VISIBLE);
				lvReports.setVisibility(View.GONE);
			}
		}
		else{
			Utils.showLog(TAG, "Reports is null");
			tvEmpty.setVisibility(View.VISIBLE);
			lvReports.setVisibility(View.GONE);
		}
		// Arguments are passed in updateStatus's order (completed, cancelled, negative).
		updateStatus(completed_jobs, cancelled_jobs, negative_jobs);
	}

	/**
	 * This class is used to create an adapter to display items on listView with <b>ReportActivity.java</b>
	 *
	 */
	private class ReportAdapter extends BaseAdapter
	{
		public int getCount() {
			return reportList.size();
		}

		public Object getItem(int position) {
			// Returns the created string, not the ReportModel.
			return reportList.get(position).getCreated();
		}

		public long getItemId(int position) {
			// Every row has id 0, so ids cannot tell rows apart.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ReportModel rModel = reportList.get(position);
			// Recycled rows are reused. Every text field is set below, so no value from an earlier
			// row remains.
			if(convertView==null)
			{
				convertView = getLayoutInflater().inflate(R.layout.reports_row, parent,false);
			}

			((TextView)convertView.findViewById(R.id.tvCommentsResult)).setText(
					rModel.getJobComments());
			((TextView)convertView.findViewById(R.id.tvStatusResult)).setText(
					rModel.getJobStatus());
			((TextView)convertView.findViewById(R.id.tvCreatedResult)).setText(
					rModel.getCreated());
			((TextView)convertView.findViewById(R.id.tvAddressResult)).setText(
					rModel.getAddress());
			((TextView)convertView.findViewById(R.id.tvAddressNameResult)).setText(
					rModel.getAddressName());
			((TextView)convertView.findViewById(R.id.tvGengerResult)).setText(
					rModel.getCustomerType());
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		if(v==btnDate)
		{
			DatePickerFragment newFragment = new DatePickerFragment();
			newFragment.show(getSupportFragmentManager(), "datepicker");
		}
	}

	/**
	 * This class is used to display <b>DatePickerDialog</b> within <b>ReportActivity</b>
	 *
	 */
	public static class DatePickerFragment extends DialogFragment
	implements DatePickerDialog.OnDateSetListener {

		@Override
		@NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final Calendar c = Calendar.getInstance();
			ReportActivity activity = (ReportActivity) getActivity();

			// reopen with the previously selected date, otherwise today
			if(activity.selected_day!=0)
			{
				// selected_month is already 0-based, as DatePickerDialog expects.
				return new DatePickerDialog(activity, this, activity.selected_year, activity.selected_month, activity.selected_day);
			}
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			ReportActivity activity = (ReportActivity) getActivity();
			// Stored so the next opening of the picker starts on this date.
			activity.selected_day = day;
			activity.selected_month = month;
			activity.selected_year = year;
			Calendar mDate = Calendar.getInstance();
			// Calendar.set takes the 0-based month from the picker unchanged. Fields not set here
			// keep the current time.
			mDate.set(year, month, day);
			String date =  Utils.sdf.format(mDate.getTime()); // returning selected string date
			activity.btnDate.setText(date);			
			activity.callReportWS(activity.btnDate.getText().toString()); // Invoking service while date change
			Utils.showLog(TAG, date);
		}
	}
}
