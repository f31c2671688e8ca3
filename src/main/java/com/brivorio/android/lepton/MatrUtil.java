/*
 * Provides column-major 4x4 matrix and 3-vector arithmetic on plain float arrays, where row r and
 * column c of a matrix live at index r+4*c, so translation sits in elements 12 to 14. The load
 * methods overwrite a matrix with a fresh transform, while the Apply methods and rotateApply
 * right-multiply an existing matrix in place, so the transform applied last acts first on a
 * vector. The ray methods take a ray as two points, intersect it with the plane of a quad and test
 * whether the hit lies inside. Results go into caller-supplied arrays, but the ray tests also
 * reuse private static scratch arrays and rotateApply reuses LeptonRenderer temporaries, so these
 * calls must not overlap across threads.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class MatrUtil {
	private static String TAG = "Lepton";
	
    private static float[] rotationTransform = new float[16];
    /**
     * Receives the inverse of the node's world matrix in rayIntersectsQuad, so the ray can be
     * tested in the quad's local space.
     */
    private static float[] inverseWorldTransform = new float[16];
    /**
     * Scratch vectors for rayIntersectsQuad: the local ray segment, its scaled direction and the
     * local hit point; each call overwrites them.
     */
    private static float[] rayDirection = new float[3];
    private static float[] rayOriginLocal = new float[3];
    private static float[] rayEndLocal = new float[3];
    private static float[] scaledDirection = new float[3];
    private static float[] intersection = new float[3];
    private static float[] minusZ = new float[]{
    	0.f,
    	0.f,
    	-1.f,
    	0.f
    };
    /**
     * Normal of the local z=0 plane in which rayIntersectsQuad places its quad.
     */
    private static float[] planeNormal = new float[] {
    	0.f, 0.f, 1.0f
    };
    
    // shared scratch buffers for the intersection tests
    private static int sec = 0;
    /**
     * In rayIntersectsArbitraryQuad this first holds the unit ray direction and is then
     * overwritten with the hit point.
     */
    private static float[] unitDirection = new float[3];
    private static float[] diffVec = new float[3];
    private static float[] sideVec = new float[3];
    private static float[] edge21 = new float[3];
    private static float[] edge31 = new float[3];
    private static float[] diffToM = new float[3];
    private static float[] faceNormal = new float[3];
    private static float[] hitPoint = new float[3];
    private static float[] rayDir = new float[3];

    /**
     * Euclidean length; for example (3,4,0) gives 5.
     */
    public static float vec3Length(float[]a) {
		return (float)Math.sqrt(a[0]*a[0] + a[1]*a[1] + a[2]*a[2]);
	}
		
	/**
	 * A zero vector yields NaN components, since 0/0 in float is NaN. res may be the same array as
	 * a, because the length is taken before any write.
	 */
	public static void vec3Normalize(float[] res, float[]a) {
		float l = vec3Length(a);
		res[0] = a[0]/l;
		res[1] = a[1]/l;
		res[2] = a[2]/l;
	}

	public static float vec3DotProduct(float[] a, float[] b) {
		return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
	}
	
	/**
	 * res must not be a or b: res[0] is written before a[0] and b[0] are read for res[1].
	 */
	public static void vec3CrossProduct(float[] res, float[]a,float[]b) {
		res[0] = a[1]*b[2] - a[2]*b[1];
		res[1] = a[2]*b[0] - a[0]*b[2];
		res[2] = a[0]*b[1] - a[1]*b[0];
	}

	public static void vec3CrossProduct2(float[] res, float[]a,float[]b) {
		res[0] = a[1]*b[2] - a[2]*b[1];
		res[1] = a[2]*b[0] - a[0]*b[2];
		res[2] = a[0]*b[1] - a[1]*b[0];
	}
	
	public static void vec3Add(float[] res, float[] a,float[]b) {
		res[0] = a[0]+b[0];
		res[1] = a[1]+b[1];
		res[2] = a[2]+b[2];
	}

	public static void vec3Subtract(float[] res, float[] a,float[]b) {
		res[0] = a[0]-b[0];
		res[1] = a[1]-b[1];
		res[2] = a[2]-b[2];
	}

	/**
	 * Each component is computed from its own input, so res may be the same array as a.
	 */
	public static void vec3MultByScalar(float[] res, float[] a, float s) {
		res[0] = a[0]*s;
		res[1] = a[1]*s;
		res[2] = a[2]*s;
	}
	
	/**
	 * Index r+4*c addresses row r, column c, so each group of four below is one column.
	 */
	public static void loadIdentity(float[] m) {
		m[0+4*0] = 1.0f;
		m[1+4*0] = 0.0f;
		m[2+4*0] = 0.0f;
		m[3+4*0] = 0.0f;

		m[0+4*1] = 0.0f;
		m[1+4*1] = 1.0f;
		m[2+4*1] = 0.0f;
		m[3+4*1] = 0.0f;

		m[0+4*2] = 0.0f;
		m[1+4*2] = 0.0f;
		m[2+4*2] = 1.0f;
		m[3+4*2] = 0.0f;

		m[0+4*3] = 0.0f;
		m[1+4*3] = 0.0f;
		m[2+4*3] = 0.0f;
		m[3+4*3] = 1.0f;
	}

	/**
	 * Puts x, y, z in the fourth column (elements 12 to 14), so a point (0,0,0) maps to (x,y,z).
	 */
	public static void loadTranslate(float[] m, float x, float y, float z) {
		m[0+4*0] = 1.0f;
		m[1+4*0] = 0.0f;
		m[2+4*0] = 0.0f;
		m[3+4*0] = 0.0f;

		m[0+4*1] = 0.0f;
		m[1+4*1] = 1.0f;
		m[2+4*1] = 0.0f;
		m[3+4*1] = 0.0f;

		m[0+4*2] = 0.0f;
		m[1+4*2] = 0.0f;
		m[2+4*2] = 1.0f;
		m[3+4*2] = 0.0f;

		m[0+4*3] = x;
		m[1+4*3] = y;
		m[2+4*3] = z;
		m[3+4*3] = 1.0f;
	}
	
	public static void loadScale(float[] m, float x, float y, float z) {
		m[0+4*0] = x;
		m[1+4*0] = 0.0f;
		m[2+4*0] = 0.0f;
		m[3+4*0] = 0.0f;

		m[0+4*1] = 0.0f;
		m[1+4*1] = y;
		m[2+4*1] = 0.0f;
		m[3+4*1] = 0.0f;

		m[0+4*2] = 0.0f;
		m[1+4*2] = 0.0f;
		m[2+4*2] = z;
		m[3+4*2] = 0.0f;

		m[0+4*3] = 0.0f;
		m[1+4*3] = 0.0f;
		m[2+4*3] = 0.0f;
		m[3+4*3] = 1.0f;
	}
	
	/**
	 * deg is passed unconverted to Math.cos and Math.sin, so it is taken in radians, unlike
	 * rotateXApply which converts with Lepton.DEG_TO_RAD.
	 */
	public static void loadRotateX(float[] m, float deg) {
		m[0+4*0] = 1.0f;
		m[1+4*0] = 0.0f;
		m[2+4*0] = 0.0f;
		m[3+4*0] = 0.0f;

		m[0+4*1] = 0.0f;
		m[1+4*1] = (float)Math.cos(deg);
		m[2+4*1] = (float)Math.sin(deg);
		m[3+4*1] = 0.0f;

		m[0+4*2] = 0.0f;
		m[1+4*2] = -(float)Math.sin(deg);
		m[2+4*2] = (float)Math.cos(deg);
		m[3+4*2] = 0.0f;

		m[0+4*3] = 0.0f;
		m[1+4*3] = 0.0f;
		m[2+4*3] = 0.0f;
		m[3+4*3] = 1.0f;
	}

	/**
	 * As in loadRotateX, deg is used directly as radians.
	 */
	public static void loadRotateY(float[] m, float deg) {
		m[0+4*0] = (float)Math.cos(deg);
		m[1+4*0] = 0.0f;
		m[2+4*0] = (float)Math.sin(deg);
		m[3+4*0] = 0.0f;

		m[0+4*1] = 0.0f;
		m[1+4*1] = 1.0f;
		m[2+4*1] = 0.0f;
		m[3+4*1] = 0.0f;

		m[0+4*2] = -(float)Math.sin(deg);
		m[1+4*2] = 0.0f;
		m[2+4*2] = (float)Math.cos(deg);
		m[3+4*2] = 0.0f;

		m[0+4*3] = 0.0f;
		m[1+4*3] = 0.0f;
		m[2+4*3] = 0.0f;
		m[3+4*3] = 1.0f;
	}

	/**
	 * As in loadRotateX, deg is used directly as radians.
	 */
	public static void loadRotateZ(float[] m, float deg) {
		m[0+4*0] = (float)Math.cos(deg);
		m[1+4*0] = (float)Math.sin(deg);
		m[2+4*0] = 0.0f;
		m[3+4*0] = 0.0f;

		m[0+4*1] = -(float)Math.sin(deg);
		m[1+4*1] = (float)Math.cos(deg);
		m[2+4*1] = 0.0f;
		m[3+4*1] = 0.0f;

		m[0+4*2] = 0.0f;
		m[1+4*2] = 0.0f;
		m[2+4*2] = 1.0f;
		m[3+4*2] = 0.0f;

		m[0+4*3] = 0.0f;
		m[1+4*3] = 0.0f;
		m[2+4*3] = 0.0f;
		m[3+4*3] = 1.0f;
	}
	
	/**
	 * Right-multiplies m by a translation: the fourth column gains m times (x,y,z,0). From
	 * identity, translateApply(m,1,2,3) leaves 1,2,3 in elements 12 to 14.
	 */
	public static void translateApply(float[] m, float x, float y, float z) {
		m[0+4*3] += m[0+4*0]*x + m[0+4*1]*y + m[0+4*2]*z;
		m[1+4*3] += m[1+4*0]*x + m[1+4*1]*y + m[1+4*2]*z;
		m[2+4*3] += m[2+4*0]*x + m[2+4*1]*y + m[2+4*2]*z;
		m[3+4*3] += m[3+4*0]*x + m[3+4*1]*y + m[3+4*2]*z;
	}
	
	/**
	 * Right-multiplies m by a scale by scaling columns 0, 1 and 2 by x, y and z; the translation
	 * column is untouched.
	 */
	public static void scaleApply(float[] m, float x, float y, float z) {
		m[0+4*0] *= x;
		m[0+4*1] *= y;
		m[0+4*2] *= z;

		m[1+4*0] *= x;
		m[1+4*1] *= y;
		m[1+4*2] *= z;

		m[2+4*0] *= x;
		m[2+4*1] *= y;
		m[2+4*2] *= z;

		m[3+4*0] *= x;
		m[3+4*1] *= y;
		m[3+4*2] *= z;
	}

	/**
	 * Right-multiplies m by a rotation about x, given in degrees, by mixing columns 1 and 2 row by
	 * row. At 90 degrees cos is 0 and sin is 1, so the new column 1 is the old column 2 and the
	 * new column 2 is the negated old column 1.
	 */
	public static void rotateXApply(float[] m, float deg) {
		// A zero angle returns early and skips the trigonometry.
		if(deg == 0) {
			return;
		}
		
    	float cos = (float)Math.cos(deg * Lepton.DEG_TO_RAD);
    	float sin = (float)Math.sin(deg * Lepton.DEG_TO_RAD);

		// Both old entries of a row are cached before either is overwritten, because each new
		// value needs both.
		float m01 = m[0+4*1];
		float m02 = m[0+4*2];
		
		m[0+4*1] = m01 * cos + m02 * sin;
    	m[0+4*2] = m01 * -sin + m02 * cos;

		m01 = m[1+4*1];
		m02 = m[1+4*2];
		m[1+4*1] = m01 * cos + m02 * sin;
    	m[1+4*2] = m01 * -sin + m02 * cos;

		m01 = m[2+4*1];
		m02 = m[2+4*2];
		m[2+4*1] = m01 * cos + m02 * sin;
    	m[2+4*2] = m01 * -sin + m02 * cos;

		m01 = m[3+4*1];
		m02 = m[3+4*2];
		m[3+4*1] = m01 * cos + m02 * sin;
    	m[3+4*2] = m01 * -sin + m02 * cos;
}
	
	/**
	 * Same scheme as rotateXApply, mixing columns 0 and 2 for a rotation about y.
	 */
	public static void rotateYApply(float[] m, float deg) {
		if(deg == 0) {
			return;
		}
		
    	float cos = (float)Math.cos(deg * Lepton.DEG_TO_RAD);
    	float sin = (float)Math.sin(deg * Lepton.DEG_TO_RAD);

		float m00 = m[0+4*0];
		float m02 = m[0+4*2];
		
		m[0+4*0] = m00 * cos + m02 * sin;
    	m[0+4*2] = m00 * -sin + m02 * cos;

		m00 = m[1+4*0];
		m02 = m[1+4*2];
		m[1+4*0] = m00 * cos + m02 * sin;
    	m[1+4*2] = m00 * -sin + m02 * cos;

		m00 = m[2+4*0];
		m02 = m[2+4*2];
		m[2+4*0] = m00 * cos + m02 * sin;
    	m[2+4*2] = m00 * -sin + m02 * cos;

		m00 = m[3+4*0];
		m02 = m[3+4*2];
		m[3+4*0] = m00 * cos + m02 * sin;
    	m[3+4*2] = m00 * -sin + m02 * cos;
}
	
	/**
	 * Same scheme as rotateXApply, mixing columns 0 and 1 for a rotation about z.
	 */
	public static void rotateZApply(float[] m, float deg) {
		if(deg == 0) {
			return;
		}
		
    	float cos = (float)Math.cos(deg * Lepton.DEG_TO_RAD);
    	float sin = (float)Math.sin(deg * Lepton.DEG_TO_RAD);

		float m00 = m[0+4*0];
		float m01 = m[0+4*1];

		m[0+4*0] = m00 * cos + m01 * sin;
    	m[0+4*1] = m00 * -sin + m01 * cos;

		m00 = m[1+4*0];
		m01 = m[1+4*1];
		m[1+4*0] = m00 * cos + m01 * sin;
    	m[1+4*1] = m00 * -sin + m01 * cos;

		m00 = m[2+4*0];
		m01 = m[2+4*1];
		m[2+4*0] = m00 * cos + m01 * sin;
    	m[2+4*1] = m00 * -sin + m01 * cos;

		m00 = m[3+4*0];
		m01 = m[3+4*1];
		m[3+4*0] = m00 * cos + m01 * sin;
    	m[3+4*1] = m00 * -sin + m01 * cos;
	}
	
    /**
     * Builds an axis-angle rotation with the angle in degrees; the axis is normalised first, so
     * its length does not matter. For 90 degrees about (0,0,1), m[0]=0, m[1]=1, m[4]=-1 and
     * m[5]=0, which sends the x axis to the y axis.
     */
    public static void loadRotateNew(float[] m,float degrees, float x, float y, float z) {
        float angle = (float)(degrees * Math.PI / 180.0);
        float s =  (float)Math.sin(angle);
        float c =  (float)Math.cos(angle);
        float longV =  (float)Math.sqrt(x*x + y*y + z*z);

        float xn = x / longV;
        float yn = y / longV;
        float zn = z / longV;

        m[0] = xn * xn * (1 - c) + c;
        m[1] = xn * yn * (1 - c) + zn * s;
        m[2] = xn * zn * (1 - c) - yn * s;
        m[3] = 0;

        m[4] = xn * yn * (1 - c) - zn * s;
        m[5] = yn * yn * (1 - c) + c;
        m[6] = yn * zn * (1 - c) + xn * s;
        m[7] = 0;

        m[8] = xn * zn * (1 - c) + yn * s;
        m[9] = yn * zn * (1 - c) - xn * s;
        m[10] = zn * zn * (1 - c) + c;
        m[11] = 0;

        m[12] = 0;
        m[13] = 0;
        m[14] = 0;
        m[15] = 1;
    }

    /**
     * Sets m to m times the axis-angle rotation. m must not be LeptonRenderer.tempMatr, because
     * loadRotateNew overwrites that array before the product is taken.
     */
    public static void rotateApply(float[] m, float degrees, float x, float y, float z) {
    	loadRotateNew(LeptonRenderer.tempMatr, degrees, x, y, z);

    	// multiply4x3 copies its inputs to locals before writing, so its result could even land in
    	// m; the product goes to tempMatr1 and is copied back.
    	MatrUtil.multiply4x3(LeptonRenderer.tempMatr1, m, LeptonRenderer.tempMatr);

    	System.arraycopy(LeptonRenderer.tempMatr1, 0, m, 0, 16);
    }

	/**
	 * fovy is in degrees and f is the cotangent of half of it: fovy 90 gives f=1, and with aspect
	 * 1.5 m[0] is about 0.667.
	 */
	public static void loadPerspective(float[] m, float fovy, float aspect, float zNear, float zFar) {
        float f = 1.0f / (float) Math.tan(fovy * (Math.PI / 180) / 2);

		m[0 + 4 * 0] = f / aspect;
		m[1 + 4 * 0] = 0.0f;
		m[2 + 4 * 0] = 0.0f;
		m[3 + 4 * 0] = 0.0f;

		m[0 + 4 * 1] = 0.0f;
		m[1 + 4 * 1] = f;
		m[2 + 4 * 1] = 0.0f;
		m[3 + 4 * 1] = 0.0f;

		m[0 + 4 * 2] = 0.0f;
		m[1 + 4 * 2] = 0.0f;
		m[2 + 4 * 2] = (zFar + zNear) / (zNear - zFar);
		// Putting -1 here makes the output w equal to -z, the divisor used later by the
		// perspective divide.
		m[3 + 4 * 2] = -1.0f;

		m[0 + 4 * 3] = 0.0f;
		m[1 + 4 * 3] = 0.0f;
		m[2 + 4 * 3] = 2.0f * zFar * zNear / (zNear - zFar);
		m[3 + 4 * 3] = 0.0f;
	}
	
	/**
	 * Maps the box onto -1..1 on each axis. With left 0 and right 4, m[0]=0.5 and m[12]=-1, so x=0
	 * goes to -1 and x=4 goes to 1.
	 */
	public static void loadOrthographic(float[] m, float left, float right, float bottom, float top, float znear, float zfar) {
        m[0] = 2 / (right - left);
        m[1] = 0;
        m[2] = 0;
        m[3] = 0;

        m[4] = 0;
        m[5] = 2 / (top - bottom);
        m[6] = 0;
        m[7] = 0;

        m[8] = 0;
        m[9] = 0;
        m[10] = -2 / (zfar - znear);
        m[11] = 0;

        m[12] = -(right + left) / (right - left);
        m[13] = -(top + bottom) / (top - bottom);
        m[14] = -(zfar + znear) / (zfar - znear);
        m[15] = 1;
	}
	
	/**
	 * The parameter order is left, top, right, bottom, which differs from loadOrthographic's left,
	 * right, bottom, top.
	 */
	public static void loadFrustum(float[] m, float left, float top, float right, float bottom, float znear, float zfar) {
		m[0+4*0] = 2.0f*znear / (right-left) ;
		m[1+4*0] = 0.0f;
		m[2+4*0] = 0.0f;
		m[3+4*0] = 0.0f;

		m[0+4*1] = 0.0f;
		m[1+4*1] = 2.0f*znear / (top-bottom) ;
		m[2+4*1] = 0.0f;
		m[3+4*1] = 0.0f;

		m[0+4*2] = (right+left) / (right-left);
		m[1+4*2] = (top + bottom) / (top-bottom);
		m[2+4*2] = (znear+zfar) / (znear-zfar);
		m[3+4*2] = -1.0f;

		m[0+4*3] = 0.0f;
		m[1+4*3] = 0.0f;
		m[2+4*3] = 2.0f*znear*zfar / (znear-zfar);
		m[3+4*3] = 0.0f;
	}

	/**
	 * Treats vec as a point with w=1 and writes four components, so res needs length 4 even when
	 * vec has 3.
	 */
	public static void multiplyByVec(float[] res, float[] m, float[] vec) {
		res[0] = m[0+0*4]*vec[0] + m[0+1*4]*vec[1] + m[0+2*4]*vec[2] + m[0+3*4];
		res[1] = m[1+0*4]*vec[0] + m[1+1*4]*vec[1] + m[1+2*4]*vec[2] + m[1+3*4];
		res[2] = m[2+0*4]*vec[0] + m[2+1*4]*vec[1] + m[2+2*4]*vec[2] + m[2+3*4];
		res[3] = m[3+0*4]*vec[0] + m[3+1*4]*vec[1] + m[3+2*4]*vec[2] + m[3+3*4];
	}
	
	/**
	 * Affine point transform reading three components from vec at offset; the fourth row is
	 * skipped, so no w is produced.
	 */
	public static void multiplyByVec3(float[] res, float[] m, float[] vec, int offset) {
		res[0] = m[0+0*4]*vec[offset] + m[0+1*4]*vec[offset+1] + m[0+2*4]*vec[offset+2] + m[0+3*4];
		res[1] = m[1+0*4]*vec[offset] + m[1+1*4]*vec[offset+1] + m[1+2*4]*vec[offset+2] + m[1+3*4];
		res[2] = m[2+0*4]*vec[offset] + m[2+1*4]*vec[offset+1] + m[2+2*4]*vec[offset+2] + m[2+3*4];
	}
	
	public static void multiplyByVec3XYZ(float[] res, float[] m, float vec0, float vec1, float vec2) {
		res[0] = m[0+0*4]*vec0 + m[0+1*4]*vec1 + m[0+2*4]*vec2 + m[0+3*4];
		res[1] = m[1+0*4]*vec0 + m[1+1*4]*vec1 + m[1+2*4]*vec2 + m[1+3*4];
		res[2] = m[2+0*4]*vec0 + m[2+1*4]*vec1 + m[2+2*4]*vec2 + m[2+3*4];
	}
	
	/**
	 * Writes res[offset] before reading vec[vecOffset+1], so transforming in place only works when
	 * the two ranges do not overlap.
	 */
	public static void multiplyByVec3Offset(float[] res, int offset, float[] m, float[] vec, int vecOffset) {
		res[offset] = m[0+0*4]*vec[vecOffset] + m[0+1*4]*vec[vecOffset+1] + m[0+2*4]*vec[vecOffset+2] + m[0+3*4];
		res[offset+1] = m[1+0*4]*vec[vecOffset] + m[1+1*4]*vec[vecOffset+1] + m[1+2*4]*vec[vecOffset+2] + m[1+3*4];
		res[offset+2] = m[2+0*4]*vec[vecOffset] + m[2+1*4]*vec[vecOffset+1] + m[2+2*4]*vec[vecOffset+2] + m[2+3*4];
	}
	
	/**
	 * Computes res = m times m1 column by column. res must be a separate array from m and m1,
	 * since entries are written while the inputs are still being read.
	 */
	public static void multiply(float[] res, float[] m, float[] m1) {
		res[0] = m[0+0*4]*m1[0+0*4] + m[0+1*4]*m1[1+0*4] + m[0+2*4]*m1[2+0*4] + m[0+3*4]*m1[3+0*4];
		res[1] = m[1+0*4]*m1[0+0*4] + m[1+1*4]*m1[1+0*4] + m[1+2*4]*m1[2+0*4] + m[1+3*4]*m1[3+0*4];
		res[2] = m[2+0*4]*m1[0+0*4] + m[2+1*4]*m1[1+0*4] + m[2+2*4]*m1[2+0*4] + m[2+3*4]*m1[3+0*4];
		res[3] = m[3+0*4]*m1[0+0*4] + m[3+1*4]*m1[1+0*4] + m[3+2*4]*m1[2+0*4] + m[3+3*4]*m1[3+0*4];
		
		res[0+4*1] = m[0+0*4]*m1[0+4*1] + m[0+1*4]*m1[1+4*1] + m[0+2*4]*m1[2+4*1] + m[0+3*4]*m1[3+4*1];
		res[1+4*1] = m[1+0*4]*m1[0+4*1] + m[1+1*4]*m1[1+4*1] + m[1+2*4]*m1[2+4*1] + m[1+3*4]*m1[3+4*1];
		res[2+4*1] = m[2+0*4]*m1[0+4*1] + m[2+1*4]*m1[1+4*1] + m[2+2*4]*m1[2+4*1] + m[2+3*4]*m1[3+4*1];
		res[3+4*1] = m[3+0*4]*m1[0+4*1] + m[3+1*4]*m1[1+4*1] + m[3+2*4]*m1[2+4*1] + m[3+3*4]*m1[3+4*1];

		res[0+4*2] = m[0+0*4]*m1[0+4*2] + m[0+1*4]*m1[1+4*2] + m[0+2*4]*m1[2+4*2] + m[0+3*4]*m1[3+4*2];
		res[1+4*2] = m[1+0*4]*m1[0+4*2] + m[1+1*4]*m1[1+4*2] + m[1+2*4]*m1[2+4*2] + m[1+3*4]*m1[3+4*2];
		res[2+4*2] = m[2+0*4]*m1[0+4*2] + m[2+1*4]*m1[1+4*2] + m[2+2*4]*m1[2+4*2] + m[2+3*4]*m1[3+4*2];
		res[3+4*2] = m[3+0*4]*m1[0+4*2] + m[3+1*4]*m1[1+4*2] + m[3+2*4]*m1[2+4*2] + m[3+3*4]*m1[3+4*2];
		
		res[0+4*3] = m[0+0*4]*m1[0+4*3] + m[0+1*4]*m1[1+4*3] + m[0+2*4]*m1[2+4*3] + m[0+3*4]*m1[3+4*3];
		res[1+4*3] = m[1+0*4]*m1[0+4*3] + m[1+1*4]*m1[1+4*3] + m[1+2*4]*m1[2+4*3] + m[1+3*4]*m1[3+4*3];
		res[2+4*3] = m[2+0*4]*m1[0+4*3] + m[2+1*4]*m1[1+4*3] + m[2+2*4]*m1[2+4*3] + m[2+3*4]*m1[3+4*3];
		res[3+4*3] = m[3+0*4]*m1[0+4*3] + m[3+1*4]*m1[1+4*3] + m[3+2*4]*m1[2+4*3] + m[3+3*4]*m1[3+4*3];
		
		// Counts every full and 4x3 product in LeptonRenderer.MATRIX_MULT_COUNT.
		LeptonRenderer.MATRIX_MULT_COUNT++;
	}
	
	/**
	 * Faster product that assumes both inputs have the bottom row 0,0,0,1: that row is not read
	 * and is written as 0,0,0,1. Every input is copied to locals first, so res may be the same
	 * array as m or m1.
	 */
	public static void multiply4x3(float[] res, float[]m, float[] m1) {
		float m00 = m[0+0*4], m10 = m[1+0*4], m20 = m[2+0*4];
		float m01 = m[0+1*4], m11 = m[1+1*4], m21 = m[2+1*4];
		float m02 = m[0+2*4], m12 = m[1+2*4], m22 = m[2+2*4];
		float m03 = m[0+3*4], m13 = m[1+3*4], m23 = m[2+3*4];
		float m1_00 = m1[0+0*4], m1_10 = m1[1+0*4], m1_20 = m1[2+0*4];
		float m1_01 = m1[0+1*4], m1_11 = m1[1+1*4], m1_21 = m1[2+1*4];
		float m1_02 = m1[0+2*4], m1_12 = m1[1+2*4], m1_22 = m1[2+2*4];
		float m1_03 = m1[0+3*4], m1_13 = m1[1+3*4], m1_23 = m1[2+3*4];

		res[0+0*4] = m00 * m1_00 + m01 * m1_10 + m02 * m1_20;
		res[1+0*4] = m10 * m1_00 + m11 * m1_10 + m12 * m1_20;
		res[2+0*4] = m20 * m1_00 + m21 * m1_10 + m22 * m1_20;
		res[3+0*4] = 0;

		res[0+1*4] = m00 * m1_01 + m01 * m1_11 + m02 * m1_21;
		res[1+1*4] = m10 * m1_01 + m11 * m1_11 + m12 * m1_21;
		res[2+1*4] = m20 * m1_01 + m21 * m1_11 + m22 * m1_21;
		res[3+1*4] = 0;

		res[0+2*4] = m00 * m1_02 + m01 * m1_12 + m02 * m1_22;
		res[1+2*4] = m10 * m1_02 + m11 * m1_12 + m12 * m1_22;
		res[2+2*4] = m20 * m1_02 + m21 * m1_12 + m22 * m1_22;
		res[3+2*4] = 0;

		res[0+3*4] = m00 * m1_03 + m01 * m1_13 + m02 * m1_23 + m03;
		res[1+3*4] = m10 * m1_03 + m11 * m1_13 + m12 * m1_23 + m13;
		res[2+3*4] = m20 * m1_03 + m21 * m1_13 + m22 * m1_23 + m23;
		res[3+3*4] = 1;
		
		LeptonRenderer.MATRIX_MULT_COUNT++;
	}
	
	/**
	 * Builds the adjugate from cofactor expansions, then divides by the determinant. res must
	 * differ from m, because m is still read after res entries are written. For the identity every
	 * cofactor is 0 or 1 and det is 1.
	 */
	public static void inverse(float[] res, float[] m) {	
		res[0] = m[5]*m[10]*m[15] - m[5]*m[14]*m[11] - m[6]*m[9]*m[15] + m[6]*m[13]*m[11] + m[7]*m[9]*m[14] - m[7]*m[13]*m[10];
		res[1] = -m[1]*m[10]*m[15] + m[1]*m[14]*m[11] + m[2]*m[9]*m[15] - m[2]*m[13]*m[11] - m[3]*m[9]*m[14] + m[3]*m[13]*m[10];
		res[2] = m[1]*m[6]*m[15] - m[1]*m[14]*m[7] - m[2]*m[5]*m[15] + m[2]*m[13]*m[7] + m[3]*m[5]*m[14] - m[3]*m[13]*m[6];
		res[3] = -m[1]*m[6]*m[11] + m[1]*m[10]*m[7] + m[2]*m[5]*m[11] - m[2]*m[9]*m[7] - m[3]*m[5]*m[10] + m[3]*m[9]*m[6];
		res[4] = -m[4]*m[10]*m[15] + m[4]*m[14]*m[11] + m[6]*m[8]*m[15] - m[6]*m[12]*m[11] - m[7]*m[8]*m[14] + m[7]*m[12]*m[10];
		res[5] = m[0]*m[10]*m[15] - m[0]*m[14]*m[11] - m[2]*m[8]*m[15] + m[2]*m[12]*m[11] + m[3]*m[8]*m[14] - m[3]*m[12]*m[10];
		res[6] = -m[0]*m[6]*m[15] + m[0]*m[14]*m[7] + m[2]*m[4]*m[15] - m[2]*m[12]*m[7] - m[3]*m[4]*m[14] + m[3]*m[12]*m[6];
		res[7] = m[0]*m[6]*m[11] - m[0]*m[10]*m[7] - m[2]*m[4]*m[11] + m[2]*m[8]*m[7] + m[3]*m[4]*m[10] - m[3]*m[8]*m[6];
		res[8] = m[4]*m[9]*m[15] - m[4]*m[13]*m[11] - m[5]*m[8]*m[15] + m[5]*m[12]*m[11] + m[7]*m[8]*m[13] - m[7]*m[12]*m[9];
		res[9] = -m[0]*m[9]*m[15] + m[0]*m[13]*m[11] + m[1]*m[8]*m[15] - m[1]*m[12]*m[11] - m[3]*m[8]*m[13] + m[3]*m[12]*m[9];
		res[10] = m[0]*m[5]*m[15] - m[0]*m[13]*m[7] - m[1]*m[4]*m[15] + m[1]*m[12]*m[7] + m[3]*m[4]*m[13] - m[3]*m[12]*m[5];
		res[11] = -m[0]*m[5]*m[11] + m[0]*m[9]*m[7] + m[1]*m[4]*m[11] - m[1]*m[8]*m[7] - m[3]*m[4]*m[9] + m[3]*m[8]*m[5];
		res[12] = -m[4]*m[9]*m[14] + m[4]*m[13]*m[10] + m[5]*m[8]*m[14] - m[5]*m[12]*m[10] - m[6]*m[8]*m[13] + m[6]*m[12]*m[9];
		res[13] = m[0]*m[9]*m[14] - m[0]*m[13]*m[10] - m[1]*m[8]*m[14] + m[1]*m[12]*m[10] + m[2]*m[8]*m[13] - m[2]*m[12]*m[9];
		res[14] = -m[0]*m[5]*m[14] + m[0]*m[13]*m[6] + m[1]*m[4]*m[14] - m[1]*m[12]*m[6] - m[2]*m[4]*m[13] + m[2]*m[12]*m[5];
		res[15] = m[0]*m[5]*m[10] - m[0]*m[9]*m[6] - m[1]*m[4]*m[10] + m[1]*m[8]*m[6] + m[2]*m[4]*m[9] - m[2]*m[8]*m[5];

		// Expanding along the first row of m reuses the cofactors already stored in res[0],
		// res[4], res[8] and res[12].
		float det = m[0]*res[0] + m[1]*res[4] + m[2]*res[8] + m[3]*res[12];

		
		for(int i=0; i<16; i++) {
			res[i] /= det;
		}
	}
	
	/**
	 * Returns only the z of the affine transform of point v, skipping the other rows.
	 */
	public static float multiplyByVecZ(float[] m, float[] v) {
		return m[2+0*4]*v[0] + m[2+1*4]*v[1] + m[2+2*4]*v[2] + m[2+3*4];
	}

	public static float multiplyByVecY(float[] m, float[] v) {
		return m[1+0*4]*v[0] + m[1+1*4]*v[1] + m[1+2*4]*v[2] + m[1+3*4];
	}
	
	public static float multiplyByXYZ_Y(float[] m, float xyz0, float xyz1, float xyz2) {
		return m[1+0*4]*xyz0 + m[1+1*4]*xyz1 + m[1+2*4]*xyz2 + m[1+3*4];
	}

	public static float multiplyByXYZ_Z(float[] m, float xyz0, float xyz1, float xyz2) {
		return m[2+0*4]*xyz0 + m[2+1*4]*xyz1 + m[2+2*4]*xyz2 + m[2+3*4];
	}

	/**
	 * Full 4x4 product using vec[3] as w, so direction vectors can pass w=0 and skip translation.
	 */
	public static void multiplyByVec4(float[] res, float[] m, float[] vec) {
		res[0] = m[0+0*4]*vec[0] + m[0+1*4]*vec[1] + m[0+2*4]*vec[2] + m[0+3*4]*vec[3];
		res[1] = m[1+0*4]*vec[0] + m[1+1*4]*vec[1] + m[1+2*4]*vec[2] + m[1+3*4]*vec[3];
		res[2] = m[2+0*4]*vec[0] + m[2+1*4]*vec[1] + m[2+2*4]*vec[2] + m[2+3*4]*vec[3];
		res[3] = m[3+0*4]*vec[0] + m[3+1*4]*vec[1] + m[3+2*4]*vec[2] + m[3+3*4]*vec[3];
	}

	/**
	 * Divides by the transformed w. With a matrix from loadPerspective w is -z, so a point at z=-2
	 * has its x, y and z halved.
	 */
	public static void multiplyProjectionByVec3(float[] res, float[] m, float[] vec) {
		float div = m[3+0*4]*vec[0] + m[3+1*4]*vec[1] + m[3+2*4]*vec[2] + m[3+3*4];
		res[0] = (m[0+0*4]*vec[0] + m[0+1*4]*vec[1] + m[0+2*4]*vec[2] + m[0+3*4]) / div;
		res[1] = (m[1+0*4]*vec[0] + m[1+1*4]*vec[1] + m[1+2*4]*vec[2] + m[1+3*4]) / div;
		res[2] = (m[2+0*4]*vec[0] + m[2+1*4]*vec[1] + m[2+2*4]*vec[2] + m[2+3*4]) / div;
	}
	
	public static void multiplyProjectionByXYZ(float[] res, float[] m, float x, float y, float z) {
		float div = m[3+0*4]*x + m[3+1*4]*y + m[3+2*4]*z + m[3+3*4];
		res[0] = (m[0+0*4]*x + m[0+1*4]*y + m[0+2*4]*z + m[0+3*4]) / div;
		res[1] = (m[1+0*4]*x + m[1+1*4]*y + m[1+2*4]*z + m[1+3*4]) / div;
		res[2] = (m[2+0*4]*x + m[2+1*4]*y + m[2+2*4]*z + m[2+3*4]) / div;
	}

	// fast matrix multiplied by vector (Matrix 3x3, Vector x,y,z)  not projective
	public static void matMulInverseNP(float x, float y, float z, float[] m, float[] result, int position) {
		result[position + 0] = m[0 + 0 * 4] * x + m[1 + 0 * 4] * y + m[2 + 0 * 4] * z;
		result[position + 1] = m[0 + 1 * 4] * x + m[1 + 1 * 4] * y + m[2 + 1 * 4] * z;
		result[position + 2] = m[0 + 2 * 4] * x + m[1 + 2 * 4] * y + m[2 + 2 * 4] * z;
	}

	/**
	 * Integer.toHexString prints negative values in two's complement, so -1 gives "ffffffff".
	 */
	public static String decimalToHexString(int number) {
		String hex = "";
		if(number < 0) {
			hex = Integer.toHexString(number);
		} else {
			hex = Integer.toHexString(number);
		}
		return hex;
	}
	
	/**
	 * Truncates toward zero to three decimals and left-pads with spaces for column alignment. For
	 * 3.14159: (int)3141.59 is 3141, giving " 3.141", then two more spaces because it is at most
	 * 10 and at most 100. Values closer to zero than 0.001 print as "   0.000".
	 */
	private static String fToS(float f) {
		String val;
		
		if(Math.abs(f) < 0.001f) {
			val = "   0.000";
		}
		else {
			float truncated = (int)(f * 1000.0f)/1000.0f;
			val = " " + truncated;
			
			if(truncated <= 10) {
				val = " " + val;
			}
			
			if(truncated <= 100) {
				val = " " + val;
			}
		}
		
		return val;
	}
	
	/**
	 * Logs one row per line by stepping across the columns, so the output reads as the matrix is
	 * written on paper, not in array order.
	 */
	public static void printMatrix(String name, float[] m) {
		Log.d(TAG, name); 
		Log.d(TAG, fToS(m[0+0*4]) + fToS(m[0+1*4]) + fToS(m[0+2*4]) + fToS(m[0+3*4]));
		Log.d(TAG, fToS(m[1+0*4]) + fToS(m[1+1*4]) + fToS(m[1+2*4]) + fToS(m[1+3*4]));
		Log.d(TAG, fToS(m[2+0*4]) + fToS(m[2+1*4]) + fToS(m[2+2*4]) + fToS(m[2+3*4]));
		Log.d(TAG, fToS(m[3+0*4]) + fToS(m[3+1*4]) + fToS(m[3+2*4]) + fToS(m[3+3*4]));
	}
		
	/**
	 * The quad lies in the node's local z=0 plane, centred on the origin with the given width and
	 * height. The hit rectangle bounds are in texture coordinates, where 0..1 spans the quad.
	 * outTextureInfo receives u and v and, inside the rectangle, the hit distance in local units.
	 */
	public static boolean rayIntersectsQuad(float[] outTextureInfo, float width, float height, float hitRectangleXMin, float hitRectangleYMin, float hitRectangleXMax, float hitRectangleYMax, float[] worldTransformMatrOfContainingNode, float[] rayOriginWorld, float[] rayEndWorld, boolean debug) {
		inverse(inverseWorldTransform, worldTransformMatrOfContainingNode);
		boolean intersect = false;
		
		// Both ray points go through the inverse transform, so the segment between them gives the
		// local direction, including any scale.
		multiplyByVec3(rayOriginLocal, inverseWorldTransform, rayOriginWorld, 0);
		multiplyByVec3(rayEndLocal, inverseWorldTransform, rayEndWorld, 0);
		
		vec3Subtract(rayDirection, rayEndLocal, rayOriginLocal);
		// Solves origin.z + t*dir.z = 0; t counts lengths of the origin-to-end segment, so t
		// between 0 and 1 means the hit lies between the two points.
		float t = -vec3DotProduct(planeNormal, rayOriginLocal) / vec3DotProduct(planeNormal, rayDirection);

		vec3MultByScalar(scaledDirection, rayDirection, t);
		vec3Add(intersection, scaledDirection, rayOriginLocal);
				
		// u grows with x and v grows as y falls. With width 2 and a hit at x=0.5, u is (0.5+1)/2 =
		// 0.75; with height 2 and y=0.5, v is 1-0.75 = 0.25.
		outTextureInfo[0] = (intersection[0]+0.5f*width)/width;
		outTextureInfo[1] = 1-(intersection[1]+0.5f*height)/height;

		if(outTextureInfo[0] >= hitRectangleXMin && outTextureInfo[0] <= hitRectangleXMax &&
				outTextureInfo[1] >= hitRectangleYMin && outTextureInfo[1] <= hitRectangleYMax) {
			// Length of t times the local direction, that is the distance from the local origin to
			// the hit point; it is stored even when t is negative.
			outTextureInfo[2] = vec3Length(scaledDirection);
			
			if(t >= 0) {
				// region hit, in forward ray direction
				intersect = true;
			}
		}
		
		return intersect;
	}
	
	/**
	 * p1, p2 and p3 define the plane; p4 only sets the second edge of the inside test. t is
	 * measured along the unit direction and its sign is not tested, so the result depends only on
	 * where the line meets the plane.
	 */
	public static boolean rayIntersectsArbitraryQuad(float[]p1, float[]p2, float[]p3, float[] p4, float[] rayOriginWorld, float[] rayEndWorld) {
		float p1x = p1[0];
		float p1y = p1[1];
		float p1z = p1[2];
		float p2x = p2[0];
		float p2y = p2[1];
		float p2z = p2[2];
		float p3x = p3[0];
		float p3y = p3[1];
		float p3z = p3[2];
		
		// a, b and c are the components of the cross product of the edges, i.e. the plane normal,
		// and d puts p1 on the plane.
		float a = p1y * (p2z - p3z) + p2y * (p3z - p1z) + p3y * (p1z - p2z);
		float b = p1z * (p2x - p3x) + p2z * (p3x - p1x) + p3z * (p1x - p2x);
		float c = p1x * (p2y - p3y) + p2x * (p3y - p1y) + p3x * (p1y - p2y);
		float d = -(p1x * (p2y * p3z - p3y * p2z) + p2x * (p3y * p1z - p1y * p3z) + p3x * (p1y * p2z - p2y * p1z));
		
		vec3Subtract(diffVec, rayEndWorld, rayOriginWorld);
		vec3Normalize(unitDirection, diffVec);
		
		// plane: ax + by + cz + d = 0
		float t = -(a*rayOriginWorld[0]+b*rayOriginWorld[1]+c*rayOriginWorld[2]+d)/(a*unitDirection[0]+b*unitDirection[1]+c*unitDirection[2]);
		
		unitDirection[0] = rayOriginWorld[0] + t*unitDirection[0];
		unitDirection[1] = rayOriginWorld[1] + t*unitDirection[1];
		unitDirection[2] = rayOriginWorld[2] + t*unitDirection[2];
				
		// this is the intersection point in 3d of the plane of the quad, test if it is within quad
		vec3Subtract(diffVec, unitDirection, p1);

		// the projection on an unnormalized edge is compared against the edge's squared length
		vec3Subtract(sideVec, p2, p1);
		// Projecting onto an unnormalised edge gives |edge| times the distance along it, so it
		// lies within 0..|edge| squared exactly when the point falls between the edge's ends. For
		// p1=(0,0,0), p2=(2,0,0) and a hit at (1,0.5,0), yy1 is 2 and yy2 is 4, which passes.
		float yy1 = vec3DotProduct(diffVec, sideVec);
		float yy2 = vec3DotProduct(sideVec, sideVec);
		if(yy1 < 0 || yy1 > yy2) {
			return false;
		}
		// The two projection checks bound the point exactly when p1p2 and p1p4 are perpendicular,
		// as in a rectangle.
		vec3Subtract(sideVec, p4, p1);		

		yy1 = vec3DotProduct(diffVec, sideVec);
		yy2 = vec3DotProduct(sideVec, sideVec);
		if(yy1 < 0 || yy1 > yy2) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * S1 is a corner and S2, S3 its two neighbours, so the accepted area is spanned by S1S2 and
	 * S1S3. debug logs the inputs and the hit point.
	 */
	public static boolean intersectRayWithSquare(float[]S1, float[]S2, float[]S3, float[] pOrigin, float[] pEnd, boolean debug) {
		boolean retVal = true;
				
		if(debug) {
			Log.w(TAG, "pos=" + pOrigin[0] + " " + pOrigin[1] + " " + pOrigin[2] + " dir=" + pEnd[0] + " " + pEnd[1] + " " + pEnd[2]);
			Log.w(TAG, "S1=" + S1[0] + " " + S1[1] + " " + S1[2]);
			Log.w(TAG, "S2=" + S2[0] + " " + S2[1] + " " + S2[2]);
			Log.w(TAG, "S3=" + S3[0] + " " + S3[1] + " " + S3[2]);
		}
		
		vec3Subtract(edge21, S2, S1);
		vec3Subtract(edge31, S3, S1);
		
		vec3CrossProduct(faceNormal, edge21, edge31);
		
		// rayDir runs from end to origin, but the line is the same, so t changes sign while the
		// hit point stays put.
		vec3Subtract(rayDir, pOrigin, pEnd);
		
		float NdotR = vec3DotProduct(faceNormal, rayDir);
		
		// parallel rays are not special-cased; the bounds test below rejects them

		vec3Subtract(diffVec, pOrigin, S1);
		float t = -vec3DotProduct(faceNormal, diffVec) / NdotR;
		hitPoint[0] = pOrigin[0] + t * rayDir[0];
		hitPoint[1] = pOrigin[1] + t * rayDir[1];
		hitPoint[2] = pOrigin[2] + t * rayDir[2];
		
		if(debug) {
			Log.w(TAG, "M=" + hitPoint[0] + " " + hitPoint[1] + " " + hitPoint[2] + " t=" + t);
		}
		
		vec3Subtract(diffToM, hitPoint, S1);
		// u and v are projections onto unnormalised edges and are compared with the squared edge
		// lengths, as in rayIntersectsArbitraryQuad; the test bounds the point exactly only for
		// perpendicular edges.
		float u = vec3DotProduct(diffToM, edge21);
		float v = vec3DotProduct(diffToM, edge31);
		
		float u_rect = vec3DotProduct(edge21, edge21);
		float v_rect = vec3DotProduct(edge31, edge31);
		
		if(u >= 0.f && u <= u_rect && v >= 0.f && v <= v_rect) {
			retVal = true;
		}
		else {
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * Reads the 3x3 rotation at offset in column-major order and writes three angles in degrees.
	 * sy is the length of the first column's first two entries; for the identity it is 1 and all
	 * three angles are 0.
	 */
	public static void rotationMatrixToEulerAngles(float[]res, float[] m, int offset) {
		float sy = (float)Math.sqrt(m[0 + offset] * m[0 + offset] + m[1 + offset] * m[1 + offset]);
        // When sy is near zero two rotations share one axis, so the third angle is fixed at 0 and
        // the middle one is read from other entries.
        if (sy < 1e-06f) {
			// gimbal lock
			res[0] = (float)Math.atan2(-m[2+offset], sy);
			res[1] = (float)Math.atan2(-m[9+offset], m[5+offset]);
			res[2] = 0;

		} else {
			res[0] = (float)Math.atan2(-m[2+offset], sy);
			res[1] = (float)Math.atan2(m[6+offset], m[10+offset]);
			res[2] = (float)Math.atan2(m[1+offset], m[0+offset]);
		}
        
        // radians to degrees
        res[0] *= 57.29578f;
        res[1] *= 57.29578f;
        res[2] *= 57.29578f;
	}
	
	/**
	 * Rotates vec about the axis (x,y,z) by degrees with the same matrix as loadRotateNew, applied
	 * to a column vector. output must not be vec, because output[0] is written before vec[0] is
	 * read again.
	 */
	public static void vec3RotateAround(float[]output, float[]vec, float degrees, float x, float y, float z) {
		// Angles within 0.1 of a multiple of 360, such as 360.05 or -720, copy vec unchanged and
		// skip the trigonometry.
		if(Math.abs(degrees%360.0)<0.1) {
			output[0] = vec[0]; 
			output[1] = vec[1]; 
			output[2] = vec[2];
		} else {
	        float s = (float)Math.sin(degrees*Lepton.DEG_TO_RAD);
	        float c = (float)Math.cos(degrees*Lepton.DEG_TO_RAD);

	        float longV = (float)Math.sqrt(x*x + y*y + z*z);
	        
	        float xn = x / longV;
	        float yn = y / longV;
	        float zn = z / longV;

	        output[0] = vec[0] * (xn * xn * (1 - c) + c) + vec[1] * (xn * yn * (1 - c) - zn * s) + vec[2] * (xn * zn * (1 - c) + yn * s);
	        output[1] = vec[0] * (xn * yn * (1 - c) + zn * s) + vec[1] * (yn * yn * (1 - c) + c) + vec[2] * (yn * zn * (1 - c) - xn * s);
	        output[2] = vec[0] * (xn * zn * (1 - c) - yn * s) + vec[1] * (yn * zn * (1 - c) + xn * s) + vec[2] * (zn * zn * (1 - c) + c);
		}		        
	}
}
