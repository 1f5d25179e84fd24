// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.uimanager.events;

/** A view event that dispatches itself to JavaScript. */
public abstract class Event<T extends Event> {
    private final int viewTag;

    protected Event(int viewTag) {
        this.viewTag = viewTag;
    }

    public final int getViewTag() {
        return viewTag;
    }

    public abstract String getEventName();

    public short getCoalescingKey() {
        return 0;
    }

    public abstract void dispatch(RCTEventEmitter rctEventEmitter);
}
