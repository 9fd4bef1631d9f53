// Stand-in for the Facebook SDK 3 (sign-in service, not rebuilt): one Facebook user's fields.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {
    private final Map<String, Object> mFields = new HashMap<String, Object>();

    public GraphUser(String id, String name, String email) {
        mFields.put("id", id);
        mFields.put("name", name);
        mFields.put("email", email);
    }

    public String getId() {
        return (String) mFields.get("id");
    }

    public String getName() {
        return (String) mFields.get("name");
    }

    public Map<String, Object> asMap() {
        return mFields;
    }
}
