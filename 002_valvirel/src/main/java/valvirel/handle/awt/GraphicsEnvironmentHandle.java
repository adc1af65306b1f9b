/*
 * Stands in for the JDK's SunGraphicsEnvironment, answering screen, window-bound and font queries
 * by forwarding them to a GraphicsEnvironmentBackend. The constructor attaches that backend
 * through getGraphicsEnvironmentBackend, which also runs AwtSysNativeTraps.initClass once under
 * the class lock. Most other instance methods read attachedBackend directly, so they rely on that
 * first step having happened. Screen devices are wrapped in GraphicsDeviceHandle objects once and
 * cached in static fields. Font configuration and the font list go through reflective accessors
 * whose targets depend on whether the running JRE is Java 7 or later and, for configuration,
 * whether the host is Windows.
 */
package valvirel.handle.awt;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Locale;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.awt.GraphicsDeviceBackend;
import valvirel.host.awt.GraphicsEnvironmentBackend;
import valvirel.host.jvc.BootInfo;

import sun.awt.FontConfiguration;
import sun.java2d.SunGraphicsEnvironment;

/**
 * Intercepts all calls that must behave differently in various relation to {@link java.awt.GraphicsEnvironment}.
 */
@KeepClass
public final class GraphicsEnvironmentHandle extends SunGraphicsEnvironment
{
	public GraphicsEnvironmentHandle()
	{
		// Forces the backend to attach and the native traps to initialize before any instance
		// method runs; methods such as getCenterPoint and initDevices read attachedBackend without
		// going through this getter.
		GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend();
	}

	/**
	 * Don't directly access this directly - use {@link GraphicsEnvironmentHandle#getGraphicsEnvironmentBackend()}, because the attached
	 * backend is lazily initialized.
	 */
	@Inaccessible
	static GraphicsEnvironmentBackend attachedBackend;

	/** Set once AwtSysNativeTraps.initClass() has completed for the attached backend. */
	private static volatile boolean nativeTrapsReady;

	/**
	 * Lazy attach with a fast path: the volatile nativeTrapsReady flag is set only after the
	 * backend field is stored and AwtSysNativeTraps.initClass has returned. If initClass throws,
	 * the field is already set but the flag stays false, so later calls take the lock, find the
	 * field non-null and return it without running initClass again.
	 */
	static GraphicsEnvironmentBackend getGraphicsEnvironmentBackend()
	{
		if(nativeTrapsReady)
			return attachedBackend;

		synchronized(GraphicsEnvironmentHandle.class)
		{
			// The local copy, taken under the lock, is what both the null check and the return
			// use.
			GraphicsEnvironmentBackend attachedBackend = GraphicsEnvironmentHandle.attachedBackend;
			if(attachedBackend == null)
			{
				attachedBackend = GraphicsEnvironmentBackend.attachToPrime();
				GraphicsEnvironmentHandle.attachedBackend = attachedBackend;

				AwtSysNativeTraps.initClass();
				// Raised last, so the unsynchronized check above cannot return before the traps
				// have finished initializing.
				nativeTrapsReady = true;
			}
			return attachedBackend;
		}
	}

	@KeepClassMember
	public boolean isHeadlessInstance()
	{
		// Headless state comes from GuestToolkitJava4's static flag, not from the superclass.
		return GuestToolkitJava4.headless;
	}

	/**
	 * Both device caches are filled together by initDevices; defaultDevice stays null if no
	 * backend device reports itself as the default.
	 */
	@Inaccessible
	private static GraphicsDevice defaultDevice;
	@Inaccessible
	private static GraphicsDevice[] allDevices;

	/**
	 * This method returns an array of all of the screen <code>GraphicsDevice</code>
	 * objects.
	 * The application can determine the graphics capabilities of this
	 * <code>GraphicsEnvironment</code> by examining the <code>GraphicsDevice</code>
	 * objects.  For example, if the <code>GraphicsDevice</code>s have
	 * multiple <code>GraphicsConfiguration</code>s and/or have multiple levels of
	 * pixel resolutions available, then this <code>GraphicsEnvironment</code> supports
	 * a wide range of display capabilities.
	 * @return an array containing all the <code>GraphicsDevice</code>
	 * objects of this <code>GraphicsEnvironment</code>.
	 * @exception HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
	 * returns <code>true</code>
	 * @see java.awt.GraphicsDevice
	 * @see GraphicsConfiguration
	 * @see #isHeadless
	 */
	@KeepClassMember
	public GraphicsDevice[] getScreenDevices() throws HeadlessException
	{
		// The headless check comes before the cache, so a headless guest always gets the exception
		// even after devices were built.
		if(GuestToolkitJava4.headless)
			throw new HeadlessException();

		GraphicsDevice[] ret;
		// allDevices is assigned only as the last step of initDevices, so a non-null value here is
		// a fully filled array.
		if((ret = allDevices) != null)
			return ret;

		initDevices();
		return allDevices;
	}

	/**
	 * Builds one GraphicsDeviceHandle per backend device, in the backend's order, and records the
	 * one whose backend reports isDefaultDevice; if several do, the last one wins. Example:
	 * backends [A, B(default), C] give allDevices [hA, hB, hC] and defaultDevice hB. The null
	 * check inside skips a second build.
	 */
	private synchronized void initDevices()
	{
		if(allDevices == null)
		{
			GraphicsDeviceBackend[] backendDevices = attachedBackend.getScreenDevices();
			GraphicsDeviceHandle[] handleDevices = new GraphicsDeviceHandle[backendDevices.length];

			int i = 0, len = backendDevices.length;
			while(i < len)
			{
				GraphicsDeviceBackend backend;
				handleDevices[i] = new GraphicsDeviceHandle(backend = backendDevices[i]);
				if(backend.isDefaultDevice())
					defaultDevice = handleDevices[i];
				++i;
			}

			// Stored after the loop has set defaultDevice, so seeing allDevices non-null means the
			// default has already been chosen.
			allDevices = handleDevices;
		}
	}

	/**
	 * Returns the default screen <code>GraphicsDevice</code>.
	 * @return the default <code>GraphicsDevice</code> of this
	 * <code>GraphicsEnvironment</code>
	 * @exception HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
	 * returns <code>true</code>
	 * @see #isHeadless
	 */
	@KeepClassMember
	public GraphicsDevice getDefaultScreenDevice() throws HeadlessException
	{
		if(GuestToolkitJava4.headless)
			throw new HeadlessException();

		GraphicsDevice ret;
		if((ret = defaultDevice) != null)
			return ret;

		// If no device is marked default this returns null, and each later call re-enters
		// initDevices, which then does nothing because allDevices is already set.
		initDevices();
		return defaultDevice;
	}

	protected int getNumScreens()
	{
        VMLog.__assert(false, "not implemented yet");
        return 1;
	}

	protected GraphicsDevice makeScreenDevice(int screenNum)
	{
		VMLog.__assert(false, "not implemented yet");
		return null;
	}

	@KeepClassMember
	public Graphics2D createGraphics(BufferedImage img)
	{
		// A non-null class loader means the image class was not loaded by the bootstrap loader,
		// i.e. an application subclass; this is only logged and the conversion still runs.
		if(img.getClass().getClassLoader() != null)
			VMLog.warn(LogCategory.AWT, "GraphicsEnvironmentHandle.createGraphics(BufferedImage) called with a user-subclasses BufferedImage, incorrect behaviour may result." +
									" Impl class is=" + img.getClass());

		return GuestImageConverters.createGraphics(img);
	}

	@KeepClassMember
	public Point getCenterPoint() throws HeadlessException
	{
		if(GuestToolkitJava4.headless)
			throw new HeadlessException();

		// Centre point and maximum window bounds both come straight from the attached backend.
		return attachedBackend.getCenterPoint();
	}

	@KeepClassMember
	public Rectangle getMaximumWindowBounds() throws HeadlessException
	{
		if(GuestToolkitJava4.headless)
			throw new HeadlessException();

		return attachedBackend.getMaximumWindowBounds();
	}

    /**
     * Reflective handles to the platform FontConfiguration subclass constructors, one taking only
     * the font owner and one also taking two boolean options; both are chosen once in the static
     * block below.
     */
    private static final ConstructorAccess<FontConfiguration> FONT_CONFIGURATION_CONSTRUCTOR;
    private static final ConstructorAccess<FontConfiguration> FONT_CONFIGURATION_WITH_OPTIONS_CONSTRUCTOR;

    static
    {
        // The font configuration constructors take the font manager type of the running JRE
        String sunFontManagerName;
        // Example: on a Java 7+ JRE on Windows the descriptor becomes
        // WFontConfiguration.<init>(Lsun/font/SunFontManager;)V; on older JREs the parameter type
        // is SunGraphicsEnvironment, which this class extends.
        if (BootInfo.getJRE().isJava7Plus())
            sunFontManagerName = "Lsun/font/SunFontManager;";
        else
            sunFontManagerName = "Lsun/java2d/SunGraphicsEnvironment;";

        // Any host not compatible with Windows uses the motif configuration class instead.
        if (OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)) {
            FONT_CONFIGURATION_CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.AWT, "sun/awt/windows/WFontConfiguration.<init>(" + sunFontManagerName + ")V");
            FONT_CONFIGURATION_WITH_OPTIONS_CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.AWT, "sun/awt/windows/WFontConfiguration.<init>(" + sunFontManagerName + "ZZ)V");
        }
        else {
            FONT_CONFIGURATION_CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.AWT, "sun/awt/motif/MFontConfiguration.<init>(" + sunFontManagerName + ")V");
            FONT_CONFIGURATION_WITH_OPTIONS_CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.AWT, "sun/awt/motif/MFontConfiguration.<init>(" + sunFontManagerName + "ZZ)V");
        }
    }

	/**
	 * This method returns the preferred FontConfiguration to
	 * be used by Swing. This FontConfiguration supplies the
	 * appropriate parameters that select the fonts as per the
	 * Preferences of the Swing APIs.
	 *
	 * @return  a new SunFontConfiguration object suitable for Swing
	 *        {@link javax.swing.plaf.FontUIResource}.
	 */
	@KeepClassMember
	protected FontConfiguration createFontConfiguration() {
        // getFontImpl supplies an argument whose type matches the parameter chosen in the static
        // block.
        return FONT_CONFIGURATION_CONSTRUCTOR.newInstance(new Object[]{getFontImpl()});
    }

    @KeepClassMember
    public FontConfiguration createFontConfiguration(boolean preferLocaleFonts,
										 boolean preferPropFonts) {
        // The two booleans are boxed and fill the ZZ part of the descriptor, locale preference
        // first, proportional preference second.
        return FONT_CONFIGURATION_WITH_OPTIONS_CONSTRUCTOR.newInstance(new Object[] {getFontImpl(), preferLocaleFonts, preferPropFonts});
    }

    private static MethodAccess sunFontManager;

    /**
     * Returns the object that owns the font state on this JRE: on Java 7+ the SunFontManager
     * singleton, fetched reflectively; otherwise, or if that method is unsupported, this
     * environment itself. The same object serves as the constructor argument and as the target of
     * the allFonts field.
     */
    private Object getFontImpl() {
        Object fontImpl = this;
        if (BootInfo.getJRE().isJava7Plus()) {
            if (sunFontManager == null) {
                sunFontManager = new MethodAccess(BuiltInSelfTest.AWT, "sun/font/SunFontManager.getInstance()Lsun/font/SunFontManager;");
            }
            if (sunFontManager.isSupported())
                fontImpl = sunFontManager.invoke(null);
        }
        return fontImpl;
    }

	@KeepClassMember
	public String[] getAvailableFontFamilyNames()
	{
		return attachedBackend.getAvailableFontFamilyNames();
	}

	@KeepClassMember
	public String[] getAvailableFontFamilyNames(Locale l)
	{
		// A null locale falls back to the locale-free backend query.
		if(l == null)
			return getAvailableFontFamilyNames();
		else
			return attachedBackend.getAvailableFontFamilyNames(l.getLanguage(), l.getCountry(), l.getVariant());
	}

	@KeepClassMember
	public boolean registerFont(Font font)
	{
		VMLog.__assert(false, "this method is now implemented in AwtSysNativeTraps");
		return false;
	}

	@Override
	@KeepClassMember
	public void preferLocaleFonts()
	{
		super.preferLocaleFonts();
	}

	@Override
	@KeepClassMember
	public void preferProportionalFonts()
	{
		super.preferProportionalFonts();
	}

    public boolean isDisplayLocal()
    {
        return false;
    }

    @KeepClassMember
    public String[] getInstalledFontFamilyNames(Locale locale)
    {
        // The locale is passed to the backend as its language, country and variant strings.
        return attachedBackend.getInstalledFontFamilyNames(locale.getLanguage(), locale.getCountry(), locale.getVariant());
    }

    @KeepClassMember
    public Font[] getAllFonts()
    {
        // Reads the JRE's cached font array from the font owner; only while it is still null is
        // the list built from the backend and written back, so later calls and JRE code share the
        // same array.
        Font[] bootstrapFonts = getAllFonts(getFontImpl());
        if (bootstrapFonts == null) {
            try {
                // Each spec is a triple {String name, Integer style, Integer size}; for example
                // {"Dialog", 0, 12} becomes new Font("Dialog", Font.PLAIN, 12).
                Object[][] fontSpecs = attachedBackend.getAllFonts();
                bootstrapFonts = new Font[fontSpecs.length];
                for (int i = 0; i < bootstrapFonts.length; i++) {
                    final Object[] spec = fontSpecs[i];
                    String name = (String) spec[0];
                    int style = (Integer) spec[1];
                    int size = (Integer) spec[2];
                    bootstrapFonts[i] = new Font(name, style, size);
                }
                setAllFonts(getFontImpl(), bootstrapFonts);
                }
            catch (Throwable e) {
                e.printStackTrace();
                VMLog.__assert(false, e);
                // Any failure, including a malformed spec, caches an empty array, so later calls
                // return no fonts instead of asking the backend again.
                bootstrapFonts = new Font[0];
                setAllFonts(getFontImpl(), bootstrapFonts);
            }
        }
        // Callers get a copy, so changes to the returned array do not reach the cached one.
        return bootstrapFonts.clone();
    }

    private static FieldAccess allFonts;
    /**
     * Resolves the allFonts field once, on SunFontManager for Java 7+ or on SunGraphicsEnvironment
     * before that. An unsupported field fails only when the AWT self-test is enabled; either way
     * the accessor is cached and returned.
     */
    private static FieldAccess allFonts() {
        if (allFonts == null) {
            String sunGraphicsEnv;
            if (BootInfo.getJRE().isJava7Plus()) {
                sunGraphicsEnv = "sun/font/SunFontManager";
            }
            else {
                sunGraphicsEnv = "sun/java2d/SunGraphicsEnvironment";
            }
            allFonts = new FieldAccess(BuiltInSelfTest.AWT, sunGraphicsEnv + ".allFonts");
            if (!allFonts.isSupported()) {
                BuiltInSelfTest.AWT.failIfEnabled("'" + sunGraphicsEnv + ".allFonts' is unsupported");
            }
        }

        return allFonts;
    }

    private static Font[] getAllFonts(Object fontImpl) {
        return (Font[]) allFonts().getObject(fontImpl);
    }

    private static void setAllFonts(Object fontImpl, Font[] allFonts) {
        allFonts().setObject(fontImpl, allFonts);
    }
}
