/*
 * Sends page commands through run.lepton to the stubs content that HPRun loads, runs frames, and
 * reads the outcome from the static model Lepton.MODEL, from static counters on Lepton,
 * LeptonRenderer and GLDriverShadow, and from the last script evaluated in the page. Each command
 * is followed by run.frames before anything is checked. Commands issued together take effect in
 * the order given, as when replaceMaterial names the material that cloneMaterial has just made.
 * Errors come back as console.error calls in that last script rather than as exceptions.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stubs.GLDriverShadow;

@RunWith(RobolectricTestRunner.class)
public class UICommandTest {

	@Test
	public void setSequencePMovesTheObjectAndSetsThePageGlobal() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		LeptonObject sign = HPRun.object("sign");
		run.lepton.setSequenceP("door", "0.75");
		run.frames(1);
		// x is three quarters of the 100 the sequence reaches at 1; at 0.75 the page global door
		// is set to an empty string, and at 1 it is set to the id open.
		assertEquals(75, sign.x, 1e-4f);
		assertEquals(-67.5f, sign.theta, 1e-4f);
		assertEquals("door=\"\";", run.lastScript());
		// an unknown sequence is skipped, and those after it still move
		run.lepton.setSequenceP("ghost,door", "1");
		run.frames(1);
		assertEquals(100, sign.x, 0);
		// The whole last script is door's assignment alone: the unknown ghost adds no global and
		// no error.
		assertEquals("door=\"open\";", run.lastScript());
	}

	@Test
	public void setSequenceIDJumpsToTheWaypoint() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		run.lepton.setSequenceID("door", "half");
		run.frames(1);
		assertEquals(50, HPRun.object("sign").x, 0);
		assertEquals("door=\"half\";", run.lastScript());
	}

	@Test
	public void aJsonSequenceMovesOnlyTheChannelsItGivesAndARedefinitionIsReported() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		LeptonObject sign = HPRun.object("sign");
		sign.pivZ = 7;
		String lift = "{\"id\":\"lift\",\"object\":\"sign\",\"waypoint\":[{\"id\":\"down\",\"wp\":0,\"y\":0},{\"id\":\"up\",\"wp\":2,\"y\":10}]}";
		run.lepton.addSequence(lift);
		// pivZ was set to 7 beforehand to show that a channel the JSON leaves out is untouched. p
		// 0.5 lies halfway between the waypoints at wp 0 and wp 2, so y goes halfway from 0 to 10,
		// to 5; with only y given, the first waypoint's mask is exactly WP_POSITION.
		run.lepton.setSequenceP("lift", "0.5");
		run.frames(1);
		assertEquals(LeptonSequence.WP_POSITION, Lepton.MODEL.sequences.get("lift").wp[0].mask);
		assertEquals(5, sign.y, 1e-4f);
		assertEquals(7, sign.pivZ, 0);
		run.lepton.addSequence(lift);
		run.frames(1);
		assertTrue(run.lastScript().startsWith("console.error(\"addSequence: sequence lift redefined"));
	}

	@Test
	public void aMultiTrackSequenceMovesEachTrackAndOneWithAFailingTrackIsNotAdded() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		LeptonObject sign = HPRun.object("sign");
		String track = "{\"id\":\"t\",\"object\":\"sign\",\"waypoint\":[{\"wp\":0,\"scaleX\":1},{\"wp\":1,\"scaleX\":3}]}";
		String main = "{\"id\":\"lift\",\"object\":\"sign\",\"waypoint\":[{\"wp\":0,\"y\":0},{\"wp\":1,\"y\":10}]}";
		// In an array the first sequence is played by its id, and the second, t, moves with it as
		// a further track: at lift 0.5, y is 5 and scaleX is halfway from 1 to 3, so 2.
		run.lepton.addSequence("[" + main + "," + track + "]");
		run.lepton.setSequenceP("lift", "0.5");
		run.frames(1);
		assertEquals(5, sign.y, 1e-4f);
		assertEquals(2, sign.scaleX, 1e-4f);
		// The second track has only an id and fails to parse, so the whole drop sequence is left
		// out: setting it moves nothing, y stays 5, and the parse error remains the last script.
		run.lepton.addSequence("[" + main.replace("lift", "drop") + ",{\"id\":\"t\"}]");
		run.lepton.setSequenceP("drop", "1");
		run.frames(1);
		assertNull(Lepton.MODEL.sequences.get("drop"));
		assertEquals(5, sign.y, 1e-4f);
		assertTrue(run.lastScript().startsWith("console.error(\"addSequence: org.json.JSONException"));
	}

	@Test
	public void aRotationInTwoAnglesGoesTheShortestWay() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		run.lepton.addSequence("{\"id\":\"turn\",\"object\":\"sign\",\"waypoint\":[{\"wp\":0,\"theta\":0,\"phi\":0},{\"wp\":1,\"theta\":350,\"phi\":10}]}");
		run.lepton.setSequenceP("turn", "0.5");
		run.frames(1);
		LeptonObject sign = HPRun.object("sign");
		// The object's theta is the waypoint's theta with its sign turned, as -350 at p 1 shows;
		// halfway along the short way from 0 to 350, through -10, lies -5, which is 5 on the
		// object, and phi takes half of 10.
		assertEquals(5, sign.theta, 0.5f);
		assertEquals(5, sign.phi, 0.5f);
		run.lepton.setSequenceP("turn", "1");
		run.frames(1);
		assertEquals(-350, sign.theta, 0);
	}

	@Test
	public void aFilterWaypointAppliesItsInterpolatedFilter() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		run.lepton.setSequenceP("tint", "0.5");
		run.frames(1);
		FilterMaterial filter = Lepton.MODEL.materialsByName.get("wood").filterMaterial;
		assertEquals("wood", filter.mat);
		assertEquals(1, filter.r, 1e-6f);
		assertEquals(0.7f, filter.g, 1e-6f);
		assertTrue(filter.colorCurveSet);
		run.lepton.setSequenceID("tint", "red");
		run.frames(1);
		assertEquals(0.4f, filter.b, 1e-6f);
	}

	@Test
	public void setMaterialPropSetsColourAlphaLitAndCompositeAndReportsAnInvalidColour() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		// #ff8000 has green 0x80, so g is 128 / 255; phong switches lighting on and + picks the
		// PLUS composite.
		run.lepton.setMaterialProp("wood", "#ff8000", "0.25", "undefined", "undefined", "phong", "undefined", "+");
		run.frames(1);
		LeptonMaterial wood = Lepton.MODEL.materialsByName.get("wood");
		assertEquals(128 / 255f, wood.g, 1e-6f);
		assertEquals(0.25f, wood.alpha, 0);
		assertTrue(wood.light);
		assertEquals(LeptonMaterial.Composite.PLUS, wood.composite);
		// now transparent, the wood goes with the glass to the alpha batches
		assertEquals(2, LeptonRenderer.alphaBatchCount);
		run.lepton.setMaterialProp("wood", "red", "1", "undefined", "undefined", "undefined", "undefined", "undefined");
		run.frames(1);
		// A colour that is rejected stops the whole call: alpha stays 0.25 even though 1 was
		// passed.
		assertEquals("console.error(\"Invalid color string: red\");", run.lastScript());
		assertEquals(0.25f, wood.alpha, 0);
	}

	@Test
	public void cloneMaterialThenReplaceMaterial() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		// The clone takes #00ff00, so g is 1, keeps wood's texture object, and is listed both by
		// name and at its index in materials.
		run.lepton.cloneMaterial("wood", "oak", "#00ff00");
		run.lepton.replaceMaterial("sign", "wood", "oak");
		run.frames(1);
		LeptonMaterial oak = Lepton.MODEL.materialsByName.get("oak");
		assertSame(oak, Lepton.MODEL.materials.get(oak.index));
		assertEquals(1, oak.g, 0);
		assertSame(Lepton.MODEL.materialsByName.get("wood").texture, oak.texture);
		assertEquals(oak.index, HPRun.object("sign").mat[0]);
		run.lepton.replaceMaterial("sign", "pine", "oak");
		run.frames(1);
		assertEquals("console.error(\"replaceMaterial: Material pine not found\");", run.lastScript());
	}

	@Test
	public void setMaterialGreenScreenKeepsWhatIsUndefinedAndTheObjectsStillDraw() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		run.frames(1);
		// drawCalls is a static count that grows across tests, so a frame's calls are taken as a
		// difference, and each counted frame follows at least one frame already run.
		int calls = GLDriverShadow.drawCalls;
		run.frames(1);
		int callsAFrame = GLDriverShadow.drawCalls - calls;
		// wood has an image and is drawn by the sign, floor has none and is drawn by the mirror
		run.lepton.setMaterialGreenScreen("wood", "0.4", "undefined", "0.6", "0.1", "undefined");
		run.lepton.setMaterialGreenScreen("floor", "0.4", "undefined", "0.6", "0.1", "undefined");
		run.frames(2);
		calls = GLDriverShadow.drawCalls;
		run.frames(1);
		assertEquals(callsAFrame, GLDriverShadow.drawCalls - calls);
		assertEquals(2, LeptonRenderer.drawnObjectCount);
		LeptonMaterial wood = Lepton.MODEL.materialsByName.get("wood");
		assertEquals(LeptonMaterial.Composite.GREEN, wood.composite);
		assertEquals(0.4f, wood.similarity, 0);
		// smoothness and chromaKeyV were passed as undefined and keep the values wood already had;
		// the other three take the strings passed.
		assertEquals(0.2f, wood.smoothness, 0);
		assertEquals(0.6f, wood.spill, 0);
		assertEquals(0.1f, wood.chromaKeyU, 0);
		assertEquals(0.0775f, wood.chromaKeyV, 0);
	}

	@Test
	public void setMaterialBackface() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		run.lepton.setMaterialBackface("glass", "false");
		run.frames(1);
		assertFalse(Lepton.MODEL.materialsByName.get("glass").backface);
	}

	@Test
	public void showImageTextureSharesTheLoadedImage() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		run.lepton.showImageTexture("floor", "wood.png");
		run.frames(1);
		LeptonMaterial floor = Lepton.MODEL.materialsByName.get("floor");
		assertEquals("wood.png", floor.imageName);
		assertSame(Lepton.MODEL.textures.get("wood.png"), floor.texture);
	}

	@Test
	public void pointLightsManualAutoOverTheFloorAndOff() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		// With undefined as the third value the lights stay manual: the intensity is the second
		// value, 0.7, and the added lamp sits in the array as given.
		run.lepton.setPointLights("0.3", "0.7", "undefined");
		run.lepton.addPointLight("lamp", "10", "20", "30");
		run.lepton.setPointLitObjects("sign", "true");
		run.lepton.resetAuto();
		run.frames(1);
		assertTrue(Lepton.POINT_LIGHTS_ENABLED);
		assertFalse(Lepton.POINT_LIGHTS_AUTO);
		assertTrue(HPRun.object("sign").isPointLit);
		assertEquals(0.7f, (float) pointLights("pointLightIntensity"), 0);
		float[] lights = pointLights("pointLightsArray");
		assertTrue(hasLight(lights, 10, 20, 30));

		// the orbiting camera, 1000 in front of the origin, is over no floor: no lights move
		LeptonView.CAMERA.dist = 1000;
		run.lepton.setPointLights("0.3", "0.5", "2");
		run.frames(1);
		assertTrue(hasLight(pointLights("pointLightsArray"), 10, 20, 30));
		// the camera stands over the floor, 400 by 400 about the origin: a light at a sixth of
		// its length and a quarter of its width from each corner, 2 m (200) above it
		LeptonView.CAMERA.dist = 100;
		run.lepton.setPointLights("0.3", "0.5", "2");
		run.lepton.addPointLight("ignored", "1", "2", "3");
		run.frames(1);
		assertTrue(Lepton.POINT_LIGHTS_AUTO);
		lights = pointLights("pointLightsArray");
		// The automatic lights sit at x = -200 + 100 = -100 and 200 - 100 = 100, at y 200, and at
		// z = -200 + 400/6 ≈ -133.3 and 200 - 400/6 ≈ 133.3; the light added in automatic mode is
		// dropped.
		assertTrue(hasLight(lights, -100, 200, -200 + 400 / 6f));
		assertTrue(hasLight(lights, 100, 200, 200 - 400 / 6f));
		assertFalse(hasLight(lights, 1, 2, 3));

		run.lepton.setPointLights("1", "0", "undefined");
		run.frames(1);
		assertFalse(Lepton.POINT_LIGHTS_ENABLED);
	}

	@SuppressWarnings("unchecked")
	private static <T> T pointLights(String field) throws Exception {
		// PointLights keeps this state in private static fields, read here by reflection; the
		// caller's type decides the unchecked cast.
		Field f = PointLights.class.getDeclaredField(field);
		f.setAccessible(true);
		return (T) f.get(null);
	}

	private static boolean hasLight(float[] lights, float x, float y, float z) {
		// Only the first four lights are searched, three floats each, with a 1e-3 tolerance for
		// positions such as 200 - 400/6.
		for (int i = 0; i < 12; i += 3)
			if (Math.abs(lights[i] - x) < 1e-3 && Math.abs(lights[i + 1] - y) < 1e-3 && Math.abs(lights[i + 2] - z) < 1e-3)
				return true;
		return false;
	}

	@Test
	public void setPointLitObjectsByPattern() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		// The name is matched as a pattern: fl.* takes floor and not sign.
		run.lepton.setPointLitObjects("fl.*", "true");
		run.frames(1);
		assertTrue(HPRun.object("floor").isPointLit);
		assertFalse(HPRun.object("sign").isPointLit);
	}

	@Test
	public void setAlphaSortModeDrawsTheBatchesInOrder() throws Exception {
		HPRun run = new HPRun(HPRun.STUBS_CONTENT);
		// Mode 1 turns the alpha sort off; the frame is then expected to draw two transparent
		// triangles in a single batch.
		run.lepton.setAlphaSortMode("1");
		run.frames(1);
		assertFalse(Lepton.USE_ALPHA_SORT);
		assertEquals(1, Lepton.ALPHA_BATCH_COUNT);
		assertEquals(2, Lepton.ALPHA_TRI_COUNT);
	}
}
