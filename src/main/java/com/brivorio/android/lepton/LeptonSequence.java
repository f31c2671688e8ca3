/*
 * Keyframe animation sequences that drive an object's transform, alpha, UV offset, materials and
 * COLLADA transform values from an ordered list of waypoints. A sequence is built either from XML
 * or from JSON. In the XML path, addSequence stores a static "current" sequence, and later
 * addWaypoint and addFilter calls fill it in document order. Built sequences are registered in
 * Lepton.MODEL.sequences by seqID. setCurrentP or setCurrentID picks the two waypoints around a
 * position, and setCurrentWP copies the lower one's masked fields and interpolates toward the
 * upper one. applyState then pushes the result onto the LeptonObject named by objectID, and extra
 * tracks named seqID_Track_k follow the main sequence.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class LeptonSequence {
	public String seqID;
	public String objectID;

	// waypoint data
	public Waypoint[] wp;
	/**
	 * numWPs is how many waypoints are filled and searched, maxLength is the capacity of wp, and
	 * length is the write cursor used by addWaypoint during XML parsing.
	 */
	public int numWPs;
	public int maxLength;
	public int length;
	
	public int numTracks;
	/**
	 * Only indices 1..numTracks-1 are used, because index 0 is this sequence itself; null entries
	 * are resolved later by name lookup.
	 */
	public LeptonSequence[] track;

	/**
	 * Holds consecutive value pairs, two per waypoint, that createWaypoints turns into Waypoint
	 * objects.
	 */
	public FloatArray floatArray;
	
	public int targetCount;
	
	public float duration;
	public ColladaTransform target;
	public String targetName;
	public float[] value;
	/**
	 * targetIndex and targetCount select the slice of target.vector that applyState overwrites
	 * with value.
	 */
	public int targetIndex;
	public String valueID;

	/**
	 * Starts at -10000000 so that no real position matches it before the first update.
	 */
	public float currentP;
	public String currentID;
	/**
	 * A bit set of the WP_* flags, copied from the lower waypoint on each update; it decides which
	 * fields are copied, interpolated and applied.
	 */
	public int mask;
	public float x;
	public float y;
	public float z;
	public float theta;
	public float phi;
	public float psi;
	public float pivX;
	public float pivY;
	public float pivZ;
	public float scaleX;
	public float scaleY;
	public float scaleZ;
	public float alpha;
	public float du;
	public float dv;
	public String mat;
	public String swap;
	public FilterMaterial currentFilterMaterial;

	/**
	 * Static parse state shared by addSequence, addWaypoint and addFilter, so those calls must
	 * come in document order for one sequence at a time.
	 */
	static private Waypoint parsedWaypoint;

	public static LeptonSequence parsedSequence;
	static private String TAG = "Lepton";
	/**
	 * A single result holder shared by every instance for interpolateByMinAngle.
	 */
	static private LeptonView.EulerAngles out = new LeptonView.EulerAngles();

	private LeptonObject object;
	/**
	 * Set after the first missing-object log so the error is reported only once.
	 */
	boolean NO_OBJECT_ERROR = false;

	private String idp = null;

	/**
	 * Cache for setCurrentP: the last index reached and the P that produced it, letting a forward
	 * move resume the scan instead of restarting at 0.
	 */
	private int hiWpIdx;
	private float hiWpIdxP;
	
	/**
	 * The XML constructor allocates wp with capacity "length"; when that is 0, wp is null and
	 * addWaypoint cannot be used on this sequence. A num-tracks value above 1 allocates the track
	 * slots.
	 */
	public LeptonSequence (Attributes atts) {
		seqID = LeptonModel.getStringValue(atts, "id", null).replace(" ", "_");
		objectID = LeptonModel.getStringValue(atts, "object", null);
		length = 0;
		maxLength = LeptonModel.getIntValue(atts, "length", 0);
		numTracks = LeptonModel.getIntValue(atts, "num-tracks", 1);		
		if (numTracks > 1) {
			track = new LeptonSequence[numTracks];
			for (int j=0; j<numTracks; j++)
				track[j] = null;
		}
		else
			track = null;
		if (maxLength > 0)
			wp = new Waypoint[maxLength];
		else 
			wp = null;
		
		if (Lepton.MODEL.COLLADA) {
			duration = LeptonModel.getFloatValue(atts, "duration", 1);		
			value = new float[4];
			if (Lepton.MODEL.OPTIMIZE_WAYPOINTS_EXPORT) {
				// Sized for two floats per waypoint, matching the pair layout read by
				// createWaypoints.
				floatArray = new FloatArray("", 2 * maxLength);
				mask = LeptonModel.getIntValue(atts, "mask", WP_COLLADA);
				targetName = LeptonModel.getStringValue(atts, "target", null);
				valueID = LeptonModel.getStringValue(atts, "valueID", null);
			}
			else {
				targetName = "";
				valueID = "";
			}
		}
		else mask = 0;
		
		currentP = -10000000;
		currentID = null;
		x = 0;
		y = 0;
		z = 0;
		theta = 0;
		phi = 0;
		psi = 0;
		pivX = 0;
		pivY = 0;
		pivZ = 0;
		alpha = 1;
		du = 0;
		dv = 0;
		mat = null;
		swap = null;
		
		hiWpIdx = 0;
		hiWpIdxP = 0;
	}
	
	/**
	 * Registering under an existing seqID replaces the earlier sequence; the new one also becomes
	 * the target of later addWaypoint calls.
	 */
	public static void addSequence(Attributes atts) {
		parsedSequence = new LeptonSequence(atts);
		Lepton.MODEL.sequences.put(parsedSequence.seqID, parsedSequence);

	}
	
	/**
	 * The JSON constructor fills all waypoints at once and then scales their p values by the
	 * largest one when that exceeds 1. For example, p values 0, 5 and 10 become 0, 0.5 and 1.
	 * Order is kept as given, and setCurrentP expects ascending p.
	 */
	public LeptonSequence(JSONObject JSONSequence) throws Exception {
		try {
			seqID = ((String)JSONSequence.get("id")).replace(" ", "_");
			objectID = (String)JSONSequence.get("object");
			if (objectID != null)
				objectID = objectID.replace(" ", "_");
			JSONArray JSONWaypoints = JSONSequence.getJSONArray("waypoint");
			if (JSONWaypoints != null) {
				maxLength = JSONWaypoints.length();
				numWPs = maxLength;
				wp = new Waypoint[maxLength];
				float maxP = 0;
				for (int j=0; j<maxLength; j++) {
					wp[j] = new Waypoint(JSONWaypoints.getJSONObject(j));
					if (wp[j].p > maxP) maxP = wp[j].p;
				}
				// normalize waypoint positions to the range [0, 1]
				if (maxP > 1) {
					Log.d(TAG, "maxP=" + maxP);
					for (int j=0; j<maxLength; j++) wp[j].p = wp[j].p / maxP;
				}
			}
			else maxLength = 0;
			
			numTracks = 1;
			
			currentP = -10000000;
			currentID = null;
			mask = 0;
			x = 0;
			y = 0;
			z = 0;
			theta = 0;
			phi = 0;
			psi = 0;
			pivX = 0;
			pivY = 0;
			pivZ = 0;
			alpha = 1;
			du = 0;
			dv = 0;
			mat = null;
			swap = null;
			
			hiWpIdx = 0;
			hiWpIdxP = 0;
		}
		catch (Exception e) {
			Log.e(TAG, "Exception on parsing JSON sequence");
			e.printStackTrace(System.out);
			// The exception is logged and then rethrown, so callers such as addSequenceFromUI
			// still see the failure.
			throw e;
		}
		Log.d(TAG, "Sequence added " + seqID + " numWPs=" + numWPs);
	}
	
	/**
	 * Requires floatArray to hold 2*maxLength values; waypoint j takes dd[2j] and dd[2j+1].
	 */
	public void createWaypoints() {
		float[] dd = floatArray.floats;
		int k = 0;
		for (int j=0; j<maxLength; j++, k+=2)
			wp[j] = new Waypoint(this, dd[k], dd[k+1]);
		numWPs = maxLength;
	}
	
	/**
	 * Appends to the current parsed sequence. Writing past maxLength throws
	 * ArrayIndexOutOfBoundsException. A waypoint with a nonzero UV offset sets noFakeAlphas on the
	 * target object, but only if that object is already registered.
	 */
	public static void addWaypoint (Attributes atts) {
		parsedWaypoint = new Waypoint(atts);
		parsedSequence.wp[parsedSequence.length++] = parsedWaypoint;
		parsedSequence.numWPs = parsedSequence.length;
		if ((parsedWaypoint.du != 0 || parsedWaypoint.dv != 0) && parsedSequence.objectID != null) {
			LeptonObject o = Lepton.MODEL.objects.get(parsedSequence.objectID);
			if (o != null) o.noFakeAlphas = true;
		}
	}
	
	/**
	 * Attaches to the most recently added waypoint, so it must follow addWaypoint.
	 */
	public static void addFilter (Attributes atts) {
		parsedWaypoint.filterMaterial = new FilterMaterial(atts);		
	}
	
	public static void setSequenceID(String seqID, String waypointID) {
		LeptonSequence sequence = Lepton.MODEL.sequences.get(seqID);
		if (sequence == null) {
			System.err.println("Invalid sequence name in setSequenceID: "+seqID);
		}
		else {
			sequence.setCurrentID(waypointID);
		}
	}
	
	/**
	 * Input starting with '[' is a JSON array of tracks, wrapped as {"multi-track": [...]}.
	 * Element 0 becomes the registered sequence and elements 1.. fill track[1..], while track[0]
	 * stays null. An empty string fails at charAt(0) before the try block. Parse errors are
	 * printed and reported through the UI rather than thrown.
	 */
	public static void addSequenceFromUI(String seqStr) {
		boolean isStringEncoded = seqStr.charAt(0) == '[';
		if (isStringEncoded) seqStr = "{\"multi-track\":" + seqStr + "}";
		LeptonSequence sequence;
		try {
			JSONObject sJSON = new JSONObject(seqStr);
			if (isStringEncoded) {
				JSONArray multiTracks = sJSON.getJSONArray("multi-track");
				JSONObject main = multiTracks.getJSONObject(0);
				sequence = new LeptonSequence(main);
				sequence.numTracks = multiTracks.length();
				Log.d(TAG, "Sequence added from UI " + sequence.seqID + " numTracks=" + sequence.numTracks);
				sequence.track = new LeptonSequence[sequence.numTracks];
				for (int j=1; j<sequence.numTracks; j++) {	
					JSONObject trackJSON = multiTracks.getJSONObject(j);
					LeptonSequence track = new LeptonSequence(trackJSON);
					sequence.track[j] = track;
				}
				Lepton.MODEL.sequences.put(sequence.seqID, sequence);
			}
			else {
				sequence = new LeptonSequence(sJSON); 
				// Redefinition is only reported here; the multi-track branch replaces an existing
				// entry silently.
				if (Lepton.MODEL.sequences.get(sequence.seqID) != null) {
					UI.execute("console.error(\"addSequence: sequence " + sequence.seqID + " redefined\")");
				}
				Lepton.MODEL.sequences.put(sequence.seqID, sequence);
				Log.d(TAG, "Sequence added " + sequence.seqID);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			UI.printError("addSequence: " + e);
		}
	}
	
	public static void setSequenceP(String seqIDs, String Pstr) {
		// IDs are split on commas without trimming. An unknown ID is reported and skipped.
		String[] seqIDsArray = seqIDs.split(",");
		for (int k=0; k<seqIDsArray.length; k++) {
			String seqID = seqIDsArray[k];
			LeptonSequence sequence = Lepton.MODEL.sequences.get(seqID);
			if (sequence == null) {
				System.err.println("Invalid sequence name in setSequenceP: "+seqID);
				continue;
			}
			else {
				try {
					// Pstr is reparsed for each ID, so an unparsable value is reported once per
					// sequence.
					sequence.setCurrentP(Float.parseFloat(Pstr));
				}
				catch (Exception e) {
					System.err.println("Invalid parameter P="+Pstr+" in setSequenceP("+seqID+")");
				}
			}
		}
	}
	
	private int binarySearch(int start, int end, Waypoint wp[], float x) {
		int m = 0;
		while (true) {
			m = (start + end) / 2;
			if (m == start || x == wp[m].p) return m;
			else if (x > wp[m].p) start = m;
			else end = m;
			if (end <= start) break;
		}
		return m;
	}
	
	/**
	 * Matches the first waypoint with this ID and passes lo == hi, so the state is set exactly
	 * with no interpolation. Each track is set at the same index j, so tracks need at least as
	 * many waypoints as the match index.
	 */
	public boolean setCurrentID(String ID) {
		if (numWPs == 0) return false;
		for (int j=0; j<numWPs; j++) {
			if (wp[j].wpID != null && wp[j].wpID.equals(ID) == true) {
				setCurrentWP(j, j, wp[j].p);
				if (numTracks > 1) {
					for (int k=1; k<numTracks; k++) {
						if (track[k] == null) {
							String seqName = seqID + "_Track_" + k;
							track[k] = Lepton.MODEL.sequences.get(seqName);
						}
						track[k].setCurrentWP(j, j, wp[j].p);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Scans to the first waypoint with p >= P. With p = 0, 0.5, 1 and P = 0.7, index ends at 2,
	 * which is not exact, so setCurrentWP(1, 2, 0.7) interpolates. P = 1.2 runs past the end and
	 * is clamped to (2, 2). P = -0.1 stops at 0 and gives (0, 0). Out-of-range P therefore holds
	 * the first or last waypoint.
	 */
	public boolean setCurrentP(float P) {
		if (numWPs == 0) return false;
		int index;
		
		// resume the search from the last upper waypoint when P moves forward
		if (P >= hiWpIdxP)
			index = hiWpIdx;
		else
			index = 0;
		while (index < numWPs && P > wp[index].p) index++;
		hiWpIdx = index;
		hiWpIdxP = P;
		
		boolean waypointFound = index == 0 || index >= numWPs || wp[index].p == P;
		if (index >= numWPs) index = numWPs - 1;
		setCurrentWP(waypointFound ? index : index - 1, index, P);
		// Each track gets the same P and runs its own search over its own waypoints; missing
		// tracks are looked up by the name seqID_Track_j.
		if (numTracks > 1) {
			for (int j=1; j<numTracks; j++) {
				if (track[j] == null) {
					String seqName = seqID + "_Track_" + j;
					track[j] = Lepton.MODEL.sequences.get(seqName);
					if (track[j] != null) Log.d(TAG, "Sequence track " + seqName + " found");
				}
				track[j].setCurrentP(P);
			}
		}
		
		return true;
	}
	
	/**
	 * lo and hi are waypoint indices. Treating equal p values as exact also keeps the division in
	 * dp from being zero over zero.
	 */
	public boolean setCurrentWP(int lo, int hi, float P) {
		if (seqID.equals("r_4_9")) Log.w(TAG, "sequence " + seqID + " setCurrentWP " + lo + " " + hi + " p="+P);
		boolean exactWP = lo == hi || wp[lo].p == wp[hi].p;
		if (exactWP) currentID = wp[lo].wpID;
		else currentID = null;
		currentP = P;
		// Only the lower waypoint's mask and values are used; fields present only on hi are
		// ignored.
		mask = wp[lo].mask;
		if (Lepton.MODEL.COLLADA && (mask & WP_COLLADA) != 0) {
			targetName = wp[lo].targetName;
			valueID = wp[lo].valueID;
			// The number of values copied follows the waypoint's own value array, while value
			// itself holds four entries.
			for (int j=0; j<wp[lo].value.length; j++)
				value[j] = wp[lo].value[j];
		}
		if ((mask & WP_POSITION) != 0) {
			x = wp[lo].x;
			y = wp[lo].y;
			z = wp[lo].z;
			if (seqID.equals("r_4_9")) Log.d(TAG, "0 this.z=" + z);
		}
		if ((mask & WP_ORIENTATION) != 0) {
			theta = wp[lo].theta;
			phi = wp[lo].phi;
			psi = wp[lo].psi;
		}
		if ((mask & WP_PIVOT) != 0) {
			pivX = wp[lo].pivX;
			pivY = wp[lo].pivY;
			pivZ = wp[lo].pivZ;
		}
		if ((mask & WP_SCALE) != 0) {
			scaleX = wp[lo].scaleX;
			scaleY = wp[lo].scaleY;
			scaleZ = wp[lo].scaleZ;
		}
		if ((mask & WP_UVOFFSET) != 0) {
			du = wp[lo].du;
			dv = wp[lo].dv;
		}
		if ((mask & WP_ALPHA) != 0) {
			alpha = wp[lo].alpha;
		}
		// Material swaps come from the lower waypoint only and are not interpolated.
		if ((mask & WP_SWAP_MAT) != 0) {
			mat = wp[lo].mat;
			swap = wp[lo].swap;
			if (mat != null && swap != null) {
				LeptonMaterial m = Lepton.MODEL.materialsByName.get(mat);
				if (m != null)
					m.setSwap(swap);
				else
					Log.e(TAG, "Material " + mat + " used in sequence not found");
			}
		}
		if ((mask & WP_FILTER_MAT) != 0) {
			if (currentFilterMaterial == null) currentFilterMaterial = new FilterMaterial(null);
			wp[lo].filterMaterial.copyTo(currentFilterMaterial, true);
			currentFilterMaterial.apply();
		}
		
		//Interpolate
		if (!exactWP) {
			// dp is the fraction of the way from lo to hi. For lo.p = 0.5, hi.p = 1 and P = 0.7,
			// dp = 0.4, so an x going from 2 to 7 becomes 2 + 5 * 0.4 = 4.
			float dp = (currentP - wp[lo].p) / (wp[hi].p - wp[lo].p);
			if (Lepton.MODEL.COLLADA && (mask & WP_COLLADA) != 0) {
				for (int j=0; j<wp[lo].value.length; j++)
					value[j] += (wp[hi].value[j] - wp[lo].value[j]) * dp;
			}
			if ((mask & WP_POSITION) != 0) {
				x += (wp[hi].x - wp[lo].x) * dp;
				y += (wp[hi].y - wp[lo].y) * dp;
				z += (wp[hi].z - wp[lo].z) * dp;
				if (seqID.equals("r_4_9")) Log.d(TAG, "1 this.z=" + z + " dp=" + dp);
			}
			if ((mask & WP_UVOFFSET) != 0) {
				du += (wp[hi].du - wp[lo].du) * dp;
				dv += (wp[hi].dv - wp[lo].dv) * dp;
			}
			// When exactly one of theta, phi and psi changes between the waypoints, that angle is
			// interpolated linearly. When two or more change, the camera's minimum-angle
			// interpolation is used, with theta negated on the way in and on the way out.
			if ((mask & WP_ORIENTATION) != 0) {				
				float dtheta = wp[hi].theta - wp[lo].theta;
				float dphi = wp[hi].phi - wp[lo].phi;
				float dpsi = wp[hi].psi - wp[lo].psi;
				if (dphi != 0 || dpsi != 0) {
					if (dtheta != 0 || dpsi != 0) {
						if (dtheta != 0 || dphi != 0) {
							LeptonView.CAMERA.interpolateByMinAngle(out, -wp[lo].theta, wp[lo].phi, wp[lo].psi, -wp[hi].theta, wp[hi].phi, wp[hi].psi, dp);
							theta = -out.th;
							phi = out.ph;
							psi = out.ps;
						}
						else {
							psi += dpsi * dp;
						}
					}
					else {
						phi += dphi * dp;
					}
				}
				else {
					theta += dtheta * dp;
				}
			}
			if ((mask & WP_PIVOT) != 0) {
				pivX += (wp[hi].pivX - wp[lo].pivX) * dp;
				pivY += (wp[hi].pivY - wp[lo].pivY) * dp;
				pivZ += (wp[hi].pivZ - wp[lo].pivZ) * dp;
			}
			if ((mask & WP_SCALE) != 0) {
				scaleX += (wp[hi].scaleX - wp[lo].scaleX) * dp;
				scaleY += (wp[hi].scaleY - wp[lo].scaleY) * dp;
				scaleZ += (wp[hi].scaleZ - wp[lo].scaleZ) * dp;
			}
			if ((mask & WP_ALPHA) != 0) {
				alpha += (wp[hi].alpha - wp[lo].alpha) * dp;
			}
			// The filter copied from lo above is replaced here by a blend of the lo and hi
			// filters.
			if ((mask & WP_FILTER_MAT) != 0) {
				if (currentFilterMaterial == null)
					currentFilterMaterial = new FilterMaterial(null);
				currentFilterMaterial.interpolate(dp, wp[lo].filterMaterial, wp[hi].filterMaterial);
				currentFilterMaterial.apply();
			}
		}
		applyState();
		return true;
	}

	/**
	 * Resolves and caches the object by objectID. With no object it logs once and returns before
	 * anything is published. Otherwise it publishes currentID, or an empty string between
	 * waypoints, as the UI global named seqID, then writes each masked field onto the object.
	 */
	private void applyState() {
		if (object == null && objectID != null)
			object = Lepton.MODEL.objects.get(objectID); 
		if (object == null) {
			//Raise an error message the first time
			if (NO_OBJECT_ERROR == false) Log.e(TAG, "No object reference in sequence " + seqID);
			NO_OBJECT_ERROR = true;
			return; 
		}
		if (currentID != null)
			UI.setGlobalVar(seqID, currentID, false);
		else
			UI.setGlobalVar(seqID, "", false);
		if (idp == null) { idp = seqID + "_p"; }
		int mask = this.mask;
		if (Lepton.MODEL.COLLADA && (mask & WP_COLLADA) != 0 && object.transforms != null) {
			// The target is resolved once by matching a transform sid to targetName. valueID maps
			// X, Y and Z to indices 0 to 2 and ANGLE to 3, and a single space means three values
			// starting at 0. Any other valueID is logged and keeps the earlier index with a count
			// of 1.
			if (target == null) {
				ArrayList<ColladaTransform> transforms = object.transforms;
				for (int j=0; j<transforms.size(); j++) {
					ColladaTransform transform = transforms.get(j);
					if (transform.sid.equals(targetName)) {
						target = transform;
						targetCount = 1;
						if (valueID.equals("X")) { targetIndex = 0; }
						else if (valueID.equals("Y")) { targetIndex = 1; }
						else if (valueID.equals("Z")) { targetIndex = 2;}
						else if (valueID.equals("ANGLE")) { targetIndex = 3;}
						else if (valueID.equals(" ")) { targetIndex = 0; targetCount = 3;}
						else { Log.e(TAG, "***** Error: Invalid value ID "+ valueID + " in the sequence " + seqID );}
						object.dirty = true;
						break;
					}
				}
			}
			// When the object has no scale transform, an identity scale (1, 1, 1) is created and
			// appended so that later updates find it through target.
			if (target == null && targetName.equals("scale")) {
				ColladaTransform newTarget = new ColladaTransform("scale");
				newTarget.sid = "scale";
				newTarget.loadVector("1.0 1.0 1.0");
				targetCount = 1;
				if (valueID.equals("X")) { targetIndex = 0; }
				else if (valueID.equals("Y")) { targetIndex = 1; }
				else if (valueID.equals("Z")) { targetIndex = 2;}
				else if (valueID.equals(" ")) { targetIndex = 0; targetCount = 3;}
				target = newTarget;
				object.transforms.add(newTarget);
				Log.w(TAG, "Sequence " + seqID + ". Target scale of object " + object.objID + " not found. Scale transform added");
			}
			// Copies value[0..targetCount-1] into target.vector from targetIndex, and marks the
			// object dirty only if some entry actually differs.
			if (target != null) { 
				boolean changed = false;
				for (int j=0; j< targetCount; j++) {
					if (target.vector[targetIndex + j] != value[j]) changed = true;
					target.vector[targetIndex + j] = value[j];
				}
				if (changed) {
					object.dirty = true;
				}
			}
			else {
				Log.e(TAG, "***** Target " + targetName + " of object " + object.objID + " not found");
			}
		}
		if ((mask & WP_POSITION) != 0) {
			object.x = x;
			object.y = y;
			object.z = z;
			object.dirty = true;
		}
		if ((mask & WP_PIVOT) != 0) {
			object.pivX = pivX;
			object.pivY = pivY;
			object.pivZ = pivZ;
			object.dirty = true;
		}
		if ((mask & WP_SCALE) != 0) {
			object.scaleX = scaleX;
			object.scaleY = scaleY;
			object.scaleZ = scaleZ;
			object.dirty = true;
		}
		if ((mask & WP_ORIENTATION) != 0) {
			object.theta = theta;
			object.phi = phi;
			object.psi = psi;
			object.dirty = true;
		}
		// Alpha is snapped to 1 above 0.95 and to 0 below 0.05, so 0.97 is stored as 1 and 0.03 as
		// 0.
		if ((mask & WP_ALPHA) != 0) {
			if (object.alpha != alpha) {
				object.alpha = alpha;
				if (object.alpha > 0.95f) object.alpha = 1;
				if (object.alpha < 0.05f) object.alpha = 0;
				object.dirty = true;
			}
		}
		// UV offsets are written without setting the object's dirty flag.
		if ((mask & WP_UVOFFSET) != 0) {
			object.du = du;
			object.dv = dv;
		}
	}
	
	/**
	 * Separate bits combined in a waypoint mask; for example, 9 (1 | 8) animates position and
	 * alpha only.
	 */
	public static final int WP_POSITION 	= 1;
	public static final int WP_PIVOT 			= 2;
	public static final int WP_ORIENTATION = 4;
	public static final int WP_ALPHA 			= 8;
	public static final int WP_FILTER_MAT = 16;
	public static final int WP_SWAP_MAT		= 32;
	public static final int WP_UVOFFSET		= 64;
	public static final int WP_COLLADA    = 128;
	public static final int WP_SCALE    	= 256;
	
}
