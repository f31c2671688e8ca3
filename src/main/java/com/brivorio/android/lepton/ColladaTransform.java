package com.brivorio.android.lepton;

/**
 * A COLLADA transform of an object: translate (x y z), rotate (axis x y z, angle in degrees) or
 * scale (x y z). Sequences address it by sid.
 */
public class ColladaTransform {
	public String type;
	public String sid;
	public float[] vector = new float[4];

	public ColladaTransform(String type) {
		this.type = type;
	}

	public void loadVector(String text) {
		String[] numbers = text.trim().split("\\s+");
		for (int i = 0; i < numbers.length && i < vector.length; i++)
			vector[i] = Float.parseFloat(numbers[i]);
	}
}
