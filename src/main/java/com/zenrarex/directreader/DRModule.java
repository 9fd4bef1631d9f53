package com.zenrarex.directreader;

import android.accounts.Account;

import com.google.gson.Gson;
import com.google.inject.AbstractModule;
import com.zenrarex.directreader.provider.AccountProvider;
import com.zenrarex.directreader.provider.GsonProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * RoboGuice bindings of the app, listed in the string-array roboguice_modules.
 */
public class DRModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(Gson.class).toProvider(GsonProvider.class);
        bind(Account.class).toProvider(AccountProvider.class);
        // The server's dates, as GsonProvider leaves them once it strips the T and the Z
        DateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        serverDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        bind(DateFormat.class).toInstance(serverDateFormat);
    }
}
