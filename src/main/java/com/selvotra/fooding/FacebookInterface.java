/*
 * Bridges the Facebook SDK session and Unity: login, graph reads, friend invites and wall posts
 * start here in Java, and their results go to the Unity Network Monitor object as messages. The
 * shared active Session is restored or created in the constructor. The hosting activity must
 * forward onStart, onStop, onSaveInstanceState and onActivityResult, so the status callback stays
 * attached and login results reach the session. A wall post that lacks the publish permission or
 * an open session is kept in mPendingPostArguments. The status callback runs it once the session
 * opens or its token is updated.
 */
package com.selvotra.fooding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

//A class to handle the details of Facebook communication between Java and Unity.
public class FacebookInterface {
	
	//Object name in Unity which handles receiving and passing messages to the Facebook UI scene.
	static final String UNITY_OBJECT_NAME = "Network Monitor";
	
    /**
     * On an open session it either finishes a pending post after a token update, or reports the
     * access token to Unity and then runs any pending post.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	if (session.isOpened()) { //If we're logged in
        		// A token update on an open session, as after requestNewPublishPermissions, runs
        		// only the queued post and does not send the login message again.
        		if (mPendingPostArguments != null && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
        			runPostRequest(mPendingPostArguments);
        		}
        		else {
        			//Send the access token to Unity
        			UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "FacebookLoggedIn", session.getAccessToken());
        			
        			if (mPendingPostArguments != null) {
        				runPostRequest(mPendingPostArguments);
        			}
        		}
        	}
        	else if (exception != null) {
        		// Errors are reported only for sessions that are not open; a closed session
        		// without an exception sends nothing.
        		sendError(exception.toString());
        	}
        }
    }

    private Activity mContext;
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    /**
     * Post parameters waiting for login or permission, null when nothing is queued; each
     * postToWall call replaces it.
     */
    private Bundle mPendingPostArguments = null;

    public FacebookInterface(Activity context, Bundle savedInstanceState) {
    	mContext = context;
        Session session = Session.getActiveSession();
        // An already active session is reused as it is, so creating this object again does not
        // reset the login.
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(mContext, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(mContext);
            }
            Session.setActiveSession(session);
            // A session loaded with a cached token is opened for read right away, so a returning
            // user is logged in at start-up.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(mContext).setCallback(statusCallback));
            }
        }
    }
    
    public void login() {
        Session session = Session.getActiveSession();
        // A session that is neither opened nor closed is still new and can be opened in place. Any
        // other session goes through openActiveSession with the login UI allowed.
        if (!session.isOpened() && !session.isClosed()) { //If we haven't done the initial login yet
        	newSessionWithPermissions(null);
        }
        else { //If the session is already open or was closed
        	Session.openActiveSession(mContext, true, statusCallback);
        }
    }
    
	/**
	 * Opens for read when no permissions are given and for publish when they are; an already open
	 * session is left alone.
	 */
	private void newSessionWithPermissions(List<String> requestedPermissions) {
        Session session = Session.getActiveSession();
        if (!session.isOpened()) {
            if (requestedPermissions == null) {
                session.openForRead(new Session.OpenRequest(mContext).setCallback(statusCallback));
            } else {
                session.openForPublish(new Session.OpenRequest(mContext).setCallback(statusCallback).setPermissions(requestedPermissions));
            }
        }
    }
    
    /////////////////////////////////////////////////////////////////////////////////////
    //
    // Public methods begin here.
    //
    /////////////////////////////////////////////////////////////////////////////////////

    public void logout() {
    	// Unity is told first, even when the session was already closed.
    	UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "FacebookLoggedOut", "");
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            // A new session replaces the cleared one, so later getActiveSession calls still return
            // an object.
            Session.setActiveSession(new Session(mContext));
        }
    }

    public boolean isSessionValid() {
        return Session.getActiveSession().isOpened();
    }

    // Run a new request to retrieve info from the specified graph node
    private void runRequest(String nodePath) {
        Session session = Session.getActiveSession();
        // Only a response without an error reaches Unity; a failed read sends no message at all.
        Request req = new Request(session, nodePath, null, null, new Request.Callback() {
        	@Override
        	public void onCompleted(Response response) {
        		GraphObject responseObject = response.getGraphObject();
        		FacebookRequestError error = response.getError();
        		if (error == null) {
        			//Pass response to Unity
        			String responseString = responseObject.getInnerJSONObject().toString();
        			sendResponseToUnity(responseString);
        		}
        	}
        });
        //Asynchronous request to handle the load
        Request.executeBatchAsync(req);
    }

    public void requestUserData() {
    	runRequest("me");
    }
    
    public void requestUserFriends() {
    	runRequest("me/friends");
    }

    public void onStart () {
        // Pairs with onStop, so the callback gets session changes only between the activity's
        // start and stop.
        Session.getActiveSession().addCallback(statusCallback);
    }

    public void onStop () {
        Session.getActiveSession().removeCallback(statusCallback);
    }

    // For login
    protected void onSaveInstanceState(Bundle outState) {
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }

    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        Session.getActiveSession().onActivityResult(mContext, requestCode, resultCode, data);
    }
    
	protected void sendResponseToUnity(String response) {
		// A 2500-character response goes out as chunks of 1023, 1023 and 454, then the completion
		// message; an empty response sends only the completion message.
		int maxStringSize = 1023;
		//send string in chunks of maxStringSize
		for (int i = 0; i < response.length(); i += maxStringSize) {
			UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "FacebookPartialResponse", response.substring(i, Math.min(response.length(), i + maxStringSize)));
		}
		UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "FacebookResponseComplete", "");
	}

	protected void sendError(String error)
	{
		UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "FacebookResponseError", error);
	}
	
	public void inviteFriend(String to, String title, String message) {
		//Show a request dialog inviting the given user.
		Bundle params = new Bundle();
		params.putString("to", to);
		params.putString("title", title);
		params.putString("message", message);
		WebDialog requestsDialog = (
		    new WebDialog.RequestsDialogBuilder(mContext,
		        Session.getActiveSession(),
		        params))
		        .build();
		// The dialog's outcome is not reported back to Unity.
		requestsDialog.show();
	}
	
	public void postToWall(String postName, String postDesc, String postLink, String postImageURL, String postCaption) {
		Session session = Session.getActiveSession();
		// Clearing first drops any earlier post that was still waiting.
		mPendingPostArguments = null;
        // With no active session nothing is posted and Unity gets no message.
        if (session != null) {
            // Post a status.
            Bundle postParams = new Bundle();
            postParams.putString("name", postName);
            postParams.putString("description", postDesc);
            postParams.putString("link", postLink);
            postParams.putString("picture", postImageURL);
            postParams.putString("caption", postCaption);

            List<String> requiredPermissions = Arrays.asList("publish_actions");
            List<String> permissions = session.getPermissions();
            // True only when publish_actions is among the session's granted permissions.
            if (!isSubsetOf(requiredPermissions, permissions)) {
            	//Remember the post so it runs once the permission is granted or the login completes.
                mPendingPostArguments = postParams;
                // An open session only lacks the permission, so it is asked for; the status
                // callback then posts on the token update.
                if (session.isOpened()) {
                    // if the session is already open,
                    // try to request the missing permissions
                    Session.NewPermissionsRequest newPermissionsRequest = new Session
                            .NewPermissionsRequest(mContext, requiredPermissions);
                    session.requestNewPublishPermissions(newPermissionsRequest);
                } else {
                    // otherwise go the long path: open a new session with the missing permissions
                    newSessionWithPermissions(requiredPermissions);
                }
            }
            else {
                if (session.isOpened()) {
	                // if the session is open and permission has been granted, go the normal path
                	runPostRequest(postParams);
                } else {
                	//If the session isn't open, queue up the request then open the session.
                	mPendingPostArguments = postParams;
                	// The session here is not open, so this opens it for publish, and the status
                	// callback posts once it opens.
                	newSessionWithPermissions(requiredPermissions);
                }
            }
        }
	}
	
	private void runPostRequest(Bundle postParams) {
		Session session = Session.getActiveSession();
		Request.Callback callback= new Request.Callback() {
		    public void onCompleted(Response response) {
	            // A null response sends nothing to Unity.
	            if (response != null) {
	            	FacebookRequestError error = response.getError();
	            	if (error == null) {
		            	UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "FacebookPostComplete", "");
	            	}
	            	else {
						UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "FacebookResponseError", error.getErrorMessage());
	            	}
	            }
		    }
		};
    	// Posts the bundle's fields to the user's feed as a POST request.
    	Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
    	RequestAsyncTask task = new RequestAsyncTask(request);
    	task.execute();
	}

    /**
     * An empty subset gives true, and duplicates in either collection do not change the result.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

}
