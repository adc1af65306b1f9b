/*
 * An implementing CharSequence gets chars() and codePoints() from the lazy iterator streams in
 * CharSequenceHooks. CharSequenceHooks also checks for this interface by reflection, to send its
 * CharSequence_chars and CharSequence_codePoints calls back to these methods.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.util.stream.IntStream;

import valvirel.core.env.KeepClassMember;

/**
 * Default {@link CharSequence#chars()} and {@link CharSequence#codePoints()} implementations backed by
 * {@link CharSequenceHooks}.
 */
@Inaccessible
public interface DefaultCharSequenceMethodHooks extends CharSequence {

  @Override
  @KeepClassMember
  public default IntStream chars() {
    return CharSequenceHooks.default_chars(this);
  }

  @Override
  @KeepClassMember
  public default IntStream codePoints() {
    return CharSequenceHooks.default_codePoints(this);
  }

}
