package com.drabevo.vsuite.android.core.viewmodel.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabevo.vsuite.android.core.model.dao.UserDao;
import com.drabevo.vsuite.android.core.model.entity.User;
import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.util.JsonUtil;
import com.drabevo.vsuite.android.core.viewmodel.login.LoginTestSupport;
import com.drabevo.vsuite.flow.model.flow.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FlowViewModelTest {

    private final List<String> shown = new ArrayList<>();

    private FlowViewModel start(String steps) {
        FlowViewModel viewModel = new FlowViewModel();
        viewModel.setOnStepChangedHandler(() -> {
            if (viewModel.getCurrentStep().getForm() != null)
                shown.add(viewModel.getCurrentStep().getForm().getName());
        });
        viewModel.setFlow(JsonUtil.fromJson("{\"title\":\"Test\",\"steps\":[" + steps + "]}", Flow.class));
        viewModel.startFlow();
        return viewModel;
    }

    private static String form(String name) {
        return form(name, "");
    }

    private static String form(String name, String more) {
        return "{\"type\":\"FORM\",\"form\":{\"name\":\"" + name + "\"}" + more + "}";
    }

    private void storeUser() {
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
            String steps = "{\"type\":\"VIEWMODEL_PROPERTY_SETTER\",\"viewModelPropertySetter\":{\"bindings\":[{\"path\":\"request.messageType\",\"value\":\"REQUEST\"}]}},"
                    + "{\"type\":\"SEND_REQUEST\",\"sendRequest\":{\"resource\":\"%s\",\"successBinding\":{\"path\":\"response.responseCode\",\"value\":\"000\"},"
                    + "\"successSteps\":[" + form("approved") + "],\"failSteps\":[" + form("declined") + "]}}";

            FlowViewModel accepted = start(String.format(steps, "transaction"));
            accepted.sendRequest();
            accepted.onSendRequestComplete();

            // an unknown resource is refused; FlowActivity then hands the exception over
            FlowViewModel refused = start(String.format(steps, "unknown"));
            try {
                refused.sendRequest();
            } catch (Exception e) {
                refused.handleRequestException(e);
            }
            refused.onSendRequestComplete();

            assertEquals(Arrays.asList("approved", "declined"), shown);
            assertEquals(1, server.getRequests().size());
            assertTrue(refused.getResponse().get("errorMessage").toString().contains("unknown"));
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

        viewModel.goToNextStep();
        viewModel.goToNextStep();
        viewModel.goToNextStep();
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

        viewModel.goToNextStep();
        viewModel.goToPreviousStep();

        assertEquals(Arrays.asList("a", "b", "a"), shown);
    }
}
