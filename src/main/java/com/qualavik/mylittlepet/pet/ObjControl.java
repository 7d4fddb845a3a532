/*
 * Animates one on-screen object by playing scenarios, each a list of scenario actions that are
 * resolved to an ObjAction by id or by category and then shown frame by frame. Events from touch,
 * drag, overlap, voice playback, docking, binding and window visibility all enter through
 * playNewScenarioByEvent. That method asks objResource for a scenario, drops non-user events while
 * a user-input scenario is running, and passes the result to startScenario. The chain then runs
 * restartScenario, advanceScenarioAction, playNewAction and updateFrame, and updateFrame
 * reschedules itself through the frame timer until the frames run out or the action timer ends the
 * step early. Then the next scenario action, or the goNext scenario, is chosen. Events and custom
 * scenarios that arrive before objResource is set are parked in fields and replayed by
 * resetScenario; calcTargetPosition picks movement targets from the action's position mode.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.ProblemStore;
import com.qualavik.mylittlepet.manager.SoundManager;
import com.qualavik.mylittlepet.speech.AudioRecorder;
import com.qualavik.mylittlepet.speech.VoicePlayer;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;

import util.DisplayUtil;
import util.Logger;
import util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements VoicePlayer.VoicePlayListener so that clips started from playActionSound report back
 * as the playStart, playEnd and playError events. DelayedCommand completions for the frame timer
 * and the action timer arrive through onCommandCompleted.
 */
public class ObjControl extends ObjControlBase implements VoicePlayer.VoicePlayListener {
    /**
     * Static, so one Intent is shared by every instance. broadcastEvent overwrites its extras on
     * each event, and null turns broadcasting off.
     */
    static Intent trackIntent;

    public static void setTrackIntent(Intent trackIntent) {
        ObjControl.trackIntent = trackIntent;
    }

    /**
     * Called from applyScenarioStates when a scenario starts, from playNewAction after each
     * action's first frame, and when an event resolves to no scenario.
     */
    public interface ScenarioListener {
        void onObjPlayNewScenario(ObjControl control, Scenario scenario);
        void onObjPlayNewAction(ObjControl control, ObjAction action);
        void onObjHasNoScenario(ObjControl control, String currentEvent);
    }
    /**
     * Holds the arguments of a delayed playNewScenarioByEvent call. Only one is kept, in
     * pendingEvent, because schedulePendingEvent cancels the previous one first.
     */
    class PendingEvent {
        String eventName;
        String[] eventParams;
        boolean    userInput;
        ObjControl control;
        DelayedCommand timer;

        public PendingEvent(String eventName, String[] eventParams, boolean userInput, ObjControl control) {
            this.eventName = eventName;
            this.eventParams = eventParams;
            this.userInput = userInput;
            this.control = control;
        }
    }

    protected ObjControl.ScenarioListener scenarioListener;
    /**
     * -1 means no fixed action. When set, resetScenario plays this action directly,
     * calcRandomPosition keeps the object where it is, and canPlayAction lets move and run actions
     * through even when canMove is false.
     */
    protected int fixedActionId = -1;
    /**
     * An empty string means none. A non-empty value is turned into fixedActionId only inside
     * onObjResourceResult, so it must be set before the resource arrives.
     */
    protected String fixedActionCategory = "";
    protected ObjControl.PendingEvent pendingEvent;
    /**
     * Records only the first event received while objResource is null; later events are dropped
     * until resetScenario consumes this one.
     */
    protected String pendingEventName;
    protected String[] pendingEventParams;
    protected Scenario pendingCustomScenario;
    protected Scenario currentScenario;
    /**
     * Holds -1 before the first action. advanceScenarioAction increments it before reading, so
     * reaching 0 marks the start of a scenario.
     */
    protected int scenarioActionIndex;
    protected ScenarioAction currentScenarioAction;
    /**
     * The current scenario action's duration. 0 means no action timer, and the action ends only
     * when its frames run out in updateFrame.
     */
    protected long actionScenarioDelay;
    /**
     * Fires onActionTimer, which advances to the next scenario action whatever frame is showing.
     */
    protected DelayedCommand actionTimer;
    /**
     * Fires onActionFinished, which draws the next frame; at most one is pending because
     * startFrameTimer cancels the old one.
     */
    protected DelayedCommand scenarioTimer;
    /**
     * While non-null, playNewScenarioByEvent ignores events that are not user input. It is cleared
     * when a scenario completes or when a non-user event starts a scenario.
     */
    protected Scenario userInputScenario;

    protected boolean scenarioFromUser;
    protected String placeholderActionId;
    protected String placeholderActionCategory;
    /**
     * The event replayed by resetScenario when nothing is pending. It is forced back to "start" on
     * the second reset in a row that found no scenario.
     */
    protected String resetEvent = "start";
    /**
     * Stays true while every started scenario handles the start or lock event; once false it never
     * becomes true again here. While true, checkOverlappedControl does nothing.
     */
    protected boolean initialScenario = true;
    protected long scenarioStartTime;
    /**
     * Reused for every move. It is written by the calc*Position methods and read each frame by
     * updateFrame and getNextMovePosition.
     */
    protected Point targetPoint = new Point();
    protected boolean editingMode;
    /**
     * The control this one has bound; setBindControl sets its boundBy back-link to this.
     */
    protected ObjControl bindControl;

    protected ObjControl boundBy;

    /**
     * Read by calcEventPosition through recentControl: a target taken from a control on the wall
     * is not clamped to the movable area.
     */
    protected boolean overWall;//벽에 붙어있는 상태인가?
    /**
     * Set for one target calculation. When true, calcTargetPosition and updateFrame skip the
     * movableRect clamp and the limit callback.
     */
    protected boolean positionLocked;

    /**
     * Marks a stop caused by the window going GONE, so that a later VISIBLE resumes only stops of
     * that kind.
     */
    protected boolean    pausedByWindow;
    protected boolean    playStopped;
    /**
     * Counts resetScenario(true) calls in a row with no scenario found; startScenario sets it back
     * to 0 on success.
     */
    int resetCount;
    /**
     * Written only while resetCount is 0, so the "No Scenario" problem report names the event that
     * began the failing chain.
     */
    String lastEventName;
    /**
     * wasMoving keeps the previous action's moving flag; playNewAction uses it to decide whether a
     * direction change plays turn frames.
     */
    protected boolean moving, wasMoving;
    /**
     * -1 repeats the frames forever, 0 means no loops are left, and positive values count down in
     * updateFrame.
     */
    protected int repeatRemaining;
    /**
     * -1 before the first frame of an action. That value also tells updateFrame to choose
     * subFrameSuffix.
     */
    protected int frameIndex;
    /**
     * "t" selects turn frames and "u"/"d" select vertical frames; null selects the normal frames.
     */
    protected String subFrameSuffix;
    protected float moveSpeed;
    boolean hiddenImage;
    /**
     * Kept symmetric with the peer's list: checkOverlappedControl, addOverlappedControl and
     * removeOverlappedControl update both sides.
     */
    ArrayList<ObjControl> overlappedControls = new ArrayList<>();

    public ObjControl(Context context, boolean needSizeCalc) {
        super(context, needSizeCalc);
    }

    public ObjControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty hook, called only when the hidden state of the image flips; the argument passed is
     * isBaseAction.
     */
    protected void onHiddenChanged(boolean canPlaySound) {
    }

    /**
     * Sets the scenario's state names and notifies the listener even when play is stopped. Only
     * the state-action string and UI command are skipped while stopped. The listener is given
     * currentScenario, which is the same object in the only call, from advanceScenarioAction.
     */
    protected void applyScenarioStates(Scenario scenario) {
        for(String s : scenario.getScenarioStates()) {
            setObjState(s, true);
        }
        if(scenarioListener != null)
            scenarioListener.onObjPlayNewScenario(this, currentScenario);

        if(playStopped) {
            return;
        }

        applyStateActions(scenario.getStateAction());
        executeUICommand(scenario.getUICmd());
    }

    /**
     * Steps to the next scenario action. A null scenario sends control to resetScenario(true),
     * whose empty-result counter stops the loop after three tries. Past the last action it chains
     * to the goNext scenario. Otherwise it plays an action by id, or by category when no id
     * matched.
     */
    protected void advanceScenarioAction() {
        if (currentScenario == null) {
            resetScenario(true);
            return;
        }
        // After a ScreenEdge action, turns the pet toward the middle: x 300 on a 1000-wide
        // background is left of 500, so it faces Right.
        if(currentScenarioAction != null && currentScenarioAction.getPositionMode() == ObjAction.SpawnType.ScreenEdge) {
            if(objPosition.x < getBGWidth()/2)
                setPetDirection(HorizontalSide.Right);
            else
                setPetDirection(HorizontalSide.Left);
        }
        scenarioActionIndex++;

        // True only right after restartScenario set the index to -1, so states and the scenario's
        // UI command are applied once per run.
        if(scenarioActionIndex == 0) {//scenario를 재생하기 시작했을때만 처리함.
            currentScenario.setCompleted(false);
            //state management
            applyScenarioStates(currentScenario);
        }

        // In desktop mode a stopped object never picks a further action. Outside desktop mode the
        // stop is checked later, after the action-id attempt.
        if (desktopMode && playStopped)
            return;

        ScenarioAction[] actions = currentScenario.getActions();
        // Past the last action, the scenario is done and any user-input lock is lifted so that
        // background events can play again.
        if (scenarioActionIndex >= actions.length) {
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_PET, "Scenario Completed!!");

            if (userInputScenario != null) {
                userInputScenario = null;
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "User input scenario cleared!! (2)");
            }

            currentScenario.setCompleted(true);
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_PET, "Go to next scenario");

            String[] goNext = currentScenario.getGoNext();
            // A goNext of exactly one "-1" restarts through resetScenario instead of looking up a
            // follow-up scenario.
            if (goNext.length == 1 && goNext[0].equals("-1")) {
                resetScenario(false);
                return;
            }
            // The lookup takes the current action id as context. A null result goes through
            // startScenario's empty path, which plays eventError.
            Scenario nextScenario = objResource.getScenarioByIds(getCurrentActionId(), goNext, this);
            startScenario(nextScenario, false, null);
            return;
        }

        currentScenarioAction = actions[scenarioActionIndex];

        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_PET, "Play Scenario Action Index : " + scenarioActionIndex + "(" + currentScenarioAction.toString() + ")");
        long scenarioActionDuration = currentScenarioAction.getDuration();
        String[] actionIds = currentScenarioAction.getActionIds();
        // True means an action started, or play stopped during the search; either way nothing more
        // is done here.
        if (playActionByIds(currentScenarioAction, actionIds, scenarioActionDuration))
            return;

        if (playStopped)
            return;

        // Without a category there is no second way to pick an action, so this returns after
        // logging and starts neither an action nor a timer.
        if (StringHelper.isEmpty(currentScenarioAction.getCategory())) {
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_PET, "No matching actionId or category : " + currentScenarioAction.toString());
            return;
        }

        if (!playActionByCategories(currentScenarioAction, currentScenarioAction.getCategory(), scenarioActionDuration)) {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_PET, "No Action Categories : " + currentScenarioAction.getCategory());
            }
        }
    }
    /**
     * Falls back to startPetting when the resource has no scenario for the given touch event. The
     * swipe point is copied only when supplied, and onPrepare runs in both cases.
     */
    void playTouchScenario(String defaultEvent, Point swipePoint) {
        if(objResource.hasScenario(defaultEvent)) {
            if(swipePoint != null)
                this.swipePoint.set(swipePoint.x, swipePoint.y);
            playNewScenarioByEvent(defaultEvent, true, null);
        } else {
            playNewScenarioByEvent("startPetting", true, null);
        }
        onPrepare();
    }

    /**
     * Handles the scenario action's sound, then its state actions and UI command, which run even
     * when no sound is set. "[VOICE_RECENT]" plays entry 0 of the recorded files, "[VOICE_RANDOM]"
     * plays a random one, and "[VOICE_0…" selects by index. Any other name plays from the object's
     * media zip.
     */
    protected void playActionSound(ScenarioAction scenarioAction, ObjAction currentAction) {
        String sound = scenarioAction.getSound();
        if(!StringHelper.isEmpty(sound)) {
            long soundDelay = scenarioAction.getSoundDelay();
            if("[VOICE_RECENT]".equals(sound)) {
                String[] soundFiles = AudioRecorder.getInstance().getRecentFiles();
                // An empty recording list plays nothing.
                if(soundFiles.length > 0)
                    VoicePlayer.getInstance().playFile(soundFiles[0], soundDelay, this);
            } else if("[VOICE_RANDOM]".equals(sound)) {
                String soundFiles[] = AudioRecorder.getInstance().getRecentFiles();
                if(soundFiles.length > 0)
                    VoicePlayer.getInstance().playFile(soundFiles[PetUtils.getRandomInt(soundFiles.length)], soundDelay, this);
            } else if(sound.startsWith("[VOICE_0")) {
                try {
                    // "[VOICE_0" is 8 characters, so "[VOICE_03]" leaves "3]" and then "3", giving
                    // index 3. A parse error is swallowed and plays nothing.
                    int index = Integer.valueOf(sound.substring(8).replace("]", ""));
                    String soundFiles[] = AudioRecorder.getInstance().getRecentFiles();
                    // An index beyond the recording count also plays nothing.
                    if(index < soundFiles.length)
                        VoicePlayer.getInstance().playFile(soundFiles[index], soundDelay, this);
                } catch(Throwable t) {
                }
            } else {
                SoundManager.getInstance().playSound(objResource.getMediaZipFile(), sound, soundDelay);
            }
        }

        applyStateActions(scenarioAction.getStateAction());
        executeUICommand(scenarioAction.getUiCmd());
    }

    /**
     * Splits the string on commas and reads each token's first character. "+name" sets and "-name"
     * clears a state, while "*name" sets and "/name" clears a persistent state. Empty tokens and
     * other prefixes are skipped, so "+sleep,,-hungry" sets sleep and clears hungry.
     */
    protected void applyStateActions(String stateAction) {
        if (stateAction == null)
            return;
        String[] stateActions = stateAction.split(",");
        for(String action : stateActions) {
            if(action.length() == 0)
                continue;
            switch(action.charAt(0)) {
                case '+':
                    setObjState(action.substring(1), true);
                    break;
                case '-':
                    setObjState(action.substring(1), false);
                    break;
                case '*':
                    setObjPersistentState(action.substring(1), true);
                    break;
                case '/':
                    setObjPersistentState(action.substring(1), false);
                    break;
            }
        }
    }

    //uiCmd 형식: 명령?key=value&key=value
    public void executeUICommand(String uiCmd) {
        // Parses "command?key=value&key=value" into a map: "show?id=3&x=5" gives uiCmd "show", id
        // "3" and x "5". A pair without exactly one '=' is dropped. The map also carries this
        // object as srcObj and is dispatched through EventDispatcher with code 31.
        if(StringHelper.isEmpty(uiCmd))
            return;
        HashMap<String, Object> params = new HashMap<>();
        int index = uiCmd.indexOf('?');
        if(index == -1) {
            params.put("uiCmd", uiCmd);
        } else {
            params.put("uiCmd", uiCmd.substring(0, index));
            String[] pairs = uiCmd.substring(index + 1).split("&");
            if(pairs == null)
                return;
            for(int i=0; i<pairs.length; i++) {
                String[] keyValue = pairs[i].split("=");
                if(keyValue != null && keyValue.length == 2)
                    params.put(keyValue[0], keyValue[1]);
            }
        }
        params.put("srcObj", this);
        EventDispatcher.getInstance().dispatchEvent(31, params);
    }

    /**
     * Replaces any earlier pending event. When the timer fires, the event is replayed with delay
     * 0, so it plays at once and is not rescheduled.
     */
    void schedulePendingEvent(PendingEvent pendingEvent, long delay) {
        cancelPendingEvent();
        this.pendingEvent = pendingEvent;
        pendingEvent.timer = new DelayedCommand(delay);
        this.pendingEvent.timer.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                // Reads the field rather than the parameter; cancelPendingEvent stops a timer that
                // has already fired and then clears the field.
                PendingEvent pendingEvent = ObjControl.this.pendingEvent;
                playNewScenarioByEvent(pendingEvent.eventName, pendingEvent.eventParams, pendingEvent.userInput, 0, pendingEvent.control);
                cancelPendingEvent();
            }
        });
        this.pendingEvent.timer.execute();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if(visibility == View.GONE) {
            if(!playStopped) {
                stopPlay();
                pausedByWindow = true;
            }
        } else if(visibility == View.VISIBLE) {
            if(pausedByWindow && playStopped)
                startPlay();
        }
    }

    @Override
    protected void updateWindowLayout() {
        super.updateWindowLayout();
        if(!isBaseAction)
            releaseBindControl();
    }

    @Override
    protected void onResize() {
        super.onResize();
        playStopped = false;
        resetScenario(false);
    }

    /**
     * Fills targetPoint according to the current scenario action's position mode, clamps it to
     * movableRect and then lets the event listener limit it further. A zero background size
     * returns early and leaves the old target. positionLocked is reset first because only
     * calcEventPosition sets it.
     */
    protected void calcTargetPosition() {
        int bgWidth = getBGWidth();
        int bgHeight = getBGHeight();
        if(bgWidth == 0 || bgHeight == 0)
            return;

        positionLocked = false;
        ObjAction.SpawnType positionMode = ObjAction.SpawnType.Random;
        // With no scenario there is no scenario action to read, so a random target is used.
        if (currentScenario == null) {
            calcRandomPosition(targetPoint);
        } else {
            positionMode = currentScenarioAction.getPositionMode();
            switch(positionMode) {
                case Left:
                case Right:
                case Top:
                case Bottom:
                    calcEdgeSlotPosition(targetPoint, bgWidth, bgHeight, positionMode);
                    break;
                case Inner:
                    calcInnerPosition(targetPoint, bgWidth, bgHeight, currentScenarioAction);
                    break;
                case Event:
                    calcEventPosition(targetPoint, currentScenarioAction);
                    break;
                case SwipePoint:
                    calcSwipePosition(targetPoint);
                    break;
                case NearEdge:
                    calcNearEdgePosition(targetPoint, bgWidth, bgHeight);
                    break;
                case Near:
                    calcNearPosition(targetPoint, bgWidth, bgHeight, currentScenarioAction, 0);
                    break;
                case ScreenEdge:
                    calcScreenEdgePosition(targetPoint, bgWidth, bgHeight, currentScenarioAction, false);
                    break;
                case ScreenEdgePlus:
                    calcScreenEdgePosition(targetPoint, bgWidth, bgHeight, currentScenarioAction, true);
                    break;
                case Side:
                    calcSidePosition(targetPoint, bgWidth, bgHeight);
                    break;
                case ObjBase:
                    calcRelativePosition(targetPoint, currentScenarioAction);
                    break;
                case ScreenBase:
                    calcScreenPosition(targetPoint, bgWidth, bgHeight, currentScenarioAction);
                    break;
                case Random:
                    calcRandomPosition(targetPoint);
                    break;
            }
        }

        // A locked target, taken from a control on the wall, keeps its exact position. Any other
        // target is clamped to movableRect before the listener sees it.
        if(!positionLocked) {
            if (movableRect != null) {
                if (targetPoint.x < movableRect.left)
                    targetPoint.x = movableRect.left;
                else if (targetPoint.x > movableRect.right)
                    targetPoint.x = movableRect.right;
                if (targetPoint.y < movableRect.top)
                    targetPoint.y = movableRect.top;
                else if (targetPoint.y > movableRect.bottom)
                    targetPoint.y = movableRect.bottom;
            }

            if (eventListener != null) {
                eventListener.onObjNeedLimitPosition(this, DragMode.Move, positionMode, targetPoint, bgWidth, bgHeight);
            }
        }

        if(Logger.canLog)
            Logger.writeLog(Logger.TAG_PET, "Final Destination : " + targetPoint.x + "," + targetPoint.y);
    }

    /**
     * Picks a random hop. With a movable width of 600 and a draw of 100, moveX = 100 + 200 = 300,
     * and moveY is a draw below moveX/2. The hop is then kept an image size away from the movable
     * edges. A fixed action stays where it is.
     */
    protected void calcRandomPosition(Point targetPoint) {
        if(fixedActionId != -1) {
            targetPoint.set(objPosition.x, objPosition.y);
            return;
        }
        // Limited mode halves both the vertical range used to choose direction and the bottom
        // bound used for clamping.
        boolean stayBottom = moveMode == MoveMode.Limited;

        int gapX = getMovableRight() - getMovableLeft();
        int gapY = getMovableBottom() - getMovableTop();
        int limitedGapY = stayBottom ? gapY/2 : gapY;
        int moveX = PetUtils.getRandomInt(gapX*2/3) + gapX/3;
        int moveY = PetUtils.getRandomInt(moveX/2);
        // The sign compares a random point with the current x, so an object near the left edge is
        // more likely to move right.
        int directionX = PetUtils.getRandomInt(gapX) > objPosition.x ? 1 : -1;
        int directionY = PetUtils.getRandomInt(limitedGapY) > objPosition.y ? 1 : -1;
        targetPoint.x = objPosition.x;
        targetPoint.y = objPosition.y;
        targetPoint.x += moveX * directionX;
        targetPoint.y += moveY * directionY;

        //화면 안에서만 이동
        if(targetPoint.x < getMovableLeft() + imageWidth)
            targetPoint.x = getMovableLeft() + imageWidth;
        else if(targetPoint.x > getMovableRight() - imageWidth)
            targetPoint.x = getMovableRight() - imageWidth;
        if(targetPoint.y < getMovableTop() + imageHeight)
            targetPoint.y = getMovableTop() + imageHeight;
        else {
            int bottomLimit = getMovableBottom();
            if(stayBottom)
                bottomLimit /= 2;
            if (targetPoint.y > bottomLimit - imageHeight)
                targetPoint.y = bottomLimit - imageHeight;
        }
    }

    /**
     * Targets the swipe vector added to the final on-screen position.
     */
    protected void calcSwipePosition(Point targetPoint) {
        targetPoint.set(finalPosition.x + swipePoint.x, finalPosition.y + swipePoint.y);
    }

    /**
     * Targets recentControl's position plus tapOffset. A control on the wall locks the result
     * against clamping. The action's position x and y act as jitter ranges on tapOffset: rangeX 40
     * with a draw of 30 adds 10. Because updateFrame adds tapOffset to the other control's
     * position again, the jitter shows there.
     */
    protected void calcEventPosition(Point targetPoint, ScenarioAction action) {
        if(recentControl == null) {
            targetPoint.set(objPosition.x, objPosition.y);
        } else {
            positionLocked = recentControl.isOverWall();
            Point pos = recentControl.getObjPosition();
            targetPoint.set(pos.x + tapOffset.x, pos.y + tapOffset.y);

            int rangeX = action.getPosition().x;
            int rangeY = action.getPosition().y;
            if(rangeX > 0) {
                int random = PetUtils.getRandomInt(rangeX);
                tapOffset.x += (random - rangeX / 2);
            }
            if(rangeY > 0) {
                int random = PetUtils.getRandomInt(rangeY);
                tapOffset.y += (random - rangeY / 2);
            }
        }
    }

    /**
     * Chooses a spot in a box scaled from a 720x1280 reference. On a 1080x1920 background, limitW
     * = 750 and limitH = 639, so x spreads about 375 either side of centre plus the scaled action
     * offset, and y sits above centre by up to 639. The result is clamped to margins of 80 and 100
     * scaled pixels, and spots close to the three recent points are avoided.
     */
    protected void calcNearPosition(Point targetPoint, int bgWidth, int bgHeight, ScenarioAction action, int depth) {
        int limitW = bgWidth * 500 / 720;
        int limitH = bgHeight * 426 / 1280;
        int offsetX = PetUtils.getRandomInt(limitW) - limitW / 2;
        int offsetY = PetUtils.getRandomInt(limitH);

        targetPoint.x = (int)(bgWidth / 2 + action.getPosition().x * baseImageScale) + offsetX;
        targetPoint.y = (int)(bgHeight / 2 + action.getPosition().y * baseImageScale) - offsetY;

        int margin = (int)(80*baseImageScale);
        int limitL = margin;
        int limitR = bgWidth - margin;
        int limitT = (int)(100*baseImageScale);
        int limitB = bgHeight - limitT;
        if(targetPoint.x < limitL)
            targetPoint.x = limitL;
        else if(targetPoint.x > limitR)
            targetPoint.x = limitR;
        if(targetPoint.y < limitT)
            targetPoint.y = limitT;
        else if(targetPoint.y > limitB)
            targetPoint.y = limitB;


        // Up to five retries. An empty slot takes the point and ends the search. A point within
        // margin of a stored one starts a fresh random try one level deeper.
        if(depth < 5) {
            for (int i = 0; i < 3; i++) {
                if (recentPoints[i] == null) {
                    recentPoints[i] = new Point(targetPoint.x, targetPoint.y);
                    lastSlotIndex = (i + 1) % 3;
                    return;
                }
                int dx = targetPoint.x - recentPoints[i].x;
                int dy = targetPoint.y - recentPoints[i].y;
                int d2 = dx * dx + dy * dy;
                if (d2 < margin * margin) {
                    calcNearPosition(targetPoint, bgWidth, bgHeight, action, depth + 1);
                    return;
                }
            }
        }

        // Reached when all three slots are far enough away, or the retry depth is used up. The
        // point overwrites the ring slot and the index moves on modulo 3.
        if(recentPoints[lastSlotIndex] != null)
            recentPoints[lastSlotIndex].set(targetPoint.x, targetPoint.y);
        lastSlotIndex = (lastSlotIndex + 1) % 3;
    }

    /**
     * Static, so every ObjControl shares these three recent near targets and avoids the others'
     * recent spots too.
     */
    static Point recentPoints[] = new Point[3];
    static int lastSlotIndex;

    /**
     * Offsets the current position by the action's position scaled by baseImageScale.
     */
    protected void calcRelativePosition(Point targetPoint, ScenarioAction action) {
        targetPoint.x = (int)(objPosition.x + action.getPosition().x * baseImageScale);
        targetPoint.y = (int)(objPosition.y + action.getPosition().y * baseImageScale);
    }

    /**
     * Offsets the background centre by the action's position scaled by baseImageScale.
     */
    protected void calcScreenPosition(Point targetPoint, int bgWidth, int bgHeight, ScenarioAction action) {
        targetPoint.x = (int)(bgWidth / 2 + action.getPosition().x * baseImageScale);
        targetPoint.y = (int)(bgHeight / 2 + action.getPosition().y * baseImageScale);
    }

    /**
     * Moves to the quarter line on the object's own side, at a quarter of the height. On a
     * 1000-wide background an object at x 300 targets x 250, and rangeX 100 with a draw of 80
     * moves that to 280.
     */
    protected void calcInnerPosition(Point targetPoint, int bgWidth, int bgHeight, ScenarioAction action) {
        //안쪽 끝 1/4 지점
        if(objPosition.x < bgWidth/2)
            targetPoint.x = bgWidth/4; //왼쪽끝에 있으면 1/4포인트
        else
            targetPoint.x = bgWidth*3/4;
        targetPoint.y = bgHeight/4; //화면 위쪽 1/4 지점
        int rangeX = action.getPosition().x;
        int rangeY = action.getPosition().y;
        if(rangeX > 0) {
            int random = PetUtils.getRandomInt(rangeX);
            targetPoint.x += (random - rangeX / 2);
        }
        if(rangeY > 0) {
            int random = PetUtils.getRandomInt(rangeY);
            targetPoint.y += (random - rangeY / 2);
        }
    }

    /**
     * Changes only y; x stays at the previous target. A previous target in the top half moves down
     * into the 55%–80% band, and one in the bottom half moves up into the 20%–45% band. With
     * height 2000 and a previous y of 500, y becomes 1100 plus a draw below 500.
     */
    protected void calcNearEdgePosition(Point targetPoint, int bgWidth, int bgHeight) {
        if(targetPoint.y < bgHeight/2) {
            targetPoint.y = (int)(bgHeight * 0.55f + PetUtils.getRandomInt((int) (bgHeight * 0.25f)));
        } else {
            targetPoint.y = (int)(bgHeight * 0.2f + PetUtils.getRandomInt((int) (bgHeight * 0.25f)));
        }
    }

    /**
     * Picks the left or right edge at random, and the Plus variant pulls inward by the scaled
     * action x. y shifts up or down by a draw below a fifth of the horizontal distance: from x 300
     * to edge 0 the bound is 60. The result is kept 75dp from the top and 100dp from the bottom.
     */
    protected void calcScreenEdgePosition(Point targetPoint, int bgWidth, int bgHeight, ScenarioAction action, boolean addOffset) {
        if(PetUtils.getRandomInt(2) == 0) { //left
            targetPoint.x = 0;
            if(addOffset)
                targetPoint.x += (int)(action.getPosition().x*baseImageScale);
        } else {//right
            targetPoint.x = bgWidth;
            if(addOffset)
                targetPoint.x -= (int)(action.getPosition().x*baseImageScale);
        }

        int rangeY = Math.abs(objPosition.x - targetPoint.x)/5;
        if(rangeY > 0)
            rangeY = PetUtils.getRandomInt(rangeY);
        targetPoint.y = objPosition.y + (PetUtils.getRandomInt(2) != 0 ? -rangeY : rangeY);

        if(addOffset) {
            targetPoint.y += (int) (action.getPosition().y * baseImageScale);
        }

        int limitT = DisplayUtil.PixelFromDP(75f);
        int limitB = DisplayUtil.PixelFromDP(100f);
        if(targetPoint.y < limitT)
            targetPoint.y = limitT;
        else if(targetPoint.y > bgHeight - limitB)
            targetPoint.y = bgHeight - limitB;
    }

    /**
     * Uses an inner band that leaves an eighth of each dimension as margin, then keeps half of it
     * for the named side. With width 800, slotW is 100 and rangeW is 600; for Right, rangeW is
     * halved to 300 and slotW becomes 400, so x falls from 400 up to just under 700.
     */
    protected void calcEdgeSlotPosition(Point targetPoint, int bgWidth, int bgHeight, ObjAction.SpawnType dir) {
        int slotW = bgWidth / 8;
        int slotH = bgHeight / 8;
        int rangeW = bgWidth - slotW*2;
        int rangeH = bgHeight - slotH*2;
        if(dir == ObjAction.SpawnType.Top || dir == ObjAction.SpawnType.Bottom)
            rangeH /= 2;
        else if(dir == ObjAction.SpawnType.Left || dir == ObjAction.SpawnType.Right)
            rangeW /= 2;
        if(dir == ObjAction.SpawnType.Right)
            slotW += rangeW;
        if(dir == ObjAction.SpawnType.Bottom)
            slotH += rangeH;

        targetPoint.x = slotW + PetUtils.getRandomInt(rangeW);
        targetPoint.y = slotH + PetUtils.getRandomInt(rangeH);
    }

    /**
     * Crosses into the other half. From the left of a 1200-wide background, x moves right by 200
     * plus a draw below 300, and the mirror applies from the right. y drifts toward the vertical
     * middle by a draw below a sixth of that move plus one.
     */
    protected void calcSidePosition(Point targetPoint, int bgWidth, int bgHeight) {
        int rangeX, rangeY;

        //현재 위치의 반대쪽 절반 return
        rangeX = bgWidth/2;
        if(objPosition.x < bgWidth/2) { //왼쪽에서 오른쪽으로.
            rangeX = rangeX/3+PetUtils.getRandomInt(rangeX/2);
        } else {//오른쪽에서 왼쪽으로.
            rangeX = -(rangeX/3+PetUtils.getRandomInt(rangeX/2));
        }
        rangeY = PetUtils.getRandomInt(Math.abs(rangeX)/6 + 1);
        if(rangeX != 0)
            targetPoint.x = objPosition.x + rangeX;
        else
            targetPoint.x = objPosition.x;
        if(objPosition.y < bgHeight/2) {
            targetPoint.y = objPosition.y + rangeY;
        } else {
            targetPoint.y = objPosition.y - rangeY;
        }
    }

    /**
     * Only one frame timer may be pending; its completion returns through onCommandCompleted to
     * onActionFinished.
     */
    protected void startFrameTimer(long interval) {
        cancelPlayTimer();
        scenarioTimer = new DelayedCommand(interval);
        scenarioTimer.setOnCommandResult(this);
        scenarioTimer.execute();
    }

    /**
     * Setting -1 makes the increment in advanceScenarioAction land on 0, which re-applies the
     * scenario states.
     */
    protected void restartScenario() {
        scenarioActionIndex = -1;
        advanceScenarioAction();
    }

    /**
     * A zero duration starts no timer, and the action then ends only through updateFrame when its
     * frames and repeats run out.
     */
    void startActionTimer() {
        cancelActionTimer();
        if(actionScenarioDelay == 0)
            return;

        if(Logger.canLog)
            Logger.writeLog(Logger.TAG_PET, "Start Action Scenario Timer : " + actionScenarioDelay);
        actionTimer = new DelayedCommand(actionScenarioDelay);
        actionTimer.setOnCommandResult(this);
        actionTimer.execute();
    }

    void cancelActionTimer() {
        if(actionTimer == null)return;
        actionTimer.cancel();
        actionTimer = null;
    }

    /**
     * Sends every event, with its parameters and the object name, as a broadcast through the
     * shared static Intent. The name is blank when no resource is loaded.
     */
    void broadcastEvent(String eventName, String[] eventParams) {
        if(trackIntent == null)
            return;
        trackIntent.putExtra("event", eventName);
        trackIntent.putExtra("eventParams", eventParams);
        if(objResource != null)
            trackIntent.putExtra("petName", objResource.getObjInfo().getName());
        else
            trackIntent.putExtra("petName", "");
        getContext().sendBroadcast(trackIntent);
    }

    /**
     * Gives the current action id as text, or null before any action. Scenario lookups use it as
     * context.
     */
    protected String getCurrentActionId() {
        return currentAction != null ? "" + currentAction.getActionId() : null;
    }

    /**
     * Starts one action for a scenario action, or for none when the fixed action is played. A
     * disallowed action skips straight to the next scenario action. Otherwise it sets direction
     * and scale, plays the sound, picks a target when moving, draws the first frame and then
     * starts the action timer.
     */
    protected void playNewAction(ScenarioAction scenarioAction, ObjAction action, long duration) {
        actionScenarioDelay = duration;
        currentAction = action;
        mirrored = false;
        if(Logger.canLog)
            Logger.writeLog(Logger.TAG_PET, "New Action : " + currentAction.toString());
        if(!canPlayAction(action)) {//특정 모드에서는 이동금지
            if(Logger.canLog)
                Logger.writeLog(Logger.TAG_PET, "Ignore Action : " + action.toString());
            advanceScenarioAction();
            return;
        }
        if(scenarioAction != null) {
            String sDir = scenarioAction.getDirection();
            if (sDir != null) {
                // "l" or "r", in any case, forces the facing. Any other value leaves it unchanged.
                if ("l".compareToIgnoreCase(sDir) == 0)
                    setPetDirection(HorizontalSide.Left);
                else if ("r".compareToIgnoreCase(sDir) == 0)
                    setPetDirection(HorizontalSide.Right);
            }
            scaleX = scenarioAction.getScaleX();
            scaleY = scenarioAction.getScaleY();
            // Category "event" marks the action as an interaction, which also makes the scenario
            // the user-input scenario if none is set yet.
            ignoreBaseScale = currentAction.isCategory("event");

            ignoreFrameFixedScale = ignoreBaseScale || currentScenario.canApplyEvent("visit");

            if(ignoreBaseScale && userInputScenario == null) {
                userInputScenario = currentScenario;
                if(Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "User input scenario applied(2) : " + currentScenario);
            }
            playActionSound(scenarioAction, action);
            if(playStopped)
                return;
        } else {
            ignoreBaseScale = false;
            ignoreFrameFixedScale = false;
        }

        // Move and run are the only categories that travel; the speed used is twice the action
        // speed.
        moving = currentAction.isCategory("move") || currentAction.isCategory("run");
        if(moving) {
            moveSpeed = currentAction.getActionSpeed()*2;
            calcTargetPosition();
            if(targetPoint.x != objPosition.x) {
                HorizontalSide dir = targetPoint.x > objPosition.x ? HorizontalSide.Right : HorizontalSide.Left;
                // A direction change while the previous action was also moving plays the "t" turn
                // frames, when the action has them.
                if(dir != petDirection) {
                    if(wasMoving && currentAction.hasSubFrames("t"))
                        mirrored = true;
                    setPetDirection(dir);
                }
            }
        }
        wasMoving = moving;

        // frameIndex -1 makes updateFrame start at frame 0 and choose the movement suffix first.
        repeatRemaining = currentAction.getRepeatCount();
        frameIndex = -1;

        updateFrame();

        ObjAction.AnimationType animType = currentAction.getAnimationType();
        switch(animType) {
            default:
                break;
        }
        if(scenarioListener != null)
            scenarioListener.onObjPlayNewAction(this, currentAction);

        if(playStopped)
            return;

        startActionTimer();
        // A bitmap 1 pixel wide counts as hidden, and the hook fires only when that state flips.
        boolean hidden = currentBitmap != null && currentBitmap.getWidth() == 1;
        if(hidden != hiddenImage) {
            hiddenImage = hidden;
            onHiddenChanged(isBaseAction);
        }
    }

    /**
     * Tries comma-separated categories from a random starting point, going round: "a,b,c" with a
     * draw of 1 tries b, then c, then a. The first category with an action wins.
     */
    protected boolean playActionByCategories(ScenarioAction scenarioAction, String category, long scenarioDuration) {
        //category가 여러개 들어온 경우 미리 섞어 주어야 함.
        if(Logger.canLog) {
            Logger.writeLog(Logger.TAG_PET, "playActionByCategories : " + category);
        }
        String[] actionCategories = category.split(",");
        int nCount = actionCategories.length;
        int nFirstRange = PetUtils.getRandomInt(nCount);
        for(int nIndex=0; nIndex<nCount; nIndex++) {
            String actionCategory = actionCategories[(nIndex+nFirstRange) % nCount];
            if(playActionByCategory(scenarioAction, actionCategory, scenarioDuration))
                return true;
        }
        return false;
    }

    /**
     * Plays the action objResource returns for the category. False means that category had no
     * action.
     */
    protected boolean playActionByCategory(ScenarioAction scenarioAction, String category, long scenarioDuration) {
        if(Logger.canLog) {
            Logger.writeLog(Logger.TAG_PET, "playActionByCategory : " + category);
        }
        ObjAction action = objResource.getObjActionByCategory(category);
        if(action != null) {
            playNewAction(scenarioAction, action, scenarioDuration);
            return true;
        }
        return false;
    }

    /**
     * Returns true when no resource is loaded, which ends the caller's search as though an action
     * had played.
     */
    protected boolean playActionById(ScenarioAction scenarioAction, int actionId, long duration) {
        if(objResource == null)
            return true;
        ObjAction action = objResource.getObjActionById(actionId);
        if(action != null) {
            playNewAction(scenarioAction, action, duration);
            return true;
        }
        return false;
    }

    /**
     * Tries the ids from a random start, in rotation. "-1" becomes placeholderActionId when one is
     * set, and text that does not parse becomes id -2. The search stops on the first action
     * played, or as soon as play is stopped.
     */
    protected boolean playActionByIds(ScenarioAction scenarioAction, String[] actionIds, long scenarioDuration) {
        if(Logger.canLog) {
            Point pos = scenarioAction.getPosition();
            if(pos != null)
                Logger.writeLog(Logger.TAG_PET, "playActionByIds : " + scenarioAction.toString()
                        + ", posMode : " + scenarioAction.getPositionMode().toString()
                        + ", x : " + pos.x + ", y : " + pos.y);
            else
                Logger.writeLog(Logger.TAG_PET, "playActionByIds : " + scenarioAction.toString()
                        + ", posMode : " + scenarioAction.getPositionMode().toString());
        }
        int nCount = actionIds.length;
        int nFirstRange = PetUtils.getRandomInt(nCount);
        for(int nIndex=0; nIndex<nCount; nIndex++) {
            int nActionId;
            String actionId = actionIds[(nIndex+nFirstRange) % nCount];
            try {
                nActionId = Integer.valueOf(actionId);
                if(nActionId == -1 && placeholderActionId != null)
                    nActionId = Integer.valueOf(placeholderActionId);
            } catch (Throwable ex) {
                nActionId = -2;
            }
            if(playActionById(scenarioAction, nActionId, scenarioDuration))
                return true;
            if(playStopped)
                return true;
        }
        return false;
    }

    /**
     * A detached control releases everything on its next frame tick instead of drawing.
     */
    protected void onActionFinished() {
        if(!attached) {//서비스가 끝난 후 clearAll
            clearAll(true);
            return;
        }

        updateFrame();
    }

    /**
     * Ends the scenario action on time whatever frame is showing.
     */
    protected void onActionTimer() {
        if(Logger.canLog)
            Logger.writeLog(Logger.TAG_PET, "handleScenarioActionTimer!!");
        advanceScenarioAction();
    }

    /**
     * Routes by object identity, so a timer already replaced by a newer one matches neither field.
     * The superclass still sees every command.
     */
    @Override
    public void onCommandCompleted(Command cmd) {
        if(cmd == scenarioTimer)
            onActionFinished();
        else if(cmd == actionTimer)
            onActionTimer();
        super.onCommandCompleted(cmd);
    }

    /**
     * Cancels and forgets the delayed event; does nothing when none is pending.
     */
    void cancelPendingEvent() {
        if(pendingEvent == null)
            return;
        pendingEvent.timer.cancel();
        pendingEvent = null;
    }
    /**
     * Tracks the start and end of overlap with another control. Both lists are updated, but only
     * the other control plays pickIn/overlapIn or overlapOut, because it is called with inOut
     * true. Nothing happens with no scenario, while start/lock scenarios run, or in editing mode.
     */
    public void checkOverlappedControl(ObjControl control, boolean movement) {
        if(currentScenario == null)
            return;
        if(initialScenario || editingMode)//시작되자마자 겹치는거 시키면 안됨.
            return;

        if(isOverlappedControl(control)) {
            if (overlappedControls.indexOf(control) == -1) {
                addOverlappedControl(control, false, movement);
                control.addOverlappedControl(this, true, movement);
            }
        } else {
            if(overlappedControls.indexOf(control) != -1) {
                removeOverlappedControl(control, false);
                control.removeOverlappedControl(this, true);
            }
        }
    }
    /**
     * Box test on centre positions; touching edges count as overlap. My box at centre 100 width 40
     * spans 80–120, the other at centre 150 width 40 spans 130–170, and 120 < 130 gives false.
     */
    public boolean isOverlappedControl(ObjControl control) {
        int myLeft = finalPosition.x - imageWidth/2;
        Point otherPos = control.getFinalObjPosition();
        int otherWidth = control.getImageViewWidth();
        int otherRight = otherPos.x + otherWidth/2;
        if(myLeft > otherRight)
            return false;
        if(myLeft + imageWidth < otherRight - otherWidth)
            return false;
        int myTop = finalPosition.y - imageHeight/2;
        int otherHeight = control.getImageViewHeight();
        int otherBottom = otherPos.y + otherHeight/2;
        if(myTop > otherBottom)
            return false;
        if(myTop + imageHeight < otherBottom - otherHeight)
            return false;

        return true;
    }
    /**
     * Has no duplicate check of its own; checkOverlappedControl checks before calling. The inOut
     * side plays a non-user event with the other control's id as its keyword.
     */
    public void addOverlappedControl(ObjControl control, boolean inOut, boolean movement) {
        if(editingMode)
            return;
        overlappedControls.add(control);
        if(inOut)
            playNewScenarioByEvent(movement ? "pickIn" : "overlapIn", new String[] { control.getObjId() }, false, control);
    }
    /**
     * overlapOut is played as user input, so it gets through even while a user-input scenario
     * runs.
     */
    public void removeOverlappedControl(ObjControl control, boolean inOut) {
        if(editingMode)
            return;
        overlappedControls.remove(control);
        if(inOut)
            playNewScenarioByEvent("overlapOut", new String[] {control.getObjId() }, true, control);
    }

    public ObjControl getOverlappedControl(int nIndex) {
        return overlappedControls.get(nIndex);
    }
    public int getOverlappedControlCount() {
        return overlappedControls.size();
    }
    /**
     * Drains this list directly and has each peer remove this control and play overlapOut. The
     * peers are told one by one, since a peer's scenario state may not match this one's.
     */
    void removeAllOverlaps() {
        ObjControl control;
        while(overlappedControls.size() > 0) {
            control = overlappedControls.remove(0);
            control.removeOverlappedControl(this, true);//this와 control이 currentScenario의 null유무가 다를 수가 있어서 하나씩 해제해야 함.
        }
    }

    /**
     * Forgets a recent control that has stopped playing, so position modes no longer follow it.
     */
    public ObjControl getRecentControl() {
        if(recentControl == null)
            return null;
        if(recentControl.isPlayStopped())
            recentControl = null;
        return recentControl;
    }

    @Override
    protected void onPettingStart() {
        if(!editingMode)
            playNewScenarioByEvent("pick", true, null);

        onPickStarted();
    }

    @Override
    protected void onDragEnd() {
        if(!editingMode)
            playNewScenarioByEvent("drop", true, null);
        onHidden();

        //상단 영역으로 옮겨지지 않게 막음
        int pos = finalPosition.y - imageHeight/2;
        if(pos < 0) {
            moveObjPosition(new Point(objPosition.x, objPosition.y-pos), true);
        }
    }

    @Override
    protected void onSingleTapped() {
        if(!editingMode) {
            playNewScenarioByEvent("tap2", true, null);

            if(!noTouchSound && !noTapSound) {
                onInit();
            }
        }
    }
    @Override
    protected void onDoubleTapped() {
        if(!editingMode && canPlayDoubleTap()) {
            playNewScenarioByEvent("doubleTap", true, null);
            if(!noTouchSound)
                onShown();
        }
    }
    public boolean canPlayDoubleTap() {
        return false;
    }

    @Override
    protected void onPettingStartTouch() {
        if(!editingMode) {
            switch (touchAnalyzer.getTouchType()) {
                case Petting:
                    playTouchScenario("startPetting", null);
                    break;
                case FastPetting:
                    playTouchScenario("fastPetting", null);
                    break;
                case SlowSwipe:
                    playTouchScenario("swipe", touchAnalyzer.getSwipePoint());
                    break;
                case FastSwipe:
                    playTouchScenario("fastSwipe", touchAnalyzer.getSwipePoint());
                    break;
                case FastestSwipe:
                    playTouchScenario("fastestSwipe", touchAnalyzer.getSwipePoint());
                    break;
                case Tap:
                    onSingleTapped();
                    break;
                case Circle:
                case Circle2:
                case Circle3:
                    playTouchScenario("circle", null);
                    break;
            }
        }
    }

    @Override
    public void onObjResourceResult(ObjResource obj) {
        if(obj != null && !desktopMode && getBGWidth() == 0) {
            //배경 크기가 정해지기 전이면 잠시 후 다시 시도함.
            DelayedCommand cmd = new DelayedCommand(2);
            cmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    if(playStopped)
                        return;
                    ObjResource rs = (ObjResource)command.getData();
                    onObjResourceResult(rs);
                }
            });
            cmd.setData(obj);
            cmd.execute();
            return;
        }
        if (obj != null && !fixedActionCategory.equals("")) {
            ObjAction action = obj.getObjActionByCategory(fixedActionCategory);
            if (action != null)
                setFixedActionId(action.getActionId());
        }
        super.onObjResourceResult(obj);
    }

    @Override
    public void onVoicePlayFailed() {
        // Voice results are treated as user input so they get past a running user-input scenario.
        playNewScenarioByEvent("playError", true);
    }

    @Override
    public void onVoicePlayFinished() {
        playNewScenarioByEvent("playEnd", true);
    }

    @Override
    public void onVoicePlayStarted() {
        playNewScenarioByEvent("playStart", true);
    }

    /**
     * Here minDragDistance counts dropped frames (updateFrame increments it) and renderedFrames
     * counts drawn ones. A frame is dropped while the dropped share, in percent, is below
     * frameSkipRate: 2 dropped and 10 drawn give 16.7, so a rate of 20 drops.
     */
    protected boolean shouldDropFrame() {
        if (frameSkipRate > 0f) {
            int totalFrames = renderedFrames + minDragDistance;
            float skipRate = minDragDistance * 100.0f / totalFrames;
            if (totalFrames > 0 && skipRate < frameSkipRate)
                return true;
        }
        return false;
    }

    /**
     * When canMove is false and no fixed action is set, move and run actions are refused; every
     * other category is allowed.
     */
    protected boolean canPlayAction(ObjAction action) {
        if(canMove) {
            return true;
        }
        if(fixedActionId != -1)
            return true;
        //canMove가 false일 때는 move나 run같은 걸 하지 말아야 함.
        if(action.isCategory("move"))
            return false;
        if(action.isCategory("run"))
            return false;
        return true;
    }

    /**
     * Clears the state names of currentScenario; every call passes currentScenario as the
     * scenario.
     */
    protected void clearScenarioStates(Scenario scenario, long playTime) {
        for(String s : currentScenario.getScenarioStates())
            setObjState(s, false);
    }

    /**
     * Clears the scenario's states before setting playStopped, then cancels the frame and action
     * timers so no further frame or step fires.
     */
    public void stopPlay() {
        if(currentScenario != null) {
            long currentTime = System.currentTimeMillis();
            long playTime = currentTime - scenarioStartTime;
            clearScenarioStates(currentScenario, playTime);
        }

        playStopped = true;
        cancelPlayTimer();
        cancelActionTimer();
    }
    /**
     * Does nothing unless stopped. The target is reset to the current position so that an old move
     * does not resume, and the scenario restarts through resetScenario.
     */
    public void startPlay() {
        if(!playStopped)return;
        pausedByWindow = false;
        playStopped = false;
        targetPoint.set(objPosition.x, objPosition.y);
        resetScenario(false);
    }

    @Override
    public void clearAll(boolean containerDestroyed) {
        super.clearAll(containerDestroyed);
        //이쪽에서 clear해야 할 resource
        removeAllOverlaps();
        cancelPlayTimer();
        cancelActionTimer();
        cancelPendingEvent();
        recentControl = null;
        scenarioListener = null;
	}

    @Override
    public void destroy() {
        super.destroy();
        stopPlay();
    }

    protected void cancelPlayTimer() {
        if(scenarioTimer != null) {
            scenarioTimer.cancel();
            scenarioTimer = null;
        }
    }

    @Override
    public void moveObjPosition(Point point, boolean animate) {
        super.moveObjPosition(point, animate);
        if(fixedActionId != -1)
            targetPoint.set(objPosition.x, objPosition.y);
    }

    /**
     * Recomputes the displayed size from the bitmap and the frame's scale, then re-applies the
     * current position with that size.
     */
    public void refreshViewScale() {
        if(currentBitmap == null || currentFrame == null)
            return;
        imageWidth = (int)(currentBitmap.getWidth()*getScaledWidthFactor(currentFrame.getScaleX()));
        imageHeight = (int)(currentBitmap.getHeight()*getScaledHeightFactor(currentFrame.getScaleY()));
        moveObjPosition(objPosition, true);
    }

    /**
     * Combines the frame's alpha with the view-wide alpha, as updateFrame does.
     */
    public void refreshViewAlpha() {
        if(imageView == null || currentFrame == null)
            return;
        imageView.setAlpha(currentFrame.getAlpha()*viewAlpha);
    }

    public void setObjScenarioEvent(ScenarioListener l) {
        scenarioListener = l;
    }

    public Scenario getCurrentScenario() {return currentScenario;}
    public void setEditingMode(boolean editingMode) {
        this.editingMode = editingMode;
    }

    /**
     * Takes effect only when the next resource result resolves it into fixedActionId.
     */
    public void setFixedActionCategory(String actionCategories) {
        fixedActionCategory = actionCategories;
    }

    public void setFixedActionId(int actionId) {fixedActionId = actionId;}

    public int getFixedActionId() {return fixedActionId;}
    public boolean isPlayStopped() {return playStopped;}

    /**
     * A scenario action id of "-1" is replaced by this id in playActionByIds.
     */
    public void setPlaceholderAction(String actionId, String actionCategory) {
        placeholderActionId = actionId;
        placeholderActionCategory = actionCategory;
    }

    /**
     * Used by resetScenario when no fixed action, custom scenario or pending event is waiting.
     */
    public void setResetEvent(String resetEvent) {
        this.resetEvent = resetEvent;
    }

    @Override
    public void setPetMoveMode(MoveMode mode, boolean immediate) {
        super.setPetMoveMode(mode, immediate);
        if(Logger.canLog)
            Logger.writeLog(Logger.TAG_PET, "setPetMoveMode : " + mode + ", " + currentAction);
    }

    @Override
    protected Boolean getHashedState(int stateHash) {
        if(stateHash == PetUtils.STATE_HASH_LEFT) {
            return finalPosition.x < getBGWidth()/2;
        }
        if(stateHash == PetUtils.STATE_HASH_RIGHT) {
            return finalPosition.x >= getBGWidth()/2;
        }
        if(stateHash == PetUtils.STATE_HASH_TOP) {
            return finalPosition.y < getBGHeight()/2;
        }
        if(stateHash == PetUtils.STATE_HASH_BOTTOM) {
            return finalPosition.y >= getBGHeight()/2;
        }
        if(stateHash == PetUtils.STATE_HASH_TURN_LEFT) {
            return petDirection == HorizontalSide.Left;
        }
        if(stateHash == PetUtils.STATE_HASH_TURN_RIGHT) {
            return petDirection == HorizontalSide.Right;
        }
        if(stateHash == PetUtils.STATE_HASH_OVERLAP) {
            return overlappedControls.size() > 0;
        }
        if(stateHash == PetUtils.STATE_HASH_BIND) {
            return boundBy != null;
        }
        if(stateHash == PetUtils.STATE_HASH_DAY) {
            return isDaytime();
        }
        if(stateHash == PetUtils.STATE_HASH_NIGHT) {
            return !isDaytime();
        }
        return super.getHashedState(stateHash);
    }

    /**
     * Daytime is from 6:00 to 17:59 in device local time.
     */
    protected boolean isDaytime() {
        Time t = new Time();
        t.setToNow();
        return t.hour >= 6 && t.hour < 18;
    }

    public boolean isMoveOrRunning() {return moving;}

    public boolean isLeftSide() {return finalPosition.x < getBGWidth()/2;}
    public boolean isTopSide() {return finalPosition.y < getBGHeight()/2;}
    public boolean isOverWall() {return overWall;}

    public void setOverWall(boolean set) {
        this.overWall = set;
    }

    /**
     * Plays fenceIn or fenceOut only when the docking state actually changes.
     */
    public void setInDockingArea(boolean set) {
        if(inDockingArea == set)
            return;
        inDockingArea = set;

        if(inDockingArea)
            playNewScenarioByEvent("fenceIn", true);
        else
            playNewScenarioByEvent("fenceOut", true);
    }

    public ObjControl getBindControl() {
        return bindControl;
    }

    /**
     * Links both directions; bindControl must be non-null.
     */
    public void setBindControl(ObjControl bindControl) {
       this.bindControl = bindControl;
       bindControl.boundBy = this;
    }

    /**
     * The bound control plays unbind before the links are cleared, so its scenario can still see
     * boundBy during that call.
     */
    public void releaseBindControl() {
        if(bindControl == null)
            return;
        bindControl.playNewScenarioByEvent("unbind", true);
        bindControl.boundBy = null;
        bindControl = null;
    }

    /**
     * The other control from the latest interaction scenario, which Event positioning follows.
     */
    ObjControl recentControl = null;
    /**
     * The other control's tap point relative to its own position, plus any jitter added by
     * calcEventPosition.
     */
    protected Point tapOffset = new Point();
    protected Point swipePoint = new Point();

    /**
     * Starts over, in this priority order: the fixed action, a parked custom scenario, a parked
     * event, then resetEvent. With noScenario, the first call in a row replays resetEvent, the
     * second switches to "start", and the third writes a "No Scenario" problem and returns false
     * to end the chain.
     */
    public boolean resetScenario(boolean noScenario) {
        if(noScenario) {
            resetCount++;
            if(resetCount == 2) {
                resetEvent = "start";
            } else if(resetCount >= 3) {
                Problem problem = new Problem("No Scenario", String.format("PetId - %s, Event - %s", objResource.getObjInfo().getObjId(), lastEventName));
                ProblemStore.getInstance().writeProblem(problem);
                return false;
            }
        }
        if(Logger.canLog)
            Logger.writeLog(Logger.TAG_PET, "resetScenario");
        if(objResource == null)
            return false;

        if(fixedActionId != -1) {
            // The fixed action plays with no scenario action and no timer, so it loops or ends by
            // its own frames.
            playActionById(null, fixedActionId, 0);
        } else if(pendingCustomScenario != null) {
            Scenario scenario = pendingCustomScenario;
            pendingCustomScenario = null;
            playNewCustomScenario(scenario);
        } else if(pendingEventName != null) {
            String eventName = pendingEventName;
            String[] eventParams = pendingEventParams;
            pendingEventName = null;
            pendingEventParams = null;
            playNewScenarioByEvent(eventName, eventParams, true, null);
        } else {
            playNewScenarioByEvent(resetEvent, true, null);
        }
        return true;
    }

    /**
     * Parks the scenario when no resource is loaded; resetScenario plays it later. Otherwise it
     * starts at once as user input.
     */
    public void playNewCustomScenario(Scenario newScenario) {
        if(objResource == null) {
            pendingCustomScenario = newScenario;
        } else {
            startScenario(newScenario, true, null);
        }
    }

    public void playNewScenarioByEvent(String currentEvent, boolean fromUser) {
        playNewScenarioByEvent(currentEvent, fromUser, null);
    }

    /**
     * modeChange is ignored when no scenario runs, or when the current one handles calling or
     * friendCall.
     */
    public void playNewScenarioByEvent(String currentEvent, boolean fromUser, ObjControl other) {
        if("modeChange".equals(currentEvent)) {
            if(currentScenario == null)
                return;
            if(currentScenario.canApplyEvent("calling") || currentScenario.canApplyEvent("friendCall"))
                return;
        }
        if(resetCount == 0)
            lastEventName = currentEvent;
        playNewScenarioByEvent(currentEvent, null, fromUser, other);
    }
    public void playNewScenarioByEvent(String currentEvent, String keywords[], boolean fromUser, ObjControl other) {
        playNewScenarioByEvent(currentEvent, keywords, fromUser, 0, other);
    }

    /**
     * Main event entry. A positive delay defers the whole call. A null resource parks the first
     * event only. Otherwise it broadcasts the event, applies the user-input lock, looks up a
     * scenario, and starts it or reports none.
     */
    public void playNewScenarioByEvent(String currentEvent, String keywords[], boolean fromUser, long delay, ObjControl other) {
        if(delay > 0) {
            schedulePendingEvent(new PendingEvent(currentEvent, keywords, fromUser, other), delay);
            return;
        }
        if(Logger.canLog) {
            if(keywords == null) {
                Logger.writeLog(Logger.TAG_PET, "playNewScenarioByEvent : " + currentEvent);
            } else {
                String log = "playNewScenarioByEvent : " + currentEvent + ", params : ";
                for(int i=0; i<keywords.length; i++)
                    log += (i==0 ? keywords[i] : ("," + keywords[i]));
                Logger.writeLog(Logger.TAG_PET, log);
            }
        }
        // Later events are neither parked nor broadcast while the first one waits.
        if(objResource == null) {
            if(pendingEventName == null) {
                pendingEventName = currentEvent;
                pendingEventParams = keywords;
                broadcastEvent(currentEvent, keywords);
            }
            return;
        }
        broadcastEvent(currentEvent, keywords);//인터랙션 관련 event는 모두 broadcast되어야 함.
        // Besides fromUser, these event names always count as user input.
        boolean userInputEvent = fromUser ||
                "tap".equals(currentEvent) ||
                "startPetting".equals(currentEvent) ||
                "feed".equals(currentEvent) ||
                "pick".equals(currentEvent) ||
                "drop".equals(currentEvent)
                ;
        if(!userInputEvent && userInputScenario != null) {
            //user input scenario가 재생 중이면 user input이 아닌 event는 무시함.
            if(Logger.canLog) {
                Logger.writeLog(Logger.TAG_PET, "Event ignored by current user input event scenario : " + currentEvent);
            }
            return;
        }
        Scenario scenario = objResource.getScenarioByEvent(getCurrentActionId(), currentEvent, keywords, this);

        // With no eventError scenario, the listener is told instead of starting the null scenario,
        // which would ask for eventError again.
        if(scenario == null && "eventError".equals(currentEvent)) {
            if(Logger.canLog)
                Logger.writeLog(Logger.TAG_PET, "No eventError Scenario!!");

            if(scenarioListener != null)
                scenarioListener.onObjHasNoScenario(this, currentEvent);
            return;
        }

        // A scenario that declines to play is treated as not found; the IGNORE problem is logged
        // only when nothing else is running.
        if(scenario != null && scenario.canIgnore(this)) {
            if(currentScenario == null) {
                Problem problem = new Problem("IGNORE", String.format("PetId - %s, SN - %s", objResource.getObjInfo().getObjId(), scenario.getScenarioId()));
                ProblemStore.getInstance().writeProblem(problem);
            }
            scenario = null;
        }

        // A null scenario still goes through startScenario, which plays eventError or resets,
        // before the listener is told.
        startScenario(scenario, fromUser, other);

        if(scenario == null) {
            if (scenarioListener != null)
                scenarioListener.onObjHasNoScenario(this, currentEvent);
            return;
        }

        // Runs after startScenario, so this assignment overrides any user-input scenario that
        // playNewAction set during the start.
        if(userInputEvent) {
            userInputScenario = scenario;
            if(Logger.canLog) {
                Logger.writeLog(Logger.TAG_PET, "User input scenario applied : " + scenario);
            }
        } else {
            if(Logger.canLog)
                Logger.writeLog(Logger.TAG_PET, "User input scenario cleared!! (1)");
            userInputScenario = null;
        }
    }

    /**
     * Switches to a new scenario. Null goes to resetScenario(true) when nothing runs, and to the
     * eventError event otherwise. A real scenario records the other control and its tap offset,
     * clears the old scenario's states, may bind, and plays from the first action.
     */
    protected void startScenario(Scenario newScenario, boolean fromUser, ObjControl control) {
        scenarioFromUser = fromUser;
        if(newScenario == null) {
            if(Logger.canLog) {
                Logger.writeLog(Logger.TAG_PET, "playNewScenario : Empty");
            }
            if(currentScenario == null) {
                if(!resetScenario(true)) {
                    return;
                }
            } else {
                playNewScenarioByEvent("eventError", false, control);
            }
            return;
        }

        resetCount = 0;
        // Can only go from true to false: the first scenario that handles neither start nor lock
        // ends the initial phase.
        if(initialScenario)
            initialScenario = newScenario.canApplyEvent("start") || newScenario.canApplyEvent("lock");

        // Only another control is recorded; the offset is its tap point minus its position, or
        // zero with no tap point.
        if(control != null && control != this) {
            recentControl = control;
            Point objTapPoint = recentControl.getTapPoint();
            Point objPos = recentControl.getObjPosition();
            if(objTapPoint != null) {
                tapOffset.set(objTapPoint.x - objPos.x, objTapPoint.y - objPos.y);
            } else
                tapOffset.set(0, 0);
        }

        long currentTime = System.currentTimeMillis();
        if(currentScenario != null) {
            clearScenarioStates(currentScenario, currentTime - scenarioStartTime);
        }

        currentScenario = newScenario;
        if(Logger.canLog)
            Logger.writeLog(Logger.TAG_PET, "New Scenario - " + currentScenario.toString());
        // A bind scenario started by another control binds that control to this one.
        if(control != null && currentScenario.isBindScenario())
            setBindControl(control);

        scenarioStartTime = currentTime;
        restartScenario();
    }

    /**
     * Draws the next frame of currentAction and schedules the following one. It ends the scenario
     * action when a move arrives, or when frames and repeats are used up and no action timer is
     * set. It loops repeats from the return frame and plays the turn frames once before normal
     * movement.
     */
    protected void updateFrame() {
        // Arrival is checked only after the first frame, and never for a fixed action. A speed of
        // 0 counts as arrived.
        if(moving && frameIndex != -1) {
            if(fixedActionId == -1) {
                //고정된 오브젝트의 경우 위치가 변하는 regulation을 적용하지 않음.
                if ((objPosition.x == targetPoint.x && objPosition.y == targetPoint.y) || moveSpeed == 0) {
                    if (Logger.canLog) {
                        Logger.writeLog(Logger.TAG_PET, String.format("Move Finished : %d,%d(%d,%d) - %.1f",
                                objPosition.x, objPosition.y, targetPoint.x, targetPoint.y, moveSpeed));
                    }
                    advanceScenarioAction();
                    return;
                }
            }
        }

        if(moving) {
            // The frame set is chosen once, at the start of an action or after the turn frames.
            if(frameIndex == -1) {
                if(mirrored) {
                    if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_PET, String.format("Play Turn Action"));
                    subFrameSuffix = "t";
                } else {
                    //vertical movement의 경우 타겟 지점의 상하에 따라 u,d프레임을 미리 설정함.
                    if (currentScenarioAction != null) {
                        ObjAction.SpawnType positionMode = currentScenarioAction.getPositionMode();
                        // An Event-mode target is refreshed from the followed control's current
                        // position and limited again unless locked.
                        if(positionMode == ObjAction.SpawnType.Event) {
                            ObjControl objControl = recentControl;
                            if(objControl != null) {
                                Point otherPos = objControl.getObjPosition();
                                targetPoint.set(otherPos.x + tapOffset.x, otherPos.y + tapOffset.y);
                                if(eventListener != null && !positionLocked) {
                                    eventListener.onObjNeedLimitPosition(this, DragMode.Move, positionMode, targetPoint, getBGWidth(), getBGHeight());
                                }
                            }
                        }
                    }

                    int nDx = Math.abs(targetPoint.x - objPosition.x);
                    int nDy = Math.abs(targetPoint.y - objPosition.y);
                    // Movement counts as vertical when dx is under three times dy: dx 20 with dy
                    // 10 gives 20 < 30, so "d" is used if the target is below and "u" if above.
                    if (nDx == 0 || nDx < nDy * 3) {
                        if (targetPoint.y > objPosition.y) {
                            subFrameSuffix = "d";
                        } else {
                            subFrameSuffix = "u";
                        }
                    } else {
                        subFrameSuffix = null;
                    }
                }
            }
        }

        ActionFrame frameList[] = currentAction.getSubActionFrames(subFrameSuffix);
        frameIndex++;
        // Past the last frame with no repeats left, it advances when there is no timer. Otherwise
        // it steps back one index and schedules no frame, leaving the action timer to end the
        // step.
        if(frameIndex >= frameList.length) {
            if(repeatRemaining == 0) {
                if(actionScenarioDelay == 0)
                    advanceScenarioAction();
                else {
                    frameIndex--;
                    if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_PET, "Wait Scenario Action Timer");
                }
                return;
            }

            // -1 repeats without limit, so it is never decremented.
            if(repeatRemaining != -1) {
                repeatRemaining--;
            }
            // After the turn frames, restarting at -1 makes the next call pick the normal movement
            // suffix.
            if(mirrored) {
                mirrored = false;
                frameIndex = -1;//첫번째 frame부터 다시 나오게 함.
            } else {
                // The increment in the recursive call lands exactly on the return frame.
                frameIndex = currentAction.getReturnFrame()-1;
            }
            updateFrame();
            return;
        }

        currentFrame = frameList[frameIndex];
        // Each dropped frame is counted, but the last frame of a set is always drawn so the pose
        // ends correctly.
        boolean dropFrame = shouldDropFrame();
        if (dropFrame) {
            minDragDistance++;
            //마지막 frame은 건너뛰지 않음
            if (frameIndex == frameList.length - 1) {
                dropFrame = false;
            }
        }

        if(!dropFrame) {
            renderedFrames++;
            // The first frame drawn in desktop mode starts fully transparent.
            if(initialDesktopMode) {
                initialDesktopMode = false;
                imageView.setAlpha(0);
            } else
                imageView.setAlpha(currentFrame.getAlpha()*viewAlpha);
            // The frame's pivot is a fraction of the displayed size.
            imageView.setPivotX(imageWidth*currentFrame.getPivot().x);
            imageView.setPivotY(imageHeight*currentFrame.getPivot().y);
            imageView.setRotation(currentFrame.getRotateAngle());

            applyFrame(currentAction, currentFrame);

            // A stationary or turning action re-applies the current position without animation; a
            // moving one steps toward the target.
            if(!moving || mirrored) {
                moveObjPosition(objPosition, false);
            } else {
                moveObjPosition(getNextMovePosition(), true);
            }
        }

        // The next frame is scheduled even when this frame was dropped, so timing keeps going.
        if(!playStopped)
            startFrameTimer(currentFrame.getDuration());
    }

    /**
     * Returns one frame's step toward targetPoint. The distance is the scale factor times
     * moveSpeed times the frame duration over 1000: factor 1, speed 100 and duration 100 give 10.
     * An offset of (30,40), distance 50, then steps by (6,8). When the target is within reach, the
     * shared targetPoint object itself is returned.
     */
    protected Point getNextMovePosition() {
        long timeDuration = currentFrame.getDuration();
        float distance = getScaledWidthFactor(currentFrame.getScaleX())*moveSpeed*timeDuration/1000; //speed per second
        float fDistance2 = distance*distance;

        int offsetX = targetPoint.x - objPosition.x;
        int offsetY = targetPoint.y - objPosition.y;

        float fDest2 = offsetX*offsetX+offsetY*offsetY;
        if(fDistance2 >= fDest2) {//한 frame안에 도착가능할 경우
            return targetPoint;
        }
        //moving distance로 normalize
        float fSpeed = (float) Math.sqrt((0==fDistance2)?1:fDistance2);
        float fDist = (float) Math.sqrt(fDest2);

        Point newPos = new Point(objPosition);
        newPos.x += (int)(offsetX*fSpeed/fDist);
        newPos.y+= (int)(offsetY*fSpeed/fDist);

        return newPos;
    }

    /**
     * Plays a scenario by id as non-user input. An unknown id only logs, and the current scenario
     * keeps playing.
     */
    public void playScenarioById(String scenarioId) {
        if(objResource == null)
            return;
        Scenario scenario = objResource.getScenarioById(scenarioId);
        if(scenario == null) {
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_PET, "playScenarioById : Empty");
        } else {
			startScenario(scenario, false, null);
        }
    }

    /**
     * Re-applies the current frame, for example after images change, without advancing or
     * rescheduling.
     */
    public void reloadCurrentFrame() {
        if(currentAction == null || currentFrame == null)
            return;
        applyFrame(currentAction, currentFrame);
    }
}
