package com.raldarel.bykb;

import android.content.Context;

import java.io.FileInputStream;

/**
 * Tells an audio file by its first bytes and converts it to AMR-NB (8 kHz mono) through the
 * bundled ffmpeg.
 */
public class Mp3ToAmrConverter {

    /** The audio MIME type read from the file's header, null when it isn't audio. */
    public static String probeMime(String path) {
        byte[] h = new byte[12];
        int n = 0;
        FileInputStream is = null;
        try {
            is = new FileInputStream(path);
            int r;
            while (n < h.length && (r = is.read(h, n, h.length - n)) > 0) n += r;
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) try { is.close(); } catch (Exception ig) {}
        }
        String head = new String(h, 0, n, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (head.startsWith("ID3")) return "audio/mpeg";
        // MPEG audio frame sync: 11 set bits, and a layer field that is not 00 (that is AAC).
        if (n >= 2 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xE0) == 0xE0 && (h[1] & 0x06) != 0) return "audio/mpeg";
        if (head.startsWith("RIFF") && head.startsWith("WAVE", 8)) return "audio/wav";
        if (head.startsWith("OggS")) return "audio/ogg";
        if (head.startsWith("fLaC")) return "audio/flac";
        if (head.startsWith("ftyp", 4)) return "audio/mp4";
        if (head.startsWith("#!AMR")) return "audio/amr";
        return null;
    }

    public static boolean convert(String inputPath, String outputPath, Context ctx) {
        return FfmpegRunner.convertToAmr(ctx, inputPath, outputPath);
    }
}
