package drarefen.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

import drarefen.vo.WParam;

/**
 * A JSON array of objects as a List of WParam, keys kept as given (WParamCaseDeserializer).
 */
class WParamListCaseDeserializer implements JsonDeserializer<List<WParam>> {
    @Override
    @SuppressWarnings("unchecked")
    public List<WParam> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return (List<WParam>) new WParamCaseDeserializer().read(json);
    }
}
