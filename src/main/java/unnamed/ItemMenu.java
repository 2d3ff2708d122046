/*
 * Draws and runs the item menu and the potion shop on a 128x128 screen. Each paint call reads and
 * clears input flags on the shared GameScreen, so it handles one frame of input and renders the
 * result in the same pass. Both menus share menuIndex, cursor, the potion counts and the timed
 * message. The left soft key enters use or buy mode for the selected category, and the right soft
 * key leaves it. Using items changes the GameScreen's stats and gold, and during a battle it
 * changes the battle view's state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu {

	public GameScreen core ;
	/**
	 * Indexed by potion slot. paintItemMenu draws itemNames[slot] beside potionCounts[slot][0],
	 * and the shop lists entry 0.
	 */
	public String itemNames [] = {"圣灵水","" };
	/**
	 * Each row is a slot and column 0 holds its value. Weapon and armor entries start at zero,
	 * which the equip branches treat as not owned.
	 */
	public byte weaponSlots[][];
	public byte armorSlots[][];
	public byte potionCounts[][];
	/**
	 * Selected category. Navigation wraps it between 2 and 3, with 3 as the return or exit row.
	 */
	public byte menuIndex = 2;
	public byte cursor;
	public boolean buyMode = false;
	public boolean useMode =false;

	public StringBuffer message ;
	/**
	 * A value below 10 counts frames while the message is visible. Any value of 10 or more hides
	 * it, and 11 is the idle value written when a menu is left.
	 */
	public byte messageTimer = 11;

	public ItemMenu(GameScreen core) {
		this.core = core;

		message = new StringBuffer();
		weaponSlots = new byte[4][1];
		armorSlots = new byte[4][1];
		potionCounts = new byte[2][1];
		// Only the first two iterations write, giving each potion slot a starting stock of 2.
		for (int i = 0; i < 4; ++i) {

			if (i < 2) {
				potionCounts[i][0] = 2;
			}
		}

	}

	public final void paintItemMenu(Graphics curScreen) {

		curScreen.setFont(GameScreen.font);
		curScreen.setColor(0x2695d3);
		curScreen.fillRect(0, 0, 128, 128);
		GameScreen.drawFrame(curScreen, 0, 0, 128, 128);
		curScreen.setClip(0, 0, 128, 128);
		int x = 35, y = 30;
		curScreen.setColor(0x000000);
		curScreen.drawLine(30, 20, 30, 115);
		curScreen.setColor(0xffffff);
		if (menuIndex == 2) {
			curScreen.setColor(0xff0000);
		}
		curScreen.drawString("药品", 5, 30, Graphics.TOP | Graphics.LEFT);
		if (menuIndex == 3) {
			curScreen.setColor(0xff0000);
		} else
			curScreen.setColor(0xffffff);
		curScreen.drawString("返回", 5, 90, Graphics.TOP | Graphics.LEFT);
		
		curScreen.setColor(0xffffff);
		if (!useMode) {
			// Each input flag is cleared as soon as it is handled, so one press acts once instead
			// of on every repaint.
			if (!core.softKeyLeftHeld) {
				if (core.upHeld) {
					core.upHeld = false;
					menuIndex--;
					// Wraps around: stepping up from 2 gives 1, which is replaced by 3. Stepping
					// down from 3 gives 4, which becomes 2 below.
					menuIndex = menuIndex < 2 ? 3 : menuIndex;
					cursor = 0;
				} else if (core.downHeld) {
					core.downHeld = false;
					menuIndex++;
					menuIndex = menuIndex > 3 ? 2 : menuIndex;
					cursor = 0;									
				}
			} else {
				core.softKeyLeftHeld = false;
				if (menuIndex >= 0 && menuIndex < 3) {
					useMode = true;}
				if (menuIndex == 3) {
					// In a fight, this returns by setting battleView.state to 1 rather than
					// setting screenState to SCREEN_MAP.
					if(core.screenState == GameScreen.SCREEN_BATTLE){
						core.battleView.state = 1;
						menuIndex = 2;
						cursor = 0;
						messageTimer = 11;
					}else{
					core.screenState = GameScreen.SCREEN_MAP;
					menuIndex = 2;
					cursor = 0;
					messageTimer = 11;}
					
				}
				
				
				
			}

		} else {

			if (!core.softKeyRightHeld) {
				if (core.upHeld) {
					core.upHeld = false;
					cursor--;
					// After the decrement, a cursor that falls below 0 lands on slot 1 if it has
					// stock, otherwise on 0. Moving up from 1 picks slot 0 if it is stocked,
					// otherwise stays on 1.
					switch (menuIndex) {
					case 2:
						if (cursor < 0) {
							if (potionCounts[1][0] > 0) {
								cursor = 1;
							} else {
								cursor = 0;
							}
						} else if (potionCounts[0][0] > 0) {
							cursor = 0;
						} else {
							cursor = 1;
						}
						break;
					}
				} else if (core.downHeld) {
					core.downHeld = false;
					cursor++;
					cursor = cursor > 1 ? 0 : cursor;
				}
			} else {
				core.softKeyRightHeld = false;
				if (menuIndex >= 0 && menuIndex < 3) {

					core.softKeyRightHeld = false;
					useMode = false;
				}
			}
			// Stocked slots are laid out left to right. x starts at 35 and the second item goes at
			// 95. A third would pass 120 and wrap to x 50, y 60.
			switch (menuIndex) {
			case 2:
				// 消耗品
				for (int slot = 0; slot < potionCounts.length; ++slot) {
					if (potionCounts[slot][0] > 0) {

						if (cursor == slot) {
							curScreen.setColor(0xff0000);
						}

						// When exactly one slot has stock, the cursor is forced onto it, so the
						// red highlight falls on the item actually shown.
						if (potionCounts[0][0] <= 0 && potionCounts[1][0] > 0) {
							cursor = 1;
							curScreen.setColor(0xff0000);
						}
						if (potionCounts[0][0] > 0 && potionCounts[1][0] <= 0) {
							cursor = 0;
							curScreen.setColor(0xff0000);
						}

						curScreen.drawString(itemNames[slot] + " " + potionCounts[slot][0], x, y, Graphics.TOP | Graphics.LEFT);
						x += 60;
						if (x > 120) {
							x = 50;
							y += 30;
						}
						curScreen.setColor(0xffffff);

					}
				}
				break;

			}

			if (!core.softKeyLeftHeld) {

			} else {
				core.softKeyLeftHeld = false;
				switch (menuIndex) {

				case 0:
					// 装备
					if (cursor == 0 && weaponSlots[0][0] != 0) {
						messageTimer = 0;
						// Removes the old weapon's bonus, which is twice its id, and adds the new
						// one. Going from id 1 to id 3 nets -2 + 6 = +4 attack.
						core.attack -= core.weaponId << 1;
						core.attack += 2;
						core.weaponId = 1;

						message.delete(0, message.length());
						message.append("已装备.");						
					} else if (cursor == 1 && weaponSlots[1][0] != 0) {
						messageTimer = 0;
						core.attack -= core.weaponId << 1;
						core.attack += 4;
						core.weaponId = 2;

						message.delete(0, message.length());
						message.append("已装备.");		
						
					} else if (cursor == 2 && weaponSlots[2][0] != 0) {
						messageTimer = 0;
						core.attack -= core.weaponId << 1;
						core.attack += 6;
						core.weaponId = 3;

						message.delete(0, message.length());
						message.append("已装备.");		
						
					} else if (cursor == 3 && weaponSlots[3][0] != 0) {
						messageTimer = 0;
						core.attack -= core.weaponId << 1;
						core.attack += 8;
						core.weaponId = 4;

						message.delete(0, message.length());
						message.append("已装备.");		
						
					}
					// In a battle, equipping hands control back to the battle view even when no
					// branch above matched.
					if(core.screenState == GameScreen.SCREEN_BATTLE){
						core.battleView.state = 1;
					}
					
					break;
				case 1:

					// 防具
					if (cursor == 0 && armorSlots[0][0] != 0) {
						messageTimer = 0;
						// Same rule as weapons: defense changes by twice the difference between
						// armor ids. Going from id 4 to id 2 nets -8 + 4 = -4.
						core.defense -= core.armorId << 1;
						core.defense += 2;
						core.armorId = 1;
						message.delete(0, message.length());
						message.append("已装备.");	
						
					} else if (cursor == 1 && armorSlots[1][0] != 0) {
						messageTimer = 0;
						core.defense -= core.armorId << 1;
						core.defense += 4;
						core.armorId = 2;
						message.delete(0, message.length());
						message.append("已装备.");
						
					} else if (cursor == 2 && armorSlots[2][0] != 0) {
						messageTimer = 0;
						core.defense -= core.armorId << 1;
						core.defense += 6;
						core.armorId = 3;
						message.delete(0, message.length());
						message.append("已装备.");	
						
					} else if (cursor == 3 && armorSlots[3][0] != 0) {
						messageTimer = 0;
						core.defense -= core.armorId << 1;
						core.defense += 8;
						core.armorId = 4;
						message.delete(0, message.length());
						message.append("已装备.");
						
					}
					if(core.screenState == GameScreen.SCREEN_BATTLE){
						core.battleView.state = 1;
					}
					break;
				case 2:
					// 消耗品
					if (cursor == 0) {
						if (potionCounts[0][0] > 0) {
							messageTimer = 0;
							--potionCounts[0][0];
							// Restores half of maxFaith, then caps the result. With maxFaith 30
							// and faith 20, the sum 35 is clamped to 30. Integer division drops
							// the half point for an odd maximum.
							core.faith += core.maxFaith / 2;
							if (core.faith > core.maxFaith) {
								core.faith = core.maxFaith;
							}

							message.delete(0, message.length());
							message.append("生命值提升.");
						}
					} else if (cursor == 1 && potionCounts[1][0] > 0) {
						messageTimer = 0;
						--potionCounts[1][0];
						// Same half-restore and cap as above, applied to holyPower against
						// maxHolyPower.
						core.holyPower += core.maxHolyPower / 2;
						if (core.holyPower > core.maxHolyPower) {
							core.holyPower = core.maxHolyPower;
						}

						message.delete(0, message.length());
					message.append("魔法值提升.");	
					}
					if(core.screenState == GameScreen.SCREEN_BATTLE){
						// Using a potion in a fight sets battleView.state to 7, while equipping
						// sets it to 1.
						core.battleView.state = 7;
					}
					break;

				

				}

			}

		}
		// The timer advances before the draw check. After a reset to 0, the message shows on nine
		// paints (timer 1 to 9) and hides once the timer reaches 10.
		if (messageTimer < 10) {
			++messageTimer;
		}
		curScreen.setClip(0, 0, 128, 128);
		curScreen.setColor(0xff0000);
		if (messageTimer < 10) {
			curScreen.drawString(message.toString(), 35, 98, Graphics.TOP | Graphics.LEFT);
		}

		curScreen.setColor(0xffffff);
		// The left soft-key label depends on the mode and the selected row. The right label
		// appears only while choosing an item.
		if (!useMode) {
			if(menuIndex == 3){
				curScreen.drawString("确定", 3, 125, Graphics.BOTTOM | Graphics.LEFT);
			}else
			curScreen.drawString("查看", 3, 125, Graphics.BOTTOM | Graphics.LEFT);
		} else {

			if (menuIndex == 0 || menuIndex == 1) {
				curScreen.drawString("装备", 3, 125, Graphics.BOTTOM | Graphics.LEFT);
				curScreen.drawString("取消", 125, 125, Graphics.BOTTOM | Graphics.RIGHT);
				

			} else if (menuIndex == 2) {
				curScreen.drawString("使用", 3, 125, Graphics.BOTTOM | Graphics.LEFT);
				curScreen.drawString("取消", 125, 125, Graphics.BOTTOM | Graphics.RIGHT);
				

			}
		}

	}

	/**
	 * Uses the same category and mode rules as paintItemMenu but a different layout, and shows the
	 * gold total under the exit row.
	 */
	public final void paintShopMenu(Graphics curScreen) {

		curScreen.setFont(GameScreen.font);
		curScreen.setColor(72, 116, 216);
		curScreen.fillRect(0, 0, 128, 128);
		curScreen.setClip(0, 0, 128, 128);
		curScreen.setColor(0x000000);
		curScreen.drawLine(30, 20, 30, 115);
		curScreen.setColor(0xffffff);
		if (menuIndex == 2) {
			curScreen.setColor(0xff0000);
		}
		curScreen.drawString("药水", 5, 15, Graphics.TOP | Graphics.LEFT);
		if (menuIndex == 3) {
			curScreen.setColor(0xff0000);
		} else
			curScreen.setColor(0xffffff);
		curScreen.drawString("退出", 5, 60, Graphics.TOP | Graphics.LEFT);
		
		curScreen.setColor(0xffffff);
		curScreen.drawString("钱:", 5, 75, Graphics.TOP | Graphics.LEFT);
		curScreen.drawString(core.gold + "", 5, 90, Graphics.TOP | Graphics.LEFT);
		// Outside buy mode, the soft key is checked before up and down, so a press in the same
		// frame acts on the category selected before the move.
		if(!buyMode){
		if (!core.softKeyLeftHeld) {
			
		} else {
			core.softKeyLeftHeld = false;
			if (menuIndex >= 0 && menuIndex < 3) {
				buyMode = true;}
			if (menuIndex == 3) {
				core.screenState = GameScreen.SCREEN_MAP;
				menuIndex = 2;
				cursor = 0;
				messageTimer = 11;
			}
			
		} 
		
		if (core.upHeld) {
			core.upHeld = false;
			menuIndex--;
			menuIndex = menuIndex < 2 ? 3 : menuIndex;
			cursor = 0;
		} else if (core.downHeld) {
			core.downHeld = false;
			menuIndex++;
			menuIndex = menuIndex > 3 ? 2 : menuIndex;
			cursor = 0;									
		}

		}else{

			
			if (!core.softKeyRightHeld) {
				if (core.upHeld) {
					core.upHeld = false;
					// Up and down here only reset the cursor to 0, the slot whose name and price
					// are listed.
					cursor = 0;
					
				} else if (core.downHeld) {
					core.downHeld = false;
					cursor = 0;
				}
			} else {
				
				if (menuIndex >= 0 && menuIndex < 3) {

					core.softKeyRightHeld = false;
					buyMode = false;
				}
			}
			switch (menuIndex) {
			case 2:
				// 药水
				curScreen.setColor(0xff0000);
				curScreen.drawString(itemNames[0]+"10", 35, 15, Graphics.TOP | Graphics.LEFT);
				curScreen.setColor(0xffffff);				
				break;
			}
			
			if (!core.softKeyLeftHeld) {
				
			} else {
				core.softKeyLeftHeld = false;
				switch (menuIndex) {
				case 2:
					// 药水
					if(cursor < 2){
						if(core.gold >= 10){
						potionCounts[cursor][0] ++;
						core.gold -= 10;
						}else{
					messageTimer = 0;
					message.delete(0, message.length());
					message.append("余额不足");	
						}
					}					
					break;
				}
				
			}
			
		}
		if (messageTimer < 10) {
			++messageTimer;
		}
		curScreen.setClip(0, 0, 128, 128);
		curScreen.setColor(0xff0000);
		if (messageTimer < 10) {
			curScreen.drawString(message.toString(), 35, 98, Graphics.TOP | Graphics.LEFT);
		}

		curScreen.setColor(0xffffff);
		// Buy and cancel labels show only in buy mode on a category row. Otherwise a single
		// confirm label is drawn.
		if (menuIndex != 3 && buyMode) {
			curScreen.drawString("购买", 3, 125, Graphics.BOTTOM | Graphics.LEFT);
			curScreen.drawString("取消", 125, 125, Graphics.BOTTOM | Graphics.RIGHT);
		}else{
			curScreen.drawString("确定", 3, 125, Graphics.BOTTOM | Graphics.LEFT);
		}
}
}
