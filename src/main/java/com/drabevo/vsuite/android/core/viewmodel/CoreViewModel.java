package com.drabevo.vsuite.android.core.viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * The base of the app's view models; each has a public no-arg constructor, so the default
 * ViewModelProvider factory creates it.
 */
public class CoreViewModel extends ViewModel {
}
