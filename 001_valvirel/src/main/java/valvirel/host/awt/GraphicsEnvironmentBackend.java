/*
 * Wraps the host GraphicsEnvironment: attachToPrime binds it to the local environment, and the
 * instance then hands out wrapped screen devices, font lists and screen geometry. It also owns two
 * PairCache objects, one for shapes and one for paints, created once per instance and returned as
 * the same objects on every call.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Locale;

import valvirel.core.cache.LRUCache;
import valvirel.core.cache.PairCache;

@Inaccessible
public final class GraphicsEnvironmentBackend {

    GraphicsEnvironment hostEnvironment;
    PairCache shapeCache;
    PairCache paintCache;

   GraphicsEnvironmentBackend(
            GraphicsEnvironment environment) {
        hostEnvironment = environment;       
        // Both caches are LRUCache instances built with the argument 128 and live as long as this
        // wrapper.
        shapeCache = new LRUCache(128);
        paintCache = new LRUCache(128);
    }    

    public PairCache getShapeCache() {
        return shapeCache;
    }

    public PairCache getPaintCache() {
        return paintCache;
    }

    /**
     * Returns the same list as the no-argument getAvailableFontFamilyNames.
     */
    public String[] getInstalledFontFamilyNames(String localLanguage,
            String localCountry,
            String localVariant) {

        // the locale arguments are not used
        return hostEnvironment.getAvailableFontFamilyNames();      

    }

    /**
     * Each row describes one font as {name, style, size}, with style and size boxed as Integer; an
     * environment with no fonts gives an empty outer array.
     */
    public Object[][] getAllFonts() {
        Font[] fontsObjs = hostEnvironment.getAllFonts();
        Object[][] fontsData = new Object[fontsObjs.length][3];
        for (int i = 0; i < fontsObjs.length; i++) {
            //store font data
            Font desktopFont = fontsObjs[i];
            fontsData[i][0] = desktopFont.getName();
            fontsData[i][1] = new Integer(desktopFont.getStyle());
            fontsData[i][2] = new Integer(desktopFont.getSize());
        }
        return fontsData;
    }

    public static GraphicsEnvironmentBackend attachToPrime() {
        return new GraphicsEnvironmentBackend(
                GraphicsEnvironment.getLocalGraphicsEnvironment());
    }    

    /**
     * Follows the same pattern as GraphicsDeviceBackend.getConfigurations: fresh wrappers in host
     * order, with only the wrapper whose device is the default screen, compared by reference,
     * flagged as default.
     */
    public GraphicsDeviceBackend[] getScreenDevices() {
        GraphicsDevice[] array = hostEnvironment.getScreenDevices();
        GraphicsDevice defaultGraphicsDevice = hostEnvironment.getDefaultScreenDevice();

        int newi = 0;
        GraphicsDeviceBackend[] garDevices = new GraphicsDeviceBackend[array.length];
        for (int i = 0, howMuch = array.length; i < howMuch; i++) {
            GraphicsDevice hostDev = array[i];            
           
            garDevices[newi] = new GraphicsDeviceBackend(hostDev);

            if (hostDev == defaultGraphicsDevice) {
                garDevices[newi].setDefaultDevice(true);
            }
            newi++;

        }
        return garDevices;
    }

    public String[] getAvailableFontFamilyNames() {
        return hostEnvironment.getAvailableFontFamilyNames();
    }

    /**
     * The three strings are combined into a Locale; java.util.Locale throws NullPointerException
     * if any of them is null.
     */
    public String[] getAvailableFontFamilyNames(String localLanguage,
            String localCountry,
            String localVariant) {
        return hostEnvironment.getAvailableFontFamilyNames(
                new java.util.Locale(localLanguage, localCountry, localVariant));
    }

public Point getCenterPoint(){
    return hostEnvironment.getCenterPoint();
}

public Rectangle getMaximumWindowBounds(){
   
    return hostEnvironment.getMaximumWindowBounds();
}

}
