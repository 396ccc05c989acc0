/*
 * Stands in, under Robolectric, for the native half of vtm's org.oscim.renderer.GLMatrix (the
 * vtm-jni library, built for Android only). Written from GLMatrix's Java declarations: each matrix
 * is a 4x4 float matrix in column-major order (as OpenGL keeps it) held in one direct ByteBuffer,
 * found by the handle alloc() returns. Use with instrumentedPackages = "org.oscim".
 */
package com.torlenex.android.polarisnavigation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.oscim.renderer.GLMatrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLMatrix.class)
public class ShadowGLMatrix {

	private static final Map<Long, ByteBuffer> MATRICES = new HashMap<>();
	private static long nextHandle = 1;

	private static FloatBuffer m(long ptr) {
		return MATRICES.get(ptr).asFloatBuffer();
	}

	private static float[] read(long ptr) {
		float[] a = new float[16];
		m(ptr).get(a);
		return a;
	}

	private static void write(long ptr, float[] a) {
		m(ptr).put(a, 0, 16);
	}

	/** r = a * b, column-major. */
	private static float[] mul(float[] a, float[] b) {
		float[] r = new float[16];
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 4; row++) {
				float s = 0;
				for (int k = 0; k < 4; k++) {
					s += a[k * 4 + row] * b[col * 4 + k];
				}
				r[col * 4 + row] = s;
			}
		}
		return r;
	}

	private static float[] identity() {
		float[] a = new float[16];
		a[0] = a[5] = a[10] = a[15] = 1;
		return a;
	}

	/** Projects the point (x, y, z, 1) and divides by w; returns {x, y, z}. */
	private static float[] project(float[] a, float x, float y, float z) {
		float w = a[3] * x + a[7] * y + a[11] * z + a[15];
		return new float[]{(a[0] * x + a[4] * y + a[8] * z + a[12]) / w,
				(a[1] * x + a[5] * y + a[9] * z + a[13]) / w,
				(a[2] * x + a[6] * y + a[10] * z + a[14]) / w};
	}

	@Implementation
	protected static synchronized long alloc() {
		long handle = nextHandle++;
		MATRICES.put(handle, ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()));
		write(handle, identity());
		return handle;
	}

	@Implementation
	protected static synchronized void delete(long ptr) {
		MATRICES.remove(ptr);
	}

	@Implementation
	protected static ByteBuffer getBuffer(long ptr) {
		return MATRICES.get(ptr);
	}

	@Implementation
	protected static void set(long ptr, float[] values) {
		write(ptr, values);
	}

	@Implementation
	protected static void get(long ptr, float[] values) {
		m(ptr).get(values, 0, 16);
	}

	@Implementation
	protected static void copy(long ptr, long other) {
		write(ptr, read(other));
	}

	@Implementation
	protected static void identity(long ptr) {
		write(ptr, identity());
	}

	@Implementation
	protected static void mul(long ptr, long rhs) {
		write(ptr, mul(read(ptr), read(rhs)));
	}

	@Implementation
	protected static void smul(long ptr, long lhs, long rhs) {
		write(ptr, mul(read(lhs), read(rhs)));
	}

	@Implementation
	protected static void smulrhs(long ptr, long rhs) {
		write(ptr, mul(read(ptr), read(rhs)));
	}

	@Implementation
	protected static void smullhs(long ptr, long lhs) {
		write(ptr, mul(read(lhs), read(ptr)));
	}

	@Implementation
	protected static void strans(long ptr, long other) {
		float[] a = read(other), r = new float[16];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				r[i * 4 + j] = a[j * 4 + i];
			}
		}
		write(ptr, r);
	}

	@Implementation
	protected static void prj(long ptr, float[] vec3) {
		float[] p = project(read(ptr), vec3[0], vec3[1], vec3[2]);
		System.arraycopy(p, 0, vec3, 0, 3);
	}

	@Implementation
	protected static void prj3D(long ptr, float[] vec3, int offset, int cnt) {
		float[] a = read(ptr);
		for (int i = offset * 3; i < (offset + cnt) * 3; i += 3) {
			float[] p = project(a, vec3[i], vec3[i + 1], vec3[i + 2]);
			System.arraycopy(p, 0, vec3, i, 3);
		}
	}

	@Implementation
	protected static void prj2D(long ptr, float[] vec2, int offset, int cnt) {
		prj2D2(ptr, vec2, offset, vec2, offset, cnt);
	}

	@Implementation
	protected static void prj2D2(long ptr, float[] src, int srcOffset, float[] dst, int dstOffset, int cnt) {
		float[] a = read(ptr);
		for (int i = 0; i < cnt; i++) {
			int s = (srcOffset + i) * 2, d = (dstOffset + i) * 2;
			float[] p = project(a, src[s], src[s + 1], 0);
			dst[d] = p[0];
			dst[d + 1] = p[1];
		}
	}

	/** Rotation by an angle in degrees about the axis (x, y, z). */
	@Implementation
	protected static void setRotation(long ptr, float angle, float x, float y, float z) {
		float[] r = identity();
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		if (len > 0) {
			x /= len;
			y /= len;
			z /= len;
		}
		float s = (float) Math.sin(Math.toRadians(angle)), c = (float) Math.cos(Math.toRadians(angle)), nc = 1 - c;
		r[0] = x * x * nc + c;
		r[1] = y * x * nc + z * s;
		r[2] = x * z * nc - y * s;
		r[4] = x * y * nc - z * s;
		r[5] = y * y * nc + c;
		r[6] = y * z * nc + x * s;
		r[8] = x * z * nc + y * s;
		r[9] = y * z * nc - x * s;
		r[10] = z * z * nc + c;
		write(ptr, r);
	}

	/** Scale by (sx, sy, sz), then translate by (tx, ty, tz). */
	private static void scaleTranslate(long ptr, float sx, float sy, float sz, float tx, float ty, float tz) {
		float[] r = identity();
		r[0] = sx;
		r[5] = sy;
		r[10] = sz;
		r[12] = tx;
		r[13] = ty;
		r[14] = tz;
		write(ptr, r);
	}

	@Implementation
	protected static void setScale(long ptr, float x, float y, float z) {
		scaleTranslate(ptr, x, y, z, 0, 0, 0);
	}

	@Implementation
	protected static void setTranslation(long ptr, float x, float y, float z) {
		scaleTranslate(ptr, 1, 1, 1, x, y, z);
	}

	/** Translation by (tx, ty) with x and y scaled by scale. */
	@Implementation
	protected static void setTransScale(long ptr, float tx, float ty, float scale) {
		scaleTranslate(ptr, scale, scale, 1, tx, ty, 0);
	}

	@Implementation
	protected static void setValueAt(long ptr, int pos, float value) {
		m(ptr).put(pos, value);
	}

	/** A small depth offset, as glPolygonOffset would give: the z scale grows with delta. */
	@Implementation
	protected static void addDepthOffset(long ptr, int delta) {
		FloatBuffer b = m(ptr);
		b.put(10, b.get(10) * (1 + delta * 1e-6f));
	}
}
