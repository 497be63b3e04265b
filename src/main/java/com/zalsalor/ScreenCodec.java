/*
 * Turns screen regions into bytes on a BufferStream and back, using one of two codec families
 * chosen from a codec ID. The factory methods return a WebPCodec for WebP and a PixelCodec for
 * every other ID, in either encoding or decoding mode. PixelCodec converts each pixel row to a
 * byte form and pushes it through compressor streams that sit on adapters over this same
 * BufferStream, while WebPCodec writes or reads one whole image file per region. Both sides must
 * call process once per region, with the same region order and sizes, because the compressor state
 * carries over between regions.
 */
package com.zalsalor;

import com.github.luben.zstd.ZstdInputStream;
import com.github.luben.zstd.ZstdOutputStream;
import org.tukaani.xz.FinishableWrapperOutputStream;
import org.tukaani.xz.LZMA2InputStream;
import org.tukaani.xz.LZMA2Options;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * An encoder, which writes the pixels of a region as its codec's bytes through the BufferStream,
 * or a decoder, which reads them back into the pixels. Each keeps its compressor state from region
 * to region of one capture stream; the encoder flushes it at the end of each region, so that the
 * decoder needs no byte of a later region.
 */
public abstract class ScreenCodec extends BufferStream implements Closeable {
    protected ScreenCodec(BufferStream.Listener listener) {
        super(listener);
    }

    /**
     * Any ID other than WebP goes to PixelCodec, which derives its pixel form and compressor from
     * the ID's name.
     */
    public static ScreenCodec createEncoder(BufferStream.Listener listener, Messages.ScreenCodecID codecID) throws IOException {
        return codecID == Messages.ScreenCodecID.WebP ? new WebPCodec(listener, true) : new PixelCodec(listener, codecID, true);
    }

    /**
     * The decoder must get the same ID as the encoder, since it parses the same name parts to
     * rebuild the matching stream chain.
     */
    public static ScreenCodec createDecoder(BufferStream.Listener listener, Messages.ScreenCodecID codecID) throws IOException {
        return codecID == Messages.ScreenCodecID.WebP ? new WebPCodec(listener, false) : new PixelCodec(listener, codecID, false);
    }

    /**
     * Encodes the pixels of bitmapData, or decodes into them.
     */
    public abstract void process(BitmapData bitmapData) throws IOException;

    /**
     * There is nothing to release at this level; PixelCodec overrides this to close its decoding
     * streams.
     */
    public void close() throws IOException {
    }

    /**
     * Adapts this BufferStream to an OutputStream so compressor libraries can write into it. Each
     * call makes a fresh adapter, and every adapter writes to this same buffer.
     */
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            public void write(int value) throws IOException {
                Extensions.writeByteDefault(ScreenCodec.this, (byte) value);
            }

            public void write(byte[] buffer, int offset, int count) throws IOException {
                ScreenCodec.this.write(buffer, offset, count);
            }
        };
    }

    protected InputStream getInputStream() {
        return new InputStream() {
            public int read() throws IOException {
                return Extensions.readUnsignedByteDefault(ScreenCodec.this);
            }

            public int read(byte[] buffer, int offset, int count) throws IOException {
                int readCount = ScreenCodec.this.read(buffer, offset, count);
                // A zero-byte read from the BufferStream is reported as -1, the InputStream sign
                // for end of data. A zero count still returns 0.
                return readCount == 0 && count > 0 ? -1 : readCount;
            }
        };
    }

    /**
     * A pixel form (Grayscale, WebColor, TrueColor, TrueColorEx, Yuv) whose rows go through a
     * compressor (Raw, DeflateDefault, DeflateDefault_ZlibWrapper, DeflateHighSpeed, Lzma,
     * ZStandard), as the codec's name says. Yuv writes its Y, U and V planes one after the other,
     * each through a compressor of its own. RowPrefix puts a zero byte before each row.
     */
    private static class PixelCodec extends ScreenCodec {
        private final boolean isEncoder;
        private final String pixelForm;
        /**
         * This is 1 for codec names ending in _RowPrefix. That leading byte of each row is never
         * written, so it stays zero, and the decoder reads it and ignores it.
         */
        private final int rowPrefixLength;
        private final int bytesPerPixel;
        /**
         * Holds OutputStreams when encoding and InputStreams when decoding, and process casts them
         * according to isEncoder.
         */
        private final Closeable[] streams;

        PixelCodec(BufferStream.Listener listener, Messages.ScreenCodecID codecID, boolean isEncoder) throws IOException {
            super(listener);
            this.isEncoder = isEncoder;
            // The test coder encodes as TrueColor_ZStandard does.
            String[] nameParts = (codecID == Messages.ScreenCodecID.TestCoder_ZStandard ? Messages.ScreenCodecID.TrueColor_ZStandard : codecID).name().split("_");
            // For example, Grayscale_DeflateDefault_ZlibWrapper splits into Grayscale,
            // DeflateDefault and ZlibWrapper, and only the first two parts choose the form and the
            // compressor.
            pixelForm = nameParts[0];
            rowPrefixLength = codecID.name().endsWith("_RowPrefix") ? 1 : 0;
            // TrueColor uses 3 bytes per pixel and TrueColorEx uses 4. Grayscale, WebColor and
            // each Yuv plane use 1.
            bytesPerPixel = pixelForm.equals("TrueColor") ? 3 : pixelForm.equals("TrueColorEx") ? 4 : 1;
            // Deflate data is raw, with no zlib header or checksum, unless the name contains
            // _ZlibWrapper.
            boolean nowrap = !codecID.name().contains("_ZlibWrapper");
            streams = new Closeable[pixelForm.equals("Yuv") ? Constants.YuvCodecStreamCount : 1];
            for (int i = 0; i < streams.length; i++) {
                // Each stream sits on its own adapter over this one buffer, so the Yuv planes
                // follow one another in the byte stream in plane order.
                streams[i] = isEncoder ? openOutputStream(nameParts[1], nowrap) : openInputStream(nameParts[1], nowrap);
            }
        }

        /**
         * Any compressor name not listed here, ZStandard included, falls through to Zstd.
         * openInputStream has the same fallback, so both sides agree.
         */
        private OutputStream openOutputStream(String compressor, boolean nowrap) throws IOException {
            switch (compressor) {
                case "Raw":
                    return getOutputStream();
                case "DeflateDefault":
                    // The true argument makes flush a sync flush, so the per-plane flush in
                    // process pushes out every byte compressed so far.
                    return new DeflaterOutputStream(getOutputStream(), new Deflater(Deflater.DEFAULT_COMPRESSION, nowrap), true);
                case "DeflateHighSpeed":
                    return new DeflaterOutputStream(getOutputStream(), new Deflater(Deflater.BEST_SPEED, nowrap), true);
                case "Lzma":
                    LZMA2Options options = new LZMA2Options();
                    // Both sides use Constants.LzmaDictionarySize, so the decoder's window matches
                    // the encoder's.
                    options.setDictSize(Constants.LzmaDictionarySize);
                    return options.getOutputStream(new FinishableWrapperOutputStream(getOutputStream()));
                default:
                    return new ZstdOutputStream(getOutputStream());
            }
        }

        private InputStream openInputStream(String compressor, boolean nowrap) throws IOException {
            switch (compressor) {
                case "Raw":
                    return getInputStream();
                case "DeflateDefault":
                case "DeflateHighSpeed":
                    // Both deflate levels decode with the same Inflater. Its nowrap setting must
                    // match the encoder's.
                    return new InflaterInputStream(getInputStream(), new Inflater(nowrap));
                case "Lzma":
                    return new LZMA2InputStream(getInputStream(), Constants.LzmaDictionarySize);
                default:
                    return new ZstdInputStream(getInputStream());
            }
        }

        public void process(BitmapData bitmapData) throws IOException {
            int width = bitmapData.getWidth();
            // The buffer is allocated once per call and reused for every row and plane. It holds
            // the prefix plus one row.
            byte[] rowBytes = new byte[rowPrefixLength + width * bytesPerPixel];
            // Encoding writes all rows of plane 0, then all rows of plane 1, and so on, and
            // decoding reads in the same order. Yuv decoding depends on this order, because plane
            // 2 combines the values left by planes 0 and 1.
            for (int plane = 0; plane < streams.length; plane++) {
                for (int row = 0; row < bitmapData.getHeight(); row++) {
                    // The encoder reads pixels from this segment, and the decoder writes into
                    // pixels.array at the segment's offset.
                    IntArraySegment pixels = bitmapData.getRowRgbPixelData(row);
                    if (isEncoder) {
                        writeRow(plane, pixels, width, rowBytes);
                        ((OutputStream) streams[plane]).write(rowBytes);
                    } else {
                        // Reads exactly one row's bytes, prefix included.
                        Extensions.readFully((InputStream) streams[plane], rowBytes, 0, rowBytes.length);
                        readRow(plane, rowBytes, pixels, width);
                    }
                }
                // Flushing at the end of each plane lets the decoder finish this region without
                // needing bytes from the next one.
                if (isEncoder) {
                    ((OutputStream) streams[plane]).flush();
                }
            }
        }

        private void writeRow(int plane, IntArraySegment pixels, int width, byte[] rowBytes) {
            int offset = rowPrefixLength;
            if (pixelForm.equals("TrueColor")) {
                // TrueColor takes three bytes per pixel, at bit shifts 0, 8 and 16, and leaves out
                // the top byte.
                Extensions.copyRowBGRValuesIntoOutputBuffer(pixels.array, pixels.offset, width, rowBytes, offset, 0, 8, 16);
                return;
            }
            for (int i = 0; i < width; i++) {
                int pixel = pixels.array[pixels.offset + i];
                int red = (pixel >> 16) & 0xFF, green = (pixel >> 8) & 0xFF, blue = pixel & 0xFF;
                switch (pixelForm) {
                    case "Grayscale":
                        // These are luma weights: white gives 255 and pure red (255, 0, 0) gives
                        // 76.
                        rowBytes[offset + i] = (byte) Math.round(0.299 * red + 0.587 * green + 0.114 * blue);
                        break;
                    // Each channel is rounded to the nearest of six levels, and the levels form a
                    // base-6 index from 0 to 215. For example, (200, 100, 0) gives levels 4, 2 and
                    // 0, so the index is 4*36+2*6+0 = 156.
                    case "WebColor":
                        // The 216 web colors: 6 levels (0, 51, ..., 255) of each of red, green and blue.
                        rowBytes[offset + i] = (byte) ((red * 5 + 127) / 255 * 36 + (green * 5 + 127) / 255 * 6 + (blue * 5 + 127) / 255);
                        break;
                    case "TrueColorEx":
                        rowBytes[offset + 4 * i] = (byte) blue;
                        rowBytes[offset + 4 * i + 1] = (byte) green;
                        rowBytes[offset + 4 * i + 2] = (byte) red;
                        // The pixel's top byte goes last, so all 32 bits survive the round trip.
                        rowBytes[offset + 4 * i + 3] = (byte) (pixel >>> 24);
                        break;
                    default:
                        // Yuv, full-range BT.601.
                        double component = plane == 0 ? 0.299 * red + 0.587 * green + 0.114 * blue
                                : plane == 1 ? 128 - 0.168736 * red - 0.331264 * green + 0.5 * blue
                                : 128 + 0.5 * red - 0.418688 * green - 0.081312 * blue;
                        // For example, pure red gives Y=76, U=85 and V=255, because 255.5 rounds
                        // to 256 and is then clamped.
                        rowBytes[offset + i] = (byte) toByte(component);
                }
            }
        }

        private void readRow(int plane, byte[] rowBytes, IntArraySegment pixels, int width) {
            int offset = rowPrefixLength;
            if (pixelForm.equals("TrueColor")) {
                // Inverse of the TrueColor write: each three bytes go back to bit shifts 0, 8 and
                // 16.
                Extensions.copyRowPixelValuesIntoOutputBuffer(rowBytes, offset, pixels.array, pixels.offset, width, 0, 8, 16);
                return;
            }
            for (int i = 0; i < width; i++) {
                int value = rowBytes[offset + i] & 0xFF;
                int index = pixels.offset + i;
                switch (pixelForm) {
                    case "Grayscale":
                        // Copies the gray value into red, green and blue, so 128 gives 0x808080
                        // with a zero top byte.
                        pixels.array[index] = value * 0x010101;
                        break;
                    case "WebColor":
                        // Splits the base-6 index back into levels and scales each level by 51, so
                        // 156 gives (204, 102, 0).
                        pixels.array[index] = (value / 36 * 51 << 16) | (value / 6 % 6 * 51 << 8) | (value % 6 * 51);
                        break;
                    case "TrueColorEx":
                        // Reassembles blue, green, red and the top byte in the order they were
                        // written.
                        pixels.array[index] = Extensions.toUnsignedByte(rowBytes[offset + 4 * i]) | Extensions.toUnsignedByte(rowBytes[offset + 4 * i + 1]) << 8
                                | Extensions.toUnsignedByte(rowBytes[offset + 4 * i + 2]) << 16 | Extensions.toUnsignedByte(rowBytes[offset + 4 * i + 3]) << 24;
                        break;
                    default:
                        // Yuv: the pixel holds Y and U until V comes.
                        if (plane < 2) {
                            // Plane 0 overwrites the whole pixel with Y in bits 16-23, so no
                            // earlier contents remain. Plane 1 then ORs U into bits 8-15.
                            pixels.array[index] = plane == 0 ? value << 16 : pixels.array[index] | value << 8;
                        } else {
                            int y = pixels.array[index] >> 16, u = ((pixels.array[index] >> 8) & 0xFF) - 128, v = value - 128;
                            // For example, Y=76, U=85 and V=255 from pure red give U and V offsets
                            // of -43 and 127. The result is about (254, 0, 0), since rounding
                            // loses a little.
                            pixels.array[index] = toByte(y + 1.402 * v) << 16 | toByte(y - 0.344136 * u - 0.714136 * v) << 8 | toByte(y + 1.772 * u);
                        }
                }
            }
        }

        /**
         * Rounds, then clamps to 0..255, so 300.4 gives 255 and -3.2 gives 0.
         */
        private static int toByte(double value) {
            return (int) Math.max(0, Math.min(255, Math.round(value)));
        }

        /**
         * A decoder's streams are closed; an encoder's are left to be collected, since closing them
         * would write the end of their data after the stream is over.
         */
        public void close() throws IOException {
            if (!isEncoder) {
                for (Closeable stream : streams) {
                    Extensions.closeQuietly(stream);
                }
            }
        }
    }

    /**
     * Each region as a WebP image (a RIFF file, whose header gives its length), through the
     * ImageIO WebP plug-in.
     */
    private static class WebPCodec extends ScreenCodec {
        private final boolean isEncoder;

        WebPCodec(BufferStream.Listener listener, boolean isEncoder) {
            super(listener);
            this.isEncoder = isEncoder;
        }

        public void process(BitmapData bitmapData) throws IOException {
            int width = bitmapData.getWidth(), height = bitmapData.getHeight();
            if (isEncoder) {
                // TYPE_INT_RGB drops the top byte of each pixel.
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                for (int row = 0; row < height; row++) {
                    IntArraySegment pixels = bitmapData.getRowRgbPixelData(row);
                    // Copies one row, using a scan size equal to the width, starting at the
                    // segment's offset.
                    image.setRGB(0, row, width, 1, pixels.array, pixels.offset, width);
                }
                // Requires a WebP plug-in registered with ImageIO.
                Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("webp");
                if (!writers.hasNext()) {
                    throw new IOException("No WebP image writer is installed.");
                }
                ImageWriter writer = writers.next();
                ImageWriteParam writeParam = writer.getDefaultWriteParam();
                writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                writeParam.setCompressionType("Lossy");
                // ImageIO takes a compression quality between 0 and 1, hence the division by 100.
                writeParam.setCompressionQuality(Constants.WebPQualityFactorForEncoding / 100);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Try-with-resources closes the image stream before bytes is read, so every
                // encoded byte has reached the byte array.
                try (ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(bytes)) {
                    writer.setOutput(imageOutputStream);
                    writer.write(null, new IIOImage(image, null, null), writeParam);
                } finally {
                    // The writer is disposed after each region, and a new one is looked up for the
                    // next region.
                    writer.dispose();
                }
                // The whole file is written at once, and its RIFF header is what lets the decoder
                // find where it ends.
                write(bytes.toByteArray(), 0, bytes.size());
            } else {
                // A RIFF file opens with 4 tag bytes, followed by a little-endian 32-bit size of
                // the rest of the file.
                byte[] header = new byte[8];
                Extensions.readFully(this, header, 0, header.length);
                // The total length is that size plus the 8 header bytes, so a size field of 1000
                // means 1008 bytes.
                int length = (header[4] & 0xFF | (header[5] & 0xFF) << 8 | (header[6] & 0xFF) << 16 | (header[7] & 0xFF) << 24) + header.length;
                byte[] file = new byte[length];
                System.arraycopy(header, 0, file, 0, header.length);
                // Reads only this region's file, so the next region's bytes stay in the buffer.
                Extensions.readFully(this, file, header.length, length - header.length);
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
                // ImageIO.read returns null when no installed reader accepts the data.
                if (image == null) {
                    throw new IOException("No WebP image reader is installed.");
                }
                for (int row = 0; row < height; row++) {
                    IntArraySegment pixels = bitmapData.getRowRgbPixelData(row);
                    // Copies the decoded image row by row into the region's pixel arrays.
                    image.getRGB(0, row, width, 1, pixels.array, pixels.offset, width);
                }
            }
        }
    }
}
