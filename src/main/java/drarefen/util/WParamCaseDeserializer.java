package drarefen.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import drarefen.vo.WParam;

class WParamCaseDeserializer implements JsonDeserializer<WParam> {


    @Override
    @SuppressWarnings("unchecked")
    public WParam deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The top level must be a JSON object. An array or primitive fails this cast with
        // ClassCastException.
        return (WParam) this.read(json);
    }

    // 递归把 JsonElement 转成 WParam、List 或基本类型，JsonNull 返回 null
    @SuppressWarnings("unchecked")
    public Object read(JsonElement in) {
        // The list type follows the first element. String and number lists cast every element, so
        // those arrays must be homogeneous. An empty array becomes an empty list.
        if (in.isJsonArray()) {

            JsonArray arr = in.getAsJsonArray();
            if(arr.size() == 0){
                return new ArrayList<String>();
            }
            Object first = read(arr.get(0));

            if(first instanceof String){
                List<String> list = new ArrayList<String>();
                for (JsonElement anArr : arr) {
                    list.add((String) read(anArr));
                }
                return list;
            }
            if(first instanceof Integer){
                List<Integer> list = new ArrayList<Integer>();
                for (JsonElement anArr : arr) {
                    list.add((Integer) read(anArr));
                }
                return list;
            }

            // Whole and decimal numbers may share an array, so a Long first element gives a list of
            // numbers.
            if(first instanceof Long){
                List<Number> list = new ArrayList<Number>();
                for (JsonElement anArr : arr) {
                    list.add((Number) read(anArr));
                }
                return list;
            }

            // Any other first element, including null, leads here: objects, decimals, booleans and
            // nested arrays are kept as read.
            List<Object> list = new ArrayList<Object>();
            for (JsonElement anArr : arr) {
                list.add(read(anArr));
            }
            return list;

        } else if (in.isJsonObject()) {
            WParam map = new WParam();
            JsonObject obj = in.getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entitySet = obj.entrySet();
            for (Map.Entry<String, JsonElement> entry : entitySet) {
                // Keys are stored through addCase. This is the only difference from
                // WParamDeserializer.
                map.addCase(entry.getKey(), read(entry.getValue()));
            }
            return map;
        } else if (in.isJsonPrimitive()) {
            JsonPrimitive prim = in.getAsJsonPrimitive();
            if (prim.isBoolean()) {
                return prim.getAsBoolean();
            } else if (prim.isString()) {
                return prim.getAsString();
            } else if (prim.isNumber()) {
                Number num = prim.getAsNumber();
                // Whole numbers such as 3.0 become Long 3, while 2.5 stays Double.
                if (num.doubleValue() == num.longValue())
                    return num.longValue();
                else {
                    return num.doubleValue();
                }
            }
        } else if (in.isJsonNull()) {
            return null;
        }
        return in;
    }


}
