/*
 * Fills a list with the children of HomeViewModel's current menu item and passes taps back to that
 * view model. The view model is fetched through CoreFragment.getViewModel, which scopes it to the
 * activity. As a result, selectMenuItem reaches the same instance the activity holds.
 */
package com.drabevo.vsuite.android.core.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.drabevo.vsuite.android.core.R;
import com.drabevo.vsuite.android.core.viewmodel.home.HomeViewModel;
import com.drabevo.vsuite.flow.model.menu.MenuItem;

/**
 * Shows the items of the current menu; a tap selects the item. HomeActivity puts a new instance in
 * place on every menu change.
 */
public class MenuFragment extends CoreFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        final HomeViewModel viewModel = getViewModel(HomeViewModel.class);
        MenuItem current = viewModel.getCurrentMenuItem();

        // getView is overridden, so ArrayAdapter's default text binding is not used. Each row
        // shows only the item's title.
        ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(requireContext(), R.layout.menuitem_home) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // A recycled row is reused when the list offers one. Otherwise a new row is
                // inflated without being attached, with the parent supplying layout params.
                View itemView = convertView != null ? convertView : inflater.inflate(R.layout.menuitem_home, parent, false);
                ((TextView) itemView.findViewById(R.id.menuitem_title)).setText(getItem(position).getTitle());
                return itemView;
            }
        };
        // With no current menu item the list stays empty.
        if (current != null)
            adapter.addAll(current.getItems());

        AbsListView list = view.findViewById(R.id.menu_list);
        list.setAdapter(adapter);
        // The position indexes the adapter, which keeps the order of getItems().
        list.setOnItemClickListener((parent, itemView, position, id) -> viewModel.selectMenuItem(adapter.getItem(position)));
        return view;
    }
}
