package com.brivorio.android.lepton;

/**
 * Stereo rendering; the pass is always 0 (mono) in this build.
 */
public class VR {
	public static int stereoPass = 0;
}
