/*
 * Decodes each model object's mesh binary into an interleaved vertex array of 8 floats per vertex
 * (position, uv, normal) and uploads it into shared OpenGL array buffers. decodeAllMeshes loads a
 * combined geometry file once, preferring the raw file, then the quantized single file, and
 * otherwise lets decodeMesh load a file per object. decodeMesh parses each header, bounds and
 * material table; for quantized data it also decodes and uploads the vertices. For raw data a
 * second pass calls decodeRawMesh in the same object order to read the float vertex data. Objects
 * are packed one after another through Lepton.COMMON_VERTEX_BUFFER_INDEX, and the static state is
 * reset at the start of each decodeAllMeshes call.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Hashtable;

public class MeshDecoder {
	
	/**
	 * Header flag bit marking a raw file whose identical meshes are stored once and shared by
	 * name.
	 */
	private static final int DUPLICATES_ELIMINATED_FLAG = 8;
	
	private static String TAG = "Lepton"; 
		
	/**
	 * Maps a bin name to the first object decoded with it, so later objects with the same name
	 * reuse its vertex array and buffer position; cleared at the start of each full decode.
	 */
	private static Hashtable<String, LeptonObject> decodedMeshes = new Hashtable<String, LeptonObject>();
	
	/**
	 * Last array buffer bound by decodeRawMesh; -1 forces the next call to bind.
	 */
	private static int currentVBO = -1;
	
	/**
	 * Header flag bit; in raw files it triggers a one-time log and decides whether box z values
	 * are negated.
	 */
	private static int PRECISE_FP_FLAG = 16;	
		
	/**
	 * Header flag bit meaning the stored box z values already have the expected sign.
	 */
	private static int BBZ_NEG_FLAG = 32; 
			
	private static boolean PRECISE_MESSAGE_PRINTED = false;
		
	
	public static void decodeAllMeshes() {
		Log.d(TAG, "decodeAllMeshes Lepton.MODEL.objects.size()=" + Lepton.MODEL.objects.size());
		
		PRECISE_MESSAGE_PRINTED = false;
          
    long time0 = Lepton.getTimeMicros();
    
    decodedMeshes.clear();
   
    int geometryBinaryIndex = 0;
    ByteBuffer geometryBinaryBuffer = null;
    boolean isRawGeometryBuffer = false;
    
    // Both loading attempts run only on the first pass, because each sets geometryBinaryIndex to 1
    // once it is used; if neither file exists the buffer stays null and decodeMesh reads a
    // per-object file.
    for(int i=0; i<Lepton.MODEL.objectsVector.size(); i++) {
    	LeptonObject o = Lepton.MODEL.objectsVector.get(i);      
    
    	if (geometryBinaryIndex == 0) {
				String str = Lepton.BASE_DIR + "/geometry_raw.bin";

				Log.d(TAG, "Load " + str + " Lepton.BASE_DIR=" + Lepton.BASE_DIR);

				byte[] buffer = ContentManagerQS.loadFileBytes(str, (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE));
				if (buffer != null) {
					geometryBinaryBuffer = ByteBuffer.wrap(buffer);
					isRawGeometryBuffer = true;

					Log.d(TAG, "***** Using RAW geometry bin length=" + buffer.length + " " + geometryBinaryBuffer.remaining());

					geometryBinaryIndex = 1;
				} else
					Log.d(TAG, "***** RAW geometry bin not found");
			}
    	
    	if (geometryBinaryIndex == 0) {			
				byte[] buffer = ContentManagerQS.loadFileBytes(Lepton.BASE_DIR + "/geometry.bin", (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE));
				if (buffer != null) {
					geometryBinaryBuffer = ByteBuffer.wrap(buffer);	
					Log.d(TAG, "***** Using single geometry bin");		
				} else {
					Log.d(TAG, "***** Single geometry bin not found");
				}
				geometryBinaryIndex = 1;
			}
      
    	if (o.hasMesh)
			MeshDecoder.decodeMesh(
				o, 
				(geometryBinaryIndex != 0)? geometryBinaryBuffer: null, 
				isRawGeometryBuffer);
    }	    
    
    // The first pass read only the big-endian headers and boxes from the shared raw buffer; the
    // vertex data follows in the same object order.
    if (isRawGeometryBuffer) {
    	// Pads to a 4-byte boundary: a position of 1002 is advanced by one short to 1004.
    	if ((geometryBinaryBuffer.position() % 4) != 0) {
    		geometryBinaryBuffer.getShort();	
    	}
    	
    	 geometryBinaryBuffer.order(ByteOrder.LITTLE_ENDIAN);	    
    	 
     	// Reset so the first decodeRawMesh call always binds its buffer.
     	currentVBO = -1;
     	
     	for(int i=0; i<Lepton.MODEL.objectsVector.size(); i++) {
     		LeptonObject o = Lepton.MODEL.objectsVector.get(i);

     		// Duplicates share the vertex data of the object they were matched to, so they consume
     		// nothing from the buffer here.
     		if (o.hasMesh && !o.isDuplicate)				
     			decodeRawMesh(o, geometryBinaryBuffer);
     	}
    }
    
    
    long time1 = Lepton.getTimeMicros();
       
    Log.d(TAG, "Mesh decoding time = " + (time1 - time0) + " mcs");  		
    

    if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) {    	
			Lepton.MODEL.componentsLoaded++;
			
			InstartProgressbar.setLoading(Lepton.MODEL.componentsLoaded, Lepton.MODEL.componentsToLoad);		
		}
	}
	
	
	private static void decodeRawMesh(LeptonObject o, ByteBuffer geometryBinaryBuffer) 
	{
		// Three vertices per face times 8 floats each, so 10 faces give 240 floats.
		int len = o.faces * 24;
		float vb[] = o.VERTEX_BUFFER;
		
		if (vb == null || len < 0 || vb.length < len) {
			Log.e(TAG, "Vertex buffer of " + o.bin + " does not match face count " + o.faces);
			return;
		}
		
		for(int i = 0; i < len; i += 8) {
			((Buffer) geometryBinaryBuffer).mark();	
			// a small positive int refers back to an already decoded vertex, otherwise 8 raw floats follow
			int ref = geometryBinaryBuffer.getInt(); 
			// A value of 1 to (1 << 22) - 1 is a back reference; anything else is taken as the bit
			// pattern of the first float, so the buffer is rewound to the mark.
			if (ref <= 0 || ref >= (1 << 22)) {
				((Buffer) geometryBinaryBuffer).reset();	

				vb[i] = geometryBinaryBuffer.getFloat();
				vb[i + 1] = geometryBinaryBuffer.getFloat();
				vb[i + 2] = geometryBinaryBuffer.getFloat();
				vb[i + 3] = geometryBinaryBuffer.getFloat();
				vb[i + 4] = geometryBinaryBuffer.getFloat();
				vb[i + 5] = geometryBinaryBuffer.getFloat();
				vb[i + 6] = geometryBinaryBuffer.getFloat();
				vb[i + 7] = geometryBinaryBuffer.getFloat();
			} else {
				// Counts back whole vertices: ref 3 at i = 80 copies floats 56 to 63.
				int srcID = (i - ref * 8);
				if (srcID < 0) {
					Log.e(TAG, "Wrong vertex reference " + ref + " in " + o.bin);
					return;
				}
				System.arraycopy(vb, srcID, vb, i, 8);
			}			
		}			
		// Binds only when the object lies in a different buffer than the last one, which saves
		// repeated binds for objects packed together.
		if (currentVBO != o.vboIndex) {
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[o.vboIndex]);
			currentVBO = o.vboIndex;
		}	
		// Byte offset is vertexIndex times 32 bytes per vertex; size is faces times 3 vertices
		// times 32 bytes.
		GLES20.glBufferSubData(
				GLES20.GL_ARRAY_BUFFER, 
				(o.vertexIndex) * 4 * 8, 
				o.faces * 3 * 32, 
				FloatBuffer.wrap(vb));	
		
		LeptonObject.allocatedTriangleCount+=o.faces;
		
		if (LeptonObject.allocatedTriangleCount>8) 
			Lepton.MODEL.is2D = false;
	}

	
	/**
	 * Reads one mesh header in big-endian order: magic, flag, face counts, three bit widths, six
	 * position bounds interleaved min/max per axis, four uv bounds, the material table and four
	 * skipped ints. Decoding stops early with a log on an empty buffer, a wrong magic or a
	 * negative face count. In raw mode it also reads 8 box corners per material; otherwise it
	 * dequantizes and uploads the vertices.
	 */
	public static void decodeMesh(LeptonObject o, ByteBuffer geometryBinaryBuffer, boolean isRawGeometryBuffer) {		
		if (geometryBinaryBuffer == null) {
			byte[] buffer = ContentManagerQS.loadFileBytes(
					Lepton.BASE_DIR + "/" + o.bin, (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE));		
			geometryBinaryBuffer = buffer != null ? ByteBuffer.wrap(buffer) : ByteBuffer.allocate(0);		
		}
		
		if (geometryBinaryBuffer.remaining() == 0) {
			Log.e(TAG, "Empty byte buffer");
			return;
		}
		
		short magic = geometryBinaryBuffer.getShort(); 
		if ((magic & 0xffff ) != 0xadff) {			
			Log.e(TAG, "Wrong header magic=" + magic);
			return;
		}
						
		int flag = geometryBinaryBuffer.getInt(); 	
		
		if (isRawGeometryBuffer)
			if (((flag & PRECISE_FP_FLAG) != 0) && !PRECISE_MESSAGE_PRINTED) {
				Log.d(TAG, "***** Using precise geometry");		
				PRECISE_MESSAGE_PRINTED = true;
			}
		
		int totalFaceCount = geometryBinaryBuffer.getInt();	
		
		if (totalFaceCount < 0) {
			Log.e(TAG, "Wrong face count " + totalFaceCount + " in " + o.bin);
			return;
		}
		
		if (totalFaceCount > 32)
			Lepton.MODEL.is2D = false;
		
		int optimisedFaceCount = geometryBinaryBuffer.getInt(); 			
		
		short positionBits = geometryBinaryBuffer.getShort(); 
		short uvBits = geometryBinaryBuffer.getShort();
		short normalBits = geometryBinaryBuffer.getShort();	
		
		
		// The face count from the binary wins over the one already set on the object.
		if (totalFaceCount != o.faces) {
			Log.e(TAG, "Face count of " + o.bin + " is " + o.faces + " in XML and " + totalFaceCount + " in binary file. Value from binary is used.");
			o.faces = totalFaceCount;
		}
		
		float[] mn = o.minXYZ;
		float[] mx = o.maxXYZ;
		float[] minuv = o.minUV;
		float[] maxuv = o.maxUV;
						
		for (int i = 0; i<3; ++i) {
			mn[i] = geometryBinaryBuffer.getFloat();
			mx[i] = geometryBinaryBuffer.getFloat();
		}

		if (Lepton.MODEL.COLLADA) {
			mn[2] = -mn[2];
			mx[2] = -mx[2];
		}
				
		// Eight corners combining min and max on each axis, with z negated.
		o.bb = new float[8][];
		
		
		o.bb[0] = new float[]{mn[0],mn[1],-mx[2]};
		o.bb[1] = new float[]{mn[0],mn[1],-mn[2]};
		o.bb[2] = new float[]{mn[0],mx[1],-mx[2]};
		o.bb[3] = new float[]{mn[0],mx[1],-mn[2]};						
		o.bb[4] = new float[]{mx[0],mn[1],-mx[2]};
		o.bb[5] = new float[]{mx[0],mn[1],-mn[2]};
		o.bb[6] = new float[]{mx[0],mx[1],-mx[2]};
		o.bb[7] = new float[]{mx[0],mx[1],-mn[2]};

		
						
		for (int i = 0; i<2; ++i) {
			minuv[i] = geometryBinaryBuffer.getFloat();				
			maxuv[i] = geometryBinaryBuffer.getFloat();		
		}
	

		// When all uv bounds are zero, the vertex records carry no uv shorts and every vertex gets
		// uv (0, 1).
		boolean skipUV = (minuv[0] == 0) && (maxuv[0] == 0)
				 && (minuv[1] == 0) && (maxuv[1] == 0);
		
		o.matLen = geometryBinaryBuffer.getShort();				
		o.mat = new int[o.matLen];		
		o.matCount = new int[o.matLen];		
	
		for (int i = 0; i < o.matLen; ++i) {						
			o.mat[i] = geometryBinaryBuffer.getShort();				
			o.matCount[i] = geometryBinaryBuffer.getInt();					
		}		
		
		int nextcenter = 0;
		int facei = 0;
		
		// Vertices are grouped by material; nextcenter is the first vertex index of the next
		// group, which is matCount[0] * 3 at the start.
		if (Lepton.OM_CULL || isRawGeometryBuffer) {
			o.ombbox = new BoundingBox[o.matLen];
			for (int i = 0; i < o.ombbox.length; i++) 
				o.ombbox[i] = new BoundingBox();
			nextcenter = o.matCount[0] * 3;
		}
		
		// skip unused header fields
		geometryBinaryBuffer.getInt();
		geometryBinaryBuffer.getInt(); 
		geometryBinaryBuffer.getInt(); 
		geometryBinaryBuffer.getInt(); 
		
		
		
		// Only raw files may share meshes, and only when the header flag says duplicates were
		// removed.
		boolean isDupMesh = isRawGeometryBuffer 
				&& (flag & DUPLICATES_ELIMINATED_FLAG) != 0;	
		
		if (isDupMesh) {
			LeptonObject dup = decodedMeshes.get(o.bin);
			
			if (dup != null) {
				o.vboIndex = dup.vboIndex;
				o.VERTEX_BUFFER = dup.VERTEX_BUFFER;
				o.vertexIndex = dup.vertexIndex;
				
				o.isDuplicate = true;						
			
				Log.w(TAG, "Mesh duplicate detected " + o.bin + " this.vboIndex=" + o.vboIndex);								
			}						
		}
		
		float[] vb = null;
		int arraypos = 0;		
		int startIndex = 0;
						
		// A raw duplicate keeps the borrowed array and buffer position; every other mesh gets a
		// new array placed at the current end of the shared buffer.
		if (!isRawGeometryBuffer || !o.isDuplicate) {				
			
			arraypos = 0;		
			
			// every vertex takes at least 4 bytes in the file
			if ((long) totalFaceCount * 3 * 4 > geometryBinaryBuffer.remaining()) {
				Log.e(TAG, "Face count " + totalFaceCount + " of " + o.bin + " exceeds geometry data");
				return;
			}
			
			int len = totalFaceCount * 3 * 8;
			vb = o.VERTEX_BUFFER = new float[len];
			
			
			startIndex = Lepton.COMMON_VERTEX_BUFFER_INDEX;
			o.vertexIndex = Lepton.COMMON_VERTEX_BUFFER_INDEX / 8;
			
				        
			// Compares the mesh's end byte offset with the buffer size: vertexIndex 1000 and 100
			// faces end at (1000 + 300) * 32 = 41600 bytes. If it does not fit, a new buffer is
			// allocated and the mesh starts at offset 0.
			if ((o.vertexIndex + totalFaceCount*3) * 8 * 4 > LeptonObject.VBO_SIZE) {
				LeptonObject.allocateVBO();	
				Lepton.COMMON_VERTEX_BUFFER_INDEX = 0;
				startIndex = Lepton.COMMON_VERTEX_BUFFER_INDEX;
				o.vertexIndex = Lepton.COMMON_VERTEX_BUFFER_INDEX / 8;
			}
			
			o.vboIndex = LeptonObject.currentVBOIndex;				
		}
		
		// Registers the first mesh with this name, so later objects with the same bin name share
		// it.
		if (isDupMesh && !o.isDuplicate)
			decodedMeshes.put(o.bin, o);				
		
		
		if (!isRawGeometryBuffer) {
			float tx,ty,tz;
						
			float p[] = new float[3];						
			for (int i = 0; i<3; ++i)
				p[i] = (mx[i] - mn[i]) / ((1 << positionBits -1) - 1);

			float puv[] = new float[2];	
			for (int i = 0; i<2; ++i)
				puv[i] = (maxuv[i] - minuv[i]) / ((1 << uvBits) - 1);

			// Normals span -1 to 1; with 8 bits the step is 2 / 255, so 255 decodes to 1.0.
			float pn = 2.0f / ((1 << normalBits) - 1);

			for(int i = 0; i < totalFaceCount * 3; ++i) {				
				int ref = geometryBinaryBuffer.getShort(); 

				// a negative value starts a relative reference to an earlier vertex
				if (ref < 0) {
					// Joins the two shorts into one negative 32-bit offset: 0xFFFF then 0xFFFE
					// give -2, copying the vertex two places back.
					int relativeRef = ref << 16 | (geometryBinaryBuffer.getShort() & 0xffff);															

					if (i + relativeRef < 0) {
						Log.e(TAG, "Wrong vertex reference " + relativeRef + " in " + o.bin);
						return;
					}

					int srcID = (i + relativeRef) * 8;
					System.arraycopy(vb, srcID, vb, arraypos, 8);
				} else {					
					vb[arraypos] = dequantize(ref, mn[0], p[0]);								

					vb[arraypos + 1] = dequantize(geometryBinaryBuffer.getShort(), mn[1], p[1]);

					// Position z and texture v are flipped as they are decoded.
					vb[arraypos + 2] = -dequantize(geometryBinaryBuffer.getShort(), mn[2], p[2]);

					if (skipUV) {
						vb[arraypos + 3] = 0;
						vb[arraypos + 4] = 1.0f;
					} else {
						vb[arraypos + 3] = dequantize(geometryBinaryBuffer.getShort(), minuv[0], puv[0]);

						vb[arraypos + 4] = 1.0f - dequantize(geometryBinaryBuffer.getShort(), minuv[1], puv[1]);
					}

					// Flag bit 1 means only two normal components are stored; z is rebuilt as the
					// root of 1 - x² - y², clamped at zero, with its sign taken from bit 15 of the
					// y short.
					if ((flag & 1) != 0) {	

						boolean negative = false; 
						tx = dequantize(geometryBinaryBuffer.getShort(), -1, pn);						
						vb[arraypos + 5] = tx;							

						ref = geometryBinaryBuffer.getShort();															

						// The short is sign-extended, so 0x8005 arrives as -32763; masking leaves
						// 5 and marks a positive z.
						if ((ref & 0x8000) != 0) {
							ref &= 0x7fff;
							negative = true;
						}

						ty = dequantize(ref, -1, pn);
						vb[arraypos + 6] = ty;		


						float vlen2 = tx * tx + ty * ty;	
						if (vlen2 > 1)
							vlen2 = 1;
						tz = (float) Math.sqrt(1 - vlen2) * (negative ? 1 : -1);
						vb[arraypos + 7] = tz;
					} else {
						vb[arraypos + 5] = dequantize(geometryBinaryBuffer.getShort(), -1, pn);
						vb[arraypos + 6] = dequantize(geometryBinaryBuffer.getShort(), -1, pn);
					
						vb[arraypos + 7] = -dequantize(geometryBinaryBuffer.getShort(), -1, pn);
					}
				}		
				
				arraypos += 8;						
				Lepton.COMMON_VERTEX_BUFFER_INDEX += 8;	
														
				if (Lepton.OM_CULL || isRawGeometryBuffer) {							
					// When the vertex index reaches the end of the current material group, the box
					// for the next material is used: with matCount {2, 3}, vertices 0 to 5 go to
					// box 0, and at vertex 6 the next box starts and nextcenter becomes 15.
					if ((i) >= nextcenter) {
						facei++;
						nextcenter += o.matCount[facei] * 3;
					}
					o.ombbox[facei].put(vb[arraypos-8], vb[arraypos-7], vb[arraypos-6]);					
				}
			}					
			
			GLES20.glBufferSubData(
					GLES20.GL_ARRAY_BUFFER,
					startIndex * 4,
					totalFaceCount * 3 * 32,
					FloatBuffer.wrap(vb));				

			LeptonObject.allocatedTriangleCount+=totalFaceCount;
			
			System.out.println("decoded geometry " + o.objID + " object.vboIndex=" + o.vboIndex);
		}
		else {						
			// Raw meshes only reserve their space here; decodeRawMesh fills it later.
			if (!o.isDuplicate)
				Lepton.COMMON_VERTEX_BUFFER_INDEX += totalFaceCount * 24;
			
			// Duplicates still read their boxes, which keeps the shared buffer in step for the
			// next object.
			for(int i = 0; i < o.ombbox.length; i++) {				
				for(int k = 0; k < 8; k++) {
					float x = geometryBinaryBuffer.getFloat();
					float y = geometryBinaryBuffer.getFloat();
					float z = geometryBinaryBuffer.getFloat();
					
					if ((flag & PRECISE_FP_FLAG) != 0)
						if ((flag & BBZ_NEG_FLAG) == 0 && !Lepton.MODEL.COLLADA)
							z=-z;										
					
					o.ombbox[i].put(k, x, y, z);
				}
			}						
		}
	}


	private static float floorToTwoDecimals(float val) {
		return (float) Math.floor(val*100)/100;
	}	
	

	/**
	 * Maps a quantized integer linearly: min plus val steps of delta.
	 */
	private static float dequantize(int val, float min, float delta){		
		return min + val * delta;
	}
		
}
