/*
 * Handles push messages on the IntentService worker thread and routes them by the "clearEventType"
 * extra. onHandleIntent makes sure the shared executor and SecurityHelper.context are set. It then
 * starts SyncKeysService for "synckeys" and passes every other event to sendNotification, and it
 * always ends by completing the wakeful intent. sendNotification either reloads an open chat
 * through ChatFragment tasks, or decrypts the message and posts a notification worded by the
 * user's privacy level. It then sets ChatFragment static fields so the next chat screen shows this
 * conversation, and refreshes the inbox. ChatFragment's static fields and the static executor are
 * the state shared with the rest of the app.
 */
package com.pririZa.clear.activities;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pririZa.clear.Fragments.ChatFragment;
import com.pririZa.clear.Fragments.InboxFragment;
import com.pririZa.clear.HelperClasses.SecurityHelper;
import com.pririZa.clear.service.SyncKeysService;
import com.pririZa.clear.uUtilities.uAsyncTasks;
import com.pririZa.clear.uUtilities.uUtilities;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class GcmIntentService extends IntentService {
	/**
	 * One fixed id, so each new notification replaces the one before it instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static final String TAG = "GcmIntentService";

	/**
	 * Static and created lazily in onHandleIntent, so one pool serves every intent in the process.
	 */
	public static ThreadPoolExecutor executor;

	SharedPreferences shp;
	SharedPreferences.Editor shpeditor;
	private String LogedUserInfo = "USER_DATA";
	// Plays a notification sound when its player could be made, and releases the player when
	// the sound has played.
	private static void play(MediaPlayer player) {
		if(player != null){
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Branches on the event type. The message, SMS and group branches end by updating ChatFragment
	 * state and starting an inbox refresh; deletions and picture changes only start refresh tasks.
	 */
	private void sendNotification(String msg, Bundle bundle) {
		Log.e("Clear Notification", "Sending notification !");
		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Loaded on every call, because the logged-in username and notification settings read
		// below come from this file.
		shp = getSharedPreferences(LogedUserInfo, MODE_PRIVATE);

		String gcmResponse = bundle.getString("clearEventType");

		Intent notificationIntent;
		PendingIntent contentIntent;
		NotificationCompat.Builder mBuilder;
		String content;
		String participant;
		String encryptedContent;
		long groupId;

		long chatId;
		if(gcmResponse.equals("clearsendmessage")){
			if(bundle.getString("receiverUserName") != null){
				// A message is handled only when its receiver matches the stored username;
				// messages for any other account are dropped silently.
				if(bundle.getString("receiverUserName").equals(shp.getString("username", ""))){
					// If the chat with this sender is already on screen, its messages are reloaded
					// and no notification is shown.
					if(ChatFragment.isActive && bundle.getString("senderUserName").equals(ChatFragment.participant)){
						// conversation is open, just reload its messages
						try {
							// Any exception while starting the task is swallowed so the handler
							// still completes.
							new ChatFragment.getMessages().executeOnExecutor(executor);
						} catch (Exception e) {}
					}else{
						encryptedContent = bundle.getString("content");
						// The payload carries the chat id as text. It picks the key used to
						// decrypt the conversation content.
						chatId = Long.parseLong(bundle.getString("chatId"));
						content = SecurityHelper.decryptMessageWithChatId(SecurityHelper.CHAT_TYPE_CONVERSATION, chatId, encryptedContent);
						participant = bundle.getString("senderUserName");

						notificationIntent = new Intent(getApplicationContext(), ChatActivity.class);
						notificationIntent.putExtra("newMessage", true);
						notificationIntent.putExtra("participant", participant);
						// With request code 0 and FLAG_CANCEL_CURRENT, any earlier pending intent
						// is cancelled, so tapping opens the latest sender.
						contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

						mBuilder = new NotificationCompat.Builder(this).setAutoCancel(true)
								.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
								.setSmallIcon(R.drawable.logo)
								.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

						// Privacy level "1" shows sender and decrypted text, "2" shows only the
						// sender, and "3" shows neither. Any other stored value leaves title and
						// text unset.
						if(shp.getString("privacy_level_id", "").equalsIgnoreCase("1")){
							mBuilder.setContentTitle(participant);
							mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(participant));
							mBuilder.setContentText(content);

						}else if(shp.getString("privacy_level_id", "").equalsIgnoreCase("2")){
							mBuilder.setContentTitle(participant);
							mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("New Message"));
							mBuilder.setContentText(participant + " sent you a message!");

						}else if(shp.getString("privacy_level_id", "").equalsIgnoreCase("3")){
							mBuilder.setContentTitle("New Message");
							mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("New Message"));
							mBuilder.setContentText("New message!");
						}

						mBuilder.setContentIntent(contentIntent);
						mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

						// Vibration and ringtone each default to on when the preference is absent.
						if(shp.getBoolean("enabledVibration", true)){
							Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
							// Vibrate for 500 milliseconds
							v.vibrate(500);
						}

						if(shp.getBoolean("enabledRingtone", true)){
							Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							MediaPlayer player = MediaPlayer.create(getApplicationContext(), notification);
							play(player);
						}

						// An open chat keeps its conversation; the notification's intent carries this one.
						if(!ChatFragment.isActive){
							// These static fields tell ChatFragment which conversation to open and
							// that it is a normal chat, not SMS.
							ChatFragment.participant = participant;
							ChatFragment.isSms = false;
							ChatFragment.newMessage = true;
						}

						try {
							new InboxFragment.GetInboxMessages().executeOnExecutor(executor);
						} catch (Exception e) {}
					}
				}
			}
		}else if(gcmResponse.equals("incomingsms")){
			// SMS events use "toUserName" for the receiver and "nga" for the sender. The text
			// arrives unencrypted and is shown as is.
			if(bundle.getString("toUserName") != null){
				if(bundle.getString("toUserName").equals(shp.getString("username", ""))){
					if(ChatFragment.isActive && bundle.getString("nga").equals(ChatFragment.participant)){
						try {
							new ChatFragment.getMessages().executeOnExecutor(executor);
						} catch (Exception e) {}
					}else{

						content = bundle.getString("text");
						participant = bundle.getString("nga");

						notificationIntent = new Intent(getApplicationContext(), ChatActivity.class);
						notificationIntent.putExtra("newMessage", true);
						notificationIntent.putExtra("participant", participant);
						contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

						mBuilder = new NotificationCompat.Builder(this).setAutoCancel(true)
								.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
								.setSmallIcon(R.drawable.logo)
								.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

						if(shp.getString("privacy_level_id", "").equalsIgnoreCase("1")){
							mBuilder.setContentTitle(participant);
							mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(participant));
							mBuilder.setContentText(content);

						}else if(shp.getString("privacy_level_id", "").equalsIgnoreCase("2")){
							mBuilder.setContentTitle(participant);
							mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("New Message"));
							mBuilder.setContentText(participant + " sent you a message!");

						}else if(shp.getString("privacy_level_id", "").equalsIgnoreCase("3")){
							mBuilder.setContentTitle("New Message");
							mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("New Message"));
						}

						mBuilder.setContentIntent(contentIntent);
						mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
						Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
						// Vibrate for 500 milliseconds
						v.vibrate(500);

						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						MediaPlayer player = MediaPlayer.create(getApplicationContext(), notification);
						play(player);

						// An open chat keeps its conversation; the notification's intent carries this one.
						if(!ChatFragment.isActive){
							ChatFragment.participant = participant;
							// Marks the pending conversation as SMS, unlike the chat branch above.
							ChatFragment.isSms = true;
							ChatFragment.newMessage = true;
						}

						try {
							new InboxFragment.GetInboxMessages().executeOnExecutor(executor);
						} catch (Exception e) {}
					}
				}
			}
		}else if(gcmResponse.equals("groupmessagereceived")){
			// Group events have no receiver check. The open chat is reloaded only when its group
			// id equals the payload's groupId.
			if(ChatFragment.isActive && ChatFragment.groupChatId ==  Long.parseLong(bundle.getString("groupId"))){
				// group chat is open, reload its messages
				try {
					// messageId is parsed only to check it is numeric; if either parse fails,
					// groupId becomes -1.
					groupId = Long.parseLong(bundle.getString("groupId"));
					Long.parseLong(bundle.getString("messageId"));
				} catch (Exception e) {
					groupId = -1;
				}
				ChatFragment.groupChatId = groupId;
				ChatFragment.newMessage = true;

				ChatFragment.getGroupMessages getMsg = new ChatFragment.getGroupMessages();
				try {
					getMsg.executeOnExecutor(executor);
				} catch (Exception e) {}

			}else{
				try {
					groupId = Long.parseLong(bundle.getString("groupId"));
					Long.parseLong(bundle.getString("messageId"));
				} catch (Exception e) {
					groupId = -1;
				}
				encryptedContent = bundle.getString("content");
				chatId = groupId;
				// Group content is decrypted with the group chat type, using the group id as the
				// chat id.
				content = SecurityHelper.decryptMessageWithChatId(SecurityHelper.CHAT_TYPE_GROUP, chatId, encryptedContent);
				participant = bundle.getString("senderUserName");

				// The user's own group messages, matched to the stored username ignoring case,
				// produce no notification.
				if(!participant.equalsIgnoreCase(shp.getString("username", ""))){
					notificationIntent = new Intent(getApplicationContext(), ChatActivity.class);
					notificationIntent.putExtra("newMessage", true);
					// Group notifications carry groupChatId instead of a participant, so the chat
					// screen opens the group.
					notificationIntent.putExtra("groupChatId", groupId);
					contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

					shp = getSharedPreferences(LogedUserInfo, MODE_PRIVATE);

					mBuilder = new NotificationCompat.Builder(this).setAutoCancel(true)
							.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
							.setSmallIcon(R.drawable.logo)
							.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

					if(shp.getString("privacy_level_id", "").equalsIgnoreCase("1")){
						mBuilder.setContentTitle(participant);
						mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(participant));
						mBuilder.setContentText(content);

					}else if(shp.getString("privacy_level_id", "").equalsIgnoreCase("2")){
						mBuilder.setContentTitle(participant);
						mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("New Message"));
						mBuilder.setContentText(participant + " sent you a message!");

					}else if(shp.getString("privacy_level_id", "").equalsIgnoreCase("3")){
						mBuilder.setContentTitle("New Message");
						mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("New Message"));
					}

					mBuilder.setContentIntent(contentIntent);
					mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
					Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
					// Vibrate for 500 milliseconds
					v.vibrate(500);

					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					MediaPlayer player = MediaPlayer.create(getApplicationContext(), notification);
					play(player);

					// An open chat keeps its conversation; the notification's intent carries this one.
					if(!ChatFragment.isActive) ChatFragment.groupChatId = groupId;

					InboxFragment.GetInboxMessages getInbox = new InboxFragment.GetInboxMessages();
					getInbox.executeOnExecutor(executor);
				}
			}
		}else if(gcmResponse.equals("clearmessagedeleted") || gcmResponse.equals("groupmessagedeleted") || gcmResponse.equals("clearconversationdeleted")){
			// For deletions, a groupChatId of -1 means the open chat is one-to-one, so the direct
			// messages are reloaded. Any other value reloads the group; with no chat open, only
			// the inbox is refreshed.
			try {
				if(ChatFragment.isActive && ChatFragment.groupChatId ==  -1){
					new ChatFragment.getMessages().executeOnExecutor(executor);
				}else if(ChatFragment.isActive && ChatFragment.groupChatId !=  -1){
					new ChatFragment.getGroupMessages().executeOnExecutor(executor);
				}else{
					new InboxFragment.GetInboxMessages().executeOnExecutor(executor);
				}
			} catch (Exception e) {
			}

		}else if(gcmResponse.equals("profilepicturechanged")){
			String username = bundle.getString("userName");
			try {
				// Fetches the changed picture for the named user, then refreshes the inbox.
				new uAsyncTasks.GetProfilePicture().executeOnExecutor(executor, username);
				new InboxFragment.GetInboxMessages().executeOnExecutor(executor);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The pool is created on the first push, because a process started by a push may have no
		// screen that made it.
		if(executor == null){
			executor = uUtilities.getPoolExecutor();
		}
		// A process started for this push has no screen that set it; key syncs need it.
		SecurityHelper.context = getApplicationContext();
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		// Intents without a "clearEventType" extra are ignored, but still reach the wakeful-intent
		// completion below.
		if (!extras.isEmpty() && extras.containsKey("clearEventType")) {
			if(extras.getString("clearEventType").equalsIgnoreCase("synckeys")){
				Log.d(TAG, "SyncKeys message");
				Intent sk_intent = new Intent(getApplicationContext(), SyncKeysService.class);
				startService(sk_intent);
			}else{
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					sendNotification("GCM error Message", extras);

				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
					sendNotification("GCM error Mesasage", extras);

				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					// Both branches post the same notification; the foreground check only changes
					// the log line.
					if (isForeground("com.pririZa.clear.activities")) {
						sendNotification("Clear", extras);
						Log.e("activity shown", "activity shown");
					} else {
						Log.e("activity not shown", "activity not shown");
						sendNotification("Clear", extras);
						// not in application's scope
					}
					Log.d(TAG, "Received: " + extras.getString("clearEventType"));
				}
			}
		}

		// Runs on every path so the wake lock held for this intent is released even when nothing
		// was handled.
		MyGCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	public boolean isForeground(String myPackage) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Looks only at the top activity of the top task and compares its package name with the
		// given string. With no task of this app (none is open) the list is empty.
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
		// Compares the top activity's package name with the string it is given; with no running
		// task it returns false.
		return !tasks.isEmpty() && tasks.get(0).topActivity.getPackageName().equals(myPackage);
	}

}
