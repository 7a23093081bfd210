package app.reactive;

import io.reactivex.Flowable;

/**
 * A Flowable operator over an upstream Flowable, which subclasses read as source.
 */
public abstract class AbstractFlowableWithUpstream<T, R> extends Flowable<R> {
    protected final Flowable<T> source;

    protected AbstractFlowableWithUpstream(Flowable<T> source) {
        this.source = source;
    }
}
