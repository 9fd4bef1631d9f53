package com.zenrarex.directreader;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.zenrarex.directreader.accounts.LoginActivity;
import com.zenrarex.directreader.accounts.SignupActivity;
import com.zenrarex.directreader.ui.HomeActivity;
import com.zenrarex.directreader.ui.cloud.CloudStatusActivity;
import com.zenrarex.directreader.ui.settings.SettingsActivity;
import com.viewpagerindicator.TitlePageIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ScreensTest extends AppTestCase {
    @Test
    public void homeShowsDeviceAndSharedTabsWithAnAccount() throws Exception {
        signedIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> home.mFolderListWrapperFragment != null);
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Device", pager.getAdapter().getPageTitle(0));
        assertEquals("Shared", pager.getAdapter().getPageTitle(1));
        assertNotNull((TitlePageIndicator) home.findViewById(R.id.indicator));

    }

    @Test
    public void screensOpenWithTheirLayouts() throws Exception {
        signedIn();
        assertNotNull(Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.btn_fb_login));
        assertNotNull(Robolectric.buildActivity(SignupActivity.class).setup().get().findViewById(R.id.button_signuping));
        assertNotNull(Robolectric.buildActivity(SettingsActivity.class).setup().get().findPreference("fb_connect"));
        ActivityController<CloudStatusActivity> status = Robolectric.buildActivity(CloudStatusActivity.class,
                new Intent().putExtra("hash", "none")).setup();
        assertNotNull(status.get().findViewById(R.id.shared_link));
    }
}
