/*
 * Builds render materials for a 3D model and manages their state. Materials come from parsed XML
 * attributes, from script commands or from code; they are registered in the model's material list
 * and name map, and each call to setMaterialProperties pushes their colour, texture, lighting,
 * culling and blending state to GL and shader uniforms. Parsing is driven by paired startMaterial
 * and endMaterial calls, with a nesting counter separating top-level materials from swap materials
 * nested inside them, and init must reset the shared counters before a new model is parsed.
 * Textures and light maps are shared through model-wide caches, and image textures may load on
 * background threads that joinThreads later waits for. Static fields track the current culling and
 * composite mode so setMaterialProperties can skip redundant GL calls.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

import org.xml.sax.Attributes;

/**
 * The Material class
 */
public class LeptonMaterial implements Runnable {

	public String matID;
	public String color;
	public float alpha;
	public boolean light;
	public float ambient;
	public float specular;
	public float diffuse;
	public float glossiness;
	public float chrome;
	public boolean backface;
	public String imageName;

	/**
	 * Cached hasAlpha result of the active swap material; false until hasAlpha first finds that
	 * swap.
	 */
	private boolean swapMatAlphaIsSet;
	private boolean swapMatAlpha;
	public boolean wrapU;
	public boolean wrapV;
	public boolean emissive;

	/**
	 * ID of the swap material to render in place of this one; endMaterial resolves it through
	 * setSwap, and hasAlpha and initSwap read it.
	 */
	public String swap;
	/**
	 * Swap materials parsed nested inside this one, keyed by their ID; each is also put in the
	 * model's swaps table.
	 */
	public Hashtable<String, LeptonMaterial> swaps;

	/**
	 * LeptonMaterial constructor
	 * Creates a material during parsing
	 */
	public LeptonMaterial(Attributes attributes) {
		// Takes the counter without incrementing it; startMaterial increments materialsCount
		// afterwards, and only for top-level materials.
		index = materialsCount;
		swapMatAlphaIsSet = false;
		swapMatAlpha = false;
		matID = LeptonModel.getStringValue(attributes, "id", null);
		// The default "ffffff" gives white.
		color = LeptonModel.getStringValue(attributes, "color", "ffffff");
		setColorRGB();
		imageName = LeptonModel.getStringValue(attributes, "image", null);
		// The literal attribute text "null" also means no image.
		if (imageName != null && imageName.equals("null")) {
			imageName = null;
		}
		backface = LeptonModel.getBooleanValue(attributes, "backface", true);
		// Only "phong" makes the material lit; "emissive" sets the emissive flag but leaves it
		// unlit, and any other value, including the default "none", gives an unlit, non-emissive
		// material.
		String litString = LeptonModel.getStringValue(attributes, "light", "none");
		if (litString.equals("emissive"))
			emissive = true;
		light = litString.equals("phong");
		// Negative values are clamped to 0 here and for each lighting factor below; only ambient
		// gets an upper bound.
		alpha = LeptonModel.getFloatValue(attributes, "alpha", 1);
		alpha = Math.max(0, alpha);
		ambient = LeptonModel.getFloatValue(attributes, "ambient", 1);
		ambient = Math.max(0, ambient);
		// Unlit materials always use full ambient, while lit ones are capped at 1, so 1.5 becomes
		// 1 and -0.2 becomes 0.
		if (!light) {
			ambient = 1;
		} else {
			if (ambient > 1)
				ambient = 1;
		}

		diffuse = LeptonModel.getFloatValue(attributes, "diffuse", 1);
		diffuse = Math.max(0, diffuse);
		specular = LeptonModel.getFloatValue(attributes, "specular", 1);
		specular = Math.max(0, specular);
		glossiness = LeptonModel.getFloatValue(attributes, "glossiness", 1);
		glossiness = Math.max(0, glossiness);
		chrome = LeptonModel.getFloatValue(attributes, "chrome", 1);
		chrome = Math.max(0, chrome);
		wrapU = LeptonModel.getBooleanValue(attributes, "wrapU", true);
		wrapV = LeptonModel.getBooleanValue(attributes, "wrapV", true);

		swap = LeptonModel.getStringValue(attributes, "swap", null);

		// Only "=" and "+" must match exactly; the other modes need just the leading character, so
		// "@foo" selects AT. An unknown value goes to UI.printError and composite keeps its
		// initial EQ.
		String compositeStr = LeptonModel.getStringValue(attributes, "composite", "=");
		if (compositeStr.equals("=")) {
			composite = Composite.EQ;
		} else if (compositeStr.equals("+")) {
			composite = Composite.PLUS;
		} else if (compositeStr.startsWith("@")) {
			composite = Composite.AT;
		} else if (compositeStr.startsWith("&")) {
			composite = Composite.AMP;
		} else if (compositeStr.startsWith("%")) {
			composite = Composite.GREEN;
		} else {
			UI.printError("Invalid 'composite' parameter " + compositeStr + " of material " + matID);
		}
		// Image textures come from the model cache or are created there; without an image, texture
		// stays null.
		if (imageName != null)
			createTexture();

		// Lit materials share a cached light map. Unlit ones get a private empty map only when
		// lighting is not switched by the isLit uniform; otherwise lightMap stays null and
		// setMaterialProperties skips the light map step.
		lightMap = null;
		if (light)
			lightMap = createLightMap();
		else {
			if (!Lepton.USE_ISLIT_UNIFORM)
				lightMap = createEmptyMap();
		}
		hasDynamicTexture = false;

		// Every material gets the green screen defaults, so they are in place if composite is
		// later switched to GREEN.
		setGreenScreenAttrs();
	}

	public LightMap lightMap;
	private LightMap emptyLightMap;
	/**
	 * When non-null, setMaterialProperties hands everything after the post-process step to this
	 * material; setSwap assigns it.
	 */
	private LeptonMaterial swapmat;
	public FilterMaterial filterMaterial;
	public ShaderPostProc shader;

	/**
	 * Value stored in objects' mat arrays to refer to this material; replaceMaterial writes it
	 * there.
	 */
	public int index;

	/**
	 * Creates a white, unlit, opaque material for code and for cloneMaterial. The video background
	 * material is neither registered nor counted and skips the green screen defaults, so its
	 * chroma fields stay 0.
	 */
	public LeptonMaterial(String matID) {
		this.matID = matID;
		if (!matID.equals(ImageBG.VIDEO_BG_MAT)) {
			Lepton.MODEL.materials.add(this);
			Lepton.MODEL.materialsByName.put(this.matID, this);
			index = materialsCount;
			materialsCount++;
		}
		r = 1;
		g = 1;
		b = 1;
		alpha = 1;
		light = false;
		ambient = 1;
		backface = true;
		imageName = null;
		if (!matID.equals(ImageBG.VIDEO_BG_MAT))
			setGreenScreenAttrs();
	}

	/**
	 * Builds a green material that is registered by name only: index 0, not added to the list and
	 * not counted. Because imageName is null, createTexture gives it a new texture outside the
	 * cache.
	 */
	public LeptonMaterial(String matID, LeptonVRImage vrImage) {
		this.matID = matID;
		Lepton.MODEL.materialsByName.put(this.matID, this);
		index = 0;
		r = 0;
		g = 1;
		b = 0;
		alpha = 1;
		light = false;
		ambient = 1;
		backface = true;
		imageName = null;
		setGreenScreenAttrs();
		createTexture();
	}

	/**
	 * Blend modes chosen by the composite attribute: EQ "=", PLUS "+", AT "@", AMP "&", GREEN "%".
	 * enableCompositing maps each one to GL blend state.
	 */
	public enum Composite {
		EQ, PLUS, AT, AMP, GREEN
	};

	public Composite composite = Composite.EQ;

	/**
	 * Material being parsed; nested swaps attach to it and endMaterial resolves its swap.
	 */
	public static LeptonMaterial currMat;
	public static int materialsCount;
	/**
	 * Nesting depth of material elements during parsing: at 0 the next startMaterial is a
	 * top-level material, above 0 it is a swap.
	 */
	public static int swapLevel;

	public static void init() {
		materialsCount = 0;
		swapLevel = 0;
	}

	/**
	 * When true, every material renders unlit, whatever its light flag says.
	 */
	public static boolean SCENE_UNLIT = false;

	public float r;
	public float g;
	public float b;

	/**
	 * Sets box text related variables for boxObjects
	 * Scale is required to fit the texture into the object in the 3d space
	 * U0,V0 E [0,1]
	 * U1,V1 E [-,1] (can get negative)
	 */
	public float boxmatU0, boxmatU1, boxmatV0, boxmatV1;
	/**
	 * Box size in model units; createBoxTexture scales it by TEXT_BOX_FONT_SCALE to work out how
	 * much of the text bitmap the box shows.
	 */
	private int boxWidth, boxDepth;

	/*
	 * Used in ImageBoxObject
	 */
	public LeptonMaterial(int width, int depth,
			float r, float g, float b, // background
			float tr, float tg, float tb, // text
			String text, String font, int fontSize) {

		// The ID is built from the counter, e.g. "BoxMat_3" when three materials are counted, and
		// the material is then registered like any other.
		matID = "BoxMat_" + materialsCount;
		Lepton.MODEL.materials.add(this);
		Lepton.MODEL.materialsByName.put(matID, this);
		index = materialsCount;
		materialsCount++;

		this.r = r;
		this.g = g;
		this.b = b;
		alpha = 1;
		light = false;
		ambient = 1;
		backface = true;
		imageName = null;

		boxWidth = width;
		boxDepth = depth;

		setGreenScreenAttrs();

		// create box text texture
		if (!text.equals("") && !text.equals("null")) {
			// Empty or "null" text leaves the material untextured, showing only the background
			// colour.
			createBoxTexture(r, g, b, tr, tg, tb, text, font, fontSize);
		}
	}

	/**
	 * Before SetMaterialProperties() can be called, these green screen specific members
	 * e.g. chromaKeyU, similarity, smoothness, spill, need to have been set up.
	 */
	private void setGreenScreenAttrs() {
		chromaKeyU = 0.2016f;
		chromaKeyV = 0.0775f;
		similarity = 0.3f;
		smoothness = 0.2f;
		spill = 0.5f;
	}

	public float chromaKeyU, chromaKeyV, similarity, smoothness, spill;

	/**
	 * Scale box text
	 * the smaller this is the finer/nicer the text looks
	 *
	 */
	public static float TEXT_BOX_FONT_SCALE = 0.1f;

	/**
	 *  Sets/Replaces material image texture
	 */
	public static void showImageTexture(String[] params) {

		// Calls are dropped while the IGNORE_CALLS flag is set.
		if (LeptonVRImage.IGNORE_CALLS)
			return;

		if (Lepton.MODEL == null) {
			Log.e(TAG, "showImageTexture() called while 3D model is undefined. Ignored.e");
			return;
		}
		// params[1] is the material ID and params[2] the image name; params[0] is not read.
		String matname = params[1];
		String imageName = params[2];
		LeptonMaterial m = Lepton.MODEL.materialsByName.get(matname);
		if (m == null) {
			Log.e(TAG, "Invalid material " + matname + " in showImageTexture");
			return;
		}

		// The same name is a no-op; a new name goes through createTexture, so an already cached
		// texture for that image is reused.
		m.replaceTextureImage(imageName);

	}

	/**
	 * imageName must be non-null because equals is called on it; an unchanged name returns without
	 * touching the texture.
	 */
	private void replaceTextureImage(String imageName) {
		if (imageName.equals(this.imageName)) {
			// it's the same image
			return;
		}
		this.imageName = imageName;
		createTexture();
	}

	private void createBoxTexture(float bgR, float bgG, float bgB,
			float tr, float tg, float tb,
			String str, String fontName, int fontSize) {

		// Draws the text centred on a solid background into a power-of-two bitmap, wraps the
		// bitmap in a texture and computes the UV window the box uses to show it.
		Typeface tf = Typeface.create(fontName, Typeface.NORMAL);
		Log.e(TAG, "Font created " + fontName + " " + tf);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(tf);
		paint.setTextSize(fontSize);
		paint.setARGB(255, (int) (tr * 255), (int) (tg * 255), (int) (tb * 255));
		paint.measureText(str);

		Rect bounds = new Rect();
		paint.getTextBounds(str, 0, str.length(), bounds);
		Log.e(TAG, "text width = " + bounds.width() +
				" height=" + bounds.height());

		// A 10-pixel margin is added before rounding up, so text bounds of 100x30 give 110x40 and
		// a 128x64 bitmap.
		final int margin = 10;
		int sizeWidth = margin + bounds.width();
		int sizeHeight = margin + bounds.height();
		Log.e(TAG, "sizeWidth=" + sizeWidth + " sizeHeight=" + sizeHeight);
		int actualWidthInPoints = powerOfTwo(sizeWidth);
		int actualHeightInPoints = powerOfTwo(sizeHeight);

		Log.e(TAG, "actualWidthInPoints=" + actualWidthInPoints + " actualHeightInPoints=" + actualHeightInPoints);

		Bitmap bitmap = Bitmap.createBitmap(
				actualWidthInPoints, actualHeightInPoints,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap); // new canvas

		canvas.drawARGB(255, (int) (bgR * 255), (int) (bgG * 255), (int) (bgB * 255));

		// Reset to white once the background is painted into the bitmap, so the color uniform no
		// longer carries the background colour.
		r = 1;
		g = 1;
		b = 1;

		// now write the text
		int startPointX = ((actualWidthInPoints - bounds.width()) / 2);
		// drawText takes the baseline as y, so the offset from the top is flipped: in the 128x64
		// example with text height 30, (64-30)/2 = 17 and the baseline sits at 64-17 = 47.
		int startPointY = ((actualHeightInPoints - bounds.height()) / 2);
		startPointY = actualHeightInPoints - startPointY;
		canvas.drawText(str, 0, str.length(), startPointX, startPointY, paint);

		// A fixed label is stored as imageName; this texture is not put in the model's texture
		// cache.
		texture = new LeptonTexture(bitmap);
		imageName = "Box Text Texture";

		float scaledWidth = this.boxWidth * TEXT_BOX_FONT_SCALE;
		float scaledheight = this.boxDepth * TEXT_BOX_FONT_SCALE;
		Log.e(TAG, "scaledWidth=" + scaledWidth + " scaledheight=" + scaledheight);
		// U0 is half the unused bitmap width as a fraction, plus half the share of the bitmap the
		// scaled box does not cover. With bitmap 128, size 110 and boxWidth 500 (scaled 50), U0 =
		// 9/128 + (1 - 50/128)/2 ≈ 0.070 + 0.305 = 0.375 and U1 = 0.625. A scaled box wider than
		// the bitmap makes the second term negative.
		this.boxmatU0 = (actualWidthInPoints - sizeWidth) / 2.0f / actualWidthInPoints +
				(-(scaledWidth / actualWidthInPoints - 1.0f) / 2.0f);
		this.boxmatU1 = 1.0f - this.boxmatU0;
		this.boxmatV0 = (actualHeightInPoints - sizeHeight) / 2.0f / actualHeightInPoints +
				(-(scaledheight / actualHeightInPoints - 1.0f) / 2.0f);
		this.boxmatV1 = 1.0f - this.boxmatV0;
		setGreenScreenAttrs();
	}

	/**
	 * Each call must be paired with endMaterial. At depth 0 the material is registered and
	 * counted. Deeper calls create swap materials that go into the current material's swaps and
	 * the model's swaps table, but not into the material list.
	 */
	public static void startMaterial(Attributes attributes) {

		if (swapLevel == 0) {
			currMat = new LeptonMaterial(attributes);
			currMat.hasSwaps = false;
			Lepton.MODEL.materials.add(currMat);
			Lepton.MODEL.materialsByName.put(currMat.matID, currMat);
			materialsCount++;
		} else {
			// it's a swap
			currMat.hasSwaps = true;
			LeptonMaterial swapMat = new LeptonMaterial(attributes);
			if (currMat.swaps == null)
				currMat.swaps = new Hashtable<String, LeptonMaterial>();
			currMat.swaps.put(swapMat.matID, swapMat);
			Lepton.MODEL.swaps.put(swapMat.matID, swapMat);
			Log.d(TAG, "swaps added " + swapMat.matID);
		}

		swapLevel++;
	}

	/**
	 * The top-level swap attribute is resolved only when its element closes, after any swaps
	 * nested inside it have been registered.
	 */
	public static void endMaterial() {

		swapLevel--;
		if (swapLevel == 0) {
			if (currMat.swap != null)
				currMat.setSwap(currMat.swap);
		}
	}

	public boolean hasSwaps;

	/**
	 * Strips an optional "0x" or "#" prefix and parses the rest as hex, taking the low 24 bits as
	 * RGB: "0xff8000" gives r=1, g=128/255≈0.502, b=0. color must be at least two characters long,
	 * and non-hex text throws NumberFormatException.
	 */
	private void setColorRGB() {
		if (color.substring(0, 2).equals("0x"))
			color = color.substring(2);

		if (color.substring(0, 1).equals("#"))
			color = color.substring(1);

		int value = Integer.parseInt(color, 16);
		r = ((value >> 16) & 0xff) / 255.0f;
		g = ((value >> 8) & 0xff) / 255.0f;
		b = (value & 0xff) / 255.0f;
	}

	public LeptonTexture texture;

	/**
	 * The texture cache is keyed by image name, so materials sharing an image share one texture. A
	 * new cached texture loads on its own thread when LEPTON_VIEWER or INSTART_MODE is set,
	 * counted in componentsToLoad; otherwise it is loaded and decoded at once unless loading is on
	 * demand.
	 */
	public void createTexture() {
		if (imageName == null) {
			// Without an image, each call makes a new texture outside the cache.
			texture = new LeptonTexture(imageName); // repetitive 
		} else {
			texture = Lepton.MODEL.textures.get(imageName);
			if (texture == null) {
				texture = new LeptonTexture(imageName);
				Lepton.MODEL.textures.put(imageName, texture);
				if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) {
					Lepton.MODEL.componentsToLoad++;
					// The thread runs this material's run method, which reads this.texture when it
					// starts, so that field must still hold this texture at that point.
					texture.loadingThread = new Thread(this);
					texture.loadingThread.start();
				} else {
					if (!LeptonTexture.ON_DEMAND_TEXTURE_LOADING) {
						texture.load();
						texture.decode();
					}
				}
			}
		}
	}

	/**
	 * Lets at most eight threads load at once; the fair setting grants permits in arrival order.
	 */
	static Semaphore semaphoreActiveThreads = new Semaphore(8, true);
	/**
	 * Number of threads currently loading; it is changed under the class lock and read only in log
	 * messages.
	 */
	static int activeThreads = 0;

	@Override
	public void run() {
		try {
			semaphoreActiveThreads.acquire();
			synchronized (LeptonMaterial.class) {
				activeThreads++;
			}
			Log.w(TAG, "texture loading thread started for " + texture.imageName + " activeThreads=" + activeThreads);
			// Only loading runs on this thread; joinThreads calls decode after the thread has
			// ended.
			texture.load();
			if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) {
				// The shared progress counter and progress bar are updated under the class lock,
				// so concurrent threads do not lose increments.
				synchronized (LeptonMaterial.class) {
					Lepton.MODEL.componentsLoaded++;
					InstartProgressbar.setLoading(Lepton.MODEL.componentsLoaded, Lepton.MODEL.componentsToLoad);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "texture loading thread exception");
			e.printStackTrace(System.err);
		}
		// Release comes after the try block, so a load that throws still frees its permit.
		semaphoreActiveThreads.release();
		synchronized (LeptonMaterial.class) {
			activeThreads--;
		}
		Log.w(TAG, "texture loading thread ended for " + texture.imageName);
	}

	/**
	 * Goes through every cached texture that was given a loading thread and waits for each in
	 * turn, so the total wait can reach 20 seconds per unfinished texture.
	 */
	public static void joinThreads() {

		for (Enumeration<String> e = Lepton.MODEL.textures.keys(); e.hasMoreElements();) {
			String key = e.nextElement();
			LeptonTexture texture = Lepton.MODEL.textures.get(key);
			if (texture.loadingThread != null) {
				try {
					Log.e(TAG, "joinThreads waiting for " + texture.imageName);
					// wait for Thread to end. Timeout after 20 sec; a texture still loading then is
					// decoded by setTexture once its thread ends
					texture.loadingThread.join(20000);
					if (!texture.loadingThread.isAlive())
						texture.decode();
					Log.e(TAG, "joinThreads " + texture.imageName + " decoded");
				} catch (Exception ex) {
					ex.printStackTrace(System.err);
				}
			}
		}
		Log.e(TAG, "joinThreads ended");
	}

	public boolean hasDynamicTexture;

	/**
	 * Light maps are shared through a model-wide cache keyed by the lighting factors as truncated
	 * percentages. Glossiness 0.5, specular 1 and chrome 0 give "50 100 0"; with diffuse in the
	 * light map, ambient 1 and diffuse 0.5 add the prefix "100 50 ". Values that truncate to the
	 * same percent, such as 0.505 and 0.509, share one map.
	 */
	private LightMap createLightMap() {

		String ambientKey, diffuseKey;

		ambientKey = (int) (ambient * 100) + " ";
		diffuseKey = (int) (diffuse * 100) + " ";

		final String glossKey = (int) (glossiness * 100) + " ";
		final String specularKey = (int) (specular * 100) + " ";
		final String chromeKey = "" + (int) (chrome * 100);

		String key = glossKey + specularKey + chromeKey;
		if (Lepton.DIFFUSE_IN_LIGHTMAP)
			key = ambientKey + diffuseKey + glossKey + specularKey + chromeKey;
		LightMap lightMap = Lepton.MODEL.lightMaps.get(key);
		if (lightMap == null) {
			lightMap = new LightMap(ambient, diffuse, glossiness, specular, chrome);
			Lepton.MODEL.lightMaps.put(key, lightMap);
		}

		return lightMap;
	}

	/**
	 * Each material keeps its own empty map, created on first use and reused afterwards.
	 */
	private LightMap createEmptyMap() {
		if (emptyLightMap == null) {
			emptyLightMap = new LightMap();
		}
		return emptyLightMap;
	}

	/**
	 * Normal rendering entry point, equal to the three-argument form with forFillModes false.
	 */
	public void setMaterialProperties(float globalAlpha,
			LeptonObject parentObject) {
		setMaterialProperties(globalAlpha, parentObject, false);
	}

	/**
	 * Sets the GL state and shader uniforms for this material.
	 *
	 * @param globalAlpha
	 */
	public void setMaterialProperties(float globalAlpha, LeptonObject parentObject, boolean forFillModes) {
		LeptonRenderer.checkGLError(matID + " setMatProp 0");

		// A green screen material with a video texture returns inside this block, skipping color,
		// lighting, culling and filter setup. Without one it clears videoTexGS and takes the
		// normal path, under the program that was active before.
		if (composite == Composite.GREEN) {
			// Saves the caller's program so it can be restored when there is no video texture to
			// key.
			int normalProgram = Shaders.activeProgramIndex;
			Shaders.useProgram(Shaders.GREENSCREEN_SHADER);

			Uniforms.setUniformMatrix4x4(
					Uniforms.modelViewProjectionMatrix,
					parentObject.projectionModelViewMatrix);

			Uniforms.setUniform3f(
					Uniforms.chromaKey,
					chromaKeyU,
					chromaKeyV,
					0);

			Uniforms.setUniform1f(
					Uniforms.similarity,
					similarity);

			Uniforms.setUniform1f(
					Uniforms.smoothness,
					smoothness);

			Uniforms.setUniform1f(
					Uniforms.spill,
					spill);

			greenscreenShader = Shaders.activeProgramIndex;

			// Set texture to video texture
			if (texture != null && texture.videoTexture != null) {
				texture.videoTexture.setVideoTexture(true);
				Uniforms.setUniform1i(
						Uniforms.videoTexGS,
						5);

				LeptonRenderer.checkGLError(matID + " setMatProp GS");

				enableCompositing(this.composite);
				return;
			} else {
				// so after it's been on for a while it needs to be turned off
				Uniforms.setUniform1i(
						Uniforms.videoTexGS, 0);

				LeptonRenderer.checkGLError(matID + " setMatProp GS");
				Shaders.useProgram(normalProgram);
			}
		}

		// Postproc shader
		if (Lepton.POST_PROC_SHADERS &&
				ShaderPostProc.postShaders != null &&
				!ShaderPostProc.RELOAD_MAIN &&
				!LeptonRenderer.REFLECTION_PASS) {

			// Passes this material's post-process shader together with the object's own, which is
			// null when there is no object. This step is skipped during reflection passes and
			// while the main shader is reloading.
			ShaderPostProc shader = null;
			if (parentObject != null)
				shader = parentObject.shader;
			ShaderPostProc.setPostShaderUniform(this.shader, shader);
		}

		// With a swap, the swap material sets its own colour, texture, lighting and blend state;
		// this material's post-process uniforms have already been set by then.
		if (swapmat != null) {
			swapmat.setMaterialProperties(globalAlpha, parentObject);
			return;
		}

		final boolean reflRender = LeptonRenderer.REFLECTION_PASS;

		// In case the box text texture is bound to another material in between
		if (texture != null &&
				texture.boxObjectBitmap != null) {
			texture.loadBoxObjectTexture();
		}

		// Colour is premultiplied by the combined alpha: r=1, g=0.5, b=0 with alpha 0.5 and
		// globalAlpha 0.8 give blend 0.4 and colour (0.4, 0.2, 0, 0.4).
		float blend = alpha * globalAlpha;
		Uniforms.setUniform4f(Uniforms.color, r * blend, g * blend, b * blend, blend);
		// Emissive materials set the cast-shadow uniform to 0 and others set it to 1, but only
		// while the main shader is active.
		if (Shaders.activeProgramIndex == Shaders.MAIN_SHADER)
			Uniforms.setUniform1i(Uniforms.castedShadowOnUniform, emissive ? 0 : 1);

		LeptonRenderer.checkGLError(matID + " setMatProp 4");

		if (texture != null) {
			texture.setTexture(wrapU, wrapV, forFillModes);
			LeptonRenderer.checkGLError(matID + " setMatProp 5");
			// Outside fill modes, a video texture ends setup here after applying its composite
			// mode, skipping lighting, filter and culling.
			if (!forFillModes) {
				if (texture.videoTexture != null) {
					enableCompositing(this.composite);
					return;
				} else {
					if (!reflRender)
						Uniforms.setUniform1i(Uniforms.isVideo, 0);
				}
			}
		} else {
			// isTextured and isVideo are left as they are during the reflection pass.
			if (!reflRender) {
				Uniforms.setUniform1i(Uniforms.isTextured, 0);
			}
		}

		boolean isLit;
		// Reflection and fill passes count as lit and leave the lighting uniforms untouched.
		if (reflRender || forFillModes) {
			isLit = true;
		} else {
			// SCENE_UNLIT or an unlit material either clears isLit or, without that uniform,
			// forces ambient to 1; lit materials scale ambient by the scene's ambient intensity.
			if (!light || SCENE_UNLIT) {
				if (Lepton.USE_ISLIT_UNIFORM) {
					Uniforms.setUniform1i(Uniforms.isLit, 0);
				} else {
					Uniforms.setUniform1f(Uniforms.ambient, 1);
				}
				isLit = false;
			} else {
				if (Lepton.USE_ISLIT_UNIFORM) {
					Uniforms.setUniform1i(Uniforms.isLit, 1);
				}
				Uniforms.setUniform1f(Uniforms.ambient, ambient * Lepton.ambientLightIntensity);
				Uniforms.setUniform1f(Uniforms.diffuse, diffuse);
				isLit = true;
			}
		}

		if (!forFillModes) {
			if (filterMaterial != null) {
				// A filter material only takes effect once its colour curve is set; until then
				// isFiltered is 0.
				if (filterMaterial.colorCurveSet) {
					filterMaterial.setFilterTexture();
					Uniforms.setUniform1i(Uniforms.isFiltered, 1);
				} else {
					Uniforms.setUniform1i(Uniforms.isFiltered, 0);
				}
			} else {
				// If a previous material had a filter, remove it
				Uniforms.setUniform1i(Uniforms.isFiltered, 0);
			}
		}

		// Back faces are culled only when the material hides them and AR mode is off.
		boolean cullFace = (!backface && !Lepton.ARMode());

		if (cullFace != isCullFaceEnabled) {
			enableCullFace(cullFace);
		}


		if (forFillModes)
			return; // leave early

		// Blend state changes only when the mode differs from the last one applied by any
		// material.
		if (composite != currentCompositeMode) {
			enableCompositing(this.composite);
		}

		// With the isLit uniform, unlit materials need no light map.
		if (Lepton.USE_ISLIT_UNIFORM && !isLit)
			return;

		if (lightMap != null) {
			if (isLit) {
				lightMap.setLightMap();
			} else {
				// Without the isLit uniform, an unlit material binds its empty map in place of a
				// lit one.
				if (emptyLightMap == null) {
					emptyLightMap = createEmptyMap();
				}
				emptyLightMap.setLightMap();
			}
		}
	}

	/**
	 * Cached GL_CULL_FACE state shared by all materials; it has to match the real GL state, so
	 * culling should only be changed through enableCullFace.
	 */
	public static boolean isCullFaceEnabled = false;

	public static void enableCullFace(boolean cullFace) {

		if (cullFace == isCullFaceEnabled)
			return;

		if (cullFace)
			GLES20.glEnable(GLES20.GL_CULL_FACE);
		else
			GLES20.glDisable(GLES20.GL_CULL_FACE);

		isCullFaceEnabled = cullFace;

	}

	/**
	 * Last mode applied by enableCompositing for any material; it starts as EQ.
	 */
	public static Composite currentCompositeMode = Composite.EQ;
	public static int greenscreenShader = -1;

	/**
	 * PLUS adds source to destination; AT, AMP and GREEN blend by source alpha; EQ uses ONE,
	 * ONE_MINUS_SRC_ALPHA, which suits the premultiplied colour. Only PLUS, AT and EQ write
	 * impliedAlpha, with 1 for AT and 0 otherwise. PLUS and AT first store the GL_BLEND enable
	 * flag in prevBlendMode, and EQ turns blending off only when that stored value equals GL_ONE.
	 */
	private void enableCompositing(Composite mode) {
		if (mode == Composite.PLUS) {
			GLES20.glGetIntegerv(GLES20.GL_BLEND, prevBlendMode, 0);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			Uniforms.setUniform1i(Uniforms.impliedAlpha, 0);
		} else if (mode == Composite.AT) {
			GLES20.glGetIntegerv(GLES20.GL_BLEND, prevBlendMode, 0);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			Uniforms.setUniform1i(Uniforms.impliedAlpha, 1);
		} else if (mode == Composite.AMP) {
			// MASK composite
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		} else if (mode == Composite.GREEN) {
			// green screen composite
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		} else if (mode == Composite.EQ) {
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			if (prevBlendMode[0] == GLES20.GL_ONE)
				GLES20.glDisable(GLES20.GL_BLEND);
			Uniforms.setUniform1i(Uniforms.impliedAlpha, 0);
		}
		currentCompositeMode = mode;
	}

	/**
	 * One-element buffer for glGetIntegerv, shared by all materials and keeping its value until
	 * the next PLUS or AT.
	 */
	public static int[] prevBlendMode = new int[1];

	/**
	 * Copies the swap material's surface and lighting fields into this one, including its light
	 * map and its own swap ID. The ID must exist in the model's swaps table, or the lookup gives
	 * null and the first field read throws. texture, emissive and composite are not copied, and no
	 * texture is created for the new imageName here.
	 */
	public void initSwap() {
		if (swap == null)
			return; // do nothing        
		LeptonMaterial swapmat = Lepton.MODEL.swaps.get(this.swap);
		this.color = swapmat.color;
		setColorRGB();
		this.imageName = swapmat.imageName;
		this.backface = swapmat.backface;
		this.light = swapmat.light;
		this.alpha = swapmat.alpha;
		this.ambient = swapmat.ambient;
		this.diffuse = swapmat.diffuse;
		this.specular = swapmat.specular;
		this.glossiness = swapmat.glossiness;
		this.chrome = swapmat.chrome;
		this.wrapU = swapmat.wrapU;
		this.wrapV = swapmat.wrapV;
		this.swap = swapmat.swap;

		this.lightMap = swapmat.lightMap;
		this.hasDynamicTexture = swapmat.hasDynamicTexture;
	}

	/**
	 * An unknown ID sets swapmat to null, which stops delegation in setMaterialProperties, while
	 * swap keeps its previous value.
	 */
	public void setSwap(String swapID) {
		swapmat = Lepton.MODEL.swaps.get(swapID);
		if (swapmat != null) {
			this.swap = swapID;
		}
	}

	/**
	 * With an active swap, the answer is the swap's own result, computed once and reused after
	 * that. Otherwise transparency comes from alpha below 1, a texture with alpha, or a PLUS or AT
	 * composite. The swap is looked up in this material's own swaps table, so a swap that is not
	 * in that table falls through to the material's own fields.
	 */
	public boolean hasAlpha() {

		if (hasSwaps &&
				swaps != null &&
				swap != null) {
			if (swapMatAlphaIsSet)
				return swapMatAlpha;
			LeptonMaterial swapmat = swaps.get(swap);
			if (swapmat != null) {
				// swap material may always have alpha even if parent doesn't
				swapMatAlpha = swapmat.hasAlpha();
				swapMatAlphaIsSet = true;
				return swapMatAlpha;
			}
		}
		return alpha < 1.0 ||
				(texture != null && texture.hasAlpha) ||
				composite == Composite.PLUS ||
				composite == Composite.AT;
	}

	private static String TAG = "Lepton";

	/**
	 * Smallest power of two that is at least x, but never below 2: 110 gives 128, 128 gives 128,
	 * and 0 or 1 give 2.
	 */
	public static int powerOfTwo(int x) {
		int v = 2;
		while (v < x)
			v <<= 1;
		return (v);
	}

	/**
	 * setMaterialProp
	 *
	 * Sets material, amply indicated by the parameters
	 * @param args
	 */
	public static void setMaterialProp(String[] args) {

		// args[1] is the material ID, args[2] to args[7] are colour, alpha, ambient, diffuse, lit
		// mode and backface, and the optional args[8] is the composite; the word "undefined"
		// leaves a field unchanged. Values are not clamped here, and the light map and texture are
		// not rebuilt.
		if (Lepton.MODEL == null) {
			UI.printError("setMaterialProp: Model is not loaded");
			return;
		}

		String matid = args[1];
		LeptonMaterial material = Lepton.MODEL.materialsByName.get(matid);
		if (material == null) {
			UI.printError("setMaterialProp: Material " + matid + " not found");
			return;
		}
		if (!args[2].equals("undefined")) {
			String c = args[2];
			// Colours must be "#rrggbb" or "0xrrggbb", e.g. "#ff8000" gives r=1, g≈0.502, b=0. Any
			// other form returns before alpha and the later fields are applied.
			if (c.indexOf("#") == 0) {
				material.color = c;
				material.r = Integer.parseInt(c.substring(1, 3), 16) / 255f;
				material.g = Integer.parseInt(c.substring(3, 5), 16) / 255f;
				material.b = Integer.parseInt(c.substring(5, 7), 16) / 255f;
			} else if (c.indexOf("0x") == 0) {
				material.color = c;
				material.r = Integer.parseInt(c.substring(2, 4), 16) / 255f;
				material.g = Integer.parseInt(c.substring(4, 6), 16) / 255f;
				material.b = Integer.parseInt(c.substring(6, 8), 16) / 255f;
			} else {
				UI.printError("Invalid color string: " + c);
				return;
			}
		}
		if (!args[3].equals("undefined")) material.alpha = Float.parseFloat(args[3]);
		if (!args[4].equals("undefined")) material.ambient = Float.parseFloat(args[4]);
		if (!args[5].equals("undefined")) material.diffuse = Float.parseFloat(args[5]);
		if (!args[6].equals("undefined")) {
			// An invalid mode goes to UI.printError but is still applied, leaving the material
			// both unlit and not emissive.
			if (!args[6].equals("none") && !args[6].equals("phong") && !args[6].equals("emissive"))
				UI.printError("setMaterialProp: Invalid 'lit' parameter. Must be 'none' or 'phong'");
			material.light = args[6].equals("phong");
			material.emissive = args[6].equals("emissive");
		}
		// Any value other than "true" hides back faces.
		if (!args[7].equals("undefined"))
			material.backface = args[7].equals("true");
		// The composite argument is optional and follows the same prefix rules as parsing; an
		// invalid value leaves composite unchanged.
		if (args.length >= 9 && !args[8].equals("undefined")) {
			String composite = args[8];
			Log.w(TAG, "setMaterialProp material=" + material.matID + " composite=" + composite);
			if (composite.equals("=")) {
				material.composite = Composite.EQ;
			} else if (composite.equals("+")) {
				material.composite = Composite.PLUS;
			} else if (composite.startsWith("@")) {
				material.composite = Composite.AT;
			} else if (composite.startsWith("&")) {
				material.composite = Composite.AMP;
			} else if (composite.startsWith("%")) {
				material.composite = Composite.GREEN;
			} else {
				UI.printError("setMaterialProp: Invalid 'composite' parameter " + composite);
			}
		}
	}

	/**
	 * setMaterialBackface
	 *
	 * @param args
	 */
	public static void setMaterialBackface(String[] args) {

		if (Lepton.MODEL == null) {
			UI.printError("setMaterialBackface: Model is not loaded");
			return;
		}

		// args[1] is the material ID; "true" in args[2] shows back faces and anything else hides
		// them.
		LeptonMaterial mat = Lepton.MODEL.materialsByName.get(args[1]);
		if (mat == null) {
			UI.printError("setMaterialBackface: Material " + args[1] + " not found");
			return;
		}
		mat.backface = args[2].equals("true");
	}

	/**
	 * Switches the material to green screen compositing. args[2] to args[6] set similarity,
	 * smoothness, spill and the two chroma key values, and each is left unchanged when it is
	 * "undefined".
	 */
	public static void setMaterialGreenScreen(String[] args) {
		if (Lepton.MODEL == null) {
			UI.printError("setMateriaGreenScreen: Model is not loaded");
			return;
		}

		LeptonMaterial mat = Lepton.MODEL.materialsByName.get(args[1]);
		if (mat == null) {
			UI.printError("setMaterialGreenScreen: Material " + args[1] + " not found");
			return;
		}

		mat.composite = Composite.GREEN;

		if (!args[2].equals("undefined"))
			mat.similarity = Float.parseFloat(args[2]);

		if (!args[3].equals("undefined"))
			mat.smoothness = Float.parseFloat(args[3]);

		if (!args[4].equals("undefined"))
			mat.spill = Float.parseFloat(args[4]);

		if (!args[5].equals("undefined"))
			mat.chromaKeyU = Float.parseFloat(args[5]);

		if (!args[6].equals("undefined"))
			mat.chromaKeyV = Float.parseFloat(args[6]);

	}

	/**
	 * Copys attributes of a material into a new material
	 * This includes swaps, etc
	 *
	 * @param args
	 */
	public static void cloneMaterial(String[] args) {

		// args[1] is the source ID, args[2] the new ID, and args[3] the colour in any form
		// setColorRGB accepts.
		String oldMatID = args[1];
		String matID = args[2];
		String color = args[3];

		LeptonMaterial src = Lepton.MODEL.materialsByName.get(oldMatID);
		if (src == null) {
			UI.printError("cloneMaterial: Material " + oldMatID + " not found");
			return;
		}

		// The String constructor registers and counts the new material, so it gets its own index
		// that replaceMaterial can write into objects.
		LeptonMaterial dstMat = new LeptonMaterial(matID);
		dstMat.color = color;
		dstMat.setColorRGB();

		dstMat.hasSwaps = src.hasSwaps;
		dstMat.imageName = src.imageName;
		dstMat.backface = src.backface;
		dstMat.light = src.light;
		dstMat.alpha = src.alpha;
		dstMat.ambient = src.ambient;
		dstMat.diffuse = src.diffuse;
		dstMat.specular = src.specular;
		dstMat.glossiness = src.glossiness;
		dstMat.chrome = src.chrome;
		dstMat.emissive = src.emissive;
		dstMat.composite = src.composite;
		dstMat.wrapU = src.wrapU;
		dstMat.wrapV = src.wrapV;
		dstMat.swap = src.swap;
		// Swaps, swap material, texture, light maps, filter and shader are shared by reference, so
		// later changes to those objects show in both materials; plain values are copied.
		dstMat.swaps = src.swaps;
		dstMat.swapmat = src.swapmat;

		dstMat.swapMatAlphaIsSet = src.swapMatAlphaIsSet;
		dstMat.swapMatAlpha = src.swapMatAlpha;

		dstMat.texture = src.texture;
		dstMat.lightMap = src.lightMap;
		dstMat.filterMaterial = src.filterMaterial;
		dstMat.hasDynamicTexture = src.hasDynamicTexture;
		dstMat.emptyLightMap = src.emptyLightMap;

		dstMat.boxWidth = src.boxWidth;
		dstMat.boxDepth = src.boxDepth;
		dstMat.boxmatU0 = src.boxmatU0;
		dstMat.boxmatU1 = src.boxmatU1;
		dstMat.boxmatV0 = src.boxmatV0;
		dstMat.boxmatV1 = src.boxmatV1;

		dstMat.shader = src.shader;

		dstMat.chromaKeyU = src.chromaKeyU;
		dstMat.chromaKeyV = src.chromaKeyV;
		dstMat.similarity = src.similarity;
		dstMat.smoothness = src.smoothness;
		dstMat.spill = src.spill;

		Log.w(TAG, "Material " + matID + " cloned with color " + dstMat.color
				+ " " + dstMat.r + " " + dstMat.g + " " + dstMat.b);

	}

	/**
	 * Replaces the material in object by the specified 'newMaterialId'
	 *
	 * @param args
	 */
	public static void replaceMaterial(String[] args) {
		// args[1] is the object ID, and args[2] and args[3] are the old and new material IDs; all
		// three must exist.
		String objId = args[1];
		String oldMatId = args[2];
		String newMatId = args[3];
		LeptonMaterial oldMat = Lepton.MODEL.materialsByName.get(oldMatId);
		if (oldMat == null) {
			UI.printError("replaceMaterial: Material " + oldMatId + " not found");
			return;
		}
		LeptonMaterial newMat = Lepton.MODEL.materialsByName.get(newMatId);
		if (newMat == null) {
			UI.printError("replaceMaterial: Material " + newMatId + " not found");
			return;
		}
		LeptonObject obj = Lepton.MODEL.objects.get(objId);
		if (obj == null) {
			UI.printError("replaceMaterial: Object " + objId + " not found");
			return;
		}

		boolean found = false;
		// Each entry of obj.mat is an index into the model's material list. Every entry whose
		// material has the old ID is rewritten to the new material's index, which assumes each
		// registered material's index matches its list position.
		for (int i = 0; i < obj.matLen; i++) {
			int matIndex = obj.mat[i];
			String ID = (Lepton.MODEL.materials
						 .get(matIndex))
						.matID;
			if (oldMatId.equals(ID)) {
				obj.mat[i] = newMat.index;
				found = true;
			}
		}

		if (!found) UI.printError("replaceMaterial: Invalid material ID " + oldMatId);

		// This is logged even when no entry matched.
		Log.w(TAG, "Material " + oldMatId + " replaced with " + newMatId + " in object " + objId);
	}
}
// end of class
