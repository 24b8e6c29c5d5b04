/*
 * Compresses one frame's palette indices into GIF image data: the minimum code size byte, LZW
 * codes packed least significant bit first, 255-byte sub-blocks and a zero terminator. Each encode
 * call gets a fresh string table by bumping the generation, not by clearing the arrays. The bit
 * buffer and block buffer are emptied at the end of each call, so one instance can encode frames
 * one after another.
 */
package com.jrummyapps.bootanimations.quantize;

import java.io.IOException;
import java.io.OutputStream;

/**
 * GIF flavour of LZW: variable code width up to 12 bits, a clear code when the table is full,
 * written in data sub-blocks of at most 255 bytes.
 */
class LzwEncoder {

  private static final int MAX_CODES = 4096;

  private final int minCodeSize;
  /**
   * Indexed by (prefix << 8) | nextByte; prefix is always a code below 4096, so the key fits in
   * 4096 × 256 slots.
   */
  private final int[] codes = new int[MAX_CODES << 8];
  /**
   * An entry counts only when its generation equals the current one, so bumping generation empties
   * the table in constant time.
   */
  private final int[] generations = new int[MAX_CODES << 8];
  private int generation;

  private final byte[] block = new byte[255];
  private int blockSize;
  private int bitBuffer;
  private int bitCount;
  private OutputStream out;

  LzwEncoder(int minCodeSize) {
    this.minCodeSize = minCodeSize;
  }

  void encode(byte[] pixels, OutputStream out) throws IOException {
    this.out = out;
    out.write(minCodeSize);
    // With minCodeSize 8, clear is 256, end is 257 and the first free code is 258.
    int clear = 1 << minCodeSize;
    int end = clear + 1;
    int codeSize = minCodeSize + 1;
    int next = clear + 2;
    generation++;
    write(clear, codeSize);
    int prefix = pixels.length > 0 ? pixels[0] & 0xFF : 0;
    for (int i = 1; i < pixels.length; i++) {
      int k = pixels[i] & 0xFF;
      int key = (prefix << 8) | k;
      // Known string plus k: extend the current string and keep reading.
      if (generations[key] == generation) {
        prefix = codes[key];
        continue;
      }
      write(prefix, codeSize);
      // Widens the code once next has reached the top of the current width, for example to 10 bits
      // when next reaches 512, capped at 12 bits.
      if (next >= (1 << codeSize) && codeSize < 12) {
        codeSize++;
      }
      if (next < MAX_CODES) {
        codes[key] = next++;
        generations[key] = generation;
      } else {
        write(clear, codeSize);
        generation++;
        codeSize = minCodeSize + 1;
        next = clear + 2;
      }
      prefix = k;
    }
    if (pixels.length > 0) {
      write(prefix, codeSize);
      if (next >= (1 << codeSize) && codeSize < 12) {
        codeSize++;
      }
    }
    write(end, codeSize);
    // Pads the last partial byte with zero bits.
    if (bitCount > 0) {
      flushByte(bitBuffer & 0xFF);
    }
    bitBuffer = 0;
    bitCount = 0;
    if (blockSize > 0) {
      flushBlock();
    }
    // The zero-length sub-block ends the image data.
    out.write(0);
  }

  private void write(int code, int size) throws IOException {
    // Codes are packed from the low bit upward, so they fill each byte from least significant bit
    // to most.
    bitBuffer |= code << bitCount;
    bitCount += size;
    while (bitCount >= 8) {
      flushByte(bitBuffer & 0xFF);
      bitBuffer >>>= 8;
      bitCount -= 8;
    }
  }

  private void flushByte(int b) throws IOException {
    block[blockSize++] = (byte) b;
    // A full 255-byte block is written at once with its length prefix.
    if (blockSize == 255) {
      flushBlock();
    }
  }

  private void flushBlock() throws IOException {
    out.write(blockSize);
    out.write(block, 0, blockSize);
    blockSize = 0;
  }
}
