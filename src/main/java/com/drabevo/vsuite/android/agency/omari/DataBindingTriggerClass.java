/*
 * Empty public class with no fields, methods or behaviour of its own.
 */
package com.drabevo.vsuite.android.agency.omari;

public class DataBindingTriggerClass {
}
