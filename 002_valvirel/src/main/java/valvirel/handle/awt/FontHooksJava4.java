/*
 * Replaces the behaviour of java.awt.Font and its nested FontLineMetrics class with static hook
 * methods, each of which receives the Tag of the guest object it acts on. Every guest Font's Tag
 * holds a FontBackendJava4 in its reference field. The constructor exit hooks build that backend
 * from the name, style and size or from the attribute map, and getBackend builds one from the
 * Font's own fields if none is attached yet. Query hooks forward to the backend and convert
 * results into guest types such as AffineTransform, Rectangle2D, TextAttribute maps and
 * LineMetrics. Hooks that return a new Font construct it through the public constructor and then
 * swap the tag's backend for the one the host produced.
 */
package valvirel.handle.awt;

import sylara.misc.VMLog;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.handle.lang.ClassHandle;
import valvirel.host.awt.font.FontBackendJava4;

/**
 * Extends LookupFontJava4 so that lookupFont can map a guest Font to its host font; every other
 * member is a static hook or a helper for the hooks.
 */
public final class FontHooksJava4 extends LookupFontJava4 {
	static {
		new FontHooksJava4();
	}

	/**
	 * Pairs the guest Font with the host font held by its backend, creating the backend first if
	 * the Font has none attached.
	 */
	@Override
	public Pair lookupFont(Font guest) {
		return new Pair(guest, getBackend(guest).getHostFont());
	}

	/**
	 * Fetches the Font's Tag and defers to the two-argument form, for callers that hold only the
	 * Font.
	 */
	static FontBackendJava4 getBackend(Font tc) {
		return getBackend(TagAccessor.getTag(tc), tc);
	}

	// Creates the backend lazily from the font's name, style and size fields
	private static FontBackendJava4 getBackend(Tag tag, Font tc) {
		Object tag_backend = tag.reference;
		if(tag_backend == null) {
			// The fields are read directly instead of through getName, getStyle and getSize,
			// because those hooks themselves call getBackend. The result is stored in the tag so
			// that later calls reuse it.
			tag.reference = tag_backend = FontBackendJava4.newFont(NAME.getString(tc), STYLE.getInt(tc), SIZE.getInt(tc));
		}
		return (FontBackendJava4) tag_backend;
	}

	/**
	 * Accessors for Font's name, style and size fields, used only when a backend has to be built
	 * after construction.
	 */
	private final static FieldAccess	NAME	= new FieldAccess(
			"java/awt/Font.name");	// NON-NLS
	// ->String

	private final static FieldAccess	STYLE	= new FieldAccess(
			"java/awt/Font.style");	// NON-NLS
	// ->int

	private final static FieldAccess	SIZE	= new FieldAccess(
			"java/awt/Font.size");	// NON-NLS
	// ->int

	@MethodHookFor(override = false, method = "java/awt/Font.initializeFont(Ljava/util/Hashtable;)V")	// NON-NLS
	public static void initializeFont(Tag tag, Object _this, Object tc_argument) {}

	/**
	 * Runs after Font(String, int, int) returns and attaches a backend built from the same
	 * arguments. This also runs for every Font that the deriving and decoding hooks below
	 * construct.
	 */
	@ExitHookFor(method = "java/awt/Font.<init>(Ljava/lang/String;II)V")	// NON-NLS
	public static void init(Tag tag, Font tc, String name, int style, int size) {
		tag.reference = FontBackendJava4.newFont(name, style, size);
	}

	/**
	 * Turns an attribute map into rows of [key, value] in keySet order; a null map yields null and
	 * an empty map yields a zero-length array. A key that is an
	 * AttributedCharacterIterator.Attribute becomes its toString() text, and its value is
	 * converted by TextLayoutHooks.toHostAttributeValue. Any other key and its value pass through
	 * unchanged. Example: a map holding TextAttribute.SIZE and one plain String key gives two
	 * rows, one keyed by SIZE's string form.
	 */
	private static Object[][] fromMap(Map attributes)
	{
		Object[][] _attributes = null;

		if (attributes != null)
		{
			_attributes = new Object[attributes.size()][2];

			int						index = 0;

			for (Object tc_key: attributes.keySet())
			{
				Object		key = tc_key;
				Object		value = attributes.get(key);

				if (tc_key instanceof AttributedCharacterIterator.Attribute)
				{
					value = TextLayoutHooks.toHostAttributeValue((AttributedCharacterIterator.Attribute)tc_key, value);
					key = tc_key.toString();
				}

				_attributes[index][0] = key;
				_attributes[index][1] = value;
				++index;
			}
		}
		return _attributes;
	}

	/**
	 * Runs after Font(Map) returns; a null map reaches the backend as a null array.
	 */
	@ExitHookFor(method = "java/awt/Font.<init>(Ljava/util/Map;)V")
	public static void init(Tag tag, Font tc, Map attributes) {
		tag.reference = FontBackendJava4.newFont(fromMap(attributes));
	}

	/**
	 * Like the getters that follow, forwards to the tag's backend, building it from the Font's
	 * fields first if none is attached.
	 */
	@MethodHookFor(method = "java/awt/Font.getItalicAngle()F")	// NON-NLS
	public static float getItalicAngle(Tag tag, Font _this) {
		return getBackend(tag, _this).getItalicAngle();
	}

	@MethodHookFor(method = "java/awt/Font.getSize2D()F")	// NON-NLS
	public static float getSize2D(Tag tag, Font _this) {
		return getBackend(tag, _this).getSize2D();
	}

	@MethodHookFor(method = "java/awt/Font.getMissingGlyphCode()I")	// NON-NLS
	public static int getMissingGlyphCode(Tag tag, Font _this) {
		return getBackend(tag, _this).getMissingGlyphCode();
	}

	@MethodHookFor(method = "java/awt/Font.getNumGlyphs()I")	// NON-NLS
	public static int getNumGlyphs(Tag tag, Font _this) {
		return getBackend(tag, _this).getNumGlyphs();
	}

	@MethodHookFor(method = "java/awt/Font.getSize()I")	// NON-NLS
	public static int getSize(Tag tag, Font _this) {
		return getBackend(tag, _this).getSize();
	}

	@MethodHookFor(method = "java/awt/Font.getStyle()I")	// NON-NLS
	public static int getStyle(Tag tag, Font _this) {
		return getBackend(tag, _this).getStyle();
	}

	/**
	 * Hash code and equality come from the backend, so they reflect the backend's state rather
	 * than Font's own fields.
	 */
	@MethodHookFor(method = "java/awt/Font.hashCode()I")	// NON-NLS
	public static int hashCodeImpl(Tag tag, Font _this) {
		return getBackend(tag, _this).hashCodeImpl();
	}

	/**
	 * The body is empty, so the guest finalize does no work.
	 */
	@MethodHookFor(method = "java/awt/Font.finalize()V")	// NON-NLS
	public static void finalize(Tag tag, Font _this) {
		// nothing to do
	}

	@MethodHookFor(method = "java/awt/Font.hasUniformLineMetrics()Z")	// NON-NLS
	public static boolean hasUniformLineMetrics(Tag tag, Font _this) {
		return getBackend(tag, _this).hasUniformLineMetrics();
	}

	@MethodHookFor(method = "java/awt/Font.isBold()Z")	// NON-NLS
	public static boolean isBold(Tag tag, Font _this) {
		return getBackend(tag, _this).isBold();
	}

	@MethodHookFor(method = "java/awt/Font.isItalic()Z")	// NON-NLS
	public static boolean isItalic(Tag tag, Font _this) {
		return getBackend(tag, _this).isItalic();
	}

	@MethodHookFor(method = "java/awt/Font.isPlain()Z")	// NON-NLS
	public static boolean isPlain(Tag tag, Font _this) {
		return getBackend(tag, _this).isPlain();
	}

	@MethodHookFor(method = "java/awt/Font.isTransformed()Z")	// NON-NLS
	public static boolean isTransformed(Tag tag, Font _this) {
		return getBackend(tag, _this).isTransformed();
	}

	@MethodHookFor(method = "java/awt/Font.getBaselineFor(C)B")	// NON-NLS
	public static byte getBaselineFor(Tag tag, Font _this, char c) {
		return getBackend(tag, _this).getBaselineFor(c);
	}

	@MethodHookFor(method = "java/awt/Font.canDisplay(C)Z")	// NON-NLS
	public static boolean canDisplay(Tag tag, Font _this, char c) {
		return getBackend(tag, _this).canDisplay(c);
	}

	@MethodHookFor(method = "java/awt/Font.canDisplayUpTo([CII)I")	// NON-NLS
	public static int canDisplayUpTo(Tag tag, Font _this, char[] text, int start, int limit) {
		return getBackend(tag, _this).canDisplayUpTo(text, start, limit);
	}

	/**
	 * A null result from the backend is passed on as null. The new Font is built through its
	 * public constructor, whose exit hook attaches a backend made only from name, int style and
	 * int size. The tag's reference is then replaced with the derived backend, so whatever that
	 * backend holds beyond those three values stays with the new Font.
	 */
	@MethodHookFor(method = "java/awt/Font.deriveFont(F)Ljava/awt/Font;")	// NON-NLS
	public static Font deriveFont(Tag tag, Font _this, float size) {
		FontBackendJava4 backend;
		if((backend = getBackend(tag, _this).deriveFont(size)) == null) {
			return null;
		}
		Font tc = new Font(backend.getName(), backend.getStyle(), backend.getSize());
		Tag tc_tag = TagAccessor.getTag(tc);
		tc_tag.reference = backend;
		return tc;
	}

	/**
	 * Same pattern as the float version, deriving by style alone.
	 */
	@MethodHookFor(method = "java/awt/Font.deriveFont(I)Ljava/awt/Font;")	// NON-NLS
	public static Font deriveFont(Tag tag, Font _this, int style) {
		FontBackendJava4 backend;
		if((backend = getBackend(tag, _this).deriveFont(style)) == null) {
			return null;
		}
		Font tc = new Font(backend.getName(), backend.getStyle(), backend.getSize());
		Tag tc_tag = TagAccessor.getTag(tc);
		tc_tag.reference = backend;
		return tc;
	}

	/**
	 * Same pattern, deriving by style and size together.
	 */
	@MethodHookFor(method = "java/awt/Font.deriveFont(IF)Ljava/awt/Font;")	// NON-NLS
	public static Font deriveFont(Tag tag, Font _this, int style, float size) {
		FontBackendJava4 backend;
		if((backend = getBackend(tag, _this).deriveFont(style, size)) == null) {
			return null;
		}
		Font tc = new Font(backend.getName(), backend.getStyle(), backend.getSize());
		Tag tc_tag = TagAccessor.getTag(tc);
		tc_tag.reference = backend;
		return tc;
	}

	@MethodHookFor(method = "java/awt/Font.getTransform()Ljava/awt/geom/AffineTransform;")	// NON-NLS
	public static java.awt.geom.AffineTransform getTransform(Tag tag, Font _this) {
		// Copies the backend's host transform into a new guest AffineTransform.
		return GuestGraphicsConverters.makeAffineTransform(getBackend(tag, _this).getTransform());
	}

	@MethodHookFor(method = "java/awt/Font.equals(Ljava/lang/Object;)Z")	// NON-NLS
	public static boolean equalsImpl(Tag tag, Font _this, Object obj) {
		// Returns false for null, for a non-Font object, and for a Font whose tag has no backend
		// yet. Only this side's backend is built lazily, and otherwise the two backends decide.
		if(obj instanceof Font) {
			FontBackendJava4 backend = (FontBackendJava4) TagAccessor.getTag(obj).reference;
			if(backend != null) {
				return getBackend(tag, _this).equalsImpl(backend);
			}
		}
		return false;
	}

	@MethodHookFor(method = "java/awt/Font.getFamily()Ljava/lang/String;")	// NON-NLS
	public static java.lang.String getFamily(Tag tag, Font _this) {
		return getBackend(tag, _this).getFamily();
	}

	@MethodHookFor(method = "java/awt/Font.getFamily_NoClientCode()Ljava/lang/String;")
	public static String getFamily_NoClientCode(Tag tag, Font _this) {
		// Reuses the getFamily hook, so both calls report the same family.
		return getFamily(tag, _this);
	}

	@MethodHookFor(method = "java/awt/Font.getFontName()Ljava/lang/String;")	// NON-NLS
	public static java.lang.String getFontName(Tag tag, Font _this) {
		return getBackend(tag, _this).getFontName();
	}

	@MethodHookFor(method = "java/awt/Font.getName()Ljava/lang/String;")	// NON-NLS
	public static java.lang.String getName(Tag tag, Font _this) {
		return getBackend(tag, _this).getName();
	}

	@MethodHookFor(method = "java/awt/Font.getPSName()Ljava/lang/String;")	// NON-NLS
	public static java.lang.String getPSName(Tag tag, Font _this) {
		return getBackend(tag, _this).getPSName();
	}

	@MethodHookFor(method = "java/awt/Font.toString()Ljava/lang/String;")	// NON-NLS
	public static java.lang.String toStringImpl(Tag tag, Font _this) {
		return getBackend(tag, _this).toStringImpl();
	}

	@MethodHookFor(method = "java/awt/Font.canDisplayUpTo(Ljava/lang/String;)I")	// NON-NLS
	public static int canDisplayUpTo(Tag tag, Font _this, java.lang.String text) {
		return getBackend(tag, _this).canDisplayUpTo(text);
	}

	@MethodHookFor(method = "java/awt/Font.getAvailableAttributes()[Ljava/text/AttributedCharacterIterator$Attribute;")
	public static AttributedCharacterIterator.Attribute[] getAvailableAttributes(Tag tag, Font _this) {
		// The backend supplies attribute names. Each name is matched against the cached singletons
		// by toString(), and names with no match are dropped. Example: three names of which two
		// match give an array of length two, in the backend's order. A null list from the backend
		// gives null.
		String[] attributes = getBackend(tag, _this).getAvailableAttributes();
		if(attributes == null) {
			return null;
		}

		// The singleton cache is built on first use and kept for later calls.
		if(attributeSingletons == null) {
			initAttributeSingletons();
		}

		int index = 0;
		AttributedCharacterIterator.Attribute[] tc = new AttributedCharacterIterator.Attribute[attributes.length];
		for(int i = 0; i < attributes.length; i++) {
			String attribute = attributes[i];
			for(int j = 0; j < attributeSingletons.length; j++) {
				AttributedCharacterIterator.Attribute tc_ = attributeSingletons[j];
				if(attribute.equals(tc_.toString())) {
					tc[index++] = tc_;
					break;
				}
			}
		}
		if(index < tc.length) {
			tc = (AttributedCharacterIterator.Attribute[]) ArraysUtils.copyOf(tc, index);
		}
		return tc;
	}

	/**
	 * Cache of the Attribute and TextAttribute constants found by reflection; null until the first
	 * getAvailableAttributes call.
	 */
	private static AttributedCharacterIterator.Attribute[] attributeSingletons;

	private static void initAttributeSingletons() {
		ArrayList<Object> attributeSingletons_ = new ArrayList<Object>();
		// Public static fields declared directly in Attribute or TextAttribute, and of exactly
		// the declaring type, are collected.
		for(Class<?> cl : new Class<?>[] {AttributedCharacterIterator.Attribute.class, TextAttribute.class}) {
		for(Field field : cl.getDeclaredFields()) {
			if(Modifier.isStatic(field.getModifiers()) && Modifier.isPublic(field.getModifiers())) {
				if (field.getType() == cl) {
					// A field that cannot be read is skipped silently, so the cache holds only the
					// constants that could be fetched.
					try {
						field.setAccessible(true);
						attributeSingletons_.add(field.get(null));
					} 
					catch (Throwable t) {
					}
				}
			}
		}
		}
		// The list is typed Object, but every entry came from a field declared as Attribute or
		// TextAttribute, so the typed toArray accepts each of them.
		attributeSingletons = attributeSingletons_.toArray(new AttributedCharacterIterator.Attribute[attributeSingletons_.size()]);
	}

	// ---

	@MethodHookFor(method = "java/awt/Font.canDisplayUpTo(Ljava/text/CharacterIterator;II)I")
	public static int canDisplayUpTo(Tag tag, Font _this, CharacterIterator text, int start, int limit) {
		int index = 0;
		// The whole iterator range is copied, and index 0 holds the character at getBeginIndex().
		// Example: begin 2 and end 7 give 5 chars. A DONE character inside the text ends the copy
		// early and leaves the rest as '\0'. start and limit are shifted by getBeginIndex(), and
		// a returned index is shifted back.
		int begin = text.getBeginIndex();
		char[] _text = new char[text.getEndIndex() - begin];
		for(char c = text.first(); c != CharacterIterator.DONE; c = text.next()) {
			_text[index++] = c;
		}
		// Example: begin 2, start 4 and limit 7 reach the backend as 2 and 5. A backend result of
		// 3 is returned as 5, and a negative result such as -1 comes back unchanged.
		int result = getBackend(tag, _this).canDisplayUpTo(_text, start - begin, limit - begin);
		return result < 0 ? result : result + begin;
	}

	// ---

	@MethodHookFor(method = "java/awt/Font.getAttributes()Ljava/util/Map;")
	public static Map getAttributes(Tag tag, Font _this) {
		// The backend returns rows of [attribute name, host value]. Each name is mapped to a
		// TextAttribute through the reflection-built table and its value is converted. Names
		// missing from the table and values that convert to null are left out, so the map can be
		// smaller than the array. A null array gives null rather than an empty map.
		Object[][] attributes = getBackend(tag, _this).getAttributes();
		if(attributes == null) {
			return null;
		}

		if(TEXT_ATTRIBUTES == null) {
			initTextAttributes();
		}

		HashMap map = new HashMap();

		int count = attributes.length;
		for(int i = 0; i < count; i++) {
			TextAttribute ga = TEXT_ATTRIBUTES.get(attributes[i][0]);
			if(ga != null) {
				Object value = toGuestAttributeValue(ga, attributes[i][1]);
				if(value != null) {
					map.put(ga, value);
				}
			}
		}
		return map;
	}

	/**
	 * Maps each public static TextAttribute constant's toString() text to the constant. The table
	 * is assigned only once it is complete, and the field is volatile, so another thread sees
	 * either null or the full map, at worst building its own. Any reflection failure is logged as
	 * an assertion and rethrown as InternalError.
	 */
	private static void initTextAttributes() {
		HashMap<String, TextAttribute> textAttributes = new HashMap<String, TextAttribute>();
		try {
			for(Field f : TextAttribute.class.getDeclaredFields()) {
				if(Modifier.isStatic(f.getModifiers()) && Modifier.isPublic(f.getModifiers())) {
					if(f.getType() == TextAttribute.class) {
						TextAttribute ga = (TextAttribute) f.get(null);
						textAttributes.put(ga.toString(), ga);
					}
				}
			}
			TEXT_ATTRIBUTES = textAttributes;
		}
		catch(Exception e) {
			VMLog.__assert(false, e);
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * Null until getAttributes first needs it.
	 */
	private static volatile HashMap<String, TextAttribute> TEXT_ATTRIBUTES;
		
	/**
	 * Returns the host value when it fits the type expected for the guest attribute, otherwise
	 * null; a null host value always gives null. Example: a Float under SIZE passes the Number
	 * check, while an Integer under FAMILY gives null.
	 */
	public static Object toGuestAttributeValue(Object ga, Object ha) {
		if(ha == null) {
			return null;
		}

		if(ga == TextAttribute.FAMILY) {
			return checkAttributeValue(ha, String.class);	
		}
		else if(ga == TextAttribute.WEIGHT || ga == TextAttribute.WIDTH || ga == TextAttribute.POSTURE || ga == TextAttribute.SIZE ||
				ga == TextAttribute.JUSTIFICATION) {
			return checkAttributeValue(ha, Number.class);	
		}
		else if(ga == TextAttribute.SUPERSCRIPT || ga == TextAttribute.UNDERLINE || ga == TextAttribute.BIDI_EMBEDDING || ga == TextAttribute.INPUT_METHOD_UNDERLINE) {
			return checkAttributeValue(ha, Integer.class);
		}
		else if(ga == TextAttribute.FONT) {
			// For FONT the host value must be a backend. The guest Font is built from the
			// backend's name, style and size, so the constructor exit hook attaches a fresh
			// backend instead of this one.
			FontBackendJava4 backend = (FontBackendJava4) checkAttributeValue(ha, FontBackendJava4.class);
			if(backend == null) {
				return null;
			}
			return new Font(backend.getName(), backend.getStyle(), backend.getSize());
		}
		else if(ga == TextAttribute.CHAR_REPLACEMENT) {
			// CHAR_REPLACEMENT, NUMERIC_SHAPING and INPUT_METHOD_HIGHLIGHT have no conversion;
			// each logs an assertion and yields null.
			VMLog.__assert(false, "not done yet");
			return null;
		}
		else if(ga == TextAttribute.STRIKETHROUGH || ga == TextAttribute.RUN_DIRECTION || ga == TextAttribute.SWAP_COLORS) {
			return checkAttributeValue(ha, Boolean.class);	
		}
		else if(ga == TextAttribute.NUMERIC_SHAPING) {
			VMLog.__assert(false, "not done yet");
			return null;
		}
		else if(ga == TextAttribute.INPUT_METHOD_HIGHLIGHT) {
			VMLog.__assert(false, "not done yet");
			return null;
		}
		else {
			// Any other attribute yields null. The self-test failure is raised only when the
			// attribute's class has no class loader and the AWT self-test is enabled. ha is
			// non-null here because null returned earlier.
			if(ClassHandle.getClassLoaderSafe(ga.getClass()) == null && BuiltInSelfTest.AWT.isEnabled()) {
				BuiltInSelfTest.AWT.failIfEnabled("Unsupported text attribute '" + ga + "' loaded by '" + ga.getClass().getClassLoader() + "' with value '" + ha + "' loaded by '" + ha.getClass().getClassLoader() + "'");
			}
			return null;
		}
	}

	/**
	 * Returns obj when it is an instance of cl or of a subclass of cl, and null otherwise,
	 * including for a null obj.
	 */
	private static Object checkAttributeValue(Object obj, Class cl) {
		if(obj != null && cl.isAssignableFrom(obj.getClass())) {
			return obj;
		}
		return null;
	}

	// ---

	@MethodHookFor(method = "java/awt/Font.deriveFont(ILjava/awt/geom/AffineTransform;)Ljava/awt/Font;")
	public static Font deriveFont(Tag tag, Font _this, int style, AffineTransform tx) {
		FontBackendJava4 backend;
		// The guest transform is converted to a host one first. The new Font then receives the
		// derived backend, as in the other deriveFont hooks.
		if((backend = getBackend(tag, _this).deriveFont(style, GuestGraphicsConverters.lookupAffineTransform(tx, true))) == null) {
			return null;
		}
		Font tc = new Font(backend.getName(), backend.getStyle(), backend.getSize());
		Tag tc_tag = TagAccessor.getTag(tc);
		tc_tag.reference = backend;
		return tc;
	}

	// ---
	
	@MethodHookFor(method = "java/awt/Font.deriveFont(Ljava/awt/geom/AffineTransform;)Ljava/awt/Font;")
	public static Font deriveFont(Tag tag, Font _this, AffineTransform tx) {
		FontBackendJava4 backend;
		// Same as the style-and-transform version, but deriving by transform alone.
		if((backend = getBackend(tag, _this).deriveFont(GuestGraphicsConverters.lookupAffineTransform(tx, true))) == null) {
			return null;
		}
		Font tc = new Font(backend.getName(), backend.getStyle(), backend.getSize());
		Tag tc_tag = TagAccessor.getTag(tc);
		tc_tag.reference = backend;
		return tc;
	}

	// ---
	
	@MethodHookFor(method = "java/awt/Font.createFont(ILjava/io/InputStream;)Ljava/awt/Font;")
	public static Font createFont(Tag tag, Class tc_argument, int fontFormat, InputStream fontStream) throws IOException, FontFormatException {
		FontBackendJava4 backend;
		// The Class argument is not used, and a null backend gives null. Otherwise the new Font
		// receives the created backend, as in deriveFont.
		if((backend = FontBackendJava4.createFont(fontFormat, fontStream)) == null) {
			return null;
		}

		Font tc = new Font(backend.getName(), backend.getStyle(), backend.getSize());
		Tag tc_tag = TagAccessor.getTag(tc);
		tc_tag.reference = backend;
		return tc;
	}

	// ---

	@MethodHookFor(method = "java/awt/Font.decode(Ljava/lang/String;)Ljava/awt/Font;")
	public static Font decode(Tag tag, Class tc_argument, String str) {
		FontBackendJava4 backend;
		// The backend parses the string, and the resulting Font receives that backend, as in
		// deriveFont.
		if((backend = FontBackendJava4.decode(str)) == null) {
			return null;
		}
		Font tc = new Font(backend.getName(), backend.getStyle(), backend.getSize());
		Tag tc_tag = TagAccessor.getTag(tc);
		tc_tag.reference = backend;
		return tc;
	}

	// ---
	
	@MethodHookFor(method = "java/awt/Font.getFont(Ljava/lang/String;)Ljava/awt/Font;")
	public static Font getFont(Tag tag, Class tc_argument, String name) {
		// Delegates with a null default, so a missing or unreadable property yields null.
		return getFont(tag, tc_argument, name, (Font)null);
	}

	// ---

	@MethodHookFor(method = "java/awt/Font.deriveFont(Ljava/util/Map;)Ljava/awt/Font;")
	public static Font deriveFont(Tag tag, Font _this, Map attributes) {
		FontBackendJava4 backend;
		// The map is converted with fromMap, in the same way as for Font(Map).
		if((backend = getBackend(tag, _this).deriveFont(fromMap(attributes))) == null) {
			return null;
		}
		Font tc = new Font(backend.getName(), backend.getStyle(), backend.getSize());
		Tag tc_tag = TagAccessor.getTag(tc);
		tc_tag.reference = backend;
		return tc;
	}

	// ---

	@MethodHookFor(method = "java/awt/Font.getFont(Ljava/util/Map;)Ljava/awt/Font;")
	public static Font getFont(Tag tag, Class tc_argument, Map attributes) {
		// Returns null for every map.
		BuiltInSelfTest.AWT.failIfEnabled("not done yet");
		return null;
	}

	// ---

	@MethodHookFor(method = "java/awt/Font.getLineMetrics([CIILjava/awt/font/FontRenderContext;)Ljava/awt/font/LineMetrics;")
	public static LineMetrics getLineMetrics(Tag tag, Font _this, char[] chars, int beginIndex, int limit, FontRenderContext context) {
		// The guest render context is converted to a host one, and the host metrics are wrapped by
		// newLineMetrics; a null result from the backend gives null.
		return newLineMetrics(getBackend(tag, _this).getLineMetrics(chars, beginIndex, limit, TextLayoutHooks.toHostFontRenderContext(context)));
	}	

	// ---

	@MethodHookFor(method = "java/awt/Font.getMaxCharBounds(Ljava/awt/font/FontRenderContext;)Ljava/awt/geom/Rectangle2D;")
	public static java.awt.geom.Rectangle2D getMaxCharBounds(Tag tag, Font _this, FontRenderContext context) {
		// Converts the guest context, asks the backend and copies the host rectangle into a new
		// guest Rectangle2D.
		return GuestGraphicsConverters.makeRectangle2D(getBackend(tag, _this).getMaxCharBounds(TextLayoutHooks.toHostFontRenderContext(context)));
	}

	// ---

	@MethodHookFor(method = "java/awt/Font.getStringBounds([CIILjava/awt/font/FontRenderContext;)Ljava/awt/geom/Rectangle2D;")
	public static java.awt.geom.Rectangle2D getStringBounds(Tag tag, Font _this, char[] chars, int beginIndex, int limit, FontRenderContext context) {
		return GuestGraphicsConverters.makeRectangle2D(getBackend(tag, _this).getStringBounds(chars, beginIndex, limit, TextLayoutHooks.toHostFontRenderContext(context)));
	}

	// ---

	@MethodHookFor(method = "java/awt/Font.getFamily(Ljava/util/Locale;)Ljava/lang/String;")
	public static String getFamily(Tag tag, Font _this, Locale locale) {
		// The locale is split into its language, country and variant strings for the backend; a
		// null locale throws NullPointerException here.
		return getBackend(tag, _this).getFamily(locale.getLanguage(), locale.getCountry(), locale.getVariant());
	}

	// ---

	@MethodHookFor(method = "java/awt/Font.getFontName(Ljava/util/Locale;)Ljava/lang/String;")
	public static String getFontName(Tag tag, Font _this, Locale locale) {
		return getBackend(tag, _this).getFontName(locale.getLanguage(), locale.getCountry(), locale.getVariant());
	}

	// ---

	@MethodHookFor(method = "java/awt/Font.getFont(Ljava/lang/String;Ljava/awt/Font;)Ljava/awt/Font;")
	public static Font getFont(Tag tag, Class tc_argument, String nm, Font font) {
		// Looks up the system property named nm. If the property is missing or a SecurityException
		// blocks the read, the given default font, possibly null, is returned. Otherwise the
		// property value is parsed by the decode hook.
		String str = null;
		try {
			str = System.getProperty(nm);
		}
		catch(SecurityException e) {
			// nothing
		}
		if(str == null) {
			return font;
		}
		return decode(tag, tc_argument, str);
	}

	// ---

	@MethodHookFor(method = "java/awt/Font.getLineMetrics(Ljava/lang/String;IILjava/awt/font/FontRenderContext;)Ljava/awt/font/LineMetrics;")
	public static LineMetrics getLineMetrics(Tag tag, Font _this, String str, int beginIndex, int limit, FontRenderContext context) {
		return newLineMetrics(getBackend(tag, _this).getLineMetrics(str, beginIndex, limit, TextLayoutHooks.toHostFontRenderContext(context)));
	}

	// ---

	@MethodHookFor(method = "java/awt/Font.getLineMetrics(Ljava/lang/String;Ljava/awt/font/FontRenderContext;)Ljava/awt/font/LineMetrics;")
	public static LineMetrics getLineMetrics(Tag tag, Font _this, String str, FontRenderContext context) {
		return newLineMetrics(getBackend(tag, _this).getLineMetrics(str, TextLayoutHooks.toHostFontRenderContext(context)));
	}

	// ---

	@MethodHookFor(method = "java/awt/Font.getLineMetrics(Ljava/text/CharacterIterator;IILjava/awt/font/FontRenderContext;)Ljava/awt/font/LineMetrics;")
	public static LineMetrics getLineMetrics(Tag tag, Font _this, CharacterIterator ci, int beginIndex, int limit, FontRenderContext context) {
		int index = 0;
		// The iterator's whole range is copied, and index 0 holds the character at
		// getBeginIndex(). beginIndex and limit are passed on as given, so they index this copy.
		char[] chars = new char[ci.getEndIndex() - ci.getBeginIndex()];
		for(char c = ci.first(); c != CharacterIterator.DONE; c = ci.next()) {
			chars[index++] = c;
		}
		return newLineMetrics(getBackend(tag, _this).getLineMetrics(chars, beginIndex, limit, TextLayoutHooks.toHostFontRenderContext(context)));
	}

	// ---
	
	@MethodHookFor(method = "java/awt/Font.getStringBounds(Ljava/lang/String;IILjava/awt/font/FontRenderContext;)Ljava/awt/geom/Rectangle2D;")
	public static java.awt.geom.Rectangle2D getStringBounds(Tag tag, Font _this, String str, int beginIndex, int limit, FontRenderContext context) {
		return GuestGraphicsConverters.makeRectangle2D(getBackend(tag, _this).getStringBounds(str, beginIndex, limit, TextLayoutHooks.toHostFontRenderContext(context)));
	}

	// ---

	@MethodHookFor(method = "java/awt/Font.getStringBounds(Ljava/lang/String;Ljava/awt/font/FontRenderContext;)Ljava/awt/geom/Rectangle2D;")
	public static java.awt.geom.Rectangle2D getStringBounds(Tag tag, Font _this, String str, FontRenderContext context) {
		return GuestGraphicsConverters.makeRectangle2D(getBackend(tag, _this).getStringBounds(str, TextLayoutHooks.toHostFontRenderContext(context)));
	}
	
	// ---
	
	@MethodHookFor(method = "java/awt/Font.getStringBounds(Ljava/text/CharacterIterator;IILjava/awt/font/FontRenderContext;)Ljava/awt/geom/Rectangle2D;")
	public static java.awt.geom.Rectangle2D getStringBounds(Tag tag, Font _this, CharacterIterator ci, int beginIndex, int limit, FontRenderContext context) {
		int index = 0;
		// The copy is built in the same way as in the CharacterIterator getLineMetrics hook, and
		// beginIndex and limit index that copy.
		char[] chars = new char[ci.getEndIndex() - ci.getBeginIndex()];
		for(char c = ci.first(); c != CharacterIterator.DONE; c = ci.next()) {
			chars[index++] = c;
		}
		return GuestGraphicsConverters.makeRectangle2D(getBackend(tag, _this).getStringBounds(chars, beginIndex, limit, TextLayoutHooks.toHostFontRenderContext(context)));
	}
	
	/**
	 * Wraps a host metrics object in a guest Font$FontLineMetrics, and null in gives null out. The
	 * class is loaded through the bootstrap loader without initialising it and is cached; if it
	 * cannot be found, UnsupportedOperationException is thrown. The instance is allocated without
	 * running a constructor, and its tag points at the host object that the getter hooks below
	 * read.
	 */
	private static LineMetrics newLineMetrics(Object nativeLineMetricsImpl) {
		if(nativeLineMetricsImpl == null) {
			return null;
		}
		if(lineMetricsImpl == null) {
			try {
				lineMetricsImpl = Class.forName("java.awt.Font$FontLineMetrics", false, null);
			}
			catch(ClassNotFoundException e) {
				throw new UnsupportedOperationException(e);
			}
		}
		Object tc = UnsafeUtils.allocateInstance(lineMetricsImpl);
		TagAccessor.getTag(tc).reference = nativeLineMetricsImpl;
		return (LineMetrics) tc;
	}	

	/**
	 * Cached FontLineMetrics class, loaded on the first wrap.
	 */
	private static Class lineMetricsImpl;

	// ---
	
	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getAscent()F")
	public static float getAscent(Tag tag, LineMetrics _this) {
		// Each FontLineMetrics hook passes the host metrics object stored by newLineMetrics to the
		// matching static FontBackendJava4 method.
		return FontBackendJava4.getAscent(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getDescent()F")
	public static float getDescent(Tag tag, LineMetrics _this) {
		return FontBackendJava4.getDescent(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getHeight()F")
	public static float getHeight(Tag tag, LineMetrics _this) {
		return FontBackendJava4.getHeight(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getLeading()F")
	public static float getLeading(Tag tag, LineMetrics _this) {
		return FontBackendJava4.getLeading(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getStrikethroughOffset()F")
	public static float getStrikethroughOffset(Tag tag, LineMetrics _this) {
		return FontBackendJava4.getStrikethroughOffset(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getStrikethroughThickness()F")
	public static float getStrikethroughThickness(Tag tag, LineMetrics _this) {
		return FontBackendJava4.getStrikethroughThickness(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getUnderlineOffset()F")
	public static float getUnderlineOffset(Tag tag, LineMetrics _this) {
		return FontBackendJava4.getUnderlineOffset(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getUnderlineThickness()F")
	public static float getUnderlineThickness(Tag tag, LineMetrics _this) {
		return FontBackendJava4.getUnderlineThickness(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getBaselineIndex()I")
	public static int getBaselineIndex(Tag tag, LineMetrics _this) {
		return FontBackendJava4.getBaselineIndex(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getNumChars()I")
	public static int getNumChars(Tag tag, LineMetrics _this) {
		return FontBackendJava4.getNumChars(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getBaselineOffsets()[F")
	public static float[] getBaselineOffsets(Tag tag, LineMetrics _this) {
		return FontBackendJava4.getBaselineOffsets(tag.reference);
	}
}
