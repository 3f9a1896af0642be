package com.apptimize.core;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.Random;

/**
 * Static entry point to the Apptimize service.
 *
 */
public class Apptimize {
    
    /**
     * Tag used for every log line written by this facade.
     */
    private static String logTag = "Apptimize";
    
    /**
     * Stays null until setup completes without an exception. Every other entry point checks it and
     * only logs a warning while it is null.
     */
    private static ExperimentRunner instance;

    /**
     * One MetaDataDownloader is built for each entry in this array. The system property
     * apptimize.metadataUrl points it elsewhere, such as at a service on this machine.
     */
    private static final String[] metadataUrls = {System.getProperty("apptimize.metadataUrl", "https://metadata.example/api/metadata/v1/")};

    /**
     * Sets up Apptimize; this must be called before any other Apptimize method.
     * 
     * @param activity your Application's Android {@link Activity}
     * @param appKey your Apptimize App Key
     */
    public static void setup(Activity activity, String appKey) {
        // An exception here, including a null activity, is logged and never reaches the host app.
        try {
            setup(activity.getApplication(), appKey);
        } catch (Exception exception) {
            Log.w(
                logTag,
                "Apptimize threw an exception which wasn't caught; this should not have happened.",
                exception);
        }
    }

    /**
     * Sets up Apptimize; this must be called before any other Apptimize method.
     * Later calls are ignored.
     *
     * @param application your Application's Android {@link Application}
     * @param appKey your Apptimize App Key
     */
    public static void setup(Application application, String appKey) {
        // Only the first successful call builds the services. If building throws, instance stays
        // null, so a later setup call tries again.
        if (instance == null) {
            try {
                // The tracker is given the proxy now. The log poster is attached to it only after
                // the rest of the graph is built.
                PosterProxy posterProxy = new PosterProxy();
                DbManager dbManager = new DbManager(application, ApptimizeDatabase.StorageMode.OnFlash);
                MetaDataCache metaDataCache = new MetaDataCache(new PosterConfig(), dbManager);

                ApiClient apiClient = new ApiClient(application, appKey, new JsonReader());

                ActivityTracker activityTracker = new ActivityTracker(posterProxy, new PosterConfig());

                LogPoster logPoster = new LogPoster(
                        dbManager,
                        apiClient,
                        new PosterConfig(),
                        new Random()
                );

                // All downloaders share the same DbManager, ApiClient and MetaDataProcessor.
                MetaDataDownloader[] metaDataDownloaders = new MetaDataDownloader[metadataUrls.length];

                MetaDataProcessor metaDataProcessor = new MetaDataProcessor(metaDataCache, new Random());
                for (int i = 0; i < metadataUrls.length; ++i) {
                    metaDataDownloaders[i] = new MetaDataDownloader(
                        dbManager,
                        apiClient,
                        metaDataProcessor,
                        metadataUrls[i]
                    );
                }
                MetaDataChecker metaDataChecker = new MetaDataChecker(
                        dbManager,
                        metaDataCache,
                        metaDataDownloaders,
                        new Random(),
                        metaDataProcessor,
                        new MetaDataResources(application)
                );

                posterProxy.attachPoster(logPoster);

                // Assigned last, so a failure anywhere above leaves the facade in its not-set-up
                // state rather than half built.
                instance = new ExperimentRunner(
                    activityTracker,
                    logPoster,
                    metaDataCache,
                    metaDataChecker
                );
            } catch (Exception exception) {
                Log.w(
                    logTag,
                    "Apptimize threw an exception which wasn't caught; this should not have happened.",
                    exception
                );
            }
        } else {
            Log.d(logTag, "Apptimize.setup already run; ignoring setup call.");
        }
    }

    /**
     * You should call this from the {@link Activity#onResume()} of each of
     * your Activities.
     * 
     * @param activity the one being resumed
     */
    public static void onResume(Activity activity) {
        // Before setup, the call is dropped with a warning instead of throwing into the Activity
        // lifecycle.
        if (instance == null) {
            Log.w(logTag, "You must call Apptimize.setup(context, appKey) before anything else.");
        } else {
            try {
                instance.onActivityResumed(activity);
            } catch (Exception exception) {
                Log.w(
                    logTag,
                    "Apptimize threw an exception which wasn't caught; this should not have happened.",
                    exception);
            }
        }
    }

    /**
     * You should call this from the {@link Activity#onPause()} method of each
     * of your Activities.
     * 
     * @param activity the one being paused
     */
    public static void onPause(Activity activity) {
        if (instance == null) {
            Log.w(logTag, "You must call Apptimize.setup(context, appKey) before anything else.");
        } else {
            try {
                instance.onActivityPaused(activity);
            } catch (Exception exception) {
                Log.w(
                    logTag,
                    "Apptimize threw an exception which wasn't caught; this should not have happened.",
                    exception);
            }
        }
    }

    /**
     * Run an experiment, and have an {@link ApptimizeExperiment}'s
     * <code>baseline()</code> or any <code>variation<em>n</em>()</code> methods
     * be invoked as appropriate.
     * 
     * @param experimentId the experiment's ID as a <code>long</code>
     * @param experiment the experiment to run
     */
    public static void experiment(long experimentId, ApptimizeExperiment experiment) {
        if (instance == null) {
            Log.w(logTag, "You must call Apptimize.setup(context, appKey) before anything else.");
        } else {
            final RuntimeException exception;
            // The rethrow sits outside this try so that the catch below cannot swallow it. Only
            // exceptions thrown by the runner itself are logged and dropped.
            try {
                // A null result means the experiment ran without a failure worth reporting.
                exception = instance.runExperiment(experimentId, experiment);
                if (exception == null) {
                    return;
                }
            } catch (Exception exception2) {
                Log.w(logTag,
                    "Apptimize threw an exception which wasn't caught; this should not have happened.", exception2);
                return;
            }
            // an exception reported by the experiment run is passed on to the caller
            throw exception;
        }
    }

    /**
     * Record that a goal was reached.
     *
     * @param goalId the ID of the goal
     */
    public static void goalReached(long goalId) {
        if (instance == null) {
            Log.w(logTag, "You must call Apptimize.setup(context, appKey) before anything else.");
        } else {

            try {
                // As in the other entry points, failures are logged and never thrown to the
                // caller.
                instance.onGoalReached(goalId);
            } catch (Exception exception2) {
                Log.w(logTag,
                    "Apptimize threw an exception which wasn't caught; this should not have happened.", exception2);
            }
        }
    }

}
