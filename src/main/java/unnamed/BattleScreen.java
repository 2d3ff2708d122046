/*
 * Runs a turn-based fight on a 128 by 128 screen. load prepares one monster and its images, and
 * each call of paint reads the key flags held in GameScreen and then draws the current state. The
 * byte state drives the flow: key presses move between the main menu, target choice, magic menu
 * and item screen, each attack state plays a frame-counted animation and applies its effect once,
 * and the enemy turn comes after. Hero stats, level, map tiles, input flags and image loading all
 * live in the shared GameScreen, which this class changes directly. load must run before paint,
 * because paint reads the VMonster, monsterName and images that load sets, and leaving by win,
 * loss or escape drops the fight images, reloads the map sprites and sets GameScreen's
 * screenState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

    // soft key labels: OK, back
    public String[] softkeyLabels = { "确定", "返回" };

    // experience awarded for each monster type
    public byte[] expRewards = { 2, 3, 5, 10, 10, 15, 20 };

    // Menu box position
    public byte boxX, boxY;

    // Enemies, one row each: x, y, attack, (unused), health
    public short[][] VMonster;

    /**
     * Drawn in red at the top left of every fight frame. load sets it for each monster index 0 to
     * 6, so it is non-null once a fight has been loaded.
     */
    public String monsterName = null;

    // Battle state
    // 1 - MAIN_MENU
    // 2 - ITEMS (drawn by gameS.itemMenu)
    // 3 - CHOOSE_TARGET
    // 4 - PHYSICAL_ATK
    // 5 - MAGIC_ATK
    // 6 - CHOOSE_MAGIC_MENU
    // 7 - ENEMY_TURN
    // 18 - set after the enemy turn when there are two enemies
    // 50 - LEAVE_AFTER_LOST
    // 52 - WIN_BATTLE
    //
    public byte state;

    // Selected menu item
    public byte selection;

    // chosen magic
    public byte magicChoice;

    // animation frame
    public byte animFrame = 0;

    // animation counter
    public byte animCounter;

    /**
     * Last amount dealt, healed or added by the prayer, shared by every animation. Each effect
     * sets it once at animCounter 1, and the later frames keep drawing it as a label only while it
     * is positive.
     */
    public byte damage;

    // values for the win screen
    public byte exp, gold;

    //Tables
    public String[] menuTable = { "攻击", "魔法", "物品", "逃跑" };
    /**
     * Entry i is the magic that gets magicChoice i in the MAGIC_ATK switch. The magic menu shows
     * 1, 3 or all 5 entries depending on the hero's level.
     */
    public String[] magicMenuTable = { "治疗术", "光鹰召唤", "努斯之枪", "祈祷", "圣光术" };
    /**
     * Entry 0 is drawn alone as the hero's title, entry 1 prefixes both the enemy's health and the
     * hero's faith, and entry 2 prefixes holy power.
     */
    public String[] statLabels = { "加塔尼", "信仰:", "圣灵力:" };

    // Position of the hero
    public short h_x, h_y;

    // true while a magic is being chosen
    public boolean subMenu;

    // set when the last win raised the level
    public boolean levelUp;

    // when true the main menu hides the escape item
    public boolean noEscape;

    // set while the prayer magic's attack bonus is given, until it is removed after the fight
    public boolean prayerBonusGiven = false;
    /**
     * The exact attack bonus added by the prayer, removed again when the fight is left.
     */
    public byte prayerBonus;

    // images
    public Image backgroundScreen;
    /**
     * Monster sprite strip. The idle pose is drawn at offset 0 and the hit pose at x - 135, and
     * both are clipped to a 45 pixel wide box, so the hit pose is the image column that starts at
     * 135.
     */
    public Image monsterScreen;
    /**
     * Hero sprite strip, cut the same way as the monster: a 45 pixel clip with the image shifted
     * left by 45, 90 or 135 shows the frame in that column, and drawHero shows column 0 with a 39
     * pixel clip.
     */
    public Image heroScreen;
    /**
     * Spell effect image. Every magic draws it through a 50 by 50 clip with the image placed 50
     * pixels above the clip, so only the rows from 50 down are seen.
     */
    public Image magicScreen;

    // Pointer to gamescreen
    public GameScreen gameS = null;

    /**
     * Starts in the main menu (state 1) with escape allowed and no damage label. gameS is the
     * shared source of hero stats, input flags, map data and image loading.
     */
    public BattleScreen( GameScreen gameS ) {
        noEscape = false;
        damage = 0;
        this.gameS = gameS;
        this.state = 1;
    }

    // loads the images for the fight screen and sets up monster i
    public final void load (int i) {

        // free up some memory
        gameS.npcImage = null;
        gameS.heroImage = null;

        // load the same background for all fights
        if (backgroundScreen != null)
            backgroundScreen = null;

        // Every listed map loads the same image. A currentMap outside 1 to 7 leaves
        // backgroundScreen null, and paint passes it straight to drawImage.
        switch(gameS.currentMap)
        {
            case 1: backgroundScreen = GameScreen.loadImage("f1"); break;
            case 2: backgroundScreen = GameScreen.loadImage("f1"); break;
            case 3: backgroundScreen = GameScreen.loadImage("f1"); break;
            case 4: backgroundScreen = GameScreen.loadImage("f1"); break;
            case 5: backgroundScreen = GameScreen.loadImage("f1"); break;
            case 6: backgroundScreen = GameScreen.loadImage("f1"); break;
            case 7: backgroundScreen = GameScreen.loadImage("f1"); break;
        }

        // load the monster we want
        if (monsterScreen != null)
            monsterScreen = null;
        if (heroScreen != null)
            heroScreen = null;

        // The monster image is named by i in decimal, so i = 4 loads "4". The hero image is the
        // fixed fight sprite, not the map sprite that was released above.
        monsterScreen = GameScreen.loadImage("" + i);
        heroScreen = GameScreen.loadImage("h1");

        if(magicScreen != null)
            magicScreen = null;

        // Runs after all the old fight image references have been dropped, so their memory can be
        // reclaimed before the last image loads.
        System.gc();
        magicScreen = GameScreen.loadImage("magic");

        // A failed load is only printed. load carries on, and paint will later draw with whatever
        // is null.
        if (monsterScreen == null || magicScreen == null || heroScreen== null)
            System.out.println("fight load error!");

        // Each fight gets a fresh table with a single enemy row. The two-enemy branches in paint
        // read a second row only when VMonster.length is 2.
        VMonster = new short[1][5];

        // i indexes expRewards and also names the monster image, so it must be 0 to 6.
        exp = expRewards[i];

        // The unsigned shift clears the sign bit, so the remainder is 0 to 19 and fits in a byte.
        // A random value of -7, for example, shifted by >>> 1 becomes a large positive number
        // before the % 20 is taken.
        gold = (byte)((gameS.random.nextInt() >>> 1) % 20);

        // Stats grow with the hero's current level. For example, monster 2 at level 4 gets attack
        // 7 + 4 = 11 and health 30 + 10 * 4 = 70, while monsters 3, 4 and 5 gain only 5 health per
        // level.
        for (int j = 0; j < VMonster.length; j++) {
            if (i == 0) {
                monsterName = "邪眼魔";
                VMonster[j][2] = (short)(5 + gameS.level);
                VMonster[j][3] = 5;
                VMonster[j][4] = (short)(20 + 10*gameS.level);
            }
            else if (i == 1) {
                monsterName = "圣殿骑士";
                VMonster[j][2] = (short)(6 + gameS.level);
                VMonster[j][3] = 6;
                VMonster[j][4] = (short)(40 + 10*gameS.level);
            }
            else if (i == 2) {
                monsterName = "狼人";
                VMonster[j][2] = (short)(7 + gameS.level);
                VMonster[j][3] = 7;
                VMonster[j][4] = (short)(30 + 10*gameS.level);
            }
            else if (i == 3) {
                monsterName = "神";
                VMonster[j][2] = (short)(8 + gameS.level);
                VMonster[j][3] = 8;
                VMonster[j][4] = (short)(50 + 5*gameS.level);
            }
            else if (i == 4) {
                monsterName = "小恶魔";
                VMonster[j][2] = (short)(8 + gameS.level);
                VMonster[j][3] = 7;
                VMonster[j][4] = (short)(70 + 5*gameS.level);
            }
            else if (i == 5) {
                monsterName = "魔法师";
                VMonster[j][2] = (short)(10 + gameS.level);
                VMonster[j][3] = 9;
                VMonster[j][4] = (short)(100 + 5*gameS.level);
            }
            else if (i == 6) {
                monsterName = "恶龙";
                VMonster[j][2] = (short)(15 + gameS.level);
                VMonster[j][3] = 11;
                VMonster[j][4] = (short)(120 + 10*gameS.level);
            }
        }

        // x, y for monster
        VMonster[0][0] = 0;
        // The monster stands at the left edge and the hero stands at x 85, both at y 70. The
        // enemy-turn walk in paint moves between these two points.
        VMonster[0][1] = 70;

        // x, y for hero
        h_x = 85;
        h_y = 70;
    }   // end a method for loading the monster imgs

    // handles the keys and draws the fight screen
    public final void paint(final Graphics g) {

        // Paint black screen
        g.setColor(0);
        // This assumes a 128 by 128 screen. The clip is reset here and again before each text
        // draw, because the sprite draws shrink it.
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 0, 128, 128);

        g.setFont(GameScreen.font);

        // Draw the background
        g.drawImage(backgroundScreen, 0, 0, 0x14);

        // Paste the enemy infotable using text
        g.setColor(0xFF0000);
        g.drawString(monsterName, 2, 2, 0x14);
        // Health can go below zero because the attacks subtract without a floor, so the display
        // clamps it to 0.
        g.drawString(statLabels[1] + (VMonster[0][4] > 0 ? VMonster[0][4] : 0), 2, 15, 0x14);

        // Your stats
        g.drawString(statLabels[0], 68, 2, 0x14);
        g.drawString(statLabels[1] + (gameS.faith > 0 ? gameS.faith : 0), 68, 15, 0x14);
        g.drawString(statLabels[2] + (gameS.holyPower > 0 ? gameS.holyPower : 0), 68, 28, 0x14);

        // Menu arrows handling
        if(gameS.upHeld)
        {
            // Only one key is handled per call, checked in this order: up, down, back, then the
            // left soft key. Each flag is cleared as it is used, so one press moves the cursor
            // only once.
            gameS.upHeld = false;
            if(state == 1)
            {
                // With holy power of 1 or less, the up key only toggles between entry 0 (attack)
                // and entry 2 (items), skipping the magic entry and the escape entry.
                if(gameS.holyPower <= 1)
                {
                    if(selection == 0)
                        selection = 2;
                    else
                        selection = 0;
                }
                else
                {
                    // The cursor wraps from 0 to the last visible entry: 3 when escape is shown,
                    // and 2 when noEscape hides it.
                    selection--;
                    if(!noEscape)
                        selection = ((selection < 0) ? 3 : selection);
                    else
                        selection = ((selection < 0) ? 2 : selection);
                }
            } else if(state == 3) {

                // Target choice only moves with two enemy rows. It settles on the other row if
                // that enemy is alive; if not, it stays on the living one, so with row 1 dead it
                // keeps selecting 0.
                if(VMonster.length > 1)
                {
                    selection--;
                    if(selection < 0)
                    {
                        if(VMonster[1][4] > 0)
                            selection = 1;
                        else
                            selection = 0;
                    }
                    else
                    {
                        if(VMonster[0][4] > 0)
                            selection = 0;
                        else
                            selection = 1;
                    }
                }
            } else if(state == 6) {

                // With holy power 2 or 3, or at level 1, only the first magic is offered, so the
                // cursor is pinned to 0.
                if(gameS.holyPower > 1 && (gameS.holyPower < 4 | gameS.level < 2))
                    selection = 0;
                else
                {
                    selection--;

                    // For example, holy power 5 at level 4 wraps the cursor from 0 to 2, so it
                    // stays within the first three magics.
                    if(gameS.holyPower > 3 && (gameS.holyPower < 7 | (gameS.level < 8 && gameS.level > 1)))
                        selection = (byte)((selection < 0) ? (magicMenuTable.length - 3) : selection);

                    // For example, holy power 10 at level 9 skips the rule above and wraps the
                    // cursor to 4, so all five magics can be picked.
                    if(gameS.holyPower > 6 | gameS.level > 7)
                        selection = (byte)((selection < 0) ? (magicMenuTable.length - 1) : selection);
                }
            } else if(state == 2) {
                // The flag is set again so the item screen drawn by gameS.itemMenu still sees the
                // press.
                gameS.upHeld = true;
            }
        }
        else if(gameS.downHeld)
        {
            gameS.downHeld = false;
            if(state == 1)
            {
                if(gameS.holyPower <= 1)
                {
                    if(selection == 0)
                        selection = 2;
                    else
                        selection = 0;
                }
                else
                {
                    // Moving down past the last visible entry returns to 0: that is past 2 when
                    // escape is hidden and past 3 when it is shown.
                    selection++;
                    if(noEscape)
                        selection = ((selection > 2) ? 0 : selection);
                    else
                        selection = ((selection > 3) ? 0 : selection);
                }
            } else if(state == 3) {

                // This mirrors the up key: it jumps to the other enemy row only if that enemy
                // still has health, and otherwise falls back to the living one.
                if(VMonster.length > 1)
                {
                    selection++;
                    if(selection > 1)
                    {
                        if(VMonster[0][4] > 0)
                            selection = 0;
                        else
                            selection = 1;
                    }
                    else
                    {
                        if(VMonster[1][4] > 0)
                            selection = 1;
                        else
                            selection = 0;
                    }
                }
            } else if(state == 6) {

                // The same holy power and level limits as the up key decide how far the cursor can
                // move down before it wraps to 0.
                if(gameS.holyPower > 1 && (gameS.holyPower < 4 | gameS.level < 2))
                    selection = 0;
                else
                {
                    selection++;

                    if(gameS.holyPower > 3 && (gameS.holyPower < 7 | (gameS.level < 8 && gameS.level > 1)))
                        selection = ((selection > magicMenuTable.length - 3) ? 0 : selection);

                    if(gameS.holyPower > 6 | gameS.level > 7)
                        selection = ((selection > magicMenuTable.length - 1) ? 0 : selection);
                }
            } else if(state == 2) {
                gameS.downHeld = true;
            }
        }
        else if(gameS.softKeyRightHeld) // the back key
        {
            // The back key is cleared only in the cases below that use it. In other states it
            // stays set, and the chain never reaches the left soft key.
            switch(state)
            {
                case 3: // return to the magic menu or to the main menu
                    gameS.softKeyRightHeld = false;
                    // subMenu records that the target choice came from the magic menu, so back
                    // returns there instead of to the main menu.
                    if(subMenu)
                    {
                        state = 6;
                        subMenu = true;
                    }
                    else
                    {
                        state = 1;
                        selection = 0;
                    }
                break;
                case 6: // go back to the fight
                    gameS.softKeyRightHeld = false;
                    state = 1;
                    subMenu = false;
                break;
                // Leaving the win screen with back does exactly what the left soft key does in its
                // case 52.
                case 52: // leave the won fight
                    // remove the attack bonus of the prayer magic
                    if(prayerBonusGiven)
                    {
                        prayerBonusGiven = false;
                        // Subtracts the same amount that the prayer added, even when that amount
                        // was negative, so the hero's attack is back to its pre-fight value.
                        gameS.attack -= prayerBonus;
                    }

                    backgroundScreen = null;
                    heroScreen = null;
                    monsterScreen = null;
                    magicScreen = null;

                    // Runs after the four fight images are dropped and before the two map sprites
                    // are reloaded, so both sets are not held in memory together.
                    System.gc();

                    state = 1;
                    // Reload the gameS img stuff
                    gameS.heroImage = GameScreen.loadImage("hero");
                    gameS.npcImage = GameScreen.loadImage( "npc" );
                    // After this, GameScreen paints the map instead of calling this fight screen.
                    gameS.screenState = GameScreen.SCREEN_MAP;

                    // quest events after the fight
                    switch(gameS.questStage)
                    {
                        // Quest stage 10 moves to 11 after this win, and stage 20 moves to 21.
                        // noEscape is cleared for both, so the next fight shows escape again.
                        case 10:
                            gameS.dialogNarrow = true;
                            gameS.dialogAtTop = false;
                            noEscape = false;

                            // The dialog is skipped while a menu is open, but the quest stage
                            // advances anyway.
                            if (!gameS.menuOpen)
                            {
                                gameS.showDialog("~得到龙牙~~");
                            }
                            gameS.questStage = 11;
                        // Both this return and the break below end paint, since the case returns
                        // right after the inner switch.
                        return;
                        case 20:
                            gameS.dialogAtTop = false;
                            noEscape = false;

                            if (!gameS.menuOpen)
                            {
                                gameS.showDialog("~克鲁斯：~看来一切都要结束了~吧？！我该回去找那~些老家伙把我传送回~我的世界！不过如果~成为国王也许也是个~不错的选择。~");
                            }
                            gameS.questStage = 21;
                        break;
                    }
                return;
            }
        } else if(gameS.softKeyLeftHeld) // when u press  the softkey left
        {
            // Cleared at once for every state. Case 2 sets it again so the item screen sees the
            // press.
            gameS.softKeyLeftHeld = false;

            switch(state)
            {
                // Attack (0) goes to target choice with subMenu left false, so confirming a target
                // there starts a physical attack.
                case 1: // main menu choice
                    if(selection == 0)
                        state = 3;
                    else if(selection == 1)
                    {
                        selection = 0;
                        subMenu = true;
                        state = 6;
                    }
                    else if(selection == 2)
                    {
                        selection = 0;
                        state = 2;
                    }
                    // this handles the escape button
                    else if(selection == 3)
                    {
                        // Escaping gives no reward. Like a win, it removes the prayer bonus, swaps
                        // the images back and calls refreshTiles, and state stays 1, so the next
                        // fight opens at the main menu.
                        selection = 0;
                        // remove the attack bonus of the prayer magic
                        if(prayerBonusGiven)
                        {
                            prayerBonusGiven = false;
                            gameS.attack -= prayerBonus;
                        }
                        backgroundScreen = null;
                        heroScreen = null;
                        monsterScreen = null;
                        magicScreen = null;

                        System.gc();
                        Thread.yield();

                        // Reload the gameS img stuff
                        gameS.heroImage = GameScreen.loadImage("hero");
                        gameS.npcImage = GameScreen.loadImage( "npc" );
                        gameS.screenState = GameScreen.SCREEN_MAP;

                        refreshTiles();
                    // Returning here skips the win and loss checks and all drawing, because the
                    // screen is no longer in use.
                    return;
                    }
                break;
                case 2: // hand the key on to the item screen
                    // The item screen drawn by gameS.itemMenu reads the same flag, so it is set
                    // again for that screen.
                    gameS.softKeyLeftHeld = true;
                break;
                case 3: // target chosen: cast the magic or attack
                    // subMenu is true only when the magic menu led here. It then becomes MAGIC_ATK
                    // with the stored magicChoice; otherwise it becomes PHYSICAL_ATK on the
                    // current selection.
                    if(subMenu)
                    {
                        state = 5;
                        subMenu = false;
                    }
                    else
                        state = 4;
                break;

                case 6:
                    // 1 and 2 need a target first
                    if(selection == 1 | selection == 2)
                    {
                        magicChoice = selection;
                        selection = 0;
                        state = 3;
                    }
                    else
                    {
                        subMenu = false;
                        magicChoice = selection;
                        state = 5;
                    }
                break;
                // Confirming the win screen does the same as the back key: it removes the prayer
                // bonus, reloads the map sprites and runs the quest step.
                case 52:
                    // remove the attack bonus of the prayer magic
                    if(prayerBonusGiven)
                    {
                        prayerBonusGiven = false;
                        gameS.attack -= prayerBonus;
                    }

                    backgroundScreen = null;
                    heroScreen = null;
                    monsterScreen = null;
                    magicScreen = null;

                    System.gc();

                    state = 1;
                    // Reload the gameS img stuff
                    gameS.heroImage = GameScreen.loadImage("hero");
                    gameS.npcImage = GameScreen.loadImage( "npc" );
                    gameS.screenState = GameScreen.SCREEN_MAP;

                    // quest events after the fight
                    switch(gameS.questStage)
                    {
                        case 10:
                            gameS.dialogNarrow = true;
                            gameS.dialogAtTop = false;
                            noEscape = false;

                            if (!gameS.menuOpen)
                            {
                                gameS.showDialog("~得到龙牙~~");
                            }
                            gameS.questStage = 11;
                        return;
                        case 20:
                            gameS.dialogAtTop = false;
                            noEscape = false;

                            if (!gameS.menuOpen)
                            {
                                gameS.showDialog("~克鲁斯：~看来一切都要结束了~吧？！我该回去找那~些老家伙把我传送回~我的世界！不过如果~成为国王也许也是个~不错的选择。~");
                            }
                            gameS.questStage = 21;
                        break;
                    }
                return;
            }
        }

        // if the monster has no health left, then you win
        if (VMonster[0][4] <= 0) {

            // Checked on every call after input. With two rows, both enemies must be at 0 or below
            // before the fight counts as won.
            if (VMonster.length == 2) {
                if (VMonster[1][4] <= 0)
                    state = 52;
            } else
                state = 52;
        }

        // the hero has no faith left
        if (gameS.faith <= 0) {
            // Checked after the win check, so if the hero and the last enemy both fall in the same
            // call, the loss wins.
            state = 50;
        }

    switch(state) {

    case 1: // Main menu
            // The menu box sits on the right, over the area the hero occupies.
            boxX = 55;
            boxY = 50;

            drawEnemies(g);
            drawHero(g);

            // Draw the box with the menu
            if(!noEscape)
                GameScreen.drawFrame(g, boxX, boxY, gameS.charWidth * 2 + 8,
                    gameS.charHeight * 4 + 8);
            else
                GameScreen.drawFrame(g, boxX, boxY, gameS.charWidth * 2 + 8,
                    gameS.charHeight * 3 + 8);

            // drawFrame may leave its own clip, so the full screen is restored before the menu
            // text. The frame is 4 rows tall with escape shown and 3 rows tall without it.
            g.setClip(0, 0, 128, 128);
            g.setColor(0xFFFFFF);

            // The selected entry is drawn in red and the others in white, and the colour resets
            // after each entry.
            if(!noEscape) {

                for (int i = 0; i < menuTable.length; i ++) {

                    // The cursor part
                    if (selection == i) {
                        g.setColor(0xFF0000);
                    }

                    g.drawString(menuTable[i],
                            boxX + 4,
                            boxY + 4 + i * gameS.charHeight,
                            0x14);
                    g.setColor(0xFFFFFF);
                }
            } else {
                // Only the first three entries are drawn, so the escape entry is hidden.
                for (int i = 0; i < 3; i ++) {

                    // The cursor part
                    if (selection == i) {
                        g.setColor(0xFF0000);
                    }

                    g.drawString(menuTable[i],
                            boxX + 4,
                            boxY + 4 + i * gameS.charHeight,
                            0x14);
                    g.setColor(0xFFFFFF);
                }

            }

    break;
    case 2: // items

            // The animation fields are zeroed on every frame the item screen is open, so an attack
            // started after it begins from its first frame.
            animCounter = 0;
            animFrame = 0;
            selection = 0;
            magicChoice = 0;

            // While state is 2, all drawing and item input are left to itemMenu.
            gameS.itemMenu.paintItemMenu(g);
    break;
    case 3: // CHOOSE_TARGET

            // The red marker is drawn at fixed coordinates over the first enemy's slot.
            drawEnemies(g);
            drawHero(g);

            g.setClip(0, 0, 128, 128);
            g.setColor(0xFF0000);
            g.drawLine(15, 60, 20, 60);
            g.drawLine(15, 60, 17, 67); // left
            g.drawLine(20, 60, 17, 67);

            g.setColor(0xFF);
            // The back label goes in the bottom-right corner and the confirm label in the
            // bottom-left, matching the soft keys.
            g.drawString(softkeyLabels[1], 125, 125, 0x28);
            g.drawString(softkeyLabels[0], 3, 125, 0x24);

    break;

    case 4: // PHYSICAL_ATK

            // The physical attack has two phases. Frame 0 shows the hero once; frame 1 repeats
            // until animCounter passes 10, which is 11 calls.
            if(animFrame > 1) {
                animFrame = 0;
            }

            switch(animFrame) {
            case 0:

                drawEnemies(g);

                // Wind-up frame: the clip at h_x - 20 shows the hero's second sprite column (image
                // x 45 to 90) slightly left of the idle spot.
                g.setClip(h_x - 20, h_y, 45, 45);
                g.drawImage(heroScreen, h_x - 20 - 45, h_y, 0x14);

                animFrame ++;

            break;

            case 1: // draw the hit monster and the hero next to it

                // Enemies that are not targeted stay in their idle pose, dead ones included,
                // because this loop does not check health.
                for(int i = 0; i < VMonster.length; i ++)
                {
                    if(i != selection)
                    {
                        g.setClip(VMonster[i][0], VMonster[i][1], 45, 45);
                        g.drawImage(monsterScreen, VMonster[i][0], VMonster[i][1], 0x14);
                    }
                }

                // The target shows its hit column (image x 135 to 180). The hero's column starting
                // at 90 is drawn in the 45 pixel box to its right, as if it had stepped up to the
                // target.
                g.setClip(VMonster[selection][0], VMonster[selection][1], 45, 45);
                g.drawImage(monsterScreen, VMonster[selection][0] - 135, VMonster[selection][1], 0x14);

                g.setClip(VMonster[selection][0] + 45, VMonster[selection][1], 45, 45);
                g.drawImage(heroScreen, VMonster[selection][0] - 45, VMonster[selection][1], 0x14);

                animCounter++;

                // On the call where the counter reaches 11, the phase returns to 0, selection
                // returns to 0 and the enemy turn starts, without drawing the label.
                if(animCounter > 10) {

                    animFrame = 0;
                    animCounter = 0;
                    selection = 0;
                    state = 7;
                    break;
                }

                // Calculate damage for one time
                if(animCounter == 1) {
                    // The hero's whole attack is dealt, applied once. For example, attack 12
                    // against a monster with 50 health leaves 38.
                    damage = gameS.attack;
                    VMonster[selection][4] -= damage;
                }

                // Shown on every frame from 1 to 10 with the value set at frame 1.
                if(damage > 0) {
                    g.setClip(0, 0, 128, 128);
                    g.setColor(0xFF0000);
                    g.drawString("-" + damage,
                            VMonster[selection][0] + 10,
                            VMonster[selection][1] - 10,
                            0x14);
                }

            break;
            }

            // The back label is drawn here, but this state has no back key handling.
            g.setColor(0xFF0000);
            g.drawString(softkeyLabels[1], 125, 125, 0x28);

    break;
    case 5: // MAGIC_ATK

            // Every magic has two phases. A travel phase advances animFrame once per call, then a
            // hit phase counts animCounter to 11, applies its effect at count 1, and hands over to
            // the enemy turn.
            switch (magicChoice) {
            case 0: // healing

                // The effect falls 10 pixels per frame for 10 frames (y 0 to 90). animFrame then
                // stays at 10 for the hit phase.
                if(animFrame < 10) {
                    // Travel phase: living enemies stand idle, and the hero shows the third sprite
                    // column (image x 90) at h_x - 20.
                    drawEnemies(g);

                    g.setClip(h_x - 20, h_y, 45, 45);
                    g.drawImage(heroScreen, h_x - 110, h_y, 0x14);

                    // magic effect falling down
                    g.setClip(90, animFrame * 10, 50, 50);
                    // The effect moves down 10 pixels per frame, so at frame 3 the clip starts at
                    // y 30 with the image at y -20.
                    g.drawImage(magicScreen, 40, animFrame * 10 - 50, 0x14);

                    animFrame ++;
                    break;
                }
                // animFrame stays at 10 for the whole hit phase, because only the end of that
                // phase resets it.
                if (animFrame == 10) {

                    animCounter ++;

                    // shake
                    if(animCounter < 2) {
                        // Shake offsets by animCounter: 1 gives (-15,0), 2 to 4 give (0,10), 5 and
                        // 6 give (10,15), and 7 or more none. translate adds up, so each one is
                        // undone after drawing.
                        g.translate(-15,0);
                    } else if (animCounter >= 2 && animCounter < 5) {
                        g.translate(0,10);
                    } else if (animCounter >= 5 && animCounter < 7) {
                        g.translate(10,15);
                    }

                    // The shake offset moves the hero and every enemy, each in its hit column, by
                    // the same amount.
                    g.setClip(h_x - 20, h_y, 45, 45);
                    g.drawImage(heroScreen, h_x - 110, h_y, 0x14);

                    for(int i = 0; i < VMonster.length; i ++)
                    {
                        g.setClip(VMonster[i][0], VMonster[i][1], 45, 45);
                        g.drawImage(monsterScreen, VMonster[i][0] - 135, VMonster[i][1], 0x14);
                    }

                    // reset translation
                    if(animCounter < 2) {
                        g.translate(15,0);
                    } else if (animCounter >= 2 && animCounter < 5) {
                        g.translate(0,-10);
                    } else if (animCounter >= 5 && animCounter < 7) {
                        g.translate(-10,-15);
                    }

                    // The 11th hit-phase call clears the counters, selection and magicChoice, then
                    // gives the turn to the enemy.
                    if(animCounter > 10) {
                        animCounter = 0;
                        animFrame = 0;
                        selection = 0;
                        magicChoice = 0;
                        state = 7;
                    } else {
                        // heal one time
                        if(animCounter == 1) {
                            // Heals 4 * level + 3, so level 3 restores 15 faith.
                            damage = (byte)(4 * gameS.level + 3);
                            // Adds the heal in full when it fits under maxFaith, and otherwise
                            // fills faith to maxFaith. Either way the cost is 5 holy power, and
                            // the label still shows the full amount.
                            if(gameS.maxFaith >= gameS.faith + damage) {
                                gameS.faith += damage;
                                gameS.holyPower -= 5;
                            } else {
                                gameS.faith = gameS.maxFaith;
                                gameS.holyPower -= 5;
                            }
                        }

                        if(damage > 0) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0, 255, 0);
                            g.drawString("+" + damage,
                                    h_x - 30,
                                    h_y - 10,
                                    0x14);
                        }
                    }
                }
            break;

            case 1: // HOLY ARROW

                if(animFrame < 7) {
                    drawEnemies(g);

                    g.setClip(h_x - 20, h_y, 45, 45);
                    g.drawImage(heroScreen, h_x - 110, h_y, 0x14);

                    // The vertical step per frame comes from the target's lower edge. With y 70 it
                    // is (70 + 45) / 8 = 14, so frame 6 is drawn 84 pixels down.
                    byte step = (byte)((VMonster[selection][1] + 45) / 8);
                    // The effect moves 20 pixels left per frame, from a clip at x 110 on frame 0
                    // to x -10 on frame 6.
                    g.setClip(120 - animFrame * 20 - 10, animFrame * step, 50, 50);
                    g.drawImage(magicScreen, 120 - animFrame * 20 - 60, animFrame * step, 0x14);

                    animFrame ++;
                    break;
                }
                if(animFrame == 7) {
                    animCounter ++;

                    g.setClip(h_x - 20, h_y, 45, 45);
                    g.drawImage(heroScreen, h_x - 110, h_y, 0x14);

                    for(int i = 0; i < VMonster.length; i ++)
                    {
                        if(i == selection)
                        {
                            g.setClip(VMonster[i][0], VMonster[i][1], 45, 45);
                            g.drawImage(monsterScreen, VMonster[i][0] - 135, VMonster[i][1], 0x14);
                        } else {
                            g.setClip(VMonster[i][0], VMonster[i][1], 45, 45);
                            g.drawImage(monsterScreen, VMonster[i][0], VMonster[i][1], 0x14);
                        }
                    }

                    if(animCounter > 10) {
                        animCounter = 0;
                        animFrame = 0;
                        selection = 0;
                        magicChoice = 0;
                        state = 7;
                    } else {
                        // Calculate damage for one time
                        if(animCounter == 1) {
                            // Deals 2 * (level + 1) + 3 to the chosen target for 3 holy power, so
                            // level 3 deals 11.
                            damage = (byte)(2 * (gameS.level + 1) + 3);
                            VMonster[selection][4] -= damage;
                            gameS.holyPower -= 3;
                        }

                        if(damage > 0) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0xFF0000);
                            g.drawString("-" + damage,
                                    VMonster[selection][0] + 10,
                                    VMonster[selection][1] - 10,
                                    0x14);
                        }
                    }
                }
            break;

            case 2: // spear

                if(animFrame < 7) {
                    drawEnemies(g);

                    g.setClip(h_x - 20, h_y, 45, 45);
                    g.drawImage(heroScreen, h_x - 110, h_y, 0x14);

                    // Divides the height between hero and target over 7 frames. With both at y 70
                    // the step is 0 and the spear flies level.
                    byte step = (byte)((VMonster[selection][1] - h_y) / 7);
                    // Moves 18 pixels left per frame from the hero's x, reaching 85 - 108 = -23 on
                    // frame 6.
                    g.setClip(h_x - 18 * animFrame, h_y + step * animFrame, 50, 50);
                    g.drawImage(magicScreen, h_x - 18 * animFrame, h_y + step * animFrame - 50, 0x14);

                    animFrame ++;
                    break;
                }
                if(animFrame == 7) {
                    animCounter ++;

                    g.setClip(h_x - 20, h_y, 45, 45);
                    g.drawImage(heroScreen, h_x - 110, h_y, 0x14);

                    for(int i = 0; i < VMonster.length; i ++)
                    {
                        if(i == selection)
                        {
                            g.setClip(VMonster[i][0], VMonster[i][1], 45, 45);
                            g.drawImage(monsterScreen, VMonster[i][0] - 135, VMonster[i][1], 0x14);
                        } else {
                            g.setClip(VMonster[i][0], VMonster[i][1], 45, 45);
                            g.drawImage(monsterScreen, VMonster[i][0], VMonster[i][1], 0x14);
                        }
                    }

                    if(animCounter > 10) {
                        animCounter = 0;
                        animFrame = 0;
                        selection = 0;
                        magicChoice = 0;
                        state = 7;
                    } else {
                        // Calculate damage for one time
                        if(animCounter == 1) {
                            // Uses the same damage and cost as magic 1. Only the flight path above
                            // differs.
                            damage = (byte)(2 * (gameS.level + 1) + 3);
                            VMonster[selection][4] -= damage;
                            gameS.holyPower -= 3;
                        }

                        if(damage > 0) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0xFF0000);
                            g.drawString("-" + damage,
                                    VMonster[selection][0] + 10,
                                    VMonster[selection][1] - 10,
                                    0x14);
                        }
                    }
                }
            break;

            case 3: // prayer: attack bonus

                if(animFrame < 10) {
                    drawEnemies(g);

                    g.setClip(h_x - 20, h_y, 45, 45);
                    g.drawImage(heroScreen, h_x - 110, h_y, 0x14);

                    // Uses the same falling effect as the healing magic.
                    g.setClip(90, animFrame * 10, 50, 50);
                    g.drawImage(magicScreen, 40, animFrame * 10 - 50, 0x14);

                    animFrame ++;
                    break;
                }
                if (animFrame == 10) {

                    animCounter ++;

                    if(animCounter < 2) {
                        g.translate(-15,0);
                    } else if (animCounter >= 2 && animCounter < 5) {
                        g.translate(0,10);
                    } else if (animCounter >= 5 && animCounter < 7) {
                        g.translate(10,15);
                    }

                    g.setClip(h_x - 20, h_y, 45, 45);
                    g.drawImage(heroScreen, h_x - 110, h_y, 0x14);

                    for(int i = 0; i < VMonster.length; i ++)
                    {
                        g.setClip(VMonster[i][0], VMonster[i][1], 45, 45);
                        g.drawImage(monsterScreen, VMonster[i][0] - 135, VMonster[i][1], 0x14);
                    }

                    // reset translation
                    if(animCounter < 2) {
                        g.translate(15,0);
                    } else if (animCounter >= 2 && animCounter < 5) {
                        g.translate(0,-10);
                    } else if (animCounter >= 5 && animCounter < 7) {
                        g.translate(-10,-15);
                    }

                    if(animCounter > 10) {
                        animCounter = 0;
                        animFrame = 0;
                        selection = 0;
                        magicChoice = 0;
                        state = 7;
                    } else {
                        // the bonus is given only once per fight
                        if(animCounter == 1) {
                            // prayerBonusGiven limits the bonus to once per fight. A repeated
                            // prayer still costs 5 holy power but adds nothing and shows no label.
                            if(!prayerBonusGiven) {
                                // The prayer bonus is 4 * level + 3 - 25. Level 8 gives 10 and
                                // level 6 gives 2; at level 5 the result is -2. prayerBonus keeps
                                // the exact amount added so leaving the fight can subtract the
                                // same value.
                                damage = (byte)(4 * gameS.level + 3 - 25);
                                // A bonus that is zero or negative is still added and recorded,
                                // but the label below shows only positive values.
                                gameS.attack += damage;
                                gameS.holyPower -= 5;
                                prayerBonus = damage;
                                prayerBonusGiven = true;
                            } else {
                                // Setting damage to 0 hides any label left over from an earlier
                                // effect.
                                damage = 0;
                                gameS.holyPower -= 5;
                            }
                        }

                        if(damage > 0) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0, 0, 255);
                            g.drawString("攻+" + damage,
                                    h_x - 30,
                                    h_y - 10,
                                    0x14);
                        }
                    }
                }
            break;

            case 4: // stronger healing

                if(animFrame < 10) {
                    drawEnemies(g);

                    g.setClip(h_x - 20, h_y, 45, 45);
                    g.drawImage(heroScreen, h_x - 110, h_y, 0x14);

                    g.setClip(90, animFrame * 10, 50, 50);
                    g.drawImage(magicScreen, 40, animFrame * 10 - 50, 0x14);

                    animFrame ++;
                    break;
                }
                if (animFrame == 10) {

                    animCounter ++;

                    if(animCounter < 2) {
                        g.translate(-15,0);
                    } else if (animCounter >= 2 && animCounter < 5) {
                        g.translate(0,10);
                    } else if (animCounter >= 5 && animCounter < 7) {
                        g.translate(10,15);
                    }

                    g.setClip(h_x - 20, h_y, 45, 45);
                    g.drawImage(heroScreen, h_x - 110, h_y, 0x14);

                    for(int i = 0; i < VMonster.length; i ++)
                    {
                        g.setClip(VMonster[i][0], VMonster[i][1], 45, 45);
                        g.drawImage(monsterScreen, VMonster[i][0] - 135, VMonster[i][1], 0x14);
                    }

                    // reset translation
                    if(animCounter < 2) {
                        g.translate(15,0);
                    } else if (animCounter >= 2 && animCounter < 5) {
                        g.translate(0,-10);
                    } else if (animCounter >= 5 && animCounter < 7) {
                        g.translate(-10,-15);
                    }

                    if(animCounter > 10) {
                        animCounter = 0;
                        animFrame = 0;
                        selection = 0;
                        magicChoice = 0;
                        state = 7;
                    } else {
                        // heal one time
                        if(animCounter == 1) {
                            // Heals 5 * level + 3, so level 3 restores 18. It has the same cap and
                            // the same 5 holy power cost as magic 0.
                            damage = (byte)(5 * gameS.level + 3);
                            if(gameS.maxFaith >= gameS.faith + damage) {
                                gameS.faith += damage;
                                gameS.holyPower -= 5;
                            } else {
                                gameS.faith = gameS.maxFaith;
                                gameS.holyPower -= 5;
                            }
                        }

                        if(damage > 0) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0, 255, 0);
                            g.drawString("+" + damage,
                                    h_x - 30,
                                    h_y - 10,
                                    0x14);
                        }
                    }
                }
            break;

            case 5: // hits all enemies

                if(animFrame < 10) {
                    drawEnemies(g);

                    g.setClip(h_x - 20, h_y, 45, 45);
                    g.drawImage(heroScreen, h_x - 110, h_y, 0x14);

                    // Three copies of the effect start at different points around the hero. All
                    // move 10 pixels left per frame, two of them dropping 5 pixels per frame and
                    // the third rising 8 pixels per frame.
                    g.setClip(h_x - 10 - animFrame * 10, h_y + animFrame * 5, 50, 50);
                    g.drawImage(magicScreen, h_x - 10 - animFrame * 10, h_y + animFrame * 5 - 50, 0x14);
                    g.setClip(h_x + 10 - animFrame * 10, h_y - 30 + animFrame * 5, 50, 50);
                    g.drawImage(magicScreen, h_x + 10 - animFrame * 10, h_y - 30 + animFrame * 5 - 50, 0x14);
                    g.setClip(h_x + 10 - animFrame * 10, h_y + 50 - animFrame * 8, 50, 50);
                    g.drawImage(magicScreen, h_x + 10 - animFrame * 10, h_y + 50 - animFrame * 8 - 50, 0x14);

                    animFrame ++;
                    break;
                }
                if (animFrame == 10) {

                    animCounter ++;

                    // The hero is drawn before the shake, so only the enemies move.
                    g.setClip(h_x - 20, h_y, 45, 45);
                    g.drawImage(heroScreen, h_x - 110, h_y, 0x14);

                    if(animCounter < 2) {
                        g.translate(-15,0);
                    } else if (animCounter >= 2 && animCounter < 5) {
                        g.translate(0,10);
                    } else if (animCounter >= 5 && animCounter < 7) {
                        g.translate(10,15);
                    }

                    for(int i = 0; i < VMonster.length; i ++)
                    {
                        g.setClip(VMonster[i][0], VMonster[i][1], 45, 45);
                        g.drawImage(monsterScreen, VMonster[i][0] - 135, VMonster[i][1], 0x14);
                    }

                    // reset translation
                    if(animCounter < 2) {
                        g.translate(15,0);
                    } else if (animCounter >= 2 && animCounter < 5) {
                        g.translate(0,-10);
                    } else if (animCounter >= 5 && animCounter < 7) {
                        g.translate(-10,-15);
                    }

                    if(animCounter > 10) {
                        animCounter = 0;
                        animFrame = 0;
                        selection = 0;
                        magicChoice = 0;
                        state = 7;
                    } else {
                        // Calculate damage for one time
                        if(animCounter == 1) {
                            // Deals 3 * (level + 1) + 4 to each living enemy for 5 holy power, so
                            // level 8 deals 31.
                            damage = (byte)(3 * (gameS.level + 1) + 4);
                            VMonster[0][4] -= damage;
                            // A second enemy that is already down is not hit again, so its health
                            // does not go further below zero.
                            if (VMonster.length == 2 && VMonster[1][4] > 0) {
                                VMonster[1][4] -= damage;
                            }
                            gameS.holyPower -= 5;
                        }

                        if(damage > 0) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0xFF0000);
                            g.drawString("-" + damage,
                                    VMonster[0][0] + 10,
                                    VMonster[0][1] - 10,
                                    0x14);
                            // The second label appears only while that enemy is still alive.
                            if (VMonster.length == 2 && VMonster[1][4] > 0) {
                                g.drawString("-" + damage,
                                        VMonster[1][0] + 10,
                                        VMonster[1][1] - 10,
                                        0x14);
                            }
                        }
                    }
                }
            break;
            }
    break;
    case 6: // CHOOSE_MAGIC_MENU

            // The magic box is moved left and down from the main menu box, and its taller layouts
            // below start 20 pixels higher.
            boxX = 45;
            boxY = 60;

            drawEnemies(g);
            drawHero(g);

            // level 1 has only the first magic
            if (gameS.level == 1 ) {
                GameScreen.drawFrame(g, boxX, boxY,
                                    gameS.charWidth * 3 + 8, gameS.charHeight + 8);

                // At level 1 the selection is forced to 0 on every frame, whatever the arrow keys
                // left in it.
                selection = 0;
                g.setColor(0xFF0000);
                g.drawString(magicMenuTable[0], boxX + 4, boxY + 4, 0x14);
                g.setColor(0xFFFFFF);
            }
            // level 2 - 7 has three magics
            if (gameS.level > 1 && gameS.level < 8) {
                // Levels 2 to 7 draw three entries, whatever the holy power, even though the arrow
                // keys may confine the cursor to fewer.
                GameScreen.drawFrame(g, boxX, boxY - 20,
                                     gameS.charWidth * 4 + 8, gameS.charHeight * 4 + 8);

                g.setColor(0xFFFFFF);

                for (int i = 0; i < 3; i ++) {

                    // The cursor part
                    if (selection == i) {
                        g.setColor(0xFF0000);
                    }

                    g.drawString(magicMenuTable[i],
                            boxX + 4,
                            boxY - 16 + i * gameS.charHeight,
                            0x14);

                    g.setColor(0xFFFFFF);
                }
            }

            // level 8 enables all magics
            if(gameS.level >= 8) {
                GameScreen.drawFrame(g, boxX, boxY - 20,
                                     gameS.charWidth * 4 + 8, gameS.charHeight * 6 + 8);

                g.setColor(0xFFFFFF);

                // Five entries are drawn, in a frame tall enough for six rows.
                for (int i = 0; i < 5; i ++) {

                    // The cursor part
                    if (selection == i) {
                        g.setColor(0xFF0000);
                    }

                    g.drawString(magicMenuTable[i],
                                    boxX + 4,
                                    boxY - 16 + i * gameS.charHeight, 0x14);
                    g.setColor(0xFFFFFF);
                }
            }

            // The full-screen clip is restored so the soft key labels at the bottom corners are
            // not cut off.
            g.setClip(0, 0, 128, 128);
            g.setColor(0xFF);
            g.drawString(softkeyLabels[1], 125, 125, 0x28);
            g.drawString(softkeyLabels[0], 3, 125, 0x24);

    break;

    case 7: // ENEMY_TURN

            // Only enemy row 0 walks and attacks. A second enemy is drawn idle while it lives.
            if(VMonster[0][4] > 0) {
                // Monster is going to hero
                if(animFrame < 4) {

                    drawHero(g);

                    if (VMonster.length == 2) {
                        if (VMonster[1][4] > 0) {

                            g.setClip(VMonster[1][0], VMonster[1][1], 45, 45);
                            g.drawImage(
                                    monsterScreen,
                                    VMonster[1][0],
                                    VMonster[1][1],
                                    0x14
                            );
                        }
                    }

                    // The shift binds more loosely than the subtraction, so the whole difference
                    // is quartered: (85 - 0 - 20) >> 2 = 16 and (70 - 70) >> 2 = 0, which moves
                    // the monster 16 pixels per frame to x 64 by frame 4.
                    short vx = (short)(h_x - VMonster[0][0] - 20 >> 2);
                    short vy = (short)(h_y - VMonster[0][1] >> 2);

                    g.setClip(VMonster[0][0] + vx * (animFrame+1),
                            VMonster[0][1] + vy * (animFrame+1),
                            45, 45);

                    // The monster's walking sprite is its second column, image x 45 to 90.
                    g.drawImage( monsterScreen, VMonster[0][0] + vx * (animFrame+1) - 45, VMonster[0][1] + vy * (animFrame+1), 0x14);

                    animFrame ++;

                }
                // monster attacks hero
                else if(animFrame == 4) {

                    if (VMonster.length == 2) {
                        if (VMonster[1][4] > 0) {

                            g.setClip(VMonster[1][0], VMonster[1][1], 45, 45);
                            g.drawImage(monsterScreen, VMonster[1][0], VMonster[1][1], 0x14);
                        }
                    }

                    // In the hit pose the hero shows column 135 in its own spot, and the monster
                    // shows the same column just to the hero's left.
                    g.setClip(h_x, h_y, 45, 45);
                    g.drawImage(heroScreen, h_x - 135, h_y, 0x14);
                    g.setClip(h_x - 45, h_y, 45, 45);
                    g.drawImage(monsterScreen, h_x - 135, h_y, 0x14);

                    animCounter ++;

                    // The hit shows for four frames (animCounter 1 to 4), and the fifth call ends
                    // the turn.
                    if (animCounter >= 5) {

                        animFrame = 0;
                        animCounter = 0;

                        // Check if there are more then 1 monsters
                        if (VMonster.length == 2) {
                            // State 18 goes to the later switch only when there are two rows; with
                            // one enemy the turn returns to the main menu.
                            state = 18;
                        } else {
                            state = 1; // MAIN_MENU
                        }
                    } else {

                        if(animCounter == 1) {
                            // Damage is the monster's attack minus half the hero's defense, with 3
                            // as the floor. For example, attack 8 against defense 6 deals 8 - 3 =
                            // 5, and against defense 14 the 1 left over is raised to 3.
                            if (VMonster[0][2] - (gameS.defense >> 1 ) > 2) {
                                damage = (byte)(VMonster[0][2] - (gameS.defense >> 1));
                            } else
                                damage = 3;
                            if(damage < 0)damage = 0;
                            // Applied once at count 1. The loss check at the top of the next call
                            // then sees any faith at 0 or below.
                            gameS.faith -= damage;
                        }
                        if(damage > 0) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0xFF0000);
                            g.drawString("-" + damage, h_x + 10,
                                            h_y - 10,
                                            0x14);
                        }
                    }
                }
            } else {
                // When the first enemy is already down, the turn ends at once without animating.
                animFrame = 0;
                animCounter = 0;
                if (VMonster.length == 2) {
                    state = 18;
                } else {
                    state = 1; // MAIN_MENU
                }
                break;
            }

    break;
    case 50: // LEAVE_AFTER_LOST

            // Everything is reset, state included, so the next fight begins cleanly at the main
            // menu. No rewards are given.
            animCounter = 0;
            animFrame = 0;
            selection = 0;
            magicChoice = 0;
            state = 1;
            // remove the attack bonus of the prayer magic
            if(prayerBonusGiven)
            {
                prayerBonusGiven = false;
                gameS.attack -= prayerBonus;
            }

            backgroundScreen = null;
            heroScreen = null;
            monsterScreen = null;
            magicScreen = null;
            // The map sprites are reloaded here, and the fight images were dropped just above.
            gameS.heroImage = GameScreen.loadImage( "hero" );
            gameS.npcImage = GameScreen.loadImage( "npc" );
            // The end screen follows a loss, unlike the map screen after a win or escape.
            gameS.screenState = GameScreen.SCREEN_END;

        break;
    case 52: // WIN_BATTLE

            // These are cleared on every win frame. animCounter is kept because the reward step
            // below reads it.
            animFrame = 0;
            selection = 0;
            magicChoice = 0;
            drawHero(g);
            // The frame covers the whole screen, over the background and the hero drawn just
            // before.
            GameScreen.drawFrame(g, 0, 0, 128, 128);

            g.setClip(0, 0, 128, 128);
            g.setFont(GameScreen.font);

            g.setColor(0xFF0000);
            g.drawString("获得经验: " + exp,
                    30,
                    45, 0x14);
            g.drawString("获得金币: " + gold,
                    30,
                    65, 0x14);

            // rewards are given once, when the fight was won during an animation
            if(animCounter != 0 && animCounter != 2) {
                // A win found during an attack arrives with animCounter at 1 or more. It is turned
                // into 2 here, the rewards below are paid and the counter is set to 0, so later
                // frames on this screen pay nothing more.
                animCounter = 2;
            }
            if (animCounter == 2) {

                animCounter = 0;
                gameS.gold += gold;
                gameS.experience += exp;

                levelUp = false;

                // Levels up only when experience reaches maxExperience and the level is 20 or
                // less. The & evaluates both sides, which has no effect here, and leftover
                // experience above the threshold is discarded.
                if (gameS.experience >= gameS.maxExperience & gameS.level <= 20) {

                    gameS.level ++;
                    gameS.experience = 0;

                    // The next threshold is 5 * (new level + 1), so reaching level 3 sets it to
                    // 20.
                    gameS.maxExperience = (short)(5 * (gameS.level + 1));
                    gameS.attack += 2;
                    gameS.defense += 2;
                    gameS.maxFaith += 3;
                    gameS.maxHolyPower += 2;
                    // Faith and holy power are set from the new level rather than from maxFaith
                    // and maxHolyPower: level 3 gives 2 * 3 + 100 = 106 faith and 2 * 2 + 50 = 54
                    // holy power.
                    gameS.faith = (short)((gameS.level - 1) * 3 + 100);
                    gameS.holyPower = (short)((gameS.level - 1) * 2 + 50);
                    levelUp = true;
                }

                // Map tiles around the hero are updated on a win, before control returns to the
                // map.
                refreshTiles();
            }

            // levelUp stays set across the later win frames, so the level line stays on screen
            // until the fight is left.
            if (levelUp) {
                g.setColor(0xFFFFFF);
                g.drawLine(10, 85, 108, 85);
                g.setColor(0xFF0000);
                g.drawString("级别提升至:" + gameS.level,
                        30,
                        88,
                        0x14);
            }

        break;
        }
    }

    // drawEnemies
    private void drawEnemies(Graphics g) {
        // Enemies with health at 0 or below are skipped, so defeated monsters disappear from the
        // idle scenes.
        for(int i = 0; i < VMonster.length; i ++)
        {
            if(VMonster[i][4] > 0)
            {
                g.setClip(VMonster[i][0], VMonster[i][1], 45, 45);
                g.drawImage(monsterScreen, VMonster[i][0], VMonster[i][1], 0x14);
            }
        }
    }

    // draw hero
    private void drawHero(Graphics g) {
        // Shows the hero's idle column. The 39 pixel clip is narrower than the 45 pixels used for
        // the other frames.
        g.setClip(h_x, h_y, 39, 45);
        g.drawImage( heroScreen, h_x, h_y, 0x14);
    }

    /**
     * Clears certain tile values in the 5 by 5 block centred on the hero's tile, and only on maps
     * 2, 3, 5, 6 and 7. Maps 2 and 3 clear values 80 and 81, maps 5 and 6 clear 80, and map 7
     * clears 84.
     */
    private void refreshTiles() {

        // refresh the tiles in the vicinity of the player
        switch(gameS.currentMap){

            case 2:
                for (int i = 0; i < 5; i ++) {
                    for (int j = 0; j < 5; j ++) {

                        // Reads tileGrid from tileX - 2 to tileX + 2 and from tileY - 2 to tileY +
                        // 2, so the hero must be at least two tiles from every edge of the grid,
                        // or the array access throws.
                        if (gameS.tileGrid[gameS.tileX + i - 2][gameS.tileY + j - 2] == 80) {

                            gameS.tileGrid[gameS.tileX + i - 2][gameS.tileY + j - 2] = 0;
                        } else if (gameS.tileGrid[gameS.tileX + i - 2][gameS.tileY + j - 2] == 81) {

                            gameS.tileGrid[gameS.tileX + i - 2][gameS.tileY + j - 2] = 0;
                        }
                    }
                }
                break;
            case 3:
                for (int i = 0; i < 5; i ++) {
                    for (int j = 0; j < 5; j ++) {

                        if (gameS.tileGrid[gameS.tileX + i - 2][gameS.tileY + j - 2] == 80) {

                            gameS.tileGrid[gameS.tileX + i - 2][gameS.tileY + j - 2] = 0;
                        } else if (gameS.tileGrid[gameS.tileX + i - 2][gameS.tileY + j - 2] == 81) {

                            gameS.tileGrid[gameS.tileX + i - 2][gameS.tileY + j - 2] = 0;
                        }
                    }
                }
                break;
            case 7:
                for (int i = 0; i < 5; i ++) {
                    for (int j = 0; j < 5; j ++) {

                        // On map 7 only tiles holding 84 are cleared.
                        if (gameS.tileGrid[gameS.tileX + i - 2][gameS.tileY + j - 2] == 84) {

                            gameS.tileGrid[gameS.tileX + i - 2][gameS.tileY + j - 2] = 0;
                        }
                    }
                }
            break;
            // Maps 5 and 6 share this body, which clears only the value 80.
            case 5:
            case 6:
                for (int i = 0; i < 5; i ++) {
                    for (int j = 0; j < 5; j ++) {

                        if (gameS.tileGrid[gameS.tileX + i - 2][gameS.tileY + j - 2] == 80) {

                            gameS.tileGrid[gameS.tileX + i - 2][gameS.tileY + j - 2] = 0;
                        }
                    }
                }
                break;
            }
    }

}
