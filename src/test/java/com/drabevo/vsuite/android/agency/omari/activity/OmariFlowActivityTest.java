/*
 * Drives OmariFlowActivity under Robolectric with flows assembled as JSON strings. start() wraps a
 * step list in a flow object and builds the activity. The helpers find the current form fragment's
 * view, click buttons by tag, poll the view model's current step and read field texts. Each test
 * first makes a session: either locally through the DAOs, or through LoginTestSupport against a
 * BackendServer that a finally block stops. Tests then check views, request counts, DAO rows, and
 * the services and activities started.
 */
package com.drabevo.vsuite.android.agency.omari.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.Spinner;

import com.drabevo.vsuite.android.agency.omari.Application;
import com.drabevo.vsuite.android.agency.omari.pos.DeviceHelper;
import com.drabevo.vsuite.android.core.R;
import com.drabevo.vsuite.android.core.model.dao.DeviceDao;
import com.drabevo.vsuite.android.core.model.dao.DocumentDao;
import com.drabevo.vsuite.android.core.model.dao.FutureKeyDao;
import com.drabevo.vsuite.android.core.model.dao.TokenDao;
import com.drabevo.vsuite.android.core.model.dao.UserDao;
import com.drabevo.vsuite.android.core.model.entity.Document;
import com.drabevo.vsuite.android.core.model.entity.FutureKey;
import com.drabevo.vsuite.android.core.model.entity.Token;
import com.drabevo.vsuite.android.core.model.entity.User;
import com.drabevo.vsuite.android.core.service.DocumentUploadService;
import com.drabevo.vsuite.android.core.util.CryptoUtil;
import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.util.ReflectionUtil;
import com.drabevo.vsuite.android.core.view.activity.CoreActivity;
import com.drabevo.vsuite.android.core.view.activity.HomeActivity;
import com.drabevo.vsuite.android.core.view.activity.SignatureActivity;
import com.drabevo.vsuite.android.core.viewmodel.login.LoginTestSupport;
import com.drabevo.vsuite.flow.model.flow.Step;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

/**
 * Flows run the way the home screen starts them: the flow as JSON in extra PARAM.
 */
@RunWith(RobolectricTestRunner.class)
public class OmariFlowActivityTest {

    /**
     * steps must be comma-separated step objects with no brackets, for example form(...) + "," +
     * form(...); this method adds the array around them. The looper is idled after setup, so the
     * first step's view exists on return.
     */
    private static OmariFlowActivity start(String steps) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OmariFlowActivity.class);
        intent.putExtra("PARAM", "{\"title\":\"Test flow\",\"steps\":[" + steps + "]}");
        OmariFlowActivity activity = Robolectric.buildActivity(OmariFlowActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** A session as login leaves it, without the backend. */
    private static void loggedInLocally() {
        // Stores a user and a token through the DAOs' replace, with no request made.
        User user = new User();
        user.setMsisdn("263770000000");
        IocUtil.inject(UserDao.class).replace(user);
        Token token = new Token();
        String payload = "{\"sub\":\"263770000000\",\"user\":{\"participantId\":\"AGENT0001\"}}";
        // Only the middle of the three dot-separated segments carries content: the payload JSON as
        // URL-safe Base64 without padding or line breaks. The outer two are fixed text.
        token.setToken("e30." + Base64.encodeToString(payload.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".sig");
        IocUtil.inject(TokenDao.class).replace(token);
    }

    /**
     * fields and buttons go into the arrays unchanged, so pass comma-separated objects, or "" for
     * none. name and type are not escaped, so a quote in them breaks the JSON.
     */
    private static String form(String name, String type, String fields, String buttons) {
        return "{\"type\":\"FORM\",\"form\":{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"fields\":[" + fields
                + "],\"buttons\":[" + buttons + "]}}";
    }

    /**
     * The id doubles as the view tag that click() searches for.
     */
    private static final String NEXT = "{\"id\":\"next\",\"prompt\":\"Next\",\"next\":true}";

    private static View formView(OmariFlowActivity activity) {
        // Looked up on every call, so it always gives the fragment now in fragment_container, not
        // the one present when the test began.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private static void click(OmariFlowActivity activity, String buttonId) {
        // If no view carries the tag, findViewWithTag returns null and the click throws. The idle
        // then runs what the click posted.
        formView(activity).findViewWithTag(buttonId).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most 5 s. */
    private static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        // 500 rounds of an idle plus a 10 ms sleep, about 5 s plus idle time. The sleep gives work
        // on other threads time to post its results back to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail(what + " not shown");
    }

    private static void waitForForm(OmariFlowActivity activity, String name) throws InterruptedException {
        waitUntil("form " + name, () -> {
            // A non-form step or another form name keeps polling. name is the receiver of equals,
            // so a form without a name just yields false.
            Step step = activity.getViewModel().getCurrentStep();
            return step.is("FORM") && name.equals(step.getForm().getName());
        });
    }

    /** The texts of the form's fields, in order (a check box as its prompt and state). */
    private static List<String> fieldTexts(OmariFlowActivity activity) {
        List<String> texts = new ArrayList<>();
        // Only descendants of field_container are read, so buttons and other form chrome never
        // enter the list.
        ViewGroup fields = formView(activity).findViewById(R.id.field_container);
        collect(fields, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Fields hidden by the form are left out together with their children. Views that are
        // neither check boxes nor text inputs, such as plain labels or images, add nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CheckBox) {
            texts.add(((CheckBox) view).getText() + "=" + ((CheckBox) view).isChecked());
        } else if (view instanceof EditText) {
            texts.add(((EditText) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static EditText editText(OmariFlowActivity activity, int field) {
        // Fields are tagged "field_" plus their zero-based position in the form's fields array.
        // Inside that field the text input is looked up by id.
        return formView(activity).findViewWithTag("field_" + field).findViewById(R.id.editText_formField);
    }

    @Test
    public void formRefusesEmptyOrMistypedRequiredFieldsAndConfirmListsTheEntries() throws Exception {
        loggedInLocally();
        OmariFlowActivity activity = start(
                form("details", "ENTRY",
                        "{\"type\":\"TEXT\",\"prompt\":\"Name\",\"required\":true,\"binding\":{\"path\":\"request.name\"}},"
                        + "{\"type\":\"AMOUNT\",\"prompt\":\"Amount\",\"required\":true,\"binding\":{\"path\":\"request.amount\"}},"
                        + "{\"type\":\"DATE\",\"prompt\":\"Date\",\"required\":true,\"dateFormat\":\"dd/MM/yyyy\",\"binding\":{\"path\":\"request.date\"}},"
                        + "{\"type\":\"SELECT_LIST\",\"prompt\":\"Account\",\"binding\":{\"path\":\"request.account\"},"
                        + "\"options\":[{\"prompt\":\"Savings\",\"value\":\"SAV\"},{\"prompt\":\"Current\",\"value\":\"CUR\"}]},"
                        + "{\"type\":\"BOOLEAN\",\"prompt\":\"Agreed\",\"binding\":{\"path\":\"request.agreed\"}}",
                        NEXT) + ","
                + form("confirm", "CONFIRM", "", NEXT));

        // a name and an amount left empty, a date typed in another format
        EditText date = editText(activity, 2);
        // This does not match the dd/MM/yyyy format the field declares.
        date.setText("1990-05-20");
        // Focusing and then unfocusing passes the field through a focus change, the way a user
        // leaves it.
        date.requestFocus();
        date.clearFocus();
        click(activity, "next");
        // Still on details: the next button did not advance past the invalid fields.
        assertEquals("details", activity.getViewModel().getCurrentStep().getForm().getName());
        // Fields 0 to 2 (name, amount, date) all show the required text, so the mistyped date is
        // treated like an empty one.
        for (int field = 0; field < 3; field++) {
            assertEquals("This field is required", String.valueOf(editText(activity, field).getError()));
        }

        editText(activity, 0).setText("Tendai");
        // Typed as 1234 and expected as 12.34 on the confirm form: the last two digits come out
        // after the decimal point.
        editText(activity, 1).setText("1234");
        date.setText("01/05/2024");
        date.requestFocus();
        date.clearFocus();
        ((Spinner) formView(activity).findViewById(R.id.spinner_formField)).setSelection(1);
        ((CheckBox) formView(activity).findViewById(R.id.checkBox_formField)).setChecked(true);
        // Lets the spinner's and check box's posted callbacks run before the button is pressed.
        shadowOf(getMainLooper()).idle();
        click(activity, "next");

        // Polled, because the move to the next step may complete after click()'s single idle.
        waitForForm(activity, "confirm");
        List<String> texts = fieldTexts(activity);
        // containsAll, so order and extra texts don't matter. On failure the message shows every
        // text found.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                "Tendai", "12.34", "01/05/2024", "Current", "Agreed=true")));
    }

    /**
     * A read-only text field bound to response.responseDescription, plus an exit button. It ends
     * the success path and also serves as the only fail step.
     */
    private static final String RESULT_FORM = form("result", "RESULT",
            "{\"type\":\"TEXT\",\"prompt\":\"Result\",\"readOnly\":true,\"binding\":{\"path\":\"response.responseDescription\"}}",
            "{\"id\":\"exit\",\"prompt\":\"Done\",\"exit\":true}");

    /**
     * Builds, in order: a setter step for request.messageType and paymentInstrument, a start form,
     * the beforeRequest steps, a SEND_REQUEST to the transaction resource, and RESULT_FORM. The
     * request succeeds when response.responseCode is "000". beforeRequest is inserted as is, so it
     * must be "" or end with a comma, for example "{\"type\":\"CAPTURE_EXTERNAL\"},".
     */
    private static String sendRequestFlow(String messageType, String beforeRequest) {
        return "{\"type\":\"VIEWMODEL_PROPERTY_SETTER\",\"viewModelPropertySetter\":{\"bindings\":["
                + "{\"path\":\"request.messageType\",\"value\":\"" + messageType + "\"},"
                + "{\"path\":\"paymentInstrument\",\"value\":\"CARD\"}]}},"
                + form("start", "ENTRY", "", NEXT) + "," + beforeRequest
                + "{\"type\":\"SEND_REQUEST\",\"sendRequest\":{\"resource\":\"transaction\","
                + "\"successBinding\":{\"path\":\"response.responseCode\",\"value\":\"000\"},"
                + "\"simulateResponseBindings\":[{\"path\":\"response.responseDescription\",\"value\":\"Simulated\"}]}},"
                + RESULT_FORM;
    }

    @Test
    public void sendRequestReachesTheBackendAndShowsTheSuccessOrFailResult() throws Exception {
        BackendServer server = new BackendServer();
        server.start(BackendServer.DEFAULT_PORT);
        try {
            // The session comes from LoginTestSupport with this server, unlike the local session
            // of tests that need no backend.
            LoginTestSupport.loggedIn(server, "263770000000", "1234");
            OmariFlowActivity accepted = start(sendRequestFlow("REQUEST", ""));
            click(accepted, "next");
            waitForForm(accepted, "result");
            // Exactly one request is recorded by the server at this point.
            assertEquals(1, server.getRequests().size());
            assertEquals(Arrays.asList("Transaction successful"), fieldTexts(accepted));

            // the backend refuses a request without its message type; the fail branch holds only its
            // result form
            OmariFlowActivity refused = start(sendRequestFlow("", "").replace(
                    "\"successBinding\"", "\"failSteps\":[" + RESULT_FORM + "],\"successBinding\""));
            click(refused, "next");
            waitForForm(refused, "result");
            assertEquals(1, server.getRequests().size());
            assertEquals(Arrays.asList("Missing required item: messageType"), fieldTexts(refused));
            // binding again on resume adds no second error row
            refused.getSupportFragmentManager().findFragmentById(R.id.fragment_container).onResume();
            assertEquals(Arrays.asList("Missing required item: messageType"), fieldTexts(refused));
        } finally {
            server.stop();
        }
    }

    @Test
    public void backAndExitLeaveTheFlowForTheMainMenuAndStartTheUpload() throws Exception {
        loggedInLocally();
        OmariFlowActivity activity = start(form("one", "ENTRY", "", NEXT) + "," + form("two", "ENTRY", "",
                "{\"id\":\"back\",\"prompt\":\"Back\",\"back\":true},{\"id\":\"exit\",\"prompt\":\"Exit\",\"exit\":true}"));

        click(activity, "next");
        waitForForm(activity, "two");
        // The back button returns to form one; waitForForm confirms the step moved.
        click(activity, "back");
        waitForForm(activity, "one");
        click(activity, "next");
        // Exit is pressed without polling, so this relies on the step change to form two finishing
        // within click()'s idle.
        click(activity, "exit");

        // getNextStartedService hands back the earliest started service intent not yet taken.
        assertEquals(DocumentUploadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qrFieldShowsItsCodeAndPinPadBindsTheEncryptedPin() throws Exception {
        BackendServer server = new BackendServer();
        server.start(BackendServer.DEFAULT_PORT);
        try {
            LoginTestSupport.loggedIn(server, "263770000000", "1234");
            // The setter step fills response.reference before the QR form shows, so the code has
            // content to encode.
            OmariFlowActivity activity = start(
                    "{\"type\":\"VIEWMODEL_PROPERTY_SETTER\",\"viewModelPropertySetter\":{\"bindings\":["
                    + "{\"path\":\"response.reference\",\"value\":\"TX42\"}]}},"
                    + form("qr", "ENTRY", "{\"prompt\":\"Reference\",\"type\":\"QR_CODE\",\"binding\":{\"path\":\"response.reference\"}}", NEXT) + ","
                    + form("pin", "PIN", "{\"prompt\":\"PIN\",\"type\":\"PIN\",\"binding\":{\"path\":\"request.additionalData.pin\"}}", "") + ","
                    + form("after", "ENTRY", "", NEXT));
            ImageView qr = formView(activity).findViewById(R.id.imageview_formfield_qrcode);
            // A non-empty bitmap shows that a code image was drawn from the bound reference.
            assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0);

            click(activity, "next");
            waitForForm(activity, "pin");
            // four digits lock the digit keys, a delete frees them
            for (int key : new int[]{R.id.numpad1, R.id.numpad2, R.id.numpad3, R.id.numpad4}) {
                formView(activity).findViewById(key).performClick();
            }
            assertFalse(formView(activity).findViewById(R.id.numpad5).isEnabled());
            formView(activity).findViewById(R.id.numpadDel).performClick();
            assertTrue(formView(activity).findViewById(R.id.numpad5).isEnabled());
            // Re-entering 4 after the delete gives the PIN 1234; Enter submits it.
            for (int key : new int[]{R.id.numpad4, R.id.numpadEnter}) {
                formView(activity).findViewById(key).performClick();
            }

            waitForForm(activity, "after");
            // The key is the FutureKey stored at the device's current key index.
            FutureKey key = IocUtil.inject(FutureKeyDao.class).getByIndex(IocUtil.inject(DeviceDao.class).getSingle().getCurrentKeyIndex());
            // Expected value: the PIN block built from the user's number and 1234, 3DES-encrypted
            // with that key and hex-encoded. It is read from the view model through a dotted field
            // path.
            assertEquals(CryptoUtil.encrypt3DesHex(key.getKey(), CryptoUtil.constructPinBlock("263770000000", "1234")),
                    ReflectionUtil.getFieldValue(activity.getViewModel(), "request.additionalData.pin"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void cardCaptureStepMovesOn() throws Exception {
        loggedInLocally();
        // The card capture step has no part of its own. With paymentInstrument set to CARD, the
        // test only checks that the flow reaches the next form.
        OmariFlowActivity activity = start(
                "{\"type\":\"VIEWMODEL_PROPERTY_SETTER\",\"viewModelPropertySetter\":{\"bindings\":["
                + "{\"path\":\"paymentInstrument\",\"value\":\"CARD\"}]}},"
                + form("start", "ENTRY", "", NEXT) + ","
                + "{\"type\":\"CAPTURE_EXTERNAL\"}," + form("after", "ENTRY", "", NEXT));

        click(activity, "next");

        waitForForm(activity, "after");
    }

    @Test
    public void printStepLeavesTheReceiptInThePrinterOrItsErrorWithoutTheWaitDialog() throws Exception {
        loggedInLocally();
        // The device helper is set up and bound before the flow, so the print step finds a
        // printer.
        DeviceHelper.getInstance().init(RuntimeEnvironment.getApplication());
        DeviceHelper.getInstance().bindService();
        OmariFlowActivity activity = start(
                "{\"type\":\"VIEWMODEL_PROPERTY_SETTER\",\"viewModelPropertySetter\":{\"bindings\":["
                + "{\"path\":\"response.reference\",\"value\":\"TX42\"}]}},"
                + form("start", "ENTRY", "", NEXT) + ","
                + "{\"type\":\"PRINT_RECEIPT\",\"receipt\":{\"templateData\":\"#CT Cash Deposit\\n#LT Ref {{reference}}\\n\"}},"
                + form("after", "ENTRY", "", NEXT));

        click(activity, "next");

        waitForForm(activity, "after");
        List<String> printed = DeviceHelper.getInstance().getPrinter().getPrintedLines();
        // Only the last two printed lines are checked. The #CT line comes out with leading spaces
        // and the #LT line without, and {{reference}} is filled from the response.reference set
        // earlier.
        assertEquals(Arrays.asList("          Cash Deposit", "Ref TX42"), printed.subList(printed.size() - 2, printed.size()));

        // the date function fails on a response without "created"
        OmariFlowActivity failing = start(form("start", "ENTRY", "", NEXT) + ","
                + "{\"type\":\"PRINT_RECEIPT\",\"receipt\":{\"templateData\":\"#LT {{#date}}{{created}}{{/date}}\\n\"}}");
        click(failing, "next");
        // The error shows as a dialog fragment under CoreActivity.DIALOG_ERROR.
        waitUntil("error dialog", () -> failing.getSupportFragmentManager().findFragmentByTag(CoreActivity.DIALOG_ERROR) != null);
        // No progress dialog may still be showing once the error is up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    /** Image loaders running: each has its own dispatcher thread. */
    private static long picassoDispatchers() {
        // Counts live threads named Picasso-Dispatcher.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    @Test
    public void photoAndSignatureResultsBecomePendingDocuments() throws Exception {
        loggedInLocally();
        // Granting both permissions lets the photo click start the camera directly, with no
        // permission prompt in between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OmariFlowActivity activity = start(form("capture", "ENTRY",
                "{\"type\":\"PHOTO\",\"prompt\":\"Photo\",\"documentType\":\"CUSTOMER_PHOTO\",\"binding\":{\"path\":\"documentUris.photo\"}},"
                + "{\"type\":\"SIGNATURE\",\"prompt\":\"Signature\",\"documentType\":\"SIGNATURE\",\"binding\":{\"path\":\"documentUris.signature\"}}",
                NEXT) + ","
                + "{\"type\":\"DOCUMENT_PROPERTY_SETTER\",\"documentPropertySetter\":{"
                + "\"ownerName\":{\"value\":\"Tendai Moyo\"},\"status\":{\"value\":\"PENDING_UPLOAD\"}}},"
                + form("after", "ENTRY", "", NEXT));

        // the camera writes to the uri it was given
        formView(activity).findViewById(R.id.imageView_formField_photo).performClick();
        shadowOf(getMainLooper()).idle();
        // The camera intent the click started for a result. Its intent is replayed below as the
        // result.
        ShadowActivity.IntentForResult photo = shadowOf(activity).getNextStartedActivityForResult();
        // Counted before the result arrives, so the assertion below catches any dispatcher thread
        // added by rebinding.
        long loaders = picassoDispatchers();
        // An OK result with no data intent: the photo is expected at the uri the camera was given.
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, null);
        // on resume the form binds again, the photo shown through the app's own image loader
        activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).onResume();
        // An equal count means showing the photo started no extra image-loader thread.
        assertEquals(loaders, picassoDispatchers());

        // the agent signs and saves
        formView(activity).findViewById(R.id.imageView_formField_signature).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult signature = shadowOf(activity).getNextStartedActivityForResult();
        // The pad's header carries the field's prompt.
        assertEquals("Signature", signature.intent.getStringExtra("HEADER_TITLE"));
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, signature.intent).setup().get();
        shadowOf(getMainLooper()).idle();
        // Touches go to the first child of signature_pad. A down and a move draw a stroke to save.
        View drawing = ((ViewGroup) pad.findViewById(R.id.signature_pad)).getChildAt(0);
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        // (the file itself needs --add-opens java.base/java.io under Robolectric, so the stream is caught)
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The output extra's uri is mapped to this in-memory stream, so the saved image lands
        // there.
        shadowOf(pad.getContentResolver()).registerOutputStream(signature.intent.getParcelableExtra("output"), image);
        pad.findViewById(R.id.button_signature_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        assertTrue(image.size() > 0);
        // The pad's result code is handed back to the flow activity as the signature's result.
        shadowOf(activity).receiveResult(signature.intent, shadowOf(pad).getResultCode(), null);

        click(activity, "next");

        waitForForm(activity, "after");
        // Each pending document becomes "type displayName ownerName". The display name is the
        // field's prompt, and the owner name comes from the DOCUMENT_PROPERTY_SETTER step.
        Set<String> pending = new HashSet<>();
        for (Document document : IocUtil.inject(DocumentDao.class).getPending()) {
            pending.add(document.getType() + " " + document.getDisplayName() + " " + document.getOwnerName());
        }
        assertEquals(new HashSet<>(Arrays.asList("CUSTOMER_PHOTO Photo Tendai Moyo", "SIGNATURE Signature Tendai Moyo")), pending);
    }

    /** The app with the string resource simulate read as "true". */
    public static class SimulatingApplication extends Application {

        /**
         * Built once and cached, so every call returns the same Resources.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // Wraps the base's assets, display metrics and configuration, so all other lookups
                // behave as before.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only getString(int) is overridden, so other ways of reading this
                        // resource still see the real value.
                        return id == R.string.simulate ? "true" : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    @Config(application = SimulatingApplication.class)
    public void simulationCapturesAndAnswersTheRequestWithoutTheBackend() throws Exception {
        loggedInLocally();
        // A card capture step sits between the start form and the request. No server runs in this
        // test.
        OmariFlowActivity activity = start(sendRequestFlow("REQUEST", "{\"type\":\"CAPTURE_EXTERNAL\"},"));

        click(activity, "next");

        waitForForm(activity, "result");
        // With simulation on, the capture step counts as valid.
        assertTrue(activity.getViewModel().validateCaptureExternal());
        // The result text comes from simulateResponseBindings, not from any backend.
        assertEquals(Arrays.asList("Simulated"), fieldTexts(activity));
    }
}
