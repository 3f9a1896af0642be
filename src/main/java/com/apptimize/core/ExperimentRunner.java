package com.apptimize.core;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the selected variations for an experiment.
 */
final class ExperimentRunner {

	public ExperimentRunner(
			ActivityTracker activityTracker,
			LogPoster resultStore,
			MetaDataCache metaDataCache,
			MetaDataChecker metaDataChecker) {
		this.activityTracker = activityTracker;
		this.resultStore = resultStore;
		this.metaDataCache = metaDataCache;
		this.metaDataChecker = metaDataChecker;

		// The tracker is given a listener built around this runner during construction.
		activityTracker.setListener(new ActivityTracker.ActivityListener(this));
	}
	
	/**
	 * Passes an onResume event to the activity manager.
	 */
	public final void onActivityResumed(Activity activity) {
		this.activityTracker.onActivityResumed(activity);
	}
	
	/**
	 * Passes an onPause event to the activity manager.
	 */
	public final void onActivityPaused(Activity activity) {
		this.activityTracker.onActivityPaused(activity);
	}
	
	/**
	 * Runs an experiment
	 */
	public final RuntimeException runExperiment(long experimentId, ApptimizeExperiment exp) {
		// See which method number we should be running.
		int methodNumber;
		// Exceptions from experiment code are returned, not thrown; null means the chosen method
		// completed normally.
		try {
			ApptimizeDatabase.SelectedVariation selection = metaDataCache.waitForSelectedVariation();
			if(selection == null) {
				methodNumber = 0; // there is no selected variation
			} else if(selection.experimentId == experimentId) {
				methodNumber = selection.methodNumber;
				resultStore.recordVariation(selection);
			} else {
				methodNumber = 0;
				resultStore.recordExperiment(experimentId);
			}
			Log.i("ApptimizeMain", "Experiment " + experimentId + " is running method number " + methodNumber);
		} catch(Exception ex) {
			// This should never happen, but we're covering our bases just in case.
			Log.w("ApptimizeMain", "Apptimize threw an exception which wasn't caught; this should not have happened; running the baseline to be safe.", ex);
			// Fallback when reading the selection fails; an exception from the baseline is
			// returned, as on the normal path.
			try {
				exp.baseline();
			} catch(RuntimeException r) {
				return r;
			}
			return null;
		}

		try {
			// Numbers outside 0 to 9 match no case, so nothing runs and null is returned.
			switch(methodNumber) {
			case 0: exp.baseline();    break;
			case 1: exp.variation1();  break;
			case 2: exp.variation2();  break;
			case 3: exp.variation3();  break;
			case 4: exp.variation4();  break;
			case 5: exp.variation5();  break;
			case 6: exp.variation6();  break;
			case 7: exp.variation7();  break;
			case 8: exp.variation8();  break;
			case 9: exp.variation9();  break;
			}
		} catch(ApptimizeExperiment.VariationStub ex) {
			Log.e("ApptimizeMain", "Method " + methodNumber + " of experiment " + experimentId + " is not implemented as expected; running the baseline.");

			JSONObject e = new JSONObject();
			try {
				e.put("experimentId", experimentId);
				e.put("methodNumber", methodNumber);
			} catch(JSONException j) {
				Log.e("ApptimizeMain", "Error while encoding details for variation not implemented error.");
			}

			// Error code 12 carries the experiment and method number. If encoding fails partway, e
			// may hold only some of the fields.
			resultStore.recordError(12, e.toString());

			// An exception from the baseline is returned, as on the normal path.
			try {
				exp.baseline();
			} catch(RuntimeException r) {
				return r;
			}
		} catch(RuntimeException exceptionFromTestCode) {
			return exceptionFromTestCode;
		}

		return null;
	}

	/**
	 * Records a goal being reached
	 */
	public final void onGoalReached(long goalId) {
		Log.i("ApptimizeMain", "Goal reached: " + goalId);
		resultStore.recordGoalReached(goalId);
	}
	
	private MetaDataCache metaDataCache;
	LogPoster resultStore;
	private ActivityTracker activityTracker;
	MetaDataChecker metaDataChecker;
}
