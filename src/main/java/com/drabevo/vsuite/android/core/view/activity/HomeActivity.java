package com.drabevo.vsuite.android.core.view.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drabevo.vsuite.android.core.CoreApplication;
import com.drabevo.vsuite.android.core.R;
import com.drabevo.vsuite.android.core.util.JsonUtil;
import com.drabevo.vsuite.android.core.view.fragment.CoreFragment;
import com.drabevo.vsuite.android.core.view.fragment.MenuFragment;
import com.drabevo.vsuite.android.core.viewmodel.home.HomeViewModel;

/**
 * The main navigation activity.
 */
public class HomeActivity extends CoreActivity {

    /**
     * The constant {@value #MENU_PARAM} for passing parameters to an activity started from the menu
     */
    public static final String MENU_PARAM = "PARAM";

    /** a reference to the currently visible fragment */
    protected CoreFragment currentFragment;

    /*
     * (non-Javadoc)
     * @see com.drabevo.vsuite.android.core.view.activity.CoreActivity#getViewModel()
     */
    @Override
    public HomeViewModel getViewModel() {
        return getViewModel(HomeViewModel.class);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // Back never falls through to the default behavior, so the back button does not finish
        // this activity; the view model decides what a press at the root menu does.
        getViewModel().selectParentMenuItem();
    }

    /*
     * (non-Javadoc)
     * @see com.drabevo.vsuite.android.core.view.activity.CoreActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup menu changed handler
        getViewModel().setOnMenuChangedHandler(new Runnable() {

            @Override
            public void run() {
                // Every menu change runs onMenuChanged, which rebuilds the menu fragment.
                onMenuChanged();
            }
        });

        // setup menu showActivity handlers
        getViewModel().setShowActivityHandler(new HomeViewModel.ShowActivityHandler() {
            @Override
            public void showActivity(String activity, Object data) {
                onStartActivityFromMenu(activity, data);
            }
        });

        // Checked on every onCreate; nothing is requested once the permission is granted.
        if (ContextCompat.checkSelfPermission(this,
                "com.ingenico.payment.permission.MAKE_PAYMENT")
                != PackageManager.PERMISSION_GRANTED) {
            System.out.println("Requesting permission");

            // This class does not override onRequestPermissionsResult, so the result for code 1001
            // goes only to the base class.
            ActivityCompat.requestPermissions(this,
                    new String[]{"com.ingenico.payment.permission.MAKE_PAYMENT"},
                    1001);
        }
    }

    /**
     * Observer handling an invalidate menu event from the view model; updates the navigation indicator,
     * creates a new {@link MenuFragment}, passes on any parameters to it and shows it in place of the
     * {@link #currentFragment}.
     */
    private void onMenuChanged() {
        // update menu (will enable/disable back depending on accessibility
        if (getDrawerToggle() != null && getSupportActionBar() != null) {
            // A null current item is checked first so that getParent is never called on null. The
            // root (no parent) hides up navigation, and any nested item shows it.
            if (getViewModel().getCurrentMenuItem() == null || getViewModel().getCurrentMenuItem().getParent() == null) {
                // update menu to hide parent navigation
                getDrawerToggle().setDrawerIndicatorEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            } else {
                // update menu to show parent navigation
                getDrawerToggle().setDrawerIndicatorEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        // we always create the fragment from scratch
        MenuFragment menuFragment = new MenuFragment();

        // pass on any parameters
        menuFragment.setArguments(getIntent().getExtras());

        // add to the fragment container
        if (currentFragment == null) {
            // add is used only for the first fragment; after that, each menu change replaces it
            // with a new MenuFragment that again receives the activity's extras.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, menuFragment).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, menuFragment).commit();
        }

        // overwrite current fragment reference
        currentFragment = menuFragment;

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // always call super class implementation
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        // always call super class implementation
        super.onStart();

        // check the menu selected item index to know if we need to
        // trigger an auto-select in the menu

        // get any additional parameters
        Intent intent = getIntent();

        // check if index parameter is specified
        int index = -1;
        // onStart runs on every return to this activity, so the root menu is refreshed and any
        // MENU_SELECT_ITEM_INDEX extra is applied again each time.
        if (intent != null) {
            Bundle bundle = intent.getExtras();

            // Without an intent or extras, index stays -1, and the root menu is shown instead of
            // auto-selecting an item.
            if (bundle != null) {
                // get index
                index = bundle.getInt("MENU_SELECT_ITEM_INDEX", -1);
            }
        }

        // always set root menu item to refreshed version
        getViewModel().setRootMenuItem(getRootMenuItem());

        // set home menu as current menu
        if (index >= 0) {
            // select requested item
            getViewModel().selectRootMenuItemByIndex(index);
        } else {
            // change menu to root menu item
            getViewModel().changeMenu(getRootMenuItem());
        }
    }

    /**
     * Handles starting activities requested from the menu system. This executes a few steps
     *
     * <ul>
     * <li>show any wait dialog for user to determine the application is busy processing a request</li>
     * <li>resolve the activity class by name, falling back to the login activity</li>
     * </ul>
     *
     * @param activityName      the activity class name
     * @param parameters the optional parameters, passed on as JSON
     */
    private void onStartActivityFromMenu(String activityName, Object parameters) {
        // show the waiting dialog
        showWaitDialog();

        // resolve built-in activities
        Class<?> clazz =
                CoreApplication.getManifestActivity(activityName) == null ?
                        CoreApplication.getManifestActivity(LoginActivity.class) :
                        CoreApplication.getManifestActivity(activityName);

        // create intent
        Intent intent = new Intent(HomeActivity.this, clazz);

        // the login activity starts a fresh task, clearing the existing activity stack
        if (LoginActivity.class.isAssignableFrom(clazz)) {
            // Unknown activity names also resolve to the login activity, so an unresolved name
            // clears the task as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // write flow parameters as JSON
        intent.putExtra(MENU_PARAM, JsonUtil.toJson(parameters));

        // The wait dialog shown above is hidden by onPause once the new activity covers this one.
        startActivity(intent);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // always call super class implementation
        super.onPause();

        // ensure that any waiting dialog is hidden on leaving the activity
        hideWaitDialog();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // always call super class implementation
        super.onStop();
    }

    /*
     * (non-Javadoc)
     * @see com.drabevo.vsuite.android.core.view.activity.CoreActivity#setContentView()
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_home);
    }

    /*
     * (non-Javadoc)
     * @see com.drabevo.vsuite.android.core.view.activity.CoreActivity#isSecureActivity()
     */
    @Override
    protected boolean isSecureActivity() {
        return true;
    }

}
