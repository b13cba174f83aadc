// The per-frame match update (MatchController.notifyOverlay): keys, countdowns, the action
// director that chains one action into the next, the players, the ball and the clock.
final class TickUpdater {
    /**
     * Counts the frames that get past the menu and pause checks; its low bits pace the formation
     * work below, every 4th frame for targets and every 8th for slot targets.
     */
    private static int frame;

    /**
     * When resumed, the timer resync and the ChanceGate start time run first, so they happen even
     * on a frame that the menu or the pause then ends early. The match steps after that follow a
     * fixed order: keys, countdowns, any delayed whistle, the action director, then AI, physics,
     * collisions and the checks on their outcome.
     */
    static void tick(boolean resumed) {
        if (resumed) {
            MatchController.syncTimer();
            ChanceGate.startTime = System.currentTimeMillis();
        }
        // A front-end screen over the match (half time, full time) takes the keys.
        if (MatchController.actionType == 128) {
            // This returns before frame++ and the countdowns, so the match state stands still
            // while action type 128 is showing.
            PlayerStats.updateMenu(AudioManager.pendingKeys, resumed);
            return;
        }
        // The left soft key pauses: GameScreen opens the pause menu (scene 7).
        if ((AudioManager.pendingKeys & 32) != 0) {
            // Setting cameraLocked and returning skips the whole match update for this frame.
            MatchController.cameraLocked = true;
            return;
        }
        frame++;
        // The budget is reset before processKeys, so the keys handled this frame start from a
        // fresh budget.
        MatchController.resetBudget(0);
        MatchController.processKeys(AudioManager.pendingKeys, 0);
        // Each countdown stops at zero and never goes negative.
        if (MatchController.cooldownTicks > 0)
            MatchController.cooldownTicks--;
        if (MatchController.countdownA > 0)
            MatchController.countdownA--;
        if (MatchController.keyActivity > 0)
            MatchController.keyActivity--;
        // A foul or offside noted during play is whistled once its delay runs out.
        if (MatchController.delayTicks > 0 && --MatchController.delayTicks == 0 && MatchController.actionType == 2) {
            // The whistle only fires on the frame when delayTicks drops from 1 to 0 during open
            // play. A delay of 1 therefore fires on the very next frame. Phase 3 starts action
            // 0x10000 and phase 4 ends the turn; any other phase does nothing.
            if (MatchController.phase == 3)
                MatchController.performAction(0x10000, -1, -1, -1);
            else if (MatchController.phase == 4)
                MatchController.onTurnEnded(4, true);
        }
        // Outside open play, nextAnimation is the wait of the current action. For example, a wait
        // of 1 drops to 0 here and reaches advance as expired on that same frame.
        int type = MatchController.actionType;
        if (type != 2) {
            // The computer takes its restarts without the long waits meant for the user.
            if ((BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 0 && (type & 0x15016460) != 0 && MatchController.nextAnimation > 30)
                MatchController.nextAnimation = 30;
            if (MatchController.nextAnimation > 0)
                MatchController.nextAnimation--;
            // turnChangeFlag is passed as the skip request, and advance clears it, so one skip is
            // used only once.
            advance(MatchController.nextAnimation <= 0, MatchController.turnChangeFlag);
        } else {
            // In open play any skip request is dropped, so it cannot carry over into the next
            // stoppage.
            MatchController.turnChangeFlag = false;
        }
        BattleAi.update();
        MatchController.updatePhysics();
        MatchController.resolveCollisions();
        BattleAi.afterContact();
        // The action is read again because the AI, the physics or the collisions may have changed
        // it this frame.
        type = MatchController.actionType;
        // Outside a shoot-out, flag 0x100 on the ball during open play starts action 1 with
        // subtype 512. Possession and flag 0x80 are cleared first.
        if (type == 2 && (BattleAi.ballState[10] & 0x100) != 0 && MatchController.gameMode != 3 && (MatchController.gameMode != 1 || MatchController.turnIndex != 4)) {
            BattleAi.activeUnit = null;
            BattleAi.ballState[10] &= ~0x80;
            MatchController.performAction(1, 512, -1, -1);
        }
        MatchController.updateDribble();
        // A shoot-out is either game mode 3 or turn 4 of game mode 1.
        boolean shootout = MatchController.gameMode == 3 || MatchController.gameMode == 1 && MatchController.turnIndex == 4;
        // A shoot-out kick that is held or stops short of the line is a miss.
        if (type == 2 && shootout && (BattleAi.activeUnit != null || BattleAi.ballState[3] == 0 && BattleAi.ballState[4] == 0 && BattleAi.ballState[2] == 0)) {
            // The miss is only recorded once the cooldown has run out. The move to action 4 with
            // arg 4 happens in either case, and advance later hands that to advancePenalty.
            if (MatchController.cooldownTicks <= 0)
                MatchController.recordDecision(false);
            MatchController.performAction(4, -1, 4, -1);
        }
        // Outside shoot-outs the players re-plan, and the first unit of each side is steered on
        // every frame.
        if (type == 2 && !shootout) {
            MatchController.autoSwitchPlayer();
            if ((frame & 3) == 0)
                FormationLayout.assignTargets();
            if ((frame & 7) == 0)
                FormationLayout.updateSlotTargets();
            FormationLayout.steerUnit(0, BattleAi.unitTable[0][0]);
            FormationLayout.steerUnit(1, BattleAi.unitTable[1][0]);
        }
        MatchController.updateMeter();
        // The shoot-out (turn 4) has no clock.
        if (type == 2 && MatchController.turnIndex != 4 && MatchController.checkTimeUp() == 1)
            MatchController.performAction(8, -1, -1, -1);
    }

    // The current action ends (countdown out, fire, or a set-piece order) and its successor starts.
    private static void advance(boolean expired, boolean skip) {
        // Each case below either waits (returns) or starts the next action. Set pieces do not
        // change the action themselves; they order a kick through BattleAi.
        int type = MatchController.actionType;
        int sub = MatchController.actionSubtype;
        int side = MatchController.currentSide;
        // The side is human when bit 2 of its first flag word is set. A human side waits for the
        // pending attack or retreat keys, while the computer acts when the wait expires.
        boolean human = (BattleAi.unitFlags[side][0] & 2) != 0;
        // taker may be null, so every case that uses it checks it or passes it to ready, which
        // checks it too.
        int taker[] = MatchController.setPieceTaker;
        MatchController.turnChangeFlag = false;
        switch (type) {
            case 1:
                // The substitute walks on; play goes on once he is on his spot.
                if (sub == 0x1000000 && BattleAi.swapUnits[BattleAi.swapInIndex][22] != 122 || expired && sub == 0x1000000) {
                    MatchController.performAction(1, 0x2000000, -1, -1);
                    MatchController.nextAnimation = 1;
                    return;
                }
                // Every other subtype of action 1 waits for the wait to expire or for a skip.
                if (!expired && !skip)
                    return;
                // Outside game mode 1, subtype 4096 does not move on here.
                if (sub == 4096) {
                    if (MatchController.gameMode == 1)
                        MatchController.performAction(1, 1, -1, -1);
                } else if (sub == 1) {
                    kickoff(side);
                } else if (sub == 4) {
                    MatchController.performAction(1, 8, -1, -1);
                } else if (sub == 8) {
                    // The side to kick off starts with the ball at the feet of its taker.
                    BattleAi.beginPlay();
                    // The search goes from slot 10 down to slot 1 and takes the first player whose
                    // field 43 is not 2. Slot 0 is never chosen.
                    for (int i = 10; i > 0; i--)
                        if (BattleAi.unitTable[side][i][43] != 2) {
                            BattleAi.take(BattleAi.unitTable[side][i], side);
                            break;
                        }
                } else if (sub == 512 || sub == 1024) {
                    // The centre line is y 16007, and bit 0 of side 0's flags picks which end each
                    // side defends. For example, with the ball at y 300 and side 0's bit 0 clear,
                    // side 0 kicks off.
                    int conceding = BattleAi.ballState[1] < 16007 ? ((BattleAi.unitFlags[0][0] & 1) == 0 ? 0 : 1) : ((BattleAi.unitFlags[0][0] & 1) == 1 ? 0 : 1);
                    kickoff(conceding);
                } else if (sub == 0x800000) {
                    // The walk-on action is started before the records are swapped.
                    MatchController.performAction(1, 0x1000000, -1, -1);
                    substitute();
                } else if (sub == 0x2000000) {
                    MatchController.performAction(MatchController.pendingActionType, MatchController.pendingActionSubtype, MatchController.pendingArg1, MatchController.pendingArg2);
                } else {
                    BattleAi.beginPlay();
                }
                return;
            case 4:
                if (!expired && !skip)
                    return;
                if (MatchController.actionArg1 == 4) {
                    MatchController.advancePenalty();
                    return;
                }
                // The pending keys are cleared before and after the restart starts, so an earlier
                // press cannot take the new set piece at once.
                MatchController.attackPending = MatchController.retreatPending = false;
                MatchController.performAction(MatchController.actionArg1, MatchController.actionArg2, -1, -1);
                MatchController.attackPending = MatchController.retreatPending = false;
                // Only a restart that turned out to be action 1024 gets the penalty layout.
                if (MatchController.actionType == 1024)
                    FormationLayout.setupPenalty();
                return;
            case 0x1000000:
                // Throw-in taker on the line: aiming follows.
                if (!expired && !skip)
                    return;
                ready(taker);
                MatchController.performAction(32, -1, -1, -1);
                return;
            case 32:
                // State 12 is the ready state that ready() sets. A human throw goes with a null
                // receiver, and the computer falls back to the nearest player when bestReceiver
                // finds nobody.
                if (taker != null && taker[22] == 12 && (human ? MatchController.attackPending : expired)) {
                    int r[] = human ? null : BattleAi.bestReceiver(taker, side);
                    if (r == null && !human)
                        r = MatchController.findNearestPieceExcluding(taker, side, 0, taker);
                    BattleAi.orderKick(taker, r, 4);
                    MatchController.performAction(4096, -1, -1, -1);
                }
                return;
            case 4096:
                // The throw is in play once the ball is inside the side lines (or the wait runs out).
                if (expired || BattleAi.ballState[0] >= 0 && BattleAi.ballState[0] < 16942)
                    BattleAi.beginPlay();
                return;
            case 64:
                if (sub == 0x20000) {
                    if (!expired && !skip)
                        return;
                    ready(taker);
                    FormationLayout.placeSlots();
                    MatchController.performAction(64, 0x40000, -1, -1);
                } else if (sub == 0x40000) {
                    if (taker != null && taker[22] == 12 && (human ? MatchController.attackPending : expired)) {
                        // A corner goes to the user's selected unit, or else to the player nearest
                        // the ball, with kick kind 2. Subtype 0x80000 then has no handling in this
                        // method.
                        BattleAi.orderKick(taker, human ? MatchController.selectedUnit : MatchController.findNearestPiece(BattleAi.ballState, side, 0), 2);
                        MatchController.performAction(64, 0x80000, -1, -1);
                    }
                }
                return;
            case 0x4000000:
            case 0x20000000:
                if (taker == null || taker[22] != 12) {
                    if (expired && taker != null)
                        ready(taker);
                    return;
                }
                // On expiry the computer picks between the two kicks at random, using the low bit
                // of nextRandom. A human skip gives the kind-1 kick to primaryTarget.
                if (human ? MatchController.attackPending && MatchController.focusUnit != null : expired && (MathUtil.nextRandom() & 1) == 0)
                    BattleAi.orderKick(taker, MatchController.focusUnit, 3);
                else if (human ? MatchController.retreatPending || skip : expired)
                    BattleAi.orderKick(taker, MatchController.primaryTarget, 1);
                return;
            case 0x10000000:
                if (!expired && !skip)
                    return;
                ready(taker);
                MatchController.performAction(8192, -1, -1, -1);
                return;
            case 8192:
                if (taker != null && taker[22] == 12 && (human ? MatchController.attackPending : expired)) {
                    int r[] = human ? MatchController.selectedUnit : MatchController.findNearestPiece(MatchController.cursorPos, side, 0);
                    // Inside the target zone the computer shoots at once instead of passing.
                    if (!human && MatchController.inTargetZone()) {
                        BattleAi.shotType = 2;
                        BattleAi.startKick(null, 0);
                    } else {
                        BattleAi.orderKick(taker, r, 3);
                    }
                }
                return;
            case 1024:
                if (sub == 8192 && (expired || skip)) {
                    ready(taker);
                    MatchController.performAction(1024, 16384, -1, -1);
                } else if (!human && expired && sub == 16384) {
                    MatchController.performAction(1024, 32768, -1, -1);
                } else if (!human && expired && sub == 32768) {
                    BattleAi.shotType = 2;
                    BattleAi.startKick(null, 0);
                }
                return;
            case 0x10000:
                if (expired || skip)
                    MatchController.onTurnEnded(3, false);
                return;
            case 8:
                if (!expired)
                    return;
                int turn = MatchController.turnIndex;
                // Field 6 holds each side's goals, so level means an equal score.
                boolean level = BattleAi.unitFlags[0][6] == BattleAi.unitFlags[1][6];
                // Turns 0 and 2 always go on with stamina restored, and turn 1 only goes on when
                // the score is level in game mode 1. For example, turn 1 at 2-2 in mode 1 goes to
                // turn 2, while turn 1 at 3-0 goes to full time. A level score after turn 3 goes
                // to turn 4 without a stamina restore.
                if (turn == 0 || turn == 2 || level && turn == 1 && MatchController.gameMode == 1) {
                    MatchController.restoreStamina(0);
                    MatchController.setTurn(turn + 1);
                } else if (level && turn == 3) {
                    MatchController.setTurn(4);
                } else {
                    MatchController.performAction(0x40000000, -1, -1, -1);
                }
                return;
            case 0x40000000:
                if (expired)
                    MatchController.performAction(128, -1, -1, -1);
                return;
            case 2048:
                return;
            default:
                // Type 0 never starts play on its own; any other type not listed here does so when
                // its wait expires.
                if (expired && type != 0)
                    BattleAi.beginPlay();
                return;
        }
    }

    // The incoming record takes the slot at once and walks on; the outgoing one walks off as
    // MatchView's extra figure, which the camera follows.
    private static void substitute() {
        int out[] = BattleAi.swapUnits[BattleAi.swapOutIndex];
        int in[] = BattleAi.swapUnits[BattleAi.swapInIndex];
        // The incoming record joins the side that findControlledSide returns, and field 13 gives
        // its slot in unitTable.
        int side = MatchController.findControlledSide();
        // Links to the outgoing record are dropped so that no possession or target points at a
        // player who is leaving.
        if (out == BattleAi.targetUnit)
            BattleAi.setTarget(null);
        if (out == BattleAi.activeUnit) {
            BattleAi.activeUnit = null;
            BattleAi.ballState[10] &= ~0x80;
        }
        in[7] = side;
        in[43] = 0;
        in[50] = 0;
        BattleAi.unitTable[side][in[13]] = in;
        // Group buffer 0 keeps the outgoing record after it is replaced in the table.
        BattleAi.groupBuffers[0] = out;
        BattleAi.lastSide = BattleAi.currentGroup = 0;
    }

    // A taker still walking is put on its spot, ready.
    private static void ready(int taker[]) {
        // Only a taker still in state 11 is moved; a taker already ready or busy keeps its state
        // and position.
        if (taker != null && taker[22] == 11) {
            taker[0] = taker[14];
            taker[1] = taker[15];
            BattleAi.runAction(taker, taker[7], 0, 0, 12);
        }
    }

    // Everybody back to the formation and a kick-off for side.
    private static void kickoff(int side) {
        MatchController.currentSide = side;
        for (int s = 0; s < 2; s++) {
            // Bit 4 is cleared on both sides and then set only on the side kicking off.
            BattleAi.unitFlags[s][0] &= ~4;
            if (s == side)
                BattleAi.unitFlags[s][0] |= 4;
            for (int i = 0; i < 11; i++)
                BattleAi.runAction(BattleAi.unitTable[s][i], s, 0, 0, 71);
        }
        BattleAi.setTarget(null);
        FormationLayout.initRound();
        for (int s = 0; s < 2; s++)
            for (int i = 0; i < 11; i++) {
                int unit[] = BattleAi.unitTable[s][i];
                // Only the players that initRound left in state 71 get their targets reset from
                // fields 18 and 19.
                if (unit[22] == 71) {
                    unit[14] = unit[18];
                    unit[15] = unit[19];
                }
            }
    }
}
