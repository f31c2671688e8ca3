/*
 * Carries traffic both ways between the page and the engine. execute, setGlobalVar and printError
 * send script to the WebView on its main thread. Each @JavascriptInterface method only appends its
 * command name and raw string arguments to the shared queue. The queue is a ConcurrentLinkedQueue
 * because WebView calls bridge methods on its own background thread, while a different thread
 * drains the queue.
 */
package com.brivorio.android.lepton;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The web UI. Scripts run in the WebView on the main thread. An instance is registered in the
 * page as "lepton": each command it takes is queued as {command, args...} and run by
 * LeptonRenderer on the GL thread at the start of the next frame.
 */
public class UI {
	private static String TAG = "Lepton";

	public static WebView webView;
	public static final ConcurrentLinkedQueue<String[]> queue = new ConcurrentLinkedQueue<String[]>();

	public static void execute(final String js) {
		// The field is read once into a local, so the null check and the later call use the same
		// WebView even if webView is reassigned in between.
		final WebView w = webView;
		if (w == null)
			return;
		// WebView calls must happen on the main thread. From any other thread the script is
		// posted, so it runs after execute returns, not during it.
		if (Looper.myLooper() == Looper.getMainLooper())
			w.evaluateJavascript(js, null);
		else
			new Handler(Looper.getMainLooper()).post(() -> w.evaluateJavascript(js, null));
	}

	public static void setGlobalVar(String name, String value, boolean isNumber) {
		// For example, ("title", "Exit", false) runs title="Exit"; whereas ("speed", "2", true)
		// runs speed=2;. With isNumber true the value goes in unescaped, so it must already be
		// valid script.
		execute(name + "=" + (isNumber ? value : JSONObject.quote(value)) + ";");
	}

	public static void printError(String msg) {
		Log.e(TAG, msg);
		// The message is quoted as a JSON string, so quotes or newlines in it cannot end the
		// console.error call early.
		execute("console.error(" + JSONObject.quote(msg) + ");");
	}

	/**
	 * Element 0 is the command name and the rest are the arguments in the bridge method's
	 * parameter order. The consumer reads them by position, so that order must not change.
	 */
	private static void queue(String... command) {
		queue.add(command);
	}

	/**
	 * No bridge method parses or checks its strings here. Bad input only shows up when the queue
	 * is drained and the command is applied.
	 */
	@JavascriptInterface public void setSequenceP(String seqIDs, String p) { queue("setSequenceP", seqIDs, p); }
	@JavascriptInterface public void setSequenceID(String seqID, String wpID) { queue("setSequenceID", seqID, wpID); }
	@JavascriptInterface public void addSequence(String json) { queue("addSequence", json); }
	@JavascriptInterface public void setPointLights(String ambient, String darkest, String height) { queue("setPointLights", ambient, darkest, height); }
	@JavascriptInterface public void addPointLight(String id, String x, String y, String z) { queue("addPointLight", id, x, y, z); }
	@JavascriptInterface public void setPointLitObjects(String id, String pointLit) { queue("setPointLitObjects", id, pointLit); }
	@JavascriptInterface public void resetAuto() { queue("resetAuto"); }
	@JavascriptInterface public void showImageTexture(String mat, String image) { queue("showImageTexture", mat, image); }
	/**
	 * All eight material fields travel as one queued command, so they are applied together in a
	 * single frame.
	 */
	@JavascriptInterface public void setMaterialProp(String mat, String color, String alpha, String ambient, String diffuse,
			String lit, String backface, String composite) {
		queue("setMaterialProp", mat, color, alpha, ambient, diffuse, lit, backface, composite);
	}
	@JavascriptInterface public void setMaterialBackface(String mat, String backface) { queue("setMaterialBackface", mat, backface); }
	@JavascriptInterface public void setMaterialGreenScreen(String mat, String similarity, String smoothness, String spill,
			String chromaKeyU, String chromaKeyV) {
		queue("setMaterialGreenScreen", mat, similarity, smoothness, spill, chromaKeyU, chromaKeyV);
	}
	@JavascriptInterface public void cloneMaterial(String srcMat, String newMat, String color) { queue("cloneMaterial", srcMat, newMat, color); }
	@JavascriptInterface public void replaceMaterial(String obj, String oldMat, String newMat) { queue("replaceMaterial", obj, oldMat, newMat); }
	@JavascriptInterface public void setAlphaSortMode(String mode) { queue("setAlphaSortMode", mode); }
}
