/*
 * Checks how Gpu turns its renderer, vendor and version strings into the adreno number, the
 * qualcomm() answer and the probed flag, and how Gpu.version prints an API version built by
 * Renderers.apiVersion.
 */
package com.velsator.staticrecomp.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpuTest {
    @Test
    public void adrenoNumberComesFromTheRenderer() {
        Gpu adreno = new Gpu("Adreno (TM) 740", "Qualcomm", "OpenGL ES 3.2", 0x30002, 0, null);
        assertEquals(740, adreno.adreno);
        assertTrue(adreno.qualcomm());
        assertTrue(adreno.probed);
        Gpu mali = new Gpu("Mali-G710", "ARM", "OpenGL ES 3.2", 0x30002, 0, null);
        assertEquals(0, mali.adreno);
        assertFalse(mali.qualcomm());
        // Empty renderer, vendor and version strings leave probed false.
        assertFalse(new Gpu("", "", "", 0x30002, 0, null).probed);
    }

    @Test
    public void versionText() {
        // A two-part version prints without a patch part, while a three-part one prints in full.
        assertEquals("1.3", Gpu.version(Renderers.apiVersion("1.3")));
        assertEquals("1.3.250", Gpu.version(Renderers.apiVersion("1.3.250")));
    }
}
