/*
 * Checks that RxBus replays only sticky posts to subscribers that arrive after them. It also
 * checks that removing the sticky event pushes an EmptyEvent to the sticky subscriber. A second
 * test pins two generated drawable ids to literal numbers.
 */
package com.velsarel.android.app.gpxviewer.bus;

import static org.junit.Assert.assertEquals;

import com.velsarel.android.app.gpxviewer.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class RxBusTest {
    @Test
    public void stickyEventsReachLateSubscribersPlainEventsDoNot() {
        RxBus bus = new RxBus();
        bus.post("plain");
        bus.postSticky("sticky");
        List<Object> plain = new ArrayList<>();
        List<Object> sticky = new ArrayList<>();
        bus.asObservable().subscribe(plain::add);
        bus.asStickyObservable().subscribe(sticky::add);
        // Both posts happened before subscribing, so the plain observable delivers nothing, while
        // the sticky one replays its last event.
        assertEquals(0, plain.size());
        assertEquals(List.of("sticky"), sticky);
        bus.removeStickyEvent();
        // The EmptyEvent arrives as the sticky subscriber's second item, after "sticky".
        assertEquals(RxBus.EmptyEvent.class, sticky.get(1).getClass());
    }

    @Test
    public void drawableIdsWrittenAsNumbersKeepTheirValues() {
        // Fails as soon as resource generation gives these drawables other numbers.
        assertEquals(2131231737, R.drawable.ic_visibility_visible);
        assertEquals(2131230966, R.drawable.ic_visibility_hidden);
    }
}
