/*
 * Forwards image operations from backend wrapper objects to the host's sun.awt.image.ImagingLib.
 * Each method unwraps its source and destination to host BufferedImage or Raster objects. A null
 * argument stays null instead of being dereferenced. The int returned by ImagingLib is handed back
 * unchanged. Convolution kernels arrive as a width, a height and a flat float array, and a
 * java.awt.image.Kernel is built from them here.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.image.BufferedImage;
import java.awt.image.Kernel;

import sun.awt.image.ImagingLib;

@Inaccessible
public final class ImagingLibBackend {

    /**
     * getHostImageRef is cast to BufferedImage. A backend whose host reference is some other type
     * fails here with ClassCastException before ImagingLib is reached.
     */
    public static int transformBI(BufferedImageBackend src, BufferedImageBackend dst, double[] matrix, int hint) {
        return ImagingLib.transformBI(
                src != null ? (BufferedImage) src.getHostImageRef() : null,
                dst != null ? (BufferedImage) dst.getHostImageRef() : null,
                matrix, hint);
    }

    /**
     * The Kernel constructor throws IllegalArgumentException when data holds fewer than w*h
     * values. For example, w 3 and h 3 need at least 9 floats.
     */
    public static int convolveBI(BufferedImageBackend src, BufferedImageBackend dst, int w, int h, float[] data, int hint) {
        return ImagingLib.convolveBI(
                src != null ? (BufferedImage) src.getHostImageRef() : null,
                dst != null ? (BufferedImage) dst.getHostImageRef() : null,
                new Kernel(w, h, data),
                hint);
    }

    public static int lookupByteBI(BufferedImageBackend src, BufferedImageBackend dst, byte[][] table) {
        return ImagingLib.lookupByteBI(
                src != null ? (BufferedImage) src.getHostImageRef() : null,
                dst != null ? (BufferedImage) dst.getHostImageRef() : null,
                table);
    }

    /**
     * The raster variants unwrap with getHostRaster, which needs no cast, but otherwise follow the
     * same null handling as the BufferedImage variants.
     */
    public static int transformRaster(RasterBackend src, RasterBackend dst, double[] matrix, int hint) {
        return ImagingLib.transformRaster(
                src != null ? src.getHostRaster() : null,
                dst != null ? dst.getHostRaster() : null,
                matrix, hint);
    }

    public static int convolveRaster(RasterBackend src, RasterBackend dst, int w, int h, float[] data, int hint) {
        return ImagingLib.convolveRaster(
                src != null ? src.getHostRaster() : null,
                dst != null ? dst.getHostRaster() : null,
                new Kernel(w, h, data),
                hint);
    }

    public static int lookupByteRaster(RasterBackend src, RasterBackend dst, byte[][] table) {
        return ImagingLib.lookupByteRaster(
                src != null ? src.getHostRaster() : null,
                dst != null ? dst.getHostRaster() : null,
                table);
    }
}
