/*
 * Password-change form: three fields are checked for being non-empty and for the new password
 * matching its confirmation. The change_password task then runs on the shared pool executor,
 * hashes the old and new passwords with SecurityHelper and PUTs them to
 * /users/<username>/changepassword. On success the screen closes; on any failure the button is
 * restored and an error toast appears.
 */
package com.pririZa.clear.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.pririZa.clear.AbstractClasses.uActivity;
import com.pririZa.clear.HelperClasses.SecurityHelper;
import com.pririZa.clear.uUtilities.uUtilities;

import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.ChangePasswordData;
import net.galvilin.clear.AndroidRestClient.Models.ChangePasswordResponse;

public class EditPaswordActivity extends uActivity {

	ImageView closeStatus;

	Button change_pas;

	static Context context;

	EditText old_pas, new_pas, confirm_pas;

	ThreadPoolExecutor executor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_pasword);

		context = getApplicationContext();
		executor = uUtilities.getPoolExecutor();

		inicialiseUIComponents();
		putListenersToUIComponents();
	}

	private void inicialiseUIComponents() {
		closeStatus = (ImageView) findViewById(R.id.editStatusHead_iconIV);
		old_pas = (EditText) findViewById(R.id.old_pas);
		new_pas = (EditText) findViewById(R.id.new_pas);
		confirm_pas = (EditText) findViewById(R.id.confirm_pas);
		change_pas = (Button) findViewById(R.id.change_pas);

	}

	@Override
	protected void putListenersToUIComponents() {
		super.putListenersToUIComponents();

		// Each field clears its hint while focused and restores its label when focus leaves.
		old_pas.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {

					old_pas.setHint("");
				} else {
					old_pas.setHint("Old Password");
				}
			}
		});

		new_pas.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {

					new_pas.setHint("");
				} else {
					new_pas.setHint("New Password");
				}
			}
		});

		confirm_pas.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {

					confirm_pas.setHint("");
				} else {
					confirm_pas.setHint("Confirm Password");
				}
			}
		});

		closeStatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				closeStatus.setBackgroundColor(Color.parseColor("#E5E4E2"));
				finish();
			}
		});

		change_pas.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Empty fields are checked before the match; the old password is never compared
				// with the new one.
				if (old_pas.getText().toString().isEmpty()
						|| new_pas.getText().toString().isEmpty()
						|| confirm_pas.getText().toString().isEmpty()) {
					Toast.makeText(getApplicationContext(),
							"All fields are required", Toast.LENGTH_SHORT)
							.show();
				} else if (!new_pas.getText().toString()
						.equals(confirm_pas.getText().toString())) {
					Toast.makeText(getApplicationContext(),
							"New password doesn't match Confirm pasword",
							Toast.LENGTH_SHORT).show();
				} else {
					// Disabled so that a second tap cannot start another request while this one
					// runs.
					change_pas.setText("Changing Password ...");
					change_pas.setEnabled(false);
					// Parameters go in order old, new, which doInBackground reads as params[0] and
					// params[1].
					new change_password().executeOnExecutor(executor, old_pas
							.getText().toString(), new_pas.getText().toString());
				}
			}

		});

	}

	private class change_password extends AsyncTask<String, Void, String> {

		ClearRestAPI api;

		ClearHttpResponse clearHttpResponse;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread, so the client exists before doInBackground uses it.
			api = new ClearRestAPI();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Both passwords are hashed before they are put into the request body.
			ChangePasswordData pass_data = new ChangePasswordData(SecurityHelper.hash(params[0]), SecurityHelper.hash(params[1]));

			// The username comes from preferences and is "error" when none is stored. The response
			// is kept in a field rather than returned, and onPostExecute reads it on the UI
			// thread.
			clearHttpResponse = api.put("/users/"
					+ shp.getString("username", "error") + "/changepassword",
					pass_data, null, ChangePasswordResponse.class);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			boolean savedSuccessful = false;

			ChangePasswordResponse change_pass_response = new ChangePasswordResponse();

			// Success needs client error code 0, HTTP 200 and a body whose own error code is 0;
			// anything else falls through to the failure branch.
			if (clearHttpResponse.getErrorCode() == 0
					&& clearHttpResponse.getResponseCode() == 200) {
				change_pass_response = (ChangePasswordResponse) clearHttpResponse
						.getContent();

				if (change_pass_response != null
						&& change_pass_response.getErrorCode() == 0) {

					Toast.makeText(getApplicationContext(),
							"Password changed Successfuly!", Toast.LENGTH_LONG)
							.show();
					savedSuccessful = true;
					finish();
				}
			}

			// The button is re-enabled only here, since on success the activity finishes.
			if (!savedSuccessful) {
				change_pas.setText("Change Password");
				change_pas.setEnabled(true);
				Toast.makeText(context,
						"An error occured while changing your password.",
						Toast.LENGTH_LONG).show();
			}

			super.onPostExecute(result);
		}

	}

}
