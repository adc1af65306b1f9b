/*
 * Wraps a host ImageConsumer and passes dimension, hint, colour model, pixel and completion calls
 * straight to it. The Object colour model is cast to ColorModel on the way. Property values are
 * filtered: only those whose class passes KernelClassVerifier.isKernelClass are buffered, in a
 * table created on first use. The buffered properties reach the host only when flushProperties
 * runs, which then drops the buffer. guestConsumer is only stored and returned here.
 */
package valvirel.host.awt;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

import valvirel.host.zones.KernelClassVerifier;

public final
class	ImageConsumerBackend
{
	private final ImageConsumer	hostConsumer;
	private Object				guestConsumer;
	private Hashtable			pendingProperties;


	ImageConsumerBackend(ImageConsumer hostConsumer)
	{
		this.hostConsumer=hostConsumer;
	}

	public
	Object	getGuestConsumer()
	{
		return guestConsumer;
	}

	public
	void	setGuestConsumer(Object guestConsumer)
	{
		this.guestConsumer=guestConsumer;
	}

	public
	void	setDimensions(int width, int height)
	{
		hostConsumer.setDimensions(width,height);
	}

	public
	void	setProperty(Object key, Object value)
	{
		// Null values, and values of any class that fails the check, are dropped without notice.
		if(value!=null && KernelClassVerifier.isKernelClass(value.getClass()))
		{
			if(pendingProperties==null)
				pendingProperties=new Hashtable();

			pendingProperties.put(key,value);
		}
	}

	public
	void	flushProperties()
	{
		if(pendingProperties!=null)
		{
			hostConsumer.setProperties(pendingProperties);
			// Clearing after the hand-off means a second flush with no new properties sends
			// nothing.
			pendingProperties=null;
		}
	}

	public
	void	setColorModel(Object model)
	{
		// A model that is not a ColorModel throws ClassCastException here and in both setPixels
		// methods.
		hostConsumer.setColorModel((ColorModel)model);
	}

	public
	void	setHints(int hints)
	{
		hostConsumer.setHints(hints);
	}

	public
	void	setPixels(int x,int y,int w,int h,Object model,byte pixels[],int offset,int scansize)
	{
		hostConsumer.setPixels(x,y,w,h,(ColorModel)model,pixels,offset,scansize);
	}

	public
	void	setPixels(int x,int y,int w,int h,Object model,int pixels[],int offset,int scansize)
	{
		hostConsumer.setPixels(x,y,w,h,(ColorModel)model,pixels,offset,scansize);
	}

	public
	void	imageComplete(int status)
	{
		hostConsumer.imageComplete(status);
	}
}
