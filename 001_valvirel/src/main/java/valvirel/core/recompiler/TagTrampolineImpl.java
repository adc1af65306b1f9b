package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import valvirel.core.trampolines.TagTrampoline;

/**
 * Hands out objects' tags from {@link TagAccessor}.
 */
@Inaccessible
public final class TagTrampolineImpl extends TagTrampoline {

	@Override
	protected Object getTagImpl(Object object) {
		return TagAccessor.getTag(object);
	}
}
