/*
 * Lets the user pick one of three presence statuses and sends the choice to the server. onCreate
 * stores the application context and the activity in static fields, takes a shared executor from
 * uUtilities, finds the views, then wires their listeners. Each status row starts an
 * UpdateUserStatus task with id 1, 2 or 3. The task builds a full user record from stored values
 * on the UI thread and sends it as a PUT to /users/<username> in the background. Back on the UI
 * thread it saves the returned status and closes the screen, or shows a toast.
 */
package com.pririZa.clear.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pririZa.clear.AbstractClasses.uActivity;
import com.pririZa.clear.uUtilities.uUtilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.UpdateUserResponse;
import net.galvilin.clear.AndroidRestClient.Models.UserClientData;

public class EditStatusActivity extends uActivity {

	ImageView closeStatus;

	RelativeLayout availableStatus;
	RelativeLayout awayStatus;
	RelativeLayout busyStatus;

	ThreadPoolExecutor executor;

	/**
	 * Static so that the static UpdateUserStatus task can reach them in onPostExecute. Each
	 * onCreate overwrites both with the newest instance.
	 */
	static Context context;
	static Activity thisActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_status);
		context = getApplicationContext();
		thisActivity = this;

		// Tasks run on this pool through executeOnExecutor rather than on AsyncTask's default
		// executor.
		executor = uUtilities.getPoolExecutor();

		// Views must be found before listeners are attached, because putListenersToUIComponents
		// dereferences every field set here.
		inicialiseUIComponents();
		putListenersToUIComponents();
	}

	private void inicialiseUIComponents(){
		closeStatus = (ImageView) findViewById(R.id.editStatusHead_iconIV);

		availableStatus = (RelativeLayout) findViewById(R.id.editStatusAvailableItem);
		awayStatus = (RelativeLayout) findViewById(R.id.editStatusAwayItem);
		busyStatus = (RelativeLayout) findViewById(R.id.editStatusBusyItem);
	}

	@Override
	protected void putListenersToUIComponents(){
		super.putListenersToUIComponents();

		// Closing only highlights the icon and finishes; no status is sent.
		closeStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeStatus.setBackgroundColor(Color.parseColor("#E5E4E2"));
				finish();
			}
		});

		availableStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				availableStatus.setBackgroundColor(Color.parseColor("#E5E4E2"));
				// The screen stays open until the request succeeds, so repeated taps start further
				// tasks with the same id.
				new UpdateUserStatus().executeOnExecutor(executor, 1);
			}
		});

		awayStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				awayStatus.setBackgroundColor(Color.parseColor("#E5E4E2"));
				new UpdateUserStatus().executeOnExecutor(executor, 2);
			}
		});

		busyStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				busyStatus.setBackgroundColor(Color.parseColor("#E5E4E2"));
				new UpdateUserStatus().executeOnExecutor(executor, 3);
			}
		});
	}

	/**
	 * A static nested class holds no implicit reference to the activity, so it reaches the screen
	 * only through the static context and thisActivity fields.
	 */
	public static class UpdateUserStatus extends AsyncTask<Integer, Void, String> {

		UserClientData	ucd;
		ClearHttpResponse clearHttpResponse;
		ClearRestAPI api;

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground. The PUT sends this whole
			// profile plus the new status, so every stored field is copied in; a missing key
			// becomes the literal default, such as "error" or -1.
			ucd = new UserClientData();
			ucd.setId(shp.getInt("user_id", -1));
			ucd.setUserName(shp.getString("username", "error"));
			ucd.setFirstName(shp.getString("first_name", "error"));
			ucd.setLastName(shp.getString("last_name", "error"));
			ucd.setEmail(shp.getString("email", ""));
			ucd.setPhone(shp.getString("phone", "error"));

			// The stored join date must match month/day/year with a 24-hour time. If parsing
			// fails, the stack trace is printed and the join date is left unset, so the request
			// still goes out.
			DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			try {
				ucd.setJoinDate(dateFormat.parse(shp.getString("join_date", "error")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			ucd.setPrivateKey(shp.getString("private_key", "error"));
			// privacy_level_id is stored as a string and must hold an integer. A missing key gives
			// -1; any other non-integer makes parseInt throw, and nothing here catches it.
			ucd.setPrivacyLevelId(Integer.parseInt(shp.getString("privacy_level_id", "-1")));
			ucd.setPrivacyLevelName(shp.getString("privacy_level_name", "-1"));

			api = new ClearRestAPI();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {

			// Ids 1, 2 and 3 get the names Available, Away and Busy. Any other id is still sent,
			// with the name "Error".
			switch(params[0]){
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

			// The response is kept in a field because onPostExecute reads it; the returned String
			// is always null.
			clearHttpResponse = api.put("/users/"+ucd.getUserName(), ucd, null, UpdateUserResponse.class);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			boolean savedSuccessful = false;
			// Success needs four checks in turn: no client error code, HTTP 200, a parsed body,
			// and a body error code of 0. Any other outcome leaves savedSuccessful false and falls
			// through to the toast.
			if(clearHttpResponse.getErrorCode() == 0){
				if(clearHttpResponse.getResponseCode() == 200){
					UpdateUserResponse editUserResponse = (UpdateUserResponse) clearHttpResponse.getContent();
					if(editUserResponse != null){
						if(editUserResponse.getErrorCode() == 0){
							UserClientData updatedUcd = editUserResponse.getUserClientData();

							// The server's returned values are stored, not the ones sent, and both
							// are written as strings; status id 2 is stored as "2".
							shpeditor.putString("status_id", String.valueOf(updatedUcd.getStatusId()));
							shpeditor.putString("status_name", String.valueOf(updatedUcd.getStatusName()));
							// commit writes synchronously, so the new status is on disk before the
							// activity finishes.
							shpeditor.commit();
							savedSuccessful = true;
							thisActivity.finish();
						}
					}
				}
			}if(!savedSuccessful){
				Toast.makeText(context, "An error occured while changing your status.", Toast.LENGTH_LONG).show();
			}

			super.onPostExecute(result);
		}
	}
}
