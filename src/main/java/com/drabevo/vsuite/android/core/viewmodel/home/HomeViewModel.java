package com.drabevo.vsuite.android.core.viewmodel.home;

import com.drabevo.vsuite.android.core.CoreApplication;
import com.drabevo.vsuite.android.core.util.ListUtil;
import com.drabevo.vsuite.android.core.view.activity.FlowActivity;
import com.drabevo.vsuite.android.core.viewmodel.CoreViewModel;
import com.drabevo.vsuite.flow.model.menu.MenuItem;

/**
 * The home menu: the root item, the item whose entries are shown, and what choosing an entry does.
 */
public class HomeViewModel extends CoreViewModel {

    /**
     * Opens the screen with this simple class name, passing data (a flow) on to it.
     */
    public interface ShowActivityHandler {
        void showActivity(String activity, Object data);
    }

    private MenuItem rootMenuItem;
    private MenuItem currentMenuItem;
    private Runnable onMenuChangedHandler;
    private ShowActivityHandler showActivityHandler;

    public HomeViewModel() {
    }

    public MenuItem getCurrentMenuItem() {
        return currentMenuItem;
    }

    public void setRootMenuItem(MenuItem rootMenuItem) {
        this.rootMenuItem = rootMenuItem;
    }

    public void setOnMenuChangedHandler(Runnable onMenuChangedHandler) {
        this.onMenuChangedHandler = onMenuChangedHandler;
    }

    public void setShowActivityHandler(ShowActivityHandler showActivityHandler) {
        this.showActivityHandler = showActivityHandler;
    }

    public void changeMenu(MenuItem menuItem) {
        currentMenuItem = menuItem;
        if (onMenuChangedHandler != null)
            onMenuChangedHandler.run();
    }

    /**
     * Called by MenuFragment when an entry of the current menu is chosen. An entry with entries of
     * its own becomes the current menu; one with a flow opens the app's flow screen (the first
     * declared FlowActivity) with the flow; one with a screen name opens that screen.
     */
    public void selectMenuItem(MenuItem menuItem) {
        if (!ListUtil.isEmpty(menuItem.getItems())) {
            changeMenu(menuItem);
        } else if (menuItem.getFlow() != null) {
            showActivity(CoreApplication.getManifestActivity(FlowActivity.class).getSimpleName(), menuItem.getFlow());
        } else if (menuItem.getActivity() != null) {
            showActivity(menuItem.getActivity(), null);
        }
    }

    /**
     * Back: the parent of the current menu becomes current; at the root nothing changes.
     */
    public void selectParentMenuItem() {
        if (currentMenuItem != null && currentMenuItem.getParent() != null)
            changeMenu(currentMenuItem.getParent());
    }

    public void selectRootMenuItemByIndex(int index) {
        changeMenu(rootMenuItem);
        selectMenuItem(rootMenuItem.getItems().get(index));
    }

    private void showActivity(String activity, Object data) {
        if (showActivityHandler != null)
            showActivityHandler.showActivity(activity, data);
    }
}
