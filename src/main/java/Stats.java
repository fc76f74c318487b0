/*
 * Runs the quest system: loadTasks parses /data/task.txt once into static parallel arrays indexed
 * by row. Each Stats instance wraps one row by id and keeps its state in SaveData.taskStates at
 * that row. Tasks of the current group in state 0 or 1 sit in activeTasks; acceptTask moves one
 * into SaveData.doTasks with state 2, and completeTask grants rewards and sets state 4. updateAll
 * re-derives states from conditions and places a task icon over the related character, which
 * paintAll then draws. advanceProgress feeds the event counts that completion conditions check.
 */
import javax.microedition.lcdui.Graphics;

public final class Stats {
	public short taskId;
	/**
	 * Row of this task in the static tables and in SaveData.taskStates, found by id; every state
	 * read and write goes through it.
	 */
	public short index;
	private short startSceneId;
	private short finishSceneId;
	public String name;
	public byte type;
	public String description;
	private short activeSceneId;
	private SpriteAnimation animation;
	// pairs of condition target id and current count
	private short[] progress;
	/**
	 * Tasks of the current group not yet accepted; null rather than empty when none are left.
	 */
	private static Stats[] activeTasks;
	private static short[] groupIds;
	public static short[] taskIds;
	private static String[] names;
	private static byte[] typeCodes;
	private static short[] startSceneIds;
	private static short[] finishSceneIds;
	private static String[] descriptions;
	/**
	 * Per row, a list of [type, id, count] triples, or null when the column was "0". Start types:
	 * 1 item count, 2 another task finished, 3 event done. Completion types: 1 counted events, 2
	 * item count, 3 and 6 equipment checks, 4 event done, 5 mech state equal to the count. Reward
	 * types: 1 money, 2 items, 3 weapon.
	 */
	private static short[][][] startConditions;
	private static short[][][] completeConditions;
	private static short[][][] rewards;

	/**
	 * Needs loadTasks to have run, since the id is looked up in taskIds and the row's fields are
	 * copied from the static tables.
	 */
	public Stats(int taskData) {
		this.taskId = (short) taskData;
		this.index = GameData.indexOfShort(taskIds, this.taskId);
		this.name = names[this.index];
		this.type = typeCodes[this.index];
		this.startSceneId = startSceneIds[this.index];
		this.finishSceneId = finishSceneIds[this.index];
		this.description = descriptions[this.index];
		setState(SaveData.taskStates[this.index]);
		this.animation = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null,
				"/battle/taskIcon.av", 1, true);
	}

	/**
	 * State 4 is final and never recomputed. States 0 and 1 are re-derived from start conditions
	 * and 2 and 3 from completion conditions, so a task ready to hand in drops back to 2 if, for
	 * example, an item count falls below the required count.
	 */
	private void updateState() {
		boolean allDone;
		if (getState() != 4) {
			if ((getState() == 0) || (getState() == 1)) {
				allDone = true;
				// A null condition list means nothing is required, so the task becomes available
				// (state 1).
				if (startConditions[this.index] != null) {
					short[][] conditions = startConditions[this.index];
					for (short i = 0; (conditions != null)
							&& (i < conditions.length); i = (short) (i + 1)) {
						if (conditions[i][0] == 1) {
							if (ItemUsage.getItemCount(
									conditions[i][1]) < conditions[i][2]) {
								allDone = false;
								break;
							}
						} else if (conditions[i][0] == 2) {
							short taskIndex = GameData.indexOfShort(
									taskIds, conditions[i][1]);
							// A referenced task id missing from the table is logged and counted as
							// met.
							if (taskIndex >= 0) {
								if (SaveData.taskStates[taskIndex] != 4) {
									allDone = false;
									break;
								}
							} else {
								System.out.println("接任务 条件任务 不存在！");
							}
						} else if ((conditions[i][0] == 3)
								&& (!ScriptRunner.preEventsDone(new short[] { conditions[i][1] }))) {
							allDone = false;
							break;
						}
					}
				}
				if (allDone) {
					setState((byte) 1);
				} else {
					setState((byte) 0);
				}
			} else {
				allDone = true;
				if ((this.index >= 0) && (completeConditions[this.index] != null)) {
					short[][] conditions = completeConditions[this.index];
					for (short i = 0; (conditions != null)
							&& (i < conditions.length); i = (short) (i + 1)) {
						if (conditions[i][0] == 1) {
							short index = -1;
							// progress holds [target, count] pairs; stepping by 2 and stopping
							// before the last element keeps j + 1 in range. No pair yet means no
							// events counted, so the condition fails.
							for (int j = 0; (this.progress != null) && (j < this.progress.length
									- 1); j += 2) {
								if (this.progress[j] == conditions[i][1]) {
									index = (short) j;
									break;
								}
							}
							if (index < 0) {
								allDone = false;
								break;
							}
							if (this.progress[(index + 1)] < conditions[i][2]) {
								allDone = false;
								break;
							}
						} else if (conditions[i][0] == 2) {
							short itemCount = ItemUsage.getItemCount(
									conditions[i][1]);
							if (itemCount < conditions[i][2]) {
								allDone = false;
								break;
							}
						} else if (conditions[i][0] == 3) {
							if (!Weapon.containsCode(SaveData.teamEquips,
									conditions[i][1])) {
								allDone = false;
								break;
							}
						} else if (conditions[i][0] == 4) {
							if (!ScriptRunner.preEventsDone(new short[] { conditions[i][1] })) {
								allDone = false;
								break;
							}
						} else if (conditions[i][0] == 5) {
							short itemCode = GameData.indexOfShort(
									ItemPanel.mechIds,
									conditions[i][1]);
							if (SaveData.mechState[itemCode] != conditions[i][2]) {
								allDone = false;
								break;
							}
						} else if (conditions[i][0] == 6) {
							if (!Weapon.isEquippedByCode(SaveData.teamEquips,
									conditions[i][1])) {
								allDone = false;
								break;
							}
						}
					}
				}
				if (allDone) {
					setState((byte) 3);
				} else {
					setState((byte) 2);
				}
			}
		}
		// The icon stays hidden unless the task is unfinished and a character matches the scene
		// id: start scene for state 1, finish scene for 2 and 3, and 0 for state 0.
		this.animation.visible = false;
		if (getState() != 4) {
			this.activeSceneId = 0;
			if (getState() == 1) {
				this.activeSceneId = this.startSceneId;
			} else if ((getState() == 2) || (getState() == 3)) {
				this.activeSceneId = this.finishSceneId;
			}
			Actor npc;
			if ((npc = GameController.findCharacter(this.activeSceneId)) != null) {
				if (getState() == 1) {
					// Frames 0, 1 and 2 stand for states 1, 2 and 3.
					setAnimAction(0);
				} else if (getState() == 2) {
					setAnimAction(1);
				} else if (getState() == 3) {
					setAnimAction(2);
				}
				this.animation.setPosition(npc.x, npc.getFootY());
				this.animation.visible = true;
			}
		}
	}

	/**
	 * The state lives in the shared SaveData.taskStates array rather than in the instance, so any
	 * two instances for the same row see the same state.
	 */
	private void setState(byte state) {
		if (SaveData.taskStates[this.index] != state)
			SaveData.taskStates[this.index] = state;
	}

	private byte getState() {
		return SaveData.taskStates[this.index];
	}

	/**
	 * Only a change of frame resets the step; without the check, updateAll would restart the icon
	 * animation on every call.
	 */
	private void setAnimAction(int action) {
		if (this.animation.getFrame() != action) {
			this.animation.setFrame(action);
			this.animation.setStep(0);
		}
	}

	private void paintAnim(Graphics g) {
		if (this.animation.visible) {
			this.animation.paint(g);
			// The icon advances one step every third frameCounter tick, for example on ticks 0, 3
			// and 6.
			if (GameCanvas.instance.frameCounter % 3 == 0)
				this.animation.advance(true);
		}
	}

	public static void paintAll(Graphics g, int offsetX, int offsetY) {
		// Shifts the origin by the camera offset so icons placed at map coordinates land on
		// screen; the translate is undone afterwards.
		g.translate(-offsetX, -offsetY);
		for (int i = 0; (activeTasks != null)
				&& (i < activeTasks.length); i++) {
			activeTasks[i].paintAnim(g);
		}
		for (int i = 0; (SaveData.doTasks != null)
				&& (i < SaveData.doTasks.length); i++) {
			SaveData.doTasks[i].paintAnim(g);
		}
		g.translate(offsetX, offsetY);
	}

	public static void updateAll() {
		for (int i = 0; (activeTasks != null)
				&& (i < activeTasks.length); i++) {
			activeTasks[i].updateState();
		}
		for (int i = 0; (SaveData.doTasks != null)
				&& (i < SaveData.doTasks.length); i++) {
			SaveData.doTasks[i].updateState();
		}
	}

	/**
	 * Counts one occurrence of event data for every in-progress task (state 2) whose type-1
	 * completion condition targets it. The first hit appends a [data, 1] pair; later hits
	 * increment up to the required count. For a condition [1, 7, 3], events 7, 7, 7, 7 give counts
	 * 1, 2, 3, 3.
	 */
	public static void advanceProgress(short data) {
		for (int i = 0; (SaveData.doTasks != null)
				&& (i < SaveData.doTasks.length); i++) {
			Stats task = SaveData.doTasks[i];
			short eventId = data;
			Stats currentTask = task;
			if ((currentTask.getState() == 2) && (currentTask.index >= 0)
					&& (completeConditions[currentTask.index] != null)) {
				short[][] conditions = completeConditions[currentTask.index];
				for (short j = 0; (conditions != null)
						&& (j < conditions.length); j = (short) (j + 1)) {
					if (conditions[j][0] == 1) {
						short targetId = conditions[j][1];
						if (targetId == eventId) {
							short slot = -1;
							for (int k = 0; (currentTask.progress != null)
									&& (k < currentTask.progress.length - 1); k += 2) {
								if (currentTask.progress[k] == conditions[j][1]) {
									slot = (short) k;
									break;
								}
							}
							if (slot >= 0) {
								if (currentTask.progress[(slot + 1)] < conditions[j][2])
									currentTask.progress[(slot + 1)] += 1;
							} else {
								currentTask.progress = ArrayUtil
										.append(
												currentTask.progress,
												eventId);
								currentTask.progress = ArrayUtil
										.append(
												currentTask.progress,
												1);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Moves a task from activeTasks to SaveData.doTasks and marks it accepted (state 2); an id not
	 * offered in the scene is only logged.
	 */
	public static void acceptTask(short id) {
		short index = -1;
		index = findIndexById(activeTasks, id);
		if (index >= 0) {
			SaveData.doTasks = appendTask(SaveData.doTasks,
					activeTasks[index]);
			activeTasks[index].setState((byte) 2);

			Stats[] origin = activeTasks;
			short position = index;
			Stats[] array = origin;
			Stats[] resizedArray;
			// Removal shifts later entries left and copies all but the last: removing index 0 from
			// [A, B, C] gives [B, C, C], trimmed to [B, C]. A one-element array becomes null.
			if ((array == null) || (array.length == 1)) {
				resizedArray = null;
			} else {
				for (short i = position; i < array.length - 1; i = (short) (i + 1)) {
					array[i] = array[(i + 1)];
				}
				resizedArray = new Stats[array.length - 1];
				System.arraycopy(array, 0, resizedArray, 0, array.length - 1);
			}
			activeTasks = resizedArray;
		} else {
			System.out.println(
					new StringBuffer().append("场景中无此任务！").append(id).toString());
		}
	}

	/**
	 * Grants the rewards, shows them in one persistent popup built from |-separated lines with
	 * colour tags, sets state 4 and keeps the task in doTasks. mapView.advanceStep(0) runs only
	 * when nothing was granted: the id was not in doTasks or the task was already finished.
	 */
	public static void completeTask(short id) {
		boolean completed = true;
		short index = findIndexById(SaveData.doTasks, id);
		if (index >= 0) {
			if (SaveData.doTasks[index].getState() != 4) {
				Stats task = SaveData.doTasks[index];
				StringBuffer rewards = new StringBuffer();
				rewards.append(
						new StringBuffer()
								.append("<0xffff00任务--")
								.append(task.name).append(" 完成>|")
								.toString());
				if ((Stats.rewards != null) && (Stats.rewards[task.index] != null)) {
					rewards.append("获得：|");
					short[][] rewardList = Stats.rewards[task.index];
					for (short j = 0; (rewardList != null)
							&& (j < rewardList.length); j = (short) (j + 1)) {
						if (rewardList[j][0] == 1) {
							SaveData.money += rewardList[j][1];
							rewards.append(
									new StringBuffer()
											.append("金钱 ")
											.append(rewardList[j][1])
											.append("|")
											.toString());
							GameCanvas.instance.worldScreen.actionMenu
									.addMessage(
											new StringBuffer().append("金钱 +")
													.append(rewardList[j][1])
													.toString(),
											0);
						} else if (rewardList[j][0] == 2) {
							short itemIndex = GameData.indexOfShort(
									GameData.rewardIds,
									rewardList[j][1]);
							// A reward item id missing from GameData.rewardIds is skipped without
							// a message.
							if (itemIndex >= 0) {
								if ((GameData.lootData[itemIndex] == 2) || (GameData.lootData[itemIndex] == 4)) {
									rewards.append(
											new StringBuffer()
													.append("<0xFFF043")
													.append(GameData.nicknameLabels[itemIndex])
													.append(" X")
													.append(rewardList[j][2])
													.append(">|")
													.toString());
								} else {
									rewards.append(
											new StringBuffer()
													.append(GameData.nicknameLabels[itemIndex])
													.append(" X")
													.append(rewardList[j][2])
													.append("|")
													.toString());
								}
								ItemUsage.addItem(rewardList[j][1],
										rewardList[j][2]);
								GameCanvas.instance.worldScreen.actionMenu
										.addMessage(
												new StringBuffer()
														.append(GameData.nicknameLabels[itemIndex])
														.append(" +")
														.append(rewardList[j][2])
														.toString(),
												0);
							}
						} else if (rewardList[j][0] == 3) {
							rewards.append(
									new StringBuffer()
											.append("<0xFFF043")
											.append(
													Weapon.getNameByCode(
															rewardList[j][1]))
											.append(">|")
											.toString());
							Weapon.addToInventory(
									Weapon.create(rewardList[j][1]));
							GameCanvas.instance.worldScreen.actionMenu
									.addMessage(
											new StringBuffer()
													.append("获得 ")
													.append(
															Weapon.getNameByCode(rewardList[j][1]))
													.toString(),
											0);
						}
					}
				}
				PopupDialog.showInfoPersistent(
						rewards.toString());
				SaveData.doTasks[index].setState((byte) 4);
				completed = false;
			} else {
				System.out.println(
						new StringBuffer().append("编号 ").append(id)
								.append(" 任务已经被移除过了！").toString());
			}
		}
		if (completed)
			GameCanvas.instance.worldScreen.mapView.advanceStep(0);
	}

	/**
	 * Adds a fresh instance for each task of the group in state 0 or 1. It appends to what is
	 * already there, so two calls without clearActive list the same tasks twice.
	 */
	public static void activateForGroup(short groupId) {
		for (short i = 0; (taskIds != null)
				&& (i < taskIds.length); i = (short) (i + 1)) {
			if ((groupIds[i] == groupId)
					&& ((SaveData.taskStates[i] == 0) || (SaveData.taskStates[i] == 1)))
				activeTasks = appendTask(activeTasks, new Stats(taskIds[i]));
		}
	}

	public static void clearActive() {
		activeTasks = null;
	}

	public static void loadTasks() {
		// Parses the table only once, while taskIds is still null.
		if (taskIds == null) {
			String rawData = ArrayUtil.readText("/data/task.txt");
			String[][] taskData;
			if ((taskData = ArrayUtil.parseTable(rawData, "task:",
					"taskEnd", null, "\t")) != null) {
				startConditions = new short[taskData.length][][];
				completeConditions = new short[taskData.length][][];
				rewards = new short[taskData.length][][];
				for (short i = 0; i < taskData.length; i = (short) (i + 1)) {
					groupIds = ArrayUtil.concat(groupIds,
							ArrayUtil.splitShorts(taskData[i][0], ","));
					taskIds = ArrayUtil.concat(taskIds,
							ArrayUtil.splitShorts(taskData[i][1], ","));
					names = ArrayUtil.append(names, taskData[i][2]);
					descriptions = ArrayUtil.append(descriptions,
							taskData[i][3]);
					typeCodes = ArrayUtil.concat(typeCodes,
							ArrayUtil.splitBytes(taskData[i][4], ","));
					startSceneIds = ArrayUtil.concat(startSceneIds,
							ArrayUtil.splitShorts(taskData[i][5], ","));
					finishSceneIds = ArrayUtil.concat(finishSceneIds,
							ArrayUtil.splitShorts(taskData[i][6], ","));
					if ((taskData[i][7] != null) && (!taskData[i][7].equals("0")))
						startConditions[i] = ArrayUtil.parseShortTable(taskData[i][7], "|", ",");
					if ((taskData[i][8] != null) && (!taskData[i][8].equals("0")))
						completeConditions[i] = ArrayUtil.parseShortTable(taskData[i][8], "|", ",");
					if ((taskData[i][9] != null) && (!taskData[i][9].equals("0")))
						rewards[i] = ArrayUtil.parseShortTable(taskData[i][9], "|", ",");
				}
			}
			// A fresh zeroed state array sized to the ids puts every task in state 0.
			SaveData.taskStates = new byte[taskIds.length];
		}
	}

	/**
	 * Returns a new array one longer with newTask last; a null array counts as empty.
	 */
	public static Stats[] appendTask(Stats[] taskArray, Stats newTask) {
		if (taskArray == null) {
			Stats[] result = new Stats[1];
			result[0] = newTask;
			return result;
		}
		Stats[] expandedArray = new Stats[taskArray.length + 1];
		System.arraycopy(taskArray, 0, expandedArray, 0, taskArray.length);
		expandedArray[expandedArray.length - 1] = newTask;
		return expandedArray;
	}

	/**
	 * Linear search on taskId; -1 when the array is null or has no match.
	 */
	public static short findIndexById(Stats[] taskArray, int taskId) {
		for (short i = 0; (taskArray != null)
				&& (i < taskArray.length); i = (short) (i + 1)) {
			if (taskArray[i].taskId == taskId)
				return i;
		}
		return -1;
	}
}
