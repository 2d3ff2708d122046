/*
 * Checks the main menu reached after the splash: the cursor wrapping over six items, the settings
 * item toggling the static music flag, the help text's scroll limits and the about screen. Each
 * test begins through Emulator.mainMenu, which waits for screen state 2 but leaves the cursor
 * where an earlier test put it, so tests move to their item with menuItem first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.RIGHT_SOFT;
import static unnamed.Emulator.LEFT_SOFT;
import static unnamed.Emulator.menuItem;
import static unnamed.Emulator.tap;
import static unnamed.Emulator.tapAction;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import src.GameMidlet;

public class MainMenuTest {

	private GameScreen game;

	@Before
	public void atMainMenu() throws Exception {
		game = Emulator.mainMenu();
	}

	@Test
	public void startShowsSplashThenMainMenuOnStart() throws Exception {
		assertEquals(2, game.screenState);
		assertTrue(game.menuListShown);
		assertNotNull("the menu picture", game.menuImage);
		assertNotNull("the hero loaded during the splash", game.heroImage);
		menuItem(0);
		assertEquals(0, game.menuIndex);
	}

	@Test
	public void leftAndRightWrapOverSixItems() throws Exception {
		menuItem(5);
		tapAction(Canvas.RIGHT);
		assertEquals(0, game.menuIndex);
		tapAction(Canvas.LEFT);
		assertEquals(5, game.menuIndex);
		tapAction(Canvas.LEFT);
		assertEquals(4, game.menuIndex);
	}

	@Test
	public void settingsToggleMusicAndGoBack() throws Exception {
		menuItem(2);
		tap(LEFT_SOFT);
		assertFalse(game.menuListShown);
		// The flag is static and outlives tests, so the check compares against whatever value it
		// held before rather than a fixed one.
		boolean before = GameMidlet.musicOn;
		tap(LEFT_SOFT);
		assertEquals(!before, GameMidlet.musicOn);
		tap(LEFT_SOFT);
		assertEquals(before, GameMidlet.musicOn);
		tap(RIGHT_SOFT);
		assertTrue(game.menuListShown);
		assertEquals(2, game.screenState);
	}

	@Test
	public void helpScrollsWithinZeroToFourteen() throws Exception {
		menuItem(3);
		tapAction(Canvas.FIRE);
		assertFalse(game.menuListShown);
		tapAction(Canvas.UP);
		assertEquals(0, game.scrollIndex);
		// Sixteen downs are more than the range needs; the scroll index stops at 14 instead of
		// going past it.
		for (int i = 0; i < 16; i++) {
			tapAction(Canvas.DOWN);
		}
		assertEquals(14, game.scrollIndex);
		tapAction(Canvas.UP);
		assertEquals(13, game.scrollIndex);
		tap(RIGHT_SOFT);
		assertTrue(game.menuListShown);
	}

	@Test
	public void aboutShowsAndGoesBack() throws Exception {
		menuItem(4);
		tap(LEFT_SOFT);
		assertFalse(game.menuListShown);
		assertEquals(4, game.menuIndex);
		tap(RIGHT_SOFT);
		assertTrue(game.menuListShown);
		// Going back from about sets the cursor to 0 rather than leaving it on the about item.
		assertEquals(0, game.menuIndex);
	}
}
