package com.PrilaTo.TheBestOf.TaylorSwift;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherOpensTheScreenTappedAndUpReturns() {
        AppHost host = new AppHost();
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Greatest Hits", list.getAdapter().getItem(1).toString());

        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio575268.class.getName(), opened.getComponent().getClassName());

        ActivityController<Audio575268> screen = Robolectric.buildActivity(Audio575268.class, opened).setup();
        host.run();
        assertTrue(screen.get().isParentReachable());
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(screen.get().onOptionsItemSelected(up));
        Intent back = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), back.getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }
}
