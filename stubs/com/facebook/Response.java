// Stand-in for the Facebook SDK 3 (sign-in service, not rebuilt): a Graph answer, handed to callbacks.
package com.facebook;

public class Response {
}
