/*
 * Builds a registration flow that ties a card to an existing customer. It collects basic details,
 * then sends an AUTH request of extended type LATE_CARD_BIND to look the customer up. On success
 * the view model switches to a MANAGEMENT request that carries the returned national ID and
 * reference forward. KYC and photo forms, a confirmation, a signature and a final transaction
 * request follow, and that request tags the captured documents with the customer from its
 * response. Once the steps are added, the constructor finds forms by name and adjusts their
 * fields, so those names must match the forms' names.
 */
package com.drabevo.vsuite.flow.repo.customer.omari;

import com.drabevo.vsuite.flow.enums.AndroidInputType;
import com.drabevo.vsuite.flow.model.flow.FlowBuilder;
import com.drabevo.vsuite.flow.repo.flows.SignupFlow;
import com.drabevo.vsuite.flow.util.Util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class ActivateCardFlow extends SignupFlow {

    /**
     * product goes only into debitAccount.product of the lookup request, while currencyCode is set
     * on the lookup and again on the MANAGEMENT request that replaces it. The final transaction
     * counts as successful only when responseCode is 000. Each captured document then takes its
     * owner id and owner name from the response's USER id and last name, with status
     * PENDING_UPLOAD. In simulation, a 000 response with receipt instructions is supplied instead.
     */
    public ActivateCardFlow(String product, String currencyCode) {
        super();
        // The lookup's success steps overwrite messageType with MANAGEMENT and copy the response's
        // reference into originalReference, which links the later transaction to this lookup. The
        // return steps set messageType back to AUTH, so coming back to this step sends a lookup
        // again rather than the MANAGEMENT message. A failed lookup ends on a result form named
        // authResultForm.
        title("Register Customer").icon("icon_sign_up").steps(
                basicInformationForm(true).onEnterSteps(
                        prefillSignUp().simulateOnly()
                ),
                sendRequest().progressMessage("Searching for customer...")
                        .onEnterSteps(
                                setViewModelProperties(
                                        requestBinding("messageType", "AUTH"),
                                        requestBinding("type", "ADMINISTRATIVE"),
                                        requestBinding("extendedType", "LATE_CARD_BIND"),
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
                                        requestBinding("extendedType", "LATE_CARD_BIND"),
                                        requestAddDataBinding("USER.nationalId", responseAddDataBinding("USER.nationalId")),
                                        requestBinding("currencyCode", currencyCode),
                                        requestBinding("originalReference", responseBinding("reference"))
                                )
                        ).failSteps(
                                resultForm().name("authResultForm")
                        )
        ).steps(
                extendedInformationForm()
        ).steps(
                confirmForm().fields(
                        field("Customer").binding(responseAddDataBinding("customerType"))
                )
        ).steps(
                signatureForm(),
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

        // Three changes are chained on the basic form: card number becomes optional, the
        // nationalId field gets a new binding and a format check, and a card expiry field is
        // inserted after cardNumber. The expiry is shown as yy/MM but bound as yyyy-MM-dd under
        // card.expiry, and it starts from a fixed default built by Util.dateStringFrom. Its
        // pattern also matches an empty string, so a blank value is accepted as well as one such
        // as 27/06.
        findForm("enterBasicInformation").modifyField("cardNumber", new FlowBuilder.FieldBuilder.FieldModifier() {
            @Override
            public void modify(FlowBuilder.FieldBuilder field) {
                field.required(false);
            }
        }).modifyField("nationalId", new FlowBuilder.FieldBuilder.FieldModifier() {
            @Override
            public void modify(FlowBuilder.FieldBuilder builder) {
                // The pattern takes two digits, an optional hyphen, six or seven digits, one
                // letter and two digits, with an optional single space on either side of the
                // letter. Both 63-1234567 F 12 and 631234567F12 pass, while 63-12345 F 12 fails
                // because it has only five middle digits.
                builder.binding(requestAddDataBinding("USER.nationalId"))
                        .validations(
                                matchesRegex("^\\d{2}-?\\d{6,7}\\s?[a-zA-Z]\\s?\\d{2}$")
                                        .errorText("Wrong format, must match 00-000000 A 00")
                        );
            }
        }).fieldsAfter("cardNumber",
                field("Card Expiry (yy/mm)").binding(requestBinding("card.expiry", Util.dateStringFrom(2025, 12, 1)))
                        .type("DATE")
                        .dateFormat("yy/MM")
                        .bindingDateFormat("yyyy-MM-dd")
                        .required(false)
                        .active(true)
                        .validations(
                                matchesRegex("^(\\d{2}\\/\\d{2})?$").errorText("Invalid date format, must be yy/mm")
                        )
        );

        findForm("enterFurtherKYCInformation").modifyField("dateOfBirth", new FlowBuilder.FieldBuilder.FieldModifier() {
            @Override
            public void modify(FlowBuilder.FieldBuilder field) {
                // The expression builds today's month and day 18 years back with the
                // java.util.Date constructor, whose year is counted from 1900 just as getYear is,
                // so the two offsets cancel. The entered value must fall strictly before that
                // date.
                field.validations(beanShellEval("value.before(new Date(now.getYear()-18,now.getMonth(),now.getDate()))").errorText("Age must be 18 years or older"));
            }
        });

        // The NRC photo forms built by extendedInformationForm are retitled to say ID. Their
        // fields are bound to the customerIDFront document, although the override below first gave
        // them customerNrcFront.
        findForm("captureCustomerNRCFront").title("Capture Customer ID Front").modifyField("customerNRCFront", new FlowBuilder.FieldBuilder.FieldModifier() {
            @Override
            public void modify(FlowBuilder.FieldBuilder field) {
                field.prompt("Customer ID Front").binding(documentBinding("customerIDFront"));
            }
        });

        // The back of the ID gets the same retitling, with its field bound to customerIDBack
        // instead of customerNrcBack.
        findForm("captureCustomerNRCBack").title("Capture Customer ID Back").modifyField("customerNRCBack", new FlowBuilder.FieldBuilder.FieldModifier() {
            @Override
            public void modify(FlowBuilder.FieldBuilder field) {
                field.prompt("Customer ID Back").binding(documentBinding("customerIDBack"));
            }
        });
    }

    /**
     * Returns four steps in order: a KYC form named enterFurtherKYCInformation, then photo
     * captures for the customer, the NRC front and the NRC back, each with only a next button. The
     * constructor's findForm calls depend on these forms and their fields being found under the
     * names it uses.
     */
    @Override
    protected FlowBuilder.StepBuilder[] extendedInformationForm() {
        return Arrays.asList(
                form("Enter Further KYC Information")
                        .name("enterFurtherKYCInformation")
                        .fields(
                                field("Gender").binding(
                                        requestAddDataBinding("USER.gender")
                                ).options(
                                        option("Male", "M"),
                                        option("Female", "F")
                                ),
                                field("Date of Birth (dd/mm/yyyy)")
                                        .name("dateOfBirth")
                                        .binding(requestAddDataBinding("USER.dateOfBirth"))
                                        .type("DATE")
                                        .dateFormat("dd/MM/yyyy")
                                        .bindingDateFormat("yyyy-MM-dd")
                                        .validations(
                                                matchesRegex("\\d{2}\\/\\d{2}\\/\\d{4}").errorText("Invalid date format, must be dd/mm/yyyy")
                                        ),
                                field("Email Address")
                                        .name("emailAddress")
                                        .binding(
                                                requestAddDataBinding("USER.contactDetail.emailAddress").value("OPTIONAL_REQUIRED")
                                        )
                                        .androidInputType(AndroidInputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                                        .required(false)
                                        .validations(
                                                matchesRegex("(^\\s*$|^.*@.*\\..*$)").errorText("Invalid email address")
                                        ),
                                field("Address Line 1").binding(
                                        requestAddDataBinding("USER.contactDetail.addressLine1")
                                ).validations(
                                        matchesRegex("(\\s|[a-zA-Z\\d])+").errorText("Address field is required and must contain only alphanumeric characters")
                                ),
                                field("Address Line 2").binding(
                                        requestAddDataBinding("USER.contactDetail.addressLine2")
                                ).required(false).validations(
                                        matchesRegex("(\\s|[a-zA-Z\\d])+").errorText("Wrong format, must include only alphanumeric characters")
                                ),
                                field("City").binding(
                                        requestAddDataBinding("USER.contactDetail.city")
                                ),
                                field("Country").binding(
                                        requestAddDataBinding("USER.contactDetail.country")
                                ).options(
                                        option("Zimbabwe", "ZWE")
                                )
                        ).buttons(nextButton()),
                form("Capture Customer Photo").fields(
                        field("Customer Photo").type("PHOTO").binding(documentBinding("customerPhoto")).documentType("CUSTOMER_PHOTO")
                ).buttons(nextButton()),
                form("Capture Customer NRC Front").fields(
                        field("Customer NRC Front").type("PHOTO").binding(documentBinding("customerNrcFront")).documentType("NATIONAL_ID")
                ).buttons(nextButton()),
                form("Capture Customer NRC Back").fields(
                        field("Customer NRC Back").type("PHOTO").binding(documentBinding("customerNrcBack")).documentType("NATIONAL_ID")
                ).buttons(nextButton())
        ).toArray(new FlowBuilder.StepBuilder[0]);
    }

    /**
     * Builds on SignupFlow's own extendedInformationForm(), not the override above, and appends
     * photo captures for extra IDs. A value of 0 or less adds none, 1 adds the required Additional
     * ID 1, and 2 or more adds it plus an optional Additional ID 2.
     */
    protected FlowBuilder.StepBuilder[] extendedInformationForm(int extraIds) {
        // The steps are copied into a LinkedList because the list from Arrays.asList has a fixed
        // size, and calling add on it would throw UnsupportedOperationException.
        List<FlowBuilder.StepBuilder> result = new LinkedList<>(Arrays.asList(
                super.extendedInformationForm()
        ));
        if (extraIds > 0) {
            result.add(
                    form("Capture Additional ID 1").fields(
                            field("Additional ID 1").type("PHOTO").binding(documentBinding("additionalId1")).documentType("OTHER_IDENTIFICATION")
                    ).buttons(nextButton())
            );
        }
        // This is checked separately from the first test, so for extraIds of 2 both captures are
        // added, in order.
        if (extraIds > 1) {
            result.add(
                    form("Capture Additional ID 2").fields(
                            field("Additional ID 2").type("PHOTO").required(false).binding(documentBinding("additionalId2")).documentType("OTHER_IDENTIFICATION")
                    ).buttons(nextButton())
            );
        }
        return result.toArray(new FlowBuilder.StepBuilder[0]);
    }

    /**
     * Names the form enterBasicInformation so that the constructor's findForm lookup reaches it.
     * cardActive sets the card number field's active flag, and the constructor passes true. Back
     * on this form exits the flow.
     */
    protected static FlowBuilder.FormBuilder basicInformationForm(boolean cardActive) {
        return form("Enter Basic Information")
                .name("enterBasicInformation")
                .fields(
                        field("Mobile Number")
                                .name("mobileNumber")
                                .binding(requestAddDataBinding("USER.contactDetail.mobileNumber"))
                                .androidInputType(AndroidInputType.TYPE_CLASS_PHONE),
                        field("Card Number")
                                .name("cardNumber")
                                .binding(requestBinding("card.pan"))
                                .androidInputType(AndroidInputType.TYPE_CLASS_NUMBER).active(cardActive)
                ).buttons(nextButton()).exitOnBackPressed();
    }
}
