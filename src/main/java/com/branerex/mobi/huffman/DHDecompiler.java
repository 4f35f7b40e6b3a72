/*
 * Decodes one Huffman-compressed record into bytes using the tables a HuffmanDecoder has built.
 * Each step reads a 32-bit window of the input, finds the code length from the cache table or, if
 * that entry is not terminal, from the base table, turns the code into a dictionary index and
 * writes that entry's bytes to the output. Entries not yet marked final are decoded by a recursive
 * unpack call and written back into the decoder's CDIC list, so later calls reuse them.
 */
package com.branerex.mobi.huffman;

import com.velmelia.common.utils.DataUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DHDecompiler {
    public static byte[] unpack(byte[] data, HuffmanDecoder dec) {
        int bitsleft = data.length * 8;

        int posByte = 0;
        long dataLong = DataUtils.byteArrayToLong(DataUtils
                .copyOfRange(data, posByte, 8));
        // The current window is bits n to n+31 of dataLong, so starting at 32 reads the upper half
        // of the first 8 bytes.
        int n = 32;

        int codelen;
        long code, index;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (true) {
            // After the window passes the lower half, it moves forward 4 bytes and adds 32 back to
            // n, keeping the unread position; n = -3 becomes 29.
            if (n <= 0) {
                posByte += 4;
                dataLong = DataUtils.byteArrayToLong(DataUtils
                        .copyOfRange(data, posByte, posByte + 8));
                n += 32;
            }

            code = (dataLong >> n) & 0xFFFFFFFFL;
            // The top 8 bits of the window pick one of the 256 cache entries.
            index = code >> 24;
            HuffmanDecoder.CacheTableEntry cacheTableEntry = dec.getCacheTable().get(
                    (int) index);
            codelen = cacheTableEntry.getCodelen();
            long maxcode = cacheTableEntry.getFinalSymbol();
            boolean terminal = cacheTableEntry.isTerminal();

            if (!terminal) {
                // The code is lengthened until it reaches the left-aligned minimum code for that
                // length.
                while (code < dec.getBaseTable().get(codelen).getMincode()) {
                    codelen++;
                }
                maxcode = dec.getBaseTable().get(codelen).getMaxcode();
            }

            if (codelen <= 0) {
                throw new RuntimeException("invalid code length: " + codelen);
            }

            n -= codelen;
            bitsleft -= codelen;

            // This is the only exit: once decoding would use more bits than the input holds, the
            // last partial code is dropped.
            if (bitsleft < 0) {
                break;
            }

            // The distance below the length's maximum code, shifted down to codelen bits, gives
            // the dictionary index.
            long r = (maxcode - code) >> (32 - codelen);

            HuffmanDecoder.CDICEntry cdicEntry = dec.getCDIC().get((int) r);

            byte[] buffer = cdicEntry.getBuffer();

            // an entry marked as in progress refers back to itself
            if (cdicEntry.getIsFinal() < 0) {
                throw new RuntimeException("recursive dictionary entry: " + r);
            }

            // entries not yet final are themselves compressed; unpack and cache them
            if (cdicEntry.getIsFinal() == 0) {
                cdicEntry.setIsFinal(-1);
                buffer = unpack(cdicEntry.getBuffer(), dec);
                dec.getCDIC().get((int) r).setBuffer(buffer);
                dec.getCDIC().get((int) r).setIsFinal(1);
            }

            try {
                bos.write(buffer);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return bos.toByteArray();
    }
}
