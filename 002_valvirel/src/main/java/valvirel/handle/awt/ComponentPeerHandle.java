package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.AWTEvent;
import java.awt.BufferCapabilities;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.PaintEvent;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.VolatileImage;
import java.awt.peer.ComponentPeer;
import java.awt.peer.ContainerPeer;

import sun.java2d.pipe.Region;

/**
 * Peer shared by all component handles: it draws nothing and keeps no state. Every setter and
 * drawing call is ignored; queries return null, false or 0, so callers get no size, location,
 * graphics or image from it. The constructor does not trip the not-implemented assertion: the
 * subclasses of heavyweight components do, the lightweight peer does not.
 */
@Inaccessible
public class ComponentPeerHandle implements ComponentPeer
{
    ComponentPeerHandle(Component target)                               {  /* the target is not kept */  }

    public boolean       isObscured()                                   {  return false; }
    public boolean       canDetermineObscurity()                        {  return false; }
    public void          setVisible(boolean v)                          {  /* nop */  }
    public void          setEnabled(boolean e)                          {  /* nop */  }
    public void          paint(Graphics g)                              {  /* nop */  }
    public void          print(Graphics g)                              {  /* nop */  }
    public void          setBounds(int x, int y, int width, int height, int op) {  /* nop */  }
    public void          handleEvent(AWTEvent e)                        {  /* nop */  }
    public void          coalescePaintEvent(PaintEvent e)               {  /* nop */  }
    public Point         getLocationOnScreen()                          {  return null; }
    public Dimension     getPreferredSize()                             {  return null; }
    public Dimension     getMinimumSize()                               {  return null; }
    public ColorModel    getColorModel()                                {  return null; }
    public Graphics      getGraphics()                                  {  return null; }
    public FontMetrics   getFontMetrics(Font font)                      {  return null; }
    public void          dispose()                                      {  /* nop */  }
    public void          setForeground(Color c)                         {  /* nop */  }
    public void          setBackground(Color c)                         {  /* nop */  }
    public void          setFont(Font f)                                {  /* nop */  }
    public void          updateCursorImmediately()                      {  /* nop */  }
    /**
     * Focus is never granted, and the peer reports itself as not focusable.
     */
    public boolean       requestFocus(Component lightweightChild, boolean temporary, boolean focusedWindowChangeAllowed, long time, FocusEvent.Cause cause)
                                                                        {  return false; }
    public boolean       isFocusable()                                  {  return false; }
    public Image         createImage(int width, int height)             {  return null; }
    public VolatileImage createVolatileImage(int width, int height)     {  return null; }
    public GraphicsConfiguration
                         getGraphicsConfiguration()                     {  return null; }
    public boolean       handlesWheelScrolling()                        {  return false; }
    /**
     * No buffers are created, so getBackBuffer returns null and flip and destroyBuffers do
     * nothing.
     */
    public void          createBuffers(int numBuffers, BufferCapabilities caps) {  /* nop */  }
    public Image         getBackBuffer()                                {  return null; }
    public void          flip(int x1, int y1, int x2, int y2, BufferCapabilities.FlipContents flipAction) {  /* nop */  }
    public void          destroyBuffers()                               {  /* nop */  }
    public void          reparent(ContainerPeer newContainer)           {  /* nop */  }
    public boolean       isReparentSupported()                          {  return false; }
    public void          layout()                                       {  /* nop */  }
    public void          applyShape(Region shape)                       {  /* nop */  }
    public void          setZOrder(ComponentPeer above)                 {  /* nop */  }
    public boolean       updateGraphicsData(GraphicsConfiguration gc)   {  return false; }

    /**
     * The forms of the guest's Java 8 ComponentPeer: no toolkit, no image from a producer, and
     * images are reported as neither prepared nor loaded.
     */
    public Toolkit       getToolkit()                                   {  return null; }
    public Image         createImage(ImageProducer producer)            {  return null; }
    public boolean       prepareImage(Image img, int w, int h, ImageObserver o) {  return false; }
    public int           checkImage(Image img, int w, int h, ImageObserver o)   {  return 0; }
}
