/*
 * Records directed links between numbered ids and, whenever a link meets its reverse, pairs the
 * two into a SequenceItem that scores how their measurement grids line up. link is the entry
 * point: with both grids it stores one link, and without grids it also stores a grid-less reverse
 * so that a pair forms at once. addLink appends every link to links and scans earlier links for
 * the reverse, adding at most one pair per call, with the link that leaves origin placed first.
 * findPair and pairIndex then look pairs up by their two ids.
 */
package com.lordedex.audio;

import java.util.ArrayList;

public class SequenceTable {
	private int origin;
	/**
	 * Every link passed to addLink, in arrival order; duplicates are kept, and lookups scan from
	 * the front.
	 */
	ArrayList<Link> links = new ArrayList<Link>();
	/**
	 * One entry per link that met an earlier stored reverse, in the order the pairs formed.
	 */
	ArrayList<SequenceItem> pairs = new ArrayList<SequenceItem>();

	/**
	 * origin sets the order inside each pair: the link whose from id equals it becomes the first
	 * link of the SequenceItem.
	 */
	public SequenceTable(int origin) {
		this.origin = origin;
	}
	
	/**
	 * Throws IndexOutOfBoundsException while no pair exists, so callers should first see link or
	 * addLink return true.
	 */
	public SequenceItem lastPair() {
		return pairs.get(pairs.size() - 1);
	}
	
	/**
	 * True when no stored link runs from the first id to the second. The direction matters.
	 */
	public boolean isUnlinked(int from, int to) {
		for (Link l : links) {
			if (to == l.getToId() && from == l.getFromId()) {
				return false;
			}
		}
		
		return true;
	}
	/**
	 * 
	 * @return true if a new  pair is formed, false otherwise
	 */
	public boolean link(int from, int to, int configCode, 
			MeasurementPair fromG,
			MeasurementPair toG) {
		boolean ret = false;
		// Both grids are needed for the link to carry measurements; with only one of them the link
		// is treated as grid-less.
		boolean gridsLinked = (fromG != null && toG != null);
		Link link = new Link(from, to, configCode, fromG, toG);
		if(gridsLinked) {
			ret = addLink(link);
		} else {
			//check reverse 
			//for reverse direction we only need to do this once
			if (isUnlinked(to, from)) {
				// This cannot form a pair, since the reverse was just found missing; it only
				// stores the link so that the reverse added next has something to match.
				addLink(link);
				// The synthetic reverse has no grids, so the pair it forms is never valid, but
				// findPair can still locate the two ids.
				link = new Link(to, from, configCode, null, null);
			}
			// When the reverse already existed, this adds the original link and pairs it with that
			// reverse; otherwise it adds the synthetic reverse, which pairs with the link stored
			// just above.
			ret = addLink(link);
		}
		
		return ret;
	}
	
	public boolean addLink(Link link) {
		boolean ret = false;
		
		// Because of the break, only the first stored reverse is paired, so one call yields at
		// most one new pair.
		for (Link l : links) {
			if (link.getToId() == l.getFromId() &&
					link.getFromId() == l.getToId()) {
				//new pair
				SequenceItem item = null;
				// Example: with origin 0, storing 0->3 and then adding 3->0 gives
				// SequenceItem(0->3, 3->0), so the pair has fromId 0 and toId 3 in either arrival
				// order.
				if (l.getFromId() == origin) {
					item = new SequenceItem(l, link);
				} else {
					//swap loopback to get from ori to other
					item = new SequenceItem(link, l);
				}
				pairs.add(item);
				ret = true;
				break;
			}
		}
		// The link is stored even when it completes a pair, so a later duplicate of the reverse
		// can pair with it again.
		links.add(link);
		
		return ret;
	}
	
	public SequenceItem findPair(int fromId, int toId) {
		// The first match wins when the same ids were paired more than once.
		for (SequenceItem item : pairs) {
			if (item.getFromId() == fromId && item.getToId() == toId) {
				return item;
			}
		}
		return null;
	}
	
	public int pairIndex(int fromId, int toId) {
		for (SequenceItem item : pairs) {
			if (item.getFromId() == fromId && item.getToId() == toId) {
				return item.getSideIndex();
			}
		}
		// -1 also comes back from a matching pair that is not valid, because its side indexes keep
		// their initial -1.
		return -1;
	}

	/**
	 * Scores one pair of opposite links, where a runs from fromId to toId and b runs back; the
	 * best combination of their grid axes is chosen once, in the constructor.
	 */
	public class SequenceItem {
		//grid coordinate cross product. 2x2 corners
		private int[][][][] lowBounds = new int[2][2][2][2];
		private int[][][][] spans = new int[2][2][2][2];
		private int[][][][] weights = new int[2][2][2][2];
		private long stampA = -1;
		private int axisA, axisB;
		private int indexA = -1;
		private int indexB = -1;
		private int bestLow;
		private int bestSpan;
		private int bestWeight;
		private int bestI;
		private int bestJ;
		private int fromId;
		private int toId;
		private boolean valid;
		
		public SequenceItem(Link a, Link b) {
			fromId = a.getFromId();
			// b starts where a ends, so its from id is the pair's to id.
			toId = b.getFromId();
			// A pair that includes a grid-less link ends up invalid, with the best fields left at
			// 0 and both side indexes at -1.
			if (a.hasGrids() && b.hasGrids()) {
				//the diff approach
				int dirA = a.getDirection();
				int dirB = b.getDirection();
				int[][][][] diffs = new int[2][2][2][2];
				int[][] da = a.getDiffs();
				int[][] db = { b.getDiffs()[0].clone(), b.getDiffs()[1].clone() };
				int[][] ra = a.getMidpoints();
				int[][] rb = b.getMidpoints();
				float ratio = 0;
				int[] configA = AudioEngine.getInstance().decodeConfig(a.getConfigCode());
				int[] configB = AudioEngine.getInstance().decodeConfig(b.getConfigCode());
				
				// Float division: config values 48 and 96 give 0.5, which halves b's axis and
				// diffs before they are truncated back to int.
				ratio = (float)configA[0] / configB[0];	
				axisA = a.getAxis();
				axisB = b.getAxis();
				// Integer.MAX_VALUE marks an axis with no value; it is left unscaled so the
				// isUsable checks still recognise it.
				if (axisB != Integer.MAX_VALUE) {
					axisB = (int)(axisB * ratio);
				}
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 2; j++) {
						//adjust diffs to be under b layout					
						if (db[i][j] != -1) {
							// Scales a copy, so b's own diffs stay as measured for a later pair.
							// Entries of -1 are skipped so they still mark invalid cells.
							db[i][j] = (int)(db[i][j] * ratio);
						}
					}
				}
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 2; j++) {
						for (int k = 0; k < 2; k++) {
							for (int l = 0; l < 2; l++) {
								// The index order is a's to axis, a's from axis, b's to axis, b's
								// from axis; a -1 in either link marks the whole combination
								// invalid.
								if (da[i][j] == -1 || db[k][l] == -1) {
									//something is not valid
									lowBounds[i][j][k][l] = -1;
									spans[i][j][k][l] = -1;
									weights[i][j][k][l] = -1;
								} else {
									//standard correction factor
									weights[i][j][k][l] = (da[i][j] + db[k][l]) / 2;
									spans[i][j][k][l] = (ra[i][j] + rb[k][l]) / 2;
								}
							}
						}
					}
				}
				
				bestLow = bestSpan = bestWeight = bestI = bestJ =-1;
				// Only the diagonal cells [i][i][j][j], where each link uses the same axis on both
				// ends, are compared; a direction of -1 lets both axes compete, otherwise only
				// that axis is tried.
				for (int i = 0; i < 2; i++) {
					if (dirA != -1 && i != dirA) {
						continue;
					}
					for (int j = 0; j < 2; j++) {
						if (dirB != -1 && j != dirB) {
							continue;
						}
						// The strict comparison against a start of -1 skips invalid cells and
						// keeps the earlier i on a tie, so spans of 40 at i=0 and i=1 keep i=0.
						if (spans[i][i][j][j] > bestSpan) {
							bestLow = lowBounds[i][i][j][j];
							bestSpan = spans[i][i][j][j];
							bestWeight = weights[i][i][j][j];
							bestI = i;
							bestJ = j;
						}
					}
				}
				if (bestSpan != -1) {
					valid = true;
					// Only a pair that starts at id 0 records the from-grid coordinate and the
					// stamp; other pairs record the to-grid coordinate, and getSideIndex reads
					// whichever one was set.
					if (fromId == 0) {
						indexA = a.getFromCoord(bestI);
						stampA = a.getStamp();
					} else {
						indexB = a.getToCoord(bestI);
					}
				} else {
					valid = false;
				}
				
			} else 
				valid = false;
		}

		public int getBestLow() {
			return bestLow;
		}

		public int getBestSpan() {
			return bestSpan;
		}
		
		public int getBestWeight() {
			return bestWeight;
		}
		/**
		 * @return index at side of A
		 */
		public int getBestI() {
			return bestI;
		}

		/**
		 * @return index at side of B
		 */
		public int getBestJ() {
			return bestJ;
		}
		
		public int getAxisA() {
			return axisA;
		}
		
		public int getAxisB() {
			return axisB;
		}

		public boolean isUsable() {
			// An axis counts only when it is not the Integer.MAX_VALUE marker and reaches
			// AudioConfig's minimum; isUsableBoth applies the same test to the scaled axisB as
			// well.
			return valid && axisA != Integer.MAX_VALUE && axisA >= AudioConfig.getMinSamples();
		}

		public boolean isUsableBoth() {
			return valid && axisA != Integer.MAX_VALUE && axisA >= AudioConfig.getMinSamples() &&
					axisB != Integer.MAX_VALUE && axisB >= AudioConfig.getMinSamples();
		}
		
		public int getFromId() {
			return fromId;
		}

		public int getToId() {
			return toId;
		}

		public long getStampA() {
			return stampA;
		}

		public int getSideIndex() {
			return fromId == 0 ? indexA : indexB;
		}
		
		public boolean isValid() {
			return valid;
		}
	}
	
	/**
	 * One directed measurement from fromId to toId; when both grids are given, it precomputes
	 * per-axis diffs, midpoints, a preferred direction, an axis and a stamp.
	 */
	public class Link {
		private int fromId;
		private int toId;
		private int configCode;
		private MeasurementPair fromGrid;
		private MeasurementPair toGrid;
		private boolean gridsLinked;
		private int[][] diffs = new int[2][2];
		private int[][] midpoints = new int[2][2];
		private int direction;
		private int axis;
		private long stamp = -1;

		public Link(int from, int to, int configCode, MeasurementPair fromGrid, MeasurementPair toGrid) {
			fromId = from;
			toId = to;
			this.configCode = configCode;
			this.fromGrid = fromGrid;
			this.toGrid = toGrid;

			if (fromGrid != null && toGrid != null) {
				gridsLinked = true;
				// diffs[t][f] compares the to-grid's position minus end position on axis t with
				// the from-grid's on axis f: to 50-20=30 and from 40-25=15 give diffs[0][0]=15.
				diffs[0][0] = (toGrid.positions[0] - toGrid.endPositions[0]) - (fromGrid.positions[0] - fromGrid.endPositions[0]);
				diffs[1][1] = (toGrid.positions[1] - toGrid.endPositions[1]) - (fromGrid.positions[1] - fromGrid.endPositions[1]);
				diffs[0][1] = (toGrid.positions[0] - toGrid.endPositions[0]) - (fromGrid.positions[1] - fromGrid.endPositions[1]);
				diffs[1][0] = (toGrid.positions[1] - toGrid.endPositions[1]) - (fromGrid.positions[0] - fromGrid.endPositions[0]);

				// The midpoints use the same [to axis][from axis] layout and average the frame
				// values with integer division.
				midpoints[0][0] = (toGrid.frames[0] + fromGrid.frames[0]) / 2; 
				midpoints[1][1] = (toGrid.frames[1] + fromGrid.frames[1]) / 2; 
				midpoints[0][1] = (toGrid.frames[0] + fromGrid.frames[1]) / 2; 
				midpoints[1][0] = (toGrid.frames[1] + fromGrid.frames[0]) / 2; 

				// A position of -1 on a from axis clears that column, and on a to axis it clears
				// that row, so every cell built from a missing position reads -1.
				if (fromGrid.positions[0] == -1) {
					diffs[0][0] = diffs[1][0] = -1;
					midpoints[0][0] = midpoints[1][0] = -1;
				}
				if (fromGrid.positions[1] == -1) {
					diffs[0][1] = diffs[1][1] = -1;
					midpoints[0][1] = midpoints[1][1] = -1;
				}
				if (toGrid.positions[0] == -1) {
					diffs[0][0] = diffs[0][1] = -1;
					midpoints[0][0] = midpoints[0][1] = -1;
				}
				if (toGrid.positions[1] == -1) {
					diffs[1][0] = diffs[1][1] = -1;
					midpoints[1][0] = midpoints[1][1] = -1;
				}
				
				// The lengths come from the grid of the larger id, the same grid that supplies the
				// axis below.
				int span = 0;
				if (fromId < toId) {
					span = toGrid.lengths[1] - toGrid.lengths[0];
				} else {
					span = fromGrid.lengths[1] - fromGrid.lengths[0];
				}
				
				// Spans from -3 to 3 give no direction: lengths 10 and 20 give a span of 10 and
				// direction 1 if diffs[1][1] is valid, while a span of 2 gives -1.
				if (span > 3 && diffs[1][1] != -1) {
					direction = 1;
				} else if (span < -3 && diffs[0][0] != -1) {
					direction = 0;
				} else {
					direction = -1;
				}
				// stamp is taken only when fromId is below toId; otherwise it stays -1.
				if (fromId < toId) {
					axis = toGrid.polarity;
					stamp = toGrid.timestamp;
				} else {
					axis = fromGrid.polarity;
				}
			} else
				gridsLinked = false;
		}

		public int getFromId() {
			return fromId;
		}

		public int getFromCoord(int i) {
			return fromGrid.positions[i];
		}

		public int getToId() {
			return toId;
		}

		public int getToCoord(int i) {
			return toGrid.positions[i];
		}

		public int[][] getDiffs() {
			return diffs;
		}

		public int[][] getMidpoints() {
			return midpoints;
		}

		public int getDirection() {
			return direction;
		}

		public int getAxis() {
			return axis;
		}

		public int getConfigCode() {
			return configCode;
		}

		public long getStamp() {
			return stamp;
		}
		
		public boolean hasGrids() {
			return gridsLinked;
		}
	}
	
}
