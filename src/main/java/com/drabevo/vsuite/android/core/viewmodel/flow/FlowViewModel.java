/*
 * Walks a configurable flow of steps, keeping a StepPointer (a step list plus an index) and a
 * stack of parent pointers for nested lists: branches, enter and return steps, and the success or
 * fail steps of a send request. goToNextStep and goToPreviousStep move the pointer, then
 * runCurrentStep skips the step, descends into a nested list, applies a property setter and moves
 * on, or calls onStepChangedHandler so the screen can show the step. Bindings read and write this
 * object's own fields by dotted path through ReflectionUtil, and BeanShell scripts render display
 * text. sendRequest fills the request map, may upload stored KYC documents, sends or simulates it,
 * and decides success from a configured binding. setFlow must run before startFlow, because
 * runCurrentStep dereferences the current step.
 */
package com.drabevo.vsuite.android.core.viewmodel.flow;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.databinding.ObservableField;

import bsh.EvalError;
import bsh.Interpreter;

import com.drabevo.vsuite.android.core.R;
import com.drabevo.vsuite.android.core.api.DocumentApi;
import com.drabevo.vsuite.android.core.api.GenericApiImpl;
import com.drabevo.vsuite.android.core.api.dto.ErrorResponseDto;
import com.drabevo.vsuite.android.core.exception.ApiException;
import com.drabevo.vsuite.android.core.model.dao.CustomerRecordDao;
import com.drabevo.vsuite.android.core.model.dao.DeviceDao;
import com.drabevo.vsuite.android.core.model.dao.DocumentDao;
import com.drabevo.vsuite.android.core.model.dao.FutureKeyDao;
import com.drabevo.vsuite.android.core.model.dao.GenericDao;
import com.drabevo.vsuite.android.core.model.dao.UserDao;
import com.drabevo.vsuite.android.core.model.entity.CustomerRecord;
import com.drabevo.vsuite.android.core.model.entity.Document;
import com.drabevo.vsuite.android.core.model.entity.FutureKey;
import com.drabevo.vsuite.android.core.util.CryptoUtil;
import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.util.JsonUtil;
import com.drabevo.vsuite.android.core.util.ListUtil;
import com.drabevo.vsuite.android.core.util.LogUtil;
import com.drabevo.vsuite.android.core.util.ReflectionUtil;
import com.drabevo.vsuite.android.core.util.ResourceUtil;
import com.drabevo.vsuite.android.core.util.Util;
import com.drabevo.vsuite.android.core.viewmodel.CoreViewModel;
import com.drabevo.vsuite.flow.model.flow.Binding;
import com.drabevo.vsuite.flow.model.flow.DocumentPropertySetter;
import com.drabevo.vsuite.flow.model.flow.Flow;
import com.drabevo.vsuite.flow.model.flow.Option;
import com.drabevo.vsuite.flow.model.flow.SendRequest;
import com.drabevo.vsuite.flow.model.flow.Step;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class FlowViewModel extends CoreViewModel {
    /**
     * Direction strings passed to runCurrentStep, so that a skipped or setter step keeps moving
     * the way it was entered.
     */
    protected static class FlowDirection {
        protected static final String NEXT = "NEXT";
        protected static final String PREVIOUS = "PREVIOUS";
    }

    /**
     * Observable so data binding sees changes; getEncryptedPin also builds the PIN block from this
     * value.
     */
    public final ObservableField<String> msisdn = new ObservableField<>();
    /**
     * When false, includeCapturePin(Step) makes runCurrentStep skip form steps whose form type is
     * "PIN".
     */
    public boolean includeCapturePin = true;
    private Flow flow;
    private DocumentDao documentDao = IocUtil.inject(DocumentDao.class);
    private DocumentApi documentApi = IocUtil.inject(DocumentApi.class);
    /**
     * One-shot flags set when the pointer pops back out of an enter or return list, so the parent
     * step is not sent into that list again; runCurrentStep clears them.
     */
    private boolean leavingEnterSteps;
    private boolean leavingReturnSteps;
    private Runnable onEndFlowHandler;
    private Runnable onStepChangedHandler;
    /**
     * Compared with "MOBILE_MONEY" by runCurrentStep and with "CARD" by isCardPayment; no method
     * in this class assigns it directly, but path bindings such as setViewModelProperties can.
     */
    private String paymentInstrument;
    /**
     * Reset to false at the start of each sendRequest; it chooses between success and fail steps
     * and blocks going back from a successful RESULT form.
     */
    private boolean responseSuccessful;
    /**
     * Null until setFlow runs.
     */
    private StepPointer stepPointer;
    private LinkedHashMap user;
    /**
     * Each value's string form is the id of a Document stored in documentDao, and also the Uri of
     * its local file.
     */
    private Map<String, Uri> documentUris = new LinkedHashMap<>();
    /**
     * Filled with panMask by captureExternal and checked by validateCaptureExternal.
     */
    private LinkedHashMap externalResults = new LinkedHashMap<>();

    private LinkedHashMap<String, Object> request = new LinkedHashMap<>();

    private LinkedHashMap<String, Object> response = new LinkedHashMap<>();

    /**
     * Used as a stack whose last element is the top; every nested step list pushes its parent
     * pointer here, and incStepPointer or decStepPointer pops it when the nested list runs out.
     */
    private List<StepPointer> stepPointerStack = new LinkedList<>();

    /**
     * Fields of the locally stored customer record.
     */
    private LinkedHashMap<String, Object> customerRecord = new LinkedHashMap<>();

    private DeviceDao deviceDao = IocUtil.inject(DeviceDao.class);
    private FutureKeyDao futureKeyDao = IocUtil.inject(FutureKeyDao.class);
    private UserDao userDao = IocUtil.inject(UserDao.class);
    private GenericDao genericDao = IocUtil.inject(GenericDao.class);
    private CustomerRecordDao customerRecordDao = IocUtil.inject(CustomerRecordDao.class);

    /**
     * The stored user is dereferenced without a null check, so a user record must exist before
     * this view model is built.
     */
    public FlowViewModel(){
        /**
         * immediately populate msisdn if possible
         */
        String userMsisdn = this.userDao.getSingle().getMsisdn();
        if(!TextUtils.isEmpty(userMsisdn))
            this.msisdn.set(userMsisdn);

        CustomerRecord customerRecord = customerRecordDao.getSingle();
        // The record is flattened into the map, so bindings can reach its fields by paths under
        // customerRecord.
        if (customerRecord != null)
            this.customerRecord.putAll(JsonUtil.toMap(customerRecord));
    }

    /**
     * Replaces every character whose index lies in the inclusive range startMask..endMask with X;
     * for example "1234567890" with 2 and 4 gives "12XXX67890". Indices past the end never match,
     * and null or empty input is returned as it is.
     */
    private static String maskCardNumber(final String creditCardNumber, int startMask, int endMask) {
        if (TextUtils.isEmpty(creditCardNumber)) {
            return creditCardNumber;
        }
        StringBuilder formattedPan = new StringBuilder();
        for (int i = 0; i < creditCardNumber.length(); i++) {
            char c = creditCardNumber.charAt(i);

            if (i >= startMask && i <= endMask) {
                formattedPan.append("X");
            } else {
                formattedPan.append(c);
            }
        }

        return formattedPan.toString();
    }

    /**
     * Runs the script with every field of source set as a variable; getOptionsBindingValue uses
     * this to render one prompt per list item.
     */
    private <T> T beanShellResultWithFields(String beanShellString, Object source) {
        return beanShellResultWithParams(beanShellString, ReflectionUtil.getAllFieldValues(source));
    }

    /**
     * A new interpreter per call keeps variables from one evaluation out of the next. Any
     * EvalError, while setting variables or while evaluating, is logged and yields null, and the
     * result is cast to T unchecked, so a wrong type only fails where the caller assigns it.
     */
    private <T> T beanShellResultWithParams(String beanShellString, Map<String, Object> params) {
        Interpreter interpreter = new Interpreter();
        try {
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    interpreter.set(entry.getKey(), entry.getValue());
                }
            }
        } catch (EvalError e) {
            Log.e(FlowViewModel.class.getSimpleName(), "Error setting parameter on bsh script", e);
            return null;
        }
        try {
            return (T) interpreter.eval(beanShellString);
        } catch (EvalError e) {
            Log.e(FlowViewModel.class.getSimpleName(), "Error evaluating bean shell script");
            return null;
        }
    }

    /**
     * The new pointer is flagged as enter steps, so when incStepPointer runs past its last step it
     * pops back without advancing and the step that branched is run again.
     */
    public void branchNewSteps(List<Step> newSteps){
        // push current steps and pointer onto stepPointerStack
        stepPointerStack.add(stepPointer);

        // new steps pointer
        stepPointer = new StepPointer(newSteps);
        this.stepPointer.setEnterSteps(true);

        runCurrentStep(FlowDirection.NEXT);
    }

    /**
     * A map gives one option per entry, in map order, with the key as prompt and the entry's value
     * as value; for example {"Yes": true, "No": false} gives the prompts Yes and No. A list skips
     * null items and takes each prompt from the display template over the item's fields, or from
     * toString. Any other value, or null, gives null.
     */
    public List<Option> getOptionsBindingValue(Binding binding) {
        Object optionsObject = getBindingValue(binding);

        if (optionsObject == null)
            return null;

        List<Option> options = new LinkedList<>();

        if (optionsObject instanceof LinkedHashMap) {
            LinkedHashMap map = (LinkedHashMap) optionsObject;

            for (Object key : map.keySet()) {
                Option option = new Option();
                option.setPrompt(key.toString());
                option.setValue(map.get(key));
                options.add(option);
            }
        } else if (optionsObject instanceof List) {
            for (Object item : (((List) optionsObject))) {
                if (item == null)
                    continue;

                Option option = new Option();
                option.setValue(item);

                if (binding.getDisplayTemplate() != null)
                    option.setPrompt((String) beanShellResultWithFields(binding.getDisplayTemplate(), item));
                else
                    option.setPrompt(item.toString());

                options.add(option);
            }
        } else {
            return null;
        }

        return options;
    }

    /**
     * Paths starting with "db." are read from genericDao; all others are field paths on this
     * object. A display template is applied only to non-list values, with the value under "value"
     * alongside all of this object's fields. Lists are returned raw so getOptionsBindingValue can
     * apply the template per item.
     */
    public Object getBindingValue(Binding binding) {
        if (binding == null)
            return null;

        if (binding.getPath() == null)
            return null;

        if (binding.getPath().startsWith("db.")) {
            return genericDao.getFromPath(binding.getPath());
        } else {
            Object value = ReflectionUtil.getFieldValue(this, binding.getPath());
            if (binding.getDisplayTemplate() != null && !(value instanceof List)) {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("value", value);

                Map<String, Object> fieldValues = ReflectionUtil.getAllFieldValues(this);

                if (fieldValues != null)
                    params.putAll(fieldValues);

                return beanShellResultWithParams(binding.getDisplayTemplate(), params);
            } else
                return value;
        }
    }

    /**
     * Replaces response with a fixed success code and description, then writes each simulate
     * binding's literal value to its path, so a binding on a response path can override those two
     * entries.
     */
    private LinkedHashMap bindSimulatedData(SendRequest sendRequest) {
        response = new LinkedHashMap<>();
        response.put("responseCode", "000");
        response.put("responseDescription", "Transaction successful");

        // getSimulateResponseBindings must not return null here.
        if (sendRequest.getSimulateResponseBindings().size() > 0) {
            for (Binding binding : sendRequest.getSimulateResponseBindings()) {
                ReflectionUtil.setFieldValue(this, binding.getPath(), binding.getValue());
            }
        }

        return response;
    }

    /**
     * Only in simulation does this wait briefly and store a fixed masked value under panMask;
     * otherwise it changes nothing.
     */
    public void captureExternal() {
        if (Util.simulateCaptureExternal()) {
            Util.sleep(100); // allow for 100 milliseconds delay
            externalResults.put("panMask", "412315XXXXXX0043");
        }
    }

    /**
     * At index 0 it pops the parent pointer. If the list being left was a return list, it stops on
     * the parent step with leavingReturnSteps set; otherwise it recurses to step back from the
     * parent's index, which may pop again. It returns false only at index 0 of the top-level list.
     * Example: leaving an enter list that belongs to root index 2 pops to index 2, and the
     * recursion moves on to 1.
     */
    public boolean decStepPointer() {
        if (stepPointer.getPointer() <= 0) {
            if (!ListUtil.isEmpty(this.stepPointerStack)) {
                boolean returnSteps = stepPointer.isReturnSteps();

                // pop new steps off the stack of step pointers
                stepPointer = this.stepPointerStack.get(this.stepPointerStack.size() - 1);
                this.stepPointerStack.remove(this.stepPointerStack.size() - 1);

                if (returnSteps) {
                    leavingReturnSteps = true;
                    return true;
                } else {
                    return decStepPointer();
                }
            } else {
                return false;
            }
        }

        stepPointer.setPointer(stepPointer.getPointer() - 1);

        return true;
    }

    public void endFlow() {
        if (onEndFlowHandler != null) {
            onEndFlowHandler.run();
        }
    }

    public Step getCurrentStep() {
        if (stepPointer == null)
            return null;

        return stepPointer.getCurrentStep();
    }

    public Flow getFlow() {
        return flow;
    }

    /**
     * Only the first call takes effect; later calls are ignored, so a running flow cannot be
     * swapped. It clears the stack and starts at index 0 of the top-level steps.
     */
    public void setFlow(Flow value) {
        if (flow == null) {
            flow = value;

            this.stepPointerStack.clear();
            this.stepPointer = new StepPointer(flow.getSteps());
        }
    }

    public LinkedHashMap getRequest() {
        return request;
    }

    public LinkedHashMap getResponse() {
        return response;
    }

    /**
     * Returns the list being walked now, which may be a nested list rather than the flow's
     * top-level steps.
     */
    public List<Step> getSteps() {
        if (stepPointer == null)
            return null;

        return stepPointer.getSteps();
    }

    /**
     * Meant to run after sendRequest. When the current step is SEND_REQUEST and the matching
     * success or fail list is not empty, the first step of that list is run. That pointer carries
     * no enter or return flag, so when the list ends incStepPointer pops and advances past the
     * send step. Otherwise the flow just moves on. It returns false when there is no next step.
     */
    public boolean onSendRequestComplete() {
        if (getCurrentStep().is("SEND_REQUEST")) {
            // get current send request object
            SendRequest sendRequest = (getCurrentStep().getSendRequest());

            if (isResponseSuccessful() && !ListUtil.isEmpty(sendRequest.getSuccessSteps())) {
                // push the current step pointer onto the stack
                this.stepPointerStack.add(this.stepPointer);

                // create new stepPointer with the successSteps
                this.stepPointer = new StepPointer(sendRequest.getSuccessSteps());

                // run the current step
                runCurrentStep(FlowDirection.NEXT);
                return true;
            } else if (!isResponseSuccessful() && !ListUtil.isEmpty(sendRequest.getFailSteps())) {
                // push the current step pointer onto the stack
                this.stepPointerStack.add(this.stepPointer);

                // create new stepPointer with the failSteps
                this.stepPointer = new StepPointer(sendRequest.getFailSteps());

                // run the current step
                runCurrentStep(FlowDirection.NEXT);
                return true;
            }
        }

        return goToNextStep();
    }

    /**
     * False means the top-level list is exhausted; endFlow is not called here, so the caller
     * decides what follows.
     */
    public boolean goToNextStep() {
        if (!incStepPointer()) {
            return false;
        } else {
            runCurrentStep(FlowDirection.NEXT);
            return true;
        }
    }

    /**
     * A RESULT form blocks going back after a successful response. After a failed one it clears
     * the response, so the retried form does not show stale data. A form marked exit-on-back runs
     * the end handler but still steps back.
     */
    public boolean goToPreviousStep() {
        if (getCurrentStep().is("FORM")) {
            if (getCurrentStep().getForm().is("RESULT")) {
                if (isResponseSuccessful())
                    return false; // prevent previous from this step if the transaction is successful
                else
                    response = new LinkedHashMap<>();  // reset the response on RESULT capture form for retry
            }

            if (getCurrentStep().getForm().isExitOnBackPressed()) {
                endFlow();
            }
        }

        if (!decStepPointer()) {
            return false;
        } else {
            runCurrentStep(FlowDirection.PREVIOUS);
            return true;
        }
    }

    /**
     * Writes into the current response map, which sendRequest has already replaced with an empty
     * one before it could throw. ApiException supplies its own description and display text; any
     * other exception gets its message and a generic resource string.
     */
    public void handleRequestException(Exception exception) {
        if (exception instanceof ApiException) {
            this.response.put("errorMessage", ((ApiException)exception).getDescription());
            this.response.put("displayMessage", ((ApiException)exception).getErrorDisplay());
        } else {
            this.response.put("errorMessage", exception.getMessage());
            this.response.put("displayMessage", ResourceUtil.getString(R.string.user_unhandled_exception));
        }
    }

    /**
     * On the last index of a list it returns false, with the pointer unchanged, when the stack is
     * empty; otherwise it pops the parent. An enter list returns to its parent step without
     * advancing and sets leavingEnterSteps; other nested lists advance the parent. Example: a
     * two-step success list entered from root index 3 of 5 pops back to 3 after its second step
     * and then moves to 4.
     */
    public boolean incStepPointer() {
        if (stepPointer.pointer + 1 >= stepPointer.getSteps().size()) {
            if (ListUtil.isEmpty(this.stepPointerStack)) {
                return false;
            }

            boolean enterSteps = this.stepPointer.isEnterSteps();

            // pop new steps off the stack of step pointers
            this.stepPointer = this.stepPointerStack.get(this.stepPointerStack.size() - 1);
            this.stepPointerStack.remove(this.stepPointerStack.size() - 1);

            if (enterSteps) {
                leavingEnterSteps = true;
                return true;
            }
        }

        stepPointer.setPointer(stepPointer.getPointer() + 1);
        return true;
    }

    public boolean isResponseSuccessful() {
        return responseSuccessful;
    }

    /**
     * created and reference are overwritten on every call, so each retry gets a new reference,
     * which participantReference copies. msisdn (from the JWT subject), participantId, originating
     * application name and currency code are only filled when absent.
     */
    public void populateDefaultTransactionFields() {
        request.put("created", new Date());
        request.put("reference", UUID.randomUUID().toString());
        request.put("participantReference", request.get("reference"));

        if (!request.containsKey("msisdn")) {
            request.put("msisdn", JsonUtil.getJwt().getSub());
        }

        if (!request.containsKey("participantId")) {
            request.put("participantId", JsonUtil.getJwt().getUser().getParticipantId());
        }

        if (!request.containsKey("originatingApplicationName")) {
            request.put("originatingApplicationName", "vmobile-android-agency");
        }

        if (!request.containsKey("currencyCode")) {
            request.put("currencyCode", ResourceUtil.getString(R.string.default_currency_code));
        }
    }

    /**
     * A skipped step (inactive, simulate-only outside simulation, an excluded PIN form, or a
     * mobile money form when another instrument was chosen) triggers another move in the same
     * direction, recursing until a step stays. If the move fails at either end of the flow, the
     * handler is never called. Surviving steps may descend into enter or return lists, be skipped
     * on return, or be setters that apply and move on; only the rest reach onStepChangedHandler.
     */
    private void runCurrentStep(String direction) {
        if (!getCurrentStep().isActive() || (getCurrentStep().isSimulateOnly() && !Util.simulate())) {
            if (FlowDirection.NEXT.equals(direction)) {
                goToNextStep();
            }

            if (FlowDirection.PREVIOUS.equals(direction)) {
                goToPreviousStep();
            }

            return;
        } else if (!includeCapturePin(getCurrentStep())) {
            if (FlowDirection.NEXT.equals(direction)) {
                goToNextStep();
            }

            if (FlowDirection.PREVIOUS.equals(direction)) {
                goToPreviousStep();
            }

            return;
        } else if (isMobileMoneyStep(getCurrentStep()) && !"MOBILE_MONEY".equals(paymentInstrument)) {
            if (FlowDirection.NEXT.equals(direction)) {
                goToNextStep();
            }

            if (FlowDirection.PREVIOUS.equals(direction)) {
                goToPreviousStep();
            }

            return;
        }

        // Enter lists are only expanded when moving forward. The flag check stops a step that
        // incStepPointer has just returned to from entering its list again. Steps inside an enter
        // list never have their own enter lists expanded.
        if (FlowDirection.NEXT.equals(direction) && !ListUtil.isEmpty(getCurrentStep().getOnEnterSteps())) {
            if (stepPointer.isEnterSteps() || leavingEnterSteps) {
                leavingEnterSteps = false;
            } else {
                this.stepPointerStack.add(stepPointer);

                stepPointer = new StepPointer(getCurrentStep().getOnEnterSteps());
                stepPointer.setEnterSteps(true);

                runCurrentStep(FlowDirection.NEXT);
                return;
            }
        }

        // Mirrors the enter case for backward moves, using leavingReturnSteps, which
        // decStepPointer sets.
        if (FlowDirection.PREVIOUS.equals(direction) && !ListUtil.isEmpty(getCurrentStep().getOnReturnSteps())) {
            if (stepPointer.isReturnSteps() || leavingReturnSteps) {
                leavingReturnSteps = false;
            } else {
                this.stepPointerStack.add(stepPointer);

                stepPointer = new StepPointer(getCurrentStep().getOnReturnSteps());
                stepPointer.setReturnSteps(true);

                runCurrentStep(FlowDirection.PREVIOUS);
                return;
            }
        }

        // Steps flagged skipOnReturn show only on the way forward.
        if (FlowDirection.PREVIOUS.equals(direction) && getCurrentStep().isSkipOnReturn()) {
            goToPreviousStep();
            return;
        }

        // Setter steps run in both directions, so stepping back over one applies its bindings
        // again.
        if (getCurrentStep().is("VIEWMODEL_PROPERTY_SETTER")) {
            setViewModelProperties();

            if (FlowDirection.NEXT.equals(direction)) {
                goToNextStep();
            }

            if (FlowDirection.PREVIOUS.equals(direction)) {
                goToPreviousStep();
            }

            return;
        } else if (getCurrentStep().is("DOCUMENT_PROPERTY_SETTER")) {
            setDocumentProperties();

            if (FlowDirection.NEXT.equals(direction)) {
                goToNextStep();
            }

            if (FlowDirection.PREVIOUS.equals(direction)) {
                goToPreviousStep();
            }

            return;
        }

        // Reached only by steps that were not skipped, expanded or applied, such as forms and send
        // requests, so the UI can show them.
        if (onStepChangedHandler != null) {
            onStepChangedHandler.run();
        }
    }

    /**
     * With the flag on, every step counts as included; with it off, a form step is kept unless its
     * form type is "PIN".
     */
    private boolean includeCapturePin(Step step) {
        if (includeCapturePin) {
            return true;
        }

        if (step != null && step.getForm() != null) {
            return !TextUtils.equals(step.getForm().getType(), "PIN");
        }

        return includeCapturePin;
    }

    /**
     * A form step counts as mobile money only when its form is named mobileMoneyForm.
     */
    private boolean isMobileMoneyStep(Step step) {
        return step.is("FORM") && step.getForm() != null && "mobileMoneyForm".equals(step.getForm().getName());
    }

    /**
     * The current step must be SEND_REQUEST with a send request set, or a RuntimeException is
     * thrown. Response and success flag are reset first, and the "transaction" resource gets
     * default fields. Success means the success binding's path value equals its configured value,
     * or "009"; for example, a binding on response.responseCode with "000" matches the simulated
     * reply. Without a success binding the response always counts as failed.
     */
    public LinkedHashMap sendRequest() {
        if (!getCurrentStep().is("SEND_REQUEST") || getCurrentStep().getSendRequest() == null) {
            throw new RuntimeException("Send request not enabled for this step! Please configure with .sendRequest()");
        }

        SendRequest sendRequest = getCurrentStep().getSendRequest();

        response = new LinkedHashMap<>();
        responseSuccessful = false;

        if ("transaction".equals(sendRequest.getResource())) {
            populateDefaultTransactionFields();
        }

        // now send the request
        if (Util.simulate()) {
            Util.sleep(100); // allow for 100 milliseconds delay
            bindSimulatedData(sendRequest);
        } else {
            // For new-user KYC management or customer verification requests, each stored document
            // is tagged with the request reference, uploaded, and has its file and record deleted.
            // The returned ids are collected by type, so two documents of one type keep only the
            // later id. A failed upload throws ApiException before anything is sent, and documents
            // already uploaded in the loop stay deleted. request must already hold an
            // additionalData map.
            if((Objects.equals(request.get("messageType"), "MANAGEMENT") && Objects.equals(request.get("extendedType"), "NEW_USER_KYC")) || (Objects.equals(request.get("messageType"), "REQUEST") && Objects.equals(request.get("extendedType"), "CUSTOMER_VERIFICATION"))) {
                // upload and delete the documents before continuing
                Map<String, String> documentIds = new LinkedHashMap<>();
                for (Map.Entry<String, Uri> entry : documentUris.entrySet()) {
                    Document document = documentDao.get(entry.getValue().toString());
                    // A document uploaded by an earlier try of this request is stored no more.
                    if (document == null) continue;
                    document.setOwnerId((String)request.get("reference"));
                    document.setDisplayName(document.getType() + ":" + document.getOwnerId());
                    document.setStatus(DocumentDao.STATUS_PENDING_UPLOAD);

                    try {
                        Document returnedDocument = documentApi.postDocument(document, (bytesWritten, totalBytes) -> Log.i("DocumentUploadService", "Document upload progress: " + bytesWritten + ", of: " + totalBytes));
                        if (returnedDocument == null) {
                            throw new ApiException(new ErrorResponseDto("An error occurred while uploading the document", "Document processing error"));
                        }

                        documentIds.put(returnedDocument.getType(), returnedDocument.getId());
                        // The file and the local record are removed only after the server returned
                        // a document.
                        deleteFile(Uri.parse(document.getId()));
                        documentDao.delete(document.getId());
                    } catch (IOException e) {
                        throw new ApiException(new ErrorResponseDto("An error occurred while uploading the document", "Document processing error"));
                    }
                }

                ((Map)request.get("additionalData")).put("KYC_DOCUMENT_IDS", documentIds);
            }

            // The live reply replaces the empty response map.
            response = new GenericApiImpl().sendRequest(request, sendRequest.getResource());
        }

        if (sendRequest.getSuccessBinding() != null) {
            Object responseValue = ReflectionUtil.getFieldValue(this, sendRequest.getSuccessBinding().getPath());
            responseSuccessful = ReflectionUtil.equals(responseValue, sendRequest.getSuccessBinding().getValue()) || ReflectionUtil.equals(responseValue, "009");
        } else {
            responseSuccessful = false;
        }

        return this.response;
    }

    /**
     * For each stored document, ownerId, ownerName and status are set from the setter's path first
     * and then from its literal value, so the literal wins when both are given. A null field value
     * becomes the string "null" through String.valueOf. Documents missing from storage are logged
     * and skipped, and each changed document is saved with replace.
     */
    private void setDocumentProperties(){
        if (getCurrentStep() == null || getCurrentStep().getDocumentPropertySetter() == null)
            return;

        if (documentUris == null) return;

        DocumentPropertySetter documentPropertySetter = getCurrentStep().getDocumentPropertySetter();
        for (Map.Entry<String, Uri> entry : documentUris.entrySet()) {

            Document document = documentDao.get(entry.getValue().toString());
            if (document == null) {
                LogUtil.w("Could not find document in local storage with id " + entry.getValue().toString());
                continue;
            }

            if (documentPropertySetter.getOwnerId() != null){
                if (!TextUtils.isEmpty(documentPropertySetter.getOwnerId().getPath()))
                    document.setOwnerId(String.valueOf(ReflectionUtil.getFieldValue(this, documentPropertySetter.getOwnerId().getPath())));

                if (documentPropertySetter.getOwnerId().getValue() != null)
                    document.setOwnerId(String.valueOf(documentPropertySetter.getOwnerId().getValue()));
            }

            if (documentPropertySetter.getOwnerName() != null){
                if (!TextUtils.isEmpty(documentPropertySetter.getOwnerName().getPath()))
                    document.setOwnerName(String.valueOf(ReflectionUtil.getFieldValue(this, documentPropertySetter.getOwnerName().getPath())));

                if (documentPropertySetter.getOwnerName().getValue() != null)
                    document.setOwnerName(String.valueOf(documentPropertySetter.getOwnerName().getValue()));
            }

            if (documentPropertySetter.getStatus() != null){
                if (!TextUtils.isEmpty(documentPropertySetter.getStatus().getPath()))
                    document.setStatus(String.valueOf(ReflectionUtil.getFieldValue(this, documentPropertySetter.getStatus().getPath())));

                if (documentPropertySetter.getStatus().getValue() != null)
                    document.setStatus(String.valueOf(documentPropertySetter.getStatus().getValue()));
            }

            documentDao.replace(document);
        }
    }

    public void setOnEndFlowHandler(Runnable onEndFlow) {
        onEndFlowHandler = onEndFlow;
    }

    /**
     * runCurrentStep runs this handler each time a step stops for display.
     */
    public void setOnStepChangedHandler(Runnable onStepChanged) {
        onStepChangedHandler = onStepChanged;
    }

    /**
     * Each binding takes its value from a nested Binding, from a value binding, or as a literal,
     * in that order of preference. Resolved values go through getBindingValue, so "db." paths and
     * templates apply. Bindings run in list order, so a later one can read a field an earlier one
     * set.
     */
    private void setViewModelProperties(){
        if (getCurrentStep() == null || getCurrentStep().getViewModelPropertySetter() == null
                || getCurrentStep().getViewModelPropertySetter().getBindings() == null)
            return;

        for (Binding binding : getCurrentStep().getViewModelPropertySetter().getBindings()){
            Object bindingValue = null;
            if (binding.getValue() instanceof Binding) {
                bindingValue = getBindingValue((Binding)binding.getValue());

                ReflectionUtil.setFieldValue(this, binding.getPath(), bindingValue);
            }
            else {
                if (binding.getValueBinding() != null) {
                    bindingValue = getBindingValue(binding.getValueBinding());

                    ReflectionUtil.setFieldValue(this, binding.getPath(), bindingValue);
                }
                else {
                    ReflectionUtil.setFieldValue(this, binding.getPath(), binding.getValue());
                }
            }
        }
    }

    /**
     * Runs the step at the current index, index 0 after setFlow; if that step is skipped, the flow
     * moves forward from it.
     */
    public void startFlow() {
        runCurrentStep(FlowDirection.NEXT);
    }

    /**
     * Besides writing the encrypted block to pinFieldPath, this also stores the KSN in the request
     * through getEncryptedPin.
     */
    public void bindEncryptedPinData(String pin, String pinFieldPath) {
        ReflectionUtil.setFieldValue(this, pinFieldPath, getEncryptedPin(pin));
    }

    /**
     * Stores the KSN at request.additionalData.ksn, looks up the key at the device's current key
     * index, builds the PIN block from msisdn and the PIN, and returns its 3DES encryption as hex.
     * msisdn must be set, and a key must exist at that index.
     */
    protected String getEncryptedPin(String pin) {
        ReflectionUtil.setFieldValue(this, "request.additionalData.ksn", CryptoUtil.getKsn());

        // build the pin block and encrypt it with the device's current key
        FutureKey key = this.futureKeyDao.getByIndex(this.deviceDao.getSingle().getCurrentKeyIndex());

        String pinBlock = CryptoUtil.constructPinBlock(this.msisdn.get(), pin);
        String encryptedPinBlock = CryptoUtil.encrypt3DesHex(key.getKey(), pinBlock);

        return encryptedPinBlock;
    }

    /**
     * True only when panMask is present with a non-null value.
     */
    public boolean validateCaptureExternal() {
        return externalResults.containsKey("panMask") && externalResults.get("panMask") != null;
    }

    public boolean isCardPayment() {
        return "CARD".equals(paymentInstrument);
    }

    /**
     * A missing file counts as success, and a file that survives the first delete is deleted again
     * through its canonical path. The result is false only when resolving the canonical path
     * throws.
     */
    private boolean deleteFile(Uri uri) {
        try {
            //delete file after upload
            final File file = new File(uri.getPath());
            if (!file.exists())
                return true;

            file.delete();
            if (file.exists()) {
                file.getCanonicalFile().delete();

                if (file.exists())
                    file.delete();
            }
            return true;
        } catch (IOException e) {
            Log.e("deleteFile", "Exception deleting file", e);
            return false;
        }
    }

    /**
     * An index into one step list, starting at 0, plus flags that mark an enter list (also set for
     * branches) or a return list; success and fail lists carry neither flag.
     */
    private static class StepPointer {
        private int pointer;
        private List<Step> steps;
        private boolean enterSteps;
        private boolean returnSteps;

        public StepPointer(List<Step> steps) {
            this.steps = steps;
        }

        /**
         * List.get throws on an empty list or an index past the end, so callers must keep the
         * index inside the list.
         */
        public Step getCurrentStep() {
            return getSteps().get(getPointer());
        }

        public int getPointer() {
            return pointer;
        }

        public void setPointer(int value) {
            pointer = value;
        }

        public List<Step> getSteps() {
            return steps;
        }

        public void setSteps(List<Step> value) {
            steps = value;
        }

        public boolean isEnterSteps() {
            return enterSteps;
        }

        public void setEnterSteps(boolean value) {
            enterSteps = value;
        }

        public boolean isReturnSteps() {
            return returnSteps;
        }

        public void setReturnSteps(boolean value) {
            returnSteps = value;
        }
    }
}
