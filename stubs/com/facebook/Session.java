// Stand-in for the Facebook SDK 3 (sign-in service, not rebuilt). openForRead signs in as the
// identity that the system property facebook.id names, or fails when none is set; its token is
// that identity's. Status callbacks run on the main looper, as the SDK's do.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback mCallback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    private static Session sActiveSession;

    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState = SessionState.CREATED;
    private AccessToken mToken;

    public Session(Context context) {
    }

    public static synchronized Session getActiveSession() {
        return sActiveSession;
    }

    public static synchronized void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken,
            StatusCallback callback) {
        Session session = new Session(context);
        setActiveSession(session);
        session.addCallback(callback);
        session.mToken = accessToken;
        session.setState(SessionState.OPENED, null);
        return session;
    }

    public void openForRead(OpenRequest openRequest) {
        addCallback(openRequest.mCallback);
        String id = System.getProperty("facebook.id");
        if (id == null) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Facebook sign-in failed"));
        } else {
            mToken = new AccessToken(Request.tokenOf(id));
            setState(SessionState.OPENED, null);
        }
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public String getAccessToken() {
        return mToken == null ? null : mToken.getToken();
    }

    public void closeAndClearTokenInformation() {
        mToken = null;
        setState(SessionState.CLOSED, null);
    }

    public synchronized void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public synchronized void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    private synchronized void setState(final SessionState state, final Exception exception) {
        mState = state;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.call(Session.this, state, exception);
                }
            });
        }
    }
}
