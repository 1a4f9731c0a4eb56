package com.drabevo.vsuite.flow.model.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * The request of a SEND_REQUEST step: the backend resource, the progress texts, the binding whose
 * value marks success, the steps branched into on success or failure, and the response values set
 * in simulation.
 */
public class SendRequest {

    String resource;
    String progressTitle;
    String progressMessage;
    Binding successBinding;
    List<Step> successSteps;
    List<Step> failSteps;
    List<Binding> simulateResponseBindings = new ArrayList<>();

    public SendRequest() {
    }

    public String getResource() {
        return resource;
    }

    public String getProgressTitle() {
        return progressTitle;
    }

    public String getProgressMessage() {
        return progressMessage;
    }

    public Binding getSuccessBinding() {
        return successBinding;
    }

    public List<Step> getSuccessSteps() {
        return successSteps;
    }

    public List<Step> getFailSteps() {
        return failSteps;
    }

    public List<Binding> getSimulateResponseBindings() {
        return simulateResponseBindings;
    }
}
