package com.drabevo.vsuite.android.core.view.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.Observable;
import androidx.databinding.ObservableField;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.drabevo.vsuite.android.core.CoreApplication;
import com.drabevo.vsuite.android.core.R;
import com.drabevo.vsuite.android.core.exception.UserWarningException;
import com.drabevo.vsuite.android.core.model.dao.ApplicationMenuDao;
import com.drabevo.vsuite.android.core.model.dao.ApplicationSettingDao;
import com.drabevo.vsuite.android.core.model.dao.TokenDao;
import com.drabevo.vsuite.android.core.model.entity.ApplicationMenu;
import com.drabevo.vsuite.android.core.service.DocumentUploadService;
import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.util.JsonUtil;
import com.drabevo.vsuite.android.core.view.fragment.dialog.DialogBuilder;
import com.drabevo.vsuite.android.core.viewmodel.CoreViewModel;
import com.drabevo.vsuite.flow.model.menu.MenuItem;

/**
 * Base of every screen: sets the content view, gives out view models, shows the wait, warning and
 * error dialogs, keeps views in step with view model fields, hands incoming SMS to the screen and
 * sends secure screens without a session back to login.
 */
public abstract class CoreActivity extends AppCompatActivity {

    public static final String DIALOG_WARN = "DIALOG_WARN";
    public static final String DIALOG_ERROR = "DIALOG_ERROR";

    protected TokenDao tokenDao = IocUtil.inject(TokenDao.class);
    protected ApplicationSettingDao applicationSettingDao = IocUtil.inject(ApplicationSettingDao.class);

    private ProgressDialog waitDialog;

    /** registered while the screen is resumed; null otherwise */
    private BroadcastReceiver smsReceiver;

    /**
     * Sets the layout of the screen, called from {@link #onCreate(Bundle)}.
     */
    protected abstract void setContentView();

    /**
     * @return <code>true</code> when the screen needs a logged-in session
     */
    protected abstract boolean isSecureActivity();

    public abstract CoreViewModel getViewModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerSmsReceiver();
        checkLogin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterSmsReceiver();
    }

    public <T extends ViewModel> T getViewModel(Class<T> viewModelClass) {
        return new ViewModelProvider(this).get(viewModelClass);
    }

    /**
     * Sends a secure screen without a session (no token stored) to the login screen, which then
     * warns of the forced logout.
     */
    public void checkLogin() {
        if (!isSecureActivity() || tokenDao.getSingle() != null)
            return;
        Intent intent = new Intent(this, CoreApplication.getManifestActivity(LoginActivity.class));
        intent.putExtra(LoginActivity.FORCE_LOGOUT, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The menu stored at login, or the application's default menu when none is stored. (The items
     * find their parents again as they are read.)
     */
    protected MenuItem getRootMenuItem() {
        ApplicationMenu applicationMenu = IocUtil.inject(ApplicationMenuDao.class).getSingle();
        if (applicationMenu == null || TextUtils.isEmpty(applicationMenu.getData()))
            return ((CoreApplication) getApplication()).getMainMenu();
        return JsonUtil.fromJson(applicationMenu.getData(), MenuItem.class);
    }

    /**
     * @return the navigation drawer toggle, <code>null</code> as the screens have no drawer
     */
    protected ActionBarDrawerToggle getDrawerToggle() {
        return null;
    }

    public void showMainMenu() {
        Intent intent = new Intent(this, CoreApplication.getManifestActivity(HomeActivity.class));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    protected void onStartDocumentUploadService() {
        startService(new Intent(this, DocumentUploadService.class));
    }

    protected void runOnWorkerThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    public void showWaitDialog() {
        showWaitDialog(null, "Please wait...");
    }

    /**
     * Shows the wait dialog, or updates the one showing. May be called from any thread.
     */
    public void showWaitDialog(final String title, final String message) {
        runOnUiThread(() -> {
            if (waitDialog == null) {
                waitDialog = new ProgressDialog(this);
                waitDialog.setIndeterminate(true);
                waitDialog.setCancelable(false);
            }
            waitDialog.setTitle(title);
            waitDialog.setMessage(message);
            if (!waitDialog.isShowing())
                waitDialog.show();
        });
    }

    public void hideWaitDialog() {
        runOnUiThread(() -> {
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.dismiss();
        });
    }

    public DialogBuilder dialog() {
        return new DialogBuilder(getSupportFragmentManager());
    }

    public void hideDialog(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof androidx.fragment.app.DialogFragment)
            ((androidx.fragment.app.DialogFragment) fragment).dismiss();
    }

    public void showWarnDialog(String message) {
        showWarnDialog("Warning", message);
    }

    public void showWarnDialog(String title, String message) {
        dialog().title(title).message(message).show(DIALOG_WARN);
    }

    public void showErrorDialog(String message) {
        dialog().title("Error").message(message).show(DIALOG_ERROR);
    }

    /**
     * Hides the wait dialog, then shows a warning for user warnings and an error for anything else.
     */
    protected void handleException(Exception e) {
        Log.e(getClass().getSimpleName(), "handleException", e);
        hideWaitDialog();
        if (e instanceof UserWarningException)
            showWarnDialog(e.getMessage());
        else
            showErrorDialog(TextUtils.isEmpty(e.getMessage()) ? getString(R.string.user_unhandled_exception) : e.getMessage());
    }

    /**
     * Shows the field's value in the view and follows its changes.
     */
    protected void bindTextView(int viewId, final ObservableField<String> field) {
        final TextView textView = findViewById(viewId);
        textView.setText(field.get());
        field.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                runOnUiThread(() -> textView.setText(field.get()));
            }
        });
    }

    /**
     * Keeps the field and the entry both ways in step.
     */
    protected void bindEditText(int viewId, final ObservableField<String> field) {
        final EditText editText = findViewById(viewId);
        editText.setText(field.get());
        field.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                runOnUiThread(() -> {
                    // the check stops the change from coming back through the text watcher
                    if (!TextUtils.equals(editText.getText(), field.get()))
                        editText.setText(field.get());
                });
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.equals(s, field.get()))
                    field.set(s.toString());
            }
        });
    }

    /**
     * Called with the body of each SMS received while the screen is resumed.
     */
    protected void onSmsReceived(String sms) {
    }

    private void registerSmsReceiver() {
        if (smsReceiver != null)
            return;
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent))
                    onSmsReceived(message.getMessageBody());
            }
        };
        registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
    }

    protected void unregisterSmsReceiver() {
        if (smsReceiver == null)
            return;
        unregisterReceiver(smsReceiver);
        smsReceiver = null;
    }
}
