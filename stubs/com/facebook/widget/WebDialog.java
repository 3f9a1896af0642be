// Stand-in for the Facebook SDK 3.x's WebDialog (a sign-in service; not rebuilt here): a plain
// dialog showing the request's title and message; nothing is sent.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.Session;

public class WebDialog extends Dialog {

	WebDialog(Context context, String title, String message) {
		super(context);
		setTitle(title);
		TextView messageView = new TextView(context);
		messageView.setText(message);
		setContentView(messageView);
	}

	public static class RequestsDialogBuilder {

		private final Context mContext;
		private final Bundle mParameters;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			mContext = context;
			mParameters = parameters;
		}

		public WebDialog build() {
			return new WebDialog(mContext, mParameters.getString("title"), mParameters.getString("message"));
		}
	}
}
