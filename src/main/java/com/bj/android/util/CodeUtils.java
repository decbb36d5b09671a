/*
 * Static helpers for an Android app that fetch URLs as text, load bitmaps from disk or the
 * network, redraw bitmaps onto fixed-size canvases, copy a raw resource to a file, test strings
 * and collections, and encode or decode URL components. The only shared state is the static bitmap
 * cache, which getDiskBitmap and returnBitMap both read and fill, and ENCODING, which the
 * one-argument encode and decode overloads read. The network methods block until done or timed
 * out, and they report failure by logging and returning an empty string or null rather than
 * throwing.
 */
package com.bj.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeUtils{

	/**
	 * Default charset for the one-argument encodeURIComponent and decodeURIComponent; it is public
	 * and not final, so reassigning it changes both defaults for every later call.
	 */
	public static String ENCODING="UTF-8";
	/**
	 * Holds paths from getDiskBitmap and URLs from returnBitMap as keys in one map; nothing in
	 * this class removes entries, so each cached bitmap stays referenced for the life of the
	 * class.
	 */
	private static Map<String,Bitmap> bitmapMap=new HashMap<String,Bitmap>();
	/**
	 * 访问指定网址并返回结果字符串
	 * @param url
	 * @param param 如果不需要传参数，这里传null即可
	 * @return
	 */
	public static String getUrl(String url,StringBuffer param) {
		URL httpurl;
		HttpURLConnection connection=null;
		InputStream is = null;
		String result = "";
		StringBuffer strBuffer2 = null;
		BufferedReader reader = null;
		try {
			httpurl = new URL(url);
			connection = (HttpURLConnection) httpurl.openConnection();
			connection.setDoOutput(true);
			connection.setReadTimeout(60000);
			connection.setConnectTimeout(60000);
			// A non-empty param makes the request a POST whose body is param's text encoded with
			// the platform default charset; with null or empty param no method is set and no body
			// is written.
			if(param!=null&&param.length()>0){
				connection.setRequestMethod("POST");
				OutputStream out = connection.getOutputStream();
				out.write(param.toString().getBytes());
			}
			connection.connect();
			is = connection.getInputStream();
			reader = new BufferedReader(
					new InputStreamReader(
							 is));
				String strRead = "";
				strBuffer2 = new StringBuffer();
				// readLine drops line terminators, so a body of "a\nb" comes back as "ab"; the
				// reader also decodes with the platform default charset.
				while ((strRead = reader.readLine()) != null) {
					strBuffer2.append(strRead);
				}
				result = strBuffer2.toString();
				reader.close();
				is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Returns "" after a malformed URL, a connection failure or an HTTP error status
		// (getInputStream throws IOException for those), so callers cannot tell these apart from
		// an empty body.
		return result;
	}
	
	/**
	 * 访问指定网址并返回结果字符串
	 * @param url
	 * @return
	 */
	public static String getUrl(String url) {
		URL httpurl;
		InputStream is = null;
		String result = "";
		StringBuffer strBuffer2 = null;
		BufferedReader reader = null;
		try {
			httpurl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) httpurl.openConnection();
			// Unlike the two-argument form, this never sets a method or writes a body, and it
			// gives up after 10 seconds instead of 60.
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
			connection.connect();
			is = connection.getInputStream();
			reader = new BufferedReader(
					new InputStreamReader(
							 is));
				String strRead = "";
				strBuffer2 = new StringBuffer();
				while ((strRead = reader.readLine()) != null) {
					strBuffer2.append(strRead);
				}
				result = strBuffer2.toString();
				reader.close();
				is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	
	
	/**
	 * 拷贝本地资源中的数据库到指定目录
	 * @param context
	 * @param resId
	 * @param toPath
	 */
	public static void copyResourcesToDB(Context context, int resId, String toPath) {
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = context.getResources().openRawResource(resId);
			// FileOutputStream truncates an existing file at toPath. A failure part-way is logged
			// and the incomplete file removed.
			outputStream = new FileOutputStream(toPath);
			int len = -1;
			// Copies in 1 MB chunks; read returns -1 at end of stream, which ends the loop.
			byte[] buf = new byte[1024 * 1024];
			while ((len = inputStream.read(buf)) > 0) {
				outputStream.write(buf, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (outputStream != null) {
				new File(toPath).delete();
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
	
	
	/**
	 * 获取指定尺寸的图
	 * 
	 * @param w
	 * @param h
	 * @param bitmap
	 * @return
	 */
	public static Bitmap createPhoto(int w, int h, Bitmap bitmap) {
		// Stretches the whole bitmap to exactly w by h, ignoring its aspect ratio, so a 200x100
		// bitmap drawn at 50x50 is squeezed horizontally.
		Drawable d = new BitmapDrawable(bitmap);
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		d.setBounds(0, 0, w, h);
		// Drawing goes into an offscreen layer that restore() then composites onto output.
		canvas.saveLayer(null, null, Canvas.MATRIX_SAVE_FLAG
				| Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		d.draw(canvas);
		canvas.restore();
		return output;
	}

	/**
	 * Fits photograph inside width by height keeping its aspect ratio, shrinking but never
	 * enlarging, and centres it on a new bitmap of exactly that size whose uncovered area stays
	 * transparent.
	 */
	public static Bitmap createFramedPhoto(int width, int height,
			Bitmap photograph) {
		int photoHeight = photograph.getHeight();
		int photoWidth = photograph.getWidth();
		// The height is clamped first, then the width, so both limits hold; e.g. 400x200 into
		// 100x100 becomes 200x100, then 100x50, giving offsetY 25 and bounds (0,25,100,75).
		if (photoHeight > height) {
			photoWidth = (int) ((float) height / photoHeight * photoWidth);
			photoHeight = height;
		}
		if (photoWidth > width) {
			photoHeight = (int) ((float) width / photoWidth * photoHeight);
			photoWidth = width;
		}
		int offsetX = 0;
		// An odd gap rounds down, so the spare pixel falls on the right or bottom edge.
		if (width - photoWidth != 0) {
			offsetX = (width - photoWidth) / 2;
		}
		int offsetY = 0;
		if (height - photoHeight != 0) {
			offsetY = (height - photoHeight) / 2;
		}
		Drawable d = new BitmapDrawable(photograph);
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		d.setBounds(offsetX, offsetY, photoWidth + offsetX, photoHeight
				+ offsetY);
		canvas.saveLayer(null, null, Canvas.MATRIX_SAVE_FLAG
				| Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		d.draw(canvas);
		canvas.restore();
		return output;
	}

	public static Bitmap getDiskBitmap(String pathString) {
		// Only successful decodes are cached; a missing or undecodable file returns null and is
		// tried again on the next call.
		Bitmap btp = bitmapMap.get(pathString);
		if(btp!=null){
			return btp;
		}
		try {
			File file = new File(pathString);
			if (file.exists()) {
				btp =  BitmapFactory.decodeFile(pathString);
			}
		} catch (Exception e) {

		}
		if(btp!=null){
			bitmapMap.put(pathString, btp);
		}
		return btp;
	}

	/**
	 * Keeps no cache, unlike returnBitMap, so every call downloads again; any exception is logged
	 * and yields null, and the connection is disconnected on every path.
	 */
	public static Bitmap getBitmapByUrl(String s) {
		HttpURLConnection httpurlconnection = null;
		InputStream inputstream = null;
		try {
			httpurlconnection = (HttpURLConnection) (new URL(s))
					.openConnection();
			httpurlconnection.setReadTimeout(30000);
			httpurlconnection.setConnectTimeout(30000);
			httpurlconnection.setDoInput(true);
			httpurlconnection.connect();
			Bitmap bitmap = BitmapFactory.decodeStream((inputstream = httpurlconnection
					.getInputStream()));
			return bitmap;
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			try {
				if (inputstream != null)
					inputstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpurlconnection != null)
				httpurlconnection.disconnect();
		}
		return null;
	}

	public static Bitmap returnBitMap(String url) {
		Bitmap bm = bitmapMap.get(url);
		if(bm!=null){
			return bm;
		}
		URL myFileUrl = null;
		// Only MalformedURLException and IOException are handled here; a malformed URL gives null.
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bm = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed download or decode stores null under url; because the lookup above treats null
		// as a miss, the next call tries again.
		bitmapMap.put(url, bm);
		return bm;
	}

	/**
	 * 判断字符串是否为数字
	 * 判定规则：可包含0-9字符、负号、小数点
	 * @param value
	 * @return
	 */
	public static boolean isNumber(String value){
		if(isEmpty(value))return false;
		// Accepts "12", "-5", "3.14", ".5" and "-.5", but rejects "5." (a digit must follow the
		// point), "+5", "1e3" and " 5", since the value is not trimmed before matching.
		String reg = "(-|[0-9])?[0-9]*(\\.?)[0-9]+";   //数字格式：可扩展，规则见Pattern类
		Pattern pattern = Pattern.compile(reg);  
		Matcher match = pattern.matcher(value);
        if(match.matches()==false){
        	return false;
        }else{
        	return true;
        }
	}
	
	/**
	 * 判断字符串是否为空
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str){
        // Whitespace-only strings count as empty, because trim strips leading and trailing
        // characters up to U+0020.
        return (str == null || str.trim().equals(""));
	}
	
	/**
	 * 判断字符串是否不是空
	 * @param str
	 * @return
	 */
	public static boolean isNotEmpty(String str){
        return (str != null && !str.trim().equals(""));
	}
	
	
	/**
	 * 判断Collection是否为空
	 * @param c
	 * @return
	 */
	public static boolean isEmpty(Collection c){
        return (c == null || c.isEmpty());
	}
	
	/**
	 * 判断Collection是否不是空
	 * @param c
	 * @return
	 */
	public static boolean isNotEmpty(Collection c){
        return (c != null && !c.isEmpty());
	}
	
	/**
	 * 对url进行编码
	 * @param str
	 * @return
	 */
	public static String encodeURIComponent(String str){
		return encodeURIComponent(str,ENCODING);
	}
	
	/**
	 * 对url进行编码
	 * @param str
	 * @param charset
	 * @return
	 */
	public static String encodeURIComponent(String str,String charset){
		// null encodes as the empty string; with an unsupported charset the exception is swallowed
		// and str goes on unencoded to the replacement below.
		if(str ==null)str="";
		try {
			str = URLEncoder.encode(str, charset);
		} catch (Exception e) {}
		// URLEncoder writes a space as '+' and a literal '+' as %2B, which stays, so that the server
		// does not read it as a space. Example: "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
		str = str.replaceAll("\\+", "%20");
    	return str;
	}
	
	/**
	 * 对url特殊字符串进行解码
	 * @param str
	 * @return
	 */
	public static String decodeURIComponent(String str){
		return decodeURIComponent(str,ENCODING);
	}
	
	/**
	 * 对url特殊字符串进行解码
	 * @param str
	 * @param charset
	 * @return
	 */
	public static String decodeURIComponent(String str,String charset){
    	// str must not be null. %uXXXX escapes are deleted rather than decoded, so "a%u4E2Db"
    	// becomes "ab".
    	str = str.replaceAll("%u[0-9a-fA-F]{4}", "");
    	// This order keeps plus and space distinct: a literal '+' is escaped first, and only then
    	// does %20 become '+', which URLDecoder reads as a space; "a%20b+c" becomes "a%20b%2Bc",
    	// then "a+b%2Bc", then "a b+c". Swapping the two lines would turn encoded spaces into plus
    	// signs.
    	str = str.replaceAll("\\+", "%2B");
		str = str.replaceAll("%20", "+");
    	try {
			// A malformed escape such as "%zz" or an unsupported charset is swallowed, and the
			// string is returned as it stood after the replacements above.
			str = URLDecoder.decode(str, charset);
		} catch (Exception e) {}
    	return str;
	}
}
