// Players, ball and the match AI: the ball record ballState, the 22 player records, the team data
// and the per-frame behaviour behind the state codes that runAction sets in unit[22].
//
// Player record slots used here besides those the match code reads: [6] current pace per tick
// (bumps lower it, it recovers toward [9]), [7] side, [8] slide direction, [9] base pace,
// [20] animation of the emote state 2, [32] tackle cooldown, [33] kick kind of a set-piece taker.
// Ball slots: [6] 1 while a shot flies, [7] the keeper's decision for that shot (1 dive, 2 beaten).
final class BattleAi {
    /**
     * Length of every unit record and of the ball record; the highest slot touched here is [54].
     */
    static final int UNIT_SIZE = 56;
    /**
     * [0] and [1] are x and y, [2] height, and [3] to [5] the velocity. [10] holds flags: 0x80
     * held, 0x2000 lofted and 0x20 curved cross. [14] is the last toucher as slot << 1 | side.
     * [15] is the dribble heading and [16] counts ticks since the last touch.
     */
    public static int[] ballState;
    /**
     * [0] of each side: bit 0 picks the end it attacks (clear means toward y = 32015), bit 1 marks
     * a human-controlled side, bit 2 the side in possession.
     */
    public static short[][] unitFlags;
    /**
     * Indexed [side][slot]; slot 0 is the keeper everywhere below.
     */
    public static int[][][] unitTable;
    /**
     * targetUnit is the controlled unit, activeUnit the ball holder, and pendingUnit the runner
     * sent to a lofted ball or cross. pathTargets holds that ball's landing spot.
     */
    public static int[] targetUnit, activeUnit, pendingUnit, pathTargets;
    public static int[][] groupBuffers, swapUnits, pathNodes, playerTallies;
    public static int currentGroup, lastSide, swapOutIndex, swapInIndex, swapOutValue, swapInValue;
    /**
     * shotType picks how kind 0 aims: 3 follows the cursor, 0 the power meter, and anything else a
     * random spread. dribbleState 1 shields a controlled holder from tackles, and kicked() resets
     * it.
     */
    public static int scorerSlot, shotType, dribbleState, dribbleTimer;
    // The octant each direction key mask steers to, as MatchController's dirDeltaTable.
    private static final int keyOctants[] = {0, 4, 0, 0, 6, 5, 7, 0, 2, 3, 1, 0, 0, 0, 0, 0};
    /**
     * The last key mask, so a press counts as new only when the mask changes to another nonzero
     * value.
     */
    private static int prevKeys;

    /**
     * This must run before update(). It allocates every record and ends with resetMatchState(), so
     * all play states start from defaults.
     */
    public static void loadResources() {
        ballState = new int[UNIT_SIZE];
        // [11] is the ball's reach, which update() adds to the holder's reach when it places the
        // ball in front of the holder.
        ballState[11] = 40;
        ballState[12] = 60;
        unitFlags = new short[2][16];
        // Bit 1 makes side 0 human-controlled. Side 1 stays AI with bit 0 clear.
        unitFlags[0][0] = 2;
        unitTable = new int[2][11][UNIT_SIZE];
        for (int side = 0; side < 2; side++)
            for (int slot = 0; slot < 11; slot++)
                initUnit(unitTable[side][slot], side, slot);
        groupBuffers = new int[2][UNIT_SIZE];
        initUnit(groupBuffers[0], 0, 1);
        initUnit(groupBuffers[1], 0, 1);
        // Odd entries are the incoming players the substitution menu fills in; even entries are
        // set to the outgoing unitTable record by performAction(1, 0x800000).
        swapUnits = new int[6][];
        for (int i = 1; i < 6; i += 2) {
            swapUnits[i] = new int[UNIT_SIZE];
            initUnit(swapUnits[i], 0, 1);
        }
        pathNodes = new int[1][12];
        pathTargets = new int[3];
        // There are 256 rows, so a byte-sized index such as unit[45] & 0xff fits any row.
        playerTallies = new int[256][8];
        MatchController.friction = 240;
        resetMatchState();
    }

    /**
     * Ratings [28] to [37] are random: abs(nextRandom() % 40) is 0..39, so each rating is 50..89.
     * Base pace is 120 + [29] / 4, which for [29] = 70 gives 137. [11] = 80 and [12] = 500 are the
     * normal reach values, which a keeper dive enlarges and state 29 restores.
     */
    private static void initUnit(int unit[], int side, int slot) {
        unit[7] = side;
        unit[13] = slot;
        unit[11] = 80;
        unit[12] = 500;
        unit[45] = slot;
        unit[54] = slot;
        for (int i = 28; i < 38; i++)
            unit[i] = 50 + MathUtil.abs(MathUtil.nextRandom() % 40);
        unit[9] = unit[6] = 120 + (unit[29] >> 2);
    }

    /**
     * Restores states, timers and pace, and drops the holder and control. It does not move anyone,
     * so positions carry over to the restart.
     */
    public static void resetMatchState() {
        for (int side = 0; side < 2; side++) {
            unitFlags[side][6] = 0;
            for (int i = 10; i < 14; i++)
                unitFlags[side][i] = 0;
            unitFlags[side][15] = 0;
            for (int slot = 0; slot < 11; slot++) {
                int unit[] = unitTable[side][slot];
                unit[43] = 0;
                unit[10] = 0;
                unit[2] = 0;
                // Keepers default to state 26 (formation-driven), outfield units to 0 (own spot).
                unit[22] = slot == 0 ? 26 : 0;
                // [23] is the state to return to after a stumble, [24] a countdown, [47] ticks in
                // the current state, and [50]/[51] the animation frame and animation.
                unit[23] = unit[24] = unit[47] = unit[50] = unit[51] = 0;
                unit[6] = unit[9];
            }
        }
        groupBuffers[0][22] = groupBuffers[1][22] = 0;
        targetUnit = activeUnit = pendingUnit = null;
        // Clears every ball flag, the held bit included.
        ballState[10] = 0;
        dribbleState = dribbleTimer = shotType = scorerSlot = 0;
    }

    /**
     * Sets a new state, restarts its tick counter [47] and clears contact bits 0x6000001. A
     * nonzero (x, y) becomes the destination [14]/[15]. (0, 0) keeps the old one, except that
     * states 71 and 1 take the formation spot [18]/[19], so the exact point (0, 0) can never be
     * passed.
     */
    public static void runAction(int unit[], int side, int x, int y, int action) {
        // A sent-off player keeps walking off.
        if (unit == null || unit[43] == 2 && unit[22] == 75)
            return;
        unit[22] = action;
        // State 122 keeps its follow-up in [23], which arrived() reads. Every other state resets
        // it to the default state.
        if (action != 122)
            unit[23] = unit[13] == 0 ? 26 : 0;
        unit[47] = 0;
        unit[10] &= ~0x6000001;
        if (x != 0 || y != 0) {
            unit[14] = x;
            unit[15] = y;
        } else if (action == 71 || action == 1) {
            unit[14] = unit[18];
            unit[15] = unit[19];
        }
        switch (action) {
            case 10:
                setTarget(unit);
                break;
            case 11:
                // After a stumble in state 14, the taker goes back to 12 instead of the default.
                unit[23] = 12;
                MatchController.setPieceTaker = unit;
                break;
            case 12:
                MatchController.setPieceTaker = unit;
                break;
            case 91:
                // The slide runs along the current facing [17]. [24] is a 12-tick countdown.
                unit[8] = unit[17];
                unit[24] = 12;
                break;
        }
    }

    // Team orders: 0 ends marking, runs and presses, 1/4/5 send the side to its spots, 6 and 7
    // are the happy and dejected poses at a goal or full time.
    public static void runCommand(int side, int cmd) {
        // The formation is reset before the loop, so the state-71 moves below copy the fresh
        // spots.
        if (cmd == 4)
            FormationLayout.resetFormation();
        for (int slot = 0; slot < 11; slot++) {
            int unit[] = unitTable[side][slot];
            // Sent-off units ([43] == 2) ignore team orders.
            if (unit[43] == 2)
                continue;
            int st = unit[22];
            if (cmd == 0) {
                // Only the chasing, pressing and marking states are cancelled; units in restart or
                // moving states keep them.
                if (st == 117 || st == 69 || st == 68 || st == 93 || st == 34 || st == 27 || st == 79)
                    runAction(unit, side, 0, 0, slot == 0 ? 26 : 0);
            } else if (cmd == 6 || cmd == 7) {
                runAction(unit, side, 0, 0, 2);
                // Set after runAction, so step() case 2 plays animation 6 or 7.
                unit[20] = cmd;
            } else if (cmd == 5) {
                // A penalty: the taker and the keepers keep what nextPenalty gave them, the rest wait on their spots.
                if (slot != 0 && unit != MatchController.setPieceTaker)
                    runAction(unit, side, unit[14], unit[15], 71);
            } else {
                // Any other order, 1 and 4 included, sends each unit to its formation spot in
                // state 71.
                runAction(unit, side, 0, 0, 71);
            }
        }
    }

    /**
     * Passing the current target again does nothing. A replaced target loses flag 0x200, its +25
     * tackle bonus in afterContact(). It also drops from the controlled states 13 or 10 to 0.
     */
    public static void setTarget(int unit[]) {
        if (targetUnit != null && targetUnit != unit) {
            targetUnit[10] &= ~0x200;
            if (targetUnit[22] == 13 || targetUnit[22] == 10)
                targetUnit[22] = 0;
        }
        targetUnit = unit;
    }

    /**
     * Zeroes the velocity. For the ball it also clears flags 0x12060 (lofted and cross among them)
     * and the shot marker [6], so keeperWatch() ignores it.
     */
    public static void stopMotion(int obj[]) {
        obj[3] = 0;
        obj[4] = 0;
        obj[5] = 0;
        if (obj == ballState) {
            obj[10] &= ~0x12060;
            obj[6] = 0;
        }
    }

    // Role 0 corner taker, 1 free-kick taker, 2 penalty taker: the best available outfield unit.
    public static int[] findUnitByRole(int role, int side) {
        // best starts at -1, so the first eligible unit always wins over the slot-10 fallback.
        // Ties keep the lower slot because the test is strict. The fallback is only returned when
        // slots 1..10 are all sent off.
        int best = -1;
        int ret[] = unitTable[side][10];
        for (int i = 1; i < 11; i++) {
            int unit[] = unitTable[side][i];
            if (unit[43] == 2)
                continue;
            // For example, corner ratings [31] = 80 and [29] = 70 score 150.
            int v = role == 0 ? unit[31] + unit[29] : role == 1 ? unit[28] + unit[31] : unit[28];
            if (v > best) {
                best = v;
                ret = unit;
            }
        }
        return ret;
    }

    public static boolean isActive() {
        return false;
    }

    public static int[] getCurrent() {
        // Side comes from bit 0 of the last toucher, slot from scorerSlot.
        return unitTable[ballState[14] & 1][scorerSlot];
    }

    // Kick with unit (the set-piece taker when null). Kinds: 0 shot, 1 long kick upfield, 2 cross,
    // 3 pass to unit[25], 5 volley or header.
    public static void startKick(int unit[], int kind) {
        // With no unit the call only arms a restart. The taker must already wait in state 12. It
        // stores the kind for setPieceKick() and starts the run-up: state 63 in a penalty
        // (actionType 1024), 21 otherwise.
        if (unit == null) {
            unit = MatchController.setPieceTaker;
            if (unit == null || unit[22] != 12)
                return;
            unit[33] = kind;
            runAction(unit, unit[7], 0, 0, MatchController.actionType == 1024 ? 63 : 21);
            return;
        }
        if (unit != activeUnit) {
            // A unit other than the holder can only strike a loose ball. It must be within 3
            // distance units (>> 8), or 5 for a volley, and no higher than 300, or 700 for a
            // volley.
            boolean free = (ballState[10] & 0x80) == 0;
            if (!free || unit[27] > (kind == 5 ? 5 : 3) || ballState[2] > (kind == 5 ? 700 : 300))
                return;
            // A volley needs a lofted ball (0x2000); on a ground ball it becomes a pass.
            if (kind == 5 && (ballState[10] & 0x2000) == 0)
                kind = 3;
        }
        if (kind == 5)
            kind = inShootingRange(unit) ? 0 : 1;
        kick(unit, kind);
    }

    // Ends the long-pass power meter (mode 3): the ball goes to unit[25] of the controlled unit,
    // long or short by how far the needle was from the zone. An abort only stops the meter.
    public static void cancelKick(boolean abort) {
        // finishPhase() always runs first, so the meter stops even when no kick follows.
        ChanceGate.finishPhase();
        if (abort || targetUnit == null || targetUnit != activeUnit)
            return;
        // [25] encodes the receiver as slot << 1 | side.
        int r[] = unitTable[targetUnit[25] & 1][targetUnit[25] >> 1];
        int d = dist(r[0] - ballState[0], r[1] - ballState[1]);
        // Unless classify() reports 2, the length scales by (needle + 10) / (zone centre + 10).
        // Zone 40..60 (centre 50) with the needle at 70 gives d * 80 / 60, a third longer. The
        // direction still points at the receiver.
        if (ChanceGate.classify() != 2 && ChanceGate.ranges != null) {
            int center = (ChanceGate.ranges[0] + ChanceGate.ranges[1]) >> 1;
            d = d * (ChanceGate.value + 10) / (center + 10);
        }
        int a = MathUtil.approxAtan2(r[0] - ballState[0], r[1] - ballState[1]);
        // fixedTable at a and a + 64 (a quarter of the 256-step circle) gives the x and y parts of
        // the heading. >> 8 and / 256 scale them by d.
        loft(targetUnit, ballState[0] + (MathUtil.fixedTable[a] >> 8) * d / 256, ballState[1] + (MathUtil.fixedTable[(a + 64) & 0xff] >> 8) * d / 256, r);
    }

    // ---- the per-frame update, called by TickUpdater before MatchController.updatePhysics ----

    static void update() {
        // Only actionType 2 counts as open play; restarts step units with play false.
        boolean play = MatchController.actionType == 2;
        int keys = MatchController.lastKeyMask & 15;
        boolean newPress = keys != 0 && keys != prevKeys;
        prevKeys = keys;
        // Ticks since the last touch; touch() resets it to 0.
        ballState[16]++;
        // A holder that the match code put into another state drops the ball.
        if (activeUnit != null && (activeUnit[22] != 9 || !play) && activeUnit[22] != 85 && activeUnit[22] != 12)
            release();
        // Runs before the units step so the offside lines used by this tick's passes are current.
        if (play)
            updatePassTargets();
        for (int side = 0; side < 2; side++)
            for (int slot = 0; slot < 11; slot++) {
                int unit[] = unitTable[side][slot];
                // A sent-off unit is still stepped while it walks off in state 75, but it never
                // enters the grid.
                if (unit[43] == 2 && unit[22] != 75)
                    continue;
                step(unit, side, play, keys, newPress);
                // Grid key slot << 1 | side. Units far outside the x range -512..17454 are left
                // out.
                if (unit[43] != 2 && unit[0] > -512 && unit[0] < 17454)
                    MatchController.updateGridCell(unit, slot << 1 | side);
            }
        for (int i = 0; i < 2; i++)
            if (groupBuffers[i][22] != 0)
                step(groupBuffers[i], groupBuffers[i][7], play, 0, false);
        if (activeUnit != null) {
            // The ball is kept just ahead of the holder, or in the keeper's hands.
            int a = activeUnit[22] == 9 ? ballState[15] : activeUnit[17];
            // With default reaches, 80 + 40 + 20 gives 140 ahead of the holder.
            int r = activeUnit[11] + ballState[11] + 20;
            ballState[0] = activeUnit[0] + (MathUtil.fixedTable[a & 0xff] >> 8) * r / 256;
            ballState[1] = activeUnit[1] + (MathUtil.fixedTable[(a + 64) & 0xff] >> 8) * r / 256;
            // Height 0 on the ground when dribbling, 220 in the hands otherwise.
            ballState[2] = activeUnit[22] == 9 ? 0 : 220;
            ballState[3] = ballState[4] = ballState[5] = 0;
            ballState[10] |= 0x80;
        }
        // Runs after the ball is placed, so the prediction uses this tick's position.
        if (play)
            keeperWatch();
    }

    private static void step(int unit[], int side, boolean play, int keys, boolean newPress) {
        // Tick counters advance before the state logic, so [47] is at least 1 on the first step.
        unit[47]++;
        if (unit[24] > 0)
            unit[24]--;
        if (unit[32] > 0)
            unit[32]--;
        // Pace lowered by bumps recovers one point per tick back to base [9].
        if (unit[6] < unit[9])
            unit[6]++;
        int bx = ballState[0];
        int by = ballState[1];
        unit[26] = MathUtil.approxAtan2(bx - unit[0], by - unit[1]);
        // Distance to the ball in units of 256, used as the reach test in several states.
        unit[27] = dist(bx - unit[0], by - unit[1]) >> 8;
        boolean keeper = unit[13] == 0;
        int st = unit[22];
        // The chasing, pressing and running states belong to open play only.
        if (!play && (st == 34 || st == 93 || st == 37 || st == 38 || st == 69 || st == 27 || st == 79 || st == 29 || st == 10)) {
            st = keeper ? 26 : 0;
            unit[22] = st;
        }
        // The default target is the unit's own position, which makes moveTo() a no-op and the unit
        // stands.
        int tx = unit[0];
        int ty = unit[1];
        int pace = unit[6];
        int anim = -1;
        // Manual control needs both the target and its side's human bit.
        boolean human = unit == targetUnit && (unitFlags[side][0] & 2) != 0;
        switch (st) {
            case 0:
                // A keeper in 0 switches to 26 and stands still this tick.
                if (keeper) {
                    unit[22] = 26;
                    break;
                }
                tx = unit[18];
                ty = unit[19];
                if (dist(tx - unit[0], ty - unit[1]) < 3000)
                    pace = pace * 3 >> 2;
                break;
            case 26:
                // computeUnitTarget fills [18]/[19] each tick, so keepers follow the formation
                // continuously.
                FormationLayout.computeUnitTarget(side, unit);
                tx = unit[18];
                ty = unit[19];
                break;
            case 27: {
                // gy is this side's own goal line: y = 0 when it attacks the far end.
                int gy = (unitFlags[side][0] & 1) == 0 ? 0 : 32015;
                // The marker stands a third of the way from the goal centre to the ball. A ball at
                // (11471, 9000) with gy = 0 gives (9471, 3000).
                tx = 8471 + (bx - 8471) / 3;
                ty = gy + (by - gy) / 3;
                // Marking ends when nobody holds the ball, a team-mate holds it, or the ball
                // leaves the own-end area isOnBoard tests.
                if (activeUnit == null || activeUnit[7] == side || !MatchController.isOnBoard(ballState, unitFlags[side][0] & 1))
                    unit[22] = 26;
                break;
            }
            case 79:
                tx = bx;
                ty = by;
                // A 30-tick sprint at +30 pace that stops as soon as anyone holds the ball.
                pace += 30;
                if (unit[47] > 30 || activeUnit != null)
                    unit[22] = 26;
                break;
            case 29:
                tx = unit[14];
                ty = unit[15];
                // Keeper dive: double pace toward [14]/[15] for 10 ticks, then the enlarged reach
                // set by keeperWatch() is restored and the keeper falls into state 14.
                pace = unit[6] * 2;
                anim = 9;
                if (unit[47] > 10) {
                    unit[11] = 80;
                    unit[12] = 500;
                    runAction(unit, side, 0, 0, 14);
                }
                break;
            case 1:
            case 5:
            case 6:
            case 11:
            case 17:
            case 20:
            case 68:
            case 69:
            case 71:
            case 75:
            case 99:
            case 101:
            case 117:
            case 121:
            case 122:
            case 127:
            case 129:
                tx = unit[14];
                ty = unit[15];
                // Slows to 3/4 pace within 4000 of the spot, except state 69 and states 99 and
                // above.
                if (st != 69 && st < 99 && dist(tx - unit[0], ty - unit[1]) < 4000)
                    pace = pace * 3 >> 2;
                // Checked before this tick's move, so arrived() fires on the tick after the unit
                // reaches its spot.
                if (unit[0] == tx && unit[1] == ty)
                    arrived(unit, side, st);
                break;
            case 2:
                // The emote animation comes from [20], set by runCommand() or arrived().
                anim = unit[20];
                break;
            case 12:
                if (keeper && unit == activeUnit)
                    anim = 10;
                break;
            case 14:
                anim = 4;
                // A stumble lasts 10 ticks, then the unit returns to its follow-up state [23].
                if (unit[47] > 10)
                    runAction(unit, side, 0, 0, unit[23]);
                break;
            case 32:
                anim = 2;
                // human is read before the switch, so a controlled kicker goes back to manual
                // control.
                if (unit[47] > 5)
                    runAction(unit, side, 0, 0, human ? 13 : keeper ? 26 : 0);
                break;
            case 76:
                if (unit[47] > 25)
                    runAction(unit, side, 0, 0, 0);
                break;
            case 91:
                anim = 3;
                pace += 60;
                // The slide runs a straight line along [8] at +60 pace. No target point is used.
                tx = unit[0] + (MathUtil.fixedTable[unit[8] & 0xff] >> 8) * pace / 256;
                ty = unit[1] + (MathUtil.fixedTable[(unit[8] + 64) & 0xff] >> 8) * pace / 256;
                if (unit[47] > 7) {
                    runAction(unit, side, 0, 0, 14);
                    // Set after runAction, which would otherwise reset [23] to the default.
                    unit[23] = unit == targetUnit ? 13 : 0;
                }
                break;
            case 34:
            case 37:
            case 38:
                // The run ends when someone holds the ball or after 80 ticks.
                if ((ballState[10] & 0x80) != 0 || unit[47] > 80) {
                    unit[22] = 0;
                    break;
                }
                // The target leads the ball by its velocity times up to 10 ticks. At velocity 20
                // and distance 15 units, that is 200 ahead.
                tx = bx + ballState[3] * MathUtil.min(unit[27], 10);
                ty = by + ballState[4] * MathUtil.min(unit[27], 10);
                break;
            case 93:
                tx = bx;
                ty = by;
                // With an opposing holder within 3 units and no cooldown, the presser slides
                // toward the ball with a 1-in-48 chance per tick.
                if (activeUnit != null && activeUnit[7] != side && unit[27] < 3 && unit[32] == 0 && MathUtil.abs(MathUtil.nextRandom() % 48) == 0) {
                    unit[17] = unit[26];
                    runAction(unit, side, 0, 0, 91);
                }
                break;
            case 10:
            case 13:
                if (keys != 0) {
                    if (newPress)
                        unit[16] = keyOctants[keys] << 5;
                    tx = unit[0] + (MathUtil.fixedTable[unit[16] & 0xff] >> 8) * pace / 256;
                    ty = unit[1] + (MathUtil.fixedTable[(unit[16] + 64) & 0xff] >> 8) * pace / 256;
                } else if (st == 10 && (ballState[10] & 0x80) == 0) {
                    tx = bx;
                    ty = by;
                }
                break;
            case 9:
                if (unit != activeUnit) {
                    unit[22] = human ? 13 : 0;
                    break;
                }
                if (human) {
                    // A new direction snaps the dribble only if it is within 64 steps (a quarter
                    // turn) of the current heading; larger turns are ignored.
                    if (newPress && MathUtil.wrappedDistance(keyOctants[keys] << 5, ballState[15]) <= 64)
                        ballState[15] = keyOctants[keys] << 5;
                    if (keys == 0)
                        break;
                    if (MatchController.sharpTurn) {
                        // Half pace during a sharp turn, until countdownA runs out.
                        pace >>= 1;
                        if (MatchController.countdownA <= 0)
                            MatchController.sharpTurn = false;
                    }
                } else if (!play || !aiHolder(unit, side)) {
                    // Outside play, or once aiHolder() has kicked the ball, the holder stands this
                    // tick.
                    break;
                } else {
                    // AI dribblers run at 7/8 pace.
                    pace = pace * 7 >> 3;
                }
                unit[17] = ballState[15];
                tx = unit[0] + (MathUtil.fixedTable[ballState[15] & 0xff] >> 8) * pace / 256;
                ty = unit[1] + (MathUtil.fixedTable[(ballState[15] + 64) & 0xff] >> 8) * pace / 256;
                break;
            case 85:
                anim = 10;
                // After 16 ticks holding the ball, the keeper's hold ends through performAction,
                // except in a shoot-out (turnIndex 4).
                if (unit[47] > 16 && play && MatchController.turnIndex != 4)
                    MatchController.performAction(0x20000000, -1, -1, -1);
                break;
            case 18:
            case 21:
            case 22:
            case 63:
                anim = st == 22 ? 5 : -1;
                // The approach point is 150 short of the ball, on the line from the unit to the
                // ball.
                tx = bx - (MathUtil.fixedTable[unit[26] & 0xff] >> 8) * 150 / 256;
                ty = by - (MathUtil.fixedTable[(unit[26] + 64) & 0xff] >> 8) * 150 / 256;
                // The taker kicks within 2 units of the ball. A throw-in (22) goes after 3 ticks
                // wherever the taker stands.
                if (unit[27] < 2 || st == 22 && unit[47] > 3)
                    setPieceKick(unit);
                break;
        }
        // Stamina (PlayerStats.staminaLevels, 0..5000) drains while running in play; a tired
        // player is slower.
        if (PlayerStats.staminaLevels[unit[45] & 0xff] < 1500)
            pace -= pace >> 3;
        boolean moved = moveTo(unit, tx, ty, pace);
        // Moving in play drains 4 stamina on every 16th tick of the current state.
        if (moved && play && (unit[47] & 15) == 0 && PlayerStats.staminaLevels[unit[45] & 0xff] > 0)
            PlayerStats.staminaLevels[unit[45] & 0xff] -= 4;
        // A standing unit turns to the ball; a waiting taker faces (8471, 16007) instead. Slides
        // and dribbles keep their heading.
        if (!moved && st != 91 && st != 9)
            unit[17] = st == 12 ? MathUtil.approxAtan2(8471 - unit[0], 16007 - unit[1]) : unit[26];
        // Default animations: keepers 12 moving and 8 standing, outfield units 1 and 0.
        if (anim < 0)
            anim = keeper ? (moved ? 12 : 8) : (moved ? 1 : 0);
        setAnim(unit, anim);
    }

    // What a unit does on reaching the spot of a moving state.
    private static void arrived(int unit[], int side, int st) {
        switch (st) {
            case 1:
                runAction(unit, side, 0, 0, unit[23]);
                break;
            case 11:
                runAction(unit, side, 0, 0, 12);
                break;
            case 69:
                // State 69 holds its spot until 30 ticks have passed.
                if (unit[47] > 30)
                    runAction(unit, side, 0, 0, 0);
                break;
            case 75:
            case 121:
                // Set directly, so [47] and [23] keep their values.
                unit[22] = 0;
                break;
            case 122:
                // Back to the spot [18]/[19]: keepers in 26, otherwise state 0, or 71 when [23] is
                // nonzero.
                runAction(unit, side, unit[18], unit[19], unit[13] == 0 ? 26 : unit[23] == 0 ? 0 : 71);
                break;
            case 99:
            case 101:
            case 127:
            case 129:
                runAction(unit, side, 0, 0, 2);
                unit[20] = 6;
                break;
        }
    }

    /**
     * Returns false only when already on the target. Within one step the unit lands exactly on it;
     * otherwise it moves pace along the bearing. Facing [17] changes only on such a partial step.
     */
    private static boolean moveTo(int unit[], int tx, int ty, int pace) {
        int dx = tx - unit[0];
        int dy = ty - unit[1];
        if (dx == 0 && dy == 0)
            return false;
        if (dist(dx, dy) <= pace) {
            unit[0] = tx;
            unit[1] = ty;
        } else {
            int a = MathUtil.approxAtan2(dx, dy);
            unit[0] += (MathUtil.fixedTable[a] >> 8) * pace / 256;
            unit[1] += (MathUtil.fixedTable[(a + 64) & 0xff] >> 8) * pace / 256;
            unit[17] = a;
        }
        return true;
    }

    private static void setAnim(int unit[], int anim) {
        // An animation index beyond playerInfo falls back to 0.
        if (MatchView.playerInfo != null && anim >= MatchView.playerInfo.length)
            anim = 0;
        // The frame counter [50] resets only on a change, so a repeated animation keeps playing.
        if (unit[51] != anim) {
            unit[51] = anim;
            unit[50] = 0;
        }
    }

    /**
     * The components are quartered before squaring so that two squared pitch-sized values stay
     * inside int. (3000, 4000) gives (750, 1000), a root of 1250, and 5000. The low 2 bits are
     * lost.
     */
    static int dist(int dx, int dy) {
        dx >>= 2;
        dy >>= 2;
        return MathUtil.isqrt(dx * dx + dy * dy) << 2;
    }

    // ---- possession ----

    // Called by TickUpdater after MatchController.resolveCollisions: units the ball touched
    // (flag 0x400) take it, tackle for it, or, as keepers, save it.
    static void afterContact() {
        boolean play = MatchController.actionType == 2;
        for (int side = 0; side < 2; side++)
            for (int slot = 0; slot < 11; slot++) {
                int unit[] = unitTable[side][slot];
                // The flags are read first, and the contact bits are cleared even for skipped
                // units, so each contact counts on one tick only.
                int flags = unit[10];
                unit[10] &= ~0x6000580;
                if (!play || unit[43] == 2)
                    continue;
                int holder[] = activeUnit;
                // A slide that hits the holder is a foul, wins the ball or misses it; a won
                // shoulder contest wins it.
                if (holder != null && holder[7] != side && (flags & 0x2000000) != 0) {
                    // r 0..29 is a foul, 30..69 wins the ball, 70..99 misses; in both of the first
                    // two cases the holder stumbles.
                    int r = MathUtil.abs(MathUtil.nextRandom() % 100);
                    if (r < 70)
                        runAction(holder, holder[7], 0, 0, 14);
                    if (r < 30)
                        foul(unit, holder);
                    else if (r < 70)
                        take(unit, side);
                    continue;
                }
                // A controlled unit whose contact raised 0x80 against an opposing holder takes the
                // ball outright.
                if (holder != null && holder[7] != side && (flags & 0x80) != 0 && unit == targetUnit) {
                    take(unit, side);
                    continue;
                }
                // Only a ball touch (0x400) counts, and never for the holder, a kicker (32) or a
                // stumbling unit (14).
                if ((flags & 0x400) == 0 || unit == activeUnit || unit[22] == 32 || unit[22] == 14)
                    continue;
                if (holder != null) {
                    if (holder[7] == side || unit[32] > 0 || dribbleState == 1 && holder == targetUnit)
                        continue;
                    // An 8-tick cooldown whether the tackle wins or not.
                    unit[32] = 8;
                    // [36] = 70, [37] = 60 and holder [35] = 60 give 32 - 20 = 12%, or 37% with
                    // flag 0x200.
                    int chance = ((unit[36] + unit[37]) >> 2) - holder[35] / 3 + ((unit[10] & 0x200) != 0 ? 25 : 0);
                    if (MathUtil.abs(MathUtil.nextRandom() % 100) < chance)
                        take(unit, side);
                    continue;
                }
                // A keeper only handles a ball last touched by the other side inside the area of
                // its own end.
                if (slot == 0 && (ballState[14] & 1) != side && MatchController.isOnBoard(ballState, ownEnd(side))) {
                    // A ball that is not a shot is caught. A shot is caught with chance 50 + [36]
                    // / 2, which is 90 for [36] = 80.
                    if (ballState[6] == 0 || MathUtil.abs(MathUtil.nextRandom() % 100) < 50 + (unit[36] >> 1)) {
                        take(unit, side);
                        // 85 is the holding state. The timer restarts so the 16-tick hold counts
                        // from the catch.
                        unit[22] = 85;
                        unit[47] = 0;
                    } else {
                        // Parried: the ball bounces back off the keeper.
                        ballState[3] = -ballState[3] / 3 + MathUtil.nextRandom() % 80;
                        // The ball goes back at a third of its speed and pops up with 200 vertical
                        // speed. Only flag 0x100 survives, so the shot marker flag bits clear.
                        ballState[4] = -ballState[4] / 3;
                        ballState[5] = 200;
                        ballState[10] &= 0x100;
                        touch(unit, side);
                    }
                    continue;
                }
                // An aerial ball in the opponent's box is headed at goal.
                if (ballState[2] > 150 && (ballState[10] & 0x2000) != 0 && inShootingRange(unit) && unit != targetUnit && (MathUtil.nextRandom() & 1) == 0) {
                    shotType = 2;
                    touch(unit, side);
                    kick(unit, 0);
                    continue;
                }
                take(unit, side);
            }
    }

    // offender fouled victim: a free kick or penalty for the victim's side, one in four booked
    // once the whistle's delay has run.
    private static void foul(int offender[], int victim[]) {
        // The restart is set at the victim's position, for the victim's side. The offender becomes
        // the focus.
        MatchController.targetX = victim[0];
        MatchController.targetY = victim[1];
        MatchController.activeSide = victim[7];
        MatchController.focusTarget = offender;
        // One foul in four goes to phase 3 after an 8-tick delay; the others end the turn at once
        // with code 3.
        if ((MathUtil.nextRandom() & 3) == 0) {
            MatchController.phase = 3;
            MatchController.delayTicks = 8;
        } else {
            MatchController.onTurnEnded(3, true);
        }
    }

    // A pass receiver beyond the second-last opponent and the ball, in the opponent's half.
    private static boolean isOffside(int r[]) {
        int side = r[7];
        // dir is +1 for a side attacking toward y = 32015.
        int dir = (unitFlags[side][0] & 1) == 0 ? 1 : -1;
        // For a side attacking up: a receiver at y 24000, with the opponents' second-last line at
        // 22000 and the ball at 20000, is offside. All tests are off unless offsideRule is 1.
        return PlayerStats.offsideRule == 1 && (r[1] - 16007) * dir > 0 && r[1] * dir > MatchController.sideBaselines[side ^ 1] * dir && r[1] * dir > ballState[1] * dir;
    }

    /**
     * The receiver flagged offside by the last pass or loft; only a take by that same unit in play
     * gives the offside.
     */
    private static int offsideUnit[];

    // unit gains the ball.
    static void take(int unit[], int side) {
        // Offside: phase 4 restart at the receiver for the other side, after 2 ticks.
        if (unit == offsideUnit && MatchController.actionType == 2) {
            MatchController.phase = 4;
            MatchController.targetX = unit[0];
            MatchController.targetY = unit[1];
            MatchController.activeSide = side ^ 1;
            MatchController.focusTarget = unit;
            MatchController.delayTicks = 2;
        }
        offsideUnit = null;
        if (activeUnit != null && activeUnit != unit) {
            int old[] = activeUnit;
            // A former holder still in 9 or 85 drops to control (13), keeper formation (26) or 0.
            if (old[22] == 9 || old[22] == 85)
                old[22] = old == targetUnit ? 13 : old[13] == 0 ? 26 : 0;
            if (old == targetUnit)
                ChanceGate.finishPhase();
        }
        touch(unit, side);
        activeUnit = unit;
        // Only flag 0x100 is kept, so lofted and cross flags end with possession.
        ballState[10] = ballState[10] & 0x100 | 0x80;
        // The new holder dribbles along its facing.
        ballState[15] = unit[17];
        ballState[6] = ballState[7] = 0;
        pendingUnit = null;
        // Pace is restored to base so a bumped unit keeps full speed with the ball.
        unit[22] = 9;
        unit[47] = 0;
        unit[6] = unit[9];
        MatchController.forcedTarget = null;
        MatchController.primaryTarget = null;
        MatchController.reservedUnit = null;
        MatchController.focusUnit = null;
        for (int s = 0; s < 2; s++) {
            unitFlags[s][0] &= ~4;
            // Possession bit 2 moves to the taking side.
            if (s == side)
                unitFlags[s][0] |= 4;
            for (int i = 1; i < 11; i++)
                if (unitTable[s][i][22] == 37 || unitTable[s][i][22] == 38)
                    unitTable[s][i][22] = 0;
        }
        // On a human side control switches to the new holder.
        if ((unitFlags[side][0] & 2) != 0) {
            setTarget(unit);
            MatchController.rollDribble();
        }
    }

    // The ball was touched by unit: it becomes the last toucher and its side the side in play.
    private static void touch(int unit[], int side) {
        // Slot 7 of side 1 is encoded as 15.
        ballState[14] = unit[13] << 1 | side;
        ballState[16] = 0;
        MatchController.currentSide = side;
    }

    private static void release() {
        activeUnit = null;
        // Velocity is untouched; the ball keeps whatever launch or the holder left it.
        ballState[10] &= ~0x80;
    }

    // ---- kicks ----

    private static boolean inShootingRange(int unit[]) {
        // gy is the goal this unit attacks. In range means within 8000 of its line and 6000 of x =
        // 8471.
        int gy = (unitFlags[unit[7]][0] & 1) == 0 ? 32015 : 0;
        return MathUtil.abs(gy - unit[1]) < 8000 && MathUtil.abs(unit[0] - 8471) < 6000;
    }

    private static void kick(int unit[], int kind) {
        int side = unit[7];
        int gy = (unitFlags[side][0] & 1) == 0 ? 32015 : 0;
        // A penalty goes at the goal MatchController aims at (in a shoot-out both sides shoot at one end).
        if (MatchController.actionType == 1024)
            gy = MatchController.cursorPos[1] < 16007 ? 0 : 32015;
        int dir = gy == 0 ? -1 : 1;
        if (kind == 0) {
            int aimX;
            int h;
            int skill = unit[28];
            if (shotType == 3) {
                aimX = MatchController.cursorPos[0];
                h = MatchController.cursorPos[2];
                if (ChanceGate.classify() != 2)
                    aimX += (aimX < 8471 ? -1 : 1) * ChanceGate.distanceToRange() * 40;
            } else if (shotType == 0 && ChanceGate.ranges != null) {
                // The needle across 0..100 sweeps the aim from wide left to wide right; the meter's
                // zones are the corners just inside the posts.
                aimX = 6847 + ChanceGate.value * 3248 / 100;
                h = 100 + MathUtil.abs(MathUtil.nextRandom() % 500);
            } else {
                // Spread of up to ±(2399 - 10 × skill), ±1599 for skill 80, with height 0..699.
                aimX = 8471 + MathUtil.nextRandom() % (2400 - skill * 10);
                h = MathUtil.abs(MathUtil.nextRandom() % 700);
            }
            MatchController.forcedTarget = unit;
            // The aim point is 400 behind the goal line. Speed grows with the shooting rating
            // [28].
            launch(unit, aimX, gy + dir * 400, 560 + skill * 2, h);
            // Vertical speed is capped at 150 + h / 2.
            ballState[5] = MathUtil.min(ballState[5], 150 + h / 2);
            // This marks a shot for keeperWatch() and afterContact(). The keeper's decision is
            // reset so it can react.
            ballState[6] = 1;
            ballState[7] = 0;
            return;
        }
        if (kind == 3) {
            int r[] = unitTable[unit[25] & 1][unit[25] >> 1];
            // A receiver that is the kicker, on the other side or sent off is replaced by
            // bestReceiver().
            if (r == unit || r[7] != side || r[43] == 2)
                r = bestReceiver(unit, side);
            if (r == null)
                kind = 1;
            else {
                int tx = r[0];
                int d = dist(tx - ballState[0], r[1] - ballState[1]);
                // Receivers farther than 9000 get a lofted ball instead of a ground pass.
                if (d > 9000) {
                    loft(unit, r[0], r[1], r);
                    return;
                }
                // Ground pass speed is d / 16 + 60, clamped to 150..700: 310 for d = 4000.
                launch(unit, tx, r[1], MathUtil.min(MathUtil.max(d / 16 + 60, 150), 700), 0);
                runAction(r, side, 0, 0, 37);
                offsideUnit = isOffside(r) ? r : null;
                return;
            }
        }
        if (kind == 2) {
            // Cross: a curved lofted ball to the far side of the box.
            int tx = 8471 + (ballState[0] < 8471 ? 1500 : -1500);
            int ty = ballState[1] < 16007 ? 2400 : 29615;
            int path[] = pathNodes[0];
            // The path nodes are stored in quarter units with heights 500, 400 and 60. The middle
            // node lies a third of the way from the ball to the landing spot.
            path[0] = ballState[0] >> 2;
            path[1] = ballState[1] >> 2;
            path[2] = 0;
            path[3] = (ballState[0] * 2 + tx) / 12;
            path[4] = (ballState[1] * 2 + ty) / 12;
            path[5] = 500;
            path[6] = tx >> 2;
            path[7] = ty >> 2;
            path[8] = 400;
            path[9] = tx >> 2;
            path[10] = ty >> 2;
            path[11] = 60;
            pathTargets[0] = tx;
            pathTargets[1] = ty;
            release();
            touch(unit, side);
            ballState[3] = 0;
            // [4] carries a speed along the path, 256 × 500 / distance with a floor of 6, so 12
            // for 10000.
            ballState[4] = MathUtil.max(6, 256 * 500 / MathUtil.max(dist(tx - ballState[0], ty - ballState[1]), 1));
            // Sets lofted (0x2000) and cross (0x20) and drops the held bit.
            ballState[10] = ballState[10] & 0x100 | 0x2020;
            // The team-mate nearest the landing spot runs for it, unless it is the controlled
            // unit.
            pendingUnit = MatchController.findNearestPiece(pathTargets, side, 0);
            if (pendingUnit != null && pendingUnit != targetUnit)
                runAction(pendingUnit, side, 0, 0, 38);
            kicked(unit);
            return;
        }
        // Long kick upfield, toward the centre of the opponent's half.
        int[] r = MatchController.findNearestPiece(new int[]{8471, ballState[1] + dir * 12000}, side, 0);
        loft(unit, 8471 + MathUtil.nextRandom() % 3000, ballState[1] + dir * 11000, r);
    }

    // A lofted ball that lands at (tx, ty), with r running to meet it.
    private static void loft(int unit[], int tx, int ty, int r[]) {
        int d = dist(tx - ballState[0], ty - ballState[1]);
        // Speed is d / 14, clamped to 350..800. For d = 7000: speed 500, t = 12 ticks, vertical
        // speed 654.
        int speed = MathUtil.min(MathUtil.max(d / 14, 350), 800);
        int t = MathUtil.max(d * 7 / 8 / speed, 1);
        launch(unit, tx, ty, speed, 0);
        ballState[5] = 109 * t / 2;
        // Set after launch(), which clears the flags down to 0x100.
        ballState[10] |= 0x2000;
        pathTargets[0] = tx;
        pathTargets[1] = ty;
        // A valid receiver becomes pendingUnit and is checked for offside. It runs for the ball
        // (38) unless it is controlled.
        if (r != null && r != unit && r[43] != 2) {
            pendingUnit = r;
            offsideUnit = isOffside(r) ? r : null;
            if (r != targetUnit)
                runAction(r, r[7], 0, 0, 38);
        }
    }

    // Sends the ball from ballState toward (tx, ty) at speed per tick, reaching height h there.
    private static void launch(int unit[], int tx, int ty, int speed, int h) {
        int dx = tx - ballState[0];
        int dy = ty - ballState[1];
        int a = MathUtil.approxAtan2(dx, dy);
        // release() comes before touch(), so the kicker stops holding and becomes the last
        // toucher.
        release();
        touch(unit, unit[7]);
        ballState[3] = MathUtil.fixedTable[a] * speed >> 16;
        ballState[4] = MathUtil.fixedTable[(a + 64) & 0xff] * speed >> 16;
        // t is the flight time in ticks, at least 1. With h > 0 the vertical speed is h / t + 109
        // × t / 2; otherwise the ball is struck flat.
        int t = MathUtil.max(dist(dx, dy) / speed, 1);
        ballState[5] = h > 0 ? h / t + 109 * t / 2 : 0;
        // Clears every flag but 0x100 and the shot marker; kick() sets the shot again after this
        // call.
        ballState[10] &= 0x100;
        ballState[6] = 0;
        kicked(unit);
    }

    private static void kicked(int unit[]) {
        int keeper = unit[13];
        // The kicker enters the 5-tick follow-through (32), and [24] counts 8 ticks.
        runAction(unit, unit[7], 0, 0, 32);
        unit[24] = 8;
        if (keeper == 0)
            unit[23] = 26;
        // A kick ends any dribble shielding.
        dribbleState = 0;
    }

    // The team-mate best placed for a pass: ahead, within reach and away from opponents.
    static int[] bestReceiver(int unit[], int side) {
        int dir = (unitFlags[side][0] & 1) == 0 ? 1 : -1;
        int best = -0x40000000;
        int ret[] = null;
        // Keepers (slot 0), the passer and sent-off units are never picked. Only team-mates
        // 1500..12000 away count.
        for (int i = 1; i < 11; i++) {
            int r[] = unitTable[side][i];
            if (r == unit || r[43] == 2)
                continue;
            int d = dist(r[0] - unit[0], r[1] - unit[1]);
            if (d < 1500 || d > 12000)
                continue;
            MatchController.findNearestPiece(r, side ^ 1, 0);
            // Space is the distance to the nearest opponent, capped at 4000.
            int free = MathUtil.min(MathUtil.isqrt(MatchController.lastDistanceSq) << 4, 4000);
            // Score = progress toward goal + 2 × space - distance / 4 + up to ±1499 of noise. 3000
            // ahead with 2000 space at 6000 away scores 5500 before noise.
            int score = (r[1] - unit[1]) * dir + free * 2 - d / 4 + MathUtil.nextRandom() % 1500;
            if (score > best) {
                best = score;
                ret = r;
            }
        }
        return ret;
    }

    // AI holder: shoots, passes, clears or picks the dribble heading. False when the ball was kicked.
    private static boolean aiHolder(int unit[], int side) {
        int gy = (unitFlags[side][0] & 1) == 0 ? 32015 : 0;
        int dir = gy == 0 ? -1 : 1;
        int toGoal = dist(8471 - unit[0], gy - unit[1]);
        int rnd = MathUtil.abs(MathUtil.nextRandom() % 100);
        int foe[] = MatchController.findNearestPiece(unit, side ^ 1, 0);
        int foeDist = MathUtil.isqrt(MatchController.lastDistanceSq) << 4;
        // Keepers always clear long. Outfield holders always shoot within 3200 of goal, and within
        // 6500 with a 15% chance.
        if (unit[13] == 0 || (toGoal < 6500 && rnd < 15) || toGoal < 3200) {
            if (unit[13] == 0) {
                kick(unit, 1);
            } else {
                shotType = 2;
                kick(unit, 0);
            }
            return false;
        }
        // After 4 ticks the holder may release: 25% when an opponent is within 1000, or 5% after
        // 60 ticks on the ball.
        if (unit[47] > 4 && (foeDist < 1000 && rnd < 25 || unit[47] > 60 && rnd < 5)) {
            // ownY is the distance from the holder's own goal line. Under 8000, 10% of these
            // decisions clear long even with a receiver.
            int ownY = (unit[1] - (gy == 0 ? 32015 : 0)) * dir;
            int r[] = bestReceiver(unit, side);
            if (r == null || ownY < 8000 && rnd < 10) {
                kick(unit, 1);
            } else {
                unit[25] = r[13] << 1 | side;
                kick(unit, 3);
            }
            return false;
        }
        // The dribble aims at the goal centre.
        int a = MathUtil.approxAtan2(8471 - unit[0], gy - unit[1]);
        if (foe != null && foeDist < 1600) {
            int fa = MathUtil.approxAtan2(foe[0] - unit[0], foe[1] - unit[1]);
            // An opponent within 1600 and within 40 steps of that heading makes the holder swerve
            // 48 steps to the far side of it.
            if (MathUtil.wrappedDistance(fa, a) < 40)
                a += ((fa - a) & 0xff) < 128 ? -48 : 48;
        }
        // Near either side line the heading is forced diagonally forward and inward, overriding
        // the swerve.
        if (unit[0] < 1200)
            a = dir > 0 ? 32 : 96;
        else if (unit[0] > 15742)
            a = dir > 0 ? 224 : 160;
        // This only sets the heading; step() case 9 moves the holder along it.
        ballState[15] = a & 0xff;
        return true;
    }

    // Marker targets for the controlled holder (selectedUnit: nearest team-mate it faces,
    // secondaryUnit: the most advanced one) and each side's offside line.
    private static void updatePassTargets() {
        for (int side = 0; side < 2; side++) {
            // A side's own end is where y × dir is smallest, so the two smallest values are its
            // last and second-last players.
            int dir = (unitFlags[side][0] & 1) == 0 ? 1 : -1;
            int last = 0x7fffffff;
            int second = 0x7fffffff;
            for (int i = 0; i < 11; i++) {
                int v = unitTable[side][i][1] * dir;
                // Sent-off units are skipped; the keeper counts.
                if (unitTable[side][i][43] == 2)
                    continue;
                if (v < last) {
                    second = last;
                    last = v;
                } else if (v < second) {
                    second = v;
                }
            }
            // Stored back in plain y for isOffside() of the opposing attackers.
            MatchController.sideBaselines[side] = second * dir;
        }
        int unit[] = activeUnit;
        // Markers exist only while the controlled unit holds the ball.
        if (unit == null || unit != targetUnit) {
            MatchController.selectedUnit = null;
            MatchController.secondaryUnit = null;
            return;
        }
        int side = unit[7];
        int sel[] = MatchController.findNearestPiece(unit, side, 4);
        // Mode 4 may find nobody; the plain nearest team-mate is the fallback.
        if (sel == null)
            sel = MatchController.findNearestPiece(unit, side, 0);
        MatchController.selectedUnit = sel;
        int dir = (unitFlags[side][0] & 1) == 0 ? 1 : -1;
        int best = -0x40000000;
        int ret[] = null;
        for (int i = 1; i < 11; i++) {
            int r[] = unitTable[side][i];
            // The most advanced team-mate, excluding the holder, the selected unit, keepers and
            // sent-off units.
            if (r != unit && r != sel && r[43] != 2 && r[1] * dir > best) {
                best = r[1] * dir;
                ret = r;
            }
        }
        MatchController.secondaryUnit = ret;
    }

    // The end side defends (0 the y = 0 end, 1 the far end); in a shoot-out every kick is at the far end.
    static int ownEnd(int side) {
        // In a shoot-out (turnIndex 4) every side counts as defending the far end.
        return MatchController.turnIndex == 4 ? 1 : unitFlags[side][0] & 1;
    }

    // Keepers watch a shot coming at their goal and dive for it once.
    private static void keeperWatch() {
        // Only an unheld shot not yet judged, with nonzero y velocity (the divisor below), is
        // watched.
        if (ballState[6] == 0 || ballState[7] != 0 || (ballState[10] & 0x80) != 0 || ballState[4] == 0)
            return;
        // A ball moving up threatens the side defending the far end (bit 0 set); a ball moving
        // down threatens the other.
        int side = ballState[4] > 0 ? ((unitFlags[0][0] & 1) == 1 ? 0 : 1) : ((unitFlags[0][0] & 1) == 0 ? 0 : 1);
        if (MatchController.turnIndex == 4)
            side = MatchController.currentSide ^ 1;
        int keeper[] = unitTable[side][0];
        int gy = ballState[4] > 0 ? 32015 : 0;
        int ticks = (gy - ballState[1]) / ballState[4];
        // The keeper reacts only in the last 12 ticks before the line, and not while already
        // holding or sent off.
        if (ticks < 0 || ticks > 12 || keeper[22] == 85 || keeper[43] == 2)
            return;
        int cx = ballState[0] + ballState[3] * ticks;
        // The dive chance is 45 + [36] / 2, which is 80 for [36] = 70. Either way [7] records the
        // decision, so this runs once per shot.
        if (MathUtil.abs(MathUtil.nextRandom() % 100) < 45 + (keeper[36] >> 1)) {
            ballState[7] = 1;
            // The dive runs to the predicted crossing point, clamped to 7300..9640, with reach
            // enlarged to 160 and 650.
            runAction(keeper, side, MathUtil.min(MathUtil.max(cx, 7300), 9640), keeper[1], 29);
            keeper[11] = 160;
            keeper[12] = 650;
        } else {
            ballState[7] = 2;
        }
    }

    // ---- set pieces ----

    // The taker reached the ball: it kicks as the restart in progress asks, and play resumes.
    private static void setPieceKick(int unit[]) {
        int side = unit[7];
        // [33] holds the kind set by startKick() or orderKick().
        int kind = unit[33];
        if (kind == 0) {
            kick(unit, 0);
        } else if (kind == 2) {
            int r[] = unitTable[unit[25] & 1][unit[25] >> 1];
            kick(unit, 2);
            // The named receiver of a cross also runs for it if it is still on the field.
            if (r[7] == side && r[43] != 2)
                runAction(r, side, 0, 0, 38);
        } else if (kind == 1) {
            int r[] = MatchController.primaryTarget;
            if (r == null)
                kick(unit, 1);
            else
                loft(unit, r[0], r[1], r);
        } else if (kind == 4) {
            // Throw-in: a short lob to the receiver.
            int r[] = unitTable[unit[25] & 1][unit[25] >> 1];
            if (r[7] != side || r == unit)
                r = MatchController.findNearestPieceExcluding(unit, side, 0, unit);
            if (r == null)
                r = unit;
            int d = dist(r[0] - ballState[0], r[1] - ballState[1]);
            ballState[2] = 300;
            // Lob speed is d / 10, clamped to 150..450, from height 300 with h = 200. The receiver
            // runs to meet it.
            launch(unit, r[0], r[1], MathUtil.min(MathUtil.max(d / 10, 150), 450), 200);
            runAction(r, side, 0, 0, 37);
        } else {
            kick(unit, 3);
        }
        // Cleared after the kick, so no receiver of a restart is ever flagged offside.
        offsideUnit = null;
        // A throw comes from beyond the side line: TickUpdater resumes play once it is over the line.
        if (kind != 4)
            beginPlay();
    }

    // The taker in state 12 takes the restart: kind 1 long, 2 cross, 3 pass to receiver, 4 throw.
    static void orderKick(int unit[], int receiver[], int kind) {
        if (unit == null || unit[22] != 12)
            return;
        if (receiver != null)
            unit[25] = receiver[13] << 1 | receiver[7];
        unit[33] = kind;
        // Run-up state: 22 for a throw, 18 for a cross, 21 otherwise.
        runAction(unit, unit[7], 0, 0, kind == 4 ? 22 : kind == 2 ? 18 : 21);
        MatchController.attackPending = MatchController.retreatPending = false;
    }

    // Play resumes: the restart positions are given up and the clock runs again.
    static void beginPlay() {
        MatchController.performAction(2, -1, -1, -1);
        MatchController.phase = 0;
        MatchController.attackPending = MatchController.retreatPending = MatchController.endPending = false;
        MatchController.setPieceTaker = null;
        // In gameMode 3, and in a shoot-out in gameMode 1, units keep their restart states.
        if (MatchController.gameMode == 3 || MatchController.gameMode == 1 && MatchController.turnIndex == 4)
            return;
        for (int side = 0; side < 2; side++)
            for (int slot = 0; slot < 11; slot++) {
                int unit[] = unitTable[side][slot];
                int st = unit[22];
                // Units still in a restart, waiting or emote state go back to their default
                // states.
                if (st == 71 || st == 17 || st == 20 || st == 68 || st == 117 || st == 5 || st == 6 || st == 2 || st == 11 || st == 12 || st == 1)
                    runAction(unit, side, 0, 0, slot == 0 ? 26 : 0);
            }
    }
}
