/*
 * Holds two event streams. post reaches only the current subscribers of asObservable. postSticky
 * goes to a stream that also replays its latest event to each new subscriber of
 * asStickyObservable.
 */
package com.velsarel.android.app.gpxviewer.bus;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class RxBus {

    private PublishSubject<Object> mEventsSubject;
    private BehaviorSubject<Object> mStickyEventsSubject;

    public RxBus() {
        mEventsSubject = PublishSubject.create();
        mStickyEventsSubject = BehaviorSubject.create();
    }

    public Observable<Object> asObservable() {
        return mEventsSubject;
    }

    public Observable<Object> asStickyObservable() {
        return mStickyEventsSubject;
    }

    public void post(@NonNull Object event) {
        mEventsSubject.onNext(event);
    }

    public void postSticky(@NonNull Object event) {
        mStickyEventsSubject.onNext(event);
    }

    /**
     * Overwrites the retained sticky event with an EmptyEvent, so later subscribers get that
     * marker instead of the last real event.
     */
    public void removeStickyEvent() {
        mStickyEventsSubject.onNext(new EmptyEvent());
    }

    public class EmptyEvent {
        private EmptyEvent() {}
    }
}
