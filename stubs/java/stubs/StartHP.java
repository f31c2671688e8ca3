package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.LeptonMaterial;
import com.brivorio.android.lepton.LeptonModel;
import com.brivorio.android.lepton.LeptonObject;
import com.brivorio.android.lepton.LeptonRenderer;
import com.brivorio.android.lepton.UI;
import com.brivorio.android.lepton.hp.HP;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start example (not a test): launches HP under Robolectric with the BASE_URL extra pointing
 * at the content server stand-in, plays the GL thread's part (the renderer is never called under
 * Robolectric) and prints what loaded and what each frame drew.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHP {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartHP.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ContentServer server = new ContentServer(new File("stubs/content"));
		Robolectric.buildActivity(HP.class, new Intent().putExtra("BASE_URL", server.url())).setup();
		LeptonRenderer renderer = Lepton.renderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1080, 1920);
		server.stop();

		LeptonModel m = Lepton.MODEL;
		System.out.println("\n=== HP loaded from " + server.url());
		for (LeptonObject o : m.objectsVector)
			System.out.println("object " + o.objID + ": " + o.faces + " faces" + (o.isFloor ? ", floor" : "")
					+ (o == LeptonRenderer.mirror ? ", mirror" : ""));
		for (LeptonMaterial mat : m.materials)
			System.out.println("material " + mat.matID + (mat.texture != null && mat.imageName != null ? ", image " + mat.imageName : "")
					+ (mat.hasAlpha() ? ", transparent" : "") + (mat.swap != null ? ", swap " + mat.swap : ""));
		System.out.println("swaps " + m.swaps.keySet() + ", sequences " + m.sequences.keySet() + ", textures " + m.textures.keySet());
		System.out.println("decoded triangles " + LeptonObject.allocatedTriangleCount);

		// the object that the web UI calls as "lepton"
		UI lepton = (UI) shadowOf(Lepton.webView).getJavascriptInterface("lepton");
		for (int frame = 1; frame <= 4; frame++) {
			if (frame == 3)
				lepton.setSequenceP("door", "0.5");
			int calls = GLDriverShadow.drawCalls;
			long vertices = GLDriverShadow.vertices;
			renderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("frame " + frame + ": " + (GLDriverShadow.drawCalls - calls) + " draw calls, "
					+ (GLDriverShadow.vertices - vertices) + " vertices; objects drawn " + LeptonRenderer.drawnObjectCount
					+ ", culled " + LeptonRenderer.culledObjectCount + "; alpha batches " + LeptonRenderer.alphaBatchCount
					+ ", transparent triangles sorted and drawn " + Lepton.ALPHA_TRI_COUNT + "; reflection passes "
					+ LeptonRenderer.reflectionPassCount + "; sign at x=" + m.objects.get("sign").x + "; page script: "
					+ shadowOf(Lepton.webView).getLastEvaluatedJavascript());
			Thread.sleep(100); // the alpha sort runs in the background
		}
	}
}
