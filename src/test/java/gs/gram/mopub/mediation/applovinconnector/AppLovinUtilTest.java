package gs.gram.mopub.mediation.applovinconnector;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppLovinUtilTest {

    @Test
    public void initInitialisesAppLovinOnceWithTheCurrentActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        AppLovinUtil.init();
        // A second initialisation would add a second entry to the list and fail the single-entry
        // check.
        AppLovinUtil.init();

        assertEquals(Collections.singletonList(activity), AppLovinSdk.initializedContexts);
    }
}
