package valvirel.handle.awt;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteOrder;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.junit.Test;

import valvirel.host.awt.ImageInputStreamGuestAccessor;
import valvirel.host.awt.ImageInputStreamHostAccessor;

public class ImageStreamAccessorTest {

    /** The byte order set on the host stream crosses by name and governs the guest stream's reads. */
    @Test
    public void hostStreamReadsTheGuestStreamInTheByteOrderItWasGiven() throws Exception {
        ImageInputStreamGuestAccessor guest = new ImageInputStreamGuestAccessorImpl(
                new MemoryCacheImageInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 })));
        Constructor<ImageInputStreamHostAccessor> c = ImageInputStreamHostAccessor.class.getDeclaredConstructor(ImageInputStreamGuestAccessor.class);
        c.setAccessible(true);
        ImageInputStream host = c.newInstance(guest);

        host.setByteOrder(ByteOrder.LITTLE_ENDIAN);

        assertEquals(ByteOrder.LITTLE_ENDIAN, host.getByteOrder());
        assertEquals(0x04030201, host.readInt());
    }
}
