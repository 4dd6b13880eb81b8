/*
 * Shows and edits the ringtone and vibration settings, keeping every value in the shared
 * preferences `shp` rather than in the activity. `onCreate` finds the views and attaches
 * listeners. `onResume` then reads the preferences again each time the screen comes to the front,
 * so the labels reflect whatever was last saved. The two toggle rows flip a boolean preference and
 * its label together. The ringtone row opens an audio picker, and `onActivityResult` saves the
 * chosen file's path for the next `onResume` to display.
 */
package com.pririZa.clear.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririZa.clear.AbstractClasses.uActivity;
import com.pririZa.clear.uUtilities.uUtilities;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.util.concurrent.ThreadPoolExecutor;

public class RingtoneVibrateActivity extends uActivity {
	/**
	 * Holds the application context set in `onCreate`; `onActivityResult` passes it to
	 * `FileUtils.getPath` to resolve the picked Uri.
	 */
	static Context context;

	Dialog EditPrivacyDialog;
	Dialog EditStatusDialog;
	LinearLayout EditPrivacyListCantainer;
	ProgressBar EditPrivacyProgressBar;
	RelativeLayout[] PrivacyLevelView;
	RelativeLayout availableStatus;
	RelativeLayout awayStatus;
	RelativeLayout busyStatus;
	ImageView closePrivacy;
	ImageView closeStatus;

	RelativeLayout EnableRingtone;
	RelativeLayout EnableVibration;
	RelativeLayout SelectRingtoneBtn;
	
	TextView CurrentRingtone;
	TextView EnableRingtoneText;
	TextView EnableVibrationText;
	
	/**
	 * In-memory copies of the "enabledVibration" and "enabledRingtone" preferences, loaded in
	 * `onResume`; the toggle listeners test these to decide which way to flip.
	 */
	boolean enabledVibration;
	boolean enabledRingtone;
	
	ThreadPoolExecutor executor;

	Toolbar toolbar;
	RelativeLayout toolbarBackBtn;
	TextView toolbarUsernameTV;
	TextView toolbartitle;
	
	/**
	 * Receives the audio picker's answer; Android calls this before `onResume`, so a path saved
	 * here is shown as soon as the screen returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 is the code both ringtone-row listeners pass to `startActivityForResult`;
		// a cancelled pick or a null Intent leaves the saved path unchanged.
		if(requestCode == 0){
		    if (resultCode == RESULT_OK) {
		    		if (data != null){
			        Uri uri = data.getData();
			        Log.e("Clear Ringtone", "Ringtone Path = "+uri.toString());
			        // The content Uri is turned into a path string, and `commit` writes it
			        // synchronously under "ringtone_path".
			        String path = FileUtils.getPath(context, uri);
			        shp.edit().putString("ringtone_path", path).commit();
		    		}
		    }
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringtone_vibrate_layout);
		context = getApplicationContext();
		executor = uUtilities.getPoolExecutor();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);
		inicialiseUIComponents();
		putListenersToUIComponents();
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Integer.parseInt(shp.getString("status_id","-1"));
		String shpStatusName = shp.getString("status_name","Error");
		String CurrentRingTonePath = shp.getString("ringtone_path", "not_set");
		// Both switches default to on when the preference has never been written.
		enabledVibration = shp.getBoolean("enabledVibration", true);
		enabledRingtone = shp.getBoolean("enabledRingtone", true);
		if(enabledRingtone)EnableRingtoneText.setText("On");else EnableRingtoneText.setText("Off");
		if(enabledVibration)EnableVibrationText.setText("On");else EnableVibrationText.setText("Off");
		
		
		
		CurrentRingtone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		if(CurrentRingTonePath.equals("not_set"))CurrentRingtone.setText("Default");
		else{
			// keep the part after the last '/', shortened to 10 characters
			String fileName = "";
			// Each '/' overwrites `fileName`, so only the segment after the last one survives. For
			// "/sdcard/Music/mysong_long.mp3", the tail "mysong_long.mp3" has 15 characters, more
			// than 10, so it becomes "mysong_lon...". A 7-character tail such as "tone.mp3" is
			// kept whole.
			for(int i = 0; i < CurrentRingTonePath.length(); i ++){
				if(CurrentRingTonePath.charAt(i) == '/'){
					if(CurrentRingTonePath.length() > i+11){
						fileName = CurrentRingTonePath.substring(i+1, i+11);
						fileName += "...";
					}else{
						fileName = CurrentRingTonePath.substring(i+1);
					}
				}
			}
			// A path with no '/' or one ending in '/' leaves `fileName` empty and falls back to
			// "Default".
			if(!fileName.equals(""))CurrentRingtone.setText(fileName); else CurrentRingtone.setText("Default");
		}
		
		// The drawer header's name and status are refreshed here as well, so a change made on
		// another screen shows on return.
		userMenuStatusTV.setText(shpStatusName);
		userMenuNameTV.setText(  shp.getString("first_name","") + " " + shp.getString("last_name","") );
	}
	
	/**
	 * Binds this screen's rows and the drawer and toolbar views shared with `uActivity`; it must
	 * run before `putListenersToUIComponents`, which attaches listeners to these fields.
	 */
	private void inicialiseUIComponents() {
		SelectRingtoneBtn = (RelativeLayout) findViewById(R.id.SelectRingtoneBtn);
		CurrentRingtone = (TextView) findViewById(R.id.SelectRingtone_statusTV);
		EnableRingtone = (RelativeLayout) findViewById(R.id.SelectRingtoneEnableBtn);
		EnableRingtoneText = (TextView) findViewById(R.id.SelectRingtoneEnable_statusTV);
		EnableVibration =( RelativeLayout) findViewById(R.id.SelectVibrateBtn);
		EnableVibrationText = (TextView) findViewById(R.id.SelectVibrate_statusTV);
		
		drawerlayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
		// These views live inside the toolbar layout, so they are looked up on `toolbar` and not
		// on the whole activity.
		toolbarMenuBtn = (RelativeLayout) toolbar.findViewById(R.id.menu_toolbar_btn);
		toolbarBackBtn = (RelativeLayout) toolbar.findViewById(R.id.toolbar_back_btn);
		toolbartitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		toolbarMenuArrowIV = (ImageView) toolbar.findViewById(R.id.menu_arrow_toolbar_icon);
		toolbartitle.setText("Ringtones & Vibrate");
		// Moves the menu button sideways from its current offset by the
		// `toolbar_menu_button_move_dim` dimension.
		toolbarMenuBtn.setTranslationX( toolbarMenuBtn.getTranslationX() + getResources().getDimension(R.dimen.toolbar_menu_button_move_dim) );
		
		userMenuProfileBtn = (RelativeLayout) findViewById(R.id.profileMenuBtn);
		userMenuNameTV = (TextView) findViewById(R.id.userMenuNameTV);
		userMenuStatusTV = (TextView) findViewById(R.id.userMenuStatusTV);
		inboxMenuBtn = (RelativeLayout) findViewById(R.id.inboxMenuBtn);
		dialerMenuBtn = (RelativeLayout) findViewById(R.id.dialerMenuBtn);
		contactsBtn =( RelativeLayout) findViewById(R.id.contactsMenuBtn);
		composeBtn = (RelativeLayout) findViewById(R.id.composeMenuBtn);
		MyAccountBtn = (RelativeLayout) findViewById(R.id.myAccount); 
		settingsBtn = (RelativeLayout) findViewById(R.id.settingsMenuBtn); 
		faqsBtn = (RelativeLayout) findViewById(R.id.faqsMenuBtn);
		deleteinboxMenuitem = (RelativeLayout) findViewById(R.id.deleteMenuBtn);
		inviteFriendsBtn = (RelativeLayout) findViewById(R.id.inviteMenuBtn);
		
		profilePicture = (ImageView) findViewById(R.id.profile_photo);
		profilePictureBorder = (RelativeLayout) findViewById(R.id.userMenuFoto);
		
		// The border is coloured only when a profile picture exists; the picture is cropped to
		// size 200 before display.
		if(uUtilities.getMyProfilePicture() != null){
			Bitmap mypp_bitmap = uUtilities.getMyProfilePicture();
			Bitmap bitmap = uUtilities.getCroppedBitmap(mypp_bitmap, 200);
			
			profilePicture.setImageBitmap(bitmap);
			profilePictureBorder = (RelativeLayout) findViewById(R.id.userMenuFoto);

			String statusname = shp.getString("status_name","");
			// Only "Available", "Away" and "Busy" set a border drawable; any other status name
			// keeps the layout's default background.
			switch(statusname) {
				case "Available": profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_available);break;
				case "Away" : profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_away);break;
				case "Busy" : profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_busy);break;
			}
			
		}
		
		userMenuNameTV.setText(  shp.getString("first_name","") + " " + shp.getString("last_name","") );
		userMenuStatusTV.setText( shp.getString("status_name","Error") );
	}

	/**
	 * Calls the base class first so its drawer listeners are attached along with this screen's
	 * toolbar and settings rows.
	 */
	@Override
	protected void putListenersToUIComponents() {
		super.putListenersToUIComponents();
		
		
		toolbarBackBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		SelectRingtoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
		        mIntent.setType("audio/*");
		        // Request code 0 is what `onActivityResult` checks for.
		        startActivityForResult(mIntent, 0);
			}
		});
		
		EnableRingtone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preference is committed before the field and label change, so a later
				// `onResume` reads the same state that the label shows.
				if(enabledRingtone) {
					shp.edit().putBoolean("enabledRingtone", false).commit();
					enabledRingtone = false;
					EnableRingtoneText.setText("Off");
				}else {
					shp.edit().putBoolean("enabledRingtone", true).commit();
					enabledRingtone = true;
					EnableRingtoneText.setText("On");
				}	
			}
		});
		EnableVibration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(enabledVibration) {
					shp.edit().putBoolean("enabledVibration", false).commit();
					enabledVibration = false;
					EnableVibrationText.setText("Off");
				}else {
					shp.edit().putBoolean("enabledVibration", true).commit();
					enabledVibration = true;
					EnableVibrationText.setText("On");
				}	
			}
		});
		
		SelectRingtoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
		        mIntent.setType("audio/*");
		        startActivityForResult(mIntent, 0);
			}
		});
		
		
	}
	
	
	/**
	 * Maps status ids 1, 2 and 3 to "Available", "Away" and "Busy", and any other id to "Error".
	 * This is the same numbering that `SettingsPrivacyActivity.updateUserStatus` sends.
	 */
	private String getstatus(int statusid){
		String status = "";
		
		switch(statusid){
		case 1:
			status = "Available";
			break;
		case 2:
			status = "Away";
			break;
		case 3:
			status = "Busy";
			break;
		default:
			status = "Error";
		}
		
		return status;
		
	}

}
