// Stand-in media for StandInServer: map tiles (a plain generated 256-pixel PNG per z/x/y, not a rendered map), a small
// PNG picture for forum attachments, and a short silent AAC sound in an MP4 file, all made in code.
package standin;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Media {
    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A tile whose colour follows z/x/y, with a grid line every 64 pixels. */
    static byte[] tile(int z, int x, int y) {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.getHSBColor(((x * 7 + y * 13 + z * 29) % 64) / 64f, 0.18f, 0.95f);
        g.setColor(c);
        g.fillRect(0, 0, 256, 256);
        g.setColor(c.darker());
        for (int k = 0; k < 256; k += 64) {
            g.drawLine(k, 0, k, 255);
            g.drawLine(0, k, 255, k);
        }
        g.dispose();
        return png(img);
    }

    /** A coach on a track: the forum's sample picture. */
    static byte[] picture(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xBBDEFB));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0x8D6E63));
        g.fillRect(0, h * 7 / 8, w, h / 8);
        g.setColor(new Color(0xC62828));
        g.fillRect(w / 10, h / 3, w * 8 / 10, h / 2);
        g.setColor(Color.WHITE);
        for (int k = 0; k < 5; k++) g.fillRect(w / 10 + w / 40 + k * w * 8 / 50, h * 5 / 12, w / 14, h / 8);
        g.setColor(Color.DARK_GRAY);
        g.fillOval(w / 5, h * 3 / 4, h / 6, h / 6);
        g.fillOval(w * 7 / 10, h * 3 / 4, h / 6, h / 6);
        g.dispose();
        return png(img);
    }

    /** An MP4 (M4A) holding n frames of silent mono AAC-LC at 16 kHz (1024 samples each). */
    static byte[] mp4(int n) {
        try {
            byte[] frame = {0x01, 0x40, 0x20, 0x07};
            byte[] asc = {0x14, 0x08};
            byte[] dsi = cat(new byte[]{0x05, (byte) asc.length}, asc);
            byte[] dcd = cat(new byte[]{0x04, (byte) (13 + dsi.length), 0x40, 0x15, 0, 0x01, 0, 0, 0, 0x7d, 0, 0, 0, 0x7d, 0}, dsi);
            byte[] esd = cat(cat(new byte[]{0x03, (byte) (3 + dcd.length + 3), 0, 1, 0}, dcd), new byte[]{0x06, 1, 2});
            byte[] esds = box("esds", cat(new byte[4], esd));
            byte[] mp4a = box("mp4a", cat(ints(0, 1, 0, 0), cat(shorts(1, 16, 0, 0), cat(ints(16000 << 16), esds))));
            byte[] stsz = box("stsz", ints(0, frame.length, n));
            byte[] stbl = box("stbl", cat(box("stsd", cat(ints(0, 1), mp4a)), cat(box("stts", ints(0, 1, n, 1024)),
                    cat(box("stsc", ints(0, 1, 1, n, 1)), cat(stsz, box("stco", ints(0, 1, 0)))))));
            byte[] minf = box("minf", cat(box("smhd", ints(0, 0)), cat(box("dinf", box("dref", cat(ints(0, 1), box("url ", ints(1))))), stbl)));
            byte[] hdlr = box("hdlr", cat(ints(0, 0), cat("soun".getBytes("US-ASCII"), cat(new byte[12], "SoundHandler\0".getBytes("US-ASCII")))));
            int dur = n * 1024;
            byte[] mdia = box("mdia", cat(box("mdhd", cat(ints(0, 0, 0, 16000, dur), shorts(0x55c4, 0))), cat(hdlr, minf)));
            byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
            byte[] tkhd = box("tkhd", cat(ints(7, 0, 0, 1, 0, dur * 1000 / 16000, 0, 0), cat(shorts(0, 0, 0x100, 0), cat(matrix, ints(0, 0)))));
            byte[] mvhd = box("mvhd", cat(ints(0, 0, 0, 1000, dur * 1000 / 16000, 0x10000), cat(shorts(0x100, 0), cat(new byte[8], cat(matrix, cat(new byte[24], ints(2)))))));
            byte[] ftyp = box("ftyp", cat("M4A ".getBytes("US-ASCII"), cat(ints(0), "M4A isommp42".getBytes("US-ASCII"))));
            byte[] moov = box("moov", cat(mvhd, box("trak", cat(tkhd, mdia))));
            int offset = ftyp.length + moov.length + 8;
            int at = indexOf(moov, "stco".getBytes("US-ASCII")) + 12;
            moov[at] = (byte) (offset >>> 24);
            moov[at + 1] = (byte) (offset >>> 16);
            moov[at + 2] = (byte) (offset >>> 8);
            moov[at + 3] = (byte) offset;
            byte[] data = new byte[0];
            for (int k = 0; k < n; k++) data = cat(data, frame);
            return cat(ftyp, cat(moov, box("mdat", data)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(8 + body.length);
        d.writeBytes(type);
        d.write(body);
        return b.toByteArray();
    }

    static byte[] ints(int... v) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int x : v) d.writeInt(x);
        return b.toByteArray();
    }

    static byte[] shorts(int... v) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int x : v) d.writeShort(x);
        return b.toByteArray();
    }

    static byte[] cat(byte[] a, byte[] b) {
        byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static int indexOf(byte[] a, byte[] p) {
        outer:
        for (int i = 0; i + p.length <= a.length; i++) {
            for (int k = 0; k < p.length; k++) if (a[i + k] != p[k]) continue outer;
            return i;
        }
        return -1;
    }
}
