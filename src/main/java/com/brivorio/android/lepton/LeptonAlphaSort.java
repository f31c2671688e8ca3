/*
 * Depth-sorts the triangles of transparent batches so they can be drawn back to front, and then
 * draws them. Each frame alphaSort snapshots the batch matrices and, in parallel mode, swaps
 * paired arrays (tri0/tri1, sortedBatch0/1, vertexArray0/1) and starts a low-priority thread, so
 * one result is drawn while the next is built; otherwise it sorts on the calling thread. The
 * sorter projects every triangle (prepareTri), sorts by depth (qsortZ), corrects overlapping pairs
 * (secondaryAlphaSort, edgeIntersection) and sorts again, then groups the result into SortedBatch
 * runs that renderSorted draws. Threads share static state, coordinated by RELOAD_INDEX_BUFFER,
 * VERTEX_BUFFER_PREPARED and ALPHA_BUFFER_READY, while stop sets ALPHA_SORT_STOPPED, which every
 * long loop polls so it can return early.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

// Performs slow alpha sort in the background
// when main thread is rendering opaque triangles
public class LeptonAlphaSort implements Runnable {
    /**
     * When true the sorter copies the sorted triangles' vertices into its own array and
     * renderSorted draws them from a dedicated vertex buffer object.
     */
    public static boolean USE_VERTEX_BUFFER = true;
    /**
     * renderSorted checks USE_VERTEX_BUFFER first, so the index-buffer path is taken only when
     * that flag is false.
     */
    public static boolean USE_INDEX_BUFFER = false;
    /**
     * Copied from USE_VERTEX_BUFFER once, at class initialization, so later changes to that flag
     * are not reflected here.
     */
    public static boolean NEVER_USE_INDEX_BUFFER = USE_VERTEX_BUFFER;
    public static boolean TRACE = false;
    public static boolean SHORT_TRACE = false;
    /**
     * Set while renderIndexSorted or renderVertexSorted issue their draw calls and reset once
     * their batch loop completes.
     */
    public static boolean RENDERING_ALPHA = false;
    /**
     * Handoff flag between threads: set when a new sorted vertex or index array is ready, cleared
     * by the render thread after uploading it; while set, alphaSort starts no new sort.
     */
    private static AtomicBoolean RELOAD_INDEX_BUFFER = new AtomicBoolean();
    /**
     * Set once prepareVertexBuffer has finished; until then renderVertexSorted clears the reload
     * flag and draws nothing.
     */
    private static AtomicBoolean VERTEX_BUFFER_PREPARED = new AtomicBoolean();
    /**
     * run takes no arguments, so alphaSort leaves the batch list and its count here for the sorter
     * thread with procNo 0.
     */
    private static ArrayList<LeptonRenderer.AlphaBatch> BATCHES;
    private static int BATCH_COUNT;
    public static boolean ALPHA_RENDER_IN_PAR = true; // Runs the alpha sort in parallel
    /**
     * alphaSort adds one per call and caps it at 2, and in parallel mode the renderers draw only
     * at 2, so after a stop the result from the second alphaSort call is the first one drawn.
     */
    public static int ALPHA_BUFFER_READY = 0; // 0 after stop, counts up to 2 when a sorted buffer is ready
    /**
     * Set by stop and cleared at the start of the next alphaSort; every per-triangle and per-batch
     * loop checks it and returns early.
     */
    private static boolean ALPHA_SORT_STOPPED = false;
    public static boolean SKIP;
    /**
     * When true, run gives up immediately with probability 0.001, so that frame produces no sorted
     * buffer.
     */
    private static boolean SIMULATE_CRASHES = false;
    private static String TAG = "Lepton";
    /**
     * When true, triangles are keyed by maxZ and only the primary sort runs.
     */
    private static boolean PRIMARY_SORT_ONLY = false;
    /**
     * When true, the pairwise overlap pass of secondaryAlphaSort is split across the available
     * processors.
     */
    private static boolean MULTI_THREAD = false;
    /**
     * 0 for the thread alphaSort starts to run the whole sort; 1 and up for helpers that run one
     * slice of the secondary pass.
     */
    private int procNo;
    /**
     * Slot 0 holds the main sorter and higher slots hold secondary-sort helpers; the Runnables are
     * reused from frame to frame.
     */
    private static LeptonAlphaSort[] alphaSort = new LeptonAlphaSort[4];
    private static Thread[] alphaThread = new Thread[4];
    /**
     * View direction from the previous sort, compared with the current one to estimate how far the
     * view turns before a result is drawn.
     */
    private static float[] prevRotatedUnitVector = new float[3];
    private static float[] thisRotatedUnitVector = new float[3];
    private static float[] temp0 = new float[3];
    private static float[] temp1 = new float[3];
    /**
     * Tolerance for the facing test in parallel mode, equal to twice the sine of the angle between
     * successive view directions.
     */
    private static float dotLimit = 0;
    /**
     * Used only to decide simulated crashes.
     */
    private static Random rand = new Random();

    //-------------- Alpha sort ------------------
    private static class AlphaTri {
        float[] a = new float[3];
        float[] b = new float[3];
        float[] c = new float[3];

        float minX, minY, minZ, maxX, maxY, maxZ;

        /**
         * Key used by qsortZ, which orders by descending key; the secondary pass overwrites it
         * with ranks.
         */
        float sortZ;
        float effectiveAlpha;
        LeptonObject object;
        LeptonMaterial mat;
        int offset; // Offset of the triangle in object.VERTEX_BUFFER
        /**
         * Set to the triangle's position in the sort input and not changed by sorting.
         */
        int index;
    }

    /**
     * A run of consecutive sorted triangles sharing object, material and alpha, drawn with one
     * call; startIndex counts vertices in the sorted vertex array, or ints in indexArray on the
     * index path.
     */
    private static class SortedBatch {
        LeptonObject object;
        LeptonMaterial material;
        int triCount;
        int startIndex;
        float effectiveAlpha;
    }

    /**
     * Capacity of tri0 and tri1, set to twice the triangle count at the last reallocation.
     */
    private static int triAllocated = 0;
    private static AlphaTri[] tri0, tri1;
    /**
     * Array written by the sort in progress; alphaSort flips it between tri0 and tri1.
     */
    private static AlphaTri[] tri = null;
    /**
     * Array whose first renderTrindex entries hold the last finished sort, read by renderSorted
     * and prepareIndexBuffer.
     */
    private static AlphaTri[] renderTri = null;
    private static int renderTrindex = 0;
    private static int trindex = 0;
    public int triCount;
    private static int nswaps = 0;
    /**
     * Slice of the secondary pass given to a helper thread: its first index, its length, and the
     * last index zLimit may return.
     */
    private int count;
    private int start;
    private int totalLim;
    /**
     * maxZ of each triangle by sorted position, copied before sortZ is overwritten with ranks.
     */
    private static float[] maxZs = null;
    /**
     * Suffix maximum: maxMaxZs[i] is the largest maxZ from i to the end, so it never grows as i
     * grows, which lets zLimit binary-search it.
     */
    private static float[] maxMaxZs = null;
    private static int[] next = null; // skip targets for the secondary sort
    public int culledCount;
    private static int frameNo = 0;
    /**
     * All sorter threads join this group, so activeCount tells alphaSort whether a sort is still
     * running.
     */
    private static ThreadGroup group = new ThreadGroup("alpha-sort");
    /**
     * sortedBatch is the list being built by the sorter; SORTED_BATCH is the list
     * renderVertexSorted draws; both point at one of the two backing arrays below.
     */
    private static SortedBatch[] sortedBatch = null;
    private static SortedBatch[] SORTED_BATCH = null;
    private static SortedBatch[] sortedBatch0 = new SortedBatch[1024];
    private static SortedBatch[] sortedBatch1 = new SortedBatch[1024];
    private static int batchCount = 0;
    /**
     * Three ints per triangle, each the vertex index of one corner in the owning object's buffer.
     */
    private static int[] indexArray = new int[3 * 1024 * 4];
    private static int indexCount = 0;
    /**
     * OpenGL buffer name for the index path; 0 means no buffer has been generated.
     */
    private static int[] indexBufferObject = new int[1];
    /**
     * Capacity of the current GPU buffer: the index path stores it in bytes, the vertex path in
     * floats.
     */
    private static int[] allocatedBufferLength = new int[1];
    /**
     * Eight floats per vertex and 24 per triangle, so each initial array holds 1024 * 96 / 24 =
     * 4096 triangles.
     */
    private static float[] vertexArray = null;
    /**
     * Snapshot of the sorter's output taken by getRenderVertexSortedParams, so drawing uses the
     * counts that match the uploaded data.
     */
    private static float[] VERTEX_ARRAY = null;
    private static int VERTEX_COUNT = 0;
    private static int VERTEX_BATCH_COUNT = 0;
    private static float[] vertexArray0 = new float[1024 * 96];
    private static float[] vertexArray1 = new float[1024 * 96];
    private static int vertexCount = 0;
    /**
     * Reset to 0 by releaseVBO, which makes renderVertexSorted generate a new buffer at its next
     * upload.
     */
    private static int[] vertexBufferObject = new int[1]; // for the sorted alpha triangle vertices

    /**
     * Modes 0 and 2 turn on both sorting and background sorting, mode 1 turns both off, and other
     * values are logged and ignored.
     */
    public static void setAlphaSortMode(int m) {
        if (m < 0 || m > 2) {
            Log.e(TAG, "Invalid alpha sort mode: " + m);
            return;
        }
        Lepton.USE_ALPHA_SORT = m != 1;
        ALPHA_RENDER_IN_PAR = Lepton.USE_ALPHA_SORT;
    }

    public LeptonAlphaSort(int n) {
        // frameNo is static, so building any sorter object resets the shared count of finished
        // sorts.
        procNo = n;
        frameNo = 0;
    }

    public static void release() {
        // With tri null, the next initialize allocates new tri0 and tri1 arrays whatever the
        // triangle count.
        tri = null;
        maxZs = null;
        maxMaxZs = null;
        next = null;
        releaseVBO();
    }

    /**
     * Calls OpenGL, so it belongs on the thread that owns the GL context.
     */
    public static void releaseVBO() {
        if (vertexBufferObject[0] != 0) {
            GLES20.glDeleteBuffers(1, vertexBufferObject, 0);
        }
        vertexBufferObject[0] = 0;

        Log.e(TAG, "LeptonAlphaSort VBO released");
    }


    /**
     * Thread 0 runs the whole sort; the others run one slice of the secondary pass given by start,
     * count and totalLim.
     */
    public void run() {
        try {
            if (SIMULATE_CRASHES && rand.nextFloat() < 0.001f) {
                Log.e(TAG, "********************************* Thread " + procNo + " crashed **********************");
                return;
            }
            if (TRACE)
                Log.e(TAG, "Thread " + procNo + " started");

            if (procNo == 0) // Thread running in parallel with the main openGL render thread
                alphaSortInThread(BATCHES, BATCH_COUNT);
            else // Threads which are spawned by above thread
                mainLoop(start, count, totalLim);

            // Groups the finished sort into batches and copies their vertices, reading the static
            // tri and trindex, unless a stop arrived meanwhile.
            if (USE_VERTEX_BUFFER && !ALPHA_SORT_STOPPED)
                prepareVertexBuffer(tri, trindex);

            if (TRACE)
                Log.e(TAG, "Thread " + procNo + " ended");
        }
        catch (Exception e) {
            // Any exception ends the thread after printing, so no new buffer is published for that
            // frame.
            e.printStackTrace(System.out);
        }
    }

    /**
     * Clearing the reload flag keeps a stale array from being uploaded, and zeroing the ready
     * counter keeps the renderers idle until two more alphaSort calls.
     */
    public static void stop() {
        ALPHA_BUFFER_READY = 0;
        ALPHA_SORT_STOPPED = true;
        frameNo = 0;
        RELOAD_INDEX_BUFFER.set(false);
    }

    /**
     * Called once per frame with the batches to sort; in parallel mode it hands the last result to
     * the render side, swaps arrays and starts a sorter thread, otherwise it sorts synchronously.
     */
    public static boolean alphaSort(ArrayList<LeptonRenderer.AlphaBatch> batches, int count) {

        if (ALPHA_SORT_STOPPED) {
            // A sort requested after stop must run, so the flag its loops poll is cleared here.
            ALPHA_SORT_STOPPED = false;
        }

        if (TRACE)
            Log.w(TAG, "---------------- new frame alphaSort called ---- batches.size=" + batches.size() + " count=" + count + " ALPHA_RENDER_IN_PAR=" + ALPHA_RENDER_IN_PAR);

        // Runs before the swap because a reallocation replaces tri0 and tri1, points tri at tri0
        // and clears renderTri.
        initialize(batches, count);

        if (ALPHA_RENDER_IN_PAR) {
            // There is already a sort ongoing so return
            if(group.activeCount() > 0 && ALPHA_BUFFER_READY == 2) {
                if (TRACE)
                    Log.w(TAG, "*******************Skip activeCount=" + group.activeCount() + " ALPHA_BUFFER_READY=" + ALPHA_BUFFER_READY);
                return ALPHA_BUFFER_READY == 2;
            }

            // After a stop: first call 0 to 1, second call 1 to 2, then it stays at 2.
            ALPHA_BUFFER_READY++;
            if (ALPHA_BUFFER_READY > 2)
                ALPHA_BUFFER_READY = 2;

            // The previous buffer has not been uploaded by the render thread yet
            if (RELOAD_INDEX_BUFFER.get())
                return true;

            ///////////////////////////////////////////////////////////////////////////////////
            renderTri = tri; // Triangle list to be used in render thread

            renderTrindex = trindex;

            // The array pair is chosen from the tri array before the swap below: when tri is tri0,
            // the coming sort fills tri1 while its batches and vertices go to sortedBatch0 and
            // vertexArray0, and the reverse when tri is tri1.
            if (USE_VERTEX_BUFFER) {
                SORTED_BATCH = sortedBatch;
                if (tri == tri0) {
                    sortedBatch = sortedBatch0;
                    vertexArray = vertexArray0;
                } else {
                    sortedBatch = sortedBatch1;
                    vertexArray = vertexArray1;
                }
            }
            if (USE_INDEX_BUFFER) {
                SORTED_BATCH = sortedBatch;
                if (tri == tri0)
                    sortedBatch = sortedBatch0;
                else
                    sortedBatch = sortedBatch1;
            }
            ///////////////////////////////////////////////////////////////////////////////////

            if (tri == tri0)
                tri = tri1;
            else
                tri = tri0;

            BATCHES = batches; // save for other threads
            BATCH_COUNT = count;

            // Builds the index batches from renderTri, the previous result, on this thread before
            // the new sorter starts.
            if (USE_INDEX_BUFFER)
                prepareIndexBuffer();

            if (alphaSort[0] == null)
                alphaSort[0] = new LeptonAlphaSort(0);

            // A new Thread is made each frame, placed in group so activeCount sees it, at minimum
            // priority to leave time for rendering.
            alphaThread[0] = new Thread(group, alphaSort[0]);
            alphaThread[0].setPriority(Thread.MIN_PRIORITY);
            alphaThread[0].start();
        } else {
            // Synchronous path: no arrays are swapped, and the renderer draws this frame's result
            // straight from tri.
            alphaSortInThread(batches, count);

            renderTri = tri;
            renderTrindex = trindex;
        }
        return true;
    }

    /**
     * Reads the array being sorted by sorted position, not the one being drawn.
     */
    private static float maxZ(int i) {
        AlphaTri a = tri[i];

        return a.maxZ;
    }

    private static float minZ(int i) {
        AlphaTri a = tri[i];

        return a.minZ;
    }

    /**
     * Sizes the triangle arrays and copies each batch's object matrix into the batch, so the
     * sorter projects with values captured at this call.
     */
    private static void initialize(ArrayList<LeptonRenderer.AlphaBatch> batches, int count) {
        LeptonRenderer.AlphaBatch b;
        int size = 0;
        for (int k = 0; k < count; k++) {
            b = batches.get(k);
            // Batch length counts vertices, three per triangle.
            size += b.length / 3;
            // Get latest matrix
            System.arraycopy(b.object.projectionModelViewMatrix, 0, b.projectionModelViewMatrix, 0, 16);
        }
        // Capacity is doubled on growth: 1000 triangles give 2000 slots in each array, and a later
        // frame with 2000 triangles reallocates to 4000; culled batches are counted too.
        if (tri == null || size >= triAllocated) { // (re)allocate memory for triangles
            tri0 = new AlphaTri[triAllocated = (size * 2)];
            for (int k = 0; k < triAllocated; k++)
                tri0[k] = new AlphaTri();
            tri1 = new AlphaTri[triAllocated];
            for (int k = 0; k < triAllocated; k++)
                tri1[k] = new AlphaTri();
            tri = tri0;
            renderTri = null;
            maxZs = new float[triAllocated];
            maxMaxZs = new float[triAllocated];
            next = new int[triAllocated];
        }
    }

    /**
     * Scratch vector for the facing test, shared by every prepareTri call.
     */
    private static float[] cross = new float[3];

    /**
     * Projects every triangle of the batches that are neither culled nor EHL into tri, records its
     * bounding box, and keeps those not judged to face away in tri[0..trindex).
     */
    private static void prepareTri(ArrayList<LeptonRenderer.AlphaBatch> batches, int count) {
        AlphaTri t;

        if (TRACE)
            Log.d(TAG, "prepareTri count=" + count + " batches.size()=" + batches.size());

        // Returns before trindex is reset, leaving the previous count in place.
        if (count > batches.size())
            return;

        trindex = 0;

        if (ALPHA_RENDER_IN_PAR) {
            LeptonRenderer.AlphaBatch b = batches.get(0);
            // The sorted result is rendered in a later frame, so estimate the
            // view rotation since the previous frame from the first batch.
            thisRotatedUnitVector[0] = b.projectionModelViewMatrix[8];
            // Elements 8, 9 and 10 form the third column of the matrix.
            thisRotatedUnitVector[1] = b.projectionModelViewMatrix[9];
            thisRotatedUnitVector[2] = b.projectionModelViewMatrix[10]; // Column major notation.

            MatrUtil.vec3Normalize(thisRotatedUnitVector, thisRotatedUnitVector);

            float dp = MatrUtil.vec3DotProduct(thisRotatedUnitVector, prevRotatedUnitVector);

            // dotLimit grows with rotation: dp 1 (no turn) gives 0, dp 0 (a right angle, or the
            // zero vector on the first call) gives 2, which no normalized cross product can
            // exceed, so nothing is culled by facing.
            dotLimit = (float) Math.sqrt(1 - (dp * dp)) * 2;
            prevRotatedUnitVector[0] = thisRotatedUnitVector[0];
            prevRotatedUnitVector[1] = thisRotatedUnitVector[1];
            prevRotatedUnitVector[2] = thisRotatedUnitVector[2];
        }

        for (int i = 0; i < count; i++) {
            LeptonRenderer.AlphaBatch b = batches.get(i);

            if (b.culled || b.isEHL)
                continue;

            float pm[] = b.projectionModelViewMatrix;
            float[] v = b.object.VERTEX_BUFFER;

            // Only the first batch's matrix drives the rotation estimate; each batch uses its own
            // matrix below.
            int batchTriCount = b.length / 3; // number of triangles

            for (int i0 = 0; i0 < batchTriCount; i0++) {

                // Checked per triangle so stop takes effect quickly during large scenes.
                if (ALPHA_SORT_STOPPED) // new alpha sort requested
                    return;

                t = tri[trindex];

                t.index = trindex; // Used by secondaryAlpha sort for debugging
                t.mat = b.mat;
                t.object = b.object;
                t.effectiveAlpha = b.effectiveAlpha;
                // Vertex number of the triangle's first corner, three per triangle after the
                // batch's first vertex; the draw paths use it directly.
                t.offset = b.offset + i0 * 3;

                // Now calculate the real position of vertexes, multiplying position of
                // vertexes * projection matrix * model view matrix
                int offset = (b.offset - b.object.vertexIndex) * 8 + i0 * 24;

                MatrUtil.multiplyProjectionByXYZ(t.a, pm, v[offset + 0], v[offset + 1], v[offset + 2]);

                // Every renderer walks the sorted array from its end, so the triangle with the
                // smallest key is drawn first.
                t.a[2] = -t.a[2]; // Negated projected depth
                t.minX = t.maxX = t.a[0];
                t.minY = t.maxY = t.a[1];
                t.minZ = t.maxZ = t.a[2];

                MatrUtil.multiplyProjectionByXYZ(t.b, pm, v[offset + 8], v[offset + 9], v[offset + 10]);

                t.b[2] = -t.b[2];

                // else-if is enough: right after initialization min equals max, and after that a
                // value cannot be both below the minimum and above the maximum.
                if (t.b[0] < t.minX)
                    t.minX = t.b[0];
                else if (t.b[0] > t.maxX)
                    t.maxX = t.b[0];
                if (t.b[1] < t.minY)
                    t.minY = t.b[1];
                else if (t.b[1] > t.maxY)
                    t.maxY = t.b[1];
                if (t.b[2] < t.minZ)
                    t.minZ = t.b[2];
                else if (t.b[2] > t.maxZ)
                    t.maxZ = t.b[2];

                MatrUtil.multiplyProjectionByXYZ(t.c, pm, v[offset + 16], v[offset + 17], v[offset + 18]);

                t.c[2] = -t.c[2];

                if (t.c[0] < t.minX)
                    t.minX = t.c[0];
                else if (t.c[0] > t.maxX)
                    t.maxX = t.c[0];
                if (t.c[1] < t.minY)
                    t.minY = t.c[1];
                else if (t.c[1] > t.maxY)
                    t.maxY = t.c[1];
                if (t.c[2] < t.minZ)
                    t.minZ = t.c[2];
                else if (t.c[2] > t.maxZ)
                    t.maxZ = t.c[2];

                // The primary key is replaced by ranks in secondaryAlphaSort unless
                // PRIMARY_SORT_ONLY holds.
                if (PRIMARY_SORT_ONLY)
                    t.sortZ = t.maxZ;
                else
                    t.sortZ = t.minZ;

                // The negated test also catches NaN depths; these triangles skip the facing test
                // and are always kept.
                if (b.mat.backface || !(t.minZ > -1)) { // Keep triangles of two-sided materials and clipped ones
                    t.index = trindex++;
                    continue;
                }

                // Without advancing trindex the next triangle reuses this slot, so a rejected
                // triangle falls outside tri[0..trindex) and is neither sorted nor drawn.
                if (ALPHA_RENDER_IN_PAR) {
                    // Skip triangles facing away, allowing for the predicted rotation
                    MatrUtil.vec3Subtract(temp0, t.a, t.c);
                    MatrUtil.vec3Subtract(temp1, t.b, t.a);
                    MatrUtil.vec3CrossProduct(cross, temp0, temp1);
                    MatrUtil.vec3Normalize(cross, cross);
                    if (-cross[2] < -dotLimit) {
                        // Push at end
                        t.sortZ = Float.NEGATIVE_INFINITY;
                    } else
                        t.index = trindex++;
                } else {
                    // in non-parallel mode skip by the winding in screen space
                    if ((((t.c[0] - t.a[0]) * (t.b[1] - t.a[1]) - (t.c[1] - t.a[1]) * (t.b[0] - t.a[0])) < 0)) {
                        // Push at end
                        t.sortZ = Float.NEGATIVE_INFINITY;
                    } else
                        t.index = trindex++;
                }
            }
        }
        if (TRACE)
            Log.d(TAG, "trindex=" + trindex);
    }

    /**
     * Returns false only for an empty batch list; stopping returns true with a partial result.
     */
    private static boolean alphaSortInThread(ArrayList<LeptonRenderer.AlphaBatch> batches, int count) {

        if (count == 0)
            return false;

        double t = Lepton.getTime();

        prepareTri(batches, count);
        if (ALPHA_SORT_STOPPED)
            return true;

        if (TRACE)
            Log.d(TAG, "Preparation time=" + (Lepton.getTime() - t));

        // Zero or one triangle is already in order.
        if (trindex > 1) {
            int primaryCount = 0;
            nswaps = 0;

            // Do a primary depth sort only
            qsortZ(0, trindex - 1);

            if (ALPHA_SORT_STOPPED)
                return true;

            // Swap counts are kept only for the trace log.
            primaryCount = nswaps;

            nswaps = 0;
            if (!PRIMARY_SORT_ONLY) {
                // Overlapping triangles may still be in the wrong order,
                // so resolve them pairwise and sort again.
                secondaryAlphaSort(trindex);
                if (ALPHA_SORT_STOPPED)
                    return true;
                qsortZ(0, trindex - 1);
            }

            if (TRACE)
                Log.d(TAG, "MULTI_THREAD=" + MULTI_THREAD + " trindex=" + trindex + " primary swaps=" + primaryCount + " secondary swaps=" + nswaps + " time=" + (Lepton.getTime() - t));
        }
        // Counts finished sorts; stop and the constructor reset it.
        frameNo++;

        return true;
    }

    // Selects the appropriate limit for the z sort, ignoring future z-values
    private static int zLimit(int start, int end, float z) {
        if (maxMaxZs[start] < z)
            return start;
        if (maxMaxZs[end] > z)
            return end;

        // do a binary search
        while (start < end - 1) {
            int mid = (start + end) / 2;
            if (maxMaxZs[mid] > z)
                start = mid;
            else
                end = mid;
        }
        return end;
    }

    /**
     * Expects tri sorted by descending key; ranks the triangles, then for each one looks for a
     * later overlapping triangle that must come before it and re-keys it, after which the caller
     * sorts again.
     */
    private static void secondaryAlphaSort(int count) {
        int start = 0;
        int limit = count - 1;

        float previousMaxZ = Float.NEGATIVE_INFINITY;
        float runningMaxZ = previousMaxZ;

        // Initialize running maximum of maxZ and the rank of each triangle
        for (int i = limit; i >= 0; i--) {
            // Walked backwards so maxMaxZs accumulates the suffix maximum.
            float z = tri[i].maxZ;
            maxZs[i] = z;
            if (z > runningMaxZ)
                runningMaxZ = z;

            maxMaxZs[i] = runningMaxZ;
            // Ranks reproduce the current order: with 5 triangles, positions 0 to 4 get keys 5, 4,
            // 3, 2, 1.
            tri[i].sortZ = 1 + (limit - i);
        }

        for (int i = 0; i < count; i++) {
            float z = maxZs[i];

            // A drop in maxZ starts a new run, so within each run maxZ never decreases.
            if (previousMaxZ > z)
                start = i;
            previousMaxZ = z;
            // next[i] is the first index of the run of non-decreasing maxZ that contains i.
            // Example: maxZ 5, 3, 4, 6, 2 gives next 0, 1, 1, 1, 4.
            next[i] = start;
        }

        // Example: limit 99 on 4 processors gives n 25; this thread takes 0 to 24, helpers take 25
        // to 49 and 50 to 74, and the last gets 75 + 25 > 99, so count 24, covering 75 to 98, like
        // the single-thread loop, which also stops before limit.
        if (MULTI_THREAD) {
            // Split the range among the available processors
            int np = Runtime.getRuntime().availableProcessors();
            int n = (limit / np) + 1;
            start = n;
            for (int i = 1; i < np; i++) {// Note: 1
                if (alphaSort[i] == null)
                    alphaSort[i] = new LeptonAlphaSort(i);

                alphaSort[i].start = start;
                if (start + n > limit) // clamp the last range
                    alphaSort[i].count = limit - start;
                else
                    alphaSort[i].count = n;
                alphaSort[i].totalLim = limit;

                alphaThread[i] = new Thread(group, alphaSort[i]);
                alphaThread[i].setPriority(Thread.MIN_PRIORITY);
                alphaThread[i].start();

                start += n;
            }

            mainLoop(0, n, limit);

            for (int i = 1; i < np; i++) {
                try {
                    if (TRACE)
                        Log.d(TAG, "Wait for thread " + i);
                    // All helpers must finish before qsortZ reorders the array they read;
                    // interrupts during the wait are ignored.
                    alphaThread[i].join();
                    if (TRACE)
                        Log.d(TAG, "Thread " + i + " joined");
                } catch (Exception e) {
                }
            }
        } else {

            // Single thread for secondary z-sort
            for (int i = 0; i < limit; i++) {
                AlphaTri t = tri[i];
                // Bounds of triangle i are cached because the inner loop compares them with many
                // candidates.
                float zA = minZ(i);
                float minXA = t.minX;
                float maxXA = t.maxX;
                float minYA = t.minY;
                float maxYA = t.maxY;

                // compare only with triangles whose running maximum z exceeds t.minZ
                int lim = zLimit(i + 1, limit, zA);

                // Scans from the bound downward, so the first match is the latest conflicting
                // triangle in the current order.
                for (int j1 = lim; j1 > i; j1--) {

                    // maxZ never decreases within a run, so every earlier member of this run also
                    // has maxZ at or below zA; jumping to the run start and letting the loop
                    // decrement skips them all.
                    if (maxZs[j1] <= zA) {
                        j1 = next[j1];
                        continue;
                    }

                    AlphaTri a = tri[j1];

                    //if min/max x don't intersect abort;
                    if (a.maxX <= minXA || maxXA <= a.minX)
                        continue;

                    // if min/max y don't intersect abort
                    if (a.maxY <= minYA || maxYA <= a.minY)
                        continue;

                    if (edgeIntersection(i, t, a) == 1) {
                        // Half a rank below a puts t between a and the next lower rank: a rank 4
                        // triangle matched with a rank 2 one gets 1.5 and re-sorts just after it.
                        t.sortZ = a.sortZ - 0.5f;
                        break;
                    }
                } // j
            } // i
        } // MULTI_THREAD
    }  // secondaryAlphaSort

    /**
     * Runs the pairwise pass of secondaryAlphaSort for positions start to start + count - 1, with
     * limit as the last index zLimit may return.
     */
    private static void mainLoop(int start, int count, int limit) {
        int n = start + count;
        // Secondary sort of the range [start, start + count)
        for (int i = start; i < n; i++) {
            AlphaTri t = tri[i];
            float zA = minZ(i);
            float minXA = t.minX;
            float maxXA = t.maxX;
            float minYA = t.minY;
            float maxYA = t.maxY;

            // compare only with triangles whose running maximum z exceeds t.minZ
            int lim = zLimit(i + 1, limit, zA);

            for (int j1 = lim; j1 > i; j1--) {
                if (maxZs[j1] <= zA) {
                    j1 = next[j1];
                    continue;
                }

                AlphaTri a = tri[j1];

                //if min/max x don't intersect abort;
                if (a.maxX <= minXA || maxXA <= a.minX)
                    continue;

                // if min/max y don't intersect abort
                if (a.maxY <= minYA || maxYA <= a.minY)
                    continue;

                if (edgeIntersection(i, t, a) == 1) {
                    t.sortZ = a.sortZ - 0.5f;
                    break;
                }
            } // j
        } // i
    } // mainLoop

    /**
     * Shared result object: intersect fills it and edgeIntersection reads tAlong and qAlong from
     * the latest call.
     */
    private static Found res = new Found();

    /**
     * Solves p1 + tAlong (p2 - p1) = p3 + qAlong (p4 - p3) by Cramer's rule; d 0 means parallel
     * lines. Example: (0,0)-(2,0) against (1,-1)-(1,1) gives d -4 and both parameters 0.5.
     */
    private static Found intersect(Found f, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, boolean ignoreVertex) {
        float d = (x2 - x1) * (y3 - y4) - (x3 - x4) * (y2 - y1);
        if (d == 0)
            f.found = false;
        else {
            f.tAlong = ((y3 - y4) * (x3 - x1) - (x3 - x4) * (y3 - y1)) / d;
            // With ignoreVertex both parameters must lie strictly between 0.01 and 0.99, which
            // rejects crossings at or near endpoints and off either segment; without it any
            // non-parallel pair counts as found.
            if (ignoreVertex && (f.tAlong <= 0.01 || f.tAlong >= 0.99))
                f.found = false;
            else {
                f.qAlong = ((x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1)) / d;
                if (ignoreVertex && (f.qAlong <= 0.01 || f.qAlong >= 0.99))
                    f.found = false;
                else
                    f.found = true;
            }
        }
        return f;
    }

    // Decides the order of two overlapping triangles by comparing their depths
    // where their edges cross, or where one contains a vertex of the other.
    // Returns 0 or 1, or -1 if no decision can be made.
    private static int edgeIntersection(int k, AlphaTri ta, AlphaTri tb) {
        // Edges are tested in a fixed order, and only the first crossing decides the result.
        float[] a = ta.a;
        float[] b = ta.b;
        float[] c = ta.c;

        float xa = a[0];
        float ya = a[1];
        float xb = b[0];
        float yb = b[1];
        float xc = c[0];
        float yc = c[1];


        float[] A = tb.a;
        float[] B = tb.b;
        float[] C = tb.c;

        float xA = A[0];
        float yA = A[1];
        float xB = B[0];
        float yB = B[1];
        float xC = C[0];
        float yC = C[1];

        // Z->X is the crossed edge of ta, U->S the crossed edge of tb
        float[] X = null, Z = null;
        float[] S = null, U = null;
        // tAlong runs from Z to X along ta's edge and qAlong from U to S along tb's edge, matching
        // how the pairs are passed to intersect.
        if (intersect(res, xa, ya, xb, yb, xA, yA, xB, yB, true).found) {
            X = b;
            Z = a;
            S = B;
            U = A;
        } else if (intersect(res, xa, ya, xb, yb, xB, yB, xC, yC, true).found) {
            X = b;
            Z = a;
            S = C;
            U = B;
        } else if (intersect(res, xa, ya, xb, yb, xC, yC, xA, yA, true).found) {
            X = b;
            Z = a;
            S = A;
            U = C;
        } else if (intersect(res, xb, yb, xc, yc, xA, yA, xB, yB, true).found) {
            X = c;
            Z = b;
            S = B;
            U = A;
        } else if (intersect(res, xb, yb, xc, yc, xB, yB, xC, yC, true).found) {
            X = c;
            Z = b;
            S = C;
            U = B;
        } else if (intersect(res, xb, yb, xc, yc, xC, yC, xA, yA, true).found) {
            X = c;
            Z = b;
            S = A;
            U = C;
        } else if (intersect(res, xc, yc, xa, ya, xA, yA, xB, yB, true).found) {
            X = a;
            Z = c;
            S = B;
            U = A;
        } else if (intersect(res, xc, yc, xa, ya, xB, yB, xC, yC, true).found) {
            X = a;
            Z = c;
            S = C;
            U = B;
        } else if (intersect(res, xc, yc, xa, ya, xC, yC, xA, yA, true).found) {
            X = a;
            Z = c;
            S = A;
            U = C;
        } else {
            X = null;
        }

        if (X != null) {
            // Depths of both edges at the crossing point
            double z1 = X[2] * res.tAlong + (1.0 - res.tAlong) * Z[2];
            double z2 = S[2] * res.qAlong + (1.0 - res.qAlong) * U[2];

            if (z1 >= z2) {
                return 0;
            }
            return 1;
        }

        boolean found = false;
        float z = Float.POSITIVE_INFINITY;

        // A vertex of tb inside ta
        if (isInside(xA, yA, xa, ya, xb, yb, xc, yc)) {
            found = true;
            z = tb.a[2];
        }

        if (found) {
            // Casts a line from ta's vertex a through tb's vertex A to ta's edge bc; qAlong gives
            // the hit on bc and tAlong how far along a-to-A the hit lies, above 1 since A lies
            // inside.
            intersect(res, xa, ya, xA, yA, xb, yb, xc, yc, false);
            if (!res.found) {
                Log.e(TAG, "LeptonAlphaSort: Something wrong in Secondary alpha sort 1 " + k);
                return -1;
            }
            float z1 = ta.c[2] * res.qAlong + ta.b[2] * (1 - res.qAlong);
            float z2 = ta.a[2];
            // ta's depth at A lies 1 / tAlong of the way from a to the hit: a at 0, the hit at 4
            // and tAlong 2 give 2.
            float zfinal = z2 + (z1 - z2) / res.tAlong;
            if (zfinal > z)
                return 0;
            return 1;
        }

        // now find a vertex of ta inside tb
        if (isInside(xa, ya, xA, yA, xB, yB, xC, yC)) {
            found = true;
            z = ta.a[2];
        }

        if (found) {
            intersect(res, xA, yA, xa, ya, xB, yB, xC, yC, false);
            if (!res.found) {
                Log.e(TAG, "LeptonAlphaSort: Something wrong in Secondary alpha sort 2 " + k);
                return -1;
            }
            float z1 = tb.c[2] * res.qAlong + tb.b[2] * (1 - res.qAlong);
            float z2 = tb.a[2];
            float zfinal = z2 + (z1 - z2) / res.tAlong;
            if (zfinal > z)
                return 1;
            return 0;
        }

        return -1; // No decision can be made at this point
    }

    // Quick sort z in decreasing order
    private static void qsortZ(int l, int r) {
        // Nothing to do if the range is already in non-increasing order
        float minI = tri[l].sortZ;
        int i = l + 1;
        while (i <= r) {
            float minI1 = tri[i].sortZ;
            if (minI < minI1)
                break;
            i++;
            minI = minI1;
        }

        int jFirst = r + 1; // first index of the upper part
        if (i == jFirst) {
            return;
        }

        // Shift binds more loosely than addition, so this is the middle element (l + r) / 2.
        float vz = tri[l + r >> 1].sortZ;

        // Partitions around the pivot key, growing the upper-key part up to iLast and the
        // lower-key part down from jFirst, then recurses on both.
        int iLast = l - 1; // last index of the lower part
        int j = r;
        i = l;

        while (iLast + 1 < jFirst) {
            minI = tri[i].sortZ;
            while (i < jFirst && minI > vz) {
                minI = tri[i + 1].sortZ;
                iLast = i;
                i++;
            }
            float minTj = tri[j].sortZ;
            while (iLast <= j && minTj < vz) {
                minTj = tri[j - 1].sortZ;
                jFirst = j;
                j--;
            }

            if (i == j) {
                iLast = i;
                continue;
            }

            // Both scans stopped on elements on the wrong side of the pivot, so swapping them
            // moves each to its part.
            if (i < j && minI <= minTj) {
                AlphaTri t = tri[i];
                tri[i] = tri[j];
                tri[j] = t;
                nswaps++;
                jFirst = j;
                j--;
                iLast = i;
                i++;
            }
        }
        if (l < iLast)
            qsortZ(l, iLast);
        if (jFirst < r)
            qsortZ(jFirst, r);
    }

    /**
     * Draws the last finished sort with whichever path is enabled; in parallel mode nothing is
     * drawn until a result is ready.
     */
    public static void renderSorted() {
        if (!ALPHA_RENDER_IN_PAR || ALPHA_BUFFER_READY >= 2) {
            if (USE_VERTEX_BUFFER)
                renderVertexSorted();
            else if (USE_INDEX_BUFFER)
                renderIndexSorted();
            else if (renderTri != null && renderTrindex <= renderTri.length) {
                if (TRACE)
                    Log.w(TAG, "*** renderSorted " + renderTrindex + " tris ALPHA_SORT_STOPPED=" + ALPHA_SORT_STOPPED);

                GLES20.glEnable(GLES20.GL_BLEND);

                LeptonObject lastObject = null;
                int triCount = 0;
                int startIndex = 0;
                float effectiveAlpha = -1;
                LeptonMaterial mat = null;

                // The direct path draws from each object's own vertex buffer, merging triangles
                // with consecutive vertex numbers into one call.
                for (int i = 0; i < renderTrindex; i++) {

                    if (ALPHA_SORT_STOPPED)
                        return;

                    // Walks from the end, so the triangle with the smallest key is drawn first.
                    AlphaTri a = renderTri[renderTrindex - i - 1];

                    // Overwrites the stored alpha, so later passes over the same triangle no
                    // longer see 1.
                    if (LeptonRenderer.FADE_ALL_ALPHA < 1 && a.effectiveAlpha == 1)
                        a.effectiveAlpha = (float) LeptonRenderer.FADE_ALL_ALPHA;

                    if (a.object != lastObject || a.mat != mat || a.effectiveAlpha != effectiveAlpha) {
                        // The pending run must be drawn before object or material state changes.
                        if (triCount > 0) {
                            // Render the triangles so far
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, startIndex, triCount * 3);
                            Lepton.ALPHA_BATCH_COUNT++;
                            triCount = 0;
                        }
                        if (a.object != lastObject) {
                            lastObject = a.object;
                            if (lastObject != null) {
                                LeptonRenderer.setGlobalBufferObject(lastObject.vboIndex, false);

                                // Set the model-view-projection 4x4 matrix
                                Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, lastObject.projectionModelViewMatrix);
                                // Set the world transform
                                Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, lastObject.worldTransform);
                                if (Lepton.MODEL.hasDUDV == 1) {
                                    Uniforms.setUniform1f(Uniforms.du, lastObject.du);
                                    Uniforms.setUniform1f(Uniforms.dv, lastObject.dv);
                                }
                            }
                        }

                        if (a.mat != mat || a.effectiveAlpha != effectiveAlpha) {
                            mat = a.mat;
                            if (mat != null) {
                                effectiveAlpha = a.effectiveAlpha;
                                if (Lepton.DETECT_HOTSPOTS)
                                    LeptonObject.setObjectColor(lastObject.objIndex);
                                else
                                    mat.setMaterialProperties(effectiveAlpha, lastObject);
                                GLES20.glEnable(GLES20.GL_BLEND);
                            }
                        }
                    }
                    // Triangles without an object are never drawn.
                    if (lastObject != null) {
                        if (triCount == 0) {
                            startIndex = a.offset;
                            triCount = 1;
                        } else {
                            // Example: offsets 30, 33 and 36 extend one run drawn as 9 vertices
                            // from 30; an offset of 60 draws that run and starts a new one.
                            if (triCount * 3 + startIndex != a.offset) {
                                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, startIndex, triCount * 3);
                                Lepton.ALPHA_BATCH_COUNT++;
                                startIndex = a.offset;
                                triCount = 1;
                            } else
                                triCount++;
                        }
                    }
                } // i

                if (triCount > 0) {
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, startIndex, triCount * 3);
                    Lepton.ALPHA_BATCH_COUNT++;
                }

                // Assigned here, whereas the buffered paths add to the counter.
                Lepton.ALPHA_TRI_COUNT = renderTrindex;
            }
        }
    }  // renderSorted

    // Must be called after calling alphaSort() method
    private static synchronized void prepareIndexBuffer() {
        AlphaTri t;

        if (TRACE)
            Log.w(TAG, "*** START prepareIndexBuffer " + renderTrindex + " tris");

        LeptonRenderer.checkGLError("before prepare index");

        batchCount = 0; // Start a new batch of unique object triangles
        indexCount = 0; // Count of indexes for the current batch

        // Initialize IndexArray
        if (renderTrindex * 3 > indexArray.length)
            indexArray = new int[(int) (renderTrindex * 3 * 1.5)];

        int startIndex = 0;
        int triCount = 0;
        LeptonObject object = null;
        LeptonMaterial mat = null;
        float effectiveAlpha = -1;

        for (int i = 0; i < renderTrindex; i++) {
            if (ALPHA_SORT_STOPPED)
                return;

            t = renderTri[renderTrindex - i - 1];

            if (TRACE) {
                String obj = t.object == null? null : t.object.objID;
                String m = t.mat == null ? null : t.mat.matID;
                Log.w(TAG, "tri " + obj + " " + m);
            }

            if (LeptonRenderer.FADE_ALL_ALPHA < 1 && t.effectiveAlpha == 1)
                t.effectiveAlpha = (float) LeptonRenderer.FADE_ALL_ALPHA;

            if (t.object != object || t.mat != mat || t.effectiveAlpha != effectiveAlpha) {

                // Leaves room for closing the current batch and the final one.
                if (batchCount + 1 >= sortedBatch.length) {
                    SortedBatch[] sb1 = new SortedBatch[batchCount + 1024];
                    System.arraycopy(sortedBatch, 0, sb1, 0, batchCount);
                    sortedBatch = sb1;
                }

                // Close the batch of the triangles so far
                if (triCount > 0) {

                    if (sortedBatch[batchCount] == null)
                        sortedBatch[batchCount] = new SortedBatch();

                    sortedBatch[batchCount].object = object;
                    sortedBatch[batchCount].material = mat;
                    sortedBatch[batchCount].effectiveAlpha = effectiveAlpha;
                    sortedBatch[batchCount].triCount = triCount;
                    sortedBatch[batchCount].startIndex = startIndex;
                    // The next batch starts at the current index count, in ints.
                    startIndex = indexCount;

                    batchCount++;

                    if (TRACE)
                        Log.w(TAG, "*** prepareIndexBuffer batch 0 added " + triCount + " tris");

                    triCount = 0;
                }

                if (t.object != object)// lastObject
                    object = t.object;

                if (t.mat != mat || t.effectiveAlpha != effectiveAlpha) {
                    mat = t.mat;
                    // A triangle without material is batched with alpha 1.
                    if (mat != null)
                        effectiveAlpha = t.effectiveAlpha;
                    else
                        effectiveAlpha = 1;
                }
            }

            // add each triangle to list
            indexArray[indexCount] = t.offset;
            indexArray[indexCount + 1] = t.offset + 1;
            indexArray[indexCount + 2] = t.offset + 2;
            if (TRACE)
                Log.w(TAG, indexArray[indexCount] + " " + indexArray[indexCount + 1] + " " + indexArray[indexCount + 2]);

            indexCount += 3;
            triCount++;
        }

        // Now create the final batch
        if (triCount > 0) {
            if (sortedBatch[batchCount] == null)
                sortedBatch[batchCount] = new SortedBatch();

            sortedBatch[batchCount].object = object;
            sortedBatch[batchCount].material = mat;
            sortedBatch[batchCount].effectiveAlpha = effectiveAlpha;
            sortedBatch[batchCount].startIndex = startIndex;
            sortedBatch[batchCount].triCount = triCount;
            batchCount++;

            if (TRACE)
                Log.w(TAG, "*** prepareIndexBuffer batch 1 added " + triCount + " tris");
        }

        // Tells the render thread to upload indexArray at its next draw.
        RELOAD_INDEX_BUFFER.set(true);

        LeptonRenderer.checkGLError("after prepare index");
    }

    /**
     * Uploads a pending index array on the GL thread, then draws each batch with its object's
     * buffer bound and its material state applied.
     */
    public static synchronized void renderIndexSorted() {
        LeptonRenderer.checkGLError("before render index");

        if (!ALPHA_RENDER_IN_PAR || ALPHA_BUFFER_READY >= 2) {
            if (TRACE)
                Log.w(TAG, "*** renderIndexSorted " + renderTrindex + " tris");

            RENDERING_ALPHA = true;

            //-------------------------------
            if (RELOAD_INDEX_BUFFER.get()) {
                // create a VBO
                if (indexBufferObject[0] == 0 || allocatedBufferLength[0] != indexArray.length * 4) {
                    // Generate a VBO, pass it to the GPU
                    if (indexBufferObject[0] == 0)
                        GLES20.glGenBuffers(1, indexBufferObject, 0);
                    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferObject[0]);
                    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexArray.length * 4, null, GLES20.GL_DYNAMIC_DRAW);
                    allocatedBufferLength[0] = indexArray.length * 4;
                }

                // Bind the VBO
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferObject[0]);

                // The indices must be int
                // Load the indices into the VBO
                GLES20.glBufferSubData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0, indexCount * 4, IntBuffer.wrap(indexArray));

                RELOAD_INDEX_BUFFER.set(false);
            }

            // Nothing has ever been uploaded, so there is nothing to draw.
            if (indexBufferObject[0] == 0)
                return;

            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferObject[0]);
            if (TRACE)
                Log.w(TAG, "Uniforms.activePrIndex=" + Uniforms.activePrIndex + " GLES20.GL_UNSIGNED_INT=" + GLES20.GL_UNSIGNED_INT);

            GLES20.glEnable(GLES20.GL_BLEND);

            float effectiveAlpha = -1;
            LeptonObject lastObject = null;
            LeptonMaterial mat = null;

            for (int i = 0; i < batchCount; i++) {
                if (ALPHA_SORT_STOPPED)
                    return;

                SortedBatch b = sortedBatch[i];

                if (TRACE) {
                    String obj = b.object == null?null:b.object.objID;
                    String m = b.material == null?null:b.material.matID;
                    Log.w(TAG, "renderIndexSorted BATCH " + i + " object=" + obj + " mat=" + m);
                }

                if (lastObject == null || b.object != lastObject) {
                    lastObject = b.object;
                    LeptonRenderer.setGlobalBufferObject(lastObject.vboIndex, false);

                    // Set the model-view-projection 4x4 matrix
                    Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, lastObject.projectionModelViewMatrix);
                    // Set the world transform
                    Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, lastObject.worldTransform);
                    if (Lepton.MODEL.hasDUDV == 1) {
                        Uniforms.setUniform1f(Uniforms.du, lastObject.du);
                        Uniforms.setUniform1f(Uniforms.dv, lastObject.dv);
                    }
                    if (TRACE)
                        Log.w(TAG, "renderIndexSorted object=" + lastObject.objID);
                }

                // Material state is resent only when material or alpha changes between batches.
                if (b.material != mat || b.effectiveAlpha != effectiveAlpha) {
                    mat = b.material;
                    effectiveAlpha = b.effectiveAlpha;
                    if (Lepton.DETECT_HOTSPOTS)
                        LeptonObject.setObjectColor(lastObject.objIndex);
                    else
                        mat.setMaterialProperties(effectiveAlpha, lastObject);

                    GLES20.glEnable(GLES20.GL_BLEND);
                    if (TRACE)
                        Log.w(TAG, "renderIndexSorted mat=" + mat.matID);

                }

                if (TRACE)
                    Log.w(TAG, "renderIndexSorted render " + b.triCount + " tris batch.startIndex=" + b.startIndex);

                LeptonRenderer.setGlobalBufferObject(lastObject.vboIndex, true);

                // The last parameter is the batch's byte offset in the index buffer
                GLES30.glDrawElements(GLES20.GL_TRIANGLES, b.triCount * 3, GLES20.GL_UNSIGNED_INT, b.startIndex * 4);
                Lepton.ALPHA_TRI_COUNT += b.triCount;
            } // i
            // Assigned rather than added, unlike ALPHA_TRI_COUNT above.
            Lepton.ALPHA_BATCH_COUNT = batchCount;
            RENDERING_ALPHA = false;

            LeptonRenderer.checkGLError("after render index");
        }
    }

    /**
     * Runs on the sorter thread: walks the sorted triangles from the end, groups them into batches
     * and copies each one's 24 floats into vertexArray, so the render thread can draw all sorted
     * triangles from one buffer.
     */
    private static void prepareVertexBuffer(AlphaTri[] tri, int trindex) {
        if (TRACE || SHORT_TRACE)
            Log.w(TAG, "*** START prepareVertexBuffer " + trindex + " tris");

        double t = Lepton.getTime();

        batchCount = 0; // Start a new batch of unique object triangles
        vertexCount = 0; // Count of vertices for the current batch

        // Initialize vertexArray
        if (trindex * 8 * 3 >= vertexArray.length) { // max space
            if (vertexArray == vertexArray0)
                vertexArray = vertexArray0 = new float[(int) (trindex * 8 * 3 * 1.5)];
            else
                vertexArray = vertexArray1 = new float[(int) (trindex * 8 * 3 * 1.5)];
        }

        //
        int startIndex = 0;
        int triCount = 0;
        LeptonObject object = null;
        LeptonMaterial mat = null;
        float effectiveAlpha = -1;


        try {
            for (int i = 0; i < trindex; i++) {
                if (ALPHA_SORT_STOPPED)
                    return;

                AlphaTri t1 = tri[trindex - i - 1];

                // Triangles without object or material are left out of the sorted buffer.
                if (t1.object == null || t1.mat == null)
                    continue;

                if (LeptonRenderer.FADE_ALL_ALPHA < 1 && t1.effectiveAlpha == 1)
                    t1.effectiveAlpha = (float) LeptonRenderer.FADE_ALL_ALPHA;

                if (t1.object != object || t1.mat != mat || t1.effectiveAlpha != effectiveAlpha) {

                    // The grown array replaces its backing array too, so later frames keep it.
                    if (batchCount + 1 >= sortedBatch.length) {
                        SortedBatch[] sb1 = new SortedBatch[batchCount + 1024];
                        System.arraycopy(sortedBatch, 0, sb1, 0, batchCount);
                        if (sortedBatch == sortedBatch0)
                            sortedBatch0 = sb1;
                        else
                            sortedBatch1 = sb1;
                        sortedBatch = sb1;
                    }

                    // Close the batch of the triangles so far
                    if (triCount > 0) {
                        if (sortedBatch[batchCount] == null)
                            sortedBatch[batchCount] = new SortedBatch();
                        sortedBatch[batchCount].object = object;
                        sortedBatch[batchCount].material = mat;
                        sortedBatch[batchCount].effectiveAlpha = effectiveAlpha;
                        sortedBatch[batchCount].triCount = triCount;
                        sortedBatch[batchCount].startIndex = startIndex;
                        // The next batch starts at the current vertex count.
                        startIndex = vertexCount;

                        if (TRACE)
                            Log.w(TAG, "*** prepareVertexBuffer batch " + batchCount + " added " + triCount + " tris");

                        triCount = 0;
                        batchCount++;

                    }

                    if (t1.object != object)
                        object = t1.object;

                    if (t1.mat != mat || t1.effectiveAlpha != effectiveAlpha) {
                        mat = t1.mat;
                        if (mat != null)
                            effectiveAlpha = t1.effectiveAlpha;
                        else
                            effectiveAlpha = 1;

                    }
                }


                // Source offset is the triangle's first vertex relative to its object's first
                // vertex, times 8 floats; the destination is vertexCount * 8.
                int offset = (t1.offset - object.vertexIndex) * 8;
                // triangle vertices: position, texture, normal
                System.arraycopy(object.VERTEX_BUFFER, offset, vertexArray, vertexCount * 8, 24);
                vertexCount += 3;
                triCount++;
            }
        } catch (Exception ex) {
            // Batches built before the exception are still closed and published below.
            Log.w(TAG, "Exception in Alpha Sort ");
            ex.printStackTrace();
        }

        // Now create the final batch
        if (triCount > 0) {
            if (sortedBatch[batchCount] == null)
                sortedBatch[batchCount] = new SortedBatch();

            sortedBatch[batchCount].object = object;
            sortedBatch[batchCount].material = mat;
            sortedBatch[batchCount].effectiveAlpha = effectiveAlpha;
            sortedBatch[batchCount].startIndex = startIndex;
            sortedBatch[batchCount].triCount = triCount;

            if (TRACE)
                Log.w(TAG, "*** prepareIndexBuffer batch " + batchCount + " added " + triCount + " tris");

            batchCount++;

        }

        // Publishes the result: the render thread uploads it on its next draw.
        RELOAD_INDEX_BUFFER.set(true);
        VERTEX_BUFFER_PREPARED.set(true);

        if (TRACE || SHORT_TRACE)
            Log.w(TAG, "*** END prepareVertexBuffer " + RELOAD_INDEX_BUFFER.get() + " time=" + (Lepton.getTime() - t));

    }


    /**
     * Called by the render thread at upload to copy the sorter's array, counts and batch list into
     * the fields it draws from; the trace shows the previous counts.
     */
    private static void getRenderVertexSortedParams() {

        VERTEX_ARRAY = vertexArray;

        if (TRACE || SHORT_TRACE)
            Log.w(TAG, "VERTEX_ARRAY set VERTEX_COUNT=" + VERTEX_COUNT + " VERTEX_BATCH_COUNT=" + VERTEX_BATCH_COUNT);

        VERTEX_COUNT = vertexCount;
        VERTEX_BATCH_COUNT = batchCount;
        SORTED_BATCH = sortedBatch;
    }

    /**
     * Uploads a pending sorted vertex array on the GL thread, then draws every batch from the
     * dedicated buffer with per-object and per-material state.
     */
    public static void renderVertexSorted() {

        if(LeptonRenderer.MODEL_TO_UNLOAD)
            return;

        LeptonRenderer.checkGLError("before renderVertexSorted()");
        double t = Lepton.getTime();

        if (!ALPHA_RENDER_IN_PAR || ALPHA_BUFFER_READY >= 2) {
            if (TRACE || SHORT_TRACE)
                Log.w(TAG, "*** START renderVertexSorted " + RELOAD_INDEX_BUFFER.get() + " VR.stereoPass=" + VR.stereoPass);

            // Until a first vertex array exists there is nothing to upload or draw.
            if (!VERTEX_BUFFER_PREPARED.get()) {
                RELOAD_INDEX_BUFFER.set(false);
                return;
            }

            RENDERING_ALPHA = true;

            //-------------------------------
            if (RELOAD_INDEX_BUFFER.get()) {
                getRenderVertexSortedParams();

                // create a VBO
                if (vertexBufferObject[0] == 0 || allocatedBufferLength[0] < VERTEX_ARRAY.length) {
                    // Generate a VBO, pass it to the GPU
                    if (vertexBufferObject[0] == 0)
                        GLES20.glGenBuffers(1, vertexBufferObject, 0);
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferObject[0]);
                    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, VERTEX_ARRAY.length * 4, FloatBuffer.wrap(VERTEX_ARRAY), GLES20.GL_DYNAMIC_DRAW);
                    allocatedBufferLength[0] = VERTEX_ARRAY.length;
                }

                // Bind the VBO
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferObject[0]);

                // Load the vertex data into the VBO, 8 floats per vertex
                GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, VERTEX_COUNT * 32, FloatBuffer.wrap(VERTEX_ARRAY));

                LeptonRenderer.checkGLError("alpha render 1");

                RELOAD_INDEX_BUFFER.set(false);

                if (TRACE || SHORT_TRACE)
                    Log.w(TAG, "*** renderVertexSorted buffer reloaded VERTEX_COUNT=" + VERTEX_COUNT + " time=" + (Lepton.getTime() - t));
            }

            if (vertexBufferObject[0] == 0)
                return;

            // Loads vertex data buffer of an object.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferObject[0]);

            // Each vertex has 32 bytes: 3 position floats at byte 0, 2 texture floats at 12 and 3
            // normal floats at 20.
            GLES20.glEnableVertexAttribArray(0); // vertex
            GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 32, 0);
            GLES20.glEnableVertexAttribArray(1); // UV
            GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 32, 12);
            GLES20.glEnableVertexAttribArray(2); // Normal
            GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 32, 20);

            GLES20.glEnable(GLES20.GL_BLEND);

            float effectiveAlpha = -1;
            LeptonObject lastObject = null;
            LeptonMaterial mat = null;

            for (int i = 0; i < VERTEX_BATCH_COUNT; i++) {
                if (ALPHA_SORT_STOPPED)
                    return;

                SortedBatch b = SORTED_BATCH[i];
                if (b == null)
                    continue;

                if (TRACE) {
                    String obj = b.object == null?null:b.object.objID;
                    String m = b.material == null?null:b.material.matID;
                    Log.w(TAG, "renderVertexSorted BATCH " + i + " object=" + obj + " mat=" + m);
                }

                // The first batch sets object state even when its object matches nothing before
                // it.
                if (lastObject == null || b.object != lastObject) {
                    lastObject = b.object;

                    LeptonRenderer.setGlobalBufferObject(lastObject.vboIndex, false);

                    // Sending the right matrices to GPU
                    Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, lastObject.projectionModelViewMatrix);
                    Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, lastObject.worldTransform);

                    if (Lepton.MODEL.hasDUDV == 1) {
                        Uniforms.setUniform1f(Uniforms.du, lastObject.du);
                        Uniforms.setUniform1f(Uniforms.dv, lastObject.dv);
                    }
                    // Send transition effect values, and then set to shader
                    if (Lepton.POST_PROC_SHADERS && ShaderPostProc.postShaders != null) {
                        if (!ShaderPostProc.RELOAD_MAIN && !LeptonRenderer.REFLECTION_PASS) {
                            ShaderPostProc.setPostShaderUniform(null, lastObject.shader);
                        }
                    }
                    if (TRACE)
                        Log.w(TAG, "renderVertexSorted object=" + lastObject.objID);
                }

                if (b.material != mat || b.effectiveAlpha != effectiveAlpha) {
                    mat = b.material;
                    effectiveAlpha = b.effectiveAlpha;
                    if (Lepton.DETECT_HOTSPOTS)
                        LeptonObject.setObjectColor(lastObject.objIndex);
                    else
                        mat.setMaterialProperties(effectiveAlpha, lastObject);

                    if (TRACE)
                        Log.w(TAG, "renderVertexSorted mat=" + mat.matID);
                }

                // Visible faces alphasorted with VBO, vertex positions and texture coordinates
                if (TRACE)
                    Log.w(TAG, "renderVertexSorted render batch.triCount=" + b.triCount + " tris batch.startIndex=" + b.startIndex);

                // startIndex is a vertex number in the sorted buffer, not in the object's own
                // buffer.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, b.startIndex, b.triCount * 3);

                if(LeptonRenderer.checkGLError("alpha render 4") != 0)
                    Log.e(TAG, " batch.startIndex="+b.startIndex + " batch.triCount="+b.triCount+" allocatedBufferLength="+allocatedBufferLength[0]);

            } // i

            // Both counters are added to, so the caller resets them per frame.
            Lepton.ALPHA_BATCH_COUNT += VERTEX_BATCH_COUNT;
            Lepton.ALPHA_TRI_COUNT += (VERTEX_COUNT / 3);

            RENDERING_ALPHA = false;

            if (TRACE || SHORT_TRACE)
                Log.w(TAG, "*** END renderVertexSorted ");

            LeptonRenderer.checkGLError("alpha render");
        }
    }  // renderVertexSorted()

    // ----------------- Additional sort functions ----------------
    // True if point (xp, yp) lies strictly inside the triangle
    private static boolean isInside(float xp, float yp, float x1, float y1, float x2, float y2, float x3, float y3) {
        float delta1 = (x1 - xp) * (y2 - yp) - (y1 - yp) * (x2 - xp);
        float delta2 = (x2 - xp) * (y3 - yp) - (y2 - yp) * (x3 - xp);
        if (delta2 * delta1 <= 0)
            return false;
        float delta3 = (x3 - xp) * (y1 - yp) - (y3 - yp) * (x1 - xp);
        if (delta1 * delta3 <= 0)
            return false;
        return true;
    }

    /**
     * tAlong and qAlong are the crossing's parameters along the first and second line given to
     * intersect.
     */
    private static class Found {
        float tAlong;
        float qAlong;
        boolean found;
    }
}
