package com.brivorio.android.lepton;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GL view: an OpenGL ES 3 surface drawn by Lepton.renderer. CAMERA is the view's camera.
 */
public class LeptonView extends GLSurfaceView {
	public static Camera CAMERA = new Camera();
	/**
	 * 1: the camera orbits CAMERA's point at its distance; 0: it stands at the point.
	 */
	public static int CAMERA_MODE = 1;
	public static float FOVY = 45;

	public LeptonView(Context context) {
		super(context);
		setEGLContextClientVersion(3);
		setRenderer(Lepton.renderer);
	}

	public static class EulerAngles {
		public float th, ph, ps;
	}

	public static class Camera {
		public float x, y, z;
		public float dist = 400;
		public float theta = 0;
		public float phi = 20;

		private float[] m0 = new float[16], m1 = new float[16];

		/**
		 * Sets out to the orientation a fraction t of the way from (th0, ph0, ps0) to (th1, ph1,
		 * ps1) along the shortest rotation between them (quaternion slerp). Angles are in degrees
		 * and build the rotation -th about Y, then ph about X, then ps about Z.
		 */
		public void interpolateByMinAngle(EulerAngles out, float th0, float ph0, float ps0, float th1, float ph1, float ps1, float t) {
			double[] q0 = quaternion(rotation(m0, th0, ph0, ps0)), q1 = quaternion(rotation(m1, th1, ph1, ps1));
			double dot = q0[0] * q1[0] + q0[1] * q1[1] + q0[2] * q1[2] + q0[3] * q1[3];
			if (dot < 0) {
				dot = -dot;
				for (int i = 0; i < 4; i++)
					q1[i] = -q1[i];
			}
			double w0 = 1 - t, w1 = t;
			if (dot < 0.9999) {
				double a = Math.acos(dot);
				w0 = Math.sin((1 - t) * a) / Math.sin(a);
				w1 = Math.sin(t * a) / Math.sin(a);
			}
			double w = w0 * q0[0] + w1 * q1[0], x = w0 * q0[1] + w1 * q1[1], y = w0 * q0[2] + w1 * q1[2], z = w0 * q0[3] + w1 * q1[3];
			double n = Math.sqrt(w * w + x * x + y * y + z * z);
			w /= n; x /= n; y /= n; z /= n;
			// matrix entries (row, column) of the rotation, read back as the three angles
			double m02 = 2 * (x * z + w * y), m22 = 1 - 2 * (x * x + y * y), m12 = 2 * (y * z - w * x);
			double m10 = 2 * (x * y + w * z), m11 = 1 - 2 * (x * x + z * z);
			out.th = (float) Math.toDegrees(Math.atan2(m02, m22));
			out.ph = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -m12))));
			out.ps = (float) Math.toDegrees(Math.atan2(m10, m11));
		}

		private static float[] rotation(float[] m, float th, float ph, float ps) {
			MatrUtil.loadIdentity(m);
			MatrUtil.rotateYApply(m, -th);
			MatrUtil.rotateXApply(m, ph);
			MatrUtil.rotateZApply(m, ps);
			return m;
		}

		/**
		 * w, x, y, z of the rotation in the upper 3x3 of column-major m.
		 */
		private static double[] quaternion(float[] m) {
			double m00 = m[0], m11 = m[5], m22 = m[10], trace = m00 + m11 + m22;
			double m01 = m[4], m02 = m[8], m10 = m[1], m12 = m[9], m20 = m[2], m21 = m[6];
			if (trace > 0) {
				double s = Math.sqrt(trace + 1) * 2;
				return new double[] { s / 4, (m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s };
			} else if (m00 > m11 && m00 > m22) {
				double s = Math.sqrt(1 + m00 - m11 - m22) * 2;
				return new double[] { (m21 - m12) / s, s / 4, (m01 + m10) / s, (m02 + m20) / s };
			} else if (m11 > m22) {
				double s = Math.sqrt(1 + m11 - m00 - m22) * 2;
				return new double[] { (m02 - m20) / s, (m01 + m10) / s, s / 4, (m12 + m21) / s };
			}
			double s = Math.sqrt(1 + m22 - m00 - m11) * 2;
			return new double[] { (m10 - m01) / s, (m02 + m20) / s, (m12 + m21) / s, s / 4 };
		}
	}
}
