// Stand-in for the AIHelp SDK's push platform names (not served by a registry): the one the nosdk uses.
package net.aihelp.config.enums;

public enum PushPlatform {
    FIREBASE
}
