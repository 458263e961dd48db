package com.fenvevel;

import android.content.Context;
import android.content.Intent;

import com.fenvevel.net.DataFetcher;

import java.io.IOException;

/**
 * One network operation, run by {@link NetworkService}: {@link #getResultWrapper()} makes its
 * result holder, {@link #onExecute} fills it off the main thread (an exception it throws is kept
 * in the holder), then {@link #run} hands the holder to the session on the main thread.
 */
abstract class NetworkExecutable<W extends ResultWrapper> {

    protected abstract W getResultWrapper();

    protected abstract void onExecute(Context context, Intent intent, W resultWrapper)
            throws DataFetcher.KESNetworkException, IOException, InterruptedException;

    protected abstract void run(Context context, KES session, W resultWrapper);
}
