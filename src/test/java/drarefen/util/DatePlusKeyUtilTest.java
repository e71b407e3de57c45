/*
 * Tests the DatePlus parsing and formatting helpers, including concurrent use of string2Date, and
 * the KeyUtil generators and SSO token check.
 */
package drarefen.util;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class DatePlusKeyUtilTest {

    @Test
    void dateHelpers() throws Exception {
        Timestamp t = new Timestamp(DatePlus.string2Date("2024/05/06 10:11:12").getTime());
        assertEquals(2024, DatePlus.getYear(t));
        assertEquals(5, DatePlus.getMonth(t));
        assertEquals(6, DatePlus.getDate(t));
        assertEquals(10, DatePlus.getHour(t));
        assertEquals(11, DatePlus.getMin(t));
        assertEquals(12, DatePlus.getSec(t));
        // string2Date without a pattern accepts the slash form used above and returns null for a
        // dashed date rather than throwing.
        assertNull(DatePlus.string2Date("2024-05-06"));
        assertEquals("2024-05-06", DatePlus.date2DateString(DatePlus.string2Date("20240506", "yyyyMMdd"), "yyyy-MM-dd"));
        assertEquals("1970/01/01", DatePlus.long2DateString(0, "yyyy/MM/dd"));
        // The start and end timestamps fall on the first and last second of a day.
        assertEquals("00:00:00", DatePlus.date2DateString(DatePlus.getStartTimestamp(), "HH:mm:ss"));
        assertEquals("23:59:59", DatePlus.date2DateString(DatePlus.getEndTimestamp(), "HH:mm:ss"));

        // string2Date shares one formatter between threads
        List<Callable<Boolean>> parses = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Each task gets a distinct date, e.g. i = 0 gives 2010/01/10 10:20:30 and i = 7 gives
            // 2017/08/17 17:27:37, so a value mixed up between threads fails the round trip.
            String text = "20" + (10 + i) + "/0" + (1 + i) + "/1" + i + " 1" + i + ":2" + i + ":3" + i;
            parses.add(() -> {
                for (int n = 0; n < 500; n++) {
                    Date d = DatePlus.string2Date(text);
                    // Any null or mismatched round trip in the 500 tries makes the task report
                    // false instead of throwing.
                    if (d == null || !text.equals(DatePlus.date2DateString(d, "yyyy/MM/dd HH:mm:ss"))) return false;
                }
                return true;
            });
        }
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            for (Future<Boolean> ok : pool.invokeAll(parses)) {
                assertTrue(ok.get());
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void keysAndTokens() {
        assertTrue(KeyUtil.genLen8Key().matches("[A-Za-z0-9]{8}"));
        assertTrue(KeyUtil.genVerifyCode().matches("[0-9]{5}"));
        String token = KeyUtil.genSSOTkId("user1");
        assertTrue(KeyUtil.validSSOTkId(token, "user1"));
        assertFalse(KeyUtil.validSSOTkId(token, "user2"));
        // A token without a dash is rejected.
        assertFalse(KeyUtil.validSSOTkId("nodash", "user1"));
        // a token made without the secret key, from the plain checksum, is refused
        String uuid = token.substring(0, token.indexOf('-'));
        assertFalse(KeyUtil.validSSOTkId(uuid + "-" + KeyUtil.genCheckSum(uuid, "user2"), "user2"));
    }
}
