/*
 * Drives the game's FacebookInterface through the SDK's static active Session and checks the Unity
 * messages it sends and the Graph state it leaves. setUp clears the session, so every test starts
 * logged out. graph reads a Graph path asynchronously and waits for the answer on the looper. The
 * tests cover login and its restore on the next start, logout, user and friends data split into
 * pieces, posting with publish permission, a restored session whose token was revoked, and the
 * invite dialog.
 */
package com.selvotra.fooding;

import static com.selvotra.fooding.TestSupport.unityMessages;
import static com.selvotra.fooding.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/**
	 * Every message checked here goes to this Unity object.
	 */
	private static final String UNITY = FacebookInterface.UNITY_OBJECT_NAME;

	private ActivityController<MainActivity> mController;
	private FacebookInterface mFacebook;

	@Before
	public void setUp() {
		// A new process starts without an active session.
		Session.setActiveSession(null);
		mController = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		mFacebook = mController.get().mFacebookInterface;
	}

	private static List<String> loggedIn() {
		return unityMessages(UNITY, "FacebookLoggedIn");
	}

	private static JSONObject graph(String path) throws Exception {
		// A one-element array lets the callback hand the response out; waitFor runs the looper
		// until it arrives.
		final Object[] answer = new Object[1];
		Request.executeBatchAsync(new Request(Session.getActiveSession(), path, null, HttpMethod.GET, response -> answer[0] = response));
		waitFor("the Graph", () -> answer[0] != null);
		return ((com.facebook.Response) answer[0]).getGraphObject().getInnerJSONObject();
	}

	private void post(String title) {
		// Only the title changes between posts; it becomes the feed entry's name that the post
		// test checks.
		mFacebook.postToWall(title, "Freeze drops", "https://game.example", "https://game.example/p.png", "caption");
	}

	@Test
	public void loginSendsTheTokenAndIsSavedForTheNextStart() {
		mFacebook.login();
		String token = Session.getActiveSession().getAccessToken();
		assertEquals(Arrays.asList(token), loggedIn());

		// Clearing the session and creating a new activity acts as the next start; the saved token
		// is sent again, so the same token appears twice.
		Session.setActiveSession(null);
		Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(Arrays.asList(token, token), loggedIn());
	}

	@Test
	public void logoutEndsTheSessionAndAFreshOneCanLogIn() {
		mFacebook.login();
		// Logout sends one FacebookLoggedOut and invalidates the session; a second login brings
		// the logged-in count to two.
		mFacebook.logout();
		assertEquals(1, unityMessages(UNITY, "FacebookLoggedOut").size());
		assertFalse(mFacebook.isSessionValid());

		mFacebook.login();
		assertTrue(mFacebook.isSessionValid());
		assertEquals(2, loggedIn().size());
	}

	@Test
	public void userDataAndFriendsComeInPiecesOfAtMost1023Characters() throws Exception {
		mFacebook.login();
		// Each friend's name is 700 characters, so two friends alone exceed 1023 and the friends
		// answer must split.
		char[] longName = new char[700];
		Arrays.fill(longName, 'x');
		Bundle friend = new Bundle();
		friend.putString("name", new String(longName));
		// Counts the answers of both POSTs, so the test can wait until two friends are stored.
		final int[] stored = new int[1];
		Request.Callback count = response -> stored[0]++;
		Request.executeBatchAsync(new Request(Session.getActiveSession(), "me/friends", friend, HttpMethod.POST, count),
				new Request(Session.getActiveSession(), "me/friends", friend, HttpMethod.POST, count));
		waitFor("two friends", () -> stored[0] == 2);

		mFacebook.requestUserData();
		waitFor("the user", () -> unityMessages(UNITY, "FacebookResponseComplete").size() == 1);
		// The user answer fits in one piece, which holds an id.
		assertTrue(new JSONObject(unityMessages(UNITY, "FacebookPartialResponse").get(0)).has("id"));

		mFacebook.requestUserFriends();
		waitFor("the friends", () -> unityMessages(UNITY, "FacebookResponseComplete").size() == 2);
		List<String> pieces = unityMessages(UNITY, "FacebookPartialResponse");
		// Piece 0 is the user; pieces 1 and 2 are the friends, the first full at 1023, and joined
		// they parse to JSON holding both friends.
		assertEquals(3, pieces.size());
		assertEquals(1023, pieces.get(1).length());
		assertTrue(pieces.get(2).length() <= 1023);
		assertEquals(2, new JSONObject(pieces.get(1) + pieces.get(2)).getJSONArray("data").length());
	}

	@Test
	public void postWaitsForPublishPermissionThenPostsAtOnceWithIt() throws Exception {
		mFacebook.login();
		post("first");
		waitFor("the first post", () -> unityMessages(UNITY, "FacebookPostComplete").size() == 1);
		// The first post must wait until publish_actions is granted and then post.
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));

		// With the permission already held, the second post goes out at once.
		post("second");
		waitFor("the second post", () -> unityMessages(UNITY, "FacebookPostComplete").size() == 2);
		JSONArray feed = graph("me/feed").getJSONArray("data");
		// The feed lists the posts in the order they were made.
		assertEquals("first", feed.getJSONObject(0).getString("name"));
		assertEquals("second", feed.getJSONObject(1).getString("name"));
		// Asking for publish permission must not send another logged-in message.
		assertEquals(1, loggedIn().size());
	}

	@Test
	public void savedSessionIsRestoredAndAPostWithARevokedTokenFails() throws Exception {
		mFacebook.login();
		Bundle saved = new Bundle();
		// The session is written into the saved bundle.
		mController.saveInstanceState(saved);

		Session.setActiveSession(null);
		// A FacebookInterface built from the saved bundle restores a valid session without sending
		// another logged-in message.
		mFacebook = new FacebookInterface(mController.get(), saved);
		assertTrue(mFacebook.isSessionValid());
		assertEquals(1, loggedIn().size());

		// The same saved state after a logout holds a token the Graph no longer accepts.
		mFacebook.logout();
		Session.setActiveSession(null);
		mFacebook = new FacebookInterface(mController.get(), saved);
		// The restored token was revoked by the logout, so the post must end in
		// FacebookResponseError and never complete.
		post("late");
		waitFor("the error", () -> unityMessages(UNITY, "FacebookResponseError").size() == 1);
		assertTrue(unityMessages(UNITY, "FacebookPostComplete").isEmpty());
	}

	@Test
	public void inviteShowsTheRequestsDialog() {
		mFacebook.login();
		mFacebook.inviteFriend("1001", "Join me", "Come and play");
		// The requests dialog carries the invite's title, and the message is the first child of
		// its content view.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Join me", shadowOf(dialog).getTitle());
		ViewGroup content = dialog.findViewById(android.R.id.content);
		assertEquals("Come and play", ((TextView) content.getChildAt(0)).getText().toString());
	}
}
