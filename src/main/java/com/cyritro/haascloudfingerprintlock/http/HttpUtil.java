/*
 * Turns HTTP response bodies into the app's bean objects. Most parsers return null for a null or
 * empty body and pass the rest to the one Gson instance from getGson. The list parsers unwrap the
 * data field of a paged wrapper, while fingerprints are read from a bare JSON array through a
 * TypeToken. The error body and the paged event list are instead walked by hand with org.json, so
 * missing fields fall back to 0 or empty strings.
 */
package com.cyritro.haascloudfingerprintlock.http;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyritro.haascloudfingerprintlock.bean.Event;
import com.cyritro.haascloudfingerprintlock.bean.Fingerprint;
import com.cyritro.haascloudfingerprintlock.bean.HttpEventsResult;
import com.cyritro.haascloudfingerprintlock.bean.HttpLocksResult;
import com.cyritro.haascloudfingerprintlock.bean.HttpPasswordsResult;
import com.cyritro.haascloudfingerprintlock.bean.HttpToken;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.bean.Password;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe  http请求帮助类,Http请求的数据转换为json处理类
 */
@SuppressWarnings("unused")
public class HttpUtil {
	/**
	 * Shared by every Gson-based parser below and created on first use by getGson.
	 */
	private static Gson gson = null;
	
	/**
	 * The method lock already serialises callers, and the inner block re-checks under a second
	 * lock on Gson.class before creating the instance.
	 */
	public static synchronized Gson getGson() {
		if(gson==null){
			synchronized (Gson.class) {
				if(gson==null){
					gson=new Gson();
				}
			}
		}
		return gson;
	}
	 
	/**
	 * @param result json result
	 * @return HttpErrorBean
	 */
	public static HttpErrorBean parseJsonGetHttpErrorBean(String result) {
		if(TextUtils.isEmpty(result))
			return null;
		
		// Past the empty check a bean is always returned; if the text is not JSON the parse throws
		// first and the setters below never run, so its fields keep their defaults.
		HttpErrorBean httpErrorBean = new HttpErrorBean();
		try {
			JSONObject jsonObject = new JSONObject(result);
			// A missing code reads as 0 and a missing message as "".
			long code = jsonObject.optLong("code");
			String message = jsonObject.optString("message","");
			
			// Only the first key the iterator yields is read, and only the first entry of its
			// array, so {"errors":{"name":["taken","too short"]}} gives errors "taken"; an errors
			// value that is not an object leaves errors unset.
			if(jsonObject.has("errors")){
				String errors = "";
				JSONObject errorsObject = jsonObject.optJSONObject("errors");
				if(errorsObject!=null){
					Iterator<String> it = errorsObject.keys();
					if(it.hasNext()) {
						String key = it.next();
						// A value that is not an array, or an empty array, gives errors "".
						JSONArray errorArray = errorsObject.optJSONArray(key);
						errors = errorArray == null ? "" : errorArray.optString(0);
						httpErrorBean.setErrors(errors);
					}else{  
						// An empty errors object gives errors "".
						httpErrorBean.setErrors(errors);
					}
				}
			}else{
				httpErrorBean.setErrors("");
			}

			httpErrorBean.setCode(code);
			httpErrorBean.setMessage(message);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return httpErrorBean;
	}

	/**
	 * @param result json result
	 * @return HttpToken
	 */
	public static HttpToken parseJsonGetHttpToken(String result) {
		HttpToken httpToken = null;
		if(TextUtils.isEmpty(result))
			return null;
		
		httpToken =  getGson().fromJson(result, HttpToken.class);
		
		return httpToken;
	}

	public static ArrayList<Lock> parseJsonGetLocks(String result) {
		ArrayList<Lock> httpLocks = null;
		if(TextUtils.isEmpty(result))
			return null;
		// Only the data list of the wrapper is returned and its paging fields are dropped;
		// parseJsonGetPasswords and parseJsonGetEvents work the same way.
		HttpLocksResult httpLocksResult= getGson().fromJson(result, HttpLocksResult.class);
		httpLocks = httpLocksResult.getData();

		return httpLocks;
	}

	public static Lock parseJsonGetLock(String result) {
		Lock httpLock = null;
		if(TextUtils.isEmpty(result))
			return null;

		httpLock =  getGson().fromJson(result, Lock.class);

		return httpLock;
	}

	/**
	 * Unlike parseJsonGetPasswords, this keeps the whole wrapper, paging fields included.
	 */
	public static HttpPasswordsResult parseJsonGetPasswordsResult(String result) {
		HttpPasswordsResult httpPasswordsResult = null;
		if(TextUtils.isEmpty(result))
			return null;

		httpPasswordsResult =  getGson().fromJson(result, HttpPasswordsResult.class);

		return httpPasswordsResult;
	}

	public static ArrayList<Password> parseJsonGetPasswords(String result) {
		ArrayList<Password> httpPasswords = null;
		if(TextUtils.isEmpty(result))
			return null;
		HttpPasswordsResult httpPasswordsResult= getGson().fromJson(result, HttpPasswordsResult.class);
		httpPasswords = httpPasswordsResult.getData();

		return httpPasswords;
	}

	public static ArrayList<Fingerprint> parseJsonGetFingers(String result) {
		ArrayList<Fingerprint> fingers = null;
		if(TextUtils.isEmpty(result))
			return null;

		// The body is a bare JSON array, so the element type must come from a TypeToken; with
		// plain ArrayList.class Gson would fill the list with generic maps instead of Fingerprint
		// objects.
		Type listType = new TypeToken<ArrayList<Fingerprint>>(){}.getType();
		fingers = getGson().fromJson(result, listType);

		return fingers;
	}

	public static ArrayList<Event> parseJsonGetEvents(String result) {
		ArrayList<Event> httpEvents = null;
		if(TextUtils.isEmpty(result))
			return null;

		HttpEventsResult httpEventsResult= getGson().fromJson(result, HttpEventsResult.class);
		httpEvents = httpEventsResult.getData();

		return httpEvents;
	}

	//解析事件列表
	public static HttpEventsResult jsonParseJsonGetHttpEventsResult(String result) {
		// Built by hand rather than through Gson; if the body is not a JSON object, the
		// constructor below throws and an empty result with none of its setters called is
		// returned.
		HttpEventsResult httpEventsResult = new HttpEventsResult();
		ArrayList<Event> events = new ArrayList<>();
		Long total =0L;
		int per_page = 0;
		int current_page = 0;
		int last_page = 0;
		String next_page_url = "";
		String prev_page_url = "";
		JSONArray jsonArray;

		try {
			JSONObject jsonObject = new JSONObject(result);
			total= jsonObject.optLong("total");
			per_page = jsonObject.optInt("per_page");
			current_page = jsonObject.optInt("current_page");
			last_page = jsonObject.optInt("last_page");
			next_page_url = jsonObject.optString("next_page_url","");
			prev_page_url = jsonObject.optString("prev_page_url","");
			// A missing or non-array data field leaves the event list empty, since the loop
			// condition tests for null.
			jsonArray = jsonObject.optJSONArray("data");

			for (int i = 0; jsonArray != null && i <jsonArray.length() ; i++) {
				Event event =new Event();
				JSONObject contentObject;
				Event.Content content= new Event.Content();
				JSONObject jsonObject1 =jsonArray.optJSONObject(i);
				// Missing string fields read as "".
				String lock_id = jsonObject1.optString("lock_id");
				String type = jsonObject1.optString("type");
				String event_time = jsonObject1.optString("event_time");
				jsonObject1.optString("created_at");
				String content_name  = "";

				contentObject = jsonObject1.optJSONObject("content");

				// The event name copies the content name, so both are "" when content or its name
				// is absent.
				if(contentObject!=null&&contentObject.has("name")){
					content_name = contentObject.optString("name","");
					// A JSON null name comes back from optString as the text "null". The content
					// and event names get "" instead.
					if (content_name.equals("null")){
						content_name = "";
						content.setName("");
					}else{
						content.setName(content_name);
					}

				}else{
					content.setName(content_name);
				}

				event.setLock_id(lock_id);
				event.setType(type);
				event.setEvent_time(event_time);
				event.setContent(content);
				event.setName(content_name);

				events.add(event);
			}

			httpEventsResult.setTotal(total);
			httpEventsResult.setPer_page(per_page);
			httpEventsResult.setCurrent_page(current_page);
			httpEventsResult.setLast_page(last_page);
			httpEventsResult.setNext_page_url(next_page_url);
			httpEventsResult.setPrev_page_url(prev_page_url);
			httpEventsResult.setData(events);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return httpEventsResult;
	}

}
