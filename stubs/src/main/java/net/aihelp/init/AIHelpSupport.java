// Stand-in for the AIHelp SDK (not served by a registry): only the push-token call that the nosdk
// makes. It holds the token and its platform, as the SDK does before it registers them.
package net.aihelp.init;

import net.aihelp.config.enums.PushPlatform;

public class AIHelpSupport {
    public static String pushToken;
    public static PushPlatform pushPlatform;

    public static void setPushTokenAndPlatform(String token, PushPlatform platform) {
        pushToken = token;
        pushPlatform = platform;
    }
}
