/*
 * Adapts a guest ImageObserverGuestAccessor to the host ImageObserver interface.
 */
package valvirel.host.awt;

import java.awt.Image;
import java.awt.image.ImageObserver;

public final class ImageObserverProxy implements ImageObserver {

    private final ImageObserverGuestAccessor accessor;

    public ImageObserverProxy(ImageObserverGuestAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public boolean imageUpdate(
            Image image,
            int infoflags, int x, int y, int width, int height) {
        // The Image argument is dropped, so only the flags and rectangle reach the guest, and its
        // boolean answer is returned as is.
        return accessor.imageUpdate(
                infoflags,
                x, y, width, height);
    }
}
