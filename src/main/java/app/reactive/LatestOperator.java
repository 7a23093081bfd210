/*
 * Lets a subscriber take values at its own pace from an upstream Flowable that is never throttled,
 * keeping at most one undelivered value. LatestSubscriber requests everything from upstream, parks
 * each arriving item in one atomic slot and counts downstream demand. Every value, request,
 * completion or error then calls drain, whose inherited AtomicInteger counter lets only one thread
 * emit downstream at a time.
 */
package app.reactive;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.BackpressureHelper;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * 只保留最后一个元素，直到下游消耗
 */
public final class LatestOperator<T> extends AbstractFlowableWithUpstream<T, T> {
    public LatestOperator(Flowable<T> source) {
        super(source);
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> subscriber) {
        source.subscribe(new LatestSubscriber<>(subscriber));
    }

    static final class LatestSubscriber<T> extends AtomicInteger implements FlowableSubscriber<T>, Subscription {

        final Subscriber<? super T> downstream;
        final AtomicLong requested = new AtomicLong();
        /**
         * One-slot holder that onNext overwrites: with no demand, A, B and C arriving in turn
         * leave only C, and a later request(1) delivers just C.
         */
        final AtomicReference<T> queue = new AtomicReference<>();
        volatile boolean done;
        /**
         * Written before the volatile done flag, so a drain that reads done as true also sees the
         * error.
         */
        Throwable error;

        Subscription upstream;

        volatile boolean cancelled;

        LatestSubscriber(Subscriber<? super T> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onComplete() {
            done = true;
            drain();
        }

        @Override
        public void onError(Throwable throwable) {
            error = throwable;
            done = true;
            drain();
        }

        @Override
        public void cancel() {
            if (!cancelled) {
                cancelled = true;
                upstream.cancel();
                // Clears the slot only if no drain is running; otherwise the running drain sees
                // cancelled and clears it itself.
                if (getAndIncrement() == 0) {
                    queue.lazySet(null);
                }
            }
        }

        @Override
        public void request(long n) {
            if (SubscriptionHelper.validate(n)) {
                BackpressureHelper.add(requested, n);
                drain();
            }
        }

        @Override
        public void onNext(T t) {
            queue.lazySet(t);
            drain();
        }

        @Override
        public void onSubscribe(Subscription subscription) {
            if (SubscriptionHelper.validate(this.upstream, subscription)) {
                this.upstream = subscription;

                downstream.onSubscribe(this);

                subscription.request(Long.MAX_VALUE);
            }
        }

        /**
         * Cancellation always ends draining. An error ends it at once and discards an undelivered
         * value, while plain completion waits until the slot is empty, so the last value still
         * reaches downstream first.
         */
        boolean checkTerminated(boolean d, boolean empty, Subscriber<?> a, AtomicReference<T> q) {
            if (cancelled) {
                q.lazySet(null);
                return true;
            }

            if (d) {
                Throwable e = error;
                if (e != null) {
                    q.lazySet(null);
                    a.onError(e);
                    return true;
                } else if (empty) {
                    a.onComplete();
                    return true;
                }
            }

            return false;
        }

        void drain() {
            if (getAndIncrement() != 0) {
                return;
            }

            int missed = 1;
            final Subscriber<? super T> a = downstream;
            final AtomicLong r = requested;
            final AtomicReference<T> q = queue;

            do {
                long e = 0L;

                while (e != r.get()) {
                    boolean d = done;

                    // Taking the value with getAndSet empties the slot, so each value is delivered
                    // at most once.
                    T v = q.getAndSet(null);
                    boolean empty = v == null;

                    if (checkTerminated(d, empty, a, q)) {
                        return;
                    }

                    if (empty) {
                        break;
                    }

                    a.onNext(v);

                    e++;
                }

                // With demand used up, this only peeks at the slot, so a pending value is kept for
                // the next request while completion or error can still be signalled.
                if (e == r.get()) {
                    boolean d = done;
                    boolean empty = q.get() == null;

                    if (checkTerminated(d, empty, a, q)) {
                        return;
                    }
                }

                if (e != 0) {
                    BackpressureHelper.produced(r, e);
                }

                // Subtracts the passes handled; a non-zero result means another signal arrived
                // meanwhile, so the loop runs again.
                missed = addAndGet(-missed);
            } while (missed != 0);
        }
    }
}
