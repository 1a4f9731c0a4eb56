package com.drabevo.vsuite.flow.model.flow;

/**
 * The part of a PRINT_RECEIPT step: the receipt template, one directive line per printed line
 * ("#CT Total: {{amount}}"), rendered against the flow's response.
 */
public class Receipt {

    String templateData;

    public Receipt() {
    }

    public String getTemplateData() {
        return templateData;
    }
}
