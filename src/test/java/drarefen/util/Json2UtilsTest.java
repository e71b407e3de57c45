/*
 * Round-trips WParam objects and lists through Json2Utils. The plain methods lower-case keys when
 * reading and turn whole numbers into Long and fractions into Double. Nested objects and arrays
 * come back as WParam, WParam lists or lists. The case methods keep keys exactly as written.
 */
package drarefen.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import drarefen.vo.WParam;

class Json2UtilsTest {

    @Test
    void wparamAndListRoundTrips() {
        WParam pm = new WParam().addAll("Name", "amy", "qty", 3, "rate", 2.5, "none", null, "tags", Arrays.asList("a", "b"));
        WParam back = Json2Utils.jsonToWParam(Json2Utils.toJsonString(pm));
        assertEquals("amy", back.getString("name"));
        assertEquals(3L, back.get("qty"));
        assertEquals(2.5, back.get("rate"));
        // A null value comes back as an empty string, just as the whole number 3 above comes back
        // as a Long.
        assertEquals("", back.get("none"));
        assertEquals(Arrays.asList("a", "b"), back.get("tags"));
        // WParam.toString is expected to produce the same JSON as toJsonString.
        assertEquals(pm.toString(), Json2Utils.toJsonString(pm));

        List<WParam> list = Json2Utils.jsonToWParamList(Json2Utils.toJsonString(Arrays.asList(pm, new WParam().addAll("qty", 4))));
        assertEquals(2, list.size());
        assertEquals(4, list.get(1).getInt("qty"));
        WParam nested = Json2Utils.jsonToWParam("{\"rows\":[{\"A\":1},{\"A\":2}],\"n\":{\"B\":true}}");
        // Objects inside an array become a WParam list, and their keys are lower-cased too: A is
        // read as a.
        assertEquals(2, nested.getWParamList("rows").get(1).getInt("a"));
        assertEquals(Boolean.TRUE, nested.getWParam("n").get("b"));

        // negative fractions stay decimal; arrays of decimals, booleans or arrays are read as they are
        WParam values = Json2Utils.jsonToWParam("{\"neg\":-2.5,\"nums\":[1.0,2.5],\"rates\":[0.5,1],\"flags\":[true,false],\"grid\":[[1],[2]]}");
        assertEquals(-2.5, values.get("neg"));
        // Element types are kept per element: 1.0 becomes the Long 1 while 2.5 stays a Double.
        assertEquals(Arrays.asList(1L, 2.5), values.get("nums"));
        assertEquals(Arrays.asList(0.5, 1L), values.get("rates"));
        assertEquals(Arrays.asList(true, false), values.get("flags"));
        assertEquals(Arrays.asList(Arrays.asList(1L), Arrays.asList(2L)), values.get("grid"));
    }

    @Test
    void caseVariantsKeepKeys() {
        WParam pm = new WParam().addCase("UserName", "amy");
        String json = Json2Utils.toCaseJsonString(pm);
        assertEquals("{\"UserName\":\"amy\"}", json);
        WParam back = Json2Utils.jsonToCaseWParam(json);
        assertEquals("amy", back.getCaseString("UserName"));
        // A case-keeping WParam does not find the key under its lower-case form.
        assertNull(back.get("username"));
        // caseBuilder is used directly as a Gson instance, and it also keeps key case inside a
        // list.
        List<WParam> list = Json2Utils.caseBuilder.fromJson("[{\"UserName\":\"b\"}]", new com.google.gson.reflect.TypeToken<List<WParam>>() {}.getType());
        assertEquals("b", list.get(0).getCaseString("UserName"));
        // Reading the same JSON with the plain method lower-cases the key.
        assertEquals("amy", Json2Utils.jsonToWParam(json).getString("username"));
        WParam values = Json2Utils.jsonToCaseWParam("{\"Neg\":-2.5,\"Rates\":[0.5,1],\"Nums\":[1,2.5]}");
        assertEquals(-2.5, values.getCase("Neg"));
        assertEquals(Arrays.asList(0.5, 1L), values.getCase("Rates"));
        assertEquals(Arrays.asList(1L, 2.5), values.getCase("Nums"));
    }
}
