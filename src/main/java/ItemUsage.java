// Uses and tracks inventory items
public final class ItemUsage extends SaveData{
	
	/**
	 * Non-positive ids are ignored. Loot type 6 adds the id and amount held in its attackTable
	 * row, by recursion. Type 7 creates a weapon from that row and puts it in the weapon inventory
	 * instead of stacking it. Every other type stacks into teamItems, where each row is [id,
	 * count].
	 */
	public static void addItem(int id, int amount) {
		if(id <= 0) {
			return;
		}
		
		short index = GameData.indexOfShort(GameData.rewardIds, id);
		
		byte itemType = GameData.lootData[index];
		if(itemType == 6) {
			addItem(GameData.attackTable[index][0], GameData.attackTable[index][1]);
		} else if(itemType == 7) {
			Weapon.addToInventory(Weapon.create(GameData.attackTable[index][0]));
		} else {
			// The first item creates a one-row table and returns early, so the search below only
			// ever runs on an existing table.
			if(teamItems == null) {
				teamItems = new int[1][2];
				teamItems[0][0] = id;
				teamItems[0][1] = amount;
				return;
			}
			
			boolean foundId = false;
			for(int i = 0;teamItems != null &&  i < teamItems.length; i++) {
				if(teamItems[i][0] == id) {
					teamItems[i][1] += amount;
					foundId = true;
					break;
				}
			}
			// An id not found grows the table by one row. The old rows are copied over and the new
			// row is appended last; for example, a table of 2 rows becomes 3 rows with the new id
			// at index 2.
			if(!foundId) {
				int[][] tmp = new int[teamItems.length+1][2];
				System.arraycopy(teamItems, 0, tmp, 0, teamItems.length);
				tmp[tmp.length-1][0] = id;
				tmp[tmp.length-1][1] = amount;
				teamItems = tmp;
			}
		}
		
	}
	
	/**
	 * Takes the amount from matching rows in order and spills any remainder into later rows with
	 * the same id. For example, rows holding 2 and 5 of one id, with 4 removed, become 0 and 3,
	 * and the emptied row is then dropped. If the amount is more than is held, the excess is
	 * simply ignored.
	 */
	public static void removeItem(int id, int amount) {
		if(teamItems == null) {
			return;
		}
		
		// Remove first type of
		int amountLeft = amount;
		
		for(int i = 0 ; amountLeft > 0 && i < teamItems.length; i++) {

			if(teamItems[i][0] == id) {
				
				if(teamItems[i][1] >= amountLeft) {
					teamItems[i][1] -= amountLeft;
					amountLeft = 0;
				} else {
					amountLeft -= teamItems[i][1];
					teamItems[i][1] = 0;
				}
				
			} 
		}
		
		// Walks backwards so that removing row i does not shift rows still to be checked. Any row
		// with a count of zero or less is removed, whatever its id.
		for(int i = teamItems.length-1; i >= 0; i--) {
			if(teamItems[i][1] <= 0) {
				teamItems = ArrayUtil.removeAt(teamItems, i);
			}
		}
		
	}
	
	/**
	 * Removes only the first row with this id, then returns.
	 */
	public static void removeAllOf(int id) {
		for(int i0 = 0; teamItems != null && i0 < teamItems.length ; i0++) {
			if(teamItems[i0][0] == id) {
				teamItems = ArrayUtil.removeAt(teamItems, i0);
				return;
			} 
		}
	}
	
	/**
	 * Sums the counts of every row with this id, so duplicate rows are added together.
	 */
	public static short getItemCount(int id) {
		short count = 0;
		for(int i = 0; teamItems != null&& i < teamItems.length; i++) {
			if(teamItems[i] != null && teamItems[i][0] == id) {
				count += teamItems[i][1];
			}
		}
		return count;
	}


	/**
	 * Returns null, without any effect, when the id is not positive or none is held. Otherwise
	 * loot type 1 restores and type 2 raises limits. The subtype is in attackTable[index][0] and
	 * the amount in [1]. Restoring is refused, and the item kept, when the compared stat is
	 * already full.
	 */
	public static String useItem(int id, boolean showToast) {
		if(id > 0 && getItemCount(id) > 0) {
			short index = GameData.indexOfShort(GameData.rewardIds, id);
			boolean used = true;
			String status = null;
			
			// Healing
			if(GameData.lootData[index] == 1) {
			
				// Health UP
				if(GameData.attackTable[index][0] == 1) {
					if(hero.stats[1] < hero.stats[0]) {
						hero.heal(GameData.attackTable[index][1]);
						status = "生命 +"+GameData.attackTable[index][1];
					} else {
						status = "生命充足";
						used = false;
					}

				// Health Up Full
				} else if(GameData.attackTable[index][0] == 2) {
					if(hero.stats[1] < hero.stats[0]) {
						hero.heal(hero.stats[0]);
						status = "生命补满";
					} else {
						status = "生命充足";
						used = false;
					}

				// Stamina
				} else if(GameData.attackTable[index][0] == 3) {
					
					if(hero.stats[3] < hero.stats[2]) {
						hero.addStamina(GameData.attackTable[index][1]);
						status = "体力 +"+GameData.attackTable[index][1];
					} else {
						status = "体力充足";
						used = false;
					}
					
				// Freeze stamina
				} else if(GameData.attackTable[index][0] == 4) {
					// Subtypes 4 and 5 always apply, so the item is always consumed.
					hero.startInvincibleTimer(GameData.attackTable[index][1]);
					status = GameData.attackTable[index][1]+"秒内不消耗体力";
					
				// Removes poison
				} else if(GameData.attackTable[index][0] == 5) {
					hero.cure();
					status = "解毒";
				}
			
			// Levels
			} else if(GameData.lootData[index] == 2) {
				
				// Health max
				if(GameData.attackTable[index][0] == 1) {
					// Raises stats[0] and sets stats[1] equal to it, so the item both lifts the
					// limit and refills.
					hero.stats[0] += GameData.attackTable[index][1];
					hero.stats[1] = hero.stats[0];
					status = "生命上限 +"+GameData.attackTable[index][1];
					
				// Stamina max
				} else if(GameData.attackTable[index][0] == 2) {
					hero.stats[2] += GameData.attackTable[index][1];
					status = "体力上限 +"+GameData.attackTable[index][1];
				}
				
			}
			
			
			// Only one unit is consumed per use. An unmatched subtype leaves status null but still
			// consumes the item.
			if(used) {
				removeItem(id, 1);
			}
			// status can be null here when no subtype matched.
			if(showToast) {
				PopupDialog.showTimed(status);
			}

			return status;
		}
		
		return null;
	}
	
	
}
