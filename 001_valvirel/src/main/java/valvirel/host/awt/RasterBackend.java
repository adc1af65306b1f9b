package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.image.Raster;

@Inaccessible
public final class RasterBackend {

	/**
	 * The raster is fixed for the life of this wrapper; the data buffer wrapper is filled in on
	 * first use.
	 */
	RasterBackend(Raster hostRaster) {
		this.hostRaster = hostRaster;
	}

	public Raster getHostRaster() {
	    return hostRaster;
    }

	/**
	 * The host sample model, held by the guest as an opaque reference.
	 */
	public Object getSampleModel() {
	    return hostRaster.getSampleModel();
    }

	/**
	 * The buffer wrapper is created on first call and then reused.
	 */
	public DataBufferBackend getDataBuffer() {
	    if (dataBufferBackend == null) {
	    	dataBufferBackend = new DataBufferBackend(hostRaster.getDataBuffer());
	    }
	    return dataBufferBackend;
    }

	public int getSampleModelTranslateX() {
	    return hostRaster.getSampleModelTranslateX();
    }

	public int getSampleModelTranslateY() {
	    return hostRaster.getSampleModelTranslateY();
    }

    private final Raster hostRaster;
    private DataBufferBackend dataBufferBackend;
}
