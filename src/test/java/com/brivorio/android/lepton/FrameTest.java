/*
 * Starts HP on a content folder through HPRun, drives the renderer with frames, and checks
 * per-frame results. These include LeptonRenderer and Lepton counters, the draw calls and vertices
 * counted by GLDriverShadow, shader preprocessor state and the uniform cache. The engine keeps its
 * state in static fields, so every test first builds a fresh HPRun. Cumulative counters are
 * compared as before-and-after differences around a frame. The alpha sort finishes some frames
 * later, so its tests poll for up to 50 frames.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stubs.GLDriverShadow;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

	@Test
	public void framesSortAndDrawTheTransparentTriangles() throws Exception {
		// The polling loop is capped at 50 frames, so a sort that never finishes fails at the
		// assertion instead of hanging.
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		// the sort runs beside the frames, and its result is drawn from a later frame on
		for (int i = 0; i < 50 && Lepton.ALPHA_TRI_COUNT != 2; i++)
			run.frames(1);
		assertEquals(2, Lepton.ALPHA_TRI_COUNT);
		assertEquals(1, LeptonRenderer.alphaBatchCount);
		assertEquals(2, LeptonRenderer.drawnObjectCount);
		// These counters only grow, so the work of one frame is the difference across the single
		// frame below.
		int calls = GLDriverShadow.drawCalls;
		long vertices = GLDriverShadow.vertices;
		run.frames(1);
		// reflection: wood, glass; scene: floor, wood; sorted glass; the reflection composite
		assertEquals(6, GLDriverShadow.drawCalls - calls);
		// Each of the six draws covers six vertices, two triangles.
		assertEquals(6 + 6 + 6 + 6 + 6 + 6, GLDriverShadow.vertices - vertices);
	}

	@Test
	public void overlappingTransparentTrianglesAreDrawnBackToFront() throws Exception {
		// both holds 12 vertices: the near quad's six, then the far quad's six.
		float[][] near = HPRun.Mesh.quad(-50, 0, 50, 100, 50), far = HPRun.Mesh.quad(-80, 20, 80, 80, -50);
		float[][] both = new float[12][];
		System.arraycopy(near, 0, both, 0, 6);
		System.arraycopy(far, 0, both, 6, 6);
		// The ranges 0, 2, 1, 2 give material 0 (near) the first two faces and material 1 (far)
		// the last two, so four transparent triangles are sorted.
		HPRun run = new HPRun(HPRun.content("<model><material id='near' alpha='0.5'/><material id='far' alpha='0.5'/>"
				+ "<object id='panes' bin='panes.bin' faces='4'/></model>", "geometry.bin", new HPRun.Mesh(both, 0, 2, 1, 2).quantized(0xadff)));
		for (int i = 0; i < 50 && Lepton.ALPHA_TRI_COUNT != 4; i++)
			run.frames(1);
		assertEquals(4, Lepton.ALPHA_TRI_COUNT);
		// The sort's batches are private and read by reflection. Two batches with far first shows
		// the back-to-front order.
		Object[] batches = (Object[]) field(LeptonAlphaSort.class, "SORTED_BATCH").get(null);
		assertEquals(2, field(LeptonAlphaSort.class, "VERTEX_BATCH_COUNT").get(null));
		Field material = field(batches[0].getClass(), "material");
		assertEquals("far", ((LeptonMaterial) material.get(batches[0])).matID);
		assertEquals("near", ((LeptonMaterial) material.get(batches[1])).matID);
	}

	/**
	 * Opens a private field for reading. Renaming SORTED_BATCH, VERTEX_BATCH_COUNT or material
	 * makes this throw.
	 */
	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void anObjectOutOfViewIsCulledWhileOneInViewIsDrawn() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		LeptonObject sign = HPRun.object("sign");
		// Each move also sets dirty, and the next frame is expected to see the new position.
		sign.x = 5000;
		sign.dirty = true;
		run.frames(1);
		// Of the two objects, the sign at x 5000 is culled and the floor is drawn.
		assertEquals(1, LeptonRenderer.culledObjectCount);
		assertEquals(1, LeptonRenderer.drawnObjectCount);
		sign.x = 0;
		sign.dirty = true;
		run.frames(1);
		assertEquals(2, LeptonRenderer.drawnObjectCount);
	}

	@Test
	public void theReflectionPassRunsEachFrameAndRestoresTheCullRange() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		// With the camera far away, the mirror covers less of the screen, so its box ends short of
		// the right edge.
		LeptonView.CAMERA.dist = 5000;
		int passes = LeptonRenderer.reflectionPassCount;
		run.frames(2);
		assertEquals(passes + 2, LeptonRenderer.reflectionPassCount);
		assertTrue(LeptonRenderer.mirror.mirrorScreenBB_X1 < 0.9f);
		float[] identity = new float[16];
		MatrUtil.loadIdentity(identity);
		// A point near the corner must pass with the identity matrix once the reflection pass is
		// over.
		assertTrue(BoundingBox.onScreen(0.95f, 0.95f, 0.5f, identity));
		assertFalse(LeptonRenderer.REFLECTION_PASS);
	}

	@Test
	public void shaderDefinesFollowTheSceneAndTheFirstDuDvWaypointReloadsThePrograms() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		// The stubs scene starts with filters and a reflected light map but no du/dv animation.
		assertEquals(1, Shaders.getPreprocessorVariable("FILTERS"));
		assertEquals(0, Shaders.getPreprocessorVariable("DUDV"));
		assertEquals(1, Shaders.getPreprocessorVariable("REFLECTED_LIGHTMAP"));
		int main = Shaders.program[Shaders.MAIN_SHADER];
		// The first du waypoint switches DUDV on, which rebuilds the main program and changes its
		// id. The later dv sequence finds DUDV already 1 and keeps the program.
		run.lepton.addSequence("{\"id\":\"scroll\",\"object\":\"sign\",\"waypoint\":[{\"wp\":0,\"du\":0},{\"wp\":1,\"du\":0.5}]}");
		run.frames(1);
		assertEquals(1, Shaders.getPreprocessorVariable("DUDV"));
		assertNotEquals(main, Shaders.program[Shaders.MAIN_SHADER]);
		main = Shaders.program[Shaders.MAIN_SHADER];
		run.lepton.addSequence("{\"id\":\"scroll2\",\"object\":\"sign\",\"waypoint\":[{\"wp\":0,\"dv\":0.5}]}");
		run.frames(1);
		assertEquals(main, Shaders.program[Shaders.MAIN_SHADER]);
	}

	@Test
	public void theUniformCacheSkipsAnUnchangedValue() throws Exception {
		new HPRun(HPRun.STUBS_CONTENT);
		Shaders.resetProgram();
		Uniforms u = Uniforms.uniform[Shaders.MAIN_SHADER];
		Uniforms.setUniform1f(Uniforms.diffuse, 0.5f);
		assertEquals(0.5f, u.uniformFloatValue[Uniforms.diffuse], 0);
		// with its location gone, a set that reaches GL is reported as an undefined uniform
		u.uniformLocation[Uniforms.diffuse] = -1;
		// Same value as cached, so the set is skipped and never reaches the missing location. The
		// 0.7 below differs, reaches GL and is flagged.
		Uniforms.setUniform1f(Uniforms.diffuse, 0.5f);
		assertFalse(u.uniformError[Uniforms.diffuse]);
		Uniforms.setUniform1f(Uniforms.diffuse, 0.7f);
		assertTrue(u.uniformError[Uniforms.diffuse]);
		Uniforms.setUniform4f(Uniforms.color, 1, 0.5f, 0, 1);
		assertArrayEquals(new float[] { 1, 0.5f, 0, 1 }, u.uniformFloat4Value[Uniforms.color], 0);
		// the texture units that activating the main program fixes
		assertEquals(1, u.uniformIntValue[Uniforms.cubeMap]);
		assertEquals(2, u.uniformIntValue[Uniforms.filterTex]);
		assertEquals(5, u.uniformIntValue[Uniforms.videoTex]);
	}

	@Test
	public void aBoxTextMaterialIsDrawnWithItsTextTexture() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		LeptonMaterial box = new LeptonMaterial(1000, 500, 0, 0.5f, 1, 1, 1, 1, "Exit", "sans-serif", 40);
		// The id ends in 3 because the model already holds materials 0 to 2, and the new box takes
		// index 3.
		assertEquals("BoxMat_3", box.matID);
		assertSame(box, Lepton.MODEL.materials.get(3));
		assertEquals("Box Text Texture", box.imageName);
		assertEquals(1, box.b, 0);
		assertEquals(1, box.boxmatU0 + box.boxmatU1, 1e-6f);
		// Swaps the sign's wood material for the box material, so the sign is drawn with the text
		// texture.
		run.lepton.replaceMaterial("sign", "wood", "BoxMat_3");
		int calls = GLDriverShadow.drawCalls;
		run.frames(1);
		// reflection: box, glass; scene: floor, box; the composite (the sorted glass comes later)
		assertEquals(5, GLDriverShadow.drawCalls - calls);
		assertEquals(2, LeptonRenderer.drawnObjectCount);
	}
}
