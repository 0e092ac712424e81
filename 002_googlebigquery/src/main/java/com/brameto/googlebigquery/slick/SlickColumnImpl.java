package com.brameto.googlebigquery.slick;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.BitSet;

/** Implementation of SlickColumn interface. */
public final class SlickColumnImpl // NOPMD (AvoidFinalLocalVariable)
    implements SlickColumn {

  @Override
  public String GetSENVersion() {
    return "10.3.3.1005";
  }

  @Override
  public int compress(final byte[] outv, final int outBase, final long[] vals, final boolean signed, final int numRows, final BitSet nulls) {
    // Only the first numNotNull entries of vals are read, so the non-null values must be packed at
    // the front of vals. Nulls are marked only in the bitmap.
    int numNotNull = numRows - nulls.cardinality();
    ByteBuffer buf = PrepOutBuffer(outv, outBase);
    ColumnType ct = signed ? ColumnType.I64 : ColumnType.U64;
    // Unsigned longs are packed as they are, without a copy.
    long[] uv = vals;
    try {
      // PutOutHeader returns HAS_NULLS when every row is null, and the column is then just the
      // header. The case 1 labels in the other methods are the same value.
      switch (PutOutHeader(buf, ct, numRows, nulls)) {
      case HAS_NULLS:
        return buf.position();
      default:
        break;
      }
      if (signed) {
        uv = new long[numNotNull];
        for (int i = 0; i < uv.length; i++) {
          uv[i] = DeSign(vals[i]);
        }
      }
      PutUnsignedLongVec(buf, uv, numRows - nulls.cardinality());
      return buf.position();
    } catch (RuntimeException exc) {
      String msg = "Failed to compress: " + GetStateInfo(outv, outBase, ct, numRows, nulls, uv.length, buf);
      throw new RuntimeException(msg, exc);
    }
  }

  /**
   * Compress a column of ints
   * @return output position after the column
   */
  @Override
  public int compress(
    final byte[] outv, final int outBase, final int[] vals, final boolean signed
  , final int numRows, final BitSet nulls
  ) {
    ByteBuffer buf = PrepOutBuffer(outv, outBase);
    ColumnType ct = signed ? ColumnType.I32 : ColumnType.U32;
    int numNotNull;
    try {
      switch (PutOutHeader(buf, ct, numRows, nulls)) {
      case HAS_NULLS:
        return buf.position();
      default:
        break;
      }
      numNotNull = numRows - nulls.cardinality();
      long[] uv = new long[numNotNull];
      if (signed) {
        for (int i = 0; i < uv.length; i++) {
          uv[i] = DeSign(vals[i]);
        }
      } else {
        for (int i = 0; i < uv.length; i++) {
          // The mask keeps the 32 bits without sign extension; for example, -1 becomes 4294967295.
          uv[i] = 0xFFFFFFFFL & vals[i];
        }
      }
      PutUnsignedLongVec(buf, uv, uv.length);
      return buf.position();
    } catch (RuntimeException exc) {
      String msg = "Failed to compress: " + GetStateInfo(outv, outBase, ct, numRows, nulls, vals.length, buf);
      throw new RuntimeException(msg, exc);
    }
  }

  @Override
  public int compress(final byte[] outv, final int outBase, final short[] vals, final boolean signed, final int numRows, final BitSet nulls) {
    ByteBuffer buf = PrepOutBuffer(outv, outBase);
    ColumnType ct = signed ? ColumnType.I16 : ColumnType.U16;
    int numNotNull;
    try {
      switch (PutOutHeader(buf, ct, numRows, nulls)) {
      case 1: // all nulls
        return buf.position();
      default:
        break;
      }
      numNotNull = numRows - nulls.cardinality();
      long[] uv = new long[numNotNull];
      if (signed) {
        for (int i = 0; i < uv.length; i++) {
          uv[i] = DeSign(vals[i]);
        }
      } else {
        for (int i = 0; i < uv.length; i++) {
          uv[i] = 0xFFFFL & vals[i];
        }
      }
      PutUnsignedLongVec(buf, uv, uv.length);
      return buf.position();
    } catch (RuntimeException exc) {
      String msg = "Failed to compress: " + GetStateInfo(outv, outBase, ct, numRows, nulls, vals.length, buf);
      throw new RuntimeException(msg, exc);
    }
  }

  @Override
  public int compress(
    final byte[] outv, final int outBase, final byte[] vals, final boolean signed
  , final int numRows, final BitSet nulls
  ) {
    ByteBuffer buf = PrepOutBuffer(outv, outBase);
    ColumnType ct = signed ? ColumnType.I08 : ColumnType.U08;
    int numNotNull;
    try {
      switch (PutOutHeader(buf, ct, numRows, nulls)) {
      case 1: // all nulls
        return buf.position();
      default:
        break;
      }
      numNotNull = numRows - nulls.cardinality();
      long[] uv = new long[numNotNull];
      if (signed) {
        for (int i = 0; i < uv.length; i++) {
          uv[i] = DeSign(vals[i]);
        }
      } else {
        for (int i = 0; i < uv.length; i++) {
          uv[i] = 0xFFL & vals[i];
        }
      }
      PutUnsignedLongVec(buf, uv, uv.length);
      return buf.position();
    } catch (RuntimeException exc) {
      String msg = "Failed to compress: " + GetStateInfo(outv, outBase, ct, numRows, nulls, vals.length, buf);
      throw new RuntimeException(msg, exc);
    }
  }

  /** Compress a column of floats
   */
  @Override
  public int compress(final byte[] outv, final int outBase, final float[] vals, final int numRows, final BitSet nulls) {
    ByteBuffer buf = PrepOutBuffer(outv, outBase);
    int numNotNull;
    try {
      switch (PutOutHeader(buf, ColumnType.FLT, numRows, nulls)) {
      case 1:
        return buf.position();
      default:
        break;
      }
      numNotNull = numRows - nulls.cardinality();
      long[] uv = new long[numNotNull];
      for (int i = 0; i < uv.length; i++) {
        // floatToIntBits folds every NaN into one bit pattern before the bits are packed as
        // unsigned.
        uv[i] = 0xFFFFFFFFL & Float.floatToIntBits(vals[i]);
      }
      PutUnsignedLongVec(buf, uv, uv.length);
      return buf.position();
    } catch (RuntimeException rte) {
      String msg = "Error in SlickColumnImpl::compress FLT\n" + GetStateInfo(outv, outBase, ColumnType.FLT, numRows, nulls, vals.length, buf);
      throw new RuntimeException(msg, rte);
    } catch (Error err) {
      String msg = "Error in SlickColumnImpl::compress FLT\n" + GetStateInfo(outv, outBase, ColumnType.FLT, numRows, nulls, vals.length, buf);
      throw new Error(msg, err);
    }
  }

  private static final long[] rehexit = {
      0x0000000000000000L,0x1111111111111111L,0x2222222222222222L,0x3333333333333333L,0x4444444444444444L,0x5555555555555555L,0x6666666666666666L,0x7777777777777777L,0x8888888888888888L,0x999999999999999AL,0xAAAAAAAAAAAAAAAAL,0xBBBBBBBBBBBBBBBBL,0xCCCCCCCCCCCCCCCDL,0xDDDDDDDDDDDDDDDDL,0xEEEEEEEEEEEEEEEFL,0xFFFFFFFFFFFFFFFFL
    };

  /**
   * Compress a column of doubles
   * @return output position after the column in the 'out' buffer.
   */
  @Override
  public int compress(final byte[] out, final int outBase, final double[] vals, final int numRows, final BitSet nulls) {
    ByteBuffer buf = PrepOutBuffer(out, outBase);
    int numNotNull;
    try {
      switch (PutOutHeader(buf, ColumnType.DBL, numRows, nulls)) {
      case 1: // all nulls
        return buf.position();
      default:
        break;
      }
      numNotNull = numRows - nulls.cardinality();
      double magic = 5.0;
      int[] nbytes = new int[numNotNull];
      for (int i = 0; i < nbytes.length; i++) {
        double val = vals[i];
        // -0.0 compares equal to 0.0, so it also takes zero bytes and is read back as 0.0.
        if ( val == 0.0 ) {
          nbytes[i] = 0;
        } else if ( val * magic / magic != val ) {
          nbytes[i] = 8;
        } else {
          long ui = Double.doubleToRawLongBits(val * magic);
          // Picks a table entry by bits 4 to 7 of the scaled bits and counts how many low bits
          // agree with it. That agreeing run can be dropped on compression and refilled from the
          // same entry on decompression.
          int byteRank = Long.numberOfTrailingZeros(ui ^ rehexit[((int)ui >> 4) & 0xf]);
          // Keeps 8 - (byteRank - 4) / 8 bytes once more than 11 low bits agree, otherwise all 8.
          // For example byteRank 12 keeps 7 bytes, 20 keeps 6 and 64 keeps 1. The low nibble of
          // the last kept byte then lies inside the agreeing run, and the decoder uses that nibble
          // to pick the table entry.
          nbytes[i] = byteRank > 11 ? 8 - (byteRank - 4) / 8 : 8;
        }
      }
      PutWidths(buf, nbytes);
      // The switch comes only after PutWidths, whose packed words need little-endian order. The
      // value bytes below are written most significant first.
      buf.order(ByteOrder.BIG_ENDIAN);
      for (int i = 0; i < nbytes.length; i++) {
        int nb = nbytes[i];
        assert nb >= 0 && nb <= 8;
        double val = vals[i];
        if ( nb == 8 ) {
          buf.putDouble(val);
        } else if ( nb != 0 ) {
          // wrap leaves arrayOffset at 0 with the position at outBase, so position and array index
          // coincide and the bytes can go straight into out.
          int x = buf.position() + buf.arrayOffset();
          long dbits = Double.doubleToRawLongBits(val * magic);
          // After the byte reversal, the lowest byte of rdbits is the most significant byte of
          // dbits, so the loop writes the top nb bytes, highest first.
          long rdbits = Long.reverseBytes(dbits);
          do {
            out[x++] = (byte)rdbits;
            rdbits >>= 8;
          } while (--nb > 0);
          buf.position(x);
        }
      }
      return buf.position();
    } catch (RuntimeException exc) {
      String msg = "Error in SlickColumnImpl::compress DBL\n" + GetStateInfo(out, outBase, ColumnType.DBL, numRows, nulls, vals.length, buf);
      throw new RuntimeException(msg, exc);
    } catch (Error exc) {
      String msg = "Error in SlickColumnImpl::compress DBL\n" + GetStateInfo(out, outBase, ColumnType.DBL, numRows, nulls, vals.length, buf);
      throw new Error(msg, exc);
    }
  }

  /**
   * Compress a column of byte arrays
   * @return output position after the column in the 'out' buffer.
   */
  @Override
  public int compress(
    final byte[] out, int outBase, final byte[][] vals
  , final int numRows, final BitSet nulls
  ) {
    ByteBuffer buf = PrepOutBuffer(out, outBase);
    int numNotNull;
    try {
      switch (PutOutHeader(buf, ColumnType.ETC, numRows, nulls)) {
      case 1: // all nulls
        return buf.position();
      default:
        break;
      }

      // PutOutHeader wrote the signature at outBase and the flags byte right after it. The flags
      // use only the low two bits, so USE_REFS, USE_PREFIX and USE_HUFF are OR'd into that byte
      // once they are known.
      int headerPos = outBase + 1; // flags byte follows the signature byte
      // Because this starts non-zero, the refs pass below always runs and always fills refv. The
      // data loop reads refv even when refs end up unused.
      byte useRefs = 4; // maybe we won't actually use refs
      byte useHuff = USE_HUFF;
      numNotNull = numRows - nulls.cardinality();
      int[] widtv = new int[numNotNull];
      // vals[0] is the first non-null value, and at least one exists because the all-null case
      // returned above.
      int prefix = widtv[0] = vals[0].length;
      int totwids = widtv[0]; // longest width until reset below
      int uniqwids = 0;
      int uniqvals = 0;
      int[] refv = null;
      int[] refIdx = null;

      { // without refs, we scan entire thing to determine the common prefix
        int i = 1;
        for (; i < widtv.length; i++) {
          widtv[i] = vals[i].length;
          if ( prefix > widtv[i] ) {
            prefix = widtv[i];
          } else if ( totwids < widtv[i] ) {
            totwids = widtv[i];
          }
          int j = 0;
          for (;j < prefix && vals[0][j] == vals[i][j]; j++) {
          }
          prefix = j;
        }
      }

      // Every value is as long as the common prefix, so all values are equal. Only the prefix, the
      // count and a zero width vector (minimum 0, width bits 0) are written, followed by one copy
      // of the value; no refs or Huffman flag is set on this path.
      if (totwids == prefix) {
        byte[] arr = buf.array();
        int x = buf.position() + buf.arrayOffset();
        if (prefix > 0) {
          out[headerPos] |= USE_PREFIX;
          x = SlickUtil.PutVarUnsignedInt(arr, x, prefix);
        }
        int wpos = SlickUtil.PutVarUnsignedInt(arr, x, widtv.length);
        arr[wpos++] = 0; // minimum width
        arr[wpos++] = 0; // width bits
        buf.position(wpos - buf.arrayOffset());
        buf.put(vals[0]); // every value equals this one
        return buf.position();
      }

      totwids = 0;
      if ( useRefs > 0 ) { // maybe we won't actually use refs
        // open-addressing hash set, size is a power of 2 above the value count
        int msk = (Integer.highestOneBit(widtv.length) << 1) - 1;
        int[] htab = new int[msk + 1]; // rank order ie index in value array
        int[] hash = new int[msk + 1]; // save the hash, avoid recompute
        Arrays.fill(htab, -1);

        refv = new int[widtv.length];
        for (int i = 0; i < widtv.length; i++) {
          int vh = Arrays.hashCode(vals[i]);
          totwids += vals[i].length;
          // fold the high bits into the low bits used for probing
          int rh = vh ^ (vh >>> 16 ^ vh >>> 24);
          for (int j = rh;; j++) { // linear probing
            j &= msk;
            // A slot matches on an equal stored hash and equal bytes. refv[i] is then the index of
            // the first equal value, so refv[i] == i marks a first occurrence.
            if ( htab[j] == -1 || hash[j] == rh && Arrays.equals(vals[i], vals[htab[j]]) ) {
              if ( htab[j] == -1 ) {
                hash[j] = rh;
                htab[j] = i;
                uniqwids += vals[i].length;
                uniqvals++;
              }
              refv[i] = htab[j];
              break; // next value
            }
          }
        }

        int tmpLen = SlickUtil.bitSize(uniqvals) * uniqvals;
        int refWids = SlickUtil.bytesNeeded(tmpLen) + uniqwids - uniqvals * prefix;
        int expWids = totwids - widtv.length * prefix;
        // Refs are dropped when the estimated size with refs is not smaller than the size of all
        // suffixes written out plainly.
        if ( refWids >= expWids ) {
          useRefs = 0;
        }
      }

      if (useRefs > 0) { // maybe we won't actually use refs
        // map every value to the rank of its distinct value; refv is kept
        int[] wtmp = widtv;
        // refIdx holds each value's rank among the distinct values in order of first appearance,
        // and widtv is narrowed to the widths of the distinct values only.
        refIdx = new int[numNotNull];
        widtv = new int[uniqvals];
        for (int i = 0, j = 0; i < refv.length; i++) {
          if ( refv[i] == i ) {
            widtv[j] = wtmp[i];
            refIdx[i] = j++;
          } else {
            refIdx[i] = refIdx[refv[i]];
          }
        }
      }

      { // prefix compression of strings
        if (useRefs > 0) { // maybe we won't actually use refs
          out[headerPos] |= USE_REFS;
          // Ranks run from 0 to uniqvals - 1; for example, 5 distinct values pack at 3 bits each.
          // The reader takes this vector before the prefix, so it must stay ahead of it.
          PutNumVec(buf, refIdx, 0, uniqvals - 1); // ranks of the distinct values
          // From here on totwids sizes the Huffman scratch buffer, which holds only the distinct
          // values.
          totwids = uniqwids; // only distinct values are written
        }

        if (prefix > 0) {
          out[headerPos] |= USE_PREFIX;
          int x = SlickUtil.PutVarUnsignedInt(buf.array(), buf.position() + buf.arrayOffset(), prefix);
          buf.position(x - buf.arrayOffset());
          for (int i = 0; i < widtv.length; i++) {
            // Stored widths exclude the prefix, which is written once at the start of the data.
            widtv[i] -= prefix;
          }
        }
      }

      PutWidths(buf, widtv); // write widths

      {
        // outBase is reused as the start of the value bytes, so the raw bytes can be copied there
        // if Huffman coding is refused.
        outBase = buf.position();

        // Remember: when USE_HUFF, [tmpv, tmpbase, tmppos] are the scratch
        // buffer; otherwise, [out, outBase, tmppos] are (ephemeral) output
        // buffer
        byte[] tmpv = useHuff > 0 ? new byte[totwids] : out;
        int tmpbase = useHuff > 0 ? 0 : outBase;
        int tmppos = tmpbase;
        try {
          // The data layout is the prefix taken from vals[0], then each written value's suffix in
          // order.
          System.arraycopy(vals[0], 0, tmpv, tmppos, prefix); // common prefix
          tmppos += prefix;
          for (int i = 0; i < refv.length; i++) {
            if (useRefs == 0 || refv[i] == i) {
              // Without refs, a repeated value is copied from its first equal occurrence, which
              // holds the same bytes.
              byte[] arr2 = vals[refv[i]];
              int nb = arr2.length - prefix;
              System.arraycopy(arr2, prefix, tmpv, tmppos, nb);
              tmppos += nb;
            }
          }
          // When Huff.Encode returns false, the scratch bytes are copied uncompressed to the data
          // start, the position is set past them and the Huffman flag stays off.
          if ( useHuff > 0 && ! Huff.Encode(buf, tmpv, tmpbase, tmppos) ) {
            useHuff = 0;
            int nb = tmppos - tmpbase;
            System.arraycopy(tmpv, tmpbase, out, outBase, nb);
            buf.position(outBase + nb);
          }
          out[headerPos] |= useRefs | useHuff;
          return buf.position();
        } catch (RuntimeException e) {
          String msg = String.format("Error using huff internal state: \nUSE_HUFF: %s", useHuff)
              + "\nlength of tmpv: " + tmpv.length
              + "\ntmpbase: " + tmpbase
              + "\ntmppos: " + tmppos
              + "\nrefv length: " + refv.length
              + "\ntotwids: " + totwids
              + "\nuniqwids: " + uniqwids
              + "\nuniqvals: " + uniqvals
              + "\nprefix: " + prefix;
          throw new RuntimeException(msg, e);
        } catch (Error err) {
          String msg = String.format("Error using huff internal state: \nUSE_HUFF: %s", useHuff)
          + "\nlength of tmpv: " + tmpv.length
          + "\ntmpbase: " + tmpbase
          + "\ntmppos: " + tmppos
          + "\nrefv length: " + refv.length
          + "\ntotwids: " + totwids
          + "\nuniqwids: " + uniqwids
          + "\nuniqvals: " + uniqvals
          + "\nprefix: " + prefix;
          throw new Error(msg, err);
        }
      }

    } catch (RuntimeException exc) {
      String msg = "Error in SlickColumnImpl::Compress ETC\n" + GetStateInfo(out, outBase, ColumnType.ETC, numRows, nulls, vals.length, buf);
      throw new RuntimeException(msg, exc);
    } catch (Error exc) {
      String msg = "Error in SlickColumnImpl::Compress ETC\n" + GetStateInfo(out, outBase, ColumnType.ETC, numRows, nulls, vals.length, buf);
      throw new Error(msg, exc);
    }
  }

  // This is an attempt to state dump
  private static String GetStateInfo(byte[] out, int outBase, ColumnType ct, int numRows, BitSet nulls, int valsLen, ByteBuffer buf) {
    StringBuilder stateDump = new StringBuilder();
    stateDump.append("The slickColumn State: ");
    stateDump.append("\nInput or Output buffer length: ");
    stateDump.append(out.length);
    stateDump.append("\noffset: ");
    stateDump.append(outBase);

    stateDump.append("\nInternal buffer length: ");
    stateDump.append(buf.array().length);
    stateDump.append("\nInternal buffer position: ");
    stateDump.append(buf.position());
    stateDump.append("\nColumn Type: ");
    stateDump.append(ct.toString());
    stateDump.append("\nRow Count: ");
    stateDump.append(numRows);
    stateDump.append("\nthe number of nulls: ");
    stateDump.append(nulls.cardinality());
    stateDump.append("\ninput buffer number of rows: ");
    stateDump.append(valsLen);

    return stateDump.toString();
  }

  // OUTPUT ROUTINES START HERE

  private static ByteBuffer PrepOutBuffer(final byte[] v, final int base) {
    ByteBuffer b = ByteBuffer.wrap(v, base, v.length - base);
    // Little-endian order makes packed words from asLongBuffer come out low byte first, as the
    // byte-wise readers expect.
    b.order(ByteOrder.LITTLE_ENDIAN);
    return b;
  }

  private static final byte HAS_NULLS = 1;// it's all nulls
  private static final byte HAS_VALUES = 2; // it's all values
  private static final byte HAS_MIXED = 3; // it's both
  private static final byte USE_REFS = 4;
  private static final byte USE_PREFIX = 8;
  private static final byte USE_HUFF = 16;

  private static byte PutOutHeader(
    ByteBuffer buf, final ColumnType ct, final int rows
  , final BitSet nulls
  ) {
    // The layout is the signature byte 0xE0 + type id, then the flags byte, then for mixed columns
    // a varint byte count and the null bitmap.
    buf.put((byte) (0xE0 + ct.getTypeId()));
    int nonnulls = rows - nulls.cardinality();
    byte uses = (nonnulls == 0) ? HAS_NULLS : (nonnulls == rows) ? HAS_VALUES
        : HAS_MIXED;
    buf.put(uses);
    if (uses == HAS_MIXED) {
      byte[] nullvec = BitSet_toByteArray(nulls);
      int x = buf.position() + buf.arrayOffset();
      x = SlickUtil.PutVarUnsignedInt(buf.array(), x, nullvec.length);
      buf.position(x - buf.arrayOffset());
      buf.put(nullvec, 0, nullvec.length);
    }
    return uses;
  }

  /** Compress vector of unsigned longs (vectorized part of Compress) */
  private void PutUnsignedLongVec(ByteBuffer out, final long[] arr8, final int alen) {
    int lbits = 0;
    long larg0 = 0x0000000000000000L;
    int nbits; // int required to do shift test, not byte
    int[] widv = new int[alen];
    for (int i = 0; i < widv.length; i++) {
      nbits = 64 - Long.numberOfLeadingZeros(arr8[i]);
      widv[i] = nbits; // [0..64]
    }
    PutWidths(out, widv);
    int tp = 0;
    long vec;
    // tmpvec is scratch shared by all calls on this object, so one instance must not be used by
    // two threads at once.
    if (tmpvec == null) {
      tmpvec = new long[256];
    }
    for (int i = 0; i < widv.length; i++) {
      nbits = (widv[i] - 1); // all bits but the top one
      // Values 0 and 1 are fully given by their width and add no bits.
      if ( nbits < 1 ) // widv[i] in {0,1}, zero bits to store
      {
        continue;
      }
      // drop the implied top bit
      vec = arr8[i] ^ (1L << nbits);
      // Only the bits below the implied top bit are stored, so 5 (binary 101) adds just 01.
      larg0 |= vec << lbits;
      lbits += nbits;
      if (lbits >= 64) {
        lbits -= 64;
        if ( tp == tmpvec.length ) { // flush
          // asLongBuffer views start at the current position and follow the buffer's little-endian
          // order but do not move it, so the position is advanced by hand.
          out.asLongBuffer().put(tmpvec);
          out.position(out.position() + tp * 8);
          tp = 0;
        }
        tmpvec[tp++] = larg0;
        nbits = widv[i] - 1;
        if (lbits > 0) {
          // vec has its top bit cleared, so the shift brings in zeros. This carries the bits of
          // the value that did not fit into the word just finished.
          larg0 = vec >> (nbits - lbits);
        } else {
          larg0 = 0x0000000000000000L;
        }
      }
    } // last partial 'chunk'
    if ( tp > 0 ) {
      out.asLongBuffer().put(tmpvec, 0, tp);
      out.position(out.position() + tp * 8);
    }
    // The partial last word is written as whole bytes, low byte first; for example, 10 leftover
    // bits take 2 bytes.
    while (lbits > 0) {
      out.put((byte) larg0);
      lbits -= 8;
      larg0 >>>= 8;
    }
  } // PutUnsignedLongVec

  /**
   * Returns elements {0.sum (seeded with the first element), 1.min, and 2.max}
   * of a single pass over a vector
   */
  private static int[] Agg(final int[] nums) {
    // nums must hold at least one element. PutWidths uses only the min and max.
    int[] agg = new int[3];
    agg[2] = agg[1] = agg[0] = nums[0];
    for (int i = 0; i < nums.length; i++) {
      agg[0] += nums[i];
      if ( agg[1] > nums[i] ) {
        agg[1] = nums[i];
      } else if ( agg[2] < nums[i] ) {
        agg[2] = nums[i];
      }
    }
    return agg;
  }

  /** Int vector bit-packed relative to its minimum, written to the buffer */
  private void PutWidths(ByteBuffer out, final int[] widv) {
    int[] agg = Agg(widv);
    PutNumVec(out, widv, agg[1], agg[2]);
  }

  /** Int vector bit-packed relative to its minimum, written to the buffer */
  private void PutNumVec(
    ByteBuffer out, final int[] numv, final int min, final int max
  ) {
    // This is the bit width of the largest offset. For example, values [3, 5, 4] have min 3, max 5
    // and width 2, and pack 0, 2, 1 into the single byte 0x18.
    int nwid = 32 - Integer.numberOfLeadingZeros(max - min);
    byte[] arr = out.array();
    int x = out.position() + out.arrayOffset();
    x = SlickUtil.PutVarUnsignedInt(arr, x, numv.length);
    x = SlickUtil.PutVarUnsignedInt(arr, x, min);
    out.position(x - out.arrayOffset());
    out.put((byte) nwid);
    // Equal values need no payload, because the reader fills every entry with the minimum when the
    // width is 0.
    if (min == max) {
      return;
    }
    if (tmpvec == null) {
      tmpvec = new long[256];
    }
    int tp = 0;
    int lbits = 0;
    long larg0 = 0;
    for (int i = 0; i < numv.length; i++) {
      larg0 |= (long) (numv[i] - min) << lbits;
      lbits += nwid;
      if (lbits >= 64) {
        lbits -= 64;
        if ( tp == tmpvec.length ) // flush
        {
          out.asLongBuffer().put(tmpvec);
          out.position(out.position() + tp * 8);
          tp = 0;
        }
        tmpvec[tp++] = larg0;
        if (lbits > 0) {
          // Subtraction binds tighter than the shift, so this carries the high bits of the offset
          // that did not fit.
          larg0 = numv[i] - min >> (nwid - lbits);
        } else {
          larg0 = 0x0000000000000000L;
        }
      }
    }
    if ( tp > 0 ) {
      out.asLongBuffer().put(tmpvec, 0, tp);
      out.position(out.position() + tp * 8);
    }
    while (lbits > 0) {
      out.put((byte) larg0);
      lbits -= 8;
      larg0 >>>= 8;
    }
  } // PutNumVec

  // INPUT ROUTINES START HERE

  /**
   * An efficient implementation of the SlickColumn::Decompress method for
   * long column types.
   */
  @Override
  public int decompress(
    final byte[] inv, final int inpos, final long[] vals, final boolean signed
  , final int numRows, final BitSet nulls
  ) {
    ByteBuffer in = PrepInpBuffer(inv, inpos);
    ColumnType ct = signed ? ColumnType.I64 : ColumnType.U64;
    try {
      switch (GetInpHeader(in, ct, numRows, nulls)) {
      case HAS_NULLS:
        return in.position();
      default:
        // vals receives only the non-null values, packed at the front.
        GetUnsignedLongVec(in, vals, numRows - nulls.cardinality());
        if (signed) {
          for (int j = numRows - nulls.cardinality(); --j >= 0;) {
            vals[j] = EnSign(vals[j]);
          }
        }
        break;
      } // switch
      return in.position();
    } catch (RuntimeException exc) {
      String msg = "Failed to decompress: " + GetStateInfo(inv, inpos, ct, numRows, nulls, vals.length, in);
      throw new RuntimeException(msg, exc);
    }
  }

  /** An efficient implementation of the SlickColumn::Decompress method for
      int column types. returns the input position after the column
   */
  @Override
  public int decompress(
    final byte[] inv, final int inpos, final int[] vals, final boolean signed
  , final int numRows, final BitSet nulls
  ) {
    final ByteBuffer in = PrepInpBuffer(inv, inpos);
    final ColumnType ct = signed ? ColumnType.I32 : ColumnType.U32;
    try {
      switch (GetInpHeader(in, ct, numRows, nulls)) {
      case 1: // all nulls
        return in.position();
      default:
        break;
      }

      long[] tmpv = new long[numRows - nulls.cardinality()];
      GetUnsignedLongVec(in, tmpv, tmpv.length);
      if (signed) {
        for (int j = numRows - nulls.cardinality(); --j >= 0;) {
          // Each signed value is decoded with the 32-bit zigzag inverse before narrowing.
          vals[j] = EnSign((int) tmpv[j]);
        }
      } else {
        for (int j = numRows - nulls.cardinality(); --j >= 0;) {
          vals[j] = (int) tmpv[j];
        }
      }
      return in.position();
    } catch (RuntimeException exc) {
      String msg = "Failed to decompress: " + GetStateInfo(inv, inpos, ct, numRows, nulls, vals.length, in);
      throw new RuntimeException(msg, exc);
    }

  }

  /** An efficient implementation of the SlickColumn::Decompress method for
      short column types. returns the input position after the column
   */
  @Override
  public int decompress(
    final byte[] inv, final int inpos, final short[] vals, final boolean signed
  , final int numRows, final BitSet nulls
  ) {
    final ByteBuffer in = PrepInpBuffer(inv, inpos);
    final ColumnType ct = signed ? ColumnType.I16 : ColumnType.U16;
    try {
      switch (GetInpHeader(in, ct, numRows, nulls)) {
      case 1: // all nulls
        return in.position();
      default:
        break;
      }

      long[] tmpv = new long[numRows - nulls.cardinality()];
      GetUnsignedLongVec(in, tmpv, tmpv.length);
      if (signed) {
        for (int j = numRows - nulls.cardinality(); --j >= 0;) {
          vals[j] = (short) EnSign((int) tmpv[j]);
        }
      } else {
        for (int j = numRows - nulls.cardinality(); --j >= 0;) {
          vals[j] = (short) tmpv[j];
        }
      }
      return in.position();
    } catch (RuntimeException exc) {
      String msg = "Failed to decompress: " + GetStateInfo(inv, inpos, ct, numRows, nulls, vals.length, in);
      throw new RuntimeException(msg, exc);
    }

  }

  /** An efficient implementation of the SlickColumn::Decompress method for
      byte column types. returns the input position after the column
   */
  @Override
  public int decompress(
    final byte[] inv, final int inpos, final byte[] vals, final boolean signed
  , final int numRows, final BitSet nulls
  ) {
    final ByteBuffer in = PrepInpBuffer(inv, inpos);
    final ColumnType ct = signed ? ColumnType.I08 : ColumnType.U08;
    try {
      switch (GetInpHeader(in, ct, numRows, nulls)) {
      case 1: // all nulls
        return in.position();
      default:
        break;
      }

      long[] tmpv = new long[numRows - nulls.cardinality()];
      GetUnsignedLongVec(in, tmpv, tmpv.length);
      if (signed) {
        for (int j = numRows - nulls.cardinality(); --j >= 0;) {
          vals[j] = (byte) EnSign((int) tmpv[j]);
        }
      } else {
        for (int j = numRows - nulls.cardinality(); --j >= 0;) {
          vals[j] = (byte) tmpv[j];
        }
      }
      return in.position();
    } catch (RuntimeException exc) {
      String msg = "Failed to decompress: " + GetStateInfo(inv, inpos, ct, numRows, nulls, vals.length, in);
      throw new RuntimeException(msg, exc);
    }

  }

  /** An efficient implementation of the SlickColumn::decompress for float
      column types. returns the input position after the column
   */
  @Override
  public int decompress(
    final byte[] inv, final int pos0, final float[] vals, final int numRows
  , final BitSet nulls
  ) {
    ByteBuffer in = PrepInpBuffer(inv, pos0);
    ColumnType ct = ColumnType.FLT;
    try {
      switch (GetInpHeader(in, ct, numRows, nulls)) {
      case 1:
        return in.position();
      default:
        break;
      }

      long[] uv = new long[numRows - nulls.cardinality()];
      GetUnsignedLongVec(in, uv, uv.length);
      for (int j = numRows - nulls.cardinality(); --j >= 0;) {
        vals[j] = Float.intBitsToFloat((int) uv[j]);
      }
      return in.position();
    } catch (RuntimeException rte) {
      String msg = "Error in SlickColumnImpl::decompress FLT\n" + GetStateInfo(inv, pos0, ColumnType.FLT, numRows, nulls, vals.length, in);
      throw new RuntimeException(msg, rte);
    } catch (Error err) {
      String msg = "Error in SlickColumnImpl::decompress FLT\n" + GetStateInfo(inv, pos0, ColumnType.FLT, numRows, nulls, vals.length, in);
      throw new Error(msg, err);
    }
  }

  /** An efficient implementation of the SlickColumn::decompress for double
      column types. returns the input position after the column
   */
  @Override
  public int decompress(
    final byte[] inv, int pos0, final double[] vals, final int numRows
  , final BitSet nulls
  ) {
    ByteBuffer in = PrepInpBuffer(inv, pos0);
    ColumnType ct = ColumnType.DBL;
    try {
      switch (GetInpHeader(in, ct, numRows, nulls)) {
      case 1: // all nulls
        return in.position();
      default:
        break;
      }
      int[] widv = GetNumVec(in);
      // pos0 becomes an array index into inv. Because wrap gives a zero arrayOffset, it starts
      // equal to the buffer position.
      pos0 = in.position() + in.arrayOffset();
      long tmp;
      for (int i = 0; i < widv.length; i++) {
        int nb = widv[i];
        if ( nb == 0 ) {
          vals[i] = 0.0;
        } else if ( nb == 8 ) {
          // Raw 8-byte values were written unscaled and big-endian, so they are rebuilt without
          // the division.
          vals[i] = Double.longBitsToDouble(
              0xFFL &  (long)inv[pos0+7]
            | (0xFFL & (long)inv[pos0+6]) <<  8
            | (0xFFL & (long)inv[pos0+5]) << 16
            | (0xFFL & (long)inv[pos0+4]) << 24
            | (0xFFL & (long)inv[pos0+3]) << 32
            | (0xFFL & (long)inv[pos0+2]) << 40
            | (0xFFL & (long)inv[pos0+1]) << 48
            | (0xFFL & (long)inv[pos0+0]) << 56
          );
          pos0 += 8;
        } else {
          tmp = 0xFFL & (long)inv[pos0++];
          for (int j = 1; j < nb; j++) {
            tmp = tmp << 8 | 0xFFL & (long)inv[pos0++];
          }
          // The top 8*nb bits come from the stream and the rest from the table entry picked by the
          // low nibble of the last byte read; for example, nb 3 keeps the top 24 bits. Dividing by
          // 5.0 undoes the scaling done on compression.
          long mask = -1L << (64 - 8*nb);
          vals[i] = Double.longBitsToDouble(
              (mask & (tmp << (64 - 8*nb)))
            | (~mask & rehexit[(int)tmp & 0xf])
          ) / 5.0;
        }
      }

      // Value bytes are read straight from inv without moving in, so the position tracked in pos0
      // is returned.
      return pos0;
    } catch (RuntimeException rte) {
      String msg = "Error in SlickColumnImpl::decompress DBL\n" + GetStateInfo(inv, pos0, ColumnType.DBL, numRows, nulls, vals.length, in);
      throw new RuntimeException(msg, rte);
    } catch (Error err) {
      String msg = "Error in SlickColumnImpl::decompress DBL\n" + GetStateInfo(inv, pos0, ColumnType.DBL, numRows, nulls, vals.length, in);
      throw new Error(msg, err);
    }
  }

  /** finds the next power of two that is greater than or equal the supplied number
   * @param n a int greater than or equal to 0.
   * @return the power of two, 1 for 0
   */
  private static int roundUpToNearestPowerOfTwo(int n) {
    if (n == 0) return 1;

    int rounded = Integer.highestOneBit( n );
    if (rounded==n) {
      return n;
    } else {
      // Guards against the shift reaching the sign bit. For example, 5 rounds up to 8 and 8 stays
      // 8.
      assert rounded << 1 > 0;
      return rounded << 1;
    }
  }

  /** Reuses the input as long as it is large enough and instantiates a new one if it needs to become larger.
   * @param array an integer array intended to be reused by the caller. Can be null.
   * @param desiredSize the minimum size desired by the caller.
   * @return the array supplied by the caller if it was already large enough, a new empty array otherwise. The size of the
   * new array will always be the power of 2 greater than or equal to the desired size.
   */
  private static int[] reuseOrCreateIntArray(int[] array, int desiredSize){
      // A reused array keeps its old contents, so callers must overwrite the entries they use.
      if (array!=null && array.length>=desiredSize) {
          return array;
      }
      int newArraySize = roundUpToNearestPowerOfTwo(desiredSize);
      return new int[newArraySize];
  }

  private static <T> T[] createOrClearArray(T[] array, int desiredSize, Class<T> classOfT){
    if (array != null && array.length >= desiredSize) {
      Arrays.fill(array, null);
      return array;
    }
    int newArraySize = roundUpToNearestPowerOfTwo(desiredSize);
    return (T[]) Array.newInstance(classOfT, newArraySize);
  }

 /**
  * Decompresses a column of byte arrays (prefix, refs and Huffman coding as
  * flagged in the header) into the supplied column.
  *
  * @param inv input buffer
  * @param inpos start of the column in the input buffer
  * @param rows number of rows
  * @param classOfT element class of the mapped values
  * @param column column to fill
  * @param mapped null rows; may be null
  * @return the input position after the column
  */
 @Override
 public <T> int decompress(
     final byte[] inv,
     final int inpos,
     final int rows,
     final Class<T> classOfT,
     final DecompressedETCColumn<T> column,
     final BitSet mapped)  {
   column.clear();
   column.NumRows = rows;
   ByteBuffer in = PrepInpBuffer(inv, inpos);
   // A null mapped is replaced by a local set so header parsing has somewhere to record the nulls.
   // The caller then cannot see them.
   BitSet nullz = mapped;
   if ( nullz == null ) {
     nullz = new BitSet();
   }
   try {
     // The array is sized before the header is read so the all-null path can mark every row with
     // -1. A reused array may be longer than rows and keeps stale entries past rows.
     column.StartOffsets = reuseOrCreateIntArray(column.StartOffsets, rows);
     byte bits = GetInpHeader(in, ColumnType.ETC, rows, nullz);
     switch (bits) {
     case HAS_NULLS: {
       column.DeduplicationMap = null;
       Arrays.fill(column.StartOffsets, 0, rows, -1);
       return in.position();
       }
     case HAS_VALUES: break;
     case HAS_MIXED: break;
     default: break;
     }
     // This is true only for HAS_MIXED here, since the all-null case returned above. It means some
     // rows are null and the per-row arrays need -1 entries.
     boolean sign = (bits & HAS_NULLS) == 1;
     boolean uses_refs = (bits & USE_REFS) != 0;

     int[] distinctValuesRefs = null;
     if (uses_refs) {
       distinctValuesRefs = GetNumVec(in, column.DeduplicationMap);
     }
     // The refs vector must not share storage with DeduplicationMap, which decompressEtcWithRefs
     // fills row by row while still reading refs. Dropping the field makes it allocate a separate
     // array.
     if (distinctValuesRefs == column.DeduplicationMap) {
       column.DeduplicationMap = null;
     }
     int prefix = 0;
     if ((bits & USE_PREFIX) != 0) {
       SlickUtil.Pair tuple = SlickUtil.GetVarUnsignedInt(in.array(), in.position() + in.arrayOffset());
       in.position((Integer) tuple.getFirst() - in.arrayOffset());
       prefix = (Integer) tuple.getSecond();
     }
     int[] widths = GetNumVec(in);
     // totLen covers the prefix plus all stored suffixes, which are the distinct ones only when
     // refs are used.
     int totLen = prefix; // cost of just the prefix
     for (int i = 0; i < widths.length; i++) {
       totLen += widths[i]; // cost of the suffixes
     }
     boolean uses_huff = ((bits & USE_HUFF) != 0);
     ByteBuffer inVal;
     if (!uses_huff) {
       // Without Huffman coding, the value bytes are a view on inv rather than a copy, so Prefix
       // and Data keep referring to the caller's input.
       inVal = in.slice();
       inVal.limit(totLen);
       in.position(in.position() + totLen);
     } else {
       // Huffman-coded bytes are decoded into a new array of exactly totLen bytes.
       inVal = ByteBuffer.allocate(totLen);
       Huff.Decode(in, inVal.array());
     }

     if (prefix > 0) {
       column.Prefix = inVal.slice();
       column.Prefix.limit(prefix);
       inVal.position(inVal.position() + prefix);
     } else {
       column.Prefix = s_emptyByteBuffer;
     }
     if (totLen > prefix) {
       int reslen = totLen - prefix;
       column.Data = inVal;
       column.Data.limit(column.Data.position() + reslen);
     } else {
       column.Data = s_emptyByteBuffer;
     }
     if (uses_refs) {
       decompressEtcWithRefs(
           rows,
           totLen, sign, widths,
           distinctValuesRefs,
           classOfT,
           column,
           nullz);
     } else {
       decompressEtcWithoutRefs(
           rows,
           totLen,
           sign,
           widths,
           column,
           nullz);
     }
     return in.position();
   } catch (RuntimeException exc) {
     String msg = "Error in SlickColumnImpl::decompress ETC\n" +
         GetStateInfo(inv, inpos, ColumnType.ETC, rows, nullz, rows, in);
     // The column is cleared on failure so it is not left half filled.
     column.clear();
     throw new RuntimeException(msg, exc);
   } catch (Exception exc) {
     String msg = "Error in SlickColumnImpl::decompress ETC\n" +
         GetStateInfo(inv, inpos, ColumnType.ETC, rows, nullz, rows, in);
     column.clear();
     throw new Error(msg, exc);
   } catch (Throwable exc) {
     String msg = "Error in SlickColumnImpl::decompress ETC\n" +
         GetStateInfo(inv, inpos, ColumnType.ETC, rows, nullz, rows, in);
     column.clear();
     throw new Error(msg, exc);
   }
 }

  /**
   * Re-use or create the various vectors needed by a column.
   * @param rows
   * @param totLen - Total length
   * @param sign
   * @param widths
   * @param distinctValuesRefs
   * @param classOfT
   * @param column
   * @param mapped
   * @throws ErrorException
   */
  private static <T> void decompressEtcWithRefs(
    final int rows, final int totLen, final boolean sign, final int[] widths
  , final int[] distinctValuesRefs
  , final Class<T> classOfT
  , final DecompressedETCColumn<T> column
  , final BitSet mapped
  ) throws ErrorException {

    column.Lengths = reuseOrCreateIntArray(column.Lengths, rows);
    if (sign) {
      column.DeduplicationMap = reuseOrCreateIntArray(column.DeduplicationMap, rows);
    } else {
      // With no null rows, row i maps to ranks entry i directly, so the refs vector serves as the
      // map.
      column.DeduplicationMap = distinctValuesRefs;
    }

    int sum = 0;
    for (int i = 0; i < widths.length; i++) {
      if ( widths[i] < 0 ) {
        throw SCDriver.s_SCExceptionBuilder.createGeneralException(
          SCMessageKey.COMM_PROTOCOL_ERR.name()
        , "Negative width in widtv[" + (i - 1) + "]: " + widths[i-1]);
      }
      int wid = widths[i];
      // Widths become running start offsets in place; for example, [3, 0, 2] becomes [0, 3, 3].
      // Offsets are relative to Data, which starts after the prefix.
      widths[i] = sum;
      sum = sum + wid;
    }

    int prefix = (column.Prefix == null) ? 0 : column.Prefix.remaining();
    for (int i=0, j=0; i < rows; i++) {
      if (sign && mapped.get(i)) {
        column.StartOffsets[i] = -1;
        column.Lengths[i] = -1;
        if (sign) {
          column.DeduplicationMap[i] = -1;
        }
      } else {
        int j1 = distinctValuesRefs[j++];
        if (sign) {
          column.DeduplicationMap[i] = j1;
        }
        column.StartOffsets[i] = widths[j1];
        // The last distinct value ends at the end of the suffix bytes, totLen - prefix.
        int nextIndexedString = j1 < widths.length - 1 ? widths[j1 + 1] : totLen - prefix;
        column.Lengths[i] = nextIndexedString - widths[j1];
      }
    }

    // There is one slot per distinct value, and all slots are null.
    column.MappedValues = createOrClearArray(column.MappedValues, widths.length, classOfT);
  }

  /**
   * Fills lengths and start offsets when no refs are used: widths become
   * lengths (with -1 for null rows when there are nulls), and start offsets
   * are the running sum of the lengths.
   *
   * @param rows
   * @param totLen
   * @param sign
   * @param widtv
   * @param column
   * @param mapped
   * @throws ErrorException
   */
  private static void decompressEtcWithoutRefs(
    final int rows, final int totLen, final boolean sign, final int[] widtv
  , final DecompressedETCColumn<?> column
  , final BitSet mapped
  ) throws ErrorException {
    column.DeduplicationMap = null;
    if (sign) {
      column.Lengths = reuseOrCreateIntArray(column.Lengths, rows);
      for (int i = 0, j = 0; i < rows; i++) {
        column.Lengths[i] = (mapped.get(i)) ? -1 : widtv[j++];
      }
    } else {
      // With no null rows, the widths vector is used as the lengths as it is.
      column.Lengths = widtv;
    }

    int sum = 0;
    // Row 0 is handled apart to seed the running sum. Start offsets are relative to Data.
    if ((!sign || !mapped.get(0))) {
      column.StartOffsets[0] = 0;
      sum = column.Lengths[0];
    } else {
      column.StartOffsets[0] = -1;
    }

    for (int i = 1; i < rows; i++) {
      // null rows get offset -1
      if (sign && mapped.get(i)) {
        column.StartOffsets[i] = -1;
      } else {
        if (column.Lengths[i] < 0) {
          throw SCDriver.s_SCExceptionBuilder.createGeneralException(
            SCMessageKey.COMM_PROTOCOL_ERR.name()
          , "Negative width for row " + i + ": " + column.Lengths[i]
          );
        }
        column.StartOffsets[i] = sum;
        sum += column.Lengths[i];
      }
    }
  }

  private static final ByteBuffer s_emptyByteBuffer = ByteBuffer.allocate(0);


  // Now for private utils

  private static ByteBuffer PrepInpBuffer(final byte[] v, final int base) {
    ByteBuffer buf = ByteBuffer.wrap(v, base, v.length - base);
    buf.order(ByteOrder.LITTLE_ENDIAN);
    return buf;
  }

  /**
   * @param buf
   * @param ct
   * @throws RuntimeException if the signature byte does not match the column type
   */
  private static void checkSignature(ByteBuffer buf, ColumnType ct) {
    int signature0 = 0xFF & (int)buf.get(); // sign byte
    // This matches the writer's 0xE0 + type id as long as the id stays below 32.
    int signature = 0xE0 | ct.getTypeId(); // target signature
    if (signature0 != signature) {
      throw  new RuntimeException(String.format("Invalid slick column signature %d, expected %d for %s column", signature0, signature, ct.toString()));
    }
  }

  private static byte GetInpHeader(ByteBuffer buf, final ColumnType ct, final int rows, BitSet nulls) {
    byte uses = (byte)0;
    // With zero rows nothing is read and the column counts as all null, so the position stays at
    // the start.
    if ( rows == 0 ) {
      uses = HAS_NULLS;
    } else {
      checkSignature(buf, ct);
      uses = buf.get();
      if ( uses == HAS_NULLS ) {
        nulls.set(0, rows);
      } else if ( (uses & 0x03) == HAS_MIXED ) {
        SlickUtil.Pair pair =
            SlickUtil.GetVarUnsignedInt(buf.array(), buf.position() + buf.arrayOffset());
        buf.position((Integer) pair.getFirst() - buf.arrayOffset());
        int len = (Integer) pair.getSecond();
        byte[] nullvec = new byte[len];
        buf.get(nullvec, 0, nullvec.length);
        nulls.clear();
        // The bitmap reaches only as far as the last null row; rows past it read as not null.
        nulls.or(BitSet_ValueOf(nullvec, nullvec.length * 8));
      } else {
        nulls.clear();
      }
    }
    return uses;
  }

  /** get vector of 64 bit unsigned ints
  */
  private static void GetUnsignedLongVec(
    ByteBuffer buf, long[] vals, int rows
  ) {
    int[] widv = GetNumVec(buf);
    long lval = 0x0000000000000000L;
    int lbits = 0;
    byte[] dat = buf.array();
    int x = buf.position() + buf.arrayOffset();
    for (int i = 0; i < widv.length; i++) {
      int nbits = widv[i];
      // Widths 0 and 1 carry no payload, because the value equals the width.
      if (nbits == 0 || nbits == 1) { vals[i] = widv[i]; }
      else {
        long hsb = 1;
        long sw = 0;
        // Reads bytes low bit first until nbits - 1 payload bits are buffered, matching the
        // little-endian words and tail bytes of PutUnsignedLongVec.
        for (--nbits; lbits < nbits; lbits += 8) {
          sw = 0xFFL & dat[x++];
          lval |= (sw << lbits);
        }
        hsb <<= nbits;
        // Restores the implied top bit; for example, width 3 with payload 01 gives 101, which is
        // 5.
        vals[i] = (lval & (hsb - 1)) | hsb;
        lval >>>= nbits;
        lbits -= nbits;
        // With more than 56 payload bits, the last byte read may reach past bit 63 of lval and
        // lose its high bits. They are put back here after the shift.
        if (nbits > 56) { lval |= sw >>> (8 - lbits); }
      }
    }
    buf.position(x - buf.arrayOffset());
  } // GetUnsignedLongVec

  /**
   * Reads an int vector stored as count, minimum, bit width and the
   * bit-packed offsets from the minimum.
   */
  private static int[] GetNumVec(ByteBuffer buf) {
    return GetNumVec(buf, null);
  }

  /**
   * Reads an int vector stored as count, minimum, bit width and the
   * bit-packed offsets from the minimum, reusing the given array if possible.
   */
  private static int[] GetNumVec(ByteBuffer buf, int[] v) {
    byte[] arr = buf.array();
    SlickUtil.Pair tuple = SlickUtil.GetVarUnsignedInt(arr, buf.position() + buf.arrayOffset());
    int x = (Integer) tuple.getFirst();
    int numv = (Integer) tuple.getSecond();
    if (v != null) {
      // A reused array may be longer than numv, and only its first numv entries are valid.
      v = reuseOrCreateIntArray(v, numv);
    } else {
      v = new int[numv];
    }
    tuple = SlickUtil.GetVarUnsignedInt(arr, x);
    int low = (Integer) tuple.getSecond();
    buf.position((Integer) tuple.getFirst() - buf.arrayOffset());
    byte nbits = buf.get(); // stored right after the minimum
    if (nbits == 0) {
      for (int i = 0; i < numv; i++) {
        v[i] = low;
      }
    } else {
      long lval = 0;
      int lbits = 0;
      long sw;
      arr = buf.array();
      x = buf.position() + buf.arrayOffset();
      // This is a mask of nbits low ones; for example, nbits 3 gives 7.
      long msk = ~(-1 << nbits);
      for (int i = 0; i < numv; i++) {
        while (lbits < nbits) {
          sw = arr[x++];
          lval |= ((0xFF & sw) << lbits);
          lbits += 8;
        }
        v[i] = (low + (int) (msk & lval));
        lval >>>= nbits;
        lbits -= nbits;
      }
      buf.position(x - buf.arrayOffset());
    }
    return v;
  }

  /** Serializes a BitSet into little-endian bytes: bit i goes to
   *  byte i / 8, bit position i % 8.
   * @param bitSet
   * @return the serialized bits
   */
  private static byte[] BitSet_toByteArray(BitSet bitSet) {
    // The array covers only up to the highest set bit; for example, nulls at rows 1 and 9 give the
    // two bytes 0x02, 0x02.
    byte[] bytes = new byte[ (bitSet.length()+7) / 8];
    for (int i = -1; (i = bitSet.nextSetBit(i+1)) >= 0; ) {
      bytes[ i / 8] |= 1 << (i & 07);
    } // bitloop
    return bytes;
  } // toByteArray

  /** make a BitSet from the serialized form written by BitSet_toByteArray
   * @param bytes
   * @param nbits
   * @return BitSet from the serialized form
   */
  private static BitSet BitSet_ValueOf(byte[] bytes, int nbits) {
    BitSet bitSet = new BitSet(nbits);
    for (int iword=0; iword < nbits; iword+=8) {
      int word = 0xFF & bytes[iword / 8];
      for (int i=0; word != 0; ++i, word>>>=1)  {
        if ( (word & 1) != 0 ) bitSet.set(iword + i);
      } // bitloop
    } // wordloop
    return bitSet;
  } // ValueOf

  // zigzag encoding of the negated value
  private static long DeSign(long themin) {
    // Positive n maps to 2n - 1, negative -n maps to 2n and 0 stays 0; for example, 1 gives 1, -1
    // gives 2 and 2 gives 3. Small magnitudes of either sign therefore get small widths.
    long xor = -themin; return xor>>63 ^ xor<<1;
  } // DeSign
  private static int DeSign(int themin) {
    int xor = -themin; return xor>>31 ^ xor<<1;
  } // DeSign

  // inverse of DeSign
  private static long EnSign(long themin) {
    // This reverses DeSign: 1 gives 1, 2 gives -1 and 3 gives 2.
    return -((themin >>> 1) ^ -(themin & 1));
  } // EnSign
  private static int EnSign(int themin) {
    return -((themin >>> 1) ^ -(themin & 1));
  } // EnSign

  private long[] tmpvec = null;
}
