package com.drabevo.vsuite.android.core.view.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.drabevo.vsuite.android.core.view.activity.CoreActivity;

/**
 * Base of the screens' fragments: shares the activity's view models, asks for permissions and
 * passes activity results to the handler set by the last launch.
 */
public class CoreFragment extends Fragment {

    /** request code of {@link #checkPermission(String[], Runnable, Runnable)} */
    private static final int PERMISSION_REQUEST = 0x87;

    /**
     * Receives the result of an activity started from the fragment.
     */
    public interface ActivityResultHandler {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** set by whoever starts an activity for a result; gets the next result */
    protected ActivityResultHandler onActivityResultHandler;

    private Runnable onPermissionGrantedRetry;
    private Runnable onPermissionDenied;

    /**
     * @return the activity's view model of the given class, the same instance the activity uses
     */
    public <T extends ViewModel> T getViewModel(Class<T> viewModelClass) {
        return new ViewModelProvider(requireActivity()).get(viewModelClass);
    }

    public CoreActivity getCoreActivity() {
        return (CoreActivity) getActivity();
    }

    public boolean checkPermission(String[] permissions) {
        return checkPermission(permissions, null, null);
    }

    /**
     * Returns <code>true</code> when every permission is granted. Otherwise asks for them and
     * returns <code>false</code>; once answered, <code>onGrantedRetry</code> runs if all were
     * granted, else <code>onDenied</code>.
     */
    public boolean checkPermission(String[] permissions, Runnable onGrantedRetry, Runnable onDenied) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                onPermissionGrantedRetry = onGrantedRetry;
                onPermissionDenied = onDenied;
                requestPermissions(permissions, PERMISSION_REQUEST);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST)
            return;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        Runnable next = granted ? onPermissionGrantedRetry : onPermissionDenied;
        if (next != null)
            next.run();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (onActivityResultHandler != null)
            onActivityResultHandler.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sees every touch of the activity before it is dispatched; does nothing here.
     */
    public void onDispatchTouchEvent(MotionEvent event) {
    }

    public void showWarnDialog(String title, String message) {
        getCoreActivity().showWarnDialog(title, message);
    }
}
