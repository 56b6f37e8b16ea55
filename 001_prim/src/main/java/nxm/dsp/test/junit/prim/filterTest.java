/*
 * Defines a JUnit test case on NMTestCase; both constructors hand a test name and an optional
 * Midas instance to the base class.
 */
package nxm.dsp.test.junit.prim;

import nxm.sys.lib.Midas;
import nxm.sys.test.junit.NMTestCase;

import org.junit.Test;

public class filterTest extends NMTestCase {

    public filterTest(String test) {
        // Passes null for the Midas instance.
        this(test, null);
    }

    public filterTest(String test, Midas comp) {
        super(test, comp);
    }

    //=========================
    // tests    
    //=========================

    @Test
    public void testFilter() {

    }

}
