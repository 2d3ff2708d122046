/*
 * Plays the story end to end on one game: the hermit's blessing on map 5, the werewolf fight on
 * map 6, the errand to the vampires, the vampire lord, and the last fight on map 1 through to the
 * game-over screen and back to the main menu. Progress is checked through story flags, the tiles
 * written into tileGrid after each step, and the battle view's monster name and noEscape flag.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.LEFT_SOFT;
import static unnamed.Emulator.place;
import static unnamed.Emulator.readDialog;
import static unnamed.Emulator.tap;
import static unnamed.Emulator.talk;
import static unnamed.Emulator.walkOut;
import static unnamed.Emulator.winFight;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoryTest {

	private GameScreen game;

	/** From map 1 through map 3 to the hermit's map 5. */
	private void toMapFive() throws Exception {
		place(2, 10);
		walkOut(Canvas.LEFT);
		place(2, 8);
		// Tile (2, 10) is map 1's west exit to map 3, and (2, 8) on map 3 leads west to map 5.
		assertEquals(5, walkOut(Canvas.LEFT)[0]);
	}

	/** From map 5 back through map 3 and map 1 to map 2, then on to map 6. */
	private void fromMapFiveToMapSix() throws Exception {
		place(27, 12);
		walkOut(Canvas.RIGHT);
		place(27, 8);
		walkOut(Canvas.RIGHT);
		Emulator.mapOneToMapSix();
	}

	@Test
	public void theStoryRunsFromTheHermitToTheGameOverScreen() throws Exception {
		game = Emulator.newGame();
		toMapFive();
		place(25, 11);
		talk(Canvas.LEFT);
		assertTrue(game.receivedHermitBlessing);

		fromMapFiveToMapSix();
		assertEquals(85, game.tileGrid[15][4]);
		place(15, 2);
		talk(Canvas.DOWN);
		assertTrue(game.wolvesSpared);
		assertEquals(7, game.screenState);
		// The talk itself starts the fight, so the screen is already the fight screen when the
		// dialog closes.
		assertTrue("the werewolf fight hides escape", game.battleView.noEscape);
		assertEquals("狼人", game.battleView.monsterName);
		Emulator.waitForState(1);
		Emulator.tapAction(Canvas.UP);
		// Up from attack lands on 2, not the escape entry at 3, because escape is hidden in this
		// fight.
		assertEquals("up from attack skips the hidden escape", 2, game.battleView.selection);
		// One hit ends the fight, so winFight needs a single round.
		game.attack = 100;
		winFight();

		// Back to the hermit's map, where cell 13 sends the hero to the vampires.
		place(1, 17);
		walkOut(Canvas.LEFT);
		place(2, 8);
		walkOut(Canvas.LEFT);
		toMapFive();
		place(23, 8);
		talk(Canvas.DOWN);
		assertTrue(game.talkedToVampire);

		fromMapFiveToMapSix();
		assertEquals(14, game.tileGrid[10][17]);
		place(8, 16);
		talk(Canvas.RIGHT);
		assertTrue(game.metVampireLord);

		place(5, 2);
		// Map 6's north exit from tile (5, 2) leads back to map 1 at (5, 12).
		assertArrayEquals(new int[] {1, 5 * 16, 12 * 16}, walkOut(Canvas.UP));
		assertEquals(84, game.tileGrid[11][9]);
		place(11, 11);
		talk(Canvas.UP);
		assertTrue(game.metGod);
		assertEquals(7, game.screenState);
		assertEquals("神", game.battleView.monsterName);
		winFight();
		assertEquals(3, game.questStage);
		// Talking again after the last win ends on the game-over screen (5), whose key returns to
		// the main menu.
		talk(Canvas.UP);
		assertEquals(5, game.screenState);
		tap(LEFT_SOFT);
		assertEquals(2, game.screenState);
		// The main menu is reached with noEscape cleared, so a later fight shows escape again.
		assertFalse(game.battleView.noEscape);
	}
}
