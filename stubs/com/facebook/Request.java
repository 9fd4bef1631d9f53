// Stand-in for the Facebook SDK 3 (sign-in service, not rebuilt). The Graph answers come from the
// identity that the system properties facebook.id, facebook.name, facebook.email and
// facebook.friends ("id:name,id:name") name; a session whose token is not that identity's gets none.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Runnable mCall;

    private Request(Runnable call) {
        mCall = call;
    }

    static String tokenOf(String id) {
        return "fb-token-" + id;
    }

    private static boolean isIdentity(Session session) {
        String id = System.getProperty("facebook.id");
        return id != null && session.isOpened() && tokenOf(id).equals(session.getAccessToken());
    }

    public static Request newMeRequest(final Session session, final GraphUserCallback callback) {
        return new Request(new Runnable() {
            public void run() {
                GraphUser me = isIdentity(session) ? new GraphUser(System.getProperty("facebook.id"),
                        System.getProperty("facebook.name"), System.getProperty("facebook.email")) : null;
                callback.onCompleted(me, new Response());
            }
        });
    }

    public static Request newMyFriendsRequest(final Session session, final GraphUserListCallback callback) {
        return new Request(new Runnable() {
            public void run() {
                List<GraphUser> friends = null;
                if (isIdentity(session)) {
                    friends = new ArrayList<GraphUser>();
                    for (String friend : System.getProperty("facebook.friends", "").split(",")) {
                        String[] idAndName = friend.split(":", 2);
                        if (idAndName.length == 2) {
                            friends.add(new GraphUser(idAndName[0], idAndName[1], null));
                        }
                    }
                }
                callback.onCompleted(friends, new Response());
            }
        });
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(mCall);
    }
}
