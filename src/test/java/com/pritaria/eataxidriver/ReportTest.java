package com.pritaria.eataxidriver;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.ListView;

import com.pritaria.eataxidriver.utils.Utils;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: the job reports. */
public class ReportTest extends AppTestBase {

	private void jobEnded(int jobStatus, String address) throws Exception {
		standIn.offer(DRIVER, address, "Hall", "", "Regular", "5550000");
		if (jobStatus == 0)
			standIn.cancel(DRIVER);
		else
			soap("UpdateJobStatus", "intDriver", DRIVER, "intJobStatus", jobStatus);
	}

	@Test
	public void todaysJobsAreListedAndCounted() throws Exception {
		loggedIn();
		jobEnded(Utils.JobStatus.FINISH.getJobStatus(), "1 Elm Road");
		jobEnded(Utils.JobStatus.FINISH.getJobStatus(), "2 Elm Road");
		jobEnded(Utils.JobStatus.BUSY.getJobStatus(), "3 Elm Road");
		jobEnded(0, "4 Elm Road");
		ReportActivity reports = start(ReportActivity.class);
		ListView list = reports.findViewById(R.id.lvReportList);
		// The list is filled later, so the test waits until all four ended jobs appear. Two FINISH
		// jobs, one BUSY job and one cancel must then read as 2 completed, 1 negative and 1
		// cancelled.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals(reports.getString(R.string.completed_jobs, 2), text(reports, R.id.tvCompletedJobs));
		assertEquals(reports.getString(R.string.negative_jobs, 1), text(reports, R.id.tvNegativeJobs));
		assertEquals(reports.getString(R.string.cancelled_jobs, 1), text(reports, R.id.tvCancelledJobs));
		assertEquals(View.GONE, reports.findViewById(R.id.tvEmpty).getVisibility());
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("4 Elm Road", text(row, R.id.tvAddressResult));
		assertEquals("Cancelled", text(row, R.id.tvStatusResult));
		// With no date picked, the date button shows today in the Utils.sdf format.
		assertEquals(Utils.sdf.format(Calendar.getInstance().getTime()), text(reports, R.id.btnSelectDate));
	}

	@Test
	public void aPickedDateReloadsTheReportsForThatDate() throws Exception {
		loggedIn();
		jobEnded(Utils.JobStatus.FINISH.getJobStatus(), "1 Elm Road");
		ReportActivity reports = start(ReportActivity.class);
		ListView list = reports.findViewById(R.id.lvReportList);
		waitFor(() -> list.getAdapter().getCount() == 1);

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		click(reports, R.id.btnSelectDate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		// The positive button hands the picked date back to the screen, which must show it on the
		// button and load that day's report.
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Utils.sdf.format(yesterday.getTime()), text(reports, R.id.btnSelectDate));
		waitFor(() -> reports.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
		// An empty report hides the list, shows tvEmpty and sets the completed count to 0.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(reports.getString(R.string.completed_jobs, 0), text(reports, R.id.tvCompletedJobs));

		// Reopening the dialog must start from the date picked last, not from today.
		click(reports, R.id.btnSelectDate);
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(yesterday.get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
	}
}
