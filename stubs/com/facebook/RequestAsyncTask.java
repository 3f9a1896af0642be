// Stand-in for the Facebook SDK 3.x (a sign-in service; not rebuilt here): runs requests on a
// thread of its own and each callback on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {

	private final Request[] mRequests;

	public RequestAsyncTask(Request... requests) {
		mRequests = requests;
	}

	public RequestAsyncTask execute(Void... params) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (final Request request : mRequests) {
					final Response response = request.executeAndWait();
					if (request.mCallback != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								request.mCallback.onCompleted(response);
							}
						});
					}
				}
			}
		}).start();
		return this;
	}
}
