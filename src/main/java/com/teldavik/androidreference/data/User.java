package com.teldavik.androidreference.data;

/**
 * A user of the calling server: the user name, the phone number (10 digits, without the country
 * code) and the SIP endpoint with its credentials. Read from and saved as JSON with these names.
 */
public class User {
    private String userName;
    private String phoneNumber;
    private Endpoint endpoint;

    public String getUserName() {
        return userName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    /**
     * The user's SIP endpoint on the calling server.
     */
    public static class Endpoint {
        private Credentials credentials;

        public Credentials getCredentials() {
            return credentials;
        }
    }

    /**
     * The SIP credentials of an endpoint; the realm is also the registrar domain.
     */
    public static class Credentials {
        private String userName;
        private String password;
        private String realm;

        public String getUserName() {
            return userName;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getRealm() {
            return realm;
        }
    }
}
