package app.feeditem.helper;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks, feed and forum alike.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
