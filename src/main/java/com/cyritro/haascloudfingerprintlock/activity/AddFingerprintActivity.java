/*
 * Runs the screen that enrolls a new fingerprint on a Bluetooth lock passed in through the intent.
 * The user types a name and picks a finger, then entryFingerprint either connects to the lock or
 * starts enrollment at once. Lock notifications reach the IBLECallback, are decoded there and
 * become messages for MyHandler, which switches among three panels (choose hand, entering, result)
 * and tracks the three scans. After the third successful scan the fingerprint is stored in the
 * local database and an UpdateFingerprintEvent is posted. One countdown timer is restarted at each
 * step and cancelled when an attempt ends; if it runs out while scanning, the attempt is shown as
 * timed out.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.bean.Fingerprint;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.db.DBFlag;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.device.BLEDevice;
import com.cyritro.haascloudfingerprintlock.device.BLEEventApi;
import com.cyritro.haascloudfingerprintlock.device.BLEUtils;
import com.cyritro.haascloudfingerprintlock.device.DecodeCommand;
import com.cyritro.haascloudfingerprintlock.device.IBLECallback;
import com.cyritro.haascloudfingerprintlock.eventbus.UpdateFingerprintEvent;
import com.cyritro.haascloudfingerprintlock.http.AndroidHttpURL;
import com.cyritro.haascloudfingerprintlock.http.HttpCallBack;
import com.cyritro.haascloudfingerprintlock.http.HttpErrorBean;
import com.cyritro.haascloudfingerprintlock.http.HttpMessageUtils;
import com.cyritro.haascloudfingerprintlock.mywidgetview.AllTimeCountDown;
import com.cyritro.haascloudfingerprintlock.mywidgetview.HandLeftView;
import com.cyritro.haascloudfingerprintlock.mywidgetview.HandRightView;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.GPSUtils;
import com.cyritro.haascloudfingerprintlock.utils.KeyboardUtils;
import com.cyritro.haascloudfingerprintlock.utils.TimeUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFingerprintActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView title_cap;

	/**
	 * Shared timeout for connecting and for each scan step, created in initViews; the handler
	 * restarts it and the callbacks cancel it.
	 */
	private MyTimeCountDown myTimeCountDown;

	/**
	 * Lock token passed to parseBLENoti to decode notifications; it stays empty when the intent
	 * carries no lock.
	 */
	private String device_code = "";
	private BLEDevice device = null;

	private View ll_choose_hand, ll_entrying, ll_entry_result;
	private EditText et_fingerprint_user;
	private Button btn_entry, btn_entry_result;
	private ImageButton btn_back;
	private ImageView iv_scanning, iv_entrying_remind, iv_entry_result;
	private AnimationDrawable animationDrawable;
	private TextView tv_entrying_count, tv_entrying, tv_entrying_remind,
			tv_entry_result;
	private RadioButton rbtn_left, rbtn_right;
	private HandLeftView left_handview;
	private HandRightView right_handview;
	/**
	 * Every UI change triggered by the device callback goes through this handler, so views are
	 * only touched on the thread that owns it.
	 */
	private MyHandler handler = new MyHandler(this);
	/**
	 * Codes 0 to 4 drive connecting and the three scans, 9 to 11 end an attempt, and 20 and 21
	 * report the server upload.
	 */
	private class MyHandler extends Handler {
		public static final int MSG_CONNECT_BLE = 0;
		public static final int MSG_FIRST_ENTRY = 2;
		public static final int MSG_SECOND_ENTRY = 3;
		public static final int MSG_THIRD_ENTRY = 4;
		public static final int MSG_ADD_HTTP_FINGER = 5;
		public static final int MSG_ENTRY_TIME_OUT = 9;
		public static final int MSG_ENTRY_FAIL = 10;
		public static final int MSG_ENTRY_SUCCESS = 11;
		public static final int MSG_ADD_HTTP_FINGER_FAIL = 20;
		public static final int MSG_ADD_HTTP_FINGER_SUCCESS = 21;
		private final WeakReference<AddFingerprintActivity> reference;

		public MyHandler(AddFingerprintActivity activity) {
			this.reference = new WeakReference<AddFingerprintActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Shows the connecting panel and starts scanning for the lock; a successful login
			// notification later sends MSG_FIRST_ENTRY.
			case MSG_CONNECT_BLE:
				entrying(0);
				device.startScanLock(extra_lock);
				break;
			case MSG_FIRST_ENTRY:
				// Step 0 is set before step 1 so the entering panel is made visible first; step 1
				// then stops the scanning animation and shows the first-scan prompt.
				entrying(0);
				if (myTimeCountDown != null) {
					myTimeCountDown.restart();
				}
				entrying(1);
				// Tells the lock to begin recording a fingerprint; replies arrive as FINGERPRINT
				// notifications in the callback.
				BLEEventApi.setFingerprint(device, extra_lock, 1, 0);
				break;
			case MSG_SECOND_ENTRY:
				if (myTimeCountDown != null) {
					myTimeCountDown.restart();
				}
				entrying(2);
				break;
			case MSG_THIRD_ENTRY:
				if (myTimeCountDown != null) {
					myTimeCountDown.restart();
				}
				entrying(3);
				break;
			case MSG_ENTRY_TIME_OUT:
				entryFail(-1);
				break;
			case MSG_ENTRY_FAIL:
				// msg.obj is null when the message comes from onFail, so in that case no result
				// panel is shown and only the timer is cancelled.
				DecodeCommand dEncode_fail = (DecodeCommand) msg.obj;
				if (dEncode_fail != null)
					entryFail(dEncode_fail.getEntryFingerprintFailByte());
				if (myTimeCountDown != null) {
					myTimeCountDown.cancel();
				}
				break;
			case MSG_ENTRY_SUCCESS:
				if (myTimeCountDown != null) {
					myTimeCountDown.cancel();
				}

				Fingerprint add_fingerprint = new Fingerprint();
				DecodeCommand add_encode = (DecodeCommand) msg.obj;
				// msg.obj is always the decoded notification from the third successful scan, which
				// was null-checked before this message was sent.
				long id = add_encode.getFingerprintId();
				String user = et_fingerprint_user.getText().toString();
				add_fingerprint.setBluetooth_mac(extra_lock_mac);
				add_fingerprint.setAccount(MySharedPreferences
						.getRememberUserName());
				add_fingerprint.setLock_id(extra_lock.getLock_id());
				add_fingerprint.setUsername(user);
				add_fingerprint.setFinger_id(id);
				String left_handviewSelectFinger = left_handview.getSelectFinger();
				String right_handviewSelectFinger = right_handview.getSelectFinger();
				// The remark is the finger picked on the left hand view, otherwise the one on the
				// right, otherwise empty.
				if (!TextUtils.isEmpty(left_handviewSelectFinger)) {
					add_fingerprint.setRemark(left_handviewSelectFinger);
				} else if (!TextUtils.isEmpty(right_handviewSelectFinger)) {
					add_fingerprint.setRemark(right_handviewSelectFinger);
				} else {
					add_fingerprint.setRemark("");
				}
				// Stored as not yet synced and marked as added to the lock, so the record carries
				// its own sync state.
				add_fingerprint.setIs_sync(DBFlag.NOT_SYNC);
				add_fingerprint.setAddordelete(DBFlag.ADD_TO_LOCK);
				add_fingerprint.setSync_time(TimeUtils.getStringCurrentTime());
				// Any earlier local record with the same lock MAC and finger id is deleted first,
				// leaving one row per slot on the lock.
				List<Fingerprint> fingerList=DBHelper.getInstance().getFinger(extra_lock_mac, id);
				if(fingerList!=null&&!fingerList.isEmpty()){
					DBHelper.getInstance().deleteFingerprint(fingerList.get(0));
				}
				DBHelper.getInstance().addFingerprint(add_fingerprint);
				// Lets subscribers elsewhere reload their fingerprint lists.
				EventBus.getDefault().post(new UpdateFingerprintEvent());
				entrySuccess();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Set only by entrySuccess and cleared by entryFail; it decides whether the result button
	 * closes the screen or returns to the form.
	 */
	private boolean is_success = false;
	private IBLECallback callback = new IBLECallback() {

		@Override
		public void onNotify(String lock_token, final byte[] bdata) {
			// The body is posted so decoding and the handling that follows run on the handler
			// thread rather than the Bluetooth callback thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					DecodeCommand dEncode = BLEEventApi.parseBLENoti(bdata,
							device_code);
					if (dEncode != null) {
						int cmd = dEncode.getDecodeDataCMD();
						switch (cmd) {
						// A successful reply to either command counts as logged in and starts the
						// first scan; a failure stops the timer and reports a wrong device code.
						case BLEEventApi.LOGIN_CMD:
						case BLEEventApi.MODIFY_CODE_CMD:
							int success = dEncode.getDecodeRequestSuccessFlag();
							if (DecodeCommand.BUSINESSDATA_SUCCESS == success) {
								handler
										.sendEmptyMessage(MyHandler.MSG_FIRST_ENTRY);
							} else {
								handler.post(new Runnable() {

									@Override
									public void run() {
										if (myTimeCountDown != null) {
											myTimeCountDown.cancel();
										}
										showToast(R.string.toast_devicecode_error);
									}
								});
							}
							break;
						case BLEEventApi.FINGERPRINT:
							int request_success = dEncode
									.getDecodeRequestSuccessFlag();
							if (DecodeCommand.BUSINESSDATA_SUCCESS == request_success) {
								// The lock reports how many scans are done: after 1 the second
								// prompt is shown, after 2 the third, and after 3 the record is
								// saved.
								int count = dEncode.getEntryFingerprintCount();
								switch (count) {
								case 1:
									handler
											.sendEmptyMessage(MyHandler.MSG_SECOND_ENTRY);
									break;
								case 2:
									handler
											.sendEmptyMessage(MyHandler.MSG_THIRD_ENTRY);
									break;
								case 3:
									handler.obtainMessage(
											MyHandler.MSG_ENTRY_SUCCESS,
											dEncode).sendToTarget();
									break;
								default:
									break;
								}
							} else {
								handler.obtainMessage(MyHandler.MSG_ENTRY_FAIL,
										dEncode).sendToTarget();
							}
							// This cancel runs before the queued step message is handled, because
							// that message is processed only after this runnable returns. The step
							// handler then restarts the timer, so every scan gets a fresh timeout
							// and a final or failed reply leaves it stopped.
							if (myTimeCountDown != null) {
								myTimeCountDown.cancel();
							}
							break;
						default:
							break;
						}
					}
				}
			});
		}

		@Override
		public void onConnected(String lock_token, String device_code) {

		}

		@Override
		public void onDisconnected(String lock_token) {
			// Closes the link if the device still reports it open before the UI reacts.
			if (device != null && device.isConnected()) {
				device.disconnect();
			}
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (myTimeCountDown != null) {
						myTimeCountDown.cancel();
					}
					showToast(R.string.toast_ble_disconnect);
					// Only an attempt that is still on the entering panel is turned into a timeout
					// result; the form and result panels stay as they are.
					if(ll_entrying.isShown()){
						handler
						.sendEmptyMessage(MyHandler.MSG_ENTRY_TIME_OUT);
					}
				}
			});
		}

		@Override
		public void onFail(String lock_token) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (myTimeCountDown != null) {
						myTimeCountDown.cancel();
					}
					// Sent without an object, so the fail case in the handler only cancels the
					// timer.
					handler
							.sendEmptyMessage(MyHandler.MSG_ENTRY_FAIL);
				}
			});
		}

		@Override
		public void loginFirstFail() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (myTimeCountDown != null) {
						myTimeCountDown.cancel();
					}
					// Returns to the form before offering to reconnect through the dialog.
					resetView();
					showFirstLoginPackageFailDialog();
				}
			});
		}

		@Override
		public void loginSecondFail() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (myTimeCountDown != null) {
						myTimeCountDown.cancel();
					}
					showSecondLoginPackageFailDialog(AddFingerprintActivity.this);
				}
			});

		}

		@Override
		public void onLinkLoss(String lock_token) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_fingerprint);
		// Order matters: readIntent fills extra_lock before initDevice hands it to the device, and
		// initViews must run before any callback can reach the handler.
		readIntent();
		initDevice();
		initViews();
	}

	private Lock extra_lock;
	private String extra_lock_mac;

	private void readIntent() {
		// With no lock extra, extra_lock and extra_lock_mac stay null and device_code stays empty.
		extra_lock=(Lock) getIntent().getSerializableExtra("EXTRA_LOCK");
		if (extra_lock != null) {
			device_code = extra_lock.getLock_token();
			extra_lock_mac = extra_lock.getBluetooth_mac();
		}
	}

	private void initDevice() {
		// The device object comes from the application, so this screen registers its own callback
		// and current lock on it.
		device = BaseApplication.getDevice();
		device.setIBLECallback(callback);
		device.setCurrent_lock(extra_lock);
	}

	private void initViews() {
		// Both durations come from BaseApplication: the total timeout and the tick interval.
		myTimeCountDown = new MyTimeCountDown(BaseApplication.BLE_CONNECT_TIMEOUT, BaseApplication.BLE_CONNECT_COUNTDOWN);
		title_cap = (TextView) findViewById(R.id.title_cap);
		title_cap.setText(R.string.title_entry_fingerprint);
		btn_back = (ImageButton) findViewById(R.id.btn_left);
		btn_back.setBackgroundResource(R.mipmap.return_back);
		btn_back.setOnClickListener(this);
		initChooseHandViews();
		initEntryingViews();
		initEntryResultViews();
	}

	private void initChooseHandViews() {
		ll_choose_hand = findViewById(R.id.ll_choose_hand);
		et_fingerprint_user = (EditText) findViewById(R.id.et_fingerprint_user);

		rbtn_left = (RadioButton) findViewById(R.id.rbtn_left);
		// Each listener unchecks the other button and shows only its own hand view. Selected
		// fingers are cleared on every change, so a remark never comes from a hand that is no
		// longer shown.
		rbtn_left.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					rbtn_right.setChecked(false);
					left_handview.setVisibility(View.VISIBLE);
					right_handview.setVisibility(View.GONE);
				}
				left_handview.clearSelectFinger();
				right_handview.clearSelectFinger();
			}
		});
		rbtn_right = (RadioButton) findViewById(R.id.rbtn_right);
		rbtn_right.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					rbtn_left.setChecked(false);
					left_handview.setVisibility(View.GONE);
					right_handview.setVisibility(View.VISIBLE);
				}
				left_handview.clearSelectFinger();
				right_handview.clearSelectFinger();
			}
		});
		left_handview = (HandLeftView) findViewById(R.id.left_handview);
		right_handview = (HandRightView) findViewById(R.id.right_handview);
		// The listeners use left_handview and right_handview, so both are looked up before this
		// first check fires them.
		rbtn_left.setChecked(true);
		left_handview.setVisibility(View.VISIBLE);

		btn_entry = (Button) findViewById(R.id.btn_entry);
		btn_entry.setOnClickListener(this);
	}

	private void initEntryingViews() {
		ll_entrying = findViewById(R.id.ll_entrying);
		tv_entrying_count = (TextView) findViewById(R.id.tv_entrying_count);
		tv_entrying = (TextView) findViewById(R.id.tv_entrying);
		tv_entrying_remind = (TextView) findViewById(R.id.tv_entrying_remind);
		iv_scanning = (ImageView) findViewById(R.id.iv_scanning);
		// The layout must give iv_scanning an AnimationDrawable background, or this cast fails.
		animationDrawable = (AnimationDrawable) iv_scanning.getBackground();
		iv_entrying_remind = (ImageView) findViewById(R.id.iv_entrying_remind);
	}

	private void initEntryResultViews() {
		ll_entry_result = findViewById(R.id.ll_entry_result);
		iv_entry_result = (ImageView) findViewById(R.id.iv_entry_result);
		tv_entry_result = (TextView) findViewById(R.id.tv_entry_result);
		btn_entry_result = (Button) findViewById(R.id.btn_entry_result);
		btn_entry_result.setOnClickListener(this);
	}

	/**
	 * Shows only the form panel, used for a retry and after a first login failure.
	 */
	private void resetView() {
		ll_choose_hand.setVisibility(View.VISIBLE);
		ll_entrying.setVisibility(View.GONE);
		ll_entry_result.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen's callback on the shared device again, in case another one was set
		// while the activity was in the background.
		device.setIBLECallback(callback);
	}

	@Override
	protected void onDestroy() {
		if (myTimeCountDown != null) {
			myTimeCountDown.cancel();
		}
		// Drops every pending message and runnable so none of them touches the views after the
		// activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_entry:
			entryFingerprint();
			KeyboardUtils.closeKeyboard(v);
			break;
		case R.id.btn_entry_result:
			// After a success the button closes the screen; after a failure it returns to the form
			// for another try.
			if (is_success) {
				finish();
			} else {
				resetView();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Bluetooth, then GPS, then a non-empty user name are checked in that order, and the first
	 * failed check shows its toast and stops. With a live connection the timer starts and scanning
	 * begins at once; otherwise connecting comes first.
	 */
	private void entryFingerprint() {
		if (!BLEUtils.canBLEEnable()) {
			showToast(R.string.please_open_ble);
		} else if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
			showToast(R.string.please_open_gps);
		} else {
			String user = et_fingerprint_user.getText().toString();
			if (TextUtils.isEmpty(user)) {
				showToast(R.string.toast_edit_finger_info);
			} else {
				if (device.isConnected()) {
					myTimeCountDown.start();
					handler.sendEmptyMessage(MyHandler.MSG_FIRST_ENTRY);
				} else {
					handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
				}
			}
		}
	}

	/**
	 * Step 0 is the connecting view with the scanning animation; steps 1 to 3 prompt for each
	 * scan. Steps 2 and 3 rely on step 1 having already made the count visible and stopped the
	 * animation.
	 */
	private void entrying(int step) {
		ll_choose_hand.setVisibility(View.GONE);
		ll_entrying.setVisibility(View.VISIBLE);
		ll_entry_result.setVisibility(View.GONE);
		switch (step) {
		case 0:
			iv_entrying_remind
					.setBackgroundResource(R.mipmap.entry_light_lock);
			tv_entrying_count.setVisibility(View.INVISIBLE);
			tv_entrying.setText(R.string.wake_remind);
			tv_entrying_remind.setText(R.string.ble_connecting);
			iv_scanning.setVisibility(View.VISIBLE);
			animationDrawable.start();
			break;
		case 1:
			iv_entrying_remind.setBackgroundResource(R.mipmap.entry_first);
			tv_entrying_count.setVisibility(View.VISIBLE);
			tv_entrying_count.setText(R.string.first);
			tv_entrying.setText(R.string.entry_finger);
			tv_entrying_remind.setText(R.string.start_entry_finger);
			animationDrawable.stop();
			iv_scanning.setVisibility(View.GONE);
			break;
		case 2:
			iv_entrying_remind.setBackgroundResource(R.mipmap.entry_second);
			tv_entrying_count.setText(R.string.second);
			tv_entrying.setText(R.string.second_entry_finger);
			tv_entrying_remind.setText(R.string.first_entry_success);
			break;
		case 3:
			iv_entrying_remind.setBackgroundResource(R.mipmap.entry_third);
			tv_entrying_count.setText(R.string.third);
			tv_entrying.setText(R.string.third_entry_finger);
			tv_entrying_remind.setText(R.string.second_entry_success);
			break;
		default:
			break;
		}
	}

	private void entrySuccess() {
		ll_choose_hand.setVisibility(View.GONE);
		ll_entrying.setVisibility(View.GONE);
		ll_entry_result.setVisibility(View.VISIBLE);
		iv_entry_result.setBackgroundResource(R.mipmap.entry_success);
		tv_entry_result.setTextColor(getResources().getColor(R.color.color000));
		tv_entry_result.setText(R.string.entry_success);
		is_success = true;
		btn_entry_result.setText(R.string.button_confirm);
	}

	/**
	 * Each handled code from the lock picks its own message; any other value, including the -1
	 * used for timeouts and disconnects, shows the timeout text.
	 */
	private void entryFail(int failByte) {
		ll_choose_hand.setVisibility(View.GONE);
		ll_entrying.setVisibility(View.GONE);
		ll_entry_result.setVisibility(View.VISIBLE);
		iv_entry_result.setBackgroundResource(R.mipmap.entry_fail);
		tv_entry_result.setTextColor(getResources()
				.getColor(R.color.red_light));
		is_success = false;
		btn_entry_result.setText(R.string.retry);
		switch (failByte) {
		case 0x00:
			tv_entry_result.setText(R.string.entry_fail);
			break;
		case 0x04:
			tv_entry_result.setText(R.string.finger_max);
			break;
		case 0x05:
			tv_entry_result.setText(R.string.without_user);
			break;
		case 0x07:
			tv_entry_result.setText(R.string.finger_existing);
			break;
		case 0x84:
			tv_entry_result.setText(R.string.get_finger_error);
			break;
		default:
			tv_entry_result.setText(R.string.entry_finger_timeout);
			break;
		}
	}

	/**
	 * Pressing yes starts a new connection attempt through MSG_CONNECT_BLE.
	 */
	private void showFirstLoginPackageFailDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.fail)
				.setMessage(R.string.touch_again)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
							}
						}).show();
	}

	/**
	 * Posts the fingerprint as JSON to the lock's fingers path using the stored HTTP token; a null
	 * fingerprint sends nothing. Success hands the fingerprint to the handler as
	 * MSG_ADD_HTTP_FINGER_SUCCESS.
	 */
	private void httpAddFingerprint(final Fingerprint fingerprint) {
		if (fingerprint != null) {
			String url = AndroidHttpURL.LOCKS + "/" + fingerprint.getLock_id()
					+ "/fingers";
			String jsonStr = fingerprintToJson(fingerprint);
			AndroidHttpURL.post(url, MySharedPreferences.getRememberHttpToken(),
					jsonStr, new HttpCallBack() {
						@Override
						public void onSuccess(int statusCode,
								String responseBody) {
							handler
									.obtainMessage(
											MyHandler.MSG_ADD_HTTP_FINGER_SUCCESS,
											fingerprint).sendToTarget();
						}

						@Override
						public void onFailure(int statusCode,
								final HttpErrorBean error) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									// The errors field is preferred over the message when it is
									// not empty; either one is passed through HttpMessageUtils
									// before being shown.
									String errors = error.getErrors();
									String messageStr = error.getMessage();
									if (!TextUtils.isEmpty(errors)) {
										errors = HttpMessageUtils
												.getErrorMessage(errors);
										showToast(errors);
									} else {
										messageStr = HttpMessageUtils
												.getErrorMessage(messageStr);
										showToast(messageStr);
									}
								}
							});
							handler.sendEmptyMessage(MyHandler.MSG_ADD_HTTP_FINGER_FAIL);
						}

						@Override
						public void onAllFinish() {
							handler
									.sendEmptyMessage(MyHandler.MSG_ADD_HTTP_FINGER_FAIL);
						}
					});
		}
	}

	/**
	 * Builds an object with finger_id, username, remark and sync_time and logs it; if a
	 * JSONException is thrown the empty string is returned instead.
	 */
	private String fingerprintToJson(Fingerprint fingerprint) {
		JSONObject fingerprintJson = null;
		String fingerprintJsonStr = "";
		try {
			fingerprintJson = new JSONObject();
			fingerprintJson.put("finger_id",
					fingerprint.getFinger_id());
			fingerprintJson.put("username",
					fingerprint.getUsername());
			fingerprintJson.put("remark", fingerprint.getRemark());
			fingerprintJson.put("sync_time",
					fingerprint.getSync_time());

			fingerprintJsonStr = fingerprintJson.toString();
			BaseApplication.LogI(fingerprintJsonStr);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return fingerprintJsonStr;
	}

	/**
	 * Only onFinish does any work; the ticks are ignored.
	 */
	private class MyTimeCountDown extends AllTimeCountDown {
		public MyTimeCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			if (myTimeCountDown != null) {
				myTimeCountDown.cancel();
			}
			showToast(R.string.add_fingerprint_timeout);
			// When the timer ends during scanning, the timeout result is shown; on any other panel
			// only the toast appears.
			if(ll_entrying.isShown()){
				handler.sendEmptyMessage(MyHandler.MSG_ENTRY_TIME_OUT);
			}
		}
	}
}
