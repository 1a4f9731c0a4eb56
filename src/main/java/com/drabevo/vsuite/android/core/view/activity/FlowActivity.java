package com.drabevo.vsuite.android.core.view.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.drabevo.vsuite.android.core.R;
import com.drabevo.vsuite.android.core.service.DocumentUploadService;
import com.drabevo.vsuite.android.core.util.AsyncRunner;
import com.drabevo.vsuite.android.core.util.JsonUtil;
import com.drabevo.vsuite.android.core.util.ResourceUtil;
import com.drabevo.vsuite.android.core.util.Util;
import com.drabevo.vsuite.android.core.view.fragment.CoreFragment;
import com.drabevo.vsuite.android.core.view.fragment.FormFragment;
import com.drabevo.vsuite.android.core.viewmodel.flow.FlowViewModel;
import com.drabevo.vsuite.android.mpos.utils.TRACE;
import com.drabevo.vsuite.flow.model.flow.Flow;
import com.drabevo.vsuite.flow.model.flow.SendRequest;
import com.drabevo.vsuite.flow.model.flow.Step;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Base class for activities considered flow steps, the flow definition are specified JSON serialized format
 * passed as parameters to the activity and are described in the {@link Flow} model.
 *
 * At this level only a minimal specification is implemented as the bare necessities of having any activity
 * to process data, be able to steer to the next activity hence establishing a navigation flow.
 *
 * Extending applications can customize the flow by overriding {@link #onEndFlow(Flow)},
 * {@link #printReceiptAsync()} and {@link #printReceipt()}.
 */
public class FlowActivity extends CoreActivity {

    /** a unique request for capturing permissions */
    private final static int PERMISSIONS_REQUEST = 0x86;

    /** a reference to the currently visible fragment */
    private CoreFragment currentFragment;

    /**
     * Applies the currently provided flow to the view model.
     *
     * @param viewModel the view model
     * @param flow the flow
     */
    private void applyFlowToViewModel(FlowViewModel viewModel, Flow flow) {
        // apply basic flow configuration
        viewModel.setFlow(flow);

        // apply on step changed handler
        viewModel.setOnStepChangedHandler(new Runnable() {

            @Override
            public void run() {
                // Runs on every step change, so a step that calls goToNextStep chains straight
                // into the next step's action.
                onStepChanged();
            }
        });

        // apply on end flow handler
        viewModel.setOnEndFlowHandler(new Runnable() {

            @Override
            public void run() {
                // Reads the flow back from the view model rather than using the flow parameter, so
                // the handler gets whatever flow the view model holds when the flow ends.
                FlowActivity.this.onEndFlow(FlowActivity.this.getViewModel().getFlow());
            }
        });
    }

    /**
     * Performs capture of external data such as reading a card; skips to the next step when the flow
     * is not a card payment.
     */
    private void captureExternalAsync() {
        // skip capture if not a card payment, otherwise capture on a worker thread
        if (!getViewModel().isCardPayment()) {
            // A non-card payment advances at once, and the next step's action is started through
            // the step changed handler.
            getViewModel().goToNextStep();
        } else {
            // This branch does not advance the step itself; the flow moves on once
            // onCaptureExternalComplete calls goToNextStep.
            runOnWorkerThread(new CaptureExternalRunnable(this));
        }
    }

    /*
     * (non-Javadoc)
     * @see com.drabevo.vsuite.android.core.view.activity.CoreActivity#getViewModel()
     */
    @Override
    public FlowViewModel getViewModel() {
        return getViewModel(FlowViewModel.class);
    }

    /**
     * Uses the <code>back-button</code> press event handling if this is implemented in the view model layer
     * returning <code>true</code> to indicate handling the event, otherwise we use the activity default behavior.
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        boolean handled = getViewModel().goToPreviousStep();

        // unless the event is handled we use the default behavior
        if (!handled) {
            // Reached only when the view model reports the press as unhandled; the default
            // behavior normally finishes the activity and leaves the flow.
            super.onBackPressed();
        }
    }

    /**
     * Handles completion of external data capture implemented in a default manner.
     */
    public void onCaptureExternalComplete() {
        // default handling will always go to next step
        hideWaitDialog();
        // The dialog is hidden before advancing because the next step may show its own wait
        // dialog, as SEND_REQUEST and PRINT_RECEIPT do; hiding it afterwards would close that new
        // dialog.
        getViewModel().goToNextStep();
    }

    /**
     * Handles completion of external data capture with an additional <code>captureStatus</code>;
     * the capture PIN is included when the status is empty.
     *
     * @param captureStatus the status of the capture
     */
    public void onCaptureExternalComplete(String captureStatus) {
        // default handling will always go to next step
        getViewModel().includeCapturePin = TextUtils.isEmpty(captureStatus);
        // The flag is set before advancing so that the following steps see the value for this
        // capture; null and "" both count as empty and include the PIN.
        onCaptureExternalComplete();
    }

    /*
     * (non-Javadoc)
     * @see com.drabevo.vsuite.android.core.view.activity.CoreActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before the findViewById calls below, which return null until a layout is set.
        super.onCreate(savedInstanceState);

        // get view model
        FlowViewModel viewModel = getViewModel();

        // get parameters
        String jsonParams = getIntent().getExtras().getString(HomeActivity.MENU_PARAM);

        // convert to flow object
        Flow flow = JsonUtil.fromJson(jsonParams, Flow.class);

        // apply flow
        applyFlowToViewModel(viewModel, flow);

        // apply title to default title view if exists and title is available
        TextView viewTitle = findViewById(R.id.textview_flow_title);

        // The title view and the title are both optional; when either is missing, the layout's own
        // text stays.
        if (viewTitle != null && !TextUtils.isEmpty(flow.getTitle())) {
            viewTitle.setText(flow.getTitle());
        }

        // set image (optional)
        setFlowIcon(flow);

        // make sure the flow is initialized to its start-off state
        viewModel.startFlow();
    }

    /**
     * Callback on completion of flow processing.
     *
     * @param flow the flow being processed
     */
    protected void onEndFlow(Flow flow) {
        // standard implementation will always start data upload service
        onStartDocumentUploadService();
        showMainMenu();
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback#
     * onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Called first so that the base class still receives every result, including those for
        // other request codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results for this activity's own request code are handled; other codes are ignored
        // here.
        if (requestCode == PERMISSIONS_REQUEST) {
            // Android may deliver empty result arrays when the permission request is interrupted,
            // so an empty array is treated like a denial.
            if (grantResults.length > 0) {
                // check for the results for all permissions
                // if any denied intercept execution
                for (int result : grantResults) {
                    // One denied permission stops the step; capture starts only when every
                    // permission was granted.
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        showWarnDialog("Bluetooth permissions denied, unable to continue!");
                        return;
                    }
                }

                // do the real job
                captureExternalAsync();
            } else {
                showWarnDialog("Bluetooth permissions denied, unable to continue!");
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        // always call super class implementation
        super.onStart();

        // request initial step processing to execute any
        // initial step on activity start
        onStepChanged();
    }

    /**
     * Processes the current flow step: shows a form for the <code>FORM</code> step and executes
     * <code>SEND_REQUEST</code>, <code>CAPTURE_EXTERNAL</code> and <code>PRINT_RECEIPT</code> steps.
     */
    private void onStepChanged() {
        // get the current step
        Step currentStep = getViewModel().getCurrentStep();

        // if form step
        if (currentStep.is("FORM")) {
            // create/re-create form fragment
            FormFragment fragmentForm = new FormFragment();

            // pass on any parameters
            fragmentForm.setArguments(getIntent().getExtras());

            // replace existing fragment
            if (currentFragment == null) {
                // add is used for the first fragment because there is nothing to replace yet. A
                // new FormFragment with the intent extras is built on every call, so re-entering a
                // FORM step from onStart rebuilds the form.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragmentForm).commit();
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragmentForm).commit();
            }

            // overwrite current fragment reference
            currentFragment = fragmentForm;
        } else if (currentStep.is("SEND_REQUEST")) {
            // The step's action runs each time onStepChanged is called, including from onStart, so
            // restarting the activity while this step is current sends the request again.
            sendRequestAsync();
        } else if (currentStep.is("CAPTURE_EXTERNAL")) {
            captureExternalAsync();
        } else if (currentStep.is("PRINT_RECEIPT")) {
            // Subclasses customize this step by overriding printReceiptAsync or printReceipt.
            printReceiptAsync();
        }
    }

    /**
     * Prints the receipt using the {@link #printReceipt()} method on a worker thread. Exceptions thrown
     * while printing are passed on to the exception handler.
     */
    protected void printReceiptAsync() {
        // show wait dialog
        showWaitDialog();

        // run print logic on a worker thread
        runOnWorkerThread(new Runnable() {

            @Override
            public void run() {
                new AsyncRunner.AsyncBuilder()
                        .method(new AsyncRunner.RunHandler() {

                            // The default printReceipt returns null, which still counts as a
                            // result and advances the flow.
                            @Override
                            public Object run() {
                                // as this may fail throwing exceptions
                                return printReceipt();
                            }
                        })
                        .onException(new AsyncRunner.ExceptionHandler() {

                            @Override
                            public void handle(Exception e) {
                                // handle error
                                handleException(e);
                            }
                        })
                        .onResult(new AsyncRunner.ResultHandler() {

                            // Any result, including null, completes the step;
                            // onPrintReceiptComplete does not inspect the value.
                            @Override
                            public void handle(Object result) {
                                // complete the print step
                                onPrintReceiptComplete(result);
                            }
                        }).run();
            }
        });
    }

    /**
     * Processes any completed print task, hides the wait dialog and moves to the next step.
     *
     * @param printResult the print result
     */
    private void onPrintReceiptComplete(Object printResult) {
        // hide waiting dialog
        hideWaitDialog();

        // move to next step after print completed
        getViewModel().goToNextStep();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // delegates event to current fragment
        if (this.currentFragment != null) {
            // The fragment sees every touch before normal dispatch. Its return value is not used,
            // so it cannot consume the event.
            this.currentFragment.onDispatchTouchEvent(ev);
        }

        // base event handling
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Requests permissions using the system built-in Android API framework.
     *
     * @param requestablePermissions the permissions
     */
    private void requestAllPermissions(List<String> requestablePermissions) {
        ActivityCompat.requestPermissions(this, requestablePermissions
                .toArray(new String[requestablePermissions.size()]), PERMISSIONS_REQUEST);
    }

    /**
     * Reads the Android manifest from an application and retrieves the permissions necessary for the application using.
     *
     * @return the list of requestable permissions
     */
    private List<String> retrieveDangerousPermissions() {
        // prepare list of requestable dangerous permissions
        List<String> requestablePermissions = new ArrayList<String>();

        try {
            // get the information as when using Android package manager from system services
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PERMISSIONS);

            // from the package information extract the permissions
            String[] requestedPermissions = packageInfo.requestedPermissions;

            // for each of the permissions, add them to the ones that are requestable if the protection level
            // is one of the dangerous ones
            for (String permission : requestedPermissions) {
                PermissionInfo permissionInfo = getPackageManager().getPermissionInfo(permission, 0);
                if (permissionInfo.protectionLevel == PermissionInfo.PROTECTION_DANGEROUS) {
                    requestablePermissions.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            TRACE.e(e);
        }

        return requestablePermissions;
    }

    /**
     * Sends the request configured for the current step asynchronously, showing a wait dialog while
     * the request is processed.
     */
    private void sendRequestAsync() {
        Step currentStep = getViewModel().getCurrentStep();

        // Fails fast with a RuntimeException unless the current step is SEND_REQUEST and carries a
        // SendRequest.
        if (!currentStep.is("SEND_REQUEST") || currentStep.getSendRequest() == null) {
            throw new RuntimeException(
                    "Send request not enabled for this step! Please configure with .sendRequest()");
        }

        SendRequest sendRequest = currentStep.getSendRequest();
        // A null progress title or message falls back to its default string resource; each is
        // chosen independently.
        showWaitDialog(
                sendRequest.getProgressTitle() != null ? sendRequest.getProgressTitle() :
                        getString(R.string.wait_dialog_default_send_request_title),
                sendRequest.getProgressMessage() != null ? sendRequest.getProgressMessage() :
                        getString(R.string.wait_dialog_default_send_request_message)
        );


        // send the request
        AsyncRunner.builder().method(new AsyncRunner.RunHandler() {

            @Override
            public Object run() {
                // The onResult handler below casts this value to a LinkedHashMap.
                return getViewModel().sendRequest();
            }
        }).onException(new AsyncRunner.ExceptionHandler() {

            // Both the error path and the result path call onSendRequestComplete, so the flow also
            // progresses after a failed request, once handleRequestException has received the
            // exception.
            @Override
            public void handle(Exception e) {
                // hide waiting dialog
                hideWaitDialog();

                // handle request error
                getViewModel().handleRequestException(e);

                // complete the send request step
                getViewModel().onSendRequestComplete();
            }
        }).onResult(new AsyncRunner.ResultHandler() {

            @Override
            public void handle(Object result) {

                // The dialog is hidden and the step completed before the result is inspected, so
                // the flow advances whatever the response code.
                hideWaitDialog();

                // move on to next step, progressing the flow
                getViewModel().onSendRequestComplete();

                // request approved - start document upload
                LinkedHashMap<?, ?> mtallyResult = (LinkedHashMap<?, ?>) result;

                // Only a responseCode of "000" (ignoring case) starts the upload. The result must
                // be a map containing responseCode, because a missing entry makes toString throw.
                if ("000".equalsIgnoreCase(mtallyResult.get("responseCode").toString())) {
                    startDocumentUploadService();
                }
            }
        }).run();
    }

    /*
     * (non-Javadoc)
     * @see com.drabevo.vsuite.android.core.view.activity.CoreActivity#setContentView()
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_flow);
    }

    /**
     * Set the flow icon using either drawable or from network from the URL. If icon and iconURL is
     * both empty nothing gets shown.
     *
     * @param flow the flow parameters
     */
    private void setFlowIcon(Flow flow) {
        // get image only if found
        ImageView imageView = findViewById(R.id.imageview_flow_icon);

        // The icon view is optional in the layout. An icon name takes precedence over an icon URL,
        // and when neither is set the view is hidden.
        if (imageView != null) {
            if (flow.getIcon() != null) {
                imageView.setImageResource(ResourceUtil.getDrawableId(flow.getIcon()));
                // Only drawable icons are tinted; images loaded from the network keep their own
                // colors.
                ResourceUtil.setTint(imageView, R.color.theme_icon_tint_primary);
            } else if (!TextUtils.isEmpty(flow.getIconUrl())) {
                // load image from network
                Util.loadImage(FlowActivity.this, flow.getIconUrl(), imageView);
            } else {
                // remove imageView from view
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Triggers the service <code>DocumentUploadService</code> to handle any not uploaded documents
     * in the background.
     */
    public void startDocumentUploadService() {
        Intent startIntent = new Intent(this, DocumentUploadService.class);
        // If the service is already running, startService delivers another start request to it
        // rather than creating a second instance.
        startService(startIntent);
    }

    /**
     * Must return <code>true</code> as flows per default a secure processing handling.
     *
     * @return <code>true</code> always
     */
    @Override
    protected boolean isSecureActivity() {
        return true;
    }

    /**
     * Prints the receipt; the default implementation prints nothing.
     *
     * @return the print result, <code>null</code> by default
     */
    protected Object printReceipt() {
        // default implementation does not print
        return null;
    }
}
