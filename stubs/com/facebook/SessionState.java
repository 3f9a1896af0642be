// Stand-in for the Facebook SDK 3.x (a sign-in service; not rebuilt here): the session states.
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED
}
