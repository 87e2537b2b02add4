// Stand-in for the one interface of Xiaomi's install-referrer library (not served by a registry)
// that AppsFlyer's classes implement; without it the JVM's verifier refuses AppsFlyer. The client
// class is absent, so AppsFlyer never starts that connection.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
