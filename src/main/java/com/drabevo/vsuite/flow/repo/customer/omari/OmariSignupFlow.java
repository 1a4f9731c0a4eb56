/*
 * Builds a registration flow for a new customer. A basic form captures names, national ID, mobile
 * number, card and date of birth, then an AUTH request of extended type NEW_USER_KYC looks the
 * customer up. On success the view model switches to a MANAGEMENT request carrying the returned
 * national ID and reference. A confirmation, the final transaction request and a result form
 * follow, with no signature step. Once the steps are built, the constructor adjusts fields on the
 * enterBasicInformation form by name.
 */
package com.drabevo.vsuite.flow.repo.customer.omari;

import com.drabevo.vsuite.flow.enums.AndroidInputType;
import com.drabevo.vsuite.flow.model.flow.FlowBuilder;
import com.drabevo.vsuite.flow.repo.flows.SignupFlow;

import java.util.LinkedHashMap;

public class OmariSignupFlow extends SignupFlow {

    /**
     * activeCard feeds the card number field's active flag. product goes only into the lookup
     * request, while currencyCode goes into both the lookup and the MANAGEMENT request that
     * follows it. extraIds is passed to extendedInformationForm(int), which this class overrides
     * to return no steps.
     */
    public OmariSignupFlow(String product, boolean activeCard, int extraIds, String currencyCode) {
        super();
        // The lookup follows the same sequence as ActivateCardFlow. Returning to the step resets
        // messageType to AUTH so the lookup is sent again, and a failed lookup ends on the
        // authResultForm result form. The final request succeeds only on responseCode 000, after
        // which captured documents take the response's USER id and last name and the status
        // PENDING_UPLOAD. In simulation, a 000 response with receipt instructions is supplied.
        title("Register Customer").icon("icon_sign_up").steps(
                omariBasicInformationForm(activeCard).onEnterSteps(
                        prefillSignUp().simulateOnly()
                ),
                sendRequest().progressMessage("Searching for customer...")
                        .onEnterSteps(
                                setViewModelProperties(
                                        requestBinding("messageType", "AUTH"),
                                        requestBinding("type", "ADMINISTRATIVE"),
                                        requestBinding("extendedType", "NEW_USER_KYC"),
                                        requestBinding("debitAccount.product", product),
                                        requestBinding("debitAccount.type", "00"),
                                        requestBinding("currencyCode", currencyCode)
                                )
                        ).onReturnSteps(
                                setViewModelProperties(
                                        requestBinding("messageType", "AUTH")
                                )
                        ).successSteps(
                                setViewModelProperties(
                                        requestBinding("messageType", "MANAGEMENT"),
                                        requestBinding("type", "ADMINISTRATIVE"),
                                        requestBinding("extendedType", "NEW_USER_KYC"),
                                        requestAddDataBinding("USER.nationalId", responseAddDataBinding("USER.nationalId")),
                                        requestBinding("currencyCode", currencyCode),
                                        requestBinding("originalReference", responseBinding("reference"))
                                )
                        ).failSteps(
                                resultForm().name("authResultForm")
                        )
        ).steps(
                extendedInformationForm(extraIds)
        ).steps(
                confirmForm(),
                sendRequest().resource("transaction")
                        .successBinding(responseBinding("responseCode", "000"))
                        .successSteps(
                                setDocumentProperties()
                                        .ownerId(
                                                responseAddDataBinding("USER.id")
                                        )
                                        .status("PENDING_UPLOAD")
                                        .ownerName(
                                                responseAddDataBinding("USER.lastName")
                                        )
                        ).simulateResponseBindings(
                                responseBinding("responseCode", "000"),
                                responseBinding("additionalData.RECEIPT_DATA.additionalData", new LinkedHashMap()),
                                responseAddDataBinding("RECEIPT_DATA.additionalData.instructions",
                                        "A new customer account has been created.\n\n" +
                                                "A temporary PIN has been sentto the customer, they should now dial the bank shortcode set their mobile pin."
                                )
                        ), resultForm()
        );

        // Card number is set to not required after the form is built, so activeCard only sets the
        // field's active flag and never makes the field mandatory.
        findForm("enterBasicInformation")
                .modifyField(
                        "cardNumber",
                        new FlowBuilder.FieldBuilder.FieldModifier() {
                            @Override
                            public void modify(FlowBuilder.FieldBuilder field) {
                                field.required(false);
                            }
                        }
                )
                .modifyField("nationalId", new FlowBuilder.FieldBuilder.FieldModifier() {
                    @Override
                    public void modify(FlowBuilder.FieldBuilder builder) {
                        // The national ID is bound to USER.nationalId in the request's additional
                        // data, with the same check used in ActivateCardFlow. For example,
                        // 63-1234567 F 12 and 631234567F12 pass, but 6312345F12 fails because its
                        // middle part has only five digits.
                        builder.binding(requestAddDataBinding("USER.nationalId"))
                                .validations(
                                        matchesRegex("^\\d{2}-?\\d{6,7}\\s?[a-zA-Z]\\s?\\d{2}$")
                                                .errorText("Wrong format, must match 00-000000 A 00")
                                );
                    }
                });
    }

    /**
     * The form is named enterBasicInformation for the constructor's findForm lookup. First and
     * last names must be one or more characters with no digits and no whitespace, so O'Brien
     * passes while Mary Ann and J0hn fail. Date of birth is typed as dd/MM/yyyy and bound as
     * yyyy-MM-dd, and only the typed format is checked, with no age rule.
     */
    protected static FlowBuilder.FormBuilder omariBasicInformationForm(boolean activeCard) {
        return form("Enter Basic Information")
                .name("enterBasicInformation")
                .fields(
                        field("First Name")
                                .name("firstName")
                                .binding(requestAddDataBinding("USER.firstName"))
                                .validations(
                                        matchesRegex("^[^\\d\\s]+$").errorText("Must not contain digits or spaces")
                                ),
                        field("Last Name")
                                .name("lastName")
                                .binding(requestAddDataBinding("USER.lastName"))
                                .validations(
                                        matchesRegex("^[^\\d\\s]+$").errorText("Must not contain digits or spaces")
                                ),
                        field("National Id")
                                .name("nationalId")
                                .binding(requestAddDataBinding("USER.nationalId")),
                        field("Mobile Number")
                                .name("mobileNumber")
                                .binding(requestAddDataBinding("USER.contactDetail.mobileNumber"))
                                .androidInputType(AndroidInputType.TYPE_CLASS_PHONE),
                        field("Card Number")
                                .name("cardNumber")
                                .binding(requestBinding("card.pan"))
                                .androidInputType(AndroidInputType.TYPE_CLASS_NUMBER).active(activeCard),
                        field("Date of Birth (dd/mm/yyyy)")
                                .name("dateOfBirth")
                                .binding(requestAddDataBinding("USER.dateOfBirth"))
                                .type("DATE")
                                .dateFormat("dd/MM/yyyy")
                                .bindingDateFormat("yyyy-MM-dd")
                                .validations(
                                        matchesRegex("\\d{2}\\/\\d{2}\\/\\d{4}").errorText("Invalid date format, must be dd/mm/yyyy")
                                )
                ).buttons(nextButton()).exitOnBackPressed();
    }

    /**
     * Returns an empty array whatever extraIds is, so the constructor's
     * steps(extendedInformationForm(extraIds)) call passes no forms between the lookup and the
     * confirmation.
     */
    protected FlowBuilder.StepBuilder[] extendedInformationForm(int extraIds) {
        return new FlowBuilder.StepBuilder[0];
    }
}
