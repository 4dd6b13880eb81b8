/*
 * Exercises ClearRestAPI's user endpoints against BackendServer, a local HTTP server started
 * before each test and stopped after. The http.proxyHost and http.proxyPort properties route the
 * client's plain-http requests to it and are cleared afterwards. Helpers register and log in a
 * user, sending a SHA-1 hex hash as the password. The tests cover duplicate names, name lookup,
 * login, password reset by secret answer, and the error code when nothing is listening.
 */
package net.galvilin.clear.AndroidRestClient;

import com.google.common.hash.Hashing;

import net.galvilin.clear.AndroidRestClient.Models.AddUserResponse;
import net.galvilin.clear.AndroidRestClient.Models.CheckUserResponse;
import net.galvilin.clear.AndroidRestClient.Models.ResetPasswordRequest;
import net.galvilin.clear.AndroidRestClient.Models.SecurityTokenResponse;
import net.galvilin.clear.AndroidRestClient.Models.User;
import net.galvilin.clear.AndroidRestClient.Models.UserClientData;
import net.galvilin.clear.AndroidRestClient.Models.UserLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** ClearRestAPI against the backend stand-in, reached through the JVM's HTTP proxy setting. */
public class ClearRestAPITest {
    private BackendServer server;
    private final ClearRestAPI api = new ClearRestAPI();

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port, and port() then gives the one in use.
        server = BackendServer.start(0);
        // The client keeps its own host. With these set, plain-http requests through the JDK's URL
        // handling go to the local server instead.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so later tests in the same JVM connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Lowercase hex SHA-1 of the UTF-8 bytes. Every test hashes passwords this way, so stored and
     * login values match.
     */
    private static String hash(String password) {
        return Hashing.sha1().hashString(password, StandardCharsets.UTF_8).toString();
    }

    private UserClientData register(String userName, String password) {
        User user = new User();
        user.setUserName(userName);
        user.setFirstName("Ann");
        user.setLastName("Lee");
        user.setPassword(hash(password));
        user.setEmail("ann@example.com");
        user.setSecretQuestionId(2);
        user.setSecretQuestionText("Paris");
        user.setDeviceOs("android");
        user.setDeviceId("device-1");
        // The class argument names the type the body is parsed into. getContent is then cast to
        // that type.
        ClearHttpResponse response = api.post("/users", user, null, AddUserResponse.class);
        // There are two levels of result: the transport outcome (error code 0, HTTP 200) and the
        // body's own errorCode.
        assertEquals(0, response.getErrorCode());
        assertEquals(200, response.getResponseCode());
        AddUserResponse added = (AddUserResponse) response.getContent();
        assertEquals(0, added.getErrorCode());
        return added.getUserData();
    }

    private UserClientData login(String userName, String password) {
        UserLogin login = new UserLogin();
        login.setDeviceOs("android");
        login.setDeviceId("device-1");
        login.setUserName(userName);
        login.setPassword(hash(password));
        ClearHttpResponse response = api.post("/users/login", login, null, UserClientData.class);
        assertEquals(200, response.getResponseCode());
        return (UserClientData) response.getContent();
    }

    @Test
    public void registerGivesAnIdAndRefusesTheSameNameTwice() {
        UserClientData ucd = register("annlee", "secret1");
        // A newly registered user gets a positive id.
        assertTrue(ucd.getId() > 0);
        assertEquals("annlee", ucd.getUserName());
        User again = new User();
        again.setUserName("annlee");
        again.setPassword(hash("other1"));
        again.setDeviceOs("android");
        again.setDeviceId("device-2");
        AddUserResponse second = (AddUserResponse) api.post("/users", again, null, AddUserResponse.class).getContent();
        // Reusing the name is refused inside the body with errorCode 9, not by an exception or a
        // missing body.
        assertEquals(9, second.getErrorCode());
    }

    @Test
    public void checkTellsWhetherTheNameIsTaken() {
        register("annlee", "secret1");
        // isExist is true only for the registered name.
        assertTrue(((CheckUserResponse) api.get("/users/check/annlee", null, CheckUserResponse.class).getContent()).isExist());
        assertFalse(((CheckUserResponse) api.get("/users/check/nobody", null, CheckUserResponse.class).getContent()).isExist());
    }

    @Test
    public void loginChecksThePassword() {
        long id = register("annlee", "secret1").getId();
        UserClientData ok = login("annlee", "secret1");
        assertEquals(id, ok.getId());
        assertEquals("Ann", ok.getFirstName());
        assertNotNull(ok.getJoinDate());
        // A wrong password comes back as a user with id -1, not as an HTTP error, because login
        // asserts status 200.
        assertEquals(-1, login("annlee", "wrong12").getId());
    }

    @Test
    public void resetWithTheTokenFromTheSecretAnswer() {
        long id = register("annlee", "secret1").getId();
        User answer = new User();
        answer.setUserName("annlee");
        answer.setSecretQuestionId(2);
        // The answer is lowercase "paris" although registration used "Paris", so the check is
        // expected to ignore case.
        answer.setSecretQuestionText("paris");
        answer.setDeviceOs("android");
        String token = ((SecurityTokenResponse) api.post("/users/annlee/verifySecret", answer, null,
                SecurityTokenResponse.class).getContent()).getSecurityToken();
        assertNotNull(token);

        ResetPasswordRequest reset = new ResetPasswordRequest();
        reset.setSecurityToken(token);
        reset.setNewPassword(hash("newpass1"));
        ClearHttpResponse response = api.post("/users/annlee/passwordReset", reset, null, ClearHttpResponse.class);
        assertEquals(0, response.getErrorCode());
        assertEquals(200, response.getResponseCode());
        // After the reset the new password logs in to the same id, and the old one gives -1.
        assertEquals(id, login("annlee", "newpass1").getId());
        assertEquals(-1, login("annlee", "secret1").getId());
        // the token is used up
        assertEquals(403, api.post("/users/annlee/passwordReset", reset, null, ClearHttpResponse.class).getResponseCode());
    }

    @Test
    public void nothingListeningIsNoConnectionNotATimeout() throws Exception {
        int closedPort;
        // The socket closes on leaving the try block, so the port was just free and now has no
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Pointing the proxy there makes the connection fail at once with a refusal.
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        ClearHttpResponse response = api.get("/users/check/annlee", null, CheckUserResponse.class);
        // A refused connection maps to errorCode -4 with responseCode 0, since no HTTP status was
        // ever read.
        assertEquals(-4, response.getErrorCode());
        assertEquals(0, response.getResponseCode());
    }
}
