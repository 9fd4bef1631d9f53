/*
 * Gson target for the sign-in JSON reply, with field names matching its keys. parseLoginResult
 * reads errors, auth_token, user id and email, facebook.access_token, and the command and clouds
 * paths; it does not read the other fields.
 */
package com.zenrarex.directreader.accounts;

public class LoginResponse {
    public String loginpage;
    public String loginurl;
    public RequestUrl requesturl;
    public String loginserver;
    public String auth_token;
    public User user;
    public Facebook facebook;
    public String[] errors;

    public static class RequestUrl {
        public String command;
        public String download;
        public String host;
        public String mac;
        public String polling;
        public String upload;
        public String clouds;
    }

    public static class User {
        public String id;
        public String email;
        public boolean fb_connected;
        public String country;
    }

    public static class Facebook {
        public String access_token;
    }
}
