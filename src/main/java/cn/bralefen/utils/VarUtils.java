package cn.bralefen.utils;

import java.util.List;
import java.util.Map;

import teltabex.applib.api.aO;
import teltabex.applib.api.bC;
import teltabex.applib.api.bt;
import teltabex.applib.api.ds;
import teltabex.applib.api.eg;

public class VarUtils {
	/**
	 * Only static helpers; the private constructor blocks instantiation.
	 */
	private VarUtils() {};
	
	public static Map createStruct(){
		return bt.G();
	}
	public static List createArray(){
		return aO.d_();
	}
	public static String encodeCoremailData(Object data){
		return ds.a(bC.b(data));
	}
	public static Object decodeCoremailData(String base64){
		return ds.b(base64).k();
	}
	public static String simpleURLEncode(String str){
		// Null input returns null directly, so eg.a only ever receives a non-null string.
		return (null == str)?null:eg.a(str);
	}
}
