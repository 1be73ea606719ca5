/*
 * Converts Android signal-strength callbacks into a signal bar level and passes it to a Unity
 * object. setUnityObject must run first: it sets the TelephonyManager and the Unity receiver
 * names. Each onSignalStrengthsChanged call then picks a level from the GSM ASU or the dBm derived
 * from it, based on network type. It stores the level in static sPosition and sends a pipe-joined
 * summary to Unity. The receiver names are static, so all instances share the last values set.
 */
package com.privotix.unityplugin.wifidetective;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

public class MyPhoneStateListener extends PhoneStateListener
{
  private static final String tag = "MyPhoneStateListener";
  /**
   * Last computed level, from 0 up to 5; the LTE branch tops out at 4.
   */
  public static int sPosition = 0;
  private static String mGameObjectName;// 消息的接收者
  private static String mStateCallbackName;// 回调的方法
  private TelephonyManager telephonyManager;
    
  public void setUnityObject(Context context,	String gameObjectName,
		  String callbackName){
	  telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	  mGameObjectName = gameObjectName;
	  mStateCallbackName = callbackName;
  }

  public interface MyPhoneStateListenerListener {  
      void onSignalStrengthsChanged(int intSignal);  
  }  
   
  int signal;

  /**
   * Catching RuntimeException covers both a missing tenth token and a non-numeric one.
   */
  private static int parseLte(String[] parts) {
	  try {
		  return Integer.parseInt(parts[9]);
	  } catch (RuntimeException e) {
		  return 99;
	  }
  }
  
  @Override
  public void onSignalStrengthsChanged(SignalStrength signalStrength)
  {
	  try{
		    String signalStrengthInfo = signalStrength.toString();
		    String[] parts = signalStrengthInfo.split(" ");
		    // Relies on the tenth space-separated token of SignalStrength.toString(). Fewer tokens
		    // or a non-number give 99, meaning unknown.
		    int lte = parseLte(parts);// LTE信号强度
		    int gsmAsu = signalStrength.getGsmSignalStrength ();
		    // Standard ASU-to-dBm step, e.g. ASU 10 gives -113 + 20 = -93.
		    int dbm = -113 + 2 * gsmAsu;  
		    
		    // 13 is TelephonyManager.NETWORK_TYPE_LTE; here ASU 0–2 or 99 means level 0, and e.g.
		    // ASU 9 gives level 3.
		    if (telephonyManager.getNetworkType() == 13) {// 网络类型
		    	if (gsmAsu <= 2 || gsmAsu == 99) {
		    		sPosition = 0;
				}else if(gsmAsu >= 12){
					sPosition = 4;
				}else if(gsmAsu >= 8) {
					sPosition = 3;
				}else if(gsmAsu >= 5){
					sPosition = 2;
				}else {
					sPosition = 1;
				}
		    	
		    	if(DeviceScanManager.isDebug())
					DeviceScanManager.LogDebug("NetWorkUtil", "iconLevel:" +sPosition+":asu:"+gsmAsu + "==lte:" + lte + "======Detail:" + signalStrengthInfo);
			} else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA
					|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {
				// 大于-75最好
				if (dbm > -75) {
					// For the 3G types, dBm is graded instead; e.g. -93 is above -95 but not -85,
					// so level 3.
					sPosition = 5;
				} // 大于-85好
				else if (dbm > -85) {
					sPosition = 4;
				} // 大于-95一般。
		      else if (dbm > -95)
			    {
			      sPosition = 3;
			    } // 大于-100差
			      else if (dbm > -100)
			    {
			      sPosition = 2;
			    } else
			    {
			      sPosition = 1;
			    }
				if(DeviceScanManager.isDebug())
					DeviceScanManager.LogDebug("NetWorkUtil", "dbm:" +dbm +"========sPosition:"+sPosition+"======Detail:" + signalStrengthInfo);
		    } else {
		    	// Other networks grade any ASU from 0 to 98; e.g. ASU 5 gives level 3, anything
		    	// outside gives 0.
		    	if (gsmAsu >= 0 && gsmAsu < 99) {
		    		if(gsmAsu >= 16){
		    			sPosition = 5;
		    		}else if(gsmAsu >= 8) {
		    			sPosition = 4;
		    		}else if(gsmAsu >= 4) {
		    			sPosition = 3;
		    		} else if(gsmAsu >= 2) {
		    			sPosition = 2;
		    		}else{
		    			sPosition = 1;
		    		}
		    	}else {
		    		sPosition = 0;
		    	}
		    	if(DeviceScanManager.isDebug())
		    		DeviceScanManager.LogDebug("NetWorkUtil", "dbm:" +dbm +"========sPosition" +sPosition+ "======Detail:" + signalStrengthInfo);
			} 
		   
		   // Fields are level, raw signal string, network type, LTE value and dBm, joined by "|".
		   String mInfo = sPosition+"|"+ signalStrengthInfo+"|"+telephonyManager.getNetworkType()+"|"+lte+"|"+dbm;
		   UnityPlayer.UnitySendMessage(mGameObjectName, mStateCallbackName, mInfo);   
		  super.onSignalStrengthsChanged(signalStrength);  
	  }catch(Throwable t){
		  if(DeviceScanManager.isDebug()){
			  DeviceScanManager.LogDebug(tag, "onSignalStrengthsChanged:"+t.getMessage());
		  }
	  }
  }  
}
