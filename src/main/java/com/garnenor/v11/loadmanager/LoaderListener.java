package com.garnenor.v11.loadmanager;

import android.content.Context;

/**
 * This acts as a link between the loader which provides the base functionality
 * to store/ load signature details and the entity which calls the specific
 * loader. The functionality is provided as a Callback.
 */
public interface LoaderListener {

    /**
     * Executes on loading complete. Invoked by SignatureLoader on finishing the
     * load process.
     *
     * @param isSuccess Status if the loading was a success or failure.
     * @param loadType  Type of the load which is getting completed.
     */
    void onLoadComplete(boolean isSuccess, int loadType);

    /**
     * Initiates the background loading based on the loading choice it gets as
     * the argument.
     *
     * @param loadChoice Choice of load operation. 1. Save on Back operation 2.
     *                   Save on MoveToNext operation 3. Load for the current page 4.
     *                   Save on Submit operation 5. Save on Timeout.
     */
    void notifyToLoad(int loadChoice);

    /**
     * SignatureLoader reads this once in its constructor and uses it for loading and for logging.
     */
    Context getContext();

}
