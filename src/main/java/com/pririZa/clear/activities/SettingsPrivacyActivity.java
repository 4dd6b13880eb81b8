/*
 * Lets the user pick a status by tapping one of three rows, each tied to an id. A tap starts
 * `updateUserStatus` with that id and closes the screen at once. The task copies the user's
 * profile from shared preferences into a `UserClientData`, sets the chosen status id and name, and
 * sends it with a PUT to /users/<username>. Only a fully successful reply writes the server's
 * status back into "status_id" and "status_name"; any other outcome shows a toast.
 */
package com.pririZa.clear.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pririZa.clear.AbstractClasses.uActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.UpdateUserResponse;
import net.galvilin.clear.AndroidRestClient.Models.UserClientData;

public class SettingsPrivacyActivity extends uActivity
{

	/**
	 * The application context, unlike the activity, still works after `finish()`, so the task can
	 * show its error toast once the screen has closed.
	 */
	static Context					context;
	ImageView								closeBtn;
	RelativeLayout						open;
	RelativeLayout						standard;
	RelativeLayout						privacy;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_privacy);
		context = getApplicationContext();

		inicialiseUIComponents();
		putListenersToUIComponents();
	}

	private void inicialiseUIComponents()
	{
		closeBtn = (ImageView) findViewById(R.id.editStatusHead_iconIV);
	}

	@Override
	protected void putListenersToUIComponents()
	{
		super.putListenersToUIComponents();
		// The close button tints itself grey and finishes without sending anything.
		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeBtn.setBackgroundColor(Color.parseColor("#E5E4E2"));
				finish();
			}
		});
		// activity_settings_privacy has no open, standard or privacy rows (its levels go into
		// PrivacyListCantainer), so those fields stay null and get no listener.
		if (open != null) open.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				open.setBackgroundColor(Color.parseColor("#E5E4E2"));
				// `finish` runs right after `execute`; the task keeps running and reports its
				// result through the static application context.
				new updateUserStatus().execute(1);
				finish();
			}
		});
		if (standard != null) standard.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				standard.setBackgroundColor(Color.parseColor("#E5E4E2"));
				new updateUserStatus().execute(2);
				finish();
			}
		});
		if (privacy != null) privacy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				privacy.setBackgroundColor(Color.parseColor("#E5E4E2"));
				new updateUserStatus().execute(3);
				finish();
			}
		});
	}

	/**
	 * Runs the status update. `onPreExecute` gathers data on the UI thread, `doInBackground` makes
	 * the network call, and `onPostExecute` handles the response stored in `clearHttpResponse`.
	 */
	private class updateUserStatus extends AsyncTask<Integer, Void, String>
	{

		ClearRestAPI			api;
		UserClientData		ucd;
		ClearHttpResponse	clearHttpResponse;

		@Override
		protected void onPreExecute()
		{
			ucd = new UserClientData();
			ucd.setId(shp.getInt("user_id", -1));
			ucd.setUserName(shp.getString("username", "error"));
			ucd.setFirstName(shp.getString("first_name", "error"));
			ucd.setLastName(shp.getString("last_name", "error"));
			ucd.setEmail(shp.getString("email", ""));
			ucd.setPhone(shp.getString("phone", "error"));
			// The join date must have been stored as "MM/dd/yyyy HH:mm:ss"; if parsing fails, the
			// stack trace is printed and the join date is simply not set.
			DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			Date formatedJoinDate;
			try
			{
				formatedJoinDate = formatter.parse(shp.getString("join_date", "error"));
				ucd.setJoinDate(formatedJoinDate);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			ucd.setPrivateKey(shp.getString("private_key", "error"));
			// A missing "privacy_level_id" becomes -1; a stored value that is not an integer
			// throws NumberFormatException here.
			ucd.setPrivacyLevelId(Integer.parseInt(shp.getString("privacy_level_id", "-1")));
			ucd.setPrivacyLevelName(shp.getString("privacy_level_name", "-1"));

			api = new ClearRestAPI();
			super.onPreExecute();
		}

		/**
		 * Every branch stores the given id, and only the name differs. For example, `execute(2)`
		 * sends status id 2 with name "Away", and an id outside 1–3 keeps its number with the name
		 * "Error".
		 */
		@Override
		protected String doInBackground(Integer... params)
		{
			switch (params[0])
			{
			case 1:
				ucd.setStatusId(params[0]);
				ucd.setStatusName("Available");
				break;
			case 2:
				ucd.setStatusId(params[0]);
				ucd.setStatusName("Away");
				break;
			case 3:
				ucd.setStatusId(params[0]);
				ucd.setStatusName("Busy");
				break;
			default:
				ucd.setStatusId(params[0]);
				ucd.setStatusName("Error");
				break;
			}
			// The response is kept in a field rather than returned, because `onPostExecute` reads
			// it from there.
			clearHttpResponse = api.put("/users/" + ucd.getUserName(), ucd, null, UpdateUserResponse.class);

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			boolean savedSuccessful = false;
			// Success needs a zero client error code and HTTP 200, and then a non-null body whose
			// own error code is 0.
			if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200)
			{
				UpdateUserResponse editUserResponse = (UpdateUserResponse) clearHttpResponse.getContent();

				if (editUserResponse != null && editUserResponse.getErrorCode() == 0)
				{
					UserClientData updatedUcd = editUserResponse.getUserClientData();
					// The server's status is saved as strings because readers such as
					// `RingtoneVibrateActivity.onResume` fetch "status_id" with `getString` and
					// then parse it.
					shpeditor.putString("status_id", String.valueOf(updatedUcd.getStatusId()));
					shpeditor.putString("status_name", String.valueOf(updatedUcd.getStatusName()));
					shpeditor.commit();
					savedSuccessful = true;
					finish();
				}
			}
			if (savedSuccessful == false)
			{
				// Shown on transport failure, a non-200 status, an empty body or a nonzero body
				// error code.
				Toast.makeText(context, "An error occured while changing your status.", Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}

}
