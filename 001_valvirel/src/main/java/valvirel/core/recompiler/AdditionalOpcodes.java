package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

/**
 * Names the recompiler's visitors share beside ASM's {@link org.objectweb.asm.Opcodes}.
 */
@Inaccessible
public interface AdditionalOpcodes {
}
