package com.brivorio.android.lepton;

/**
 * A named array of floats read from model.xml.
 */
public class FloatArray {
	public String id;
	public float[] floats;

	public FloatArray(String id, int count) {
		this.id = id;
		floats = new float[count];
	}
}
