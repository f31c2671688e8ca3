package com.brivorio.android.lepton;

/**
 * A gradient background; none is set in this build.
 */
public class Gradient {
	public static boolean IS_SET = false;
}
