// Stand-in for the engine maker's immutable pair value.
package com.drasatia.common.util;

/**
 * An immutable pair of two values, either of which may be null. Two pairs are equal when both
 * of their values are equal.
 *
 * @param <A> the type of the first value.
 * @param <B> the type of the second value.
 */
public final class Pair<A, B> {
  private final A mFirst;

  private final B mSecond;

  private Pair(final A pFirst, final B pSecond) {
    mFirst = pFirst;
    mSecond = pSecond;
  }

  /**
   * Creates a pair.
   *
   * @param pFirst the first value; may be null.
   * @param pSecond the second value; may be null.
   * @return the pair.
   */
  public static <A, B> Pair<A, B> of(final A pFirst, final B pSecond) {
    return new Pair<A, B>(pFirst, pSecond);
  }

  /**
   * Returns the first value.
   *
   * @return the first value, may be null.
   */
  public A getFirst() {
    return mFirst;
  }

  /**
   * Returns the second value.
   *
   * @return the second value, may be null.
   */
  public B getSecond() {
    return mSecond;
  }

  @Override
  public boolean equals(final Object pOther) {
    if (this == pOther) {
      return true;
    }
    if (!(pOther instanceof Pair)) {
      return false;
    }

    Pair<?, ?> other = (Pair<?, ?>) pOther;

    return (mFirst == null ? other.mFirst == null : mFirst.equals(other.mFirst))
      && (mSecond == null ? other.mSecond == null : mSecond.equals(other.mSecond));
  }

  @Override
  public int hashCode() {
    return 31 * (mFirst == null ? 0 : mFirst.hashCode()) + (mSecond == null ? 0 : mSecond.hashCode());
  }

  @Override
  public String toString() {
    return "(" + mFirst + ", " + mSecond + ")";
  }
}
