/*
 * Robolectric tests of the promotions section, the promotion detail, redeeming and the popup list,
 * each starting with MainActivity on section 1. The detail is opened with a Promotion that holds
 * only an id, so its texts come from the API, and the tests wait for the name before reading
 * anything. Redeeming needs the registered user; a redemption is kept by the application, along
 * with a favourite for the same promotion. Because the application is shared, a test can plant a
 * redemption that a screen opened later will read.
 */
package com.zalriria.centralworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {
	private MainActivity main;
	private CentralWorldApplication app;

	@Before
	public void setUp() throws Exception {
		TestSupport.startHost();
		// Section 1 is the promotions list, in the drawer's order.
		main = TestSupport.openSection(1);
		app = (CentralWorldApplication) main.getApplication();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the detail of the promotion with that id, as a saved favourite holds it, and waits for
	 * the API's details.
	 */
	private ActivityController<PromotionDetailActivity> openDetail(int id) throws Exception {
		Promotion promotion = new Promotion();
		promotion.setId(id);
		ActivityController<PromotionDetailActivity> controller = Robolectric.buildActivity(PromotionDetailActivity.class,
				new Intent(main, PromotionDetailActivity.class).putExtra("promotion", promotion)).setup();
		// An empty name means the API's answer has not yet arrived, since the intent carried only
		// the id.
		TestSupport.waitUntil(() -> text(controller.get(), R.id.promotion_name).length() > 0);
		return controller;
	}

	private ActivityController<RedeemActivity> openRedeem(PromotionDetailActivity detail) throws Exception {
		// Registration runs in the background at start, so the user is waited for before
		// redeeming.
		TestSupport.waitUntil(() -> app.getAppUser() != null);
		detail.findViewById(R.id.promotion_redeem_button).performClick();
		Intent intent = TestSupport.startedActivity(detail, RedeemActivity.class);
		ActivityController<RedeemActivity> redeem = Robolectric.buildActivity(RedeemActivity.class, intent).setup();
		// Fifty rounds of idling with 10 ms sleeps, about half a second, let the redeem request's
		// answer reach the main thread; there is no single view state to poll, because a valid,
		// expired or refused redemption each shows something different.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return redeem;
	}

	@Test
	public void promotionListShowsTheFeaturedOnesThenTheChosenCategory() throws Exception {
		final ListView list = (ListView) main.findViewById(R.id.promotion_list_view);
		final Spinner categories = (Spinner) main.findViewById(R.id.promotion_category_spinner);
		TestSupport.waitUntil(() -> categories.getAdapter() != null && list.getAdapter() != null && list.isShown());
		// Featured is at position 0 and is the category shown when the section opens, with three
		// promotions.
		assertEquals(Arrays.asList("Featured", "Fashion", "Food & Drink", "Electronics", "Beauty"),
				Arrays.asList(categories.getItemAtPosition(0), categories.getItemAtPosition(1), categories.getItemAtPosition(2),
						categories.getItemAtPosition(3), categories.getItemAtPosition(4)));
		assertEquals(5, categories.getCount());
		assertEquals(3, list.getAdapter().getCount());

		// Position 3, Electronics, narrows the list to one promotion; the wait ends only when the
		// refilled list holds that one item and is visible.
		categories.setSelection(3);
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 1 && list.isShown());
		list.performItemClick(null, 0, 0);
		// The chosen promotion reaches the detail as the serializable extra promotion, the same
		// key the detail and redeem screens read.
		Promotion chosen = (Promotion) TestSupport.startedActivity(main, PromotionDetailActivity.class).getSerializableExtra("promotion");
		assertEquals("Gadget Trade-in Bonus", chosen.getName());
	}

	@Test
	public void promotionDetailShowsTheDetailsAndTogglesTheFavourite() throws Exception {
		PromotionDetailActivity detail = openDetail(1).get();
		assertEquals("Sports Week 20% Off", text(detail, R.id.promotion_name));
		assertEquals("1 Dec 2026 - 31 Jan 2027", text(detail, R.id.promotion_date));
		assertEquals("One redemption per customer.", text(detail, R.id.promotion_redeem_condition));
		Button redeem = (Button) detail.findViewById(R.id.promotion_redeem_button);
		assertEquals(View.VISIBLE, redeem.getVisibility());
		assertEquals("Redeem", redeem.getText());

		Button favorite = (Button) detail.findViewById(R.id.promotion_favorite_button);
		// The favourite is saved at once, so reading the favourites back from storage finds one
		// entry.
		favorite.performClick();
		assertEquals("Remove from Favorites", favorite.getText());
		app.readFavoritePromotions();
		assertEquals(1, app.getFavoritePromotions().size());
		favorite.performClick();
		assertEquals("Add to Favorites", favorite.getText());
		// The second click also empties the in-memory list, with no re-read needed.
		assertTrue(app.getFavoritePromotions().isEmpty());

		// Promotion 3, which the API refuses to redeem in a later test, shows no redeem button at
		// all.
		assertEquals(View.GONE, openDetail(3).get().findViewById(R.id.promotion_redeem_button).getVisibility());
	}

	@Test
	public void redeemShowsTheCodeAndTheCountdownAndIsKept() throws Exception {
		ActivityController<PromotionDetailActivity> controller = openDetail(1);
		PromotionDetailActivity detail = controller.get();
		ActivityController<RedeemActivity> redeemController = openRedeem(detail);
		RedeemActivity redeem = redeemController.get();

		// The countdown must show 14 or 15 minutes left, which allows for a minute boundary
		// passing during the test.
		assertTrue(text(redeem, R.id.redeem_code).matches("\\d{6}"));
		assertTrue(text(redeem, R.id.time_left), text(redeem, R.id.time_left).matches("0 H    1[45] M    \\d\\d S"));
		// The countdown stops while the screen is away and goes on when it comes back.
		redeemController.pause();
		((TextView) redeem.findViewById(R.id.time_left)).setText("");
		// The label was cleared while paused, so any text after resume shows that the countdown
		// wrote again.
		redeemController.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(redeem, R.id.time_left).matches("0 H    1[45] M    \\d\\d S"));
		assertEquals(View.GONE, redeem.findViewById(R.id.redeem_status).getVisibility());
		Promotion promotion = (Promotion) redeem.getIntent().getSerializableExtra("promotion");
		// Redeeming also stores the redemption and marks the promotion as a favourite.
		assertTrue(app.hasRedemptionForPromotion(promotion));
		assertTrue(app.isFavoritePromotion(promotion));

		// Reading the redemptions back from storage shows they were saved with the code that is on
		// screen.
		app.readRedemptions();
		assertEquals(text(redeem, R.id.redeem_code), app.getRedemptionForPromotion(promotion).getRedeemCode());
		// Once resumed, the detail must offer Show Code instead of Redeem, because a redemption
		// now exists.
		controller.pause().resume();
		assertEquals("Show Code", ((Button) detail.findViewById(R.id.promotion_redeem_button)).getText());
	}

	@Test
	public void anExpiredRedemptionShowsItsStatus() throws Exception {
		PromotionDetailActivity detail = openDetail(4).get();
		Redemption old = new Redemption();
		old.setRedeemCode("123456");
		// Dated 61 minutes back, the planted redemption must make the redeem screen show its
		// status and hide the code.
		old.setRedeemDate(new Date(System.currentTimeMillis() - 61 * RedeemActivity.MINUTE_IN_MILLISECONDS));
		old.setPromotion((Promotion) detail.getIntent().getSerializableExtra("promotion"));
		// Stored on the shared application before the detail is reopened, so RedeemActivity finds
		// this redemption for promotion 4.
		app.addRedemption(old);

		RedeemActivity redeem = openRedeem(openDetail(4).get()).get();
		assertEquals(View.VISIBLE, redeem.findViewById(R.id.redeem_status).getVisibility());
		assertEquals(View.GONE, redeem.findViewById(R.id.redeem_code).getVisibility());
	}

	@Test
	public void aRefusedRedemptionShowsTheApiMessage() throws Exception {
		TestSupport.waitUntil(() -> app.getAppUser() != null);
		Promotion gadget = new Promotion();
		gadget.setId(3);
		// RedeemActivity is opened directly with promotion 3, which the API refuses; the user is
		// waited for first because redeeming needs the registered user.
		RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class,
				new Intent(main, RedeemActivity.class).putExtra("promotion", gadget)).setup().get();
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This promotion can not be redeemed.", shadowOf(dialog).getMessage());
		// Confirming the dialog finishes the screen, and nothing is kept for the refused
		// promotion.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(redeem.isFinishing());
		assertFalse(app.hasRedemptionForPromotion(gadget));
	}

	@Test
	public void popupPromotionsOpenTheTappedOne() throws Exception {
		// MainActivity starts the popup list once the popup promotions arrive at start.
		TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent popups = TestSupport.startedActivity(main, PopupPromotionActivity.class);
		PopupPromotionActivity popup = Robolectric.buildActivity(PopupPromotionActivity.class, popups).setup().get();
		ListView list = (ListView) popup.findViewById(R.id.popup_promotion_list_view);
		assertEquals(2, list.getAdapter().getCount());

		list.performItemClick(null, 1, 1);
		Promotion tapped = (Promotion) TestSupport.startedActivity(popup, PromotionDetailActivity.class).getSerializableExtra("promotion");
		// The tapped item must be the second entry the popup intent carried, so the list keeps the
		// extra's order.
		assertEquals(((ArrayList<Promotion>) popups.getSerializableExtra("popupPromotions")).get(1), tapped);
		assertEquals("Gadget Trade-in Bonus", tapped.getName());
	}
}
