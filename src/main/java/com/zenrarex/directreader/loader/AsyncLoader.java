package com.zenrarex.directreader.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import roboguice.RoboGuice;

/**
 * AsyncTaskLoader whose subclasses get their @Inject fields from RoboGuice. It loads when started
 * and keeps its result, which it hands again on the next start.
 */
public abstract class AsyncLoader<D> extends AsyncTaskLoader<D> {
    private D mData;

    public AsyncLoader(Context context) {
        super(context);
        RoboGuice.getInjector(context).injectMembers(this);
    }

    @Override
    public void deliverResult(D data) {
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
    }
}
