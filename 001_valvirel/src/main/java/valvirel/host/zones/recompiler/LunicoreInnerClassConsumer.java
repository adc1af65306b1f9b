package valvirel.host.zones.recompiler;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ReentrantClassVisitor;

/**
 * The guest's own member classes of the Lunicore classes Character and String (Character$Subset,
 * Character$UnicodeBlock, ..., String$CaseInsensitiveComparator) lose the InnerClasses entries
 * that name Character or String as their outer class: that outer class is the host's, whose own
 * InnerClasses list the host's member classes, not the guest's. LunicoreInnerClassHelper answers
 * for these classes instead (member class, static modifier, simple, canonical and declaring class).
 */
@Inaccessible
public final class LunicoreInnerClassConsumer extends ClassConsumer {

    private LunicoreInnerClassConsumer(final ReentrantClassVisitor visitor) {
        super(visitor);
    }

    @Override
    public boolean visitClass(final ClassFileInfo classInfo) {
        return true;
    }

    @Override
    public ClassConsumer visitClass(final ReentrantClassVisitor visitor) {
        // only the member classes of Character and String
        final String name = visitor.getClassName();
        if (!name.startsWith("java/lang/Character$") && !name.startsWith("java/lang/String$")) {
            return null;
        }
        return new LunicoreInnerClassConsumer(visitor);
    }

    @Override
    public boolean consumeInnerClass(String name, String outerName, String innerName, int access) {
        return "java/lang/Character".equals(outerName) || "java/lang/String".equals(outerName);
    }
}
