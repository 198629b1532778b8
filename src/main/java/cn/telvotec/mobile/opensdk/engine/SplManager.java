/*
 * Keeps a locally cached service list fresh and turns it into app entries. handleSpl uses the
 * saved fetch time and the expiry stored by the last parse to decide whether a refresh is due. If
 * it is, doSpl sends the encrypted statistics report through pullSpl, decrypts the reply and
 * stores it with the current time. Whether or not that succeeds, handleSpl then parses whatever
 * list is stored and records the new expiry. Both entry points lock on the single instance, so
 * refreshes never overlap.
 */
package cn.telvotec.mobile.opensdk.engine;

import android.content.Context;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.core.common.DateUtils;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.core.common.TeID_RespParams;
import cn.telvotec.mobile.opensdk.core.http.NetworkChecker;
import cn.telvotec.mobile.opensdk.internal.emss.EmssService;
import cn.telvotec.mobile.opensdk.spl.AppEntry;
import cn.telvotec.mobile.opensdk.spl.SplScheduler;
import cn.telvotec.mobile.opensdk.spl.SplStore;

import java.util.ArrayList;

public class SplManager {
	
	private static volatile SplManager instance = null;
	/**
	 * Same lazy double-checked singleton as PrefStore; only the first context's application
	 * context is kept.
	 */
	public static SplManager getInstance(Context context) {
		if (instance == null) {
			synchronized (SplManager.class) {
				if (instance == null) {
					instance = new SplManager(context);
				}
			}
		}
		return instance;
	}
	
	private SplManager(Context context) {
		appContext = context.getApplicationContext();
	}
	
	private Context appContext;
	
	private static boolean needUpdate(Context context) {
		final PrefStore store = PrefStore.getInstance(context);
		
		String savedTime = store.getString("SP_SAVED_TIME", "");
		// No saved time means no fetch has succeeded yet, so a refresh is due.
		if(TextUtils.isEmpty(savedTime)) {
			Logger.log("needUpdateSPL - " + "SP_SAVED_TIME" + " is empty");
			return true;				
		}		
		Logger.log("needUpdateSPL - savedTime = " + savedTime);
		
		// Stored values must be decimal digits, since Long.parseLong throws NumberFormatException
		// otherwise and nothing here catches it.
		long savedTimeInMillis = Long.parseLong(savedTime,10);
		String updateInternal = store.getString("SP_EXPIRED_TIME", "86400");
		
		// 单位: 秒
		Logger.log("needUpdateSPL - updateInternal = " + updateInternal);	
		// The expiry is stored in seconds. The default "86400" gives 86,400,000 ms, so a list
		// saved at 1,000,000 ms becomes due again once the clock reaches 87,400,000 ms.
		long updateInternalInMillis = Long.parseLong(updateInternal, 10) * 1000L;
		
		long currentTimeInMilis = System.currentTimeMillis();			
		Logger.log("needUpdateSPL - currentTimeInMilis = " + currentTimeInMilis);
		Logger.log("needUpdateSPL - currentTimeInMilis = " + DateUtils.formatTime(currentTimeInMilis));
		
		Logger.log("needUpdateSPL - savedTimeInMillis = " + savedTimeInMillis);
		Logger.log("needUpdateSPL - savedTimeInMillis = " + DateUtils.formatTime(savedTimeInMillis));
		
		long elapse = currentTimeInMilis - savedTimeInMillis;
		Logger.log("needUpdateSPL - currentTimeInMilis - savedTimeInMillis = " + elapse);
		
		Logger.log("needUpdateSPL - updateInternalInMillis = " + updateInternalInMillis);
		// If the clock is set back before the saved time, elapse is negative and no refresh
		// happens until the interval has passed again.
		return (elapse >= updateInternalInMillis) ? true:false;
	}
	
	public synchronized boolean doSpl(){
		final PrefStore store = PrefStore.getInstance(appContext);
		String attachMent;
		try {
			final String data = SdkUtils.buildStatisticsInfo(appContext);
			// Any encryption failure stops the refresh before a request is made.
			attachMent = SplScheduler.encrypt(data, SplScheduler.AES_KEY);
		} catch (Exception e1) {
			Logger.log("doSPL - encrypt failed：" + e1.getMessage());
			return false;
		}
		
		String reqUrl;
		final String key = "d";		
		final String eID_Stat_url = "http://www.spl-host.example/emss/spl.jsp"; 
		
		reqUrl= eID_Stat_url;
		
		Logger.log("doSPL - QUERY_URL = " + reqUrl);
		
		// a configured "spl" address overrides the default one
		final String value = EmssService.getInstance(appContext).getConfig().getValue("spl");
		if(!TextUtils.isEmpty(value)) {			
			reqUrl = value;
		}		
		
		Logger.log("doSPL - reqURL = " + reqUrl);
		
		// The report is sent as query parameter "d" on the default URL or on the configured one.
		TeID_RespParams pullSPLResult = pullSpl(appContext, reqUrl, key, attachMent);
		
		if(!pullSPLResult.isOK) {//1获取网络名单
			Logger.log("doSPL - pullSPL failed: " + pullSPLResult.more);
			return false;
		}
		
		String splData = pullSPLResult.more;
		splData = SplScheduler.decrypt(splData, SplScheduler.AES_KEY);//2解密名单
		// If decryption gives an empty string, nothing is stored.
		if(TextUtils.isEmpty(splData)) {
		    Logger.log("doSPL - parse failed!");
			return false;
		}
		
		//3存放名单
		store.putString("SP_SAVED_TIME", System.currentTimeMillis() + "");
		store.putString("SP_SPL_DATA", splData);		

		return true;
	}
	
	private String lastError;
	/**
	 * Returns the parsed entries. Returns null, with lastError set to the parse result code, when
	 * the list cannot be parsed or names no supported service.
	 */
	public ArrayList<AppEntry> handleSpl(String manufacturer, String selectedProvider, boolean provider_switch){
		final PrefStore store = PrefStore.getInstance(appContext);

		synchronized (this) {
			
			boolean isNeedUpdate = needUpdate(appContext);	
			Logger.log("handleSPL - isNeedUpdate = " + isNeedUpdate);
			
			if(isNeedUpdate) {
				final long starttime = System.currentTimeMillis();
				Logger.log("handleSPL - doSPL BEGIN");
				// doSpl is synchronized on this same instance; the lock is re-entrant, so calling
				// it while holding the lock does not deadlock.
				final boolean doSplResult = doSpl();
				if (!doSplResult) {
					final long elapse = (System.currentTimeMillis()-starttime)/1000;
					Logger.log("handleSPL - doSPL END and failed"+" / elapse = " + elapse + " 秒");
				}
				else {
					final long elapse = (System.currentTimeMillis() - starttime)/1000;
					Logger.log("handleSPL - pullSPL END and success"+" / elapse = " + elapse + " 秒");
				}
			}
			else {
				Logger.log("handleSPL - isNeedUpdate is FALSE and read from SP");
			}
			
			// Read after any refresh, so a failed fetch falls back to the list stored earlier.
			final String splData = store.getString("SP_SPL_DATA", "");
			
			final SplStore splStore = SplStore.getInstance(appContext);
			long ret = splStore.parse(manufacturer, splData, selectedProvider, provider_switch);
			if(ret == SplStore.RESULT_PARSE_ERROR) {
				Logger.log("SPL数据解析出错 = " + splStore.getLastError());
				lastError = ""+ret;
				return null;
			} else if(ret == SplStore.RESULT_NOT_FOUND) {
				Logger.log("未找到任何支持的eID移动服务");
				lastError = ""+ret;
				return null;
			}
			else {
			 Logger.log("handleSPL - version = " + splStore.getVersion());
			 Logger.log("handleSPL - updatedTime = " + splStore.getUpdatedTime());
			 // The expiry is saved only when parsing succeeds, and needUpdate reads it next time
			 // as seconds.
			 String expiredTime = splStore.getExpiredTime();
			 Logger.log("handleSPL - expiredTime = " + expiredTime);
			 //仅仅能解析, 存放过期时间
			 store.putString("SP_EXPIRED_TIME", expiredTime);
			}
			return splStore.getEntries();
		}
	}
	
	public TeID_RespParams pullSpl(Context context, String reqUrl, String key, String attachMent) {
		
		Logger.log("pullSPL - url = " + reqUrl);
		Logger.log("pullSPL - key = " + key);
		Logger.log("pullSPL - attachMent = " + attachMent);

		TeID_RespParams result = new TeID_RespParams();		
		// Without a network no request is made, and the result carries a fixed message.
		boolean isNetworkAvailable = SdkUtils.isNetworkAvailable(context);
		if(!isNetworkAvailable) {
			result.build(false, "网络不可用");
			Logger.log("pullSPL - result = " + "网络不可用");
			return result;
		}
		
		// The encrypted text is URL-encoded so it can be carried as a query value; an empty
		// attachment gives an empty value.
		attachMent = SdkUtils.urlEncode(attachMent);
		
		String fullURL = String.format("%s?%s=%s", reqUrl,key,attachMent);
		Logger.log("pullSPL - fullURL = " + fullURL);
		TeID_RespParams respParams = NetworkChecker.getInstance().request(fullURL);
		// The response text in more is passed through in either case, and isOK tells doSpl whether
		// it is data or an error.
		if(!respParams.isOK) {
			String networkErr = respParams.more;
			result.build(false, networkErr);
			Logger.log("pullSPL - result = " + networkErr);
		}
		else {
			result.build(true, respParams.more);
		}
		
		return result;
	}

    /**
     * Holds the code of the last failed parse as a string; successful calls do not clear it.
     */
    public String getLastError() {
		return lastError;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}
}
