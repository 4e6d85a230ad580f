/*
 * Tests that a page of events whose data is null parses to an empty list rather than null.
 */
package com.cyritro.haascloudfingerprintlock.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    @Test
    public void anEventPageWithoutDataHoldsNoEvents() {
        assertEquals(0, HttpUtil.jsonParseJsonGetHttpEventsResult("{\"total\":0,\"data\":null}").getData().size());
    }
}
