/*
 * Static helpers that create empty map and list values, convert Java objects to and from encoded
 * strings through the applib codec, and URL-encode text.
 */
package cn.bralefen.utils;

import java.util.List;
import java.util.Map;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import teltabex.applib.api.AbstractNode;
import teltabex.applib.api.ByteCodec;
import teltabex.applib.api.LookupTable;
import teltabex.applib.api.ValueMap;

public class VarUtils {
	private VarUtils() {};
	
	public static Map createStruct(){
		return ValueMap.newMap();
	}
	public static List createArray(){
		// The asValue(true) result is cast to List, so any non-list result fails at runtime.
		return (List) new LookupTable().asValue(true);
	}
	public static String encodeCoremailData(Object data){
		return ByteCodec.encodeValue(AbstractNode.valueOf(data));
	}
	public static Object decodeCoremailData(String base64){
		return ByteCodec.decodeValue(base64).asValue(true);
	}
	/**
	 * Uses UTF-8 form encoding, so spaces become plus signs.
	 */
	public static String simpleURLEncode(String str){
		// Null input returns null directly, so the encoder only ever receives a non-null string.
		return (null == str)?null:URLEncoder.encode(str, StandardCharsets.UTF_8);
	}
}
