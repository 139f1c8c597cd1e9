package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.chartboost.heliumsdk.HeliumSdk;
import com.facebook.ads.AdSettings;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A game that sets Helium as its mediator before the start, with the networks' test mode on. Its app (1301) gets the
 * Helium app id and signature from EOS, which leaves the choice of mediator to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHeliumStartTest {

    private static final String HELIUM_APP_ID = "1301";

    @Test
    public void heliumAsDefaultMediatorStartsHelium() throws Exception {
        UnityHost host = new UnityHost();
        final ZadeContext zadeContext = new ZadeContext.ZadeContextBuilder(new UserContext()).build();
        final ClientConfigOptions options = new ClientConfigOptions();
        options.setNetworksTestModeEnabled(true);
        host.call(() -> {
            UnityHelper.setDefaultMediator("helium");
            UnityHelper.start(host.activity, zadeContext, ZapAnonymousAuthorization.getSharedInstance(HELIUM_APP_ID),
                    HELIUM_APP_ID, 7, options, "2022.3.10f1", "1.4.0");
            return null;
        });

        assertEquals("helium:Mediator initialized.", host.waitFor("OnMediatorSdkInitializationFinished"));
        assertTrue(MeldelixAdsManager.isHelium());
        assertTrue(HeliumSdk.isStarted());
        assertTrue(AdSettings.isTestMode(host.activity));
    }
}
