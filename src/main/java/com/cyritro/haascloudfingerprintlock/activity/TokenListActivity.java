/*
 * Shows the tokens stored for one lock in a swipeable list and lets the user open a token's
 * details, delete a token after a confirmation dialog, or go to the screen that creates a new one.
 * The lock comes in as a serializable intent extra, and its Bluetooth MAC keys the database query
 * in readDBData, which refills the activity's tokens list. The adapter then copies that list into
 * its own. Row clicks in the adapter do not act directly: they post messages to a Handler, which
 * either shows the delete dialog or starts the detail screen. The list is reloaded after a
 * confirmed delete and whenever an UpdateTokenEvent reaches onEvent.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.bean.TokenBean;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.eventbus.UpdateTokenEvent;

import de.greenrobot.event.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述：令牌列表页面
 */
public class TokenListActivity extends BaseActivity implements View.OnClickListener {

    private TextView title_cap,tv_token_empty;
    private ImageButton btn_back;
    private Button btn_right;

    private ListView lv_token;
    private TokenListAdapter adapter;
    /**
     * The activity's copy of the query result. It is cleared and refilled on each reload rather
     * than replaced, then handed to the adapter, which copies it again.
     */
    private ArrayList<TokenBean> tokens;

    private Lock extra_lock;
    /**
     * Stays null when no lock extra was passed, and readDBData then queries with null.
     */
    private String extra_lock_mac;

    /**
     * Carries row clicks from the adapter back to the activity. Its pending messages are dropped
     * in onDestroy.
     */
    private final Handler handler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tokenlist);
        // The order matters: readIntent must set extra_lock_mac before readDBData queries by it,
        // and readDBData must fill tokens before initView hands them to the adapter.
        readIntent();
        readDBData();
        initView();
    }

    private void readIntent(){
        extra_lock = (Lock) getIntent().getSerializableExtra("EXTRA_LOCK");
        if (extra_lock != null){
            extra_lock_mac = extra_lock.getBluetooth_mac();
        }
    }

    /**
     * Clears and refills the same list instance. A null result from the database leaves the list
     * empty rather than null, so the adapter reports 0 rows and the empty view shows.
     */
    private void readDBData(){
        List<TokenBean> findTokens = DBHelper.getInstance().getTokenBeansList(extra_lock_mac);

        if (tokens == null){
            tokens = new ArrayList<>();
        }else {
            tokens.clear();
        }

        if (findTokens != null){
            tokens.addAll(findTokens);
        }
    }

    private void initView(){
        title_cap = (TextView) findViewById(R.id.title_cap);
        title_cap.setText(R.string.title_token);
        btn_back = (ImageButton) findViewById(R.id.btn_left);
        btn_back.setBackgroundResource(R.mipmap.return_back);
        btn_back.setOnClickListener(this);
        btn_right = (Button) findViewById(R.id.btn_right);
        btn_right.setText(R.string.add);
        btn_right.setOnClickListener(this);

        View empty = findViewById(R.id.empty);
        tv_token_empty = (TextView) findViewById(R.id.tv_empty);
        tv_token_empty.setText(R.string.tokenlist_empty);
        lv_token = (ListView) findViewById(R.id.lv_tokenlist);
        // ListView shows this view whenever the adapter's getCount returns 0.
        lv_token.setEmptyView(empty);
        adapter = new TokenListAdapter();
        lv_token.setAdapter(adapter);

        lv_token.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state closes every open swipe row, so a revealed delete
                // button does not stay open while rows move. Passing null to closeAllExcept
                // exempts no row.
                if (adapter != null && adapter.getOpenItems().size() > 0){
                    adapter.closeAllExcept(null);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        adapter.notifyDataChanged(tokens);
    }

    /**
     * 重新读取令牌并刷新列表
     */
    @Subscribe
    public void onEvent(UpdateTokenEvent event){
        // Re-reads from the database first, because notifyDataChanged only copies whatever tokens
        // holds at that moment.
        readDBData();
        adapter.notifyDataChanged(tokens);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending message, so no dialog or activity start runs after
        // the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_right:
                // Open rows are closed before leaving so the list is closed on return. The same
                // lock extra is passed on so the creation screen gets the lock.
                adapter.closeAllItems();
                Intent intent = new Intent(this,CreatTokenActivity.class);
                intent.putExtra("EXTRA_LOCK",extra_lock);
                startActivity(intent);
                break;
            case R.id.btn_left:
                finish();
                break;
        }
    }

    /**
     * Handles two message kinds. In both, msg.obj is the TokenBean read from the clicked view's
     * tag.
     */
    private class MyHandler extends Handler{
        private final WeakReference<TokenListActivity> reference;
        public static final int MSG_DELETE_TOKEN = 0x00;
        public static final int MSG_TOKEN_CONTENT = 0x01;

        public MyHandler(TokenListActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_DELETE_TOKEN:
                    final TokenBean tokenbean = (TokenBean)msg.obj;
                    showDialog(tokenbean);
                    break;
                case MSG_TOKEN_CONTENT:
                    // Closes swiped rows, then opens the detail screen with the clicked token as a
                    // serializable extra.
                    adapter.closeAllItems();
                    final TokenBean tokenContent = (TokenBean)msg.obj;
                    Intent intent = new Intent(TokenListActivity.this,TokenCompleteActivity.class);
                    intent.putExtra("EXTRA_TOKENBEAN",tokenContent);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Only the confirm button changes data: it deletes the token, re-reads this lock's tokens and
     * refreshes the adapter. Cancel only dismisses the dialog.
     */
    private void showDialog(final TokenBean tokenbean) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TokenListActivity.this);
        builder.setTitle(R.string.aler_title_delete_token);
        builder.setMessage(R.string.aler_msg_delete_token);
        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DBHelper.getInstance().deleteTokenBean(tokenbean);
                readDBData();
                adapter.notifyDataChanged(tokens);
            }
        });
        builder.setNegativeButton(R.string.button_cancal, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    public class TokenListAdapter extends BaseSwipeAdapter implements View.OnClickListener {

        /**
         * The adapter's own list, separate from the activity's tokens. It is null until the first
         * notifyDataChanged, which is why getCount and getItem check for null.
         */
        private ArrayList<TokenBean> tokens;

        /**
         * Copies data into this list instead of keeping the reference. Passing 3 tokens gives 3
         * rows; passing null or an empty list gives 0 rows and the empty view.
         */
        public void notifyDataChanged(ArrayList<TokenBean> data){
            if (tokens == null){
                tokens = new ArrayList<>();
            }else {
                tokens.clear();
            }

            if (data != null && !data.isEmpty()){
                tokens.addAll(data);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tokens == null ? 0 : tokens.size();
        }

        @Override
        public Object getItem(int position) {
            return tokens == null ? null : tokens.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Every position uses the same id; the swipe adapter uses it to find the SwipeLayout
            // inside each row.
            return R.id.item_ll_tokenlist;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // Only builds the row view; fillValues binds the data. With click-to-close set,
            // tapping an open row closes it.
            View v = View.inflate(getApplicationContext(), R.layout.item_tokenlist,null);
            SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
            swipeLayout.setClickToClose(true);
            return v;
        }

        @Override
        public void fillValues(int position, View convertView) {
            View ll_content = convertView.findViewById(R.id.ll_content);
            TextView tv_tokenlist_remark = (TextView) convertView.findViewById(R.id.tv_tokenlist_remark);
            TextView tv_tokenlist_creattime = (TextView) convertView.findViewById(R.id.tv_tokenlist_creattime);
            TextView tv_tokenlist_type = (TextView) convertView.findViewById(R.id.tv_tokenlist_type);
            TextView tv_tokenlist_value = (TextView) convertView.findViewById(R.id.tv_tokenlist_value);
            Button btn_tokenlist_delete = (Button) convertView.findViewById(R.id.btn_tokenlist_delete);
            // The adapter itself handles both clicks. Storing the token as each view's tag lets
            // onClick know which row was tapped without a position lookup.
            ll_content.setOnClickListener(this);
            btn_tokenlist_delete.setOnClickListener(this);

            final TokenBean token = (TokenBean) getItem(position);
            // For a null token the row's texts and tags are left as they were.
            if (token != null){
                tv_tokenlist_remark.setText(token.getRemark());
                tv_tokenlist_creattime.setText(token.getCreate_time());
                tv_tokenlist_type.setText(token.getType());
                tv_tokenlist_value.setText(token.getValue());

                ll_content.setTag(token);
                btn_tokenlist_delete.setTag(token);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.ll_content:
                    TokenBean token_content = (TokenBean)v.getTag();
                    // Handing the click to the handler lets the activity start the detail screen.
                    handler.obtainMessage(MyHandler.MSG_TOKEN_CONTENT,token_content).sendToTarget();
                    break;
                case R.id.btn_tokenlist_delete:
                    // Rows are closed before the confirmation dialog appears.
                    closeAllItems();
                    final TokenBean token = (TokenBean)v.getTag();
                    handler.obtainMessage(MyHandler.MSG_DELETE_TOKEN,token).sendToTarget();
                    break;
            }
        }
    }
}
