package com.accenture.vrmobile.util;

import android.os.AsyncTask;

/**
 * Base of the application's background work: doInBackground runs on a worker thread and
 * onPostExecute on the main thread. The two executors callers use, THREAD_POOL_EXECUTOR (the
 * general pool) and SERIAL_EXECUTOR (one task at a time), come with AsyncTask.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
