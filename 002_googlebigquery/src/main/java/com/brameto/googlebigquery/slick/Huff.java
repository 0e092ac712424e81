package com.brameto.googlebigquery.slick;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;

/**
 * Static Huffman coder for byte arrays. The stream holds an int mask of the non-empty
 * symbol-bitmap bytes, then those bytes, then one code length per used symbol in ascending symbol
 * order, then the codes packed from the lowest bit up. A mask of 0 is followed by one byte that
 * fills the whole output.
 */
final public class Huff
{
    public static String GetSENVersion(){return SENVersion.VER_PRODUCTVERSION_STR;}

    /**
     * This is the longest code Encode accepts and the longest Decode builds a table for, so the
     * decode table has at most 1 << 12 = 4096 entries.
     */
    private final static int MAX_CODE_BITS_BIG = 12;
    private final static int NUM_SYMBOLS = 256;

    public static boolean Encode(ByteBuffer dest, byte[] source, int offset, int length)
    {
        int cursor = offset;
        int i;
        int ch;
        int MinCh;
        int MaxCh;
        int numLeaves = 0;
        int p;
        int b;
        long bits = 0;
        int nBits = 0;
        int lcnt = 0;
        long[] words = new long[256];
        boolean succ = true;
        // The lower half holds symbol counts. The upper half holds internal node weights at
        // NUM_SYMBOLS + node number, and there are at most 255 of those.
        int[] frq = new int[NUM_SYMBOLS * 2];
        int[] codeLen = new int[NUM_SYMBOLS];
        int[][] node = new int[NUM_SYMBOLS][2];
        // Min-heap of node ids ordered by frq. Ids below NUM_SYMBOLS are symbols.
        int[] phead = new int[NUM_SYMBOLS];
        BitSet inUse = new BitSet();
        int numBits = 0;
        int idx = 0;
        int headerSizeBytes = 0;
        byte[] bitsetBytes;
        int end = offset + length;

        Arrays.fill(frq, 0, NUM_SYMBOLS, 0);

        while (cursor < end)
        {
            (frq[source[cursor++] & 0xFF])++;
        }

        for (MinCh = 0; frq[MinCh] == 0; MinCh++)
        {
            // Nothing.
        }

        for (MaxCh = NUM_SYMBOLS - 1; frq[MaxCh] == 0; MaxCh--)
        {
            // Nothing.
        }

        // With only one distinct byte no tree is built, and just the mask 0 and that byte are
        // written.
        if (MinCh == MaxCh)
        {
            dest.putInt(0);
            dest.put((byte)MinCh);
            return true;
        }

        for (ch = MinCh; ch <= MaxCh; ch++)
        {
            if (frq[ch] > 0)
            {
                push(phead, frq, numLeaves++, ch);
            }
        }

        /* Construct binary tree calculating frequencies of internal nodes. */
        while ((i = numLeaves) > 1)
        {
            // Each round pops the two lightest nodes as the children of internal node lcnt and
            // pushes that node back. The heap shrinks by one per round until only the root is
            // left.
            node[lcnt][0] = phead[0];
            frq[NUM_SYMBOLS+lcnt] = frq[phead[0]];
            // pack leaves a hole at leaf slot p. The last heap entry fills it unless p is already
            // the last slot.
            p = pack(phead, frq, i);
            if (p < numLeaves--)
            {
                push(phead, frq, p, phead[numLeaves]);
            }
            node[lcnt][1] = phead[0];
            frq[NUM_SYMBOLS+lcnt] += frq[phead[0]];

            // Second pop. The new internal node is inserted at the freed hole.
            b = pack(phead, frq, numLeaves);
            push(phead, frq, b, NUM_SYMBOLS+lcnt);
            lcnt++;
        }

        Arrays.fill(codeLen, 0);
        // phead[0] is the root. Its children get length 1, so every code is at least 1 bit.
        dopair(node, phead[0]-NUM_SYMBOLS, 1, codeLen);

        int maxBitLength = 0;
        for (ch = MinCh; ch <= MaxCh; ch++)
        {
            if (codeLen[ch] > 0)
            {
                inUse.set(ch);
                if (maxBitLength < codeLen[ch])
                {
                    maxBitLength = codeLen[ch];
                }
            }
        }

        // Nothing has been written to dest yet, so a false return leaves it untouched.
        if (maxBitLength > MAX_CODE_BITS_BIG)
        {
            return false;
        }

        // Find the total number of bits used
        int totBitsEstimated = 0;
        for (ch = MinCh; ch <= MaxCh; ++ch)
        {
            // Entries of frq below NUM_SYMBOLS still hold raw counts, because internal weights
            // live in the upper half.
            totBitsEstimated += (frq[ch] * codeLen[ch]);
        }

        // Estimate the size of the bitset
        bitsetBytes = BitSet_toByteArray(inUse);
        // Bit idx of numBits marks bitmap byte idx as stored. 32 bytes cover 256 symbols, so idx
        // fits in an int, and idx 31 uses the sign bit.
        for (idx = (MinCh / Byte.SIZE); idx <= (MaxCh / Byte.SIZE); ++idx)
        {
            if (bitsetBytes[idx] != 0)
            {
                numBits |= (1 << idx);
                totBitsEstimated += Byte.SIZE;
            }
        }

        // Estimate the size of the header
        headerSizeBytes += 4;   // store the bit case
        headerSizeBytes += inUse.cardinality();  // store the code lengths

        // Estimate the size of the compressed bytes
        headerSizeBytes += (totBitsEstimated / Byte.SIZE);

        // If the new representation isn't better then punt.
        if (headerSizeBytes > (length * 60 / 100))
        {
            return false;
        }

        // Since we are going to store this in a BitSet, we can't write the first byte
        // when it's 0. So, we'll use a bit case to store the bits we need.
        dest.putInt(numBits);
        // Then we will write out only those bytes with a nonzero value.
        for ( idx = (MinCh / Byte.SIZE); idx <= (MaxCh / Byte.SIZE); ++idx )
        {
            if (bitsetBytes[idx] != 0)
            {
                dest.put(bitsetBytes[idx]);
            }
        }

        for (ch = MinCh; ch <= MaxCh; ch++)
        {
            if (codeLen[ch] > 0)
            {
                dest.put((byte)codeLen[ch]);
            }
        }

        // Translate the length sequence into canonical huffman encoding.
        int[] code = new int[ NUM_SYMBOLS ];
        // Decode runs CanonicHuff on the same lengths, so both sides derive identical codes from
        // the header alone.
        CanonicHuff(codeLen, code, MinCh, MaxCh);

        // Emit the codes of the source again, packed into 64-bit words.
        cursor = offset;
        lcnt = 0;
        while (cursor < end)
        {
            long word;
            int len;
            long tmp;

            len = codeLen[source[cursor] & 0xFF];
            word = code[source[cursor] & 0xFF];

            // Codes fill bits from the lowest bit up. When a 64-bit word fills, the code bits that
            // did not fit start the next word. With nBits at 60 and a 7-bit code, nBits becomes 3
            // and word >>> 4 keeps those top 3 bits. At exactly 64 the shift by len leaves 0.
            bits |= (word << nBits);
            nBits += len;
            if (nBits >= 64)
            {
                // asLongBuffer writes from dest's position without moving it, hence the manual
                // advance. It uses dest's byte order, and Decode takes bytes lowest bits first,
                // which matches only a little-endian dest.
                if (lcnt == words.length)
                {
                    dest.asLongBuffer().put(words);
                    dest.position( dest.position() + words.length * 8);
                    lcnt = 0;
                }
                words[lcnt++] = bits;
                nBits -= 64;
                tmp = len - nBits;
                bits = (word >>> tmp);
            }
            cursor++;
        }

        if (lcnt > 0)
        {
            dest.asLongBuffer().put(words, 0, lcnt);
            dest.position( dest.position() + (8*lcnt));
        }


        // Leftover bits go out a byte at a time, low bits first. The last byte's unused high bits
        // are zero.
        while (nBits > 0)
        {
            dest.put((byte)bits);
            nBits -= Byte.SIZE;
            bits >>>= Byte.SIZE;
        }

        return succ;
    }

    /**
     * Sift-up insert of node into the hole at index i. On equal weights the new node moves above
     * the parent.
     */
    private static void push(int[] phead, int[] frq, int i, int node)
    {
        int parent;

        while (i > 0 && frq[phead[parent = (i-1)/2]] >= frq[node])
        {
            phead[i] = phead[parent];
            i = parent;
        }
        phead[i] = node;
    }

    // When a node of the tree is removed its frequency is added to that of its
    //  parent. The empty leaf node is eliminated.
    // The parent node's descendants are scanned and the parent is moved into a leaf.
    private static int pack(int[] phead, int[] frq, int n)
    {
        int ch, cl;

        // ch == current index, cl = left child
        ch = 0;
        // Moves the lighter child up into the hole until the hole reaches a leaf, then returns
        // that slot. On equal weights the right child is taken. The caller must fill the returned
        // slot.
        while ((cl = ch*2+1) < n)
        {
            if (cl+1 < n && frq[phead[cl+1]] <= frq[phead[cl]])
            {
                cl++;
            }
            phead[ch] = phead[cl];
            ch = cl;
        }

        return ch;
    }

    /**
     * Assigns each leaf its depth bl. Child ids of NUM_SYMBOLS or more are internal nodes, offset
     * by NUM_SYMBOLS. Recursion depth equals tree height.
     */
    private static void dopair(int[][] node, int nd, int bl, int[] codeLen)
    {
        if (node[nd][0] < NUM_SYMBOLS)
        {
            codeLen[node[nd][0]] = bl;
        }
        else
        {
            dopair(node, node[nd][0]-NUM_SYMBOLS, bl+1, codeLen);
        }
        if (node[nd][1] < NUM_SYMBOLS)
        {
            codeLen[node[nd][1]] = bl;
        }
        else
        {
            dopair(node, node[nd][1]-NUM_SYMBOLS, bl+1, codeLen);
        }
    }

    /**
     * dest is read from its current position. destByteArr's length sets how many bytes are
     * decoded, because the stream stores no count. At least one byte is always written.
     */
    public static void Decode(ByteBuffer dest, byte[] destByteArr)
    {
        int code;
        int i;
        int j;
        int[] cl;
        int len;
        int val;
        int[] hufftab;
        long bits;
        int current;
        long leftMask;
        int nBits;

        // The first int marks the non-empty bytes of the symbol BitSet; 0 means a single repeated byte.
        code = dest.getInt();
        if (code == 0)
        {
            byte value = dest.get();
            Arrays.fill(destByteArr, value);
            return;
        }

        BitSet bitset = new BitSet( NUM_SYMBOLS );

        int indexOffset = 0;
        // The next section will repopulate our BitSet.
        for ( ; code != 0; code >>>= 1 )
        {
            if ( (code & 1) != 0 )
            {
                // Collect the remaining data and fill the Bitset.
                int sampleByte = (0xFF & dest.get());
                int byteIndex = 0;
                while (sampleByte != 0)
                {
                    if ( (sampleByte & 1) == 1 )
                    {
                        bitset.set(indexOffset + byteIndex);
                    }

                    sampleByte >>>= 1;
                    ++byteIndex;
                }
            }

            indexOffset += Byte.SIZE;
        }

        int maxCodeLen = 0;
        int ch = -1;
        int MinCh;

        MinCh = bitset.nextSetBit(0);
        cl = new int[NUM_SYMBOLS];
        int numSetBits = bitset.cardinality();

        // Lengths arrive in ascending symbol order. After the loop, ch is the largest symbol and
        // serves as MaxCh.
        for (i = 0; i < numSetBits; i++)
        {
            ch = bitset.nextSetBit(ch + 1);

            cl[ch] = (0xFF & dest.get());

            if (cl[ch] <= MAX_CODE_BITS_BIG)
            {
                if (maxCodeLen < cl[ch])
                {
                    maxCodeLen = cl[ch];
                }
            }
            else
            {
                throw new java.lang.RuntimeException("Cannot allocate a large enough integer array to create a " +
                                                     "decoder for a max length of " + cl[ch]);
            }
        }

        int[] ch_nxt = new int[NUM_SYMBOLS];
        CanonicHuff(cl, ch_nxt, MinCh, ch);

        // Every table slot whose low bits equal a symbol's code maps to that symbol.
        hufftab = new int[(1<<maxCodeLen)];
        for (j = MinCh; j <= ch; j++)
        {
            if (0 < cl[j])
            {
                // A code of length n matches every slot whose low n bits equal it, so it fills
                // slots code, code + 2^n, and so on up to the table size.
                for (val=1<<cl[j], code=ch_nxt[j]; code<(1<<maxCodeLen); code+=val)
                {
                    hufftab[code] = j;
                }
            }
        }

        bits = 0;
        current = 0;
        nBits = 0;
        leftMask = (1<<maxCodeLen)-1;

        do
        {
            // Reads bytes until the bits on hand cover the length of the symbol they currently
            // index. This never holds more than 19 bits.
            while (nBits <= 0 || nBits < cl[hufftab[(int)(bits & leftMask)]])
            {
                // Read one byte from our ByteBuffer and add it to the left side of our long.
                bits |= ( (0xFFL & dest.get()) << nBits);
                nBits += Byte.SIZE;
            }

            val = hufftab[(int)(bits & leftMask)];
            len = cl[val];
            destByteArr[current++] = (byte)val;
            bits >>>= len;
            nBits -= len;
        }
        while (current < destByteArr.length);
    }

    /**
     * Assigns canonical codes stored bit-reversed, because the stream is read lowest bit first.
     * Keys of length * 256 + symbol sort by length, then by symbol.
     */
    private static void CanonicHuff(int[] cl, int[] ch_nxt, int MinCh, int MaxCh)
    {
        int code = 0;

        int[] tmp_nxt = new int[ NUM_SYMBOLS ];
        int ncl1 = 0;
        int ch;

        for (ch = MinCh; ch <= MaxCh; ch++)
        {
            if (cl[ch] > 0)
            {
                // Stuff highest 24 bits with length, lower  8 bits with character code (ch)
                tmp_nxt[ncl1++] = ch + (cl[ch] * NUM_SYMBOLS);
            }
        }

        Arrays.sort( tmp_nxt, 0, ncl1 );

        for (int i = 0; i < ncl1; i++)
        {
            ch = tmp_nxt[i] & 0xFF;

            int l = (tmp_nxt[i]) >>> 8;
            ch_nxt[ch] = code;

            // Adds one to the reversed code, starting at bit l-1 and carrying downward, so longer
            // next codes just gain zero high bits. Lengths 1, 2, 2 give codes 0, 1 and 3, which
            // read from the lowest bit are 0, 10 and 11.
            if (i + 1 < ncl1)
            {
                int j;

                /* Derive the code for the next symbol. */
                for (j = 1 << l-1; ((code ^= j) & j) == 0 && j != 0; j >>>= 1)
                {
                    // Nothing.
                }
            }
        }
    }

    /**
     * Bit i lands in byte i/8 at bit i%8, the layout Decode rebuilds. The length follows
     * bs.size(), which covers every set bit.
     */
    private static byte[] BitSet_toByteArray(BitSet bs)
    {
        byte[] ret_val = new byte[(bs.size()+7)/8];
        int i=-1;

        while ((i = bs.nextSetBit(i+1)) >= 0)
        {
            ret_val[i/8] |= (1 << (i&7));
        }

        return ret_val;
    }
}
