// Part of the TV stand-in: the framework resources as a TV's configuration sets them. A TV sets
// config_defaultInTouchMode to false, so a view not yet in a window is not in touch mode and takes the focus the app
// asks for while it builds it (as CustomDialog's CANCEL); Robolectric's framework resources say true. Registered in
// src/test/resources/robolectric.properties.
package com.brivofen.android.ottplayer.tv;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class ShadowTvResources extends ShadowResources {
    private static final int DEFAULT_IN_TOUCH_MODE = Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android");

    @RealObject
    private Resources real;

    @Implementation
    protected boolean getBoolean(int id) {
        // Only config_defaultInTouchMode is forced to false; every other id reads the real
        // Resources.
        return id != DEFAULT_IN_TOUCH_MODE && reflector(ResourcesReflector.class, real).getBoolean(id);
    }

    @ForType(Resources.class)
    private interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
