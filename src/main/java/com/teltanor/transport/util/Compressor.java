/*
 * Compresses and inflates whole byte arrays with java.util.zip, collecting the output through a 4
 * KB buffer until the stream reports it is finished.
 */
package com.teltanor.transport.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib, for the functions the server's function table marks compressed.
 */
public final class Compressor {

    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // finish was called before the loop, so deflate keeps producing output until all input is
        // written and finished turns true.
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!inflater.finished()) {
            int count = inflater.inflate(buf);
            // No output while the inflater wants more input or a dictionary means the stream ended
            // early; throwing keeps the loop from spinning forever.
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("Truncated zlib data");
            }
            out.write(buf, 0, count);
        }
        inflater.end();
        return out.toByteArray();
    }
}
