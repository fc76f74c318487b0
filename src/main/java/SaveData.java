/*
 * Keeps the game's progress in static fields and moves it to and from MIDP record stores. A header
 * record holds the per-mode and per-slot summary: open modes, slot titles, times and difficulties,
 * and pass, badge and difficulty flags. saveHeader rewrites it together with a "_bak" copy. Each
 * slot has its own body record, which buildGameData writes and loadGame reads back in exactly the
 * same field order. init must run first: it sizes the slot arrays from Config and calls reset,
 * which rebuilds the game-state arrays and the hero. Every value goes through the tagged
 * read/write helpers, and each record name maps to a store holding one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every member is static, so the whole game shares one copy of this state and one set of save
 * slots.
 */
public class SaveData {
   // ==================== 存档槽位管理 ====================
   public static byte lastSavedSlot = -1;   // 最近一次存档的槽位

   // ==================== 玩家核心字段 ====================
   public static Player2 hero;
   /**
    * On save only each role's timer value is written; loadGame rebuilds every role as a BattleRole
    * whose first constructor argument is that value.
    */
   public static Actor[] teamRoles;
   // ==================== 装备/物品管理 ====================
   public static Weapon[] teamEquips;      // 拥有的武器
   /**
    * Each row is a pair of ints written as [0] then [1]; loadGame hands the pair to
    * ItemUsage.addItem as value and type in that order.
    */
   public static int[][] teamItems;       // 拥有的道具
   public static int money;        // 金币
   // ==================== 宝箱状态管理 ====================
   public static short[] openedBoxNums;       // 已开启的宝箱编号
   /**
    * Rows are read back in the order chapter, wave, box and appended one triple at a time.
    */
   public static short[][] moveBoxData;       // 移动宝箱数据（每项三个 short）
   // ==================== 机械装备状态 ====================
   public static short[] mechAlready;             // 已记录的机械编号
   public static short[] deleteRoleIds;           // 已删除的角色ID列表
   // ==================== 雷达与 cn 记录 ====================
   public static boolean allowShowRadar;   // 是否允许显示雷达
   /**
    * buildGameData reads cnNames at the same index as cnIds, so the two arrays must always grow
    * together, as loadGame does.
    */
   public static short[] cnIds;               // cn 编号列表
   public static String[] cnNames;          // 与 cnIds 对应的名称列表
   // ==================== 剧情/事件进度 ====================
   public static int[] finishedEvents;       // 已完成的事件ID列表
   public static int phase;        // 当前游戏阶段
   // ==================== 任务状态管理 ====================
   public static byte[] taskStates;           // 任务状态数组
   /**
    * Only each task's taskId is saved; loadGame rebuilds each task with new Stats(taskId).
    */
   public static Stats[] doTasks;         // 任务列表
   // ==================== UI 状态缓存 ====================
   public static boolean openRoleInfoUI;   // 角色信息界面
   public static boolean openWeaponUI;     // 武器界面
   public static boolean openSysUI;        // 系统设置界面
   public static boolean openMapUI;        // 地图界面
   public static boolean openShortCutUI;   // 快捷键界面
   public static boolean openFindUI;       // 查找界面
   public static boolean musicOn;
   public static boolean soundOn;

   // ==================== 声音音乐设置 ====================
   public static byte musicVolume;   // 音乐音量
   /**
    * Saved and loaded directly, whereas the loaded music volume goes through
    * GameCanvas.setMusicVolume instead of this class's musicVolume field.
    */
   public static byte soundVolume;   // 音效音量
   // ==================== 挑战系统 ====================
   public static byte[] challengeStates;    // 挑战状态数组
   // ==================== 难度等级 ====================
   public static byte difficultyNumber;             // 当前难度编号
   // ==================== 救援/技能 ====================
   public static byte alreadyRescueCount;
   public static boolean openRemSkill;
   // ==================== 机械装备系统 ====================
   public static byte[] mechState;            // 机械装备状态数组
   // ==================== 机械系统 ====================
   public static short[] machines;        // 机械数据数组
   // ==================== 存档文件管理 ====================
   private static String headerRecordName;               // 头记录名称
   /**
    * Three entries, one per mode number accepted by isValidMode; init opens mode 0 only.
    */
   private static boolean[] storyOpened;                   // 模式开启表
   /**
    * Changed only through setGameMode and not written to the header or to any slot.
    */
   private static byte gameMode;               // 游戏模式
   /**
    * One record store name per slot, built in init as the first Config.rmsNames entry plus
    * "story_" and the slot number counted from 1.
    */
   private static String[] storyRecordNames;       // 各存档位记录名称
   public static String[] storyTitles;             // 各存档位标题
   public static String[] storyTimes;              // 各存档位时间
   public static byte[] storyDifficulties;      // 各存档位难度等级
   /**
    * saveHeader and loadHeader loop over modelPass.length and index allBadge and
    * unlockedDifficulties with the same counter, so those two arrays need at least that many
    * entries.
    */
   public static boolean[] modelPass;                  // 模式通关表
   public static boolean[] allBadge;                    // 各模式全徽章
   public static boolean[] unlockedDifficulties;       // 解锁的难度状态表

   // ==================== 杂项 ====================
   private static short nextId = 1000;              // 自增ID（从1000开始分配）

   /**
    * The null check on storyOpened makes this run once, and later calls do nothing. With
    * Config.rmsCount equal to 3, the record names end in "story_1", "story_2" and "story_3", and
    * three empty titles and times are created.
    */
   public static void init() {
      if (storyOpened == null) {
         headerRecordName = Config.rmsNames[0] + "hand";
         storyOpened = new boolean[3];
         storyOpened[0] = true;

         storyRecordNames = new String[Config.rmsCount];
         storyTitles = new String[Config.rmsCount];
         storyTimes = new String[Config.rmsCount];
         storyDifficulties = new byte[Config.rmsCount];
         for (int i = 0; i < Config.rmsCount; i++) {
            storyRecordNames[i] = Config.rmsNames[0] + "story_" + (i + 1);
            // Titles and times start as "" rather than null: hasStoryTitle treats "" as an unused
            // slot, and DataOutputStream.writeUTF throws on null when saveHeader writes them.
            storyTitles[i] = "";
            storyTimes[i] = "";
         }
         // The first game after launch has no world to reset, so the game state starts here.
         reset();
      }
   }

   /**
    * 判断指定游戏模式是否有效。
    *
    * @param gameMode 待验证的模式（0、1 或 2）
    * @return 模式有效返回 true，否则 false
    */
   public static boolean isValidMode(int gameMode) {
      // Only 0, 1 and 2 pass, matching the three entries of storyOpened.
      boolean valid = (gameMode == 0 || gameMode == 1 || gameMode == 2);
      return valid;
   }

   /**
    * An out-of-range value only prints a message and leaves the previous mode in place.
    */
   public static void setGameMode(int gameMode) {
      if (isValidMode(gameMode)) {
         SaveData.gameMode = (byte) gameMode;
         System.out.println("设置模式成功 当前模式：" + SaveData.gameMode);
      } else {
         System.out.println("设置游戏模式失败，不存在的游戏模式:" + gameMode);
      }
   }

   /**
    * Compares the int argument with the stored byte mode, so only 0, 1 or 2 can ever match once a
    * mode has been set.
    */
   public static boolean isGameMode(int gameMode) {
      if (gameMode == SaveData.gameMode) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The header is written at once, so an opened mode survives a restart without a slot save.
    */
   public static void openStory(byte storyNumber) {
      if (isValidMode(storyNumber)) {
         storyOpened[storyNumber] = true;
         saveHeader();
      } else {
         System.out.println("打开游戏模式失败，不存在的游戏模式:" + storyNumber);
      }
   }

   /**
    * A number outside 0 to 2 reports true, because opened starts as true and is replaced only for
    * a valid mode; for example, isStoryOpen(5) returns true.
    */
   public static boolean isStoryOpen(int storyNumber) {
      boolean opened = true;
      if (isValidMode(storyNumber)) {
         opened = storyOpened[storyNumber];
      }
      return opened;
   }

   /**
    * A slot counts as used when its title is not "". saveGame fills the title from the current
    * scene name, and init and loadHeader keep every entry non-null.
    */
   public static boolean hasStoryTitle() {
      for (int i = 0; i < storyTitles.length; i++) {
         if (!storyTitles[i].equals("")) {
            return true;
         }
      }
      return false;
   }

   /**
    * True as soon as any one mode has been passed.
    */
   public static boolean hasModelPass() {
      for (int i = 0; i < modelPass.length; i++) {
         if (modelPass[i]) {
            return true;
         }
      }
      return false;
   }

   /**
    * The difficulty value is turned into an index by finding it in GameData.friendData. The header
    * is written only on the first unlock of that index, and a repeat call just prints a message.
    */
   public static void unlockDifficulty(int difficulty) {
      short index = GameData.indexOfByte(GameData.friendData, difficulty);
      if (!unlockedDifficulties[index]) {
         unlockedDifficulties[index] = true;
         saveHeader();
      } else {
         System.out.println("重复的解锁难度操作，错误码：" + difficulty);
      }
   }

   /**
    * Post-increment returns the current value. The first call after reset gives 1000 and the next
    * gives 1001.
    */
   public static short takeNextId() {
      return nextId++;
   }

   /**
    * 将所有 UI 标志位设为相同状态。
    *
    * @param value 目标状态
    */
   public static void setAllFlags(boolean value) {
      openRoleInfoUI = value;
      openWeaponUI = value;
      openMapUI = value;
      openSysUI = value;
      openShortCutUI = value;
      openFindUI = value;
   }

   // ==================== 存档保存 ====================

   /**
    * 保存头记录（仅依赖内存数据，不区分存档位）。
    * 包含：模式开启表、各存档位标题/时间/难度、通关、徽章与难度解锁状态。
    * 同时写入一份备份。
    */
   public static void saveHeader() {
      try {
         System.out.println("------头记录 存档-------");
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);

         for (int i = 0; i < storyOpened.length; i++) {
            writeBooleanField(dos, storyOpened[i], "Model_Open");
         }
         for (int i = 0; i < storyTitles.length; i++) {
            writeStringField(dos, storyTitles[i], "Model_TitleName");
            writeStringField(dos, storyTimes[i], "Model_Time");
            writeByteField(dos, storyDifficulties[i], "Model_DL");
         }
         for (int i = 0; i < modelPass.length; i++) {
            writeBooleanField(dos, modelPass[i], "Model_Pass");
            writeBooleanField(dos, allBadge[i], "allBadge");
            writeBooleanField(dos, unlockedDifficulties[i], "openDN");
         }

         byte[] data = baos.toByteArray();
         if (data != null) {
            writeRecord(headerRecordName, data);
            System.out.println("------存档完成,数据长度 : " + data.length + "------");
            // The backup gets the same bytes after the main record is written, so loadHeader can
            // fall back to it when the main store gives nothing.
            String backupName = headerRecordName + "_bak";
            writeRecord(backupName, data);
            System.out.println("------更新头文件备份存档------");
         } else {
            System.out.println("获取存储数据失败,数据为空！");
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * 加载头记录。
    * 若主存档不存在，自动尝试读取备份存档。
    */
   public static void loadHeader() {
      try {
         System.out.println("------头记录 取挡-------");
         byte[] data = readRecord(headerRecordName);
         if (data == null) {
            String backupName = headerRecordName + "_bak";
            data = readRecord(backupName);
            System.out.println("------头文件不存在，搜索头文件备份存档-------");
         }
         if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            for (int i = 0; i < storyOpened.length; i++) {
               storyOpened[i] = readBooleanField(dis, "Model_Open");
            }
            for (int i = 0; i < storyTitles.length; i++) {
               storyTitles[i] = readStringField(dis, "Model_TitleName");
               storyTimes[i] = readStringField(dis, "Model_Time");
               storyDifficulties[i] = readByteField(dis, "Model_DL");
            }
            for (int i = 0; i < modelPass.length; i++) {
               modelPass[i] = readBooleanField(dis, "Model_Pass");
               allBadge[i] = readBooleanField(dis, "allBadge");
               unlockedDifficulties[i] = readBooleanField(dis, "openDN");
            }
            System.out.println("------取挡完成,数据长度 : " + data.length + "------");
         } else {
            System.out.println("读取存档数据失败,数据为空！");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * 保存游戏存档到指定槽位。
    * 存档内容包含：角色数据、装备物品、关卡进度、设置等。
    *
    * @param slot      存档槽位索引
    * @param resettable 存档完成后执行的重置回调
    */
   public static void saveGame(int slot, Resettable resettable) {
      // The slot's title, time and difficulty go into the header and are saved before the body is
      // built. The header therefore shows the new entry even when the body write fails.
      try {
         storyTitles[slot] = GameCanvas.instance.worldScreen.actionMenu.getSceneName();
         storyTimes[slot] = DrawUtil.currentTimeString();
         storyDifficulties[slot] = difficultyNumber;

         saveHeader();

         System.out.println("------游戏 存档-------");
         byte[] data = buildGameData();
         // Short-circuit: writeRecord is never called when buildGameData returned null, and both
         // cases end up as a failed save.
         boolean saved = data != null && writeRecord(storyRecordNames[slot], data);

         if (saved) {
            // Runs only after a successful write, together with recording the slot as the last one
            // saved.
            PurchaseScreen.clearRecords();
            lastSavedSlot = (byte) slot;
            System.out.println("------存档完成,数据长度 : " + data.length + "------");
         } else {
            System.out.println("获取存储数据失败,数据为空！");
         }

         // Runs whether or not the body was written; the popup says which.
         resettable.reset();
         PopupDialog.showTimed(saved ? "存档已完成！" : "存档失败！");
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // ==================== 存档加载 ====================

   /**
    * 根据存档槽位加载游戏数据。
    *
    * @param slot 存档槽位索引
    */
   public static void loadGame(int slot) {
      // A missing or empty slot only prints a message, and the current game state is left as it
      // is.
      try {
         System.out.println("------游戏 取挡-------");
         byte[] data = readRecord(storyRecordNames[slot]);

         if (data != null) {
            // This inner try means a read failure part-way leaves the fields read so far applied
            // and the rest at their earlier values. The completion message below is printed in
            // both cases.
            try {
               ByteArrayInputStream bais = new ByteArrayInputStream(data);
               DataInputStream dis = new DataInputStream(bais);

               // These two sections come first because buildGameData writes them first, and each
               // reads its own share of the stream.
               BattleScene.loadState(dis);
               Player2.load(dis);

               byte saveVersion;
               short itemId;
               int itemType;

               byte teamSize = readByteField(dis, "teamRole");
               // A count of zero or less leaves teamRoles at whatever it held before the load.
               if (teamSize > 0) {
                  teamRoles = new Actor[teamSize];
                  for (int i = 0; i < teamSize; i++) {
                     itemId = readShortField(dis, "teamRole");
                     teamRoles[i] = new BattleRole(itemId, 0, 0, 0);
                  }
                  GameController.logPartySize();
               }

               // Weapons are rebuilt through Weapon.addToInventory. A weapon whose code matches the
               // hero's current weapon replaces it, so the hero holds the loaded instance.
               byte equipmentCount = readByteField(dis, "teamEquip");
               // The array is set to null before any weapon is added, so the loaded list is not
               // appended to an old one.
               teamEquips = null;
               for (int i = 0; i < equipmentCount; i++) {
                  itemId = readShortField(dis, "teamEquip");
                  Weapon weapon = Weapon.create(itemId);
                  weapon.load(dis);
                  Weapon.addToInventory(weapon);
                  if (hero.getNextTarget() != null && weapon.code == hero.getNextTarget().code) {
                     System.out.println("武器ID：" + weapon.code + " 替换武器ID：" + hero.getNextTarget().code);
                     hero.setNextTarget(weapon);
                  }
               }

               byte itemCount = readByteField(dis, "teamItems");
               // Cleared before the loop; each pair read back is given to ItemUsage.addItem.
               teamItems = null;
               for (int i = 0; i < itemCount; i++) {
                  int value = readIntField(dis, "teamItems");
                  itemType = readIntField(dis, "teamItems");
                  ItemUsage.addItem(value, itemType);
               }

               money = readIntField(dis, "teamMoney");

               // itemId is reused as the box count. Boxes are appended to the current array, which
               // starts from null only if reset ran before the load.
               itemId = readShortField(dis, "openedBoxNumArr");
               for (int i = 0; i < itemId; i++) {
                  short boxNum = readShortField(dis, "openedBoxNumArr");
                  openedBoxNums = ArrayUtil.append(openedBoxNums, boxNum);
               }

               // Each stored state is matched by id through ItemPanel.mechIds. An id that is no
               // longer in that table is skipped, and an entry with no stored state keeps the
               // value reset gave it.
               itemId = readShortField(dis, "mechState");
               for (int i = 0; i < itemId; i++) {
                  short equipId = readShortField(dis, "mechState_num");
                  byte equipState = readByteField(dis, "mechState");
                  short equipIndex;
                  if ((equipIndex = GameData.indexOfShort(ItemPanel.mechIds, equipId)) >= 0) {
                     mechState[equipIndex] = equipState;
                  }
               }

               // The count is stored as a byte, and itemType is reused to hold it.
               itemType = readByteField(dis, "mechAlready");
               short roleAtIndex;
               for (roleAtIndex = 0; roleAtIndex < itemType; roleAtIndex++) {
                  itemId = readShortField(dis, "mechAlready");
                  mechAlready = ArrayUtil.append(mechAlready, itemId);
               }

               // roleAtIndex is reused here as the count of deleted role ids.
               roleAtIndex = readByteField(dis, "deleteRoleIdArr");
               for (int i = 0; i < roleAtIndex; i++) {
                  itemId = readShortField(dis, "deleteRoleIdArr");
                  deleteRoleIds = ArrayUtil.append(deleteRoleIds, itemId);
               }

               allowShowRadar = readBooleanField(dis, "allowShowRadar");

               // saveVersion is reused as the count. Each id is followed by its name, and both are
               // appended together so that cnIds[i] and cnNames[i] stay paired.
               saveVersion = readByteField(dis, "cnId");
               for (int i = 0; i < saveVersion; i++) {
                  short cnId = readShortField(dis, "cnId");
                  cnIds = ArrayUtil.append(cnIds, cnId);
                  String cnName = readStringField(dis, "cnName");
                  cnNames = ArrayUtil.append(cnNames, cnName);
               }

               // Unlike the box and machine lists, events are replaced by the loaded list rather
               // than added to the old one.
               finishedEvents = null;
               short eventCount = readShortField(dis, "finishedEvents");
               for (int i = 0; i < eventCount; i++) {
                  int eventId = readIntField(dis, "finishedEvents");
                  finishedEvents = ArrayUtil.append(finishedEvents, eventId);
               }

               phase = readIntField(dis, "phase");

               // Matched by id through Stats.taskIds, like the mech states; unknown ids are
               // skipped.
               itemId = readShortField(dis, "taskState");
               for (int i = 0; i < itemId; i++) {
                  short taskId = readShortField(dis, "taskState_num");
                  byte taskState = readByteField(dis, "taskState");
                  short taskIndex;
                  if ((taskIndex = GameData.indexOfShort(Stats.taskIds, taskId)) >= 0) {
                     taskStates[taskIndex] = taskState;
                  }
               }

               // The task count is stored as a byte and widened to short for the loop.
               itemId = (short) readByteField(dis, "doTasks");
               for (int i = 0; i < itemId; i++) {
                  short taskId = readShortField(dis, "doTasks");
                  Stats task = new Stats(taskId);
                  doTasks = Stats.appendTask(doTasks, task);
               }

               openRoleInfoUI = readBooleanField(dis, "openRoleInfoUI");
               openWeaponUI = readBooleanField(dis, "openWeaponUI");
               openSysUI = readBooleanField(dis, "openSysUI");
               openMapUI = readBooleanField(dis, "openMapUI");
               openShortCutUI = readBooleanField(dis, "openShortCutUI");
               openFindUI = readBooleanField(dis, "openFindUI");

               // ShopPanel reads its own part of the stream here, so it must stay between the UI
               // flags and the volumes, where buildGameData calls saveRules.
               ShopPanel.loadRules(dis);

               GameCanvas.setMusicVolume(readByteField(dis, "musicVolume"));
               soundVolume = readByteField(dis, "soundVolume");

               // Each entry is an id byte followed by a state byte, matched through
               // GameData.challengeIds; unknown ids are skipped.
               saveVersion = readByteField(dis, "challenge");
               for (int i = 0; i < saveVersion; i++) {
                  byte challengeId = readByteField(dis, "challenge");
                  byte challengeState = readByteField(dis, "challenge");
                  short challengeIndex;
                  if ((challengeIndex = GameData.indexOfByte(GameData.challengeIds, challengeId)) >= 0) {
                     challengeStates[challengeIndex] = challengeState;
                  }
               }

               // Machines are restored by position. The stored count must not exceed
               // machines.length, which reset() sets from Machine.defaultHp.
               itemId = readShortField(dis, "mechine");
               for (int i = 0; i < itemId; i++) {
                  machines[i] = readShortField(dis, "mechine");
               }

               itemId = readShortField(dis, "boxMoveData");
               for (int i = 0; i < itemId; i++) {
                  short chapter = readShortField(dis, "boxMoveData");
                  short wave = readShortField(dis, "boxMoveData");
                  short box = readShortField(dis, "boxMoveData");
                  moveBoxData = ArrayUtil.append(moveBoxData, new short[]{chapter, wave, box});
               }

               alreadyRescueCount = readByteField(dis, "alreadyRescueCount");
               openRemSkill = readBooleanField(dis, "openRemSkill");
               // The last field in the body. Tags are passed only to the debug log, so their
               // spelling has no effect on the bytes.
               difficultyNumber = readByteField(dis, "difficuityNumber");

            } catch (Exception e) {
               e.printStackTrace();
            }
            System.out.println("------取挡完成,数据长度 : " + data.length + "------");
         } else {
            System.out.println("读取存档数据失败,数据为空！");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * 构建游戏存档数据的二进制流。
    * 按顺序写入所有游戏状态字段。
    */
   private static byte[] buildGameData() {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try {
         BattleScene.saveState(dos);
         Player2.save(dos);

         // teamRoles
         writeByteField(dos, teamRoles != null ? (byte) teamRoles.length : (byte) 0, "teamRole");
         for (int i = 0; teamRoles != null && i < teamRoles.length; i++) {
            // This timer value is what loadGame passes as the first argument of each rebuilt
            // BattleRole.
            writeShortField(dos, teamRoles[i].timer, "teamRole");
         }

         // teamEquips
         writeByteField(dos, teamEquips != null ? (byte) teamEquips.length : (byte) 0, "teamEquip");
         for (int i = 0; teamEquips != null && i < teamEquips.length; i++) {
            // The code comes first so that loadGame can call Weapon.create before the weapon reads
            // its own data.
            writeShortField(dos, teamEquips[i].code, "teamEquip");
            teamEquips[i].save(dos);
         }

         // teamItems
         writeByteField(dos, teamItems != null ? (byte) teamItems.length : (byte) 0, "teamItems");
         for (int i = 0; teamItems != null && i < teamItems.length; i++) {
            writeIntField(dos, teamItems[i][0], "teamItems");
            writeIntField(dos, teamItems[i][1], "teamItems");
         }

         // teamMoney
         writeIntField(dos, money, "teamMoney");

         // openedBoxNumArr
         writeShortField(dos, openedBoxNums != null ? (short) openedBoxNums.length : (short) 0, "openedBoxNumArr");
         for (int i = 0; openedBoxNums != null && i < openedBoxNums.length; i++) {
            writeShortField(dos, openedBoxNums[i], "openedBoxNumArr");
         }

         // mechState
         writeShortField(dos, (short) mechState.length, "mechState");
         for (int i = 0; i < mechState.length; i++) {
            writeShortField(dos, ItemPanel.mechIds[i], "mechState_num");
            writeByteField(dos, mechState[i], "mechState");
         }

         // mechAlready
         writeByteField(dos, mechAlready != null ? (byte) mechAlready.length : (byte) 0, "mechAlready");
         for (int i = 0; mechAlready != null && i < mechAlready.length; i++) {
            writeShortField(dos, mechAlready[i], "mechAlready");
         }

         // deleteRoleIdArr
         writeByteField(dos, deleteRoleIds != null ? (byte) deleteRoleIds.length : (byte) 0, "deleteRoleIdArr");
         for (int i = 0; deleteRoleIds != null && i < deleteRoleIds.length; i++) {
            writeShortField(dos, deleteRoleIds[i], "deleteRoleIdArr");
         }

         // allowShowRadar
         writeBooleanField(dos, allowShowRadar, "allowShowRadar");

         // cnId / cnName
         writeByteField(dos, cnIds != null ? (byte) cnIds.length : (byte) 0, "cnId");
         for (int i = 0; cnIds != null && i < cnIds.length; i++) {
            writeShortField(dos, cnIds[i], "cnId");
            writeStringField(dos, cnNames[i], "cnName");
         }

         // finishedEvents
         writeShortField(dos, finishedEvents != null ? (short) finishedEvents.length : (short) 0, "finishedEvents");
         for (int i = 0; finishedEvents != null && i < finishedEvents.length; i++) {
            writeIntField(dos, finishedEvents[i], "finishedEvents");
         }

         // phase
         writeIntField(dos, phase, "phase");

         // taskState
         writeShortField(dos, (short) taskStates.length, "taskState");
         // Each state is paired with the id at the same index of Stats.taskIds, which reset uses
         // to size taskStates.
         for (int i = 0; i < taskStates.length; i++) {
            writeShortField(dos, Stats.taskIds[i], "taskState_num");
            writeByteField(dos, taskStates[i], "taskState");
         }

         // doTasks
         writeByteField(dos, doTasks != null ? (byte) doTasks.length : (byte) 0, "doTasks");
         for (int i = 0; doTasks != null && i < doTasks.length; i++) {
            writeShortField(dos, doTasks[i].taskId, "doTasks");
         }

         // UI flags
         writeBooleanField(dos, openRoleInfoUI, "openRoleInfoUI");
         writeBooleanField(dos, openWeaponUI, "openWeaponUI");
         writeBooleanField(dos, openSysUI, "openSysUI");
         writeBooleanField(dos, openMapUI, "openMapUI");
         writeBooleanField(dos, openShortCutUI, "openShortCutUI");
         writeBooleanField(dos, openFindUI, "openFindUI");

         // Shop Rules
         ShopPanel.saveRules(dos);

         // musicVolume / soundVolume
         writeByteField(dos, musicVolume, "musicVolume");
         writeByteField(dos, soundVolume, "soundVolume");

         // challenge
         writeByteField(dos, (byte) (challengeStates != null ? challengeStates.length : 0), "challengeState");
         for (int i = 0; i < challengeStates.length; i++) {
            writeByteField(dos, GameData.challengeIds[i], "challengeState");
            writeByteField(dos, challengeStates[i], "challengeState");
         }

         // machines
         writeShortField(dos, (short) machines.length, "mechine");
         for (int i = 0; i < machines.length; i++) {
            writeShortField(dos, machines[i], "mechine");
         }

         // moveBoxData
         writeShortField(dos, moveBoxData != null ? (short) moveBoxData.length : (short) 0, "moveBoxData");
         for (int i = 0; moveBoxData != null && i < moveBoxData.length; i++) {
            writeShortField(dos, moveBoxData[i][0], "moveBoxData");
            writeShortField(dos, moveBoxData[i][1], "moveBoxData");
            writeShortField(dos, moveBoxData[i][2], "moveBoxData");
         }

         // alreadyRescueCount / openRemSkill / difficultyNumber
         writeByteField(dos, alreadyRescueCount, "alreadyRescueCount");
         writeBooleanField(dos, openRemSkill, "openRemSkill");
         writeByteField(dos, difficultyNumber, "difficuityNumber");

      } catch (Exception e) {
         e.printStackTrace();
         // Part of the fields would load as a whole save, so nothing is returned.
         return null;
      }

      return baos.toByteArray();
   }

   // ==================== 字段读写工具 ====================

   public static void writeIntField(DataOutputStream dos, int value, String tag) throws IOException {
      CheatForm.debugLog(tag + " " + value);
      dos.writeInt(value);
   }

   public static void writeShortField(DataOutputStream dos, short value, String tag) throws IOException {
      CheatForm.debugLog(tag + " " + value);
      dos.writeShort(value);
   }

   public static void writeByteField(DataOutputStream dos, byte value, String tag) throws IOException {
      CheatForm.debugLog(tag + " " + value);
      dos.writeByte(value);
   }

   /**
    * writeUTF stores a two-byte length followed by modified UTF-8, and it throws if the encoded
    * text is longer than 65535 bytes.
    */
   public static void writeStringField(DataOutputStream dos, String value, String tag) throws IOException {
      CheatForm.debugLog(tag + " " + value);
      dos.writeUTF(value);
   }

   /**
    * A boolean takes one byte, which readBooleanField reads back as true for any non-zero value.
    */
   private static void writeBooleanField(DataOutputStream dos, boolean value, String tag) throws IOException {
      CheatForm.debugLog(tag + " " + value);
      dos.writeBoolean(value);
   }

   /**
    * The read helpers read first and log afterwards, so the log shows decoded values, and a read
    * that runs out of data throws before anything is logged.
    */
   public static int readIntField(DataInputStream dis, String tag) throws IOException {
      int value = dis.readInt();
      CheatForm.debugLog(tag + " " + value);
      return value;
   }

   public static short readShortField(DataInputStream dis, String tag) throws IOException {
      short value = dis.readShort();
      CheatForm.debugLog(tag + " " + value);
      return value;
   }

   public static byte readByteField(DataInputStream dis, String tag) throws IOException {
      byte value = dis.readByte();
      CheatForm.debugLog(tag + " " + value);
      return value;
   }

   public static String readStringField(DataInputStream dis, String tag) throws IOException {
      String value = dis.readUTF();
      CheatForm.debugLog(tag + " " + value);
      return value;
   }

   private static boolean readBooleanField(DataInputStream dis, String tag) throws IOException {
      boolean value = dis.readBoolean();
      CheatForm.debugLog(tag + " " + value);
      return value;
   }

   // ==================== 存档读写 ====================

   public static boolean writeRecord(String recordName, byte[] data) {
      // Creates the store if needed, then deletes it and opens it again so it starts empty. After
      // addRecord the store holds exactly one record, which is what readRecord relies on when it
      // takes the first record it finds. Returns whether the record was written.
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(recordName, true);
         store.closeRecordStore();
         RecordStore.deleteRecordStore(recordName);
         store = RecordStore.openRecordStore(recordName, true);
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
      }

      // 写入失败时再尝试关闭记录库
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e2) {
            e2.printStackTrace();
         }
      }
      return false;
   }

   /**
    * The store is opened without creating it, so a missing slot gives RecordStoreNotFoundException
    * and null, and no empty store is left behind. Only the first record from the enumeration is
    * returned, and a store with no records gives null. The finally block closes the store on every
    * path.
    */
   public static byte[] readRecord(String recordName) {
      RecordStore store = null;
      RecordEnumeration enumeration;
      byte[] data = null;
      try {
         store = RecordStore.openRecordStore(recordName, false);

         if (store != null && (enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
            int recordId = enumeration.nextRecordId();
            data = store.getRecord(recordId);
         }
      } catch (RecordStoreNotFoundException e) {
         System.out.println("未找到指定存档：" + recordName);
         return null;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e2) {
            e2.printStackTrace();
         }
      }

      if (data != null) {
         return data;
      }
      return null;
   }

   // ==================== 重置 ====================

   public static void reset() {
      teamRoles = null;
      teamEquips = null;
      teamItems = null;
      money = 0;
      openedBoxNums = null;
      moveBoxData = null;
      mechAlready = null;
      deleteRoleIds = null;
      cnIds = null;
      cnNames = null;
      allowShowRadar = false;
      finishedEvents = null;
      phase = 0;
      doTasks = null;
      openRoleInfoUI = false;
      openWeaponUI = false;
      openSysUI = false;
      openMapUI = false;
      openShortCutUI = false;
      openFindUI = false;
      alreadyRescueCount = 0;
      openRemSkill = false;
      ShopPanel.resetRules();
      mechState = DrawUtil.cloneBytes(ItemPanel.defaultStates);
      machines = DrawUtil.cloneShorts(Machine.defaultHp);
      // A new array of zeros with one state per entry in Stats.taskIds, which keeps
      // buildGameData's index pairing valid.
      taskStates = new byte[Stats.taskIds.length];
      nextId = 1000;
      lastSavedSlot = -1;
      // The hero comes last: his constructor gives the starting money, weapons and items.
      hero = new Player2(0, 0, 0);
   }

}
