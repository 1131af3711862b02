/*
 * Holds two values of one type in a Pair, so their order can be flipped: the factories build the
 * pair as given or reversed, and cloneSwapped returns a new pair with the elements exchanged.
 */
package com.crashlytics.tools.utils;

public class IdenticalPair<A> extends Pair<A, A> {

    public IdenticalPair(A fst, A snd) {
        super(fst, snd);
    }

    public static <A> IdenticalPair<A> identicalPairOf(A fst, A snd) {
        return new IdenticalPair<A>(fst, snd);
    }

    public static <A> IdenticalPair<A> identicalPairOf(A fst, A snd, boolean reversed) {
        return reversed ? new IdenticalPair<A>(snd, fst) : new IdenticalPair<A>(fst, snd);
    }

    public IdenticalPair<A> cloneSwapped() {
        return new IdenticalPair<A>(snd, fst);
    }
}
