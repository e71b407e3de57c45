package drarefen.util;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;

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
        assertNull(DatePlus.string2Date("2024-05-06"));
        assertEquals("2024-05-06", DatePlus.date2DateString(DatePlus.string2Date("20240506", "yyyyMMdd"), "yyyy-MM-dd"));
        assertEquals("1970/01/01", DatePlus.long2DateString(0, "yyyy/MM/dd"));
        assertEquals("00:00:00", DatePlus.date2DateString(DatePlus.getStartTimestamp(), "HH:mm:ss"));
        assertEquals("23:59:59", DatePlus.date2DateString(DatePlus.getEndTimestamp(), "HH:mm:ss"));
    }

    @Test
    void keysAndTokens() {
        assertTrue(KeyUtil.genLen8Key().matches("[A-Za-z0-9]{8}"));
        assertTrue(KeyUtil.genVerifyCode().matches("[0-9]{5}"));
        String token = KeyUtil.genSSOTkId("user1");
        assertTrue(KeyUtil.validSSOTkId(token, "user1"));
        assertFalse(KeyUtil.validSSOTkId(token, "user2"));
        assertFalse(KeyUtil.validSSOTkId("nodash", "user1"));
    }
}
