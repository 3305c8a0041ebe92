/*
 * Checks that HttpPoster.post returns -2 when the request fails, and that XorCodec with the same
 * key restores the text it encoded.
 */
package com.zenrevo.crash;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HttpPosterTest {

    @Test
    public void postReturnsMinusTwoWhenTheRequestCannotBeMade() {
        assertEquals(-2, new HttpPoster().post("http://localhost/", "log", new byte[]{1, 2}));
    }

    @Test
    public void xorEncodeThenDecodeGivesTheTextBack() {
        byte[] encoded = XorCodec.encode("crash log".getBytes(), "key");
        assertEquals("crash log", XorCodec.decodeString(encoded, "key"));
    }
}
