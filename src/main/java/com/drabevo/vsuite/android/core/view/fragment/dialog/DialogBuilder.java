/*
 * Writes each setting straight into the package-private fields of one DialogFragment and returns
 * itself, so calls chain as in dialog().title(t).message(m).show(tag). The fragment reads these
 * fields when it creates its dialog and when confirm is pressed. For that reason every setter must
 * be called before show.
 */
package com.drabevo.vsuite.android.core.view.fragment.dialog;

import androidx.fragment.app.FragmentManager;

import com.drabevo.vsuite.android.core.util.ValidationUtil;

/**
 * Builds a {@link DialogFragment} and shows it under a tag.
 */
public class DialogBuilder {

    private final FragmentManager fragmentManager;
    /**
     * One fragment per builder; a new builder is needed for each dialog.
     */
    private final DialogFragment dialog = new DialogFragment();

    public DialogBuilder(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public DialogBuilder title(String title) {
        dialog.title = title;
        return this;
    }

    public DialogBuilder message(String message) {
        dialog.message = message;
        return this;
    }

    /**
     * When left null, the confirm button uses the platform OK label.
     */
    public DialogBuilder confirmText(String confirmText) {
        dialog.confirmText = confirmText;
        return this;
    }

    /**
     * Without cancel text the dialog has no cancel button.
     */
    public DialogBuilder cancelText(String cancelText) {
        dialog.cancelText = cancelText;
        return this;
    }

    /**
     * @param onDismiss runs when the dialog closes without being confirmed
     */
    public DialogBuilder onDismiss(Runnable onDismiss) {
        dialog.onDismissHandler = onDismiss;
        return this;
    }

    /**
     * The handler receives the entry text, or null when there is no entry.
     */
    public DialogBuilder onConfirm(DialogFragment.OnConfirmHandler onConfirm) {
        dialog.onConfirmHandler = onConfirm;
        return this;
    }

    /**
     * Only when true does the dialog get an EditText. The minimum length and the custom validator
     * apply only then.
     */
    public DialogBuilder hasTextEntry(boolean hasTextEntry) {
        dialog.hasTextEntry = hasTextEntry;
        return this;
    }

    /**
     * @param inputType the entry's {@link android.text.InputType} flags
     */
    public DialogBuilder inputType(int inputType) {
        // 0 keeps the EditText's default input type.
        dialog.inputType = inputType;
        return this;
    }

    public DialogBuilder customValidator(ValidationUtil.TextViewValidator validator) {
        dialog.customValidator = validator;
        return this;
    }

    public DialogBuilder minInputLength(int minInputLength) {
        // E.g. 4 with the entry "abc" shows "Enter at least 4 characters" and keeps the dialog
        // open.
        dialog.minInputLength = minInputLength;
        return this;
    }

    public void show(String tag) {
        // The tag lets CoreActivity.hideDialog find and dismiss this dialog later.
        dialog.show(fragmentManager, tag);
    }
}
