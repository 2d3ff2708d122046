/*
 * Checks the main menu's continue item against the record store named "xyGame": with no store it
 * starts a new game, and after a save from the in-game menu it restores position, stats,
 * equipment, items, flags and story flags. The store is the emulator's in-memory one, so records
 * last for the JVM and a save made by one test can be seen by another.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.LEFT_SOFT;
import static unnamed.Emulator.gameMenu;
import static unnamed.Emulator.menuItem;
import static unnamed.Emulator.tap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class SaveTest {

	private GameScreen game;

	private void continueGame() throws Exception {
		menuItem(1);
		tap(LEFT_SOFT);
		assertEquals(0, game.screenState);
	}

	@Test
	public void continueWithNoRecordStartsANewGame() throws Exception {
		game = Emulator.toMainMenu();
		try {
			// Deleting the store first makes the test hold whatever earlier tests saved; a missing
			// store is ignored.
			RecordStore.deleteRecordStore("xyGame");
		} catch (RecordStoreNotFoundException none) {
		}
		// A level that a new game never has shows that continue set up fresh stats instead of
		// keeping the old ones.
		game.level = 9;
		continueGame();
		assertEquals(1, game.level);
		assertEquals(1, game.currentMap);
		assertEquals(11 * 16, game.playerX);
	}

	@Test
	public void saveThenContinueFromTheMainMenuRestoresTheGame() throws Exception {
		game = Emulator.newGame();
		Emulator.place(2, 10);
		Emulator.walkOut(Canvas.LEFT);
		Emulator.place(10, 5);
		game.level = 3;
		game.experience = 130;
		game.maxExperience = 200;
		game.gold = 300;
		game.attack = 9;
		game.defense = 8;
		game.faith = 150;
		game.maxFaith = 160;
		game.holyPower = 140;
		game.maxHolyPower = 154;
		game.weaponId = 2;
		game.armorId = 3;
		game.itemMenu.weaponSlots[1][0] = 1;
		game.itemMenu.armorSlots[2][0] = 1;
		game.itemMenu.potionCounts[1][0] = 4;
		game.flags[2][0] = 1;
		game.questStage = 15;
		game.receivedHermitBlessing = true;
		game.wolvesSpared = true;
		// In-game menu item 2 saves the values written above.
		gameMenu(2);

		// Starting again wipes the in-memory game, so the values checked below can only come from
		// the record.
		Emulator.startAgainFromTheGameMenu();
		gameMenu(4);
		continueGame();

		// Map 3 is 30 tiles wide, so its width coming back with the map shows the map itself was
		// reloaded.
		assertArrayEquals(new int[] {3, 30, 10 * 16, 5 * 16}, new int[] {game.currentMap, game.mapWidth, game.playerX, game.playerY});
		assertArrayEquals(new int[] {3, 130, 200, 300, 9, 8, 150, 160, 140, 154, 2, 3, 15},
				new int[] {game.level, game.experience, game.maxExperience, game.gold, game.attack, game.defense,
						game.faith, game.maxFaith, game.holyPower, game.maxHolyPower, game.weaponId, game.armorId,
						game.questStage});
		// Only the second weapon slot was set by the test, yet the first is expected to hold 1 as
		// well.
		assertArrayEquals(new byte[] {1, 1, 0, 0}, new byte[] {game.itemMenu.weaponSlots[0][0],
				game.itemMenu.weaponSlots[1][0], game.itemMenu.weaponSlots[2][0], game.itemMenu.weaponSlots[3][0]});
		assertEquals(1, game.itemMenu.armorSlots[2][0]);
		assertEquals(4, game.itemMenu.potionCounts[1][0]);
		assertEquals(1, game.flags[2][0]);
		assertTrue(game.receivedHermitBlessing);
		assertTrue(game.wolvesSpared);
	}
}
