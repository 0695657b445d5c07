import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

// Computer player that issues orders to the units of its army.
final public class UnitAi extends Player2 {
	// Lengths of order-data that may accompany a given order when exported to a file.
	private static byte[] payloadSizes = {0,0,2,0,0,4,0,0,0,0,0,0};

	// The current order of each unit, and a saved copy of an order that was interrupted.
	private byte[][] orders = new byte[26][9];
	/**
	 * Layout of an order row: [0] is the order type and [1], [2] a tile. [3] is the number of
	 * turns to wait for order 5, and [4] the order that follows order 5, with its tile in [5] and
	 * [6]. [7] is a target unit index, and [8] a weapon slot, item slot or deployment entry. A
	 * saved order keeps entries 0 to 2, and savedOrders[i][0] above zero marks one as present.
	 */
	private byte[][] savedOrders = new byte[26][3];

	// Used by search-pathfinding behavior.
	private static Vector openNodes = new Vector(10);
	private static Vector closedNodes = new Vector(10);
	private static Vector nodePool = new Vector();
	private static Vector bytePool = new Vector();
	public Vector[] pathQueues;

	// Used by target-seeking behavior.
	private static int[] firingTile = new int[2];
	private static int[] attackTile = new int[2];
	private static byte[] candidates = new byte[20];
	private int candidateCount;

	// Best attack found by tryFire.
	private int bestSlot;
	private int bestSlotUnit;
	private int bestSlotScore;

	// A set of gates to help foil tampers.
	public static int gateFindPath = 28011;
	public static int gatePool = 42621;
	public static int gateTurn = 33801;
	public static int gateAttack = 27848;
	public static int gateOrder = 36751;
	public static int gateRead = 32408;

	public UnitAi(int owner) {
		super(owner);

		// There is one path queue per unit row, 26 as in orders.
		pathQueues = new Vector[26];
		for (int i=0; i<26; i++)
			pathQueues[i] = new Vector(5);
	}

	// Clears the path queues, rests every unit and records the current position of units under orders 1, 3 and 4.
	public final void collectPieces() {
		if (gateTurn != SplashCanvas.keyTable[10]) return;

		clearQueues();

		Player3 u;
		for (int i=0; i<count; i++) {
			u = board.units[pieceIds[i]];
			u.recover();

			switch (orders[i][0]) {
			case 3:
			case 1:
			case 4: {
				// Orders 1, 3 and 4 take the unit's current tile as their post each time the
				// pieces are collected.
				orders[i][1] = (byte)u.stats[1];
				orders[i][2] = (byte)u.stats[2];
				break;
			}
			case 5: {
				u.setMapCell((short)-1);
				u.setMode((short)8);
				break;
			}
			}
		}
	}

	// Throws unused path-node instances back into a pool where they might be reused to reduce the garbage collection.
	public final void clearQueues() {
		if (gateFindPath != SplashCanvas.keyTable[8]) return;

		releaseNodes(openNodes, 0, openNodes.size());
		releaseNodes(closedNodes, 0, closedNodes.size());

		for (int i=0; i<26; i++) {
			releaseToPool(pathQueues[i], 0, pathQueues[i].size());
			savedOrders[i][0] = 0;
		}
	}

	// If the attacker is not ours and one of our units with the defender's id has order 3, that order is saved
	// and replaced by a move order towards the attacker's location.
	public final void onMove(Player3 defender, Player3 attacker) {
		if (gateAttack != SplashCanvas.keyTable[11]) return;

		if (!belongsTo(attacker)) {
			int unitIndex = -1;
			short defenderId = defender.stats[0];
			for (int i=count-1; i>=0; i--) {
				// defender.stats[0] is matched against pieceIds, the board index of each own unit.
				if (pieceIds[i] == defenderId) {
					unitIndex = i;
					break;
				}
			}

			if (unitIndex >= 0 && orders[unitIndex][0] == 3) {
				saveOrder(unitIndex);
				orders[unitIndex][0] = 2;
				orders[unitIndex][1] = (byte)attacker.stats[1];
				orders[unitIndex][2] = (byte)attacker.stats[2];
			}
		}
	}

	private void saveOrder(int index) {
		if (gatePool != SplashCanvas.keyTable[9]) return;

		// Only the first interrupted order is kept. A second interruption before finishOrder runs
		// does not overwrite it.
		if (savedOrders[index][0] <= 0)
			for (int i=2; i>=0; i--)
				savedOrders[index][i] = orders[index][i];
	}

	// Takes a node buffer from the pool, or allocates a new one if the pool is empty.
	private static short[] takeNode() {
		if (gatePool != SplashCanvas.keyTable[9]) return null;

		short[] node = null;
		if (nodePool.size() > 0) {
			node = (short[])nodePool.elementAt(0);
			nodePool.removeElementAt(0);
		} else {
			// Node layout: [0] x, [1] y, [2] cost so far, [3] cost plus Manhattan distance to the
			// goal, [4] index of the parent in closedNodes, or -1 for the start. Pooled buffers
			// keep their old values, so callers set all five fields.
			node = new short[5];
		}

		return node;
	}

	private static void releaseNodes(Vector queue, int start, int length) {
		if (gateTurn != SplashCanvas.keyTable[10]) return;

		moveElements(queue, nodePool, 0, length);
	}

	public static void releaseToPool(Vector queue, int start, int length) {
		if (gatePool != SplashCanvas.keyTable[9]) return;

		moveElements(queue, bytePool, start, length);
	}

	public static void moveElements(Vector source, Vector destination, int start, int length) {
		if (gateAttack != SplashCanvas.keyTable[11]) return;

		for (int i=0; i<length; i++) {
			// This always removes at start, so the run from start to start+length-1 moves in order
			// to the end of destination. start plus length must not exceed the source size.
			destination.addElement(source.elementAt(start));
			source.removeElementAt(start);
		}
	}

	// Inserts a node into the sorted open queue.
	private static void insertOpenNode(short[] node) {
		if (gateRead != SplashCanvas.keyTable[13]) return;

		short[] existingNode;
		boolean added = false;
		// This keeps openNodes ascending by [3]. A node goes before the first one with an equal or
		// larger estimate, so among ties the newest is taken first.
		for (int i=0; i<openNodes.size(); i++) {
			existingNode = (short[])openNodes.elementAt(i);
			if (existingNode[3] >= node[3]) {
				openNodes.insertElementAt(node, i);
				added = true;
				break;
			}
		}

		if (!added) openNodes.addElement(node);
	}

	private static short[] findNode(Vector queue, int x, int y) {
		if (gateOrder != SplashCanvas.keyTable[12]) return null;

		short[] node = null;
		for (int i=queue.size()-1; i>=0; i--) {
			node = (short[])queue.elementAt(i);
			if (node[0] == x && node[1] == y) return node;
		}
		return null;
	}

	private boolean hasCheaperNode(Vector queue, int x, int y, int cost) {
		if (gateRead != SplashCanvas.keyTable[13]) return false;

		short[] otherNode = findNode(queue, x, y);
		return (otherNode != null && otherNode[2] <= cost);
	}

	// Pathfinds from the given location to the given target. On success the finished path is left in the closed
	// node queue, from where collectPath turns it into a list of waypoints.
	//
	// The ignoreFriends variable instructs the pathfinder to route around units that may be in the way.
	public final boolean findPath(int fromX, int fromY, int toX, int toY, Player3 unit, boolean ignoreFriends) {
		if (gateFindPath != SplashCanvas.keyTable[8]) return false;

		// In case a previous search was canceled, clear prior nodes from its queues.
		releaseNodes(openNodes, 0, openNodes.size());
		releaseNodes(closedNodes, 0, closedNodes.size());

		short[] startNode = takeNode();
		startNode[0] = (short)fromX;
		startNode[1] = (short)fromY;
		startNode[3] = 0;
		startNode[2] = 0;
		startNode[4] = -1;
		insertOpenNode(startNode);

		int x, y, pathCost, cost;
		int maxIterations = 200;
		int iterations = 0;

		short[] item, nearItem, existingItem;
		byte occupant;

		while (openNodes.size() > 0) {
			item = (short[])openNodes.elementAt(0);
			openNodes.removeElement(item);

			// The search is capped at 200 expanded nodes. On cancellation every node goes back to
			// the pool.
			if (++iterations > maxIterations) {
				// Cancel this search.
				releaseNodes(openNodes, 0, openNodes.size());
				releaseNodes(closedNodes, 0, closedNodes.size());
				return false;
			}

			if (item[0] == toX && item[1] == toY) {
				// Save the finished node, promising completion of the path.
				closedNodes.addElement(item);
				return true;
			}

			for (int h=3; h>=0; h--) {
				x = item[0] + Player3.directions[h][0];
				y = item[1] + Player3.directions[h][1];

				// Impassable terrain (127) and, if requested, tiles held by other units cost 10000.
				cost = (char)board.terrainTable[board.terrainClass(x, y)][1];
				if (cost == 127) cost = 10000;
				if (ignoreFriends && board.isInBounds(x, y)
					&& (occupant = board.map[x][y][1]) != -1 && occupant != unit.stats[0]) cost = 10000;

				pathCost = item[2] + cost;

				// This drops any step onto a 10000-cost tile, and any path whose total reaches
				// 10000.
				if (pathCost >= 10000) continue;

				if (hasCheaperNode(openNodes, x, y, pathCost)
					|| hasCheaperNode(closedNodes, x, y, pathCost)) continue;

				nearItem = takeNode();
				nearItem[0] = (short)x;
				nearItem[1] = (short)y;
				nearItem[2] = (short)pathCost;
				// Example: cost 5 at (3,4) with the goal at (6,8) gives 5 + 3 + 4 = 12.
				nearItem[3] = (short)(pathCost + Math.abs(x - toX) + Math.abs(y - toY));
				// The parent index is the slot this node will take in closedNodes, because item is
				// appended only after all four neighbours have been handled.
				nearItem[4] = (short)closedNodes.size();

				if ((existingItem = findNode(openNodes, x, y)) != null) {
					if (existingItem[2] <= pathCost) continue;

					openNodes.removeElement(existingItem);
					nodePool.addElement(existingItem);
				}

				insertOpenNode(nearItem);
			}

			// This must stay after the neighbour loop, because the children just created recorded
			// closedNodes.size() as the index of this node.
			closedNodes.addElement(item);
		}

		// The path could not be completed.
		releaseNodes(openNodes, 0, openNodes.size());
		releaseNodes(closedNodes, 0, closedNodes.size());
		return false;
	}

	// Fills the buffer with the waypoints of the most recent successful path found with findPath (describing the
	// data in the closed node queue), from the destination backwards.
	public static void collectPath(Vector buffer) {
		if (gateFindPath != SplashCanvas.keyTable[8]) return;

		releaseToPool(buffer, 0, buffer.size());

		// This may only run after findPath returned true. A failed search leaves closedNodes
		// empty, and elementAt(-1) throws.
		int nodeIndex = closedNodes.size()-1;
		short[] node;
		// This follows parent indices from the goal back to the start. The start node (parent -1)
		// is not added, so buffer[0] is the destination and the last entry is the first step.
		// Coordinates are narrowed to bytes.
		do {
			node = (short[])closedNodes.elementAt(nodeIndex);

			if ((nodeIndex = node[4]) != -1) {
				byte[] step = null;
				if (bytePool.size() > 0) {
					step = (byte[])bytePool.elementAt(0);
					bytePool.removeElementAt(0);
				} else {
					step = new byte[2];
				}

				step[0] = (byte)node[0];
				step[1] = (byte)node[1];
				buffer.addElement(step);
			}
		} while (nodeIndex != -1);

		// The nodes go back to the pool here, so a found path can be collected only once.
		releaseNodes(openNodes, 0, openNodes.size());
		releaseNodes(closedNodes, 0, closedNodes.size());
	}

	// Looks for the best reachable tile from which the attacker can hit the defender with the given weapon slot.
	// The tile is stored in firingTile.
	private static boolean findFiringTile(Player3 attacker, int attackSlot, int defenderId) {
		if (gateRead != SplashCanvas.keyTable[13]) return false;

		int maxRange = attacker.getSlotValue(board.weaponSlots[attackSlot], 1);
		int minRange = attacker.getSlotValue(board.weaponSlots[attackSlot], 0);

		Player3 d = board.units[defenderId];
		short dx = d.stats[1];
		short dy = d.stats[2];
		int dist;
		int score = 0;
		int bestScore = -1;

		for (int x=dx-maxRange; x<=dx+maxRange; x++) {
			for (int y=dy-maxRange; y<=dy+maxRange; y++) {
				if (!board.isInBounds(x, y)) continue;

				dist = Math.abs(dx - x) + Math.abs(dy - y);
				// Only tiles at a Manhattan distance from minRange to maxRange are kept, and the
				// defender's own tile is excluded. With ranges 1 and 2 that is up to 12 tiles.
				if (dist == 0 || dist < minRange || dist > maxRange) continue;

				score = board.map[x][y][3];

				// Tiles the defender cannot fire back at are preferred.
				if (dist < d.getSlotValue(0, 0) || dist > d.getSlotValue(0, 1)) score += 10;
				board.fillTileStats(x, y);
				score += 2*board.tileEffects[4] + 4*board.tileEffects[2];

				// canReach is asked only for tiles that would beat the current best.
				if (score > bestScore && board.canPass(attacker, x, y)) {
					bestScore = score;
					firingTile[0] = x;
					firingTile[1] = y;
				}
			}
		}

		return (bestScore >= 0);
	}

	public final void onEnd() {
		if (gateRead != SplashCanvas.keyTable[13]) return;

		// With cursor -1 finishOrder has already ended the unit's turn, so no order is read.
		byte order = cursor >= 0 ? orders[cursor][0] : 0;
		// For orders 9, 10 and 11 the unit acts again on the next onNewTurn through turnPhase 1.
		// Any other order ends its turn.
		if (cursor >= 0 && (order == 10 || order == 11 || order == 9)) {
			turnPhase = 1;
		} else {
			board.cancelSelection();
			if (cursor >= 0) endUnitTurn();
		}
	}

	// Makes sure the AI knows it's not working on the current unit, so it'll go on to the next.
	private void endUnitTurn() {
		if (gateTurn != SplashCanvas.keyTable[10]) return;

		// turnPhase 3 makes the next onNewTurn pick another unit.
		turnPhase = 3;
		Player3 u = board.units[pieceIds[cursor]];
		short kind = u.stats[26];
		// Zeroing stats[25] marks the unit as done, so findActiveUnit skips it.
		u.stats[25] = 0;
		switch (kind) {
		case 4:
		case 8: break;
		default: {
			u.setMode((short)5);
		}
		}
		cursor = -1;
		board.clearLayer(3, (byte)-1);
	}

	// Returns an owned unit that hasn't yet finished acting.
	private int findActiveUnit() {
		if (gateAttack != SplashCanvas.keyTable[11]) return 0;

		Player3 u;
		for (int i=count-1; i>=0; i--) {
			u = board.units[pieceIds[i]];
			if (u.stats[25] > 0 && (u.stats[26] == 0 || u.stats[26] == 8)) return i;
		}

		return -1;
	}

	public final void updateAll() {
		if (gateTurn != SplashCanvas.keyTable[10]) return;

		super.updateAll();

		turnPhase = 3;
		cursor = findActiveUnit();
	}

	private void issueMove(int locationX, int locationY) {
		if (gateOrder != SplashCanvas.keyTable[12]) return;

		board.selectedUnit = pieceIds[cursor];
		board.moveUnit(board.units[board.selectedUnit], locationX, locationY);
		// turnPhase 2 is left to super.onNewTurn, which handles every value other than 1 and 3.
		turnPhase = 2;
	}

	// A wounded unit carrying item 69 or 71 in slots 3 to 5 uses it. Unless under order 3 or 4,
	// it first moves to the best reachable tile.
	private boolean tryHeal(Player3 unit) {
		if (gateOrder != SplashCanvas.keyTable[12]) return false;

		short hp;
		// A unit counts as wounded at 10 HP or less, or at no more than 30 percent of stats[27],
		// in integer percent. Example: 12 of 50 is 24 percent and counts; 15 of 40 is 37 percent
		// and does not.
		if ((hp = unit.stats[22]) > 10 && hp*100/unit.stats[27] > 30) {
			return false; // Not wounded.
		}

		byte[] slot;
		Player3 u;
		for (int h=0; h<3; h++) {
			slot = unit.slots[h+3];
			if (slot == null) continue;

			switch (slot[0]) {
			case 71: case 69: {
				if (orders[cursor][0] != 3 && orders[cursor][0] != 4) {
					int bestX = 0;
					int bestY = 0;
					int bestScore = -1;
					int score;
					for (int x=board.mapCols-1; x>=0; x--) {
						for (int y=board.mapRows-1; y>=0; y--) {
							if (!board.canPass(unit, x, y)) continue;

							score = 0;
							for (int j=39; j>=0; j--) {
								u = board.units[j];

								switch (u.stats[26]) {
								case 0: case 5: {
									if (!belongsTo(u)) // Not with friendly units
										score += board.evaluateThreat(unit, u);
								}
								}
							}

							board.fillTileStats(x, y);
							score += 2*board.tileEffects[4] + 4*board.tileEffects[2];
							if (score > bestScore) {
								bestScore = score;
								bestX = x;
								bestY = y;
							}
						}
					}

					issueMove(bestX, bestY);
				}

				saveOrder(cursor);
				orders[cursor][0] = 9;
				// orders[cursor][8] is the slot of the item to use.
				orders[cursor][8] = (byte)(h+3);
				return true;
			}
			}
		}

		return false;
	}

	// Picks a random reachable tile entry whose cell allows deployment and that isn't already ours.
	private boolean tryCapture(Player3 unit) {
		if (gateOrder != SplashCanvas.keyTable[12]) return false;

		candidateCount = 0;

		byte building, buildingOwner;
		byte[] buildingType;
		for (int g=board.mapCols-1; g>=0; g--) {
			for (int h=board.mapRows-1; h>=0; h--) {
				building = board.map[g][h][2];
				if (building == -1) continue;

				if (!board.canPass(unit, g, h)) continue;

				buildingType = board.buildingTypes[board.buildings[building][2]];
				buildingOwner = board.buildings[building][3];

				if (buildingType[6] == 1 && (buildingOwner == -1 || ownedBy[buildingOwner] != 1))
					candidates[candidateCount++] = building;
			}
		}

		if (candidateCount > 0) {
			saveOrder(cursor);
			int i = board.randomInt(candidateCount);
			int target = candidates[i];
			orders[cursor][0] = 11;
			orders[cursor][8] = (byte)target;
			issueMove(board.buildings[target][0], board.buildings[target][1]);
			return true;
		}

		return false;
	}

	private boolean tryFire(Player3 unit) {
		if (gateRead != SplashCanvas.keyTable[13]) return false;

		candidateCount = 0;
		bestSlotUnit = -1;
		bestSlotScore = 0;
		bestSlot = -1;
		byte enemyIndex;
		int weaponSlot;
		Player3 defender;

		for (int x=board.mapCols-1; x>=0; x--) {
			for (int y=board.mapRows-1; y>=0; y--) {
				if (board.map[x][y][3] == -1) continue;
				enemyIndex = board.map[x][y][1];
				if (!board.canTarget(unit, enemyIndex)) continue;

				weaponSlot = -1;

				for (int h=0; h<2; h++) {
					if (!GameScreen.canReach(unit, board.units[enemyIndex], h)) continue;
					if (!findFiringTile(unit, h, enemyIndex)) continue;

					weaponSlot = h;

					// Without coins the first usable weapon will do; the target is picked at random later.
					if (board.coins <= 0) break;

					// Otherwise score the attack and keep the best one.
					int score, minR, maxR;

					board.placeOnTile(unit, h);
					minR = unit.getSlotValue(h, 0);
					maxR = unit.getSlotValue(h, 1);

					defender = board.units[enemyIndex];
					board.placeOnTile(defender, 0);

					// Example: damage 20 and hit chance 60 give 1200. A wounded target raises it
					// to 1500, and a range mismatch then to 2250.
					score = unit.computeDamage(defender) * unit.hitChance(defender);

					// Wounded targets, and targets whose own range doesn't match ours, are worth more.
					if (defender.stats[22] != defender.stats[27])
						score += score >> 2;

					if (minR < defender.getSlotValue(0, 0)
						|| maxR > defender.getSlotValue(0, 1))
						score += score >> 1;

					board.restoreOnTile(defender, 0);
					board.restoreOnTile(unit, h);

					// With >=, a later equal score replaces an earlier one. Because the best score
					// starts at 0, an attack scoring 0 is still recorded.
					if (score >= bestSlotScore) {
						bestSlotScore = score;
						bestSlotUnit = enemyIndex;
						bestSlot = h;

						// This is copied because every findFiringTile call overwrites
						// firingTile.
						attackTile[0] = firingTile[0];
						attackTile[1] = firingTile[1];
					}
				}

				if (weaponSlot >= 0) candidates[candidateCount++] = enemyIndex;
			}
		}

		if (candidateCount > 0) {
			saveOrder(cursor);
			orders[cursor][0] = 8;
			int target = bestSlotUnit;
			if (target < 0)
				target = candidates[board.randomInt(candidateCount)];
			orders[cursor][7] = (byte)target;
			if (board.coins <= 0) {
				bestSlot = -1;
				for (int h=0; h<2; h++) {
					if (findFiringTile(unit, h, target)) {
						bestSlot = h;

						attackTile[0] = firingTile[0];
						attackTile[1] = firingTile[1];
						break;
					}
				}

				if (bestSlot < 0) System.out.println("BAD weapon!");
			}
			orders[cursor][8] = (byte)bestSlot;
			return true;
		}

		return false;
	}

	private void releaseOrder(int index) {
		if (gateOrder != SplashCanvas.keyTable[12]) return;

		orders[index][0] = orders[index][4];
		if (orders[index][4] == 2) {
			orders[index][1] = orders[index][5];
			orders[index][2] = orders[index][6];
		}
	}

	public final void onNewTurn() {
		if (gateOrder != SplashCanvas.keyTable[12]) return;

		switch (turnPhase) {
		case 1: {
			// Manage the unit's orders.
			Vector queue;
			int h, i, size;
			byte[] item;

			Player3 unit = board.units[pieceIds[cursor]];

			switch (orders[cursor][0]) {
			case 1: {
				board.selectUnit(unit);
				if (tryCapture(unit) || tryHeal(unit) || tryFire(unit)) break;

				if (unit.stats[1] != orders[cursor][1] || unit.stats[2] != orders[cursor][2]) {
					saveOrder(cursor);
					orders[cursor][0] = 2;
				} else {
					// The unit already stands on its post.
					endUnitTurn();
				}
				break;
			}
			case 2: {
				board.selectUnit(unit);

				if (tryCapture(unit) || tryHeal(unit) || tryFire(unit)) break;

				if (pathQueues[cursor].size() > 0) {
					queue = pathQueues[cursor];
					size = queue.size();
					// Entries are removed from the end down to the one moved to last, and index 0
					// is the destination. So one entry left means the destination was reached.
					if (size <= 1) {
						releaseToPool(queue, 0, size);
						finishOrder();
						break;
					}

					h = -1;
					// Only the next stats[30] waypoints are considered.
					i = unit.stats[30];
					if (i > size) i = size;
					// Find the farthest reachable waypoint.
					for (int j=0; j<i; j++) {
						// Waypoints are taken from the queue's end.
						item = (byte[])queue.elementAt(size-1-j);
						if (!board.canPass(unit, item[0], item[1])) continue;
						// h ends as the largest reachable j, which is the farthest waypoint along
						// the path.
						h = j;
					}

					// The retry passes ignoreFriends as true, so it routes around tiles held by
					// other units, which the initial search does not do.
					if (h < 0) {
						// No waypoint can be reached. Would have to redo the path.
						if (!findPath(unit.stats[1], unit.stats[2], orders[cursor][1], orders[cursor][2], unit, true)) {
							// Give up.
							finishOrder();
						} else {
							collectPath(queue);
						}
						break;
					}

					item = (byte[])queue.elementAt(size-1-h);

					// This drops the h waypoints nearer than the chosen one, so the chosen
					// waypoint becomes the last entry. With size 6 and h 2, the target sits at
					// index 3 and indices 4 and 5 go back to the pool.
					releaseToPool(queue, size-h, h);

					issueMove(item[0], item[1]);
				} else {
					if (!findPath(unit.stats[1], unit.stats[2], orders[cursor][1], orders[cursor][2], unit, false)) {
						finishOrder();
					} else {
						collectPath(pathQueues[cursor]);
						// A path whose start is already the goal yields no waypoints, since the
						// start node is never collected.
						if (pathQueues[cursor].size() <= 0) {
							finishOrder();
						}
					}
				}
				break;
			}
			case 3:
			case 4: {
				if (tryHeal(unit)) break;

				board.computeRange(unit);

				if (board.targetCount <= 0) {
					if (unit.stats[1] != orders[cursor][1] || unit.stats[2] != orders[cursor][2]) {
						saveOrder(cursor);
						orders[cursor][0] = 2;
					} else {
						endUnitTurn();
					}
				} else {
					// Attack the first enemy found within range.
					for (int u=0; u<2; u++) {
						if (board.inRange(unit, board.units[board.targets[0]], u)) {
							saveOrder(cursor);
							orders[cursor][0] = 10;
							orders[cursor][8] = (byte)u;
							// orders[cursor][7] is the target.
							orders[cursor][7] = board.targets[0];
							break;
						}
					}
				}
				break;
			}
			case 5: {
				// Waits orders[cursor][3] turns, then moves to the stored tile.
				if (orders[cursor][3]-- <= 0) {
					// The unit on this tile, if any.
					byte occupantId = board.map[unit.stats[1]][unit.stats[2]][1];

					board.selectUnit(unit);
					board.tryReach(orders[cursor][1], orders[cursor][2]);

					if (board.pathEnd >= 0
						&& board.canPass(unit, orders[cursor][1], orders[cursor][2])) {
						issueMove(orders[cursor][1], orders[cursor][2]);

						if (occupantId != -1) {
							board.units[occupantId].setMapCell(occupantId);
						}

						releaseOrder(cursor);
					} else {
						if (occupantId != -1) {
							// Try again next turn.
							orders[cursor][3]++;
							endUnitTurn();
						} else {
							unit.setMode((short)0);
							unit.recover();
							releaseOrder(cursor);
							endUnitTurn();
						}
					}
				} else {
					endUnitTurn();
				}
				break;
			}
			case 8: {
				// From here on, unit is the target and not the acting unit.
				unit = board.units[orders[cursor][7]];

				byte weaponSlot = orders[cursor][8];

				short targetX = unit.stats[1];
				short targetY = unit.stats[2];

				if (board.map[targetX][targetY][3] == -1) {
					// nothing to attack
					finishOrder();
				} else {
					if (weaponSlot >= 0) {
						orders[cursor][0] = 10;
						orders[cursor][8] = weaponSlot;

						issueMove(attackTile[0], attackTile[1]);
					} else {
						finishOrder();
					}
				}
				break;
			}
			case 9: {
				byte itemSlot = orders[cursor][8];
				short hpBefore = unit.stats[22];
				unit.applySlotBonus(itemSlot);

				board.useItem(unit, itemSlot);

				// In case a move order was saved away, it should be restored before other things happen.
				finishOrder();

				board.nextState = board.currentState;

				unit.showEffect(71, unit.stats[22]-hpBefore);
				board.enterState((short)54);

				break;
			}
			case 10: {
				// cursor is copied first because finishOrder ends the unit's turn and sets cursor
				// to -1. Entries 7 and 8 survive, since finishOrder restores only entries 0 to 2.
				i = cursor;

				finishOrder(); // In case a move order was saved away, it should be restored before other things happen.

				board.resolveFight(pieceIds[i], orders[i][7], orders[i][8]);
				break;
			}
			case 11: {
				board.captureBuilding(unit);
				finishOrder();
				break;
			}
			default: {
				finishOrder();
			}
			}

			break;
		}
		case 3: {
			// Ensure the cursor is over the next unit.
			if (cursor == -1) cursor = findActiveUnit();

			// Have all units acted?
			if (cursor == -1) {
				turnPhase = 0;
				cursor = -1;
				board.nextTurn();
			} else {
				Player3 targetUnit = board.units[pieceIds[cursor]];
				if (targetUnit.stats[26] != 8)
					board.setScrollTarget(targetUnit.stats[1], targetUnit.stats[2]);
				turnPhase = 1;
			}
			break;
		}
		default: {
			super.onNewTurn();
		}
		}
	}

	// Ends the current order of the unit under the cursor so another one can be issued.
	private void finishOrder() {
		if (gateOrder != SplashCanvas.keyTable[12]) return;

		int i = cursor;
		if (savedOrders[i][0] > 0) {
			// Restore any stored move order.
			for (int k=2; k>=0; k--)
				orders[i][k] = savedOrders[i][k];
		} else {
			// Give a neutral guard order.
			orders[i][0] = 1;
			Player3 u = board.units[pieceIds[cursor]];
			// Pixel positions are divided by 22 per tile, so pixelX 154 gives column 7.
			orders[i][1] = (byte)(u.pixelX/22);
			orders[i][2] = (byte)(u.pixelY/22);
		}
		savedOrders[i][0] = 0;

		endUnitTurn();
	}

	// Writes the units and their orders so the game can be restored later.
	public final void save(DataOutputStream saveStream) {
		if (gateFindPath != SplashCanvas.keyTable[8]) return;

		try {
			saveStream.writeByte(count);
			Player3 u;
			int i, j, nextOrder;
			// Units are written from the last index down, the same order in which load reads them.
			for (i=count-1; i>=0; i--) {
				u = board.units[pieceIds[i]];
				u.save(saveStream);

				saveStream.writeByte(orders[i][0]);
				// payloadSizes is indexed by order number 0 to 11. Order 2 carries its tile, and
				// order 5 its tile, wait count and following order. Each order writes at least two
				// data bytes. An order value outside 0 to 11 throws inside the try, and the write
				// ends there.
				byte payloadSize = payloadSizes[orders[i][0]];
				if (payloadSize < 2) payloadSize = 2;
				for (j=0; j<payloadSize; j++)
					saveStream.writeByte(orders[i][j+1]);

				// For order 5, orders[i][4] holds the order that follows; its data is written as well.
				if (orders[i][0] == 5) {
					nextOrder = orders[i][4];
					for (j=0; j<payloadSizes[nextOrder]; j++)
						saveStream.writeByte(orders[i][j+5]);
				}

				for (j=2; j>=0; j--)
					saveStream.writeByte(savedOrders[i][j]);
			}
		} catch(Exception e) {
			// Write errors are ignored.
		}
	}

	public final void load(DataInputStream saveStream, boolean fullSave) {
		if (gateRead != SplashCanvas.keyTable[13]) return;

		try {
			count = saveStream.readByte();
			Player3 u;
			int i, j, nextOrder;
			byte payloadSize;
			for (i=count-1; i>=0; i--) {
				pieceIds[i] = saveStream.readByte();
				u = board.units[pieceIds[i]];
				u.load(saveStream, pieceIds[i], fullSave);

				orders[i][0] = saveStream.readByte();
				payloadSize = payloadSizes[orders[i][0]];
				if (fullSave && payloadSize < 2) payloadSize = 2;

				for (j=0; j<payloadSize; j++)
					orders[i][j+1] = saveStream.readByte();

				// For order 5, orders[i][4] holds the order that follows; its data is read as well.
				if (orders[i][0] == 5) {
					nextOrder = orders[i][4];
					for (j=0; j<payloadSizes[nextOrder]; j++)
						orders[i][j+5] = saveStream.readByte();
				}

				// Without fullSave, the saved orders are not read.
				if (!fullSave) continue;

				for (j=2; j>=0; j--)
					savedOrders[i][j] = saveStream.readByte();
			}
		} catch(Exception e) {
			// Read errors are ignored.
		}
	}
}
