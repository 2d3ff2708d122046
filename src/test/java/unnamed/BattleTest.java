/*
 * Drives fights on map 6 through the running MIDlet, pressing keys with Emulator and reading
 * public fields of the game and its battle view to check damage, magic, potions, escape, winning,
 * losing and the prayer bonus. Each test starts from a new game that the @Before method takes to
 * map 6. The helpers encounter, attack, openMagic and pray tap keys whose meaning depends on the
 * battle state, so they are called with the fight menu up (state 1). Tests write stats straight
 * into the shared GameScreen before or during a fight, and the expected numbers follow from those
 * values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.LEFT_SOFT;
import static unnamed.Emulator.RIGHT_SOFT;
import static unnamed.Emulator.frames;
import static unnamed.Emulator.pixels;
import static unnamed.Emulator.place;
import static unnamed.Emulator.tap;
import static unnamed.Emulator.tapAction;
import static unnamed.Emulator.waitForState;
import static unnamed.Emulator.walk;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {

	private GameScreen game;
	private BattleScreen battle;

	/** A new game taken to map 6, whose entry writes the fight cells. */
	@Before
	public void onMapSix() throws Exception {
		game = Emulator.newGame();
		battle = game.battleView;
		// Set before the walk because the way east out of map 1 stays shut without the blessing,
		// and mapOneToMapSix would then time out short of map 6.
		game.receivedHermitBlessing = true;
		Emulator.mapOneToMapSix();
	}

	/** Walks right from (1, 16) into the fight cell at (3, 17). */
	private void encounter() throws InterruptedException {
		place(1, 16);
		walk(Canvas.RIGHT, "a fight", new Emulator.Condition() {
			public boolean holds() {
				return game.screenState == 7;
			}
		});
		// Screen state 7 comes up before the battle view reaches its menu state; waiting for state
		// 1 lets every caller start with the fight menu ready for keys.
		waitForState(1);
	}

	private void attack() throws InterruptedException {
		// Writing the cursor directly makes the attack work wherever an earlier step left it; the
		// first tap then opens the target choice (state 3) and the second confirms the target.
		battle.selection = 0;
		tap(LEFT_SOFT);
		assertEquals(3, battle.state);
		tap(LEFT_SOFT);
	}

	/** From the fight menu opens the magic menu and casts the magic under the cursor there. */
	private void openMagic() throws InterruptedException {
		// Needs the fight menu cursor on attack (0), so one down reaches the magic entry (1).
		tapAction(Canvas.DOWN);
		assertEquals(1, battle.selection);
		tap(LEFT_SOFT);
		assertEquals(6, battle.state);
	}

	/** Casts the prayer, the fourth magic, and waits for the enemy's turn to end. */
	private void pray() throws InterruptedException {
		openMagic();
		// Three downs from the first magic reach the fourth; the tests that pray set level 8,
		// which the menu test shows gives five magics.
		for (int i = 0; i < 3; i++) {
			tapAction(Canvas.DOWN);
		}
		tap(LEFT_SOFT);
		// State 7 is the enemy's turn; waiting for it and then for state 1 makes the caller resume
		// only after the counterattack is over.
		waitForState(7);
		waitForState(1);
	}

	@Test
	public void walkingIntoAFightCellStartsItsFight() throws Exception {
		game.level = 3;
		encounter();
		assertEquals(80, game.tileGrid[3][17]);
		assertEquals("邪眼魔", battle.monsterName);
		assertEquals(50, battle.VMonster[0][4]);
		assertEquals(8, battle.VMonster[0][2]);
		assertTrue(pixels(0xFF0000, 2, 25) > 0);
	}

	@Test
	public void anAttackHitsForTheAttackThenTheEnemyHitsBackAtLeastThree() throws Exception {
		encounter();
		attack();
		waitForState(7);
		// At level 1 the monster starts with 30 health and the new game's attack of 5 takes off
		// exactly 5.
		assertEquals(30 - 5, battle.VMonster[0][4]);
		waitForState(1);
		// Worked: 6 - 5 / 2 = 6 - 2 = 4 with integer division, so faith goes from 100 to 96.
		assertEquals("6 attack less half of 5 defense", 100 - 4, game.faith);

		// With defense 20 the same sum gives 6 - 10 = -4, which the enemy's damage floor raises to
		// 3.
		game.defense = 20;
		attack();
		waitForState(7);
		waitForState(1);
		assertEquals(30 - 10, battle.VMonster[0][4]);
		assertEquals("never less than 3", 96 - 3, game.faith);
	}

	@Test
	public void theMagicMenuGrowsWithLevelAndHolyPower() throws Exception {
		encounter();
		openMagic();
		tapAction(Canvas.DOWN);
		assertEquals("level 1 has healing alone", 0, battle.selection);
		tap(RIGHT_SOFT);

		game.level = 3;
		openMagic();
		// Level 3 lists three magics, so three downs from healing visit 1, 2 and wrap back to 0.
		for (int expected : new int[] {1, 2, 0}) {
			tapAction(Canvas.DOWN);
			assertEquals(expected, battle.selection);
		}
		tap(RIGHT_SOFT);

		game.level = 8;
		openMagic();
		// Up from the first magic wraps to the last, which proves the list is five long at level
		// 8.
		tapAction(Canvas.UP);
		assertEquals("from level 8 five magics", 4, battle.selection);
		game.holyPower = 3;
		tapAction(Canvas.DOWN);
		assertEquals("too little holy power keeps healing", 0, battle.selection);
		tap(RIGHT_SOFT);
		assertEquals(1, battle.state);

		// Holy power is set while the fight menu is up, so the next down from attack skips the
		// magic entry altogether.
		game.holyPower = 1;
		tapAction(Canvas.DOWN);
		assertEquals("no holy power skips magic", 2, battle.selection);
	}

	@Test
	public void healingSpendsHolyPowerAndStopsAtTheMaximumFaith() throws Exception {
		encounter();
		game.faith = 50;
		openMagic();
		tap(LEFT_SOFT);
		waitForState(7);
		// Healing adds 7 faith at level 1 and costs 5 holy power, 50 to 45.
		assertEquals(50 + 7, game.faith);
		assertEquals(45, game.holyPower);
		waitForState(1);

		game.faith = 98;
		openMagic();
		tap(LEFT_SOFT);
		waitForState(7);
		// Worked cap: 98 + 7 = 105 is held at the maximum faith of 100, while the cost is still
		// paid, 45 to 40.
		assertEquals(100, game.faith);
		assertEquals(40, game.holyPower);
	}

	@Test
	public void holyArrowAndSpearHitTheChosenTarget() throws Exception {
		game.level = 3;
		encounter();
		int health = battle.VMonster[0][4];
		openMagic();
		tapAction(Canvas.DOWN);
		tap(LEFT_SOFT);
		assertEquals("the arrow asks for a target", 3, battle.state);
		tap(LEFT_SOFT);
		waitForState(7);
		// The arrow takes 11 health at level 3 and costs 3 holy power.
		assertEquals(health - 11, battle.VMonster[0][4]);
		assertEquals(47, game.holyPower);
		waitForState(1);

		openMagic();
		// Two downs reach the spear only because the magic menu opens on healing again; the second
		// tap confirms the target as with the arrow.
		tapAction(Canvas.DOWN);
		tapAction(Canvas.DOWN);
		tap(LEFT_SOFT);
		tap(LEFT_SOFT);
		waitForState(7);
		assertEquals(health - 22, battle.VMonster[0][4]);
		assertEquals(44, game.holyPower);
	}

	@Test
	public void aPotionInAFightHandsTheTurnToTheEnemy() throws Exception {
		encounter();
		// Low faith lets the potion's effect show without the maximum cutting it.
		game.faith = 20;
		tapAction(Canvas.DOWN);
		tapAction(Canvas.DOWN);
		tap(LEFT_SOFT);
		assertEquals(2, battle.state);
		// The first tap enters use mode and the second drinks the first potion: 20 + 50 (half of
		// the maximum 100) gives 70, and the count drops from 3 to 2.
		tap(LEFT_SOFT);
		tap(LEFT_SOFT);
		assertEquals(2, game.itemMenu.potionCounts[0][0]);
		assertEquals(70, game.faith);
		waitForState(7);
		waitForState(1);

		// Selection 2 is the items entry; the right soft key then leaves use mode without
		// drinking.
		battle.selection = 2;
		tap(LEFT_SOFT);
		tap(RIGHT_SOFT);
		assertFalse(game.itemMenu.useMode);
		// Down moves to the item screen's back entry, which returns to the fight menu while the
		// screen state stays the fight.
		tapAction(Canvas.DOWN);
		tap(LEFT_SOFT);
		assertEquals("返回 goes back to the fight menu", 1, battle.state);
		assertEquals(7, game.screenState);
	}

	@Test
	public void escapeReturnsToTheMapAndClearsTheNearbyFightCells() throws Exception {
		encounter();
		// Up from attack wraps to the last entry, escape, at index 3.
		tapAction(Canvas.UP);
		assertEquals(3, battle.selection);
		tap(LEFT_SOFT);
		assertEquals(0, game.screenState);
		// Escape clears the fight cell the hero walked into and its diagonal neighbours, but a
		// cell four columns away keeps its 80.
		assertEquals(0, game.tileGrid[3][17]);
		assertEquals(0, game.tileGrid[2][16]);
		assertEquals(0, game.tileGrid[4][18]);
		assertEquals("out of reach", 80, game.tileGrid[7][17]);
	}

	@Test
	public void aWinPaysOnceAndRaisesTheLevelWhenExperienceIsFull() throws Exception {
		game.experience = 3;
		encounter();
		int gold = game.gold;
		// An attack of 100 ends the fight in one hit, so the win screen (state 52) follows the
		// first attack.
		game.attack = 100;
		attack();
		waitForState(52);
		// A few more frames give the win time to pay more than once if it were going to, so the
		// gold check covers a single payout.
		frames(5);
		assertEquals(gold + battle.gold, game.gold);
		// Experience 3 plus the monster's reward reaches the level 1 maximum, so the level rises
		// and experience starts again at 0 with a maximum of 15.
		assertEquals(2, game.level);
		assertEquals(0, game.experience);
		assertEquals(15, game.maxExperience);
		assertEquals(102, game.attack);
		// Each level adds 2 to attack and defense, 3 to maximum faith, and refills faith to its
		// new maximum.
		assertEquals(7, game.defense);
		assertEquals(103, game.maxFaith);
		assertEquals(103, game.faith);
		assertEquals(52, game.maxHolyPower);
		assertTrue("the new level is shown", pixels(0xFF0000, 88, 101) > 0);

		tap(LEFT_SOFT);
		assertEquals(0, game.screenState);
		assertEquals(0, game.tileGrid[3][17]);
		// The gold is checked again after leaving the win screen so that leaving pays nothing
		// more.
		assertEquals(gold + battle.gold, game.gold);
	}

	@Test
	public void aLossShowsTheGameOverScreenAndAKeyReturnsToTheMainMenu() throws Exception {
		encounter();
		// With faith 1 any counterattack, at least 3, ends the fight in a loss.
		game.faith = 1;
		attack();
		Emulator.waitForScreen(5);
		tap(LEFT_SOFT);
		assertEquals(2, game.screenState);
		// The battle view is reset on loss, so a later fight does not open in the state the lost
		// one ended in.
		assertEquals("the next fight starts in its menu", 1, battle.state);
	}

	@Test
	public void thePrayersAttackBonusEndsWithTheFightHoweverItIsLeft() throws Exception {
		game.level = 8;
		int attack = game.attack;
		encounter();
		pray();
		// The prayer adds 10 to attack for the rest of the fight.
		assertEquals(attack + 10, game.attack);
		tapAction(Canvas.UP);
		tap(LEFT_SOFT);
		assertEquals("escaping takes it off", attack, game.attack);

		// Escape cleared the fight cell, so it is written back before the next encounter.
		game.tileGrid[3][17] = 80;
		encounter();
		pray();
		assertEquals("the next fight gives it again", attack + 10, game.attack);
		// One health lets a single attack win whatever the attack value.
		battle.VMonster[0][4] = 1;
		attack();
		waitForState(52);
		tap(RIGHT_SOFT);
		assertEquals("leaving the win with the back key takes it off", attack, game.attack);

		game.tileGrid[3][17] = 80;
		encounter();
		pray();
		// Zero faith makes the fight end in a loss at the enemy's next check.
		game.faith = 0;
		Emulator.waitForScreen(5);
		assertFalse("a loss ends it too", battle.prayerBonusGiven);
	}
}
