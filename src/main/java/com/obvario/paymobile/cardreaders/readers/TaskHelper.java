package com.obvario.paymobile.cardreaders.readers;

import android.os.AsyncTask;

/**
 * Starts the readers' background tasks.
 */
public class TaskHelper {

    /**
     * Only static use; no instance is made.
     */
    private TaskHelper() {
    }

    /**
     * Runs an {@link AsyncTask} with its params. The tasks go through AsyncTask's serial executor,
     * so a reader's open, power and transmit steps run one at a time, in the order asked.
     *
     * @param task   the task to run
     * @param params the params handed to its doInBackground
     * @param <P>    the task's params type
     */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        // An AsyncTask object runs once, and a second execute of the same task throws
        // IllegalStateException, so every step needs a new task.
        task.execute(params);
    }
}
