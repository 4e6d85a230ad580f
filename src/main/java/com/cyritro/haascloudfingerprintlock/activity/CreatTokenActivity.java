/*
 * Creates a new password for the lock passed in as EXTRA_LOCK and stores it in the database.
 * onCreate loads the type labels, reads the lock's MAC, split MAC and device code, binds the views
 * and loads the lock's existing passwords; onClick relies on all of these. The type field opens a
 * list that picks a type byte. The create button checks the inputs and a per-day, per-type counter
 * kept in shared preferences under the MAC. It then generates passwords until one differs from
 * every stored one, saves it, opens TokenCompleteActivity, posts UpdateTokenEvent and finishes.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.bean.TokenBean;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.eventbus.UpdateTokenEvent;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.token.Token;
import com.cyritro.haascloudfingerprintlock.utils.StringUtils;
import com.cyritro.haascloudfingerprintlock.utils.TimeUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class CreatTokenActivity extends BaseActivity implements
		View.OnClickListener
{
	
	/**
	 * Daily cap for one type on one lock. The check is count >= 20, so with 20 already made today
	 * the next request shows the limit dialog instead.
	 */
	private static final int TOKEN_TYPE_COUNT = 20;
	
	private EditText mEt_creattoken_remark;
	
	private EditText mEt_creattoken_type;
	
	private Lock mExtraLock;
	
	private String[] STR_TYPES;
	
	/**
	 * Indexed by the position picked in the type list. The tokentype array must therefore have at
	 * most ten entries.
	 */
	public static final byte[] BYTE_TYPES = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9' };
	
	/**
	 * Stays 0 until a type is picked from the list.
	 */
	private byte mByteType;
	
	private String mExtraLock_mac;
	
	private String mDeviceCode;
	
	private int[] mSplitMacs;
	
	/**
	 * Loaded once for this lock's MAC and used only to reject a generated password that is already
	 * stored.
	 */
	private List<TokenBean> mFindTokens;
	
	public static final String EXTRA_TOKENBEAN = "EXTRA_TOKENBEAN";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creattoken);
		STR_TYPES = getResources().getStringArray(R.array.tokentype);
		
		readIntent();
		
		initView();
		
		readDBData();
		
	}
	
	/**
	 * When EXTRA_LOCK is absent, the MAC, split MAC and device code all stay null.
	 */
	private void readIntent()
	{
		mExtraLock = (Lock) getIntent().getSerializableExtra("EXTRA_LOCK");
		if (mExtraLock != null)
		{
			mExtraLock_mac = mExtraLock.getBluetooth_mac();
			mSplitMacs = StringUtils.splitMac(mExtraLock_mac);
			mDeviceCode = mExtraLock.getLock_token();
		}
	}
	
	private TextView mTitle_cap;
	
	private ImageButton mBtn_back;
	
	private Button mBtn_creattoken;
	
	private void initView()
	{
		mTitle_cap = (TextView) findViewById(R.id.title_cap);
		mTitle_cap.setText(R.string.title_creattoken);
		
		mBtn_back = (ImageButton) findViewById(R.id.btn_left);
		mBtn_back.setBackgroundResource(R.mipmap.return_back);
		mBtn_back.setOnClickListener(this);
		
		mEt_creattoken_remark = (EditText) findViewById(R.id.et_creattoken_remark);
		mEt_creattoken_type = (EditText) findViewById(R.id.et_creattoken_type);
		mEt_creattoken_type.setOnClickListener(this);
		
		mBtn_creattoken = (Button) findViewById(R.id.btn_creattoken_creat);
		mBtn_creattoken.setOnClickListener(this);
		
	}
	
	private void readDBData()
	{
		
		mFindTokens = DBHelper.getInstance().getTokenBeansList(mExtraLock_mac);
		
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_left:
				finish();
				break;
			case R.id.et_creattoken_type:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// 指定下拉列表的显示数据
				// 设置一个下拉的列表选择项
				builder.setTitle(R.string.aler_title_choose_token_type);
				builder.setItems(STR_TYPES,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
												int which)
							{
								// The same position selects both the byte and the label; for
								// example, position 2 gives '2' and STR_TYPES[2].
								mByteType = BYTE_TYPES[which];
								String strType = STR_TYPES[which];
								mEt_creattoken_type.setText(strType);
							}
						});
				builder.show();
				break;
			case R.id.btn_creattoken_creat:
				
				String remark = mEt_creattoken_remark.getText().toString()
						.trim();
				String type = mEt_creattoken_type.getText().toString().trim();
				// The type label shown in the field is also the key of the daily counter.
				if (TextUtils.isEmpty(remark) || TextUtils.isEmpty(type))
				{
					showToast(R.string.toast_complete_info);
				} else
				{
					// 查询今日此类型密码已使用次数，不得超过20次
					MySharedPreferences.refreshSp(getApplicationContext(),
							mExtraLock_mac, TimeUtils.getStringCurrentDate());
					// The counter is read from the preferences named by the lock MAC, keyed by the
					// type label.
					int count = MySharedPreferences.getIntSp(
							getApplicationContext(), mExtraLock_mac, type);
					if (count >= TOKEN_TYPE_COUNT)
					{
						showDialog();
					} else
					{
						// Saved before generation starts, so each request that passes the cap
						// counts, e.g. 5 becomes 6.
						MySharedPreferences.saveSp(getApplicationContext(),
								mExtraLock_mac, type, count + 1);
						// 查询成功，开始生成密码
						String deviceCode = mDeviceCode.substring(1,
								mDeviceCode.length());
						
						// Built from the split MAC, the chosen type byte and the lock token with
						// its first character dropped, e.g. "A12345" gives "12345".
						Token getToken = new Token(mSplitMacs, mByteType,
								deviceCode);
						// Each pass resets this to false; only a match with a stored password sets
						// it back to true.
						boolean is_creat = true;
						String tokenCode = "";
						// 生成的密码与已有密码重复时重新生成
						do
						{
							// break E leaves this inner loop with is_creat still true, so the
							// outer loop starts another attempt. If bCreateTokens returns null,
							// both loops end and tokenCode keeps its earlier value, which is empty
							// on the first pass.
							E: do
							{
								is_creat = false;
								byte[] brakecode = getToken.bCreateTokens();
								if (brakecode != null)
								{
									tokenCode = getToken
											.EncryptToken(brakecode);
									if (mFindTokens != null
											&& !mFindTokens.isEmpty())
									{
										// Linear scan over every stored password for this lock.
										for (TokenBean findtoken : mFindTokens)
										{
											if (tokenCode.equals(findtoken
													.getValue()))
											{
												is_creat = true;
												break E;
											}
											
										}
									}
								}
							} while (is_creat);
						} while (is_creat);
						
						TokenBean tokenBean = new TokenBean();
						tokenBean.setBluetooth_mac(mExtraLock_mac);
						tokenBean.setRemark(remark);
						tokenBean.setType(type);
						tokenBean.setValue(tokenCode);
						String create_data = TimeUtils.getStringCurrentTime();
						tokenBean.setCreate_time(create_data);
						// 把生成的密令保存入库并跳转完成页面
						DBHelper.getInstance().addTokenBean(tokenBean);
						
						Intent complete_intent = new Intent(this,
								TokenCompleteActivity.class);
						complete_intent.putExtra(EXTRA_TOKENBEAN, tokenBean);
						
						startActivity(complete_intent);
						
						// Posted after the complete screen is started and the bean saved, so any
						// subscriber reloading from the database sees the new password.
						EventBus.getDefault().post(new UpdateTokenEvent());
						
						finish();
					}
				}
				break;
		}
		
	}
	
	/**
	 * Both buttons have empty handlers, so either one only closes the dialog and nothing is
	 * created.
	 */
	private void showDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.aler_title_token_count_max);
		builder.setMessage(R.string.aler_msg_token_count_max);
		
		builder.setPositiveButton(R.string.button_confirm,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					
					}
				});
		
		builder.setNegativeButton(R.string.button_cancal,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					
					}
				});
		
		builder.show();
	}
}
