/*
 * Gson serializer that writes a WParam as a JSON object with one member per key of getMap(). Each
 * value is read through getCase and serialized by its runtime class. Null values are written as an
 * empty string, not JSON null.
 */
package drarefen.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Iterator;

import drarefen.vo.WParam;

class WParamCaseSerializer implements JsonSerializer<WParam> {
 
    @Override
    public JsonElement serialize(WParam src, Type typeOfSrc,
                                 JsonSerializationContext context) {
    	
    	
    	JsonObject jsonObject = new JsonObject();
    	Iterator<String> keys = src.getMap().keySet().iterator();
        while(keys.hasNext()){
        	String key = keys.next();
        	Object value = src.getCase(key);
        	if (value == null){
        		value = "";
        		// value.getClass() needs a non-null value, which is why the empty string is put in
        		// first.
        		JsonElement jsonElement = context.serialize(value, value.getClass());
        		jsonObject.add(key, jsonElement);
        	}else{
        		JsonElement jsonElement = context.serialize(value, value.getClass());
            	jsonObject.add(key, jsonElement);
        	}	
        }
        return jsonObject;
    	
    	
    }
}
