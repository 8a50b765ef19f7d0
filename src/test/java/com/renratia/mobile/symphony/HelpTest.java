package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renratia.mobile.symphony.ui.activities.CamerasActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpTest extends AppTest {

	@Test
	public void theHelpItemOpensTheHelpPageForTheVersionAndLocaleInAViewer() {
		connectStandIn();
		Activity grid = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		DioTest.clickMenu(grid, R.string.menuHelp);
		Intent view = shadowOf(grid).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The comparison is exact, so host, path and parameter order all count.
		assertEquals("http://localhost/help?v=1.0&l=en-US", view.getDataString());
	}
}
