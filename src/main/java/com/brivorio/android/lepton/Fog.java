package com.brivorio.android.lepton;

/**
 * Distance fog; off in this build.
 */
public class Fog {
	public static boolean FOG_ENABLED = false;
}
