/*
 * Drives the key screens in cell 1 of the door screen. It covers creating a key of a chosen type,
 * listing only today's keys, deleting a key by swipe, sharing a key's text by clipboard, SMS and
 * WX, and the limit on keys per type per day. Types are indexes into R.array.tokentype; the same
 * string is stored as the key's type and used to name its day count in MySharedPreferences. fillIn
 * goes through the create screen as far as the type dialog. storedKey writes keys straight into
 * the database. swipeLeft sends a real touch sequence so the row's own swipe handling runs.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.bean.TokenBean;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.TimeUtils;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;

import host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class TokenJobsTest extends DoorGrid {

    private static String[] types() {
        // The array order gives the meaning of the type indexes that fillIn and the tests pass.
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.tokentype);
    }

    /** From the key list: opens the create screen, fills in the remark and picks the type from the list dialog. */
    private static Activity fillIn(Activity list, String remark, int type) {
        click(list, R.id.btn_right);
        Activity create = next(list);
        type(create, R.id.et_creattoken_remark, remark);
        click(create, R.id.et_creattoken_type);
        ListView items = ((AlertDialog) dialog()).getListView();
        // Clicks the dialog's child view at that index, using the index as both position and id.
        items.performItemClick(items.getChildAt(type), type, type);
        Host.idle();
        return create;
    }

    private static void storedKey(String remark, String type, String createTime) {
        TokenBean key = new TokenBean();
        key.setBluetooth_mac(MAC);
        key.setRemark(remark);
        key.setType(type);
        // A fixed ten-digit value, the same form as the keys created through the screen.
        key.setValue("0123456789");
        key.setCreate_time(createTime);
        DBHelper.getInstance().addTokenBean(key);
    }

    @Test
    public void createAKeyOfAChosenType() throws Exception {
        Activity list = cell(openDoor(), 1);
        assertEquals(string(R.string.tokenlist_empty), text(list, R.id.tv_empty));

        Activity create = fillIn(list, "guest", 2);
        assertEquals(types()[2], text(create, R.id.et_creattoken_type));
        click(create, R.id.btn_creattoken_creat);
        Activity complete = next(create);
        // The create screen finishes once the complete screen starts.
        assertTrue(create.isFinishing());

        String value = text(complete, R.id.tv_tokencomplete_value);
        assertTrue(value, value.matches("\\d{10}"));
        assertEquals("guest", text(complete, R.id.tv_tokencomplete_remark));
        assertEquals(types()[2], text(complete, R.id.tv_tokencomplete_type));
        List<TokenBean> stored = DBHelper.getInstance().getTokenBeansList(MAC);
        assertEquals(1, stored.size());
        assertEquals(value, stored.get(0).getValue());
        assertEquals(types()[2], stored.get(0).getType());
        // The create time starts with today's date string, so the key is listed as one of today's.
        assertTrue(stored.get(0).getCreate_time().startsWith(TimeUtils.getStringCurrentDate()));
        assertNotNull(find(list, value));
    }

    @Test
    public void keysOfOtherDaysAreDroppedAndAKeyIsDeletedBySwipe() throws Exception {
        // A past date: opening the list deletes this key from the database, not only from view,
        // which leaves one key in total.
        storedKey("yesterday", types()[0], "2020-01-01 10:00:00");
        storedKey("today", types()[0], TimeUtils.getStringCurrentTime());
        Activity list = cell(openDoor(), 1);
        assertNull(find(list, "yesterday"));
        assertEquals(1, DBHelper.getInstance().getAllTokenBeansList().size());
        tap(list, "today");
        assertEquals("0123456789", text(next(list), R.id.tv_tokencomplete_value));

        View row = ((ListView) list.findViewById(R.id.lv_tokenlist)).getChildAt(0);
        View delete = row.findViewById(R.id.btn_tokenlist_delete);
        // The delete button stays hidden until the row has been swiped.
        assertFalse(delete.isShown());
        swipeLeft(row);
        assertTrue(delete.isShown());
        delete.performClick();
        Host.idle();
        assertTrue(dialogShows(string(R.string.aler_title_delete_token)));
        // The negative button leaves the key in place.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(find(list, "today"));

        swipeLeft(row);
        delete.performClick();
        Host.idle();
        confirm();
        assertNull(find(list, "today"));
        assertTrue(DBHelper.getInstance().getAllTokenBeansList().isEmpty());
        assertTrue(list.findViewById(R.id.empty).isShown());
    }

    /** A finger drags the row from its right edge to the left. */
    private static void swipeLeft(View row) {
        long t = SystemClock.uptimeMillis();
        // Starts at mid-height, 10 px in from the right edge.
        float y = row.getHeight() / 2f;
        float x = row.getWidth() - 10;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves 60 px apart, 10 ms apart, then the release 300 px to the left; e.g. width 400
        // gives down at 390, moves at 330 to 90, and up at 90.
        for (int i = 1; i <= 5; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 300, y, 0));
        Host.idle();
    }

    @Test
    public void shareAKeyByClipboardSmsAndWechat() throws Exception {
        Activity list = cell(openDoor(), 1);
        Activity create = fillIn(list, "guest", 0);
        click(create, R.id.btn_creattoken_creat);
        Activity complete = next(create);
        // The share text is the token label, the value, the user label, the remark, the type label
        // and the type name; clipboard, SMS and WX all carry this same string.
        String text = string(R.string.token) + text(complete, R.id.tv_tokencomplete_value) + string(R.string.token_user)
                + "guest" + string(R.string.token_type) + types()[0];

        click(complete, R.id.tv_copyshare);
        assertEquals(string(R.string.toast_copy_token_complete), toast());
        ClipboardManager clipboard = (ClipboardManager) complete.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getText().toString());

        click(complete, R.id.tv_messageshare);
        Intent sms = shadowOf(complete).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));

        // WXAPIFactory records the requests it sends; the count before the clicks lets the test
        // compare it afterwards.
        int sent = WXAPIFactory.getSentRequests().size();
        click(complete, R.id.tv_wechatshare);
        // Without the chat app's package installed, the share shows a message and sends nothing.
        assertEquals(string(R.string.not_install_wechat), toast());
        assertEquals(sent, WXAPIFactory.getSentRequests().size());

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registering a package under that name in the shadow package manager makes the app treat
        // it as installed, so the next share sends one request.
        shadowOf(complete.getPackageManager()).installPackage(wechat);
        click(complete, R.id.tv_wechatshare);
        List<?> requests = WXAPIFactory.getSentRequests();
        assertEquals(sent + 1, requests.size());
        SendMessageToWX.Req req = (SendMessageToWX.Req) requests.get(sent);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(text, ((WXTextObject) req.message.mediaObject).text);
    }

    @Test
    public void incompleteFormsAndTheTwentyFirstKeyOfATypeInADayAreRefused() throws Exception {
        Activity list = cell(openDoor(), 1);
        // Type 5 is picked but the remark is empty, so the form is refused.
        Activity create = fillIn(list, "", 5);
        click(create, R.id.btn_creattoken_creat);
        assertEquals(string(R.string.toast_complete_info), toast());
        type(create, R.id.et_creattoken_remark, "guest");
        // Clearing the type text also makes the form incomplete, even with a remark.
        type(create, R.id.et_creattoken_type, "");
        click(create, R.id.btn_creattoken_creat);
        assertEquals(string(R.string.toast_complete_info), toast());
        assertFalse(started(create, TokenCompleteActivity.class));
        create.finish();

        // Twenty made on another day (no day counted yet) do not count today.
        Context app = RuntimeEnvironment.getApplication();
        // A saved count of 20 with no day recorded is not counted against today, so creating a key
        // is still allowed.
        MySharedPreferences.saveSp(app, MAC, types()[5], 20);
        create = fillIn(list, "guest", 5);
        click(create, R.id.btn_creattoken_creat);
        assertTrue(started(create, TokenCompleteActivity.class));

        // With 19 counted today, the twentieth key is allowed and the twenty-first is refused with
        // a dialog.
        MySharedPreferences.saveSp(app, MAC, types()[5], 19);
        create = fillIn(list, "twentieth", 5);
        click(create, R.id.btn_creattoken_creat);
        assertTrue(started(create, TokenCompleteActivity.class));
        create = fillIn(list, "twenty-first", 5);
        click(create, R.id.btn_creattoken_creat);
        assertTrue(dialogShows(string(R.string.aler_msg_token_count_max)));
        assertFalse(started(create, TokenCompleteActivity.class));
        // Only the key made after the first saved count and the twentieth are stored.
        assertEquals(2, DBHelper.getInstance().getTokenBeansList(MAC).size());

        // Type 6 keeps its own count, so it is not limited by type 5 being full.
        create = fillIn(list, "other type", 6);
        click(create, R.id.btn_creattoken_creat);
        assertTrue(started(create, TokenCompleteActivity.class));
    }
}
