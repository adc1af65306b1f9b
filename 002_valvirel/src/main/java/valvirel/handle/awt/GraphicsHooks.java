/*
 * Initializes the AWT and Java2D hook classes for the guest when this class is initialized, and
 * declares hooks on selected AWT static initializers and on the SunGraphicsEnvironment
 * constructor. The static block calls ClassBackend.initializeClassForGuest on each hook class,
 * adding JRE-specific ones according to the running JRE and resolving some of them by name through
 * ObjectAccess, and then calls AwtSysNativeTraps.initClass. Each @EnterHookFor method answers
 * Action.NOP for the static initializer named in its annotation, and the @MethodHookFor method has
 * an empty body.
 */
package valvirel.handle.awt;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.ClassBackend;

public final class GraphicsHooks
{
	static
	{
		// Java 4 only; the class name comes from a constant with dots turned into slashes, giving
		// the internal form ObjectAccess takes.
		if(BootInfo.getJRE().isJava4())
			ClassBackend.initializeClassForGuest(new ObjectAccess(ProGuardNames.valvirel_handle_awt_FontHooksJava4.replace('.', '/')).getType());

		ClassBackend.initializeClassForGuest(TextLayoutHooks.class);
		// TextLayoutHooks is initialized on every JRE, and the Java 6+ variant is added after it.
		if(BootInfo.getJRE().isJava6Plus())
		{
			ClassBackend.initializeClassForGuest(new ObjectAccess(ProGuardNames.valvirel_handle_awt_TextLayoutHooksJava6Plus.replace('.', '/')).getType());
		}

		ClassBackend.initializeClassForGuest(CharToGlyphMapperHooks.class);
		ClassBackend.initializeClassForGuest(TextMeasurerHooks.class);

		ClassBackend.initializeClassForGuest(BufferedImageHooks.class);
		ClassBackend.initializeClassForGuest(ImageIconHooks.class);
		ClassBackend.initializeClassForGuest(BufImgSurfaceData.class);

		// These colour-management hooks are always initialized; the PCMM hooks are added only when
		// neither sun/java2d/cmm/kcms/CMM nor sun/awt/color/CMM resolves on this JRE.
		initKodakCMSHooks();
		// Without a Kodak CMM the PCMM hooks are needed as well
		if(!new ObjectAccess("sun/java2d/cmm/kcms/CMM").isSupported() && !new ObjectAccess("sun/awt/color/CMM").isSupported())
			initPCMMHooks();

		// Runs after all hook classes above are initialized. GraphicsEnvironmentHandle also calls
		// initClass when it first attaches its backend, so either path can reach it.
		AwtSysNativeTraps.initClass();

		if(BootInfo.getJRE().isJava5Plus())
			ClassBackend.initializeClassForGuest(new ObjectAccess(ProGuardNames.valvirel_handle_awt_AwtSysNativeTrapsJava5Plus.replace('.', '/')).getType());
	}

	private static void initPCMMHooks()
	{
		// Resolved by name, in the same dotted-to-slashed form as the other JRE-specific hook
		// classes.
		ClassBackend.initializeClassForGuest(new ObjectAccess(ProGuardNames.valvirel_handle_awt_PCMMHooks.replace('.', '/')).getType());
	}

	private static void initKodakCMSHooks()
	{
		ClassBackend.initializeClassForGuest(KodakCMSHooks.class);
	}

    /**
     * Each enter hook below returns Action.NOP for the static initializer named in its annotation,
     * with override = false, and applies only on the JRE versions and OSes listed there; the tag
     * and class arguments are not read.
     */
    @SuppressWarnings("UnusedDeclaration")
	@EnterHookFor(method = "java/awt/BasicStroke.<clinit>()V", override = false
			, jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
			, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action BasicStroke_clinit(Tag tag, Class<?> cls)
	{
		return Action.NOP;
	}

	@SuppressWarnings("UnusedDeclaration")
	@EnterHookFor(method = "java/awt/Color.<clinit>()V", override = false
			, jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
			, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action Color_clinit(Tag t, Class<?> c)
	{
		return Action.NOP;
	}

	@SuppressWarnings("UnusedDeclaration")
	@EnterHookFor(method = "java/awt/geom/AffineTransform.<clinit>()V", override = false
			, jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
			, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action AffineTransform_clinit(Tag t, Class<?> cls)
	{
		return Action.NOP;
	}

	@SuppressWarnings("UnusedDeclaration")
	@EnterHookFor(method = "java/awt/geom/CubicCurve2D.<clinit>()V", override = false
			, jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
			, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action CubicCurve2D_clinit(Tag t, Class<?> cls)
	{
		return Action.NOP;
	}

	@SuppressWarnings("UnusedDeclaration")
	@EnterHookFor(method = "java/awt/geom/Line2D.<clinit>()V", override = false
			, jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
			, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action Line2D_clinit(Tag t, Class<?> cls)
	{
		return Action.NOP;
	}

	@SuppressWarnings("UnusedDeclaration")
	@EnterHookFor(method = "java/awt/geom/Path2D.<clinit>()V", override = false
			, jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
			, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action Path2D_clinit(Tag t, Class<?> cls)
	{
		return Action.NOP;
	}

	@SuppressWarnings("UnusedDeclaration")
	@EnterHookFor(method = "java/awt/geom/Point2D.<clinit>()V", override = false
			, jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
			, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action Poin2D_clinit(Tag t, Class<?> cls)
	{
		return Action.NOP;
	}

	@SuppressWarnings("UnusedDeclaration")
	@EnterHookFor(method = "java/awt/geom/QuadCurve2D.<clinit>()V", override = false
			, jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
			, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action QuadCurve2D_clinit(Tag t, Class<?> cls)
	{
		return Action.NOP;
	}

	@SuppressWarnings("UnusedDeclaration")
	@EnterHookFor(method = "java/awt/geom/RectangularShape.<clinit>()V", override = false
			, jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
			, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action RectangularShape_clinit(Tag t, Class<?> cls)
	{
		return Action.NOP;
	}

	@SuppressWarnings("UnusedDeclaration")
	@EnterHookFor(method = "java/awt/GradientPaint.<clinit>()V", override = false
			, jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
			, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action GradientPaint_clinit(Tag t, Class<?> cls)
	{
		return Action.NOP;
	}

	@SuppressWarnings("UnusedDeclaration")
	@EnterHookFor(method = "java/awt/Polygon.<clinit>()V", override = false
			, jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
			, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action Polygon_clinit(Tag t, Class<?> cls)
	{
		return Action.NOP;
	}

	@SuppressWarnings("UnusedDeclaration")
	@EnterHookFor(method = "java/awt/TexturePaint.<clinit>()V", override = false
			, jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
			, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action TexturePaint_clinit(Tag t, Class<?> cls)
	{
		return Action.NOP;
	}

	@SuppressWarnings("UnusedDeclaration")
	@EnterHookFor(method = "java/awt/image/DataBuffer.<clinit>()V", override = false
			, jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
			, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action DataBuffer_clinit(Tag t, Class<?> cls)
	{
		return Action.NOP;
	}

    @SuppressWarnings("UnusedDeclaration")
    @EnterHookFor(method = "sun/font/DelegatingShape.<clinit>()V", override = false)
    public static Action DelegatingShape_clinit(Tag tag, Class<?> aClass)
    {
        return Action.NOP;
    }

    /**
     * The body is empty, so this hook does nothing with the tag or the object it receives.
     */
    @MethodHookFor(method = "sun/java2d/SunGraphicsEnvironment.<init>()V", override = false)
    public static void SunGraphicsEnvironment_init(Tag tag, Object guestGraphicsEnvironment) {
    }
}
