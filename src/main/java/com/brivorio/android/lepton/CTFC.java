/*
 * Packs a byte array as 16-bit words, replacing each word that equals one a multiple of four words
 * back (up to 64 words) with a 4-bit reference, and restores it with one of three decoders. Output
 * is an 8-byte header (two marker bytes, a zero, the word stride 4, then the original length
 * big-endian) followed by groups: one key byte whose bits, lowest first, mark the next eight words
 * as raw (0) or reference (1), then their payload. Raw words take two bytes; references are paired
 * into one byte, low nibble first. The decoders walk the same stream, copying referenced words
 * from output already written.
 */
package com.brivorio.android.lepton;

import java.io.IOException;
import java.io.InputStream;

public class CTFC {

	/**
	 * LOG prints a trace of each step. CHECK makes the decoders compare each restored word with a
	 * reference buffer and return null on the first mismatch, so while CHECK is on, the rawBytes
	 * argument must hold the original data.
	 */
	private boolean LOG = false;
	private boolean CHECK = true;

	public byte[] compress(byte[] data) {
		int srcLen = data.length;

		// we assume an input with 16-bit elements (short)
		int srcRead = data.length / 2;

		// room for data that does not compress: every word raw, and a key byte per eight words
		byte[] compressed = new byte[data.length + data.length / 16 + 2];

		// slot 0 is reserved for the first key byte
		int index = 1;
		// keybits collects flags for the current group of eight words, bits counts the words in
		// it, and head is the slot reserved for that group's key byte. refcache is 1 while a
		// reference byte holds only its low nibble, and refHead is that byte's slot.
		int keybits = 0;
		int bits = 0;
		int refcache = 0;
		int i;
		byte cache = 0;
		int head = 0;
		int refHead = -1;
		// An odd trailing byte belongs to no word and is not emitted, though the header length
		// still counts it.
		for (i = 0; i < srcRead; i++) {
			if (LOG) System.out.println("\nRead data " + (2*i) + ": " + hexByte(data[2*i]) + " " + hexByte(data[2*i+1]));
			// The key byte closes before the ninth word, and a new slot is reserved ahead of the
			// next group's payload, which is where the decoders read it.
			if (bits >= 8) {
				compressed[head] = (byte) keybits;
				if (LOG) System.out.println("***** " + head + ": keybits=" + hexByte(keybits));
				head = index;
				index++;
				bits = 0;
				keybits = 0;
			}
			boolean refFound = false;
			int ref = 1;
			// Candidates lie 4, 8, ... 64 words back, and ref counts the hops, so ref runs 1 to 16
			// and ref - 1 fits a nibble. For example, a word equal to the one four words earlier
			// gives ref 1, stored as 0.
			int search = i - 4;
			while (search >= 0 && i - search <= 64 &&
					(data[search*2] != data[i*2] || data[search*2+1] != data[i*2+1])) {
				search -= 4;
				ref++;
			}
			// The loop may stop because the window ran out, so the match is confirmed here before
			// it is used.
			if (search >= 0 && i - search <= 64 &&
					data[search*2] == data[i*2] && data[search*2+1] == data[i*2+1]) {
				refFound = true;
				if (LOG) System.out.println("refFound");
			}
			
			if (refFound) {
				// two 4-bit references share one byte
				if (refcache == 0) {
					refcache = 1;
					cache = (byte) (ref - 1);
					if (LOG) System.out.println(index + ": kept ref " + hexByte(cache));
					refHead = index;
					index++;
				} else {
					refcache = 0;
					cache = (byte) (((ref - 1) << 4) | cache);
					if (LOG) System.out.println(refHead + ": stored ref " + hexByte(cache));
					compressed[refHead] = cache;
				}
			}
			if (!refFound) {
				if (LOG) System.out.println(index + ": raw " + hexByte(data[2*i])
						+ " " + hexByte(data[2*i+1]));
				compressed[index++] = data[2*i];
				compressed[index++] = data[2*i+1];
			}
			if (bits >= 0) {
				keybits |= (refFound ? 1 : 0) << (bits);
			}
			bits++;
		}
		// Writes the last, partial key byte; the decoders stop at the stored length, so bits past
		// the last word are not read.
		if (bits > 0) {
			if (refcache > 0) {
				keybits |= 1 << (bits);
			}
			compressed[head] = (byte) keybits;
			if (LOG) System.out.println(head + ": final keybits=" + hexByte(keybits));
		}
		// Flushes a reference byte whose high nibble never came; when the pair was complete, this
		// rewrites the same value.
		if (refHead >= 0) {
			compressed[refHead] = cache;
			if (LOG) System.out.println(refHead + ": final stored ref " + hexByte(cache));
		}
		
		byte[] ret = new byte[index + 8];
		
		// Byte 3 stores the word stride 4, which the decoders multiply every reference by; bytes 4
		// to 7 store the input length.
		ret[0] = (byte) 0xAD;
		ret[1] = (byte) 0xAD;
		ret[2] = 0;
		ret[3] = 4;
		ret[4] = (byte) (srcLen >> 24);
		ret[5] = (byte) (srcLen >> 16);
		ret[6] = (byte) (srcLen >> 8);
		ret[7] = (byte) srcLen;
		System.arraycopy(compressed, 0, ret, 8, index);
		
		System.out.println("Compressed CTFC compressed.length=" + ret.length);
		
		return ret;
	}
	
	public byte[] decompress(byte[] srcBytes, byte[] rawBytes) {

		// Copies rawBytes and reports the time taken; with CHECK on, each restored word is
		// compared against this copy.
		double s = Lepton.getTime();
		byte[] copyBytes = new byte[rawBytes.length];
		System.arraycopy(rawBytes, 0, copyBytes, 0, rawBytes.length);
		System.out.println("Just copy time=" + (Lepton.getTime() - s));

		int index = 8;
		// Only the first marker byte is checked; the rest of the header supplies the stride and
		// the output length.
		if (srcBytes[0] != (byte) 0xAD) {
			System.err.println("Wrong magic number!");
			return null;
		}
		int step = srcBytes[3];
		int unCompressedLen = ((srcBytes[4] & 0xff) << 24) | ((srcBytes[5] & 0xff) << 16) | ((srcBytes[6] & 0xff) << 8) | (srcBytes[7] & 0xff);
		System.out.println("decompress " + unCompressedLen + " bytes step=" + step);
		byte[] dest = new byte[unCompressedLen];
		int byte_index = 0;
		int compinfo = 0;
		byte refcache = 0;
		// Starting at 256 forces a key byte to be read before the first word and again after every
		// eighth word, as curbit walks 1, 2, 4 ... 128.
		int curbit = 256;
		boolean highNibblePending = false;
		while (byte_index < unCompressedLen) {
			if (curbit == 256) {
				curbit = 1;
				if (LOG) System.out.println("\n***** Read keybits " + (index - 8) + ": " + hexByte(srcBytes[index]));
				compinfo = srcBytes[index++];
			}
			if ((compinfo & curbit) == 0) {
				if (LOG) System.out.println("\nWrite data " + byte_index + ": "
						+ hexByte(srcBytes[index - 8]) + " "
						+ hexByte(srcBytes[index - 7]));
				dest[byte_index++] = srcBytes[index++];
				dest[byte_index++] = srcBytes[index++];
				if (CHECK) {
					if (dest[byte_index-2] != copyBytes[byte_index-2] || dest[byte_index-1] != copyBytes[byte_index-1]) {
						System.out.println("Error " + (byte_index-2) + ": " + hexByte(dest[byte_index-2]) + " " + hexByte(dest[byte_index-1]) + "   " + hexByte(copyBytes[byte_index-2]) + " " + hexByte(copyBytes[byte_index-1]));
						return null;
					}
				}
			} else {
				int ref;
				// highNibblePending: the high nibble of the last reference byte is still to be used, so no
				// byte is read for it.
				if (highNibblePending) {
					highNibblePending = false;
					ref = ((refcache>>4)&0x0F) + 1;
				} else {
					highNibblePending = true;
					refcache = srcBytes[index];
					ref = (refcache&0x0F) + 1;
					if (LOG) System.out.println("\nRead refByte " + (index - 8) + ": " + hexByte(refcache));
					index++;
				}

				// For example, ref 1 with step 4 points 8 bytes back, to the word four words
				// earlier, which is already written.
				int found = byte_index - ((ref * step) << 1); // distance in bytes
				if (LOG) System.out.println("\nRead ref=" + ref + " refIndex= " + found);
				
				if (LOG) System.out.println("\nWrite data " + byte_index + ": " + hexByte(dest[found]) + " " + hexByte(dest[found+1]));
				dest[byte_index++] = dest[found++];
				dest[byte_index++] = dest[found++];
				if (CHECK) {
					if (dest[byte_index-2] != copyBytes[byte_index-2] || dest[byte_index-1] != copyBytes[byte_index-1]) {
						System.out.println("Error " + (byte_index-2) + ": " + hexByte(dest[byte_index-2]) + " " + hexByte(dest[byte_index-1]) + "   " + hexByte(copyBytes[byte_index-2]) + " " + hexByte(copyBytes[byte_index-1]));
						return null;
					}
				}
			}
			curbit <<= 1;
		}
		byte[] ret = new byte[byte_index];
		System.arraycopy(dest, 0, ret, 0, byte_index);
		return ret;
	}

	/**
	 * Does the same decoding without checks or logging, writing into dest, which must hold at
	 * least the stored length. It returns that length, or 0 when the marker byte is wrong.
	 */
	public int decompressInPlace(byte[] srcBytes, byte[] dest) {

		int index = 8;
		if (srcBytes[0] != (byte) 0xAD) {
			System.err.println("Wrong magic number!");
			return 0;
		}
		int step = srcBytes[3];
		int unCompressedLen = ((srcBytes[4] & 0xff) << 24) | ((srcBytes[5] & 0xff) << 16) | ((srcBytes[6] & 0xff) << 8) | (srcBytes[7] & 0xff);
		int byte_index = 0;
		byte compinfo = 0;
		byte refcache = 0;
		int curbit = 256;
		boolean highNibblePending = false;
		while (byte_index < unCompressedLen) {
			if (curbit == 256) {
				compinfo = srcBytes[index++];
				curbit = 1;
			}
			if ((compinfo & curbit) == 0) {
				dest[byte_index++] = srcBytes[index++];
				dest[byte_index++] = srcBytes[index++];
			} else {
				int ref = 0;
				if (highNibblePending) {
					highNibblePending = false;
					ref = ((refcache>>4)&0x0F) + 1;
				} else {
					highNibblePending = true;
					refcache = srcBytes[index++];
					ref = (refcache&0x0F) + 1;
				}
				ref = (ref * step) << 1; // word-wise reference

				int found = byte_index - ref; // distance in bytes
				dest[byte_index++] = dest[found++];
				dest[byte_index++] = dest[found++];
			}
			curbit <<= 1;
		}
		return unCompressedLen;
	}

	/**
	 * Reads the same format from a stream one byte at a time. rawBytes serves directly as the
	 * check copy, so while CHECK is on it must be at least as long as the output.
	 */
	public byte[] decompress(InputStream srcBytes, byte[] rawBytes) throws IOException {

		if (srcBytes.read() != 0xAD) {
			System.err.println("Wrong magic number!");
			return null;
		}
		// Skips the second marker byte and the zero byte.
		srcBytes.read();
		srcBytes.read();
		int step = srcBytes.read();
		int unCompressedLen = ((srcBytes.read() & 0xff) << 24) | ((srcBytes.read() & 0xff) << 16) | ((srcBytes.read() & 0xff) << 8) | (srcBytes.read() & 0xff);
		System.out.println("decompress " + unCompressedLen + " bytes step=" + step);
		byte[] dest = new byte[unCompressedLen];
		int byte_index = 0;
		int compinfo = 0;
		byte refcache = 0;
		int curbit = 256;
		boolean highNibblePending = false;
		while (byte_index < unCompressedLen) {
			if (curbit == 256) {
				curbit = 1;
				compinfo = srcBytes.read();
			}
			if ((compinfo & curbit) == 0) {
				dest[byte_index++] = (byte) srcBytes.read();
				dest[byte_index++] = (byte) srcBytes.read();
				if (CHECK) {
					if (dest[byte_index-2] != rawBytes[byte_index-2] || dest[byte_index-1] != rawBytes[byte_index-1]) {
						System.out.println("Error " + (byte_index-2) + ": " + hexByte(dest[byte_index-2]) + " " + hexByte(dest[byte_index-1]) + "   " + hexByte(rawBytes[byte_index-2]) + " " + hexByte(rawBytes[byte_index-1]));
						return null;
					}
				}
			} else {
				int ref = 0;
				if (highNibblePending) {
					highNibblePending = false;
					ref = ((refcache>>4)&0x0F) + 1;
				} else {
					highNibblePending = true;
					refcache = (byte) (srcBytes.read());
					ref = (refcache&0x0F) + 1;
				}

				int found = byte_index - ((ref * step) << 1); // distance in bytes
				if (LOG) System.out.println("\nRead ref=" + ref + " refIndex= " + found);
				
				if (LOG) System.out.println("\nWrite data " + byte_index + ": " + hexByte(dest[found]) + " " + hexByte(dest[found+1]));
				dest[byte_index++] = dest[found++];
				dest[byte_index++] = dest[found++];
				if (CHECK) {
					if (dest[byte_index-2] != rawBytes[byte_index-2] || dest[byte_index-1] != rawBytes[byte_index-1]) {
						System.out.println("Error " + (byte_index-2) + ": " + hexByte(dest[byte_index-2]) + " " + hexByte(dest[byte_index-1]) + "   " + hexByte(rawBytes[byte_index-2]) + " " + hexByte(rawBytes[byte_index-1]));
						return null;
					}
				}
			}
			curbit <<= 1;
		}
		byte[] ret = new byte[byte_index];
		System.arraycopy(dest, 0, ret, 0, byte_index);
		return ret;
	}
	
	/**
	 * Formats the low eight bits as two hex digits; for example, 10 gives 0x0a and -1 gives 0xff.
	 */
	private String hexByte(int val) {
		String hex = Integer.toHexString(val & 0xFF);
		String zeroes = "00000000";
		String res = zeroes + hex;
		res = res.substring(res.length() - 2);
		return "0x" + res;
	}
}
