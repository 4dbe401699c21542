/*
 * Exercises NConnector's static bridge. Once the receiver path is set, a connect test logs under
 * that path's tag and an echo returns its argument, with ReceiveTest reaching that receiver. A
 * host lookup gives the first resolved address, or an empty string when resolution fails.
 */
package com.renrono.worldtour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NConnectorTest {

    @Test
    public void bridgeChecksLogEchoAndSendToTheSetReceiver() {
        NConnector.SetUnityReceiveComponentPath("Bridge");
        NConnector.ConnectTestStatic("a");
        assertEquals("b", NConnector.ConnectTestRStringStatic("b"));
        // Counting exactly one matching line checks that the connect test logs once, under the tag
        // equal to the receiver path.
        assertEquals(1, ShadowLog.getLogsForTag("Bridge").stream()
                .filter(l -> l.msg.equals("NConnector::ConnectTest(a)")).count());
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").stream()
                .anyMatch(l -> l.msg.equals("UnitySendMessage Bridge.ReceiveTest(b)")));
    }

    @Test
    public void hostLookupGivesTheFirstAddressOrEmpty() {
        assertEquals("127.0.0.1", NConnector.getIPAddress("localhost"));
        assertEquals("", NConnector.getIPAddress("no-such-host.invalid"));
    }
}
