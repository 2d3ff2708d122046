/*
 * Checks walking on the map from a new game: starting stats, story flags forgotten when a game
 * starts again, movement and the camera, the exits between maps with their arrival tiles, and
 * paging through an NPC dialog. Positions are pixels at 16 per tile, and the at helper builds the
 * same {map, x, y} triple that walkOut returns, so exits compare as arrays. Each test begins from
 * Emulator.newGame, which leaves the hero on map 1 at tile (11, 11).
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.LEFT_SOFT;
import static unnamed.Emulator.frames;
import static unnamed.Emulator.place;
import static unnamed.Emulator.press;
import static unnamed.Emulator.release;
import static unnamed.Emulator.key;
import static unnamed.Emulator.tap;
import static unnamed.Emulator.tapAction;
import static unnamed.Emulator.until;
import static unnamed.Emulator.walk;
import static unnamed.Emulator.walkOut;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import src.GameMidlet;

public class MapTest {

	private GameScreen game;

	@Before
	public void newGame() throws Exception {
		game = Emulator.newGame();
	}

	/**
	 * Worked: at(3, 28, 8) gives {3, 448, 128}.
	 */
	private static int[] at(int map, int tileX, int tileY) {
		return new int[] {map, tileX * 16, tileY * 16};
	}

	@Test
	public void newGameStartsOnMapOneWithFreshStats() {
		assertEquals(1, game.currentMap);
		assertEquals(11 * 16, game.playerX);
		assertEquals(11 * 16, game.playerY);
		assertEquals(24, game.mapWidth);
		assertEquals(1, game.level);
		assertEquals(100, game.faith);
		assertEquals(50, game.holyPower);
		assertEquals(50, game.gold);
		assertEquals(5, game.attack);
		assertEquals(5, game.defense);
		assertEquals(0, game.questStage);
	}

	@Test
	public void startingAgainFromAGameInProgressForgetsItsStory() throws Exception {
		game.receivedHermitBlessing = true;
		game.talkedToVampire = true;
		game.wolvesSpared = true;
		game.metVampireLord = true;
		game.metGod = true;
		Emulator.startAgainFromTheGameMenu();
		assertFalse(game.receivedHermitBlessing || game.talkedToVampire || game.wolvesSpared || game.metVampireLord
				|| game.metGod);
		assertEquals("the king stands where God would", 11, game.tileGrid[11][9]);
	}

	@Test
	public void aGameStartsWithMusicOnWhenTheTuneCouldNotBeMade() throws Exception {
		GameScreen.sound = null;
		GameMidlet.musicOn = true;
		Emulator.startAgainFromTheGameMenu();
	}

	@Test
	public void walkingMovesFivePixelsAFrameUntilAWallAndTheCameraFollows() throws Exception {
		final int startX = game.playerX;
		walk(Canvas.LEFT, "a few steps", new Emulator.Condition() {
			public boolean holds() {
				return game.playerX <= startX - 20;
			}
		});
		// The hero moves 5 pixels a frame, so the distance walked is always a multiple of 5.
		assertEquals(0, (startX - game.playerX) % 5);
		assertEquals(11 * 16, game.playerY);
		// Away from the map's edges the camera stays 50 pixels left of the hero.
		assertEquals(game.playerX - 50, game.cameraX);
		// Left along row 11 the feet reach the west wall at (0, 12).
		walk(Canvas.LEFT, "the west wall", new Emulator.Condition() {
			public boolean holds() {
				return game.playerX == 21;
			}
		});
		// Three more frames with no change show the wall stops the hero at x 21 rather than the
		// walk merely pausing there.
		frames(3);
		assertEquals(21, game.playerX);
		assertEquals(0, game.cameraX);
		// Right to the locked exit on the east edge: the camera stops at the map's last view.
		walk(Canvas.RIGHT, "the east edge", new Emulator.Condition() {
			public boolean holds() {
				return game.playerX >= 21 * 16;
			}
		});
		// The camera stops at the map's pixel width less the 128-pixel screen: 24 * 16 - 128 =
		// 256.
		assertEquals(24 * 16 - 128, game.cameraX);
		assertEquals(1, game.currentMap);
	}

	@Test
	public void exitsLoadTheirMapsAtTheArrivalTiles() throws Exception {
		place(2, 10);
		assertArrayEquals(at(3, 28, 8), walkOut(Canvas.LEFT));
		assertArrayEquals(at(1, 1, 11), walkOut(Canvas.RIGHT));
		place(2, 10);
		walkOut(Canvas.LEFT);
		place(2, 8);
		assertArrayEquals(at(5, 28, 13), walkOut(Canvas.LEFT));
		// A step up takes the hero off the arrival tile, whose row would otherwise keep it on the
		// exit.
		walk(Canvas.UP, "a step up", new Emulator.Condition() {
			public boolean holds() {
				return game.playerY < 13 * 16;
			}
		});
		assertArrayEquals(new int[] {3, 16, 8 * 16}, walkOut(Canvas.RIGHT));
		place(27, 8);
		walkOut(Canvas.RIGHT);

		// Without the hermit's blessing the way east stays shut.
		place(21, 11);
		// A timed press replaces walkOut here because no map loads and walkOut would time out.
		press(key(Canvas.RIGHT));
		frames(10);
		release(key(Canvas.RIGHT));
		assertEquals(1, game.currentMap);
		game.receivedHermitBlessing = true;
		assertArrayEquals(at(2, 1, 8), walkOut(Canvas.RIGHT));
		assertArrayEquals(at(1, 22, 11), walkOut(Canvas.LEFT));
		walkOut(Canvas.RIGHT);
		place(27, 8);
		assertArrayEquals(at(6, 1, 17), walkOut(Canvas.RIGHT));
		assertArrayEquals(at(2, 28, 8), walkOut(Canvas.LEFT));
		walkOut(Canvas.RIGHT);
		place(5, 2);
		assertArrayEquals(at(1, 5, 12), walkOut(Canvas.UP));
	}

	@Test
	public void walkingIntoAnNpcOpensItsDialogAndKeysTurnTwoLines() throws Exception {
		walk(Canvas.UP, "the king's dialog", new Emulator.Condition() {
			public boolean holds() {
				return game.dialogActive;
			}
		});
		// Pages go up by two from 1; traced with 17 marks, two taps reach 5, the loop taps five
		// more times to 15, and the dialog is still open until one last tap closes it.
		int marks = game.dialogPageCount;
		assertEquals(17, marks);
		assertEquals(1, game.dialogPage);
		tap(LEFT_SOFT);
		assertEquals(3, game.dialogPage);
		tapAction(Canvas.FIRE);
		assertEquals(5, game.dialogPage);
		for (int page = 5; page < marks - 2; page += 2) {
			tap(LEFT_SOFT);
		}
		assertTrue(game.dialogActive);
		tap(LEFT_SOFT);
		assertFalse(game.dialogActive);
		assertEquals(0, game.screenState);
	}
}
