package com.brivorio.android.lepton;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Arrays;

import org.xml.sax.Attributes;

/**
 * An object of the model: its mesh in a vertex buffer object, its material ranges and its
 * placement. VERTEX_BUFFER holds 8 floats per vertex: position, uv and normal.
 */
public class LeptonObject {
	/**
	 * Bytes of one vertex buffer object; MeshDecoder starts a new one when a mesh does not fit.
	 */
	public static final int VBO_SIZE = 256 * 1024 * 1024;
	public static int[] vboID = new int[0];
	public static int currentVBOIndex = -1;
	public static int allocatedTriangleCount = 0;

	public String objID;
	public int objIndex;
	public String bin;
	public int faces;
	public boolean hasMesh;
	public boolean isDuplicate;
	public int vboIndex;
	public int vertexIndex;
	public float[] VERTEX_BUFFER;

	// material ranges: mat[i] is an index in MODEL.materials, matCount[i] its face count
	public int matLen;
	public int[] mat;
	public int[] matCount;

	public float[][] bb;
	public BoundingBox[] ombbox;
	public float[] minXYZ = new float[3], maxXYZ = new float[3];
	public float[] minUV = new float[2], maxUV = new float[2];

	public float x, y, z;
	public float theta, phi, psi;
	public float pivX, pivY, pivZ;
	public float scaleX = 1, scaleY = 1, scaleZ = 1;
	public float alpha = 1;
	public float du, dv;
	public boolean dirty = true;
	public ArrayList<ColladaTransform> transforms;

	public float[] worldTransform = new float[16];
	public float[] normalTransform = new float[16];
	public float[] projectionModelViewMatrix = new float[16];

	public boolean isPointLit;
	public boolean isFloor;
	public boolean noFakeAlphas;
	public ShaderPostProc shader;
	public float mirrorScreenBB_X0, mirrorScreenBB_X1, mirrorScreenBB_Y0, mirrorScreenBB_Y1;

	public LeptonObject(Attributes atts) {
		objID = LeptonModel.getStringValue(atts, "id", null);
		bin = LeptonModel.getStringValue(atts, "bin", null);
		faces = LeptonModel.getIntValue(atts, "faces", 0);
		hasMesh = bin != null;
		isFloor = LeptonModel.getBooleanValue(atts, "floor", false);
		if (Lepton.MODEL.COLLADA)
			transforms = new ArrayList<ColladaTransform>();
	}

	/**
	 * Starts a new vertex buffer object and leaves it bound.
	 */
	public static void allocateVBO() {
		currentVBOIndex++;
		vboID = Arrays.copyOf(vboID, currentVBOIndex + 1);
		GLES20.glGenBuffers(1, vboID, currentVBOIndex);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[currentVBOIndex]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, VBO_SIZE, null, GLES20.GL_STATIC_DRAW);
	}

	/**
	 * Hot spot detection draws each object in a flat colour that encodes its index.
	 */
	public static void setObjectColor(int objIndex) {
		Uniforms.setUniform1i(Uniforms.isTextured, 0);
		Uniforms.setUniform4f(Uniforms.color, ((objIndex >> 16) & 0xff) / 255f, ((objIndex >> 8) & 0xff) / 255f,
				(objIndex & 0xff) / 255f, 1);
	}

	/**
	 * Rebuilds worldTransform and normalTransform when dirty: the scene's transform, then either
	 * the COLLADA transforms in order or position, pivot, theta (Y), phi (X), psi (Z) and scale.
	 * The projection is applied every call, since the view may have changed.
	 */
	public void updateTransform(float[] projectionView) {
		if (dirty) {
			float[] local = normalTransform;
			MatrUtil.loadIdentity(local);
			if (Lepton.MODEL.COLLADA && transforms != null) {
				// COLLADA is right-handed while the meshes have z negated, so z is mirrored.
				for (ColladaTransform t : transforms) {
					float[] v = t.vector;
					if (t.type.equals("translate"))
						MatrUtil.translateApply(local, v[0], v[1], -v[2]);
					else if (t.type.equals("rotate"))
						MatrUtil.rotateApply(local, -v[3], v[0], v[1], -v[2]);
					else if (t.type.equals("scale"))
						MatrUtil.scaleApply(local, v[0], v[1], v[2]);
				}
			} else {
				MatrUtil.translateApply(local, x + pivX, y + pivY, z + pivZ);
				MatrUtil.rotateYApply(local, theta);
				MatrUtil.rotateXApply(local, phi);
				MatrUtil.rotateZApply(local, psi);
				MatrUtil.scaleApply(local, scaleX, scaleY, scaleZ);
				MatrUtil.translateApply(local, -pivX, -pivY, -pivZ);
			}
			MatrUtil.multiply(worldTransform, Lepton.SCENE.worldTransform, local);
			// normals are not translated
			local[12] = local[13] = local[14] = 0;
			dirty = false;
		}
		MatrUtil.multiply(projectionModelViewMatrix, projectionView, worldTransform);
	}
}
