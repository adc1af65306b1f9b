/*
 * Serves as the guest runtime's AWT toolkit. It builds a peer handle object for each heavyweight
 * component, and it sends screen, system-colour, dynamic-layout, font-list and image-decoding
 * requests to one ToolkitBackend that the first constructed instance attaches. Font metrics come
 * from whichever font-metrics classes the running class library provides, reached through
 * reflective accessors that report whether their target exists. A static headless flag, initially
 * true, gates most calls: while it is set, peer creation and screen queries throw
 * HeadlessException, and listener, desktop-property and drag methods return empty, null or false.
 * The static initializer picks an image class for failed decodes and makes sure the current
 * AppContext holds an event queue before any instance exists.
 */
package valvirel.handle.awt;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.JobAttributes;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.PageAttributes;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.PrintJob;
import java.awt.ScrollPane;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.dnd.peer.DragSourceContextPeer;
import java.awt.im.InputMethodHighlight;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.peer.ButtonPeer;
import java.awt.peer.CanvasPeer;
import java.awt.peer.CheckboxMenuItemPeer;
import java.awt.peer.CheckboxPeer;
import java.awt.peer.ChoicePeer;
import java.awt.peer.DialogPeer;
import java.awt.peer.FileDialogPeer;
import java.awt.peer.FontPeer;
import java.awt.peer.FramePeer;
import java.awt.peer.LabelPeer;
import java.awt.peer.LightweightPeer;
import java.awt.peer.ListPeer;
import java.awt.peer.MenuBarPeer;
import java.awt.peer.MenuItemPeer;
import java.awt.peer.MenuPeer;
import java.awt.peer.PanelPeer;
import java.awt.peer.PopupMenuPeer;
import java.awt.peer.ScrollPanePeer;
import java.awt.peer.ScrollbarPeer;
import java.awt.peer.TextAreaPeer;
import java.awt.peer.TextFieldPeer;
import java.awt.peer.WindowPeer;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.awt.BufferedImageBackend;
import valvirel.host.awt.ToolkitBackend;
import valvirel.host.jvc.BootInfo;

import sun.awt.AppContext;
import sun.awt.image.FileImageSource;
import sun.awt.image.URLImageSource;

@KeepClass public abstract class GuestToolkitJava4 extends Toolkit {

    /**
     * Starts true and is shared by every instance and by the subclass. Canvas, panel, lightweight
     * and font peers, font metrics, the font list and image creation ignore it, so they work even
     * while it is set.
     */
    static boolean headless = true;

    /**
     * Attached once by the first constructor and then shared; the backend-forwarding methods below
     * dereference it directly, so they rely on an instance having been constructed.
     */
    protected static ToolkitBackend attachedBackend;

    /**
     * Five-slot font-metrics cache filled from index 0 and read only by getFontMetricsJava5Minus,
     * on the path where alternative composite fonts are not in use.
     */
    public static final FontMetrics[] LAST_METRICS = new FontMetrics[5];

    /**
     * Each accessor names a member by class path and JVM descriptor; isSupported tells whether
     * that member exists in the running library, which is how the font code picks a strategy.
     */
    private static final MethodAccess MAYBE_USING_ALTERNATIVE_COMPOSITE_FONTS = new MethodAccess(BuiltInSelfTest.AWT, "sun/font/FontManager.maybeUsingAlternateCompositeFonts()Z");

    /**
     * Two constructors for the same metrics class, one in the sun/font package and one in the
     * older sun/awt/font package; the sun/font one is always tried first.
     */
    private static final ConstructorAccess<FontMetrics> FONT_DESIGN_METRICS_CONSTRUCTOR_JAVA5PLUS = new ConstructorAccess(BuiltInSelfTest.AWT, "sun/font/FontDesignMetrics.<init>(Ljava/awt/Font;)V");
    private static final ConstructorAccess<FontMetrics> FONT_DESIGN_METRICS_CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.AWT, "sun/awt/font/FontDesignMetrics.<init>(Ljava/awt/Font;)V");
    /**
     * Static factory preferred by getFontMetrics whenever present; it is invoked with a null
     * receiver because it is static.
     */
    private static final MethodAccess<FontMetrics> GET_METRICS = new MethodAccess(BuiltInSelfTest.AWT, "sun/font/FontDesignMetrics.getMetrics(Ljava/awt/Font;)Lsun/font/FontDesignMetrics;");

    /**
     * Chosen once in the static initializer and used only by makeGuestImage, to build the image
     * returned when the backend yields no image.
     */
    private static ConstructorAccess<Image> TOOLKIT_IMAGE;
    private static MethodAccess TOOLKIT_IMAGE_ADD_INFO;
    
    static {
        // prefer ToolkitImage, otherwise fall back to the platform specific image class
        ConstructorAccess attempt = new ConstructorAccess(BuiltInSelfTest.AWT, "sun/awt/image/ToolkitImage.<init>(Ljava/awt/image/ImageProducer;)V");
        // The ToolkitImage constructor is probed first. Only if it is absent does the choice fall
        // to WImage on Windows-compatible systems and to X11Image otherwise, with addInfo then
        // taken from the shared sun/awt/image/Image base class.
        if( attempt.isSupported() ) {
            TOOLKIT_IMAGE = attempt;
            TOOLKIT_IMAGE_ADD_INFO = new MethodAccess(BuiltInSelfTest.AWT, "sun/awt/image/ToolkitImage.addInfo(I)V");
        } else {
            String signature = (BootInfo.getOS().isCompatible(OSInfo.WINDOWS))?
                        "sun/awt/windows/WImage.<init>(Ljava/awt/image/ImageProducer;)V":
                        "sun/awt/motif/X11Image.<init>(Ljava/awt/image/ImageProducer;)V";
            TOOLKIT_IMAGE = new ConstructorAccess(BuiltInSelfTest.AWT, signature);
            TOOLKIT_IMAGE_ADD_INFO = new MethodAccess(BuiltInSelfTest.AWT, "sun/awt/image/Image.addInfo(I)V");
        }

        // Installs a queue only when the AppContext has none, so a queue placed there earlier is
        // kept. The class named by the AWT.EventQueueClass toolkit property is used, defaulting to
        // java.awt.EventQueue.
        if( AppContext.getAppContext().get( AppContext.EVENT_QUEUE_KEY ) == null ) {
            VMLog.debug( LogCategory.GUEST_TOOLKIT, "Initializing: AppContext.getAppContext().put(AppContext.EVENT_QUEUE_KEY, new EventQueue() )" );
            String queueClass = (String)getProperty( "AWT.EventQueueClass", "java.awt.EventQueue" );
            EventQueue queue;
            try {
                // Any failure here, whether the class is missing, cannot be instantiated or is not
                // an EventQueue (ClassCastException), falls back to a plain EventQueue, so the key
                // always ends up set.
                queue = (EventQueue)Class.forName(queueClass).newInstance();
            } catch (Exception e) {
                queue = new EventQueue();
            }
            AppContext.getAppContext().put( AppContext.EVENT_QUEUE_KEY, queue );
        }

    }

    public GuestToolkitJava4() {
        // The class lock makes only the first instance call attachToPrime; later instances skip
        // the call and share the backend it returned.
        synchronized( GuestToolkitJava4.class ) {
            if( attachedBackend == null ) {
                attachedBackend = ToolkitBackend.attachToPrime(this);
            }
        }
    }

    /**
     * Each heavyweight peer factory follows this pattern: throw HeadlessException while headless,
     * otherwise wrap the AWT target in a new handle of the matching peer type, one handle per
     * call.
     */
    @Override @KeepClassMember public ButtonPeer createButton(Button target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new ButtonPeerHandle(target);
    }

    @Override @KeepClassMember public TextFieldPeer createTextField(TextField target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new TextFieldPeerHandle(target);
    }

    @Override @KeepClassMember public LabelPeer createLabel(Label target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new LabelPeerHandle(target);
    }

    @Override @KeepClassMember public ListPeer createList(List target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new ListPeerHandle(target);
    }

    @Override @KeepClassMember public CheckboxPeer createCheckbox(Checkbox target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new CheckboxPeerHandle(target);
    }

    @Override @KeepClassMember public ScrollbarPeer createScrollbar(Scrollbar target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new ScrollbarPeerHandle(target);
    }

    @Override @KeepClassMember public ScrollPanePeer createScrollPane(ScrollPane target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new ScrollPanePeerHandle(target);
    }

    @Override @KeepClassMember public TextAreaPeer createTextArea(TextArea target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new TextAreaPeerHandle(target);
    }

    @Override @KeepClassMember public ChoicePeer createChoice(Choice target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new ChoicePeerHandle(target);
    }

    @Override @KeepClassMember public FramePeer createFrame(Frame target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new FramePeerHandle(target);
    }

    /**
     * Canvas and panel peers skip the headless check and are created in either mode.
     */
    @Override @KeepClassMember public CanvasPeer createCanvas(Canvas target) {
        return new CanvasPeerHandle(target);
    }

    @Override @KeepClassMember public PanelPeer createPanel(Panel target) {
        return new PanelPeerHandle(target);
    }

    @Override @KeepClassMember public WindowPeer createWindow(Window target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new WindowPeerHandle(target);
    }

    @Override @KeepClassMember public DialogPeer createDialog(Dialog target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new DialogPeerHandle(target);
    }

    @Override @KeepClassMember public MenuBarPeer createMenuBar(MenuBar target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new MenuBarPeerHandle(target);
    }

    @Override @KeepClassMember public MenuPeer createMenu(Menu target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new MenuPeerHandle(target);
    }

    @Override @KeepClassMember public PopupMenuPeer createPopupMenu(PopupMenu target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new PopupMenuPeerHandle(target);
    }

    @Override @KeepClassMember public MenuItemPeer createMenuItem(MenuItem target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new MenuItemPeerHandle(target);
    }

    @Override @KeepClassMember public FileDialogPeer createFileDialog(FileDialog target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new FileDialogPeerHandle(target);
    }

    @Override @KeepClassMember public CheckboxMenuItemPeer createCheckboxMenuItem(CheckboxMenuItem target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return new CheckboxMenuItemPeerHandle(target);
    }

    /**
     * Toolkit.lightweightMarker is static, so the first LightweightPeerHandle created, built
     * around whichever component arrived first, is returned for every later component. The
     * unlocked read avoids taking the lock once the marker exists.
     */
    @Override @KeepClassMember public LightweightPeer createComponent(Component target) {
        // one lightweight peer is shared by all lightweight components
        if( PrivilegedAccessor.getLightweightMarker() != null ) {
            return PrivilegedAccessor.getLightweightMarker();
        }

        synchronized( this ) {
            // Rechecked under the lock because another thread may have set the marker between the
            // first check and acquiring the lock; without this recheck two handles could be
            // created.
            if( PrivilegedAccessor.getLightweightMarker() == null ) {
                PrivilegedAccessor.setLightweightMarker(new LightweightPeerHandle(target));
                return PrivilegedAccessor.getLightweightMarker();
            }
        } // lock
        // Reached when another thread installed the marker between the two checks; its handle is
        // returned.
        return PrivilegedAccessor.getLightweightMarker();
    }

    /**
     * A new FontPeerHandle is made on every call, with no caching and no headless check.
     */
    @Override @KeepClassMember public FontPeer getFontPeer(String name, int style) {
        return new FontPeerHandle(name, style);
    }

    @Override @KeepClassMember public void loadSystemColors(int[] systemColors) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        // Passes the caller's array to the backend, which fills the system colours into it.
        attachedBackend.loadSystemColors(systemColors);
    }

    @Override @KeepClassMember public void setDynamicLayout(boolean dynamicLayout) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        attachedBackend.setDynamicLayout(dynamicLayout);
    }

    @Override @KeepClassMember public boolean isDynamicLayoutSet() throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return attachedBackend.isDynamicLayoutSet();
    }

    @Override @KeepClassMember public boolean isDynamicLayoutActive() throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return attachedBackend.isDynamicLayoutActive();
    }

    @Override @KeepClassMember public Dimension getScreenSize() throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return attachedBackend.getScreenSize();
    }

    @Override @KeepClassMember public int getScreenResolution() throws HeadlessException {
        if (headless){throw new HeadlessException();}
        return attachedBackend.getScreenResolution();
    }

    @Override @KeepClassMember public Insets getScreenInsets(GraphicsConfiguration configuration) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }

    @Override @KeepClassMember public ColorModel getColorModel() throws HeadlessException {
        if (headless){throw new HeadlessException();}
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }

    /**
     * Not gated by headless, so the font list is available in both modes.
     */
    @Override @KeepClassMember public String[] getFontList() {
        return attachedBackend.getFontList();
    }

    @Override @KeepClassMember public FontMetrics getFontMetrics( Font font ) {
        // The static getMetrics factory is used when the library has it; otherwise the
        // constructor-based path below runs.
        if( GET_METRICS.isSupported() ) {
            return (FontMetrics)GET_METRICS.invoke( null, new Object[]{font} );
        }
        return getFontMetricsJava5Minus( font );
    }
    private FontMetrics getFontMetricsJava5Minus( Font font ) {
        // When this check yields true, metrics are built fresh on every call and the cache is
        // bypassed entirely.
        if( MAYBE_USING_ALTERNATIVE_COMPOSITE_FONTS.invokeOrFalse( null, new Object[0] ) ) {
            if( FONT_DESIGN_METRICS_CONSTRUCTOR_JAVA5PLUS.isSupported() ) {
                return FONT_DESIGN_METRICS_CONSTRUCTOR_JAVA5PLUS.newInstance( new Object[]{font} );
            }
            return FONT_DESIGN_METRICS_CONSTRUCTOR.newInstance( new Object[]{font} );
        }

        // small most-recently-used cache, newest first
        for( int i=0; i<LAST_METRICS.length; i++ ) {
            FontMetrics cached = LAST_METRICS[i];
            if( cached == null ) {
                break;
            }
            // A hit is returned without moving it to the front, so entry order reflects creation
            // order rather than use.
            if( cached.getFont() == font ) {
                return cached;
            }
        }

        Object metrics = null;
        if( FONT_DESIGN_METRICS_CONSTRUCTOR_JAVA5PLUS.isSupported() ) {
            metrics = FONT_DESIGN_METRICS_CONSTRUCTOR_JAVA5PLUS.newInstance( new Object[]{font} );
        } else {
            metrics = FONT_DESIGN_METRICS_CONSTRUCTOR.newInstance( new Object[]{font} );
        }

        // Shifts every entry right by one, dropping the last, then puts the new metrics first:
        // [A,B,C,D,E] becomes [N,A,B,C,D]. No lock guards this array.
        System.arraycopy(LAST_METRICS, 0, LAST_METRICS, 1, LAST_METRICS.length - 1);
        LAST_METRICS[0] = (FontMetrics)metrics;
        return (FontMetrics)metrics;
    }

    @Override @KeepClassMember public void sync() {
        if (headless){return;}
        VMLog.__assert( false, "not implemented yet" );
    }

    /**
     * Delegates straight to createImage, so repeated calls with the same name or URL each produce
     * a separate image.
     */
    @Override @KeepClassMember public Image getImage(String filename) {
        return createImage(filename);
    }

    @Override @KeepClassMember public Image getImage(URL url) {
        return createImage(url);
    }

    /**
     * Wraps the name in an image source and sends it through the producer path below, like the URL
     * overload.
     */
    @Override @KeepClassMember public Image createImage(String filename) {
        return createImage(new FileImageSource(filename));
    }

    @Override @KeepClassMember public Image createImage(URL url) {
        return createImage(new URLImageSource(url));
    }

    @Override @KeepClassMember public boolean prepareImage( Image image, int width, int height, ImageObserver imageObserver ) {
        VMLog.__assert( false, "not implemented yet" );
        return true;
    }

    @Override @KeepClassMember public int checkImage(Image image, int width, int height, ImageObserver imageObserver) {
        VMLog.__assert( false, "not implemented yet" );
        return 0;
    }

    @Override @KeepClassMember public Image createImage(ImageProducer producer) {
        // Maps the guest producer to its host-side counterpart, has the backend build a buffered
        // image in the guest graphics environment's backend, then converts the result.
        Object host = GuestImageConverters.lookupImageProducer(producer);
        BufferedImageBackend backend = attachedBackend.createImage(GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend(), host);
        return makeGuestImage( backend );
    }

    /**
     * A null backend means the backend produced no image. A toolkit image with a null producer is
     * then flagged with status bit 64, so callers see a failed image rather than a null reference.
     */
    private static Image makeGuestImage( BufferedImageBackend backend ) {
        if( backend != null ) {
            return GuestImageConverters.getImageFor(backend);
        }
        Image image = TOOLKIT_IMAGE.newInstance(new Object[]{null});
        TOOLKIT_IMAGE_ADD_INFO.invoke( image, new Object[]{Integer.valueOf(64)} ); // ImageObserver.ERROR
        return image;
    }

    @Override @KeepClassMember public Image createImage( byte[] imageData ) {
        // Decodes the whole byte array through the same backend-and-convert route as the producer
        // path.
        BufferedImageBackend backend = attachedBackend.createImage(GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend(), imageData);
        return makeGuestImage( backend );
    }

    @Override @KeepClassMember public Image createImage( byte[] imageData, int imageoffset, int imagelength ) {
        // Offset and length are passed to the backend unchanged; no range check happens here.
        BufferedImageBackend backend = attachedBackend.createImage(GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend(), imageData, imageoffset, imagelength);
        return makeGuestImage( backend );
    }

    @Override @KeepClassMember public PrintJob getPrintJob( Frame frame, String jobtitle, Properties props ) {
        // In headless mode a non-null frame gives HeadlessException and a null frame gives
        // IllegalArgumentException; the four-argument overload below applies the same rule.
        if (headless){
            if (frame != null){ throw new HeadlessException();
            } else { throw new IllegalArgumentException("PrintJob not supported in a headless environment");}
        }
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }

    @Override @KeepClassMember public PrintJob getPrintJob( Frame frame, String jobtitle, JobAttributes jobAttributes, PageAttributes pageAttributes ) {
        if (headless){
            if (frame != null){ throw new HeadlessException();
            } else { throw new IllegalArgumentException("PrintJob not supported in a headless environment");}
        }
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }

    @Override @KeepClassMember public void beep() {
        if (headless){
            // In headless mode the bell is the ASCII BEL control character written to standard
            // output, instead of going to the backend.
            System.out.write(0x07);
            return;
        }
        VMLog.__assert( false, "not implemented yet" );
    }

    @Override @KeepClassMember public Clipboard getSystemClipboard() throws HeadlessException {
        if (headless){throw new HeadlessException();}
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }

    @Override @KeepClassMember public Clipboard getSystemSelection() throws HeadlessException {
        if (headless){throw new HeadlessException();}
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }

    @Override @KeepClassMember public int getMenuShortcutKeyMask() throws HeadlessException {
        if (headless){throw new HeadlessException();}
        VMLog.__assert( false, "not implemented yet" );
        return 0;
    }

    @Override @KeepClassMember public boolean getLockingKeyState(int keyCode) throws UnsupportedOperationException {
        if (!headless){
            VMLog.__assert( false, "not implemented yet" );
            return false;
        }
        // In headless mode the query defers to Toolkit's own implementation.
        return super.getLockingKeyState(keyCode);
    }

    @Override @KeepClassMember public void setLockingKeyState(int keyCode, boolean on) throws UnsupportedOperationException {
        if (!headless){
            VMLog.__assert( false, "not implemented yet" );
            return;
        }
        // In headless mode the setter defers to Toolkit's own implementation.
        super.setLockingKeyState(keyCode, on);
    }

    @Override @KeepClassMember public Cursor createCustomCursor( Image cursor, Point hotSpot, String name ) throws IndexOutOfBoundsException, HeadlessException {
        if (headless){throw new HeadlessException();}
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }

    @Override @KeepClassMember public Dimension getBestCursorSize(int preferredWidth, int preferredHeight) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }

    @Override @KeepClassMember public int getMaximumCursorColors() throws HeadlessException {
        if (headless){throw new HeadlessException();}
        VMLog.__assert( false, "not implemented yet" );
        return 0;
    }

    @Override @KeepClassMember public boolean isFrameStateSupported(int state) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        VMLog.__assert( false, "not implemented yet" );
        return false;
    }

    @Override @KeepClassMember public EventQueue getSystemEventQueueImpl() {
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }

    @Override @KeepClassMember public DragSourceContextPeer createDragSourceContextPeer(DragGestureEvent dge) throws InvalidDnDOperationException {
        // Drag-source creation reports headless mode with InvalidDnDOperationException, not
        // HeadlessException.
        if (headless){throw new InvalidDnDOperationException("Headless environment");}
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }

    @Override @KeepClassMember public DragGestureRecognizer createDragGestureRecognizer(Class recognizerClass, DragSource ds, Component c, int srcActions, DragGestureListener dgl) {
        // In headless mode the recognizer request returns null.
        if (headless){return null;}
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }

    @Override @KeepClassMember public Object lazilyLoadDesktopProperty(String name) {
        // In headless mode every desktop property reads as null.
        if (headless){return null;}
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }

    @Override protected void initializeDesktopProperties() {
        if (headless){return;}
        VMLog.__assert( false, "not implemented yet" );
    }

    @Override @KeepClassMember public void addPropertyChangeListener(String name, PropertyChangeListener pcl) {
        if (headless){return;}
        VMLog.__assert( false, "not implemented yet" );
    }

    @Override @KeepClassMember public void removePropertyChangeListener(String name, PropertyChangeListener pcl) {
        if (headless){return;}
        VMLog.__assert( false, "not implemented yet" );
    }

    @Override @KeepClassMember public PropertyChangeListener[] getPropertyChangeListeners() {
        // Both listener queries return a fresh empty array in headless mode rather than null.
        if (headless){return new PropertyChangeListener[0];}
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }

    @Override @KeepClassMember public PropertyChangeListener[] getPropertyChangeListeners(String name) {
        if (headless){return new PropertyChangeListener[0];}
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }

    @Override @KeepClassMember public boolean isAlwaysOnTopSupported() {
        // Always-on-top reports false in headless mode.
        if (headless){return false;}
        VMLog.__assert( false, "not implemented yet" );
        return false;
    }

    @Override @KeepClassMember public Map mapInputMethodHighlight(InputMethodHighlight highlight) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }

    /**
     * Reads and writes the static lightweightMarker field of java.awt.Toolkit; createComponent
     * touches the shared lightweight peer only through these two methods.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static LightweightPeer getLightweightMarker(){
            return Toolkit.lightweightMarker;
        }

        private static void setLightweightMarker( LightweightPeerHandle lightweightMarker ){
            Toolkit.lightweightMarker = lightweightMarker;
        }
    }
}
