package com.brivorio.android.lepton;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import org.xml.sax.Attributes;

/**
 * A colour filter of a waypoint: red, green and blue gains for the material named mat. The
 * main shader maps each channel through a 256x1 curve texture on unit 2.
 */
public class FilterMaterial {
	public String mat;
	public float r = 1, g = 1, b = 1;
	public boolean colorCurveSet;

	private int[] textureID = new int[1];
	private boolean textureDirty = true;

	public FilterMaterial(Attributes atts) {
		if (atts != null) {
			mat = LeptonModel.getStringValue(atts, "mat", null);
			r = LeptonModel.getFloatValue(atts, "r", 1);
			g = LeptonModel.getFloatValue(atts, "g", 1);
			b = LeptonModel.getFloatValue(atts, "b", 1);
			colorCurveSet = true;
		}
	}

	public void copyTo(FilterMaterial dst, boolean withMaterial) {
		if (withMaterial)
			dst.mat = mat;
		dst.r = r;
		dst.g = g;
		dst.b = b;
		dst.colorCurveSet = colorCurveSet;
		dst.textureDirty = true;
	}

	/**
	 * Sets this filter a fraction t of the way from a to b, for a's material.
	 */
	public void interpolate(float t, FilterMaterial a, FilterMaterial b) {
		mat = a.mat;
		r = a.r + (b.r - a.r) * t;
		g = a.g + (b.g - a.g) * t;
		this.b = a.b + (b.b - a.b) * t;
		colorCurveSet = a.colorCurveSet || b.colorCurveSet;
		textureDirty = true;
	}

	/**
	 * Makes this the filter of its material.
	 */
	public void apply() {
		LeptonMaterial m = Lepton.MODEL.materialsByName.get(mat);
		if (m == null)
			UI.printError("Filter material " + mat + " not found");
		else
			m.filterMaterial = this;
	}

	/**
	 * Binds the curve texture to unit 2, uploading it again after a change.
	 */
	public void setFilterTexture() {
		if (textureID[0] == 0)
			GLES20.glGenTextures(1, textureID, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID[0]);
		if (textureDirty) {
			ByteBuffer curve = ByteBuffer.allocateDirect(256 * 3);
			for (int i = 0; i < 256; i++) {
				curve.put((byte) Math.min(255, Math.round(i * r)));
				curve.put((byte) Math.min(255, Math.round(i * g)));
				curve.put((byte) Math.min(255, Math.round(i * b)));
			}
			curve.flip();
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 256, 1, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, curve);
			textureDirty = false;
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	}
}
