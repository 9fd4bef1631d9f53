// Stand-in for the Facebook SDK 3 (sign-in service, not rebuilt): where a token came from.
package com.facebook;

public enum AccessTokenSource {
    NONE, WEB_VIEW
}
