/*
 * Inserts a required numeric Card Number field after mobileNumber on the inherited enterDetails
 * form, binding it to the request's creditAccount.id.
 */
package com.drabevo.vsuite.flow.repo.customer.omari;

import com.drabevo.vsuite.flow.enums.AndroidInputType;
import com.drabevo.vsuite.flow.repo.flows.TokenWithdrawalFlow;

public class OmariTokenWithdrawalFlow extends TokenWithdrawalFlow {

    public OmariTokenWithdrawalFlow() {
        findForm("enterDetails")
                .fieldsAfter("mobileNumber", field("Card Number")
                .binding(requestBinding("creditAccount.id"))
                .androidInputType(AndroidInputType.TYPE_CLASS_NUMBER).required(true));
    }
}
