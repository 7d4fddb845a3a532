/*
 * Item that flies and falls across the screen under a simple physics loop. Construction picks a
 * random horizontal drift, sets the start position and requests the item's resources. Once
 * onObjResourceResult delivers a resource, scheduleNextStep starts a chain of 20 ms
 * DelayedCommands. Each completed command calls applyPhysics, which moves the item and schedules
 * the next step. resetStateInitialized cancels and forgets any pending command, which ends the
 * chain.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;

import app.command.Command;
import app.command.DelayedCommand;
import com.qualavik.mylittlepet.manager.PetUtils;

import java.util.ArrayList;

public class FallingItemObj extends ObjControl {
    /**
     * posX and posY keep fractional positions between steps, since the Point handed to
     * moveObjPosition is truncated to ints.
     */
    protected float posX, posY, drift;
    protected float velocity;
    protected float airResistance;
    public FallingItemObj(Context context, String id, String resetEvent, Point startPos, int maxDrift, float initialVelocity, float airRegistance) {
        super(context, false);
        // drift is getRandomInt(maxDrift * 2) shifted down by maxDrift, so it can fall on either
        // side of zero; it stays fixed for the whole flight.
        drift = PetUtils.getRandomInt(maxDrift * 2) - maxDrift;
        this.velocity = initialVelocity;
        this.airResistance = airRegistance;
        this.objId = id;
        this.posX = startPos.x;
        this.posY = startPos.y;

        this.setTouchable(true);
        this.setDraggable(false);
        this.setCanMove(true);

        this.setResetEvent(resetEvent);
        moveObjPosition(startPos, false);
        setResInfo("item", this.objId);
    }

    protected void  applyPhysics() {
        // Each step covers 20 ms. Example: velocity 500 and airResistance -1 give acceleration
        // -500 + 2000 = 1500, so velocity drops by 1500 * 20 / 1000 = 30 to 470. At baseImageScale
        // 1 the item then rises 470 * 20 / 1000 = 9.4 pixels. Negative acceleration is clamped to
        // zero, so velocity never increases.
        float acceleration = (velocity * airResistance) + 1000 * 2;
        boolean fallingDown = velocity > 0;
        if (acceleration < 0)
            acceleration = 0;
        velocity -= (acceleration * 20 / 1000.f);    // velocity change

        float updatedVelocity = velocity * 20;
        float altitude = (updatedVelocity * this.baseImageScale) / 1000.f;
        float drifting = drift * 20;
        drifting = (drifting * this.baseImageScale) / 1000.f;
        Point newPosition = new Point((int)(posX + drifting), (int)(posY - altitude));
        posX += drifting;
        posY -= altitude;
        moveObjPosition(newPosition, true);
        if (this.eventListener != null) {
            this.eventListener.onObjMoved(this, newPosition);
        }

        // Positive velocity means moving up. The fall scenario plays on the step where a positive
        // velocity first reaches zero or below.
        if (fallingDown && velocity <= 0) {
            playNewScenarioByEvent("fall", true);
        }

        scheduleNextStep();
    }

    ArrayList<Command> activeCommands = new ArrayList<Command>();
    void scheduleNextStep() {
        DelayedCommand command = new DelayedCommand(20L);
        activeCommands.add(command);
        command.setOnCommandResult(commandListener);
        command.execute();
    }

    Command.CommandListener commandListener = new Command.CommandListener() {
        @Override
        public void onCommandCompleted(Command command) {
            activeCommands.remove(command);
            applyPhysics();
        }
    };
    @Override
    protected Boolean getHashedState(int stateId) {
        // Always reports the bubble state as set for this item; other states use the parent's
        // answer.
        if (stateId == PetUtils.STATE_HASH_BUBBLE)
            return true;
        else
            return super.getHashedState(stateId);
    }
    @Override
    protected void resetStateInitialized() {
        for(Command command : this.activeCommands) {
            command.cancel();
        }
        activeCommands.clear();
        super.resetStateInitialized();
    }
    @Override
    public void onObjResourceResult(ObjResource objRes) {
        super.onObjResourceResult(objRes);
        if (objRes != null)
            scheduleNextStep();
    }
}
