package com.pririZa.clear.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

/**
 * Launcher entry point that only routes to another screen.
 */
public class StarterActivity extends Activity
{
	private String				LogedUserInfo	= "USER_DATA";
	SharedPreferences			shp;			// the shared preference object
	SharedPreferences.Editor	shpeditor;
	
	/**
	 * This activity has only one purpose, to decide whether to display the HomeActivity or the InboxActivity.
	 * It will do this basing on the value saved in the LogedUserInfo shared preferences having the key "has_user_logged_in"
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		shp = this.getSharedPreferences(LogedUserInfo, Context.MODE_PRIVATE); // Context.MODE_PRIVATE is the default mode of shared preferences
		shpeditor = this.getSharedPreferences(LogedUserInfo, Context.MODE_PRIVATE).edit(); // opening the shared preference editor
		
		// A missing flag counts as logged out and leads to HomeActivity.
		if(shp.getBoolean("has_user_logged_in", false))
		{
			Log.e("hello","in");
			Intent intent = new Intent(getApplicationContext(), InboxActivity.class);
			startActivity(intent);
			// Finishing removes this router from the back stack, so Back does not return to it.
			finish();
		}
		else
		{
			Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
