// Stand-in for the Facebook SDK 3.x's Session (a sign-in service; not rebuilt here). There is no
// login screen: opening signs in at once with a generated token, which is saved in the app's
// SharedPreferences so that a later Session finds it (CREATED_TOKEN_LOADED).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {

		private StatusCallback mCallback;
		private List<String> mPermissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {

		private final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mPermissions = permissions;
		}
	}

	private static final String PREFERENCES = "com.facebook.SessionStandIn";
	private static final String KEY_STATE = "com.facebook.Session.state";
	private static final String KEY_TOKEN = "com.facebook.Session.token";
	private static final String KEY_PERMISSIONS = "com.facebook.Session.permissions";

	private static Session sActiveSession;

	private final SharedPreferences mPreferences;
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;
	private ArrayList<String> mPermissions = new ArrayList<String>();

	public Session(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		mAccessToken = mPreferences.getString(KEY_TOKEN, null);
		if (mAccessToken != null) {
			mPermissions.addAll(mPreferences.getStringSet(KEY_PERMISSIONS, new HashSet<String>()));
			mState = SessionState.CREATED_TOKEN_LOADED;
		}
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/**
	 * There is no login UI here, so allowLoginUI changes nothing: the new session signs in at once.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putString(KEY_STATE, session.mState.name());
		bundle.putString(KEY_TOKEN, session.mAccessToken);
		bundle.putStringArrayList(KEY_PERMISSIONS, session.mPermissions);
	}

	/**
	 * Returns null when the bundle holds no saved session.
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		if (!bundle.containsKey(KEY_STATE)) {
			return null;
		}
		Session session = new Session(context);
		session.mState = SessionState.valueOf(bundle.getString(KEY_STATE));
		session.mAccessToken = bundle.getString(KEY_TOKEN);
		session.mPermissions = bundle.getStringArrayList(KEY_PERMISSIONS);
		session.addCallback(callback);
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		open(openRequest);
	}

	public void openForPublish(OpenRequest openRequest) {
		open(openRequest);
	}

	/**
	 * Unlike the SDK, which throws when a session that is already open is opened again, this stub
	 * adds the request's callback and permissions again, signs in with the same token and reports
	 * OPENED once more.
	 */
	private void open(OpenRequest openRequest) {
		addCallback(openRequest.mCallback);
		if (mAccessToken == null) {
			mAccessToken = UUID.randomUUID().toString();
		}
		addPermissions(openRequest.mPermissions);
		Graph.signIn(mAccessToken);
		setState(SessionState.OPENED);
	}

	/**
	 * Unlike the SDK, which throws when new permissions are asked of a session that is not open,
	 * this stub checks nothing and grants every listed permission at once, with no dialog.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		addPermissions(newPermissionsRequest.mPermissions);
		setState(SessionState.OPENED_TOKEN_UPDATED);
	}

	private void addPermissions(List<String> permissions) {
		for (String permission : permissions) {
			if (!mPermissions.contains(permission)) {
				mPermissions.add(permission);
			}
		}
		mPreferences.edit().putString(KEY_TOKEN, mAccessToken)
				.putStringSet(KEY_PERMISSIONS, new HashSet<String>(mPermissions)).commit();
	}

	public void closeAndClearTokenInformation() {
		Graph.signOut(mAccessToken);
		mPreferences.edit().clear().commit();
		mAccessToken = null;
		mPermissions.clear();
		setState(SessionState.CLOSED);
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	/**
	 * No login or permission dialog runs here, so there is never a result to finish.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * The callbacks run right here on the calling thread, so opening returns only after they have
	 * run, whereas the SDK posts state changes to a handler instead.
	 */
	private void setState(SessionState state) {
		mState = state;
		for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
			callback.call(this, state, null);
		}
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return mState == SessionState.CLOSED;
	}

	public SessionState getState() {
		return mState;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public List<String> getPermissions() {
		return mPermissions;
	}
}
