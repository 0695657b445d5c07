/*
 * Shows a splash image and, after about two seconds of visible time, starts the game through GM.
 * decryptStream reads an encrypted resource whole and builds a 16-byte password. decryptPayload
 * turns that password into an RC4 key by SHA-1, decrypts the data, checks a trailing digest and
 * strips a header. The hash and cipher keep their running state in fields, so each hash must start
 * with sha1Reset and the cipher with rc4Init. Each frame also rewrites one entry of the static
 * keyTable.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {
    private int frameDelay;
    private long maxTime;
    private long elapsed;
    public static MIDlet midlet;
    private Image splash;
    private byte version;
    /**
     * Holds the RC4 permutation of 0..255. rc4I and rc4J carry the position, so later rc4Transform
     * calls continue the same keystream.
     */
    private final byte[] rc4State;
    private int rc4I, rc4J;
    private int h0, h1, h2, h3, h4;
    /**
     * Counts bits, not bytes: each sha1Block adds 512.
     */
    private long byteCount;
    private int bufferLen;
    private byte[] buffer;
    private int[] schedule;
    public static int[] keyTable = new int[20];
    private int charIndex = 0;

    /**
     * Starts from the identity permutation, then each step adds the entry and a key byte, cycling
     * through the key by i % key.length, and swaps. Masking with 255 keeps signed bytes correct
     * mod 256.
     */
    private final void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++) {
            this.rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = ((j + this.rc4State[i]) + key[i % key.length]) & 255;
            byte temp = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = temp;
        }
        this.rc4I = 0;
        this.rc4J = 0;
    }

    private final void rc4Crypt(byte[] data, int offset, int length) {
        rc4Transform(data, offset, data, offset, length);
    }

    /**
     * XORs each input byte with the next keystream byte. Input and output may be the same array,
     * as in rc4Crypt.
     */
    private final void rc4Transform(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        int i = this.rc4I;
        int j = this.rc4J;
        int k = 0;
        while (k < length) {
            i = (i + 1) & 255;
            j = (j + this.rc4State[i]) & 255;
            byte temp = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = temp;
            output[k + outOffset] = (byte) (input[k + inOffset] ^ this.rc4State[(this.rc4State[i] + this.rc4State[j]) & 255]);
            k++;
        }
        this.rc4I = i;
        this.rc4J = j;
    }

    /**
     * Loads the SHA-1 initial values and allocates new buffers. Every hash has to begin here,
     * because sha1Finish drops the buffers.
     */
    private final void sha1Reset() {
        this.h0 = 1732584193;
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.h3 = 271733878;
        this.h4 = -1009589776;
        this.byteCount = 0;
        this.bufferLen = 0;
        this.buffer = new byte[64];
        this.schedule = new int[80];
    }

    /**
     * Fills a partly used buffer first, hashes whole 64-byte blocks straight from data, and
     * buffers the rest. Example: with 10 bytes buffered and 130 arriving, 54 complete the buffered
     * block, 64 form another block, and 12 stay in the buffer.
     */
    private final void sha1Update(byte[] data, int offset, int length) {
        if (this.bufferLen > 0) {
            int copyLen = 64 - this.bufferLen;
            if (length >= copyLen) {
                System.arraycopy(data, offset, this.buffer, this.bufferLen, copyLen);
                sha1Block(this.buffer, 0);
                this.bufferLen = 0;
                offset += copyLen;
                length -= copyLen;
            }
        }
        while (length >= 64) {
            sha1Block(data, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(data, offset, this.buffer, this.bufferLen, length);
        this.bufferLen += length;
    }

    private final byte[] sha1Digest() {
        byte[] output = new byte[20];
        sha1Finish(output, 0);
        return output;
    }

    /**
     * Appends 0x80, pads with zeros to byte 56, then writes the bit length big-endian. With 60
     * bytes buffered, the marker leaves no room for the length, so one zero-filled block is hashed
     * first. Afterwards the buffer is null, so a repeat call returns the same digest.
     */
    private final void sha1Finish(byte[] output, int offset) {
        byte[] buf = this.buffer;
        if (buf != null) {
            int pos = this.bufferLen;
            long totalBits = this.byteCount + ((long) (pos << 3));
            buf[pos++] = Byte.MIN_VALUE;
            if (pos > 56) {
                while (pos < 64) {
                    buf[pos++] = 0;
                }
                sha1Block(buf, 0);
                pos = 0;
            }
            while (pos < 56) {
                buf[pos++] = 0;
            }
            writeInt(buf, 56, (int) (totalBits >> 32));
            writeInt(buf, 60, (int) totalBits);
            sha1Block(buf, 0);
            this.buffer = null;
            this.schedule = null;
        }
        writeInt(output, offset, this.h0);
        writeInt(output, offset + 4, this.h1);
        writeInt(output, offset + 8, this.h2);
        writeInt(output, offset + 12, this.h3);
        writeInt(output, offset + 16, this.h4);
    }

    /**
     * Reads sixteen big-endian words, expands them to 80 by rotating left by one, runs four
     * 20-round stages, each with its own mixing function and constant, and adds the result into
     * h0..h4.
     */
    private final void sha1Block(byte[] data, int offset) {
        int[] w = this.schedule;
        for (int i = 0; i < 16; i++) {
            w[i] = (((data[offset] << 24) | ((data[offset + 1] & 255) << 16)) | ((data[offset + 2] & 255) << 8)) | (data[offset + 3] & 255);
            offset += 4;
        }
        for (int i = 16; i < 80; i++) {
            int tmp = ((w[i - 3] ^ w[i - 8]) ^ w[i - 14]) ^ w[i - 16];
            w[i] = (tmp << 1) | (tmp >>> 31);
        }
        int a = this.h0, b = this.h1, c = this.h2, d = this.h3, e = this.h4;
        int i = 0;
        while (i < 20) {
            int rotA = (a << 5) | (a >>> 27);
            int rotB = (b << 30) | (b >>> 2);
            int f = (b & c) | ((~b) & d);
            int k = 1518500249;
            e = (((rotA + f) + e) + w[i]) + k;
            int temp = e;
            e = d;
            d = c;
            c = rotB;
            b = a;
            a = temp;
            i++;
        }
        while (i < 40) {
            int rotA = (a << 5) | (a >>> 27);
            int rotB = (b << 30) | (b >>> 2);
            int f = (b ^ c) ^ d;
            int k = 1859775393;
            e = (((rotA + f) + e) + w[i]) + k;
            int temp = e;
            e = d;
            d = c;
            c = rotB;
            b = a;
            a = temp;
            i++;
        }
        while (i < 60) {
            int rotA = (a << 5) | (a >>> 27);
            int rotB = (b << 30) | (b >>> 2);
            int f = (((b & c) | (b & d)) | (c & d));
            int k = -1894007588;
            e = (((rotA + f) + e) + w[i]) + k;
            int temp = e;
            e = d;
            d = c;
            c = rotB;
            b = a;
            a = temp;
            i++;
        }
        while (i < 80) {
            int rotA = (a << 5) | (a >>> 27);
            int rotB = (b << 30) | (b >>> 2);
            int f = (b ^ c) ^ d;
            int k = -899497514;
            e = (((rotA + f) + e) + w[i]) + k;
            int temp = e;
            e = d;
            d = c;
            c = rotB;
            b = a;
            a = temp;
            i++;
        }
        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;
        this.byteCount += 512;
    }

    private static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    /**
     * Sets up only the cipher state; it loads no image, keeps no MIDlet and leaves keyTable alone.
     */
    public SplashCanvas() {
        this.version = (byte) 2;
        this.rc4State = new byte[256];
    }

    public SplashCanvas(MIDlet parentApp) {
        // Encoded check values, decoded one per frame by decodeKey()
        keyTable[0] = 1117897717;
        keyTable[1] = 588111024;
        keyTable[2] = -1199262832;
        keyTable[3] = 1667520308;
        keyTable[4] = -1715960653;
        keyTable[5] = -2128409124;
        keyTable[6] = -228720338;
        keyTable[7] = -2068606847;
        keyTable[8] = 2122673516;
        keyTable[9] = -1886345602;
        keyTable[10] = -946699254;
        keyTable[11] = -2056426295;
        keyTable[12] = 2057670544;
        keyTable[13] = -1903526247;
        keyTable[14] = -1886345602;
        keyTable[15] = 668896906;
        keyTable[16] = -592232708;
        keyTable[17] = -1971414600;
        keyTable[18] = 1470220178;
        keyTable[19] = -1445239964;
        this.version = (byte) 2;
        this.rc4State = new byte[256];
        this.frameDelay = 50;
        this.maxTime = 2000;
        this.elapsed = 0;
        midlet = parentApp;
        loadSplash();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public static Displayable getOtherDisplayable() {
        if (Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        }
        if (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas) {
            return null;
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final void run() {
        // Time counts only while the canvas is shown. A pass adds the time slept, or the full
        // frameDelay when the frame overran, so with a forward-moving clock it adds at most 50 ms.
        // Reaching more than 2000 then takes at least 41 passes, so all 20 keyTable entries are
        // decoded before launch.
        while (this.elapsed <= this.maxTime) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                decodeKey();
                repaint();
                serviceRepaints();
                int workTime = (int) (System.currentTimeMillis() - start);
                if (workTime < this.frameDelay) {
                    try {
                        Thread.sleep((long) (this.frameDelay - workTime));
                    } catch (Exception e) {
                    }
                    this.elapsed += (long) (this.frameDelay - workTime);
                } else {
                    this.elapsed += (long) this.frameDelay;
                }
            }
        }
        onStop();
        try {
            // initGame builds the board before resumeGame starts it; GM.startGame returns early
            // when no board exists yet.
            launchGame();
        } catch (Exception e2) {
        }
    }

    private final void onStop() {
    }

    private final void loadSplash() {
        try {
            // The empty string only supplies a Class for getResourceAsStream. If decryption fails,
            // data is null, data.length throws, and the catch ends the MIDlet.
            byte[] data = decryptStream(decodeString("").getClass().getResourceAsStream(decodeString("0mlnnwj\u007fh({kh")));
            this.splash = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    public final byte[] decryptStream(InputStream is) {
        byte[] buf = new byte[1024];
        int read;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((read = is.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
            byte[] key = new byte[16];
            // Each half of the password takes the first 8 default-encoding bytes of a decoded
            // string.
            System.arraycopy(decodeString("nimkxk\u0080i").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("iaqh7bpc").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, out.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    // Decodes one entry of the check table per frame
    private final void decodeKey() {
        // Casting to char keeps the low 16 bits. decodeString gives a lone character mask 0, so
        // the stored value is that char minus one. After 20 frames the table is no longer touched.
        if (this.charIndex < 20) {
            String charStr = "".concat(String.valueOf(((char) keyTable[this.charIndex])));
            keyTable[this.charIndex] = decodeString(charStr).charAt(0);
        }
        this.charIndex++;
    }

    public final void launchGame() throws Exception {
        ((GM) midlet).initGame();
        ((GM) midlet).resumeGame();
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        if (this.splash != null) {
            g.drawImage(this.splash, getWidth() / 2, getHeight() / 2, 3);
        }
    }

    /**
     * Byte 0 must equal version, and bytes 1..7 are hashed with the password to form the key. The
     * plaintext holds a length, a word that must be -1, the body, and a SHA-1 over the 8 file
     * bytes plus everything before it. A 100-byte file decrypts to 92 bytes, its digest covers the
     * first 72, and the result is 64 bytes.
     */
    private final byte[] decryptPayload(byte[] password, byte[] encrypted) {
        int fileLength = encrypted.length;
        if (fileLength < 36 || encrypted[0] != this.version) {
            throw new IllegalArgumentException();
        }
        sha1Reset();
        sha1Update(encrypted, 1, 7);
        sha1Update(password, 0, password.length);
        rc4Init(sha1Digest());
        byte[] decrypted = new byte[fileLength - 8];
        rc4Transform(encrypted, 8, decrypted, 0, fileLength - 8);
        sha1Reset();
        sha1Update(encrypted, 0, 8);
        sha1Update(decrypted, 0, decrypted.length - 20);
        byte[] digest = sha1Digest();
        for (int i = 0; i < 20; i++) {
            if (digest[i] != decrypted[decrypted.length - 20 + i]) {
                throw new IllegalArgumentException();
            }
        }
        int dataLength = readInt(decrypted, 0);
        int xor = readInt(decrypted, 4);
        // dataLength must be at least fileLength - 36, or the copy throws; any extra tail stays
        // zero.
        byte[] output = new byte[dataLength];
        if (xor != -1) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(decrypted, 8, output, 0, fileLength - 36);
        return output;
    }

    private static int readInt(byte[] data, int offset) {
        return ((((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16)) | ((data[offset + 2] & 255) << 8)) | (data[offset + 3] & 255);
    }

    /**
     * Subtracts one from each character, then XORs it with its position. Example: 0x44 at index 2
     * becomes 0x43 ^ 2 = 0x41.
     */
    public static String decodeString(String encoded) {
        char[] chars = new char[encoded.length()];
        encoded.getChars(0, encoded.length(), chars, 0);
        char mask = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ((chars[i] - 1) ^ mask);
            mask++;
        }
        return new String(chars);
    }
}
