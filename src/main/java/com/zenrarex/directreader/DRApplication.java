/*
 * Holds app-wide state and sends form requests through the shared HTTPHelper instance. A POST
 * carries its parameters as a UTF-8 form body, while a DELETE has no body and carries them as a
 * query string. The selected users are plain shared state: one screen stores a collection and
 * another reads it back.
 */
package com.zenrarex.directreader;

import android.app.Application;

import com.facebook.model.GraphUser;
import com.zenrarex.directreader.net.HTTPHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HTTP;

public class DRApplication extends Application {
	/** The Facebook friends last picked in PickFacebookFriendsActivity. */
	private Collection<GraphUser> selectedUsers;

	public HttpResponse requestHttpPost(String url, List<NameValuePair> parameters) throws IOException {
		HttpPost request = new HttpPost(url);
		request.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		return HTTPHelper.getInstance().sendRequest(request);
	}

	/**
	 * The URL is expected to have no query of its own, since a "?" and the encoded parameters are
	 * always appended, e.g. a, b becomes url?a=1&b=2.
	 */
	public HttpResponse requestHttpDelete(String url, List<NameValuePair> parameters) throws IOException {
		return HTTPHelper.getInstance().sendRequest(
				new HttpDelete(url + "?" + URLEncodedUtils.format(parameters, HTTP.UTF_8)));
	}

	public Collection<GraphUser> getSelectedUsers() {
		return selectedUsers;
	}

	/**
	 * Keeps the caller's reference as given, so later changes to that collection show through
	 * getSelectedUsers.
	 */
	public void setSelectedUsers(Collection<GraphUser> users) {
		selectedUsers = users;
	}
}
