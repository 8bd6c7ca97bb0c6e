package com.lordedex.gallery.cardboard;

import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PolygonClipper {

	/**
	 * All state is static and shared: setClipping must be called before clipVertices, and
	 * mapVertices reads what the last clipVertices left behind. This is not usable from several
	 * threads at once.
	 */
	static List<float[]> outputPolygon, screenVertices, clipPolygon;
	static boolean clockwise;
	/**
	 * Corners of the unit square as homogeneous points (w = 1) in the order top-left, bottom-left,
	 * bottom-right, top-right. Edges and mapVertices depend on this order.
	 */
	static List<float[]> unitSquare = new ArrayList<float[]>( Arrays.asList(
			new float[] {0.0f, 1.0f, 0.0f, 1.0f}, 
			new float[] {0.0f, 0.0f, 0.0f, 1.0f}, 
			new float[] {1.0f, 0.0f, 0.0f, 1.0f}, 
			new float[] {1.0f, 1.0f, 0.0f, 1.0f}));

	/**
	 * Sutherland-Hodgman clipping: each clip edge a->b filters the current polygon, adding
	 * intersection points where an edge crosses it. Empty input stays empty.
	 */
	private static void clipPolygonEdges() {
		int cpSize = clipPolygon.size();

		for(int i=0; i<cpSize; ++i) {
			int inSize = outputPolygon.size();
			List<float[]> inputPolygon = outputPolygon;
			outputPolygon = new ArrayList<float[]>(inSize);

			float[] a = clipPolygon.get((i+cpSize -1)%cpSize);
			float[] b = clipPolygon.get(i);

			for(int u=0; u < inSize; ++u) {
				float[] vertex1 = inputPolygon.get((u+inSize-1) % inSize);
				float[] vertex2 = inputPolygon.get(u);

				if(isInside(a, b, vertex2)) {
					if(!isInside(a, b, vertex1)) {
						float[] intersection = lineIntersection(a, b, vertex1, vertex2);
						outputPolygon.add(intersection);
					}
					outputPolygon.add(vertex2);
				} else if (isInside(a, b, vertex1)) {
					float[] intersection = lineIntersection(a, b, vertex1, vertex2);
					outputPolygon.add(intersection);
				}
			}
		}
	}

	public static void setClipping(float[] m, boolean isClockwise) {
		float[] clipVertexTo = new float[4];
		clockwise = isClockwise;
		clipPolygon = new ArrayList<float[]>();

		for (float[] vec4 : unitSquare) {
			Matrix.multiplyMV(clipVertexTo, 0, m, 0, vec4, 0);
			// Only x and y are kept. There is no divide by w, so m is expected to be affine in 2D.
			clipPolygon.add(Arrays.copyOfRange(clipVertexTo, 0, 2));
		}
	}
	private static boolean isInside(float[] c0, float[] c1, float[] v0) {
		// Sign of the 2D cross product of (c0-v0) and (c1-v0) gives which side of edge c0->c1 the
		// point lies on. The winding flag flips the test, and points exactly on the edge count as
		// inside only when clockwise.
		float lhs = (c0[0]-v0[0]) * (c1[1]-v0[1]);
		float rhs = (c0[1]-v0[1]) * (c1[0]-v0[0]);
		boolean aboveEdge = clockwise ? lhs <= rhs : lhs > rhs;
		return(aboveEdge);
	}

	private static float[] lerpEdge(float s, float t, float[] E) {
		// E is read at indices 1 to 4 as a flat coordinate array. s interpolates x from E[2]
		// toward E[4], and t interpolates y from E[3] toward E[1].
		float dv15 = (E[4] - E[2]);
		float dv56 = (E[1] - E[3]);

		float[] vt = new float[2];
		vt[0] = E[2] + (dv15 * s);
		vt[1] = E[3] + (dv56 * t);
		return(vt);
	}

	public static float[] clipVertices(float[] inVertices) {
		float[] clipVertexTo = new float[4];
		screenVertices = new ArrayList<float[]>(); // clear vertices

		for (float[] vec4 : unitSquare) {
			Matrix.multiplyMV(clipVertexTo, 0, inVertices, 0, vec4, 0);
			screenVertices.add(Arrays.copyOfRange(clipVertexTo, 0, 2));
		}

		outputPolygon = new ArrayList<float[]>(screenVertices);
		clipPolygonEdges();

		float[] outVertices = null;
		// Result is the clipped polygon flattened to x,y pairs, or null when clipping removed
		// everything.
		if (outputPolygon.size() > 0) {
			outVertices = (float[]) outputPolygon.get(0);	
			for(int k=1; k < outputPolygon.size(); ++k) {
				outVertices = concatArrays(outVertices, outputPolygon.get(k));
			}
		}

		return(outVertices);
	}

	private static float[] concatArrays(float[] f1, float[] f2){
		float[] both = Arrays.copyOf(f1, f1.length + f2.length);
		System.arraycopy(f2, 0, both, f1.length, f2.length);
		return(both);
	}

	private static float[] lineIntersection(float[] a1, float[] b1, float[] a2, float[] b2) {
		float A1 = b1[1] - a1[1];
		float B1 = a1[0] - b1[0];
		float C1 = (A1 * a1[0]) + (B1 * a1[1]);

		float A2 = b2[1] - a2[1];
		float B2 = a2[0] - b2[0];
		float C2 = (A2 * a2[0]) + (B2 * a2[1]);
		// Parallel lines give det 0 and therefore infinite or NaN coordinates. Callers reach this
		// only when an edge crosses the clip line.
		float det = (A1*B2) - (A2*B1);

		float[] intersectionPoint = new float[2];
		intersectionPoint[0] = ((B2*C1) - (B1*C2)) / det;
		intersectionPoint[1] = ((A1*C2) - (A2*C1)) / det;
		return(intersectionPoint);
	}

	// Distance from P to segment VW, relative to the segment length.
	private static float distanceToSegment(float[] V, float[] W, float[] P) {
		float l2 = ((W[0] - V[0]) * (W[0] - V[0])) + ((W[1] - V[1]) * (W[1] - V[1]));
		// Projection parameter clamped to [0,1] so the nearest point stays on the segment. A
		// zero-length segment divides by zero.
		float t = (((P[0] - V[0])*(W[0] - V[0])) + ((P[1] - V[1])*(W[1] - V[1]))) / l2;
		t = t > 1 ? 1 : (t < 0 ? 0 : t);
		float[] y = new float[] {V[0] + (t * (W[0] - V[0])), V[1] + (t * (W[1] - V[1]))};
		float dx = y[0] - P[0];
		float dy = y[1] - P[1];
		// Dividing the squared distance by l2 makes the result a fraction of the segment length.
		// E.g. a distance of 1 from a segment of length 4 gives 0.25.
		return((float)Math.sqrt(((dx * dx) + (dy * dy)) / l2));
	}

	public static float[] mapVertices(float[] outVertices) {
		if (outputPolygon.size() == 0) {
			return null;
		} else {
			float alpha, beta;
			float[] vertice;
			float[] Vc = new float[outputPolygon.size() * 2]; // x,y
			float[] v0 = screenVertices.get(0);
			float[] v1 = screenVertices.get(1);
			float[] v2 = screenVertices.get(2);

			for (int i=0; i < outputPolygon.size(); ++i) {
				vertice = outputPolygon.get(i);
				// alpha and beta are the vertex's distance from the two edges meeting at corner
				// v1, as fractions. They act as texture coordinates along those edges.
				alpha = distanceToSegment(v1, v0, vertice);
				beta =  distanceToSegment(v1, v2, vertice);
				float[] Vt = lerpEdge(alpha, beta, outVertices);
				Vc[(i * 2) ] = Vt[0];
				Vc[(i * 2) +1] = Vt[1];
			}
			return(Vc);
		}
	}
}
