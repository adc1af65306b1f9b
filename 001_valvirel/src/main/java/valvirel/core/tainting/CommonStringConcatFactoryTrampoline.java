package valvirel.core.tainting;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import valvirel.core.trampolines.StringConcatFactoryTrampoline;

/**
 * Each concatenation call site runs concat below: the parts are joined as StringConcatFactory
 * would, and the result takes the taint of the string arguments it contains.
 */
public class CommonStringConcatFactoryTrampoline extends StringConcatFactoryTrampoline {

    private static final char TAG_ARG = '\1';
    private static final char TAG_CONST = '\2';

    private static final MethodHandle CONCAT;

    static {
        try {
            CONCAT = MethodHandles.lookup().findStatic(CommonStringConcatFactoryTrampoline.class, "concat",
                    MethodType.methodType(String.class, String.class, Object[].class, Object[].class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The arguments are collected into an Object[], so primitives are boxed; String.valueOf gives
     * them the same text as the JDK.
     */
    @Override
    protected CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup lookup, String name, MethodType concatType,
            String recipe, Object[] constants) {
        return new ConstantCallSite(CONCAT.bindTo(recipe).bindTo(constants)
                .asCollector(Object[].class, concatType.parameterCount()).asType(concatType));
    }

    static String concat(String recipe, Object[] constants, Object[] args) {
        final StringBuilder result = new StringBuilder(recipe.length() + 16 * args.length);
        TaintData[] taints = null;
        int arg = 0;
        int constant = 0;
        for (int i = 0; i < recipe.length(); i++) {
            final char c = recipe.charAt(i);
            if (c == TAG_CONST) {
                result.append(constants[constant++]);
            } else if (c != TAG_ARG) {
                result.append(c);
            } else {
                final String part = String.valueOf(args[arg++]);
                final TaintData[] partTaints = TaintBackend.getTaintData(part);
                if (partTaints != null) {
                    final int offset = result.length();
                    final int size = offset + part.length();
                    final TaintData[] copied = TaintBackend.copy(partTaints, 0, taints, offset, part.length(),
                            taints != null && taints.length >= size ? taints.length : size);
                    if (copied != null) {
                        taints = copied;
                    }
                }
                result.append(part);
            }
        }
        final String value = result.toString();
        return taints == null ? value : TaintBackend.newTaintedString(value,
                TaintBackend.copyOf(taints, 0, value.length()));
    }
}
