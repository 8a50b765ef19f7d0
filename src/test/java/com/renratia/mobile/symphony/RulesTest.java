/*
 * Checks the rules screen against a server started with a given API level: listing, toggling,
 * searching, refreshing and an empty list. rows flattens a list into "name state;" text, and
 * loaded waits for the list's adapter. Some tests change the server's data directly to see whether
 * the screen picks the change up. DioTest.leave runs after each test.
 */
package com.renratia.mobile.symphony;

import static com.renratia.mobile.symphony.DioTest.clickMenu;
import static com.renratia.mobile.symphony.DioTest.follow;
import static com.renratia.mobile.symphony.DioTest.menuItem;
import static com.renratia.mobile.symphony.DioTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.RulesActivity;

import org.junit.After;
import org.junit.Test;

public class RulesTest extends AppTest {

	@After
	public void leaveScreens() {
		DioTest.leave();
	}

	private static String rows(ListView list) {
		// Joins each row's name and state views into one "name state;" string, the form the
		// assertions compare.
		return DioTest.rows(list, R.id.ruleName, 0, R.id.ruleState);
	}

	private static ListView loaded(RulesActivity rules) {
		// The list has no adapter until the rules have loaded; the wait gives up after 20000 ms.
		AppDriver.waitFor("the rules", () -> rules.getList().getAdapter() != null, 20000);
		return rules.getList();
	}

	@Test
	public void theRulesItemOpensTheListAndAToggleDisablesTheRuleOnTheServer() {
		connectStandIn("--api", "6");
		Activity grid = show(CamerasActivity.class, null);
		clickMenu(grid, R.string.menuRules);
		ListView list = loaded(follow(grid, RulesActivity.class));
		assertEquals("After-hours motion on;Fire panel link on fixed;Weekend lockdown off;", rows(list));
		// Tapping the state of row 0, After-hours motion (r1), turns it off both on screen and on
		// the server.
		DioTest.tap(list, 0, R.id.ruleState);
		assertEquals("After-hours motion off;Fire panel link on fixed;Weekend lockdown off;", rows(list));
		assertFalse(server.data().rule("r1").activated);
		// The server logs the deactivate call with status 202.
		assertTrue(server.requests().contains("http POST /rules/r1/deactivate 202"));
	}

	@Test
	public void aServerWithApi2OffersDioButNoRules() {
		connectStandIn("--api", "2");
		Activity grid = show(CamerasActivity.class, null);
		assertNotNull(menuItem(grid, R.string.menuDio));
		// At API 2 the Rules item is absent from the menu while DIO remains.
		assertNull(menuItem(grid, R.string.menuRules));
	}

	@Test
	public void anEmptyListShowsNoRules() {
		connectStandIn("--api", "6");
		// With the server's rules cleared, the list holds one row containing the noRules text.
		server.data().rules.clear();
		assertEquals(app().getString(R.string.noRules) + ";", rows(loaded(show(RulesActivity.class, null))));
	}

	@Test
	public void backFromSearchResultsLetsTheListBelowShowAllRulesAgain() {
		connectStandIn("--api", "6");
		RulesActivity rules = show(RulesActivity.class, null);
		loaded(rules);
		clickMenu(rules, R.string.menuSearch);
		DioTest.search("week");
		RulesActivity found = follow(rules, RulesActivity.class);
		assertEquals("Weekend lockdown off;", rows(loaded(found)));
		// Marking the results screen as not the task root lets Back finish it, which the next
		// assertion checks.
		shadowOf(found).setIsTaskRoot(false);
		found.onBackPressed();
		assertTrue(found.isFinishing());
		clickMenu(rules, R.string.menuRefresh);
		// After the refresh, the list below must show all three rules again, not only the search
		// result.
		AppDriver.waitFor("the refreshed list", () -> rows(rules.getList()).split(";").length == 3, 20000);
		assertEquals(app().getString(R.string.rulesTitle), rules.getTitle().toString());
	}

	@Test
	public void refreshAndThenTheRefreshTimerReloadTheList() {
		connectStandIn("--api", "6");
		RulesActivity rules = show(RulesActivity.class, null);
		ListView list = loaded(rules);
		// This is changed on the server only, so the screen can show it only after a reload.
		server.data().rule("r2").activated = true;
		app().getSettingsManager().setRulesRefreshTime(1);
		clickMenu(rules, R.string.menuRefresh);
		AppDriver.waitFor("the refreshed list", () -> rows(list).endsWith("Weekend lockdown on;"), 20000);
		// This second change comes with no menu click, so only the refresh timer can bring it to
		// the list.
		server.data().rule("r1").activated = false;
		AppDriver.waitFor("the timer's reload", () -> rows(list).startsWith("After-hours motion off;"), 20000);
	}

	@Test
	public void aToggleInSearchResultsShowsTheNewState() {
		connectStandIn("--api", "6");
		RulesActivity rules = show(RulesActivity.class, null);
		loaded(rules);
		clickMenu(rules, R.string.menuSearch);
		DioTest.search("week");
		ListView list = loaded(follow(rules, RulesActivity.class));
		// Toggling in the results screen turns Weekend lockdown (r2) on, both in the row and on
		// the server.
		DioTest.tap(list, 0, R.id.ruleState);
		assertEquals("Weekend lockdown on;", rows(list));
		assertTrue(server.data().rule("r2").activated);
	}
}
