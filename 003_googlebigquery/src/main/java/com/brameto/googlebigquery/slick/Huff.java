package com.brameto.googlebigquery.slick;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;

public final class Huff {

	public static String GetSENVersion() {
		return SENVersion.VER_PRODUCTVERSION_STR;
	}

	/**
	 * Attempt to Huffman-compress the data
	 * 
	 *  
	 * @param enc   The buffer the encoded data is written to
	 * @param vals  The byte values to encode
	 * @param off   Index of the first value to encode
	 * @param len   Number of values to encode
	 * @return false if the data can not be compressed well enough
	 */
	public static boolean Encode(ByteBuffer enc, byte[] vals,
			int off, int len) {
		final int end = off + len;
		// Slots 0-255 count byte values; slot 256+n holds the weight of inner node n.
		int[] rank = new int[256 * 2];
		Arrays.fill(rank, 0, 256, 0);
		// count the frequency of each byte value
		for (int i = off; i < end; i++) {
			rank[vals[i] & 0xFF]++;
		}

		// find the minimum byte value present
		int min = 0;
		// Requires len > 0; at least one count must be non-zero for these scans to stop.
		while (rank[min] == 0) {
			min++;
		}
		// find the maximum byte value present
		int max = 255;
		while (rank[max] == 0) {
			max--;
		}

		// check for just 1 byte value which means no huffman
		if (min == max) {
			// A zero mask with no presence bytes is what Decode reads as the single-value case.
			enc.putInt(0);// no header
			enc.put((byte) min);// dump the byte
			return true;
		}

		int[] heap = new int[256];// Must be at least as big as number of bytes present.
		int heapSize = 0;
		// lnrn[n] holds the left and right children of inner node 256+n; entries below 256 are
		// leaves.
		int[][] lnrn = new int[256][2];
		int nodeNum = 0;

		// Using an array + heap i.e. a priority queue to help build the nodes
		// efficiently. For N sources, they will lead to at most N-1 nodes.
		// Inner nodes are numbered from 256 upwards.

		// Fill the heap with all byte values present.
		for (int i = min; i <= max; i++) {
			if (rank[i] > 0) {
				push(heap, rank, heapSize++, i);
			}
		}

		// Merge all of the nodes into a single huffman tree.
		while (heapSize > 1) {
			// Each pass removes the two lightest entries and pushes a new inner node weighing
			// their sum.
			lnrn[nodeNum][0] = heap[0];
			rank[nodeNum + 256] = rank[heap[0]];
			int minc = pack(heap, rank, heapSize);
			// pack leaves a hole at minc; the last heap entry is moved into it before the heap
			// shrinks.
			if (minc < heapSize--) {
				push(heap, rank, minc, heap[heapSize]);
			}
			lnrn[nodeNum][1] = heap[0];
			rank[nodeNum + 256] += rank[heap[0]];
			push(heap, rank, pack(heap, rank, heapSize), nodeNum + 256);
			nodeNum++;
		}

		// heap[0] is the head of the huffman tree

		// Code length of each byte value.
		int code[] = new int[256];
		Arrays.fill(code, 0);

		// recursively determines the depths of each node in the huffman tree
		dopair(lnrn, heap[0] - 256, 1, code);

		BitSet present = new BitSet();
		int maxCodeLen = 0;
		for (int i = min; i <= max; i++) {
			if (code[i] > 0) {
				present.set(i);
				if (maxCodeLen < code[i]) {
					maxCodeLen = code[i];
				}
			}
		}

		// Codes longer than 12 bits are not used.
		if (maxCodeLen > 12) {
			return false;
		}

		// Estimate encoded size in bits.
		int totlen = 0;
		for (int i = min; i <= max; i++) {
			totlen += rank[i] * code[i];
		}

		// Compressed presence bytes
		byte[] bsBytes = BitSet_toByteArray(present);
		int bytemask = 0;
		// Bit i of bytemask is set when presence byte i, covering values 8i to 8i+7, has any
		// value.
		for (int i = min / 8; i <= max / 8; i++) {
			if (bsBytes[i] != 0) {
				bytemask |= 1 << i;
				totlen += 8;
			}
		}
		
		// Bits rounded down to bytes, plus the 4-byte mask and one code-length byte per present
		// value.
		totlen = totlen / 8 + 4 + present.cardinality();

		// Only worthwhile if the result is at most 60% of the input.
		if (totlen > len * 60 / 100) {
			return false;
		}

		// Header: mask of the non-empty presence bytes, followed by those bytes.
		enc.putInt(bytemask);
		for (int i = min / 8; i <= max / 8; i++) {
			if (bsBytes[i] != 0) {
				enc.put(bsBytes[i]);
			}
		}

		// Code lengths of the present byte values.
		for (int i = min; i <= max; i++) {
			if (code[i] > 0) {
				enc.put((byte) code[i]);
			}
		}

		// Canonize the Huffman prefixes.
		int[] canon = new int[256];
		CanonicHuff(code, canon, min, max);

		long keybuf = 0L;
		int bitsLeft = 0, ptr = 0;
		long[] vbuf = new long[256];
		for (int i = off; i < end; i++) {
			final int clen = code[vals[i] & 0xff];
			final long tc = canon[vals[i] & 0xff];
			// Codes are packed from the least significant bit upward.
			keybuf |= tc << bitsLeft;
			bitsLeft += clen;

			// enough bits to flush Long
			if (bitsLeft >= Long.SIZE) {
				if (ptr == vbuf.length) {
					// write out the full buffer of longs
					enc.asLongBuffer().put(vbuf);
					enc.position(enc.position() + vbuf.length * Long.BYTES);
					ptr = 0;
				}
				// write keybuf to vbuf, then reset keybuf
				vbuf[ptr++] = keybuf;
				// reset the buffer, and account for overflow
				bitsLeft -= Long.SIZE;
				// Keeps the bits of tc that did not fit. Example: 60 bits held, clen 7, so 3 bits
				// remain and tc >>> 4 keeps them.
				keybuf = tc >>> clen - bitsLeft;
			}
		}

		// Flush out the buffered longs
		if (ptr > 0) {
			enc.asLongBuffer().put(vbuf, 0, ptr);
			enc.position(enc.position() + ptr * Long.BYTES);
		}

		// now flush out the remaining bits as bytes
		while (bitsLeft > 0) {
			// Remaining bits go out low byte first; the last byte may carry up to 7 padding bits.
			enc.put((byte) keybuf);
			keybuf >>>= Byte.SIZE;
			bitsLeft -= Byte.SIZE;
		}

		return true;
	}

	// Auxiliary function for the min heap
	private static void push(int[] heap, int[] rank, int heap_size, int item) {
		int cur = heap_size, parent;
		while (cur > 0 && rank[heap[parent = (cur - 1) / 2]] >= rank[item]) {
			heap[cur] = heap[parent];
			cur = parent;
		}
		heap[cur] = item;
	}

	// Auxiliary function for the min heap.
	private static int pack(int[] heap, int[] rank, int heap_size) {
		int free = 0;
		for (int child = 1; child < heap_size; child = 2 * free + 1) {
			if (child + 1 < heap_size && rank[heap[child + 1]] <= rank[heap[child]]) {
				child += 1;
			}
			heap[free] = heap[child];
			free = child;
		}
		return free;
	}

	private static void dopair(int[][] lnrn, int node, int level, int[] code) {
		if (lnrn[node][0] < 256) {
			code[lnrn[node][0]] = level;
		} else {
			dopair(lnrn, lnrn[node][0] - 256, level + 1, code);
		}
		if (lnrn[node][1] < 256) {
			code[lnrn[node][1]] = level;
		} else {
			dopair(lnrn, lnrn[node][1] - 256, level + 1, code);
		}
	}

	/**
	 * Decompress the data
	 *
	 * @param header
	 *            the Huffman-compressed data, starting with its header.
	 * @param vals
	 *            the values array to decompress (length must equal to number of
	 *            encoded records)
	 */
	public static void Decode(ByteBuffer header, byte[] vals) {

		// byte values present in the encoded data
		BitSet present = new BitSet(256);

		// First byte value covered by the current presence byte.
		int position = 0;
		// decompress the bitfield
		int bytemap = header.getInt();

		// zero bitfield means single byte encoding
		if (bytemap == 0) {
			// Every output value is the single stored byte.
			Arrays.fill(vals, header.get());
			return;
		}

		while (bytemap != 0) {
			if ((bytemap & 0x1) != 0) {
				// Bit k of this presence byte marks value position + k.
				int bits = header.get() & 0xFF;
				for (int i = 0; bits != 0; i++) {
					if ((bits & 0x1) == 1) {
						present.set(position + i);
					}
					bits >>>= 1;
				}
			}
			bytemap >>>= 1;
			position += Byte.SIZE;
		}

		// Read the code length of each present byte value.
		long keybuf = 0, mask;
		int bitsLeft = 0;
		int mx = 0, values;
		int[] code = new int[256];
		int min = present.nextSetBit(0);
		// -1 for incr approach below
		int ptr = -1;
		int pmax = present.cardinality();
		for (int i = 0; i < pmax; i++) {
			ptr = present.nextSetBit(ptr + 1);
			values = header.get() & 0xFF;
			code[ptr] = values;
			// Lengths of 32 or more would overflow the 1 << mx table size.
			if (values >= Integer.SIZE) {
				throw new RuntimeException(
						"Cannot allocate a large enough integer array to create a decoder for a max length of "
								+ code[ptr]);
			}
			if (mx < code[ptr]) {
				mx = code[ptr]; // Update the max
			}
		}

		// Canonize the Huffman prefixes.
		int[] canon = new int[256];
		// After the loop ptr holds the largest present value.
		CanonicHuff(code, canon, min, ptr);

		// Lookup table indexed by the next mx input bits; every slot whose low
		// bits match a code maps to that code's byte value.
		int[] sht = new int[1 << mx];
		for (int i = min; i <= ptr; i++) {
			if (0 < code[i]) {
				// Codes are bit-reversed, so code c fills every slot whose low code[i] bits equal
				// c, stepping by 1 << code[i].
				for (int l = canon[i]; l < 1 << mx; l += 1 << code[i]) {
					sht[l] = i;
				}
			}
		}

		mask = (1L << mx) - 1;
		for (int i = 0;;) {
			// A byte is read only when keybuf lacks the bits of the next code.
			if (bitsLeft > 0) {
				final int value = sht[(int) (mask & keybuf)];
				final int codelen = code[value];

				// The keybuf holds the whole code: emit the value and drop its bits.
				if (bitsLeft >= codelen) {
					vals[i++] = (byte) value;
					// Stops once vals is full, so trailing padding bits are never consumed.
					if (i == vals.length) {
						return;
					}
					keybuf >>>= codelen;
					bitsLeft -= codelen;
					continue;
				}
			}

			// only refill if there aren't enough bits
			// add Byte.SIZE bits to bitfield
			keybuf |= (0xffL & header.get()) << bitsLeft;
			bitsLeft += Byte.SIZE;
		}
	}

	private static void CanonicHuff(int[] lengths, int[] codes, int min, int max) {
		int[] tmps = new int[256];
		int elements = 0, code, c;
		// Sort all non-zero stuff
		for (int i = min; i <= max; i++) {
			// The low byte is the byte value, the higher bits are the code length.
			if (lengths[i] > 0) {
				// This key sorts by code length first, then by byte value.
				tmps[elements++] = i + (lengths[i] * 256);
			}
		}
		Arrays.sort(tmps, 0, elements);
		code = 0;
		c = 0; // current index into tmps
		while (true) {
			// Lengths above 255 would spill into the byte-value bits of the key.
			int cs = tmps[c] >>> 8; // >>>: Unsigned Shift!
			codes[tmps[c] & 0xFF] = code; // tmps[c] & 0xFF is the byte value.
			if (++c == elements) {
				return;
			}
			// Codes are stored bit-reversed: increment by toggling from bit cs-1
			// downwards until a bit turns on.
			for (int flag = 1 << cs - 1; ((code ^= flag) & flag) == 0 && flag != 0; flag >>>= 1) {
			}
		}
	}

	private static byte[] BitSet_toByteArray(BitSet set) {
		// round the number of bits up to whole bytes
		byte[] optbits = new byte[(set.size() + 7) / 8];
		for (int i = -1; (i = set.nextSetBit(i + 1)) >= 0;) {
			optbits[i / 8] |= 1 << (i & 0x07);
		}
		return optbits;
	}
}
