/*
 * Keeps a driver signed in or signs them in. On launch it reads the "logged_in" flag from the
 * private "MyPrefs" store; if the flag is set it opens HomeActivity and closes at once. Otherwise
 * it shows the form, stops AutoService if it runs, and starts GetCompany to fetch the company
 * list, which arrives through updateCompanyList. A click matches the typed company to a server
 * URL, makes sure location and storage permissions and a network are present, then runs Login.
 * loginResponse saves the session from the result, and the permission callback resumes the login
 * once both permissions are granted.
 */
package com.pritaria.eataxidriver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pritaria.eataxidriver.asynctask.GetCompany;
import com.pritaria.eataxidriver.asynctask.Login;
import com.pritaria.eataxidriver.model.CompanyModel;
import com.pritaria.eataxidriver.service.AutoService;
import com.pritaria.eataxidriver.utils.Utils;

import java.util.List;

public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText etUsername, etPassword, etCompany;
	private Button login;
	private List<CompanyModel> companyList;
	private SharedPreferences sp;
	/**
	 * Server URL of the matched company; the permission callback reuses it for Login, and
	 * loginResponse stores it as "login_url".
	 */
	private String selectedURL = null;

	private final static int RQ_CODE_LOCATION = 101, RQ_CODE_EXTERNAL_STORAGE = 102;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkLogin returns true, HomeActivity is already started and this activity
		// finished, so no layout or views are set up.
		if(!checkLogin()){
			setContentView(R.layout.login);
			bindComponents();
			init();
			addListeners();
			new GetCompany(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
		}		
	}

	private void init(){
		if (Utils.checkAutoService(this))
			stopService(new Intent(this, AutoService.class));
	}
	
	private boolean checkLogin(){
		// sp is assigned here, before the branch, because onResume and loginResponse read it
		// later.
		sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		boolean loggedIn = sp.getBoolean("logged_in", false);
		if(loggedIn){
			Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        finish();
		}
		return loggedIn;		
	}
	
	private void addListeners(){
		login.setOnClickListener(this);
	}

	private void bindComponents(){
		login = (Button) findViewById(R.id.btnLogin);
		etUsername = (EditText) findViewById(R.id.etUsername);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etCompany = (EditText) findViewById(R.id.etCompany);		
	}

	public void updateCompanyList(List<CompanyModel> companyList){
		this.companyList = companyList;	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// "username" serves as the marker that earlier credentials were saved; the other two keys
		// are read only when it exists.
		if(sp.getString("username", null) != null){
			etUsername.setText(sp.getString("username", null));
			etCompany.setText(sp.getString("company_name", null));
			etPassword.setText(sp.getString("password", null));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		if(!TextUtils.isEmpty(etUsername.getText().toString())){
			if(!TextUtils.isEmpty(etPassword.getText().toString())){
				// No list yet: every server failed or none answered a company, so load it again.
				if (companyList == null) {
					new GetCompany(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					return;
				}
				// Reset on every click so that a company matched on an earlier click is not reused
				// when the new name matches nothing.
				selectedURL = null;
				// Takes the first match, comparing the trimmed input case-insensitively: " abc "
				// typed in the field matches a company named "ABC".
				for (int i = 0; i < companyList.size(); i++){
					if(etCompany.getText().toString().trim().equalsIgnoreCase(companyList.get(i).getCompanyName())){
						selectedURL = companyList.get(i).getCompanyURL();
						break;
					}
				}
				if (selectedURL != null) {
					// Login needs both permissions. Only one is requested per click, location
					// first; the storage request follows from onRequestPermissionsResult.
					if (Utils.IsLocationPermission(this)
							&& Utils.IsExternalStoragePermission(this)) {
						if (Utils.isNetworkAvailable(this))
							new Login(this, selectedURL, this)
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											etUsername.getText().toString(),
											etPassword.getText().toString());
						else
							Utils.showToast(this, getString(R.string.no_network_found));
					} else {
						if (!Utils.IsLocationPermission(this))
							ActivityCompat
									.requestPermissions(
											this,
											new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
											RQ_CODE_LOCATION);
						else if (!Utils.IsExternalStoragePermission(this))
							ActivityCompat
									.requestPermissions(
											this,
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											RQ_CODE_EXTERNAL_STORAGE);
					}
				}else
					Utils.showToast(this, getString(R.string.invalid_company_name));	
			}else{
				etPassword.setError(getString(R.string.prompt_user_password));
				etPassword.requestFocus();
			}
		}else{
			etUsername.setError(getString(R.string.prompt_user_name));
			etUsername.requestFocus();
		}
	}

	/**
	 * driver above 0 is the driver id and counts as success; below 0 asks the user to try again;
	 * exactly 0 means the credentials were rejected.
	 */
	public void loginResponse(int driver) {
		if(driver>0){
			// Stores the whole session in one apply, including "logged_in" for the next launch's
			// checkLogin and the ACTIVE status with its start time.
			sp.edit().putBoolean("login_result", true).putString("login_url", 
					selectedURL).putString("username", etUsername.getText().toString()).
			putString("company_name", etCompany.getText().toString()).putString("password", 
					etPassword.getText().toString()).putInt("driver", driver).putBoolean("logged_in", 
					true).putInt("current_driver_status", Utils.Status.ACTIVE.getStatus()).putLong("status_time",
					System.currentTimeMillis()).apply();
			Utils.showNotification(this);
			
			Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        finish();
	        Utils.showToast(this, getString(R.string.logged_in));
		}else if(driver<0){
			Utils.showToast(this, getString(R.string.try_again_text));
		}else{
			sp.edit().putBoolean("login_result", false).apply();
			Utils.showAlertDialog(this, getString(R.string.invalid_username_password),
					getString(R.string.login_failed));
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// After location is granted, login starts only if storage is also granted; otherwise
		// storage is requested. A denied request falls through both checks and does nothing.
		if (requestCode == LoginActivity.RQ_CODE_LOCATION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			if (Utils.IsExternalStoragePermission(this)
					&& Utils.IsLocationPermission(this)) {
				if(Utils.isNetworkAvailable(this))
					new Login(this, selectedURL, this)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									etUsername.getText().toString(),
									etPassword.getText().toString());
				else
					Utils.showToast(this, getString(R.string.no_network_found));
			} else {
				if (!Utils.IsExternalStoragePermission(this))
					ActivityCompat
							.requestPermissions(
									this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									RQ_CODE_EXTERNAL_STORAGE);
			}
		// Mirrors the location branch: after storage is granted, login starts or the still-missing
		// location permission is requested.
		if (requestCode == LoginActivity.RQ_CODE_EXTERNAL_STORAGE && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			if (Utils.IsExternalStoragePermission(this)
					&& Utils.IsLocationPermission(this)) {
				if(Utils.isNetworkAvailable(this))
					new Login(this, selectedURL, this)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									etUsername.getText().toString(),
									etPassword.getText().toString());
				else
					Utils.showToast(this, getString(R.string.no_network_found));
			} else {
				if (!Utils.IsLocationPermission(this))
					ActivityCompat
							.requestPermissions(
									this,
									new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
									RQ_CODE_LOCATION);
			}
	}
}
