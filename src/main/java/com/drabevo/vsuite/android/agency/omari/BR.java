/*
 * Holds two public int constants: _all set to 0, viewModel set to 1.
 */
package com.drabevo.vsuite.android.agency.omari;

public class BR {
  public static final int _all = 0;

  public static final int viewModel = 1;
}
