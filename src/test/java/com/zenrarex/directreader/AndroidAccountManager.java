/*
 * addAccount only posts the work to the main looper and returns a Result at once, so the caller
 * then blocks on getResult until the latch drops. That latch drops once, either on an onResult
 * without an intent or on onError. A result that carries an intent starts that activity instead
 * and leaves the latch to the activity's own answer, sent back through the same response. The
 * binding, the permission grant and the authenticator call all happen in bindAndAdd on the main
 * looper.
 */
package com.zenrarex.directreader;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part of AccountManager.addAccount, which Robolectric leaves out: it finds the
 * authenticator that the manifest registers, asks it to add an account, starts the intent it
 * answers with, and returns once that activity sends its result to the authenticator response.
 */
@Implements(AccountManager.class)
public class AndroidAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options, final Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        final Result result = new Result();
        // Posting instead of calling directly lets addAccount hand back its future before the
        // service exists, the same order the platform's manager follows.
        new Handler(Looper.getMainLooper()).post(() -> bindAndAdd(result, accountType, authTokenType,
                requiredFeatures, options, activity));
        return result;
    }

    private void bindAndAdd(final Result result, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options, final Activity activity) {
        try {
            // Limiting the intent to the app's own package means only its manifest's authenticator
            // service is found; get(0) takes the first one found.
            Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentServices(bind, 0);
            // Robolectric builds and creates the service, then onBind gives the authenticator's
            // binder, which asInterface turns back into IAccountAuthenticator.
            Service service = Robolectric.buildService(
                    Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class), bind).create().get();
            // The authenticator's binder checks this permission before it runs addAccount, so it
            // is granted first.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
            IAccountAuthenticator.Stub.asInterface(service.onBind(bind)).addAccount(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle bundle) {
                    final Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                    // An intent means the add goes on in an activity: it is started from the
                    // caller's activity, and that activity later answers on this same response
                    // object, so onResult runs again.
                    if (intent != null) {
                        activity.startActivity(intent);
                    } else {
                        // The bundle is set before countDown, so getResult, once the latch
                        // releases it, sees the bundle; the field is also volatile.
                        result.bundle = bundle;
                        result.done.countDown();
                    }
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int code, String message) {
                    // An error leaves bundle null, so getResult throws OperationCanceledException.
                    result.done.countDown();
                }
            }, accountType, authTokenType, requiredFeatures, options);
        } catch (Exception e) {
            // Any failure here, such as no service being declared, becomes unchecked; it is thrown
            // on the main looper, not to addAccount's caller.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A minimal future over one latch of count 1: cancelling is refused, and both getResult forms
     * wait with no time limit.
     */
    static class Result implements AccountManagerFuture<Bundle> {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Bundle bundle;

        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isDone() {
            return done.getCount() == 0;
        }

        public Bundle getResult() throws OperationCanceledException {
            try {
                done.await();
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            // A null bundle means the latch dropped through onError, so the add is reported as
            // cancelled.
            if (bundle == null) {
                throw new OperationCanceledException();
            }
            return bundle;
        }

        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException {
            return getResult();
        }
    }
}
