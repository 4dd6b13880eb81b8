package com.pririZa.clear;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pririZa.clear.HelperClasses.SecurityHelper;
import com.pririZa.clear.Fragments.InboxFragment;
import com.pririZa.clear.activities.HomeActivity;
import com.pririZa.clear.database.entity.SecurityKey;
import com.pririZa.clear.encryption.RsaUtils;
import com.pririZa.clear.service.SyncKeysService;
import com.pririZa.clear.uUtilities.uUtilities;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.AddUserResponse;
import net.galvilin.clear.AndroidRestClient.Models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/** Starts the replacement backend for each test and points the app's HTTP requests at it (the JVM proxy). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        SecurityHelper.context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Registers a user on the backend through the app's REST client, as HomeActivity's register dialog does. */
    protected void register(String userName, String password, String phone) {
        User user = new User();
        user.setUserName(userName);
        user.setPassword(SecurityHelper.hash(password));
        user.setFirstName(userName);
        user.setLastName("Tester");
        user.setEmail(userName + "@mail.example");
        user.setPhone(phone);
        user.setDeviceOs("android");
        user.setDeviceId("device-" + userName);
        user.setSecretQuestionId(1);
        user.setSecretQuestionText("blue");
        ClearHttpResponse response = new ClearRestAPI().post("/users", user, null, AddUserResponse.class);
        assertTrue(response.getResponseCode() == 200 && response.getErrorCode() == 0
                && ((AddUserResponse) response.getContent()).getErrorCode() == 0);
    }

    /** Logs in on HomeActivity's screen, as a user does, and returns the screen the login opened. */
    public static Activity logIn(String userName, String password) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((EditText) home.findViewById(R.id.usernameET)).setText(userName);
        ((EditText) home.findViewById(R.id.passwordET)).setText(password);
        home.findViewById(R.id.loginBtn).performClick();
        idleUntil("login", home::isFinishing);
        return next(home);
    }

    /** Logs the user in on a phone of its own (no session, keys or chat keys of the user before); returns the inbox. */
    protected Activity onOwnPhone(String user, String password) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("USER_DATA", 0).edit().clear().commit();
        app.getSharedPreferences("SP_RSA_Keypair", 0).edit().clear().commit();
        SecurityKey.deleteAll(SecurityKey.class);
        Activity inbox = logIn(user, password);
        idleUntil("keys exchanged", () -> server.store.byUserName(user).publicKey != null
                && new RsaUtils(app).getServerPublicKey() != null);
        idleUntil("inbox loaded", () -> InboxFragment.allInboxItems != null);
        return inbox;
    }

    /** Waits until the app's background requests are done and their results shown (quiet twice, 50 ms apart). */
    protected static void settle() {
        ThreadPoolExecutor app = uUtilities.getPoolExecutor();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        BooleanSupplier quiet = () -> app.getActiveCount() == 0 && app.getQueue().isEmpty()
                && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle();
        idleUntil("background requests done", () -> {
            if (!quiet.getAsBoolean()) return false;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
            return quiet.getAsBoolean();
        });
    }

    /** Runs the key syncs the app asked for. */
    protected static void syncKeys() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SyncKeysService.class.getName())) {
                Robolectric.buildIntentService(SyncKeysService.class, intent).handleIntent();
            }
        }
    }

    /** Starts the activity that this intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity the given one started last, started in its turn. */
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from.getClass().getSimpleName(), intent != null);
        return start(intent);
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
