/*
 * Checks that MediationAdapterLibConfig.checkAdapterLibExist answers true for the ADMOB and MTG
 * pair and false for every other mediation and channel pair tried, BidMachine under ADMOB
 * included.
 */
package com.wellevex.ad.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellevex.ad.bean.Mediation;
import com.wellevex.ad.config.MediationAdapterLibConfig.AdChannel;
import org.junit.Test;

public class MediationAdapterLibConfigTest {

    @Test
    public void adapterExistsOnlyWhenItsClassIsOnTheClassPath() {
        assertTrue(MediationAdapterLibConfig.checkAdapterLibExist(Mediation.ADMOB, AdChannel.MTG));
        // The same pair is asked again and must still give true, so a second lookup cannot differ
        // from the first.
        assertTrue(MediationAdapterLibConfig.checkAdapterLibExist(Mediation.ADMOB, AdChannel.MTG));
        assertFalse(MediationAdapterLibConfig.checkAdapterLibExist(Mediation.MAX, AdChannel.MTG));
        assertFalse(MediationAdapterLibConfig.checkAdapterLibExist(Mediation.LEVEL_PLAY, AdChannel.Inmobi));
    }

    @Test
    public void pairWithoutAdapterNameIsNeverFound() {
        assertFalse(MediationAdapterLibConfig.checkAdapterLibExist(Mediation.ADMOB, AdChannel.BidMachine));
    }
}
