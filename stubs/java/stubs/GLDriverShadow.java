package stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the GPU driver under Robolectric, where GL calls do nothing: the shader and
 * program info logs are empty, buffer objects get names, and draw calls are counted so that a
 * run can tell what was drawn.
 * Named in src/test/resources/robolectric.properties.
 */
@Implements(GLES20.class)
public class GLDriverShadow extends ShadowGLES20 {
	public static int drawCalls;
	public static long vertices;
	private static int buffers;

	@Implementation
	protected static void glGenBuffers(int n, int[] names, int offset) {
		for (int i = 0; i < n; i++)
			names[offset + i] = ++buffers;
	}

	@Implementation
	protected static String glGetShaderInfoLog(int shader) {
		return "";
	}

	@Implementation
	protected static String glGetProgramInfoLog(int program) {
		return "";
	}

	@Implementation
	protected static void glDrawArrays(int mode, int first, int count) {
		drawCalls++;
		vertices += count;
	}
}
