package com.brivorio.android.lepton;

/**
 * A VR image view; none is shown in this build, so texture calls are never ignored.
 */
public class LeptonVRImage {
	public static boolean IGNORE_CALLS = false;
}
