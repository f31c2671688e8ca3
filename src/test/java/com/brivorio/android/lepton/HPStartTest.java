/*
 * Builds an HPRun on a content folder and checks what start-up loaded. The folder is either the
 * stubs content or one written by HPRun.content with meshes from HPRun.Mesh. The checks cover
 * objects, materials, swaps, sequences, Collada transforms, the quantized and raw geometry
 * formats, and reads through ContentManagerQS. Most checks run straight after construction, with
 * no frame drawn. The transform tests draw one frame so that world matrices are computed.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HPStartTest {

	@Test
	public void hpLoadsTheModelOfTheContentServer() throws Exception {
		new HPRun(HPRun.STUBS_CONTENT);
		LeptonModel m = Lepton.MODEL;
		// In INSTART mode the loaded model is also the scene.
		assertSame(m, Lepton.SCENE);
		assertTrue(Lepton.INSTART_MODE);
		assertTrue(shadowOf(Lepton.webView).getLastLoadedUrl().endsWith("/index.html"));
		// Objects keep their order in model.xml.
		assertEquals(Arrays.asList("floor", "sign"), Arrays.asList(m.objectsVector.get(0).objID, m.objectsVector.get(1).objID));
		assertSame(HPRun.object("floor"), LeptonRenderer.mirror);
		assertEquals(Arrays.asList("floor", "wood", "glass"), Arrays.asList(m.materials.get(0).matID, m.materials.get(1).matID, m.materials.get(2).matID));
		assertTrue(m.swaps.containsKey("glass_blue"));
		assertEquals(3, m.sequences.get("door").numWPs);
		assertEquals(1, m.hasFilterMaterials);
		// the geometry and the image, which loaded in its thread
		assertEquals(2, m.componentsLoaded);
		assertFalse(m.textures.get("wood.png").loadingThread.isAlive());
		// The allocated count is the sum of all triangles decoded for the scene's objects.
		assertEquals(6, LeptonObject.allocatedTriangleCount);
		// the floor's first vertex, z negated by the decoder, and the sign's two material ranges
		assertArrayEquals(new float[] { -200, 0, 200, 0, 1, 0, 1, 0 }, Arrays.copyOf(HPRun.object("floor").VERTEX_BUFFER, 8), 0.02f);
		assertArrayEquals(new int[] { 1, 2 }, HPRun.object("sign").mat);
	}

	@Test
	public void aSwapIsResolvedWhenItsOuterMaterialEnds() throws Exception {
		// A material nested inside another is a swap. It gives paint its swap name and alpha but
		// is not listed itself, so plain takes index 1 rather than 2.
		new HPRun(HPRun.content("<model><material id='paint' swap='paint_red'><material id='paint_red' color='ff0000' alpha='0.5'/>"
				+ "</material><material id='plain'/></model>"));
		LeptonMaterial paint = Lepton.MODEL.materialsByName.get("paint");
		assertEquals("paint_red", paint.swap);
		assertTrue(paint.hasAlpha());
		// the swap is no material of its own
		assertEquals(2, Lepton.MODEL.materials.size());
		assertEquals(1, Lepton.MODEL.materialsByName.get("plain").index);
	}

	/**
	 * The three transforms are location, rotationY and scale, in that order, so the object gets
	 * one of each kind.
	 */
	private static final String COLLADA_BOX = "<material id='m'/><object id='box' bin='box.bin' faces='2'>"
			+ "<translate sid='location'>10 20 30</translate><rotate sid='rotationY'>0 1 0 90</rotate><scale sid='scale'>2 2 2</scale></object>";

	@Test
	public void colladaTransformsPlaceTheObjectInOrder() throws Exception {
		HPRun run = new HPRun(HPRun.content("<model collada='true'>" + COLLADA_BOX + "</model>",
				"box.bin", new HPRun.Mesh(HPRun.Mesh.quad(0, 0, 1, 1, 0), 0, 2).quantized(0xadff)));
		LeptonObject box = HPRun.object("box");
		assertEquals(3, box.transforms.size());
		assertEquals("rotationY", box.transforms.get(1).sid);
		run.frames(1);
		// (1, 0, 0) scaled by 2, turned 90 degrees about Y and moved to (10, 20, 30), z mirrored
		float[] p = new float[4];
		// Worked through: (1, 0, 0) scaled gives (2, 0, 0). Turning 90 degrees about Y gives (0,
		// 0, -2). Moving gives (10, 20, 28), and mirroring z gives -28.
		MatrUtil.multiplyByVec(p, box.worldTransform, new float[] { 1, 0, 0 });
		assertArrayEquals(new float[] { 10, 20, -28, 1 }, p, 1e-4f);
	}

	@Test
	public void optimizedWaypointsMoveAColladaTransform() throws Exception {
		// The sequence drives the X value of the location transform. With optimizeWaypoints it
		// keeps two waypoints.
		HPRun run = new HPRun(HPRun.content("<model collada='true' optimizeWaypoints='true'>" + COLLADA_BOX
				+ "<sequence id='slide' object='box' length='2' target='location' valueID='X'>0 0 1 50</sequence></model>",
				"box.bin", new HPRun.Mesh(HPRun.Mesh.quad(0, 0, 1, 1, 0), 0, 2).quantized(0xadff)));
		LeptonSequence slide = Lepton.MODEL.sequences.get("slide");
		assertEquals(2, slide.numWPs);
		run.lepton.setSequenceP("slide", "0.5");
		run.frames(1);
		// A p of 0.5 gives X 25, halfway to 50.
		assertEquals(25, HPRun.object("box").transforms.get(0).vector[0], 1e-4f);
		// Index 12 of the column-major world matrix is its x translation, so the moved location
		// reaches the matrix after the frame.
		assertEquals(25, HPRun.object("box").worldTransform[12], 1e-4f);
	}

	private static final String TWO_BOXES = "<model><material id='m0'/><material id='m1'/>"
			+ "<object id='a' bin='box.bin' faces='2'/><object id='b' bin='box.bin' faces='2'/></model>";

	@Test
	public void rawGeometrySharesADuplicateMesh() throws Exception {
		// The ranges 1, 2 give material 1 both faces.
		HPRun.Mesh mesh = new HPRun.Mesh(HPRun.Mesh.quad(-1, -1, 1, 1, 0), 1, 2);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		raw.write(mesh.rawHeader());
		// Two identical headers describe objects a and b. The vertex data follows only once, after
		// padding to a 4-byte boundary.
		raw.write(mesh.rawHeader());
		while (raw.size() % 4 != 0)
			raw.write(0);
		raw.write(mesh.rawVertices());
		new HPRun(HPRun.content(TWO_BOXES, "geometry_raw.bin", raw.toByteArray()));
		LeptonObject a = HPRun.object("a"), b = HPRun.object("b");
		// b shares a's buffer and index, so only a's two triangles are allocated.
		assertTrue(b.isDuplicate);
		assertSame(a.VERTEX_BUFFER, b.VERTEX_BUFFER);
		assertEquals(a.vertexIndex, b.vertexIndex);
		assertEquals(2, LeptonObject.allocatedTriangleCount);
		// vertex 3 refers back to vertex 0
		assertArrayEquals(Arrays.copyOfRange(a.VERTEX_BUFFER, 0, 8), Arrays.copyOfRange(a.VERTEX_BUFFER, 24, 32), 0);
		// Vertex 2 is the quad's (1, 1) corner, with uv (1, 1) and normal (0, 0, 1).
		assertArrayEquals(new float[] { 1, 1, 0, 1, 1, 0, 0, 1 }, Arrays.copyOfRange(a.VERTEX_BUFFER, 16, 24), 0);
		// The box per range written after the header gives max x 1.
		assertEquals(1, b.ombbox[0].maxX, 0);
	}

	@Test
	public void aBinPerObjectIsDecodedAndAWrongMagicOrAMissingBinSkipped() throws Exception {
		HPRun.Mesh mesh = new HPRun.Mesh(HPRun.Mesh.quad(0, 0, 2, 2, 0), 0, 2);
		// a.bin carries magic 0xadfe and b.bin 0xadff. Only b is decoded, at vertex index 0, which
		// gives the count of 2.
		new HPRun(HPRun.content(TWO_BOXES.replace("bin='box.bin' faces='2'/><object id='b' bin='box.bin'", "bin='a.bin' faces='2'/><object id='b' bin='b.bin'"),
				"a.bin", mesh.quantized(0xadfe), "b.bin", mesh.quantized(0xadff)));
		assertNull(HPRun.object("a").VERTEX_BUFFER);
		assertEquals(2, LeptonObject.allocatedTriangleCount);
		assertEquals(0, HPRun.object("b").vertexIndex);
		// The third vertex of b is its (2, 2) corner, with z negated to -0.
		assertArrayEquals(new float[] { 2, 2, -0f }, Arrays.copyOfRange(HPRun.object("b").VERTEX_BUFFER, 16, 19), 1e-4f);
		// Corner 7 of the bounding box is its max corner.
		assertArrayEquals(new float[] { 2, 2, -0f }, HPRun.object("b").bb[7], 0);
		// a.bin missing: a is skipped and b still decoded
		new HPRun(HPRun.content(TWO_BOXES.replace("bin='box.bin' faces='2'/><object id='b' bin='box.bin'", "bin='a.bin' faces='2'/><object id='b' bin='b.bin'"),
				"b.bin", mesh.quantized(0xadff)));
		// a is skipped and the count comes from b alone.
		assertNull(HPRun.object("a").VERTEX_BUFFER);
		assertEquals(2, LeptonObject.allocatedTriangleCount);
	}

	@Test
	public void contentManagerGivesNullForAMissingFile() throws Exception {
		new HPRun(HPRun.STUBS_CONTENT);
		// A missing file gives null whichever way the flag is set.
		assertNull(ContentManagerQS.loadFileBytes(Lepton.BASE_DIR + "/missing.bin", true));
		assertNull(ContentManagerQS.loadFileBytes(Lepton.BASE_DIR + "/missing.bin", false));
		// An existing file comes back whole, all 74 bytes of wood.png.
		assertEquals(74, ContentManagerQS.loadFileBytes(Lepton.BASE_DIR + "/wood.png", true).length);
	}
}
