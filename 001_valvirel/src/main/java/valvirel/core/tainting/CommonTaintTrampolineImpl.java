package valvirel.core.tainting;

import valvirel.core.trampolines.TaintTrampoline;

/**
 * The taint queries and test comparisons shared by every taint trampoline; the string hashing,
 * builder growth and toString stay with the subclass, which knows whether the JDK classes were
 * rewritten.
 */
public abstract class CommonTaintTrampolineImpl extends TaintTrampoline
{
    protected CommonTaintTrampolineImpl(final int taintMask, final boolean testTainting)
    {
        super(taintMask, testTainting);
    }

    @Override
    protected final void clearTaintData(final String string)
    {
        TaintBackend.clearTaintData(string);
    }

    @Override
    protected final boolean isTainted(final String string)
    {
        return TaintBackend.isTainted(string);
    }

    @Override
    protected final boolean isTainted(final StringBuilder builder)
    {
        return TaintBackend.isTainted(builder);
    }

    @Override
    protected final boolean isTainted(final StringBuffer buffer)
    {
        return TaintBackend.isTainted(buffer);
    }

    @Override
    protected final boolean isNotTainted(final String string)
    {
        return TaintBackend.isNotTainted(string);
    }

    @Override
    protected final boolean isNotTainted(final StringBuilder builder)
    {
        return TaintBackend.isNotTainted(builder);
    }

    @Override
    protected final boolean isNotTainted(final StringBuffer buffer)
    {
        return TaintBackend.isNotTainted(buffer);
    }

    @Override
    protected final boolean isNotTainted(final String string, final String otherString)
    {
        return TaintBackend.isNotTainted(string, otherString);
    }

    @Override
    protected final boolean isNotTainted(final String string, final StringBuilder builder)
    {
        return TaintBackend.isNotTainted(string, builder);
    }

    @Override
    protected final boolean isNotTainted(final String string, final StringBuffer buffer)
    {
        return TaintBackend.isNotTainted(string, buffer);
    }

    @Override
    protected final boolean isNotTainted(final StringBuilder builder, final StringBuffer buffer)
    {
        return TaintBackend.isNotTainted(builder, buffer);
    }

    @Override
    protected final boolean isNotTainted(final StringBuilder builder, final StringBuilder otherBuilder)
    {
        return TaintBackend.isNotTainted(builder, otherBuilder);
    }

    @Override
    protected final boolean isNotTainted(final StringBuffer buffer, final StringBuffer otherBuffer)
    {
        return TaintBackend.isNotTainted(buffer, otherBuffer);
    }

    @Override
    protected final void testEquals(final String string, final String otherString)
    {
        TaintDebugger.testEquals(string, otherString);
    }

    @Override
    protected final void testEquals(final CharSequence charSequence, final CharSequence otherCharSequence)
    {
        TaintDebugger.testEquals(charSequence, otherCharSequence);
    }

    @Override
    protected final void testEquals(final String[] stringArray, final String[] otherStringArray)
    {
        TaintDebugger.testEquals(stringArray, otherStringArray);
    }

    @Override
    protected final void testEquals(final StringBuffer string, final StringBuffer otherString)
    {
        TaintDebugger.testEquals(string, otherString);
    }

    @Override
    protected final void testEquals(final StringBuilder string, final StringBuilder otherString)
    {
        TaintDebugger.testEquals(string, otherString);
    }

    @Override
    protected final void testEquals(final StringBuffer string, final String otherString)
    {
        TaintDebugger.testEquals(string, otherString);
    }

    @Override
    protected final void testEquals(final StringBuilder string, final String otherString)
    {
        TaintDebugger.testEquals(string, otherString);
    }
}
