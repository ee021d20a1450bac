/*
 * Maps reaction progress onto a scale of 0 to 300 and forwards it to a DFFeedback. increase is
 * called with the index of the operator that advanced and turns the per-operator positions into a
 * count of finished steps. That count is scaled by size, and only a value above the last one
 * reported is sent.
 */
package com.im.ijc.reactor;

import com.im.commons.progress.DFFeedback;
import com.im.uiutil.AbsoluteFeedback;

import java.util.ArrayList;
import java.util.List;

public class ReactorProgress implements AbsoluteFeedback{

	static final int PROGRESS_SIZE = 300;
	
	public enum Mode {
		COMBINATORIAL,
		SEQUENTIAL
	}
	
	private double size;
	
	private DFFeedback feedback;

	private List<Integer> operatorLimits;

	private Mode mode;
	
	private int[] positions;
	
	private int currentValue;

	public ReactorProgress(DFFeedback feedback, List<Integer> operatorLimits, Mode mode, double size) {
		super();
		this.feedback = feedback;
		this.operatorLimits = new ArrayList<>(operatorLimits);
		this.mode = mode;
		positions = new int[operatorLimits.size()];
		this.size = size;
	}

	public void increase(int operatorIdx) {
		long value = 0;
		switch (mode) {
		// Mixed-radix count from the positions before the increment: with limits [3, 4] and
		// positions [1, 2], value is 1*4 + 2 = 6, and with size 12 it reports 6*300/12 = 150.
		case COMBINATORIAL:
			for(int i = 0; i < positions.length; i++) {
				long product = positions[i];
				for(int j = i; j < positions.length - 1; j++) {
					product *= operatorLimits.get(j + 1);
				}
				value += product;
			}
			positions[operatorIdx]++;
			break;
		// Sum of all positions after the increment.
		case SEQUENTIAL:
			positions[operatorIdx]++;
			for(int i = 0; i < positions.length; i++) {
				value += positions[i];
			}
			break;
		default:
			break;
		}
		int val = (int)((value * PROGRESS_SIZE) / size);
		if(currentValue < val) {
			currentValue = val;
			feedback.progress(val);
		}
	}
}
