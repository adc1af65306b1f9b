/*
 * Guest-side receiver for image update flags and bounds, without the image.
 */
package valvirel.host.awt;

public abstract class ImageObserverGuestAccessor {
    protected abstract boolean imageUpdate(
            int flags,
            int x, int y, int width, int height);
}
