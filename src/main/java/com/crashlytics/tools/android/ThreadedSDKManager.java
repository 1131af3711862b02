/*
 * Runs every SDKManager call on one executor thread, so calls on the wrapped manager never overlap
 * and run in the order they were submitted. Each method except dispose submits a task and blocks
 * in get() until it finishes. An interrupt or an exception thrown by the task becomes a log entry
 * and a false or no-op result, and is not passed on to the caller. dispose queues the delegate's
 * dispose behind any pending work and then shuts the executor down, after which the executor
 * rejects new submissions.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.WebApi;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Threaded implementation of the {@link SDKManager} that executes all logic on a pool of one thread. Any
 * thread calling methods on this class, should do so with an understanding that parameter objects may
 * be used at any time in the future. Large parameters may have an impact on the performance or ability
 * to garbage collect as the parameters handle to the large reference is handed off from thread to thread.
 */
public class ThreadedSDKManager implements SDKManager {

    /**
     * One worker thread, so tasks run one at a time in submission order.
     */
    private final ScheduledExecutorService _sdkExecutor = Executors.newSingleThreadScheduledExecutor();
    private final SDKManager _manager;

    /**
     * @param manager {@link SDKManager} to use for delegation.
     */
    public ThreadedSDKManager(SDKManager manager) {
        _manager = manager;
    }

    /* (non-Javadoc)
     * @see com.crashlytics.tools.android.SDKManager#copyCachedSDK(java.lang.String, com.crashlytics.tools.android.PersistedSDK)
     */
    @Override
    public boolean copyCachedSDK(final String apiKey, final PersistedSDK currentSDK) throws IOException {
        try {
            // get() blocks the caller until the worker finishes. An IOException from the delegate
            // arrives wrapped in ExecutionException and is logged below instead of being rethrown.
            return _sdkExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return _manager.copyCachedSDK(apiKey, currentSDK);
                }
            }).get();
        } catch (InterruptedException e) {
            DeveloperTools.logD("Crashlytics was interrupted during its update of the SDK for api key " + apiKey);
        } catch (ExecutionException e) {
            DeveloperTools.logE("Crashlytics execution failed during its update of the SDK for api key " + apiKey, e);
        }
        // Reached only on interrupt or failure, so a false result can mean either that nothing was
        // replaced or that an error occurred.
        return false;
    }


    /* (non-Javadoc)
     * @see com.crashlytics.tools.android.SDKManager#updateCachedSDK(com.crashlytics.api.WebApi, java.lang.String)
     */
    @Override
    public boolean updateCachedSDK(final WebApi api, final String apiKey) throws IOException {
        try {
            // The download runs on the worker thread, but the caller still waits for it to
            // complete.
            return _sdkExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return _manager.updateCachedSDK(api, apiKey);
                }
            }).get();
        } catch (InterruptedException e) {
            DeveloperTools.logE("Crashlytics was interrupted during its update of the SDK for api key " + apiKey, e);
        } catch (ExecutionException e) {
            DeveloperTools.logE("Crashlytics execution failed during its update of the SDK for api key " + apiKey, e);
        }
        // Same as copyCachedSDK: a false result covers an up-to-date SDK, a failed download, an
        // interrupt and an exception.
        return false;
    }


    /* (non-Javadoc)
     * @see com.crashlytics.tools.android.SDKManager#dispose()
     */
    @Override
    public void dispose() {
        DeveloperTools.logD("Crashlytics is shutting down the SDK...");
        // Queued rather than run directly, so the delegate is disposed only after the tasks
        // already submitted.
        _sdkExecutor.submit(new Runnable() {
            @Override
            public void run() {
                _manager.dispose();
            }
        });
        // shutdown still runs the queued dispose task and earlier tasks but accepts no new ones.
        _sdkExecutor.shutdown();
    }


    @Override
    public void addSDKManagerListener(final SDKManagerListener listener) {
        try {
            // Registration is ordered with pending update calls. With DefaultSDKManager as the
            // delegate, onNewReleaseNotesAvailable is called on this worker thread.
            _sdkExecutor.submit(new Callable<Void>() {
                public Void call() throws Exception {
                    _manager.addSDKManagerListener(listener);
                    return null;
                }
            }).get();
        } catch (InterruptedException e) {
            DeveloperTools.logE("Crashlytics was interrupted during adding a listener to the SDK manager", e);
        } catch (ExecutionException e) {
            DeveloperTools.logE("Crashlytics execution failed during adding a listener to the SDK manager", e);
        }
    }

    @Override
    public void removeSDKManagerListener(final SDKManagerListener listener) {
        try {
            _sdkExecutor.submit(new Callable<Void>() {
                public Void call() throws Exception {
                    _manager.removeSDKManagerListener(listener);
                    return null;
                }
            }).get();
        } catch (InterruptedException e) {
            DeveloperTools.logE("Crashlytics was interrupted during removal a listener to of the SDK manager", e);
        } catch (ExecutionException e) {
            DeveloperTools.logE("Crashlytics execution failed during removal a listener to of the SDK manager", e);
        }
    }


    @Override
    public boolean isSdkAvailable(final String apiKey) {

        try {
            // Even this file-existence check waits behind any running update, so it can block for
            // as long as a download takes.
            return _sdkExecutor.submit(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return _manager.isSdkAvailable(apiKey);
                }
            }).get();
        } catch (InterruptedException e) {
            DeveloperTools.logE("Crashlytics was interrupted during adding a listener to the SDK manager", e);
        } catch (ExecutionException e) {
            DeveloperTools.logE("Crashlytics execution failed during adding a listener to the SDK manager", e);
        }

        // An interrupt or failure gives false, the same answer as when no SDK is cached.
        return false;
    }

}
