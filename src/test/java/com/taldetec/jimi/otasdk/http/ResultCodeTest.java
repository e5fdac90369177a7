/*
 * Pins down when a server reply counts as success: only a JSON object whose code is 0, whatever
 * else it carries. Another code, a missing code, null and a non-JSON body all give false rather
 * than throw.
 */
package com.taldetec.jimi.otasdk.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultCodeTest {
    @Test
    public void onlyCodeZeroIsSuccess() {
        assertTrue(ResultCode.isSuccess("{\"code\":0}"));
        assertTrue(ResultCode.isSuccess("{\"code\":0,\"data\":[{\"haveNewVersion\":false}]}"));
        assertFalse(ResultCode.isSuccess("{\"code\":1}"));
        assertFalse(ResultCode.isSuccess("{\"data\":[]}"));
        assertFalse(ResultCode.isSuccess(null));
        assertFalse(ResultCode.isSuccess("<html>502 Bad Gateway</html>"));
    }
}
