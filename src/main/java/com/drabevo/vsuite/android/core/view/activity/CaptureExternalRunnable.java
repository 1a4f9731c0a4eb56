package com.drabevo.vsuite.android.core.view.activity;

import com.drabevo.vsuite.android.core.util.AsyncRunner;

/**
 * The capture external runnable to launch on a separate thread
 * notifying the UI thread on status of processing.
 */
class CaptureExternalRunnable implements Runnable {

    /** a reference to the flow activity */
    private final FlowActivity activity;

    /**
     * Creates a new runnable with a reference to the flow activity.
     *
     * @param activity the flow activity
     */
    CaptureExternalRunnable(FlowActivity activity) {
        this.activity = activity;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        // The method returns null because only success matters. onResult calls the no-argument
        // onCaptureExternalComplete, so includeCapturePin keeps whatever value it already had.
        new AsyncRunner.AsyncBuilder()
                .method(() -> {

                    // capture external data
                    activity.getViewModel().captureExternal();
                    return null;
                })
                .onException(e -> {

                    // handle error
                    activity.handleException(e);
                })
                .onResult(result -> {

                    // complete the capture step
                    activity.onCaptureExternalComplete();
                })
                .run();

    }
}
