/*
 * Checks ChannelType's lookups: format turns a JSON array into channels, while getChannel and
 * getChannelText map numeric ids.
 */
package com.wellevex.nosdk.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import org.json.JSONArray;
import org.junit.Test;

public class ChannelTypeTest {

    @Test
    public void formatKeepsKnownChannelsInOrderAndSkipsTheRest() throws Exception {
        // Mixes objects with a numeric channelID, an object without channelID, a bare number and a
        // text channelID; only three channels come out, in array order.
        JSONArray channels = new JSONArray("[{channelID:5},{channelID:16},{channelID:3},{name:'x'},7,{channelID:'guest'}]");

        assertEquals(List.of(ChannelType.LOGIN_GOOGLE_PLAY, ChannelType.PAY_AMAZON_IAP, ChannelType.LOGIN_GUEST),
                ChannelType.format(channels));
        assertNull(ChannelType.format(null));
    }

    @Test
    public void channelAndTextById() {
        assertEquals(ChannelType.LOGIN_WELLEVEX_163, ChannelType.getChannel(2));
        assertNull(ChannelType.getChannel(3));
        assertEquals("SnapChat", ChannelType.getChannelText(9));
        // An unknown id such as -1 gets a fixed fallback text rather than null.
        assertEquals("未知渠道", ChannelType.getChannelText(-1));
    }
}
