/*
 * Serialises database work onto one background thread: post enqueues a DbTask on a WaitingQueue,
 * and the worker started by the constructor takes tasks in order and runs each against a single
 * ApptimizeDatabase. Tasks never run concurrently, and each sees the effects of those posted
 * before it.
 */
package com.apptimize.core;

import android.content.Context;
import android.util.Log;

public final class DbManager {

    private final Context                         context;
    private final ApptimizeDatabase.StorageMode   mode;
    private final DbWorker                        worker;
    private       WaitingQueue<DbTask>            queue;
    private       ApptimizeDatabase               db;

    public DbManager(Context context, ApptimizeDatabase.StorageMode mode) {
        queue = new WaitingQueue<DbTask>();
        worker = new DbWorker();
        this.context = context;
        this.mode = mode;
        worker.start();
    }

    public final void post(DbTask task) {
        queue.put(task);
    }

    final class DbWorker extends Thread {

        @Override
        public final void run() {
            // The database is opened on the worker thread itself, so tasks posted before it exists
            // wait in the queue.
            db = new ApptimizeDatabase(context, mode);
            while (true) {
                try {
                    DbTask task = queue.take();
                    try {
                        task.execute(db);
                    } catch (RuntimeException exception) {
                        Log.e(
                            "ApptimizeDbManager",
                            "Caught unexpected runtime exception",
                            exception);
                    }
                } catch (InterruptedException exception) {
                    interrupt();
                }
            }
        }

    }

    public static interface DbTask {

        public void execute(ApptimizeDatabase db);

    }

}
