/*
 * Maps numeric channel ids from JSON config to known login and payment channel constants and their
 * display labels. The public format walks a JSONArray, reads each object's "channelID", and
 * resolves it through getChannel, dropping unusable entries.
 */
package com.wellevex.nosdk.channel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public enum ChannelType {
    LOGIN_GUEST(0,"游客"),
    LOGIN_FACE_BOOK(1,"Facebook"),
    LOGIN_WELLEVEX_163(2,"Wellevex 163"),
    LOGIN_GOOGLE_PLAY(5, "Google Play"),
    LOGIN_SNAP_CHAT(9, "SnapChat"),
    LOGIN_LINE(15, "Line"),

    PAY_GOOGLE_BILLING(8, "Google Pay Billing"),
    PAY_SAMSUNG_IAP(10, "Samsung Pay"),
    PAY_AMAZON_IAP(16, "Amazon Pay")
    ;

    private int channelId;

    private String text;

    ChannelType(int channelId, String text) {
        this.channelId = channelId;
        this.text = text;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getText() {
        return text;
    }

    /**
     * Null input gives null, but an array with no resolvable entries gives an empty list; e.g.
     * [{"channelID":8},{"channelID":3}] yields only PAY_GOOGLE_BILLING, since 3 has no constant.
     */
    public static List<ChannelType> format(JSONArray jsonArray){
        if(jsonArray == null)return null;
        List<ChannelType> channels = new ArrayList<>();
        for(int i=0;i<jsonArray.length(); ++i){
            ChannelType channelType = format(jsonArray.optJSONObject(i));
            if(channelType != null){
                channels.add(channelType);
            }
        }
        return channels;
    }

    private static ChannelType format(JSONObject json){
        // The has check matters because optInt returns 0 for a missing key, which would otherwise
        // resolve to LOGIN_GUEST.
        if(json == null || !json.has("channelID"))return null;
        return getChannel(json.optInt("channelID"));
    }

    /**
     * Ids without a case, such as 3 or 4, return null.
     */
    public static ChannelType getChannel(int channelId){
        switch (channelId){
            case 0: return LOGIN_GUEST;
            case 1: return LOGIN_FACE_BOOK;

            case 5: return LOGIN_GOOGLE_PLAY;
            case 15: return LOGIN_LINE;
            case 2: return LOGIN_WELLEVEX_163;
            case 9: return LOGIN_SNAP_CHAT;

            case 8: return PAY_GOOGLE_BILLING;
            case 10: return PAY_SAMSUNG_IAP;
            case 16: return PAY_AMAZON_IAP;
        }
        return null;
    }

    public static String getChannelText(int channelId){
        ChannelType channel = getChannel(channelId);
        // Unknown ids get a fixed fallback label instead of null.
        return channel == null ? "未知渠道" : channel.text;
    }
}
