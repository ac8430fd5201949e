/*
 * Checks DiplusBridge against values set through Support: that both static caches hold them, how
 * getVal and the batch calls shape their answers, and that getDiPars, sendCmd and setConf reach
 * the other side.
 */
package com.rensaria.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared bridge's value cache and the calls the panel page makes on it. */
@RunWith(RobolectricTestRunner.class)
public class DiplusBridgeTest {

    @Test
    public void sharedBridgePollsDiplusIntoBothCachesAndAnswersFromThem() throws Exception {
        Support.diplus("车速", "88");
        Support.diplus("档位", "P");
        assertEquals("88", DiplusBridge.getCachedValue("车速"));
        assertEquals("88", DiplusBridge.getStatusCachedValue("车速"));
        DiplusBridge bridge = DiplusBridge.getShared();
        // The bracketed and bare name forms both resolve, and an unknown name yields an empty
        // string.
        assertEquals("88", bridge.getVal("[车速]", false));
        assertEquals("", bridge.getVal("无此参数", true));
        assertEquals("{\"车速\":\"88\",\"档位\":\"P\",\"无此参数\":\"\"}",
                bridge.batchGetVal("[\"车速\",\"档位\",\"无此参数\"]", true));
        // batchGetAll returns the status and raw caches as two nested maps.
        assertEquals("{\"status\":{\"车速\":\"88\"},\"raw\":{\"车速\":\"88\"}}", bridge.batchGetAll("[\"车速\"]"));
    }

    @Test
    public void pageCallsReachDiplus() throws Exception {
        Support.startDiplus();
        DiplusBridge bridge = DiplusBridge.getShared();
        assertEquals("T[车速]", bridge.getDiPars("[车速]"));
        assertEquals("plain", bridge.getDiPars("raw"));
        bridge.sendCmd("迪加测试指令");
        // The command is checked by waiting rather than at once, so its arrival is not tied to the
        // sendCmd call returning.
        Support.waitUntil(() -> Support.COMMANDS.contains("迪加测试指令"));
        assertTrue(bridge.setConf("k", "v1"));
        assertEquals("{\"k\":\"v1\"}", bridge.getConfs());
    }
}
