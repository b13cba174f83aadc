/**
 * Runs the match flow: performAction dispatches on an action type and subtype, each a bit value,
 * and positions the ball, units, cursor and animation for kick-offs, scores, restarts,
 * substitutions and the penalty series. updatePhysics moves the ball each tick and turns line
 * crossings into further performAction calls. processKeys turns a key bitmask into tap,
 * double-tap, hold and release events for handleKey, which steers, selects and kicks through
 * BattleAi and ChanceGate. updateGridCell fills cellGrid and resolveCollisions drains it, so
 * registration must precede resolution. All state is static and shared with BattleAi, PlayerStats,
 * FormationLayout and MatchView, and init and runPhase(0) allocate the tables the other methods
 * index.
 */
final class MatchController {

    public MatchController() {
    }

    /**
     * Delegates to init, which reallocates the cursor, grid and neighbour buffers and re-rolls
     * turnTimings; keyStates and the direction tables are not touched here, since only runPhase(0)
     * creates them.
     */
    public static void reset() {
        init();
    }

    /**
     * Phase 0 builds the key-state slots, the direction tables and the formation layouts, phase 1
     * does nothing, and phase 2 starts the first turn: setTurn(0) in gameMode 1, setTurn(4) in
     * gameMode 3, nothing in other modes. An exception thrown from any phase is caught and only
     * reported by setting GameScreen.pendingAction to 1.
     */
    public static void runPhase(int phase) {
        try {
            switch (phase) {
                case 0:
                    // Nine slots, one per bit from 1 to 256 of the key mask that processKeys
                    // walks; columns 0 and 1 hold the ticks of the last two presses, column 2 a
                    // hold counter and column 3 the index (0 or 1) of the press column to write
                    // next.
                    keyStates = new int[9][4];
                    for (int i = 0; i < 9; i++) {
                        clearKeyState(i);
                    }
                    // Indexed by one direction bit (1, 2, 4, 8) or a combination of them and
                    // giving an octant 0..7 that applyDirection compares with ballState[15] >> 5;
                    // for example key 8 maps to octant 2, key 4 to 6, and the combination 5 to
                    // octant 5.
                    dirDeltaTable = new int[]{0, 4, 0, 0, 6, 5, 7, 0, 2, 3, 1, 0, 0, 0, 0, 0};
                    // Per-key cursor steps: key 1 moves x by -65, key 2 by +65, and in yDeltaTable
                    // key 4 moves the third cursor coordinate by +65 and key 8 by -65; handleKey
                    // applies them whole or halved depending on the event and the action in
                    // progress.
                    xDeltaTable = new int[]{0, -65, 65, 0, 0, 0, 0, 0, 0};
                    yDeltaTable = new int[]{0, 0, 0, 0, 65, 0, 0, 0, -65};
                    FormationLayout.initLayouts();
                    return;
                case 1:
                    return;
                case 2:
                    // While PlayerStats.menuOpen is set, phase 2 returns without starting any
                    // turn.
                    if (PlayerStats.menuOpen) {
                        return;
                    }
                    if (gameMode == 1) {
                        setTurn(0);
                    } else if (gameMode == 3) {
                        setTurn(4);
                    }
                    return;
            }

        } catch (Exception exception) {
            GameScreen.pendingAction = 1;
        }
    }

    /**
     * Forwards only the flag to TickUpdater.tick.
     */
    public static void notifyOverlay(long time, boolean flag) {
        TickUpdater.tick(flag);
    }

    public static final byte angleSteps[] = {
            0, 45, 90, 105, 120, 0
    };
    /**
     * Base minute limits per turn index; init copies each entry into turnTimings and, where the
     * matching randomRanges entry is positive, adds a random amount on top.
     */
    private static final byte baseSequence[] = {
            45, 45, 15, 15, -1, 0
    };
    /**
     * Random widths added by init: entry 1 has range 3, so turnTimings[1] becomes 45 plus 0..3,
     * that is 45 to 48, while entries with range 0 keep their base value, so entry 4 stays -1.
     */
    private static final byte randomRanges[] = {
            1, 3, 1, 1, 0, 0
    };
    /**
     * Minute limits indexed by turnIndex; setTurn and processInputKey copy the current entry into
     * currentTiming, which computeElapsed compares with minutesElapsed to report time up.
     */
    private static byte[] turnTimings;
    private static byte currentTiming;

    // Matches typed key codes against the hidden key sequences.
    public static void processInputKey(int key) {
        // Each of the six sequences keeps its own progress counter; a key that does not match the
        // next expected code resets that counter to 0 and is not retried as a first code, so a
        // mismatching key does not begin a new match even if it equals the sequence's first entry.
        for (int i = 0; i < 6; i++) {
            if (inputSequences[i][sequenceProgress[i]] != key) {
                sequenceProgress[i] = 0;
                continue;
            }
            sequenceProgress[i]++;
            // When a sequence's progress reaches its length of five it fires and restarts at 0, so
            // the same sequence can fire again after five more matching keys.
            if (sequenceProgress[i] != inputSequences[i].length) {
                continue;
            }
            sequenceProgress[i] = 0;
            switch (i) {
                case 0:
                    // Sequence 0 toggles GameScreen.showFps in any scene; the other five act only
                    // in scene 6 while actionType is 2.
                    GameScreen.showFps = !GameScreen.showFps;
                    break;
                case 1:
                    if (GameScreen.scene == 6 && actionType == 2) {
                        // While still in turn 0, sequences 1 to 3 first jump to turn 1 and load
                        // its limit, so the clock rewind below uses turn 1's minutes.
                        if (turnIndex == 0) {
                            turnIndex = 1;
                            currentTiming = turnTimings[turnIndex];
                        }
                        // Sets the [6] count of the controlled side to 3 and of the other side to
                        // 0; [6] is the per-side count that performAction raises for the scoring
                        // side and compares at type 8.
                        int i2 = findControlledSide();
                        BattleAi.unitFlags[i2][6] = 3;
                        BattleAi.unitFlags[i2 ^ 1][6] = 0;
                        // Rewinds startTimeMillis so that the next computeElapsed sees
                        // currentTiming * msPerTick milliseconds as already elapsed.
                        startTimeMillis = (int) System.currentTimeMillis() - currentTiming * msPerTick;
                    }
                    break;
                case 2:
                    if (GameScreen.scene == 6 && actionType == 2) {
                        if (turnIndex == 0) {
                            turnIndex = 1;
                            currentTiming = turnTimings[turnIndex];
                        }
                        int i3 = findControlledSide();
                        // Mirror of sequence 1: the controlled side's [6] count becomes 0 and the
                        // other side's 3.
                        BattleAi.unitFlags[i3][6] = 0;
                        BattleAi.unitFlags[i3 ^ 1][6] = 3;
                        startTimeMillis = (int) System.currentTimeMillis() - currentTiming * msPerTick;
                    }
                    break;
                case 3:
                    if (GameScreen.scene == 6 && actionType == 2) {
                        if (turnIndex == 0) {
                            turnIndex = 1;
                            currentTiming = turnTimings[turnIndex];
                        }
                        int i4 = findControlledSide();
                        // Both sides' [6] counts are set to the same value 4.
                        BattleAi.unitFlags[i4][6] = 4;
                        BattleAi.unitFlags[i4 ^ 1][6] = 4;
                        startTimeMillis = (int) System.currentTimeMillis() - currentTiming * msPerTick;
                    }
                    break;
                case 4:
                    if (GameScreen.scene == 6 && actionType == 2) {
                        // Sets phase 3 with the ball's current x and y as targetX and targetY,
                        // currentSide as activeSide and a random unit from slots 0..10 of that
                        // side as focusTarget, with a 10-tick delay before anything acts on it.
                        phase = 3;
                        targetX = BattleAi.ballState[0];
                        targetY = BattleAi.ballState[1];
                        activeSide = currentSide;
                        focusTarget = BattleAi.unitTable[currentSide][MathUtil.abs(MathUtil.nextRandom()) % 11];
                        delayTicks = 10;
                    }
                    break;
                case 5:
                    if (GameScreen.scene == 6 && actionType == 2) {
                        // ballState[14] packs the last toucher as slot << 1 | side, so bit 0 is
                        // the side and the remaining bits the slot; for example label 7 means side
                        // 1, slot 3.
                        int side = BattleAi.ballState[14] & 1;
                        int[] aunit = BattleAi.unitTable[side][BattleAi.ballState[14] >> 1];
                        // The delay scales with what is left of the ball's curved path, where
                        // ballState[3] runs to 256 in steps of ballState[4]: with ballState[3] at
                        // 128 and a step of 15, (256 - 128) / 16 + 5 gives 13 ticks.
                        delayTicks = (256 - BattleAi.ballState[3]) / (BattleAi.ballState[4] + 1) + 5;
                        phase = 4;
                        targetX = aunit[0];
                        targetY = aunit[1];
                        // activeSide becomes the side opposite the toucher, while focusTarget,
                        // targetX and targetY refer to the toucher's own unit.
                        activeSide = side ^ 1;
                        focusTarget = aunit;
                    }
                    break;
            }
        }

    }

    /**
     * Only types 0x1000000, 32, 0x10000000, 8192, 0x4000000 and 512, type 64 with subtype 0x20000
     * or 0x40000, and type 1 with subtype 4 or 8 are parked in the pending fields; for them the
     * controller switches to type 1 subtype 0x800000, the swap step, first. Every other type
     * returns with no change.
     */
    public static void queueAction() {
        if (actionType != 0x1000000 && actionType != 32 && actionType != 0x10000000 && actionType != 8192 && actionType != 0x4000000 && actionType != 512 && ((actionType != 64 || actionSubtype != 0x20000 && actionSubtype != 0x40000) && (actionType != 1 || actionSubtype != 4 && actionSubtype != 8)))
            return;
        pendingActionType = actionType;
        pendingActionSubtype = actionSubtype;
        pendingArg1 = actionArg1;
        pendingArg2 = actionArg2;
        performAction(1, 0x800000, -1, -1);
    }

    /**
     * Records the new type, subtype and arguments, lets the candidate tables override the
     * animation and arg1, then runs one branch per type value. Types 0x20000 and 0x80000
     * immediately re-dispatch their own arg1 and arg2 as type and subtype, while type 4 only
     * stores them for a later call. When a swap is pending, some transitions are diverted so the
     * swap runs first and the requested action waits in the pending fields.
     */
    public static void performAction(int type, int subtype, int arg1, int arg2) {
        int prevType = actionType;
        int prevSubtype = actionSubtype;
        // turnChangeFlag survives only when the previous actionType has bit 4 set; the test reads
        // actionType before it is overwritten below.
        if ((actionType & 4) == 0)
            turnChangeFlag = false;
        // Diversion rule: with readSlot behind writeSlot, a request other than subtype 0x800000 or
        // type 0x10000 is redirected when leaving type 0x20000, 0x80000 or 0x10000, or type 1 with
        // subtype 0x2000000 or 1, or when the request itself is type 0x1000000 or type 1 subtype
        // 4.
        if (hasPendingInput() && subtype != 0x800000 && type != 0x10000 && (prevType == 0x20000 || prevType == 0x80000 || prevType == 0x10000 || prevType == 1 && (prevSubtype == 0x2000000 || prevSubtype == 1) || type == 0x1000000 || type == 1 && subtype == 4)) {
            // Leaving type 1 subtype 0x2000000 keeps whatever is already pending instead of
            // overwriting it with this request.
            if (prevType != 1 || prevSubtype != 0x2000000) {
                pendingActionType = type;
                pendingActionSubtype = subtype;
                pendingArg1 = arg1;
                pendingArg2 = arg2;
            }
            // The swap subtype 0x800000 runs in place of the request, which stays in the pending
            // fields.
            type = 1;
            subtype = 0x800000;
            arg1 = -1;
            arg2 = -1;
        }
        actionType = type;
        actionSubtype = subtype;
        actionArg1 = arg1;
        actionArg2 = arg2;
        if (prevType == 4 && type == 4)
            actionType = type;
        // k is twice the bit index that ceilLog2 returns for type, so each type owns a pair in
        // primaryCandidates: [k] overrides nextAnimation and [k + 1] overrides actionArg1 when
        // positive. With init's values the even entries are 100, except index 6 which is 30, and
        // the odd ones -1, so any positive type sets nextAnimation here before its branch runs and
        // leaves actionArg1 unchanged.
        int k = MathUtil.ceilLog2(type) << 1;
        if (type > 0) {
            if (primaryCandidates[k] > 0)
                nextAnimation = primaryCandidates[k];
            if (primaryCandidates[k + 1] > 0)
                actionArg1 = primaryCandidates[k + 1];
        }
        if (subtype > 0) {
            int l = MathUtil.ceilLog2(type) << 1;
            if (secondaryCandidates[l] > 0)
                nextAnimation = secondaryCandidates[l];
            if (secondaryCandidates[l + 1] > 0)
                actionArg1 = secondaryCandidates[l + 1];
            if (secondaryCandidates[l + 1] > 0)
                actionArg2 = secondaryCandidates[l + 1];
        }
        // Type 0x40000 only raises turnChangeFlag and skips every other branch, including the
        // animation branches below.
        if (type == 0x40000) {
            turnChangeFlag = true;
            return;
        }
        // Type 1 covers match events, chosen by subtype; the branch always returns at its end, so
        // later type tests never see type 1.
        if (type == 1) {
            int sub = subtype;
            // Subtype 4096 is what setTurn issues for turn 0: animation 1 and MatchView.ready
            // cleared.
            if (subtype == 4096) {
                nextAnimation = 1;
                MatchView.ready = false;
            } else if (sub == 1) {
                BattleAi.runCommand(0, 4);
                BattleAi.runCommand(1, 4);
                triggerSoundEvent(4);
                nextAnimation = 70;
            } else if (sub == 2)
                FormationLayout.placeSlots();
            else if (sub == 4) {
                // Subtype 4 scans the current side's slots downward from 10 and sends the first
                // unit whose [43] is not 2, the value type 0x10000 gives a unit on its second
                // event, to one spot with action 5, then the next such unit to a second spot with
                // action 6.
                nextAnimation = 50;
                int i1 = 0;
                for (int j1 = 10; j1 > 0; j1--)
                    if (BattleAi.unitTable[currentSide][j1][43] != 2) {
                        BattleAi.runAction(BattleAi.unitTable[currentSide][j1], currentSide, 7959, 16007, 5);
                        i1 = j1;
                        break;
                    }

                // k1 != i1 keeps the second scan off the unit already chosen; if the first scan
                // found none, i1 stays 0, which matches no slot in 1..10.
                for (int k1 = 10; k1 > 0; k1--)
                    if (BattleAi.unitTable[currentSide][k1][43] != 2 && k1 != i1) {
                        BattleAi.runAction(BattleAi.unitTable[currentSide][k1], currentSide, 8983, 16007, 6);
                        break;
                    }

                PlayerStats.configure(8, 8);
            } else if (sub == 8) {
                // Subtype 8 puts the ball at rest at (8471, 16007): height, the words 3 to 5 that
                // hold velocity or path state, and flag word 10 are all cleared.
                PlayerStats.configure(8, 8);
                BattleAi.ballState[0] = 8471;
                BattleAi.ballState[1] = 16007;
                BattleAi.ballState[2] = 0;
                BattleAi.ballState[3] = 0;
                BattleAi.ballState[4] = 0;
                BattleAi.ballState[5] = 0;
                BattleAi.ballState[10] = 0;
                triggerSoundEvent(5);
                nextAnimation = 10;
            } else if (sub == 0x100000)
                nextAnimation = 9;
            else if (sub == 512 || sub == 1024) {
                // Subtypes 512 and 1024 share the scoring logic, but only 512 adds to the scorer's
                // personal tally, and both end with forcedTarget cleared whether or not scoring
                // ran.
                nextAnimation = 80;
                // Game mode 4, 3, and 1 with turnIndex 4 skip all scoring. Otherwise
                // concedingSide is worked out from which half the ball is in and side 0's
                // orientation bit.
                if (gameMode != 4 && gameMode != 3 && (gameMode != 1 || turnIndex != 4)) {
                    int concedingSide;
                    // Example: with ball y 10000, below 16007, and side 0's bit 0 clear, side 0
                    // concedes and side 1's [6] count goes up; with that bit set the result swaps.
                    if (BattleAi.ballState[1] < 16007)
                        concedingSide = (BattleAi.unitFlags[0][0] & 1) == 0 ? 0 : 1;
                    else
                        concedingSide = (BattleAi.unitFlags[0][0] & 1) == 1 ? 0 : 1;
                    // lastDelta is the controlled side's [6] count minus the other's, taken before
                    // the increment on the next line, so a goal by the side trailing 1-2 still
                    // yields -1.
                    lastDelta = BattleAi.unitFlags[findControlledSide()][6] - BattleAi.unitFlags[findControlledSide() ^ 1][6];
                    BattleAi.unitFlags[concedingSide ^ 1][6]++;
                    BattleAi.runCommand(concedingSide, 7);
                    // The scorer comes from the last-touch label in ballState[14], split as side
                    // in bit 0 and slot in the remaining bits.
                    int scorerLabel = BattleAi.ballState[14];
                    int scorer[] = BattleAi.unitTable[scorerLabel & 1][scorerLabel >> 1];
                    BattleAi.scorerSlot = scorerLabel >> 1;
                    // A label naming slot 0 with forcedTarget set credits forcedTarget instead:
                    // its [13] becomes the scorer slot and the label's side bit is flipped,
                    // leaving slot 0 in the label written back to ballState[14].
                    if (scorerLabel >> 1 == 0 && forcedTarget != null) {
                        scorer = forcedTarget;
                        BattleAi.scorerSlot = forcedTarget[13];
                        scorerLabel = scorerLabel & 1 ^ 1;
                        BattleAi.ballState[14] = scorerLabel;
                    }
                    // The scorer's side and slot are stored in focusTeam and focusIndex.
                    focusTeam = scorerLabel & 1;
                    focusIndex = BattleAi.scorerSlot;
                    // Only a goal by the controlled side with subtype 512 adds to the scorer's low
                    // byte of unitBits[playerId + 20] and to BattleAi.playerTallies[playerId][4].
                    if ((scorerLabel & 1) == findControlledSide() && sub == 512) {
                        int playerId = BattleAi.unitTable[scorerLabel & 1][BattleAi.scorerSlot][45];
                        // Example: with unitBits[playerId + 20] at 0x00010203 the low byte 3
                        // becomes 4, giving 0x00010204; the & -256 keeps the upper three bytes
                        // untouched.
                        int goals = PlayerStats.unitBits[playerId + 20] & 0xff;
                        goals++;
                        PlayerStats.unitBits[playerId + 20] &= -256;
                        PlayerStats.unitBits[playerId + 20] |= goals;
                        BattleAi.playerTallies[playerId][4]++;
                    }
                    // The celebration runs only when the credited side differs from concedingSide,
                    // so a score credited to the conceding side is tallied without one.
                    if ((scorerLabel & 1) != concedingSide) {
                        // roll is 0..4 from the low random byte. Which value picks which celebration
                        // depends on lastDelta after this goal.
                        int roll = (MathUtil.nextRandom() & 0xff) % 5;
                        int runX;
                        // runX is the x edge nearer the scorer: 16942 when the scorer's x is above
                        // 8471, otherwise 0.
                        if (scorer[0] > 8471)
                            runX = 16942;
                        else
                            runX = 0;
                        int runY = 16007;
                        int celebration;
                        // Worked cases: lastDelta 1 with roll 1 gives 101 and with roll 4 gives
                        // 129; lastDelta 0 or -1 gives 101 for rolls 0, 2 and 4 and 129 for 1 and
                        // 3; any lastDelta below -1 gives 127.
                        if (lastDelta != 0 && lastDelta != -1) {
                            if (lastDelta > 0)
                                switch (roll) {
                                    case 0:
                                        celebration = 127;
                                        break;

                                    case 1:
                                        celebration = 101;
                                        break;

                                    case 2:
                                        celebration = 99;
                                        break;

                                    default:
                                        celebration = 129;
                                        break;
                                }
                            else
                                celebration = 127;
                        } else if ((roll & 1) == 0)
                            celebration = 101;
                        else
                            celebration = 129;
                        // Celebrations 101 and 129 run 3072 units diagonally from the scorer
                        // instead of to the edge: x moves away from 8471 on the ball's half and y
                        // toward 16007; a scorer at (5000, 4000) with the ball at x 5000 runs to
                        // (1928, 7072).
                        if (celebration == 101 || celebration == 129) {
                            runX = BattleAi.ballState[0] <= 8471 ? scorer[0] - 3072 : scorer[0] + 3072;
                            runY = scorer[1] <= 16007 ? scorer[1] + 3072 : scorer[1] - 3072;
                        }
                        BattleAi.runAction(scorer, scorerLabel & 1, runX, runY, celebration);
                    }
                }
                forcedTarget = null;
            } else if (sub == 32) {
                // Subtype 32 clears the target and setPieceTaker, sets the current side's keeper
                // target in [14] and [15], then sends each outfield unit of both sides whose [43]
                // is not 2 toward its slot target [18], [19].
                BattleAi.setTarget(null);
                setPieceTaker = null;
                int keeper[];
                // Keeper target x is 6131 when the keeper stands left of 8471, otherwise 10811.
                if ((keeper = BattleAi.unitTable[currentSide][0])[0] < 8471)
                    keeper[14] = 6131;
                else
                    keeper[14] = 10811;
                int keeperY = 3159;
                // End bit 1 in the side's flag word moves the keeper's y target from 3159 to
                // 28856.
                if ((BattleAi.unitFlags[currentSide][0] & 1) == 1)
                    keeperY = 28856;
                BattleAi.unitTable[currentSide][0][15] = keeperY;
                FormationLayout.updateSlotTargets();
                boolean placed = false;
                for (int side = 0; side < 2; side++) {
                    for (int slot = 1; slot < 11; slot++) {
                        int unit[];
                        if ((unit = BattleAi.unitTable[side][slot])[43] != 2) {
                            // One current-side unit is chosen as focusUnit and gets action 17:
                            // slot 1 when the ball is at or left of 8471, otherwise the slot at
                            // index 1 of the side's formation layout; placed prevents a second
                            // pick.
                            if (side == currentSide && !placed && (slot == 1 && BattleAi.ballState[0] <= 8471 || slot == FormationLayout.formationLayouts[BattleAi.unitFlags[side][4]][1] && BattleAi.ballState[0] > 8471)) {
                                focusUnit = unit;
                                // Its y target is shifted along its facing [53] by
                                // -fixedTable[facing + 64] * 20 >> 8; a table entry of 65536 gives
                                // -5120.
                                BattleAi.runAction(unit, -1, unit[18], unit[19] + (-MathUtil.fixedTable[(unit[53] + 64) & 0xff] * 20 >> 8), 17);
                                placed = true;
                            } else if (unit[22] == 14) {
                                unit[23] = 71;
                            } else {
                                BattleAi.runAction(unit, side, unit[18], unit[19], 71);
                            }
                        }
                    }
                }
            } else if (sub == 0x800000) {
                // Subtype 0x800000 performs the swap at PlayerStats.readSlot: slotValues holds
                // outgoing and incoming entries at 2n and 2n + 1, so readSlot 2 reads entries 4
                // and 5.
                BattleAi.swapOutIndex = PlayerStats.readSlot << 1;
                BattleAi.swapInIndex = (PlayerStats.readSlot << 1) + 1;
                BattleAi.swapOutValue = PlayerStats.slotValues[BattleAi.swapOutIndex];
                BattleAi.swapInValue = PlayerStats.slotValues[BattleAi.swapInIndex];
                // The outgoing swap unit is the controlled side's unit whose slot equals the
                // incoming unit's [13].
                BattleAi.swapUnits[BattleAi.swapOutIndex] = BattleAi.unitTable[findControlledSide()][BattleAi.swapUnits[BattleAi.swapInIndex][13]];
                nextAnimation = 5;
                PlayerStats.transition(5);
            } else if (sub == 0x1000000) {
                // Subtype 0x1000000 moves the pair: the incoming unit starts at (-256, 16007),
                // takes the outgoing unit's position as target and its next action, and the
                // outgoing unit walks to (-2560, 16007); readSlot then advances, and
                // hasPendingInput turns false once it reaches writeSlot.
                int side = findControlledSide();
                BattleAi.swapUnits[BattleAi.swapInIndex][0] = -256;
                BattleAi.swapUnits[BattleAi.swapInIndex][1] = 16007;
                BattleAi.swapUnits[BattleAi.swapInIndex][14] = BattleAi.swapUnits[BattleAi.swapOutIndex][0];
                BattleAi.swapUnits[BattleAi.swapInIndex][15] = BattleAi.swapUnits[BattleAi.swapOutIndex][1];
                BattleAi.swapUnits[BattleAi.swapInIndex][23] = BattleAi.swapUnits[BattleAi.swapOutIndex][23];
                BattleAi.runAction(BattleAi.swapUnits[BattleAi.swapOutIndex], side, -2560, 16007, 121);
                BattleAi.runAction(BattleAi.swapUnits[BattleAi.swapInIndex], side, 0, 0, 122);
                PlayerStats.readSlot++;
            } else if (sub == 0x4000000) {
                nextAnimation = 5;
            }
            return;
        }
        // Type 2 clears the delay, resyncs the clock so the time since the last computeElapsed is
        // not counted, and clears ball flag 0x100, which makes updatePhysics treat the ball as
        // bouncing instead of testing line crossings.
        if (type == 2) {
            delayTicks = 0;
            syncTimer();
            BattleAi.ballState[10] &= 0xfffffeff;
            return;
        }
        // Type 4 stops play: it saves the ball position in lastPosition for the restart branches,
        // and in gameMode 1 hands play to the other side. Sound 14 is skipped in the modes that
        // use nextPenalty (gameMode 3, or gameMode 1 at turnIndex 4) and when arg1 shares a bit
        // with 0x10000400.
        if (type == 4) {
            if ((gameMode != 1 || turnIndex != 4) && gameMode != 3 && (arg1 & 0x10000400) == 0)
                triggerSoundEvent(14);
            lastPosition[0] = BattleAi.ballState[0];
            lastPosition[1] = BattleAi.ballState[1];
            lastPosition[2] = BattleAi.ballState[2];
            nextAnimation = 25;
            if (gameMode == 1) {
                currentSide ^= 1;
                // -5 is ~4, so both flag words lose bit 4 before it is set again on currentSide
                // only.
                BattleAi.unitFlags[0][0] &= -5;
                BattleAi.unitFlags[1][0] &= -5;
                BattleAi.unitFlags[0][0] |= currentSide != 0 ? 0 : 4;
                BattleAi.unitFlags[1][0] |= currentSide != 1 ? 0 : 4;
            } else {
                currentSide = 0;
            }
            // In gameMode 4, stopping straight out of live play (prevType 2) starts a 20-tick
            // cooldown.
            if (gameMode == 4 && prevType == 2)
                cooldownTicks = 20;

            // Only ball flag 0x100 is kept, so a ball already bouncing behind a line keeps that
            // state through the stop.
            BattleAi.ballState[10] &= 0x100;
            return;
        }
        if (type == 128) {
            PlayerStats.transition(7);
            return;
        }
        // MatchView.beginMatch(294, 1) runs once per PlayerStats flag 105 and only when
        // currentSide is the controlled side.
        if (type == 2048) {
            if (PlayerStats.flags[105] == 0 && findControlledSide() == currentSide) {
                MatchView.beginMatch(294, 1);
                PlayerStats.flags[105] = 1;
            }
            return;
        }
        // Restart at targetX, targetY: the ball is placed there at rest, formations move, and the
        // role-1 unit of currentSide is sent 1280 units behind the ball on the line away from an
        // aim point.
        if (type == 0x10000000) {
            PlayerStats.configure(8, 8);
            AudioManager.pendingKeys = 0;
            setPieceTaker = null;
            BattleAi.setTarget(null);
            for (int i = 0; i < 5; i++)
                BattleAi.ballState[i] = 0;

            BattleAi.ballState[0] = targetX;
            BattleAi.ballState[1] = targetY;
            FormationLayout.updateSlotTargets();
            FormationLayout.moveFormation();
            // The aim x lies 1024 units from 8471 opposite the ball's half, so a ball at x 12000
            // aims at 7447; the aim y is 0 for end bit 1 and 32015 otherwise.
            int dirX = BattleAi.ballState[0] >= 8471 ? -1 : 1;
            int aimX = 8471 + (dirX << 10);
            int aimY = (BattleAi.unitFlags[currentSide][0] & 1) == 1 ? 0 : 32015;
            int angle = MathUtil.approxAtan2((aimX - BattleAi.ballState[0]) >> 8, (aimY - BattleAi.ballState[1]) >> 8);
            int taker[] = BattleAi.findUnitByRole(1, currentSide);
            // fixedTable entries are scaled by >> 8, * 1280 and >> 8, so an entry of 65536 becomes
            // 256 and then exactly 1280 units of offset.
            BattleAi.runAction(taker, currentSide, BattleAi.ballState[0] - ((MathUtil.fixedTable[angle & 0xff] >> 8) * 1280 >> 8), BattleAi.ballState[1] - ((MathUtil.fixedTable[(angle + 64) & 0xff] >> 8) * 1280 >> 8), 11);
            buildNeighborTable(taker);
            // In gameMode 4 the taker is placed on its target [14], [15] at once instead of
            // walking there.
            if (gameMode == 4) {
                taker[0] = taker[14];
                taker[1] = taker[15];
            }
            if (PlayerStats.flags[107] == 0 && findControlledSide() == currentSide) {
                MatchView.beginMatch(297, 0);
                PlayerStats.flags[107] = 1;
            }
            return;
        }
        // Restart from lastPosition: the ball goes 256 units beyond the x it left by, away from
        // 8471, and the first current-side outfield unit in the same half, or else slot 10
        // whatever its half, becomes setPieceTaker unless its [43] is 2.
        if (type == 0x1000000) {
            BattleAi.setTarget(null);
            selectedUnit = null;
            secondaryUnit = null;
            FormationLayout.updateSlotTargets();
            BattleAi.ballState[0] = lastPosition[0] + (lastPosition[0] >= 8471 ? 256 : -256);
            BattleAi.ballState[1] = lastPosition[1];
            BattleAi.ballState[2] = 0;
            BattleAi.ballState[3] = 0;
            BattleAi.ballState[4] = 0;
            BattleAi.ballState[5] = 0;
            for (int t = 1; t < 11; t++) {
                int ai2[] = BattleAi.unitTable[currentSide][t];
                if (t == 10 || ai2[0] < 8471 && lastPosition[0] < 8471 || ai2[0] > 8471 && lastPosition[0] > 8471)
                    if (ai2[43] != 2) {
                        setPieceTaker = ai2;
                        BattleAi.runAction(ai2, -1, lastPosition[0] + (lastPosition[0] >= 8471 ? 256 : -256), lastPosition[1], 11);
                        return;
                    }
            }

        } else if (type == 32) {
            // Type 32 clears attackPending and, for a side whose flag word has bit 2, rebuilds
            // neighbour links around setPieceTaker and puts the cursor on the selected unit.
            attackPending = false;
            if ((BattleAi.unitFlags[currentSide][0] & 2) == 2) {
                buildNeighborTable(setPieceTaker);
                selectedUnit = BattleAi.unitTable[currentSide][selectedIndex];
                secondaryUnit = null;
                cursorPos[0] = selectedUnit[0];
                cursorPos[1] = selectedUnit[1];
            }
        } else if (type == 16) {
            nextAnimation = 5;
        } else if (type == 1024) {
            // Type 1024 runs by subtype: 8192 sets up the kick, 16384 adds aim noise for a side
            // that is not controlled, and 32768 shows a one-off message.
            switch (actionSubtype) {
                case 8192:
                    nextAnimation = 22;
                    MatchView.frameCount = 0;
                    // Outside the penalty modes the opposing keeper gets its target and the ball
                    // goes to y 29207 or 2808 by the half it is in; in the penalty modes it is
                    // always 29207.
                    if (gameMode != 3 && (gameMode != 1 || turnIndex != 4)) {
                        FormationLayout.updateSlotTargets();
                        FormationLayout.computeUnitTarget(currentSide ^ 1, BattleAi.unitTable[currentSide ^ 1][0]);
                    }
                    BattleAi.setTarget(null);
                    BattleAi.ballState[0] = 8471;
                    BattleAi.ballState[1] = gameMode != 3 && (gameMode != 1 || turnIndex != 4) ? BattleAi.ballState[1] >= 16007 ? 29207 : 2808 : 29207;
                    BattleAi.ballState[10] = 0;
                    BattleAi.ballState[2] = 0;
                    BattleAi.stopMotion(BattleAi.ballState);
                    // In the penalty modes the taker is the rotating slot in pieceIndexes,
                    // otherwise the role-2 unit; selectedPiece and setPieceTaker share it.
                    setPieceTaker = selectedPiece = gameMode == 3 || gameMode == 1 && turnIndex == 4 ? BattleAi.unitTable[currentSide][pieceIndexes[currentSide]] : BattleAi.findUnitByRole(2, currentSide);
                    lastSide = currentSide;
                    cursorPos[0] = 8471;
                    // Aim height starts at 343, about half of the 687 cap that handleKey enforces.
                    cursorPos[2] = 343;
                    if (gameMode == 3 || gameMode == 1 && turnIndex == 4 || BattleAi.ballState[1] > 16007) {
                        cursorPos[1] = 32015;
                    } else {
                        cursorPos[1] = 0;
                    }
                    break;

                case 16384:
                    if (currentSide != findControlledSide()) {
                        // nextRandom % 2048 ranges over -2047..2047 and is halved, so the aim x
                        // shifts by up to ±1023 and the height by up to ±343, with no clamp
                        // afterwards.
                        cursorPos[0] += (MathUtil.nextRandom() % 2048) / 2;
                        cursorPos[2] += (MathUtil.nextRandom() % 687) / 2;
                    }
                    break;

                case 32768:
                    // Flag 103 gates the message in normal play and flag 101 in the penalty modes;
                    // only the penalty case returns early.
                    if (gameMode != 3 && (gameMode != 1 || turnIndex != 4)) {
                        if (PlayerStats.flags[103] == 0 && findControlledSide() == currentSide) {
                            MatchView.beginMatch(294, 1);
                            PlayerStats.flags[103] = 1;
                        }
                    } else if (PlayerStats.flags[101] == 0 && findControlledSide() == currentSide) {
                        MatchView.beginMatch(294, 1);
                        PlayerStats.flags[101] = 1;
                        return;
                    }
                    break;
            }
            return;
        }
        // Type 64 runs by subtype: 131072 sets up a corner restart, 262144 sets markers for the
        // defending side, and 524288 only sets animation 2.
        if (type == 64) {
            switch (actionSubtype) {
                case 131072:
                    BattleAi.setTarget(null);
                    // The ball goes to the corner nearest lastPosition: x 150 or 16792 and y 150
                    // or 31865.
                    BattleAi.ballState[0] = lastPosition[0] < 8471 ? 150 : 16792;
                    BattleAi.ballState[1] = lastPosition[1] < 16007 ? 150 : 31865;
                    BattleAi.ballState[2] = 0;
                    BattleAi.ballState[3] = 0;
                    BattleAi.ballState[4] = 0;
                    BattleAi.ballState[5] = 0;
                    setPieceTaker = BattleAi.findUnitByRole(0, currentSide);
                    FormationLayout.updateSlotTargets();
                    // The taker stands 1024 units further out in x than the ball, on the far side
                    // from 8471.
                    BattleAi.runAction(setPieceTaker, -1, BattleAi.ballState[0] + (BattleAi.ballState[0] < 8471 ? -1024 : 1024), BattleAi.ballState[1], 11);
                    for (int p = 0; p < 2; p++)
                        BattleAi.runAction(BattleAi.unitTable[p][0], -1, 0, 0, 71);
                    FormationLayout.alignKeepers();
                    // The cursor aims at x 8471 and 3200 in from the end the ball is at: y 3200,
                    // or 28815 when ball y is above 16007.
                    cursorPos[0] = 8471;
                    cursorPos[1] = 3200;
                    cursorPos[2] = 0;
                    if (BattleAi.ballState[1] > 16007)
                        cursorPos[1] = 32015 - cursorPos[1];
                    break;

                case 262144:
                    attackPending = false;
                    retreatPending = false;
                    for (int slot = 1; slot < 11; slot++) {
                        int unit[] = BattleAi.unitTable[currentSide][slot];
                        // ownEndDist measures from y 32015 for end bit 0 and from 0 for end bit 1,
                        // so a unit at y 30000 with end bit 0 counts as 2015 and lies inside the
                        // 8003 band.
                        int ownEndDist = unit[1];
                        if ((BattleAi.unitFlags[currentSide][0] & 1) == 0)
                            ownEndDist = 32015 - ownEndDist;
                        boolean nearOwnEnd;
                        if (ownEndDist >= 0 && ownEndDist <= 8003)
                            nearOwnEnd = true;
                        else
                            nearOwnEnd = false;
                        if (nearOwnEnd && BattleAi.unitTable[currentSide][slot] != setPieceTaker) {
                            // The nearest opponent of each such unit is sent 192 units short of
                            // the unit's target along the line from the ball, and given action
                            // 117, which findNearestPiece then skips.
                            int marker[] = findNearestPiece(BattleAi.unitTable[currentSide][slot], currentSide ^ 1, 0);
                            int angle = MathUtil.approxAtan2((BattleAi.unitTable[currentSide][slot][14] - BattleAi.ballState[0]) >> 8, (BattleAi.unitTable[currentSide][slot][15] - BattleAi.ballState[1]) >> 8);
                            int markX = BattleAi.unitTable[currentSide][slot][14] - ((MathUtil.fixedTable[angle & 0xff] >> 8) * 192 >> 8);
                            int markY = BattleAi.unitTable[currentSide][slot][15] - ((MathUtil.fixedTable[(angle + 64) & 0xff] >> 8) * 192 >> 8);
                            BattleAi.runAction(marker, currentSide ^ 1, markX, markY, 117);
                        }
                    }

                    cursorPos[0] = 8471;
                    cursorPos[1] = 3200;
                    cursorPos[2] = 0;
                    if (BattleAi.ballState[1] > 16007)
                        cursorPos[1] = 32015 - cursorPos[1];
                    if ((BattleAi.unitFlags[currentSide][0] & 2) == 2) {
                        buildNeighborTable(setPieceTaker);
                        secondaryUnit = null;
                    }
                    if (PlayerStats.flags[106] == 0 && findControlledSide() == currentSide) {
                        MatchView.beginMatch(296, 0);
                        PlayerStats.flags[106] = 1;
                    }
                    break;

                case 524288:
                    nextAnimation = 2;
                    break;
            }
            return;
        }
        // Restart from the end: the ball goes to x 6131 or 10811 by the half of lastPosition and y
        // 1405 or 30610 by its end, the keeper heads for the ball's x on the end, one unit becomes
        // focusUnit as in type 1 subtype 32, and the rest walk to their slots.
        if (type == 0x4000000) {
            setPieceTaker = null;
            BattleAi.setTarget(null);
            focusUnit = null;
            primaryTarget = null;
            reservedUnit = null;
            nextAnimation = 20;
            BattleAi.ballState[0] = 8471 + (lastPosition[0] < 8471 ? -2340 : 2340);
            if (lastPosition[0] < 8471)
                BattleAi.ballState[0] = 6131;
            else
                BattleAi.ballState[0] = 10811;
            if (lastPosition[1] < 16007)
                BattleAi.ballState[1] = 1405;
            else
                BattleAi.ballState[1] = 30610;
            BattleAi.ballState[2] = 0;
            BattleAi.ballState[3] = 0;
            BattleAi.ballState[4] = 0;
            BattleAi.ballState[5] = 0;
            FormationLayout.updateSlotTargets();
            int keeperX = BattleAi.ballState[0];
            // Keeper y is 512 at the low end and 32015 at the high end.
            int keeperY = lastPosition[1] >= 16007 ? 32015 : 512;
            BattleAi.runAction(BattleAi.unitTable[currentSide][0], currentSide, keeperX, keeperY, 11);
            boolean flag = false;
            for (int i5 = 0; i5 < 2; i5++) {
                for (int j6 = 1; j6 < 11; j6++) {
                    int ai5[] = BattleAi.unitTable[i5][j6];
                    if (ai5[43] != 2)
                        if (i5 == currentSide && !flag && (j6 == 1 && BattleAi.ballState[0] <= 8471 || j6 == FormationLayout.formationLayouts[BattleAi.unitFlags[i5][4]][1] && BattleAi.ballState[0] > 8471)) {
                            focusUnit = ai5;
                            BattleAi.runAction(ai5, -1, ai5[18], ai5[19] + ((-MathUtil.fixedTable[(ai5[53] + 64) & 0xff] * 20) >> 8), 17);
                            flag = true;
                        } else {
                            BattleAi.runAction(ai5, i5, ai5[18], ai5[19], 71);
                        }
                }

            }

            // With non-negative random values the aim lies 4235 + 0..4 * 256 to the right of the
            // ball and at y 16007 + 0..9 * 256; negative results of % shift it the other way by up
            // to the same amount.
            cursorPos[0] = BattleAi.ballState[0] + (4235 + (MathUtil.nextRandom() % 5 << 8));
            cursorPos[1] = 16007 + (MathUtil.nextRandom() % 10 << 8);
            // Mode 1 compares slot targets [18], [19] instead of positions, so the receiver is
            // whoever is heading nearest the aim.
            int receiver[] = findNearestPiece(cursorPos, currentSide, 1);
            int marker[] = findNearestPiece(cursorPos, currentSide ^ 1, 1);
            int angle = MathUtil.approxAtan2((receiver[14] - BattleAi.ballState[0]) >> 8, (receiver[15] - BattleAi.ballState[1]) >> 8);
            int markX = receiver[14] - ((MathUtil.fixedTable[angle & 0xff] >> 8) * 192 >> 8);
            int markY = receiver[15] - ((MathUtil.fixedTable[(angle + 64) & 0xff] >> 8) * 192 >> 8);
            primaryTarget = receiver;
            // A side whose flag word has bit 2 reserves the opposing marker; any other side
            // reserves its own receiver.
            if ((BattleAi.unitFlags[currentSide][0] & 2) == 2)
                reservedUnit = marker;
            else
                reservedUnit = receiver;
            BattleAi.runAction(marker, currentSide ^ 1, markX, markY, 117);
        } else if (type == 256) {
            nextAnimation = 10;
        } else if (type == 0x20000000) {
            // Same flow as type 0x4000000 but the ball stays where it is, the keeper gets action
            // 12, the aim x is the ball's x and the searches use current positions (mode 0).
            setPieceTaker = null;
            BattleAi.setTarget(null);
            focusUnit = null;
            primaryTarget = null;
            reservedUnit = null;
            nextAnimation = 20;
            BattleAi.runAction(BattleAi.unitTable[currentSide][0], currentSide, 0, 0, 12);
            FormationLayout.updateSlotTargets();
            boolean flag1 = false;
            for (int j5 = 0; j5 < 2; j5++) {
                for (int k5 = 1; k5 < 11; k5++) {
                    int ai4[] = BattleAi.unitTable[j5][k5];
                    if (ai4[43] != 2)
                        if (j5 == currentSide && !flag1 && (k5 == 1 && BattleAi.ballState[0] <= 8471 || k5 == FormationLayout.formationLayouts[BattleAi.unitFlags[j5][4]][1] && BattleAi.ballState[0] > 8471)) {
                            focusUnit = ai4;
                            BattleAi.runAction(ai4, j5, ai4[18], ai4[19] + ((-(MathUtil.fixedTable[(ai4[53] + 64) & 0xff] * 20)) >> 8), 17);
                            flag1 = true;
                        } else {
                            BattleAi.runAction(ai4, j5, ai4[18], ai4[19], 71);
                        }
                }

            }

            cursorPos[0] = BattleAi.ballState[0];
            cursorPos[1] = 16007 + (MathUtil.nextRandom() % 10 << 8);
            int receiver[] = findNearestPiece(cursorPos, currentSide, 0);
            int marker[] = findNearestPiece(cursorPos, currentSide ^ 1, 0);
            int angle = MathUtil.approxAtan2((receiver[14] - BattleAi.ballState[0]) >> 8, (receiver[15] - BattleAi.ballState[1]) >> 8);
            int markX = receiver[14] - ((MathUtil.fixedTable[angle & 0xff] >> 8) * 192 >> 8);
            int markY = receiver[15] - ((MathUtil.fixedTable[(angle + 64) & 0xff] >> 8) * 192 >> 8);
            primaryTarget = receiver;
            if ((BattleAi.unitFlags[currentSide][0] & 2) == 2)
                reservedUnit = marker;
            else
                reservedUnit = receiver;
            BattleAi.runAction(marker, currentSide ^ 1, markX, markY, 117);
        } else if (type == 8192) {
            // Type 8192 clears the kick flags, then by control: a side without flag 2 sends its
            // unit nearest the furthest-forward outfielder there; with flag 2 the cursor goes to
            // the aim point when targetX, targetY is in the target zone, otherwise to the selected
            // unit.
            attackPending = false;
            retreatPending = false;
            shootingFlag = false;
            nextAnimation = 30;
            // These values start out beyond any unit y at the side's own end, so the first unit
            // past the line wins the comparison.
            cursorPos[0] = 2168576;
            cursorPos[1] = (BattleAi.unitFlags[currentSide][0] & 1) == 0 ? -4097920 : 4097920;
            FormationLayout.clampUnits();
            if ((BattleAi.unitFlags[currentSide][0] & 2) == 0) {
                // Finds the outfield unit other than setPieceTaker with the highest y for end bit
                // 0 or the lowest for end bit 1.
                for (int l5 = 1; l5 < 11; l5++)
                    if (BattleAi.unitTable[currentSide][l5] != setPieceTaker && ((BattleAi.unitFlags[currentSide][0] & 1) == 0 && BattleAi.unitTable[currentSide][l5][1] > cursorPos[1] || (BattleAi.unitFlags[currentSide][0] & 1) == 1 && BattleAi.unitTable[currentSide][l5][1] < cursorPos[1])) {
                        cursorPos[0] = BattleAi.unitTable[currentSide][l5][0];
                        cursorPos[1] = BattleAi.unitTable[currentSide][l5][1];
                    }

                // The unit nearest that spot, excluding setPieceTaker, runs to it with action 1
                // and its next action cleared, and the cursor then follows that unit's current
                // position.
                int ai3[] = findNearestPieceExcluding(cursorPos, currentSide, 0, setPieceTaker);
                BattleAi.runAction(ai3, currentSide, cursorPos[0], cursorPos[1], 1);
                ai3[23] = 0;
                cursorPos[0] = ai3[0];
                cursorPos[1] = ai3[1];
            } else if (inTargetZone()) {
                cursorPos[0] = 8471;
                cursorPos[2] = 343;
                if (BattleAi.ballState[1] > 16007) {
                    cursorPos[1] = 32015;
                } else {
                    cursorPos[1] = 0;
                }
            } else {
                buildNeighborTable(setPieceTaker);
                selectedUnit = BattleAi.unitTable[currentSide][selectedIndex];
                cursorPos[0] = selectedUnit[0];
                cursorPos[1] = selectedUnit[1];
            }
        } else if (type == 8) {
            // With turnIndex 0 or 2, or equal [6] counts, both sides run command 6 with sound 13;
            // otherwise the side with the higher count runs 6 and the other 7, with sound 12.
            nextAnimation = 20;
            if (turnIndex == 0 || turnIndex == 2 || BattleAi.unitFlags[0][6] == BattleAi.unitFlags[1][6]) {
                BattleAi.runCommand(0, 6);
                BattleAi.runCommand(1, 6);
                triggerSoundEvent(13);
            } else {
                if (BattleAi.unitFlags[0][6] > BattleAi.unitFlags[1][6]) {
                    BattleAi.runCommand(0, 6);
                    BattleAi.runCommand(1, 7);
                } else {
                    BattleAi.runCommand(0, 7);
                    BattleAi.runCommand(1, 6);
                }
                triggerSoundEvent(12);
            }
        } else if (type == 0x40000000) {
            nextAnimation = 30;
        } else if (type == 131072) {
            // Types 131072 and 0x80000 re-dispatch their own arg1 and arg2, possibly replaced by
            // the candidate override above, as type and subtype with both arguments -1.
            performAction(actionArg1, actionArg2, -1, -1);
        } else if (type == 0x80000) {
            performAction(actionArg1, actionArg2, -1, -1);
        } else if (type == 0x10000) {
            // Type 0x10000 handles an event against focusTarget: all outfield units reset, its
            // [43] counter rises, and on the second event it walks to (-512, 16007) with action 75
            // while the other side's [11] grows; otherwise action 76 and [12].
            BattleAi.runCommand(0, 0);
            BattleAi.runCommand(1, 0);
            nextAnimation = 50;
            int playerId = focusTarget[45];
            int rosterIndex = focusTarget[54];
            for (int side = 0; side < 2; side++)
                for (int slot = 1; slot < 11; slot++)
                    BattleAi.runAction(BattleAi.unitTable[side][slot], side, 0, 0, 0);

            focusTarget[43]++;
            if ((BattleAi.unitFlags[activeSide ^ 1][0] & 2) == 2 && focusTarget[43] == 1) {
                // The low 3 bits of unitBits[playerId] count events. Reaching 5 resets them to 0 and sets
                // 0x10. Byte 1 of unitBits[playerId + 20] counts every first event.
                int eventCount = PlayerStats.unitBits[playerId] & 7;
                eventCount++;
                PlayerStats.unitBits[playerId] &= -8;
                // Example: from a count of 4 the fifth event sets bit 0x10 and leaves the low
                // three bits at 0; from 2 the count simply becomes 3.
                if (eventCount >= 5) {
                    PlayerStats.unitBits[playerId] |= 0x10;
                    eventCount = 0;
                }
                PlayerStats.unitBits[playerId] |= eventCount;
                int firstEvents = (PlayerStats.unitBits[playerId + 20] >> 8) & 0xff;
                firstEvents++;
                // -65281 is ~0xff00, clearing byte 1 before the new count is or-ed back in.
                PlayerStats.unitBits[playerId + 20] &= -65281;
                PlayerStats.unitBits[playerId + 20] |= firstEvents << 8;
            }
            if (focusTarget[43] == 2) {
                BattleAi.unitFlags[activeSide ^ 1][11]++;
                BattleAi.runAction(focusTarget, activeSide, -512, 16007, 75);
            } else {
                BattleAi.unitFlags[activeSide ^ 1][12]++;
                BattleAi.runAction(focusTarget, activeSide, 0, 0, 76);
            }
            int tokenSet;
            // The text set is PlayerStats.opponentTextSet when activeSide is the controlled side,
            // otherwise set 0; each roster entry spans three rows and column 0 of row 3n + 2
            // receives code 1 or 2.
            if (activeSide == findControlledSide())
                tokenSet = PlayerStats.opponentTextSet;
            else
                tokenSet = 0;
            char code = focusTarget[43] != 1 ? '\002' : '\001';
            PlayerStats.playerTexts[tokenSet][rosterIndex * 3 + 2][0] |= code;
            // On a second event, when bits 3..5 are clear, 0x20 is set and byte 2 of unitBits[playerId +
            // 20] is incremented.
            if ((BattleAi.unitFlags[activeSide ^ 1][0] & 2) == 2 && focusTarget[43] == 2 && ((PlayerStats.unitBits[playerId] & 0x38) >> 3) == 0) {
                PlayerStats.unitBits[playerId] |= 0x20;
                int secondEvents = (PlayerStats.unitBits[playerId + 20] >> 16) & 0xff;
                secondEvents++;
                PlayerStats.unitBits[playerId + 20] &= 0xff00ffff;
                PlayerStats.unitBits[playerId + 20] |= secondEvents << 16;
            }
        }
    }

    public static boolean hasPendingInput() {
        // readSlot advances only in subtype 0x1000000, so the swap queue is pending until every
        // slot up to writeSlot has been played out.
        return PlayerStats.readSlot != PlayerStats.writeSlot;
    }

    /**
     * Current action as a single bit value; bit tests elsewhere, such as actionType & 2 in
     * updatePhysics and & 0x4001542 for grid registration, read it directly.
     */
    static public int actionType;
    /**
     * Arguments of the current action; types 0x20000 and 0x80000 treat them as the next type and
     * subtype to run.
     */
    static public int actionArg1;
    static public int actionArg2;
    /**
     * Animation code chosen by each performAction branch; handleKey sets it to 0 for button 16 in
     * the states it lists unless actionSubtype is 2.
     */
    static public int nextAnimation;

    /**
     * Same as queueAction without the type filter: any action is parked in the pending fields and
     * the swap subtype 0x800000 runs first.
     */
    static public void queueActionWith(int type, int subtype, int arg1, int arg2) {
        pendingActionType = type;
        pendingActionSubtype = subtype;
        pendingArg1 = arg1;
        pendingArg2 = arg2;
        performAction(1, 0x800000, -1, -1);
    }

    /**
     * Moves the ball one tick, either along the cubic path in pathNodes[0] or by velocity with
     * gravity, bounce and rolling friction, then tests line crossings from the start position
     * clamped into 0..16941 by 0..32014. Crossings set boundaryFlags: 1 and 2 for the x edges, 8
     * and 4 for the low and high ends, 0x20 and 0x10 for entry between x 7447 and 9495 below
     * height 687. In live play these become performAction calls; the ball is then registered in
     * cellGrid as label 30.
     */
    static public void updatePhysics() {
        boolean nextTurn = false;
        boolean bounced = false;
        int boundaryFlags = 0;
        int startX;
        int curX = startX = BattleAi.ballState[0];
        int startY;
        int curY = startY = BattleAi.ballState[1];
        int startZ;
        int curZ = startZ = BattleAi.ballState[2];
        if ((BattleAi.ballState[1] / 256) > 148)
            curX = MathUtil.max(curX, 0);
        int clampedX = MathUtil.max(curX, 0);
        int clampedY = MathUtil.max(curY, 0);
        int prevZ = MathUtil.max(curZ, 0);
        // prevX, prevY and prevZ are the start position clamped into the field box and height 0 or
        // more; every crossing test compares them with the end position.
        int prevX = MathUtil.min(clampedX, 16941);
        int prevY = MathUtil.min(clampedY, 32014);
        // Path mode runs when flag 0x40 is set, or when 0x20 is set without 0x400.
        if (
                (BattleAi.ballState[10] & 0x20) != 0 && (BattleAi.ballState[10] & 0x400) == 0 ||
                        (BattleAi.ballState[10] & 0x40) != 0
        ) {
            // Ball follows a curved path.
            if (BattleAi.ballState[3] + BattleAi.ballState[4] >= 256) {
                BattleAi.ballState[3] = 256;
                blendPosition(BattleAi.ballState, BattleAi.ballState[3], BattleAi.pathNodes[0]);
                resetVelocity();
            } else {
                BattleAi.ballState[3] += BattleAi.ballState[4];
                blendPosition(BattleAi.ballState, BattleAi.ballState[3], BattleAi.pathNodes[0]);
                // The saved velocity is this step's displacement, so leaving the path continues at
                // the speed the ball last had on it.
                savedVelX = BattleAi.ballState[0] - prevX;
                savedVelY = BattleAi.ballState[1] - prevY;
                savedVelZ = BattleAi.ballState[2] - prevZ;
            }
        } else {
            int velX = BattleAi.ballState[3];
            int velY = BattleAi.ballState[4];
            // Gravity takes 109 per tick from vertical speed only while the ball is above the
            // ground.
            if (BattleAi.ballState[2] > 0)
                BattleAi.ballState[5] -= 109;
            int velZ = BattleAi.ballState[5];
            BattleAi.ballState[0] = BattleAi.ballState[0] + velX;
            BattleAi.ballState[1] = BattleAi.ballState[1] + velY;
            BattleAi.ballState[2] = BattleAi.ballState[2] + velZ;
            if (BattleAi.ballState[2] < 0) {
                BattleAi.ballState[2] = 0;
                // On landing a vertical speed within ±217 ends the bounce; a faster one reflects,
                // horizontal speeds scale by 180/256 and vertical by 128/256, so landing at -1000
                // bounces up at 500.
                if (velZ > -218 && velZ < 218) {
                    BattleAi.ballState[5] = 0;
                } else {
                    BattleAi.ballState[5] = -BattleAi.ballState[5];
                    BattleAi.ballState[3] = BattleAi.ballState[3] * 180 / 256;
                    BattleAi.ballState[4] = BattleAi.ballState[4] * 180 / 256;
                    BattleAi.ballState[5] = (BattleAi.ballState[5] << 7) / 256;
                }
                // Touching the ground clears ball flags 0x2000 and 0x10000, landedFlag and
                // BattleAi.pendingUnit.
                BattleAi.ballState[10] &= 0xffffdfff;
                BattleAi.ballState[10] &= 0xfffeffff;
                landedFlag = false;
                BattleAi.pendingUnit = null;
            }
            if (
                    BattleAi.ballState[2] == 0 &&
                            (BattleAi.ballState[10] & 0x4000) == 0
            ) {
                // Rolling friction applies on the ground unless flag 0x4000 is set, and flag
                // 0x8000 replaces friction with 222.
                int damping = friction;
                if ((BattleAi.ballState[10] & 0x8000) != 0)
                    damping = 222;
                BattleAi.ballState[3] = BattleAi.ballState[3] * damping / 256;
                BattleAi.ballState[4] = BattleAi.ballState[4] * damping / 256;
                // Speeds under 20 in magnitude are zeroed so the ball comes to rest: 22 * 222 /
                // 256 gives 19, which is zeroed in the same step.
                if (BattleAi.ballState[3] < 20 && BattleAi.ballState[3] > -20)
                    BattleAi.ballState[3] = 0;
                if (BattleAi.ballState[4] < 20 && BattleAi.ballState[4] > -20)
                    BattleAi.ballState[4] = 0;
            }
        }
        int endX = BattleAi.ballState[0];
        int endY = BattleAi.ballState[1];
        int endZ = BattleAi.ballState[2];
        int zoneX = BattleAi.ballState[0];
        int zoneY = BattleAi.ballState[1];
        // zoneY is flipped when the side not in play has end bit 1, so it always counts from that
        // side's end.
        if (
                (currentSide == 1 && (BattleAi.unitFlags[0][0] & 1) == 1) ||
                        (currentSide == 0 && (BattleAi.unitFlags[1][0] & 1) == 1)
        )
            zoneY = 32015 - zoneY;
        // inRetreatZone holds when x is outside 5897..11045 and the adjusted y is under 4213;
        // setOutcome and handleKey read it.
        inRetreatZone = (zoneX < 5897 || zoneX > 11045) && zoneY < 4213;
        // Crossing tests run only while flag 0x100 is clear; with it set the ball is treated as
        // bouncing.
        if (
                (BattleAi.ballState[10] & 0x100) == 0
        ) {
            nextTurn = true;
            // Only types 2 and 8 classify crossings; for other types boundaryFlags stays 0 and
            // nextTurn stays true.
            if (actionType != 2 && actionType != 8) {
                if ((endY <= 1 && endY > -921 || endY > 32014 && endY <= 32936) && BattleAi.ballState[2] <= 687)
                    nextTurn = true;
            } else {
                // Flags are plain assignments in order x = 0, y = 0, x = 16942, y = 32015, so when
                // one step crosses two lines the later test's flag wins.
                if (prevX >= 0 && endX < 0)
                    boundaryFlags = 1;
                if (prevY >= 0 && endY < 0) {
                    // Crossing point on the near goal line.
                    int crossX = ((0 - prevY) * ((endY - prevY) != 0 ? ((endX - prevX) << 8) / (endY - prevY) : 0) >> 8) + prevX;
                    int crossZ = ((0 - prevY) * ((endY - prevY) != 0 ? ((endZ - prevZ) << 8) / (endY - prevY) : 0) >> 8) + prevZ;
                    // A crossing within 51 units inside x 7447 or 9495 and under height 687
                    // rebounds with y speed reversed, flags cleared and the ball put on y 1; in
                    // the penalty modes it counts as flag 4.
                    if ((crossX > 7447 && crossX < 7498 || crossX > 9444 && crossX < 9495) && crossZ < 687) {
                        BattleAi.ballState[1] = 1;
                        BattleAi.ballState[0] = crossX;
                        BattleAi.ballState[2] = crossZ;
                        BattleAi.ballState[4] = -BattleAi.ballState[4];
                        BattleAi.ballState[10] = 0;
                        if (gameMode == 3 || gameMode == 1 && turnIndex == 4)
                            boundaryFlags = 4;
                    } else if (crossX > 7447 && crossX < 9495 && crossZ < 687 && crossZ > 636) {
                        // Between those, a crossing at height 637..686 rebounds at two-thirds of
                        // the y speed.
                        BattleAi.ballState[1] = 1;
                        BattleAi.ballState[0] = crossX;
                        BattleAi.ballState[2] = crossZ;
                        BattleAi.ballState[4] = -((BattleAi.ballState[4] << 1) / 3);
                        if (gameMode == 3 || gameMode == 1 && turnIndex == 4)
                            boundaryFlags = 4;
                    } else if (crossX > 7447 && crossX < 9495 && crossZ < 687) {
                        // A lower crossing between 7447 and 9495 clamps x into that range, sets
                        // flag 0x20 and ball flag 0x100 and stops nextTurn, so the ball bounces
                        // behind the line.
                        BattleAi.ballState[0] = MathUtil.min(BattleAi.ballState[0], 9495);
                        BattleAi.ballState[0] = MathUtil.max(BattleAi.ballState[0], 7447);
                        endX = BattleAi.ballState[0];
                        boundaryFlags = 0x20;
                        bounced = true;
                        nextTurn = false;
                        BattleAi.ballState[10] |= 0x100;
                    } else {
                        // Any other crossing of y = 0 is flag 8.
                        boundaryFlags = 8;
                        nextTurn = true;
                    }
                }
                if (prevX < 16942 && endX >= 16942)
                    boundaryFlags = 2;
                // The far end mirrors the near end with flags 0x10 and 4, except that the
                // height-band rebound halves y speed, the rebound near 7447 or 9495 keeps
                // ballState[10], and gameMode 4 starts a 20-tick cooldown on flag 0x10.
                if (prevY < 32015 && endY >= 32015) {
                    // Crossing point on the far goal line.
                    int crossX = ((32015 - prevY) * (endY - prevY > 0 ? ((endX - prevX) << 8) / (endY - prevY) : 0) >> 8) + prevX;
                    int crossZ = ((32015 - prevY) * (endY - prevY > 0 ? ((endZ - prevZ) << 8) / (endY - prevY) : 0) >> 8) + prevZ;
                    if ((crossX > 7447 && crossX < 7498 || crossX < 9495 && crossX > 9444) && crossZ < 687) {
                        BattleAi.ballState[0] = crossX;
                        BattleAi.ballState[2] = crossZ;
                        BattleAi.ballState[1] = 32014;
                        BattleAi.ballState[4] = -BattleAi.ballState[4];
                        if (gameMode == 3 || gameMode == 1 && turnIndex == 4)
                            boundaryFlags = 4;
                    } else if (crossX > 7447 && crossX < 9495 && crossZ < 687 && crossZ > 636) {
                        BattleAi.ballState[1] = 32014;
                        BattleAi.ballState[0] = crossX;
                        BattleAi.ballState[2] = crossZ;
                        BattleAi.ballState[4] = -(BattleAi.ballState[4] >> 1);
                        if (gameMode == 3 || gameMode == 1 && turnIndex == 4)
                            boundaryFlags = 4;
                    } else if (crossX > 7447 && crossX < 9495 && crossZ < 687) {
                        BattleAi.ballState[0] = MathUtil.min(BattleAi.ballState[0], 9495);
                        BattleAi.ballState[0] = MathUtil.max(BattleAi.ballState[0], 7447);
                        endX = BattleAi.ballState[0];
                        BattleAi.ballState[10] |= 0x100;
                        bounced = true;
                        nextTurn = false;
                        boundaryFlags = 0x10;
                        if (gameMode == 4)
                            cooldownTicks = 20;
                    } else {
                        boundaryFlags = 4;
                        nextTurn = true;
                    }
                }
            }
        } else {
            // With ball flag 0x100 already set, the ball keeps bouncing this tick.
            bounced = true;
        }
        if (bounced) {
            // Bouncing damps all three speeds to 200/256 per tick.
            BattleAi.ballState[3] = BattleAi.ballState[3] * 200 >> 8;
            BattleAi.ballState[4] = BattleAi.ballState[4] * 200 >> 8;
            BattleAi.ballState[5] = BattleAi.ballState[5] * 200 >> 8;
            // Beyond an end line the ball is kept in a box: y between -920 and 32935, x between
            // 7448 and 9494, height at most 687; hitting a wall halves speeds and reverses the one
            // across it.
            if (endY <= 0 || endY >= 32015) {
                if (prevY <= 32936 && endY > 32936) {
                    BattleAi.ballState[1] = 32935;
                    BattleAi.ballState[3] = BattleAi.ballState[3] >> 1;
                    BattleAi.ballState[4] = -BattleAi.ballState[4] >> 1;
                }
                if (prevY >= -921 && endY < -921) {
                    BattleAi.ballState[1] = -920;
                    BattleAi.ballState[3] = BattleAi.ballState[3] >> 1;
                    BattleAi.ballState[4] = -BattleAi.ballState[4] >> 1;
                }
                int prevDx = prevX - 8471;
                int endDx = endX - 8471;
                if (prevDx >= -1024 && endDx < -1024) {
                    BattleAi.ballState[0] = 7448;
                    BattleAi.ballState[3] = -BattleAi.ballState[3] >> 1;
                    BattleAi.ballState[4] = BattleAi.ballState[4] >> 1;
                }
                if (prevDx <= 1024 && endDx > 1024) {
                    BattleAi.ballState[0] = 9494;
                    BattleAi.ballState[3] = -BattleAi.ballState[3] >> 1;
                    BattleAi.ballState[4] = BattleAi.ballState[4] >> 1;
                }
                if (prevZ <= 687 && endZ > 687)
                    BattleAi.ballState[2] = 687;
            }
        }
        // With nextTurn set, a ball entering the box from outside is turned back: through its
        // sides it is placed at x 7447 or 9495 with x speed halved and reversed and boundaryFlags
        // cleared.
        if (nextTurn) {
            if (startX <= 7447 && endX > 7447 && (endY <= 1 && endY > -921 || endY >= 32014 && endY <= 32936) && BattleAi.ballState[2] <= 687) {
                // A ball still on its path first takes the last path step as velocity and drops
                // all flags, so the rebound uses its real speed.
                if ((BattleAi.ballState[10] & 0x60) != 0 && (BattleAi.ballState[10] & 0x400) == 0) {
                    BattleAi.ballState[3] = savedVelX;
                    BattleAi.ballState[4] = savedVelY;
                    BattleAi.ballState[5] = savedVelZ;
                    BattleAi.ballState[10] = 0;
                }
                boundaryFlags = 0;
                BattleAi.ballState[10] &= 0xfffffeff;
                BattleAi.ballState[0] = 7447;
                BattleAi.ballState[3] = BattleAi.ballState[3] >> 1;
                BattleAi.ballState[3] = -BattleAi.ballState[3];
                BattleAi.ballState[4] = BattleAi.ballState[4] >> 1;
            }
            if (startX >= 9495 && endX < 9495 && (endY <= 1 && endY > -921 || endY >= 32014 && endY <= 32936) && BattleAi.ballState[2] <= 687) {
                if ((BattleAi.ballState[10] & 0x60) != 0 && (BattleAi.ballState[10] & 0x400) == 0) {
                    BattleAi.ballState[3] = savedVelX;
                    BattleAi.ballState[4] = savedVelY;
                    BattleAi.ballState[5] = savedVelZ;
                    BattleAi.ballState[10] = 0;
                }
                boundaryFlags = 0;
                BattleAi.ballState[10] &= 0xfffffeff;
                BattleAi.ballState[0] = 9495;
                BattleAi.ballState[3] = BattleAi.ballState[3] >> 1;
                BattleAi.ballState[3] = -BattleAi.ballState[3];
                BattleAi.ballState[4] = BattleAi.ballState[4] >> 1;
            }
            // A ball coming in from behind the net is put back at -922 or 32937, just outside the
            // back. Speeds are halved and y is reversed.
            if (endX >= 7447 && endX < 9495 && (startY > 32936 && endY < 32936 || startY < -921 && endY > -921)) {
                if ((BattleAi.ballState[10] & 0x60) != 0 && (BattleAi.ballState[10] & 0x400) == 0) {
                    BattleAi.ballState[3] = savedVelX;
                    BattleAi.ballState[4] = savedVelY;
                    BattleAi.ballState[5] = savedVelZ;
                    BattleAi.ballState[10] = 0;
                }
                BattleAi.ballState[10] &= 0xfffffeff;
                // y above 32015 means the far end, which gets 32937; otherwise the ball is placed
                // at -922.
                if (BattleAi.ballState[1] > 32015) {
                    BattleAi.ballState[1] = 32937;
                } else {
                    BattleAi.ballState[1] = -922;
                }
                BattleAi.ballState[3] = BattleAi.ballState[3] >> 1;
                BattleAi.ballState[4] = BattleAi.ballState[4] >> 1;
                BattleAi.ballState[4] = -BattleAi.ballState[4];
            }
            // Dropping onto the box top from at least 687 keeps the ball at 687 and reflects a
            // downward speed at 200/256.
            if (startZ >= 687 && endZ < 687 && endX > 7447 && endX < 9495 && (endY <= 1 && endY >= -921 || endY >= 32014 && endY <= 32936)) {
                if ((BattleAi.ballState[10] & 0x60) != 0 && (BattleAi.ballState[10] & 0x400) == 0) {
                    BattleAi.ballState[3] = savedVelX;
                    BattleAi.ballState[4] = savedVelY;
                    BattleAi.ballState[5] = savedVelZ;
                    BattleAi.ballState[10] = 0;
                }
                boundaryFlags = 0;
                BattleAi.ballState[10] &= 0xfffffeff;
                BattleAi.ballState[2] = 687;
                if (BattleAi.ballState[5] < 0)
                    BattleAi.ballState[5] = (-(BattleAi.ballState[5] * 200)) >> 8;
            }
        }
        // Boundary results act only while actionType has bit 2, that is during live play.
        if ((actionType & 2) != 0 && boundaryFlags != 0) {
            if (gameMode == 4) {
                cooldownTicks = 20;
            } else if (gameMode == 3 || gameMode == 1 && turnIndex == 4) {
                if (cooldownTicks <= 0) {
                    recordDecision(boundaryFlags == 16);
                }
                performAction(4, -1, 4, -1);
            }
            // A last toucher in state 9 is reset to action 0.
            int touchLabel = BattleAi.ballState[14];
            if (BattleAi.unitTable[touchLabel & 1][touchLabel >> 1][22] == 9)
                BattleAi.runAction(BattleAi.unitTable[touchLabel & 1][touchLabel >> 1], touchLabel & 1, 0, 0, 0);
            // A ball leaving a path keeps this step's displacement as velocity.
            if ((BattleAi.ballState[10] & 0x60) != 0) {
                BattleAi.ballState[10] &= 0xffffffdf;
                BattleAi.ballState[3] = BattleAi.ballState[0] - prevX;
                BattleAi.ballState[4] = BattleAi.ballState[1] - prevY;
                BattleAi.ballState[5] = BattleAi.ballState[2] - prevZ;
            }
            // Flags 1 or 2, an x edge, stop play with type 0x1000000 queued in arg1; the active
            // unit, if any, is first sent back to its slot target.
            if ((boundaryFlags & 3) != 0) {
                if (BattleAi.activeUnit != null) {
                    BattleAi.runAction(BattleAi.activeUnit, -1, BattleAi.activeUnit[18], BattleAi.activeUnit[19], 1);
                    BattleAi.activeUnit = null;
                }
                performAction(4, -1, 0x1000000, -1);
            }
            if ((boundaryFlags & 0xc) != 0) {
                if (BattleAi.activeUnit != null) {
                    BattleAi.runAction(BattleAi.activeUnit, -1, BattleAi.activeUnit[18], BattleAi.activeUnit[19], 1);
                    BattleAi.activeUnit = null;
                }
                // End flags only act in gameMode 1 outside turnIndex 4, or in gameMode 4.
                if (gameMode == 1 && turnIndex != 4 || gameMode == 4)
                    if ((BattleAi.unitFlags[currentSide][0] & 1) == 0 && boundaryFlags == 8 || (BattleAi.unitFlags[currentSide][0] & 1) == 1 && boundaryFlags == 4) {
                        performAction(4, -1, 64, 0x20000);
                        triggerSoundEvent(8);
                    } else {
                        performAction(4, -1, 0x4000000, -1);
                    }
            }
        }
        // The ball is registered as label 30 unless flag 0x200 is set, and only for types sharing
        // a bit with 0x4001542: 2, 64, 256, 1024, 4096 and 0x4000000.
        if ((BattleAi.ballState[10] & 0x200) == 0 && (actionType & 0x4001542) != 0)
            updateGridCell(BattleAi.ballState, 30);
    }

    /**
     * Ends path mode: restores the last path step as velocity and clears flags 0x20 and 0x40 (mask
     * 0xffffff9f); an end point below ground is lifted to 0 with a bounce damped to 100/256.
     */
    public static void resetVelocity() {
        BattleAi.ballState[3] = savedVelX;
        BattleAi.ballState[4] = savedVelY;
        BattleAi.ballState[5] = savedVelZ;
        BattleAi.ballState[10] &= 0xffffff9f;
        if (BattleAi.ballState[2] < 0) {
            BattleAi.ballState[2] = 0;
            BattleAi.ballState[5] = -BattleAi.ballState[5];
            BattleAi.ballState[3] = BattleAi.ballState[3] * 100 >> 8;
            BattleAi.ballState[4] = BattleAi.ballState[4] * 100 >> 8;
            BattleAi.ballState[5] = BattleAi.ballState[5] * 100 >> 8;
        }
    }

    /**
     * Returns the unit of side nearest to pos among slots 1..10, or null when none qualifies. Mode
     * bit 1 measures to slot targets [18], [19], and mode bit 4 also requires the direction to lie
     * within 50 steps of pos[17]. lastDistanceSq receives the best squared distance / 256, which
     * is 0x400000 when nothing was found.
     */
    public static int[] findNearestPiece(int pos[], int side, int mode) {
        int minSqDist = 0x40000000;
        int ret[] = null;
        for (int i = 1; i < 11; i++) {
            // Skips pos itself, units whose [43] is 2 and units in state 117, the marking action,
            // so a marker is not chosen again.
            if (BattleAi.unitTable[side][i] == pos || BattleAi.unitTable[side][i][43] == 2 || BattleAi.unitTable[side][i][22] == 117)
                continue;
            int dx = 0;
            int dy = 0;
            if ((mode & 1) == 0) {
                dx = pos[0] - BattleAi.unitTable[side][i][0];
                dy = pos[1] - BattleAi.unitTable[side][i][1];
            } else {
                dx = pos[0] - BattleAi.unitTable[side][i][18];
                dy = pos[1] - BattleAi.unitTable[side][i][19];
            }
            if (
                    dx * dx + dy * dy < minSqDist &&
                            ((mode & 4) == 0 ||
                                    MathUtil.wrappedDistance(MathUtil.approxAtan2(dx, dy), pos[17]) < 50)
            ) {
                minSqDist = dx * dx + dy * dy;
                ret = BattleAi.unitTable[side][i];
            }
        }

        lastDistanceSq = minSqDist >> 8;
        return ret;
    }

    /**
     * Like findNearestPiece without the state-117 and angle filters, also skipping exclude; mode 2
     * further skips side 0 units with y above 28856 and side 1 units below 3159.
     */
    public static int[] findNearestPieceExcluding(int pos[], int side, int mode, int exclude[]) {
        int minSqDist = 0x40000000;
        int ret[] = null;
        boolean flag = false;
        for (int i = 1; i < 11; i++) {
            if (mode == 2) {
                flag = false;
                if (side == 0 && BattleAi.unitTable[side][i][1] > 28856) {
                    flag = true;
                } else if (side == 1 && BattleAi.unitTable[side][i][1] < 3159) {
                    flag = true;
                }
            }
            if (BattleAi.unitTable[side][i] == pos || BattleAi.unitTable[side][i] == exclude || flag)
                continue;
            if (BattleAi.unitTable[side][i][43] == 2)
                continue;
            int dx = 0;
            int dy = 0;
            if ((mode & 1) == 0) {
                dx = pos[0] - BattleAi.unitTable[side][i][0];
                dy = pos[1] - BattleAi.unitTable[side][i][1];
            } else {
                dx = pos[0] - BattleAi.unitTable[side][i][18];
                dy = pos[1] - BattleAi.unitTable[side][i][19];
            }
            if (dx * dx + dy * dy < minSqDist) {
                minSqDist = dx * dx + dy * dy;
                ret = BattleAi.unitTable[side][i];
            }
        }

        lastDistanceSq = minSqDist >> 8;
        return ret;
    }

    /**
     * True when the unit is within 10671 of the end measured from 32015 for end bit 0 and from 0
     * for end bit 1; with end bit 0, y 25000 gives 7015, inside.
     */
    public static boolean inSafeZone(int[] unit) {
        int curY = unit[1];
        if ((BattleAi.unitFlags[currentSide][0] & 1) == 0)
            curY = 32015 - curY;
        if (curY >= 0 && curY <= 10671)
            return true;
        return false;
    }

    /**
     * Same end test applied to targetX and targetY, plus x strictly between 2823 and 14119.
     */
    public static boolean inTargetZone() {
        int curX = targetX;
        int curY = targetY;
        if ((BattleAi.unitFlags[currentSide][0] & 1) == 0)
            curY = 32015 - curY;
        if (curY >= 0 && curY <= 10671 && curX > 2823 && curX < 14119)
            return true;
        return false;
    }

    /**
     * True when pos is within 5148 of x 8471 and strictly inside y 0..4213 for side 0 or
     * 27802..32015 for side 1; any other side value gives false.
     */
    public static boolean isOnBoard(int pos[], int side) {
        int dx = pos[0] - 8471;
        int y = pos[1];
        if (
                dx > -5149 && dx < 5149 && (side == 0 && y > 0 && y < 4213 || side == 1 && y > 27802 && y < 32015)
        )
            return true;
        return false;
    }

    /**
     * True when the ball lies in the half nearer y 0 once flipped for end bit 1, that is y at most
     * 16007 after the flip.
     */
    private static boolean isWinningSide(int side) {
        int curY = BattleAi.ballState[1];
        if ((BattleAi.unitFlags[side][0] & 1) == 1)
            curY = 32015 - curY;
        if (curY <= 16007)
            return true;
        return false;
    }

    /**
     * Gives play to the side opposite activeSide, counts the event in that side's [13] for aiState
     * 4 or [10] otherwise, then stops play with type 4. Inside x 3322..13620 within 4213 of the
     * end the queued follow-up is type 1024 subtype 8192, otherwise 0x10000000 at targetX,
     * targetY. All outfield units are then reset.
     */
    public static void onTurnEnded(int aiState, boolean highlight) {
        int curX = targetX;
        int curY = targetY;
        if ((BattleAi.unitFlags[activeSide][0] & 1) == 0)
            curY = 32015 - curY;
        // In gameMode 1 the type 4 call below flips currentSide again, so there it ends up equal
        // to activeSide.
        currentSide = activeSide ^ 1;
        if (aiState == 4) {
            BattleAi.unitFlags[activeSide ^ 1][13]++;
            if (highlight)
                triggerSoundEvent(9);
        } else {
            BattleAi.unitFlags[activeSide ^ 1][10]++;
            if (highlight)
                triggerSoundEvent(10);
        }
        if (curY <= 4213 && curX >= 3322 && curX <= 13620)
            performAction(4, -1, 1024, 8192);
        else
            performAction(4, -1, 0x10000000, -1);
        if (BattleAi.targetUnit != null)
            BattleAi.setTarget(null);
        for (int i = 0; i < 2; i++)
            for (int j = 1; j < 11; j++)
                BattleAi.runAction(BattleAi.unitTable[i][j], i, 0, 0, 0);

    }

    // Cubic Bezier interpolation between four control points stored in "in".
    public static void blendPosition(int out[], int t, int in[]) {
        // Weights are the cubic terms in 256ths reduced to 12 bits: at t = 128 they are 512, 1536,
        // 1536 and 512, summing to 4096, so the final >> 10 yields four times the weighted point,
        // and control points are kept at quarter scale, matching the << 2 applied to
        // pathNodes[0][9] in autoSwitchPlayer.
        int s = 256 - t;
        int s0 = s * s * s >> 8 >> 4;
        int s1 = 3 * (s * s) * t >> 8 >> 4;
        int s2 = s * 3 * (t * t) >> 8 >> 4;
        int s3 = t * t * t >> 8 >> 4;
        out[0] = (in[0] * s0 + in[3] * s1 + in[6] * s2 + in[9] * s3) >> 10;
        out[1] = (in[1] * s0 + in[4] * s1 + in[7] * s2 + in[10] * s3) >> 10;
        out[2] = (in[2] * s0 + in[5] * s1 + in[8] * s2 + in[11] * s3) >> 10;
    }

    /**
     * Stores a result for side turnNumber & 1 in round (turnNumber >> 1) % 5, so turn 7 is side 1,
     * round 3; a true result also raises that side's [15] count and plays sound 6, and every call
     * starts the 20-tick cooldown that updatePhysics checks.
     */
    public static void recordDecision(boolean flag) {
        pieceBlocked[turnNumber & 1][(turnNumber >> 1) % 5] = flag;
        cooldownTicks = 20;
        if (flag) {
            BattleAi.unitFlags[turnNumber & 1][15]++;
            triggerSoundEvent(6);
        }
    }

    /**
     * Values other than 1 and 3 become 1 when only selectedUnit is set and 0 when neither unit is
     * set, and are kept when secondaryUnit is set; 1 and 3 fall back to 0 without selectedUnit.
     */
    static public void setOutcome(int aiState) {
        if (aiState != 1 && aiState != 3) {
            if (secondaryUnit == null)
                if (selectedUnit != null)
                    aiState = 1;
                else
                    aiState = 0;
        } else if (selectedUnit == null)
            aiState = 0;
        switch (aiState) {
            case 0:
                noTargetFlag = true;
                break;

            // Case 3 falls into case 1, so thirdReady comes with the primary flags; cases 1 and 2
            // write the receiver as slot << 1 | side into targetUnit[25].
            case 3:
                thirdReady = true;
            case 1:
                attackPending = true;
                primaryReady = true;
                BattleAi.targetUnit[25] = selectedUnit[13] << 1 | currentSide;
                break;

            case 2:
                retreatPending = true;
                secondaryReady = true;
                BattleAi.targetUnit[25] = secondaryUnit[13] << 1 | currentSide;
                break;
        }
        // Inside the retreat zone any outcome becomes endPending and the other pending flags are
        // cleared.
        if (inRetreatZone) {
            endPending = true;
            attackPending = retreatPending = noTargetFlag = false;
        }
    }

    /**
     * dirDeltaTable turns a direction mask into an octant 0..7, and ballState[15] >> 5 is the
     * current octant. A two-octant jump, including across 7 to 0, turns only one octant and sets a
     * countdown of 3 instead of 5.
     */
    private static void applyDirection(int unit[], int key) {
        if (key == 0)
            return;
        int i = dirDeltaTable[key];
        int j = BattleAi.ballState[15] >> 5;
        int k = i - j;
        // Wrap cases: octants 7 and 1, or 6 and 0, lie two steps apart across zero; current 7 with
        // requested 1 gives k = 2 and a turn to octant 0.
        if (i == 1 && j == 7)
            k = 2;
        if (i == 7 && j == 1)
            k = -2;
        if (i == 0 && j == 6)
            k = 2;
        if (i == 6 && j == 0)
            k = -2;
        int absStep = k;
        if (k < 0)
            absStep = -absStep;
        if (absStep == 2) {
            if (k > 0)
                i = j + 1;
            else
                i = j - 1;
            i &= 7;
            countdownA = 3;
        } else {
            countdownA = 5;
        }
        // Octants become angles on the 256-step circle: octant 3 is 96.
        i <<= 5;
        // State 9 sets the ball direction at once; a change of more than 110 steps, about 155
        // degrees, sets sharpTurn.
        if (unit[22] == 9) {
            int l = MathUtil.abs(BattleAi.ballState[15] - i);
            if (l > 128)
                l = 256 - l;
            if (l > 110 && unit[22] != 32 && !sharpTurn)
                sharpTurn = true;
            BattleAi.ballState[15] = i;
            return;
        }
        // State 13 uses the requested angle unless it lies within 16 of [26] while [27] is under
        // 15; then it keeps [26], or heads beside the holder when ball flag 0x80 is set and the
        // holder is in state 9 with a smaller [27].
        if (unit[22] == 13) {
            int ai[] = BattleAi.unitTable[currentSide][BattleAi.ballState[14] >> 1];
            int i1 = i;
            int l1 = unit[26] - i1;
            if (l1 < 0)
                l1 = -l1;
            if (l1 > 128)
                l1 = 255 - l1;
            if (l1 < 16 && unit[27] < 15)
                if ((BattleAi.ballState[10] & 0x80) != 0 && ai[22] == 9 && ai[27] < unit[27]) {
                    int j2 = unit[26] - ai[17];
                    int k2;
                    if (j2 > 0)
                        k2 = 1;
                    else
                        k2 = -1;
                    if (j2 < -128 || j2 > 128)
                        k2 = -k2;
                    // The side is chosen by the sign of [26] - holder[17], flipped across the ±128
                    // wrap; the point lies 16 steps to that side of the holder's facing, offset by
                    // fixedTable << 1 >> 8, 512 units for an entry of 65536.
                    if (k2 == -1)
                        i1 = MathUtil.approxAtan2((ai[0] + ((MathUtil.fixedTable[(ai[17] + 16) & 0xff] << 1) >> 8) - unit[0]), (ai[1] + ((MathUtil.fixedTable[((ai[17] + 16) + 64) & 0xff] << 1) >> 8) - unit[1]));
                    else
                        i1 = MathUtil.approxAtan2((ai[0] + ((MathUtil.fixedTable[(ai[17] - 16) & 0xff] << 1) >> 8) - unit[0]), (ai[1] + ((MathUtil.fixedTable[((ai[17] - 16) + 64) & 0xff] << 1) >> 8) - unit[1]));
                } else {
                    i1 = unit[26];
                }
            unit[16] = i1;
            return;
        }
        // State 12 only sets its heading [16]; state 10 sets heading and facing and also drives
        // the ball direction.
        if (unit[22] == 12) {
            unit[16] = i;
            return;
        }
        if (unit[22] == 10) {
            unit[16] = i;
            unit[17] = i;
            BattleAi.ballState[15] = unit[16];
        }
    }

    /**
     * Distance in 256ths via isqrt((dx² + dy²) >> 16), then 256 / (256 / (dist / 2)): dist 20
     * gives 256 / 25 = 10, and dist under 2 falls back to scale 4, giving 64.
     */
    public static int computeDistanceScale(int pos0[], int pos1[]) {
        int dx = pos1[0] - pos0[0];
        int dy = pos1[1] - pos0[1];
        int dist = MathUtil.isqrt(dx * dx + dy * dy >> 16);
        int scale = (dist / 2 != 0) ? 256 / (dist / 2) : 4;
        return 256 / scale;
    }

    // Registers the unit label in every grid cell its radius overlaps.
    public static void updateGridCell(int unit[], int label) {
        // Cells are 2048 units square (>> 11), clamped to columns 0..11 and rows 0..19; the label
        // goes into its own cell and each neighbouring cell its radius [11] reaches, up to eight
        // more.
        byte byte0 = (byte) label;
        int rowHigh = MathUtil.min(MathUtil.max(unit[1] + unit[11] >> 11, 0), 19);
        int rowLow = MathUtil.min(MathUtil.max(unit[1] - unit[11] >> 11, 0), 19);
        int colLow = MathUtil.min(MathUtil.max(unit[0] - unit[11] >> 11, 0), 11);
        int colHigh = MathUtil.min(MathUtil.max(unit[0] + unit[11] >> 11, 0), 11);
        int col = MathUtil.min(MathUtil.max(unit[0] >> 11, 0), 11);
        int row = MathUtil.min(MathUtil.max(unit[1] >> 11, 0), 19);
        // [0] counts the labels and entries 1..9 hold them; a cell already holding nine drops the
        // label.
        if (row != rowHigh && cellGrid[col][rowHigh][0] < 9)
            cellGrid[col][rowHigh][cellGrid[col][rowHigh][0]++ + 1] = byte0;
        if (row != rowLow && cellGrid[col][rowLow][0] < 9)
            cellGrid[col][rowLow][cellGrid[col][rowLow][0]++ + 1] = byte0;
        if (col != colLow && cellGrid[colLow][row][0] < 9)
            cellGrid[colLow][row][cellGrid[colLow][row][0]++ + 1] = byte0;
        if (col != colHigh && cellGrid[colHigh][row][0] < 9)
            cellGrid[colHigh][row][cellGrid[colHigh][row][0]++ + 1] = byte0;
        if (row != rowHigh && col != colLow && cellGrid[colLow][rowHigh][0] < 9)
            cellGrid[colLow][rowHigh][cellGrid[colLow][rowHigh][0]++ + 1] = byte0;
        if (row != rowLow && col != colLow && cellGrid[colLow][rowLow][0] < 9)
            cellGrid[colLow][rowLow][cellGrid[colLow][rowLow][0]++ + 1] = byte0;
        if (row != rowHigh && col != colHigh && cellGrid[colHigh][rowHigh][0] < 9)
            cellGrid[colHigh][rowHigh][cellGrid[colHigh][rowHigh][0]++ + 1] = byte0;
        if (row != rowLow && col != colHigh && cellGrid[colHigh][rowLow][0] < 9)
            cellGrid[colHigh][rowLow][cellGrid[colHigh][rowLow][0]++ + 1] = byte0;
        if (cellGrid[col][row][0] < 9)
            cellGrid[col][row][cellGrid[col][row][0]++ + 1] = byte0;
    }

    /**
     * Drains cellGrid: each cell's count is read and reset to 0 so the next round of
     * updateGridCell starts empty, and every pair of labels in it is tested. Unit pairs that touch
     * are pushed apart and get contact flags; a ball and unit pair that touch are pushed apart and
     * may mark the unit as having contact. A pair sharing several cells is tested once per cell.
     */
    public static void resolveCollisions() {
        for (int i = 0; i < 13; i++) {
            for (int j = 0; j < 21; j++) {
                byte byte0 = cellGrid[i][j][0];
                cellGrid[i][j][0] = 0;
                if (byte0 > 1) {
                    // Pairs are indices k < l among 1..count.
                    for (int k = 1; k < byte0; k++) {
                        for (int l = k + 1; l <= byte0; l++) {
                            byte byte1 = cellGrid[i][j][k];
                            byte byte2 = cellGrid[i][j][l];
                            if (byte1 < 30 && byte2 < 30) {
                                if (squaredDistanceCheck(BattleAi.unitTable[byte1 & 1][byte1 >> 1], BattleAi.unitTable[byte2 & 1][byte2 >> 1])) {
                                    int ai[] = BattleAi.unitTable[byte1 & 1][byte1 >> 1];
                                    int ai1[] = BattleAi.unitTable[byte2 & 1][byte2 >> 1];
                                    // On contact both units lose flags 0x2000000, 0x4000000, 0x100
                                    // and 0x80 before any new ones are set.
                                    ai[10] &= 0xfdffffff;
                                    ai1[10] &= 0xfdffffff;
                                    ai[10] &= 0xfbffffff;
                                    ai1[10] &= 0xfbffffff;
                                    ai[10] &= 0xfffffeff;
                                    ai1[10] &= 0xfffffeff;
                                    ai[10] &= 0xffffff7f;
                                    ai1[10] &= 0xffffff7f;
                                    // When one of them is BattleAi.targetUnit, one has flag 0x200
                                    // and one is in state 9, the angle from the second to the
                                    // first decides: over 180 the first gets 0x80 and the second
                                    // 0x100, otherwise the reverse.
                                    if (BattleAi.targetUnit != null && (ai == BattleAi.targetUnit || ai1 == BattleAi.targetUnit)
                                            && ((ai[10] & 0x200) != 0 || (ai1[10] & 0x200) != 0) && (ai[22] == 9 || ai1[22] == 9)) {
                                        int i1;
                                        if ((i1 = MathUtil.approxAtan2(ai[0] - ai1[0], ai[1] - ai1[1])) > 180) {
                                            ai[10] |= 0x80;
                                            ai1[10] |= 0x100;
                                        } else {
                                            ai[10] |= 0x100;
                                            ai1[10] |= 0x80;
                                        }
                                    }
                                    // A state-9 unit loses 6 from [6] per contact, not below 96; a
                                    // state-91 opponent gets 0x2000000 and a 200 vibration, and
                                    // only when the state-9 unit is second does any other state
                                    // get 0x4000000.
                                    if (ai[22] == 9) {
                                        ai[6] -= 6;
                                        ai[6] = MathUtil.max(ai[6], 96);
                                        if (ai1[22] == 91) {
                                            ai1[10] |= 0x2000000;
                                            AudioManager.vibrate2(200);
                                        }
                                    } else if (ai1[22] == 9) {
                                        ai1[6] -= 6;
                                        ai1[6] = MathUtil.max(ai1[6], 96);
                                        if (ai[22] == 91) {
                                            ai[10] |= 0x2000000;
                                            AudioManager.vibrate2(200);
                                        } else {
                                            ai[10] |= 0x4000000;
                                        }
                                    }
                                }
                            } else if (byte1 == 30 || byte2 == 30) {
                                // Label 30 is the ball.
                                int ai2[];
                                // A unit with [40] of 0 and flag 0x800000 makes the ball skip
                                // contact entirely, only resetting ballState[16].
                                if ((ai2 = byte1 == 30 ? BattleAi.unitTable[byte2 & 1][byte2 >> 1] : BattleAi.unitTable[byte1 & 1][byte1 >> 1])[40] == 0 && (ai2[10] & 0x800000) != 0)
                                    BattleAi.ballState[16] = 0;
                                else if (squaredDistanceCheck(BattleAi.ballState, ai2)) {
                                    // Ball contact is a push as well, since squaredDistanceCheck
                                    // separates the pair; ballState[16] is reset whether or not
                                    // contact happened.
                                    BattleAi.ballState[16] = 0;
                                    // Flag 0x400 marks contact in live play, or during restarts
                                    // only for the expected unit: slot 0 for type 256, state 22
                                    // for 4096, 18 for 64, 63 for 1024.
                                    if (
                                            (actionType & 2) != 0 ||
                                                    actionType == 256 && ai2[13] == 0 ||
                                                    actionType == 4096 && ai2[22] == 22 ||
                                                    actionType == 64 && ai2[22] == 18 ||
                                                    actionType == 1024 && ai2[22] == 63
                                    ) {
                                        if (ai2[13] == 0)
                                            ai2[10] |= 0x400;
                                        ai2[10] |= 0x400;
                                    }
                                }
                            }
                        }

                    }

                }
            }

        }

    }

    /**
     * This pushes two overlapping discs apart by their overlap along the line between them. A unit
     * with bit 1 in [10] is immovable and the other takes the whole push; otherwise each moves
     * overlap/2. When both shares come out 0, the first unit is nudged by 2 so they can never stay
     * stacked.
     */
    public static void applyCollision(int first[], int second[]) {
        int dx = first[0] - second[0];
        int dy = first[1] - second[1];
        int dist = MathUtil.isqrt(dx * dx + dy * dy);
        // Example: radii 300 each with centres 400 apart gives overlap 200, so without the flag
        // bit each moves 100; fixedTable * push >> 16 turns the direction into units.
        int overlap = first[11] + second[11] - dist;
        int firstPush;
        int secondPush;
        if ((first[10] & 1) != 0) {
            firstPush = 0;
            secondPush = overlap;
        } else if ((second[10] & 1) != 0) {
            firstPush = overlap;
            secondPush = 0;
        } else {
            secondPush = firstPush = overlap >> 1;
        }
        int angle = MathUtil.approxAtan2(dx, dy);
        if (firstPush == 0 && secondPush == 0)
            firstPush = 2;
        // This indexes fixedTable with angle directly, with no & 0xff, so angle must already be in
        // 0..255.
        second[0] -= MathUtil.fixedTable[angle] * secondPush >> 16;
        second[1] -= MathUtil.fixedTable[angle + 64 & 0xff] * secondPush >> 16;
        first[0] += MathUtil.fixedTable[angle] * firstPush >> 16;
        first[1] += MathUtil.fixedTable[angle + 64 & 0xff] * firstPush >> 16;
    }

    static private boolean squaredDistanceCheck(int first[], int second[]) {
        int dx;
        int dy;
        int reach;
        // Contact needs planar overlap, distance at most the sum of radii [11], and vertical
        // overlap, one base z [2] inside the other's span [2]..[2] + [12]; for ballState its own
        // [11] and [12] serve as radius and height.
        if ((dx = first[0] - second[0]) * dx + (dy = first[1] - second[1]) * dy <= (reach = first[11] + second[11]) * reach) {
            int firstZ = first[2];
            int firstHeight = first[12];
            int secondZ = second[2];
            int secondHeight = second[12];
            if (firstZ <= secondZ && firstZ + firstHeight >= secondZ || secondZ <= firstZ && secondZ + secondHeight >= firstZ) {
                applyCollision(first, second);
                return true;
            }
        }
        return false;
    }

    /**
     * Copies a team record: data[1] is the formation index into [4], data[2] into [5], data[4]
     * into [2], data[5..9] into MatchView.hudValues and data[10] into [14], each cast to short,
     * then copies the formation for that index.
     */
    public static void loadUnitStats(int side, int data[]) {
        BattleAi.unitFlags[side][4] = (short) data[1];
        BattleAi.unitFlags[side][5] = (short) data[2];
        BattleAi.unitFlags[side][2] = (short) data[4];
        int i = 5;
        for (int j = 0; j < 5; j++) {
            MatchView.hudValues[side][j] = data[i++];
        }

        BattleAi.unitFlags[side][14] = (short) data[10];
        FormationLayout.copyFormation(side, BattleAi.unitFlags[side][4]);
    }

    public static void startTimer(int time) {
        // Both constants use 8-bit fixed point: timeLimitTicks is time * 1000 / 90 and msPerTick
        // is time * 60 * 1000 / 90, so time 9 gives 100 and 6000.
        timeLimitTicks = ((time << 8) * 1000 / 90) >> 8;
        msPerTick = ((((time * 60) << 8) / 90) * 1000) >> 8;
        secondsElapsed = 0;
        minutesElapsed = 0;
        elapsedMillis = 0;
        startTimeMillis = (int) System.currentTimeMillis();
        syncTimer();
    }

    /**
     * Rebases the start so the stored elapsedMillis continues from now; time between the last
     * computeElapsed and this call is not counted.
     */
    public static void syncTimer() {
        startTimeMillis = (int) System.currentTimeMillis() - elapsedMillis;
        computeElapsed();
    }

    /**
     * Splits elapsed milliseconds using timeLimitTicks + 1 per displayed second: with
     * timeLimitTicks 100, 60600 ms gives 600 seconds, so 10 minutes and 0 seconds. Returns 1 once
     * minutesElapsed exceeds currentTiming, otherwise 0; the subtraction of the two int-truncated
     * clocks still yields the true gap while it stays below 2^31 ms.
     */
    private static int computeElapsed() {
        elapsedMillis = (int) System.currentTimeMillis() - startTimeMillis;
        minutesElapsed = elapsedMillis / (timeLimitTicks + 1) / 60;
        secondsElapsed = (elapsedMillis / (timeLimitTicks + 1)) % 60;
        if (minutesElapsed > currentTiming)
            return 1;
        else
            return 0;
    }

    /**
     * Clears both press ticks and the write index but not the hold counter [2]; callers that need
     * it zeroed set it themselves.
     */
    private static void clearKeyState(int slot) {
        keyStates[slot][0] = 0;
        keyStates[slot][1] = 0;
        keyStates[slot][3] = 0;
    }

    // Event: 0 tap, 1 double tap, 2 hold, 3 release.
    private static void handleKey(int key, int event) {
        // ballFree is true when ball flags 0x20, 0x40 and 0x80 are all clear; several actions
        // accept either a controlled side (flag 2) or a free ball.
        boolean ballFree = (BattleAi.ballState[10] & 0xe0) == 0;
        switch (key) {
            // Keys 1, 2, 4 and 8 are directions: they move the selection, steer
            // BattleAi.targetUnit through applyDirection, or move the aim cursor during set
            // pieces.
            case 1:
            case 2:
            case 4:
            case 8:
                switch (event) {
                    case 0:
                        // Selection moves in types 32 or 8192 outside the target zone, in type 64,
                        // or in subtype 262144, and only for a side whose flag word has bit 2.
                        if (((actionType & 0x2020) != 0 && !inTargetZone() || actionType == 64 || actionSubtype == 262144) && (BattleAi.unitFlags[currentSide][0] & 2) == 2) {
                            moveSelection(key);
                        } else if (actionType == 8192 && inTargetZone()) {
                            // Aim x is mirrored by the end being aimed at: at the low end a tap on
                            // key 2 moves x by -32 instead of +32.
                            if (cursorPos[1] < 16007) {
                                cursorPos[0] -= xDeltaTable[key] >> 1;
                            } else {
                                cursorPos[0] += xDeltaTable[key] >> 1;
                            }
                            cursorPos[2] += yDeltaTable[key] >> 1;
                            // Aim stays within x 7447..9495 and height 0..687.
                            cursorPos[0] = MathUtil.max(cursorPos[0], 7447);
                            cursorPos[0] = MathUtil.min(cursorPos[0], 9495);
                            cursorPos[2] = MathUtil.max(cursorPos[2], 0);
                            cursorPos[2] = MathUtil.min(cursorPos[2], 687);
                        }
                        if (BattleAi.targetUnit != null) {
                            applyDirection(BattleAi.targetUnit, key);
                        }
                        // In the aim state 1024/16384 a tap moves x by the whole step and height
                        // by half; a double tap moves both by the whole step.
                        if (actionType == 1024 && actionSubtype == 16384) {
                            if (cursorPos[1] < 16007) {
                                cursorPos[0] -= xDeltaTable[key];
                            } else {
                                cursorPos[0] += xDeltaTable[key];
                            }
                            cursorPos[2] += yDeltaTable[key] >> 1;
                            cursorPos[0] = MathUtil.max(cursorPos[0], 7447);
                            cursorPos[0] = MathUtil.min(cursorPos[0], 9495);
                            cursorPos[2] = MathUtil.max(cursorPos[2], 0);
                            cursorPos[2] = MathUtil.min(cursorPos[2], 687);
                        }
                        return;
                    case 1:
                        if (actionType == 1024 && actionSubtype == 16384) {
                            if (cursorPos[1] < 16007) {
                                cursorPos[0] -= xDeltaTable[key];
                            } else {
                                cursorPos[0] += xDeltaTable[key];
                            }
                            cursorPos[2] += yDeltaTable[key];
                            cursorPos[0] = MathUtil.max(cursorPos[0], 7447);
                            cursorPos[0] = MathUtil.min(cursorPos[0], 9495);
                            cursorPos[2] = MathUtil.max(cursorPos[2], 0);
                            cursorPos[2] = MathUtil.min(cursorPos[2], 687);
                        }
                        return;
                    case 2:
                        // A hold steers once unless directionLocked, which a hold on key 256 sets,
                        // and restarts that key's timing so the hold does not later also fire as a
                        // tap.
                        if (BattleAi.targetUnit != null && !directionLocked) {
                            applyDirection(BattleAi.targetUnit, key);
                            keyStates[MathUtil.ceilLog2(key)][2] = 0;
                            clearKeyState(MathUtil.ceilLog2(key));
                        }
                        if (actionType == 1024 && actionSubtype == 16384 || actionType == 8192) {
                            lastKey = key;
                        }
                        if (((actionType & 0x2020) != 0 && !inTargetZone() || actionType == 64 || actionSubtype == 262144) && (BattleAi.unitFlags[currentSide][0] & 2) == 2) {
                            moveSelection(key);
                        }
                        return;
                    case 3:
                        // Releasing a direction key unlocks direction and clears lastKey.
                        directionLocked = false;
                        lastKey = 0;
                        return;
                    default:
                        return;
                }
            case 16:
                switch (event) {
                    case 0:
                        // In the listed states any key 16 event raises turnChangeFlag and, unless
                        // actionSubtype is 2, zeroes nextAnimation before the event's own
                        // handling.
                        if ((actionType & 0x15010004) != 0 || actionType == 1 && (actionSubtype & 0x380160f) != 0 || actionType == 64 && actionSubtype == 131072
                                || actionType == 1024 && actionSubtype == 8192) {
                            if (actionSubtype != 2) {
                                nextAnimation = 0;
                            }
                            turnChangeFlag = true;
                        }
                        // The tap branches below apply to a currentSide whose flag word has bit 2;
                        // any other side only requests a switch.
                        if ((BattleAi.unitFlags[currentSide][0] & 2) == 2) {
                            if (actionType == 2) {
                                // In live play a tap first advances pathNodes[0][11] and sends
                                // primaryTarget action 10, if it is set.
                                if (primaryTarget != null) {
                                    BattleAi.pathNodes[0][11]++;
                                    BattleAi.runAction(primaryTarget, currentSide, 0, 0, 10);
                                }
                                if (BattleAi.targetUnit != null && (BattleAi.ballState[10] & 0x40) == 0) {
                                    if (selectedUnit != null && BattleAi.dribbleState != 2) {
                                        int facing = selectedUnit[53];
                                        int direction = MathUtil.fixedTable[facing + 64 & 0xff] >> 16;
                                        int ahead;
                                        // direction is the sign from fixedTable >> 16; when the
                                        // selected unit faces the opponent baseline and lies under
                                        // 3840 short of it outside the retreat zone, the tap only
                                        // names it as receiver in targetUnit[25] and sets
                                        // wasMoved, with no kick.
                                        if ((ahead = (sideBaselines[currentSide ^ 1] - selectedUnit[1]) * direction) > 0 && ahead < 3840) {
                                            boolean passed;
                                            if (!inRetreatZone) {
                                                wasMoved = true;
                                                BattleAi.targetUnit[25] = selectedUnit[13] << 1 | currentSide;
                                                passed = true;
                                            } else {
                                                passed = false;
                                            }
                                            if (passed) {
                                                return;
                                            }
                                        }
                                    }
                                    // Otherwise setOutcome(1) chooses the outcome, and a kick
                                    // starts with type 3 when attackPending, or type 2 when only
                                    // endPending.
                                    setOutcome(1);
                                    if (!attackPending && !endPending) {
                                        return;
                                    }
                                    BattleAi.startKick(BattleAi.targetUnit, attackPending ? 3 : 2);
                                }
                                return;
                            }
                            // In type 32 the tap names the selected unit as receiver, or, with
                            // none, the unit nearest setPieceTaker.
                            if (actionType == 32) {
                                if (selectedUnit != null) {
                                    primaryReady = true;
                                    attackPending = true;
                                    setPieceTaker[25] = selectedUnit[13] << 1 | currentSide;
                                    return;
                                }
                                primaryReady = true;
                                attackPending = true;
                                selectedUnit = findNearestPieceExcluding(setPieceTaker, currentSide, 0, selectedUnit);
                                setPieceTaker[25] = selectedUnit[13] << 1 | currentSide;
                                return;
                            }
                            // In types 0x4000000 and 0x20000000, a taker in state 12 with
                            // focusUnit set releases the markers and attacks.
                            if ((actionType & 0x24000000) != 0) {
                                if (setPieceTaker != null && setPieceTaker[22] == 12 && focusUnit != null) {
                                    primaryTarget = null;
                                    reservedUnit = null;
                                    FormationLayout.releaseMarkers();
                                    attackPending = true;
                                }
                                return;
                            }
                            if ((actionType & 0x2000) == 0 && (actionSubtype & 0x40000) == 0) {
                                // This reads setPieceTaker[22] before checking it for null, so
                                // setPieceTaker must already be set whenever actionType is 1024.
                                if (actionType == 1024 && setPieceTaker[22] == 12) {
                                    if (setPieceTaker != null && actionSubtype == 16384) {
                                        performAction(1024, 32768, 2, -1);
                                    }
                                    return;
                                }
                                // In type 8192 a taker in state 12 with targetX, targetY in the
                                // target zone moves play to type 2048.
                                if (actionType == 8192 && setPieceTaker[22] == 12 && inTargetZone() && setPieceTaker != null) {
                                    performAction(2048, -1, 2, -1);
                                }
                                return;
                            }
                            // Type 8192, or any subtype 262144, only sets attackPending here.
                            attackPending = true;
                            return;
                        }
                        // A tap on key 16 while the other side has play requests a player switch,
                        // which autoSwitchPlayer applies and then clears.
                        switchRequested = true;
                        return;
                    case 1:
                        if ((actionType & 0x15010004) != 0 || actionType == 1 && (actionSubtype & 0x380160f) != 0 || actionType == 64 && actionSubtype == 131072
                                || actionType == 1024 && actionSubtype == 8192) {
                            if (actionSubtype != 2) {
                                nextAnimation = 0;
                            }
                            turnChangeFlag = true;
                        }
                        // A double tap in live play uses outcome 3 and kicks with type 3 once
                        // thirdReady is set, type 2 when only endPending.
                        if (BattleAi.targetUnit != null && ((BattleAi.unitFlags[currentSide][0] & 2) == 2 || ballFree) && actionType == 2 && BattleAi.targetUnit != null
                                && (BattleAi.ballState[10] & 0x40) == 0) {
                            setOutcome(3);
                            if (!thirdReady && !endPending) {
                                return;
                            }
                            BattleAi.startKick(BattleAi.targetUnit, thirdReady ? 3 : 2);
                        }
                        return;
                    case 2:
                        if ((actionType & 0x15010004) != 0 || actionType == 1 && (actionSubtype & 0x380160f) != 0 || actionType == 64 && actionSubtype == 131072
                                || actionType == 1024 && actionSubtype == 8192) {
                            if (actionSubtype != 2) {
                                nextAnimation = 0;
                            }
                            turnChangeFlag = true;
                        }
                        // A hold needs control or a free ball; in the 1024 state with the taker in
                        // state 12 it confirms the aim, otherwise it asks setOutcome(2).
                        if ((BattleAi.unitFlags[currentSide][0] & 2) == 2 || ballFree) {
                            if (actionType == 1024 && setPieceTaker[22] == 12) {
                                if (setPieceTaker != null && actionSubtype == 16384) {
                                    performAction(1024, 32768, 2, -1);
                                }
                            } else if (BattleAi.targetUnit != null && (BattleAi.ballState[10] & 0x40) == 0) {
                                setOutcome(2);
                                if (!attackPending && !endPending) {
                                    if (retreatPending && BattleAi.targetUnit != null) {
                                        // With only retreatPending, ChanceGate starts with the
                                        // receiver's y offset from targetUnit as parameter and
                                        // updateMeter sizes its zones at once.
                                        ChanceGate.start(1, 3000, 3, BattleAi.unitTable[BattleAi.targetUnit[25] & 1][BattleAi.targetUnit[25] >> 1][1] - BattleAi.targetUnit[1]);
                                        updateMeter();
                                    }
                                } else {
                                    BattleAi.startKick(BattleAi.targetUnit, attackPending ? 3 : 2);
                                }
                            }
                        }
                        // With control, holding in types 0x4000000 and 0x20000000 releases the
                        // markers and sets retreatPending when a reserved unit exists.
                        if ((BattleAi.unitFlags[currentSide][0] & 2) == 2) {
                            if ((actionType & 0x24000000) != 0 && setPieceTaker != null && setPieceTaker[22] == 12 && reservedUnit != null) {
                                FormationLayout.releaseMarkers();
                                retreatPending = true;
                            }
                            return;
                        }
                        // Without control a hold sets flag 0x200 on targetUnit, which
                        // resolveCollisions reads; the release case clears it.
                        if ((BattleAi.unitFlags[currentSide ^ 1][0] & 2) == 2 && BattleAi.targetUnit != null) {
                            BattleAi.targetUnit[10] |= 0x200;
                        }
                        return;
                    case 3:
                        if (BattleAi.targetUnit != null) {
                            BattleAi.targetUnit[10] &= ~0x200;
                        }
                        // Release during an active gate: mode 3 cancels the kick, and a defending
                        // state-13 unit finishes the gate phase and runs action 91.
                        if (ChanceGate.state == 1 && BattleAi.targetUnit != null) {
                            if (ChanceGate.mode == 3) {
                                BattleAi.cancelKick(false);
                                return;
                            }
                            if ((BattleAi.unitFlags[currentSide ^ 1][0] & 2) == 2 && BattleAi.targetUnit[22] == 13) {
                                ChanceGate.finishPhase();
                                BattleAi.runAction(BattleAi.targetUnit, 0, 0, 0, 91);
                            }
                        }
                        return;
                    default:
                        return;
                }
            case 64:
                // Key 64 raises turnChangeFlag while actionType shares a bit with 0xe0000, except
                // in scene 7.
                if ((actionType & 0xe0000) != 0 && GameScreen.scene != 7) {
                    turnChangeFlag = true;
                }
                return;
            case 128:
                switch (event) {
                    case 0:
                        // Key 128 taps act only after minutesElapsed has passed 0; otherwise, in
                        // the aim state 1024/16384 with the taker in state 12, they confirm the
                        // aim.
                        if (BattleAi.targetUnit != null && minutesElapsed > 0) {
                            // Without control and without a free ball the tap only makes
                            // targetUnit run action 91.
                            if ((BattleAi.unitFlags[currentSide][0] & 2) != 2 && !ballFree) {
                                BattleAi.runAction(BattleAi.targetUnit, 0, 0, 0, 91);
                                return;
                            }
                            // Flag 0x2000, which updatePhysics clears on landing, makes the kick
                            // type 5 with landedFlag set.
                            if ((BattleAi.ballState[10] & 0x2000) != 0) {
                                landedFlag = true;
                                BattleAi.startKick(BattleAi.targetUnit, 5);
                                return;
                            }
                            int side = currentSide;
                            if ((BattleAi.unitFlags[currentSide][0] & 2) == 0) {
                                side = currentSide ^ 1;
                            }
                            // Outside the near half for the side found above the kick is shotType
                            // 2, type 0; inside it is type 1 with moveReady.
                            if (!isWinningSide(side)) {
                                shootingFlag = true;
                                BattleAi.shotType = 2;
                                BattleAi.startKick(BattleAi.targetUnit, 0);
                                return;
                            }
                            moveReady = true;
                            BattleAi.startKick(BattleAi.targetUnit, 1);
                            return;
                        }
                        if (setPieceTaker != null && actionType == 1024 && setPieceTaker[22] == 12 && actionSubtype == 16384) {
                            performAction(1024, 32768, 2, -1);
                        }
                        return;
                    case 1:
                        if (BattleAi.targetUnit != null && ((BattleAi.unitFlags[currentSide][0] & 2) == 2 || ballFree)) {
                            if ((BattleAi.ballState[10] & 0x2000) != 0) {
                                landedFlag = true;
                                BattleAi.startKick(BattleAi.targetUnit, 5);
                                return;
                            }
                            // A double tap counts trackState and kicks with shotType 1, or type 5
                            // while flag 0x2000 is set.
                            trackState++;
                            shootingFlag = true;
                            BattleAi.shotType = 1;
                            BattleAi.startKick(BattleAi.targetUnit, 0);
                        }
                        return;
                    case 2:
                        if ((BattleAi.unitFlags[currentSide][0] & 2) != 2 && !ballFree) {
                            return;
                        }
                        // In the penalty modes a hold first clears the target, so the set-piece
                        // branch below runs instead.
                        if (gameMode == 3 || gameMode == 1 && turnIndex == 4) {
                            BattleAi.setTarget(null);
                        }
                        if (BattleAi.targetUnit != null) {
                            if (actionType == 2) {
                                if ((BattleAi.ballState[10] & 0x2000) != 0) {
                                    landedFlag = true;
                                    BattleAi.startKick(BattleAi.targetUnit, 5);
                                    return;
                                }
                                int side = currentSide;
                                if ((BattleAi.unitFlags[currentSide][0] & 2) == 0) {
                                    side = currentSide ^ 1;
                                }
                                // In gameMode 1 a hold outside the near half opens ChanceGate with
                                // the unit's [28] as parameter instead of kicking.
                                if (!isWinningSide(side) && gameMode == 1) {
                                    BattleAi.shotType = 0;
                                    ChanceGate.start(2, 3000, 1, BattleAi.targetUnit[28]);
                                    updateMeter();
                                    return;
                                }
                                moveReady = true;
                                BattleAi.startKick(BattleAi.targetUnit, 1);
                                return;
                            }
                            BattleAi.setTarget(null);
                            return;
                        }
                        if (setPieceTaker != null) {
                            if (actionType == 1024 && setPieceTaker[22] == 12) {
                                // A set-piece hold opens ChanceGate with shotType 3: for 9999999
                                // in the 32768 state, or 3000 in type 2048.
                                if (actionSubtype == 32768) {
                                    BattleAi.shotType = 3;
                                    ChanceGate.start(1, 9999999, 2, 0);
                                    updateMeter();
                                }
                                return;
                            }
                            if (actionType == 2048 && setPieceTaker[22] == 12) {
                                BattleAi.shotType = 3;
                                ChanceGate.start(1, 3000, 2, 0);
                                updateMeter();
                            }
                        }
                        return;
                    case 3:
                        // Releasing key 128 while a gate runs finishes its phase and, with control
                        // or a free ball, kicks type 0 and counts trackCounter.
                        if (ChanceGate.state == 1) {
                            ChanceGate.finishPhase();
                            if ((BattleAi.unitFlags[currentSide][0] & 2) != 2 && !ballFree) {
                                return;
                            }
                            shootingFlag = true;
                            trackCounter++;
                            BattleAi.startKick(BattleAi.targetUnit, 0);
                        }
                        return;
                    default:
                        return;
                }
            case 256:
                // A hold on key 256 locks direction until a direction key is released.
                if (event == 2) {
                    directionLocked = true;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Starts turn turn: loads its limit, stops the ball, zeroes the clock and gives play to side
     * turn % 2, so turn 3 plays side 1. Turn 0 kicks off, turns 1 to 3 run type 1 subtype 1, and
     * turn 4 starts the penalty series; other values only set the state.
     */
    public static void setTurn(int turn) {
        turnIndex = turn;
        currentTiming = turnTimings[turnIndex];
        BattleAi.stopMotion(BattleAi.ballState);
        minutesElapsed = 0;
        secondsElapsed = 0;
        elapsedMillis = 0;
        currentSide = turn % 2;
        for (int i = 0; i < 2; i++) {
            BattleAi.unitFlags[i][0] &= ~5;
            // The side in play gets bit 4 and end bit 0, the other gets end bit 1, and each unit's
            // facing [53] is then 0 or 128 from that end bit.
            BattleAi.unitFlags[i][0] |= (currentSide == i ? 4 : 0) | (currentSide == i ? 0 : 1);
            for (int j = 0; j < 11; j++) {
                BattleAi.unitTable[i][j][53] = (BattleAi.unitFlags[i][0] & 1) == 0 ? 0 : 128;
            }
        }
        switch (turn) {
            case 0:
                // gameMode 1 stops after subtype 4096; other modes also configure PlayerStats,
                // send command 1 to both sides and lay out the kick-off.
                if (gameMode == 1) {
                    performAction(1, 4096, -1, -1);
                    return;
                }
                performAction(1, 4096, -1, -1);
                PlayerStats.configure(8, 8);
                BattleAi.runCommand(0, 1);
                BattleAi.runCommand(1, 1);
                FormationLayout.setupKickoff();
                AudioManager.pendingKeys = 0;
                return;
            case 1:
            case 2:
            case 3:
                performAction(1, 1, -1, -1);
                return;
            case 4:
                // pieceIndexes start at 11 so the first decrement in nextPenalty picks slot 10;
                // pieceBlocked keeps five results per side.
                pieceIndexes = new int[2];
                pieceBlocked = new boolean[2][5];
                pieceIndexes[0] = 11;
                pieceIndexes[1] = 11;
                turnNumber = 0;
                for (int i = 0; i < 2; i++) {
                    BattleAi.unitFlags[i][15] = 0;
                    for (int j = 0; j < 5; j++) {
                        pieceBlocked[i][j] = false;
                    }
                }
                nextPenalty();
                BattleAi.setTarget(null);
                for (int i = 0; i < 2; i++) {
                    // For the series both keepers face 128 and all outfield units 0.
                    BattleAi.unitTable[i][0][17] = 128;
                    for (int j = 1; j < 11; j++) {
                        BattleAi.unitTable[i][j][17] = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    // Recomputes the target zones of the shot meter and advances its level.
    public static void updateMeter() {
        // Every mode fills zones as percent ranges, clamped to 0..100 for rangeCount pairs; the
        // value then moves between 0 and 100 at elapsed / 12 per call until elapsed reaches the
        // duration, which sets state 2.
        if (ChanceGate.state == 1) {
            int zones[] = new int[4];
            if (ChanceGate.mode == 1) {
                int dx;
                // dx and dy are the ball's offsets from x 8471 and from the nearer end, in 256ths;
                // the off-centre angle narrows the zone on the ball's own side by angle / 4.
                if (BattleAi.ballState[0] > 8471) {
                    dx = BattleAi.ballState[0] - 8471 >> 8;
                } else {
                    dx = 8471 - BattleAi.ballState[0] >> 8;
                }
                int distY;
                int dy;
                if (BattleAi.ballState[1] < 16007) {
                    distY = BattleAi.ballState[1];
                    dy = BattleAi.ballState[1] >> 8;
                } else {
                    distY = 32015 - BattleAi.ballState[1];
                    dy = 32015 - BattleAi.ballState[1] >> 8;
                }
                int angle = MathUtil.approxAtan2(dx, dy);
                int leftShrink;
                int rightShrink;
                if (BattleAi.ballState[0] > 8471) {
                    leftShrink = 0;
                    rightShrink = angle >> 2;
                } else {
                    leftShrink = angle >> 2;
                    rightShrink = 0;
                }
                int offsetX = MathUtil.abs(8471 - BattleAi.ballState[0]);
                int dist = MathUtil.isqrt(distY * distY + offsetX * offsetX);
                // Strength falls with distance: at distance 0 it is 1000000 / 3500 = 285, scaled
                // to 285 * 350 / 1000 >> 1 = 49, and with param 0 the width is 49 * 22 / 100 = 10,
                // inside the 4..26 clamp.
                int strength = 1000000 / (dist + 3500);
                int scaled = strength * 350 / 1000 >> 1;
                int width = (scaled + (ChanceGate.param >> 1)) * 22 / 100;
                width = MathUtil.min(MathUtil.max(width, 4), 26);
                int left = MathUtil.max(width - leftShrink, 0);
                int right = MathUtil.max(width - rightShrink, 0);
                // Two zones centred on 25 and 75, each extending the width on either side before
                // the shrink.
                zones[0] = 25 - left;
                zones[1] = left + 25;
                zones[2] = 75 - right;
                zones[3] = right + 75;
            } else if (ChanceGate.mode == 2) {
                // Maps aim x 7447..9495 to 0..100, clamped to 11..89: x 8471 gives (1024 << 8) /
                // 2048 = 128, and 128 * 100 >> 8 = 50.
                int center = MathUtil.min(MathUtil.max(((cursorPos[0] - 7447 << 8) / 2048) * 100 >> 8, 11), 89);
                // Width grows by a third of the taker's [28] above 50, from 35; [28] of 80 gives
                // 45.
                int width = MathUtil.max(setPieceTaker[28] - 50, 0) / 3 + 35;
                zones[0] = center - width / 2;
                zones[1] = center + width / 2;
            } else if (ChanceGate.mode == 0) {
                if (BattleAi.targetUnit != null) {
                    int dx = MathUtil.abs(BattleAi.targetUnit[0] - BattleAi.ballState[0]);
                    int dy = MathUtil.abs(BattleAi.targetUnit[1] - BattleAi.ballState[1]);
                    // Closeness is 100 minus the unit-to-ball distance as a percentage of 1536;
                    // the zone is centred on 50 with a width clamped to 8..75.
                    int closeness = 100 - MathUtil.isqrt(dx * dx + dy * dy) * 100 / 1536;
                    int width = MathUtil.min(MathUtil.max((closeness + (ChanceGate.param >> 2)) * 67 / 100, 8), 75);
                    zones[0] = 50 - width / 2;
                    zones[1] = 50 + width / 2;
                }
            } else if (ChanceGate.mode == 3 && BattleAi.targetUnit != null) {
                int dx = MathUtil.abs(BattleAi.targetUnit[0] - BattleAi.unitTable[BattleAi.targetUnit[25] & 1][BattleAi.targetUnit[25] >> 1][0]);
                int dy = MathUtil.abs(BattleAi.targetUnit[1] - BattleAi.unitTable[BattleAi.targetUnit[25] & 1][BattleAi.targetUnit[25] >> 1][1]);
                // Position is the distance to the receiver as a percentage of 12800; a negative
                // param mirrors it, and the zone spans ±14 around it clamped to 7..93.
                int position = MathUtil.isqrt(dx * dx + dy * dy) * 100 / 12800;
                if (ChanceGate.param < 0) {
                    position = 100 - position;
                }
                int center = MathUtil.min(MathUtil.max(position, 7), 93);
                zones[0] = center - 14;
                zones[1] = center + 14;
            }
            for (int i = 0; i < ChanceGate.rangeCount << 1; i++) {
                zones[i] = MathUtil.max(zones[i], 0);
                zones[i] = MathUtil.min(zones[i], 100);
            }
            ChanceGate.ranges = zones;
            if (ChanceGate.state == 1) {
                ChanceGate.lastTime = System.currentTimeMillis() - ChanceGate.startTime;
                ChanceGate.elapsed += ChanceGate.lastTime;
                ChanceGate.startTime = System.currentTimeMillis();
                if (ChanceGate.elapsed >= ChanceGate.duration) {
                    ChanceGate.state = 2;
                    return;
                }
                // Example: 60 ms since the last call moves the value by 5; passing 100 or 0 clamps
                // it there and reverses the direction.
                long step = ChanceGate.lastTime / 12L;
                if (ChanceGate.rising) {
                    if ((ChanceGate.value = (int) (ChanceGate.value + step)) > 100) {
                        ChanceGate.value = 100;
                        ChanceGate.rising = !ChanceGate.rising;
                        return;
                    }
                } else if ((ChanceGate.value = (int) (ChanceGate.value - step)) < 0) {
                    ChanceGate.value = 0;
                    ChanceGate.rising = !ChanceGate.rising;
                }
            }
        }
    }

    /**
     * neighborTable holds four entries per slot at slot << 2: key 4 reads direction 0, key 8
     * direction 1, key 2 direction 2 and key 1 direction 3; -1 leaves the selection unchanged.
     */
    private static void moveSelection(int key) {
        if (key == 4) {
            if (neighborTable[selectedIndex << 2] != -1) {
                selectedIndex = neighborTable[selectedIndex << 2];
            }
        } else if (key == 8) {
            if (neighborTable[(selectedIndex << 2) + 1] != -1) {
                selectedIndex = neighborTable[(selectedIndex << 2) + 1];
            }
        } else if (key == 2) {
            if (neighborTable[(selectedIndex << 2) + 2] != -1) {
                selectedIndex = neighborTable[(selectedIndex << 2) + 2];
            }
        } else if (key == 1 && neighborTable[(selectedIndex << 2) + 3] != -1) {
            selectedIndex = neighborTable[(selectedIndex << 2) + 3];
        }
        selectedUnit = BattleAi.unitTable[currentSide][selectedIndex];
    }

    /**
     * Picks the next taker for side turnNumber & 1 by stepping its index down from 10 to 1 and
     * wrapping, skipping units whose [43] is 2, then resets both keepers and lays out both sides.
     */
    private static void nextPenalty() {
        currentSide = turnNumber & 1;
        do {
            pieceIndexes[currentSide]--;
            if (pieceIndexes[currentSide] < 1) {
                pieceIndexes[currentSide] = 10;
            }
        } while (BattleAi.unitTable[currentSide][pieceIndexes[currentSide]][43] == 2);
        BattleAi.runAction(BattleAi.unitTable[0][0], 0, 0, 0, 0);
        BattleAi.runAction(BattleAi.unitTable[1][0], 1, 0, 0, 0);
        // The 1024/8192 branch reads pieceIndexes in the penalty modes, so the taker must be
        // chosen before this call.
        performAction(1024, 8192, 1024, 16384);
        FormationLayout.setupPenalty();
        FormationLayout.computeUnitTarget(currentSide ^ 1, BattleAi.unitTable[currentSide ^ 1][0]);
        BattleAi.runCommand(0, 5);
        BattleAi.runCommand(1, 5);
    }

    /**
     * Duration in ms falls linearly with skill: 100 gives 1000, 50 gives 3500 and 0 gives 6000.
     */
    public static int meterDuration(int mode, int skill) {
        return (100 - skill) * 5000 / 100 + 1000;
    }

    /**
     * Returns the first side, side 0 tested first, whose flag word has bit 2, or -1 if neither has
     * it.
     */
    public static int findControlledSide() {
        int side = -1;
        if ((BattleAi.unitFlags[0][0] & 2) == 2) {
            side = 0;
        } else if ((BattleAi.unitFlags[1][0] & 2) == 2) {
            side = 1;
        }
        return side;
    }

    /**
     * Only for a controlled target with [35] of at least 50 while the ball has flag 0x80: chance
     * is 5 - ([35] - 50) / 10, and a roll of 0 gives state 1 with timer 9999, otherwise state 2
     * for 24.
     */
    public static void rollDribble() {
        if ((BattleAi.ballState[10] & 0x80) != 0 && (BattleAi.unitFlags[currentSide][0] & 2) == 2 && BattleAi.targetUnit != null && BattleAi.targetUnit[35] >= 50) {
            int chance;
            // [35] of 70 gives chance 3; at 100 chance is 0, so state 2 always follows.
            if ((chance = 5 - (BattleAi.targetUnit[35] - 50) / 10) > 0 && MathUtil.abs(MathUtil.nextRandom() % chance) == 0) {
                BattleAi.dribbleState = 1;
                BattleAi.dribbleTimer = 9999;
                return;
            }
            BattleAi.dribbleState = 2;
            BattleAi.dribbleTimer = 24;
        }
    }

    /**
     * Maps events to AudioManager clips: most stop all audio and play one clip if it is loaded,
     * some fall back to clip 3, and event 3 layers clips without stopping others.
     */
    public static void triggerSoundEvent(int event) {
        int random = MathUtil.abs(MathUtil.nextRandom());
        switch (event) {
            case 0:
                if (AudioManager.isLoaded(0)) {
                    AudioManager.stopAll();
                    AudioManager.play(0, 6);
                }
                return;
            case 1:
                if (AudioManager.isLoaded(1)) {
                    AudioManager.stopAll();
                    AudioManager.play(1, 1);
                }
                return;
            case 2:
                if (AudioManager.isLoaded(2)) {
                    AudioManager.stopAll();
                    AudioManager.play(2, 1);
                }
                return;
            case 3: {
                // Bits 1, 2 and 3 of a random nibble gate clips 11, 12 and 10; clip 11 plays 1 to
                // 3 times and clip 12 once or twice.
                int bits = random & 0xf;
                if (AudioManager.isLoaded(11) && (bits & 2) != 0) {
                    int count = MathUtil.abs(MathUtil.nextRandom()) % 3;
                    for (int i = 0; i <= count; i++) {
                        AudioManager.play(11, 9);
                    }
                }
                if (AudioManager.isLoaded(12) && (bits & 4) != 0) {
                    int count = MathUtil.abs(MathUtil.nextRandom()) % 2;
                    for (int i = 0; i <= count; i++) {
                        AudioManager.play(12, 9);
                    }
                }
                if (AudioManager.isLoaded(10) && (bits & 8) != 0) {
                    AudioManager.play(10, 9);
                }
                return;
            }
            case 4:
            case 11:
                if (AudioManager.isLoaded(6)) {
                    AudioManager.stopAll();
                    AudioManager.play(6, 1);
                }
                return;
            case 5:
            case 7:
            case 8:
            case 9:
            case 14:
            case 15:
                if (AudioManager.isLoaded(3)) {
                    AudioManager.stopAll();
                    AudioManager.play(3, 1);
                }
                return;
            case 6:
                // Event 6 vibrates, then prefers clips 7 and 8; with both loaded, random % 10 of 6
                // or more picks 7, otherwise 8, and with neither it falls back to 6, then 3.
                AudioManager.vibrate2(2000);
                if (!AudioManager.isLoaded(8) && !AudioManager.isLoaded(7)) {
                    if (AudioManager.isLoaded(6)) {
                        AudioManager.stopAll();
                        AudioManager.play(6, 1);
                        return;
                    }
                    if (AudioManager.isLoaded(3)) {
                        AudioManager.stopAll();
                        AudioManager.play(3, 1);
                    }
                    return;
                }
                AudioManager.stopAll();
                if (AudioManager.isLoaded(7) && (!AudioManager.isLoaded(8) || random % 10 >= 6)) {
                    AudioManager.play(7, 1);
                    return;
                }
                AudioManager.play(8, 1);
                return;
            case 10:
                if (AudioManager.isLoaded(9)) {
                    AudioManager.stopAll();
                    AudioManager.play(9, 1);
                }
                return;
            case 12:
                if (AudioManager.isLoaded(5)) {
                    AudioManager.stopAll();
                    AudioManager.play(5, 9);
                    return;
                }
                if (AudioManager.isLoaded(3)) {
                    AudioManager.stopAll();
                    for (int i = 0; i < 3; i++) {
                        AudioManager.play(3, 9);
                    }
                }
                return;
            case 13:
                if (AudioManager.isLoaded(4)) {
                    AudioManager.stopAll();
                    AudioManager.play(4, 9);
                    return;
                }
                if (AudioManager.isLoaded(3)) {
                    AudioManager.stopAll();
                    AudioManager.play(3, 9);
                    AudioManager.play(3, 9);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Resets per-match state and allocates the buffers other methods index: neighborTable with
     * four entries for each of 11 slots, cellGrid with 13 by 21 cells of a count plus nine labels,
     * the candidate tables and turnTimings.
     */
    public static void init() {
        minutesElapsed = 0;
        neighborTable = new byte[44];
        pathBuffer = null;
        selectedUnit = null;
        secondaryUnit = null;
        lastPosition = new int[13];
        cursorPos = new int[13];
        sideBaselines = new int[2];
        currentSide = 0;
        moveReady = false;
        wasMoved = false;
        attackPending = false;
        retreatPending = false;
        endPending = false;
        shootingFlag = false;
        sharpTurn = false;
        noTargetFlag = false;
        pendingReset = false;
        inRetreatZone = false;
        switchRequested = false;
        moveBlocked = false;
        turnChangeFlag = false;
        switchRequested = false;
        thirdReady = false;
        actionType = 0;
        cellGrid = new byte[13][21][10];
        lastDelta = 0;
        for (int i = 0; i < 13; i++) {
            for (int j = 0; j < 21; j++) {
                cellGrid[i][j][0] = 0;
            }
        }
        countdownA = 0;
        roundCount = 0;
        cooldownTicks = 0;
        primaryCandidates = new int[78];
        // primaryCandidates holds 39 pairs of animation 100 and arg1 -1, except that index 6 is
        // set to animation 30.
        for (int i = 0; i < 78; i += 2) {
            primaryCandidates[i] = 100;
            primaryCandidates[i + 1] = -1;
        }
        primaryCandidates[6] = 30;
        // secondaryCandidates holds 12 triples of 100, -1, -1.
        secondaryCandidates = new int[36];
        for (int i = 0; i < 36; i += 3) {
            secondaryCandidates[i] = 100;
            secondaryCandidates[i + 1] = -1;
            secondaryCandidates[i + 2] = -1;
        }
        turnTimings = new byte[6];
        for (int i = 0; i < 6; i++) {
            turnTimings[i] = baseSequence[i];
            if (randomRanges[i] > 0) {
                turnTimings[i] += (byte) MathUtil.abs(MathUtil.nextRandom() % (randomRanges[i] + 1));
            }
        }
    }

    // For each outfield piece stores its nearest neighbour in four directions.
    public static void buildNeighborTable(int exclude[]) {
        // Rebuilds four neighbour entries per outfield slot of currentSide, then selects the unit
        // nearest the ball, skipping exclude, as the starting selection.
        for (int i = 1; i < 44; i++) {
            neighborTable[i] = -1;
        }
        for (int i = 1; i < 11; i++) {
            neighborTable[i << 2] = findNeighbor(0, BattleAi.unitTable[currentSide][i], exclude);
            neighborTable[(i << 2) + 1] = findNeighbor(1, BattleAi.unitTable[currentSide][i], exclude);
            neighborTable[(i << 2) + 2] = findNeighbor(2, BattleAi.unitTable[currentSide][i], exclude);
            neighborTable[(i << 2) + 3] = findNeighbor(3, BattleAi.unitTable[currentSide][i], exclude);
        }
        int nearest[];
        selectedIndex = (nearest = findNearestPieceExcluding(BattleAi.ballState, currentSide, 0, exclude))[13];
        selectedUnit = nearest;
    }

    /**
     * Scores candidates by squared distance / 256 times a penalty for angle off the wanted axis,
     * accepting only those on the right side of from within 60 steps: direction 0 is angle 192
     * with dx < 0, 1 is 64 with dx > 0, 2 is 0 with dy > 0, 3 is 128 with dy < 0.
     */
    private static byte findNeighbor(int direction, int from[], int exclude[]) {
        int bestScore = 0x40000000;
        byte best = -1;
        for (int i = 1; i < 11; i++) {
            int other[];
            if ((other = BattleAi.unitTable[currentSide][i]) != from && other != exclude && other[43] != 2) {
                int dx = other[0] - from[0];
                int dy = other[1] - from[1];
                int distSq = dx * dx + dy * dy >> 8;
                int angle = MathUtil.approxAtan2(dx, dy);
                if (direction == 0) {
                    // Example for direction 0: a unit on the axis scores its squared distance
                    // times 1, one 10 steps off scores it times 161.
                    int score = distSq * (1 + (MathUtil.wrappedDistance(192, angle) << 4));
                    if (dx < 0 && score < bestScore && MathUtil.wrappedDistance(192, angle) <= 60) {
                        bestScore = score;
                        best = (byte) i;
                    }
                } else if (direction == 1) {
                    int score = distSq * (1 + MathUtil.wrappedDistance(64, angle) << 4);
                    if (dx > 0 && score < bestScore && MathUtil.wrappedDistance(64, angle) <= 60) {
                        bestScore = score;
                        best = (byte) i;
                    }
                } else if (direction == 2) {
                    int score = distSq * (1 + MathUtil.wrappedDistance(0, angle) << 4);
                    if (dy > 0 && score < bestScore && MathUtil.wrappedDistance(0, angle) <= 60) {
                        bestScore = score;
                        best = (byte) i;
                    }
                } else if (direction == 3) {
                    int score = distSq * (1 + MathUtil.wrappedDistance(128, angle) << 4);
                    if (dy < 0 && score < bestScore && MathUtil.wrappedDistance(128, angle) <= 60) {
                        bestScore = score;
                        best = (byte) i;
                    }
                }
            }
        }
        return best;
    }

    /**
     * This drops any neighbour link whose target lies more than 7680 units from setPieceTaker,
     * comparing squared distances against 7680².
     */
    public static void pruneNeighbors(int unused) {
        // 7680 * 7680 is 58982400, which fits in an int, so the bound is computed without
        // overflow.
        for (int i = 1; i < 11; i++) {
            if (neighborTable[i << 2] != -1) {
                int unit[] = BattleAi.unitTable[currentSide][neighborTable[i << 2]];
                if (MathUtil.squaredDistance(setPieceTaker, unit) > 7680 * 7680) {
                    neighborTable[i << 2] = -1;
                }
            }
            if (neighborTable[(i << 2) + 1] != -1) {
                int unit[] = BattleAi.unitTable[currentSide][neighborTable[(i << 2) + 1]];
                if (MathUtil.squaredDistance(setPieceTaker, unit) > 7680 * 7680) {
                    neighborTable[(i << 2) + 1] = -1;
                }
            }
            if (neighborTable[(i << 2) + 3] != -1) {
                int unit[] = BattleAi.unitTable[currentSide][neighborTable[(i << 2) + 3]];
                if (MathUtil.squaredDistance(setPieceTaker, unit) > 7680 * 7680) {
                    neighborTable[(i << 2) + 3] = -1;
                }
            }
            if (neighborTable[(i << 2) + 2] != -1) {
                int unit[] = BattleAi.unitTable[currentSide][neighborTable[(i << 2) + 2]];
                if (MathUtil.squaredDistance(setPieceTaker, unit) > 7680 * 7680) {
                    neighborTable[(i << 2) + 2] = -1;
                }
            }
        }
    }

    /**
     * Returns the budget before decrementing it, so after resetBudget the first call returns 24.
     */
    static int nextBudget() {
        return frameBudget--;
    }

    static int resetBudget(int unused) {
        frameBudget = 24;
        return 24;
    }

    // Turns the current key mask into tap, double tap, hold and release events.
    static void processKeys(int keys, int unused) {
        int mask = keys;
        // primaryReady and secondaryReady are rebuilt each call and stay true only while key 16 is
        // held by the controlled side with the matching unit set.
        primaryReady = false;
        secondaryReady = false;
        int tick = keyTick++;
        int slot = 0;
        int bit = 1;
        while (bit <= 256) {
            int threshold;
            // Keys 16 and 128 allow 5 ticks between presses and all other keys 4.
            if (bit != 16 && bit != 128) {
                threshold = 4;
            } else {
                threshold = 5;
            }
            int wasDown = lastKeyMask & bit;
            int isDown;
            if ((isDown = mask & bit) != 0) {
                keyActivity = 5;
                if (wasDown != isDown) {
                    // A press edge stores the tick in column [3] and flips it, so two presses
                    // fewer than threshold ticks apart, for example ticks 10 and 12, form a double
                    // tap.
                    keyStates[slot][keyStates[slot][3]] = tick;
                    keyStates[slot][2] = 0;
                    keyStates[slot][3] ^= 1;
                    int first = keyStates[slot][0];
                    int second = keyStates[slot][1];
                    if (first != 0 && second != 0 && MathUtil.abs(first - second) < threshold) {
                        handleKey(bit, 1);
                        clearKeyState(slot);
                    }
                } else {
                    // A key held unchanged for four calls fires a hold, and clearing afterwards
                    // keeps its stored press from also firing as a tap.
                    keyStates[slot][2]++;
                    if (keyStates[slot][2] == 4) {
                        handleKey(bit, 2);
                        clearKeyState(slot);
                    }
                }
                if (bit == 16 && (BattleAi.unitFlags[currentSide][0] & 2) == 2) {
                    if (selectedUnit != null) {
                        primaryReady = true;
                    }
                    if (secondaryUnit != null) {
                        secondaryReady = true;
                    }
                }
            } else if (wasDown != 0) {
                keyActivity = 5;
                handleKey(bit, 3);
            }
            int pressTick;
            // A stored first press at least threshold ticks old becomes a tap: pressed at tick 10
            // and released, key 4 taps on tick 14.
            if ((pressTick = keyStates[slot][0]) != 0 && MathUtil.abs(tick - pressTick) >= threshold) {
                handleKey(bit, 0);
                clearKeyState(slot);
            }
            bit <<= 1;
            slot++;
        }
        lastKeyMask = mask;
    }

    /**
     * In live play with a controlled holder and ball flag 0x80, counts dribbleTimer down; state 1
     * expires into state 2 for 24 ticks and state 2 expires to 0, while any other situation resets
     * the state at once.
     */
    static void updateDribble() {
        if (actionType == 2 && BattleAi.dribbleState != 0 && (BattleAi.ballState[10] & 0x80) != 0 && (BattleAi.unitFlags[currentSide][0] & 2) == 2) {
            // The post-decrement tests the old value, so a timer of 24 expires on the 25th call.
            if (BattleAi.dribbleTimer-- <= 0) {
                switch (BattleAi.dribbleState) {
                    case 1:
                        BattleAi.dribbleState = 2;
                        BattleAi.dribbleTimer = 24;
                        dribbleTarget = null;
                        return;
                    case 2:
                        BattleAi.dribbleState = 0;
                        break;
                    default:
                        break;
                }
                return;
            }
        } else {
            BattleAi.dribbleState = 0;
        }
    }

    // Picks the player the user controls when the ball moves away.
    static void autoSwitchPlayer() {
        int controlledSide = 0;
        boolean needSwitch;
        evaluate:
        {
            // No switch while ChanceGate.state is 1; the controlled side defaults to 0 and becomes
            // 1 when side 0 lacks flag 2.
            if (ChanceGate.state == 1) {
                needSwitch = false;
            } else {
                if ((BattleAi.unitFlags[0][0] & 2) == 0) {
                    controlledSide = 1;
                }
                // While the other side has play, the switch happens once the current target is
                // more than 4096 from the ball.
                if (currentSide != controlledSide && BattleAi.targetUnit != null) {
                    int dx = BattleAi.targetUnit[0] - BattleAi.ballState[0];
                    int dy = BattleAi.targetUnit[1] - BattleAi.ballState[1];
                    if (MathUtil.isqrt(dx * dx + dy * dy) > 4096) {
                        needSwitch = true;
                        break evaluate;
                    }
                }
                // No target, or ball flag 0x80 clear, always switches.
                if (BattleAi.targetUnit == null || (BattleAi.ballState[10] & 0x80) == 0) {
                    needSwitch = true;
                } else {
                    int state = BattleAi.targetUnit[22];
                    if (currentSide == controlledSide && state != 0) {
                        needSwitch = false;
                    } else if (switchRequested || BattleAi.targetUnit[24] > 0 && BattleAi.targetUnit[22] != 32) {
                        needSwitch = true;
                    } else {
                        // A target within reach ([27] under 19) and facing within 64 steps of the
                        // ball's travel keeps control.
                        int ballAngle = MathUtil.approxAtan2(BattleAi.ballState[3], BattleAi.ballState[4]);
                        int reach = BattleAi.targetUnit[27];
                        int diff;
                        if ((diff = (BattleAi.targetUnit[26] + 128 & 0xff) - ballAngle) < 0) {
                            diff = -diff;
                        }
                        if (diff > 128) {
                            diff = 256 - diff;
                        }
                        if (reach < 19 && diff < 64) {
                            needSwitch = false;
                        } else if (BattleAi.activeUnit != null) {
                            int facing = BattleAi.targetUnit[26] & 0xff;
                            if ((BattleAi.unitFlags[currentSide][0] & 1) == 1 && (facing > 192 || facing < 64)
                                    || (BattleAi.unitFlags[currentSide][0] & 1) == 0 && facing <= 192 && facing >= 64) {
                                needSwitch = reach >= 39;
                            } else {
                                needSwitch = reach >= 23;
                            }
                        } else {
                            needSwitch = true;
                        }
                    }
                }
            }
        }
        if (needSwitch) {
            int facingBest[] = {1000, -1};
            int forwardBest[] = {1000, -1};
            int backBest[] = {1000, -1};
            int nearest[] = {1000, -1};
            int ballAngle = MathUtil.approxAtan2(BattleAi.ballState[3], BattleAi.ballState[4]);
            int side = 0;
            if ((BattleAi.unitFlags[0][0] & 2) == 0) {
                side = 1;
            }
            for (int i = 1; i < 11; i++) {
                int unit[];
                // Units with a positive [24] are skipped unless in state 69, as are states 37 and
                // 38, [43] of 2 and, on a requested switch, the current target.
                if (((unit = BattleAi.unitTable[side][i])[24] <= 0 || unit[22] == 69) && unit[22] != 38 && unit[22] != 37 && unit[43] != 2
                        && (!switchRequested || BattleAi.targetUnit == null || i != BattleAi.targetUnit[13])) {
                    int dist;
                    int angle;
                    // While the ball follows a path (flag 0x20), distance and angle are taken to
                    // the path's end point pathNodes[0][9], [10], scaled by 4 and then by 1/256.
                    if ((BattleAi.ballState[10] & 0x20) == 0) {
                        dist = unit[27];
                        angle = unit[26] + 128 & 0xff;
                    } else {
                        int dx = (BattleAi.pathNodes[0][9] << 2) - unit[0] >> 8;
                        int dy = (BattleAi.pathNodes[0][10] << 2) - unit[1] >> 8;
                        dist = MathUtil.isqrt(dx * dx + dy * dy);
                        angle = MathUtil.approxAtan2(dx, dy);
                    }
                    int diff;
                    if ((diff = angle - ballAngle) < 0) {
                        diff = -diff;
                    }
                    if (diff > 128) {
                        diff = 256 - diff;
                    }
                    // Any unit within 19 goes to facingBest whichever way it faces; beyond that
                    // forward-facing units within 39 and others within 23 fill their own tiers,
                    // and nearest tracks everyone.
                    if (dist < facingBest[0] && dist < 19 && diff < 64) {
                        facingBest[0] = dist;
                        facingBest[1] = i;
                    } else if (dist < facingBest[0] && dist < 19) {
                        facingBest[0] = dist;
                        facingBest[1] = i;
                    } else {
                        int facing = unit[26] & 0xff;
                        if ((BattleAi.unitFlags[currentSide][0] & 1) == 1 && (facing > 192 || facing < 64)
                                || (BattleAi.unitFlags[currentSide][0] & 1) == 0 && facing <= 192 && facing >= 64) {
                            if (dist < 39 && dist < forwardBest[0]) {
                                forwardBest[0] = dist;
                                forwardBest[1] = i;
                            }
                        } else if (dist < 23 && dist < backBest[0]) {
                            backBest[0] = dist;
                            backBest[1] = i;
                        }
                    }
                    if (dist < nearest[0]) {
                        nearest[0] = dist;
                        nearest[1] = i;
                    }
                }
            }
            // The target changes only when the chosen side has flag 2, picking the first filled
            // tier in order facing, forward, back, nearest.
            if ((BattleAi.unitFlags[side][0] & 2) == 2) {
                if (facingBest[1] > 0) {
                    BattleAi.setTarget(BattleAi.unitTable[side][facingBest[1]]);
                } else if (forwardBest[1] > 0) {
                    BattleAi.setTarget(BattleAi.unitTable[side][forwardBest[1]]);
                } else if (backBest[1] > 0) {
                    BattleAi.setTarget(BattleAi.unitTable[side][backBest[1]]);
                } else if (nearest[1] > 0) {
                    BattleAi.setTarget(BattleAi.unitTable[side][nearest[1]]);
                }
                if (BattleAi.targetUnit != null && BattleAi.targetUnit[22] != 13 && BattleAi.targetUnit[22] != 10) {
                    BattleAi.runAction(BattleAi.targetUnit, side, 0, 0, 13);
                }
            }
            switchRequested = false;
        }
    }

    /**
     * After BattleAi.resetMatchState, clears bits 0x10, 0x20 and 0x40 in column 0 of row 3n + 2 of
     * text set 0 for 18 roster entries; type 0x10000 sets bits 1 and 2 in the same cells.
     */
    static void clearTokenFlags() {
        BattleAi.resetMatchState();
        for (int i = 0; i < 18; i++) {
            PlayerStats.playerTexts[0][i * 3 + 2][0] &= ~0x70;
        }
    }

    /**
     * Odd modes add 1250 to every stamina level and even modes add 312, all capped at 5000.
     * Recovery takes 4 calls from 0 for odd modes and 17 for even ones.
     */
    static void restoreStamina(int mode) {
        int step;
        if ((mode & 1) == 1) {
            step = 1250;
        } else {
            step = 312;
        }
        // All 256 stamina entries rise by the same step and are capped each time.
        for (int i = 0; i < 256; i++) {
            PlayerStats.staminaLevels[i] += step;
            PlayerStats.staminaLevels[i] = MathUtil.min(PlayerStats.staminaLevels[i], 5000);
        }
    }

    /**
     * Advances the series, copies [15] into [6] in gameMode 3, and ends with type 0x40000000 once
     * the result is decided; otherwise the ball returns to (8471, 29207) at rest and nextPenalty
     * picks the next taker.
     */
    static void advancePenalty() {
        turnNumber++;
        if (gameMode == 3) {
            BattleAi.unitFlags[0][6] = BattleAi.unitFlags[0][15];
            BattleAi.unitFlags[1][6] = BattleAi.unitFlags[1][15];
        }
        // Decided means unequal counts at an even turn from 10 on, or before that a lead larger
        // than the kicks the trailing side has left: after turnNumber 6 a 3-0 lead exceeds 0 + (5
        // - 3) = 2.
        if (turnNumber >= 10 && (turnNumber & 1) == 0 && BattleAi.unitFlags[0][15] != BattleAi.unitFlags[1][15]
                || turnNumber < 10 && (BattleAi.unitFlags[0][15] > BattleAi.unitFlags[1][15] + (5 - turnNumber / 2) || BattleAi.unitFlags[1][15] > BattleAi.unitFlags[0][15] + (5 - (turnNumber + 1) / 2))) {
            performAction(0x40000000, -1, -1, -1);
            return;
        }
        BattleAi.ballState[0] = 8471;
        BattleAi.ballState[1] = 29207;
        BattleAi.ballState[10] = 0;
        BattleAi.stopMotion(BattleAi.ballState);
        nextPenalty();
    }

    /**
     * Returns 1 once minutesElapsed exceeds the current turn's limit, recomputing the clock as it
     * does.
     */
    static int checkTimeUp() {
        return computeElapsed();
    }

    static byte getTimeLimit() {
        return currentTiming;
    }

    /**
     * Six five-entry code sequences matched by processInputKey; they share the first four codes
     * and differ only in the last.
     */
    private static final byte inputSequences[][] = {
            {
                    42, 57, 57, 48, 49
            }, {
            42, 57, 57, 48, 50
    }, {
            42, 57, 57, 48, 51
    }, {
            42, 57, 57, 48, 52
    }, {
            42, 57, 57, 48, 53
    }, {
            42, 57, 57, 48, 54
    }
    };

    /**
     * Next expected index per sequence, reset to 0 on a mismatch or a completed match.
     */
    static private int sequenceProgress[] = new int[6];
    /**
     * Ground damping out of 256 applied each tick in updatePhysics; ball flag 0x8000 replaces it
     * with 222.
     */
    static public int friction;

    private static int speedTable[][] = {
            {
                    160, 140, 130, 100
            }, {
            80, 70, 60, 0
    }, {
            80, 70, 60, 0
    }
    };
    static public boolean pendingReset;
    /**
     * When set, a score credited to slot 0 goes to this unit instead; cleared after each subtype
     * 512 or 1024 event.
     */
    static public int forcedTarget[];
    static public int auxCounterB;
    static public int frameCounter;
    static public int selectedUnit[];
    static public int secondaryUnit[];
    static public int focusUnit[];
    static public int primaryTarget[];
    static public int reservedUnit[];
    static public int hudBuffer[];
    static public int pathBuffer[];
    static public int dribbleTarget[];
    static public int delayTicks;
    static public int phase;
    static public int activeSide;
    /**
     * Unit taking the current restart; several branches of handleKey read its [22] state and write
     * its [25] receiver label.
     */
    static public int setPieceTaker[];
    /**
     * Aim point: [0] x, [1] y and [2] height, kept within 0..687 when steered by keys.
     */
    static public int cursorPos[];
    static public int lastKey;
    /**
     * Displacement of the last path step, used as velocity when the ball leaves its path.
     */
    static private int savedVelX;
    static private int savedVelY;
    static private int savedVelZ;
    static public int selectedPiece[];
    static public int lastSide;
    static public boolean wasMoved;
    static public boolean attackPending;
    static public int lastDirMask;
    static public int focusTeam;
    static public int focusIndex;
    static public boolean retreatPending;
    static public boolean endPending;
    static public boolean abortFlag;
    static public boolean resetFlag;
    static public int roundCount;
    /**
     * Match mode: 1, 3 and 4 are handled specially, with 3 and 1 at turnIndex 4 running the
     * penalty series.
     */
    static public int gameMode;
    static public int currentSide;
    /**
     * Set to 20 by recordDecision and other stops; updatePhysics only records a decision while it
     * is 0 or less.
     */
    static public int cooldownTicks;
    static public int actionSubtype;
    static private int startTimeMillis;
    static public int minutesElapsed;
    static public int secondsElapsed;
    static private int timeLimitTicks;
    static public int turnIndex;
    static private int msPerTick;
    static public int sideBaselines[];
    static public int spareCounter;
    static public boolean moveBlocked;
    /**
     * Ball x, y and z saved when type 4 stops play, read by the restart branches.
     */
    static private int lastPosition[];
    /**
     * Per-cell label count in [0] and labels in [1..9], filled by updateGridCell and emptied by
     * resolveCollisions.
     */
    static private byte cellGrid[][][];
    static public boolean cameraLocked;
    static public boolean landedFlag;
    static public int selectedIndex;
    static public int trackCounter = 0;
    static public int trackState = 0;
    static public int extraCounter = 0;
    static public int bonusCounter = 0;
    static private int primaryCandidates[];
    static private int secondaryCandidates[];
    /**
     * Controlled side's score count minus the other's before the latest increment, used to pick a
     * celebration.
     */
    static private int lastDelta;
    /**
     * Action parked while a swap runs first, set by queueAction, queueActionWith and the diversion
     * in performAction.
     */
    static public int pendingActionType;
    static public int pendingActionSubtype;
    static public int pendingArg1;
    static public int pendingArg2;
    /**
     * Best squared distance / 256 from the last findNearestPiece or findNearestPieceExcluding
     * call.
     */
    static public int lastDistanceSq;
    static public boolean switchRequested = false;
    static public boolean secondaryReady;
    static public boolean primaryReady;
    static public boolean inRetreatZone;
    static private int dirDeltaTable[];
    static public boolean shootingFlag = false;
    static public boolean moveReady = false;
    static public boolean noTargetFlag = false;
    static public boolean thirdReady = false;
    static public boolean sharpTurn = false;
    static public int xDeltaTable[];
    static public int yDeltaTable[];
    static public boolean turnChangeFlag;
    static public int countdownA;
    /**
     * Restart position used by type 0x10000000, inTargetZone and onTurnEnded.
     */
    static public int targetX;
    static public int targetY;
    /**
     * Unit an event or restart refers to; type 0x10000 counts its events in [43].
     */
    static public int focusTarget[];
    static public int backupTarget[];
    static public boolean directionLocked = false;
    private static int elapsedMillis = 0;
    static private int keyStates[][];
    static public int lastKeyMask;
    static private int keyTick = 0;
    static public int keyActivity = 0;
    /**
     * Current taker slot per side in the penalty series, stepped downward by nextPenalty.
     */
    static private int pieceIndexes[];
    static public int turnNumber;
    /**
     * Results per side and round, written by recordDecision.
     */
    static public boolean pieceBlocked[][];
    static private int frameBudget;
    /**
     * Four neighbour slots per outfield slot at index slot << 2, -1 meaning none.
     */
    static private byte neighborTable[];
}
