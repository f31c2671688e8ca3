package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Loads the model when the GL surface comes up and draws it every frame, after running the UI
 * commands queued since the last frame.
 */
public class LeptonRenderer implements GLSurfaceView.Renderer {
	private static String TAG = "Lepton";

	/**
	 * A transparent material range of an object, drawn after the opaque ones.
	 * offset and length are in vertices of the object's vertex buffer object.
	 */
	public static class AlphaBatch {
		public LeptonObject object;
		public LeptonMaterial mat;
		public int offset;
		public int length;
		public boolean culled;
		public boolean isEHL;
		public float effectiveAlpha;
		public float[] projectionModelViewMatrix = new float[16];
	}

	public static ArrayList<AlphaBatch> alphaBatches = new ArrayList<AlphaBatch>();
	public static int alphaBatchCount, fadingBatchCount, alphaReflectionBatchCount;
	public static double FADE_ALL_ALPHA = 1;

	public static boolean REFLECTION_PASS = false;
	public static boolean REFLECTION_INTERNAL = false;
	public static boolean reflectionParSet = false;
	/**
	 * The object marked as a mirror in model.xml, or null.
	 */
	public static LeptonObject mirror;
	private static float mirrorY;

	public static float[] tempMatr = new float[16], tempMatr1 = new float[16];
	public static float[] projection = new float[16], projectionView = new float[16];
	// scratch vectors of buildProjection and setMirrorScreenBB, which run on the GL thread only
	private static final float[] back = new float[3], up = { 0, 1, 0 }, right = new float[3], trueUp = new float[3];
	private static final float[] clip = new float[4];
	public static int framebufferWidth = 1, framebufferHeight = 1;
	public static int MATRIX_MULT_COUNT = 0;
	public static boolean VR_EMULATION = false;
	public static boolean MODEL_TO_UNLOAD = false;

	// what the last frame drew
	public static int frameCount, drawnObjectCount, culledObjectCount, reflectionPassCount;

	private static int currentVBOIndex = -1;

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		Lepton.COMMON_VERTEX_BUFFER_INDEX = 0;
		LeptonObject.currentVBOIndex = -1;
		LeptonObject.allocatedTriangleCount = 0;
		LeptonObject.allocateVBO();
		currentVBOIndex = -1;
		mirror = null;
		LeptonModel model = new LeptonModel();
		Lepton.MODEL = Lepton.SCENE = model;
		model.componentsToLoad = 1; // the geometry
		boolean remote = Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE;
		byte[] xml = ContentManagerQS.loadFileBytes(Lepton.BASE_DIR + "/model.xml", remote);
		if (xml == null) {
			UI.printError("model.xml not found");
		} else {
			try {
				model.parse(xml);
			} catch (Exception e) {
				UI.printError("Invalid model.xml: " + e);
			}
		}
		LeptonMaterial.joinThreads();
		MeshDecoder.decodeAllMeshes();
		Shaders.setAllPreprocessorVariables();
		Shaders.loadPrograms();
		Uniforms.init();
		Shaders.useProgram(Shaders.MAIN_SHADER);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		framebufferWidth = width;
		framebufferHeight = height;
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		runCommands();
		if (Lepton.SCENE == null)
			return;
		frameCount++;
		drawnObjectCount = culledObjectCount = 0;
		alphaBatchCount = fadingBatchCount = 0;
		REFLECTION_PASS = false;
		buildProjection();
		if (mirror != null && mirror.VERTEX_BUFFER != null) {
			setMirrorScreenBB(mirror);
			BoundingBox.setScreenRange(mirror);
			ReflectionFBO.render();
			BoundingBox.setScreenRange(null);
			reflectionPassCount++;
			drawnObjectCount = culledObjectCount = 0;
			buildProjection();
		}
		GLES20.glViewport(0, 0, framebufferWidth, framebufferHeight);
		GLES20.glClearColor(1, 1, 1, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		Shaders.useProgram(Shaders.MAIN_SHADER);
		Lepton.SCENE.render();
		renderAlpha();
		if (mirror != null && mirror.VERTEX_BUFFER != null)
			ReflectionFBO.applyReflection();
		checkGLError("onDrawFrame");
	}

	/**
	 * Runs the commands that the web UI queued, each with the engine's method of the same name.
	 */
	public static void runCommands() {
		String[] a;
		while ((a = UI.queue.poll()) != null) {
			try {
				switch (a[0]) {
				case "setSequenceP": LeptonSequence.setSequenceP(a[1], a[2]); break;
				case "setSequenceID": LeptonSequence.setSequenceID(a[1], a[2]); break;
				case "addSequence": LeptonSequence.addSequenceFromUI(a[1]); break;
				case "setPointLights": PointLights.setPointLights(a[1], a[2], a[3]); break;
				case "addPointLight": PointLights.addPointLight(a[1], a[2], a[3], a[4]); break;
				case "setPointLitObjects": PointLights.setPointLitObjects(a[1], a[2]); break;
				case "resetAuto": PointLights.resetAuto(); break;
				case "showImageTexture": LeptonMaterial.showImageTexture(a); break;
				case "setMaterialProp": LeptonMaterial.setMaterialProp(a); break;
				case "setMaterialBackface": LeptonMaterial.setMaterialBackface(a); break;
				case "setMaterialGreenScreen": LeptonMaterial.setMaterialGreenScreen(a); break;
				case "cloneMaterial": LeptonMaterial.cloneMaterial(a); break;
				case "replaceMaterial": LeptonMaterial.replaceMaterial(a); break;
				case "setAlphaSortMode": LeptonAlphaSort.setAlphaSortMode(Integer.parseInt(a[1])); break;
				default: UI.printError("Unknown command " + a[0]);
				}
			} catch (Exception e) {
				UI.printError(a[0] + ": " + e);
			}
		}
	}

	/**
	 * The view from LeptonView.CAMERA: in CAMERA_MODE 1 (or VR emulation) the camera orbits the
	 * point x, y, z at dist, otherwise it stands there; theta turns it about Y and phi lifts it.
	 * In the reflection pass the view is mirrored about the top of the mirror.
	 */
	public void buildProjection() {
		LeptonView.Camera c = LeptonView.CAMERA;
		double th = c.theta * Lepton.DEG_TO_RAD, ph = c.phi * Lepton.DEG_TO_RAD;
		// direction from the point looked at back to the camera
		back[0] = (float) (Math.cos(ph) * Math.sin(th));
		back[1] = (float) Math.sin(ph);
		back[2] = (float) (-Math.cos(ph) * Math.cos(th));
		MatrUtil.vec3CrossProduct2(right, up, back);
		MatrUtil.vec3Normalize(right, right);
		MatrUtil.vec3CrossProduct2(trueUp, back, right);
		float[] m = Lepton.MODELVIEW_MATRIX;
		MatrUtil.loadIdentity(m);
		for (int i = 0; i < 3; i++) {
			m[4 * i] = right[i];
			m[4 * i + 1] = trueUp[i];
			m[4 * i + 2] = back[i];
		}
		boolean orbit = LeptonView.CAMERA_MODE == 1 || VR_EMULATION;
		float d = orbit ? c.dist : 0;
		MatrUtil.translateApply(m, -(c.x + d * back[0]), -(c.y + d * back[1]), -(c.z + d * back[2]));
		if (REFLECTION_PASS && mirror != null) {
			mirrorY = MatrUtil.multiplyByXYZ_Y(mirror.worldTransform, 0, mirror.bb[7][1], 0);
			MatrUtil.translateApply(m, 0, 2 * mirrorY, 0);
			MatrUtil.scaleApply(m, 1, -1, 1);
		}
		float zNear = 100f / Lepton.MODEL.mm, zFar = 1000000f / Lepton.MODEL.mm;
		MatrUtil.loadPerspective(projection, LeptonView.FOVY, (float) framebufferWidth / framebufferHeight, zNear, zFar);
		MatrUtil.multiply(projectionView, projection, m);
	}

	/**
	 * The screen rectangle, in normalized device coordinates, of the mirror's bounding box; the
	 * whole screen when a corner lies behind the camera.
	 */
	private static void setMirrorScreenBB(LeptonObject o) {
		o.updateTransform(projectionView);
		o.mirrorScreenBB_X0 = o.mirrorScreenBB_Y0 = Float.POSITIVE_INFINITY;
		o.mirrorScreenBB_X1 = o.mirrorScreenBB_Y1 = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < 8; i++) {
			MatrUtil.multiplyByVec(clip, o.projectionModelViewMatrix, o.bb[i]);
			if (clip[3] <= 0) {
				o.mirrorScreenBB_X0 = o.mirrorScreenBB_Y0 = -1;
				o.mirrorScreenBB_X1 = o.mirrorScreenBB_Y1 = 1;
				return;
			}
			float x = clip[0] / clip[3], y = clip[1] / clip[3];
			o.mirrorScreenBB_X0 = Math.min(o.mirrorScreenBB_X0, x);
			o.mirrorScreenBB_X1 = Math.max(o.mirrorScreenBB_X1, x);
			o.mirrorScreenBB_Y0 = Math.min(o.mirrorScreenBB_Y0, y);
			o.mirrorScreenBB_Y1 = Math.max(o.mirrorScreenBB_Y1, y);
		}
	}

	public static void addAlphaBatch(LeptonObject o, LeptonMaterial m, int offset, int length) {
		if (alphaBatchCount == alphaBatches.size())
			alphaBatches.add(new AlphaBatch());
		AlphaBatch b = alphaBatches.get(alphaBatchCount++);
		b.object = o;
		b.mat = m;
		b.offset = offset;
		b.length = length;
		b.culled = false;
		b.isEHL = false;
		b.effectiveAlpha = o.alpha;
		System.arraycopy(o.projectionModelViewMatrix, 0, b.projectionModelViewMatrix, 0, 16);
		if (o.alpha < 1)
			fadingBatchCount++;
		if (REFLECTION_PASS)
			alphaReflectionBatchCount++;
	}

	/**
	 * Per object uniforms of the active program: its matrices and, with dU/dV, its UV offset.
	 */
	public static void setObjectUniforms(LeptonObject o) {
		Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, o.projectionModelViewMatrix);
		Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, o.worldTransform);
		if (Lepton.MODEL.hasDUDV == 1) {
			Uniforms.setUniform1f(Uniforms.du, o.du);
			Uniforms.setUniform1f(Uniforms.dv, o.dv);
		}
	}

	/**
	 * The reflection program's parameters: the reflection fades out over one metre above the
	 * mirror's surface.
	 */
	public static void setReflectionPar() {
		Uniforms.setUniform1i(Uniforms.reflection, REFLECTION_INTERNAL ? 4 : 0);
		Uniforms.setUniform1f(Uniforms.minY, mirrorY);
		Uniforms.setUniform1f(Uniforms.rangeY, 1000f / Lepton.MODEL.mm);
		Uniforms.setUniform4f(Uniforms.reflectionPar, -1, 1, 1, 0);
		reflectionParSet = true;
	}

	/**
	 * Draws the transparent ranges collected by SCENE.render(): sorted back to front by
	 * LeptonAlphaSort, or in the order collected.
	 */
	public void renderAlpha() {
		Lepton.ALPHA_TRI_COUNT = 0;
		Lepton.ALPHA_BATCH_COUNT = 0;
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glDepthMask(false);
		if (Lepton.USE_ALPHA_SORT) {
			if (alphaBatchCount > 0)
				LeptonAlphaSort.alphaSort(alphaBatches, alphaBatchCount);
			LeptonAlphaSort.renderSorted();
		} else {
			for (int i = 0; i < alphaBatchCount; i++) {
				AlphaBatch b = alphaBatches.get(i);
				if (b.culled)
					continue;
				Shaders.useProgram(REFLECTION_PASS ? Shaders.REFLECTION_SHADER : Shaders.MAIN_SHADER);
				setGlobalBufferObject(b.object.vboIndex, false);
				setObjectUniforms(b.object);
				if (Lepton.DETECT_HOTSPOTS)
					LeptonObject.setObjectColor(b.object.objIndex);
				else
					b.mat.setMaterialProperties(b.effectiveAlpha, b.object);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, b.offset, b.length);
				Lepton.ALPHA_TRI_COUNT += b.length / 3;
				Lepton.ALPHA_BATCH_COUNT++;
			}
		}
		GLES20.glDepthMask(true);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/**
	 * Binds vertex buffer object vboIndex with its three attributes (position, uv, normal; 32
	 * bytes a vertex), only when forced or when another one was bound through here.
	 */
	public static void setGlobalBufferObject(int vboIndex, boolean force) {
		if (!force && vboIndex == currentVBOIndex)
			return;
		currentVBOIndex = vboIndex;
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[vboIndex]);
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 32, 0);
		GLES20.glEnableVertexAttribArray(1);
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 32, 12);
		GLES20.glEnableVertexAttribArray(2);
		GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 32, 20);
	}

	/**
	 * Internal reflection renders into the reflection FBO, writing the reflection alpha too; the
	 * reflection parameters are sent again with the next object.
	 */
	public static void setReflectionInternal(boolean internal) {
		REFLECTION_INTERNAL = internal;
		reflectionParSet = false;
	}

	public static int checkGLError(String label) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR)
			Log.e(TAG, label + ": GL error 0x" + Integer.toHexString(error));
		return error;
	}
}
