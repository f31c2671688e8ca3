/*
 * Checks parts of the lepton package that need no loaded scene against values worked out by hand:
 * CTFC packing with its array, in-place and stream unpacking, CatmullRom sampling, BoundingBox
 * growth and culling, and the MatrUtil matrix, cross product and ray helpers. BoundingBox keeps
 * its screen range in static state, so the culling test sets that range before any isCulled call.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SelfContainedPartsTest {

	@Test
	public void ctfcRoundTripsThroughEachDecompressor() throws Exception {
		CTFC ctfc = new CTFC();
		// The bytes repeat every 24: two 7s, then i % 8, so i = 0 to 5 gives 7, 7, 2, 3, 4, 5;
		// this repetition is what lets the last check expect under half the size.
		byte[] repetitive = new byte[4000];
		for (int i = 0; i < repetitive.length; i++)
			repetitive[i] = (byte) (i % 24 < 2 ? 7 : i % 8);
		byte[] random = new byte[1000];
		// Seeded, so the bytes are the same on every run; for them only the round trip is checked,
		// not the size.
		new Random(1).nextBytes(random);
		for (byte[] data : new byte[][] { repetitive, random }) {
			byte[] packed = ctfc.compress(data);
			assertArrayEquals(data, ctfc.decompress(packed, data));
			byte[] dest = new byte[data.length];
			assertEquals(data.length, ctfc.decompressInPlace(packed, dest));
			assertArrayEquals(data, dest);
			assertArrayEquals(data, ctfc.decompress(new ByteArrayInputStream(packed), data));
		}
		assertTrue(ctfc.compress(repetitive).length < repetitive.length / 2);
	}

	@Test
	public void ctfcRefusesAWrongMagicNumber() throws Exception {
		CTFC ctfc = new CTFC();
		byte[] data = { 1, 2, 3, 4 };
		byte[] packed = ctfc.compress(data);
		// This breaks the magic number at the start of the packed bytes; the array and stream
		// forms must then return null, and the in-place form must return 0 where it otherwise
		// returns the count of bytes written.
		packed[0] = 0x12;
		assertNull(ctfc.decompress(packed, data));
		assertEquals(0, ctfc.decompressInPlace(packed, new byte[4]));
		assertNull(ctfc.decompress(new ByteArrayInputStream(packed), data));
	}

	@Test
	public void catmullRomPassesThroughTheInnerPoints() {
		float[] points = { 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 0, 0.5f, 2, 1, 0, 0 };
		// Four points, each x, y, a third value kept at 0, and an alpha; the third point, (1, 1),
		// has alpha 0.5.
		CatmullRom spline = new CatmullRom(points, 0.25f);
		int count = spline.calculate();
		float[] out = spline.getSpline();
		assertEquals(out.length / 4, count);
		// 5 samples on the start run, 4 on the middle segment, 5 on the end run, then the last point
		assertEquals(15, count);
		// the third point is sampled, with its alpha
		boolean inner = false;
		for (int i = 0; i < count; i++)
			inner |= Math.abs(out[4 * i] - 1) < 1e-5 && Math.abs(out[4 * i + 1] - 1) < 1e-5 && out[4 * i + 3] == 0.5f;
		assertTrue(inner);
		assertEquals(2, out[4 * count - 4], 0);
	}

	@Test
	public void boundingBoxBoundsAfterPut() {
		BoundingBox box = new BoundingBox();
		box.put(1, 1, 1);
		box.put(2, 2, 2);
		assertArrayEquals(new float[] { 1, 1, 1 }, box.getCorner(0), 0);
		assertArrayEquals(new float[] { 2, 2, 2 }, box.getCorner(7), 0);
		box.put(0, 3, 1.5f);
		assertEquals(0, box.minX, 0);
		assertEquals(3, box.maxY, 0);
	}

	@Test
	public void boundingBoxIsCulledBesideAndBehindTheCamera() {
		float[] projection = new float[16];
		MatrUtil.loadPerspective(projection, 90, 1, 1, 100);
		// The range is static, so it is set here rather than left as another test set it.
		BoundingBox.setScreenRange(null);
		assertFalse(box(-1, -1, -11, 1, 1, -9).isCulled(projection));
		assertTrue(box(30, -1, -11, 32, 1, -9).isCulled(projection));
		// corners behind the camera count as on screen, so a box behind it is kept
		assertFalse(box(-1, -1, 9, 1, 1, 11).isCulled(projection));
		// a box that spans the view from one side to the other is kept
		assertFalse(box(-50, -1, -11, 50, 1, -9).isCulled(projection));
	}

	private static BoundingBox box(float x0, float y0, float z0, float x1, float y1, float z1) {
		BoundingBox box = new BoundingBox();
		box.put(x0, y0, z0);
		box.put(x1, y1, z1);
		return box;
	}

	@Test
	public void matrixMultiplyAndInverse() {
		float[] m = new float[16], inv = new float[16], product = new float[16], identity = new float[16];
		MatrUtil.loadIdentity(m);
		// The origin ending at (1, 2, 3, 1) shows that the translation acts on a point last, after
		// the scale and the y rotation, which both leave the origin in place.
		MatrUtil.translateApply(m, 1, 2, 3);
		MatrUtil.rotateYApply(m, 30);
		MatrUtil.scaleApply(m, 2, 2, 2);
		float[] p = new float[4];
		MatrUtil.multiplyByVec(p, m, new float[] { 0, 0, 0 });
		assertArrayEquals(new float[] { 1, 2, 3, 1 }, p, 1e-6f);
		MatrUtil.inverse(inv, m);
		MatrUtil.multiply(product, m, inv);
		MatrUtil.loadIdentity(identity);
		assertArrayEquals(identity, product, 1e-5f);
	}

	@Test
	public void crossProductFollowsTheRightHandRule() {
		float[] res = new float[3];
		// (0*1 - 0*0, 0*0 - 1*1, 1*0 - 0*0) = (0, -1, 0); for the next pair, (2*6 - 3*5, 3*4 -
		// 1*6, 1*5 - 2*4) = (-3, 6, -3).
		MatrUtil.vec3CrossProduct(res, new float[] { 1, 0, 0 }, new float[] { 0, 0, 1 });
		assertArrayEquals(new float[] { 0, -1, 0 }, res, 0);
		MatrUtil.vec3CrossProduct(res, new float[] { 1, 2, 3 }, new float[] { 4, 5, 6 });
		assertArrayEquals(new float[] { -3, 6, -3 }, res, 0);
	}

	@Test
	public void rayHitsAQuadInsideAndMissesOutside() {
		float[] p1 = { 0, 0, 0 }, p2 = { 2, 0, 0 }, p3 = { 2, 2, 0 }, p4 = { 0, 2, 0 };
		// The last two arrays are two points on the ray, not a start and a direction: read as a
		// direction, (1.5, 1.5, -5) from (1.5, 1.5, 5) would meet z = 0 at (3, 3), outside the 2
		// by 2 square, yet a hit is expected.
		assertTrue(MatrUtil.rayIntersectsArbitraryQuad(p1, p2, p3, p4, new float[] { 1.5f, 1.5f, 5 }, new float[] { 1.5f, 1.5f, -5 }));
		assertFalse(MatrUtil.rayIntersectsArbitraryQuad(p1, p2, p3, p4, new float[] { 2.5f, 1, 5 }, new float[] { 2.5f, 1, -5 }));
		// Three corners fix the square here, p1 and its neighbours p2 and p4; a ray at y = -0.5
		// passes just outside the edge at y = 0.
		assertTrue(MatrUtil.intersectRayWithSquare(p1, p2, p4, new float[] { 1.5f, 1.5f, 5 }, new float[] { 1.5f, 1.5f, -5 }, false));
		assertFalse(MatrUtil.intersectRayWithSquare(p1, p2, p4, new float[] { 1, -0.5f, 5 }, new float[] { 1, -0.5f, -5 }, false));
	}

	@Test
	public void versionTwentyThreeIsTenOrLater() {
		assertTrue(Version.VERSION_10_OR_Later);
	}
}
