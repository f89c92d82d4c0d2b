/*
 * Lists the stored messages of a one-to-one chat (chatType 1) or a room (any other chatType), with
 * a keyword search and a delete-all action. onCreate looks up the current user, and the partner
 * when a username is given, on a worker thread. It then posts message 0, and the handler loads the
 * list on the main thread. Search and delete work directly on the local UserTalkDao. Each load
 * builds a new adapter and scrolls to the last row.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.MessageRecordAdapter;
import cn.galtevio.im.heuristic.app.db.UserTalkDao;
import cn.galtevio.im.heuristic.bean.BaseUser;
import cn.galtevio.im.heuristic.bean.UserTalk;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class ChatRecordActivity extends Activity {

    private List<UserTalk> messageList;
    private ListView lv_message_list;
    /**
     * Static so other code can reach the current list's adapter; onDestroy sets it back to null.
     */
    public static MessageRecordAdapter adapter;
    private UserTalkDao userTalkDao;
    private RelativeLayout rl_remove_record;
    private String toUserName, roomName, roomId;
    private EditText et_friend_search_edit;
    private int chatType;
    private final int pagesize = 100;
    int pageindex = 1;
    private BaseUser myUser, toUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_record);
        roomId = getIntent().getStringExtra("roomId");
        roomName = getIntent().getStringExtra("roomName");
        userTalkDao = new UserTalkDao(ChatRecordActivity.this);
        // chatType defaults to 1, one-to-one, when the intent carries no value.
        chatType = getIntent().getIntExtra("chatType", 1);
        initView();
        toUserName = getIntent().getStringExtra("username");
        // The user lookups run off the main thread; if either lookup returns null, no message is
        // posted and the list is never loaded.
        new Thread() {
            @Override
            public void run() {
                myUser = UserPage.getBaseUserByUsername(SystemInit.getCurrentUsername());
                if (myUser == null) {
                    return;
                }
                // For a room, no username is passed, so only the current user is needed before
                // loading.
                if (StringUtils.isNotEmpty(toUserName)) {
                    toUser = UserPage.getBaseUserByUsername(toUserName);
                    if (toUser == null) {
                        return;
                    }
                }
                Message msg = new Message();
                msg.what = 0;
                handler.sendMessage(msg);

            }
        }.start();
    }

    protected void initView() {
        lv_message_list = (ListView) findViewById(R.id.lv_message_list);
        et_friend_search_edit = (EditText) findViewById(R.id.et_friend_search_edit);
        et_friend_search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action runs a search with the current text, and returning true
                // consumes the event.
                String keyword = et_friend_search_edit.getText().toString();
                if (chatType == 1) {
                    // One-to-one search needs both users, which are only available after the
                    // background lookup finishes.
                    if (myUser != null && toUser != null) {
                        loadSingleChatData(keyword);
                    }
                } else {
                    loadGroupChatData(keyword);
                }
                return true;
            }
        });
        rl_remove_record = (RelativeLayout) findViewById(R.id.rl_remove_record);
        rl_remove_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(ChatRecordActivity.this)
                        .setTitle("删除记录")
                        .setMessage("确定删除此聊天记录吗？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                // One-to-one records are deleted by partner username, and room
                                // records by roomId; the third argument is chatType == 2 in both
                                // branches.
                                if (chatType == 1) {
                                    userTalkDao.deleteMessage(SystemInit.getCurrentUsername(), toUserName, chatType == 2);
                                } else {
                                    userTalkDao.deleteMessage(SystemInit.getCurrentUsername(), roomId, chatType == 2);
                                }
                                Toast.makeText(getApplicationContext(), "记录删除成功", Toast.LENGTH_SHORT).show();
                                // The list is null until the first load, so the view is cleared
                                // only if something was shown.
                                if (messageList != null) {
                                    messageList.clear();
                                    adapter.refresh();
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                            }
                        })
                        .create().show();
            }
        });
    }

    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String reason;
            switch (msg.what) {
                case -1:
                    reason = b.getString("reason");
                    Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
                    break;
                // Loads the list with no keyword, then deliberately falls through to case 1 to
                // refresh the new adapter.
                case 0:
                    if (chatType == 1) {
                        loadSingleChatData(null);
                    } else {
                        loadGroupChatData(null);
                    }
                    // 加载后继续刷新列表
                case 1:
                    adapter.refresh();
                    break;
            }
        }

    };

    /**
     * Queries the one-to-one messages, with a null keyword on the first load, then replaces the
     * list and its adapter.
     */
    public void loadSingleChatData(String keyword) {
        messageList = new ArrayList<UserTalk>();
        messageList = userTalkDao.searchMessageList(myUser.getUsername(), myUser.getUsername(), toUser.getUsername(), keyword);
        adapter = new MessageRecordAdapter(this, messageList, 1);
        lv_message_list.setAdapter(adapter);
        // Scrolls to the newest row: with 5 rows, the selection is index 4.
        int count = lv_message_list.getCount();
        if (count > 0) {
            lv_message_list.setSelection(count - 1);
        }
    }

    /**
     * Same as the one-to-one load, but queries by the current user and roomId, and marks the
     * adapter as type 2.
     */
    public void loadGroupChatData(String keyword) {
        messageList = new ArrayList<UserTalk>();
        messageList = userTalkDao.searchRoomMessagesList(SystemInit.getCurrentUsername(), roomId, keyword);
        adapter = new MessageRecordAdapter(this, messageList, 2);
        lv_message_list.setAdapter(adapter);
        int count = lv_message_list.getCount();
        if (count > 0) {
            lv_message_list.setSelection(count - 1);
        }
    }

    @Override
    protected void onDestroy() {
        adapter = null;
        super.onDestroy();
    }

    public void back(View view) {
        finish();
    }
}
