/*
 * Checks that HSPVersion, once initialized with a Context, reports the full SDK version, the
 * two-part platform version and a module map keyed by "HSPSDK". When the context's package name
 * matches no installed package, the built-in values must be the same as the resource's.
 */
package com.ixrorio.hsp.core;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HSPVersionTest {

    @Test
    public void versionsAreReadFromTheResource() {
        HSPVersion.initialize(RuntimeEnvironment.getApplication());
        assertEquals("2.64.0", HSPVersion.getHSPVersion());
        assertEquals("2.64", HSPVersion.getHSPPlatformVersion());
        assertEquals("2.64.0", HSPVersion.getVersions().get("HSPSDK"));
    }

    @Test
    public void withoutTheResourceTheBuiltInVersionIsUsed() {
        // Only getPackageName is overridden, so a lookup keyed on the package name finds nothing
        // while every other Context call still reaches the real application.
        Context elsewhere = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public String getPackageName() { return "no.such.package"; }
        };
        HSPVersion.initialize(elsewhere);
        assertEquals("2.64.0", HSPVersion.getHSPVersion());
        assertEquals("2.64", HSPVersion.getHSPPlatformVersion());
    }
}
