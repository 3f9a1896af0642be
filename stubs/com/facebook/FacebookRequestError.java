// Stand-in for the Facebook SDK 3.x (a sign-in service; not rebuilt here): why a Graph request failed.
package com.facebook;

public class FacebookRequestError {

	private final String mErrorMessage;

	FacebookRequestError(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	@Override
	public String toString() {
		return mErrorMessage;
	}
}
