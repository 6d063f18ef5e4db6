/*
 * Stands in for the WebP encoder of the sticker conversion server (FbbApi /convertStickerToWebp):
 * writes ARGB pixels as a lossless WebP (VP8L without transforms, colour cache or back
 * references; one Huffman code per channel, built from the image's own histograms).
 */
package com.elrivik.stubs.server;

import java.io.ByteArrayOutputStream;
import java.util.PriorityQueue;

final class WebPWriter {
    private static final int[] CODE_LENGTH_ORDER = {17, 18, 0, 1, 2, 3, 4, 5, 16, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /** Green shares its code with the 24 length prefixes (unused here). */
    private static final int GREEN_ALPHABET = 256 + 24;

    private WebPWriter() {
    }

    static byte[] encode(int[] argb, int width, int height) {
        int[][] histograms = {new int[GREEN_ALPHABET], new int[256], new int[256], new int[256]};
        boolean alpha = false;
        for (int p : argb) {
            histograms[0][(p >> 8) & 0xff]++;
            histograms[1][(p >> 16) & 0xff]++;
            histograms[2][p & 0xff]++;
            histograms[3][p >>> 24]++;
            alpha |= (p >>> 24) != 0xff;
        }
        BitWriter bits = new BitWriter();
        bits.put(0x2f, 8);
        bits.put(width - 1, 14);
        bits.put(height - 1, 14);
        bits.put(alpha ? 1 : 0, 1);
        bits.put(0, 3);
        bits.put(0, 1); // no transform
        bits.put(0, 1); // no colour cache
        bits.put(0, 1); // one set of prefix codes for the whole image
        int[][] lengths = new int[4][];
        int[][] codes = new int[4][];
        for (int i = 0; i < 4; i++) {
            lengths[i] = writePrefixCode(bits, histograms[i]);
            codes[i] = canonicalCodes(lengths[i]);
        }
        // distance code: one symbol, never used
        bits.put(1, 1);
        bits.put(0, 1);
        bits.put(0, 1);
        bits.put(0, 1);
        for (int p : argb) {
            int[] channels = {(p >> 8) & 0xff, (p >> 16) & 0xff, p & 0xff, p >>> 24};
            for (int i = 0; i < 4; i++) {
                putCode(bits, codes[i][channels[i]], lengths[i][channels[i]]);
            }
        }
        byte[] data = bits.toByteArray();
        int pad = data.length & 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        putInt(out, 4 + 8 + data.length + pad);
        out.writeBytes("WEBPVP8L".getBytes());
        putInt(out, data.length);
        out.writeBytes(data);
        if (pad == 1) {
            out.write(0);
        }
        return out.toByteArray();
    }

    /** Writes one prefix code and returns its code lengths (0 bits for a lone symbol). */
    private static int[] writePrefixCode(BitWriter bits, int[] histogram) {
        int used = 0;
        int first = -1;
        int second = -1;
        for (int s = 0; s < histogram.length; s++) {
            if (histogram[s] > 0) {
                used++;
                if (first < 0) first = s;
                else if (second < 0) second = s;
            }
        }
        int[] lengths = new int[histogram.length];
        if (used <= 2) {
            bits.put(1, 1);
            bits.put(used - 1, 1);
            bits.put(1, 1);
            bits.put(first, 8);
            if (used == 2) {
                bits.put(second, 8);
                lengths[first] = 1;
                lengths[second] = 1;
            }
            return lengths;
        }
        lengths = huffmanLengths(histogram, 15);
        int[] lengthHistogram = new int[19];
        for (int length : lengths) {
            lengthHistogram[length]++;
        }
        int[] lengthLengths = huffmanLengths(lengthHistogram, 7);
        int[] lengthCodes = canonicalCodes(lengthLengths);
        int count = 4;
        for (int i = 0; i < CODE_LENGTH_ORDER.length; i++) {
            if (lengthLengths[CODE_LENGTH_ORDER[i]] > 0) count = Math.max(count, i + 1);
        }
        bits.put(0, 1);
        bits.put(count - 4, 4);
        for (int i = 0; i < count; i++) {
            bits.put(lengthLengths[CODE_LENGTH_ORDER[i]], 3);
        }
        bits.put(0, 1); // lengths for the whole alphabet
        for (int length : lengths) {
            putCode(bits, lengthCodes[length], lengthLengths[length]);
        }
        return lengths;
    }

    /**
     * Huffman code lengths of the used symbols, at most maxLength bits; small counts are raised
     * until the tree is shallow enough. A lone symbol gets a partner so that both take one bit.
     */
    static int[] huffmanLengths(int[] histogram, int maxLength) {
        int n = histogram.length;
        int[] counts = histogram.clone();
        int used = 0;
        for (int c : counts) if (c > 0) used++;
        if (used == 1) {
            counts[counts[0] > 0 ? 1 : 0] = 1;
        }
        for (long floor = 1; ; floor *= 2) {
            long[] weight = new long[2 * n];
            int[] parent = new int[2 * n];
            PriorityQueue<Integer> queue = new PriorityQueue<>((a, b) -> weight[a] != weight[b] ? Long.compare(weight[a], weight[b]) : Integer.compare(a, b));
            for (int s = 0; s < n; s++) {
                if (counts[s] > 0) {
                    weight[s] = Math.max(counts[s], floor);
                    queue.add(s);
                }
            }
            int next = n;
            while (queue.size() > 1) {
                int a = queue.poll();
                int b = queue.poll();
                weight[next] = weight[a] + weight[b];
                parent[a] = next;
                parent[b] = next;
                queue.add(next++);
            }
            int root = queue.poll();
            int[] lengths = new int[n];
            int deepest = 0;
            for (int s = 0; s < n; s++) {
                if (counts[s] > 0) {
                    for (int node = s; node != root; node = parent[node]) lengths[s]++;
                    deepest = Math.max(deepest, lengths[s]);
                }
            }
            if (deepest <= maxLength) return lengths;
        }
    }

    private static int[] canonicalCodes(int[] lengths) {
        int[] perLength = new int[16];
        for (int length : lengths) if (length > 0) perLength[length]++;
        int[] nextCode = new int[16];
        int code = 0;
        for (int length = 1; length < 16; length++) {
            code = (code + perLength[length - 1]) << 1;
            nextCode[length] = code;
        }
        int[] codes = new int[lengths.length];
        for (int s = 0; s < lengths.length; s++) {
            if (lengths[s] > 0) codes[s] = nextCode[lengths[s]]++;
        }
        return codes;
    }

    /** The decoder reads a code's first (most significant) bit first. */
    private static void putCode(BitWriter bits, int code, int length) {
        for (int i = length - 1; i >= 0; i--) {
            bits.put((code >> i) & 1, 1);
        }
    }

    private static void putInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) out.write((value >> (8 * i)) & 0xff);
    }

    /** Least significant bit first, as VP8L reads. */
    private static final class BitWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private long buffer;
        private int count;

        void put(int value, int nbits) {
            buffer |= ((long) value & ((1L << nbits) - 1)) << count;
            count += nbits;
            while (count >= 8) {
                out.write((int) (buffer & 0xff));
                buffer >>>= 8;
                count -= 8;
            }
        }

        byte[] toByteArray() {
            if (count > 0) {
                out.write((int) (buffer & 0xff));
                buffer = 0;
                count = 0;
            }
            return out.toByteArray();
        }
    }
}
