/**
 * Holds static formation tables for both sides and turns them into target coordinates in unit[18]
 * and unit[19] of BattleAi.unitTable, with x across 0..16942 and y along 0..32015. loadFormations
 * must run before anything else, because initTables and the placement methods read
 * formationLayouts. copyFormation, initTables and computeSlotBounds then run in that order (as
 * initLayouts does): activeSlots feeds the per-zone y bounds in slotBounds. updateSlotTargets then
 * maps a target y into those bounds to place each row of units, and clampUnits pushes units out of
 * fixed circles. The remaining methods start actions through BattleAi.runAction for kick-offs,
 * penalties, marking and runs.
 */
public final class FormationLayout {
	// formation data: 10 layouts x 3 rows x 3 values
	private static byte[][][] formationData;
	// active formation per player (copied from formationData)
	private static int[][][] activeSlots;
	// per-formation: 6 values (pairs of row range adjustments for 3 zones)
	private static byte[][] formationTable;
	// computed slot bounds per player per zone: [player][zone][min,max]
	private static int[][][] slotBounds;
	// scratch bounds used during computation
	private static int[][] scratchBounds;
	// formation layouts: [formationId][rowCount, rowSize0, rowSize1, ...]
	public static int[][] formationLayouts;
	// zone bounds for 9 grid zones: [zone][x1,y1,x2,y2]
	private static int[][] zoneBounds;
	// slot update order for each player (sequence for stepped movement)
	private static int[][] slotOrder;
	// zone spread values for movement
	private static int[] spreadTable;
	// whether each slot index is in range of ball target
	private static boolean[][] slotInRange;
	// computed slot center positions: [player][slot]
	private static int[][] slotCenters;

	/**
	 * Absolute width of each side's three slotBounds ranges, refilled by updateSlotTargets and
	 * later used there as a divisor for the row-1 spread.
	 */
	private static int[][] slotSpans = new int[2][3];

	/**
	 * Indexed by a row's unit count, gives the order in which its columns are visited, middle
	 * first and then alternating outwards; a row of 3 gives 1, 0, 2 and a row of 5 gives 2, 1, 3,
	 * 0, 4.
	 */
	private static int[][] rowSlotIndex = new int[][] { { -1, -1, -1, -1, -1 },
			{ 0, -1, -1, -1, -1 }, { 0, 1, -1, -1, -1 }, { 1, 0, 2, -1, -1 },
			{ 1, 2, 0, 3, -1 }, { 2, 1, 3, 0, 4 } };

	// load formation data and allocate tables
	public static void loadFormations() {
		// The file holds 90 bytes of formationData first, then 30 bytes of formationTable, read in
		// that order through pos.
		byte[] data = ResourceLoader.readAll("/formations.bin");
		formationData = new byte[10][3][3];
		formationTable = new byte[5][6];
		activeSlots = new int[2][3][3];
		slotBounds = new int[2][3][3];
		scratchBounds = new int[3][3];
		int pos = 0;
		for (int layout = 0; layout < 10; layout++)
			for (int slot = 0; slot < 3; slot++) {
				for (int k = 0; k < 3; k++)
					formationData[layout][slot][k] = (byte) ((data[pos++] & 0xFF) * 200 >> 8);
				// The first slot of every layout gets its first value forced to 0 and its second
				// value lowered by 3 after scaling.
				if (slot == 0) {
					formationData[layout][slot][0] = 0;
					formationData[layout][slot][1] -= 3;
				}
			}
		for (int row = 0; row < 5; row++)
			for (int col = 0; col < 6; col++)
				formationTable[row][col] = data[pos++];
		slotInRange = new boolean[2][3];
		slotCenters = new int[2][3];
		// Each row is {row count, units in row 1, units in row 2, ...}; every method that places
		// units walks it the same way, starting at unit index 1.
		formationLayouts = ResourceLoader.readIntTable("/ad18.bin", 10, 5);
		// Indexed by the zone number that findZone returns.
		spreadTable = ResourceLoader.readIntArray("/ad19.bin");
	}

	// compute slot bounds for each player
	public static void computeSlotBounds() {
		for (int side = 0; side < 2; side++) {
			short[] flags = BattleAi.unitFlags[side];
			for (int slot = 0; slot < 3; slot++) {
				// The side's unitFlags[5] picks one of the 5 formationTable rows; each zone uses a
				// pair of entries, the extent percentage at 2*slot and the shift at 2*slot+1.
				byte extentPct = formationTable[flags[5]][slot << 1];
				byte shift = formationTable[flags[5]][(slot << 1) + 1];
				// Shifting by 8 brings the byte-sized formation values onto the 0..32015 scale;
				// values 20 and 60 become 5120 and 15360.
				int lo = activeSlots[side][slot][0] << 8;
				int hi = activeSlots[side][slot][1] << 8;
				// The two values may come in either order, so they are swapped to keep lo <= hi.
				if (hi < lo) {
					int t = lo;
					lo = hi;
					hi = t;
				}
				int range = hi - lo;
				int center = lo + range / 2;
				// The extent is a percentage of the range centred on the midpoint, so extentPct = 50 on a
				// range of 10000 keeps 5000 around the centre.
				int extent = range * extentPct / 100;
				int loVal = MathUtil.max(center - extent / 2, 0);
				loVal = MathUtil.min(loVal, 32015);
				int hiVal = MathUtil.max(loVal + extent, 0);
				hiVal = MathUtil.min(hiVal, 32015);
				// The signed shift is added unscaled after the extent is placed, so the range can
				// move past an edge; the bounds are then clamped to 0..32015 a second time.
				loVal += shift;
				hiVal += shift;
				loVal = MathUtil.min(MathUtil.max(loVal, 0), 32015);
				hiVal = MathUtil.min(MathUtil.max(hiVal, 0), 32015);
				slotBounds[side][slot][0] = loVal;
				slotBounds[side][slot][1] = hiVal;
			}
		}
	}

	// determine which grid zone a position falls in
	private static int findZone(int[] pos) {
		// Only pos[0] and pos[1] are read.
		int px = pos[0];
		int py = pos[1];
		// When bit 0 of the current side's flags is clear, y is mirrored, so the zones are tested
		// from one fixed end.
		if ((BattleAi.unitFlags[MatchController.currentSide][0] & 1) == 0)
			py = 32015 - py;
		// Zones share edges, so a point on a shared edge goes to the lower-numbered zone; x = 1940
		// with y = 100 matches zone 0 before zone 1.
		for (int z = 0; z < 9; z++)
			if (px >= zoneBounds[z][0] && px <= zoneBounds[z][2]
					&& py >= zoneBounds[z][1] && py <= zoneBounds[z][3])
				return z;
		// No zone reaches past y 9203, so any point beyond that, or outside every rectangle, falls
		// back to zone 0.
		return 0;
	}

	// copy formation data for a given player and formation id
	public static void copyFormation(int side, int layout) {
		// layout must be below 10, the number of layouts in formationData.
		for (int slot = 0; slot < 3; slot++)
			for (int k = 0; k < 3; k++)
				activeSlots[side][slot][k] = formationData[layout][slot][k];
	}

	// update slot target positions based on ball position and possession
	public static void updateSlotTargets() {
		// In-range flags are cleared first, so a zone counts only if this call finds the target
		// inside it.
		slotInRange[0][2] = slotInRange[0][1] = slotInRange[0][0] = false;
		slotInRange[1][2] = slotInRange[1][1] = slotInRange[1][0] = false;
		for (int side = 0; side < 2; side++) {
			int target;
			// Picks the y that the formation follows: mid-pitch 16007 for some action bits, a
			// fixed end depending on the ball's half for bit 64, and otherwise the ball's y. For
			// bits 4096 and 8192, the ball is also replaced by 16007 when it is within 8003 of the
			// end chosen by the current side's direction bit.
			if ((MatchController.actionType & 0x24004100) != 0)
				target = 16007;
			else if (MatchController.actionType == 1
					&& MatchController.actionSubtype == 32)
				target = 16007;
			else if ((MatchController.actionType & 64) != 0)
				if (BattleAi.ballState[1] < 16007)
					target = 256;
				else
					target = 28014;
			else if ((MatchController.actionType & 12288) != 0) {
				if ((BattleAi.unitFlags[MatchController.currentSide][0] & 1) == 1
						&& BattleAi.ballState[1] < 8003
						|| (BattleAi.unitFlags[MatchController.currentSide][0] & 1) == 0
						&& BattleAi.ballState[1] > 24011)
					target = 16007;
				else
					target = BattleAi.ballState[1];
			} else
				target = BattleAi.ballState[1];
			// The target is clamped and, for a side whose direction bit is 1, mirrored, so the
			// slot bounds are always compared in that side's own frame.
			int clamped = MathUtil.min(MathUtil.max(target, 0), 32015);
			int unitDir = BattleAi.unitFlags[side][0] & 1;
			if (unitDir == 1)
				clamped = 32015 - clamped;
			for (int slot = 0; slot < 3; slot++) {
					slotInRange[side][slot] = clamped >= slotBounds[side][slot][0]
							&& clamped <= slotBounds[side][slot][1];
				slotSpans[side][slot] = slotBounds[side][slot][1]
						- slotBounds[side][slot][0];
				if (slotSpans[side][slot] < 0)
					slotSpans[side][slot] = -slotSpans[side][slot];
				// ratio is the zone's width as a fraction of 32015 in 1/256 steps, so the centre
				// moves across the zone in proportion to the target. Bounds 8000..16000 give ratio
				// 63, and target 16007 puts the centre at 8000 + (16007*63 >> 8) = 11939.
				int ratio = (slotSpans[side][slot] << 8) / 32015;
				slotCenters[side][slot] = slotBounds[side][slot][0]
						+ (clamped * ratio >> 8);
			}
		}
		for (int side = 0; side < 2; side++) {
			// Unit 0 is skipped; units are numbered from 1 in row order, and each row is filled
			// from its highest column down.
			int index = 1;
			short layout = BattleAi.unitFlags[side][4];
			int unitDir = BattleAi.unitFlags[side][0] & 1;
			int count = formationLayouts[layout][0];
			boolean attacking = (BattleAi.unitFlags[side][0] & 4) != 0;
			for (int row = 1; row < count + 1; row++) {
				int rowCount = formationLayouts[layout][row];
				int col;
				for (col = rowCount - 1; col >= 0; --col) {
					int[] unit = BattleAi.unitTable[side][index];
					// The row number is kept in unit[40], which assignTargets and initRound read
					// later.
					unit[40] = row;
					if ((row == 1 || row == 2) && attacking) {
						// attacking front rows are spread along an arc
						int rowCenter = slotCenters[side][row - 1];
						int baseY = 8471 + rowCenter;
						// Spreads the columns over angles 64..192 of the 256-step table; with 3
						// units the angles are 96, 128 and 160. The y offset uses the table entry
						// a quarter turn on, scaled by 8471.
						int arcAngle = 64 + 128 / (rowCount + 1) * (col + 1);
						// Same column placement as the plain case: the centres of rowCount equal
						// strips of the width.
						unit[18] = col * (16942 / rowCount) + 16942 / (rowCount << 1);
						unit[19] = baseY + ((MathUtil.fixedTable[(arcAngle + 64) & 255] >> 8)
								* 8471 >> 8);
						if (unitDir == 1)
							unit[19] = 32015 - unit[19];
					} else {
						// Centre of strip col out of rowCount; with 4 units the x values are 2117,
						// 6352, 10587 and 14822.
						int x = col * (16942 / rowCount) + 16942 / (rowCount << 1);
						unit[18] = x;
						// A side without bit 2 of its flags pulls x a quarter of the way toward
						// 8471; 2117 becomes 3705.
						if (!attacking)
							unit[18] = ((x - 8471) * 3 >> 2) + 8471;
						// When the target lies in zone 0, the defending row 1 changes its width
						// with ratio, from 16942 at ratio 256 down to 10298 at ratio 0. It is also
						// offset by up to 3322, so at ratio 0 the row covers 3322..13620, centred
						// on 8471.
						if (row == 1 && slotInRange[side][0] && !attacking) {
							int ratio = (slotCenters[side][0] << 8) / slotSpans[side][0];
							int width = ratio * 16942 + (256 - ratio) * 10298 >> 8;
							int spread = (col * (width / rowCount) + width / (rowCount << 1) << 8)
									+ (256 - ratio) * 6644 / 2;
							unit[18] = MathUtil.min(
									MathUtil.max(spread >> 8, 0),
									16942);
						}
						int y;
						// With 3 rows, rows 1..3 use zones 0..2; a fourth row shares zone 2, and
						// in a 4-row layout row 3 sits 1280 short of it.
						if (row == 4)
							y = slotCenters[side][2];
						else if (count == 4 && row == 3)
							y = slotCenters[side][2] - 1280;
						else
							y = slotCenters[side][row - 1];
						// The centres were found in the side's own frame, so they are mirrored
						// back for direction bit 1 before clamping.
						if (unitDir == 1)
							y = 32015 - y;
						unit[19] = MathUtil.min(MathUtil.max(y, 0), 32015);
					}
					index++;
				}
			}
		}
		// Runs after every target is written, so the push-out rules override the formation spots.
		clampUnits();
	}

	// assign player targets for special actions
	public static void assignTargets() {
		int best = -1;
		// Starts the squared distance at 2^30; the best == -1 test accepts the first candidate
		// anyway.
		int bestDist = 1073741824;
		// Looks for the opponent of the current side, unless bit 1 of that side's flags is set,
		// and keeps its nearest unit that is in row 1 or 2, is in state 0, 71 or 93, and is not
		// BattleAi.targetUnit.
		if ((BattleAi.unitFlags[MatchController.currentSide ^ 1][0] & 2) != 2)
			for (int u = 1; u < 11; u++) {
				int[] unit = BattleAi.unitTable[MatchController.currentSide ^ 1][u];
				int row = unit[40];
				int state = unit[22];
				int rowGroup = MathUtil.min(row, 3);
				if (state == 71 || state == 0 || state == 93)
					if (unit[40] != 3
							&& unit[40] != 4
							&& unit != BattleAi.targetUnit
							&& rowGroup != 0
							&& (rowGroup == 1 || rowGroup == 2)) {
						int dx = BattleAi.ballState[0] - unit[18];
						// The ball's y is led by twice its ballState[4] value when measuring
						// distance.
						int dy = BattleAi.ballState[1]
								+ (BattleAi.ballState[4] << 1) - unit[19];
						if (best == -1 || dx * dx + dy * dy < bestDist) {
							bestDist = dx * dx + dy * dy;
							best = u;
						}
					}
			}
		// The chosen unit gets action 93 only while bit 128 of ballState[10] is set; other units
		// in state 93 with unit[47] above 2 are returned to action 0.
		if (best != -1)
			for (int u = 0; u < 11; u++) {
				int[] unit = BattleAi.unitTable[MatchController.currentSide ^ 1][u];
				if (u == best) {
					if (unit[22] != 93
							&& (BattleAi.ballState[10] & 128) != 0)
						BattleAi
								.runAction(
										unit,
										MatchController.currentSide ^ 1,
										0, 0,
										93);
				} else if (unit[22] == 93 && unit[47] > 2)
					BattleAi.runAction(
							unit,
							MatchController.currentSide ^ 1,
							0, 0, 0);
			}
		// Only the current side acts, and only while it has bit 2 set and the ball is in the safe
		// zone. Rows are walked from last to first, so slotIndex counts down from 10 through the
		// units of rows 4 and 3.
		for (int side = 0; side < 2; side++) {
			int slotIndex = 10;
			if (MatchController.inSafeZone(BattleAi.ballState)
					&& (BattleAi.unitFlags[side][0] & 4) != 0)
				if (MatchController.currentSide == side) {
					int rowTotal;
					for (int row = (rowTotal = formationLayouts[BattleAi.unitFlags[side][4]][0])
							+ 1 - 1; row >= 1; row--) {
						int rowCount = formationLayouts[BattleAi.unitFlags[side][4]][row];
						if(row!=4&&row!=3){
							if (row == 2) {
								// Index of the first unit in row 2, just after row 1's units.
								int start = formationLayouts[BattleAi.unitFlags[side][4]][1] + 1;
								int placed = 0;
								// Caps how many row-2 units take part, by the side's unitFlags[5].
								// Units already in state 68 or 69 count toward the cap; for value
								// 1 the cap is 0, so none join.
								int[] limits = { 3, 0, 5, 2, 2, 2 };
								for (int k = 0; k < rowCount; k++) {
									if (placed >= limits[BattleAi.unitFlags[side][5]])
										break;
									int slot = start
											+ rowSlotIndex[rowCount][k];
									int[] unit = BattleAi.unitTable[side][slot];
									int state = unit[22];
									int attackSum = unit[28] + unit[29] + unit[31]
											+ unit[35];
									int defenseSum = unit[36] + unit[30] + unit[35]
											+ unit[37];
									if (unit[22] == 69 || unit[22] == 68)
										placed++;
									else if ((state == 0 || state == 71) && attackSum >= defenseSum) {
										// Targets lie near the end at y 0, mirrored when the ball
										// is past 16007; for a non-negative random value, x falls
										// in 3323..8471.
										int y = 2933 - MathUtil.nextRandom() % 2304;
										BattleAi
												.runAction(
														unit,
														side,
														8471 - MathUtil.nextRandom() % 5120,
														BattleAi.ballState[1] > 16007 ? 32015 - y
																: y,
														69);
										placed++;
									}
								}
							}
						}
						else{
							for (int n = 0; n < rowCount; n++) {
								int[] unit = BattleAi.unitTable[side][slotIndex];
								int state = unit[22];
								if ((state == 0 || state == 71)
												&& unit[43] != 2) {
											int x;
											int y;
											// Units whose stats at 30 and 31 outweigh those at 28
											// and 29 take the band 2106..4211; the rest take
											// 2108..4213.
											if (unit[30] + unit[31] > unit[28]
													+ unit[29]) {
												x = 8471 - MathUtil.nextRandom() % 5149;
												y = 2106 + MathUtil.nextRandom() % 2106;
											} else {
												x = 8471 - MathUtil.nextRandom() % 5149;
												y = 4213 - MathUtil.nextRandom() % 2106;
											}
											BattleAi
													.runAction(
															unit,
															side,
															x,
															BattleAi.ballState[1] > 16007 ? 32015 - y
																	: y,
															69);
										}
								// Moves down for each unit in rows 3 and 4 whether or not it
								// moved.
								slotIndex--;
							}
						}
					}
				}
		}
		// When none of the bits in 0x20e0 of ballState[10] are set, the nearest piece of side 0,
		// or of side 1 if side 0 has bit 1, is given action 34 unless it is already in state 34,
		// 37 or 38.
		if ((BattleAi.ballState[10] & 0x20e0) == 0) {
			int side = 0;
			if ((BattleAi.unitFlags[0][0] & 2) == 2)
				side = 1;
			int[] unit = MatchController.findNearestPiece(
					BattleAi.ballState, side, 0);
			if (unit[22] != 34 && unit[22] != 37 && unit[22] != 38)
				BattleAi.runAction(unit, side, 0, 0, 34);
		}
	}

	// fill slot data into output array
	public static void fillSlotData(int layout, int distance,
			int[][] outSlots) {
		// Repeats computeSlotBounds' arithmetic, but reads formationData directly for
		// min(distance, 9) and formationTable row layout, leaving activeSlots and slotBounds
		// untouched.
		int formation = MathUtil.min(distance, 9);
		int[] spans = { 0, 0, 0 };
		int[] offsets = { 0, 0, 0 };
		for (int slot = 0; slot < 3; slot++) {
			byte extentPct = formationTable[layout][slot << 1];
			byte shift = formationTable[layout][(slot << 1) + 1];
			int lo = formationData[formation][slot][0] << 8;
			int hi = formationData[formation][slot][1] << 8;
			if (hi < lo) {
				int t = lo;
				lo = hi;
				hi = t;
			}
			int range = hi - lo;
			int center = lo + range / 2;
			int extent = range * extentPct / 100;
			int loVal = MathUtil.max(center - extent / 2, 0);
			loVal = MathUtil.min(loVal, 32015);
			int hiVal = MathUtil.max(loVal + extent, 0);
			hiVal = MathUtil.min(hiVal, 32015);
			loVal += shift;
			hiVal += shift;
			loVal = MathUtil.min(MathUtil.max(loVal, 0), 32015);
			hiVal = MathUtil.min(MathUtil.max(hiVal, 0), 32015);
			scratchBounds[slot][0] = loVal;
			scratchBounds[slot][1] = hiVal;
		}
		for (int slot = 0; slot < 3; slot++) {
			spans[slot] = scratchBounds[slot][1] - scratchBounds[slot][0];
			if (spans[slot] < 0)
				spans[slot] = -spans[slot];
			int ratio = (spans[slot] << 8) / 32015;
			// Places each zone's centre as updateSlotTargets would for a target of 16007, with no
			// mirroring.
			offsets[slot] = scratchBounds[slot][0] + (ratio * 16007 >> 8);
		}
		// outSlots must have a row for every index from 1 to the layout's unit count, each with at
		// least two entries.
		int index = 1;
		int count = formationLayouts[formation][0];
		for (int row = 1; row < count + 1; row++) {
			int col;
			int rowCount = formationLayouts[formation][row];
			for (col = rowCount - 1; col >= 0; --col) {
				int pos = col * (16942 / rowCount) + 16942 / (rowCount << 1);
				int offset;
				if (row == 4) {
					offset = offsets[2];
					// The fourth row of formation 6 is moved 3072 further, and a 4-row layout's
					// row 3 sits 2560 short of zone 2.
					if (formation == 6)
						offset += 3072;
				} else if (count == 4 && row == 3)
					offset = offsets[2] - 2560;
				else
					offset = offsets[row - 1];
				offset = MathUtil.min(MathUtil.max(offset, 0), 32015);
				outSlots[index][0] = pos;
				outSlots[index++][1] = offset;
			}
		}
	}

	// send opposing units to positions along a line near the ball
	public static void moveFormation() {
		int enemy = MatchController.currentSide ^ 1;
		int side = MatchController.currentSide;
		int[] target = new int[13];
		int[] pos = new int[13];
		pos[0] = BattleAi.ballState[0];
		pos[1] = BattleAi.ballState[1];
		// dir is -1 when the ball is left of 8471; goalX is then 1024 to that side of 8471, and
		// goalY is the end chosen by the current side's direction bit.
		int dir = BattleAi.ballState[0] < 8471 ? -1 : 1;
		int goalX = 8471 + (dir << 6 << 4);
		int goalY;
		if ((BattleAi.unitFlags[side][0] & 1) == 1) {
			goalY = 0;
		} else {
			goalY = 32015;
		}
		// Coordinates are reduced by 8 bits before the angle lookup; the point then moves 2342
		// along that angle from the ball.
		int angle = MathUtil.approxAtan2(goalX - BattleAi.ballState[0] >> 8,
				goalY - BattleAi.ballState[1] >> 8);
		pos[0] += (MathUtil.fixedTable[angle & 255] * 2342 >> 16);
		pos[1] += (MathUtil.fixedTable[(angle + 64) & 255] * 2342 >> 16);
		int zone = spreadTable[findZone(pos)];
		int sign;
		// The line runs a quarter turn (64 of 256 steps) to one side of the angle, the side set by
		// the direction bit.
		if ((BattleAi.unitFlags[side][0] & 1) == 0) {
			sign = (angle + 64) & 255;
		} else {
			sign = (angle - 64) & 255;
		}
		// target lies along the line at a distance scaled by 3*zone - 4; its zone's spread is
		// added to the first, and half the total gives the number of runners.
		target[0] = pos[0]
				+ dir
				* (MathUtil.fixedTable[sign] * (zone * 3 - 3 - 1) >> 1 >> 8);
		target[1] = pos[1]
				+ dir
				* (MathUtil.fixedTable[(sign + 64) & 255] * (zone * 3 - 3 - 1) >> 1 >> 8);
		int total = zone + spreadTable[findZone(target)];
		int steps = total >> 1;
		// Runners come from slotOrder, so steps must not exceed 10. With spread values 4 and 2,
		// three units run with factors -2, 1 and 4 along the line.
		for (int s = 0; s < steps; s++) {
			BattleAi.runAction(
					BattleAi.unitTable[enemy][slotOrder[enemy][s]],
					enemy,
					pos[0] + (dir * (MathUtil.fixedTable[sign & 255] * (s * 3 - 2) >> 1) >> 8),
					pos[1] + (dir * (MathUtil.fixedTable[(sign + 64) & 255] * (s * 3 - 2) >> 1) >> 8),
					20);
		}
	}

	// keep units in valid positions after formation update
	public static void clampUnits() {
		// A bit among the low four of the subtype on action type 1 clears a circle of radius 2340
		// around (8471, 16007).
		if (MatchController.actionType == 1
				&& (MatchController.actionSubtype & 15) != 0) {
			int cx = 8471;
			int cy = 16007;
			int radius = 2340;
			pushAwayUnits(cx, cy, radius);
		}
		if (MatchController.actionType == 1024) {
			for (int side = 0; side < 2; side++)
				for (int u = 0; u < 11; u++) {
					int[] unit = BattleAi.unitTable[side][u];
					// Units strictly within 1024 of x 8471 go to 7447, which is 8471 - 1024; y is
					// then kept at least 4469 from the end of the ball's half.
					if (8471 - unit[18] < 1024
							&& 8471 - unit[18] > -1024)
						unit[18] = 7447;
					if (BattleAi.ballState[1] < 16007) {
						if (unit[19] < 4469)
							unit[19] = 4469;
					} else if (unit[19] > 27546)
							unit[19] = 27546;
				}
		}
		// Any of the bits in 0x10003000 clears a circle of radius 2342 around the ball.
		if ((MatchController.actionType & 0x10003000) != 0) {
			int cx = BattleAi.ballState[0];
			int cy = BattleAi.ballState[1];
			int radius = 2342;
			pushAwayUnits(cx, cy, radius);
		}
	}
	
	private static void pushAwayUnits(int cx,int cy,int radius){
		for (int side = 0; side < 2; side++)
			for (int u = 0; u < 11; u++) {
				int[] unit = BattleAi.unitTable[side][u];
				int dx = cx - unit[18];
				int dy = cy - unit[19];
				// Only units strictly inside the circle move. The angle from unit to centre is
				// turned a half step of 128, and the unit is put on the rim on its own side of the
				// centre.
				if (dx * dx + dy * dy < radius * radius) {
					int angle = MathUtil.approxAtan2(dx, dy);
					unit[18] = cx
							+ ((MathUtil.fixedTable[(angle + 128) & 255] >> 8) * radius
							>> 8);
					unit[19] = cy
							+ ((MathUtil.fixedTable[(angle + 128 + 64) & 255] >> 8) * radius
							>> 8);
				}
			}	
	}

	// place a random set of units on a grid of positions (action 68)
	public static void placeSlots() {
		// Each side's count comes from pairs, indexed by unitFlags[5] (the first entry of each
		// pair is not read); value 1 gives 2 and value 2 gives 4.
		int[] counts = { 0, 0 };
		int[][] pairs = { { 0, 3 }, { 1, 3 }, { 2, 3 }, { 3, 4 },
				{ 4, 3 }, { 5, 4 }, { 6, 3 }, { 7, 4 },
				{ 8, 3 }, { 9, 3 } };
		for (int side = 0; side < 2; side++) {
			counts[side] = pairs[BattleAi.unitFlags[side][5]][1];
			if (BattleAi.unitFlags[side][5] == 1)
				counts[side]--;
			else if (BattleAi.unitFlags[side][5] == 2)
				counts[side]++;
		}
		// 50 cells, all -1 to start; a taken cell holds unitIndex << 1 | side.
		byte[] grid = new byte[50];
		for (int i = 0; i < 50; i++)
			grid[i] = -1;
		for (int side = 0; side < 2; side++) {
			int unitIndex = 10;
			int placed = 0;
			while (placed < counts[side]) {
				int cell;
				// Cells are products of two values 0..7, so only such products up to 49 can be
				// drawn; drawing repeats until an empty cell comes up.
				do
					cell = (MathUtil.nextRandom() & 7) * (MathUtil.nextRandom() & 7);
				while (grid[cell] != -1);
				int found = 0;
				int state;
				// Walks units down from index 10. A unit in state 68 ends the search and is
				// counted without taking a cell; units in the listed states are passed over; any
				// other unit takes the cell. The walk stops at index 0 without placing.
				do
					if ((state = BattleAi.unitTable[side][unitIndex][22]) == 68)
						found = 1;
					else if (state == 12 || state == 11
							|| state == 18
							|| state == 22
							|| state == 68
							|| state == 21 || state == 20)
							unitIndex--;
					else {
						found = 1;
						grid[cell] = (byte) (unitIndex << 1 | side);
					}
				while (found == 0 && unitIndex > 0);
				// Steps past the unit just used, so the next search starts one lower.
				unitIndex--;
				placed++;
			}
		}
		for (int i = 0; i <= 49; i++)
			if (grid[i] != -1) {
				int[] unit = BattleAi.unitTable[grid[i] & 1][grid[i] >> 1];
				// Cells map to 5 columns 1459 apart and 10 rows 358 apart; cell 12 gives x 7699, y
				// 1411. y is mirrored when the ball is past 16007.
				int x = 4781 + i % 5 * 1459;
				int y = 695 + i / 5 * 358;
				if (BattleAi.ballState[1] > 16007)
						y = 32015 - y;
				BattleAi.runAction(unit, grid[i] & 1, x,
						y, 68);
			}
	}

	// place all players at their formation positions
	public static void resetFormation() {
		// y for rows 1 to 3; a fourth row reuses the third value.
		int[] radii = { 8002, 12003, 14003 };
		for (int side = 0; side < 2; side++) {
			int index = 1;
			int count = formationLayouts[BattleAi.unitFlags[side][4]][0];
			for (int row = 1; row < count + 1; row++) {
				int rowCount = formationLayouts[BattleAi.unitFlags[side][4]][row];
				for (int col = rowCount - 1; col >= 0; --col) {
					int[] unit = BattleAi.unitTable[side][index];
					int x = col * (16942 / rowCount)
							+ 16942 / (rowCount << 1);
					// Side 0 is narrowed toward 8471 when it has bit 2 set, and side 1 when it
					// does not.
					if (side != ((BattleAi.unitFlags[side][0] & 4) == 0 ? 0
							: 1))
						x = ((x - 8471) * 3 >> 2) + 8471;
					int offset;
					if (row == 4)
						offset = radii[2];
					else
						offset = radii[row - 1];
					if ((BattleAi.unitFlags[side][0] & 1) == 1)
						offset = 32015 - offset;
					offset = MathUtil.min(MathUtil.max(offset, 0), 32015);
					unit[18] = x;
					unit[19] = offset;
					index++;
				}
			}
			// Unit 0 is placed apart, at 512 from its own end (31503 when mirrored).
			BattleAi.unitTable[side][0][18] = 8471;
			BattleAi.unitTable[side][0][19] = 512;
			if ((BattleAi.unitFlags[side][0] & 1) == 1)
				BattleAi.unitTable[side][0][19] = 31503;
		}
		clampUnits();
	}

	public static void randomizeUnitPositions() {
		for (int side = 0; side < 2; side++)
			for (int u = 0; u < 11; u++) {
				int[] unit = BattleAi.unitTable[side][u];
				// Sets both position and target; side 0 gets x 4235..6351 and side 1 gets
				// 9882..11998, both with y 16007..18123.
				unit[18] = unit[0] = 4235 + side * 5647 + (MathUtil.nextRandom() & '\uffff')
						% 2117;
				unit[19] = unit[1] = 16007 + (MathUtil.nextRandom() & '\uffff')
						% 2117;
				unit[21] = 0;
			}
	}

	// initialize a new round of play
	public static void initRound() {
		resetFormation();
		for (int side = 0; side < 2; side++)
			for (int u = 0; u < 11; u++) {
				int[] unit = BattleAi.unitTable[side][u];
				int dx = unit[0] - unit[18];
				int dy = unit[1] - unit[19];
				// 944784 is 972 squared, so a unit more than 972 from its spot has its position
				// and unit[14..15] set to the spot.
				if (dx * dx + dy * dy > 944784) {
					unit[0] = unit[18];
					unit[1] = unit[19];
					unit[14] = unit[18];
					unit[15] = unit[19];
				}
				// Parses as (4 - row) << 3, so row 1 gives 24 and row 4 gives 0.
				unit[24] = 4 - unit[40] << 3;
			}
		MatchController.performAction(1, 4, -1, -1);
	}

	// update unit target positions from formation targets
	public static void updateUnitTargets() {
		MatchController.nextAnimation = 2;
		for (int side = 0; side < 2; side++)
			for (int u = 0; u < 11; u++) {
				int[] unit = BattleAi.unitTable[side][u];
				int state;
				// Units in states 0, 71 and 26 take their formation target; others use
				// unit[14..15], except state 81.
				if ((state = unit[22]) != 0 && state != 71
						&& state != 26) {
					if (state == 81) {
						// In state 81, side 1 is put on its target and returned to action 0, while
						// side 0 is moved to -1024 or 16942 by its half.
						if (side == 1) {
							unit[0] = unit[18];
							unit[1] = unit[19];
							BattleAi.runAction(unit, side, 0, 0, 0);
						} else if (unit[0] < 8471)
							unit[0] = -1024;
						else
							unit[0] = 16942;
					} else {
						unit[0] = unit[14];
						unit[1] = unit[15];
					}
				} else {
					unit[0] = unit[18];
					unit[1] = unit[19];
				}
			}
	}

	// compute targeting coordinates for a unit
	public static void computeUnitTarget(int side, int[] outTarget) {
		// x follows the ball at 29/256 of its offset, so ball x 0..16942 gives 7447..9366; y
		// starts 128 from the side's own end.
		int x = 7447 + ((BattleAi.ballState[0] * 29) >> 8);
		int yBase = (BattleAi.unitFlags[side][0] & 1) == 0 ? 128
				: 31887;
		int cx = MathUtil.min(MathUtil.max(x, 0), 16942);
		int cy = MathUtil.min(MathUtil.max(yBase, 0), 32015);
		if (MatchController.actionType == 64) {
			outTarget[18] = 8471;
			outTarget[19] = cy;
			return;
		}
		int angle;
		int dist;
		// In the shoot-out case the side to move returns at turn 0 without writing anything.
		// Otherwise the target goes to x 8471, at 16007 or 31887 by the parity of turnNumber.
		if ((MatchController.gameMode == 3 || MatchController.turnIndex == 4)
				&& ((MatchController.actionType & 1024) != 0 || (MatchController.actionType & 4194304) != 0
						&& MatchController.actionArg1 == 1024)) {
			if (side == MatchController.currentSide
					&& MatchController.turnNumber == 0)
				return;
			cy = 16007;
			if ((MatchController.turnNumber & 1) == (side ^ 1))
				cy = 31887;
			cx = 8471;
			angle = 0;
			dist = 0;
		} else {
			int dx = BattleAi.ballState[0] - cx;
			int dy = BattleAi.ballState[1] - cy;
			angle = MathUtil.approxAtan2(dx, dy);
			// Distance from the base is 55/256 of the y gap; a ball at 16007 against base 128
			// gives 3411, along the angle toward the ball.
			dy = dy * 55 >> 8;
			dist = MathUtil.abs(dy);
		}
		outTarget[18] = cx
				+ (MathUtil.fixedTable[angle & 255] * dist >> 16);
		outTarget[19] = cy
				+ (MathUtil.fixedTable[(angle + 64) & 255] * dist >> 16);
		// Final y is kept within 256..31759.
		outTarget[19] = MathUtil.min(outTarget[19], 31759);
		outTarget[19] = MathUtil.max(outTarget[19], 256);
	}

	// update a unit's action depending on the ball position
	public static void steerUnit(int side, int[] unit) {
		if (unit[22] == 26
				&& MatchController.actionType != 1024) {
			int open = 1;
			// Checks units 1 up to one below row 1's count; while the ball is in the band, any of
			// them with the ball ahead in the side's direction clears open.
			for (int u = 1; u < formationLayouts[BattleAi.unitFlags[side][4]][1]; u++) {
				// only counted while the ball is within the central band
				int dx;
				if ((dx = BattleAi.ballState[0] - 8471) > -5149 && dx < 5149) {
					int dy = BattleAi.ballState[1]
							- BattleAi.unitTable[side][u][1];
					if ((BattleAi.unitFlags[side][0] & 1) == 1)
						dy = -dy;
					if (dy > 0)
						open = 0;
				}
			}
			int inZone = 0;
			int dx = BattleAi.ballState[0] - 8471;
			int hy = BattleAi.ballState[1];
			// inZone needs the ball in the band, strictly within 4213 of either end.
			if (dx > -5149 && dx < 5149
					&& ((hy > 0 && hy < 4213) ||
							(hy > 27802 && hy < 32015)))
				inZone = 1;
			// ballState[14] encodes the ball's holder as index << 1 | side; action 27 needs that
			// holder in state 9 or 85 and on the other side.
			if ((open != 0 || unit[27] < 8)
					&& inZone != 0
					&& ((BattleAi.unitTable[BattleAi.ballState[14] & 1][BattleAi.ballState[14] >> 1][22] == 9) || BattleAi.unitTable[BattleAi.ballState[14] & 1][BattleAi.ballState[14] >> 1][22] == 85)
					&& MatchController.actionType == 2
					&& (BattleAi.ballState[14] & 1) != side)
				BattleAi.runAction(unit, side, 0, 0, 27);
		}
		// The returned piece is not used; the check below reads MatchController.lastDistanceSq.
		MatchController.findNearestPiece(BattleAi.ballState, side ^ 1, 0);
		if (unit[22] == 26
				&& MatchController.lastDistanceSq > (unit[27] << 8)
				&& BattleAi.ballState[2] < 384
				&& MatchController.isOnBoard(BattleAi.ballState,
						BattleAi.unitFlags[side][0] & 1)
				&& MatchController.actionType == 2
				&& MatchController.gameMode != 3
				&& MatchController.turnIndex != 4
				&& BattleAi.ballState[10] == 0)
			BattleAi.runAction(unit, side,
					BattleAi.ballState[0],
					BattleAi.ballState[1], 79);
	}

	// initialize formation tables
	public static void initTables() {
		// slotOrder lists each side's units 1..10 in running order for moveFormation, and findZone
		// uses zoneBounds.
		slotOrder = null;
		slotOrder = new int[2][10];
		zoneBounds = null;
		zoneBounds = new int[9][4];
		zoneBounds[0][0] = 0;
		zoneBounds[0][1] = 0;
		zoneBounds[0][2] = 1940;
		zoneBounds[0][3] = 7403;
		zoneBounds[1][0] = 1940;
		zoneBounds[1][1] = 0;
		zoneBounds[1][2] = 3353;
		zoneBounds[1][3] = 6003;
		zoneBounds[2][0] = 3353;
		zoneBounds[2][1] = 0;
		zoneBounds[2][2] = 13588;
		zoneBounds[2][3] = 4403;
		zoneBounds[3][0] = 13588;
		zoneBounds[3][1] = 0;
		zoneBounds[3][2] = 15001;
		zoneBounds[3][3] = 6003;
		zoneBounds[4][0] = 15001;
		zoneBounds[4][1] = 0;
		zoneBounds[4][2] = 16942;
		zoneBounds[4][3] = 7603;
		zoneBounds[5][0] = 3351;
		zoneBounds[5][1] = 4403;
		zoneBounds[5][2] = 4940;
		zoneBounds[5][3] = 6003;
		zoneBounds[6][0] = 4940;
		zoneBounds[6][1] = 4403;
		zoneBounds[6][2] = 12177;
		zoneBounds[6][3] = 6003;
		zoneBounds[7][0] = 12177;
		zoneBounds[7][1] = 4403;
		zoneBounds[7][2] = 13588;
		zoneBounds[7][3] = 6003;
		zoneBounds[8][0] = 1940;
		zoneBounds[8][1] = 6003;
		zoneBounds[8][2] = 15001;
		zoneBounds[8][3] = 9203;
		for (int side = 0; side < 2; side++) {
			int index = 0;
			// count and extra are the sizes of rows 1 and 2, so row 1 holds units 1..count and row
			// 2 holds count+1..count+extra.
			int count = formationLayouts[BattleAi.unitFlags[side][4]][1];
			int extra = formationLayouts[BattleAi.unitFlags[side][4]][2];
			// Both ends of row 1 and row 2 come first, then row 2's inner units, then row 1's,
			// then all later rows; count 4 and extra 4 give 1, 4, 5, 8, 6, 7, 2, 3, 9, 10.
			slotOrder[side][index++] = 1;
			slotOrder[side][index++] = count;
			slotOrder[side][index++] = count + 1;
			slotOrder[side][index++] = count + extra;
			for (int unit = count + 2; unit < count + extra; unit++)
				slotOrder[side][index++] = unit;
			for (int unit = 2; unit < count; unit++)
				slotOrder[side][index++] = unit;
			for (int unit = count + extra + 1; unit < 11; unit++)
				slotOrder[side][index++] = unit;
		}
	}

	// per-match set-up of the formation tables; the teams start grouped at halfway
	public static void initLayouts() {
		// copyFormation must come before computeSlotBounds, which reads activeSlots.
		for (int side = 0; side < 2; side++)
			copyFormation(side, BattleAi.unitFlags[side][4]);
		initTables();
		computeSlotBounds();
		randomizeUnitPositions();
		BattleAi.setTarget(null);
		BattleAi.activeUnit = null;
		BattleAi.ballState[0] = 8471;
		BattleAi.ballState[1] = 16007;
		BattleAi.ballState[10] = 0;
		// Each unit is given action 71 with a zero target.
		for (int side = 0; side < 2; side++)
			for (int u = 0; u < 11; u++)
				BattleAi.runAction(BattleAi.unitTable[side][u], side, 0, 0, 71);
	}

	// keepers stand on their goal line, as computeUnitTarget places them
	public static void alignKeepers() {
		for (int side = 0; side < 2; side++) {
			int[] keeper = BattleAi.unitTable[side][0];
			computeUnitTarget(side, keeper);
			// If computeUnitTarget returns early, the keeper's old target is copied.
			keeper[14] = keeper[18];
			keeper[15] = keeper[19];
		}
	}

	// markers (state 117) stop marking once the restart is taken
	public static void releaseMarkers() {
		// Unit 0 is not checked.
		for (int side = 0; side < 2; side++)
			for (int u = 1; u < 11; u++)
				if (BattleAi.unitTable[side][u][22] == 117)
					BattleAi.runAction(BattleAi.unitTable[side][u], side, 0, 0, 0);
	}

	// both teams on their formation spots and the ball on the centre spot
	public static void setupKickoff() {
		resetFormation();
		for (int side = 0; side < 2; side++)
			for (int u = 0; u < 11; u++) {
				int[] unit = BattleAi.unitTable[side][u];
				// Position, unit[14..15] and target are made equal, so initRound's distance check
				// leaves them as they are.
				unit[0] = unit[14] = unit[18];
				unit[1] = unit[15] = unit[19];
				BattleAi.runAction(unit, side, 0, 0, 71);
			}
		BattleAi.ballState[0] = 8471;
		BattleAi.ballState[1] = 16007;
		BattleAi.ballState[2] = 0;
		BattleAi.stopMotion(BattleAi.ballState);
		// initRound places the formation once more, sets unit[24] and starts action 1 with
		// argument 4.
		initRound();
	}

	// the taker stands ready behind the spot; in a shoot-out the others wait in the centre circle
	public static void setupPenalty() {
		int[] taker = MatchController.setPieceTaker;
		boolean shootout = MatchController.gameMode == 3 || MatchController.turnIndex == 4;
		for (int side = 0; side < 2; side++)
			for (int u = 1; u < 11; u++) {
				int[] unit = BattleAi.unitTable[side][u];
				// The taker and units with unit[43] equal to 2 are left as they are.
				if (unit == taker || unit[43] == 2)
					continue;
				if (shootout) {
					// In a shoot-out, units 1..10 stand 400 apart from x 6871 to 10471, side 0 at
					// y 15207 and side 1 at 16807.
					unit[0] = 6471 + u * 400;
					unit[1] = 15207 + side * 1600;
					BattleAi.runAction(unit, side, unit[0], unit[1], 71);
				} else {
					BattleAi.runAction(unit, side, unit[18], unit[19], 71);
				}
			}
		if (shootout) {
			// The keeper facing the kick starts on his line, not on his way from the last spot.
			int[] keeper = BattleAi.unitTable[MatchController.currentSide ^ 1][0];
			keeper[0] = 8471;
			// Uses the same end limits, 256 and 31759, as computeUnitTarget.
			keeper[1] = BattleAi.ballState[1] > 16007 ? 31759 : 256;
		}
		if (taker != null) {
			// The taker stands 1000 from the ball on the side nearer 16007. taker[7] is passed as
			// the side, and taker[17] is set to 0 or 128, half a turn apart on the 256-step scale,
			// by which half y is in.
			int y = BattleAi.ballState[1] + (BattleAi.ballState[1] > 16007 ? -1000 : 1000);
			taker[0] = 8471;
			taker[1] = y;
			BattleAi.runAction(taker, taker[7], 0, 0, 12);
			taker[17] = y > 16007 ? 0 : 128;
		}
	}
}
