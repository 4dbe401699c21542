/*
 * Loads per-module version strings from the app's "hspsdk_version" XML resource into a static
 * insertion-ordered map, and takes the SDK version from the module named HSPSDK, matched ignoring
 * case. initialize must run first: until then both version getters return null and the map is
 * empty. If the resource is absent, has no HSPSDK entry, or parsing fails before that entry is
 * read, the built-in constant is used instead. The platform version is the SDK version cut to its
 * first two dot-separated parts.
 */
package com.ixrorio.hsp.core;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.ixrorio.hsp.util.Log;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * HSPVersion 를 통해서 HSP 버전 정보를 획득한다.<br>
 * initialize() 호출 시점에 "hspsdk_version" xml 리소스에서 모듈별 버전 정보를 읽는다.<br>
 */
public class HSPVersion {

	private static final String TAG = "HSPVersion";
	private static final String HSP_SDK_VERSION = "2.64.0";
	private static String sHSPPlatformVersion;
	private static String sHSPVersion;	// hsp plugin version
	/**
	 * The map is never cleared, so calling initialize again adds to it. A repeated module name
	 * replaces the old value but keeps its first position. getVersions returns this live map.
	 */
	private static Map<String, String> sVersionMap = new LinkedHashMap<String, String>();

	public static void initialize(Context context) {

		if (!loadVersion(context)) {
			// 버전 정보 획득이 실패할 경우에는 소스 버전 사용
			sHSPVersion = HSP_SDK_VERSION;
			sHSPPlatformVersion = getPlatformVersion(sHSPVersion);
		}
		Log.d(TAG, "HSP Version: "+ sHSPVersion);
		Log.d(TAG, "HSP Platform Version: "+ sHSPPlatformVersion);
	}

	public static String getHSPVersion() {
		return sHSPVersion;
	}

	public static String getHSPPlatformVersion() {
		return sHSPPlatformVersion;
	}

	public static Map<String, String> getVersions() {
		return sVersionMap;
	}

	static String getVersion(String name) {
		return sVersionMap.get(name);
	}

	private static boolean loadVersion(Context context) {

		Resources resources = context.getResources();

		boolean bHSP = false;

		// load "hspsdk_version" xml resource
		int id = resources.getIdentifier("hspsdk_version", "xml", context.getPackageName());
		// getIdentifier returns 0 when the app has no such resource, so bHSP stays false and
		// initialize falls back.
		if (id != 0) {
			XmlResourceParser parser = resources.getXml(id);
			try {
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							if (parser.getName().equalsIgnoreCase("module")) {
								String module = parser.getAttributeValue(null, "name");
								String version = parser.getAttributeValue(null, "version");
								sVersionMap.put(module, version);
								Log.d(TAG, "Version name=" +module+ ", version="+ version);
								// bHSP is set only after getPlatformVersion returns, so an
								// exception thrown while handling this entry still leads to the
								// fallback.
								if ("HSPSDK".equalsIgnoreCase(module)) {
									sHSPVersion = version;
									sHSPPlatformVersion = getPlatformVersion(version);
									bHSP = true;
								}
							}
							break;
					}
					eventType = parser.next();
				}
			} catch (XmlPullParserException e) {
				Log.e(TAG, e.toString(), e);
			} catch (IOException e) {
				Log.e(TAG, e.toString(), e);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			} finally {
				if (parser != null) {
					parser.close();
				}
			}
		}

		return bHSP;
	}

	/**
	 * Example: in "2.64.0" the dots are at index 1 and 4, giving "2.64". "2.64" and "3" have no
	 * second dot, so they are returned unchanged.
	 */
	private static String getPlatformVersion(String hspVersion) {
		String version = null;

		int major = hspVersion.indexOf('.');
		if (major != -1) {
			int minor = hspVersion.indexOf('.', major+1);
			if (minor != -1)
				version = hspVersion.substring(0, minor);
		}

		if (version == null) {
			version = hspVersion;
		}
		return version;
	}
}
