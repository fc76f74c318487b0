/*
 * Runs scripted map events. Each frame matchEvents looks for an event whose area overlaps the
 * hero's box and starts it. advanceScript then walks that event's script one tokenized line at a
 * time. Each line passes through executeFrom, which handles brace lines and the nested condition
 * stack, and then through executeCommand, which tests a condition or acts on shared game state. A
 * line ends by calling advanceStep, either at once or later from outside code after a dialog,
 * animation or battle, and that call turns the line's condition outcome into the flag the next
 * opening brace records.
 */
import java.util.Vector;

/**
 * 脚本事件运行器。
 */
public final class ScriptRunner {

    // ====== 事件列表 ======
    /** 当前地图可用事件集合 */
    public ScriptEvent[] events;

    /**
     * Holds the auto event that matchEvents last started. While the hero stays inside that same
     * event's area, it is not started again. It is cleared once no auto event overlaps, so leaving
     * and entering again starts the event anew.
     */
    private ScriptEvent lastEvent;       // 上次匹配的事件（防止重复触发）
    /**
     * Only matchEvents writes and reads this, within a single call. It carries the first
     * overlapping auto event found in the current pass, or null when none overlaps.
     */
    private ScriptEvent candidateEvent;  // 本帧匹配候选
    /**
     * Set together with hasTriggered by the second pass of matchEvents, and cleared when no manual
     * event overlaps. Nothing shown here starts this event, so it is left public for other code to
     * read.
     */
    public ScriptEvent triggeredEvent; // 范围内可手动触发的事件
    /**
     * The event whose script advanceScript walks. startEvent sets it and stopScript clears it;
     * while it is null the script loop runs no lines.
     */
    private ScriptEvent activeEvent;     // 当前执行中的事件

    // ====== 状态标记 ======
    private boolean running;        // 脚本执行中
    /**
     * While true, advanceScript returns early on each frame until more than pauseDuration
     * milliseconds have passed since pauseStartTime.
     */
    private boolean paused;         // 暂停状态
    /**
     * Set by startEvent and cleared by stopScript. While it is true, matchEvents skips both of its
     * matching passes, and tryStart and startEvent refuse to begin another event, so at most one
     * script runs at a time.
     */
    public boolean active;         // 脚本激活标记（锁定触发）
    /**
     * True only while triggeredEvent holds a manual event that the hero overlaps. The two are
     * always set and cleared together.
     */
    public boolean hasTriggered;
    /**
     * Outcome of the last condition line, fixed when that line advances. An opening brace line
     * pushes it, so the block that follows runs only when the condition passed. startEvent resets
     * it to true, so a block with no condition before it runs.
     */
    private boolean conditionFlag;  // 当前条件测试结果
    private boolean inComment;      // 在注释块内
    /**
     * Set to N by the continuous-execution command and lowered by one for each line that
     * advanceScript runs. While it is above zero, advanceStep(1) moves on at once instead of
     * leaving the line waiting.
     */
    private short continuousSteps; // 连续执行计数
    /**
     * Set to the same N as continuousSteps. Modes 0 and 2 of advanceStep lower it, and mode 2
     * moves to the next line only once it has reached zero.
     */
    private short pendingSteps;    // 剩余执行行数
    /**
     * A condition failure sets 2, and a pass sets 1 only while nothing is recorded yet, so one
     * failure on a line outweighs any passes. advanceStep copies the value into conditionFlag and
     * then clears it to 0, so a line without a condition leaves conditionFlag as it was.
     */
    private byte branchState;     // 分支结果（0无/1真/2假）
    /**
     * Index into activeEvent.script of the next line to run. Once it passes the last line, the
     * event ends. Outside code can move it with setStepIndex.
     */
    private short stepIndex;       // 当前指令行
    /**
     * A line runs only when stepIndex is greater than this value, so a line that returns without
     * advancing is not run again on the next frame. resetLastStep sets it to -1, which allows a
     * lower or repeated stepIndex to run.
     */
    private short lastStepIndex = -1; // 上次执行行（防重复）

    // ====== 暂停计时 ======
    private long pauseStartTime;
    /**
     * Given in milliseconds and stored as a short, so the longest pause is 32767 ms.
     */
    private short pauseDuration;

    // ====== 选择结果栈 ======
    private short[] conditionStack;
    /**
     * Count of opening braces not yet closed in the current script. It keys both conditionStack,
     * which holds flat pairs of depth and 1 or 0, and selectionResults. It never drops below 0.
     */
    private short nestingDepth;
    /**
     * Flat pairs of a depth written as text followed by the chosen value, for example
     * {"0","a","1","b"}. Each depth appears at most once.
     */
    private String[] selectionResults;

    // ====== 自动事件池 ======
    private static ScriptEvent[] autoEvents;

    /**
     * Creating a runner sets the shared SaveData.phase to 1 as a side effect, overwriting whatever
     * phase was stored before.
     */
    public ScriptRunner() {
        SaveData.phase = 1;
    }

    // ====== 选择结果管理 ======

    /** 记录分支选择结果（键值对） */
    public final void recordSelection(String value) {
        CheatForm.debugLog(new StringBuffer().append("\u52a0\u5165\u9009\u62e9\u7ed3\u679c").append(nestingDepth).append(",").append(value).toString());
        // The first selection creates a two-slot array holding this depth and the value.
        if (selectionResults == null) {
            selectionResults = new String[2];
            selectionResults[0] = String.valueOf(nestingDepth);
            selectionResults[1] = value;
            return;
        }
        // A value already stored for this depth is replaced in place, so each depth keeps only its
        // latest selection.
        for (int i = 0; i < selectionResults.length; i += 2) {
            if (selectionResults[i].equals(String.valueOf(nestingDepth))) {
                selectionResults[i + 1] = value;
                return;
            }
        }
        // Otherwise the array grows by one pair at its end. Example: with {"0","a"} at depth 1,
        // storing "b" gives {"0","a","1","b"}.
        String[] tmp = new String[selectionResults.length + 2];
        System.arraycopy(selectionResults, 0, tmp, 0, selectionResults.length);
        selectionResults = tmp;
        selectionResults[selectionResults.length - 2] = String.valueOf(nestingDepth);
        selectionResults[selectionResults.length - 1] = value;
    }

    /** 移除当前嵌套层 */
    private void popSelectionLevel() {
        if (selectionResults == null) {
            return;
        }
        short index = -1;
        // Scans the pairs from the end toward the start and keeps overwriting index, so it ends on
        // the first pair for this depth. That pair and everything after it are dropped. Example:
        // {"0","a","1","b"} at depth 1 gives index 2 and leaves {"0","a"}.
        for (int i = selectionResults.length - 1; i > 0; i -= 2) {
            if (ArrayUtil.parseInt(selectionResults[i - 1]) == nestingDepth) {
                index = (short) (i - 1);
            }
        }
        // An index of 0 means the very first pair belongs to this depth, so the whole array
        // becomes null. An index of -1 means nothing is stored for this depth, and nothing
        // changes.
        if (index > 0) {
            String[] tmp = new String[index];
            System.arraycopy(selectionResults, 0, tmp, 0, tmp.length);
            selectionResults = tmp;
            CheatForm.debugLog("\u79fb\u51fa\u9009\u62e9\u7ed3\u679c\u5c42" + nestingDepth);
        } else if (index == 0) {
            selectionResults = null;
            CheatForm.debugLog("\u79fb\u51fa\u9009\u62e9\u7ed3\u679c\u5c42" + nestingDepth);
        }
    }

    /** 获取当前层级选择结果 */
    private String currentSelection() {
        // Returns the value stored for the current depth, or null when there is none, including
        // when the array itself is null.
        for (int i = 0; selectionResults != null && i < selectionResults.length - 1; i += 2) {
            if (ArrayUtil.parseInt(selectionResults[i]) == nestingDepth) {
                return selectionResults[i + 1];
            }
        }
        return null;
    }

    // ====== 条件栈管理 ======

    /** 推入条件结果 */
    private void pushCondition(boolean result) {
        // Uses the same pair layout and the same replace-or-append rule as recordSelection, with 1
        // for a pass and 0 for a failure.
        if (conditionStack == null) {
            conditionStack = new short[2];
            conditionStack[0] = nestingDepth;
            conditionStack[1] = result ? (short) 1 : (short) 0;
            return;
        }
        int i;
        for (i = 0; i < conditionStack.length; i += 2) {
            if (conditionStack[i] == nestingDepth) {
                conditionStack[i + 1] = result ? (short) 1 : (short) 0;
                return;
            }
        }
        short[] tmp = new short[conditionStack.length + 2];
        System.arraycopy(conditionStack, 0, tmp, 0, conditionStack.length);
        conditionStack = tmp;
        conditionStack[conditionStack.length - 2] = nestingDepth;
        conditionStack[conditionStack.length - 1] = result ? (short) 1 : (short) 0;
    }

    /** 检查所有嵌套层条件是否满足 */
    private boolean allConditionsMet() {
        // Any recorded failure at this depth or an outer one blocks the line, so a failed outer
        // block also silences everything nested inside it. Example: {1,1,2,0} returns false at
        // depth 2 and true at depth 1. Entries deeper than the current depth are ignored, and a
        // null stack passes.
        for (int i = 0; conditionStack != null && i < conditionStack.length - 1; i += 2) {
            if (conditionStack[i] <= nestingDepth && conditionStack[i + 1] == 0) {
                return false;
            }
        }
        return true;
    }

    // ====== 事件匹配与启动 ======

    /**
     * 检测英雄是否在事件区域内，然后推进脚本。
     * 仅触发第一个符合条件的事件。
     */
    public final void matchEvents() {
        // The hero's box values are passed as the last four arguments of rectsIntersect. The box
        // is read again further down for the manual pass.
        short[] heroBody = SaveData.hero.getBoxes(1);
        ScriptEvent matched = null;
        if (!active && heroBody != null && SaveData.hero != null) {
            ScriptEvent[] evtList = this.events;
            short[] heroArea = heroBody;
            if (!active && heroArea != null && evtList != null) {
                // Takes the first event, in array order, that overlaps, is enabled and auto, and
                // whose id is not in the finished list. Later overlapping events wait until that
                // one finishes or the hero leaves its area.
                for (int i = 0; evtList != null && i < evtList.length; i++) {
                    if (ArrayUtil.rectsIntersect(evtList[i].area[0], evtList[i].area[1], evtList[i].area[2], evtList[i].area[3], heroArea[0], heroArea[1], heroArea[2], heroArea[3]) && evtList[i].enabled && evtList[i].auto && !isEventDone(evtList[i].id)) {
                        matched = evtList[i];
                        break;
                    }
                }
            }
            this.candidateEvent = matched;
            if (this.candidateEvent != null) {
                // An event is started only when it differs from the one last started, so standing
                // inside a single area starts that event only once.
                if (this.lastEvent == null) {
                    this.lastEvent = this.candidateEvent;
                    if (this.lastEvent.auto && this.lastEvent.enabled) {
                        this.tryStart(this.lastEvent);
                    }
                } else if (this.lastEvent != this.candidateEvent) {
                    this.lastEvent = null;
                    this.lastEvent = this.candidateEvent;
                    if (this.lastEvent.auto && this.lastEvent.enabled) {
                        this.tryStart(this.lastEvent);
                    }
                }
            } else {
                // When nothing overlaps, the memory is cleared, so the same event can start again
                // the next time the hero enters its area, as long as it has not been finished.
                this.lastEvent = null;
            }
        }
        heroBody = SaveData.hero.getBoxes(1);
        // The second pass picks a manual candidate: enabled, with a script, not auto, of type at
        // most 1, and not finished. When the first pass has just started a script, active is true,
        // so this pass is skipped and the previous candidate stays as it was.
        if (!active && heroBody != null) {
            boolean triggered = false;
            for (int i = 0; events != null && i < events.length; i++) {
                if (ArrayUtil.rectsIntersect(this.events[i].area[0], this.events[i].area[1], this.events[i].area[2], this.events[i].area[3],
                        heroBody[0], heroBody[1], heroBody[2], heroBody[3])) {
                    if (this.events[i].enabled && this.events[i].script != null && !this.events[i].auto
                            && this.events[i].type <= 1 && !isEventDone(this.events[i].id)) {
                        this.hasTriggered = true;
                        this.triggeredEvent = this.events[i];
                        triggered = true;
                        break;
                    }
                }
            }
            if (!triggered) {
                this.hasTriggered = false;
                this.triggeredEvent = null;
            }
        }
        // The script advances on every call whether or not matching ran, so an event started above
        // begins running its lines within this same call.
        advanceScript();
    }

    /** 自动触发事件 */
    private void tryStart(ScriptEvent me) {
        // The hero's state is set to 0 before the event starts, and only when no script is active.
        if (active) {
            return;
        }
        SaveData.hero.setState((byte) 0);
        if (me.auto) {
            startEvent(me);
        }
    }

    /** 启动脚本事件 */
    public final void startEvent(ScriptEvent evt) {
        if (active) {
            return;
        }
        // Resets the per-run state so that nothing from an earlier script carries over: nesting,
        // stored choices, the condition stack, a pending condition or a continuous run. The paused
        // flag, inComment and the pause time are not reset here.
        active = true;
        this.activeEvent = evt;
        this.stepIndex = 0;
        this.lastStepIndex = -1;
        this.nestingDepth = 0;
        this.selectionResults = null;
        this.conditionStack = null;
        // conditionFlag starts out true, so an opening brace that comes before any condition opens
        // a block that runs.
        this.conditionFlag = true;
        this.branchState = 0;
        this.continuousSteps = 0;
        this.pendingSteps = 0;
        CheatForm.debugLog(new StringBuffer().append("\u6267\u884c\u4e8b\u4ef6 : ").append(evt.name).append(",\u7f16\u53f7 = ").append(evt.id).toString());
        this.running = true;
    }

    /** 停止脚本执行 */
    public final void stopScript() {
        // Leaves stepIndex and both stacks as they are, since startEvent resets them on the next
        // start. The event is not added to the finished list here, so an event stopped this way
        // can be matched again.
        this.running = false;
        this.activeEvent = null;
        this.active = false;
    }

    // ====== 脚本执行 ======

    /**
     * 推进脚本执行一帧，逐条解析指令。
     */
    public final void advanceScript() {
        if (this.running) {
            if (this.paused) {
                // The wait ends on the first frame after more than pauseDuration ms have passed.
                // That frame advances past the pause line and then goes on to run the following
                // lines in the same call.
                if (System.currentTimeMillis() - this.pauseStartTime > this.pauseDuration) {
                    this.paused = false;
                    advanceStep(0);
                } else {
                    return;
                }
            }
            // Scans every line but runs only the one at stepIndex. Because i keeps rising, each
            // line that advances stepIndex right away lets the next line run in the same frame. A
            // line that returns without advancing ends the chain until outside code calls
            // advanceStep.
            for (int i = 0; this.activeEvent != null && this.activeEvent.script != null && i < this.activeEvent.script.length; i++) {
                // The lastStepIndex test stops a waiting line from running twice. A backward jump
                // made with setStepIndex also needs resetLastStep, or the lower line never runs.
                if (i == this.stepIndex && this.stepIndex > this.lastStepIndex) {
                    this.lastStepIndex = this.stepIndex;
                    // Each line reached here uses up one unit of a continuous run, and that
                    // includes lines inside a comment block.
                    if (this.continuousSteps > 0) {
                        this.continuousSteps--;
                    }
                    if (!this.inComment) {
                        // Only the first token of a line is checked for the comment markers.
                        if (!this.activeEvent.script[i][0].startsWith("/*")) {
                            executeFrom(this.activeEvent.script[i], 0);
                        } else {
                            // The line with the opening marker is itself skipped. Incrementing
                            // stepIndex directly bypasses advanceStep, so branchState and
                            // pendingSteps are left untouched.
                            this.inComment = true;
                            this.stepIndex++;
                        }
                    } else {
                        // The line with the closing marker is skipped as well, and it ends the
                        // comment block.
                        if (this.activeEvent.script[i][0].startsWith("*/")) {
                            this.inComment = false;
                        }
                        this.stepIndex++;
                    }
                }
            }
            // The event is finished once stepIndex has passed its last line. A non-loop event with
            // a positive id is added to the finished list, so matchEvents will not pick it again;
            // a loop event, or one with an id of 0 or below, can run again.
            if (this.activeEvent != null && this.activeEvent.script != null && this.stepIndex > this.activeEvent.script.length - 1) {
                CheatForm.debugLog("step\u8d8a\u754c\uff0c\u7ed3\u675f\u811a\u672c");
                CheatForm.debugLog("\u4e8b\u4ef6\u201c" + this.activeEvent.name + " " + this.activeEvent.id + "\u201d\u6267\u884c\u7ed3\u675f");
                if (this.activeEvent != null && !this.activeEvent.loop && this.activeEvent.id > 0) {
                    removeEvent(this.activeEvent.id);
                    CheatForm.debugLog("\u4e8b\u4ef6\u201c" + this.activeEvent.name + " " + this.activeEvent.id + "\u201d\u81ea\u52a8\u52a0\u5165\u5230\u5b8c\u6210\u5217\u8868");
                }
                stopScript();
            }
        }
    }

    /**
     * 从指定令牌位置解析并执行指令。
     * 这是脚本引擎的核心分发器。
     */
    private void executeFrom(String[] tokens, int pos) {
        // Called with pos 0 for each line, and called again with a later position when a condition
        // passes. This means braces and the condition gate are checked again at every position
        // along the line.
        if (pos < tokens.length) {
            // A closing brace drops the condition entries for the current depth and every deeper
            // one, drops the stored choices the same way, and then leaves the depth. It is handled
            // even inside a failed block, so the depth count stays balanced.
            if (tokens[pos].equals("}")) {
                if (conditionStack != null) {
                    short lastMatch = -1;
                    // Uses the same backward scan as popSelectionLevel and ends on the first pair
                    // for this depth. Example: {1,1,2,0} at depth 2 gives 2 and leaves {1,1}.
                    for (int k = conditionStack.length - 1; k > 0; k -= 2) {
                        if (conditionStack[k - 1] == nestingDepth) {
                            lastMatch = (short) (k - 1);
                        }
                    }
                    if (lastMatch > 0) {
                        short[] tmp = new short[lastMatch];
                        System.arraycopy(conditionStack, 0, tmp, 0, tmp.length);
                        conditionStack = tmp;
                        CheatForm.debugLog("\u8df3\u51fa\u5c42" + nestingDepth);
                    } else if (lastMatch == 0) {
                        conditionStack = null;
                        CheatForm.debugLog("\u8df3\u51fa\u5c42" + nestingDepth);
                    }
                }
                popSelectionLevel();
                // The guard keeps a stray closing brace at depth 0 from making the depth negative.
                if (nestingDepth > 0) {
                    nestingDepth--;
                }
                advanceStep(0);
            } else if (tokens[pos].equals("{")) {
                // An opening brace enters a new depth and records conditionFlag, which holds the
                // outcome of the last condition line, as the gate for that depth.
                nestingDepth++;
                pushCondition(conditionFlag);
                advanceStep(0);
            } else if (!allConditionsMet()) {
                advanceStep(0);
            } else {
                executeCommand(tokens, pos);
            }
        } else {
            // When the tokens run out, for example after a condition with nothing following it,
            // the line simply advances. That advance commits the condition outcome.
            advanceStep(0);
        }
    }

    /**
     * 解析单条命令。这是脚本系统中最大的分发逻辑。
     */
    private void executeCommand(String[] tokens, int pos) {
        // Each branch compares the token at pos with one command word. A condition fails by
        // setting branchState to 2 and advancing, or passes by setting 1 and running the rest of
        // the line after its arguments, so all conditions on one line must pass. An action either
        // advances at once, or returns without advancing and leaves the line waiting for outside
        // code.
        CheatForm.debugLog("\u5f53\u524d\u811a\u672c\u547d\u4ee4 \uff1a " + tokens[pos]);
        if (tokens[pos].equals("\u9009\u62e9\u4e86")) {
            String selected;
            // Passes when the selection stored for the current depth equals the next token, and
            // fails when no selection is stored. The rest of the line starts two tokens further
            // on.
            if ((selected = currentSelection()) == null || !selected.equals(tokens[pos + 1])) {
                branchState = 2;
                advanceStep(0);
                return;
            }
            if (branchState == 0) {
                branchState = 1;
            }
            executeFrom(tokens, pos + 2);
            return;
        } else if (tokens[pos].equals("\u5df2\u53d1\u751f")) {
            // Passes when the given event id is in SaveData.finishedEvents.
            int eventId = ArrayUtil.parseInt(tokens[pos + 1]);
            if (!ArrayUtil.contains(SaveData.finishedEvents, eventId)) {
                branchState = 2;
                advanceStep(0);
                return;
            }
            if (branchState == 0) {
                branchState = 1;
            }
            executeFrom(tokens, pos + 2);
            return;
        } else if (tokens[pos].equals("\u672a\u53d1\u751f")) {
            // The reverse of the previous check: passes while the id is not in the finished list.
            int eventId = ArrayUtil.parseInt(tokens[pos + 1]);
            if (ArrayUtil.contains(SaveData.finishedEvents, eventId)) {
                branchState = 2;
                advanceStep(0);
                return;
            }
            if (branchState == 0) {
                branchState = 1;
            }
            executeFrom(tokens, pos + 2);
            return;
        } else if (tokens[pos].equals("\u6709\u9053\u5177")) {
            // Passes when at least one of the item is held. A failure does not return here; it
            // falls through to the advance at the end of this method.
            if (ItemUsage.getItemCount(ArrayUtil.parseInt(tokens[pos + 1])) > 0) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 2);
                return;
            }
            branchState = 2;
        } else if (tokens[pos].equals("\u65e0\u9053\u5177")) {
            // Passes when the item count is zero or below.
            if (ItemUsage.getItemCount(ArrayUtil.parseInt(tokens[pos + 1])) <= 0) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 2);
                return;
            }
            branchState = 2;
        } else if (tokens[pos].equals("\u9053\u5177\u6570")) {
            // The tokens are item id, operator and threshold, and both comparisons are strict.
            // Example: a count of 3 with a threshold of 3 fails both the greater and the less
            // form. The rest of the line starts four tokens further on.
            short itemId = ArrayUtil.parseShort(tokens[pos + 1]);
            String operator = tokens[pos + 2];
            int threshold = ArrayUtil.parseInt(tokens[pos + 3]);
            // An operator in neither form leaves branchState unchanged and just advances, so the
            // line acts as if it had no condition.
            if (!operator.equals("\u5927\u4e8e") && !operator.equals(">")) {
                if (operator.equals("\u5c0f\u4e8e") || operator.equals("<")) {
                    if (ItemUsage.getItemCount(itemId) < threshold) {
                        if (branchState == 0) {
                            branchState = 1;
                        }
                        executeFrom(tokens, pos + 4);
                        return;
                    }
                    branchState = 2;
                }
            } else {
                if (ItemUsage.getItemCount(itemId) > threshold) {
                    if (branchState == 0) {
                        branchState = 1;
                    }
                    executeFrom(tokens, pos + 4);
                    return;
                }
                branchState = 2;
            }
            advanceStep(0);
            return;
        } else if (tokens[pos].equals("\u5224\u65ad\u5c5e\u6027")) {
            // The tokens are a character id, a stats index, the operator and a threshold. The rest
            // of the line starts five tokens further on.
            int charId = ArrayUtil.parseInt(tokens[pos + 1]);
            int statIdx = ArrayUtil.parseInt(tokens[pos + 2]);
            String compare = tokens[pos + 3];
            int threshold = ArrayUtil.parseInt(tokens[pos + 4]);
            // Only the greater-than form is checked here, and only the hero's own id is compared.
            // When the id differs, the condition fails. Any other operator leaves `branchState`
            // unchanged and simply advances, as the item count condition does.
            if (compare.equals("\u5927\u4e8e") || compare.equals(">")) {
                boolean handled2 = false;
                if (SaveData.hero.timer != charId) {
                    // wrong character
                    branchState = 2;
                } else if (SaveData.hero.stats[statIdx] > threshold) {
                    if (branchState == 0) {
                        branchState = 1;
                    }
                    executeFrom(tokens, pos + 5);
                    handled2 = true;
                } else {
                    branchState = 2;
                }
                if (!handled2) {
                    advanceStep(0);
                    return;
                } else {
                    return;
                }
            }
            advanceStep(0);
            return;
        } else if (tokens[pos].equals("\u662f\u5426\u6ee1\u8840")) {
            boolean isFull = false;
            boolean handled3 = false;
            // Compares hero stats[1] with stats[0]. An argument of 1 keeps that result, 0 inverts
            // it, and any other value makes the check fail. Example: stats {100, 100} with
            // argument 0 fails.
            boolean match = SaveData.hero.stats[1] >= SaveData.hero.stats[0];
            if (ArrayUtil.parseInt(tokens[pos + 1]) == 0) {
                match = !match;
            } else if (ArrayUtil.parseInt(tokens[pos + 1]) != 1) {
                match = isFull;
            }
            if (match) {
                if (branchState == 0) {
                    branchState = 1;
                }
                // On success, the rest of the line is handed over starting from the token after
                // the argument.
                executeFrom(tokens, pos + 2);
                handled3 = true;
            } else {
                branchState = 2;
            }
            if (!handled3) {
                advanceStep(0);
                return;
            } else {
                return;
            }
        } else if (tokens[pos].equals("\u6709\u88c5\u5907")) {
            // Passes when an item with this code is found in SaveData.teamEquips by
            // Weapon.containsCode.
            if (Weapon.containsCode(SaveData.teamEquips, ArrayUtil.parseInt(tokens[pos + 1]))) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 2);
                return;
            }
            branchState = 2;
        } else if (tokens[pos].equals("\u65e0\u88c5\u5907")) {
            // The reverse of the previous check.
            if (!Weapon.containsCode(SaveData.teamEquips, ArrayUtil.parseInt(tokens[pos + 1]))) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 2);
                return;
            }
            branchState = 2;
        } else if (tokens[pos].equals("\u5df2\u88c5\u5907")) {
            // Uses Weapon.isEquippedByCode, which is a separate test from the containsCode check
            // above.
            if (Weapon.isEquippedByCode(SaveData.teamEquips, ArrayUtil.parseInt(tokens[pos + 1]))) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 2);
                return;
            }
            branchState = 2;
        } else if (tokens[pos].equals("\u672a\u88c5\u5907")) {
            // The reverse of the previous check.
            if (!Weapon.isEquippedByCode(SaveData.teamEquips, ArrayUtil.parseInt(tokens[pos + 1]))) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 2);
                return;
            }
            branchState = 2;
        } else if (tokens[pos].equals("\u91d1\u94b1")) {
            // A money comparison that follows the same strict operators and the same fall-through
            // rules as the item count check. The rest of the line starts three tokens further on.
            // Example: money of 100 with less-than 100 fails.
            String compare = tokens[pos + 1];
            int amount = ArrayUtil.parseInt(tokens[pos + 2]);
            if (!compare.equals("\u5927\u4e8e") && !compare.equals(">")) {
                if (compare.equals("\u5c0f\u4e8e") || compare.equals("<")) {
                    if (SaveData.money < amount) {
                        if (branchState == 0) {
                            branchState = 1;
                        }
                        executeFrom(tokens, pos + 3);
                        return;
                    }
                    branchState = 2;
                }
            } else {
                if (SaveData.money > amount) {
                    if (branchState == 0) {
                        branchState = 1;
                    }
                    executeFrom(tokens, pos + 3);
                    return;
                }
                branchState = 2;
            }
            advanceStep(0);
            return;
        } else if (tokens[pos].equals("\u5df2\u53d1\u9001")) {
            // Passes when the id is listed in PurchaseScreen.purchasedSms.
            if (ArrayUtil.contains(PurchaseScreen.purchasedSms, ArrayUtil.parseInt(tokens[pos + 1]))) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 2);
                return;
            }
            branchState = 2;
        } else if (tokens[pos].equals("\u672a\u53d1\u9001")) {
            // The reverse of the previous check.
            if (!ArrayUtil.contains(PurchaseScreen.purchasedSms, ArrayUtil.parseInt(tokens[pos + 1]))) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 2);
                return;
            }
            branchState = 2;
        } else if (tokens[pos].equals("\u9636\u6bb5")) {
            // Passes only when SaveData.phase equals the given phase exactly.
            if (SaveData.phase == ArrayUtil.parseByte(tokens[pos + 1])) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 2);
                return;
            }
            branchState = 2;
        } else if (tokens[pos].equals("\u673a\u5173\u72b6\u6001")) {
            int trapIndex;
            // The trap id is first mapped to an index in `ItemPanel.mechIds`. An unknown id fails the
            // condition instead of reading the state array.
            if ((trapIndex = GameData.indexOfShort(ItemPanel.mechIds, ArrayUtil.parseShort(tokens[pos + 1]))) >= 0 && SaveData.mechState[trapIndex] == ArrayUtil.parseByte(tokens[pos + 2])) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 3);
                return;
            }
            branchState = 2;
            advanceStep(0);
            return;
        } else if (tokens[pos].equals("\u5224\u65ad\u6a21\u5f0f")) {
            // The tokens are a mode type and a value, where 1 means open and anything else means
            // closed. Only types below 3 are tested; a larger type fails and is logged.
            byte modeType = ArrayUtil.parseByte(tokens[pos + 1]);
            boolean modeValue = ArrayUtil.parseByte(tokens[pos + 2]) == 1;
            if (modeType < 3) {
                if (SaveData.isStoryOpen(modeType) == modeValue) {
                    if (branchState == 0) {
                        branchState = 1;
                    }
                    executeFrom(tokens, pos + 3);
                    return;
                }
                branchState = 2;
                advanceStep(0);
                return;
            } else {
                branchState = 2;
                advanceStep(0);
                System.out.println("\u4e0d\u5b58\u5728\u7684\u6a21\u5f0f\u7c7b\u578b\uff0c\u9519\u8bef\u7801\uff1a" + modeType);
                return;
            }
        } else if (tokens[pos].equals("\u6709\u77ed\u4fe1")) {
            // Takes no argument, so the rest of the line starts right after the command word.
            // Passes while GameData.isNetworkBusy is true.
            if (GameData.isNetworkBusy) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 1);
                return;
            }
            branchState = 2;
        } else if (tokens[pos].equals("\u65e0\u77ed\u4fe1")) {
            // The reverse of the previous check.
            if (!GameData.isNetworkBusy) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 1);
                return;
            }
            branchState = 2;
        } else if (tokens[pos].equals("\u6709\u654c\u4eba")) {
            // Takes no argument and passes while Bullet.hasActiveEnemies returns true.
            if (Bullet.hasActiveEnemies()) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 1);
                return;
            }
            branchState = 2;
        } else if (tokens[pos].equals("\u65e0\u654c\u4eba")) {
            // The reverse of the previous check.
            if (!Bullet.hasActiveEnemies()) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 1);
                return;
            }
            branchState = 2;
        } else if (tokens[pos].equals("\u5f53\u524d\u6e38\u620f\u96be\u5ea6")) {
            // Passes when SaveData.difficultyNumber equals the argument.
            if (SaveData.difficultyNumber == ArrayUtil.parseInt(tokens[pos + 1])) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 2);
                return;
            }
            branchState = 2;
        } else if (tokens[pos].equals("\u5224\u65ad\u96be\u5ea6\u901a\u5173")) {
            // The difficulty id is turned into an index through GameData.friendData, and the pass
            // flag stored at that index is compared with the boolean argument. This lets one check
            // test for passed as well as not passed.
            int diffId = GameData.indexOfByte(GameData.friendData, ArrayUtil.parseInt(tokens[pos + 1]));
            if (SaveData.modelPass[diffId] == ArrayUtil.parseBoolean(tokens[pos + 2])) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 3);
                return;
            }
            branchState = 2;
            advanceStep(0);
            return;
        } else if (tokens[pos].equals("\u5224\u65ad\u96be\u5ea6\u72b6\u6001")) {
            // Uses the same lookup, compared against unlockedDifficulties instead.
            int diffId = GameData.indexOfByte(GameData.friendData, ArrayUtil.parseInt(tokens[pos + 1]));
            if (SaveData.unlockedDifficulties[diffId] == ArrayUtil.parseBoolean(tokens[pos + 2])) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 3);
                return;
            }
            branchState = 2;
            advanceStep(0);
            return;
        } else if (tokens[pos].equals("\u672a\u9a8c\u8bc1")) {
            // Takes no argument and passes when ScoreUploader.loadDownloadCode returns null.
            if (ScoreUploader.loadDownloadCode() == null) {
                if (branchState == 0) {
                    branchState = 1;
                }
                executeFrom(tokens, pos + 1);
                return;
            }
            branchState = 2;
        } else {
            // These two text displays return without advancing, so the line waits until outside
            // code calls advanceStep. DialogPanel.show receives type 0 or 1 and a single text.
            if (tokens[pos].equals("\u5bf9\u8bdd")) {
                DialogPanel.show((byte) 0, new String[]{
                        tokens[pos + 1]
                });
                return;
            }
            if (tokens[pos].equals("\u5fc3\u7406")) {
                DialogPanel.show((byte) 1, new String[]{
                        tokens[pos + 1]
                });
                return;
            }
            // Removes the member and returns without advancing, so the script waits for outside
            // code to step it on.
            if (tokens[pos].equals("\u5220\u9664\u4eba\u7269")) {
                GameController.removeMember(ArrayUtil.parseShort(tokens[pos + 1]));
                return;
            }
            if (tokens[pos].equals("\u6062\u590d\u4eba\u7269")) {
                short ch = ArrayUtil.parseShort(tokens[pos + 1]);
                // Removing the id from the deleted-roles list brings that role back the next time its
                // scene loads roles; the script then moves on.
                SaveData.deleteRoleIds = ArrayUtil.removeValue(SaveData.deleteRoleIds, ch);
                GameCanvas.instance.worldScreen.mapView.advanceStep(0);
                return;
            }
            // Sets the phase and falls through to the final advance. loadEvents filters by phase,
            // so events that are already loaded stay in the list until the next load.
            if (tokens[pos].equals("\u66f4\u65b0\u9636\u6bb5")) {
                SaveData.phase = ArrayUtil.parseByte(tokens[pos + 1]);
            } else if (tokens[pos].equals("\u53bb\u9664\u4e8b\u4ef6")) {
                // Marks an id as finished through removeEvent, which ignores ids of 0 or below and
                // ids already listed.
                removeEvent(ArrayUtil.parseInt(tokens[pos + 1]));
            } else {
                if (tokens[pos].equals("\u6062\u590d\u4e8b\u4ef6")) {
                    int eventId;
                    // Takes an id back out of the finished list and passes the new list to the
                    // world flags. An id of 0 or below, or one that is not finished, is ignored;
                    // the line advances in either case.
                    if ((eventId = ArrayUtil.parseInt(tokens[pos + 1])) > 0 && ArrayUtil.contains(SaveData.finishedEvents, eventId)) {
                        SaveData.finishedEvents = ArrayUtil.removeValue(SaveData.finishedEvents, eventId);
                        GameController.world.setFlags(SaveData.finishedEvents);
                        CheatForm.debugLog("\u6062\u590d\u4e8b\u4ef6\uff1a " + eventId);
                    }
                    advanceStep(0);
                    return;
                }
                if (tokens[pos].equals("\u83b7\u53d6\u9053\u5177")) {
                    // The count defaults to 1 and is read only when a third token exists. The
                    // shown name comes from nicknameLabels at the index of the id in rewardIds.
                    // Example: an id followed by 5 adds five of the item and shows the name with "
                    // +5".
                    int itemId = ArrayUtil.parseInt(tokens[pos + 1]);
                    int count = 1;
                    String itemName = GameData.nicknameLabels[GameData.indexOfShort(GameData.rewardIds, itemId)];
                    if (pos + 2 <= tokens.length - 1) {
                        count = ArrayUtil.parseInt(tokens[pos + 2]);
                    }
                    ItemUsage.addItem(itemId, count);
                    GameCanvas.instance.worldScreen.actionMenu.addMessage(new StringBuffer().append(itemName).append(" +").append(count).toString(), 0);
                } else {
                    if (tokens[pos].equals("\u79fb\u9664\u9053\u5177")) {
                        // Takes the same optional count as gaining an item, defaulting to 1.
                        if (pos + 2 <= tokens.length - 1) {
                            ItemUsage.removeItem(ArrayUtil.parseInt(tokens[pos + 1]), ArrayUtil.parseInt(tokens[pos + 2]));
                        } else {
                            ItemUsage.removeItem(ArrayUtil.parseInt(tokens[pos + 1]), 1);
                        }
                        advanceStep(0);
                        return;
                    }
                    if (tokens[pos].equals("\u83b7\u53d6\u88c5\u5907")) {
                        int equipId;
                        // Creates one piece of equipment with this code, adds it to the inventory
                        // and shows a message with its name, then falls through to the advance.
                        String equipName = Weapon.getNameByCode(equipId = ArrayUtil.parseInt(tokens[pos + 1]));
                        Weapon.addToInventory(Weapon.create(equipId));
                        GameCanvas.instance.worldScreen.actionMenu.addMessage("\u83b7\u5f97 " + equipName, 0);
                    } else if (tokens[pos].equals("\u79fb\u9664\u88c5\u5907")) {
                        Weapon.removeByCode(ArrayUtil.parseInt(tokens[pos + 1]));
                    } else {
                        // The two popups and the confirm prompt return without advancing, and the
                        // line waits until outside code advances it.
                        if (tokens[pos].equals("\u63d0\u793a")) {
                            PopupDialog.showInfoPersistent(tokens[pos + 1]);
                            return;
                        }
                        if (tokens[pos].equals("\u4fe1\u606f")) {
                            PopupDialog.showTimedPersistent(tokens[pos + 1]);
                            return;
                        }
                        if (tokens[pos].equals("\u8be2\u95ee")) {
                            PopupDialog.showConfirm(tokens[pos + 1], (byte) 1);
                            return;
                        }
                        if (tokens[pos].equals("\u8be2\u95ee\u786e\u5b9a") || tokens[pos].equals("\u8be2\u95ee\u8fd4\u56de")) {
                            String yn;
                            // Compares the stored selection with the command word itself, so the
                            // selection must have been stored as that exact word. The rest of the
                            // line starts right after the command word.
                            if ((yn = currentSelection()) == null || !yn.equals(tokens[pos])) {
                                branchState = 2;
                                advanceStep(0);
                                return;
                            }
                            if (branchState == 0) {
                                branchState = 1;
                            }
                            executeFrom(tokens, pos + 1);
                            return;
                        }
                        if (tokens[pos].equals("\u6362\u573a\u666f")) {
                            // Every remaining token is read as a short and passed, in order, to
                            // changeScene. The script then stops without the event being added to
                            // the finished list.
                            short[] numbers = null;
                            for (int i = pos + 1; i < tokens.length; i++) {
                                numbers = ArrayUtil.append(numbers, ArrayUtil.parseShort(tokens[i]));
                            }
                            GameCanvas.instance.worldScreen.actionMenu.changeScene(numbers);
                            stopScript();
                            return;
                        }
                        if (tokens[pos].equals("\u77ac\u79fb")) {
                            Actor actor;
                            short charId = ArrayUtil.parseShort(tokens[pos + 1]);
                            // Needs an id, x, y and an action value. A missing character is
                            // logged, and the line advances in either case.
                            if ((actor = GameController.findCharacter(charId)) != null) {
                                actor.setPosition(ArrayUtil.parseInt(tokens[pos + 2]), ArrayUtil.parseInt(tokens[pos + 3]));
                                actor.setAction(ArrayUtil.parseInt(tokens[pos + 4]));
                            } else {
                                System.out.println("\u77ac\u79fb\u5bf9\u8c61\u4e0d\u5b58\u5728\uff01");
                            }
                            advanceStep(0);
                            return;
                        }
                        if (tokens[pos].equals("\u8d70\u52a8")) {
                            Actor actor;
                            if ((actor = GameController.findCharacter(ArrayUtil.parseInt(tokens[pos + 1]))) != null) {
                                // tokens.length - pos counts the command word and its arguments. A
                                // count of 5 or 6 means an id, three walk values and an optional
                                // step; 7 or 8 means an id, five values for startMoveTo and an
                                // optional step. Any other count moves nothing but still reaches
                                // advanceStep(1).
                                if (tokens.length - pos == 5 || tokens.length - pos == 6) {
                                    actor.walkInDirection(ArrayUtil.parseInt(tokens[pos + 2]), ArrayUtil.parseInt(tokens[pos + 3]), ArrayUtil.parseByte(tokens[pos + 4]));
                                    if (tokens.length - pos >= 6) {
                                        actor.step = ArrayUtil.parseByte(tokens[pos + 5]);
                                    }
                                } else if (tokens.length - pos == 7 || tokens.length - pos == 8) {
                                    actor.startMoveTo(ArrayUtil.parseInt(tokens[pos + 2]), ArrayUtil.parseInt(tokens[pos + 3]), ArrayUtil.parseInt(tokens[pos + 4]), ArrayUtil.parseInt(tokens[pos + 5]), (byte) 0, ArrayUtil.parseByte(tokens[pos + 6]));
                                    if (tokens.length - pos >= 8) {
                                        actor.step = ArrayUtil.parseByte(tokens[pos + 7]);
                                    }
                                }
                                // Mode 1 moves on only during a continuous run; otherwise the line
                                // waits for outside code to advance it.
                                advanceStep(1);
                                return;
                            }
                            System.out.println("\u8981\u8d70\u52a8\u7684\u4eba\u7269\u4e0d\u5b58\u5728\uff01");
                            // Mode 2 moves on at once unless a continuous run still has pending
                            // lines, in which case it only counts down by one. Example: with
                            // pendingSteps 0 it advances; with pendingSteps 2 it drops to 1 and
                            // stays on the line.
                            advanceStep(2);
                            return;
                        }
                        if (tokens[pos].equals("\u8f6c\u5411")) {
                            Actor actor;
                            short charId = ArrayUtil.parseShort(tokens[pos + 1]);
                            // A missing character is skipped without a log, and the line advances
                            // either way.
                            if ((actor = GameController.findCharacter(charId)) != null) {
                                actor.setAction(ArrayUtil.parseByte(tokens[pos + 2]));
                            }
                            advanceStep(0);
                            return;
                        }
                        if (tokens[pos].equals("\u9009\u62e9")) {
                            // Every token after the command word becomes a choice, in order. The
                            // panel opens with type 2, and the line waits without advancing.
                            String[] choices = new String[tokens.length - (pos + 1)];
                            for (int i = pos + 1; i < tokens.length; i++) {
                                choices[i - (pos + 1)] = tokens[i];
                            }
                            DialogPanel.show((byte) 2, choices);
                            return;
                        }
                        // Stops at once without adding the event to the finished list.
                        if (tokens[pos].equals("\u7ed3\u675f\u811a\u672c")) {
                            stopScript();
                            return;
                        }
                        if (tokens[pos].equals("\u7ed3\u5c40")) {
                            // Returns without advancing, so the script stays on this line until
                            // outside code moves it.
                            return;
                        }
                        if (tokens[pos].equals("\u6296\u52a8")) {
                            // Starting and stopping the shake both fall through to the final
                            // advance.
                            BattleScene.startShake();
                        } else if (tokens[pos].equals("\u6296\u52a8\u505c")) {
                            BattleScene.stopShake();
                        } else {
                            if (tokens[pos].equals("\u52a0\u5165")) {
                                Actor actor;
                                // Only a character on Actor.ALLY_SIDE is sent toward the hero's
                                // current x and y, and that case returns without advancing. A
                                // missing or non-ally character is logged, and the line advances.
                                if ((actor = GameController.findCharacter(ArrayUtil.parseInt(tokens[pos + 1]))) != null && actor.side == Actor.ALLY_SIDE) {
                                    actor.startMoveTo(ArrayUtil.parseInt(tokens[pos + 2]), SaveData.hero.x, SaveData.hero.y, -1, (byte) 1, 1);
                                    return;
                                } else {
                                    if (actor == null) {
                                        System.out.println("\u6307\u5b9a\u52a0\u5165\u961f\u4f0d\u7684\u4eba\u7269\u4e0d\u5b58\u5728!");
                                    } else {
                                        System.out.println("\u6307\u5b9a\u52a0\u5165\u961f\u4f0d\u7684\u4eba\u7269\u4e0d\u662fNPC!");
                                    }
                                    advanceStep(0);
                                    return;
                                }
                            }
                            if (tokens[pos].equals("\u79bb\u5f00")) {
                                int charId = ArrayUtil.parseInt(tokens[pos + 1]);
                                Actor actor = null;
                                // The leaving character is looked up in SaveData.teamRoles by its
                                // timer field rather than through findCharacter. It is first
                                // placed on the hero, then sent off using four target values, and
                                // the line waits.
                                for (int i = 0; SaveData.teamRoles != null && i < SaveData.teamRoles.length; i++) {
                                    if (charId == SaveData.teamRoles[i].timer) {
                                        actor = SaveData.teamRoles[i];
                                        break;
                                    }
                                }
                                if (actor != null) {
                                    actor.setPosition(SaveData.hero.x, SaveData.hero.y);
                                    actor.startMoveTo(ArrayUtil.parseInt(tokens[pos + 2]), ArrayUtil.parseInt(tokens[pos + 3]), ArrayUtil.parseInt(tokens[pos + 4]), ArrayUtil.parseInt(tokens[pos + 5]), (byte) 2, 1);
                                    return;
                                } else {
                                    System.out.println("\u6307\u5b9a\u79bb\u5f00\u961f\u4f0d\u7684\u4eba\u7269\u4e0d\u5b58\u5728!");
                                    advanceStep(0);
                                    return;
                                }
                            }
                            if (tokens[pos].equals("\u6539\u53d8\u5c5e\u6027")) {
                                short charId = ArrayUtil.parseShort(tokens[pos + 1]);
                                int statIdx;
                                // Only the hero's own id is accepted, and the stat index must be
                                // below stats.length; otherwise nothing changes. The delta is
                                // added, so a negative value lowers the stat.
                                if (charId == SaveData.hero.timer && (statIdx = ArrayUtil.parseInt(tokens[pos + 2])) < SaveData.hero.stats.length) {
                                    int delta = ArrayUtil.parseInt(tokens[pos + 3]);
                                    SaveData.hero.stats[statIdx] += delta;
                                }
                                advanceStep(0);
                                return;
                            }
                            if (tokens[pos].equals("\u79fb\u9664\u4eba\u7269")) {
                                int charId;
                                BattleRole role;
                                // The character that is found is cast to BattleRole before it is
                                // unregistered. A missing one is logged, and the line advances
                                // either way.
                                if ((role = (BattleRole) GameController.findCharacter(charId = ArrayUtil.parseInt(tokens[pos + 1]))) != null) {
                                    BattleRole.unregister(role);
                                } else {
                                    System.out.println("\u8981\u79fb\u9664\u7684\u4eba\u7269\u4e0d\u5b58\u5728\uff01");
                                }
                                advanceStep(0);
                                return;
                            }
                            if (tokens[pos].equals("\u64ad\u653e\u52a8\u4f5c")) {
                                Actor actor;
                                if ((actor = GameController.findCharacter(ArrayUtil.parseInt(tokens[pos + 1]))) != null) {
                                    actor.startRetreat(ArrayUtil.parseInt(tokens[pos + 2]), ArrayUtil.parseInt(tokens[pos + 3]), ArrayUtil.parseInt(tokens[pos + 4]), true);
                                    advanceStep(1);
                                    return;
                                }
                                System.out.println("\u6307\u5b9a\u64ad\u653e\u52a8\u4f5c\u7684\u4eba\u7269\u4e0d\u5b58\u5728\uff01");
                                advanceStep(2);
                                return;
                            }
                            if (tokens[pos].equals("\u8f7d\u5165\u4eba\u7269")) {
                                // The role id must appear in BattleScene.roleIds. The new role
                                // gets the id and three values, and a fifth argument of 1 makes it
                                // active while any other value leaves it inactive.
                                if (GameData.indexOfShort(BattleScene.roleIds, ArrayUtil.parseInt(tokens[pos + 1])) >= 0) {
                                    BattleRole role = new BattleRole(ArrayUtil.parseInt(tokens[pos + 1]), ArrayUtil.parseInt(tokens[pos + 2]), ArrayUtil.parseInt(tokens[pos + 3]), ArrayUtil.parseInt(tokens[pos + 4]));
                                    role.active = ArrayUtil.parseInt(tokens[pos + 5]) == 1;
                                    BattleRole.register(role);
                                } else {
                                    System.out.println("\u6301\u4e45\u6570\u636e\u4e2d\u672a\u627e\u5230\u8981\u8f7d\u5165\u7684\u4eba\u7269ID");
                                }
                                advanceStep(0);
                                return;
                            }
                            if (tokens[pos].equals("\u50a8\u5b58\u8fdb\u5ea6")) {
                                // Opens the save menu and falls through to the final advance, so
                                // the script does not wait for the menu to close.
                                GameCanvas.instance.worldScreen.pushScreen(new SaveLoadMenu((byte) 0));
                            } else {
                                if (tokens[pos].equals("\u6539\u53d8\u91d1\u94b1")) {
                                    // The new total is clamped at zero. Example: money of 50 with
                                    // a change of -80 ends at 0.
                                    SaveData.money += ArrayUtil.parseInt(tokens[pos + 1]);
                                    if (SaveData.money < 0) {
                                        SaveData.money = 0;
                                    }
                                    advanceStep(0);
                                    return;
                                }
                                if (tokens[pos].equals("\u5e73\u79fb")) {
                                    Actor actor;
                                    if ((actor = GameController.findCharacter(ArrayUtil.parseInt(tokens[pos + 1]))) != null) {
                                        // Direction 0 passes (0, amount), 1 passes (0, -amount), 2
                                        // passes (-amount, 0) and 3 passes (amount, 0) to
                                        // Actor.moveSafely. Any other direction moves nothing, and
                                        // the line advances either way.
                                        byte direction = ArrayUtil.parseByte(tokens[pos + 2]);
                                        short amount = ArrayUtil.parseShort(tokens[pos + 3]);
                                        if (direction == 0) {
                                            Actor.moveSafely(actor, 0, amount, false);
                                        } else if (direction == 1) {
                                            Actor.moveSafely(actor, 0, -amount, false);
                                        } else if (direction == 2) {
                                            Actor.moveSafely(actor, -amount, 0, false);
                                        } else if (direction == 3) {
                                            Actor.moveSafely(actor, amount, 0, false);
                                        }
                                    } else {
                                        System.out.println("\u5e73\u79fb\u5bf9\u8c61\u4e0d\u5b58\u5728\uff01");
                                    }
                                    advanceStep(0);
                                    return;
                                }
                                if (tokens[pos].equals("\u8fde\u7eed\u6267\u884c")) {
                                    // Advances first and only then sets both counts, so the
                                    // advance does not use up the new run, and the run covers the
                                    // lines that follow. Example: N of 3 lets animated commands in
                                    // the next three lines move on without waiting.
                                    advanceStep(0);
                                    this.continuousSteps = ArrayUtil.parseShort(tokens[pos + 1]);
                                    this.pendingSteps = this.continuousSteps;
                                    return;
                                }
                                if (tokens[pos].equals("\u52a0\u5165\u4efb\u52a1")) {
                                    // Each remaining token is accepted as a task id, and then a
                                    // single popup is shown no matter how many ids there were.
                                    for (int i = pos + 1; i < tokens.length; i++) {
                                        Stats.acceptTask(ArrayUtil.parseShort(tokens[i]));
                                    }
                                    PopupDialog.showTimed("\u6709\u4efb\u52a1\u52a0\u5165\uff01");
                                } else {
                                    if (tokens[pos].equals("\u79fb\u9664\u4efb\u52a1")) {
                                        // Completes one task and returns without advancing.
                                        Stats.completeTask(ArrayUtil.parseShort(tokens[pos + 1]));
                                        return;
                                    }
                                    if (tokens[pos].equals("\u5207\u6362\u7126\u70b9")) {
                                        byte focusType;
                                        // Type 0 focuses on a point, and type 1 on a character.
                                        // The speed defaults to the hero's speed when the optional
                                        // token is missing. Both forms return without advancing
                                        // and wait for outside code; a missing character or an
                                        // unknown type starts no focus and advances at once.
                                        if ((focusType = ArrayUtil.parseByte(tokens[pos + 1])) == 0) {
                                            short speed = (short) SaveData.hero.speed;
                                            if (tokens.length - pos >= 5) {
                                                speed = ArrayUtil.parseShort(tokens[pos + 4]);
                                            }
                                            BattleScene.setFocusPoint(ArrayUtil.parseInt(tokens[pos + 2]), ArrayUtil.parseInt(tokens[pos + 3]), speed, true);
                                            return;
                                        }
                                        if (focusType == 1) {
                                            Actor actor;
                                            int charId;
                                            if ((actor = GameController.findCharacter(charId = ArrayUtil.parseInt(tokens[pos + 2]))) == null) {
                                                System.out.println("\u7126\u70b9\u5bf9\u8c61\u4e0d\u5b58\u5728\uff0c\u4eba\u7269\u7f16\u53f7\uff1a" + charId);
                                                advanceStep(0);
                                                return;
                                            }
                                            short speed = (short) SaveData.hero.speed;
                                            if (tokens.length - pos >= 4) {
                                                speed = ArrayUtil.parseShort(tokens[pos + 3]);
                                            }
                                            BattleScene.setFocusMonster(actor, speed, true);
                                        } else {
                                            System.out.println("\u7126\u70b9\u63a7\u5236\u7c7b\u578b\u9519\u8bef");
                                            advanceStep(0);
                                        }
                                        return;
                                    }
                                    if (tokens[pos].equals("\u6062\u590d\u7126\u70b9")) {
                                        // Clears the focus and returns without advancing, waiting
                                        // for outside code.
                                        BattleScene.clearFocus(true);
                                        return;
                                    }
                                    if (tokens[pos].equals("\u6682\u505c")) {
                                        // A positive duration starts the pause and the line waits;
                                        // advanceScript later ends the pause and advances. Zero or
                                        // a negative value advances at once. Example: 1500 waits
                                        // until more than 1500 ms have passed.
                                        this.pauseDuration = ArrayUtil.parseShort(tokens[pos + 1]);
                                        if (this.pauseDuration > 0) {
                                            this.pauseStartTime = System.currentTimeMillis();
                                            this.paused = true;
                                            return;
                                        }
                                        advanceStep(0);
                                        return;
                                    }
                                    if (tokens[pos].equals("\u8f7d\u5165\u654c\u4eba")) {
                                        // Registers one enemy built from four numeric arguments
                                        // and falls through to the advance.
                                        Bullet.register(new Bullet(ArrayUtil.parseInt(tokens[pos + 1]), ArrayUtil.parseInt(tokens[pos + 2]), ArrayUtil.parseInt(tokens[pos + 3]), ArrayUtil.parseInt(tokens[pos + 4]), 0));
                                    } else if (tokens[pos].equals("\u81ea\u52a8\u4e8b\u4ef6")) {
                                        // Logs when loadAutoEvents has not filled the static pool.
                                        // The line advances in either case.
                                        if (autoEvents == null) {
                                            System.out.println("\u81ea\u52a8\u4e8b\u4ef6\u6570\u636e\u4e3a\u7a7a\uff01");
                                        }
                                    } else {
                                        if (tokens[pos].equals("\u64ad\u653e\u52a8\u753b")) {
                                            // Plays a popup effect from a name and four values and
                                            // then calls advanceStep(1), so the line waits unless
                                            // a continuous run is active.
                                            BattleScene.addPopupEffect(tokens[pos + 1], ArrayUtil.parseInt(tokens[pos + 2]), ArrayUtil.parseInt(tokens[pos + 3]), ArrayUtil.parseByte(tokens[pos + 4]), ArrayUtil.parseByte(tokens[pos + 5]));
                                            advanceStep(1);
                                            return;
                                        }
                                        if (tokens[pos].equals("\u64ad\u653e\u97f3\u6548")) {
                                            // The sound effect and music commands fall through to
                                            // the final advance.
                                            GameCanvas.playEffect(tokens[pos + 1], ArrayUtil.parseInt(tokens[pos + 2]));
                                        } else if (tokens[pos].equals("\u80cc\u666f\u97f3\u4e50")) {
                                            GameCanvas.playBgm(tokens[pos + 1]);
                                        } else if (tokens[pos].equals("\u6062\u590d\u80cc\u666f\u97f3\u4e50") || tokens[pos].equals("\u6062\u590d\u573a\u666f\u97f3\u4e50")) {
                                            GameCanvas.resumeBgm();
                                        } else if (tokens[pos].equals("\u53d1\u9001")) {
                                            // Pauses GameController and opens the purchase screen,
                                            // then waits without advancing.
                                            GameController.paused = true;
                                            GameCanvas.instance.worldScreen.pushScreen(new PurchaseScreen(ArrayUtil.parseByte(tokens[pos + 1])));
                                            return;
                                        } else if (tokens[pos].equals("\u6362\u52a8\u4f5c")) {
                                            Actor actor;
                                            if ((actor = GameController.findCharacter(ArrayUtil.parseInt(tokens[pos + 1]))) != null) {
                                                // A missing character is logged, and the line
                                                // advances either way.
                                                actor.setActionIndex(ArrayUtil.parseShort(tokens[pos + 2]));
                                            } else {
                                                System.out.println("\u6362\u52a8\u4f5c\u4eba\u7269\u4e0d\u5b58\u5728\uff01");
                                            }
                                            advanceStep(0);
                                            return;
                                        } else if (tokens[pos].equals("\u6253\u5f00\u754c\u9762")) {
                                            // Falls through to the final advance, as do closing
                                            // the interface and updating the shop rule.
                                            GameCanvas.instance.worldScreen.changeScene(ArrayUtil.parseByte(tokens[pos + 1]));
                                        } else if (tokens[pos].equals("\u5173\u95ed\u754c\u9762")) {
                                            GameCanvas.instance.worldScreen.reset();
                                        } else if (tokens[pos].equals("\u66f4\u65b0\u5546\u5e97")) {
                                            ShopPanel.setRule(ArrayUtil.parseByte(tokens[pos + 1]), ArrayUtil.parseByte(tokens[pos + 2]), ArrayUtil.parseByte(tokens[pos + 3]));
                                        } else {
                                            if (tokens[pos].equals("\u6539\u540d")) {
                                                short charId = ArrayUtil.parseShort(tokens[pos + 1]);
                                                String name = tokens[pos + 2];
                                                Actor actor;
                                                if ((actor = GameController.findCharacter(charId)) != null) {
                                                    // Renames are kept in the parallel arrays cnIds and
                                                    // cnNames. For an id that is already renamed, giving
                                                    // the default name from BattleScene.roleNames
                                                    // removes its entry from both arrays, and any other
                                                    // name replaces the stored one. A first rename
                                                    // appends to both arrays.
                                                    if (ArrayUtil.contains(SaveData.cnIds, charId)) {
                                                        for (int i = 0; i < SaveData.cnIds.length; i++) {
                                                            if (SaveData.cnIds[i] == charId) {
                                                                short roleIdx = GameData.indexOfShort(BattleScene.roleIds, charId);
                                                                if (BattleScene.roleNames[roleIdx].equals(name)) {
                                                                    SaveData.cnIds = ArrayUtil.removeAt(SaveData.cnIds, i);
                                                                    SaveData.cnNames = ArrayUtil.removeAt(SaveData.cnNames, i);
                                                                } else {
                                                                    SaveData.cnNames[i] = tokens[pos + 2];
                                                                }
                                                                break;
                                                            }
                                                        }
                                                    } else {
                                                        SaveData.cnIds = ArrayUtil.append(SaveData.cnIds, ArrayUtil.parseShort(tokens[pos + 1]));
                                                        SaveData.cnNames = ArrayUtil.append(SaveData.cnNames, tokens[pos + 2]);
                                                    }
                                                    System.out.println("\u6539\u540d\u6570\u7ec4\u957f\u5ea6\uff1a" + SaveData.cnIds.length);
                                                } else {
                                                    System.out.println("\u672a\u627e\u5230\u6539\u540d\u76ee\u6807\u4eba\u7269\uff01");
                                                }
                                                advanceStep(0);
                                                return;
                                            }
                                            if (tokens[pos].equals("\u8fdb\u5165\u6218\u6597")) {
                                                byte battleType;
                                                // Type 1 enters a scripted battle directly. Type 2
                                                // enters only when an enemy with the given id is
                                                // present, and records the expected result. A
                                                // battle that starts returns without advancing, so
                                                // the script resumes only when outside code
                                                // advances it; one that cannot start advances at
                                                // once.
                                                if ((battleType = ArrayUtil.parseByte(tokens[pos + 1])) == 1) {
                                                    GameController.inFight = true;
                                                    GameController.battleType = battleType;
                                                    System.out.println("\u8fdb\u5165\u811a\u672c\u6218\u6597\uff08\u7c7b\u578b1\uff09\uff01\u6682\u505c\u6267\u884c\u811a\u672c.");
                                                    return;
                                                }
                                                if (battleType == 2) {
                                                    short monsterId = ArrayUtil.parseShort(tokens[pos + 2]);
                                                    byte result = ArrayUtil.parseByte(tokens[pos + 3]);
                                                    // Searches Bullet.enemies for the first enemy with
                                                    // this id. That enemy becomes the battle target, and
                                                    // the result byte is stored as
                                                    // GameController.endHpPercent.
                                                    for (int i = 0; Bullet.enemies != null && i < Bullet.enemies.size(); i++) {
                                                        Bullet bullet;
                                                        if ((bullet = (Bullet) Bullet.enemies.elementAt(i)).enemyId == monsterId) {
                                                            GameController.battleTarget = bullet;
                                                            GameController.endHpPercent = result;
                                                            GameController.inFight = true;
                                                            break;
                                                        }
                                                    }
                                                    if (GameController.inFight) {
                                                        GameController.battleType = battleType;
                                                        System.out.println("\u8fdb\u5165\u811a\u672c\u6218\u6597\uff08\u7c7b\u578b2\uff09\uff01\u6682\u505c\u6267\u884c\u811a\u672c.");
                                                        return;
                                                    } else {
                                                        System.out.println("\u8fdb\u5165\u811a\u672c\u6218\u6597\uff08\u7c7b\u578b2\uff09\u5931\u8d25\uff0c\u9519\u8bef\u7801\uff1a" + monsterId);
                                                        advanceStep(0);
                                                        return;
                                                    }
                                                } else {
                                                    advanceStep(0);
                                                    return;
                                                }
                                            } else if (tokens[pos].equals("\u8868\u60c5")) {
                                                Actor actor;
                                                if ((actor = GameController.findCharacter(ArrayUtil.parseInt(tokens[pos + 1]))) != null) {
                                                    // Shows an emotion on the character and calls
                                                    // advanceStep(1). A missing character is logged and
                                                    // advanceStep(2) is used instead.
                                                    BattleScene.addEmotion(actor, ArrayUtil.parseInt(tokens[pos + 2]));
                                                    advanceStep(1);
                                                    return;
                                                }
                                                System.out.println("\u91ca\u653e\u8868\u60c5\u7684\u4eba\u7269\u4e0d\u5b58\u5728\uff01");
                                                advanceStep(2);
                                                return;
                                            } else if (tokens[pos].equals("\u4eba\u53d8\u602a")) {
                                                short roleId = ArrayUtil.parseShort(tokens[pos + 1]);
                                                short monsterId = ArrayUtil.parseShort(tokens[pos + 2]);
                                                Actor actor;
                                                // Hides the character, registers an enemy of the
                                                // given id at the character's x, y and state, and
                                                // then unregisters the character as a BattleRole.
                                                if ((actor = GameController.findCharacter(roleId)) != null) {
                                                    actor.visible = false;
                                                    Bullet bullet;
                                                    Bullet.register(bullet = new Bullet(monsterId, actor.x, actor.y, actor.state, 0));
                                                    BattleRole.unregister((BattleRole) actor);
                                                } else {
                                                    System.out.println("\u6307\u5b9a\u53d8\u602a\u7684\u4eba\u7269\u4e0d\u5b58\u5728\uff01");
                                                }
                                                advanceStep(0);
                                                return;
                                            } else if (tokens[pos].equals("\u602a\u53d8\u4eba")) {
                                                short monsterId = ArrayUtil.parseShort(tokens[pos + 1]);
                                                short roleId = ArrayUtil.parseShort(tokens[pos + 2]);
                                                boolean found = false;
                                                // The reverse change: the first enemy with the id is
                                                // replaced by a new role at its x, y and state. When
                                                // no such enemy is found, this is logged, and the
                                                // line advances in either case.
                                                for (int i = 0; Bullet.enemies != null && i < Bullet.enemies.size(); i++) {
                                                    Bullet bullet;
                                                    if ((bullet = (Bullet) Bullet.enemies.elementAt(i)).enemyId == monsterId) {
                                                        BattleRole.register(new BattleRole(roleId, bullet.x, bullet.y, bullet.state));
                                                        Bullet.unregister(bullet);
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                                if (!found) {
                                                    System.out.println("\u602a\u53d8\u4eba\u5931\u8d25\uff0c\u6570\u636e\uff1a" + monsterId + " " + roleId);
                                                }
                                                advanceStep(0);
                                                return;
                                            } else if (tokens[pos].equals("\u8fdb\u653b\u6a21\u5f0f")) {
                                                // Starts the status bar with one byte argument and
                                                // falls through to the advance.
                                                StatusBar.start(ArrayUtil.parseByte(tokens[pos + 1]));
                                                System.out.println("\u8fdb\u5165\u8fdb\u653b\u6a21\u5f0f\uff01");
                                            } else {
                                                if (tokens[pos].equals("\u5fc5\u8d25\u6218\u6597")) {
                                                    // Sets GameController.inEvent. When an argument
                                                    // follows, it also stores a count, the start time
                                                    // and a value, then waits without advancing.
                                                    GameController.inEvent = true;
                                                    if (tokens.length > pos + 1) {
                                                        GameController.pendingCount = ArrayUtil.parseByte(tokens[pos + 1]);
                                                        GameController.pendingTime = System.currentTimeMillis();
                                                        GameController.pendingValue = ArrayUtil.parseShort(tokens[pos + 2]);
                                                    }
                                                    System.out.println("\u8fdb\u5165\u5fc5\u8d25\u6218\u6597\uff01\u6682\u505c\u6267\u884c\u811a\u672c.");
                                                    return;
                                                }
                                                if (tokens[pos].equals("\u5f00\u542f\u7535\u5f71")) {
                                                    // Both film transitions return without advancing.
                                                    BlackBarTransition.begin();
                                                    return;
                                                }
                                                if (tokens[pos].equals("\u5173\u95ed\u7535\u5f71")) {
                                                    BlackBarTransition.close();
                                                    return;
                                                }
                                                if (tokens[pos].equals("\u6309\u952e\u63d0\u793a")) {
                                                    int[] keys = null;
                                                    // Key codes start at the fourth token after the
                                                    // command word. Each passes through mapCode and is
                                                    // then handed over together with the name and two
                                                    // values.
                                                    for (int i = 4; pos + i < tokens.length; i++) {
                                                        keys = ArrayUtil.append(keys, mapCode(ArrayUtil.parseInt(tokens[pos + i])));
                                                    }
                                                    BattleScene.startEffect(tokens[pos + 1], ArrayUtil.parseInt(tokens[pos + 2]), ArrayUtil.parseInt(tokens[pos + 3]), keys);
                                                    return;
                                                }
                                                if (tokens[pos].equals("\u5f00\u542f\u5c5e\u6027")) {
                                                    // Each of these sets a single SaveData interface
                                                    // flag, or all of them through setAllFlags, and then
                                                    // falls through to the final advance.
                                                    SaveData.openRoleInfoUI = true;
                                                } else if (tokens[pos].equals("\u5f00\u542f\u6b66\u5668")) {
                                                    SaveData.openWeaponUI = true;
                                                } else if (tokens[pos].equals("\u5f00\u542f\u5730\u56fe")) {
                                                    SaveData.openMapUI = true;
                                                } else if (tokens[pos].equals("\u5f00\u542f\u7cfb\u7edf")) {
                                                    SaveData.openSysUI = true;
                                                } else if (tokens[pos].equals("\u5f00\u542f\u5feb\u6377")) {
                                                    SaveData.openShortCutUI = true;
                                                } else if (tokens[pos].equals("\u5f00\u542f\u8c03\u67e5")) {
                                                    SaveData.openFindUI = true;
                                                } else if (tokens[pos].equals("\u5168\u90e8\u5173\u95ed") || tokens[pos].equals("\u5173\u95ed\u6240\u6709")) {
                                                    SaveData.setAllFlags(false);
                                                } else if (tokens[pos].equals("\u5168\u90e8\u5f00\u542f") || tokens[pos].equals("\u5f00\u542f\u6240\u6709")) {
                                                    SaveData.setAllFlags(true);
                                                } else if (tokens[pos].equals("\u6309\u952e")) {
                                                    // Dispatches one key code to the world screen after
                                                    // passing it through mapCode.
                                                    GameCanvas.instance.worldScreen.dispatchKey(mapCode(ArrayUtil.parseInt(tokens[pos + 1])));
                                                } else if (tokens[pos].equals("\u64cd\u4f5c\u673a\u5173")) {
                                                    // Operates a trap through ItemPanel.operate with two
                                                    // values and falls through to the advance.
                                                    ItemPanel.operate(ArrayUtil.parseInt(tokens[pos + 1]), ArrayUtil.parseInt(tokens[pos + 2]));
                                                } else {
                                                    if (tokens[pos].equals("\u5730\u9762\u7269\u54c1")) {
                                                        short type;
                                                        // Type 1 spawns {1, extra} and type 2 spawns {2,
                                                        // weaponId, quality} at the given x and y, while any
                                                        // other type spawns nothing. The line advances in
                                                        // every case.
                                                        if ((type = ArrayUtil.parseShort(tokens[pos + 1])) == 1) {
                                                            short extra = ArrayUtil.parseShort(tokens[pos + 2]);
                                                            int x = ArrayUtil.parseInt(tokens[pos + 3]);
                                                            int y = ArrayUtil.parseInt(tokens[pos + 4]);
                                                            FloatingReward.spawn(new short[]{1, extra}, x, y, false);
                                                        } else if (type == 2) {
                                                            short weaponId = ArrayUtil.parseShort(tokens[pos + 2]);
                                                            short quality = ArrayUtil.parseShort(tokens[pos + 3]);
                                                            int x = ArrayUtil.parseInt(tokens[pos + 4]);
                                                            int y = ArrayUtil.parseInt(tokens[pos + 5]);
                                                            FloatingReward.spawn(new short[]{2, weaponId, quality}, x, y, false);
                                                        }
                                                        advanceStep(0);
                                                        return;
                                                    }
                                                    if (tokens[pos].equals("\u5b8c\u5168\u6062\u590d")) {
                                                        // Restoring the hero and opening a shop both fall
                                                        // through to the final advance.
                                                        SaveData.hero.restoreStats();
                                                    } else if (tokens[pos].equals("\u6253\u5f00\u5546\u5e97")) {
                                                        GameCanvas.instance.worldScreen.pushScreen(new ShopPanel(ArrayUtil.parseByte(tokens[pos + 1]), ArrayUtil.parseInt(tokens[pos + 2])));
                                                    } else {
                                                        if (tokens[pos].equals("\u6253\u5f00\u5927\u5730\u56fe")) {
                                                            // Pauses GameController and pushes the map screen,
                                                            // then waits.
                                                            GameController.paused = true;
                                                            GameCanvas.instance.worldScreen.pushScreen(new MapScreen(ArrayUtil.parseByte(tokens[pos + 1])));
                                                            return;
                                                        }
                                                        if (tokens[pos].equals("\u7ed3\u675f\u6e38\u620f")) {
                                                            // Marks the current difficulty as passed and saves
                                                            // the header only the first time, so a repeat skips
                                                            // the save. It then sets needsClear and waits.
                                                            short modelIdx = GameData.indexOfByte(GameData.friendData, SaveData.difficultyNumber);
                                                            if (!SaveData.modelPass[modelIdx]) {
                                                                SaveData.modelPass[modelIdx] = true;
                                                                SaveData.saveHeader();
                                                            }
                                                            GameCanvas.instance.worldScreen.needsClear = true;
                                                            return;
                                                        }
                                                        if (tokens[pos].equals("\u5236\u4f5c\u4eba\u5458")) {
                                                            // Starts ChapterIntro with 1 and waits.
                                                            ChapterIntro.start(1);
                                                            return;
                                                        }
                                                        if (tokens[pos].equals("\u5f00\u542f\u6a21\u5f0f")) {
                                                            byte modeType2;
                                                            // Opens the story mode for types below 3, while a
                                                            // larger type is only logged. The line advances in
                                                            // both cases.
                                                            if ((modeType2 = ArrayUtil.parseByte(tokens[pos + 1])) < 3) {
                                                                SaveData.openStory(modeType2);
                                                            } else {
                                                                System.out.println("\u4e0d\u5b58\u5728\u7684\u6a21\u5f0f\u7c7b\u578b\uff0c\u9519\u8bef\u7801\uff1a" + modeType2);
                                                            }
                                                            advanceStep(0);
                                                            return;
                                                        }
                                                        if (tokens[pos].equals("\u5b8c\u6210\u6311\u6218")) {
                                                            // Records a challenge win and falls through to the
                                                            // advance.
                                                            Panel.recordChallengeWin(ArrayUtil.parseByte(tokens[pos + 1]));
                                                        } else {
                                                            if (tokens[pos].equals("\u5012\u8ba1\u65f6")) {
                                                                // Starts the countdown and returns without
                                                                // advancing.
                                                                GameController.startTimer(ArrayUtil.parseInt(tokens[pos + 1]));
                                                                return;
                                                            }
                                                            if (tokens[pos].equals("\u8c03\u7528\u4e8b\u4ef6")) {
                                                                short evtId = ArrayUtil.parseShort(tokens[pos + 1]);
                                                                int evtIdx = -1;
                                                                // Looks up the id among this runner's loaded events.
                                                                // When it is found, the current script stops and the
                                                                // target starts from its first line with fresh
                                                                // state. That first line runs on a later
                                                                // advanceScript call, because the running loop is
                                                                // already past index 0. The calling event is not
                                                                // added to the finished list.
                                                                for (int i = 0; this.events != null && i < this.events.length; i++) {
                                                                    if (this.events[i].id == evtId) {
                                                                        evtIdx = i;
                                                                        break;
                                                                    }
                                                                }
                                                                if (evtIdx >= 0) {
                                                                    stopScript();
                                                                    startEvent(this.events[evtIdx]);
                                                                    return;
                                                                }
                                                                System.out.println("\u5f53\u524d\u573a\u666f\u4e0d\u5b58\u5728\u6307\u5b9a\u4e8b\u4ef6\uff01");
                                                                advanceStep(0);
                                                                return;
                                                            }
                                                            if (tokens[pos].equals("\u9ed1\u5c4f")) {
                                                                byte blackType;
                                                                // Type 1 takes an optional image only when exactly
                                                                // three tokens are present. Type 2 targets a line: a
                                                                // positive offset counts from the current line, and
                                                                // anything else gives 0. Example: stepIndex 10 with
                                                                // offset 3 gives 13. Types 3 and 4 pass a number or
                                                                // a text. Every valid type waits, and an unknown
                                                                // type is logged and advances.
                                                                if ((blackType = ArrayUtil.parseByte(tokens[pos + 1])) == 1) {
                                                                    String imgPath = null;
                                                                    if (tokens.length - pos == 3) {
                                                                        imgPath = tokens[pos + 2];
                                                                    }
                                                                    ActionHelper.show(blackType, imgPath, 0, 0, null);
                                                                    return;
                                                                } else if (blackType == 2) {
                                                                    int stepOffset = ArrayUtil.parseInt(tokens[pos + 3]);
                                                                    int targetStep = stepOffset > 0 ? stepIndex + stepOffset : 0;
                                                                    ActionHelper.show(blackType, tokens[pos + 2], targetStep, 0, null);
                                                                    return;
                                                                } else if (blackType == 3) {
                                                                    ActionHelper.show(blackType, tokens[pos + 2], 0, ArrayUtil.parseInt(tokens[pos + 3]), null);
                                                                    return;
                                                                } else if (blackType == 4) {
                                                                    ActionHelper.show(blackType, tokens[pos + 2], 0, 0, tokens[pos + 3]);
                                                                    return;
                                                                } else {
                                                                    System.out.println("\u4e0d\u5b58\u5728\u7684\u9ed1\u5c4f\u7c7b\u578b\uff01");
                                                                    advanceStep(0);
                                                                    return;
                                                                }
                                                            } else if (tokens[pos].equals("\u66f4\u6539\u9ed1\u5c4f\u4fe1\u606f")) {
                                                                // Updating the message and finishing the black
                                                                // screen both return without advancing.
                                                                ActionHelper.updateMessage(tokens[pos + 1]);
                                                                return;
                                                            } else if (tokens[pos].equals("\u7ed3\u675f\u9ed1\u5c4f")) {
                                                                ActionHelper.finish();
                                                                return;
                                                            } else if (tokens[pos].equals("\u9a7e\u9a76\u6a21\u5f0f")) {
                                                                int destroyId = 0;
                                                                // The destroy id is read only when exactly four
                                                                // tokens are present, and is otherwise 0. The script
                                                                // stops once the drive scene has started.
                                                                if (tokens.length - pos == 4) {
                                                                    destroyId = ArrayUtil.parseInt(tokens[pos + 3]);
                                                                }
                                                                DriveScene.start(ArrayUtil.parseInt(tokens[pos + 1]), ArrayUtil.parseInt(tokens[pos + 2]), destroyId);
                                                                stopScript();
                                                                return;
                                                            } else if (tokens[pos].equals("\u9650\u5236\u5e27\u901f")) {
                                                                // Setting the frame rate to 10 or back to 35 falls
                                                                // through to the advance, as do the flash and the
                                                                // count increase.
                                                                GameCanvas.instance.setFrameRate(10);
                                                            } else if (tokens[pos].equals("\u6062\u590d\u5e27\u901f")) {
                                                                GameCanvas.instance.setFrameRate(35);
                                                            } else if (tokens[pos].equals("\u95ea\u5c4f")) {
                                                                GameController.requestFlash();
                                                            } else if (tokens[pos].equals("\u589e\u52a0\u57fa\u5730\u4eba\u6570")) {
                                                                // Adds the parsed byte to alreadyRescueCount with no
                                                                // clamping.
                                                                SaveData.alreadyRescueCount += ArrayUtil.parseByte(tokens[pos + 1]);
                                                            } else {
                                                                if (tokens[pos].equals("\u663e\u793a\u57fa\u5730\u4eba\u6570")) {
                                                                    // Shows the current count in a popup and waits.
                                                                    PopupDialog.showInfoPersistent("\u5f53\u524d\u57fa\u5730\u4eba\u6570\u4e3a" + SaveData.alreadyRescueCount + "\u4eba");
                                                                    return;
                                                                } else if (tokens[pos].equals("\u5f00\u542f\u6539\u9020\u6280\u672f")) {
                                                                    SaveData.openRemSkill = true;
                                                                } else if (tokens[pos].equals("\u7acb\u5373\u6b7b\u4ea1")) {
                                                                    // Hits the hero, at the hero's own position, for the
                                                                    // value of stats[1], then falls through to the
                                                                    // advance.
                                                                    SaveData.hero.onHit(SaveData.hero.stats[1], SaveData.hero.x, SaveData.hero.y, 0, 1, null);
                                                                } else {
                                                                    if (tokens[pos].equals("\u79fb\u52a8\u4eba\u7269\u5230\u5730\u9762")) {
                                                                        Actor actor;
                                                                        // Passes the character to world.relocateObject. A
                                                                        // missing character is logged, and the line advances
                                                                        // either way.
                                                                        if ((actor = GameController.findCharacter(ArrayUtil.parseInt(tokens[pos + 1]))) != null) {
                                                                            GameController.world.relocateObject(actor);
                                                                        } else {
                                                                            System.out.println("\u8981\u79fb\u52a8\u5230\u5730\u9762\u7684\u89d2\u8272\u672a\u627e\u5230");
                                                                        }
                                                                        advanceStep(0);
                                                                        return;
                                                                    }
                                                                    if (tokens[pos].equals("\u6253\u5f00\u7f51\u9875")) {
                                                                        // Hands the text to Main.instance.exitToUrl and
                                                                        // waits.
                                                                        Main.instance.exitToUrl(tokens[pos + 1]);
                                                                        return;
                                                                    }
                                                                    if (tokens[pos].equals("\u96c6\u9f50\u52cb\u7ae0")) {
                                                                        // Follows the same once-only rule as ending the
                                                                        // game, but for allBadge; a repeat is only logged.
                                                                        short badgeIdx = GameData.indexOfByte(GameData.friendData, SaveData.difficultyNumber);
                                                                        if (!SaveData.allBadge[badgeIdx]) {
                                                                            SaveData.allBadge[badgeIdx] = true;
                                                                            SaveData.saveHeader();
                                                                        } else {
                                                                            System.out.println("\u91cd\u590d\u7684\u96c6\u9f50\u52cb\u7ae0\u64cd\u4f5c\uff0c\u9519\u8bef\u7801\uff1a" + SaveData.difficultyNumber);
                                                                        }
                                                                        advanceStep(0);
                                                                        return;
                                                                    }
                                                                    if (tokens[pos].equals("\u89e3\u9501\u96be\u5ea6")) {
                                                                        // Unlocking a difficulty, strengthening monsters and
                                                                        // the two drive-mode commands all fall through to
                                                                        // the advance.
                                                                        SaveData.unlockDifficulty(ArrayUtil.parseInt(tokens[pos + 1]));
                                                                    } else if (tokens[pos].equals("\u602a\u7269\u5f3a\u5316")) {
                                                                        PlayRecord.addHp();
                                                                    } else if (tokens[pos].equals("\u9a7e\u9a76\u6a21\u5f0f\u52a0\u5165\u7cbe\u7075")) {
                                                                        DriveScene.getInstance().addEnemy(ArrayUtil.parseInt(tokens[pos + 1]));
                                                                    } else if (tokens[pos].equals("\u9a7e\u9a76\u6a21\u5f0f\u91cd\u7f6e\u91d1\u94b1")) {
                                                                        DriveScene.getInstance().undoCoin();
                                                                    } else {
                                                                        if (tokens[pos].equals("\u7784\u51c6\u6a21\u5f0f")) {
                                                                            // Sets worldScreen.subState to 9 and waits.
                                                                            GameCanvas.instance.worldScreen.subState = 9;
                                                                            return;
                                                                        }
                                                                        if (tokens[pos].equals("\u4e0b\u8f7d\u6587\u4ef6")) {
                                                                            // Shows a dialog with a VerificationSuccessHandler
                                                                            // and waits.
                                                                            ScoreUploader.create().showDialog(tokens[pos + 1], new VerificationSuccessHandler());
                                                                            return;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached by actions that finish at once, by conditions that fail without returning, and
        // by any word that matches no command, so such a line is simply skipped.
        advanceStep(0);
    }

    /**
     * Turns a script key number into a key code. The codes 1, 2, 5, 6, 8, 49, 51 and 55 map to
     * themselves, 57 maps to 53, 98 and 99 map to the soft key codes in KeyMap, and anything else
     * maps to 0.
     */
    private static int mapCode(int code) {
        short mapped = 0;
        if (code == 1) {
            mapped = 1;
        } else if (code == 6) {
            mapped = 6;
        } else if (code == 2) {
            mapped = 2;
        } else if (code == 5) {
            mapped = 5;
        } else if (code == 8) {
            mapped = 8;
        } else if (code == 49) {
            mapped = 49;
        } else if (code == 51) {
            mapped = 51;
        } else if (code == 55) {
            mapped = 55;
        } else if (code == 57) {
            mapped = 53;
        } else if (code == 98) {
            mapped = KeyMap.softLeftCode;
        } else if (code == 99) {
            mapped = KeyMap.softRightCode;
        }
        return mapped;
    }

    // ====== 单步推进 ======

    /** 推进指令步长 */
    public final void advanceStep(int mode) {
        // Mode 0 always moves to the next line and uses up one pending step. Mode 1 moves on only
        // during a continuous run and never touches the counts. Mode 2 or higher counts the
        // pending steps down and moves on only when none remain.
        if (mode == 0) {
            this.stepIndex++;
            if (this.pendingSteps > 0) {
                this.pendingSteps--;
            }
        } else if (mode == 1) {
            if (this.continuousSteps > 0) {
                this.stepIndex++;
            }
        } else if (mode >= 2) {
            if (this.pendingSteps > 0) {
                this.pendingSteps--;
            }
            if (this.pendingSteps == 0) {
                this.stepIndex++;
            }
        }
        // Every mode then commits the line's condition outcome: 1 sets conditionFlag to true, 2
        // sets it to false, and 0 keeps it. Example: a failed condition line followed by an
        // opening brace pushes 0, so the block is skipped.
        if (this.branchState == 1) {
            this.conditionFlag = true;
        } else if (this.branchState == 2) {
            this.conditionFlag = false;
        }
        this.branchState = 0;
    }

    /** 重置上次执行行 */
    public final void resetLastStep() {
        // Lets the line at stepIndex run again on the next advanceScript call, even when it is the
        // same line or a lower one.
        this.lastStepIndex = -1;
    }

    /** 直接设置当前指令行 */
    public final void setStepIndex(int index) {
        // The value is truncated to a short. lastStepIndex is not reset, so moving backwards also
        // needs resetLastStep.
        this.stepIndex = (short) index;
    }

    // ====== 事件加载 ======

    /**
     * 从脚本文本加载事件数据。
     */
    public final void loadEvents(String scriptText) {
        ScriptEvent evt;
        // A null text leaves the current events unchanged.
        if (scriptText == null) {
            return;
        }
        Vector eventList = new Vector();
        // eventAmount tells how many numbered blocks to look for, from event1 up to eventN. A
        // block that cannot be found is skipped.
        short totalCount = ArrayUtil.parseShortField(scriptText, "eventAmount");
        for (int i = 0; i < totalCount; i++) {
            String eventBlock;
            if ((eventBlock = ArrayUtil.extractSection(scriptText, new StringBuffer().append("event").append(i + 1).append(":").toString(),
                    new StringBuffer().append("event").append(i + 1).append("End").toString())) != null) {
                short id = ArrayUtil.parseShortField(eventBlock, "id");
                byte type = ArrayUtil.getByte(eventBlock, "type");
                short[] phases = ArrayUtil.getShortArray(eventBlock, "phase");
                short[] prerequisites = ArrayUtil.getShortArray(eventBlock, "preEvent");
                // A phase list holding just 0 means the event has no phase restriction.
                if (phases != null && phases.length == 1 && phases[0] == 0) {
                    phases = null;
                }
                boolean passesPhase = true;
                // Otherwise the event loads only when the current SaveData.phase appears in its
                // list.
                if (phases != null && !ArrayUtil.contains(phases, SaveData.phase)) {
                    passesPhase = false;
                }
                // A prerequisite list holding just 0 means there are none; otherwise preEventsDone
                // must pass.
                if (prerequisites != null && prerequisites.length == 1 && prerequisites[0] == 0) {
                    prerequisites = null;
                }
                // 阶段和前置条件检查，满足则加入事件列表
                if (passesPhase && prerequisites != null) {
                    passesPhase = preEventsDone(prerequisites);
                }
                if (passesPhase) {
                    String name = ArrayUtil.readString(eventBlock, "name");
                    short[] area = ArrayUtil.getShortArray(eventBlock, "area");
                    boolean auto = ArrayUtil.readBoolean(eventBlock, "auto");
                    boolean loop = ArrayUtil.readBoolean(eventBlock, "loop");
                    boolean enable = ArrayUtil.readBoolean(eventBlock, "enable");
                    String[][] script = ArrayUtil.readScripts(eventBlock, "script:", "scriptEnd", null);
                    // Events without an area are dropped. The phase test here repeats the one
                    // above.
                    if (area != null && (phases == null || phases != null && ArrayUtil.contains(phases, SaveData.phase))) {
                        evt = new ScriptEvent();
                        evt.id = id;
                        evt.type = type;
                        evt.name = name;
                        evt.area = area;
                        evt.auto = auto;
                        evt.loop = loop;
                        evt.enabled = enable;
                        evt.script = script;
                        eventList.addElement(evt);
                    }
                }
            }
        }
        // The list replaces events only when at least one event loaded; when none did, the
        // previous events stay.
        if (eventList.size() > 0) {
            this.events = new ScriptEvent[eventList.size()];
            eventList.copyInto(this.events);
        }
    }

    /**
     * 加载自动事件文件。
     */
    public static void loadAutoEvents() {
        String text;
        String name;
        // Loads only while autoEvents is still null, so a pool that is already filled is kept. A
        // missing file leaves the pool null, and a later call tries again.
        if (autoEvents == null) {
            ScriptEvent evt;
            if ((text = ArrayUtil.readText("/data/autoEvent.txt")) == null) {
                return;
            }
            Vector eventList = new Vector();
            short totalCount = ArrayUtil.parseShortField(text, "eventAmount");
            for (int i = 0; i < totalCount; i++) {
                String eventBlock;
                String[][] script;
                short id = ArrayUtil.parseShortField(eventBlock = ArrayUtil.extractSection(text, new StringBuffer().append("event").append(i + 1).append(":").toString(),
                        new StringBuffer().append("event").append(i + 1).append("End").toString()), "id");
                name = ArrayUtil.readString(eventBlock, "name");
                boolean enable = ArrayUtil.readBoolean(eventBlock, "enable");
                // Scripts here are read with "=" as the last argument to readScripts, where
                // loadEvents passes null.
                script = ArrayUtil.readScripts(eventBlock, "script:", "scriptEnd", "=");
                ArrayUtil.getShortArray(eventBlock, "focus");
                evt = new ScriptEvent();
                evt.id = id;
                evt.name = name;
                // Events in this pool have no area, are always auto and never loop.
                evt.area = null;
                evt.auto = true;
                evt.loop = false;
                evt.enabled = enable;
                evt.script = script;
                eventList.addElement(evt);
            }
            if (eventList.size() > 0) {
                autoEvents = new ScriptEvent[eventList.size()];
                eventList.copyInto(autoEvents);
            }
        }
    }

    // ====== 事件状态管理 ======

    /** 将事件加入已完成列表 */
    public static void removeEvent(int id) {
        // Only positive ids are recorded, each at most once, and the world flags are refreshed
        // from the whole list after each addition.
        if (id > 0 && !ArrayUtil.contains(SaveData.finishedEvents, id)) {
            SaveData.finishedEvents = ArrayUtil.append(SaveData.finishedEvents, id);
            GameController.world.setFlags(SaveData.finishedEvents);
            CheatForm.debugLog("\u53bb\u9664\u4e8b\u4ef6\uff1a " + id);
        }
    }

    /**
     * The countdown started by 倒计时 has run out. The timer is cleared, so its expiry advances the
     * script once.
     */
    public static void onTimerExpired(int seconds) {
        GameController.timerActive = false;
        GameController.timerStart = 0L;
        GameController.timerSeconds = 0;
    }

    /** 检查事件是否已完成 */
    private static boolean isEventDone(int id) {
        boolean completed = false;
        if (ArrayUtil.contains(SaveData.finishedEvents, id)) {
            completed = true;
        }
        return completed;
    }

    /** 检查当前阶段是否匹配 */
    public static boolean phaseMatches(byte[] phaseList) {
        // A null list matches every phase.
        if (phaseList != null && !ArrayUtil.contains(phaseList, SaveData.phase)) {
            return false;
        }
        return true;
    }

    /** 检查前置事件是否已完成（负数表示要求未完成） */
    public static boolean preEventsDone(short[] requiredIds) {
        boolean passed = true;
        // Positive ids must be finished, negative ids must not be, and 0 is ignored. Example: {3,
        // -5} passes when 3 is finished and 5 is not. The scan stops at the first id that fails.
        for (int i = 0; requiredIds != null && i < requiredIds.length; i++) {
            if (requiredIds[i] > 0) {
                if (!ArrayUtil.contains(SaveData.finishedEvents, requiredIds[i])) {
                    passed = false;
                    break;
                }
            } else if (requiredIds[i] < 0 && ArrayUtil.contains(SaveData.finishedEvents, Math.abs(requiredIds[i]))) {
                passed = false;
                break;
            }
        }
        return passed;
    }

}
