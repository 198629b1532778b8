/*
 * Holds static helpers used by the engine: connectivity and NFC checks, manufacturer and process
 * lookups, classification of ability tags and service classes, URL coding, and a JSON statistics
 * report. buildStatisticsInfo reads the hit values kept in PrefStore, and SplManager encrypts its
 * result and sends it. The channel helpers wrap a SimEidRouter query and its release. The coding
 * and statistics helpers catch exceptions, log them and return an empty string.
 */
package cn.telvotec.mobile.opensdk.engine;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.core.simeid.SIMeIDResultCode;
import cn.telvotec.mobile.opensdk.core.simeid.SimEidRouter;
import cn.telvotec.mobile.opensdk.eid.engine.EIDServiceBase;
import cn.telvotec.mobile.opensdk.eid.engine.EIDService;
import cn.telvotec.mobile.opensdk.eid.engine.EidCardEngine;
import cn.telvotec.mobile.opensdk.eid.engine.HuaweiEidService;
import cn.telvotec.mobile.opensdk.eid.engine.PayEidService;
import cn.telvotec.mobile.opensdk.eid.service.EIdAdapter;
import cn.telvotec.mobile.opensdk.eid.service.EidEngineAdapter;
import cn.telvotec.mobile.opensdk.eid.service.EidServiceImpl;
import cn.telvotec.mobile.opensdk.eid.service.HuaweiEidProvider;
import cn.telvotec.mobile.opensdk.eid.service.PayServiceEidProvider;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.simeid.sdk.defines.SIMeIDChannelSelectPolicy;

public class SdkUtils {
	public static boolean isNetworkAvailable(Context context) {
		
		// A null context, a missing ConnectivityManager or no active network all give false.
		if ( context != null ) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
			if ( cm == null ) {
				return false;
			} else {
				NetworkInfo info = cm.getActiveNetworkInfo();
				if ( info != null ) {
					return info.isAvailable();
				}
			}
		}
		return false;
	}

	public static boolean isEidAdapter(EIDServiceBase eidBase) {
		if(null == eidBase) {
			return false;
		}
		
		// Only these four service classes give true, and their subclasses match too because
		// instanceof is used; null gives false.
		if (eidBase instanceof HuaweiEidService || 
				eidBase instanceof EIDService || 
				eidBase instanceof PayEidService || 
				eidBase instanceof EidCardEngine) {
			return true;
		}
		else {
			return false;
		}
	}
	

	/**
	 * Compares the tag against three fixed tag indices; any other value gives false.
	 */
	public static boolean isEidAvailable(long val) {
		return (val == TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID.getIndex()
				|| val == TeIDAbilitiesTag.TEID_AVAILABLE_SUPPORT_EID.getIndex()
				|| val == TeIDAbilitiesTag.TEID_AVAILABLE_EID.getIndex());
	}

	/**
	 * Accepts five tag values, and every value that isEidAvailable accepts is also accepted here.
	 */
	public static boolean isDigitalIdSupported(long val) {
		return (val == TeIDAbilitiesTag.TEID_AVAILABLE_SUPPORT_EID_DIGITAL_ID.getIndex()
				|| val == TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID.getIndex()
				|| val == TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID.getIndex()
				|| val == TeIDAbilitiesTag.TEID_AVAILABLE_EID.getIndex()
				|| val == TeIDAbilitiesTag.TEID_AVAILABLE_SUPPORT_EID.getIndex());
	}

	public static boolean isNotAvailable(long val) {
		// TEID_AVAILABLE_EID_DIGITAL_ID is also accepted by isDigitalIdSupported, so both checks
		// are true for it.
		return (val == TeIDAbilitiesTag.TEID_NOT_AVAILABLE_SUPPORT_ALL.getIndex()
				|| val == TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID.getIndex()
				|| val == TeIDAbilitiesTag.TEID_NOT_AVAILABLE_SUPPORT_EID.getIndex());
	}
	
	public static String makeKey(String issuer, String idcarrier) {
		String str = "";
		// Both parts must be non-empty and are joined with no separator, e.g. "A1" and "B2" give
		// "A1B2". Otherwise the result is the empty string, not null.
		if(!(TextUtils.isEmpty(issuer) || TextUtils.isEmpty(idcarrier))) {
			 str = issuer+idcarrier;
		}
		else {
			Logger.log("makeKey failed aince -> null == issuer and null == idcarrier");
		}
	
		return str;
	}
	
	public static boolean isEidAdapter(EIdAdapter idcarrierEngine) {
		if(null == idcarrierEngine) {
			return false;
		}
		
		// Same test as the other overload, applied to the provider-side classes; subclasses match
		// as well.
		if (idcarrierEngine instanceof HuaweiEidProvider || 
				idcarrierEngine instanceof EidServiceImpl || 
				idcarrierEngine instanceof PayServiceEidProvider || 
				idcarrierEngine instanceof EidEngineAdapter) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static boolean isNfcSupported(Context ctx) {
		// Only checks that the device has an NFC adapter, not whether NFC is switched on.
		final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(ctx);
		if(nfc != null) {
			return true;
		}
		
		return false;
	}
	
	public static String getManufacturer() {
		// Lower-cases with a fixed locale and removes spaces, so "Some Brand" becomes "somebrand".
		// The manufacturer check below compares whole strings against this form.
		String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US).replaceAll(" ","");
		Logger.log("getManufacturer - manufacturer ="+" \""+manufacturer+"\"");
		return manufacturer;
	}
	
	public static boolean isHuaweiOrHonor(String manufacturer) {
	    // Case-insensitive whole-string match against two fixed names; null or any other value
	    // gives false.
	    if ("huawei".equalsIgnoreCase(manufacturer) ||
	            "honor".equalsIgnoreCase(manufacturer)) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	public static String buildStatisticsInfo(Context context) {
		String dataResult = "";
		try {
			final JSONObject object = new JSONObject();
			final PrefStore store = PrefStore.getInstance(context);
			
			// Each hit value is read with a default, so before anything is stored the report holds
			// empty strings, priority -1, false and the abilities default.
			final String hitAppName = store.getString("SP_HIT_APP_NAME","");
			final String hitPkgName = store.getString("SP_HIT_PKG_NAME","");
			final String hitServiceName = store.getString("SP_HIT_SERVICE_NAME","");
			final int hitPriority = store.getInt("SP_HIT_PRIORITY",-1);
			final String hitChannel = store.getString("SP_HIT_CHANNEL" , "");
			final boolean hitEidState = store.getBoolean("SP_HIT_EID_STATE", false);
			final long  hitEidAbilitiesTag = store.getLong("SP_HIT_EID_ABILITIES_TAG", 255);
			
			object.put("hit_app_name", hitAppName);
			object.put("hit_pkg_name", hitPkgName);
			object.put("hit_service_name", hitServiceName);
			// Numbers and booleans are converted to strings before they are put into the JSON
			// object.
			object.put("hit_priority", String.valueOf(hitPriority));
			object.put("hit_channel", hitChannel);
			object.put("hit_eid_available", String.valueOf(hitEidState));
			object.put("hit_eid_abilitiesTag", String.valueOf(hitEidAbilitiesTag));

			object.put("model", android.os.Build.MODEL);
			object.put("brand", android.os.Build.BRAND);
			object.put("release", android.os.Build.VERSION.RELEASE);
			object.put("version_name", "v3.1.15.5-alpha-2021-0223carrierLabel-1");
			object.put("version_code", "1");
			object.put("current_time",  ByteUtils.currentTime());

			

			dataResult = object.toString();
		} catch (Exception exception) {
			Logger.log("buildStatisticsInfo异常：" + exception.toString());
			// Any failure gives an empty string rather than a partial report.
			return "";
		}
		
		return dataResult;
	}
	
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	public static String getCurrentProcessName(Context context) {
		
		// Scans the running processes for this process's pid; if none matches, the result stays
		// empty.
		int pid = android.os.Process.myPid();
		String processName = "";
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.pid == pid) {
				processName = process.processName;
				break;
			}
		}
		return processName;
	}
	
	public static boolean isLocalChannelAvailable(SIMeIDChannelSelectPolicy policy, SimEidRouter router, StringResult result) {
    	TeIDChannelList channelList = new TeIDChannelList();
    	long ret = router.queryChannels(policy, channelList);
    	// A non-success code copies the router's last error into result.data. On success data is
    	// cleared, so false with empty data means the query worked but found no channels.
    	if(ret != SIMeIDResultCode.RC_00.getIndex()) {
    	    
            String error = router.getLastError();
            Logger.log("localChannelAvailable - error = " + error);	
            result.data = error;
            return false;
    	}
    	
        result.data = "";
    	return !channelList.channels.isEmpty();
	}
	
	public static void releaseChannel(SimEidRouter router) {
		// A null router is logged and skipped.
		if(null==router) {
			Logger.log("releaseChannel - router = null");
			return;
		}
		
		Logger.log("releaseChannel BEGIN");
		router.release();
		Logger.log("releaseChannel END");
	}
	
	public static String urlEncode(String url) {
		
		if(TextUtils.isEmpty(url)) {
			Logger.log("toURLEncoded - input为空");
			return "";
		}
		
		try
		{
			// Empty input and any exception give an empty string. Spaces become '+' and reserved
			// characters are percent-escaped as UTF-8, e.g. "a b&c" becomes "a+b%26c".
			return URLEncoder.encode(new String(url.getBytes(),"UTF-8"),"UTF-8");
		} catch (Exception e) {
			final String errMsg = "toURLEncoded error = " + e.toString();
			Logger.log(errMsg);			
			return "";
		}
	}

	public static String urlDecode(String input) {
		if(TextUtils.isEmpty(input)) {
			Logger.log("toURLDecoded - input为空");
			return "";
		}
		
		try
		{
			// Reverses urlEncode, so "a+b%26c" decodes to "a b&c". A malformed escape throws
			// inside the try and also gives an empty string.
			return URLDecoder.decode(new String(input.getBytes(),"UTF-8"),"UTF-8");
		} catch (Exception e) {
			final String errMsg = "toURLDecoded error = " + e.toString();
			Logger.log(errMsg);			
			return "";
		}
	}
	
	public static String makeServiceId(Context context, String serviceIdOriginal) {
		// The process name is used as the package name; for the app's main process the two are the
		// same.
		String currentPackageName = getCurrentProcessName(context);
		Logger.log("makeServiceId - currentPackageName = "+"\""+currentPackageName+"\"");
		
		String serviceId = currentPackageName;
		
		//如果传入的全限定名称就是使用者包名，则填充完毕
		if(currentPackageName.equalsIgnoreCase(serviceIdOriginal)) {
			serviceId = serviceIdOriginal;
		}
		
		// The argument only changes letter case: for process "com.a.b", passing "COM.A.B" returns
		// "COM.A.B" and passing any other value returns "com.a.b".
		return serviceId;
	}

}
