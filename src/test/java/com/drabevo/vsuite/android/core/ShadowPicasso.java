package com.drabevo.vsuite.android.core;

import com.squareup.picasso.Picasso;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric creates the application, and so CoreApplication.onCreate, before every test, in one
 * JVM; Picasso.setSingletonInstance throws on its second call. This shadow (registered for all
 * tests in robolectric.properties) just replaces the singleton.
 */
@Implements(Picasso.class)
public class ShadowPicasso {

    @Implementation
    protected static void setSingletonInstance(Picasso picasso) {
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", picasso);
    }
}
