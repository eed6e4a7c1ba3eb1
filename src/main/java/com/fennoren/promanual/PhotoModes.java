package com.fennoren.promanual;

/**
 * The photo modes the Photo Mode popup offers.
 */
public class PhotoModes {

	public enum PhotoMode {
		Standard, DRO, HDR, ExpoBracketing, FastBurst, NoiseReduction
	}
}
