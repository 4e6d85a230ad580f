/*
 * Pushes local lock, password, fingerprint and event changes for the remembered user to the server
 * each time the service is created, provided NetUtils reports the network usable. onCreate runs
 * four passes in a fixed order. Each pass reads its unsynced rows from DBHelper, serializes them
 * with the matching ToJson helper, and sends a PUT, POST or DELETE under AndroidHttpURL.LOCKS with
 * the stored HTTP token. Only a success callback touches the database again, marking the row
 * synced or deleting it, so a failed request leaves the row unchanged.
 */
package com.cyritro.haascloudfingerprintlock.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.bean.Event;
import com.cyritro.haascloudfingerprintlock.bean.Fingerprint;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.bean.Password;
import com.cyritro.haascloudfingerprintlock.db.DBFlag;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.http.AndroidHttpURL;
import com.cyritro.haascloudfingerprintlock.http.HttpCallBack;
import com.cyritro.haascloudfingerprintlock.http.HttpErrorBean;
import com.cyritro.haascloudfingerprintlock.http.NetUtils;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步的服务
 */
public class SyncService extends Service {
    /**
     * Binder handed to bound clients. It adds nothing beyond the empty IService, so binding gives
     * only a connection handle; the sync work itself happens in onCreate.
     */
    private class MyBinder extends Binder implements IService{

    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder is built for every bind call; it holds no state, so separate instances
        // behave the same.
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        BaseApplication.LogI("开启同步服务");
        //网络可用
        if(NetUtils.canNetworking()){
            // Without network, nothing is queued and the pass is simply skipped.
            syncLocks();//同步门锁
            // Each pass queries its own unsynced rows by the remembered user name, so passwords,
            // fingerprints and events are sent even when the lock pass found nothing.
            syncPasswords();
            syncFingers();
            syncEvents();
        }
    }

    /**
     * 同步门锁
     */
    private void syncLocks() {
        // Only the remembered user's unsynced locks are fetched; a null or empty result ends the
        // pass before anything is logged.
        List<Lock> notSyncLocksList = DBHelper.getInstance().getNotSyncLocksList(MySharedPreferences.getRememberUserName());
        if (null == notSyncLocksList || notSyncLocksList.isEmpty()) {
            return;
        }

        BaseApplication.LogI("服务同步未同步的门锁");
        for (final Lock lock : notSyncLocksList) {
            //未上传
            if (DBFlag.NOT_ACTIVE == lock.getIs_active()) {
                // The sync time is stamped onto the object before serialization so that the
                // request body carries it as sync_time; locks that are not NOT_ACTIVE are skipped
                // entirely.
                lock.setSync_time(TimeUtils.getStringCurrentTime());
                String param = lockToJson(lock);
                // Example: a lock_id of 7 gives LOCKS + "/7/active", sent as a PUT with the lock
                // JSON as its body.
                String path = AndroidHttpURL.LOCKS + "/" + lock.getLock_id() + "/active";
                AndroidHttpURL.put(path, MySharedPreferences.getRememberHttpToken(), param, new HttpCallBack() {
                    @Override
                    public void onSuccess(int code, String result) {
                        //修改添加的步骤和同步状态
                        lock.setAdd_step(DBFlag.LOCK_SYNCED);
                        lock.setIs_active(DBFlag.ACTIVED);
                        // The callback saves the same captured object, so the sync_time stamped
                        // before the request is written along with the new add step and ACTIVED
                        // flag.
                        DBHelper.getInstance().updateLock(lock);
                    }

                    @Override
                    public void onFailure(int code, HttpErrorBean errorBean) {

                    }

                    @Override
                    public void onAllFinish() {

                    }
                });
            }
        }
    }

    /**
     * 门锁转成json数据
     * @param lock 门锁
     * @return json数据
     */
    private String lockToJson(Lock lock){
        String json = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lock_code", lock.getLock_code());
            jsonObject.put("bluetooth_mac", lock.getBluetooth_mac());
            jsonObject.put("remark", lock.getRemark());
            jsonObject.put("address", lock.getAddress());
            jsonObject.put("sync_time", lock.getSync_time());
            json = jsonObject.toString();
            BaseApplication.LogI(json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If any put throws JSONException, json keeps its empty initial value, and that empty
        // string is what the caller sends.
        return json;
    }

    /**
     * 同步未同步的密码
     */
    private void syncPasswords() {
        // Same early return as the lock pass: a null or empty list means nothing to send and
        // nothing logged.
        List<Password> notSyncPasswordsList = DBHelper.getInstance().getNotSyncPasswordsList(MySharedPreferences.getRememberUserName());
        if (null == notSyncPasswordsList || notSyncPasswordsList.isEmpty()) {
            return;
        }

        BaseApplication.LogI("服务同步未同步的密码");
        for (final Password password : notSyncPasswordsList) {
            //1、新增
            if(DBFlag.ADD_TO_LOCK == password.getAddordelete()){
                // Only additions carry a body, so the sync time is stamped here; the delete branch
                // sends an empty body and leaves the time unset.
                password.setSync_time(TimeUtils.getStringCurrentTime());
                // Example: lock_id 7 posts the password JSON to LOCKS + "/7/authorities".
                String path = AndroidHttpURL.LOCKS+"/"+password.getLock_id()+"/authorities";
                String param = passwordToJson(password);
                AndroidHttpURL.post(path, MySharedPreferences.getRememberHttpToken(), param, new HttpCallBack() {
                    @Override
                    public void onSuccess(int code, String result) {
                        // After a successful add, the row is flagged SYNCED and its pending action
                        // is reset to NORMAL before being saved.
                        password.setIs_sync(DBFlag.SYNCED);
                        password.setAddordelete(DBFlag.NORMAL);
                        DBHelper.getInstance().updatePassword(password);
                    }

                    @Override
                    public void onFailure(int code, HttpErrorBean errorBean) {

                    }

                    @Override
                    public void onAllFinish() {

                    }
                });
            }else if(DBFlag.DELETED_FROM_LOCK == password.getAddordelete()){//2、删除
                // The delete targets one authority by its auth_id. For example, lock 7 and auth 3
                // give LOCKS + "/7/authorities/3", with an empty body.
                String path = AndroidHttpURL.LOCKS+"/"+password.getLock_id()+"/authorities/"+password.getAuth_id();
                AndroidHttpURL.delete(path, MySharedPreferences.getRememberHttpToken(), "", new HttpCallBack() {
                    // The local row is removed only after the server confirms the delete, so a
                    // failed request keeps it marked DELETED_FROM_LOCK.
                    @Override
                    public void onSuccess(int code, String result) {
                        //删除数据库的
                        DBHelper.getInstance().deletePassword(password);
                    }

                    @Override
                    public void onFailure(int code, HttpErrorBean errorBean) {

                    }

                    @Override
                    public void onAllFinish() {

                    }
                });
            }
        }
    }

    /**
     * 密码转成json数据
     * @param password 远程开锁密码
     * @return json数据
     */
    private String passwordToJson(Password password){
        String json = "";
        JSONObject jsonObject = new JSONObject();
        try {
            // The local auth_id goes into the add body; it is the same id that the delete branch
            // later puts in its URL.
            jsonObject.put("auth_id", password.getAuth_id());
            jsonObject.put("type", password.getType());
            jsonObject.put("password", password.getPassword());
            jsonObject.put("remark", password.getRemark());
            jsonObject.put("start_time", password.getStart_time());
            jsonObject.put("end_time", password.getEnd_time());
            jsonObject.put("sync_time", password.getSync_time());
            json = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 同步未同步的指纹
     */
    private void syncFingers() {
        List<Fingerprint> notSyncFingersList = DBHelper.getInstance().getNotSyncFingersList(MySharedPreferences.getRememberUserName());
        if (null == notSyncFingersList || notSyncFingersList.isEmpty()) {
            return;
        }

        BaseApplication.LogI("服务同步未同步的指纹");
        for (final Fingerprint fingerprint : notSyncFingersList) {
            // The sync time is stamped for every row here, including deletions, although only the
            // add branch serializes it.
            fingerprint.setSync_time(TimeUtils.getStringCurrentTime());
            //1、新增
            if(DBFlag.ADD_TO_LOCK == fingerprint.getAddordelete()){
                // Example: lock 7 posts to LOCKS + "/7/fingers"; deleting finger 2 on that lock
                // targets LOCKS + "/7/fingers/2".
                String path = AndroidHttpURL.LOCKS+"/"+fingerprint.getLock_id()+"/fingers";
                String param = fingerprintToJson(fingerprint);
                AndroidHttpURL.post(path, MySharedPreferences.getRememberHttpToken(), param, new HttpCallBack() {
                    @Override
                    public void onSuccess(int code, String result) {
                        //修改同步状态
                        fingerprint.setIs_sync(DBFlag.SYNCED);
                        fingerprint.setAddordelete(DBFlag.NORMAL);
                        DBHelper.getInstance().updateFingerprint(fingerprint);
                    }

                    @Override
                    public void onFailure(int code, HttpErrorBean errorBean) {

                    }

                    @Override
                    public void onAllFinish() {

                    }
                });
            }else if(DBFlag.DELETED_FROM_LOCK == fingerprint.getAddordelete()){//2、删除
                String path = AndroidHttpURL.LOCKS+"/"+fingerprint.getLock_id()+"/fingers/"+fingerprint.getFinger_id();
                AndroidHttpURL.delete(path, MySharedPreferences.getRememberHttpToken(), "", new HttpCallBack() {
                    // As with passwords, the local fingerprint row is deleted only when the server
                    // call succeeds.
                    @Override
                    public void onSuccess(int code, String result) {
                        //删除数据库的
                        DBHelper.getInstance().deleteFingerprint(fingerprint);
                    }

                    @Override
                    public void onFailure(int code, HttpErrorBean errorBean) {

                    }

                    @Override
                    public void onAllFinish() {

                    }
                });
            }
        }
    }

    /**
     * 指纹转成json数据
     * @param fingerprint 指纹
     * @return json数据
     */
    private String fingerprintToJson(Fingerprint fingerprint){
        String json = "";
        JSONObject jsonObject = new JSONObject();
        try {
            // finger_id and username identify the fingerprint in the body; the lock id travels
            // only in the URL.
            jsonObject.put("finger_id", fingerprint.getFinger_id());
            jsonObject.put("username", fingerprint.getUsername());
            jsonObject.put("remark", fingerprint.getRemark());
            jsonObject.put("sync_time", fingerprint.getSync_time());
            json = jsonObject.toString();
            BaseApplication.LogI(json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 同步未同步的记录
     */
    private void syncEvents() {
        // Events come back already grouped. Each inner list is sent as one batch in a single POST,
        // and the URL takes its lock id from the first event, so the code relies on each group
        // sharing one lock.
        ArrayList<List<Event>> notSyncEventsList = DBHelper.getInstance().getNotSyncEventsList(MySharedPreferences.getRememberUserName());
        if (null == notSyncEventsList || notSyncEventsList.isEmpty()) {
            return;
        }

        BaseApplication.LogI("服务同步未同步的指纹");
        for (final List<Event> events : notSyncEventsList) {
            // Each event's name is wrapped in a Content object before serialization.
            // TextUtils.isEmpty treats null and "" alike, so both become a Content with an empty
            // name.
            for (Event event : events) {
                String name = event.getName();
                if(TextUtils.isEmpty(name)){
                    Event.Content content = new Event.Content("");
                    event.setContent(content);
                }else {
                    Event.Content content = new Event.Content(name);
                    event.setContent(content);
                }
            }

            String param = eventsToJson(events);
            String path = AndroidHttpURL.LOCKS+"/"+events.get(0).getLock_id()+"/events";
            // One request covers a whole group. On success every event in it is marked synced and
            // saved; on failure none are, so the group stays unsynced as a whole.
            AndroidHttpURL.post(path, MySharedPreferences.getRememberHttpToken(), param, new HttpCallBack() {
                @Override
                public void onSuccess(int code, String result) {
                    //修改同步状态
                    for (Event event : events) {
                        event.setIs_sync(DBFlag.SYNCED);
                        event.setAddordelete(DBFlag.NORMAL);
                        DBHelper.getInstance().updateEvent(event);
                    }
                }

                @Override
                public void onFailure(int code, HttpErrorBean errorBean) {

                }

                @Override
                public void onAllFinish() {

                }
            });
        }
    }

    /**
     * 记录转成json数据
     * @param list 记录
     * @return json数据
     */
    private String eventsToJson(List<Event> list){
        String json = "";
        JSONObject jsonObject = new JSONObject();
        // Output shape: two events give
        // {"events":[{"type":…,"event_time":…,"content":{"name":…}},{…}]}, wrapped in one
        // top-level object.
        JSONArray jsonArray = new JSONArray();
        try {
            for (Event event : list) {
                JSONObject eventJson = new JSONObject();
                eventJson.put("type", event.getType());
                eventJson.put("event_time", event.getEvent_time());
                JSONObject contentJson = new JSONObject();
                Event.Content content = event.getContent();
                // A null Content still produces a name key holding an empty string, so every entry
                // has the same shape.
                if(null != content){
                    contentJson.put("name", content.getName());
                }else {
                    contentJson.put("name", "");
                }
                eventJson.put("content", contentJson);
                jsonArray.put(eventJson);
            }
            jsonObject.put("events", jsonArray);
            json = jsonObject.toString();
            BaseApplication.LogI(json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }






}
