/*
 * Checks the in-game menu opened with the left soft key on the map: its five wrapping items, the
 * status screen, using potions on the item screen, and buying them from the shopkeeper. Each test
 * starts from a new game; potion counts sit in itemMenu.potionCounts[kind][0], and the checks read
 * those counts, faith, holy power and gold, plus the message text and the red or white pixels
 * drawn for it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.LEFT_SOFT;
import static unnamed.Emulator.gameMenu;
import static unnamed.Emulator.RIGHT_SOFT;
import static unnamed.Emulator.pixels;
import static unnamed.Emulator.tap;
import static unnamed.Emulator.tapAction;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

	private GameScreen game;

	@Before
	public void newGame() throws Exception {
		game = Emulator.newGame();
	}

	@Test
	public void inGameMenuOpensWrapsClosesAndLeavesForTheMainMenu() throws Exception {
		tap(LEFT_SOFT);
		assertTrue(game.menuOpen);
		tapAction(Canvas.UP);
		assertEquals(4, game.menuCursor);
		tapAction(Canvas.DOWN);
		assertEquals(0, game.menuCursor);
		// Three downs from item 0 reach item 3, which closes the menu instead of opening a screen.
		for (int i = 0; i < 3; i++) {
			tapAction(Canvas.DOWN);
		}
		tap(LEFT_SOFT);
		assertFalse("继续 closes the menu", game.menuOpen);
		assertEquals(0, game.screenState);
		gameMenu(4);
		assertEquals(2, game.screenState);
		assertTrue(game.menuListShown);
	}

	@Test
	public void statusScreenShowsTheStatsAndAKeyReturns() throws Exception {
		gameMenu(0);
		assertEquals(3, game.screenState);
		assertTrue("white text on the status frame", pixels(0xFFFFFF, 5, 80) > 100);
		tap(LEFT_SOFT);
		assertEquals(0, game.screenState);
	}

	@Test
	public void aPotionRestoresHalfTheFaithUpToTheMaximum() throws Exception {
		// Worked: 70 + 50 (half of the maximum 100) is 120, held at 100; the count goes from 3 to
		// 2.
		game.faith = 70;
		gameMenu(1);
		assertEquals(4, game.screenState);
		tap(LEFT_SOFT);
		assertTrue(game.itemMenu.useMode);
		tap(LEFT_SOFT);
		assertEquals(2, game.itemMenu.potionCounts[0][0]);
		assertEquals(100, game.faith);
		assertEquals("生命值提升.", game.itemMenu.message.toString());
		assertTrue("the message shows above the soft keys", pixels(0xFF0000, 96, 111) > 0);

		// With no potion left, using one changes neither faith nor the count.
		game.itemMenu.potionCounts[0][0] = 0;
		game.faith = 10;
		tap(LEFT_SOFT);
		assertEquals(10, game.faith);
		assertEquals(0, game.itemMenu.potionCounts[0][0]);

		tap(RIGHT_SOFT);
		assertFalse(game.itemMenu.useMode);
		// After leaving use mode, down then left picks the entry that returns to the map.
		tapAction(Canvas.DOWN);
		tap(LEFT_SOFT);
		assertEquals(0, game.screenState);
	}

	@Test
	public void bothPotionsAreListedAndDownAndUpMoveBetweenThem() throws Exception {
		game.holyPower = 10;
		gameMenu(1);
		tap(LEFT_SOFT);
		assertTrue("the second potion in white beside the chosen first", pixels(0xFFFFFF, 30, 44) > 0);
		tapAction(Canvas.DOWN);
		assertEquals(1, game.itemMenu.cursor);
		tap(LEFT_SOFT);
		assertEquals(2, game.itemMenu.potionCounts[1][0]);
		// The second potion adds 25 holy power, and its count also drops from 3 to 2.
		assertEquals(10 + 25, game.holyPower);
		tapAction(Canvas.UP);
		assertEquals(0, game.itemMenu.cursor);
		tapAction(Canvas.UP);
		assertEquals("up from the first wraps to the second", 1, game.itemMenu.cursor);
		tapAction(Canvas.DOWN);
		assertEquals("and down from the second to the first", 0, game.itemMenu.cursor);
		tap(RIGHT_SOFT);
		assertFalse(game.itemMenu.useMode);
	}

	@Test
	public void theShopkeeperSpeaksThenSellsPotionsForTenGold() throws Exception {
		Emulator.place(3, 7);
		// The shopkeeper stands left of tile (3, 7); reading its dialog opens the shop screen,
		// state 8.
		Emulator.talk(Canvas.LEFT);
		assertEquals(8, game.screenState);
		int potions = game.itemMenu.potionCounts[0][0];
		tap(LEFT_SOFT);
		assertTrue(game.itemMenu.buyMode);
		tap(LEFT_SOFT);
		assertEquals(potions + 1, game.itemMenu.potionCounts[0][0]);
		// A potion costs 10 gold: 50 - 10 = 40.
		assertEquals(40, game.gold);

		// Nine gold is one short of the price, so the sale is refused and nothing changes.
		game.gold = 9;
		tap(LEFT_SOFT);
		assertEquals(potions + 1, game.itemMenu.potionCounts[0][0]);
		assertEquals(9, game.gold);
		assertEquals("余额不足", game.itemMenu.message.toString());
		assertTrue("the message shows above the soft keys", pixels(0xFF0000, 96, 111) > 0);

		tap(RIGHT_SOFT);
		tapAction(Canvas.DOWN);
		tap(LEFT_SOFT);
		assertEquals(0, game.screenState);

		game.faith = 10;
		gameMenu(1);
		tap(LEFT_SOFT);
		assertEquals("the item screen opens on 药品", 2, game.itemMenu.menuIndex);
		assertTrue(game.itemMenu.useMode);
		tap(LEFT_SOFT);
		assertEquals(potions, game.itemMenu.potionCounts[0][0]);
		// The bought potion is used, returning the count to what it was; faith 10 + 50 = 60.
		assertEquals(60, game.faith);
	}
}
