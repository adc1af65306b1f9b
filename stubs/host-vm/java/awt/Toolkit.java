// Compile-only stand-in: the container host VM's class library (the access and members its
// java.awt.Toolkit has beyond the JDK's: the guest's Java 8 peer factories, the shared lightweight
// peer, a public loadSystemColors), merged into the opened JDK by build/opened-jdk for compiling
// the host layer; never run, never shipped. Only the members the layer calls or overrides.
package java.awt;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.peer.DragSourceContextPeer;
import java.awt.peer.*;

public abstract class Toolkit {

    public static LightweightPeer lightweightMarker;

    public void loadSystemColors(int[] systemColors) throws HeadlessException { throw new UnsupportedOperationException(); }

    protected ButtonPeer createButton(Button target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected TextFieldPeer createTextField(TextField target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected LabelPeer createLabel(Label target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected ListPeer createList(List target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected CheckboxPeer createCheckbox(Checkbox target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected ScrollbarPeer createScrollbar(Scrollbar target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected ScrollPanePeer createScrollPane(ScrollPane target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected TextAreaPeer createTextArea(TextArea target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected ChoicePeer createChoice(Choice target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected FramePeer createFrame(Frame target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected CanvasPeer createCanvas(Canvas target) { throw new UnsupportedOperationException(); }
    protected PanelPeer createPanel(Panel target) { throw new UnsupportedOperationException(); }
    protected WindowPeer createWindow(Window target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected DialogPeer createDialog(Dialog target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected MenuBarPeer createMenuBar(MenuBar target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected MenuPeer createMenu(Menu target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected PopupMenuPeer createPopupMenu(PopupMenu target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected MenuItemPeer createMenuItem(MenuItem target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected FileDialogPeer createFileDialog(FileDialog target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected CheckboxMenuItemPeer createCheckboxMenuItem(CheckboxMenuItem target) throws HeadlessException { throw new UnsupportedOperationException(); }
    protected LightweightPeer createComponent(Component target) { throw new UnsupportedOperationException(); }
    protected FontPeer getFontPeer(String name, int style) { throw new UnsupportedOperationException(); }
    protected MouseInfoPeer getMouseInfoPeer() { throw new UnsupportedOperationException(); }
    protected DesktopPeer createDesktopPeer(Desktop target) throws HeadlessException { throw new UnsupportedOperationException(); }
    public DragSourceContextPeer createDragSourceContextPeer(DragGestureEvent dge) { throw new UnsupportedOperationException(); }
}
