/*
 * Builds the scene from model.xml and draws it each frame. During the SAX pass, startElement and
 * endElement switch on tag names, pass materials, sequences, waypoints and filters to static
 * builders, and hold the open object and COLLADA transform in fields between calls. render() walks
 * objectsVector, culls each object by its box, draws its opaque material ranges and queues the
 * transparent ones as alpha batches.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The model loaded from model.xml. As Lepton.SCENE it is drawn every frame by render().
 */
public class LeptonModel extends DefaultHandler {
	private static String TAG = "Lepton";

	public Hashtable<String, LeptonMaterial> materialsByName = new Hashtable<String, LeptonMaterial>();
	/**
	 * Top-level materials; a material's index is its position, as the geometry refers to it.
	 */
	public ArrayList<LeptonMaterial> materials = new ArrayList<LeptonMaterial>();
	public Hashtable<String, LeptonMaterial> swaps = new Hashtable<String, LeptonMaterial>();
	public Hashtable<String, LeptonSequence> sequences = new Hashtable<String, LeptonSequence>();
	public Hashtable<String, LeptonObject> objects = new Hashtable<String, LeptonObject>();
	public Vector<LeptonObject> objectsVector = new Vector<LeptonObject>();
	public Hashtable<String, LeptonTexture> textures = new Hashtable<String, LeptonTexture>();
	public Hashtable<String, LightMap> lightMaps = new Hashtable<String, LightMap>();

	public int hasDUDV = 0;
	/**
	 * Set to 1 once a filter element is parsed; hasDUDV is likewise 0 or 1, and setObjectUniforms
	 * checks it.
	 */
	public int hasFilterMaterials = 0;
	public boolean COLLADA = false;
	public boolean OPTIMIZE_WAYPOINTS_EXPORT = false;
	/**
	 * The renderer divides by mm: with the default 10, zNear is 100/10 = 10 and the reflection
	 * fade range is 1000/10 = 100 units.
	 */
	public int mm = 10;
	public boolean is2D = true;
	public int componentsLoaded = 0;
	public int componentsToLoad = 0;

	/**
	 * Places the whole scene; every object's world transform starts from it.
	 */
	public float[] worldTransform = new float[16];

	public LeptonModel() {
		MatrUtil.loadIdentity(worldTransform);
	}

	/**
	 * Null attributes and a missing attribute both give defaultValue.
	 */
	public static String getStringValue(Attributes attributes, String name, String defaultValue) {
		String value = attributes == null ? null : attributes.getValue(name);
		return value == null ? defaultValue : value;
	}

	public static float getFloatValue(Attributes attributes, String name, float defaultValue) {
		String value = getStringValue(attributes, name, null);
		return value == null ? defaultValue : Float.parseFloat(value);
	}

	public static int getIntValue(Attributes attributes, String name, int defaultValue) {
		String value = getStringValue(attributes, name, null);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	public static boolean getBooleanValue(Attributes attributes, String name, boolean defaultValue) {
		String value = getStringValue(attributes, name, null);
		// Only the exact text "true" is true; "TRUE" or "1" give false.
		return value == null ? defaultValue : value.equals("true");
	}

	// ---------------- model.xml ----------------

	private LeptonObject parsedObject;
	private ColladaTransform parsedTransform;
	private StringBuilder text = new StringBuilder();

	/**
	 * Parses model.xml into this model, which must already be Lepton.MODEL.
	 */
	public void parse(byte[] xml) throws Exception {
		LeptonMaterial.init();
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml), this);
		Log.d(TAG, "Model parsed: " + objectsVector.size() + " objects, " + materials.size() + " materials, "
				+ sequences.size() + " sequences");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// Reset at every start tag, so an end tag sees only the text after the most recent start
		// tag.
		text.setLength(0);
		switch (qName) {
		case "model":
			mm = getIntValue(atts, "mm", mm);
			COLLADA = getBooleanValue(atts, "collada", false);
			OPTIMIZE_WAYPOINTS_EXPORT = getBooleanValue(atts, "optimizeWaypoints", false);
			break;
		case "material":
			LeptonMaterial.startMaterial(atts);
			break;
		case "object":
			// LeptonObject reads Lepton.MODEL.COLLADA to decide whether to keep transforms, so the
			// model element must come before any object.
			parsedObject = new LeptonObject(atts);
			// The object's position in objectsVector, which is the number hot spot detection
			// encodes as a colour.
			parsedObject.objIndex = objectsVector.size();
			// A repeated id replaces the entry in objects, yet both objects stay in objectsVector.
			objects.put(parsedObject.objID, parsedObject);
			objectsVector.add(parsedObject);
			// When several objects are marked as mirrors, the last one parsed wins.
			if (getBooleanValue(atts, "mirror", false))
				LeptonRenderer.mirror = parsedObject;
			break;
		case "translate":
		case "rotate":
		case "scale":
			// Outside COLLADA models or outside an object, parsedTransform stays null, so
			// endElement ignores the tag.
			if (COLLADA && parsedObject != null) {
				parsedTransform = new ColladaTransform(qName);
				parsedTransform.sid = getStringValue(atts, "sid", qName);
			}
			break;
		case "sequence":
			LeptonSequence.addSequence(atts);
			break;
		case "waypoint":
			LeptonSequence.addWaypoint(atts);
			break;
		case "filter":
			LeptonSequence.addFilter(atts);
			hasFilterMaterials = 1;
			break;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		switch (qName) {
		case "material":
			LeptonMaterial.endMaterial();
			break;
		case "object":
			parsedObject = null;
			break;
		case "translate":
		case "rotate":
		case "scale":
			if (parsedTransform != null) {
				// Surplus numbers are dropped, and missing ones leave the vector's entries at 0.
				parsedTransform.loadVector(text.toString());
				parsedObject.transforms.add(parsedTransform);
				parsedTransform = null;
			}
			break;
		case "sequence":
			LeptonSequence s = LeptonSequence.parsedSequence;
			// With optimized export, the sequence's values sit in its own text; as many as both
			// the text and floatArray hold are copied, then createWaypoints uses them.
			if (COLLADA && OPTIMIZE_WAYPOINTS_EXPORT) {
				String[] values = text.toString().trim().split("\\s+");
				float[] floats = s.floatArray.floats;
				for (int i = 0; i < floats.length && i < values.length; i++)
					floats[i] = Float.parseFloat(values[i]);
				s.createWaypoints();
			}
			break;
		}
	}

	// ---------------- drawing ----------------

	private static BoundingBox objectBox = new BoundingBox();

	/**
	 * Draws the opaque material ranges of every object in view and collects the transparent
	 * ones as alpha batches for LeptonRenderer.renderAlpha.
	 */
	public void render() {
		boolean reflection = LeptonRenderer.REFLECTION_PASS;
		// The first drawn object forces the buffer binding, so attribute pointers are set afresh
		// on each render call.
		boolean first = true;
		for (int k = 0; k < objectsVector.size(); k++) {
			LeptonObject o = objectsVector.get(k);
			if (o.mat == null || o.VERTEX_BUFFER == null || (reflection && o == LeptonRenderer.mirror))
				continue;
			o.updateTransform(LeptonRenderer.projectionView);
			// bb[0] and bb[7] serve as the min and max corners of the box.
			objectBox.minX = o.bb[0][0];
			objectBox.minY = o.bb[0][1];
			objectBox.minZ = o.bb[0][2];
			objectBox.maxX = o.bb[7][0];
			objectBox.maxY = o.bb[7][1];
			objectBox.maxZ = o.bb[7][2];
			if (objectBox.isCulled(o.projectionModelViewMatrix)) {
				LeptonRenderer.culledObjectCount++;
				continue;
			}
			LeptonRenderer.drawnObjectCount++;
			boolean pointLit = o.isPointLit && Lepton.POINT_LIGHTS_ENABLED && !reflection;
			int program = reflection ? Shaders.REFLECTION_SHADER : pointLit ? Shaders.POINT_LIGHT_SHADER : Shaders.MAIN_SHADER;
			LeptonRenderer.setGlobalBufferObject(o.vboIndex, first);
			first = false;
			int offset = o.vertexIndex;
			// Offsets count vertices, three per face, from vertexIndex: with vertexIndex 300 and
			// matCount {10, 0, 4}, range 0 draws 30 vertices at 300, range 1 is skipped, and range
			// 2 draws 12 at 330.
			for (int i = 0; i < o.matLen; offset += o.matCount[i] * 3, i++) {
				if (o.matCount[i] == 0)
					continue;
				if (Lepton.OM_CULL && o.ombbox != null && o.ombbox[i].isCulled(o.projectionModelViewMatrix))
					continue;
				LeptonMaterial m = materials.get(o.mat[i]);
				// A transparent material or a faded object goes to the alpha pass instead of being
				// drawn now.
				if (m.hasAlpha() || o.alpha < 1) {
					LeptonRenderer.addAlphaBatch(o, m, offset, o.matCount[i] * 3);
					continue;
				}
				Shaders.useProgram(program);
				LeptonRenderer.setObjectUniforms(o);
				// Reflection parameters are sent once, until setReflectionInternal clears
				// reflectionParSet.
				if (reflection && !LeptonRenderer.reflectionParSet)
					LeptonRenderer.setReflectionPar();
				if (Lepton.DETECT_HOTSPOTS)
					LeptonObject.setObjectColor(o.objIndex);
				else
					m.setMaterialProperties(o.alpha, o);
				if (pointLit) {
					PointLights.setNormalMatrix(o);
					PointLights.setPointLightUniforms();
				}
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset, o.matCount[i] * 3);
			}
		}
	}
}
