/*
 * Boots the app in Robolectric the way a launcher would, then prints what its first screen shows.
 * It starts a DispatchStandIn with its default data file and sends plain HTTP through it using the
 * JVM proxy properties. It finds the launcher activity from the manifest's MAIN/LAUNCHER filter
 * and builds it. Then it polls until the activity's companyList field is filled and prints every
 * text in the view tree and each loaded company.
 */
package com.pritaria.eataxidriver;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritaria.eataxidriver.model.CompanyModel;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import dispatch.DispatchStandIn;

/**
 * The app's start in its host: the dispatch stand-in with its data file, the proxy setting that
 * points GetCompany's addresses at it, and the launcher activity that the manifest names. Run with
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		// The proxy port below is read back from port() rather than taken from the constructor
		// argument.
		DispatchStandIn standIn = new DispatchStandIn(0, Paths.get(DispatchStandIn.DEFAULT_DATA));
		// These JVM-wide properties send plain HTTP connections through the server whatever host
		// they name, and they stay set for the rest of the JVM.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + standIn.port());
		System.out.println("Dispatch stand-in at " + standIn.url());

		String app = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app);
		// get(0) takes the first match and throws if the package declares no launcher activity.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(app, launcher.activityInfo.name);
		// setup() runs the lifecycle through create, start, resume and visible; the class comes
		// from the manifest, so the launcher is not hard-coded here.
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
				.setup().get();

		List<CompanyModel> companies = null;
		// Polls for up to 20 seconds, idling the main looper every 20 ms so results posted from
		// background work can run; it stops as soon as the private companyList field is non-null.
		for (long end = System.currentTimeMillis() + 20000; companies == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			companies = ReflectionHelpers.getField(activity, "companyList");
		}
		assertNotNull("company list loaded", companies);
		System.out.println("== " + activity.getTitle() + " (" + launcher.activityInfo.name + ")");
		// android.R.id.content is the parent of the activity's own layout.
		print(activity.findViewById(android.R.id.content));
		for (CompanyModel company : companies)
			System.out.println("company: " + company.getCompanyName() + " at " + company.getCompanyURL());
		standIn.stop();
	}

	/**
	 * Walks the tree depth-first and prints only TextView leaves, putting the hint in brackets
	 * when the text is empty; buttons and edit fields are TextView subclasses, so they print too.
	 */
	private static void print(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		}
	}
}
