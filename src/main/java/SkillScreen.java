/*
 * Screen with two tabs down the left, a list of tasks for the selected tab, and a note panel for
 * the selected task. In mode 0, up and down switch tabs and rebuild the list. OK enters mode 1,
 * which focuses the list and moves its selection, refreshing the note on each move; the right soft
 * key returns to mode 0, or in mode 0 fires the panel callback. List entries come from
 * SaveData.doTasks whose type equals the tab index, and each entry's value carries the taskId so
 * the note can look the task up again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillScreen extends UiPanel {
	private byte mode;// 当前处在哪种模式下
	private byte selectedTab;// 选中的分页
	private Menu taskList;
	private TitledPanel noteView;
	private Image tabActiveImage, tabInactiveImage, finishImage;
	private int panelX, panelY, panelW, panelH;
	private int tabX, tabY, tabW, tabH;

	/**
	 * Geometry comes from the "task" position record and the tab images. Each tab image holds two
	 * frames side by side, so the tab width is half the image width plus 9. The list is inset 10
	 * pixels inside the panel on every side.
	 */
	public SkillScreen() {
		String pos = GameData.getUiPosition("task"); //$NON-NLS-1$
		this.tabActiveImage = DrawUtil.loadImageIfMissing((Image) null,
				"/sys/ui_tasktype_s.png", 2, true); //$NON-NLS-1$
		this.tabInactiveImage = DrawUtil.loadImageIfMissing((Image) null,
				"/sys/ui_tasktype_h.png", 2, true); //$NON-NLS-1$
		this.finishImage = DrawUtil.loadImageIfMissing((Image) null,
				"/sys/ui_finish.png", 2, true); //$NON-NLS-1$
		this.tabX = this.getInnerX() + 2;
		this.tabY = this.getContentY() + 3;
		this.tabW = (tabActiveImage.getWidth() / 2) + 8 + 1;
		this.tabH = tabInactiveImage.getHeight() + 20;
		this.panelX = this.tabX + tabW;
		this.panelY = this.getContentY() + 3;
		this.panelW = ArrayUtil.getInt(pos, "taskBgW"); //$NON-NLS-1$
		this.panelH = ArrayUtil.getInt(pos, "taskBgH"); //$NON-NLS-1$
		int taskX = this.panelX + 10;
		int taskY = this.panelY + 10;
		int taskW = this.panelW - 20;
		int taskH = this.panelH - 20;
		int noteX = ArrayUtil.getInt(pos, "noteX"); //$NON-NLS-1$
		int noteY = ArrayUtil.getInt(pos, "noteY"); //$NON-NLS-1$
		int noteW = ArrayUtil.getInt(pos, "noteW"); //$NON-NLS-1$
		int noteH = ArrayUtil.getInt(pos, "noteH"); //$NON-NLS-1$
		this.taskList = new Menu((byte) 1, taskX, taskY, taskW, taskH, 5,
				ArrayUtil.fontHeight + 10, Graphics.TOP | Graphics.HCENTER);
		// The list starts unfocused, so no highlight shows until mode 1 is entered.
		this.taskList.setFocused(false);
		this.loadTasks();
		this.noteView = new TitledPanel(noteX, noteY, noteW, noteH);
	}

	/**
	 * Tabs are stacked with a gap of 5, and each shows frame i of its image. The selected tab uses
	 * the active image and passes true to drawPanel.
	 */
	public final void paintContent(Graphics g) {
		this.drawFrame(g);
		this.drawTitleBar(g, 2);
		this.drawBox(g, this.panelX, this.panelY, this.panelW, this.panelH);
		for (int i = 0; i < 2; i++) {
			short deltaY = (short) ((tabH + 5) * i);
			this.drawPanel(g, this.tabX, this.tabY + deltaY,
							this.tabW, this.tabH, i == this.selectedTab);
			ArrayUtil.drawImageFrame(g, this.pickImage(this.tabActiveImage,
							this.tabInactiveImage, i == this.selectedTab),
							this.tabActiveImage.getWidth() / 2, this.tabActiveImage.getHeight(),
							i, this.tabX + this.tabW / 2, this.tabY + this.tabH / 2 + deltaY,
							Graphics.VCENTER | Graphics.HCENTER);
		}
		this.taskList.paint(g);
		this.noteView.paint(g);
		this.drawBottomBar(g, (byte) 2);
	}

	public final void handleKey(int code) {
		if (this.mode == 0) {
			if (code == 1 || code == 6) {
				this.selectedTab = ((byte) DrawUtil.stepIndex(this.selectedTab, 0, 1, code,
						false));
				this.loadTasks();
			} else if ((code == 8) || (code == KeyMap.softLeftCode)) {
				// An empty list blocks entering mode 1 and shows a timed message instead.
				if (this.taskList.getItemCount() <= 0) {
					PopupDialog.showTimed("当前无任务！"); //$NON-NLS-1$
					return;
				}
				taskList.setFocused(true);
				mode = 1;
				this.refreshNote();
			} else if (code == KeyMap.softRightCode) {
				this.fireCallback();
			}
		} else if (this.mode == 1) {
			if (code == 1 || code == 6) {
				// Codes 1 and 6 are row moves in Menu.navigate. In this one-column list each moves
				// one entry, without wrapping.
				this.taskList.navigate(code, false);
				this.refreshNote();
			} else if (code == KeyMap.softRightCode) {
				this.taskList.setFocused(false);
				this.mode = 0;
				this.refreshNote();
			}
		}
	}

	/**
	 * Walks doTasks from last to first, so later tasks are listed first. Entries whose taskStates
	 * value is 4 get finishImage.
	 */
	private void loadTasks() {
		this.taskList.clear();
		if (SaveData.doTasks != null) {
			for (int i = (byte) (SaveData.doTasks.length - 1); i >= 0; i--) {
				if (SaveData.doTasks[i].type == this.selectedTab) {
					this.taskList.addEntry(0, SaveData.doTasks[i].taskId, 0,
							SaveData.doTasks[i].name, null,
							SaveData.taskStates[SaveData.doTasks[i].index] == 4 ? this.finishImage
									: null);
				}
			}
		}
	}

	/**
	 * Always empties the note first, so leaving mode 1 blanks it. In mode 1 it finds the task by
	 * the id stored as the selected entry's value, sets the note text to its name and passes its
	 * description to setCommandText.
	 */
	private void refreshNote() {
		this.noteView.setText(""); //$NON-NLS-1$
		this.noteView.clear();
		if (this.mode == 1 && this.taskList.getItemCount() > 0) {
			short index = Stats.findIndexById(SaveData.doTasks, this.taskList
					.getSelectedValue());
			this.noteView.setText(SaveData.doTasks[index].name);
			this.noteView.setCommandText(SaveData.doTasks[index].description,
					"|");
		}
	}
}
