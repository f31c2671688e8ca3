package com.brivorio.android.lepton;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brivorio.android.lepton.hp.HP;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import stubs.ContentServer;

/**
 * Test helper: launches HP against a content folder served by the content server stand-in and
 * plays the GL thread's part. Also writes content folders and geometry in the engine's formats.
 */
class HPRun {
	static final File STUBS_CONTENT = new File("stubs/content");
	private static ContentServer server;

	final UI lepton;

	HPRun(File content) throws Exception {
		LeptonView.CAMERA = new LeptonView.Camera();
		LeptonView.CAMERA_MODE = 1;
		UI.queue.clear();
		LeptonAlphaSort.stop();
		LeptonAlphaSort.setAlphaSortMode(0);
		Lepton.POINT_LIGHTS_ENABLED = Lepton.POINT_LIGHTS_AUTO = Lepton.OM_CULL = false;
		if (server != null)
			server.stop();
		server = new ContentServer(content);
		Robolectric.buildActivity(HP.class, new Intent().putExtra("BASE_URL", server.url())).setup();
		Lepton.renderer.onSurfaceCreated(null, null);
		Lepton.renderer.onSurfaceChanged(null, 1080, 1920);
		lepton = (UI) shadowOf(Lepton.webView).getJavascriptInterface("lepton");
	}

	void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			Lepton.renderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	String lastScript() {
		return shadowOf(Lepton.webView).getLastEvaluatedJavascript();
	}

	static LeptonObject object(String id) {
		return Lepton.MODEL.objects.get(id);
	}

	/**
	 * A content folder holding model.xml and the given name, bytes pairs.
	 */
	static File content(String modelXml, Object... files) throws Exception {
		File dir = Files.createTempDirectory("content").toFile();
		Files.write(new File(dir, "model.xml").toPath(), modelXml.getBytes("UTF-8"));
		for (int i = 0; i < files.length; i += 2)
			Files.write(new File(dir, (String) files[i]).toPath(), (byte[]) files[i + 1]);
		return dir;
	}

	/**
	 * A mesh: 8 floats a vertex (position, uv, normal), 3 vertices a face, and its material
	 * ranges as material index, face count pairs.
	 */
	static class Mesh {
		final float[][] v;
		final int[] ranges;
		final float[] min = new float[5], max = new float[5];

		Mesh(float[][] vertices, int... ranges) {
			v = vertices;
			this.ranges = ranges;
			for (int k = 0; k < 5; k++) {
				min[k] = Float.POSITIVE_INFINITY;
				max[k] = Float.NEGATIVE_INFINITY;
				for (float[] p : v) {
					min[k] = Math.min(min[k], p[k]);
					max[k] = Math.max(max[k], p[k]);
				}
			}
		}

		/**
		 * A quad of two faces in the plane z, from x0, y0 to x1, y1.
		 */
		static float[][] quad(float x0, float y0, float x1, float y1, float z) {
			float[] a = { x0, y0, z, 0, 0, 0, 0, 1 }, b = { x1, y0, z, 1, 0, 0, 0, 1 };
			float[] c = { x1, y1, z, 1, 1, 0, 0, 1 }, d = { x0, y1, z, 0, 1, 0, 0, 1 };
			return new float[][] { a, b, c, a, c, d };
		}

		private void header(DataOutputStream out, int magic, int flag) throws Exception {
			out.writeShort(magic);
			out.writeInt(flag);
			out.writeInt(v.length / 3);
			out.writeInt(v.length / 3);
			out.writeShort(16);
			out.writeShort(15);
			out.writeShort(15);
			for (int k = 0; k < 5; k++) {
				out.writeFloat(min[k]);
				out.writeFloat(max[k]);
			}
			out.writeShort(ranges.length / 2);
			for (int i = 0; i < ranges.length; i += 2) {
				out.writeShort(ranges[i]);
				out.writeInt(ranges[i + 1]);
			}
			for (int i = 0; i < 4; i++)
				out.writeInt(0);
		}

		/**
		 * MeshDecoder's quantized format, as in geometry.bin or a bin per object.
		 */
		byte[] quantized(int magic) throws Exception {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			header(out, magic, 0);
			for (float[] p : v) {
				for (int k = 0; k < 5; k++)
					out.writeShort(max[k] == min[k] ? 0 : Math.round((p[k] - min[k]) / (max[k] - min[k]) * 32767));
				for (int k = 5; k < 8; k++)
					out.writeShort(Math.round((p[k] + 1) / 2 * 32767));
			}
			return bytes.toByteArray();
		}

		/**
		 * The header of the raw format, with duplicates eliminated, and a box per range.
		 */
		byte[] rawHeader() throws Exception {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			header(out, 0xadff, 8);
			for (int r = 0; r < ranges.length; r += 2)
				for (int corner = 0; corner < 8; corner++)
					for (int k = 0; k < 3; k++)
						out.writeFloat(((corner >> (2 - k)) & 1) == 0 ? min[k] : max[k]);
			return bytes.toByteArray();
		}

		/**
		 * The raw vertices, little-endian; a vertex equal to the one three before is a reference.
		 */
		byte[] rawVertices() {
			ByteBuffer out = ByteBuffer.allocate(v.length * 32).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < v.length; i++) {
				if (i >= 3 && v[i] == v[i - 3])
					out.putInt(3);
				else
					for (float f : v[i])
						out.putFloat(f);
			}
			return java.util.Arrays.copyOf(out.array(), out.position());
		}
	}
}
