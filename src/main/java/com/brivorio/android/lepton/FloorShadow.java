package com.brivorio.android.lepton;

/**
 * The floor shadow map; none is made in this build, so its texture name stays 0.
 */
public class FloorShadow {
	public static int[] shadowTexID = new int[1];
	public static float[] textureProjectionModelView = new float[16];
}
