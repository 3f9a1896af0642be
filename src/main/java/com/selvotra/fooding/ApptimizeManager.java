package com.selvotra.fooding;

import android.app.Activity;

import com.apptimize.core.Apptimize;
import com.apptimize.core.ApptimizeExperiment;
import com.unity3d.player.UnityPlayer;

//Class to handle Apptimize.com's AB testing.

public class ApptimizeManager {

	//Name of the Unity object which handles various experiments
	private static final String UNITY_OBJECT_NAME = "ExperimentManager";
	
	//Experiment names sent to Unity when a variation starts
	private static final String EXPERIMENT_FREEZE_DROP_COUNT_6 = "FreezeDropCount6";
	private static final String EXPERIMENT_FREEZE_DROP_COUNT_18 = "FreezeDropCount18";
	private static final String EXPERIMENT_FREEZE_DROP_COUNT_24 = "FreezeDropCount24";
	private static final String EXPERIMENT_FREEZE_DROP_COUNT_50 = "FreezeDropCount50";

	//Name of the goal to report
	private static final String GOAL_PURCHASED_FREEZE_DROP = "PurchasedFreezeDrop";
	
    private Activity mContext;

	/**
	 * Apptimize is set up with the activity here, before any lifecycle or experiment call; the
	 * activity is kept for the pause and resume calls.
	 */
	public ApptimizeManager(Activity context) {
		Apptimize.setup(context,"YOUR_APPTIMIZE_APP_KEY");
		mContext = context;
	}

	/**
	 * Forwards the activity's onPause to Apptimize; call it from the activity's own onPause.
	 */
	public void onPause() {
		Apptimize.onPause(mContext);
	}

	public void onResume() {
		Apptimize.onResume(mContext);
	}
	
	/**
	 * Each variation tells Unity's ExperimentManager which freeze drop count to use. Baseline
	 * sends nothing, so Unity gets no StartExperiment message then.
	 */
	public void startExperiments() {
		//Setup Freeze Drop experiment
		Apptimize.experiment(106L, new ApptimizeExperiment() {
			// The Baseline is the original state of your app.
			@Override
			public void baseline() {}

			// Variations replace code in the original state of your app.
			@Override
			public void variation1() {
				UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "StartExperiment", EXPERIMENT_FREEZE_DROP_COUNT_6);
			}

			@Override
			public void variation2() {
				UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "StartExperiment", EXPERIMENT_FREEZE_DROP_COUNT_18);
			}

			@Override
			public void variation3() {
				UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "StartExperiment", EXPERIMENT_FREEZE_DROP_COUNT_24);
			}

			@Override
			public void variation4() {
				UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "StartExperiment", EXPERIMENT_FREEZE_DROP_COUNT_50);
			}
		} );
	}

	/**
	 * Only the PurchasedFreezeDrop goal is reported; any other name is ignored. goalName must not
	 * be null, since equals is called on it.
	 */
	public void reportGoal(String goalName) {
		if (goalName.equals(GOAL_PURCHASED_FREEZE_DROP))
		{
			Apptimize.goalReached( 83L );
		}
	}
}
