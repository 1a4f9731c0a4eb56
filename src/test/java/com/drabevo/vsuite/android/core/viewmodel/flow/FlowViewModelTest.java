/*
 * Tests FlowViewModel without a UI. A flow is built from a JSON array of steps, and the
 * step-changed handler records the form name each time a form step becomes current, so the
 * recorded list is the order of visited screens. Request tests run against a local BackendServer
 * after login and check what it received. The KYC tests also check that documents are uploaded
 * before the request that names them. The navigation tests only call goToNextStep and
 * goToPreviousStep and compare the recorded names.
 */
package com.drabevo.vsuite.android.core.viewmodel.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.net.Uri;

import com.drabevo.vsuite.android.core.exception.ApiException;
import com.drabevo.vsuite.android.core.model.dao.DocumentDao;
import com.drabevo.vsuite.android.core.model.dao.UserDao;
import com.drabevo.vsuite.android.core.model.entity.Document;
import com.drabevo.vsuite.android.core.model.entity.User;
import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.util.JsonUtil;
import com.drabevo.vsuite.android.core.util.ReflectionUtil;
import com.drabevo.vsuite.android.core.viewmodel.login.LoginTestSupport;
import com.drabevo.vsuite.flow.model.flow.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FlowViewModelTest {

    /**
     * Form names in the order they became current, filled by the handler that start sets.
     */
    private final List<String> shown = new ArrayList<>();

    private FlowViewModel start(String steps) {
        FlowViewModel viewModel = new FlowViewModel();
        // Set before startFlow, so the first step is recorded too.
        viewModel.setOnStepChangedHandler(() -> {
            if (viewModel.getCurrentStep().getForm() != null)
                shown.add(viewModel.getCurrentStep().getForm().getName());
        });
        // Wraps the given comma-separated step objects into a flow with a fixed title.
        viewModel.setFlow(JsonUtil.fromJson("{\"title\":\"Test\",\"steps\":[" + steps + "]}", Flow.class));
        viewModel.startFlow();
        return viewModel;
    }

    private static String form(String name) {
        return form(name, "");
    }

    private static String form(String name, String more) {
        // The extra text goes right after the form object, so it has to start with a comma to add
        // step properties such as ,"active":false.
        return "{\"type\":\"FORM\",\"form\":{\"name\":\"" + name + "\"}" + more + "}";
    }

    private void storeUser() {
        // Stores a single user with only a number set; the navigation tests call this before their
        // flow starts.
        User user = new User();
        user.setMsisdn("263770000000");
        IocUtil.inject(UserDao.class).replace(user);
    }

    @Test
    public void sendRequestStepTakesSuccessOrFailBranchByTheResponse() throws Exception {
        BackendServer server = new BackendServer();
        server.start(BackendServer.DEFAULT_PORT);
        try {
            LoginTestSupport.loggedIn(server, "263770000000", "1234");
            // %s is the resource. The setter step fills request.messageType before SEND_REQUEST.
            // The success binding compares response.responseCode with 000 to choose between
            // successSteps and failSteps.
            String steps = "{\"type\":\"VIEWMODEL_PROPERTY_SETTER\",\"viewModelPropertySetter\":{\"bindings\":[{\"path\":\"request.messageType\",\"value\":\"REQUEST\"}]}},"
                    + "{\"type\":\"SEND_REQUEST\",\"sendRequest\":{\"resource\":\"%s\",\"successBinding\":{\"path\":\"response.responseCode\",\"value\":\"000\"},"
                    + "\"successSteps\":[" + form("approved") + "],\"failSteps\":[" + form("declined") + "]}}";

            // The transaction resource yields 000, so approved is shown.
            FlowViewModel accepted = start(String.format(steps, "transaction"));
            accepted.sendRequest();
            // The branch is entered only in onSendRequestComplete, after the send.
            accepted.onSendRequestComplete();

            // an unknown resource is refused; FlowActivity then hands the exception over
            FlowViewModel refused = start(String.format(steps, "unknown"));
            try {
                refused.sendRequest();
            } catch (Exception e) {
                // The exception ends up as an errorMessage in the response, and the success
                // binding then fails, so declined is shown.
                refused.handleRequestException(e);
            }
            refused.onSendRequestComplete();

            assertEquals(Arrays.asList("approved", "declined"), shown);
            // Only the accepted request reached the backend.
            assertEquals(1, server.getRequests().size());
            assertTrue(refused.getResponse().get("errorMessage").toString().contains("unknown"));
        } finally {
            server.stop();
        }
    }

    /** A photo kept as a document record, as a photo field leaves it. */
    private static File storedPhoto(File photo, String type) throws Exception {
        // Writes a 4 by 4 JPEG into the given file and stores a Document with the file's URI as id
        // and the given type.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(photo));
        Document document = new Document();
        document.setId(Uri.fromFile(photo).toString());
        document.setType(type);
        IocUtil.inject(DocumentDao.class).replace(document);
        return photo;
    }

    /**
     * Builds a KYC management request with a national id and sends it to transaction, with no
     * branch steps.
     */
    private static final String KYC_STEPS = "{\"type\":\"VIEWMODEL_PROPERTY_SETTER\",\"viewModelPropertySetter\":{\"bindings\":["
            + "{\"path\":\"request.messageType\",\"value\":\"MANAGEMENT\"},{\"path\":\"request.extendedType\",\"value\":\"NEW_USER_KYC\"},"
            + "{\"path\":\"request.additionalData.nationalId\",\"value\":\"63-123456A-00\"}]}},"
            + "{\"type\":\"SEND_REQUEST\",\"sendRequest\":{\"resource\":\"transaction\"}}";

    @Test
    public void kycRequestUploadsItsDocumentsFirstAndSendsTheirIds() throws Exception {
        BackendServer server = new BackendServer();
        server.start(BackendServer.DEFAULT_PORT);
        try {
            LoginTestSupport.loggedIn(server, "263770000000", "1234");
            File photo = storedPhoto(File.createTempFile("national-id", ".jpg"), "NATIONAL_ID");

            FlowViewModel viewModel = start(KYC_STEPS);
            // a photo field stores its uri at its document binding
            ReflectionUtil.setFieldValue(viewModel, "documentUris.nationalId", Uri.fromFile(photo));
            viewModel.sendRequest();

            // The one uploaded document; its type comes from the stored record.
            Map<String, Object> uploaded = server.getDocuments().values().iterator().next();
            assertEquals("NATIONAL_ID", uploaded.get("type"));
            Map<?, ?> sent = (Map<?, ?>) server.getRequests().values().iterator().next().get("additionalData");
            // additionalData.KYC_DOCUMENT_IDS in the request maps each document type to the id the
            // backend gave that document on upload.
            assertEquals(uploaded.get("id"), ((Map<?, ?>) sent.get("KYC_DOCUMENT_IDS")).get("NATIONAL_ID"));
            // After a successful send, both the photo file and its record are gone.
            assertFalse(photo.exists());
            assertFalse(IocUtil.inject(DocumentDao.class).exists(Uri.fromFile(photo).toString()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void kycRequestSentAgainAfterAFailedUploadPassesOverTheDocumentAlreadyUploaded() throws Exception {
        BackendServer server = new BackendServer();
        server.start(BackendServer.DEFAULT_PORT);
        try {
            LoginTestSupport.loggedIn(server, "263770000000", "1234");
            File front = storedPhoto(File.createTempFile("id-front", ".jpg"), "ID_FRONT");
            File back = storedPhoto(File.createTempFile("id-back", ".jpg"), "ID_BACK");
            // The back photo's record stays but its file is deleted, so its upload fails.
            back.delete();
            FlowViewModel viewModel = start(KYC_STEPS);
            ReflectionUtil.setFieldValue(viewModel, "documentUris.front", Uri.fromFile(front));
            ReflectionUtil.setFieldValue(viewModel, "documentUris.back", Uri.fromFile(back));
            try {
                viewModel.sendRequest();
                fail("the upload of a missing file succeeded");
            } catch (ApiException expected) {
                // The front document was uploaded before the failure, so its file is already gone.
                assertFalse(front.exists());
            }

            // the photo is taken again, and the request sent again
            storedPhoto(back, "ID_BACK");
            // On the second send the front document is passed over and the back one uploads before
            // the request goes out. That gives 1 + 1 = 2 documents and 1 request, none of them
            // from the failed try.
            viewModel.sendRequest();

            assertEquals(2, server.getDocuments().size());
            assertEquals(1, server.getRequests().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void enterStepsRunOnceBeforeTheirStepAndReturnStepsOnceOnTheWayBack() {
        storeUser();
        FlowViewModel viewModel = start(form("a") + ","
                + form("b", ",\"onEnterSteps\":[" + form("enter") + "],\"onReturnSteps\":[" + form("return") + "]") + ","
                + form("c"));

        // Three steps forward: a to enter (b's onEnterSteps run before b), enter to b, then b to
        // c.
        viewModel.goToNextStep();
        viewModel.goToNextStep();
        viewModel.goToNextStep();
        // Three steps back: c to return (b's onReturnSteps run on the way back into b), return to
        // b, then b to a; neither extra step runs twice.
        viewModel.goToPreviousStep();
        viewModel.goToPreviousStep();
        viewModel.goToPreviousStep();

        assertEquals(Arrays.asList("a", "enter", "b", "c", "return", "b", "a"), shown);
    }

    @Test
    public void inactiveAndSimulateOnlyStepsArePassedOverBothWays() {
        storeUser();
        FlowViewModel viewModel = start(form("a") + ","
                + form("inactive", ",\"active\":false") + ","
                + form("simulated", ",\"simulateOnly\":true") + ","
                + form("b"));

        // One step each way, a to b and then b to a, passing over both the step with active false
        // and the step with simulateOnly true.
        viewModel.goToNextStep();
        viewModel.goToPreviousStep();

        assertEquals(Arrays.asList("a", "b", "a"), shown);
    }
}
