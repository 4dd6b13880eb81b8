package com.pririZa.clear.uUtilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pririZa.clear.Constants;
import com.pririZa.clear.HelperClasses.SecurityHelper;
import com.pririZa.clear.activities.PlansActivity;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.Contact;
import net.galvilin.clear.AndroidRestClient.Models.ContactThumbnail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Session values and caches shared by every screen, plus small bitmap and text helpers. The session
 * (user id, username, SIP password) is set at login and by InboxActivity; in a process started by a
 * notification it is read back from the "USER_DATA" preferences that HomeActivity writes.
 */
public class uUtilities {
    private static String TAG = "uUtilities";

    private static int userId;
    private static String username;
    private static String sipPassword;

    private static List<Contact> contactList;
    private static HashMap<Long, ContactThumbnail> contactThumbnails = new HashMap<>();
    private static HashMap<String, ContactThumbnail> inboxThumbnails = new HashMap<>();
    private static Bitmap myProfilePicture;

    // Set every 5 s by InternetStatusService; assumed up until its first check.
    private static volatile boolean internetAvailable = true;

    private static ThreadPoolExecutor poolExecutor;

    public static void setUserId(int id) { userId = id; }

    public static void setUsername(String name) { username = name; }

    public static void setSipPassword(String password) { sipPassword = password; }

    static int getUserId() {
        if (userId == 0 && SecurityHelper.context != null) {
            userId = session().getInt("user_id", 0);
        }
        return userId;
    }

    public static String getUsername() {
        if ((username == null || username.isEmpty()) && SecurityHelper.context != null) {
            username = session().getString("username", "");
        }
        return username;
    }

    static String getSipPassword() {
        if (sipPassword == null && SecurityHelper.context != null) {
            sipPassword = session().getString("sipPassword", "");
        }
        return sipPassword;
    }

    private static android.content.SharedPreferences session() {
        return SecurityHelper.context.getSharedPreferences(Constants.General.USER_DATA, Context.MODE_PRIVATE);
    }

    public static List<Contact> getContactList() { return contactList; }

    public static void setContactList(List<Contact> contacts) { contactList = contacts; }

    /** Keyed by contact id. An entry with a null bitmap means the contact has no picture. */
    public static HashMap<Long, ContactThumbnail> getContactThumbnails() { return contactThumbnails; }

    public static void addContactThumbnail(long contactId, ContactThumbnail thumbnail) {
        contactThumbnails.put(contactId, thumbnail);
    }

    /** Keyed by the inbox item's user name. */
    public static HashMap<String, ContactThumbnail> getInboxThumbnails() { return inboxThumbnails; }

    public static void addInboxThumbnail(String userName, ContactThumbnail thumbnail) {
        inboxThumbnails.put(userName, thumbnail);
    }

    public static Bitmap getMyProfilePicture() { return myProfilePicture; }

    public static void setMyProfilePicture(Bitmap picture) { myProfilePicture = picture; }

    public static boolean isInternetAvailable() { return internetAvailable; }

    public static void setIsInternetAvailable(boolean available) { internetAvailable = available; }

    /** One pool for all the app's AsyncTasks. */
    public static synchronized ThreadPoolExecutor getPoolExecutor() {
        if (poolExecutor == null) {
            poolExecutor = new ThreadPoolExecutor(10, 10, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            poolExecutor.allowCoreThreadTimeOut(true);
        }
        return poolExecutor;
    }

    /**
     * Opens cls with each map entry as a String extra. Started from the activity when there is one,
     * otherwise from context as a new task.
     */
    public static void sendToActivity(HashMap<String, String> extras, Context context, Activity activity, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Tells the user the current plan does not allow this, and offers the plans screen. */
    public static void showPlanAlertDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Upgrade your plan")
                .setMessage("Your current plan does not include this. Please upgrade your plan.")
                .setPositiveButton("Plans", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.startActivity(new Intent(activity, PlansActivity.class));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /** The bitmap scaled to size x size and cut to a circle; null stays null. */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int size) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, size, size), paint);
        return output;
    }

    /** Scaled to newWidth, keeping the aspect ratio. */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        float aspectRatio = (float) bm.getWidth() / (float) bm.getHeight();
        int newHeight = (int) ((float) newWidth / aspectRatio);
        return ThumbnailUtils.extractThumbnail(bm, newWidth, newHeight);
    }

    public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Shows a strongly blurred copy of bitmap as the view's picture (ImageView) or background. The
     * blur shrinks the picture 16 times and stretches it back with filtering, which needs no
     * RenderScript.
     */
    public static void setBlurredBackground(Context context, Bitmap bitmap, View view) {
        if (bitmap == null) {
            return;
        }
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 16), Math.max(1, bitmap.getHeight() / 16), true);
        Bitmap blurred = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(blurred);
        } else {
            view.setBackground(new BitmapDrawable(context.getResources(), blurred));
        }
    }

    /**
     * When a message was sent, from the seconds passed since: the time for today's messages, the
     * date (month/day/year, as elsewhere in the app) for older ones.
     */
    public static String formatDate(long secondsPassed) {
        Date sent = new Date(System.currentTimeMillis() - secondsPassed * 1000);
        Calendar then = Calendar.getInstance();
        then.setTime(sent);
        Calendar now = Calendar.getInstance();
        boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "HH:mm" : "MM/dd/yyyy").format(sent);
    }

    /** The first maxLength characters, with "..." when cut and ellipsis is set. */
    public static String truncateString(String text, int maxLength, boolean ellipsis) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength) + (ellipsis ? "..." : "");
    }

    /**
     * A 10-digit number (optionally with a leading 1 or +1) as "(123) 456-7890", the form that
     * ChatFragment and ProfileActivity strip again. Anything else, such as a user name, is returned
     * unchanged.
     */
    public static String parsePhoneNumber(String number) {
        if (number == null) {
            return "";
        }
        String digits = number.startsWith("+") ? number.substring(1) : number;
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        if (digits.length() != 10 || !digits.matches("\\d+")) {
            return number;
        }
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    /** Blocking GET of an absolute URL; returns the body as text, or null on failure. */
    public static String rawGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            return response.toString();
        } catch (Exception e) {
            Log.e(TAG, "GET " + url + " failed", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * POSTs params[1] to the path params[0] and parses the answer as the class params[2]. Callers
     * override onPostExecute to read the result.
     */
    public static class GenericPost extends AsyncTask<Object, Void, ClearHttpResponse> {
        @Override
        protected ClearHttpResponse doInBackground(Object... params) {
            return new ClearRestAPI().post((String) params[0], params[1], null, (Class<?>) params[2]);
        }
    }
}
