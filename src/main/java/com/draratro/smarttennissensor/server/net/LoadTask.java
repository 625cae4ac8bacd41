/*
 * Base for background server loads built on AsyncTask. doInBackground gets the shared
 * ServerAccessManager, runs the subclass's loadInBackground with the first parameter, and records
 * any ServerAccessException instead of throwing it. onPostExecute then calls onLoadSucceeded or
 * onLoadFailed, followed by onLoadComplete in a finally block. onPreLoad and onLoadCancelled wrap
 * the AsyncTask pre-execute and cancel callbacks. Subclasses must implement loadInBackground and
 * onLoadFailed.
 */
package com.draratro.smarttennissensor.server.net;

import android.content.Context;
import android.os.AsyncTask;

import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.util.AppLogger;

public abstract class LoadTask<DataParam, Result> extends AsyncTask<DataParam, Void, Result> {

    private Context context;
    private ServerAccessException error = null;

    public LoadTask(Context context) {
        this.context = context;
    }

    protected void onPreLoad() {
    }

    /**
     * Runs on the background thread right after a failure, whereas onLoadFailed runs later from
     * onPostExecute on the UI thread.
     */
    protected void onFailure(ServerAccessManager manager) {
    }

    protected abstract void onLoadFailed(ServerAccessException error);

    protected void onLoadSucceeded(Result result) {
    }

    protected void onLoadCancelled() {
    }

    protected void onLoadComplete() {
    }

    @Override
    protected Result doInBackground(DataParam... params) {
        ServerAccessManager manager = ServerAccessManager.getInstance(this.context);
        Result result = null;
        // Only the first parameter is used; if none is given, loadInBackground receives null.
        DataParam param = null;
        if (params != null && 0 < params.length) {
            param = params[0];
        }
        try {
            result = this.loadInBackground(manager, param);
        } catch (ServerAccessException e) {
            AppLogger.logError("DistributionLoadTask", e.getMessage());
            this.error = e;
            this.onFailure(manager);
        }
        return result;
    }

    protected abstract Result loadInBackground(ServerAccessManager manager, DataParam param)
            throws ServerAccessException;

    @Override
    protected void onCancelled() {
        this.onLoadCancelled();
    }

    @Override
    protected void onPostExecute(Result result) {
        try {
            if (this.error == null) {
                this.onLoadSucceeded(result);
            } else {
                this.onLoadFailed(this.error);
            }
        } finally {
            this.onLoadComplete();
        }
    }

    @Override
    protected void onPreExecute() {
        this.onPreLoad();
    }
}
