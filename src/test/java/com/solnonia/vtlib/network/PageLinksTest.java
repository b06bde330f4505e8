/*
 * Builds PageLinks from Link header strings and checks that getNextLink returns the URL marked
 * rel="next". For a null header, a header without a next relation, or text without link parts, it
 * returns an empty string rather than null.
 */
package com.solnonia.vtlib.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The change lists come in pages; the syncs follow the Link header's next link until it is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

    @Test
    public void nextLinkIsFoundAmongTheOtherRelations() {
        // Three relations appear, and only the middle one is next, so page=3 is expected rather
        // than the first or last URL.
        String header = "<http://127.0.0.1:8089/api/assets?changedSince=x&page=1>; rel=\"first\", "
                + "<http://127.0.0.1:8089/api/assets?changedSince=x&page=3>; rel=\"next\", "
                + "<http://127.0.0.1:8089/api/assets?changedSince=x&page=9>; rel=\"last\"";

        assertEquals("http://127.0.0.1:8089/api/assets?changedSince=x&page=3", new PageLinks(header).getNextLink());
    }

    @Test
    public void commasInsideALinkDoNotSplitIt() {
        // The comma in 3,4 sits inside the angle brackets. Splitting the header on every comma
        // would cut this URL in two.
        String header = "<http://h/api/dvir/3,4?from-change-timestamp=y>; rel=\"next\"";

        assertEquals("http://h/api/dvir/3,4?from-change-timestamp=y", new PageLinks(header).getNextLink());
    }

    @Test
    public void theLastPageHasNoNextLink() {
        // Null, a header with only a first relation, and text with no link parts each give "".
        assertEquals("", new PageLinks(null).getNextLink());
        assertEquals("", new PageLinks("<http://h/api/assets?page=1>; rel=\"first\"").getNextLink());
        assertEquals("", new PageLinks("garbage without parts").getNextLink());
    }
}
