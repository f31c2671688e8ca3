package com.brivorio.android.lepton;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The engine's activity. An app such as HP sets the static app settings and then calls onCreate,
 * which creates the GL view with its renderer and the web UI over it. The engine's global state
 * lives in the statics below.
 */
public class Lepton extends Activity {
	private static String TAG = "Lepton";

	// App settings, set by the app before onCreate
	public static String APP_NAME = "Lepton";
	public static String FILE_PROVIDER;
	public static boolean INSTART_ENABLED = false;
	public static boolean ARCORE_ENABLED = false;
	public static boolean ACTUAL_MD5 = true;
	public static int PHONE_ORIENTATION = 0;
	public static int TABLET_ORIENTATION = 0;
	public static boolean LANDSCAPE_ONLY = false;
	public static boolean PORTRAIT_ONLY = false;

	// The loaded model, which is also the scene drawn every frame
	public static LeptonModel MODEL;
	public static LeptonModel SCENE;
	public static LeptonRenderer renderer;

	public static final double DEG_TO_RAD = Math.PI / 180.0;
	/**
	 * Next free float in the current vertex buffer object, 8 floats per vertex.
	 */
	public static int COMMON_VERTEX_BUFFER_INDEX = 0;
	public static boolean LEPTON_VIEWER = false;
	/**
	 * Instart mode loads the content from ContentManagerQS.BASE_URL, textures in threads.
	 */
	public static boolean INSTART_MODE = false;

	// Rendering switches; the shader defines follow them
	public static boolean USE_ISLIT_UNIFORM = false;
	public static boolean USE_ALPHA_SORT = true;
	public static boolean SELF_SHADOWS = false;
	public static boolean POST_PROC_SHADERS = false;
	public static boolean POINT_LIGHTS_AUTO = false;
	public static boolean POINT_LIGHTS_ENABLED = false;
	public static boolean REAL_OCCLUSION = false;
	public static boolean DETECT_HOTSPOTS = false;
	public static boolean OM_CULL = false;
	public static boolean DIFFUSE_IN_LIGHTMAP = false;
	public static boolean CONSISTENT_Z = false;
	public static boolean ACCU_MEASURE = false;
	public static int REFLECTED_LIGHTMAP = 1;

	public static String BASE_DIR;
	public static int ALPHA_BATCH_COUNT = 0;
	public static int ALPHA_TRI_COUNT = 0;
	public static float ambientLightIntensity = 1;
	public static float[] MODELVIEW_MATRIX = new float[16];

	public static LeptonView view;
	public static WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		INSTART_MODE = INSTART_ENABLED;
		if (LANDSCAPE_ONLY)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (PORTRAIT_ONLY)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// A BASE_URL extra points the app at another content server than the one it names.
		String baseURL = getIntent().getStringExtra("BASE_URL");
		if (baseURL != null)
			ContentManagerQS.BASE_URL = baseURL;
		BASE_DIR = getFilesDir().getAbsolutePath() + "/" + APP_NAME;

		FrameLayout layout = new FrameLayout(this);
		renderer = new LeptonRenderer();
		view = new LeptonView(this);
		layout.addView(view);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.addJavascriptInterface(new UI(), "lepton");
		UI.webView = webView;
		layout.addView(webView);
		webView.loadUrl(ContentManagerQS.BASE_URL + "/index.html");

		if (INSTART_MODE)
			layout.addView(new InstartProgressbar(this), new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		view.onResume();
	}

	@Override
	protected void onPause() {
		view.onPause();
		super.onPause();
	}

	/**
	 * Seconds since an arbitrary origin.
	 */
	public static double getTime() {
		return System.nanoTime() / 1e9;
	}

	public static long getTimeMicros() {
		return System.nanoTime() / 1000;
	}

	/**
	 * No AR session runs in this build.
	 */
	public static boolean ARMode() {
		return false;
	}
}
