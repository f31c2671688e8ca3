/*
 * Builds the GLSL programs the renderer draws with and tracks which one is installed. GLSL source
 * lives in a table keyed by file-like names. getShaderText puts a version line and one #define per
 * preproc entry in front of each source, loadShaders compiles and links a vertex/fragment pair,
 * and loadPrograms stores the handles in program[] at the index constants. useProgram installs a
 * program, skips the work when that index is already active, and sets sampler units and defaults
 * for some programs. loadProperProgram rebuilds everything only when a tracked flag no longer
 * matches its recorded define, and every GL call here needs a current GL ES context on the calling
 * thread.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

public class Shaders
{
	private static String TAG = "Lepton";

	/**
	 * When true, loadPrograms logs each new program handle and loadShaders logs every link status.
	 * Failed links, non-empty compile logs and link info logs are written regardless.
	 */
	public static boolean LOG = false;

	/**
	 * Length of program[]. Every index constant below must stay under it, so a new shader constant
	 * needs this raised, or program[index] throws ArrayIndexOutOfBoundsException.
	 */
	public static final int NUM_SHADERS = 19;
	public static final int MAIN_SHADER = 0;
	public static final int DEPTH_SHADER = 1;
	public static final int DLDP_MAIN_SHADER = 2;
	public static final int DLDP_DEPTH_SHADER = 3;
	public static final int TEXTURE_SHADER = 4;
	public static final int VIDEO_SHADER = 5;
	public static final int SHADOW_SHADER = 6;
	public static final int FLOOR_SHADER = 7;
	public static final int REFLECTION_SHADER = 8;
	public static final int TANGO_SHADER = 9;
	public static final int TANGO_DEPTH_SHADER = 10;
	public static final int ARCORE_FEATURE_SHADER = 11;
	public static final int IMAGEBG_SHADER = 12;
	public static final int POINT_LIGHT_SHADER = 13;
	public static final int CONTROLLER_SHADER = 14;
	public static final int LATTICE_SHADER = 15;
	public static final int SPLINE_SHADER = 16;
	public static final int GREENSCREEN_SHADER = 17;
	public static final int REFLECTION_APPLY_SHADER = 18;

	/**
	 * GL program handles, one per index constant. Java starts every slot at 0, which is not a
	 * valid program, so glIsProgram is false for a slot never loaded.
	 */
	public static int program[] = new int[NUM_SHADERS];
	/**
	 * Index last installed through useProgram, or -1 when none is known. Setting it to -1 makes
	 * the next useProgram call reinstall the program and reapply its defaults, even for the same
	 * index.
	 */
	public static int activeProgramIndex = -1;


	/// *** Preprocessor definitions

	private static boolean FAST_POINT_LIGHTS = false;


	/**
	 * Preprocessor defines for every shader, mapping a name to a decimal string. getShaderText
	 * emits one "#define NAME VALUE" line per entry ahead of every source, so a value set here
	 * affects only programs compiled after it is set.
	 */
	private static Hashtable<String, String> preproc = new Hashtable<String, String>();

	/**
	 * Records every define the shaders test, and loadProperProgram calls it before rebuilding.
	 * FILTERS and DUDV fall back to 0 when no model is loaded. Boolean flags become 1 or 0, so
	 * "#if NAME" in GLSL reads them directly.
	 */
	public static void setAllPreprocessorVariables()
	{
		// Set depending on actual features of the scene being loaded.
		setPreprocessorVariable( "FILTERS", Lepton.MODEL != null ? Lepton.MODEL.hasFilterMaterials : 0 );
		setPreprocessorVariable( "DUDV", Lepton.MODEL != null ? Lepton.MODEL.hasDUDV : 0 );
		setPreprocessorVariable( "REFLECTED_LIGHTMAP", Lepton.REFLECTED_LIGHTMAP );
		setPreprocessorVariable( "USE_ISLIT_UNIFORM", Lepton.USE_ISLIT_UNIFORM ? 1 : 0 );
		setPreprocessorVariable( "DIFFUSE_IN_LIGHTMAP", Lepton.DIFFUSE_IN_LIGHTMAP ? 1 : 0 );
		setPreprocessorVariable( "ACCU_MEASURE", Lepton.ACCU_MEASURE ? 1 : 0 );
		// Exact match on the device model string. When this is 1, the main fragment shader
		// normalizes the interpolated normal before the cube-map lookup; otherwise it uses the
		// normal as interpolated.
		setPreprocessorVariable( "NORMALIZE_NORMALS", Build.MODEL.equals("Nexus 10") ? 1 : 0 );

		// Depending on global parameters.
		setPreprocessorVariable( "GRADIENT", Gradient.IS_SET ? 1 : 0 );
		setPreprocessorVariable( "FOG", Fog.FOG_ENABLED ? 1 : 0 );
		// Inverted: an unlit scene gives ISLIT 0, which compiles the whole lighting block of the
		// main fragment shader away.
		setPreprocessorVariable( "ISLIT", !LeptonMaterial.SCENE_UNLIT ? 1 : 0 );
		// SELF_SHADOWS changes four sources. The main vertex and fragment shaders gain the
		// shadow-space position and the eight-tap shadow test. ShadowFragment writes fragment
		// depth instead of a constant color. FloorFragment counts covered taps instead of summing
		// their red values.
		setPreprocessorVariable( "SELF_SHADOWS", Lepton.SELF_SHADOWS ? 1 : 0 );
	}

	/**
	 * GLSL source per name, read by getShaderText. It is declared above the static block, so the
	 * map exists by the time the block fills it.
	 */
	private static Hashtable<String, String> shaderText = new Hashtable<>();

	/**
	 * Runs once at class load. FAST_POINT_LIGHTS is read here, so which point-light sources get
	 * stored is fixed from then on.
	 */
	static
	{
		// Vertex stage for MAIN_SHADER and VIDEO_SHADER. The view-space position and normal feed
		// the lighting, and the model-matrix position feeds the shadow lookup. Texture coordinates
		// are offset by (du,dv) and scaled by (texW,texH): with du=0.5 and texW=0.5, uv.s from 0
		// to 1 maps to 0.5 to 1.0.
		shaderText.put("VertexShader.glsl",
			"precision highp float;\n" +
			"attribute vec4 position;\n" +
			"attribute vec2 uv;\n" +
			"attribute vec3 norm;\n" +
			"uniform mat4 modelViewMatrix;\n" +
			"uniform mat4 modelMatrix;\n" +
			"uniform mat4 modelViewProjectionMatrix;\n" +
			"uniform float du, dv, texW, texH;\n" +
			"varying vec2 texCoord;\n" +
			"varying vec3 normal;\n" +
			"#if !REFLECTED_LIGHTMAP \n" +
			"varying vec4 fragPosition;\n" +
			"#endif\n" +
			"#if SELF_SHADOWS\n" +
			"varying vec4 fragPositionShadow;\n" +
			"#endif\n" +
			" \n" +
			"void main()\n" +
			"{\n" +
			"   gl_Position = modelViewProjectionMatrix * position;\n" +
			"#if !REFLECTED_LIGHTMAP \n" +
			"   fragPosition = modelViewMatrix * position;\n" +
			"#endif\n" +
			"#if SELF_SHADOWS\n" +
			"   fragPositionShadow = modelMatrix * position;\n" +
			"#endif\n" +
			"   normal = (modelViewMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz;\n" +
			"texCoord = vec2(du,dv) + uv*vec2(texW,texH);\n" +
			"}\n");

	// Main fragment shader. Base color comes from the video texture through STMatrix, from tex
	// with an optional alphaTex, or from the color uniform. Lighting reads diffuse, specular and
	// chrome levels from cubeMap channels r, g and b; specular minus chrome, scaled by color.a, is
	// added to rgb, and its absolute value is added to alpha. With self shadows, each of eight
	// taps whose stored depth is below the fragment depth minus 0.005 removes
	// 0.125*(0.1+0.2*(1-luminance)), so all eight darken white to 0.9 and black to 0.7. Fog mixes
	// toward gradientTex or bgcolor and multiplies rgb by alpha.
	shaderText.put("LeptonShader.glsl",		
		"#extension GL_OES_EGL_image_external : require\n" +
		"\n" +
		"// Set relating var properly in vertex shader as well\n" +
		"#define VAR_REFL_ALPHA 1\n" +
		"\n" +
		"//varying lowp vec4 colorVarying;\n" +
		"#define DUMMY 0\n" +
		"#define VIEW_NORMALS 0\n" +
		"#define VIEW_DEPTH 0\n" +
		"// Have to use highp to avoid moires\n" +
		"precision highp float;\n" +
		"#define CHROME_BETA 0.6\n" +
		"uniform vec4 color; // Material alpha is in color.a\n" +
		"uniform bool isTextured;\n" +
		"uniform bool isLit;\n" +
		"uniform bool isFiltered;\n" +
		"uniform bool hasAlphaTexture;\n" +
		"uniform float ambient;\n" +
		"uniform float diffuse;\n" +
		"uniform sampler2D tex;\n" +
		"uniform sampler2D alphaTex;\n" +
		"uniform samplerCube cubeMap;\n" +
		"uniform sampler2D filterTex;\n" +
		"\n" +
		"varying vec2 texCoord;\n" +
		"varying vec3 normal; \n" +
		"\n" +
		"varying vec4 fragPosition;\n" +
		"#if SELF_SHADOWS\n" +
		"    varying vec4 fragPositionShadow;\n" +
		"    uniform sampler2D shadowMap;\n" +
		"    uniform mat4 shadowTransform;\n" +
		"    uniform bool hasSelfShadows;\n" +
		"    const float texelSize1 = 0.000976*1.0;\n" +
		"    const float texelSize2 = 0.000976*2.0;\n" +
		"    const float texelSize3 = 0.000976*3.0;\n" +
		"#endif\n" +
		"\n" +
		"uniform float ambientLightIntensity;\n" +
		"\n" +
		"#define diffuseLevel L.r\n" +
		"#define specularLevel L.g\n" +
		"#define chromeLevel L.b\n" +
		"\n" +
		"\n" +
		"// Reflection\n" +
		"uniform bool reflection;\n" +
		"uniform bool gradient;\n" +
		"\n" +
		"#if VAR_REFL_ALPHA\n" +
		"varying float reflectionAlpha;\n" +
		"#else\n" +
		"uniform vec4 reflectionPar;\n" +
		"#endif\n" +
		"\n" +
		"uniform vec4 bgcolor;\n" +
		"\n" +
		"// DLDP\n" +
		"uniform int isDLDP;\n" +
		"uniform sampler2D outerDepthLayer;\n" +
		"\n" +
		"#define W 0.0009765625\n" +
		"#define H 0.0013020833\n" +
		"\n" +
		"// Gradient\n" +
		"\n" +
		"uniform sampler2D gradientTex;\n" +
		"uniform float frameWidthInv;\n" +
		"uniform float frameHeightInv;\n" +
		"uniform float fogNear; \n" +
		"uniform float fogFar; \n" +
		"uniform float fogZNear; \n" +
		"uniform float fogZFar; \n" +
		"\n" +
		"uniform bool isVideo;\n" +
		"uniform samplerExternalOES videoTex;\n" +
		"uniform mat4 STMatrix;\n" +
		"\n" +
		"uniform bool impliedAlpha;\n" +
		"uniform bool blend;\n" +
		"\n" +
		"uniform bool premultiplied;\n" +
		"uniform vec4 sceneFilter;\n" +
		"uniform bool castedShadowOn;\n" +
		" // QZ 5/13/25// INCLUDE UNIFORMS HERE\n" +
		"vec3 ContrastSaturationBrightness(vec3 color, float con, float sat, float brt)\n" +
		"{\n" +
		"	const float AvgLumR = 0.5;\n" +
		"	const float AvgLumG = 0.5;\n" +
		"	const float AvgLumB = 0.5;\n" +
		"	const vec3 LumCoeff = vec3(0.2125, 0.7154, 0.0721);\n" +
		"	vec3 AvgLumin  = vec3(AvgLumR, AvgLumG, AvgLumB);\n" +
		"	vec3 brtColor  = color * brt;\n" +
		"	vec3 intensity = vec3(dot(brtColor, LumCoeff));\n" +
		"	vec3 satColor  = mix(intensity, brtColor, sat);\n" +
		"	vec3 conColor  = mix(AvgLumin, satColor, con);\n" +
		"	return conColor;\n" +
		"}\n" +
		"\n" +
		"void main()\n" +
		"{\n" +
		"#if DUMMY         \n" +
		"    gl_FragColor = vec4( 1.0, 1.0, 0.0, 1.0);\n" +
		"#else\n" +
		"    vec4 currColor;\n" +
		"    vec4 L;\n" +
		"    if ( isTextured ) // Regular texture. Getting rid of isTextured doesn't provide any performance benefits\n" +
		"    {\n" +
		"    	if ( isVideo )\n" +
		"    	{\n" +
		"			vec2 t = (STMatrix*vec4(clamp(texCoord.s,0.0,1.0), 1.0-clamp(texCoord.t,0.0,1.0), 0.0, 1.0)).st;\n" +
		"//			t.t = 1.0-t.t;\n" +
		"    		currColor.rgb = texture2D(videoTex, t).rgb*color.a;\n" +
		"    		currColor.a = color.a;\n" +
		"    	}\n" +
		"    	else\n" +
		"    	{\n" +
		"	        currColor = texture2D(tex,texCoord);\n" +
		"	        if ( hasAlphaTexture )\n" +
		"	        {\n" +
		"	            currColor.a = texture2D(alphaTex,texCoord).r * color.a;\n" +
		"	        }\n" +
		"	        if ( !premultiplied ) \n" +
		"	        	currColor.rgb *= currColor.a;\n" +
		"	        	currColor *= color; \n" +
		"   	}\n" +
		"    }\n" +
		"    else\n" +
		"        currColor = color;\n" +
		"        \n" +
		"	if ( impliedAlpha )\n" +
		"	{ \n" +
		"		currColor.a = max(currColor.r,max(currColor.g,currColor.b)); // Imply alpha from RGB values\n" +
		"		currColor.rgb *= currColor.a;\n" +
		"	} \n" +
		"        \n" +
		"#if FILTERS         \n" +
		"    if ( isFiltered )\n" +
		"    {\n" +
		"        currColor.r = texture2D( filterTex, vec2(currColor.r,0) ).r;\n" +
		"        currColor.g = texture2D( filterTex, vec2(currColor.g,0) ).g;\n" +
		"        currColor.b = texture2D( filterTex, vec2(currColor.b,0) ).b;\n" +
		"    }\n" +
		"#endif\n" +
		"// INCLUDE PRELIGHT SHADERS HERE\n" +
		"#if ISLIT\n" +
		"#if USE_ISLIT_UNIFORM\n" +
		"    if ( isLit )\n" +
		"#endif    \n" +
		"    {\n" +
		"	#if REFLECTED_LIGHTMAP\n" +
		"		#if NORMALIZE_NORMALS\n" +
		"			// This explicit normalization is only needed on Mali T-604 of Nexus 10\n" +
		"        	L = textureCube( cubeMap, normalize(normal) );\n" +
		"		#else\n" +
		"        	L = textureCube( cubeMap, normal );\n" +
		"        #endif\n" +
		"        \n" +
		"		#if DIFFUSE_IN_LIGHTMAP        \n" +
		"    	    currColor.rgb *=  diffuseLevel;\n" +
		"        #else\n" +
		"	        currColor.rgb *=  min(ambient + diffuse*diffuseLevel, 1.0);\n" +
		"		#endif\n" +
		"	#else\n" +
		"        if ( ambient<0.95 ) // If ambient component is too high no need to calculate diffuse. The sum will be higher than 1.0 anyway.\n" +
		"        {\n" +
		"            diffuseLevel = textureCube( cubeMap, normal ).r;\n" +
		"            currColor.rgb *=  min(ambient + diffuse*diffuseLevel, 1.0);\n" +
		"        }\n" +
		"    #endif\n" +
		"	#if !REFLECTED_LIGHTMAP\n" +
		"        vec3 eye = normalize(fragPosition.xyz);\n" +
		"        L = textureCube( cubeMap, reflect(eye,N) ).rgb;\n" +
		"    #endif\n" +
		"    \n" +
		"        float sl = (specularLevel-chromeLevel)*color.a; // Fade specular/chrome effects when alpha<1\n" +
		"        currColor.rgb += sl;\n" +
		"        currColor.a = clamp( currColor.a+abs(sl), 0.0, 1.0);\n" +
		"    }\n" +
		"#endif\n" +
		"\n" +
		"// INCLUDE SHADERS HERE\n" +
		"    #if SELF_SHADOWS \n" +
		"        if ( hasSelfShadows && castedShadowOn ) \n" +
		"    	 {\n" +
		" 	 	vec4 shadowMapCoord = shadowTransform*fragPositionShadow;\n" +
		"      	float s = shadowMapCoord.s;\n" +
		"      	float t = shadowMapCoord.t;\n" +
		"      	float bias = 0.005; \n" +
		"      	float actualDepth = shadowMapCoord.z - bias; \n" +
		"      	int n = \n" +
		"                int( texture2D( shadowMap, vec2(s-texelSize2,t+texelSize3) ).r<actualDepth ) + \n" +
		"                int( texture2D( shadowMap, vec2(s+texelSize3,t+texelSize2) ).r<actualDepth ) + \n" +
		"                int( texture2D( shadowMap, vec2(s+texelSize2,t-texelSize3) ).r<actualDepth ) + \n" +
		"                int( texture2D( shadowMap, vec2(s-texelSize3,t-texelSize2) ).r<actualDepth ) + \n" +
		"                int( texture2D( shadowMap, vec2(s-texelSize1,t) ).r<actualDepth ) + \n" +
		"                int( texture2D( shadowMap, vec2(s, t-texelSize1) ).r<actualDepth ) + \n" +
		"                int( texture2D( shadowMap, vec2(s, t+texelSize1) ).r<actualDepth ) + \n" +
		"                int( texture2D( shadowMap, vec2(s+texelSize1, t) ).r<actualDepth ); \n" +
		"	   	float intensity = 0.21*currColor.r+0.72*currColor.g+0.07*currColor.b; \n" +
		"      	float adjustment = (1.0-intensity)*0.20; \n" +
		"      	currColor.rgb *= (1.0-float(n)*0.125*(0.1+adjustment)); \n" +
		"    	 }\n" +
		"    #endif \n" +
		"	if ( sceneFilter[3]==1.0 ) \n" +
		"		currColor.rgb = ContrastSaturationBrightness( currColor.rgb, sceneFilter[0], sceneFilter[1], sceneFilter[2] ); \n" +
		"#if FOG \n" +
		"	float depth = gl_FragCoord.z*2.0 - 1.0; \n" +
		"	depth = 2.0 * fogZNear * fogZFar / (fogZFar + fogZNear - depth * (fogZFar - fogZNear)); \n" +
		"	float relDepth = (depth-fogZNear/0.95)/(fogZFar/1.05-fogZNear/0.95); \n" +
		"	relDepth  /= 0.8; // Just heuristics, don't know why this is necessary. TODO \n" +
		"	float fogAlpha = 1.0 - clamp( (relDepth-fogNear)/(fogFar-fogNear), 0.0, 1.0); \n" +
		"	#if GRADIENT \n" +
		"currColor.rgb = mix( texture2D( gradientTex, vec2( gl_FragCoord.x*frameWidthInv, gl_FragCoord.y*frameHeightInv ) ).rgb, currColor.rgb, fogAlpha )*currColor.a; \n" +
		"	#else \n" +
		"currColor.rgb = mix( bgcolor.rgb, currColor.rgb, fogAlpha )*currColor.a; \n" +
		"	#endif \n" +
		"#endif \n" +
		"\n" +
		"    gl_FragColor = currColor;\n" +
		"    \n" +
		"    \n" +
		"#if VIEW_NORMALS\n" +
		"    vec3 n = normal;\n" +
		"//    vec3 n = normalize(normal);\n" +
		"    gl_FragColor.xyz = abs(n.xyz);\n" +
		"    gl_FragColor.a = 1.0;\n" +
		"#endif\n" +
		" \n" +
		"#if VIEW_DEPTH\n" +
		"    gl_FragColor.r = gl_FragCoord.z;\n" +
		"    gl_FragColor.g = gl_FragCoord.z;\n" +
		"    gl_FragColor.b = gl_FragCoord.z;\n" +
		"    gl_FragColor.a = 1.0;\n" +
		"#endif\n" +
		"\n" +
		"//		float w = textureCube( cubeMap, normal ).r;\n" +
		"//        gl_FragColor = vec4(w,w,w,1.0);\n" +
		"\n" +
		"//    gl_FragColor.r = texCoord.s;\n" +
		"//    gl_FragColor.g = texCoord.t;\n" +
		"//    gl_FragColor.b = 0.0;\n" +
		"\n" +
		"#endif\n" +
		"}\n");

	// Reflection vertex stage in GLSL ES 3.00, because getShaderText gives names starting with
	// "Reflection" a "#version 300 es" line. screenPosition maps clip x,y to 0..1 for the gradient
	// lookup. fragPositionY rescales view-space y: minY=-1, rangeY=2 and y=0 give 0.5. The normal
	// is passed on untransformed.
	shaderText.put("ReflectionVertex.glsl",
		"precision highp float; \n" +
		"in vec4 position; \n" +
		"in vec2 uv; \n" +
		"in vec3 norm; \n" +
		"out vec2 texCoord; \n" +
		"out vec3 normal; \n" +
		"out float fragPositionY; \n" +
		"out vec2 screenPosition; \n" +
		"uniform mat4 reflectionModelViewProjectionMatrix; \n" +
		"uniform mat4 modelViewMatrix;\n" +
		"uniform float du, dv; \n" +
		"uniform float minY, rangeY; \n" +
		"void main() \n" +
		"{ \n" +
		"    vec4 scrP; \n" +
		"    gl_Position = scrP = reflectionModelViewProjectionMatrix * position; \n" +
		"    screenPosition = scrP.xy/scrP.w*0.5+0.5; \n" +
		"    float y = (modelViewMatrix*position).y; \n" +
		"    fragPositionY = (y-minY)/rangeY; \n" +
		"    texCoord = uv + vec2(du,dv); \n" +
		"    normal = norm; \n" +
		"} \n");

	// Reflection fragment stage. Alpha fades with height: clamp(reflectionPar.x*fragPositionY +
	// reflectionPar.y, 0, reflectionPar.z), then squared, so x=-2, y=1, z=1 and fragPositionY=0.25
	// give 0.5, then 0.25. The reflection uniform picks the output. 0 blends the color toward the
	// background by that alpha and writes alpha 1. 4 writes the color to output 0 and the raw
	// alpha to output 1, which ReflectionApplyFragment combines. Other values write the color with
	// alpha 1. Output 1 reaches a texture only when a second color attachment is bound.
	shaderText.put("ReflectionFragment.glsl",
		"precision highp float; \n" +
		"uniform vec4 color; // Material alpha is in color.a \n" +
		"uniform bool isFiltered; \n" +
		"uniform sampler2D tex; \n" +
		"uniform sampler2D filterTex; \n" +
		"uniform bool gradient; \n" +
		"uniform vec4 reflectionPar; \n" +
		"uniform vec4 bgcolor; \n" +
		"uniform sampler2D gradientTex; \n" +
		"uniform float frameWidthInv; \n" +
		"uniform float frameHeightInv; \n" +
		"uniform float fogNear; \n" +
		"uniform float fogFar; \n" +
		"uniform float fogZNear; \n" +
		"uniform float fogZFar; \n" +
		"uniform int reflection;\n" +
		"in vec2 texCoord; \n" +
		"in vec3 normal; \n" +
		"in float fragPositionY; \n" +
		"in vec2 screenPosition; \n" +
		"layout(location = 0) out vec4 fragColor; \n" +
		"layout(location = 1) out float fragData; \n" +
		"#define tex2D texture \n" +
		"void main() \n" +
		"{ \n" +
		"    vec4 currColor; \n" +
		"    vec3 L; \n" +
		"    currColor = tex2D(tex,texCoord) * color ; // TODU check for white texture for untextured. // Pre-multiply by alpha. If it is untextured material texture2D(tex,texCoord)==[1,1,1,1] \n" +
		"#if FILTERS \n" +
		"    if ( isFiltered ) \n" +
		"    { \n" +
		"        currColor.r = tex2D( filterTex, vec2(currColor.r,0) ).r; \n" +
		"        currColor.g = tex2D( filterTex, vec2(currColor.g,0) ).g; \n" +
		"        currColor.b = tex2D( filterTex, vec2(currColor.b,0) ).b; \n" +
		"    } \n" +
		"#endif \n" +
		"    float reflectionAlpha = clamp( reflectionPar.x*fragPositionY + reflectionPar.y , 0.0, reflectionPar.z ); \n" +
		"    reflectionAlpha *= reflectionAlpha; \n" +
		"if ( reflection==0 ) \n" +
		"{ \n" +
		"   #if GRADIENT \n" +
		"    	currColor.rgb = mix( tex2D( gradientTex, screenPosition ).rgb, currColor.rgb, reflectionAlpha ); \n" +
		"   #else \n" +
		"       currColor.rgb = mix( bgcolor.rgb, currColor.rgb, reflectionAlpha ); \n" +
		"	#endif \n" +
		"} \n" +
		"#if FOG \n" +
		"	float depth = gl_FragCoord.z*2.0 - 1.0; \n" +
		"	depth = 2.0 * fogZNear * fogZFar / (fogZFar + fogZNear - depth * (fogZFar - fogZNear)); \n" +
		"	float relDepth = (depth-fogZNear/0.25)/(fogZFar/4.0-fogZNear/0.25); \n" +
		"	relDepth  /= 0.8; // Just heuristics, don't know why this is necessary. TODO \n" +
		"	float fogAlpha = clamp( (relDepth-fogNear)/(fogFar-fogNear), 0.0, 1.0); \n" +
		"	#if GRADIENT \n" +
		"		currColor.rgb = mix( tex2D( gradientTex, screenPosition ).rgb, currColor.rgb, 1.0-fogAlpha ); \n" +
		"	#else \n" +
		"		currColor.rgb = mix( bgcolor.rgb, currColor.rgb, 1.0-fogAlpha ); \n" +
		"	#endif \n" +
		"#endif \n" +
		"if ( reflection==4 ) \n" +
		"{ \n" +
		"	 fragColor.rgba = currColor.rgba; // QZ 7/15/25\n" +
		"	 fragData = reflectionAlpha; \n" +
		"} \n" +
		"else { \n" +
		"	 fragColor.rgb = currColor.rgb; \n" +
		"    fragColor.a = 1.0; \n" +
		"} \n" +
		"} \n");

	// Full-screen pass: positions are already clip coordinates, and t is flipped before the two
	// render targets are sampled.
	shaderText.put("ReflectionApplyVertex.glsl", 
		"precision highp float; \n" +
		"in vec4 position; \n" +
		"in vec2 uv; \n" +
		"out vec2 texCoord; \n" +
		"void main() \n" +
		"{ \n" +
		"	gl_Position =  position; \n" +
		"	texCoord = vec2( uv.s, 1.0-uv.t); \n" +
		"} \n");

	// Combines the two targets that ReflectionFragment writes in mode 4. Output alpha is the
	// stored reflection alpha times color alpha, and rgb is scaled by the same product, so a=0.5
	// and color.a=0.8 give alpha 0.4. fragColor is written only when the sampled color is not all
	// zero.
	shaderText.put("ReflectionApplyFragment.glsl", 
		"precision highp float; \n" +
		"in vec2 texCoord; \n" +
		"out vec4 fragColor; \n" +
		" uniform sampler2D colorTex; \n" +
		"uniform sampler2D reflectionAlphaTex; \n" +
		"void main() \n" +
		"{ \n" +
		"float a = texture(reflectionAlphaTex, texCoord).r; \n" +
		"vec4 color = texture(colorTex, texCoord); \n" +
		"if ( color!=vec4(0.0,0.0,0.0,0.0) ) \n" +
		"{ \n" +
		"fragColor.a = a*color.a; \n" +
		"fragColor.rgb = color.rgb*a*color.a; \n" +
		"} \n" +
		"} \n");

	// Writes normalized view-space depth, (z-minZ)/(maxZ-minZ), into the color channels. With
	// ACCU_MEASURE the value is split into a coarse step in green and a fraction in blue. For
	// example 0.5 becomes 7.5, giving green 7/15 and blue 0.5, and green*15+blue recovers 7.5,
	// which is 0.5 after dividing by 15. Without ACCU_MEASURE, blue holds the plain ratio. minZ
	// equal to maxZ divides by zero.
	shaderText.put("DepthVertex.glsl", 
		"precision highp float;\n" +
		" \n" +
		"attribute vec4 position;\n" +
		"uniform mat4 modelViewProjectionMatrix;\n" +
		"uniform mat4 modelViewMatrix;\n" +
		"\n" +
		"uniform float minZ;\n" +
		"uniform float maxZ;\n" +
		"varying vec4 depthColor;\n" +
		"  \n" +
		"void main()\n" +
		"{\n" +
		"	gl_Position = modelViewProjectionMatrix * position;\n" +
		"    vec4 pos = modelViewMatrix * position;\n" +
		"#if ACCU_MEASURE\n" +
		"    float d = (pos.z-minZ)/(maxZ-minZ);\n" +
		"    d *= 15.0;\n" +
		" //   int intd = int(d*255.0);\n" +
		"    \n" +
		"    float d0 = floor(d)/15.0;\n" +
		"    float d1 = fract(d);\n" +
		"    depthColor = vec4(0.0,d0,d1,0.0);\n" +
		"#else\n" +
		"    depthColor = vec4(0.0,0.0,(pos.z-minZ)/(maxZ-minZ),0.0);\n" +
		"#endif\n" +
		"}\n");

	// Passes the depth color from the vertex stage through unchanged.
	shaderText.put("DepthFragment.glsl", 
		"precision highp float;\n" +
		"varying vec4 depthColor;\n" +
		"void main()\n" +
		"{ \n" +
		"    gl_FragColor = depthColor;\n" +
		"} \n");

	// Plain textured quad. texDU and texDV shift the coordinates, for example to scroll the
	// texture.
	shaderText.put("TextureVertex.glsl", 
		"attribute vec4 position;\n" +
		"attribute vec2 uv;\n" +
		"uniform mat4 modelViewProjectionMatrix;\n" +
		"uniform float texDU, texDV;\n" +
		"varying vec2 texCoord;\n" +
		"\n" +
		"void main()\n" +
		"{\n" +
		"    gl_Position = modelViewProjectionMatrix * position;\n" +
		"    texCoord = uv+vec2(texDU,texDV);\n" +
		"}\n");

	// No premultiplication happens here: texColor scales all four channels, so its alpha fades the
	// quad.
	shaderText.put("TextureFragment.glsl", 
		"precision highp float;\n" +
		"varying vec2 texCoord;\n" +
		"uniform sampler2D textureTex;\n" +
		"uniform vec4 texColor;\n" +
		"void main()\n" +
		"{\n" +
		"    gl_FragColor = texture2D(textureTex, texCoord)*texColor;\n" +
		"}\n");

	// Positions pass straight to clip space with no matrix, so vertices from -1 to 1 cover the
	// whole viewport.
	shaderText.put("TangoVertex.glsl", 
		"precision highp float;\n" +
		"attribute vec4 position;\n" +
		"attribute vec2 uv;\n" +
		"varying vec2 texCoord;\n" +
		"\n" +
		"void main()\n" +
		"{\n" +
		"    gl_Position =  position;\n" +
		"    texCoord = uv;\n" +
		"}\n");

	// Samples an external OES texture with t flipped and scales all four channels by alpha, giving
	// premultiplied output that fades the image.
	shaderText.put("TangoFragment.glsl", 
		"#extension GL_OES_EGL_image_external : require\n" +
		"precision highp float;\n" +
		"uniform samplerExternalOES tangoTexture;\n" +
		"uniform float alpha;\n" +
		"varying vec2 texCoord;\n" +
		"void main() {\n" +
		"  gl_FragColor = texture2D(tangoTexture,vec2(texCoord.s,1.0-texCoord.t))*alpha;\n" +
		"//  gl_FragColor = vec4(1.0,0.0,0.0,1.0);\n" +
		"}");

	// Vertex stage for TANGO_DEPTH_SHADER. It flips y here and TangoDepthFragment flips t again,
	// so the sampled t equals the attribute's y.
	shaderText.put("TangoDepthVertex.glsl", 
		"attribute vec4 a_Position;\n" +
		"attribute vec2 a_TexCoord;\n" +
		"varying vec2 v_TexCoord;\n" +
		"void main() {\n" +
		"  v_TexCoord = vec2(a_TexCoord.x,1.0-a_TexCoord.y);\n" +
		"  gl_Position = a_Position;\n" +
		"}");

	// Maps depth to gray, with nearer values brighter. near=0.5, far=4.5 and depth=2.5 give
	// (2.5-0.5)/4 = 0.5, then 1-0.5 = 0.5. Depth at or below near gives white, and depth beyond
	// far gives black. Depth exactly 0 is drawn black regardless of near.
	shaderText.put("TangoDepthFragment.glsl", 
		"precision mediump float;\n" +
		"varying vec2 v_TexCoord;\n" +
		"uniform sampler2D depthTexture;\n" +
		"uniform float near;\n" +
		"uniform float far;\n" +
		"void main() {\n" +
		"  float depth = texture2D(depthTexture,vec2(v_TexCoord.s,1.0-v_TexCoord.t)).r;\n" +
		"  float color = (depth-near)/(far-near);\n" +
		"  color = 1.0 - clamp( color, 0.0, 1.0 );\n" +
		"  if ( depth==0.0 ) \n" +
		"      gl_FragColor = vec4( 0.0, 0.0, 0.0, 1.0 );\n" +
		"  else  \n" +
		"      gl_FragColor = vec4( color, color, color, 1.0 );\n" +
		"}");

	// Fragment stage of VIDEO_SHADER, paired with VertexShader.glsl. It samples the external
	// texture at the interpolated coordinates without the STMatrix transform that the main shader
	// applies.
	shaderText.put("VideoFragment.glsl",
		"#extension GL_OES_EGL_image_external : require\n" +
		"precision mediump float;\n" +
		"varying vec2 texCoord;\n" +
		"uniform samplerExternalOES videoTex;\n" +
		"\n" +
		"void main()\n" +
		"{\n" +
		"    gl_FragColor = texture2D(videoTex, texCoord);\n" +
		"}\n" +
		"\n" +
		"\n");

	// Transforms positions only; ShadowFragment needs no other input.
	shaderText.put("ShadowVertex.glsl", 
		"attribute vec4 position;\n" +
		"uniform mat4 modelViewProjectionMatrix;\n" +
		"void main()\n" +
		"{\n" +
		"     gl_Position = modelViewProjectionMatrix * position;\n" +
		"}\n");

	// With SELF_SHADOWS the red channel stores window depth, which LeptonShader and FloorFragment
	// compare against. Otherwise every covered pixel gets red 0.5, which FloorFragment sums.
	shaderText.put("ShadowFragment.glsl", 
		"void main()\n" +
		"{\n" +
		" #if SELF_SHADOWS \n" +
		"        gl_FragColor = vec4( gl_FragCoord.z, 0.0, 0.0, 1.0 ); \n" +
		"#else \n" +
		"    gl_FragColor = vec4(0.5, 1.0, 1.0, 1.0 );\n" +
		"#endif \n" +
		"}\n");

	// Precomputes eight shadow-map sample points around the projected position, two per varying
	// (st and pq). Only s and t are divided by w. Offsets are multiples of rad/7, reaching
	// rad=0.005 in s and three times that, 0.015, in t, so the taps spread three times wider along
	// t than along s.
	shaderText.put("FloorVertex.glsl", 
		"precision mediump float; \n" +
		"attribute vec4 position; \n" +
		"uniform mat4 modelViewProjectionMatrix; \n" +
		"uniform mat4 shadowTransformMatrix; \n" +
		"varying vec4 shadowCoord0; \n" +
		"varying vec4 shadowCoord1; \n" +
		"varying vec4 shadowCoord2; \n" +
		"varying vec4 shadowCoord3; \n" +
		"const float v = 0.047; // (12.0/255.0) \n" +
		"const float rad = 0.005; \n" +
		"const float multiplier = v/8.0; \n" +
		"const float rad1 = rad/7.0; \n" +
		"const float rad3 = rad1*3.0; \n" +
		"const float rad5 = rad1*5.0; \n" +
		"const float rad7 = rad1*7.0; \n" +
		"const float trad1 = 3.0*rad1; \n" +
		"const float trad3 = 3.0*rad3; \n" +
		"const float trad5 = 3.0*rad5; \n" +
		"const float trad7 = 3.0*rad7; \n" +
		"void main () \n" +
		"{ \n" +
		"    vec4 coord = shadowTransformMatrix*position; \n" +
		"    coord.st = coord.st/coord.w; \n" +
		"    shadowCoord0.st = vec2( coord.s-rad7, coord.t-trad1); \n" +
		"    shadowCoord0.pq = vec2( coord.s+rad3, coord.t+trad7 ); \n" +
		"    shadowCoord1.st = vec2(  coord.s+rad7, coord.t-trad7); \n" +
		"    shadowCoord1.pq = vec2( coord.s+rad1, coord.t-trad3 ); \n" +
		"    shadowCoord2.st = vec2( coord.s-rad1, coord.t+trad3); \n" +
		"    shadowCoord2.pq = vec2( coord.s+rad5, coord.t+trad1 ); \n" +
		"    shadowCoord3.st = vec2( coord.s-rad3, coord.t-trad5); \n" +
		"    shadowCoord3.pq = vec2( coord.s-rad5, coord.t+trad5 ); \n" +
		"    gl_Position = modelViewProjectionMatrix * position; \n" +
		"} \n");

	// Floor shadow: outputs black with alpha 3*sh. With SELF_SHADOWS, each of the eight taps whose
	// red is below 1 adds one, so all eight give 8*0.005875 = 0.047 times shadowFadingAlpha, which
	// is alpha 0.141 at full fade. Otherwise it sums red values and skips the last five taps when
	// the first three sum to 0; eight taps of 0.5 give 4*0.005875*3 ≈ 0.0705. Setting SOLID to 1
	// shows a yellow/gray view of the first tap instead.
	shaderText.put("FloorFragment.glsl",
		"#define SOLID 0 \n" +
		"precision mediump float; \n" +
		"uniform sampler2D shadowMap; \n" +
		"varying vec4 shadowCoord0; \n" +
		"#if !SOLID \n" +
		"uniform float shadowFadingAlpha; \n" +
		"varying vec4 shadowCoord1; \n" +
		"varying vec4 shadowCoord2; \n" +
		"varying vec4 shadowCoord3; \n" +
		"const float v = 0.047; // (12.0/255.0) \n" +
		"const float multiplier = 0.005875; // v/8.0; \n" +
		"#endif \n" +
		"void main () \n" +
		"{ \n" +
		"#if !SOLID \n" +
		"#if SELF_SHADOWS \n" +
		"	float sh = 0.0;\n" +
		"   if ( texture2D( shadowMap, shadowCoord0.st ).r<1.0 ) sh++; \n" +
		"   if ( texture2D( shadowMap, shadowCoord0.pq ).r<1.0 ) sh++; \n" +
		"   if ( texture2D( shadowMap, shadowCoord1.st ).r<1.0 ) sh++; \n" +
		"   if ( texture2D( shadowMap, shadowCoord1.pq ).r<1.0 ) sh++; \n" +
		"   if ( texture2D( shadowMap, shadowCoord2.st ).r<1.0 ) sh++; \n" +
		"   if ( texture2D( shadowMap, shadowCoord2.pq ).r<1.0 ) sh++; \n" +
		"   if ( texture2D( shadowMap, shadowCoord3.st ).r<1.0 ) sh++; \n" +
		"   if ( texture2D( shadowMap, shadowCoord3.pq ).r<1.0 ) sh++; \n" +
		"   sh *= multiplier*shadowFadingAlpha; \n" +
		"#else \n" +
		"	float sh = \n" +
		"                 texture2D( shadowMap, shadowCoord0.st ).r \n" +
		"               + texture2D( shadowMap, shadowCoord0.pq ).r \n" +
		"               + texture2D( shadowMap, shadowCoord1.st ).r; \n" +
		"	if ( sh > 0.0 ) \n" +
		"	{ \n" +
		"     	 sh = ( sh + texture2D( shadowMap, shadowCoord1.pq ).r \n" +
		"               + texture2D( shadowMap, shadowCoord2.st ).r \n" +
		"               + texture2D( shadowMap, shadowCoord2.pq ).r \n" +
		"               + texture2D( shadowMap, shadowCoord3.st ).r \n" +
		"               + texture2D( shadowMap, shadowCoord3.pq ).r )*multiplier*shadowFadingAlpha; \n" +
		"    }  \n" +
		"#endif \n" +
		"	gl_FragColor = vec4(0.0,0.0,0.0,3.0*sh); \n" +
		"#else \n" +
		"	if ( texture2D(shadowMap, shadowCoord0.st).r==0.0 ) \n" +
		"	    gl_FragColor = vec4(1.0,1.0,0.0,1.0); \n" +
		"	else \n" +
		"	    gl_FragColor = vec4(0.5,0.5,0.5,1.0); \n" +
		"#endif \n" +
		"} \n");

	// For point drawing: w is forced to 1 whatever the attribute holds, and each point is 10
	// pixels wide.
	shaderText.put("FeatureVertex.glsl", 
		"precision mediump float; \n" +
		"attribute vec4 position;\n" +
		"uniform mat4 modelViewProjectionMatrix;\n" +
		"void main()\n" +
		"{\n" +
		"     gl_Position = modelViewProjectionMatrix * vec4(position.xyz,1.0);\n" +
		"    gl_PointSize = 10.0;\n" +
		"}\n");

	// Fills every point with the color uniform.
	shaderText.put("FeatureFragment.glsl", 
		"precision mediump float; \n" +
		"uniform vec4 color;\n" +
		"void main()\n" +
		"{\n" +
		"     gl_FragColor = color; // Chartreuse color\n" +
		"}\n");

	// uvTransform is applied to uv as a homogeneous point, so its translation column shifts
	// coordinates as well as rotating or scaling them.
	shaderText.put("ImageBGVertex.glsl", 
		"precision mediump float; \n" +
		"attribute vec4 position; \n" +
		"attribute vec2 uv; \n" +
		"uniform mat4 modelViewProjectionMatrix; \n" +
		" uniform mat4 uvTransform; \n" +
		" varying vec2 texCoord; \n" +
		"void main() \n" +
		"{ \n" +
		"gl_Position =  modelViewProjectionMatrix*position; \n" +
		"texCoord = (uvTransform * vec4(uv.s, uv.t, 0.0, 1.0)).st; \n" +
		"} \n");

	// Picks the external video sampler or the 2D image by the video flag. It then replaces alpha
	// with the alpha uniform and scales rgb by it, so the texture's own alpha is ignored and the
	// output is premultiplied.
	shaderText.put("ImageBGFragment.glsl",
		"#extension GL_OES_EGL_image_external : require\n" +
		"precision mediump float; \n" +
		"varying vec2 texCoord; \n" +
		"uniform sampler2D primaryTex; \n" +
		"uniform bool video; \n" +
		"uniform samplerExternalOES videoBGTex;\n" +
		"uniform float alpha; \n" +
		"void main() \n" +
		"{ \n" +
		"	vec4 primary;\n" +
		"	if ( video ) // Video BG \n" +
		"	{ \n" +
		"		primary = texture2D(videoBGTex, texCoord); \n" +
		"	} \n" +
		"	else \n" +
		"	{ \n" +
		"		primary = texture2D(primaryTex, texCoord); \n" +
		"} \n" +
		"   primary.rgb *= alpha; \n" +
		"   primary.a = alpha; \n" +
		"	gl_FragColor = primary; \n" +
		"} \n");

	// Chooses between two point-light shader pairs stored under the same names. loadShaders binds
	// position, uv and norm to 0, 1 and 2 for either pair.
	if ( FAST_POINT_LIGHTS )
	{
		// Per-vertex variant: directions and distances to six lights are computed here and
		// interpolated. Each distance is length divided by distScale, clamped to 1..100. The
		// pointLight array has seven entries, of which indices 0 to 5 are read.
		shaderText.put("PointLightVertex.glsl",
			"precision highp float; \n" +
			"attribute vec4 position; \n" +
			"attribute vec2 uv; \n" +
			"attribute vec3 norm; \n" +
			"uniform mat4 modelViewMatrix; \n" +
			"uniform mat4 modelViewProjectionMatrix; \n" +
			"uniform mat4 normalMatrix; \n" +
			"varying vec2 texCoord; \n" +
			"varying vec3 normal; \n" +
			"uniform vec3 pointLight[7]; \n" +
			"uniform float distScale; \n" +
			"varying vec3 dir0; \n" +
			"varying float dist0; \n" +
			"varying vec3 dir1; \n" +
			"varying float dist1; \n" +
			"varying vec3 dir2; \n" +
			"varying float dist2; \n" +
			"varying vec3 dir3; \n" +
			"varying float dist3; \n" +
			"varying vec3 dir4; \n" +
			"varying float dist4; \n" +
			"varying vec3 dir5; \n" +
			"varying float dist5; \n" +
			"void main() \n" +
			"{ \n" +
			"	gl_Position = modelViewProjectionMatrix * position; \n" +
			"	normal = (normalMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz; \n" +
			"	texCoord = uv; \n" +
			"	vec4 fragPosition = modelViewMatrix * position; \n" +
			"	dir0 = pointLight[0]-fragPosition.xyz; \n" +
			"	dist0 = clamp(length(dir0)/distScale,1.0,100.0); \n" +
			"	dir1 = pointLight[1]-fragPosition.xyz; \n" +
			"	dist1 = clamp(length(dir1)/distScale,1.0,100.0); \n" +
			"	dir2 = pointLight[2]-fragPosition.xyz; \n" +
			"	dist2 = clamp(length(dir2)/distScale,1.0,100.0); \n" +
			"	dir3 = pointLight[3]-fragPosition.xyz; \n" +
			"	dist3 = clamp(length(dir3)/distScale,1.0,100.0); \n" +
			"	dir4 = pointLight[4]-fragPosition.xyz; \n" +
			"	dist4 = clamp(length(dir4)/distScale,1.0,100.0); \n" +
			"	dir5 = pointLight[5]-fragPosition.xyz; \n" +
			"	dist5 = clamp(length(dir5)/distScale,1.0,100.0); \n" +
			"} \n");

		// For each of the six lights, adds the dot of the normalized direction and normal divided
		// by its distance, clamped to 0..1. It then scales rgb by ambientPointLight +
		// pointLightIntensity*sum, clamped to 0..1, and forces alpha to 1.
		shaderText.put("PointLightFragment.glsl",
			"precision highp float; \n" +
			"uniform vec4 color; // Material alpha is in color.a \n" +
			"uniform float ambientPointLight; \n" +
			"uniform float pointLightIntensity; \n" +
			"uniform sampler2D tex; \n" +
			"varying vec2 texCoord; \n" +
			"varying vec3 normal; \n" +
			"uniform bool isTextured; \n" +
			"varying vec3 dir0; \n" +
			"varying float dist0; \n" +
			"varying vec3 dir1; \n" +
			"varying float dist1; \n" +
			"varying vec3 dir2; \n" +
			"varying float dist2; \n" +
			"varying vec3 dir3; \n" +
			"varying float dist3; \n" +
			"varying vec3 dir4; \n" +
			"varying float dist4; \n" +
			"varying vec3 dir5; \n" +
			"varying float dist5; \n" +
			"void main() \n" +
			"{ \n" +
			"	vec4 currColor; \n" +
			"	if ( isTextured ) \n" +
			"		currColor = texture2D(tex,texCoord)*color; \n" +
			"	else \n" +
			"		currColor = color;  \n" +
			"	float sum = 0.0; \n" +
			"	vec3 n; \n" +
			"	vec3 dir; \n" +
			"	n = normalize(normal); \n" +
			"		dir = normalize(dir0); \n" +
			"		sum += clamp( dot(dir,n)/dist0, 0.0, 1.0); \n" +
			"		dir = normalize(dir1); \n" +
			"		sum += clamp( dot(dir,n)/dist1, 0.0, 1.0); \n" +
			"		dir = normalize(dir2); \n" +
			"		sum += clamp( dot(dir,n)/dist2, 0.0, 1.0); \n" +
			"		dir = normalize(dir3); \n" +
			"		sum += clamp( dot(dir,n)/dist3, 0.0, 1.0); \n" +
			"		dir = normalize(dir4); \n" +
			"		sum += clamp( dot(dir,n)/dist4, 0.0, 1.0); \n" +
			"		dir = normalize(dir5); \n" +
			"		sum += clamp( dot(dir,n)/dist5, 0.0, 1.0); \n" +
			"	currColor.rgb *= clamp( (ambientPointLight+pointLightIntensity*sum), 0.0, 1.0 ); \n" +
			"	currColor.a = 1.0; \n" +
			"	gl_FragColor = currColor; \n" +
			"} \n");
	}
	else
	{
		// Per-fragment variant: only the view-space position, normal and uv are passed on, and
		// distances are computed in the fragment stage.
		shaderText.put("PointLightVertex.glsl", 
			"precision highp float; \n" +
			"attribute vec4 position; \n" +
			"attribute vec2 uv; \n" +
			"attribute vec3 norm; \n" +
			"uniform mat4 modelViewMatrix; \n" +
			"uniform mat4 modelViewProjectionMatrix; \n" +
			"uniform mat4 normalMatrix; \n" +
			"varying vec2 texCoord; \n" +
			"varying vec3 normal; \n" +
			"varying vec4 fragPosition; \n" +
			"void main() \n" +
			"{ \n" +
			"	gl_Position = modelViewProjectionMatrix * position; \n" +
			"	fragPosition = modelViewMatrix * position; \n" +
			"	normal = (normalMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz; \n" +
			"	texCoord = uv; \n" +
			"} \n");

		// Lights four points, pointLight[0] to [3] of a ten-entry array. Each adds max(dot,0)
		// divided by length*distScale clamped to 1..100: dot 0.8, length 5 and distScale 0.5 give
		// 0.8/2.5 = 0.32, while a light within 1/distScale counts undivided. rgb is scaled by
		// ambientPointLight + pointLightIntensity*sum clamped to 0..1, and alpha is forced to 1.
		shaderText.put("PointLightFragment.glsl", 
			"precision highp float; \n" +
			"uniform vec4 color; // Material alpha is in color.a \n" +
			"uniform float ambientPointLight; \n" +
			"uniform float pointLightIntensity; \n" +
			"uniform float distScale; \n" +
			"uniform sampler2D tex; \n" +
			"varying vec2 texCoord; \n" +
			"varying vec3 normal; \n" +
			"varying vec4 fragPosition; \n" +
			"uniform vec3 pointLight[10]; \n" +
			"uniform bool isTextured; \n" +
			"void main() \n" +
			"{ \n" +
			"	vec4 currColor; \n" +
			"	if ( isTextured ) \n" +
			"		currColor = texture2D(tex,texCoord)*color; \n" +
			"	else \n" +
			"		currColor = color;  \n" +
			"	float sum = 0.0; \n" +
			"	vec3 n; \n" +
			"	vec3 dir; \n" +
			"	vec3 pos; \n" +
			"	n = normalize(normal); \n" +
			"		pos = fragPosition.xyz; \n" +
			"		dir = pointLight[0]-pos; \n" +
			"		sum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
			"		dir = pointLight[1]-pos; \n" +
			"		sum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
			"		dir = pointLight[2]-pos; \n" +
			"		sum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
			"		dir = pointLight[3]-pos; \n" +
			"		sum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n" +
			"	currColor.rgb *= clamp( (ambientPointLight+pointLightIntensity*sum), 0.0, 1.0 ); \n" +
			"	currColor.a = 1.0; \n" +
			"	gl_FragColor = currColor; \n" +
			"} \n");
	}

	// normalTransform is a 3x3 matrix applied to the normal attribute. No view-space position is
	// passed, because the fragment stage uses a fixed eye direction.
	shaderText.put("ControllerVertex.glsl", 
		"precision highp float; \n" +
		"attribute vec4 position; \n" +
		"attribute vec2 uv; \n" +
		"attribute vec3 norm;\n" +
		"uniform mat4 modelViewProjectionMatrix; \n" +
		" uniform mat3 normalTransform; \n" +
		" varying vec2 texCoord; \n" +
		"varying vec3 normal; \n" +
		"void main() \n" +
		"{ \n" +
		"	gl_Position =  modelViewProjectionMatrix*position; \n" +
		"	texCoord = uv; \n" +
		"	normal = normalTransform*norm; \n" +
		"} \n");

	// Adds a fixed highlight. The fixed eye vector is reflected about the normal and compared with
	// a fixed light direction, and 0.3*d*d is added to rgb, so d=0.5 adds 0.075. Alpha stays the
	// texture's.
	shaderText.put("ControllerFragment.glsl", 
		"precision mediump float; \n" +
		"varying vec2 texCoord; \n" +
		"varying vec3 normal; \n" +
		"uniform sampler2D primaryTex; \n" +
		"const vec3 eye = vec3( 0.0, 0.0, -1.0 );\n" +
		"const vec3 light = vec3( -1.0, -2.0, -1.0 );\n" +
		"const float spec = 0.3;\n" +
		"void main() \n" +
		"{ \n" +
		"vec4 color = texture2D(primaryTex, texCoord); \n" +
		"vec3 reflectDir = reflect( eye, normalize(normal) ); \n" +
		"float d = max( dot( reflectDir, normalize(light) ), 0.0 ); \n" +
		"color.rgb += spec*pow(d,2.0); \n" +
		"gl_FragColor = color; \n" +
		"} \n");

	// Shrinks or grows each quad about its center attribute: quadScale 0.5 moves every corner
	// halfway to the center. fragPosition keeps the unscaled position, so the distance fade in
	// LatticeFragment does not change with quadScale.
	shaderText.put("LatticeVertex.glsl", 
		"precision highp float; \n" +
		" attribute vec4 position; \n" +
		" attribute vec2 uv; \n" +
		" attribute vec3 center; \n" +
		" uniform mat4 modelViewProjectionMatrix; \n" +
		" uniform float du, dv; \n" +
		" uniform float quadScale; \n" +
		" varying vec2 texCoord; \n" +
		" varying vec4 fragPosition; \n" +
		" \n" +
		" void main() \n" +
		" { \n" +
		" 	vec3 scaledPos = center + (position.xyz-center)*quadScale;\n" +
		" 	vec4 scaledVec4 = vec4( scaledPos.x, scaledPos.y, scaledPos.z, 1.0 );  \n" +
		" 	gl_Position = modelViewProjectionMatrix * scaledVec4; \n" +
		" 	fragPosition = position; \n" +
		" 	texCoord = uv + vec2(du,dv); \n" +
		" } \n");

	// With a >= 0, alpha fades by distance from centerPosition: alpha1 inside rad0, alpha0 beyond
	// rad1, and linear between, so rad0=1, rad1=3 and distance 2 give their average. If color.a >
	// 0, that factor mixes color into rgb instead and alpha is kept. With a < 0, the texture is
	// premultiplied and tinted by color. Either way the result is scaled by quadAlpha. rad0 equal
	// to rad1 leaves no middle band, so the division is never reached.
	shaderText.put("LatticeFragment.glsl", 
		"precision highp float; \n" +
		" varying vec2 texCoord; \n" +
		" varying vec4 fragPosition; \n" +
		" uniform sampler2D latticeTex; \n" +
		" uniform vec4 color; \n" +
		" uniform float alpha0; \n" +
		" uniform float alpha1; \n" +
		" uniform float rad0; \n" +
		" uniform float rad1; \n" +
		" uniform float a; \n" +
		" uniform float quadAlpha; \n" +
		" uniform vec4 centerPosition; \n" +
		" void main() \n" +
		" { \n" +
		" 	vec4 currColor = texture2D(latticeTex,texCoord); \n" +
		" 	float cascadeAlpha = 1.0; \n" +
		" 	if ( a>=0.0 ) \n" +
		" 	{ \n" +
		" 		float dist = length(fragPosition-centerPosition); \n" +
		" 		if ( dist<=rad0 ) \n" +
		" 			cascadeAlpha = alpha1; \n" +
		" 		else \n" +
		" 		if ( dist>=rad1 ) \n" +
		" 			cascadeAlpha = alpha0; \n" +
		" 		else \n" +
		" 		{ \n" +
		" 			float b = (dist-rad0)/(rad1-rad0); \n" +
		" 			cascadeAlpha = alpha1*(1.0-b)+alpha0*b; \n" +
		" 		} \n" +
		" 		if ( color.a>0.0 ) \n" +
		" 		{ \n" +
		" 			currColor.rgb = mix( currColor.rgb, color.rgb, cascadeAlpha ); \n" +
		" 			cascadeAlpha = 1.0; \n" +
		" 		} \n" +
		" 		currColor.a *= cascadeAlpha; \n" +
		" 		currColor.rgb *= currColor.a; \n" +
		" 	} \n" +
		" 	else \n" +
		" 	{ \n" +
		" 		currColor.rgb *= currColor.a; \n" +
		" 		currColor *= color;  \n" +
		" 	} \n" +
		" 	gl_FragColor = currColor*quadAlpha; \n" +
		" } \n");

	// kUV scales the per-frame offset for each vertex: kUV (0,1) scrolls only along v, and (0,0)
	// holds the texture still. alphaSpline gives per-vertex alpha and is bound to location 3 by
	// loadShaders.
	shaderText.put("SplineVertex.glsl",
		"//  Vertex shader for spline rendering \n" +
		"precision highp float; \n" +
		" attribute vec4 position; \n" +
		" attribute vec2 uv; \n" +
		" attribute vec2 kUV; \n" +
		" attribute float alphaSpline; \n" +
		" uniform mat4 modelViewProjectionMatrix; \n" +
		" uniform float du, dv; \n" +
		" varying vec2 texCoord; \n" +
		" varying float alpha; \n" +
		" void main() \n" +
		" { \n" +
		" 	gl_Position = modelViewProjectionMatrix * position; \n" +
		" 	texCoord = uv + vec2(du*kUV.x,dv*kUV.y); \n" +
		" 	alpha = alphaSpline; \n" +
		" } \n");

	// Multiplies the texture by color and the vertex alpha, then premultiplies. Fragments with
	// alpha under 0.01 are discarded, so they neither blend nor write depth.
	shaderText.put("SplineFragment.glsl", 
		"precision highp float; \n" +
		" uniform sampler2D tex; \n" +
		" uniform vec4 color; \n" +
		" varying vec2 texCoord; \n" +
		" varying float alpha; \n" +
		" void main() \n" +
		" { \n" +
		" 	vec4 currColor = texture2D(tex,texCoord)*color; \n" +
		" 	currColor.a *= alpha; \n" +
		" 	currColor.rgb *= currColor.a; \n" +
		"    if ( currColor.a<0.01 ) \n" +
		"  	   discard; \n" +
		"   else \n" +
		" 		gl_FragColor = currColor; \n" +
		" } \n");

	// Greenscreen vertex stage: transforms the position and passes uv through.
	shaderText.put("VertexShaderGreenscreen2.0.glsl", 
		"precision mediump float; \n" +
		" attribute vec4 position; \n" +
		" attribute vec2 uv; \n" +
		" attribute vec3 norm; \n" +
		" uniform mat4 modelViewProjectionMatrix; \n" +
		" varying  vec2 texCoord; \n" +
		" void main() \n" +
		" { \n" +
		" 	gl_Position = modelViewProjectionMatrix * position; \n" +
		" 	texCoord = uv; \n" +
		" } \n");

	// Chroma key: the video color becomes two chroma values centered on 0.5, so chromaKey.rg is
	// given in that chroma space. The distance to it drives alpha: (distance -
	// similarity)/smoothness, clamped to 0..1 and raised to 1.5. similarity 0.1, smoothness 0.2
	// and distance 0.2 give 0.5, and alpha about 0.35. Under alpha 0.9 the color is pulled toward
	// its gray by the same formula using spill. rgb is not scaled by alpha. Texture coordinates go
	// through STMatrixGS with t flipped.
	shaderText.put("GreenscreenShader2.0.glsl",
		"#extension GL_OES_EGL_image_external : require\n" +
		"precision mediump float; \n" +
		" varying vec2 texCoord; \n" +
		"//out vec4 fragColor; \n" +
		" uniform samplerExternalOES videoTexGS;\n" +
		"uniform vec3 chromaKey; \n" +
		" uniform float similarity; \n" +
		" uniform float smoothness; \n" +
		" uniform float spill; \n" +
		" uniform mat4 STMatrixGS;\n" +
		"// From https://github.com/libretro/glsl-shaders/blob/master/nnedi3/shaders/rgb-to-yuv.glsl \n" +
		" vec2 RGBtoUV(vec3 rgb) \n" +
		" {  \n" +
		" 	return vec2(  \n" +
		" 		 rgb.r*-0.169 + rgb.g*-0.331 + rgb.b*0.5 + 0.5,  \n" +
		" rgb.r*0.5 + rgb.g*-0.419 + rgb.b*-0.081 + 0.5  \n" +
		" 	);  \n" +
		" }  \n" +
		" vec4 ProcessChromaKey(vec4 rgba) \n" +
		" {  \n" +
		" 	float chromaDist = distance(RGBtoUV(rgba.rgb), chromaKey.rg );  \n" +
		" 	float baseMask = chromaDist - similarity; \n" +
		" 	float fullMask = pow(clamp(baseMask / smoothness, 0.0, 1.0), 1.5); \n" +
		" 	rgba.a = fullMask; \n" +
		" 	if ( fullMask<0.9 ) \n" +
		" 	{ \n" +
		" 		float spillVal = pow(clamp(baseMask / spill, 0.0, 1.0), 1.5); \n" +
		" 		float desat = clamp(rgba.r*0.2126 + rgba.g*0.7152 + rgba.b*0.0722, 0.0, 1.0 ); \n" +
		" 		rgba.rgb = mix(vec3(desat, desat, desat), rgba.rgb, spillVal); \n" +
		" 	} \n" +
		" 	return rgba; \n" +
		" } \n" +
		" void main() \n" +
		"{ \n" +
		"	vec2 t = (STMatrixGS*vec4(clamp(texCoord.s,0.0,1.0), 1.0-clamp(texCoord.t,0.0,1.0), 0.0, 1.0)).st;\n" +
		"	vec4 currColor = texture2D(videoTexGS,t); \n" +
		" 	gl_FragColor = ProcessChromaKey(currColor); \n" +
		"} \n");

	}


	/**
	 * Stores the value as a decimal string, replacing any earlier value for the key. Nothing is
	 * recompiled here.
	 */
	public static void setPreprocessorVariable( String key, int value )
	{
		preproc.put(key, ""+value );
	}

	/**
	 * Parses the stored string. A key never set gives null, and Integer.parseInt(null) throws
	 * NumberFormatException, so setAllPreprocessorVariables must run before loadProperProgram
	 * calls this.
	 */
	public static int getPreprocessorVariable(String key)
	{
		return Integer.parseInt( preproc.get(key) );
	}

	// Avoids unnecessary switching of active shaders
	public static void useProgram( int programIndex )
	{
		// The cache mirrors only calls made through here. After anything else installs a program,
		// resetProgram or setting activeProgramIndex to -1 is needed to force the switch.
		if ( programIndex == activeProgramIndex )
			return;
		activeProgramIndex = programIndex;
		// The index must be 0 to NUM_SHADERS-1; -1 or anything larger throws
		// ArrayIndexOutOfBoundsException.
		GLES20.glUseProgram( program[programIndex] );
		// Runs right after glUseProgram and before the defaults below, which GL ES applies to the
		// program in use.
		Uniforms.uniform[programIndex].getUniformLocations( program[activeProgramIndex], activeProgramIndex );

		if ( programIndex==Shaders.MAIN_SHADER )
		{
			// Fixes each sampler's texture unit: tex 0, cubeMap 1, filterTex 2, videoTex 5,
			// gradientTex 6, alphaTex 7, and 10 for the shadow map below. Code that binds textures
			// for the main shader must use these units.
			Uniforms.setUniform1i( Uniforms.tex, 0 );
			Uniforms.setUniform1i( Uniforms.cubeMap, 1 );
			Uniforms.setUniform1i( Uniforms.filterTex, 2 );
			Uniforms.setUniform1i( Uniforms.alphaTex, 7 );
			Uniforms.setUniform1i( Uniforms.videoTex, 5 );
			Uniforms.setUniform1i( Uniforms.gradientTex, 6 );

			// With du and dv at 0 and texW and texH at 1, VertexShader.glsl gives texCoord = uv
			// until other values are set.
			Uniforms.setUniform1f( Uniforms.du, 0.0f );
			Uniforms.setUniform1f( Uniforms.dv, 0.0f );

			Uniforms.setUniform1f( Uniforms.texWUniform, 1.0f );
			Uniforms.setUniform1f( Uniforms.texHUniform, 1.0f );

			if ( Lepton.SELF_SHADOWS ) 
			{
				// A texture name of 0 means no shadow map exists, so hasSelfShadows stays 0 and
				// the shader skips its shadow taps.
				boolean hasSelfShadows = FloorShadow.shadowTexID[0]!=0; 
				Uniforms.setUniform1i( Uniforms.hasSelfShadows, hasSelfShadows ? 1 : 0 );
				if ( hasSelfShadows )
				{
					// Unit 10 stays active after return, so a later glBindTexture without
					// glActiveTexture binds to unit 10.
					GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 10 ); 
					GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, FloorShadow.shadowTexID[0] );
					Uniforms.setUniform1i( Uniforms.shadowMapMain, 10 );
					Uniforms.setUniformMatrix4x4( Uniforms.shadowTransformMatrixMain, FloorShadow.textureProjectionModelView );
				}
				// Casted shadows are switched on every time the main program is installed, even
				// when no shadow map exists.
				Uniforms.setUniform1i( Uniforms.castedShadowOnUniform, 1 );
			} 

			// Post-process uniforms are fetched only when post-processing is on and ShaderPostProc
			// holds shaders.
			if ( Lepton.POST_PROC_SHADERS && ShaderPostProc.postShaders!=null ) 
				ShaderPostProc.getUniforms(); 
		}
		else
		if ( programIndex==REFLECTION_SHADER )
		{
			Uniforms.setUniform1i( Uniforms.tex, 0 );
			Uniforms.setUniform1i( Uniforms.filterTex, 2 );
			Uniforms.setUniform1i( Uniforms.gradientTex, 6 );
			// Mode 0 makes ReflectionFragment blend toward the background and write opaque alpha,
			// until another mode such as 4 is set.
			Uniforms.setUniform1i( Uniforms.reflection, 0 );
		}
		else
		if ( programIndex==POINT_LIGHT_SHADER )
		{
			// The point-light texture is read from unit 0.
			Uniforms.setUniform1i( Uniforms.pointLightTex, 0 );
		}
		else
		if ( programIndex==VIDEO_SHADER )
		{
			// Unit 5 is also the unit MAIN_SHADER gives videoTex.
			Uniforms.setUniform1i( 18, 5 );
		}
	}
	/**
	 * Reinstalls the current program and reapplies its defaults, clearing both active-index caches
	 * first. A program must have been installed since the last loadPrograms or reload: with
	 * activeProgramIndex at -1, useProgram(-1) indexes program[-1] and throws.
	 */
	public static void resetProgram()
	{
		int oldActiveProgramIndex = activeProgramIndex;
		activeProgramIndex = -1;
		Uniforms.activePrIndex = -1;
		useProgram( oldActiveProgramIndex );
	}

	/**
	 * Rebuilds all programs only when one of six tracked flags differs from its define: FILTERS,
	 * DUDV, GRADIENT, FOG, ISLIT or SELF_SHADOWS. A change to the other defines alone never
	 * triggers a rebuild. Lepton.MODEL is dereferenced here without a null check, and every
	 * tracked key must already be set.
	 */
	public static void loadProperProgram()
	{
		// Shaders are reloaded only when a preprocessor variable would change.
		int FILTERS_prev = getPreprocessorVariable( "FILTERS" );
		int DUDV_prev = getPreprocessorVariable( "DUDV" );
		int GRADIENT_prev = getPreprocessorVariable( "GRADIENT" );
		int FOG_prev = getPreprocessorVariable( "FOG" );
		int ISLIT_prev = getPreprocessorVariable( "ISLIT" );
		int SELF_SHADOWS_prev = getPreprocessorVariable( "SELF_SHADOWS" );

		Log.w(TAG, "***** loadProperProgram() preproc fog="+FOG_prev+" (Fog.FOG_ENABLED?1:0)="+(Fog.FOG_ENABLED?1:0)+" (Lepton.SELF_SHADOWS?1:0)="+(Lepton.SELF_SHADOWS?1:0));

		// ISLIT is compared against the inverse of SCENE_UNLIT, matching how
		// setAllPreprocessorVariables records it.
		if (   FILTERS_prev==Lepton.MODEL.hasFilterMaterials
				&& GRADIENT_prev==(Gradient.IS_SET?1:0)
				&& DUDV_prev==Lepton.MODEL.hasDUDV
				&& FOG_prev==(Fog.FOG_ENABLED?1:0)
				&& ISLIT_prev==(LeptonMaterial.SCENE_UNLIT?0:1)
				&& SELF_SHADOWS_prev==(Lepton.SELF_SHADOWS?1:0)
				) 
			return; // No change

		// Defines are rewritten before compiling because getShaderText reads them while building
		// each source.
		setAllPreprocessorVariables();

		Log.w(TAG, "***** Load shaders");
		Log.w("Shaders", "***** Load shaders");
		Shaders.loadPrograms();

		// Runs once the new handles exist. loadPrograms has already set the active index to -1, so
		// the useProgram call that follows really installs the main program.
		Uniforms.init();

		Shaders.useProgram(Shaders.MAIN_SHADER);
	}

	/**
	 * Rebuilds only the floor program with the current defines and leaves the others as compiled.
	 * The glIsProgram guard skips deletion when the slot holds 0 or a dead handle. Afterwards the
	 * main program is installed; unlike loadPrograms, this leaves Uniforms.activePrIndex as it
	 * was.
	 */
	public static void reloadFloorShader()
	{
		if ( GLES20.glIsProgram(program[Shaders.FLOOR_SHADER]) )
			GLES20.glDeleteProgram( program[Shaders.FLOOR_SHADER] );
		program[Shaders.FLOOR_SHADER] = Shaders.loadShaders(Shaders.FLOOR_SHADER, "FloorVertex.glsl", "FloorFragment.glsl");
		Log.e(TAG,"Reloaded program[FLOOR_SHADER]="+program[ Shaders.FLOOR_SHADER]);

		Uniforms.init();
		Shaders.activeProgramIndex = -1;
		Shaders.useProgram(Shaders.MAIN_SHADER);
	}

	/**
	 * Same sequence as reloadFloorShader, applied to the shadow program.
	 */
	public static void reloadShadowShader()
	{
		if ( GLES20.glIsProgram(program[Shaders.SHADOW_SHADER]) )
			GLES20.glDeleteProgram( program[Shaders.SHADOW_SHADER] );
		program[Shaders.SHADOW_SHADER] = Shaders.loadShaders(Shaders.SHADOW_SHADER, "ShadowVertex.glsl", "ShadowFragment.glsl");
		Log.e(TAG, "Reloaded program[SHADOW_SHADER]="+program[ Shaders.SHADOW_SHADER]);

		Uniforms.init();
		Shaders.activeProgramIndex = -1;
		Shaders.useProgram(Shaders.MAIN_SHADER);
	}

	/**
	 * Same sequence applied to the main program, which ends up installed.
	 */
	public static void reloadMain()
	{
		if ( GLES20.glIsProgram( program[ Shaders.MAIN_SHADER]) )
			GLES20.glDeleteProgram( program[ Shaders.MAIN_SHADER] );
		program[ Shaders.MAIN_SHADER] = Shaders.loadShaders( Shaders.MAIN_SHADER, "VertexShader.glsl", "LeptonShader.glsl");
		Log.e(TAG, "Reloaded program[MAIN_SHADER]="+program[ Shaders.MAIN_SHADER]);
		Uniforms.init();
		Shaders.activeProgramIndex = -1;
		Shaders.useProgram(Shaders.MAIN_SHADER);
	}

	/**
	 * Compiles and links every program with the current defines, deleting each live handle first
	 * so old GL programs are released across reloads. Every index is built except DLDP_MAIN_SHADER
	 * and DLDP_DEPTH_SHADER, and TANGO_DEPTH_SHADER is built only with REAL_OCCLUSION. A link
	 * failure still stores the returned handle.
	 */
	public static void loadPrograms()
	{
		if ( GLES20.glIsProgram( program[ MAIN_SHADER] ) )
			GLES20.glDeleteProgram( program[MAIN_SHADER] );
		program[MAIN_SHADER] = loadShaders(MAIN_SHADER, "VertexShader.glsl", "LeptonShader.glsl");
		if ( LOG )
			Log.w(TAG, "program[MAIN_SHADER]="+program[MAIN_SHADER] );

		if ( GLES20.glIsProgram(program[REFLECTION_SHADER]) )
			GLES20.glDeleteProgram( program[REFLECTION_SHADER] );
		program[REFLECTION_SHADER] = loadShaders(REFLECTION_SHADER, "ReflectionVertex.glsl", "ReflectionFragment.glsl");
		if ( LOG )
			Log.w(TAG, "program[REFLECTION_SHADER]="+program[ REFLECTION_SHADER] );

		// Textured material
		if ( GLES20.glIsProgram(program[TEXTURE_SHADER]) )
			GLES20.glDeleteProgram( program[TEXTURE_SHADER] );
		program[TEXTURE_SHADER] = loadShaders(TEXTURE_SHADER, "TextureVertex.glsl", "TextureFragment.glsl");
		if ( LOG )
			Log.w(TAG, "program[TEXTURE_SHADER]="+program[TEXTURE_SHADER] );

		// Tango textured material
		if ( GLES20.glIsProgram(program[TANGO_SHADER]) )
			GLES20.glDeleteProgram( program[TANGO_SHADER] );
		program[TANGO_SHADER] = loadShaders(TANGO_SHADER, "TangoVertex.glsl", "TangoFragment.glsl");
		if ( LOG )
			Log.w(TAG, "program[TANGO_SHADER]="+program[TANGO_SHADER] );

		// Without REAL_OCCLUSION, this slot keeps whatever handle it held before, possibly one
		// compiled with older defines.
		if ( Lepton.REAL_OCCLUSION )
		{
			if ( GLES20.glIsProgram(program[TANGO_DEPTH_SHADER]) )
				GLES20.glDeleteProgram( program[TANGO_DEPTH_SHADER] );
			// TangoDepthVertex.glsl gives the v_TexCoord that the fragment reads. Its a_Position and
			// a_TexCoord are not bound by loadShaders, so they get linker-chosen locations.
			program[TANGO_DEPTH_SHADER] = loadShaders(Shaders.TANGO_DEPTH_SHADER, "TangoDepthVertex.glsl", "TangoDepthFragment.glsl");
			if ( LOG )
				Log.w(TAG, "program[TANGO_DEPTH_SHADER]="+program[TANGO_DEPTH_SHADER] );
		}

		// Depth material
		if ( GLES20.glIsProgram(program[DEPTH_SHADER]) )
			GLES20.glDeleteProgram( program[DEPTH_SHADER]);
		program[DEPTH_SHADER] = loadShaders(DEPTH_SHADER, "DepthVertex.glsl", "DepthFragment.glsl");
		if ( LOG )
			Log.w(TAG, "program[DEPTH_SHADER]="+program[DEPTH_SHADER] );

		// Video texture
		if ( GLES20.glIsProgram(program[VIDEO_SHADER]) )
			GLES20.glDeleteProgram( program[VIDEO_SHADER]);
		// Reuses VertexShader.glsl, so the video program gets the same defines and the du, dv,
		// texW and texH uniforms. loadShaders binds only position for this index and leaves uv and
		// norm to the linker.
		program[VIDEO_SHADER] = loadShaders(VIDEO_SHADER, "VertexShader.glsl", "VideoFragment.glsl");
		if ( LOG )
			Log.w(TAG, "program[VIDEO_SHADER]="+program[VIDEO_SHADER] );

		if ( GLES20.glIsProgram(program[SHADOW_SHADER]) )
			GLES20.glDeleteProgram( program[SHADOW_SHADER] );
		program[SHADOW_SHADER] = loadShaders(SHADOW_SHADER, "ShadowVertex.glsl", "ShadowFragment.glsl");
		if ( LOG )
			Log.w(TAG, "program[SHADOW_SHADER]="+program[SHADOW_SHADER] );

		if ( GLES20.glIsProgram(program[FLOOR_SHADER]) )
			GLES20.glDeleteProgram( program[FLOOR_SHADER] );
		program[FLOOR_SHADER] = loadShaders(FLOOR_SHADER, "FloorVertex.glsl", "FloorFragment.glsl");
		if ( LOG )
			Log.w(TAG, "program[FLOOR_SHADER]="+program[ FLOOR_SHADER] );

		if ( GLES20.glIsProgram(program[ARCORE_FEATURE_SHADER]) )
			GLES20.glDeleteProgram( program[ARCORE_FEATURE_SHADER] );
		program[ARCORE_FEATURE_SHADER] = loadShaders(ARCORE_FEATURE_SHADER, "FeatureVertex.glsl", "FeatureFragment.glsl");
		if ( LOG )
			Log.w(TAG, "program[ARCORE_FEATURE_SHADER]="+program[ARCORE_FEATURE_SHADER] );

		if ( GLES20.glIsProgram(program[POINT_LIGHT_SHADER]) )
			GLES20.glDeleteProgram( program[POINT_LIGHT_SHADER] );
		program[POINT_LIGHT_SHADER] = loadShaders(POINT_LIGHT_SHADER, "PointLightVertex.glsl","PointLightFragment.glsl");
		if ( LOG )
			Log.w(TAG, "program[POINT_LIGHT_SHADER]="+program[POINT_LIGHT_SHADER] );

		if ( GLES20.glIsProgram(program[IMAGEBG_SHADER]) )
			GLES20.glDeleteProgram( program[IMAGEBG_SHADER] );
		program[IMAGEBG_SHADER] = loadShaders(IMAGEBG_SHADER, "ImageBGVertex.glsl", "ImageBGFragment.glsl");
		if ( LOG )
			Log.w(TAG, "program[IMAGEBG_SHADER]="+program[IMAGEBG_SHADER] );

		if ( GLES20.glIsProgram(program[CONTROLLER_SHADER]) )
			GLES20.glDeleteProgram( program[CONTROLLER_SHADER] );
		program[CONTROLLER_SHADER] = loadShaders(CONTROLLER_SHADER, "ControllerVertex.glsl", "ControllerFragment.glsl");
		if ( LOG )
			Log.w(TAG, "program[CONTROLLER_SHADER]="+program[CONTROLLER_SHADER] );

		if ( GLES20.glIsProgram(program[LATTICE_SHADER]) )
			GLES20.glDeleteProgram( program[LATTICE_SHADER] );
		program[LATTICE_SHADER] = loadShaders(LATTICE_SHADER, "LatticeVertex.glsl", "LatticeFragment.glsl");
		if ( LOG )
			Log.w(TAG, "program[LATTICE_SHADER]="+program[LATTICE_SHADER] );

		if ( GLES20.glIsProgram(program[SPLINE_SHADER]) )
			GLES20.glDeleteProgram( program[SPLINE_SHADER] );
		program[SPLINE_SHADER] = loadShaders(SPLINE_SHADER, "SplineVertex.glsl", "SplineFragment.glsl");

		if ( GLES20.glIsProgram(program[GREENSCREEN_SHADER]) )
			GLES20.glDeleteProgram( program[GREENSCREEN_SHADER] );
		program[GREENSCREEN_SHADER] = loadShaders(GREENSCREEN_SHADER, "VertexShaderGreenscreen2.0.glsl", "GreenscreenShader2.0.glsl");

		if ( GLES20.glIsProgram(program[REFLECTION_APPLY_SHADER]) )
			GLES20.glDeleteProgram( program[REFLECTION_APPLY_SHADER] );
		program[REFLECTION_APPLY_SHADER] = loadShaders(REFLECTION_APPLY_SHADER, "ReflectionApplyVertex.glsl", "ReflectionApplyFragment.glsl");

		if ( LOG )
			Log.w(TAG, "program[SPLINE_SHADER]="+program[ SPLINE_SHADER] );

		// Both caches are cleared because the handles changed: the next useProgram must install
		// the new program even for the index that was active.
		Uniforms.activePrIndex = -1;
		activeProgramIndex = -1;
	}

	/**
	 * Builds the final source for a name: a version line, then one #define per preproc entry, then
	 * the stored text, then post-process additions when enabled. A name missing from shaderText
	 * appends the word null, which fails to compile.
	 */
	private static String getShaderText( String filename )
	{
		try 
		{
			Log.w( TAG, "*************** getShaderText "+filename ); 
			String text = shaderText.get( filename );
			String preprocText = "#version 100\n";
			// The version line must come first in GLSL. This test covers all four reflection
			// sources; every other name gets "#version 100".
			if ( filename.startsWith("Reflection") )
			{
				preprocText = "#version 300 es\n";
				Log.w( TAG, "*************** Version 300 *******************" ); 
			}
			// Define order follows Hashtable enumeration and is not fixed; no define refers to
			// another, so the order does not change the result.
			Enumeration<String> enumKey = preproc.keys();
			while(enumKey.hasMoreElements())
			{
				String key = enumKey.nextElement();
				String value = preproc.get(key);
				preprocText += "#define "+key+" "+value+"\n";
			}
			// Defines come before the text so that every #if in the source sees them.
			String finalText = preprocText+text;

			if ( Lepton.POST_PROC_SHADERS ) 
				finalText = ShaderPostProc.addPostShaders( finalText );
			return finalText;
		} catch (Exception e) 
		{
			Log.e( TAG, "Exception on reading shader "+filename );
		}
		// After any exception the empty string is returned, which leaves the shader without main,
		// so the program fails to link and that failure is logged.
		return "";
	}

	/**
	 * Compiles the pair, attaches both, binds attribute names to fixed locations chosen by
	 * programIndex, links, and returns the handle whether or not linking succeeded. position is
	 * always location 0 and uv is 1 for the listed programs. Location 2 is norm, center or kUV
	 * depending on the program, and alphaSpline is 3. Drawing code must feed attributes at these
	 * indices. Bindings take effect only at link, so they come before glLinkProgram; a name the
	 * shader lacks is ignored by GL.
	 */
	public static int loadShaders( int programIndex, String vertex, String fragment )
	{
		int program;

		Log.w( TAG, "Load shaders "+vertex+" "+fragment );

		int vertexShader, fragmentShader;
		program = GLES20.glCreateProgram();

		String shaderCodeVertex = getShaderText( vertex );
		String shaderCodeFragment = getShaderText( fragment );

		vertexShader = compileShader( shaderCodeVertex, GLES20.GL_VERTEX_SHADER );
		fragmentShader = compileShader( shaderCodeFragment, GLES20.GL_FRAGMENT_SHADER );

		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);

		// Bind attributes to known locations
		GLES20.glBindAttribLocation(program, 0, "position" );
		// Programs not listed, such as DEPTH, SHADOW, FLOOR, VIDEO, ARCORE_FEATURE and
		// TANGO_DEPTH, get no uv binding, and any other attributes they have take linker-chosen
		// locations.
		if ( programIndex==MAIN_SHADER || programIndex==TEXTURE_SHADER || programIndex==REFLECTION_SHADER || programIndex==TANGO_SHADER || programIndex==IMAGEBG_SHADER || programIndex==POINT_LIGHT_SHADER || programIndex==CONTROLLER_SHADER || programIndex==LATTICE_SHADER || programIndex==Shaders.GREENSCREEN_SHADER || programIndex==Shaders.REFLECTION_APPLY_SHADER || programIndex==SPLINE_SHADER )
			GLES20.glBindAttribLocation(program, 1, "uv" );
		if ( programIndex==MAIN_SHADER || programIndex==REFLECTION_SHADER || programIndex==POINT_LIGHT_SHADER || programIndex==CONTROLLER_SHADER )
			GLES20.glBindAttribLocation(program, 2, "norm" );
		if ( programIndex==LATTICE_SHADER )
			GLES20.glBindAttribLocation(program, 2, "center" );
		if ( programIndex==SPLINE_SHADER )
		{
			GLES20.glBindAttribLocation(program, 2, "kUV" );
			GLES20.glBindAttribLocation(program, 3, "alphaSpline" );
		}

		GLES20.glLinkProgram(program);
		// attached shaders are freed with the program
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);

		// GL_LINK_STATUS is 1 on success. Any other value is logged as Error, and the program is
		// still returned.
		int[] validVal = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, validVal, 0);
		if ( LOG || validVal[0]!=1 ) Log.w(TAG, "Shader "+program+" Link Status = "+(validVal[0]==1 ? "OK" : "Error"));

		String errLog = GLES20.glGetProgramInfoLog(program);
		if ( errLog!=null ) Log.w(TAG, errLog);

		return program;
	}

	/**
	 * Compiles one stage and returns its handle even if compilation failed. Any non-empty info
	 * log, warnings included, is printed together with the full source, so the defines in effect
	 * are visible.
	 */
	private static int compileShader( String shaderCode, int shaderType )
	{
		int shader = GLES20.glCreateShader(shaderType);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);

		String compileLog = GLES20.glGetShaderInfoLog(shader);
		if ( !compileLog.equals("") )
		{
			Log.e( TAG, "Shader Compilation Log:\n"+compileLog );
			Log.e( TAG, "Source Code:" );
			Log.e( TAG, shaderCode );
		}
		return shader;
	}
}
