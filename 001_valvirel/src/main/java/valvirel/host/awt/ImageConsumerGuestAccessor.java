package valvirel.host.awt;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

import valvirel.core.env.KeepClassMember;

/**
 * Guest side of an image consumer. Subclasses receive host producer callbacks with each color
 * model converted to a ColorModelStruct.
 */
public abstract
class	ImageConsumerGuestAccessor
{
	static final
	class	ImageConsumerImpl	implements ImageConsumer
	{
		private final ImageConsumerGuestAccessor	accessor;
		private	      ColorModelStruct				lastColorModel;

		ImageConsumerImpl(ImageConsumerGuestAccessor accessor)
		{
			this.accessor=accessor;
		}


		@KeepClassMember
		@Override
		public
		void	setDimensions(int width, int height)
		{
			accessor.setDimensions(width,height);
		}

		/**
		 * Host properties are ignored and never reach the guest.
		 */
		@KeepClassMember
		@Override
		public
		void	setProperties(Hashtable<?,?> props)
		{
		}

		/**
		 * The announced model is ignored; only the per-call model passed to setPixels is
		 * converted.
		 */
		@KeepClassMember
		@Override
		public
		void	setColorModel(ColorModel model)
		{
		}

		@KeepClassMember
		@Override
		public
		void	setHints(int hints)
		{
			accessor.setHints(hints);
		}

		/**
		 * Connects the host {@link ColorModel} to the guest {@link ColorModelStruct}.<P>
		 * Only the last used color model is cached, which might prove ineffective if many different color models are used.
		 */
		private
		ColorModelStruct 	toStruct(ColorModel model)
		{
			// A null model passes through as null and leaves the cache unchanged.
			if(model==null)
				return null;

			// Only one model is cached. For example, pixels alternating between two host models
			// rebuild the struct on every call.
			ColorModelStruct	s=lastColorModel;

			if(s==null || !s.isHostColorModel(model))
			{
				s=ColorModelStruct.toStruct(model);
				lastColorModel=s;
			}

			return s;
		}

		@KeepClassMember
		@Override
		public
		void	setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int offset, int scansize)
		{
			accessor.setPixels(x,y,w,h,toStruct(model),pixels,offset,scansize);
		}

		@KeepClassMember
		@Override
		public
		void	setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int offset, int scansize)
		{
			accessor.setPixels(x,y,w,h,toStruct(model),pixels,offset,scansize);
		}

		@KeepClassMember
		@Override
		public
		void	imageComplete(int status)
		{
			accessor.imageComplete(status);
		}
	}


	/**
	 * Constructs a guest handler.
	 */
	protected
	ImageConsumerGuestAccessor()
	{
		hostConsumer=new ImageConsumerImpl(this);
	}


	/**
	 * {@link ImageConsumer} given to the backend in order to redirect information to the guest.
	 */
	private final ImageConsumer	hostConsumer;


	/**
	 * Returns the host {@link ImageConsumer} that forwards to this guest accessor.
	 */
	ImageConsumer	getHostConsumer()
	{
		return hostConsumer;
	}


	public abstract
	void	setDimensions(int width, int height);

	public abstract
	void	setHints(int hints);

	public abstract
	void	setPixels(int x, int y, int w, int h, ColorModelStruct model, byte[] pixels, int offset, int scansize);

	public abstract
	void	setPixels(int x, int y, int w, int h, ColorModelStruct model, int[] pixels, int offset, int scansize);

	public abstract
	void	imageComplete(int status);
}
