/*
 * Builds immutable pairs and triads of values through two static create overloads. TupleTriad
 * extends TuplePair and passes its first two items to the pair constructor, so a triad can be used
 * wherever a pair of its first two types is expected.
 */
package com.zalsalor;

public final class Tuple {
    /**
     * The private constructor stops instances of the holder class itself, while the nested types
     * are built through create or their own public constructors.
     */
    private Tuple() {
    }

    public static <A, B> TuplePair<A, B> create(A item1, B item2) {
        return new TuplePair<A, B>(item1, item2);
    }

    public static <A, B, C> TupleTriad<A, B, C> create(A item1, B item2, C item3) {
        return new TupleTriad<A, B, C>(item1, item2, item3);
    }

    public static class TuplePair<T1, T2> {
        private final T1 item1;
        private final T2 item2;

        public TuplePair(T1 item1, T2 item2) {
            this.item1 = item1;
            this.item2 = item2;
        }

        public T1 getItem1() {
            return item1;
        }

        public T2 getItem2() {
            return item2;
        }
    }

    public static class TupleTriad<T1, T2, T3> extends TuplePair<T1, T2> {
        private final T3 item3;

        public TupleTriad(T1 item1, T2 item2, T3 item3) {
            super(item1, item2);
            this.item3 = item3;
        }

        public T3 getItem3() {
            return item3;
        }
    }
}
