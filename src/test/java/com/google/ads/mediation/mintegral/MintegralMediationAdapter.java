package com.google.ads.mediation.mintegral;

/** Test fixture: the AdMob Mintegral adapter present on the class path. */
public class MintegralMediationAdapter {
}
