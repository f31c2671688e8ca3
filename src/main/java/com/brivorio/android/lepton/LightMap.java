package com.brivorio.android.lepton;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * A cube map of lighting levels looked up by normal: red is the diffuse level, green the
 * specular level and blue the chrome level that the main shader reads. The light comes from
 * above and in front; an empty map holds no light.
 */
public class LightMap {
	private static final int SIZE = 32;
	private static final float[] LIGHT = { 0.32f, 0.89f, -0.32f };

	private float ambient, diffuse, glossiness, specular, chrome;
	private boolean empty;
	private int[] textureID = new int[1];

	public LightMap(float ambient, float diffuse, float glossiness, float specular, float chrome) {
		this.ambient = ambient;
		this.diffuse = diffuse;
		this.glossiness = glossiness;
		this.specular = specular;
		this.chrome = chrome;
	}

	public LightMap() {
		empty = true;
	}

	/**
	 * Binds the map to unit 1, building it on the first call.
	 */
	public void setLightMap() {
		if (textureID[0] == 0)
			build();
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureID[0]);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	}

	private void build() {
		GLES20.glGenTextures(1, textureID, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureID[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		ByteBuffer pixels = ByteBuffer.allocateDirect(SIZE * SIZE * 3);
		float[] n = new float[3];
		for (int face = 0; face < 6; face++) {
			pixels.clear();
			for (int j = 0; j < SIZE; j++) {
				for (int i = 0; i < SIZE; i++) {
					direction(n, face, 2f * (i + 0.5f) / SIZE - 1, 2f * (j + 0.5f) / SIZE - 1);
					pixels.put(level(n, 0));
					pixels.put(level(n, 1));
					pixels.put(level(n, 2));
				}
			}
			pixels.flip();
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, 0, GLES20.GL_RGB, SIZE, SIZE, 0,
					GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, pixels);
		}
	}

	/**
	 * Unit direction through texel (s, t) of a cube face, in GL's face order +X, -X, +Y, -Y,
	 * +Z, -Z.
	 */
	private static void direction(float[] n, int face, float s, float t) {
		switch (face) {
		case 0: n[0] = 1; n[1] = -t; n[2] = -s; break;
		case 1: n[0] = -1; n[1] = -t; n[2] = s; break;
		case 2: n[0] = s; n[1] = 1; n[2] = t; break;
		case 3: n[0] = s; n[1] = -1; n[2] = -t; break;
		case 4: n[0] = s; n[1] = -t; n[2] = 1; break;
		default: n[0] = -s; n[1] = -t; n[2] = -1; break;
		}
		MatrUtil.vec3Normalize(n, n);
	}

	/**
	 * Level 0 diffuse, 1 specular, 2 chrome, as a byte. With DIFFUSE_IN_LIGHTMAP the diffuse
	 * level includes the ambient and diffuse factors, which the shader then leaves out. Specular
	 * and chrome share the highlight, which the shader adds and takes away.
	 */
	private byte level(float[] n, int which) {
		if (empty)
			return 0;
		float lambert = Math.max(0, MatrUtil.vec3DotProduct(n, LIGHT));
		float v;
		if (which == 0)
			v = Lepton.DIFFUSE_IN_LIGHTMAP ? ambient + diffuse * lambert : lambert;
		else
			v = (which == 1 ? specular : chrome) * (float) Math.pow(lambert, 1 + 99 * glossiness);
		return (byte) (Math.min(1, v) * 255);
	}
}
