package com.zenrarex.directreader;

import java.util.Arrays;
import java.util.List;

public class Constants {
    /** What the app asks of a Facebook sign-in: the user's email, to sign in or sign up with. */
    public static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("email");
}
