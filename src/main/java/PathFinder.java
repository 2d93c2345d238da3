/**
 * Broad-phase collision grid: buckets is a gridWidth by gridHeight array of linked Tile lists,
 * each cell 128 units square from originX/originY, holding the collidable entities whose bounds
 * touch that cell. addToBuckets and removeFromBuckets keep each entity's cached cell range (all -1
 * when absent) in step with those lists. A query is startSearch or initSearch followed by repeated
 * nextCandidate calls, which walk the covered cells and return each overlapping entity once,
 * setting found to the contact side and minDist to the depth. tryMove runs a nested query to test
 * a displacement, saving and restoring the search fields so an outer enumeration can resume.
 */
public final class PathFinder implements Scene {
	private static int minX;
	private static int minY;
	private static int maxX;
	private static int maxY;
	public static int found;
	public static int minDist;
	
	private static Entity searcher;

	public static Tile[] buckets;
	public static int originX, originY;
	public static int gridWidth;
	public static int gridHeight;

	private static int startCellX, startCellY;
	private static int endCellX, endCellY;
	private static int curCellX, curCellY; 
	private static Tile current;
	
	static int stamp; // search id, marks entities already visited

	private static int layerFilter;


	// direction: +-1 vertical, +-2 horizontal
	public static final boolean tryMove(Entity e, int direction, int distance, boolean isAllowed) {
		// Direction 2 moves right, -2 left, 1 up (y decreases) and -1 down; any other value leaves
		// the position unchanged.
		int newX = e.posX;
		int newY = e.posY;
		
		
		switch(direction) {
		case 2:
			newX = e.posX+distance;
			break;
		case -2:
			newX = e.posX-distance;
			break;
		case 1:
			newY = e.posY-distance;
			break;
		case -1:
			newY = e.posY+distance;
			break;
		}

		// With isAllowed the move is applied without any collision test.
		if(isAllowed)
		{
			e.setPosition(newX, newY);
			return true;
		}
		
		// save search state
		int minX_ = minX;
		int maxX_ = maxX;
		int minY_ = minY;
		int maxY_ = maxY;
		int found_ = found;
		int minDist_ = minDist;
		int startCellX_ = startCellX;
		int startCellY_ = startCellY;
		int endCellX_ = endCellX;
		int endCellY_ = endCellY;
		int curCellX_ = curCellX;
		int curCellY_ = curCellY;
		Entity searcher_ = searcher;
		Tile current_ = current;
		
		int dx = newX - e.posX;
		int dy = newY - e.posY;
					
		// The probe rectangle is the entity's own bounds shifted by the intended move.
		startSearch(e, e.getLeft()+dx, e.getTop()+dy, e.getWidth(), e.getHeight());
		
		//do enumeration
		boolean blocked = false;
		while(true) {
			Entity blocker = nextCandidate();
			if(blocker == null) break;
			// An entity of collisionType 1 only blocks downward moves; moving up or sideways
			// passes through it.
			if(blocker.collisionType == 1 && newY <= e.posY) continue;
			blocked = true;
			break;
		}
		
		// restore search state
		minX = minX_;
		maxX = maxX_;
		minY = minY_;
		maxY = maxY_;
		found = found_;
		minDist = minDist_;
		startCellX = startCellX_;
		startCellY = startCellY_;
		endCellX = endCellX_;
		endCellY = endCellY_;
		curCellX = curCellX_;
		curCellY = curCellY_;
		searcher = searcher_;
		current = current_;
		
		//get new stamp			
		stamp++;

		if(!blocked) {
			e.setPosition(newX, newY);
			return true;
		}

		return false;
	}

	/**
	 * The blocker is not used: e moves opposite to direction without a collision test, so
	 * direction 2 with distance 4 moves it 4 units left.
	 */
	public static final void nudge(Entity e, Entity blocker, int direction, int distance) {
		tryMove(e, -direction, distance, true);
	}
	
	public static final void startSearch(Entity e,
			int x, int y, // location to search
			int width, int height) {
		
		initSearch(e, x, y, width, height, e.layer);
	}

	public static final void initSearch(Entity e,
			int x, int y, // location to search
			int width, int height, int layer) {

		searcher = e;

		minX = x;
		minY = y;
		// Bounds are inclusive: x=10 with width 5 gives minX 10 and maxX 14.
		maxX = x + width - 1;
		maxY = y + height - 1;
		startCellX = toCellX(minX);
		startCellY = toCellY(minY);
		endCellX = toCellX(maxX);
		endCellY = toCellY(maxY);
		curCellX = startCellX;
		curCellY = startCellY;
		// Cell indices are clamped by toCellX and toCellY, so a rectangle outside the grid still
		// scans the edge cells.
		current = buckets[curCellX + curCellY*gridWidth];

		found = 0;

		layerFilter = layer;

		// A fresh stamp makes entities marked by earlier searches eligible again.
		stamp++;
	}

	/**
	 * Returns null once every cell in the range has been walked.
	 */
	public static final Entity nextCandidate() {
		while(true) {
			if(current == null) {
				curCellX++;
				if(curCellX > endCellX) {
					curCellX = startCellX;
					curCellY++;
					if(curCellY > endCellY) {
						return null;
					}
				}
				current = buckets[curCellX + curCellY*gridWidth];
			}
			else {
				Entity candidate = current.entity;
				current = current.next;

				// An entity spanning several cells sits in each cell's list; the stamp keeps it
				// from being tested twice.
				if(candidate.searchStamp == stamp) continue;
				if(candidate == searcher) continue;
				// A layer filter of -1 accepts entities on every layer.
				if(layerFilter != -1 && candidate.layer != layerFilter) continue;

				if(candidate.getTop() > maxY ||
						candidate.getLeft() > maxX ||
						minY > candidate.getBottom() ||
						minX > candidate.getRight()) {
					found = 0;
				}
				else {
					// For solid blocks the four overlap depths are compared and the smallest wins.
					// Example: search rows 100 to 149 against a block from 140 to 300 with wide
					// horizontal overlap gives top depth 10 and bottom depth 201, so found is -1
					// with minDist 10.
					if(candidate.collisionType == 0) { //block

						minDist = maxY - candidate.getTop() + 1;
						found = -1; // top boundary

						int newMinDist = candidate.getBottom() - minY + 1;
						if(newMinDist < minDist) {
							minDist = newMinDist;
							found = 1; // bottom boundary;
						}

						newMinDist = maxX - candidate.getLeft() + 1;
						if(newMinDist < minDist) {
							minDist = newMinDist;
							found = 2; // right boundary;
						}

						newMinDist = candidate.getRight() - minX + 1;
						if(newMinDist < minDist) {
							minDist = newMinDist;
							found = -2;// left boundary;
						}
					}
					else
					{
						// Other types are tested at the bottom-centre point of the search box
						// against a height profile of 48-unit columns, linearly interpolated.
						// Example: left 0, top 0, x=60, y=40, heights 10 then 30 give cell 1,
						// offset 12, distY1 30, distY2 30-20*12/48=25, so found -1 with minDist
						// 25.
						int y = maxY;
						int x = minX + (maxX-minX)/2;

						found = 0;
						if(x > candidate.getLeft() && x < candidate.getRight() && y > candidate.getTop() && y < candidate.getBottom())
						{
							int cell = (x - candidate.getLeft())/48;
							int offset = x - (candidate.getLeft()+cell*48);
							int distY1 = y - (candidate.getTop()+candidate.slopeHeights[cell]);
							int distY2 = distY1 - (candidate.slopeHeights[cell+1]-candidate.slopeHeights[cell])*offset/48;
							if(distY2 > 0) {
								found = -1;
								minDist = distY2;
							}
						}
					}
				}
				
				// Marked even when not overlapping so it is not retested from another cell in this
				// search.
				candidate.searchStamp = stamp;

				if(found != 0) {
					return candidate;
				}
			}
		}
	}
	
	public static final void clearBuckets() {
		for(int i = 0; i < buckets.length; i++) {
			buckets[i] = null;
		}
		
		// Restarting the stamp at 0 after the grid is emptied.
		stamp = 0;
	}
	
	/**
	 * Works incrementally: nothing happens unless the cell range changed; new Tiles are prepended
	 * only to newly covered cells, and the entity is unlinked from cells it no longer covers. With
	 * a cached range of -1, every covered cell gets a Tile.
	 */
	public static final void addToBuckets(Entity e) {
		if(!e.collidable) return;
		
		int minX = toCellX(e.getLeft());
		int minY = toCellY(e.getTop());
		int maxX = toCellX(e.getRight()	);
		int maxY = toCellY(e.getBottom());
		
		if(minX != e.cellMinX || maxX != e.cellMaxX || minY != e.cellMinY || maxY != e.cellMaxY) {
			
			for(int x = minX; x <= maxX; x++) {
			for(int y = minY; y <= maxY; y++) {
				if(x >= e.cellMinX && x <= e.cellMaxX && y >= e.cellMinY && y <= e.cellMaxY) continue;
				
				int cell = x + y*gridWidth;
				buckets[cell] = new Tile(e, buckets[cell]);
			}
			}
			
			// A cached cellMinX of -1 means the entity is in no cell, so there is nothing to
			// unlink.
			if(e.cellMinX != -1) {
				for(int x = e.cellMinX; x <= e.cellMaxX; x++) {
				for(int y = e.cellMinY; y <= e.cellMaxY; y++) {
					if(x >= minX && x <= maxX && y >= minY && y <= maxY) continue;
					
					int cell = x + y*gridWidth;
					
					Tile prev = null;
					Tile c = buckets[cell];
					while(c != null && c.entity != e) {
						prev = c;
						c = c.next;
					}
					
					if(c != null) {
						if(prev == null) {
							buckets[cell] = c.next;
						}
						else {
							prev.next = c.next;
						}
					}
				}
				}
			}
			
			e.cellMinX = minX;
			e.cellMaxX = maxX;
			e.cellMinY = minY;
			e.cellMaxY = maxY;
		}
	}

	private static final int toCellX(int x) {
		// Division truncates toward zero and the result is clamped to the grid: with originX 0,
		// x=300 gives cell 2 and x=-50 gives 0.
		int res = (x - originX)/ 128;
		if(res < 0) res = 0;
		if(res > gridWidth -1) res = gridWidth -1;
		return res;
	}

	private static final int toCellY(int y) {
		int res = (y - originY)/ 128;
		if(res < 0) res = 0;
		if(res > gridHeight -1) res = gridHeight -1;
		return res;
	}
	
	/**
	 * Unlinks the entity from every cell in its cached range, then sets the range to -1 so a later
	 * addToBuckets inserts it into every covered cell.
	 */
	public static final void removeFromBuckets(Entity e) {
		if(e.cellMinX == -1) return;
		
		int minX = e.cellMinX;
		int minY = e.cellMinY;
		int maxX = e.cellMaxX;
		int maxY = e.cellMaxY;
		
		for(int x = minX; x <= maxX; x++) {
			for(int y = minY; y <= maxY; y++) {
								
				int cell = x + y*gridWidth;
				
				Tile prev = null;
				Tile c = buckets[cell];
				while(c != null && c.entity != e) {
					prev = c;
					c = c.next;
				}
				
				if(c != null) {
					if(prev == null) {
						buckets[cell] = c.next;
					}
					else {
						prev.next = c.next;
					}
				}
					
			}
			}
		e.cellMaxY = -1;
		e.cellMaxX = -1;
		e.cellMinY = -1;
		e.cellMinX = -1;
	}
}
