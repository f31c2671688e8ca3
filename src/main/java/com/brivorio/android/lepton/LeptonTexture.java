package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

/**
 * A material's texture. load() reads the image on any thread; decode() uploads it on the GL
 * thread. A texture without an image is plain white.
 */
public class LeptonTexture {
	private static String TAG = "Lepton";

	/**
	 * Loads and uploads a texture when it is first drawn instead of while the model loads.
	 */
	public static boolean ON_DEMAND_TEXTURE_LOADING = false;

	public String imageName;
	public boolean hasAlpha;
	public Thread loadingThread;
	public Bitmap boxObjectBitmap;
	public LeptonTexture videoTexture;

	private Bitmap bitmap;
	private boolean loaded;
	private int[] textureID = new int[1];

	public LeptonTexture(String imageName) {
		this.imageName = imageName;
		if (imageName == null) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			loaded = true;
		}
	}

	/**
	 * A texture drawn from a bitmap, such as a box's text.
	 */
	public LeptonTexture(Bitmap bitmap) {
		boxObjectBitmap = this.bitmap = bitmap;
		loaded = true;
	}

	public void load() {
		byte[] bytes = ContentManagerQS.loadFileBytes(Lepton.BASE_DIR + "/" + imageName, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
		if (bytes == null)
			Log.e(TAG, "Image " + imageName + " not found");
		else
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		hasAlpha = bitmap != null && bitmap.hasAlpha();
		loaded = true;
	}

	public void decode() {
		if (!loaded)
			load();
		if (bitmap == null)
			return;
		if (textureID[0] == 0)
			GLES20.glGenTextures(1, textureID, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
	}

	/**
	 * Binds the texture to unit 0 with its wrap modes and tells the shader that the material is
	 * textured. A texture still loading in its thread is not drawn yet.
	 */
	public void setTexture(boolean wrapU, boolean wrapV, boolean forFillModes) {
		if (textureID[0] == 0 && (loadingThread == null || !loadingThread.isAlive()))
			decode();
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapU ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapV ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE);
		if (!forFillModes)
			Uniforms.setUniform1i(Uniforms.isTextured, textureID[0] != 0 ? 1 : 0);
	}

	/**
	 * Uploads the box text bitmap the first time the box is drawn.
	 */
	public void loadBoxObjectTexture() {
		if (textureID[0] == 0)
			decode();
	}

	/**
	 * Binds this video texture to unit 5, or unbinds it.
	 */
	public void setVideoTexture(boolean on) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, on ? textureID[0] : 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	}
}
