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
	private static boolean isInside(float[] edgeStart, float[] edgeEnd, float[] point) {
		// Sign of the 2D cross product of (edgeStart-point) and (edgeEnd-point) gives which side of
		// edge edgeStart->edgeEnd the point lies on. The winding flag flips the test, and points
		// exactly on the edge count as inside only when clockwise.
		float lhs = (edgeStart[0]-point[0]) * (edgeEnd[1]-point[1]);
		float rhs = (edgeStart[1]-point[1]) * (edgeEnd[0]-point[0]);
		boolean aboveEdge = clockwise ? lhs <= rhs : lhs > rhs;
		return(aboveEdge);
	}

	private static float[] lerpEdge(float s, float t, float[] coords) {
		// coords is read at indices 1 to 4 as a flat coordinate array. s interpolates x from
		// coords[2] toward coords[4], and t interpolates y from coords[3] toward coords[1].
		float spanX = (coords[4] - coords[2]);
		float spanY = (coords[1] - coords[3]);

		float[] point = new float[2];
		point[0] = coords[2] + (spanX * s);
		point[1] = coords[3] + (spanY * t);
		return(point);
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
			outVertices = outputPolygon.get(0);	
			for(int k=1; k < outputPolygon.size(); ++k) {
				outVertices = concatArrays(outVertices, outputPolygon.get(k));
			}
		}

		return(outVertices);
	}

	private static float[] concatArrays(float[] first, float[] second){
		float[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return(both);
	}

	private static float[] lineIntersection(float[] start1, float[] end1, float[] start2, float[] end2) {
		float firstA = end1[1] - start1[1];
		float firstB = start1[0] - end1[0];
		float firstC = (firstA * start1[0]) + (firstB * start1[1]);

		float secondA = end2[1] - start2[1];
		float secondB = start2[0] - end2[0];
		float secondC = (secondA * start2[0]) + (secondB * start2[1]);
		// Parallel lines give det 0 and therefore infinite or NaN coordinates. Callers reach this
		// only when an edge crosses the clip line.
		float det = (firstA*secondB) - (secondA*firstB);

		float[] intersectionPoint = new float[2];
		intersectionPoint[0] = ((secondB*firstC) - (firstB*secondC)) / det;
		intersectionPoint[1] = ((firstA*secondC) - (secondA*firstC)) / det;
		return(intersectionPoint);
	}

	// Distance from point to segment start-end, relative to the segment length.
	private static float distanceToSegment(float[] start, float[] end, float[] point) {
		float lengthSquared = ((end[0] - start[0]) * (end[0] - start[0])) + ((end[1] - start[1]) * (end[1] - start[1]));
		// Projection parameter clamped to [0,1] so the nearest point stays on the segment. A
		// zero-length segment divides by zero.
		float t = (((point[0] - start[0])*(end[0] - start[0])) + ((point[1] - start[1])*(end[1] - start[1]))) / lengthSquared;
		t = t > 1 ? 1 : (t < 0 ? 0 : t);
		float[] nearest = new float[] {start[0] + (t * (end[0] - start[0])), start[1] + (t * (end[1] - start[1]))};
		float dx = nearest[0] - point[0];
		float dy = nearest[1] - point[1];
		// Dividing the squared distance by lengthSquared makes the result a fraction of the segment
		// length. E.g. a distance of 1 from a segment of length 4 gives 0.25.
		return((float)Math.sqrt(((dx * dx) + (dy * dy)) / lengthSquared));
	}

	public static float[] mapVertices(float[] outVertices) {
		if (outputPolygon.size() == 0) {
			return null;
		} else {
			float alpha, beta;
			float[] vertex;
			float[] mapped = new float[outputPolygon.size() * 2]; // x,y
			float[] topLeft = screenVertices.get(0);
			float[] bottomLeft = screenVertices.get(1);
			float[] bottomRight = screenVertices.get(2);

			for (int i=0; i < outputPolygon.size(); ++i) {
				vertex = outputPolygon.get(i);
				// alpha and beta are the vertex's distance from the two edges meeting at corner
				// bottomLeft, as fractions. They act as texture coordinates along those edges.
				alpha = distanceToSegment(bottomLeft, topLeft, vertex);
				beta =  distanceToSegment(bottomLeft, bottomRight, vertex);
				float[] point = lerpEdge(alpha, beta, outVertices);
				mapped[(i * 2) ] = point[0];
				mapped[(i * 2) +1] = point[1];
			}
			return(mapped);
		}
	}
}
