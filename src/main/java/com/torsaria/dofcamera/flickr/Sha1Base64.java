/*
 * Pads the string's platform-default bytes into big-endian 32-bit words, runs each 16-word block
 * through the 80-step compression, and cuts the five state words into 6-bit groups for the
 * alphabet lookup.
 */
package com.torsaria.dofcamera.flickr;

/**
 * SHA-1 digest of a string's bytes, returned Base64-encoded.
 */
public class Sha1Base64
{
    /**
     * Rotates a 32-bit value left by s bits; the unsigned shift keeps sign bits from filling the
     * low end.
     */
    private static int rotateLeft(int n, int s)
    {
        return (n << s) | (n >>> (32 - s));
    }
    
    public static String sha1Base64(String buf)
    {
        int[] message = null;       
        byte[] b1 = buf.getBytes();
        int len = b1.length;
        // Rounds len plus the 0x80 byte and the length word up to whole 16-word blocks: len 3
        // gives 16 words, len 56 gives 32.
        message = new int[((len + 8) >> 6 << 4) + 16];
        int i;
        for (i = 0; i < b1.length; i++)
        {
            // Packs bytes big-endian: byte 5 lands in word 1, shifted left 16.
            message[i >> 2] |= ((b1[i] & 0xFF) << (24 - i % 4 * 8));
        }
        message[i >> 2] |= 0x80 << (24 - i % 4 * 8);
        // Only the low 32 bits of the bit length are stored, in the final word.
        message[message.length - 1] = len * 8;
        int[]
                w = new int[80];
        int h0 = 0x67452301;
        int h1 = 0xEFCDAB89;
        int h2 = 0x98BADCFE;
        int h3 = 0x10325476;
        int h4 = 0xC3D2E1F0;
        for (i = 0; i < message.length; i += 16)
        {
            int a = h0;
            int b = h1;
            int c = h2;
            int d = h3;
            int e = h4;
            for (int j = 0; j < 80; j++)
            {
                if (j < 16)
                {
                    w[j] = message[i + j];
                }
                else
                {
                    w[j] = rotateLeft(w[j - 3] ^ w[j - 8] ^ w[j - 14] ^ w[j - 16], 1);
                }
                int olda = a;
                int rot5_a = rotateLeft(a, 5);
                int sha_f;
                int sha_k;
                if (j < 20)
                {
                    sha_f = (b & c) | ((~b) & d);
                    sha_k = 0x5A827999;
                }
                else if (j < 40)
                {
                    sha_f = b ^ c ^ d;
                    sha_k = 0x6ED9EBA1;
                }
                else if (j < 60)
                {
                    sha_f = (b & c) | (b & d) | (c & d);
                    sha_k = 0x8F1BBCDC;
                }
                else
                {
                    sha_f = b ^ c ^ d;
                    sha_k = 0xCA62C1D6;
                }
                a = rot5_a + sha_f + e + w[j] + sha_k;
                e = d;
                d = c;
                c = rotateLeft(b, 30);
                b = olda;
            }
            h0 += a;
            h1 += b;
            h2 += c;
            h3 += d;
            h4 += e;
        }
        // trailing zero word: the last Base64 character reads past the 160 digest bits
        int h[] = {h0, h1, h2, h3, h4, 0};
        String b64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        byte[] str2 = b64.getBytes();

        byte ret[] = new byte[27 + 1];

        // Each output character takes 6 bits starting at bit ii*6 of the 192-bit array h; 27
        // characters cover 162 bits.
        for (int ii = 0; ii < ret.length - 1; ii++)
        {
            int elem = ii * 6;
            int idx = elem >> 5;
            int bit_idx = elem & 31;
            // bit_idx is always even, so a group either fits in one word or spans two. 28 takes 4
            // bits plus 2 from the next word, and 30 takes 2 plus 4; for example, ii 5 reads the
            // low 2 bits of h0 and the top 4 of h1.
            if (bit_idx <= 26)
            {
                int x1 = h[idx] >> (26 - bit_idx);
                ret[ii] = str2[(x1 & 63)];
            }
            else if (bit_idx == 28)
            {
                int x = (h[idx] & 0x0f) << 2;
                int y = 0x03 & (h[idx + 1] >> 30);
                ret[ii] = str2[(x | y) & 63];
            }
            else
            {
                int x2 = (h[idx] & 0x03) << 4;
                int y2 = 0x0f & (h[idx + 1] >> 28);
                ret[ii] = str2[(x2 | y2) & 63];
            }
        }
        ret[27] = (byte) '=';
        return new String(ret);
    }
}
