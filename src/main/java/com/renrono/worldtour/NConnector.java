/*
 * Static bridge between Java code and a Unity scene. SetUnityReceiveComponentPath stores the
 * target name, and SendToUnity passes it to UnityPlayer.UnitySendMessage together with a method
 * name and a string argument. The same stored name also serves as the log tag. getIPAddress
 * resolves a host name and returns its first address as text, or "" when lookup fails.
 */
package com.renrono.worldtour;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NConnector {

	public static void SetUnityReceiveComponentPath(String _tag_component)
	{
		TagComponet = _tag_component;
	}
	
	public static void ConnectTestStatic(String _param)
	{
		Log.d(TagComponet, "NConnector::ConnectTest("+_param+")");
	}
	
	public static String ConnectTestRStringStatic(String _param)
	{
		Log.d(TagComponet, "NConnector::ConnectTest("+_param+") return " + _param);
		SendToUnity("ReceiveTest", _param); //추가 인자값 전송 예시.
		return _param;
	}
	
	static void SendToUnity(String Func, String Param)
	{
		Log.d("Unity", String.format("NConnector::SendToUnity() => %s(%s)", Func, Param));
		UnityPlayer.UnitySendMessage(TagComponet, Func, Param);
	}
	
	/**
	 * Starts as "", so sends made before SetUnityReceiveComponentPath is called target an empty
	 * name.
	 */
	private static String TagComponet = "";

	public static String getIPAddress(String hostURL)
	{
		Log.d("Unity", hostURL);
		String ipAddress = "";

		try	{
			ipAddress =  getIPAddressImpl(hostURL);
		} catch (UnknownHostException e) {
			Log.d("Unity", e.toString());
			e.printStackTrace();		
		}
		
		return ipAddress;
	}

	private static String getIPAddressImpl(String hostURL) throws UnknownHostException
	{
		Log.d("Unity", hostURL);
		
		String ipAddress = "";
		// getAllByName throws UnknownHostException for an unresolvable name. getIPAddress catches
		// it and returns "".
		InetAddress addressList[] = InetAddress.getAllByName(hostURL);
		int nAddressCount = addressList == null ? 0 : addressList.length;
		
		Log.d("Unity", String.format("InetAddress count %s", nAddressCount));
	       
		if(nAddressCount > 0)
		{
			for(int i = 0; i < nAddressCount; i++)
			{
				Log.d("Unity", String.format("hostName %s, address %s", addressList[i].getHostName(), addressList[i].getHostAddress()));
			}
	        
			// Only the first resolved address is returned; the others are just logged.
			ipAddress = addressList[0].getHostAddress();
		}
		
		return ipAddress;
	}

}
