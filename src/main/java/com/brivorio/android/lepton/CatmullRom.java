/*
 * Turns a flat list of control points, four floats each (x, y, z and a fourth value blended
 * linearly), into a denser list of samples spaced about STEP apart in x, y and z. calculate walks
 * the segments in order. With subdiv on, the first and last segments are filled by straight-line
 * sampling and the inner ones by Catmull-Rom curves; with it off, only the inner ones are filled
 * and the end points are added alone. Samples accumulate in spline, which getSpline copies out, so
 * calculate runs first.
 */
package com.brivorio.android.lepton;

import java.util.ArrayList;

public class CatmullRom {

	private static String TAG = "Lepton";
	
	public static float CATMULL_ROM_STEP = 0.2f;

	/**
	 * Control points packed as x, y, z, a per point; pointCount is the length divided by 4.
	 */
	private float[] src;
	private int pointCount;
	private int splineCount;
	private float STEP;

	private ArrayList<Float> spline;

	boolean subdiv;
	
	CatmullRom(float[] src, float step) {
		this(src, step, true);
	}

	CatmullRom(float[] src, float step, boolean subdiv) {
		this.src = src;
		pointCount = src.length / 4;
		splineCount = 0;
		
		STEP = step;
		spline = new ArrayList<Float>();
		this.subdiv = subdiv;
	}

	float[] getSpline() {
		float[] ret = new float[spline.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = spline.get(i);
		}
		return ret;
	}
	
	/**
	 * Each segment's samples include its start but not its end, so consecutive segments do not
	 * repeat a point, and the final point is appended explicitly. With subdiv on, subdivide(0)
	 * reads point 1, so at least two points are needed.
	 */
	public int calculate() {

		splineCount = 0;

		if (subdiv) {
			subdivide(0);
		} else {
			spline.add(src[0]);
			spline.add(src[1]);
			spline.add(src[2]);
			spline.add(src[3]);
		}

		// Segment j to j + 1 uses j - 1 and j + 2 as the outer controls, so only segments with a
		// neighbour on both sides are curved; with four points this is just segment 1 to 2.
		for (int i = 1; i <= pointCount - 3; i++) {
			calculateSegment(i - 1, i, i + 1, i + 2);
		}

		if (pointCount > 2 && subdiv) {
			subdivide((pointCount - 2) * 4);
		}

		spline.add(src[(pointCount - 1) * 4]);
		spline.add(src[(pointCount - 1) * 4 + 1]);
		spline.add(src[(pointCount - 1) * 4 + 2]);
		spline.add(src[(pointCount - 1) * 4 + 3]);
		splineCount++;
		return splineCount;
	}
	
	private void subdivide(int ofs) {
		float stepX = src[ofs + 4] - src[ofs];
		float stepY = src[ofs + 5] - src[ofs + 1];
		float stepZ = src[ofs + 6] - src[ofs + 2];
		float stepA = src[ofs + 7] - src[ofs + 3];

		// Spacing uses x, y and z only. For example, distance 0.5 and STEP 0.2 give step 2 and
		// samples at t = 0, 1/3 and 2/3; the point at t = 0 is always added, even when step is 0.
		float dist = (float) Math.sqrt(stepX * stepX + stepY * stepY + stepZ * stepZ); // distance between the first CP and the second one
		dist /= STEP;
		int step = (int) Math.floor(dist);

		// Half a step short of 1, so accumulated rounding can't leave t just under 1 and add an
		// extra sample.
		float to = 1.0f - 0.5f / (step + 1);
		for (float t = 0.0f; t < to; t += 1.0f / (step + 1)) {
			spline.add(src[ofs + 0] + stepX * t);
			spline.add(src[ofs + 1] + stepY * t);
			spline.add(src[ofs + 2] + stepZ * t);
			spline.add(src[ofs + 3] + stepA * t);
			splineCount++;
		}
	}

	private void calculateSegment(int i, int j, int k, int l) {
		
		float x0 = src[i * 4];
		float x1 = src[j * 4];
		float x2 = src[k * 4];
		float x3 = src[l * 4];

		float y0 = src[i * 4 + 1];
		float y1 = src[j * 4 + 1];
		float y2 = src[k * 4 + 1];
		float y3 = src[l * 4 + 1];

		float z0 = src[i * 4 + 2];
		float z1 = src[j * 4 + 2];
		float z2 = src[k * 4 + 2];
		float z3 = src[l * 4 + 2];

		// Only the two inner a values are used, blended linearly with t rather than along the
		// curve.
		float a1 = src[j * 4 + 3];
		float a2 = src[k * 4 + 3];

		float xStepSize = x1 - x2;
		float yStepSize = y1 - y2;
		float zStepSize = z1 - z2;
		float stepSize  = (float) Math.sqrt( (xStepSize * xStepSize) //x
											+ (yStepSize * yStepSize) //y
											+ (zStepSize * zStepSize) );
		stepSize /= STEP;
		int step = (int) Math.floor(stepSize);

		// Samples t in [0, 1), starting at point j. For example, step 4 gives t = 0, 0.25, 0.5,
		// 0.75. If the points are closer than STEP, step is 0 and nothing is added.
		float t = 0.0f;
		for(int q = 1; q <= (step); q++) {
		    t = (q - 1.0f) / step; 
		    
		    float x = interpolate( t, x0, x1, x2, x3 );
		    float y = interpolate( t, y0, y1, y2, y3 );
		    float z = interpolate( t, z0, z1, z2, z3 );
		    float a = (1-t) * a1 + t * a2;
		    
		    spline.add(x);
		    spline.add(y);
		    spline.add(z);
			spline.add(a);
		    splineCount++;
		}		
	}

	
	/**
	 * Uniform Catmull-Rom with factor 0.5. Weight 0 gives p1 and weight 1 gives p2.
	 */
	private float interpolate(float weight, float p0, float p1, float p2, float p3) {
		return 0.5f 
				* ( ( 2.0f * p1 ) 
						+ ((-p0) + p2 ) * (weight) 
						+ ( ( 2.0f * p0) - (5.0f * p1)  
								+ (4.0f * p2) - p3 ) * ( weight * weight )
								+ ( (-p0) + ( 3.0f * p1) - ( 3.0f * p2) + p3) * ( weight * weight * weight )); 
	}
}
