/*
 * Converts WParam objects and WParam lists to and from JSON through two shared Gson instances that
 * differ only in which custom WParam adapters they register. Both format dates as yyyy/MM/dd
 * HH:mm:ss; the case variant serves a single WParam only.
 */
package drarefen.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import drarefen.vo.WParam;

public class Json2Utils 
{
	/**
	 * Registers a deserializer and a serializer for WParam plus a deserializer for List<WParam>; a
	 * created Gson is immutable, so one shared instance serves all threads.
	 */
	public static final Gson normalBuilder = new GsonBuilder().setDateFormat("yyyy/MM/dd HH:mm:ss")
			.registerTypeAdapter(new TypeToken<WParam>(){}.getType(), new WParamDeserializer())
			.registerTypeAdapter(new TypeToken<List<WParam>>(){}.getType(), new WParamListDeserializer())
			.registerTypeAdapter(new TypeToken<WParam>(){}.getType(), new WParamSerializer())
			.create();
	
	public static final Gson caseBuilder = new GsonBuilder().setDateFormat("yyyy/MM/dd HH:mm:ss")
			.registerTypeAdapter(new TypeToken<WParam>(){}.getType(), new WParamCaseDeserializer())
			.registerTypeAdapter(new TypeToken<List<WParam>>(){}.getType(), new WParamListCaseDeserializer())
			.registerTypeAdapter(new TypeToken<WParam>(){}.getType(), new WParamCaseSerializer())
			.create();
	
	public static String toCaseJsonString(WParam data)
	{
		return caseBuilder.toJson(data);
	}
	
	public static String toJsonString(WParam data)
	{
		return normalBuilder.toJson(data);
	}
	
	public static String toJsonString(List<WParam> list)
	{
		return normalBuilder.toJson(list);
	}
	
	public static WParam jsonToWParam(String jsonString)
	{
		// The TypeToken passes the full WParam type so the registered deserializer is chosen.
		return normalBuilder.fromJson(jsonString, new TypeToken<WParam>(){}.getType());
	}
	
	public static List<WParam> jsonToWParamList(String jsonString)
	{
		return normalBuilder.fromJson(jsonString, new TypeToken<List<WParam>>(){}.getType());
	}
	
	public static WParam jsonToCaseWParam(String jsonString)
	{
		return caseBuilder.fromJson(jsonString, new TypeToken<WParam>(){}.getType());
	}

}
