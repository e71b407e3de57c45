/*
 * Covers WParam's typed getters and ParamUtil's number, date, XML and request helpers. The
 * assertions show keys matched without regard to case and the first element taken from an array
 * value. Text that is not a number gives zero or null, and dates are parsed strictly by pattern.
 */
package drarefen.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import drarefen.vo.WParam;

class ParamUtilTest {

    @Test
    void typedGettersAndConversions() {
        WParam pm = new WParam().addAll("Int", "3.9", "arr", new String[] { "5", "6" }, "bad", "x", "big", "12.50", "neg", "-3.9");
        // The getter reads Int under int and truncates 3.9 to 3; the array value gives its first
        // element, 5.
        assertEquals(3, pm.getInt("int"));
        assertEquals(5, pm.getInt("ARR"));
        assertEquals("5", pm.getString("arr"));
        assertEquals("5|6", pm.join("arr", "|"));
        // -3.9 becomes -3, so the long conversion truncates toward zero rather than flooring.
        assertEquals(-3L, pm.getLong("neg"));
        assertEquals(0.0, pm.getDouble("bad"));
        assertEquals(0, pm.getInt("missing"));
        assertEquals(new BigDecimal("12.50"), pm.getBigDecimal("big"));
        assertNull(pm.getBigDecimal("bad"));
        // The expected 1.01 here and 1.15 below hold even though the nearest doubles to 1.005 and
        // 1.15 lie just below those values.
        assertEquals(1.01, ParamUtil.getRound(1.005, 2));
        assertEquals(1.15, ParamUtil.getFloor(1.15, 2));
        // Ceiling to two places lifts 1.231 to 1.24.
        assertEquals(1.24, ParamUtil.getCeil(1.231, 2));
        assertEquals("1,234.50", ParamUtil.getDecimalFormat(1234.5, "#,##0.00"));
        assertTrue(pm.isNumber("big"));
        assertFalse(pm.isInteger("neg"));
    }

    @Test
    void datesParseEachPatternStrictly() {
        WParam pm = new WParam().addAll("d", "20240506", "ts", "20240506101112", "ym", "2024-05", "full", "2024/05/06 10:11:12", "t", "10:11:12", "bad", "2024-13-45");
        assertEquals("2024/05/06 00:00:00", DatePlus.date2DateString(pm.getDate("d"), "yyyy/MM/dd HH:mm:ss"));
        assertEquals("2024/05/06 10:11:12", DatePlus.date2DateString(pm.getTimestamp("ts"), "yyyy/MM/dd HH:mm:ss"));
        // A year and month alone resolve to the first day of that month.
        assertEquals("2024/05/01", pm.getTimeString("ym", "yyyy/MM/dd"));
        assertEquals("20240506101112", pm.getTimeString("full", "yyyyMMddHHmmss"));
        assertEquals("10:11:12", pm.getTime("t").toString());
        assertEquals("10:11", pm.getTimeString("t", "HH:mm"));
        // Month 13, day 45 is rejected instead of rolling over, yet getTimeString returns the
        // original text when it cannot parse.
        assertNull(pm.getDate("bad"));
        assertEquals("2024-13-45", pm.getTimeString("bad", "yyyy/MM/dd"));
        assertEquals("2024/05/06 23:59:59", DatePlus.date2DateString(ParamUtil.getEndTimestampFromString(pm, "ts"), "yyyy/MM/dd HH:mm:ss"));
        // 2024 minus 1911 is 113, so the date becomes 113 followed by 0506, and the year getter
        // returns 113.
        assertEquals("1130506", ParamUtil.getTDateString(pm, "d"));
        assertEquals(113, ParamUtil.getDayTWYear(pm, "d"));
        assertEquals(5, ParamUtil.getDayMonth(pm, "d"));
        assertEquals(10, ParamUtil.getDayHour(pm, "ts"));
    }

    @Test
    void xmlAndRequest() {
        WParam pm = new WParam().addAll("a", "1", "b", "");
        // Without a tag name the root is param and a CRLF follows the opening tag; the empty b is
        // replaced by the given "-".
        assertEquals("<param>\r\n<a>1</a><b>-</b></param>", ParamUtil.toXml(pm, "-"));
        assertEquals("<row>\r\n<a>1</a><b></b></row>", ParamUtil.toXml(pm, "row", ""));

        WParam fromXml = new WParam();
        // Child element names are lower-cased and the text null is stored as an empty string.
        ParamUtil.set(fromXml, XMLUtil.createDocumentFromString("<r><Name>x</Name><v>null</v></r>").getDocumentElement());
        assertEquals("x", fromXml.getString("name"));
        assertEquals("", fromXml.getString("v"));

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("Name", "amy");
        request.addParameter("tag", "a", "b");
        WParam fromRequest = new WParam();
        ParamUtil.set(fromRequest, request);
        assertEquals("amy", fromRequest.getString("name"));
        assertArrayEquals(new String[] { "a", "b" }, fromRequest.getParameterValues("tag"));
        // A single request value is still kept as a one-element array under the lower-cased name.
        assertArrayEquals(new String[] { "amy" }, fromRequest.getParameterValues("name"));
    }
}
