/*
 * Keeps an axis-aligned 3D box that grows to enclose every point passed to put, and tests that box
 * against a 4x4 transform to decide whether it can be skipped. isCulled projects the eight corners
 * through the matrix with onScreen, and a single visible corner keeps the box. For hidden corners,
 * the static clip counters record which side each one fell on. The visible window is static state
 * shared by all boxes: isCulled uses whatever setScreenRange last set, or the full [-1, 1] square
 * by default.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class BoundingBox {

	private static String TAG = "Lepton";
	
	/**
	 * Corner cache, eight rows of x, y, z. It is filled either explicitly by put with an index or
	 * lazily from the bounds on the first getCorner; once built, later calls to the three-argument
	 * put do not refresh it.
	 */
	public float[][] coords = null;
	
	/**
	 * Bounds start at the opposite infinities, so the first put sets both the min and the max of
	 * each axis to that point.
	 */
	public float minZ = Float.POSITIVE_INFINITY;
	public float minY = Float.POSITIVE_INFINITY;
	public float minX = Float.POSITIVE_INFINITY;
	public float maxZ = Float.NEGATIVE_INFINITY;
	public float maxY = Float.NEGATIVE_INFINITY;
	public float maxX = Float.NEGATIVE_INFINITY;
	
	/**
	 * Records a corner in slot i (0 to 7) and also widens the bounds. Rows not yet written stay at
	 * 0, 0, 0, and getCorner then returns these rows rather than deriving corners from the bounds.
	 */
	public void put(int i, float x, float y, float z) {
		if (coords == null) coords = new float[8][3];
		put(x, y, z);
		coords[i] = corner(x, y, z);
	}

	public void put(float x, float y, float z) {
		if (x > maxX) {
			maxX = x;
		}
		if (x < minX) {
			minX = x;
		}
		
		if (y > maxY) {
			maxY = y;
		}
		if (y < minY) {
			minY = y;
		}
		
		if (z > maxZ) {
			maxZ = z;
		}
		if (z < minZ) {
			minZ = z;
		}
	}
	
	/**
	 * Slot bits select the ends: bit 2 picks maxX, bit 1 maxY, bit 0 maxZ. For example, 5 is
	 * binary 101 and gives maxX, minY, maxZ.
	 */
	public float[] getCorner(int i) {
		if (coords == null) {
			coords = new float[8][3];
			coords[0] = corner(minX, minY, minZ);
			coords[1] = corner(minX, minY, maxZ);
			coords[2] = corner(minX, maxY, minZ);
			coords[3] = corner(minX, maxY, maxZ);
			coords[4] = corner(maxX, minY, minZ);
			coords[5] = corner(maxX, minY, maxZ);
			coords[6] = corner(maxX, maxY, minZ);
			coords[7] = corner(maxX, maxY, maxZ);
		}
		return coords[i];
	}
	
	private float[] corner(float x, float y, float z) {
		float[] ret = new float[3];
		ret[0] = x;
		ret[1] = y;
		ret[2] = z;
		return ret;
	}
	
	/**
	 * Visible window in normalized device x and y, shared by all boxes; it starts as the full [-1,
	 * 1] square.
	 */
	private static float cullRange_MinX = -1;
	private static float cullRange_MaxX = 1;
	private static float cullRange_MinY = -1;
	private static float cullRange_MaxY = 1;

	/**
	 * With a mirror, narrows the window to the mirror's screen rectangle clipped to [-1, 1]; null
	 * restores the full square. For example, mirror X0 -1.5 and X1 0.4 give an x window of -1 to
	 * 0.4.
	 */
	public static void setScreenRange(LeptonObject mirror) {
		if (mirror != null) {
			cullRange_MinX = Math.max(mirror.mirrorScreenBB_X0, -1);
			cullRange_MaxX = Math.min(mirror.mirrorScreenBB_X1, 1);
			cullRange_MinY = Math.max(mirror.mirrorScreenBB_Y0, -1);
			cullRange_MaxY = Math.min(mirror.mirrorScreenBB_Y1, 1);
		} else {
			cullRange_MinX = -1;
			cullRange_MaxX = 1;
			cullRange_MinY = -1;
			cullRange_MaxY = 1;
		}
	}

	public static int clipCounter0;
	public static int clipCounter1;
	public static int clipCounter2;
	public static int clipCounter3;
	public static int clipCounter4;
	public static int clipCounter5;
	
	/**
	 * Reads mat in column-major order (element 4 * column + row), so 12, 13 and 14 carry
	 * translation, then divides by w. A NaN after the divide, or a depth of 1 or more, counts as
	 * visible, so such a corner always keeps its box.
	 */
	public static boolean onScreen(float x, float y, float z, float[] mat) {
		float w = mat[3] * x + mat[7] * y + mat[11] * z + mat[15];
		float xx = (mat[0] * x + mat[4] * y + mat[8] * z + mat[12]) / w;
		float yy = (mat[1] * x + mat[5] * y + mat[9] * z + mat[13]) / w;
		float zz = (mat[2] * x + mat[6] * y + mat[10] * z + mat[14]) / w;
		if (Float.isNaN(xx) || Float.isNaN(yy) || Float.isNaN(zz)) return true;
		if (zz >= 1) return true;
		if (xx <= cullRange_MaxX && xx >= cullRange_MinX && yy <= cullRange_MaxY && yy >= cullRange_MinY
				&& zz <= 1 && zz >= 0) {
			return true;
		}
		// A hidden point bumps at most one counter per axis, naming the side it fell beyond.
		if (xx > cullRange_MaxX) {
			clipCounter0++;
		} else if (xx < cullRange_MinX) {
			clipCounter1++;
		}
		if (yy > cullRange_MaxY) {
			clipCounter2++;
		} else if (yy < cullRange_MinY) {
			clipCounter3++;
		}
		if (zz > 1) {
			clipCounter4++;
		} else if (zz < -1) {
			clipCounter5++;
		}
		return false;
	}

	public boolean isCulled(float[] mat) {
		// The counters are static and accumulate across calls, so they are zeroed here before the
		// eight corners are tested in getCorner's slot order.
		clipCounter0 = 0;
		clipCounter1 = 0;
		clipCounter2 = 0;
		clipCounter3 = 0;
		clipCounter4 = 0;
		clipCounter5 = 0;

		if (onScreen(minX, minY, minZ, mat)) return false;
		if (onScreen(minX, minY, maxZ, mat)) return false;
		if (onScreen(minX, maxY, minZ, mat)) return false;
		if (onScreen(minX, maxY, maxZ, mat)) return false;
		if (onScreen(maxX, minY, minZ, mat)) return false;
		if (onScreen(maxX, minY, maxZ, mat)) return false;
		if (onScreen(maxX, maxY, minZ, mat)) return false;
		if (onScreen(maxX, maxY, maxZ, mat)) return false;
		
		// culled only if all eight corners lie beyond the same clip plane
		if (clipCounter0 == 8) return true;
		if (clipCounter1 == 8) return true;
		if (clipCounter2 == 8) return true;
		if (clipCounter3 == 8) return true;
		if (clipCounter4 == 8) return true;
		if (clipCounter5 == 8) return true;
		
		return false;
	}
	
	public void print() {
		Log.w(TAG, minX + " : " + maxX + "  " + minY + " : " + maxY + "  " + minZ + " : " + maxZ);
	}
}
