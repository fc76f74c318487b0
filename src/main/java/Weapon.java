/*
 * Models a weapon item. The constructor finds the weapon code in GameData.weaponIds and copies
 * that row's values from the matching GameData tables. getStats turns the fields into five display
 * numbers, and upgrade applies one of up to three upgrade levels parsed from text. Static helpers
 * manage the shared SaveData.teamEquips array: they append and remove entries by building new
 * arrays, find weapons with state 2 (equipped), and look entries up by code or uid. create chooses
 * Knife when the table type is 1 and Firearm for any other type; subclasses supply attack
 * behaviour and save/load.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 武器装备 包含刀具和枪械
 * 
 */
public abstract class Weapon {
	public short code;//武器的编号
	public String name;//武器的名称
	public byte category;//武器的类别
	public byte grade;//武器的等级
	public String skillName;//绝招名字
	public short power;//威力
	public short defense;//防御力
	public short hitRate;//命中率
	/**
	 * Used only by getStats, where it multiplies power.
	 */
	private byte multiplier;//威力的倍率
	public byte type;//武器的种类 1为刀具，其余为枪械
	public String description;//武器的说明
	public int price;//武器的价格
	public byte rank;//武器的星级
	public int weight;//武器的重量
	/**
	 * upgrade lowers the entries at odd indices and the last entry; getStats reads only the last
	 * entry.
	 */
	public byte[] durability;//武器的耐久
	public boolean special;//是否为特殊的武器
	public int uid;//武器的唯一标识
	public byte state;//武器的装备情况 2：装备上
	public byte upgradeLevel;//改造等级
	public Player2 property;//武器的动态属性实例
	
	/**
	 * The code's index in weaponIds selects the same row in every GameData table used here. Each
	 * instance gets the next uid from SaveData. skillName stays null when the shopData value is
	 * not found in musicIds.
	 */
	public Weapon(int code) {
		short index = GameData.indexOfShort(GameData.weaponIds, code);
		uid = SaveData.takeNextId();
		this.code = (short) code;
		name = GameData.dialogLines[index];
		power = GameData.trapIds[index];
		multiplier = GameData.goldData[index];
		type = GameData.cutsceneData[index];
		category = Player2.actCodeFor(type);
		grade = GameData.questData[index];
		short nameIndex = -1;
		if((nameIndex = GameData.indexOfByte(GameData.musicIds, GameData.shopData[index])) >= 0){
			skillName = GameData.musicFiles[nameIndex];
		}
		description = GameData.helpTexts[index];
		price = GameData.timeRecords[index];
		durability = DrawUtil.cloneBytes(GameData.playerData[index]);
		weight = GameData.priceTable[index];
		hitRate = GameData.armorTable[index];
		defense = GameData.expTable[index];
		rank = GameData.rankData[index];
		special = GameData.keyMap[index] == 1;
	}
	
	public abstract void setActive(boolean goOn);

	public abstract void beginSlash();
	
	public abstract void updateAttack();
	
	/**
	 * @return short[] { 命中率, 威力, 耐久, 重量, 防御力 }
	 */
	public final short[] getStats(){
		short[] result = new short[5];
		result[0] = hitRate;
		// The displayed power is power times multiplier, cast to short; for example, power 40 with
		// multiplier 3 shows 120.
		result[1] = (short)(power * multiplier);
		// Lower remaining durability and lower weight give higher bars. Weight uses integer
		// division, so a weight of 1250 gives 45 - 12 = 33.
		result[2] = (short) (18 - durability[durability.length - 1]);
		result[3] = (short) (45 - weight / 100);
		result[4] = defense;
		return result;
	}
	
	/**
	 * 改造
	 */
	public final void upgrade(){
		// upgradeLevel 0 to 2 selects the segment of the weapon's menuLabels entry split on "|#|".
		// That segment is parsed into rows on "|" and columns on ",", where column 0 is the kind
		// and column 1 the amount. For example, "1,5|5,3" adds 5 to power and 3 to hitRate.
		if(upgradeLevel < 3){
			short index = GameData.indexOfShort(GameData.weaponIds, code);
			String text = ArrayUtil.split(GameData.menuLabels[index], "|#|")[upgradeLevel];
			short[][] upgradeData = ArrayUtil.parseShortTable(text, "|", ",");
			for (int j = 0; upgradeData != null && j < upgradeData.length; j++) {
				if (upgradeData[j][0] == 1) {// 威力 upgradeData[j][1]
					power += upgradeData[j][1];
				} else if (upgradeData[j][0] == 2) {// 耐久
					for (int k = 0; durability != null && k < durability.length; k++) {
						// For a durability array of length 5, indices 1, 3 and 4 are reduced, and
						// each one is clamped at 0.
						if (k % 2 == 1 || k == durability.length - 1) {
							durability[k] -= upgradeData[j][1];
							if (durability[k] < 0) {
								durability[k] = 0;
							}
						}
					}
				} else if (upgradeData[j][0] == 3) {// 防御力 upgradeData[j][1]
					defense += upgradeData[j][1];
				} else if (upgradeData[j][0] == 4) {// 新的子弹 upgradeData[j][1]
					if (type != 1) {
						// Every column after the kind is a clip entry; each is appended to the
						// firearm's list only if it is not already there.
						int len = upgradeData[j].length;
						short[] tt = ((Firearm) this).getClipSizes();
						for (int r = 1; r < len; r++) {
							if (!ArrayUtil.contains(tt, upgradeData[j][r])) {
								tt = ArrayUtil.append(tt, upgradeData[j][r]);
							} else {
								System.out.println("错误：要开启的新子弹类型已存在，错误码：" + upgradeData[j][r]);
							}
						}
						((Firearm) this).setClipSizes(tt);
					} else {
						System.out.println("错误：要开启新子弹类型的武器为刀，错误码：" + code);
					}
				} else if (upgradeData[j][0] == 5) {// 提高命中率 upgradeData[j][1]
					hitRate += upgradeData[j][1];
				} else if (upgradeData[j][0] == 6) {// 减少重量 upgradeData[j][1]
					weight -= upgradeData[j][1];
					if (weight < 0) {
						weight = 0;
					}
				}
			}
			// The level rises even when the parsed table is null and nothing changed.
			upgradeLevel++;
		}else{
			System.out.println("武器改造已达到等级上限");
		}
	}
	
	/**
	 * ------------------------------------静态方法--------------------------------------
	 *  
	 */
	
	/**
	 * 从index处开始（到末尾后再从头），取得所有已装备的武器
	 * @param index
	 * @return
	 */
	public static Weapon[] getEquippedFrom(int index) {
		if(index < 0 || index > SaveData.teamEquips.length - 1){
			index = 0;
		}
		Weapon[] result = null;
		for (int j = index; j <= SaveData.teamEquips.length - 1; j++) {
			if (SaveData.teamEquips[j].state == 2) {
				result = append2(result,SaveData.teamEquips[j]);
			}
		}
		for (int j = 0; j <= index - 1; j++) {
			if (SaveData.teamEquips[j].state == 2) {
				result = append2(result,SaveData.teamEquips[j]);
			}
		}
		return result;
	}
	
	/**
	 * 获取当前角色装备的武器在装备数组中的索引
	 * 取出当前角色的id，在武器数组中寻找uid与该id相同的武器
	 * @return
	 */
	public static int indexOfCurrent() {
		int index = -1;
		for (int j = 0; j <= SaveData.teamEquips.length - 1; j++) {
			if (SaveData.teamEquips[j].uid == SaveData.hero.getNextTarget().uid) {
				index = j;
				break;
			}
		}
		return index;
	}
	
	/**
	 * 一非空武器的加成
	 * @param w
	 * @return 枪械为其加成数组，刀具为null
	 */
	public static short[] getBonuses(Weapon w){
		short[] result = null;
		if(w != null && w.type != 1){
			result = ((Firearm) w).weaponStats;
		}
		return result;
	}
	
	/**
	 * 枪械的加成
	 * @param w
	 * @return 枪械为其加成数组，刀具为null
	 */
	public static short[] getComputedBonuses(Weapon w){
		short[] result = null;
		if(w != null && w.type != 1){
			result = ((Firearm) w).getClipSizes();
		}
		return result;
	}
	
	/**
	 * 判断指定的武器编号在指定的武器数组里已经存在，武器实例不存在的情况则忽略
	 * 遍历数组所有非空元素的code码是否为指定code
	 * @param w
	 * @param code
	 * @return
	 */
	public static boolean containsCode(Weapon[] w, int code){
		boolean result = false;
		for(int k=0; w!=null && k<w.length; k++){
			if(w[k] != null){
				if(w[k].code == code){
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * 判断指定的武器编号的武器是否已经装备
	 * 从数组中查找code的武器，若找到，则判断其是否已经装备
	 * @param w
	 * @param code
	 * @return
	 */
	public static boolean isEquippedByCode(Weapon[] w, int code){
		boolean result = false;
		Weapon t = null;
		for(int k=0; w!=null && k<w.length; k++){
			if(w[k] != null){
				if(w[k].code == code){
					t = w[k];
					break;
				}
			}
		}
		if(t != null){
			if(t.state == 2){
				result = true;
			}
		}
		return result;
	}
	
	
	/**
	 * 获取指定编号的武器名字
	 * 取得武器的Code，根据Code查询Name
	 * @param code
	 * @return
	 */
	public static String getNameByCode(int code) {
		short index = GameData.indexOfShort(GameData.weaponIds, code);
		return GameData.dialogLines[index];
	}

	/**
	 * 添加武器到武器物品栏
	 * @param w
	 */
	public static void addToInventory(Weapon w) {
		SaveData.teamEquips = append2(SaveData.teamEquips, w);
	}
	
	/**
	 * 在武器数组中删除编号的武器 
	 * 只删除第一个编号相同的武器
	 */
	public static void removeByCode(int code) {
		boolean deleted = false;
		for (int j = 0; SaveData.teamEquips != null && j < SaveData.teamEquips.length; j++) {
			if (SaveData.teamEquips[j].code == code) {
				deleted = true;
				Weapon thisWp = SaveData.teamEquips[j];
				Weapon[] result = SaveData.teamEquips;
				if(thisWp != null){
					if(result != null){
						int index = -1;
						for(int k=0; k<result.length; k++){
							if(thisWp.uid == result[k].uid){
								index = k;
								break;
							}
						}
						if(index >= 0){
							for(int k=index; k<result.length - 1; k++){
								result[k] = result[k + 1];
							}
							Weapon[] clone = new Weapon[result.length - 1];
			            	System.arraycopy(result,0,clone,0, result.length - 1);
			            	result = clone;
						}
					}
				}else{
					System.out.println("要移除的装备对象为空");
				}
				SaveData.teamEquips = result;
				break;
			}
		}
		if (!deleted) {
			System.out.println("要移除的装备在装备数组中未找到，错误码：" + code);
		}
	}

	/**
	 * 在武器数组末尾添加一把武器
	 * 目标数组为空时新建一个只含该武器的数组
	 * @param current
	 * @param add
	 * @return
	 */
	public static Weapon[] append2(Weapon[] current, Weapon add) {
		if(add != null){
			if (current == null) {
				current = new Weapon[1];
				current[0] = add;
			} else {
				Weapon[] tmp = new Weapon[current.length + 1];
				System.arraycopy(current, 0, tmp, 0, current.length);
				tmp[tmp.length - 1] = add;
				current = tmp;
			}
		}
		return current;
	}

	/**
	 * 通过编号创造武器
	 * @param code
	 * @return
	 */
	public static Weapon create(int code) {
		Weapon ret = null;
		if (code > 0) {
			int index = GameData.indexOfShort(GameData.weaponIds, code);
			if (GameData.cutsceneData[index] == 1) {
				ret = new Knife(code);
			} else {
				ret = new Firearm(code);
			}
		} else {
			System.out.println("要创造的装备的编号错误：" + code);
		}
		return ret;
	}
	
	public abstract void save(DataOutputStream dos) throws IOException;
	
	public abstract void load(DataInputStream dis) throws IOException;
}
