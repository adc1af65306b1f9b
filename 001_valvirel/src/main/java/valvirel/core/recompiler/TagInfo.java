package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

/**
 * A class whose instances carry tags; the recompiler gives it a method hook entry.
 */
@Inaccessible
public class TagInfo {

	private final String targetClass;

	public TagInfo(String targetClass) {
		this.targetClass = targetClass.replace('.', '/');
	}

	public String getTargetClass() {
		return targetClass;
	}
}
