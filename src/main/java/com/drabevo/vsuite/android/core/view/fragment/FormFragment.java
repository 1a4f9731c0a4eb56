/*
 * Renders the current FORM step of a FlowViewModel as input views and buttons, and writes each
 * edit back to the view model through binding paths with ReflectionUtil. onCreateView picks a
 * layout by form kind and response outcome. onResume then calls bindForm, which fills the titles,
 * progress bar, result image, fields and buttons, so everything is rebuilt from the view model on
 * each resume. Photo, crop and signature capture launch other activities and finish in one
 * replaceable onActivityResultHandler, recording the files they produce through DocumentDao.
 * Fields validate on focus loss and all together when a next button is pressed; views are found
 * again by their field_ index tag.
 */
package com.drabevo.vsuite.android.core.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.torvotia.currencyedittext.CurrencyEditText;
import com.drabevo.vsuite.android.core.R;
import com.drabevo.vsuite.android.core.model.dao.ApplicationSettingDao;
import com.drabevo.vsuite.android.core.model.dao.DocumentDao;
import com.drabevo.vsuite.android.core.model.entity.ApplicationSetting;
import com.drabevo.vsuite.android.core.model.entity.Document;
import com.drabevo.vsuite.android.core.util.BitmapUtil;
import com.drabevo.vsuite.android.core.util.CameraUtil;
import com.drabevo.vsuite.android.core.util.DateUtil;
import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.util.JsonUtil;
import com.drabevo.vsuite.android.core.util.MsisdnUtil;
import com.drabevo.vsuite.android.core.util.ReflectionUtil;
import com.drabevo.vsuite.android.core.util.ResourceUtil;
import com.drabevo.vsuite.android.core.util.StringUtil;
import com.drabevo.vsuite.android.core.view.activity.SignatureActivity;
import com.drabevo.vsuite.android.core.view.fragment.dialog.DateDialogBuilder;
import com.drabevo.vsuite.android.core.viewmodel.flow.FlowViewModel;
import com.drabevo.vsuite.flow.enums.AndroidInputType;
import com.drabevo.vsuite.flow.model.flow.Binding;
import com.drabevo.vsuite.flow.model.flow.Button;
import com.drabevo.vsuite.flow.model.flow.Field;
import com.drabevo.vsuite.flow.model.flow.FieldValidation;
import com.drabevo.vsuite.flow.model.flow.FlowBuilder;
import com.drabevo.vsuite.flow.model.flow.Form;
import com.drabevo.vsuite.flow.model.flow.Option;
import com.drabevo.vsuite.flow.model.flow.Step;
import com.drabevo.vsuite.flow.model.validator.FieldValidator;
import com.drabevo.vsuite.flow.model.validator.IsEmptyValidator;
import com.drabevo.vsuite.flow.model.validator.RegexValidator;
import com.drabevo.vsuite.flow.util.Util;
import com.google.common.base.Predicate;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FormFragment extends CoreFragment {

    /**
     * Intent extra key under which startCaptureSignature passes the field prompt to
     * SignatureActivity.
     */
    public static final String HEADER_TITLE = "HEADER_TITLE";

    /**
     * Request codes passed to startActivityForResult. Each result handler checks its own code
     * before acting, so a result carrying another code is ignored.
     */
    private static final int CAPTURE_IMAGE_CODE = 1;
    private static final int CAPTURE_SIGNATURE_CODE = 2;
    private static final int CROP_IMAGE_CODE = 972;

    private static final String TAG = "FormFragment";
    /**
     * Prefix of the tag set on each field view in bindFields. validateFields rebuilds the same tag
     * from a field's list index, so both sides must count positions in the same list.
     */
    private static final String VIEWTAG_PREFIX = "field_";

    /**
     * Compared in onRequestPermissionsResult; results with any other request code are ignored
     * there.
     */
    private static final int REQUEST_PERMISSION_CODE = 100;

    /**
     * Callbacks run by onRequestPermissionsResult. The denied one runs on the first refused
     * permission, the granted one only when every permission was granted, and each is skipped
     * while null.
     */
    private Runnable onPermissionDenied;
    private Runnable onPermissionGranted;
    private String[] requestedPermissionIds;

    private ApplicationSettingDao applicationSettingDao;
    private DocumentDao documentDao;
    /**
     * Digits entered so far on the PIN pad. Each bindPinField call resets it, and every key
     * listener that call installs changes it.
     */
    private String pinText = "";

    /**
     * Both DAOs come from IocUtil at construction, before any lifecycle callback, so they are
     * ready for field binding and result handling.
     */
    public FormFragment() {
        applicationSettingDao = IocUtil.inject(ApplicationSettingDao.class);
        documentDao = IocUtil.inject(DocumentDao.class);
    }

    /**
     * Builds a currency input for an amount. The stored decimal is shown as a whole number of
     * hundredths, and edits are converted back by dividing the raw value by 100. A bound field on
     * a RESULT form with no value returns null, so bindField leaves it out; a field without a
     * binding still gets the view, unbound.
     */
    private View bindAmountField(final Form form, final Field field, final FlowViewModel viewModel) {
        // find EditText in a view for the form
        View view = getLayoutInflater().inflate(R.layout.formfield_editamount, null);
        bindFieldPrompt(form, field, view);
        final CurrencyEditText editText = view.findViewById(R.id.editText_formField);

        final Binding binding = field.getBinding();
        // The locale is built from two string resources rather than taken from the device default.
        editText.setLocale(new Locale(getString(R.string.locale_language_code), getString(R.string.locale_country_code)));

        // disable if it is confirm or result
        if (form.is("CONFIRM") || form.is("RESULT")) {
            editText.setEnabled(false);
        }


        if (binding != null) {
            // set current data of binding if exists
            Object bindingValue = viewModel.getBindingValue(binding);
            // Strings and other Number types are both turned into BigDecimal through their text
            // form. Any other value type fails the cast below and is reported as an invalid
            // amount.
            if (bindingValue != null) {
                if (bindingValue instanceof String) {
                    bindingValue = new BigDecimal(bindingValue.toString());
                }

                if (bindingValue instanceof Number) {
                    Number value = (Number) bindingValue;
                    bindingValue = new BigDecimal(value.toString());
                }

                try {
                    // Example: a bound value of 12.5 gives 12.5 × 100 = 1250, passed as the raw
                    // long. longValue drops any fraction left after the multiply, so 12.345
                    // becomes 1234.
                    editText.setValue(((BigDecimal) bindingValue).multiply(BigDecimal.valueOf(100)).longValue());
                } catch (ClassCastException e) {
                    Log.e("UnknownAmountClass", e.getMessage());
                    throw new RuntimeException("Invalid Amount");
                }
            } else if (form.is("RESULT")) {
                return null;
            }

            // listen to changes to text and update binding accordingly
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // The watcher is attached only after the initial value has been set, so filling
                // the field does not write back to the view model; only later edits do.
                @Override
                public void afterTextChanged(Editable s) {
                    if (binding != null) {
                        // A raw value of 1250 divided by 100 gives 12.5. Dividing by 100 always
                        // gives a terminating decimal, so BigDecimal.divide without a rounding
                        // mode cannot throw here.
                        BigDecimal amount = BigDecimal.valueOf(editText.getRawValue()).divide(BigDecimal.valueOf(100));
                        ReflectionUtil.setFieldValue(viewModel, binding.getPath(), amount);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Builds an on-screen PIN pad. Digits collect in pinText and show as one filled marker view
     * per digit. A bound value is reused only when its text has exactly four characters. Enter
     * hands the PIN and binding path to bindEncryptedPinData and then moves to the next step. A
     * RESULT form with no bound value yields null.
     */
    private View bindPinField(final Form form, final Field field, final FlowViewModel viewModel) {
        View view = getLayoutInflater().inflate(R.layout.formfiled_edittext_pin, null);
        LinearLayout pinRepresentation = view.findViewById(R.id.enteredPin);

        final Binding binding = field.getBinding();

        pinText = "";

        // set current data of binding if exists
        if (binding != null) {
            Object bindingValue = ReflectionUtil.getFieldValue(viewModel, binding.getPath());
            if (bindingValue != null) {
                if (bindingValue.toString().length() == 4) {
                    pinText = bindingValue.toString();
                }
            } else if (form.is("RESULT")) {
                return null;
            }

            final View numpad0 = view.findViewById(R.id.numpad0);
            final View numpad1 = view.findViewById(R.id.numpad1);
            final View numpad2 = view.findViewById(R.id.numpad2);
            final View numpad3 = view.findViewById(R.id.numpad3);
            final View numpad4 = view.findViewById(R.id.numpad4);
            final View numpad5 = view.findViewById(R.id.numpad5);
            final View numpad6 = view.findViewById(R.id.numpad6);
            final View numpad7 = view.findViewById(R.id.numpad7);
            final View numpad8 = view.findViewById(R.id.numpad8);
            final View numpad9 = view.findViewById(R.id.numpad9);
            final View numpadEnter = view.findViewById(R.id.numpadEnter);
            final View numpadDel = view.findViewById(R.id.numpadDel);

            // All twelve keys get the same kind of listener, and the branch taken depends on the
            // clicked view's id.
            final View[] pads = new View[]{numpad0, numpad1, numpad2, numpad3, numpad4, numpad5, numpad6, numpad7, numpad8, numpad9, numpadEnter, numpadDel};
            for (View numpad : pads) {
                numpad.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (v.getId() == R.id.numpad0) {
                            pinText += "0";
                        } else if (v.getId() == R.id.numpad1) {
                            pinText += "1";
                        } else if (v.getId() == R.id.numpad2) {
                            pinText += "2";
                        } else if (v.getId() == R.id.numpad3) {
                            pinText += "3";
                        } else if (v.getId() == R.id.numpad4) {
                            pinText += "4";
                        } else if (v.getId() == R.id.numpad5) {
                            pinText += "5";
                        } else if (v.getId() == R.id.numpad6) {
                            pinText += "6";
                        } else if (v.getId() == R.id.numpad7) {
                            pinText += "7";
                        } else if (v.getId() == R.id.numpad8) {
                            pinText += "8";
                        } else if (v.getId() == R.id.numpad9) {
                            pinText += "9";
                        } else if (v.getId() == R.id.numpadEnter) {
                            // Enter with fewer than four digits shows a toast and returns before
                            // the redraw below, so the pad state is left unchanged.
                            if (pinText.length() < 4) {
                                Toast.makeText(getActivity(), "Invalid PIN number", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // binding is non-null here because these listeners are only installed
                            // inside the binding check. goToNextStep is called directly, without
                            // the validateFields pass that next buttons run.
                            viewModel.bindEncryptedPinData(pinText, binding.getPath());
                            viewModel.goToNextStep();
                        } else if (v.getId() == R.id.numpadDel) {
                            if (pinText.length() > 0) {
                                pinText = pinText.substring(0, pinText.length() - 1);
                            }
                        }

                        // The markers are redrawn from scratch on every handled key, one
                        // layout_view_pin_full view per entered character, so after a key press
                        // the marker count equals pinText's length.
                        pinRepresentation.removeAllViews();
                        for (int i = 0; i < pinText.length(); i++) {
                            View fullView = getLayoutInflater().inflate(R.layout.layout_view_pin_full, null);
                            pinRepresentation.addView(fullView);
                        }

                        // At four or more digits only Delete and Enter stay usable; going below
                        // four enables every key again.
                        if (pinText.length() >= 4) {
                            disableDigitKeys(pads);
                        } else {
                            for (View pad : pads) pad.setEnabled(true);
                        }
                    }
                });
            }
        }


        return view;
    }

    /**
     * Disables every pad except Delete and Enter, so a complete PIN can still be corrected or
     * submitted.
     */
    private void disableDigitKeys(View[] pads) {
        for (View pad : pads) {
            if (pad.getId() != R.id.numpadDel && pad.getId() != R.id.numpadEnter) {
                pad.setEnabled(false);
            }
        }
    }

    /**
     * Rebuilds the button row. The form's own buttons always come first. On RESULT forms they are
     * followed by either the success or the fail buttons, chosen by isResponseSuccessful, never
     * both.
     */
    private void bindButtons(final Form form, final FlowViewModel viewModel) {
        // Find buttonContainer and initialize
        LinearLayout buttonContainer = getView().findViewById(R.id.button_container);
        buttonContainer.removeAllViews();

        for (final Button button : form.getButtons()) {
            View buttonView = getButtonViewForButton(form, viewModel, button);
            // Add button to buttonContainer
            buttonContainer.addView(buttonView);
        }

        if (form.is("RESULT") && viewModel.isResponseSuccessful()) {
            for (final Button button : form.getSuccessButtons()) {
                View buttonView = getButtonViewForButton(form, viewModel, button);
                // Add button to buttonContainer
                buttonContainer.addView(buttonView);
            }
        }

        if (form.is("RESULT") && !viewModel.isResponseSuccessful()) {
            for (final Button button : form.getFailButtons()) {
                View buttonView = getButtonViewForButton(form, viewModel, button);
                // Add button to buttonContainer
                buttonContainer.addView(buttonView);
            }
        }
    }

    /**
     * Builds a date text field with a calendar icon that opens the picker. The text uses the
     * field's display format (getDateFormat). The binding holds a string in getBindingDateFormat,
     * or in DateUtil's default format when that is empty. If the layout lacks either expected
     * child, the plain view is returned unbound.
     */
    private View bindDateField(final Form form, final Field field, final FlowViewModel viewModel) {
        // find EditText in a view for the form
        View view = getLayoutInflater().inflate(R.layout.formfield_edittext_date, null);
        bindFieldPrompt(form, field, view);
        final EditText editText = view.findViewById(R.id.editText_formField);
        ImageView imageViewDate = view.findViewById(R.id.imageview_formfield_date);

        if (editText == null || imageViewDate == null) return view;
        editText.setMaxLines(1);
        editText.setLines(1);
        editText.setSingleLine(true);
        editText.setFocusable(true);

        // disable if it is confirm or result
        if (form.is("CONFIRM") || form.is("RESULT") || field.isReadOnly()) {
            editText.setEnabled(false);
        }

        final Binding binding = field.getBinding();


        if (binding != null) {

            // set current data of binding if exists
            Object bindingValue = viewModel.getBindingValue(binding);
            if (bindingValue != null) {
                // The stored value is parsed with the binding format when one is set, otherwise
                // with DateUtil's default parse, and is then shown in the display format by
                // setDateEditView.
                if (TextUtils.isEmpty(field.getBindingDateFormat())) {
                    setDateEditView(field, editText, DateUtil.parse(bindingValue));
                } else {
                    setDateEditView(field, editText, DateUtil.parse(bindingValue, field.getBindingDateFormat()));
                }
            }

            // The picker is wired only while the text is enabled, so CONFIRM, RESULT and read-only
            // fields show the date but cannot change it.
            if (editText.isEnabled()) {
                imageViewDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onDateFieldClick(viewModel, binding, field, editText);
                    }
                });
            }

            // validate on focus loss and update binding accordingly
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On focus loss, an empty required field gets the not-empty error, and
                    // non-empty text runs every validation; each result is computed before it is
                    // combined with isValid, so all errors show. The text is written back only
                    // when it passed and is non-empty: it is reparsed with the display format and
                    // reformatted into the binding format. On focus gain isValid stays true, so
                    // non-empty text is written back then as well.
                    getCoreActivity().checkLogin();
                    boolean isValid = true;
                    if (!hasFocus) {
                        final IsEmptyValidator isEmptyValidator = new IsEmptyValidator(FlowBuilder.isNotEmpty().create());
                        if (StringUtils.isEmpty(editText.getText().toString())) {
                            if (field.isRequired())
                                editText.setError(isEmptyValidator.getValidatorErrorText());
                        } else if (field.getValidations() != null) {
                            for (FieldValidation validation : field.getValidations()) {
                                // For optional fields the emptiness test reads the value held on
                                // the binding object, not the text in the box.
                                if (!field.isRequired() &&
                                        (field.getBinding().getValue() == null || field.getBinding().getValue().toString().isEmpty())) {
                                    continue;
                                }
                                boolean validate = validateField(field, v, viewModel, validation);
                                isValid = isValid && validate;
                            }
                        }
                    }

                    if (isValid && StringUtils.isNotEmpty(editText.getText().toString())) {
                        Date date = DateUtil.parse(editText.getText().toString(), field.getDateFormat());
                        if (!TextUtils.isEmpty(field.getBindingDateFormat())) {
                            ReflectionUtil.setFieldValue(viewModel, binding.getPath(), DateUtil.format(date, field.getBindingDateFormat()));
                        } else {
                            ReflectionUtil.setFieldValue(viewModel, binding.getPath(), DateUtil.format(date));
                        }
                    }
                }
            });
        }

        return view;
    }

    /**
     * Dispatches on the field type string to the matching builder; any type not listed goes to
     * bindTextField. A builder that returns null means the field is omitted, and null is passed
     * back so bindFields adds nothing.
     */
    private View bindField(final Form form, final Field field, final FlowViewModel viewModel) {
        View view;

        switch (field.getType()) {
            case "DATE":
                view = bindDateField(form, field, viewModel);
                break;
            case "PHOTO":
                view = bindPhotoField(form, field, viewModel);
                break;
            case "SIGNATURE":
                view = bindSignatureField(form, field, viewModel);
                break;
            case "BOOLEAN":
                view = bindBooleanField(form, field, viewModel);
                break;
            case "SELECT_LIST":
                view = bindSpinnerField(form, field, viewModel);
                break;
            case "QR_CODE":
                view = bindQrField(form, field, viewModel);
                break;
            case "AMOUNT":
                view = bindAmountField(form, field, viewModel);
                break;
            case "PIN":
                view = bindPinField(form, field, viewModel);
                break;
            default:
                view = bindTextField(form, field, viewModel);
        }

        if (view == null)
            return null;

        // if we need to hide/show field by data availability

        ImageView imageViewConfirmIcon = view.findViewById(R.id.imageView_formField_confirmIcon);

        Binding binding = field.getBinding();
        Object bindingValue = viewModel.getBindingValue(binding);

        // hideIfEmpty only affects bound fields: the view stays in the container but is GONE while
        // the binding resolves to null.
        if (field.getHideIfEmpty() && binding != null && bindingValue == null) {
            view.setVisibility(View.GONE);
        }

        // The confirm tick shows only on CONFIRM forms, and there only for unbound fields or bound
        // fields that have a value.
        if (imageViewConfirmIcon != null) {
            if (!form.is("CONFIRM"))
                imageViewConfirmIcon.setVisibility(View.GONE);
            else if (binding != null && bindingValue == null)
                imageViewConfirmIcon.setVisibility(View.GONE);
            else
                imageViewConfirmIcon.setVisibility(View.VISIBLE);
        }

        // PIN fields are never shown on a CONFIRM form, whatever their value.
        if (form.is("CONFIRM") && field.getType().equals("PIN"))
            view.setVisibility(View.GONE);

        return view;
    }

    /**
     * Builds a checkbox labelled with the prompt. With a binding, the box mirrors the bound value
     * and writes every toggle back as a Boolean. Without one, it shows the field's static value
     * and writes nothing. Boolean.valueOf is true only for the text true in any letter case, so
     * any other value shows unchecked.
     */
    private View bindBooleanField(final Form form, final Field field, final FlowViewModel viewModel) {
        View view = getLayoutInflater().inflate(R.layout.formfield_checkbox, null);
        CheckBox checkBox = view.findViewById(R.id.checkBox_formField);

        if (checkBox != null) checkBox.setText(field.getPrompt());

        // if we have a binding to set the value on
        final Binding binding = field.getBinding();
        if (binding != null) {

            // set current data of binding if exists
            Object bindingValue = viewModel.getBindingValue(binding);

            checkBox.setChecked(bindingValue != null ? Boolean.valueOf(bindingValue.toString()) : false);

            // listen to changes to checked and update binding accordingly
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    ReflectionUtil.setFieldValue(viewModel, binding.getPath(), isChecked);
                }
            });
        } else if (field.getValue() == null) {
            checkBox.setChecked(false);
        } else {
            checkBox.setChecked(Boolean.valueOf(field.getValue().toString()));
        }

        return view;
    }

    /**
     * Sets the label to the prompt and adds " *" for required fields on ENTRY forms only, so
     * CONFIRM and RESULT labels carry no marker. Layouts without the label view are left
     * untouched.
     */
    private void bindFieldPrompt(final Form form, final Field field, final View view) {
        final TextView labelTextView = view.findViewById(R.id.label_form_field);
        if (labelTextView != null) {
            if (field.isRequired() && form.is("ENTRY")) {
                labelTextView.setText(String.format("%s *", field.getPrompt()));
            } else {
                labelTextView.setText(field.getPrompt());
            }
        }
    }

    /**
     * Clears the container, then adds the confirm fields on CONFIRM forms or, once, the error
     * message field on RESULT forms, expands fields that iterate binding children, and binds each one.
     * ENTRY forms end with the legend layout.
     */
    private void bindFields(final Form form, final FlowViewModel viewModel) {
        // reference to the field container
        LinearLayout fieldContainer = getView().findViewById(R.id.field_container);
        // The container is emptied first because bindForm runs on every resume; otherwise the new
        // fields would be added below the old ones.
        fieldContainer.removeAllViews();

        List<Field> fields = form.getFields();

        if (form.is("CONFIRM"))
            fields.addAll(getConfirmFields(form, viewModel));

        // Only the first error field's binding is checked against the form's fields, so the
        // response display message is added only when the form does not already show that binding.
        if (form.is("RESULT") && !com.drabevo.vsuite.android.core.util.Util.bindingExists(getErrorFields().get(0), fields)) {
            fields.addAll(getErrorFields());
        }

        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            if (!field.isActive()) continue;
            // inflateFieldChildrenAt swaps the parent at index i for one clone per map entry
            // starting at i, so the loop re-reads position i and binds the first clone. Example:
            // [A, P, B], with P bound to a map with keys x and y, becomes [A, clone x, clone y,
            // B]. An empty or missing map only removes P; if P was last, i is past the end and the
            // loop stops, otherwise B moves to i and is bound in P's place. With no binding the
            // list is unchanged and P itself is bound.
            if (field.isIterateBindingChildren()) {
                inflateFieldChildrenAt(i, fields);
                if (i >= fields.size())
                    break;
                else
                    field = fields.get(i);
            }

            View fieldView = bindField(form, field, viewModel);
            // The mark is set even when the view is null. getConfirmFields on a later CONFIRM form
            // only gathers fields carrying it.
            field.setRequiresConfirm(true);
            if (fieldView != null) {
                // The tag index is the field's position after expansion, which is the index
                // validateFields uses to find this view again.
                fieldView.setTag(VIEWTAG_PREFIX + i);
                fieldContainer.addView(fieldView);
            }
        }

        // On ENTRY forms the legend layout is appended after all fields.
        if (form.is("ENTRY")) {
            fieldContainer.addView(getLayoutInflater().inflate(R.layout.form_legend, null));
        }
    }

    /**
     * Called from onResume. Returns quietly when the current step is not a FORM or has no form,
     * whereas getForm throws. Fields are bound before buttons, and the progress bar reads the step
     * list to place the current form.
     */
    private void bindForm() {
        FlowViewModel viewModel = getViewModel();

        if (!viewModel.getCurrentStep().is("FORM")) {
            return;
        }

        final Form form = viewModel.getCurrentStep().getForm();

        if (form == null) {
            return;
        }

        setFlowTitle(viewModel);

        // Display Title
        bindFormTitle(form, viewModel);

        bindFormProgressBar(form, viewModel);

        // Display Image
        if (form.is("RESULT")) {
            setResultImage(form, viewModel);
        }

        // Display Fields
        bindFields(form, viewModel);

        // Display Buttons
        bindButtons(form, viewModel);
    }

    /**
     * Counts the active FORM steps that are not RESULT forms, and counts a step as complete until
     * the current form is reached. Widths are set in a posted runnable because the container has
     * no measured width until layout. Example: four counted forms with the current one third and a
     * container 400 wide give completeForms 2, a complete bar of 2 × 400 / 4 = 200 and an
     * in-progress bar of 400 / 4 = 100.
     */
    private void bindFormProgressBar(final Form form, FlowViewModel viewModel) {
        int totalForms = 0;
        int completeForms = 0;
        boolean complete = true;
        for (Step step : viewModel.getSteps()) {
            if (!step.isActive() || !step.is("FORM") || step.getForm().is("RESULT")) {
                continue;
            }
            totalForms++;
            if (step.getForm() == form) {
                complete = false;
            }
            if (complete) {
                completeForms++;
            }
        }

        final View progressBarContainer = getView().findViewById(R.id.layout_form_progress_bar_container);
        final View progressBarComplete = getView().findViewById(R.id.layout_form_progress_bar_complete);
        final View progressBarInProgress = getView().findViewById(R.id.layout_form_progress_bar_in_progress);

        // One counted form, or none, hides the bar.
        if (totalForms <= 1 && progressBarContainer != null) {
            progressBarContainer.setVisibility(View.GONE);
        } else {
            progressBarContainer.setVisibility(View.VISIBLE);
        }

        final int finalCompleteForms = completeForms;
        final int finalTotalForms = totalForms;
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (progressBarContainer != null && progressBarComplete != null && progressBarInProgress != null) {
                    int width = progressBarContainer.getWidth();
                    int widthForComplete = (finalCompleteForms * width) / finalTotalForms;
                    int widthForInProgress = width / finalTotalForms;

                    setWidth(progressBarContainer, width);
                    setWidth(progressBarComplete, widthForComplete);
                    setWidth(progressBarInProgress, widthForInProgress);
                }
            }
        });
    }

    /**
     * An empty title is filled from the title binding when there is one and is stored back on the
     * form, so later rebinds see it as set. The title layout is hidden whenever the text view ends
     * up empty.
     */
    private void bindFormTitle(final Form form, final FlowViewModel viewModel) {

        if (TextUtils.isEmpty(form.getTitle()) && form.getTitleBinding() != null) {
            form.setTitle((String) viewModel.getBindingValue(form.getTitleBinding()));
        }

        final TextView textView = getView().findViewById(R.id.textview_form_title);

        if (!TextUtils.isEmpty(form.getTitle()) && textView != null) {
            textView.setText(form.getTitle());
        }

        View title = getView().findViewById(R.id.layout_form_title);
        if (title != null) {
            if (TextUtils.isEmpty(textView.getText().toString())) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends the image at srcUri to an external crop activity, asking for a square crop written to
     * a new timestamped file in the public Pictures folder; .png sources stay PNG and all others
     * become JPEG. On Android S and later, a file-scheme source and the output file are both
     * exposed through the app's FileProvider authority, so the other app gets content URIs with
     * granted access rather than raw paths. Read and write grants go to every activity that can
     * handle the crop intent.
     */
    private void startCropPhoto(final FlowViewModel viewModel, final Binding binding, final Field field, Uri srcUri) {
        Context context = getContext();
        if (context == null) return;
        try {
            Uri cropImageUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && srcUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                cropImageUri = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".provider",
                        new File(srcUri.getPath()));
            } else {
                cropImageUri = srcUri;
            }
            File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
            if (!path.exists()) {
                path.mkdirs();
            }
            String extension;
            if (srcUri.getPath().endsWith(".png")) {
                extension = ".png";
            } else {
                extension = ".jpg";
            }
            File file = new File(path, "IMG_CROP_" + System.currentTimeMillis() + extension);
            Uri contentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    file)
                    : Uri.fromFile(file);

            Intent cropIntent = new Intent("com.android.camera.action.CROP");

            cropIntent.setDataAndType(cropImageUri, "image/*");
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 400);
            cropIntent.putExtra("outputY", 360);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("return-data", false);
            cropIntent.putExtra("outputFormat", extension.equals(".png") ? Bitmap.CompressFormat.PNG.toString() : Bitmap.CompressFormat.JPEG.toString());
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);


            List<ResolveInfo> resolvedIntentActivities = context.getPackageManager().queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                String packageName = resolvedIntentInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, cropImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            startActivityForResult(cropIntent, CROP_IMAGE_CODE);

            // Assigning the handler replaces any earlier one, so only the latest request started
            // here is answered. In both branches the bound URI ends up as the file URI of the
            // output file, because before S contentUri was already built with Uri.fromFile.
            this.onActivityResultHandler = (requestCode, resultCode, data) -> {
                Uri croppedUri;
                if (requestCode == CROP_IMAGE_CODE && resultCode == Activity.RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        croppedUri = Uri.fromFile(file);
                        storeDocument(field, croppedUri);
                        endCropPhoto(resultCode, viewModel, field, binding, croppedUri, srcUri);
                    } else {
                        storeDocument(field, contentUri);
                        endCropPhoto(resultCode, viewModel, field, binding, contentUri, srcUri);
                    }
                }
            };

        } catch (ActivityNotFoundException anfe) {
            // startActivityForResult throws this when no app handles the crop action; the user
            // gets a toast and nothing is bound.
            Toast.makeText(context, "Your device doesn't support the crop action!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success the cropped file replaces the source: it is recorded as a document and written to
     * the binding, and the source's document record and file are removed. On any other result only
     * the cropped file is deleted, so the binding still points at the source image.
     */
    private void endCropPhoto(final int resultCode, FlowViewModel viewModel, Field field, Binding binding, Uri croppedUri, Uri srcUri) {
        if (resultCode == Activity.RESULT_OK) {
            storeDocument(field, croppedUri);
            ReflectionUtil.setFieldValue(viewModel, binding.getPath(), croppedUri);
            documentDao.delete(srcUri.toString());
            deleteFile(srcUri);
        } else {
            deleteFile(croppedUri);
        }
    }

    /**
     * Builds the photo field. The bound value must be a Uri or null; a photo is shown with Picasso
     * cropped to fill, and without one the instructions label shows. Capture starts from a tap on
     * the image on forms other than CONFIRM and RESULT, from the take-photo button on ENTRY, and
     * once after binding when captureOnLoad is set and no photo exists. Crop is offered only on
     * ENTRY forms that already have a photo.
     */
    private View bindPhotoField(final Form form, final Field field, final FlowViewModel viewModel) {
        final View view = inflate(R.layout.formfield_imageview_photo);
        final Binding binding = field.getBinding();
        final Uri fieldValue = (Uri) viewModel.getBindingValue(binding);
        final ImageView imageView = view.findViewById(R.id.imageView_formField_photo);
        final android.widget.Button buttonCrop = view.findViewById(R.id.button_formfield_photo_crop);

        if (buttonCrop != null) {
            if (fieldValue != null && form.is("ENTRY")) {
                buttonCrop.setVisibility(View.VISIBLE);
            } else {
                buttonCrop.setVisibility(View.GONE);
            }

            ImageView confirmIcon = view.findViewById(R.id.imageView_formField_confirmIcon);
            if (form.is("ENTRY"))
                confirmIcon.setVisibility(View.GONE);

            buttonCrop.setOnClickListener(v -> {
                getCoreActivity().checkLogin();
                if (fieldValue == null) return;
                startCropPhoto(viewModel, binding, field, fieldValue);
            });
        }

        if (imageView != null) {
            final View instructions = view.findViewById(R.id.label_formField_photo_instructions);

            if (fieldValue != null) {
                instructions.setVisibility(View.GONE);


                Picasso.get().load(fieldValue)
                        .fit()
                        .centerCrop()
                        .into(imageView);
            } else {
                instructions.setVisibility(View.VISIBLE);
            }

            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call and then makes the image
                    // square by setting its height to the measured width, which is not known
                    // before layout.
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    setHeight(imageView, imageView.getWidth());
                }
            });

            if (!(form.is("CONFIRM") || form.is("RESULT"))) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCapturePhoto(viewModel, binding, field, view, getContext());
                    }
                });

                if (fieldValue == null && field.isCaptureOnLoad()) {
                    // Posting defers the capture until the current binding pass has finished,
                    // rather than starting an activity while the form is still being built.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            startCapturePhoto(viewModel, binding, field, view, getContext());
                        }
                    });
                }
            }
        }
        bindFieldPrompt(form, field, view);

        android.widget.Button buttonTakePhoto = view.findViewById(R.id.button_formfield_photo_display);
        if (buttonTakePhoto != null) {
            if (form.is("ENTRY")) {
                buttonTakePhoto.setVisibility(View.VISIBLE);
                buttonTakePhoto.setOnClickListener(v -> {
                    getCoreActivity().checkLogin();
                    startCapturePhoto(viewModel, binding, field, view, getContext());
                });
            } else {
                buttonTakePhoto.setVisibility(View.GONE);
            }
        }

        getCoreActivity().hideWaitDialog();
        return view;
    }

    /**
     * Draws the bound value as a QR bitmap once layout has given the image its width, and uses
     * that width for both sides so the code is square. The value is read inside the callback, so
     * it reflects the view model at layout time rather than at bind time.
     */
    private View bindQrField(final Form form, final Field field, final FlowViewModel viewModel) {
        final View view = getLayoutInflater().inflate(R.layout.formfield_imageview_qr, null);
        bindFieldPrompt(form, field, view);

        final ImageView imageView = view.findViewById(R.id.imageview_formfield_qrcode);

        if (imageView == null)
            return view;

        final Binding binding = field.getBinding();

        // generate the QR code once the image view has been measured
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //Remove our Listener, we only use this once.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // set current data of binding if exists
                Object bindingValue = viewModel.getBindingValue(binding);

                Bitmap bitmap = BitmapUtil.generateQr(bindingValue, imageView.getWidth(), imageView.getWidth());
                imageView.setImageBitmap(bitmap);

            }
        });

        return view;
    }

    /**
     * Shows the bound signature image (a Uri) scaled to fit inside the view, or the instructions
     * when there is none. On ENTRY forms a tap starts SignatureActivity, and captureOnLoad starts
     * it once automatically when the field is empty. After layout the image height is set so the
     * box has the screen's proportions turned sideways.
     */
    private View bindSignatureField(final Form form, final Field field, final FlowViewModel viewModel) {
        final Binding binding = field.getBinding();
        final View view = inflate(R.layout.formfield_imageview_signature);
        final ImageView imageView = view.findViewById(R.id.imageView_formField_signature);
        bindFieldPrompt(form, field, view);

        if (imageView != null) {
            final Uri fieldValue = (Uri) viewModel.getBindingValue(binding);
            final View instructions = view.findViewById(R.id.label_formField_signature_instructions);

            if (fieldValue != null) {
                Picasso.get()
                        .load(fieldValue)
                        .fit()
                        .centerInside()
                        .into(imageView);
                instructions.setVisibility(View.GONE);
            } else {
                instructions.setVisibility(View.VISIBLE);
            }

            if (form.is("ENTRY")) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getCoreActivity().checkLogin();
                        startCaptureSignature(viewModel, binding, field);
                    }
                });

                if (fieldValue == null && field.isCaptureOnLoad()) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            startCaptureSignature(viewModel, binding, field);
                        }
                    });
                }
            }
        }

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                DisplayMetrics metrics = view.getContext()
                        .getResources().getDisplayMetrics();
                // Example: a 1080 × 2400 screen gives a ratio of 2400 / 1080 ≈ 2.22, so an image
                // 1000 px wide gets a height of 1000 / 2.22 = 450, which equals width × 1080 /
                // 2400.
                float ratioHeightToWidth = (float) metrics.heightPixels / (float) metrics.widthPixels;
                setHeight(imageView, (int) (imageView.getWidth() / ratioHeightToWidth));
            }
        });

        getCoreActivity().hideWaitDialog();
        return view;
    }

    /**
     * ENTRY forms get a drop-down; other forms get a disabled single-line text showing the
     * selected option's prompt. Options come from a stored MERCHANT_PAYEE setting when the binding
     * path is the merchantName path, else from the options binding, else from the field itself.
     * The field's own options are also used when the options binding resolves to null.
     */
    private View bindSpinnerField(final Form form, final Field field, final FlowViewModel viewModel) {
        View view;

        if (form.is("ENTRY"))
            view = inflate(R.layout.formfield_spinner);
        else
            view = inflate(R.layout.formfield_edittext_singleline);

        List<Option> options = null;
        // The setting's value is parsed as JSON into a single Option, so in this case the field
        // offers exactly one choice.
        if (field.getBinding().getPath().equals("request.additionalData.merchantName") && applicationSettingDao.get("MERCHANT_PAYEE") != null) {
            options = new ArrayList<>();
            ApplicationSetting setting = applicationSettingDao.get("MERCHANT_PAYEE");
            Option option = JsonUtil.fromJson(setting.getValue(), Option.class);

            options.add(option);
        } else if (field.getOptionsBinding() != null) {
            options = viewModel.getOptionsBindingValue(field.getOptionsBinding());
            if (options == null) {
                options = field.getOptions();
            }
        } else {
            options = field.getOptions();
        }

        Binding binding = field.getBinding();

        Object bindingValue = null;
        if (binding != null) {
            bindingValue = viewModel.getBindingValue(binding);
        }

        bindFieldPrompt(form, field, view);

        final Spinner spinner = view.findViewById(R.id.spinner_formField);
        if (spinner != null) {
            // Selection starts at the first option. When several options match the bound value the
            // last match wins, because later indexes overwrite earlier ones.
            int selection = 0;

            // create a new list to hold the labels which will be the values displayed in the list
            // and in the selection box
            List<String> labels = new ArrayList<>();

            // loop through the option prompts..
            for (int i = 0; i < options.size(); i++) {
                // add option prompt to label list
                Option option = options.get(i);
                labels.add(option.getPrompt());

                // if binding is set then check if current option should be selected
                Object optionBoundValue = getOptionBoundValue(binding, option, viewModel);

                if (bindingValue != null && bindingValue.equals(optionBoundValue)) {
                    selection = i;
                }
            }

            // create adapter with the labels for the list and assign it to the spinner
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.formfield_spinner_item_selected, labels);
            adapter.setDropDownViewResource(R.layout.formfield_spinner_item_dropdown);

            spinner.setAdapter(adapter);
            // Index 0 is not set explicitly because it is already the adapter's initial position.
            if (selection > 0) spinner.setSelection(selection);

            // listen to onChange of spinner selections
            final List finalOptions = options;
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Writes the chosen option's bound value, not its prompt, to the binding path.
                // position indexes finalOptions directly, which lines up with the labels because
                // both lists were filled in the same order.
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long rowId) {
                    getCoreActivity().checkLogin();
                    // fetch selected option
                    Option option = (Option) finalOptions.get(position);
                    // set option selection on binding if path is given
                    ReflectionUtil.setFieldValue(viewModel, binding.getPath(), getOptionBoundValue(binding, option, viewModel));
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                    getCoreActivity().checkLogin();
                    ReflectionUtil.setFieldValue(viewModel, binding.getPath(), null);
                }
            });

        }

        // The text variant shows the prompt of each option whose bound value equals the binding;
        // if several match, the last one is what remains shown.
        EditText editText = view.findViewById(R.id.editText_formField);
        if (editText != null) {
            if (bindingValue != null) {
                for (Option option : options) {
                    // set selection based on binding if exists
                    if (bindingValue.equals(getOptionBoundValue(binding, option, viewModel))) {
                        editText.setText(option.getPrompt());
                    }
                }
            }
            if (form.is("ENTRY")) {
                editText.setEnabled(true);
            } else {
                editText.setEnabled(false);
            }
        }
        return view;
    }

    /**
     * Without a value binding the option's value is used whole. With one, the value binding's path
     * is read from inside the option's value. Example: an option value {code: "A1", name: "Alpha"}
     * with value-binding path "code" gives "A1", which is what gets stored in the field binding
     * and compared against it.
     */
    private Object getOptionBoundValue(Binding binding, Option option, FlowViewModel viewModel) {
        Object optionBoundValue = null;
        if (binding == null || binding.getValueBinding() == null) {
            optionBoundValue = option.getValue();
        } else {
            optionBoundValue = ReflectionUtil.getFieldValue(option.getValue(), binding.getValueBinding().getPath());
        }
        return optionBoundValue;
    }

    /**
     * Builds a free-text field and uses the multi-line layout when lines or maxLines is
     * configured. The text shows the bound value, normalised through MsisdnUtil for phone input
     * types, and edits are written back on every change. A bound field on a RESULT form with no
     * value returns null, so the field is left out.
     */
    private View bindTextField(final Form form, final Field field, final FlowViewModel viewModel) {
        // find EditText in a view for the form
        View view;
        if (field.getLines() == null && field.getMaxLines() == null) {
            view = getLayoutInflater().inflate(R.layout.formfield_edittext_singleline, null);
        } else {
            view = getLayoutInflater().inflate(R.layout.formfield_edittext_multiline, null);
        }
        bindFieldPrompt(form, field, view);
        final EditText editText = view.findViewById(R.id.editText_formField);
        final Binding binding = field.getBinding();

        // Line settings apply in this order: fixed lines (also used as the width in ems), then
        // maxLines, then up to five lines on RESULT forms, else a single line.
        if (field.getLines() != null) {
            editText.setEms(field.getLines());
            editText.setLines(field.getLines());
        } else if (field.getMaxLines() != null) {
            editText.setMaxLines(field.getMaxLines());
        } else if (form.is("RESULT")) {
            editText.setMaxLines(5);
        } else {
            editText.setMaxLines(1);
            editText.setLines(1);
            editText.setSingleLine(true);
        }

        if (!TextUtils.isEmpty(field.getPlaceHolder())) {
            editText.setHint(field.getPlaceHolder());
        }

        // disable if it is confirm or result
        if (form.is("CONFIRM") || form.is("RESULT") || field.isReadOnly()) {
            editText.setEnabled(false);
        }

        if (field.getAndroidInputType() != null) {
            editText.setInputType(field.getAndroidInputType());
        }

        if (binding != null) {
            // set current data of binding if exists
            Object bindingValue = viewModel.getBindingValue(binding);

            if (bindingValue != null) {
                // The text is filled before the watcher below is attached, so setting it here does
                // not write back to the binding.
                editText.setText(bindingValue.toString());
                if (field.getAndroidInputType() != null && field.getAndroidInputType().equals(AndroidInputType.TYPE_CLASS_PHONE)) {
                    editText.setText(MsisdnUtil.normalizeMsisdn(bindingValue.toString()));
                }
            } else if (form.is("RESULT")) {
                return null;
            }

            // validate the field when it loses focus
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, final boolean hasFocus) {
                    getCoreActivity().checkLogin();
                    // This follows the date field's focus check, but the results of validateField
                    // are not collected here; each failing validation only sets its own error on
                    // the view.
                    if (!hasFocus) {
                        final IsEmptyValidator isEmptyValidator = new IsEmptyValidator(FlowBuilder.isNotEmpty().create());
                        if (Util.isEmpty(editText.getText().toString())) {
                            if (field.isRequired()) {
                                editText.setError(isEmptyValidator.getValidatorErrorText());
                            }
                        } else if (field.getValidations() != null) {
                            for (FieldValidation validation : field.getValidations()) {
                                if (!field.isRequired() &&
                                        (field.getBinding().getValue() == null || field.getBinding().getValue().toString().isEmpty())) {
                                    continue;
                                }
                                validateField(field, v, viewModel, validation);
                            }
                        }
                    }
                }
            });
            // listen to changes to text and update binding accordingly
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (binding != null) {
                        // phone numbers are only bound once they reach the minimum msisdn length
                        if (field.getAndroidInputType() != null && field.getAndroidInputType().equals(AndroidInputType.TYPE_CLASS_PHONE)) {
                            // Phone text shorter than the minimum leaves the previously bound
                            // number as it was, so deleting digits below the minimum does not
                            // clear the binding.
                            if (editText.getText().toString().length() >= ResourceUtil.getInteger(R.integer.msisdn_min_length)) {
                                ReflectionUtil.setFieldValue(viewModel, binding.getPath(), MsisdnUtil.normalizeMsisdn(editText.getText().toString()));
                            }
                        } else {
                            ReflectionUtil.setFieldValue(viewModel, binding.getPath(), editText.getText().toString());
                        }
                    }
                }
            });
        }

        return view;
    }

    private boolean checkCameraPermissions() {
        final String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        return checkPermission(permissions);
    }

    /**
     * Chooses the layout before any binding happens: RESULT forms get the success or fail layout
     * by response outcome, and all others get the standard form layout. getForm throws when the
     * current step has no form, so this fragment must only be shown on a form step.
     */
    private View createFormView(@NonNull LayoutInflater inflater, ViewGroup container) {
        // attempt to retrieve form to create layout for, throws exception if not avail.
        Form form = getForm();
        FlowViewModel viewModel = getViewModel();

        if (form.is("RESULT")) {
            if (viewModel.isResponseSuccessful()) {
                return inflater.inflate(R.layout.fragment_form_success, container, false);
            } else {
                return inflater.inflate(R.layout.fragment_form_fail, container, false);
            }
        }

        return inflater.inflate(R.layout.fragment_form, container, false);
    }

    /**
     * Deletes the file at the URI's path, trying the plain path, then the canonical path, then the
     * app's private files directory by file name. A missing file counts as deleted. True is
     * returned after these attempts even if the file remains; false only when resolving the
     * canonical path throws.
     */
    private boolean deleteFile(Uri file) {
        try {
            final File targetFile = new File(file.getPath());
            if (!targetFile.exists()) {
                return true;
            }
            targetFile.delete();
            if (targetFile.exists()) {
                targetFile.getCanonicalFile().delete();
                if (targetFile.exists()) {
                    getContext().deleteFile(targetFile.getName());
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Exception deleting file", e);
            return false;
        }
    }

    /**
     * On OK, the binding gets the photo URI and the label switches to the loading message. A
     * FileObserver is then built on that path. On any other result the photo file is deleted, and
     * its document record is removed only when deleteFile reports success.
     */
    private void endCapturePhoto(final int resultCode, FlowViewModel viewModel, Binding binding, Uri photoFileUri, View view) {
        if (resultCode == Activity.RESULT_OK) {
            ReflectionUtil.setFieldValue(viewModel, binding.getPath(), photoFileUri);

            final TextView instructions = view.findViewById(R.id.label_formField_photo_instructions);
            instructions.setText(R.string.bind_photo_loading_image);

            final String path = photoFileUri.getPath();

            if (path == null)
                return;

            final Activity activity = getActivity();

            if (activity == null)
                return;

            // File is not generated immediately, so we setup a file observer and wait for the image to be created.
            FileObserver observer = new FileObserver(path) {
                @Override
                public void onEvent(int event, final String fileName) {
                    // Events that arrive before the file exists return early; the first one after
                    // it exists shows the image and calls stopWatching.
                    if (!new File(path).exists()) {
                        return; // Wait for file
                    }
                    final ImageView imageView = view.findViewById(R.id.imageView_formField_photo);
                    instructions.setVisibility(View.GONE);


                    Picasso.get().load(photoFileUri)
                            .fit()
                            .centerCrop()
                            .into(imageView);

                    stopWatching();
                }
            };
        } else {
            if (deleteFile(photoFileUri)) {
                documentDao.delete(photoFileUri.toString());
            }
        }
    }

    /**
     * On OK, binds the signature file URI. Otherwise deletes the prepared file and then its
     * document record, which startCaptureSignature stored before launching.
     */
    private void endCaptureSignature(final int resultCode, FlowViewModel viewModel, Binding binding, Uri signatureFileUri) {
        if (resultCode == Activity.RESULT_OK) {
            ReflectionUtil.setFieldValue(viewModel, binding.getPath(), signatureFileUri);
        } else {
            if (deleteFile(signatureFileUri)) {
                documentDao.delete(signatureFileUri.toString());
            }
        }
    }

    /**
     * Inflates one button. A button without an id gets one made from its prompt by
     * StringUtil.convertToUnderscore; the id is stored on the model button and used as the view
     * tag.
     */
    private View getButtonViewForButton(final Form form, final FlowViewModel viewModel, final Button button) {
        final View buttonView = inflate(R.layout.formfield_button);
        if (TextUtils.isEmpty(button.getId())) {
            button.setId(StringUtil.convertToUnderscore(button.getPrompt()));
        }
        final android.widget.Button formButton = buttonView.findViewById(R.id.button_formfield);
        formButton.setTag(button.getId());
        formButton.setText(button.getPrompt());
        formButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A next button advances only when validateFields passes. If validation fails, the
                // chain goes on to test the back, exit and click-step branches for the same
                // button.
                if (button.isNext() && validateFields(form)) {
                    viewModel.goToNextStep();
                } else if (button.isBack()) {
                    viewModel.goToPreviousStep();
                } else if (button.isExit()) {
                    viewModel.endFlow();
                } else if (button.getClickSteps() != null && !button.getClickSteps().isEmpty()) {
                    getViewModel().branchNewSteps(button.getClickSteps());
                }
            }
        });
        return buttonView;

    }

    /**
     * Walks the flow's steps in order up to the current form and gathers fields from earlier
     * active ENTRY forms, skipping PIN forms; an earlier CONFIRM form drops what was gathered
     * before it. A field is taken if its binding is not already on
     * the current form, it is active, not read-only, has been rendered, and is either required or
     * has a value. Non-required fields must have a binding for that check.
     */
    private List<Field> getConfirmFields(Form currentForm, final FlowViewModel viewModel) {
        List<Field> confirmFields = new LinkedList<>();

        for (Step step : viewModel.getSteps()) {
            if (!step.isActive() || !step.is("FORM")) continue;
            if (step.getForm() == null) continue;
            if (step.getForm() == currentForm) break;
            if (step.getForm().is("PIN")) continue;
            if (!step.getForm().is("ENTRY") && !step.getForm().is("CONFIRM")) continue;
            // Example: with steps ENTRY1, CONFIRM1, ENTRY2 and the current CONFIRM2, ENTRY1's
            // fields are gathered and then dropped at CONFIRM1, so only ENTRY2's fields are
            // returned.
            if (step.getForm().is("CONFIRM")) {
                confirmFields.clear();
                continue;
            }

            for (Field field : step.getForm().getFields()) {
                // bindingExists keeps out a field whose binding the current form already shows, so
                // the same value is not listed twice.
                if (!com.drabevo.vsuite.android.core.util.Util.bindingExists(field, currentForm.getFields())
                        && field.isActive() && !field.isReadOnly() && field.isRequiresConfirm()
                        && (field.isRequired() || ReflectionUtil.getFieldValue(viewModel, field.getBinding().getPath()) != null)) {
                    confirmFields.add(field);
                }
            }
        }

        return confirmFields;
    }

    /**
     * Builds a new list on each call holding one field, labelled Error Message and bound to the
     * response's displayMessage. bindFields calls it twice: once to test the binding and once to
     * add the field.
     */
    private List<Field> getErrorFields() {
        List<Field> errorFields = new LinkedList<>();
        errorFields.add(FlowBuilder.field("Error Message")
                .binding(FlowBuilder.responseBinding("displayMessage"))
                .create());
        return errorFields;
    }

    /**
     * Unlike bindForm, which returns quietly, this throws UnsupportedOperationException when the
     * current step is not a FORM or carries no form.
     */
    @NonNull
    private Form getForm() {
        // Get view model, throw exception if is not a form type.
        FlowViewModel viewModel = getViewModel(FlowViewModel.class);
        if (!viewModel.getCurrentStep().is("FORM"))
            throw new UnsupportedOperationException("Attempting to display a form when no form is present in view model.");

        // Get the current form, throw exception if not present.
        Form form = viewModel.getCurrentStep().getForm();
        if (form == null)
            throw new UnsupportedOperationException("Attempting to display a form when no form is present in view model.");

        return form;
    }

    private FlowViewModel getViewModel() {
        return getViewModel(FlowViewModel.class);
    }

    /**
     * The cast is unchecked. T is taken from the assignment target, so a layout whose root has
     * another type fails with ClassCastException at the caller.
     */
    private <T extends View> T inflate(final int res) {
        return (T) getLayoutInflater().inflate(res, null);
    }

    /**
     * Replaces the field at index with one clone per entry of the map its binding resolves to.
     * Each clone is a JSON copy of the parent, bound to the parent path plus "." and the key, and
     * prompted as the parent prompt, " > " and the key passed through convertLowerCamelToTitle.
     * Iteration is turned off on each clone so the loop does not expand it again. The parent is
     * removed before the value is checked, so a null, non-map or empty value drops it; a null
     * binding returns before removal.
     */
    private void inflateFieldChildrenAt(int index, List<Field> fields) {
        Field parentField = fields.get(index);
        Binding binding = parentField.getBinding();

        if (binding == null)
            return;

        fields.remove(index);
        Object resolvedBindingValue = getViewModel(FlowViewModel.class).getBindingValue(binding);
        if (resolvedBindingValue == null || !(resolvedBindingValue instanceof Map) || ((Map) resolvedBindingValue).size() == 0)
            return;

        Map bindingMap = (Map) resolvedBindingValue;
        // Clones are inserted at consecutive indexes in the map's iteration order, each one after
        // the previous.
        for (Object entry : bindingMap.entrySet()) {
            Map.Entry pair = (Map.Entry) entry;
            Field adhocField = JsonUtil.clone(parentField, Field.class);
            adhocField.setPrompt(String.format("%s > %s", parentField.getPrompt(), StringUtil.convertLowerCamelToTitle((String) pair.getKey())));
            adhocField.setBinding(FlowBuilder.binding(String.format("%s.%s", parentField.getBinding().getPath(), pair.getKey())).create());
            adhocField.setIterateBindingChildren(false);
            fields.add(index++, adhocField);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A press outside the focused view clears focus and hides the keyboard. Clearing focus fires
     * the focus-loss listeners of text and date fields, so tapping elsewhere runs their validation
     * and the date write-back. The event is always passed on to the superclass afterwards.
     */
    @Override
    public void onDispatchTouchEvent(MotionEvent event) {
        FragmentActivity activity = getActivity();
        if (event.getAction() == MotionEvent.ACTION_DOWN && activity != null) {
            View v = activity.getCurrentFocus();
            if (v != null) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    // Clear focus if touch was not in the displayed view.
                    v.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        super.onDispatchTouchEvent(event);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createFormView(inflater, container);
    }

    /**
     * Opens the picker at the bound date, or at the current date when nothing is bound. A pick
     * writes the binding string first and then the display text.
     */
    private void onDateFieldClick(final FlowViewModel viewModel, final Binding binding, final Field field, final EditText editText) {
        Object bindingValue = viewModel.getBindingValue(binding);
        Date selectedDate;
        if (bindingValue != null) {
            if (TextUtils.isEmpty(field.getBindingDateFormat()))
                selectedDate = DateUtil.parse(bindingValue);
            else
                selectedDate = DateUtil.parse(bindingValue, field.getBindingDateFormat());
        } else {
            selectedDate = DateUtil.now();
        }

        new DateDialogBuilder(getFragmentManager())
                .date(selectedDate)
                .onDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(final DatePicker datePicker, final int year, final int month, final int day) {
                        if (!TextUtils.isEmpty(field.getBindingDateFormat())) {
                            // DatePicker months are zero-based, so month + 1 gives the calendar
                            // month that DateUtil builds from.
                            ReflectionUtil.setFieldValue(viewModel, binding.getPath(), DateUtil.stringFrom(year, month + 1, day, field.getBindingDateFormat()));
                        } else {
                            ReflectionUtil.setFieldValue(viewModel, binding.getPath(), DateUtil.stringFrom(year, month + 1, day));
                        }
                        setDateEditView(field, editText, DateUtil.dateFrom(year, month + 1, day));
                    }
                }).show();
    }

    /**
     * Rebinding here rebuilds every field from the view model after returning from the camera,
     * crop or signature activities, which is how newly bound images appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        bindForm();
    }

    /**
     * Formats with the field's display format, or with DateUtil.DATE_FORMAT when none is set; a
     * null date leaves the text as it was.
     */
    private void setDateEditView(Field field, EditText editText, Date selectedDate) {
        SimpleDateFormat sdf = null;

        if (TextUtils.isEmpty(field.getDateFormat())) {
            sdf = DateUtil.DATE_FORMAT;
        } else {
            sdf = new SimpleDateFormat(field.getDateFormat());
        }

        if (selectedDate != null) {
            editText.setText(sdf.format(selectedDate));
        }
    }

    /**
     * A named icon resource takes priority and is tinted. Otherwise a non-empty icon URL is loaded
     * into the view, and with neither the icon view is hidden. An icon URL that is set but empty
     * leaves the view as inflated.
     */
    private void setFlowTitle(final FlowViewModel viewModel) {
        final TextView textView = getView().findViewById(R.id.textview_flow_title);

        if (!TextUtils.isEmpty(viewModel.getFlow().getTitle()) && textView != null) {
            textView.setText(viewModel.getFlow().getTitle());
        }

        final ImageView imageView = getView().findViewById(R.id.imageview_flow_icon);
        if (imageView != null) {
            if (viewModel.getFlow().getIcon() != null) {
                ResourceUtil.setTint(imageView, R.color.theme_icon_tint_primary);
                imageView.setImageResource(ResourceUtil.getDrawableId(viewModel.getFlow().getIcon()));
            } else if (viewModel.getFlow().getIconUrl() != null) {
                if (!TextUtils.isEmpty(viewModel.getFlow().getIconUrl())) {
                    com.drabevo.vsuite.android.core.util.Util.loadImage(getContext(), viewModel.getFlow().getIconUrl(), imageView);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Edits the existing layout params in place, so the view must already be attached to a parent;
     * a view inflated with a null root has no params until then. Callers use it from layout
     * callbacks.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private void setHeight(final View view, final int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Shows the success or fail icon resource according to the response outcome, and hides the
     * image when the matching icon is null.
     */
    private void setResultImage(final Form form, final FlowViewModel viewModel) {
        final ImageView imageView = getView().findViewById(R.id.imageview_form_result);
        if (imageView != null) {
            if (viewModel.isResponseSuccessful()) {
                if (form.getSuccessIcon() != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(form.getSuccessIcon());
                } else {
                    imageView.setVisibility(View.GONE);
                }
            } else {
                if (form.getFailIcon() != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(form.getFailIcon());
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private void setWidth(final View view, final int width) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, as when the request is interrupted, runs neither callback.
        if (requestCode == REQUEST_PERMISSION_CODE && grantResults.length > 0) {
            for (int results : grantResults) {
                if (results != PackageManager.PERMISSION_GRANTED) {
                    if (onPermissionDenied != null) {
                        onPermissionDenied.run();
                    }
                    return;
                }
            }
            if (onPermissionGranted != null) {
                onPermissionGranted.run();
            }
        }
    }

    /**
     * Asks for camera permission, plus external storage write before Android S, passing itself as
     * the retry action and a warning dialog as the denial action. It then prepares an output URI:
     * a MediaStore row on S and later, a CameraUtil file before that. It opens a chooser offering
     * the gallery, with the camera as an extra option. The result handler turns either answer into
     * a file URI, records it as a document and passes it to endCapturePhoto.
     */
    private void startCapturePhoto(FlowViewModel viewModel, Binding binding, Field field, View view, Context context) {
        Uri photoFileUri = null;
        Runnable retry = () -> startCapturePhoto(viewModel, binding, field, view, context);
        Runnable onDenied = () -> showWarnDialog("Permissions Denied", "We are unable to proceed, permissions denied!");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!checkPermission(new String[]{Manifest.permission.CAMERA},
                    retry,
                    onDenied)) {
                return;
            }
        } else {
            if (!checkPermission(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    retry,
                    onDenied)) {
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Configure media store
            ContentValues values = new ContentValues();
            // The MediaStore row gets a timestamped .jpg display name and JPEG type; insert
            // returns the content URI the camera app writes to.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            photoFileUri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
            );

        } else {
            photoFileUri = CameraUtil.getOutputMediaFileUri(context, CameraUtil.MEDIA_TYPE_IMAGE);
        }

        // Camera intent writing to the prepared uri
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);

        // Gallery intent to pick an existing image
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");

        // Show both options to the user
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});

        // Without an output URI nothing is launched, and the intents built above are discarded.
        if (photoFileUri == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Grants go to each app that can handle the capture intent, so it can write to the
            // MediaStore URI.
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                context.grantUriPermission(resolveInfo.activityInfo.packageName, photoFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        // Copied into an effectively final local because photoFileUri is reassigned above and a
        // lambda may only capture effectively final variables.
        Uri uri = photoFileUri;

        startActivityForResult(chooserIntent, CAPTURE_IMAGE_CODE);

        // A result carrying a data URI is treated as a gallery pick; otherwise the camera is taken
        // to have written to the prepared URI.
        this.onActivityResultHandler = (requestCode, resultCode, data) -> {
            Uri capturedUri = uri;
            if (requestCode == CAPTURE_IMAGE_CODE) {
                getCoreActivity().checkLogin();
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getData() != null) { // Gallery
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            try {
                                Uri sourceUri = data.getData();
                                // On S and later the picked image is copied in 4096-byte chunks
                                // into a new timestamped file in the public Pictures folder, named
                                // .png for PNG and .jpg for any other type, so the binding points
                                // at a local file rather than the gallery's content URI. An
                                // IOException ends the handler without binding anything.
                                InputStream stream = requireActivity().getContentResolver().openInputStream(sourceUri);
                                String mimeType = getActivity().getContentResolver().getType(sourceUri);

                                String extension = ".jpg";

                                if (mimeType != null) {
                                    if (mimeType.equals("image/png")) {
                                        extension = ".png";
                                    } else if (mimeType.equals("image/jpeg")) {
                                        // jpg is the default
                                    }
                                }

                                File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
                                if (!path.exists()) {
                                    path.mkdirs();
                                }
                                File file = new File(path, "IMG_" + System.currentTimeMillis() + extension);

                                FileOutputStream fileOutputStream = new FileOutputStream(file);
                                byte[] buffer = new byte[4096];
                                int bytesRead;
                                while ((bytesRead = stream.read(buffer)) != -1) {
                                    fileOutputStream.write(buffer, 0, bytesRead);
                                }
                                fileOutputStream.flush();
                                try {
                                    fileOutputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    stream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                capturedUri = Uri.fromFile(file);
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }
                        } else {
                            // Before S the gallery URI is resolved to a file path through the
                            // MediaStore DATA column; if nothing resolves, the handler stops.
                            String filePath = getRealPathFromURI(data.getData());
                            if (filePath == null) {
                                return; // invalid new file path, cannot resolve.
                            }
                            capturedUri = Uri.fromFile(new File(filePath));
                        }

                        storeDocument(field, capturedUri);

                    } else {
                        // For camera shots on S and later, the MediaStore URI is turned into its
                        // file path; earlier versions already hold a file URI from CameraUtil.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            String filePath = getRealPathFromURI(uri);
                            capturedUri = Uri.fromFile(new File(filePath));
                            storeDocument(field, capturedUri);
                        } else {
                            storeDocument(field, capturedUri);
                        }
                    }

                    endCapturePhoto(resultCode, viewModel, binding, capturedUri, view);
                }
            }
        };
    }

    /**
     * For content URIs, reads the MediaStore DATA column of the first row. When the cursor is null
     * or empty, and for other schemes, the URI's own path is returned. The finally block closes
     * the cursor on every path.
     */
    private String getRealPathFromURI(Uri contentUri) {
        if (contentUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(contentUri, projection, null, null, null);
            try {
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        return cursor.getString(columnIndex);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return contentUri.getPath();
    }

    /**
     * Needs external storage write permission and re-invokes itself through the retry action. The
     * output URI comes from CameraUtil and is recorded as a document before SignatureActivity
     * starts, with the field prompt under HEADER_TITLE. If no URI can be made, nothing starts.
     */
    private void startCaptureSignature(final FlowViewModel flowViewModel, final Binding binding, Field field) {
        if (getActivity() == null)
            return;

        Runnable retry = new Runnable() {
            @Override
            public void run() {
                startCaptureSignature(flowViewModel, binding, field);
            }
        };

        Runnable onDenied = new Runnable() {
            @Override
            public void run() {
                showWarnDialog("Permissions Denied", "We are unable to proceed, permissions denied!");
            }
        };

        if (!checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                retry,
                onDenied)) {
            return;
        }


        Intent signatureIntent = new Intent(getActivity(), SignatureActivity.class);
        final Uri signatureFileUri = CameraUtil.getOutputMediaFileUri(getContext(), CameraUtil.MEDIA_TYPE_IMAGE);
        if (field != null) {
            signatureIntent.putExtra(HEADER_TITLE, field.getPrompt());
        }

        if (signatureFileUri != null) {
            storeDocument(field, signatureFileUri);
            signatureIntent.putExtra(MediaStore.EXTRA_OUTPUT, signatureFileUri);

            startActivityForResult(signatureIntent, CAPTURE_SIGNATURE_CODE);

            onActivityResultHandler = new ActivityResultHandler() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    // The wait dialog is hidden for any result, before the request code is
                    // checked.
                    getCoreActivity().checkLogin();
                    getCoreActivity().hideWaitDialog();

                    if (requestCode == CAPTURE_SIGNATURE_CODE) {
                        endCaptureSignature(resultCode, flowViewModel, binding, signatureFileUri);
                    }
                }
            };
        }
    }

    /**
     * Records a file as a document keyed by its URI string, with the field prompt as display name,
     * the field's document type and status INVALID. The same URI string is the key passed to
     * documentDao.delete elsewhere, so the two match.
     */
    private void storeDocument(Field field, Uri uri) {
        Document document = new Document();

        document.setId(uri.toString());
        document.setDisplayName(field.getPrompt());
        document.setType(field.getDocumentType());
        document.setStatus("INVALID");

        documentDao.replace(document);
    }

    /**
     * Runs one validation against the widget for the field type, then shows or clears that
     * widget's error. Returns true when FieldValidator.of gives no validator, when the expected
     * widget is missing, and for types not handled here. Amounts are validated as the raw value
     * divided by 100, photos and signatures as their bound URI string, and select lists as the
     * selected item's text.
     */
    private boolean validateField(final Field field, final View view, final FlowViewModel viewModel, final FieldValidation validation) {
        final Binding binding = field.getBinding();
        final FieldValidator fieldValidator = FieldValidator.of(validation);

        if (fieldValidator == null) {
            return true;
        }

        switch (field.getType()) {
            case "AMOUNT":
            case "TEXT":
            case "DATE":
                final EditText editText = view.findViewById(R.id.editText_formField);
                if (editText == null)
                    return true;

                boolean isFieldValid;
                if (editText.getText() != null) {
                    if (editText instanceof CurrencyEditText) {
                        final CurrencyEditText currencyEditText = (CurrencyEditText) editText;
                        isFieldValid = fieldValidator.validate(BigDecimal.valueOf(currencyEditText.getRawValue()).divide(BigDecimal.valueOf(100)));
                    } else if (field.getType().equals("DATE")) {
                        try {
                            // Regex validators see the date text as typed; all other validators
                            // get the Date parsed with the display format (null when it does not
                            // parse).
                            if (fieldValidator instanceof RegexValidator) {
                                isFieldValid = fieldValidator.validate(editText.getText().toString());
                            } else {
                                isFieldValid = fieldValidator.validate(DateUtil.parse(editText.getText().toString(), field.getDateFormat()));
                            }
                        } catch (Exception e) {
                            editText.setError(e.getMessage());
                            return false;
                        }

                    } else {
                        isFieldValid = fieldValidator.validate(editText.getText().toString());
                    }
                } else {
                    // A null Editable is passed to the validator as null.
                    isFieldValid = fieldValidator.validate(null);
                }

                if (!isFieldValid) {
                    editText.setError(fieldValidator.getErrorText());
                } else {
                    editText.setError(null);
                }

                return isFieldValid;
            case "BOOLEAN":
                final CheckBox checkBox = view.findViewById(R.id.checkBox_formField);

                // For checkboxes only IS_EMPTY is enforced, and it requires the box to be ticked;
                // every other validation type passes.
                if ("IS_EMPTY".equals(validation.getType())) {
                    boolean isValid = checkBox.isChecked();
                    if (!isValid) {
                        checkBox.setError(fieldValidator.getErrorText());
                    } else {
                        checkBox.setError(null);
                    }
                    return isValid;
                }
                return true;
            case "SIGNATURE":
                // No break -- falls through to PHOTO, which is handled the same way.
            case "PHOTO":
                // The error goes on the editText_validation_proxy view when the layout has one,
                // since ImageView has no setError. The result is returned either way.
                final EditText editTextValidationProxy = view.findViewById(R.id.editText_validation_proxy);

                if (binding == null) {
                    return true;
                }

                final Uri photoFieldUri = (Uri) viewModel.getBindingValue(field.getBinding());
                final boolean validated;

                if (photoFieldUri != null) {
                    validated = fieldValidator.validate(photoFieldUri.toString());
                } else {
                    validated = fieldValidator.validate(null);
                }

                if (editTextValidationProxy != null) {
                    if (!validated) {
                        editTextValidationProxy.setError(fieldValidator.getErrorText());
                    } else {
                        editTextValidationProxy.setError(null);
                    }
                }
                return validated;
            case "SELECT_LIST":
                final Spinner spinner = view.findViewById(R.id.spinner_formField);
                if (spinner == null)
                    return true;

                final boolean validSelection;

                // The selected item is the label string from the adapter, so validators see the
                // option's prompt, not its bound value.
                if (spinner.getSelectedItem() != null)
                    validSelection = fieldValidator.validate(spinner.getSelectedItem().toString());
                else
                    validSelection = fieldValidator.validate(null);

                if (spinner.getSelectedView() != null && spinner.getSelectedView() instanceof TextView) {
                    if (!validSelection) {
                        ((TextView) spinner.getSelectedView()).setError(fieldValidator.getErrorText());
                    } else {
                        ((TextView) spinner.getSelectedView()).setError(null);
                    }
                }

                return validSelection;
            case "PIN":
                // When the view has no editTextPinField child, the PIN passes.
                final EditText editTextPinField = view.findViewById(R.id.editTextPinField);

                if (editTextPinField == null)
                    return true;

                boolean validPin;
                if (editTextPinField.getText() == null) {
                    validPin = fieldValidator.validate(null);
                } else {
                    validPin = fieldValidator.validate(editTextPinField.getText().toString());
                }

                if (validPin) {
                    editTextPinField.setError(null);
                } else {
                    editTextPinField.setError(fieldValidator.getErrorText());
                }

                return validPin;

            default:
                return true;
        }
    }

    /**
     * Validates the current form before a next button advances. A CAPTURE_EXTERNAL step defers to
     * the view model and shows a toast when nothing was captured. Forms other than ENTRY and PIN
     * always pass. Each active field's view is found by its field_ index tag, and every validation
     * runs even after a failure, so all errors show at once.
     */
    private boolean validateFields(Form form) {
        final FlowViewModel viewModel = getViewModel();

        if (viewModel.getCurrentStep().is("CAPTURE_EXTERNAL")) {
            boolean isCaptured = getViewModel().validateCaptureExternal();
            if (!isCaptured) {
                Toast.makeText(getActivity(), "Please capture from external device", Toast.LENGTH_LONG).show();
            }
            return isCaptured;
        }

        if (!(form.is("ENTRY") || form.is("PIN"))) return true;
        List<Field> fields = form.getFields();
        boolean isCurrentFormValid = true;

        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            if (!field.isActive()) continue;

            View view = getView().findViewWithTag(VIEWTAG_PREFIX + i);

            List<FieldValidation> validations = field.getValidations();
            boolean isFieldValid = true;

            // explicitly add on required
            if (field.isRequired()) {
                if (validations == null) {
                    validations = new LinkedList<>();
                }
                // Avoid adding duplicate VALIDATIONS
                if (!com.drabevo.vsuite.android.core.util.Util.contains(validations, new Predicate<FieldValidation>() {
                    @Override
                    public boolean apply(FieldValidation input) {
                        return "IS_EMPTY".equals(input.getType());
                    }
                })) {
                    // Required fields get IS_EMPTY inserted first with the parameter false, unless
                    // the list already has an IS_EMPTY entry.
                    validations.add(0, new FieldValidation() {{
                        setType("IS_EMPTY");
                        setParams(Arrays.asList(String.valueOf(false)));
                    }});
                }
            } else {
                // skip optional fields that have no value
                if (field.getBinding().getValue() == null || StringUtils.isEmpty(field.getBinding().getValue().toString())) {
                    // This test reads the value held on the binding object, not the widget text,
                    // so an optional field typed into but not yet bound is skipped.
                    continue;
                }
            }

            // for each validation check if field is valid based on type
            if (validations != null) {
                for (FieldValidation validation : validations) {
                    isFieldValid = validateField(field, view, viewModel, validation);
                    isCurrentFormValid = isCurrentFormValid && isFieldValid;
                }
            }
        }

        return isCurrentFormValid;
    }
}
