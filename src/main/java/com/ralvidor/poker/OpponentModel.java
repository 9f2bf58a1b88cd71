/*
 * Learns, per opponent seat, which stack sizes go with each pattern of betting actions, and
 * predicts a stack-based strength from the actions seen so far. A single shared instance holds all
 * state. recordAction fills outcome codes for the current round. updateStats at depth 0 wipes
 * those codes, and at depth 4 folds each seat's path of codes into running averages.
 * predictStrength walks the same path to read an estimate back. save and load must write and read
 * the fields in the same order.
 */
package com.ralvidor.poker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class OpponentModel {

	private static OpponentModel instance = new OpponentModel();
	private int depth = 0;

	/**
	 * Per seat and round, the last action code: -1 none yet, 0 fold, 1 or 2 an amount below the
	 * call, 3 an amount that meets or exceeds the call.
	 */
	private byte[][] outcomes = new byte[6][4];

	/**
	 * Running stack averages in 8-bit fixed point (stack << 8), laid out as a tree whose children
	 * come from childIndex.
	 */
	private int[][] averages = new int[6][31];

	/**
	 * Sample counts for each tree node; bytes capped at 64 by updateStats.
	 */
	private byte[][] counts = new byte[6][31];

	/**
	 * Per-round averages, used only when a seat's walk stops on outcome code 3.
	 */
	private int[][] recentAverages = new int[6][4];

	private byte[][] recentCounts = new byte[6][4];

	private OpponentModel() {

	}

	public static OpponentModel getInstance() {
		return instance;
	}

	/**
	 * Clears a seat's learned averages and counts but leaves its current outcome codes untouched.
	 */
	public void clearRow(int seat) {
		for (int col = averages[seat].length - 1; col > -1; col--) {
			averages[seat][col] = 0;
			counts[seat][col] = 0;
		}
		for (int col = 0; col < 4; col++) {
			recentAverages[seat][col] = 0;
			recentCounts[seat][col] = 0;
		}
	}

	public void updateStats(int depth, int[] stacks) {
		this.depth = depth;
		switch (this.depth) {
		case 0:
			// A new hand starts with every seat marked as having no action in any round.
			for (int row = outcomes.length - 1; row > -1; row--) {
				for (int col = outcomes[row].length - 1; col > -1; col--) {
					outcomes[row][col] = (byte) -1;
				}
			}
			break;
		case 4: {
			int index;
			int i = 0;
			for (int seat = 0; seat < 6; seat++) {
				byte outcome;
				index = 0; // root of the binary tree
				if (stacks[seat] <= 0)
					continue;

				for (i = 0; i <= this.depth; i++) {
					// The cap keeps the byte count from overflowing, so each new stack still moves
					// the average by at least 1/64.
					if (counts[seat][index] < 64) {
						counts[seat][index]++;
					}
					if (counts[seat][index] < 2) {
						averages[seat][index] = (stacks[seat] << 8);
					} else {
						// Example: average 25600 (stack 100), count now 3, new stack 130 gives
						// 51200/3 + 33280/3 = 17066 + 11093 = 28159, read back as 109.
						averages[seat][index] = (averages[seat][index] *
								(counts[seat][index] - 1) / counts[seat][index]) +
								(((stacks[seat] << 8) /
								counts[seat][index]));
					}
					if (i < 4) {
						outcome = outcomes[seat][i];
						if (outcome == 3) {
							if (recentCounts[seat][i] <
									64) {
								recentCounts[seat][i]++;
							}
							if (recentCounts[seat][i] < 2) {

								recentAverages[seat][i] = (stacks[seat] <<
										8);
							} else {
								recentAverages[seat][i] =
										(recentAverages[seat][i] *
										(recentCounts[seat][i] - 1) /
										recentCounts[seat][i]) +
										(((stacks[seat] << 8) /
										recentCounts[seat][i]));
							}
							// A code of 3 ends this seat's walk; deeper nodes are left unchanged.
							break;
						} else {
							index = childIndex(index, outcome);
							if (outcome < 1) // a fold or no action: the path ends here
								break;
						}
					}
				}
			}
			break;
		}
		}
	}

	public void recordAction(int seat, int command, int amount, int toCall) {
		if (command == 0) {
			outcomes[seat][depth] = 0;
		} else if (command == 1) {
			if (amount >= toCall) {
				outcomes[seat][depth] = 3;
			} else if (outcomes[seat][depth] < 2) {
				outcomes[seat][depth] = 1;
			}
		} else {
			outcomes[seat][depth] = (amount >= toCall ? (byte) 3 : (byte) 2);
		}
	}

	/**
	 * Returns 0 on a fold, a per-round average at the first code 3, or else the tree node's
	 * average; 30 and 24 are the fallbacks used when there are no samples.
	 */
	public int predictStrength(int seat) {
		int index = 0;
		int i = 0;
		for (i = 0; i <= depth; i++) {
			if (outcomes[seat][i] == 0) {
				return 0;
			}
			if (outcomes[seat][i] == 3) {
				return (recentCounts[seat][i] < 1) ? 30 : (recentAverages[seat][i] >> 8);
			}
			if (outcomes[seat][i] > -1) {
				index = childIndex(index, outcomes[seat][i]);
			}
		}
		if (counts[seat][index] < 1 && outcomes[seat][depth] != 0) {
			return 24;
		} else {
			return averages[seat][index] >> 8;
		}
	}

	public int childIndex(int index, int outcome) {
		// Example: outcome 1 from the root gives node 1, and outcome 2 from there gives node 4.
		return ((index << 1) + outcome);
	}

	public void save(DataOutputStream stream) throws IOException {
		stream.writeInt(depth);
		for (int i = 0; i < 6; i++) {
			stream.write(outcomes[i]);
		}

		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 31; j++) {
				stream.writeInt(averages[i][j]);
			}
		}
		for (int i = 0; i < 6; i++) {
			stream.write(counts[i]);
		}
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 4; j++) {
				stream.writeInt(recentAverages[i][j]);
			}
		}
		for (int i = 0; i < 6; i++) {
			stream.write(recentCounts[i]);
		}
	}

	public void load(DataInputStream stream) throws IOException {
		depth = stream.readInt();
		for (int i = 0; i < 6; i++) {
			// readFully fills the row even where a read would return fewer bytes; save writes
			// exactly 4 and 31 per seat.
			stream.readFully(outcomes[i]);
		}

		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 31; j++) {
				averages[i][j] = stream.readInt();
			}
		}
		for (int i = 0; i < 6; i++) {
			stream.readFully(counts[i]);
		}
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 4; j++) {
				recentAverages[i][j] = stream.readInt();
			}
		}
		for (int i = 0; i < 6; i++) {
			stream.readFully(recentCounts[i]);
		}

	}
}
