package com.brivorio.android.lepton;

import android.opengl.GLES20;

import java.util.ArrayList;

/**
 * A post-processing snippet of the main shader: its code goes in at the shader's
 * "// INCLUDE marker HERE" line, and its float uniform is set per material or object. No post
 * shaders are loaded in this build, so postShaders stays null.
 */
public class ShaderPostProc {
	public static ArrayList<ShaderPostProc> postShaders;
	/**
	 * Set while the main shader is being reloaded with new post shaders.
	 */
	public static boolean RELOAD_MAIN = false;

	public String marker;
	public String code;
	public String uniform;
	public float value;
	private int location = -1;

	/**
	 * Looks up the post shaders' uniforms in the active main program.
	 */
	public static void getUniforms() {
		for (ShaderPostProc p : postShaders)
			p.location = GLES20.glGetUniformLocation(Shaders.program[Shaders.MAIN_SHADER], p.uniform);
	}

	/**
	 * Sets the uniforms of the material's and the object's post shaders, either may be null.
	 */
	public static void setPostShaderUniform(ShaderPostProc materialShader, ShaderPostProc objectShader) {
		for (ShaderPostProc p : new ShaderPostProc[] { materialShader, objectShader })
			if (p != null && p.location != -1)
				GLES20.glUniform1f(p.location, p.value);
	}

	public static String addPostShaders(String text) {
		if (postShaders == null)
			return text;
		for (ShaderPostProc p : postShaders) {
			String line = "// INCLUDE " + p.marker + " HERE";
			text = text.replace(line, p.code + "\n" + line);
		}
		return text;
	}
}
