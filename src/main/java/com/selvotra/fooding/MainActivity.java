package com.selvotra.fooding;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The game's activity: makes the managers and forwards its lifecycle to them. Unity's scripts reach
 * each manager through these fields.
 */
public class MainActivity extends UnityPlayerActivity {

	public ApptimizeManager mApptimizeManager;
	public FacebookInterface mFacebookInterface;
	public TapjoyManager mTapjoyManager;
	// Made by startBilling, once Unity hands over the SKU list and the billing key.
	public BillingManager mBillingManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApptimizeManager = new ApptimizeManager(this);
		mFacebookInterface = new FacebookInterface(this, savedInstanceState);
		mTapjoyManager = new TapjoyManager(this);
	}

	/**
	 * Called by Unity's scripts, which hold the SKU list and the billing key.
	 */
	public void startBilling(String[] skus, String xorKey) {
		mBillingManager = new BillingManager(this, new ArrayList<String>(Arrays.asList(skus)), xorKey);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mFacebookInterface.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApptimizeManager.onResume();
	}

	@Override
	protected void onPause() {
		mApptimizeManager.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mFacebookInterface.onStop();
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mFacebookInterface.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mBillingManager == null || !mBillingManager.purchaseResult(requestCode, resultCode, data)) {
			mFacebookInterface.onActivityResult(requestCode, resultCode, data);
		}
	}
}
