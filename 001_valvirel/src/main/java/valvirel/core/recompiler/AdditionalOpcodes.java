package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

/**
 * Names the recompiler's visitors share beside ASM's {@link org.objectweb.asm.Opcodes}.
 */
@Inaccessible
public interface AdditionalOpcodes {

	/** Class file major version of Java 6, the first with StackMapTable attributes. */
	int V_JAVA6 = 50;
}
