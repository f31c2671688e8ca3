/*
 * Keeps, for each shader program slot, the list of uniform names that program uses, and caches
 * their GL locations and last uploaded values. At class load, init fills the static table. Before
 * drawing, the caller invokes getUniformLocations on the slot's object, which makes it the active
 * set. The static setUniform methods then write into whichever set is active, addressed by the
 * index constants declared at the end. The int, float and vec4 setters skip the GL call when the
 * value matches the cache; the vec3 and matrix setters upload on every call, and every GL call
 * needs a current GLES context on the calling thread.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Arrays;

public class Uniforms {
    private static String TAG = "Lepton";
    /**
     * Indexed by shader slot, so Shaders.NUM_SHADERS must be above 18 or init throws
     * ArrayIndexOutOfBoundsException at class load.
     */
    public static Uniforms[] uniform = new Uniforms[Shaders.NUM_SHADERS];
    /**
     * Slot of the program last passed to getUniformLocations; while it is -1, every static setter
     * returns without touching GL.
     */
    public static int activePrIndex = -1;
    /**
     * Set whose locations and caches the static setters read and write; it stays null until the
     * first getUniformLocations call.
     */
    private static Uniforms activeUniforms = null;

    public String[] uniformName = null;
    /**
     * GL program name the locations were last queried for; it starts at 0, which is not a program
     * name, so a set's first query always runs.
     */
    private int program = 0;
    /**
     * Parallel to uniformName; a location is -1 when the program has no active uniform of that
     * name.
     */
    public int[] uniformLocation = null;
    /**
     * Last int uploaded per index, or Integer.MIN_VALUE after a reset, so any other value differs
     * and gets uploaded.
     */
    public int[] uniformIntValue = null;
    public float[] uniformFloatValue = null;
    /**
     * Per index, a four-float cache that stays null until setUniform4f first writes that index.
     */
    public float[][] uniformFloat4Value = null;
    /**
     * Per index flag that limits the undefined-name log to one entry; nothing in this class clears
     * it, not even a program change.
     */
    public boolean[] uniformError = null;
    public float[] uniformBGColorValue = null;

    static {
        // Runs once at class load, so the table is filled before any static member is first read.
        init();
    }

    /**
     * Each name list is ordered to match the index constants at the end of the class. Empty and
     * blank names hold positions, so shared indices line up across programs: in Reflection, "du"
     * is still at 12 and "fogNear" at 21. Calling init again replaces each set with a fresh one
     * whose program is 0, so its locations are queried again. Slot 10 is only assigned when
     * Lepton.REAL_OCCLUSION is on and is otherwise left as it was.
     */
    public static void init() {
        // Lepton
        uniform[0] = new Uniforms(new String[]{
                "modelViewProjectionMatrix",
                "modelViewMatrix",
                "color",
                "isTextured",
                "isLit",
                "isFiltered",
                "tex",
                "filterTex",
                "ambientLightIntensity",
                "ambient",
                "diffuse",
                "cubeMap",
                "du",
                "dv",
                "bgcolor",
                "hasAlphaTexture",
                "alphaTex",
                "isVideo",
                "videoTex",
                "STMatrix",
                "impliedAlpha",
                "fogNear",
                "fogFar",
                "fogZNear",
                "fogZFar",
                "gradientTex",
                "frameWidthInv",
                "frameHeightInv",
                "blend",
                "texW",
                "texH",
                "shadowTransform",
                "shadowMap",
                "hasSelfShadows",
                "modelMatrix",
                "premultiplied",
                "sceneFilter",
                "castedShadowOn"});

        // Unlit
        uniform[4] = new Uniforms(new String[]{
                "modelViewProjectionMatrix",
                "textureTex",
                "texDU",
                "texDV",
                "texColor"});

        // ZOnly
        uniform[1] = new Uniforms(new String[]{
                "modelViewProjectionMatrix",
                "modelViewMatrix",
                "minZ",
                "maxZ"});

        // Video
        uniform[5] = new Uniforms(new String[]{
                "modelViewProjectionMatrix",
                "modelViewMatrix",
                "videoTex",
                "STMatrix"});

        // Shadow
        uniform[6] = new Uniforms(new String[]{
                "modelViewProjectionMatrix"});

        // ShadowVolume
        uniform[7] = new Uniforms(new String[]{
                "modelViewProjectionMatrix",
                "shadowTransformMatrix",
                "shadowMap",
                "shadowFadingAlpha"});

        // Reflection
        uniform[8] = new Uniforms(new String[]{
                "reflectionModelViewProjectionMatrix",
                "modelViewMatrix",
                "color",
                "isTextured",
                "isLit",
                "isFiltered",
                "tex",
                "filterTex",
                "gradient",
                "",
                "",
                "",
                "du",
                "dv",
                "bgcolor",
                "minY",
                "rangeY",
                "reflectionPar",
                "",
                "",
                "",
                "fogNear",
                "fogFar",
                "fogZNear",
                "fogZFar",
                "gradientTex",
                "reflection"});

        // Tango
        uniform[9] = new Uniforms(new String[]{
                "tangoTexture",
                "alpha"});

        // Occlusion
        if (Lepton.REAL_OCCLUSION) {
            // Names here sit at 0 to 2, matching depthTexture, near and far.
            uniform[10] = new Uniforms(new String[]{
                    "depthTexture",
                    "near",
                    "far"});
        }

        // ClipartCube
        uniform[11] = new Uniforms(new String[]{
                "modelViewProjectionMatrix",
                "",
                "color"});

        // ClipartVideo
        uniform[12] = new Uniforms(new String[]{
                "modelViewProjectionMatrix",
                "uvTransform",
                "primaryTex",
                "video",
                "alpha",
                "videoBGTex"});

        // ClipartSphere
        uniform[13] = new Uniforms(new String[]{
                "modelViewProjectionMatrix",
                "modelViewMatrix",
                "color",
                "isTextured",
                "tex",
                "normalMatrix",
                "distScale",
                "pointLightIntensity",
                "ambientPointLight",
                "pointLight[0]",
                "pointLight[1]",
                "pointLight[2]",
                "pointLight[3]",
                "pointLight[4]",
                "pointLight[5]",
                "pointLight[6]",
                "pointLight[7]",
                "pointLight[8]",
                "pointLight[9]",
                "pointLight[10]",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                ""});

        // Clipart 2D
        uniform[14] = new Uniforms(new String[]{
                "modelViewProjectionMatrix",
                "normalTransform",
                "primaryTex"});

        // LatticeIdle
        uniform[15] = new Uniforms(new String[]{
                "modelViewProjectionMatrix",
                "quadScale",
                "color",
                "alpha0",
                "alpha1",
                "rad0",
                "latticeTex",
                "rad1",
                "a",
                "quadAlpha",
                "centerPosition",
                "textureTex",
                "du",
                "dv"});

        // Pulse
        uniform[16] = new Uniforms(new String[]{
                "modelViewProjectionMatrix",
                " ",
                "color",
                " ",
                "tex",
                " ",
                " ",
                " ",
                " ",
                "alpha",
                "",
                "",
                "du",
                "dv"});

        // CustomAR
        uniform[17] = new Uniforms(new String[]{
                "modelViewProjectionMatrix",
                "chromaKey",
                "similarity",
                "smoothness",
                "spill",
                "videoTexGS",
                "STMatrixGS"});

        // Geometry Shader Test
        uniform[18] = new Uniforms(new String[]{
                "colorTex",
                "reflectionAlphaTex"});
        // Setters do nothing after this until the next getUniformLocations call; activeUniforms is
        // not cleared and may still point at a replaced set.
        activePrIndex = -1;
    }

    /**
     * The arrays are sized from the name count but not filled: locations start at 0 and the int
     * cache at 0 until getUniformLocations runs.
     */
    public Uniforms(String[] uniformNames) {
        uniformName = uniformNames;
        uniformError = new boolean[uniformNames.length];
        uniformLocation = new int[uniformNames.length];
        this.uniformIntValue = new int[uniformNames.length];
        uniformFloatValue = new float[uniformNames.length];
        uniformFloat4Value = new float[uniformNames.length][];
    }

    /**
     * Only acts when the slot differs from the active one, so calling it again for the same slot
     * keeps the caches. If pr is not the program the locations came from, every name is looked up
     * again. In either case the cached values are reset, so the next set call for each index
     * uploads even if the value equals the last one sent.
     */
    public void getUniformLocations(int pr, int prIndex) {
        if (activePrIndex != prIndex) {
            int usedCount = uniformName.length;
            // A program other than the one recorded means locations from the old program no longer
            // apply.
            if (pr != program) {
                for (int i = 0; i < usedCount; i++) {
                    String name = uniformName[i];
                    uniformLocation[i] = GLES20.glGetUniformLocation(pr, name);

                    // GL error flags stay set until read, so an error printed here may have been
                    // raised by an earlier GL call.
                    int err = GLES20.glGetError();
                    if (err != GLES20.GL_NO_ERROR) {
                        System.out.println("GL Error in glGetUniformLocation of " + name + " 0x" + Integer.toHexString(err));
                    }

                    // Sentinels mark nothing uploaded: passing exactly Integer.MIN_VALUE, or
                    // Float.NEGATIVE_INFINITY to setUniform1f, right after a reset is taken as
                    // already set and no upload happens.
                    uniformIntValue[i] = Integer.MIN_VALUE;
                    uniformFloatValue[i] = Float.NEGATIVE_INFINITY;
                }
                // A fresh array of nulls makes setUniform4f allocate a new NaN-seeded cache per
                // index, forcing the next vec4 upload.
                uniformFloat4Value = new float[uniformName.length][];
                // Recorded only after all lookups, so the next call with the same pr takes the
                // cheaper reset branch.
                program = pr;
            } else {
                Arrays.fill(uniformIntValue, Integer.MIN_VALUE);
                Arrays.fill(uniformFloatValue, Float.NEGATIVE_INFINITY);
                uniformFloat4Value = new float[uniformName.length][];
            }
        }
        // Set on every call, so the object called last becomes the setters' target even when no
        // reset was done.
        activePrIndex = prIndex;
        activeUniforms = this;
    }

    /**
     * No active-slot check; before any getUniformLocations call activeUniforms is null and this
     * throws NullPointerException.
     */
    public static int getActiveUniformLocation(int uniformIndex) {
        return activeUniforms.uniformLocation[uniformIndex];
    }

    /**
     * An index of -1 is accepted and ignored. If the value equals the cache nothing happens;
     * otherwise it is uploaded and cached. For example, setting 3 twice in a row issues one
     * glUniform1i call.
     */
    public static void setUniform1i(final int uniform, final int value) {
        if (activePrIndex == -1) {
            return;
        }
        Uniforms shaderUniform = activeUniforms;
        if (uniform == -1)
            return;
        if (shaderUniform.uniformIntValue[uniform] != value) {
            final int loc = shaderUniform.uniformLocation[uniform];
            // A missing location is logged at most once and leaves the cache as it was, so later
            // calls with the same value reach this branch again.
            if (loc == -1) {
                if (!shaderUniform.uniformError[uniform]) {
                    if (Shaders.LOG) Log.e(TAG, "Undefined uniform name: " + shaderUniform.uniformName[uniform]);
                    shaderUniform.uniformError[uniform] = true;
                }
            } else {
                GLES20.glUniform1i(loc, value);
                shaderUniform.uniformIntValue[uniform] = value;
            }
        }
    }

    /**
     * Same caching as setUniform1i, without the -1 index guard. A NaN value never equals the
     * cache, so it is uploaded on every call.
     */
    public static void setUniform1f(final int uniform, final float value) {
        if (activePrIndex == -1) {
            return;
        }
        Uniforms shaderUniform = activeUniforms;
        if (shaderUniform.uniformFloatValue[uniform] != value) {
            final int loc = shaderUniform.uniformLocation[uniform];
            if (loc == -1) {
                if (!shaderUniform.uniformError[uniform]) {
                    if (Shaders.LOG) Log.e(TAG, "Undefined uniform name: " + shaderUniform.uniformName[uniform]);
                    shaderUniform.uniformError[uniform] = true;
                }
            } else {
                GLES20.glUniform1f(loc, value);
                shaderUniform.uniformFloatValue[uniform] = value;
            }
        }
    }

    /**
     * Only the first component is seeded as NaN, so the first call always uploads. After that, any
     * single differing component triggers a new upload: with cached (1,0,0,1), a call with
     * (1,0,0,0.5) uploads all four.
     */
    public static void setUniform4f(final int uniform, final float r, final float g, final float b, final float a) {
        if (activePrIndex == -1) {
            return;
        }
        Uniforms shaderUniform = activeUniforms;
        final int loc = shaderUniform.uniformLocation[uniform];
        if (loc == -1) {
            if (!shaderUniform.uniformError[uniform]) {
                if (Shaders.LOG) Log.e(TAG, "Undefined uniform name: " + shaderUniform.uniformName[uniform]);
                shaderUniform.uniformError[uniform] = true;
            }
        } else {
            float[] storedValue = shaderUniform.uniformFloat4Value[uniform];
            if (storedValue == null) {
                shaderUniform.uniformFloat4Value[uniform] = storedValue = new float[4];
                storedValue[0] = Float.NaN; // NaN equals nothing, so the first value is uploaded
            }
            if (storedValue[0] != r || storedValue[1] != g || storedValue[2] != b || storedValue[3] != a) {
                GLES20.glUniform4f(loc, r, g, b, a);
                storedValue[0] = r;
                storedValue[1] = g;
                storedValue[2] = b;
                storedValue[3] = a;
            }
        }
    }

    /**
     * No cache: the three floats are uploaded on every call while the location is valid.
     */
    public static void setUniform3f(final int uniform, final float r, final float g, final float b) {
        if (activePrIndex == -1) {
            return;
        }
        Uniforms shaderUniform = activeUniforms;
        final int loc = shaderUniform.uniformLocation[uniform];
        if (loc == -1) {
            if (!shaderUniform.uniformError[uniform]) {
                if (Shaders.LOG) Log.e(TAG, "Undefined uniform name: " + shaderUniform.uniformName[uniform]);
                shaderUniform.uniformError[uniform] = true;
            }
        } else {
            GLES20.glUniform3f(loc, r, g, b);
        }
    }

    /**
     * Uploads one 4x4 matrix from a[0] to a[15] with transpose false, which GLES 2.0 requires, on
     * every call without caching.
     */
    public static void setUniformMatrix4x4(final int uniform, final float a[]) {
        if (activePrIndex == -1) {
            return;
        }
        Uniforms shaderUniform = activeUniforms;
        final int loc = shaderUniform.uniformLocation[uniform];
        if (loc == -1) {
            if (!shaderUniform.uniformError[uniform]) {
                if (Shaders.LOG) Log.e(TAG, "Undefined uniform name: " + shaderUniform.uniformName[uniform]);
                shaderUniform.uniformError[uniform] = true;
            }
        } else {
            GLES20.glUniformMatrix4fv(loc, 1, false, a, 0);
        }
    }

    /**
     * Uploads one 3x3 matrix from a[0] to a[8] with transpose false, on every call without
     * caching.
     */
    public static void setUniformMatrix3x3(final int uniform, final float a[]) {
        if (activePrIndex == -1) {
            return;
        }
        Uniforms shaderUniform = activeUniforms;
        final int loc = shaderUniform.uniformLocation[uniform];
        if (loc == -1) {
            if (!shaderUniform.uniformError[uniform]) {
                if (Shaders.LOG) Log.e(TAG, "Undefined uniform name: " + shaderUniform.uniformName[uniform]);
                shaderUniform.uniformError[uniform] = true;
            }
        } else {
            GLES20.glUniformMatrix3fv(loc, 1, false, a, 0);
        }
    }

    /* "Basic" program indices */
    public final static int modelViewProjectionMatrix = 0; // mat4

    /* "Lepton" program indices */
    public final static int modelViewMatrix = 1; // mat4
    /**
     * Index constants are positions in a program's name list and mean different names in different
     * programs: 1 is modelViewMatrix in Lepton, textureTex in Unlit and shadowTransformMatrix in
     * ShadowVolume. A constant is only meaningful while its own program's set is active.
     */
    public final static int color = 2; // vec4
    public final static int isTextured = 3; // int
    public final static int isLit = 4; // int
    public final static int isFiltered = 5; // int
    public final static int tex = 6; // sampler2D
    public final static int filterTex = 7; // sampler2D
    public final static int ambientLightIntensity = 8; // float
    public final static int ambient = 9; // vec3
    public final static int diffuse = 10; // vec3
    public final static int cubeMap = 11; // Cube
    public final static int du = 12; // float
    public final static int dv = 13; // float
    public final static int bgcolor = 14; // vec4
    public final static int hasAlphaTexture = 15; // int
    public final static int alphaTex = 16; // sampler2D
    public final static int isVideo = 17; // int
    public final static int videoTex = 18; // sampler2D
    public final static int STMatrix = 19; // mat4
    /**
     * Position 20 in the Lepton list, whose name there is "impliedAlpha".
     */
    public final static int impliedAlpha = 20; // vec4 (texColor4)
    public final static int fogNearUniform = 21; // float (clip-space depth of fog start)
    public final static int fogFarUniform = 22; // float (clip-space depth of fog end)
    public final static int fogZNearUniform = 23; // float (camera-space depth of fog start)
    public final static int fogZFarUniform = 24; // float (camera-space depth of fog end)
    public final static int gradientTex = 25; //sampler2D
    public final static int frameWidthInvUniform = 26; // float (1.0/width)
    public final static int frameHeightInvUniform = 27; // float (1.0/height)
    public final static int blendUniform = 28; // vec4
    /**
     * Lepton list positions 29 and 30, the names "texW" and "texH".
     */
    public final static int texWUniform = 29;
    public final static int texHUniform = 30;
    public final static int shadowTransformMatrixMain = 31; // mat4
    public final static int shadowMapMain = 32; // sampler2D
    public final static int hasSelfShadows = 33; // bool (does this object have soft shadows on itself?)
    public final static int modelMatrix = 34; // mat4 (placement of this object in scene space)
    public final static int premultipliedUniform = 35; // boolean (whether this model's textures are premultiplied or non-premultiplied)
    public final static int sceneFilterUniform = 36; // vec4
    /**
     * Index 37 is the last of the 38 Lepton names, so a new Lepton uniform goes at 38 and its name
     * must be appended to the list.
     */
    public final static int castedShadowOnUniform = 37; // bool (this is the last uniform already used)

    /* "modelViewProjectionMatrix" and "modelViewMatrix" already defined above */
    public final static int reflectionModelViewProjectionMatrix = 0; // mat4
    /**
     * Same position as modelViewMatrix in the Reflection list, so both constants address that
     * name.
     */
    public final static int reflectionWorldTransform = 1; // mat4

    /* "Unlit" program indices */
    public final static int textureTex = 1; // sampler2D
    /**
     * Positions 2 to 4 of the Unlit list.
     */
    public final static int texDU = 2; // float[]
    public final static int texDV = 3; // float[]
    public final static int texColor = 4; // vec4

    /* "ZOnly" program indices */
    public final static int minZ = 2; // float
    /**
     * ZOnly places minZ and maxZ after the two matrices, at 2 and 3.
     */
    public final static int maxZ = 3; // float

    /* "LeptonClipartVideo" program indices */
    public final static int video = 3; // sampler2D
    /**
     * Position 5 of the ClipartVideo list; position 3 there is "video".
     */
    public final static int videoBGTex = 5; // sampler2D

    /**
     * ShadowVolume positions 1 to 3, after the matrix at 0.
     */
    public final static int shadowTransformMatrix = 1; //mat4
    public final static int shadowMap = 2; //sampler2D
    public final static int shadowFadingAlpha = 3; //float

    /**
     * Reflection list positions; 9 to 11 and 18 to 20 there are empty placeholders, so these sit
     * between shared Lepton indices.
     */
    public final static int gradient = 8; //sampler2D
    public final static int minY = 15; //float
    public final static int rangeY = 16; //float
    public final static int reflectionPar = 17; //vec4
    /**
     * Last entry of the 27 Reflection names.
     */
    public final static int reflection = 26;

    /* "TangoArscreen" program indices */
    public final static int tangoTexture = 0;           // sampler2D
    /**
     * Position 1 of the Tango list, whose name there is "alpha".
     */
    public final static int tangoAlpha = 1;             // float(depth alpha)

    /* "Occlusion" program indices */
    public final static int depthTexture = 0;           // sampler2D
    /**
     * Occlusion positions 1 and 2; they only resolve when slot 10 was filled.
     */
    public final static int near = 1; // float
    public final static int far = 2; // float

    /* "LeptonClipartVideo " program indices */
    public final static int uvTransform = 1; // mat4
    /**
     * ClipartVideo positions 2 and 4.
     */
    public final static int primaryTex = 2; // sampler2D
    public final static int alpha = 4; // float

    /* "LeptonClipartSphere " program indices */
    public final static int distScale = 6; // float
    /**
     * ClipartSphere positions 6 and 7.
     */
    public final static int pointLightIntensity = 7; // float
    public final static int ambientPointLight = 8; // vec3
    /**
     * Base index of the light array: light k is named "pointLight[k]" at 9 + k, for k from 0 to
     * 10; positions 20 to 30 are empty names.
     */
    public final static int pointLight = 9; // PointLight
    /**
     * Position 4 holds "tex" in both the ClipartSphere and Pulse lists.
     */
    public final static int pointLightTex = 4;
    /**
     * Position 5 of ClipartSphere, uploaded with setUniformMatrix3x3.
     */
    public final static int normalMatrix = 5; // mat3

    /* "LeptonClipart2D " program indices */
    public final static int normalTransform = 1; // mat4

    /* "LatticeIdle" program indices */

    public static int latticeTex = 6; /// sampler2D
    /**
     * LatticeIdle positions; the list also has color at 2, textureTex at 11 and du and dv at 12
     * and 13, matching the shared constants.
     */
    public static int quadScale = 1; // vec2
    public static int cascadeAlpha0 = 3; // float
    public static int cascadeAlpha1 = 4; // float
    public static int cascadeRad0 = 5; // float
    public static int cascadeRad1 = 7; // float
    public static int cascadeA = 8; // vec3
    public static int quadAlpha = 9; // float
    /**
     * Position 10 of the LatticeIdle list, whose name there is "centerPosition".
     */
    public static int cascadeCenterPosition = 10; // vec3

    /* "Pulse" program indices */
    public static int alphaSpline = 9; // float


    /* "CustomAR" program indices */
    public static int chromaKey = 1; // vec3
    /**
     * CustomAR positions 1 to 6, after the matrix at 0.
     */
    public static int similarity = 2; // float
    public static int smoothness = 3; // float
    public static int spill = 4; // float
    public static int videoTexGS = 5; // sampler2D
    public static int STMatrixGS = 6; // mat4

    /* "GeometryShaderTest" program indices */
    public static int colorTex = 0;           // sampler2D
    /**
     * Second of the two GeometryShaderTest names; that list has no matrix at 0.
     */
    public static int reflectionAlphaTex = 1; // sampler2D

}
