package com.drabevo.vsuite.android.core.view.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.drabevo.vsuite.android.core.util.ValidationUtil;

import java.util.Locale;

/**
 * A message dialog with a confirm button, an optional cancel button and an optional text entry,
 * set up through {@link DialogBuilder}. Confirming is refused, and the dialog stays, while the entry
 * is shorter than the minimum length or fails the custom validator.
 */
public class DialogFragment extends AppCompatDialogFragment {

    /**
     * Receives the confirmed entry, <code>null</code> when the dialog has no text entry.
     */
    public interface OnConfirmHandler {
        void OnConfirm(String input);
    }

    String title;
    String message;
    String confirmText;
    String cancelText;
    boolean hasTextEntry;
    int inputType;
    int minInputLength;
    ValidationUtil.TextViewValidator customValidator;
    OnConfirmHandler onConfirmHandler;
    Runnable onDismissHandler;

    private EditText editText;
    private boolean confirmed;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmText != null ? confirmText : getString(android.R.string.ok), null);
        if (cancelText != null)
            builder.setNegativeButton(cancelText, null);
        if (hasTextEntry) {
            editText = new EditText(requireContext());
            editText.setId(android.R.id.edit);
            if (inputType != 0)
                editText.setInputType(inputType);
            builder.setView(editText);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // replaces the button's default handling, which would always close the dialog
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> confirm());
    }

    private void confirm() {
        String input = null;
        if (editText != null) {
            input = editText.getText().toString();
            if (input.length() < minInputLength) {
                editText.setError(String.format(Locale.getDefault(), "Enter at least %d characters", minInputLength));
                return;
            }
            if (customValidator != null && !customValidator.validate(editText))
                return;
        }
        confirmed = true;
        dismiss();
        if (onConfirmHandler != null)
            onConfirmHandler.OnConfirm(input);
    }

    /**
     * Runs the dismiss handler when the dialog closes without being confirmed.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!confirmed && onDismissHandler != null)
            onDismissHandler.run();
    }
}
