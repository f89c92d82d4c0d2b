/*
 * Runs one chat screen, either with a single peer or with a multi-user room, chosen by the
 * chatType extra. It shows history read from UserTalkDao, accepts text, emoji, voice, photo, file
 * and card input, and appends live messages delivered by a broadcast. Startup happens in two
 * phases: onCreate binds the views and starts a background thread that loads the local and peer
 * UserInfoBean, and only when both arrive does handler code 0 run setUpView, which loads history
 * and registers the receiver. Each send stores a UserTalk with takestate 0, pushes it through
 * Smack (after a Retrofit upload for photos and files), and on success posts handler code 1, which
 * writes takestate 1 back to the database; failed uploads post code 2. The mute flags
 * isRoomNoTalking and isUserNoTalking are set by background threads and by control markers in
 * incoming messages, and they gate handler codes 4 to 7 and entry into voice mode.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.ExpressionAdapter;
import cn.galtevio.im.heuristic.adapter.ExpressionPagerAdapter;
import cn.galtevio.im.heuristic.adapter.MessageAdapter;
import cn.galtevio.im.heuristic.app.db.ConversationDao;
import cn.galtevio.im.heuristic.app.db.UserTalkDao;
import cn.galtevio.im.heuristic.app.table.Conversation;
import cn.galtevio.im.heuristic.app.widget.ExpandGridView;
import cn.galtevio.im.heuristic.app.widget.PasteEditText;
import cn.galtevio.im.heuristic.bean.RoomSettingToggle;
import cn.galtevio.im.heuristic.bean.Topic;
import cn.galtevio.im.heuristic.bean.UserCardBean;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.bean.UserTalk;
import cn.galtevio.im.heuristic.bean.UserTopic;
import cn.galtevio.im.heuristic.cache.RoomToggleCache;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.RoomSettingPage;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.ApiService;
import cn.galtevio.im.heuristic.retrofit.DefaultProgressListener;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.retrofit.UploadFileRequestBody;
import cn.galtevio.im.heuristic.service.VoicePlayClickListener;
import cn.galtevio.im.heuristic.utils.CommonUtils;
import cn.galtevio.im.heuristic.utils.ImageUtils;
import cn.galtevio.im.heuristic.utils.ParamTools;
import cn.galtevio.im.heuristic.utils.SmackCommonUtils;
import cn.galtevio.im.heuristic.utils.SmileUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements View.OnClickListener so the emoji toggles and the send, picture, card and file
 * buttons share one onClick; the four send-type buttons are routed through handler codes 4 to 7 so
 * the mute checks live in one place.
 */
public class ChatActivity extends Activity implements View.OnClickListener {

    public static final String COPY_IMAGE = "EASEMOBIMG";
    /**
     * Delay in milliseconds between two runs of mPollTask, which samples the recorder amplitude
     * and picks a microphone frame.
     */
    private static final int POLL_INTERVAL = 300;
    private View buttonSetModeKeyboard;
    private View buttonSetModeVoice;
    private View buttonSend;
    private View buttonPressToSpeak;
    private RelativeLayout edittext_layout;
    private LinearLayout btnContainer;
    private View more;
    private LinearLayout emojiIconContainer;
    private ViewPager expressionViewpager;


    /**
     * Directory for camera captures and for the thumbnail and compressed copies made by
     * sendPicture; paths are built by plain concatenation, so the trailing slash is required.
     */
    private final static String IMAGEPATH = "/sdcard/LIM/img/";
    /**
     * The request codes must all differ because onActivityResult dispatches on them: card 1,
     * camera 2, copy-and-paste 3, mention picker 4, gallery 5 and file chooser 6.
     */
    private static final int PHOTO_REQUEST_GALLERY = 5;// 从相册中选择
    private static final int REQUEST_CODE_CAMERA = 2;  //拍照
    public static final int REQUEST_CODE_CARD = 1;

    /**
     * Set by the photo dialog before the camera is launched; onActivityResult reads it back for
     * REQUEST_CODE_CAMERA and sends the picture only if the file exists.
     */
    private File cameraFile;
    private String imageName;
    private String imagedir;
    /**
     * Static handle to the visible chat screen, set in setUpView and cleared in onDestroy only
     * when it still points at this instance.
     */
    public static ChatActivity activityInstance = null;
    private String toUserName;
    private UserTalkDao userTalkDao;

    /**
     * Static id of the current conversation: the peer username in single chat or roomId in a
     * group, handed to the settings screens opened from the title bar.
     */
    public static String chatCode;
    /**
     * Backing list of the adapter: loadAddData appends to it, the scroll listener merges older
     * pages into it, and handler code 3 and putAttachfile look messages up in it by database id.
     */
    private List<UserTalk> messageList;
    /**
     * Static so that voiceHandler can refresh it from outside; loadAddData replaces it with a new
     * MessageAdapter on each accepted message.
     */
    public static MessageAdapter adapter = null;
    private String roomId;
    private String roomName;
    private UserInfoBean myUser;
    private UserInfoBean toUser;
    private MessageBroadcastReceiver receiver;
    /**
     * Read from the intent with default 1; some branches test chatType == 2 and others chatType !=
     * 1, and both treat the two known values the same way.
     */
    private int chatType;// 1 单聊；2 群聊
    /**
     * One-based page of history; loadSingleChatData and loadGroupChatData use page 1, and the
     * scroll listener increments it each time the top row is visible.
     */
    int pageindex = 1;

    public static int resendPos;
    private static final int FILE_SELECT_CODE = 6;


    /**
     * True when the room is muted for this user; owners and admins are never set muted by
     * loadRoomChatSet or by the room-mute broadcast marker, so they can keep sending.
     */
    private boolean isRoomNoTalking;
    private boolean isOwner;
    private boolean isAdmin;
    /**
     * True when the server reports this user as silenced in the room; only loadUserSilence changes
     * it, and the broadcast markers for user mute and unmute trigger that reload.
     */
    private boolean isUserNoTalking;

    private ImageView iv_setting_single;
    private ImageView iv_setting_group;

    //录音add
    private static final int DISTANCE_Y_CANCEL = 50;
    /**
     * 不同状态表示的不同的值
     */
    private static final int STATE_NORMAL = 1;
    private static final int STATE_RECORDERING = 2;
    /**
     * Set when the finger slides off the button; ACTION_UP sends only in STATE_NORMAL, so this
     * state suppresses sending the cancelled clip.
     */
    private static final int STATE_WANT_TO_CALCEL = 3;
    /**
     * Set by the timer thread at 60 seconds; timeHandler then sends the clip itself and the later
     * ACTION_UP sees a state other than STATE_NORMAL and sends nothing more.
     */
    private static final int STATE_BE_FINISH = 4;
    /**
     * What codes for timeHandler: 272 shows the remaining seconds of the countdown, 274 stops the
     * recording and sends it.
     */
    private static final int RECORDING_BE_FINISH = 272;
    private static final int TIME_TO_FINISH = 274;
    private TextView recordingHint;
    private View recordingContainer;
    private ImageView micImage;
    private TextView tv_speak_hint;
    /**
     * Fourteen microphone frames, indexes 0 to 13; mPollTask selects one by dividing the recorder
     * amplitude by 2700.
     */
    private Drawable[] micImages;

    //语音
    private static final String LOG_TAG = "AudioRecordTest";
    /**
     * Number of history rows per page, used both for DAO queries and for the scroll position after
     * an older page is merged.
     */
    private final int pagesize = 20;


    /**
     * Emoji resource names ee_1 to ee_35; getGridChildView splits them over two pages.
     */
    private List<String> reslist;

    /**
     * Main-thread handler that schedules mPollTask; onDestroy and the end of each recording remove
     * its callbacks.
     */
    private Handler mHandler = new Handler();
    /**
     * Absolute path of the current .amr clip, assigned in startVoice and read by the send, cancel
     * and timeout paths.
     */
    private String mFileName = null;
    /**
     * The recorder used for the next clip; refreshVoice stops and releases the old one and
     * configures a fresh instance.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Milliseconds recorded so far, reset to 0 in startVoice and advanced by 100 on each tick of
     * the timer thread.
     */
    private int mTime;
    private int mCurState = STATE_NORMAL;
    /**
     * Loop flag of the timer thread; refreshVoice, the cancel gesture and a failed start clear it,
     * which ends the loop.
     */
    private boolean isRecordering = false;

    private InputMethodManager manager;
    private ImageView iv_emoticons_normal;
    private ImageView iv_emoticons_checked;
    private Button btnMore;

    /**
     * Receives the remote URL of the large image after a successful image upload.
     */
    private String downloadPath;

    private ListView listView;
    private PasteEditText mEditTextContent;

    /**
     * Main-thread dispatcher for background results: 0 finishes setup, 1 and 2 persist a send
     * result, 3 updates upload progress, -1 shows the toast text in obj, and 4 to 7 start a send
     * type after the mute checks.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every case reads messageid from the data bundle; cases that never set one get 0.
            Bundle bundle = msg.getData();
            int messageid = bundle.getInt("messageid");
            switch (msg.what) {
                case 0:
                    setUpView();
                    break;
                // Success: updateMessage writes takestate 1, then addOrUpdateConversation makes
                // sure the chat list has a row for this conversation.
                case 1:
                    updateMessage(messageid, 1);
                    addOrUpdateConversation();

                    break;
                case 2:
                    updateMessage(messageid, 2);
                    break;
                // Sets the percent on the first in-memory message with the same id and redraws the
                // list; a message not in messageList is skipped silently.
                case 3:
                    int percent = bundle.getInt("percent");
                    for (UserTalk ut : messageList) {
                        if (ut.getId() == messageid) {
                            ut.setProgress(percent);
                            break;
                        }
                    }
                    if (adapter != null) {
                        adapter.refresh();
                    }
                    break;
                // String concatenation turns a null obj into the text "null" rather than throwing.
                case -1:
                    String error = msg.obj + "";
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    break;
                // Codes 4 to 7 check room mute before user mute, so a user who is both muted sees
                // only the room message.
                case 4:
                    if(isRoomNoTalking){
                        Toast.makeText(ChatActivity.this,"本群已禁言",Toast.LENGTH_SHORT).show();
                    }else if(isUserNoTalking){
                        Toast.makeText(ChatActivity.this,"你已被禁言",Toast.LENGTH_SHORT).show();
                    }else {
                        String content = mEditTextContent.getText().toString();
                        sendTextMessage(content);
                    }
                    break;
                case 5:
                    if(isRoomNoTalking){
                        Toast.makeText(ChatActivity.this,"本群已禁言",Toast.LENGTH_SHORT).show();
                    }else if(isUserNoTalking){
                        Toast.makeText(ChatActivity.this,"你已被禁言",Toast.LENGTH_SHORT).show();
                    }else {
                        selectPicFromCamera();
                    }
                    break;
                case 6:
                    if(isRoomNoTalking){
                        Toast.makeText(ChatActivity.this,"本群已禁言",Toast.LENGTH_SHORT).show();
                    }else if(isUserNoTalking){
                        Toast.makeText(ChatActivity.this,"你已被禁言",Toast.LENGTH_SHORT).show();
                    }else {
                        selectCardFromServer();
                    }
                    break;
                case 7:
                    if(isRoomNoTalking){
                        Toast.makeText(ChatActivity.this,"本群已禁言",Toast.LENGTH_SHORT).show();
                    }else if(isUserNoTalking){
                        Toast.makeText(ChatActivity.this,"你已被禁言",Toast.LENGTH_SHORT).show();
                    }else {
                        selectfileFromLocal();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads roomId, roomName and chatType from the intent, works out the user's room role for
     * group chats, binds the views, and hands the slow user lookups to a background thread.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_chat);
        roomId = getIntent().getStringExtra("roomId");
        roomName = getIntent().getStringExtra("roomName");
        chatType = getIntent().getIntExtra("chatType", 1);
        // The role must be known before loadRoomChatSet starts its thread, because that thread
        // exempts owners and admins from the room mute.
        if (chatType == 2) {
            String username = SystemInit.getCurrentUsername();
            try {
                MultiUserChat chat = ChatFactory.getMultiUserChat(roomId);

                for (Affiliate affiliate : chat.getOwners()) {
                    // Compares only the local part of the JID; for example "alice@host/res" splits
                    // to "alice", which is matched against the current username.
                    if (username.equals(affiliate.getJid().split("@")[0])) {
                        isOwner = true;
                        break;
                    }
                }
                // Admin membership is checked only when the user is not an owner, so isOwner and
                // isAdmin are never both true.
                if (!isOwner) {
                    for (Affiliate affiliate : chat.getAdmins()) {
                        if (username.equals(affiliate.getJid().split("@")[0])) {
                            isAdmin = true;
                            break;
                        }
                    }
                }
                loadRoomChatSet(roomId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Created before initView because the text watcher removes entries from this map as soon
        // as the user edits a mention.
        userNickMap = new HashMap<String, String>();
        userTalkDao = new UserTalkDao(this);
        initView();
        toUserName = getIntent().getStringExtra("username");
        // The user lookups run off the main thread; if either user comes back null the thread
        // returns without posting code 0, so setUpView does not run and the screen stays without
        // history or receiver.
        new Thread() {
            public void run() {
                myUser = UserPage.getUserInfoByUsername(SystemInit.getCurrentUsername());
                if (myUser == null) {
                    return;
                }
                // Placed after the null check because loadUserSilence reads myUser to build its
                // request and to compare the silenced user id.
                loadUserSilence();
                if (StringUtils.isNotEmpty(toUserName)) {
                    toUser = UserPage.getUserInfoByUsername(toUserName);
                    if (toUser == null) {
                        return;
                    }
                }
                // Code 0 moves control back to the main thread, where setUpView may touch views.
                Message msg = new Message();
                msg.what = 0;
                handler.sendMessage(msg);
            }

            ;
        }.start();

        // Prepares a configured MediaRecorder so the first press of the talk button can start at
        // once.
        refreshVoice();
    }

    /**
     * Queries the server with transcode 1122 for this room and member on a worker thread. With
     * result 1, a roomSilence object whose userId equals the current username sets
     * isUserNoTalking, and a missing roomSilence clears it; another userId, a missing result or
     * any exception leaves the flag as it was.
     */
    private void loadUserSilence() {
        new Thread() {
            @Override
            public void run() {
                JSONObject param = new JSONObject();
                param.put("transcode", 1122);
                param.put("roomName", roomId);
                param.put("memberName", myUser == null ? null : myUser.getUsername());
                JSONObject res = RetrofitTools.dataTrans(param.toJSONString());
                try {
                    if (res.get("result") == null) {
                        return;
                    }
                    if (res.getInteger("result") == 1) {
                        JSONObject obj = res.getJSONObject("roomSilence");
                        if (obj != null) {
                            String userId = obj.getString("userId");
                            if (myUser.getUsername().equals(userId)) {
                                isUserNoTalking = true;
                            }
                        } else {
                            isUserNoTalking = false;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Runs after each successful send. It uses the peer username in single chat and roomId
     * otherwise, inserts a Conversation with a random cid only when none exists for the pair
     * (current user, target), and then reloads RoomToggleCache so the new conversation is known
     * there.
     */
    private void addOrUpdateConversation() {
        ConversationDao conversationDao = new ConversationDao(getApplicationContext());
        String toId = null;
        if (1 == chatType && toUser != null) {
            toId = toUser.getUsername();
        } else {
            toId = roomId;
        }
        if (!conversationDao.isExistConversation(myUser.getUsername(), toId)) {
            Conversation cons = new Conversation();
            cons.setCid(UUID.randomUUID().toString());
            cons.setFromId(myUser.getUsername());
            cons.setToId(toId);
            cons.setToType(chatType);
            conversationDao.save(cons);
            RoomToggleCache.getInstance().update(getApplicationContext());
        }
    }

    /**
     * Binds views and installs listeners that need no user data; anything depending on myUser or
     * toUser waits for setUpView.
     */
    protected void initView() {
        recordingContainer = findViewById(R.id.recording_container);
        micImage = (ImageView) findViewById(R.id.mic_image);
        recordingHint = (TextView) findViewById(R.id.recording_hint);

        listView = (ListView) findViewById(R.id.list);
        mEditTextContent = (PasteEditText) findViewById(R.id.et_sendmessage);
        buttonSetModeKeyboard = findViewById(R.id.btn_set_mode_keyboard);
        edittext_layout = (RelativeLayout) findViewById(R.id.edittext_layout);
        buttonSetModeVoice = findViewById(R.id.btn_set_mode_voice);
        buttonSend = findViewById(R.id.btn_send);
        buttonPressToSpeak = findViewById(R.id.btn_press_to_speak);
        expressionViewpager = (ViewPager) findViewById(R.id.vPager);
        emojiIconContainer = (LinearLayout) findViewById(R.id.ll_face_container);
        btnContainer = (LinearLayout) findViewById(R.id.ll_btn_container);
        iv_emoticons_normal = (ImageView) findViewById(R.id.iv_emoticons_normal);
        iv_emoticons_checked = (ImageView) findViewById(R.id.iv_emoticons_checked);
        tv_speak_hint = (TextView) findViewById(R.id.tv_speak_hint);
        btnMore = (Button) findViewById(R.id.btn_more);
        if (iv_emoticons_normal != null) {
            iv_emoticons_normal.setVisibility(View.VISIBLE);
        }
        if (iv_emoticons_checked != null) {
            iv_emoticons_checked.setVisibility(View.INVISIBLE);
        }
        more = findViewById(R.id.more);
        edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_normal);

        iv_setting_single = (ImageView) findViewById(R.id.iv_setting_single);
        iv_setting_group = (ImageView) findViewById(R.id.iv_setting_group);
        micImages = new Drawable[]{
                getResources().getDrawable(R.drawable.record_animate_01),
                getResources().getDrawable(R.drawable.record_animate_02),
                getResources().getDrawable(R.drawable.record_animate_03),
                getResources().getDrawable(R.drawable.record_animate_04),
                getResources().getDrawable(R.drawable.record_animate_05),
                getResources().getDrawable(R.drawable.record_animate_06),
                getResources().getDrawable(R.drawable.record_animate_07),
                getResources().getDrawable(R.drawable.record_animate_08),
                getResources().getDrawable(R.drawable.record_animate_09),
                getResources().getDrawable(R.drawable.record_animate_10),
                getResources().getDrawable(R.drawable.record_animate_11),
                getResources().getDrawable(R.drawable.record_animate_12),
                getResources().getDrawable(R.drawable.record_animate_13),
                getResources().getDrawable(R.drawable.record_animate_14),};
        // Thirty-five names split into page 1 with indexes 0 to 19 (20 icons) and page 2 with
        // indexes 20 to 34 (15 icons); each page also gets a delete key.
        reslist = getExpressionRes(35);
        List<View> views = new ArrayList<View>();
        View gv1 = getGridChildView(1);
        View gv2 = getGridChildView(2);
        views.add(gv1);
        views.add(gv2);
        expressionViewpager.setAdapter(new ExpressionPagerAdapter(views));
        edittext_layout.requestFocus();
        // Voice recording is driven entirely by touch events on the talk button, handled by
        // PressToSpeakListen.
        buttonPressToSpeak.setOnTouchListener(new PressToSpeakListen());
        mEditTextContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_active);
                } else {
                    edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_normal);
                }

            }
        });
        mEditTextContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_active);
                more.setVisibility(View.GONE);
                iv_emoticons_normal.setVisibility(View.VISIBLE);
                iv_emoticons_checked.setVisibility(View.INVISIBLE);
                emojiIconContainer.setVisibility(View.GONE);
                btnContainer.setVisibility(View.GONE);
            }
        });
        mEditTextContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text swaps the more button for the send button, and empty text swaps
                // them back.
                if (!TextUtils.isEmpty(s)) {
                    btnMore.setVisibility(View.GONE);
                    buttonSend.setVisibility(View.VISIBLE);
                    // before < count means characters were inserted. In a group chat, typing '@'
                    // as the last character opens the member picker, whose result replaces that
                    // '@' with coloured mentions.
                    if (before < count && (1 != chatType) && ('@' == s.charAt(s.length() - 1))) {
                        Intent intent = new Intent(ChatActivity.this, RoomMemberActivity.class);
                        intent.putExtra("roomName", roomId);
                        startActivityForResult(intent, REQUEST_NOTICE_USER);
                    } else if (before > count && (1 != chatType)) {
                        Editable ed = mEditTextContent.getText();
                        ForegroundColorSpan[] bs = ed.getSpans(0, s.length(), ForegroundColorSpan.class);
                        if (bs.length == 0) {
                            return;
                        }
                        ForegroundColorSpan lastBS = bs[bs.length - 1];
                        int start2 = ed.getSpanStart((lastBS));
                        int end = ed.getSpanEnd(lastBS);
                        if (mEditTextContent.getSelectionStart() == end) {
                            // start2 + 1 skips the '@', so the substring is the nickname used as
                            // the map key.
                            String nick = s.subSequence(start2 + 1, end).toString();
                            userNickMap.remove(nick);
                            ed.removeSpan(lastBS);
                            ed.delete(start2, end);
                            // Writing the edited Editable back and placing the caret at the old
                            // span start leaves the cursor where the mention began.
                            mEditTextContent.setText(ed);
                            mEditTextContent.setSelection(start2);
                        }

                    }
                } else {
                    btnMore.setVisibility(View.VISIBLE);
                    buttonSend.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Runs on the main thread after both users are loaded. It publishes this activity statically,
     * configures the title and settings button for the chat type, loads the first history page,
     * and only then registers the message receiver.
     */
    private void setUpView() {
        activityInstance = this;

        iv_emoticons_normal.setOnClickListener(this);
        iv_emoticons_checked.setOnClickListener(this);
        manager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Starts with the soft keyboard hidden, so the input panels rather than the keyboard
        // control the layout at first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (chatType == 1) {
            // Single chat uses the peer username as the conversation id; the settings screen
            // receives it under "username", while the group branch passes roomId as "roomName".
            chatCode = toUser.getUsername();
            TextView title_name = (TextView) findViewById(R.id.name);
            title_name.setText(toUser.getNickname());
            iv_setting_single.setVisibility(View.VISIBLE);
            iv_setting_single.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(ChatActivity.this, ChatInfoActivity.class);
                    i.putExtra("username", chatCode);
                    startActivity(i);
                }
            });

            iv_setting_group.setVisibility(View.GONE);
            loadSingleChatData();
        } else {
            chatCode = roomId;
            TextView title_name = (TextView) findViewById(R.id.name);
            title_name.setText(this.roomName);
            iv_setting_single.setVisibility(View.GONE);
            iv_setting_group.setVisibility(View.VISIBLE);
            iv_setting_group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(ChatActivity.this, RoomPageActivity.class);
                    i.putExtra("roomName", chatCode);
                    startActivity(i);
                }
            });
            loadGroupChatData();
        }
        // Any touch on the list collapses the keyboard and every input panel; returning false lets
        // the list still scroll and handle clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                more.setVisibility(View.GONE);
                iv_emoticons_normal.setVisibility(View.VISIBLE);
                iv_emoticons_checked.setVisibility(View.INVISIBLE);
                emojiIconContainer.setVisibility(View.GONE);
                btnContainer.setVisibility(View.GONE);
                return false;
            }
        });
        // The receiver is registered last because onReceive appends to messageList and replaces
        // the adapter, both of which must already exist.
        loadMessageBroadcast();
    }

    //单聊记录加载
    public void loadSingleChatData() {
        // Loads page 1 of the single chat between the current user and the peer, sorts it with
        // UserTalk's natural ordering, and scrolls to the last row; the empty list created on the
        // line above is replaced by the DAO result.
        messageList = new ArrayList<UserTalk>();
        messageList = userTalkDao.getAndSeeMessageList(myUser.getUsername(), myUser.getUsername(), toUser.getUsername(), pagesize, pageindex);
        Collections.sort(messageList);
        adapter = new MessageAdapter(ChatActivity.this, messageList, 1);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new ListScrollListener());
        // getCount is read after setAdapter, so it reflects the loaded page; an empty page skips
        // the scroll.
        int leg = listView.getCount();
        if (leg > 0) {
            listView.setSelection(leg - 1);
        }
    }

    //群聊记录加载
    public void loadGroupChatData() {
        // Same as the single-chat load but keyed by the current username and roomId, with adapter
        // mode 2.
        messageList = new ArrayList<UserTalk>();
        messageList = userTalkDao.getRoomMessagesList(SystemInit.getCurrentUsername(), roomId, pagesize, pageindex);
        Collections.sort(messageList);
        adapter = new MessageAdapter(ChatActivity.this, messageList, 2);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new ListScrollListener());
        int leg = listView.getCount();
        if (leg > 0) {
            listView.setSelection(leg - 1);
        }

    }

    /**
     * 获取表情GRIDVIEW的subView
     *
     * @param i
     * @return
     */
    private View getGridChildView(int i) {
        // Builds one emoji page: page 1 shows names 0 to 19, page 2 the rest, and both end with
        // the delete key. Clicks append the emoji text at the end of the input or delete before
        // the caret.
        View view = View.inflate(this, R.layout.expression_gridview, null);
        ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
        List<String> list = new ArrayList<String>();
        if (i == 1) {
            List<String> list1 = reslist.subList(0, 20);
            list.addAll(list1);
        } else if (i == 2) {
            list.addAll(reslist.subList(20, reslist.size()));
        }
        list.add("delete_expression");
        final ExpressionAdapter expressionAdapter = new ExpressionAdapter(ChatActivity.this, 1, list);
        gv.setAdapter(expressionAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String filename = expressionAdapter.getItem(position);
                try {
                    // While the keyboard toggle is visible the input is in voice mode, so emoji
                    // clicks are ignored.
                    if (buttonSetModeKeyboard.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    if (filename != "delete_expression") { // 不是删除键，显示表情
                        // 这里用的反射，所以混淆的时候不要混淆SmileUtils这个类
                        Class clz = Class.forName("cn.galtevio.im.heuristic.utils.SmileUtils");
                        Field field = clz.getField(filename);
                        mEditTextContent.append(SmileUtils.getSmiledText(ChatActivity.this, (String) field.get(null)));
                    } else { // 删除文字或者表情
                        // Delete key: if the text before the caret has a '[' and the text from
                        // there to the caret, say positions 2 to 7, is a key SmileUtils knows, all
                        // five characters are removed in one step; otherwise a single character is
                        // removed.
                        if (!TextUtils.isEmpty(mEditTextContent.getText())) {

                            int selectionStart = mEditTextContent.getSelectionStart();// 获取光标的位置
                            if (selectionStart > 0) {
                                String body = mEditTextContent.getText().toString();
                                String tempStr = body.substring(0, selectionStart);
                                int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
                                if (i != -1) {
                                    CharSequence cs = tempStr.substring(i, selectionStart);
                                    if (SmileUtils.containsKey(cs.toString())) {
                                        mEditTextContent.getEditableText().delete(i, selectionStart);
                                    } else {
                                        mEditTextContent.getEditableText().delete(selectionStart - 1, selectionStart);
                                    }
                                } else {
                                    mEditTextContent.getEditableText().delete(selectionStart - 1, selectionStart);
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = -1;
                    msg.obj = "操作失败";
                    handler.sendMessage(msg);
                }

            }
        });
        return view;
    }

    /**
     * 获取表情资源名列表
     *
     * @param count
     * @return
     */
    public List<String> getExpressionRes(int count) {
        // Generates "ee_1" to "ee_<count>"; a count of 0 gives an empty list.
        List<String> reslist = new ArrayList<String>();
        for (int x = 1; x <= count; x++) {
            reslist.add("ee_" + x);
        }
        return reslist;
    }

    /**
     * Turns press, drag and release on the talk button into recording, cancelling and sending a
     * voice clip; returning true from ACTION_DOWN keeps the rest of the gesture coming here.
     */
    class PressToSpeakListen implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Coordinates are relative to the button, which is why wantToCancel compares them with
            // the button's width and height.
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Without external storage the press is rejected; returning false means this
                    // gesture's later events are not delivered here.
                    if (!CommonUtils.isExitsSdcard()) {
                        Toast.makeText(getApplicationContext(), "发送语音需要sdcard支持！", Toast.LENGTH_LONG).show();
                        return false;
                    } else {
                        tv_speak_hint.setText("松开结束");
                        buttonPressToSpeak.setBackgroundResource(R.drawable.chat_press_speak_btn_pressed);
                        recordingContainer.setVisibility(View.VISIBLE);
                        recordingHint.setText(getString(R.string.move_up_to_cancel));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        // dir receives the timestamp name returned by startVoice; the same name
                        // forms the file name and a field of the voice body.
                        dir = startVoice();
                        //开启定时任务检测音量并更新话筒图标
                        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
                    }
                    break;
                // Sliding outside while recording cancels the clip: the recorder is stopped, the
                // state changes so ACTION_UP will not send, the amplitude poll stops, and the
                // partial file is deleted.
                case MotionEvent.ACTION_MOVE:
                    if (isRecordering) {
                        if (wantToCancel(x, y)) {
                            refreshVoice();
                            isRecordering = false;
                            mCurState = STATE_WANT_TO_CALCEL;
                            buttonPressToSpeak.setPressed(false);
                            tv_speak_hint.setText("按住说话");
                            buttonPressToSpeak.setBackgroundResource(R.drawable.chat_press_speak_btn);
                            recordingContainer.setVisibility(View.INVISIBLE);
                            mHandler.removeCallbacks(mPollTask);
                            File file = new File(mFileName);
                            file.delete();
                        }
                    }
                    break;
                // Sends only in STATE_NORMAL; after a cancel or the 60-second timeout the state
                // differs and the release just ends the gesture.
                case MotionEvent.ACTION_UP:
                    if (mCurState == STATE_NORMAL) {
                        // Stopping the recorder first makes sure the .amr file is complete before
                        // it is read and encoded.
                        refreshVoice();
                        tv_speak_hint.setText("按住说话");
                        buttonPressToSpeak.setBackgroundResource(R.drawable.chat_press_speak_btn);
                        v.setPressed(false);
                        recordingContainer.setVisibility(View.INVISIBLE);
                        mHandler.removeCallbacks(mPollTask);
                        // The clip is Base64-encoded by SmackCommonUtils.GetImageStr and placed
                        // into "<voice_YY>|$|base64|$|name", to which the length in seconds is
                        // appended once the clip passes the length check.
                        String strBase64 = SmackCommonUtils.GetImageStr(mFileName);
                        String filebody = "<voice_YY>|$|" + strBase64 + "|$|" + dir;

                        if ("".equals(mFileName)) {
                            Toast.makeText(getApplicationContext(), "不能为空", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        // Seconds are rounded up: 1200 ms gives 2 and 500 ms gives 1.
                        int length = (int) Math.ceil(mTime / 1000.0);
                        try {
                            // Clips under 500 ms are discarded and their file deleted instead of
                            // sent.
                            if (mTime < 500) {
                                Toast.makeText(getApplicationContext(), "录音时间太短！", Toast.LENGTH_SHORT).show();
                                File file = new File(mFileName);
                                file.delete();
                            } else {
                                Log.i("发送信息","OOK");
                                filebody += "|$|"+length;
                                sendVoiceMessage(filebody, mFileName, length + "");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Message msg = new Message();
                            msg.what = -1;
                            msg.obj = "语音发送失败";
                            handler.sendMessage(msg);
                        }
                    }
                    break;
                // Other actions such as ACTION_CANCEL only hide the recording overlay and return
                // false.
                default:
                    recordingContainer.setVisibility(View.INVISIBLE);
                    return false;
            }
            return true;
        }
    }

    /**
     * Cancels when x leaves the button's width, or y goes more than 50 px above or below it; for a
     * 120 px button, y = -60 cancels while y = -40 keeps recording.
     */
    private boolean wantToCancel(int x, int y) {
        if (x < 0 || x > buttonPressToSpeak.getWidth()) {
            return true;
        }
        if (y < -DISTANCE_Y_CANCEL || y > buttonPressToSpeak.getHeight() + DISTANCE_Y_CANCEL) {
            return true;
        }
        return false;
    }

    /**
     * Timestamp name of the most recent clip, reused in the voice body sent on release or timeout.
     */
    String dir = null;

    /**
     * Prepares a fresh recorder, resets the state to STATE_NORMAL, writes to
     * /sdcard/LIM/voice/<millis>.amr and starts both the timer thread and the recording. It
     * returns the millisecond name even when starting fails.
     */
    private String startVoice() {
        refreshVoice();
        mCurState = STATE_NORMAL;
        String name = String.valueOf(System.currentTimeMillis());
        // mkdir creates only the last directory; the mkdirs call below also creates any missing
        // parents.
        File f = new File("/sdcard/LIM/voice/");
        if (!f.exists()) {
            f.mkdir();
        }
        mFileName = "/sdcard/LIM/voice/" + name + ".amr";
        // An unmounted card is only logged here; the failure surfaces when prepare() or start()
        // throws.
        String state = android.os.Environment.getExternalStorageState();
        if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
            Log.i(LOG_TAG, "SD Card is not mounted,It is  " + state + ".");
        }
        File directory = new File(mFileName).getParentFile();
        if (!directory.exists() && !directory.mkdirs()) {
            Log.i(LOG_TAG, "Path to file could not be created");
        }

        try {
            // mTime and isRecordering are set before the timer thread starts, because that thread
            // loops only while the flag is true.
            mTime = 0;
            isRecordering = true;
            // 设置录音保存路径
            mRecorder.setOutputFile(mFileName);
            mRecorder.prepare();
            // 当按钮被按下的时候开始录音
            Thread mRunthread = new Thread(mUpdateCurTimeRunnable);
            mRunthread.start();
            mRecorder.start();
        } catch (Exception e) {
            isRecordering = false;
            e.printStackTrace();
            Message msg = new Message();
            msg.what = -1;
            msg.obj = "录音初始化失败";
            handler.sendMessage(msg);
            Log.e(LOG_TAG, "prepare() failed");
        }
        return name;
    }

    /**
     * Static handler that other code can message: what == 1 redraws the current adapter if one
     * exists, and other codes do nothing.
     */
    public static Handler voiceHandler = new Handler() {
        public void handleMessage(android.os.Message msg1) {
            msg1.getData();
            if (msg1.what == 1 && adapter != null) {
                adapter.refresh();
            }

        }

        ;
    };

    /**
     * Stops and releases the current recorder, then builds a new one recording the microphone as
     * AMR narrow-band with a 60-second cap. stop() on a recorder that never started throws, so the
     * catch releases it and builds the same configuration, and either path leaves a fresh
     * recorder.
     */
    private void refreshVoice() {
        try {
            if (mRecorder != null) {
                // Clearing the flag also ends the timer thread of the clip being stopped.
                isRecordering = false;
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
            }
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The 60 000 ms cap matches the timer thread's own 60-second limit.
            mRecorder.setMaxDuration(1000 * 60);
        } catch (Exception e) {
            if (mRecorder != null) {
                mRecorder.release();
            }
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setMaxDuration(1000 * 60);
            e.printStackTrace();
        }
    }

    /**
     * Main-thread side of the timer thread: it shows the final countdown and, at the limit, stops
     * and sends the clip the same way ACTION_UP does, including the 500 ms minimum.
     */
    public Handler timeHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case RECORDING_BE_FINISH:
                    String str = ((Integer) (msg.obj)).toString();
                    recordingHint.setText("语音将于" + str + "秒后结束!");
                    break;
                case TIME_TO_FINISH:
                    refreshVoice();
                    tv_speak_hint.setText("按住说话");
                    buttonPressToSpeak.setBackgroundResource(R.drawable.chat_press_speak_btn);
                    buttonPressToSpeak.setPressed(false);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    mHandler.removeCallbacks(mPollTask);
                    String strBase64 = SmackCommonUtils.GetImageStr(mFileName);
                    String filebody = "<voice_YY>|$|" + strBase64 + "|$|" + dir;
                    if ("".equals(mFileName)) {
                        Toast.makeText(getApplicationContext(), "不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int length = (int) Math.ceil(mTime / 1000.0);
                    try {
                        if (mTime < 500) {
                            Toast.makeText(getApplicationContext(), "录音时间太短！", Toast.LENGTH_SHORT).show();
                            File file = new File(mFileName);
                            file.delete();
                        } else {
                            Log.i("发送信息","OOK");
                            filebody += "|$|"+length;
                            sendVoiceMessage(filebody, mFileName, length + "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message mes = new Message();
                        mes.what = -1;
                        mes.obj = "语音发送失败";
                        handler.sendMessage(mes);
                    }
                    break;
            }
        }
    };
    // 录音期间每100毫秒累加mTime，最后10秒发送倒计时，满60秒时结束录音
    private Runnable mUpdateCurTimeRunnable = new Runnable() {
        // Ticks every 100 ms while recording. On whole seconds from 50 000 to 59 000 ms it posts
        // the remaining seconds: 50 000 posts 10 and 59 000 posts 1.
        public void run() {
            while (isRecordering) {
                try {
                    Thread.sleep(100);
                    mTime += 100;
                    if (mTime % 1000 == 0) {
                        if (mTime >= 50000 && mTime <= 59000) {
                            android.os.Message msg = new android.os.Message();
                            msg.what = RECORDING_BE_FINISH;
                            Integer i = (60000 - mTime) / 1000;
                            msg.obj = i;
                            timeHandler.sendMessage(msg);
                        }
                    }
                    // The check needs exactly 60 000; STATE_BE_FINISH then keeps the later
                    // ACTION_UP from sending the clip a second time.
                    if (mTime == 60000) {
                        mCurState = STATE_BE_FINISH;
                        timeHandler.sendEmptyMessage(TIME_TO_FINISH);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * The what field of each message is the frame index chosen by mPollTask.
     */
    private Handler micImageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            micImage.setImageDrawable(micImages[msg.what]);
        }
    };
    //通过handler post实现的定时器
    private Runnable mPollTask = new Runnable() {
        // Reads the peak amplitude since the last call and integer-divides it by 2700, so 8100
        // shows frame 3, then reschedules itself every 300 ms until its callbacks are removed.
        public void run() {
            double ratio = (double) mRecorder.getMaxAmplitude();
            android.os.Message msg = new android.os.Message();
            msg.what = (int) (ratio / 2700);
            micImageHandler.sendMessage(msg);
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);

        }

    };

    public void editClick(View view) {
        Log.i("test", "有调用");
    }

    /**
     * Routes the send, picture, card and file buttons to handler codes 4 to 7 and switches between
     * the emoji panel and the button grid inside the more container.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_send) {// 点击发送按钮(发文字和表情)
            handler.sendEmptyMessage(4);
        } else if (id == R.id.btn_take_picture) {
            handler.sendEmptyMessage(5);
        } else if (id == R.id.btn_take_card) {
            handler.sendEmptyMessage(6);
        } else if (id == R.id.btn_take_file) {
            handler.sendEmptyMessage(7);
        } else if (id == R.id.iv_emoticons_normal) { // 点击显示表情框
            // Opening the emoji panel uses the shared more container, hides the button grid and
            // the keyboard, and swaps in the checked icon.
            more.setVisibility(View.VISIBLE);
            iv_emoticons_normal.setVisibility(View.INVISIBLE);
            iv_emoticons_checked.setVisibility(View.VISIBLE);
            btnContainer.setVisibility(View.GONE);
            emojiIconContainer.setVisibility(View.VISIBLE);
            hideKeyboard();
        } else if (id == R.id.iv_emoticons_checked) { // 点击隐藏表情框
            iv_emoticons_normal.setVisibility(View.VISIBLE);
            iv_emoticons_checked.setVisibility(View.INVISIBLE);
            btnContainer.setVisibility(View.VISIBLE);
            emojiIconContainer.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
        } else {
            if (id == R.id.btn_voice_call) {

            }
        }
    }

    /**
     * Opens the card picker in chat mode; the chosen card comes back under REQUEST_CODE_CARD as a
     * JSON string in the "result" extra.
     */
    private void selectCardFromServer() {
        Intent intent = new Intent(this, MyCardsActivity.class);
        intent.putExtra("isChat", true);
        startActivityForResult(intent, REQUEST_CODE_CARD);
    }

    /**
     * Saves a type-0 message with takestate 0, sends it through the room or the peer chat, and
     * shows it only after the send succeeds. Empty text returns silently; a missing user shows the
     * server-failure toast.
     */
    private void sendTextMessage(String content) {
        if (StringUtils.isEmpty(content)) {
            return;
        }
        if (myUser == null) {
            Toast.makeText(this.getApplicationContext(), "访问服务器失败", Toast.LENGTH_SHORT).show();
            return;
        }
        UserTalk message = new UserTalk();

        message.setMsgid(UUID.randomUUID().toString());
        message.setUsername(myUser.getUsername());
        message.setFromusername(myUser.getUsername());
        message.setFromnickname(myUser.getNickname());
        message.setFromavatar(myUser.getHttpico());

        if ((chatType == 1)) {
            if ((toUser == null)) {
                Toast.makeText(this.getApplicationContext(), "访问服务器失败", Toast.LENGTH_SHORT).show();
                return;
            }
            message.setTousername(toUser.getUsername());
            message.setTonickname(toUser.getNickname());
            message.setToavatar(toUser.getHttpico());
        }

        message.setMsgcontent(content);
        message.setTime(new Date().getTime());
        message.setMsgtype(0);
        message.setTakestate(0);
        if (chatType == 2) {
            message.setRoomname(roomId);
        } else {
            message.setRoomname("single_talk");
        }
        // The row id returned by the DAO travels in the code-1 message so the handler can update
        // the same row.
        int messageid = userTalkDao.saveMessage(message);
        message.setId(messageid);
        try {
            if (chatType == 2) {
                MultiUserChat mulchat = ChatFactory.getMultiUserChat(roomId);
                // In a group the pending mention prefix from addNoticeUser goes only into the
                // network text; the stored content stays as typed.
                String groupMulChat = addNoticeUser() + message.getMsgcontent();
                mulchat.sendMessage(groupMulChat);
            } else {
                // The single chat is opened by the username from the intent extra, not by toUser.
                org.jivesoftware.smack.chat.Chat chat = ChatFactory.getChat(toUserName);
                chat.sendMessage(message.getMsgcontent());
            }
            // On a send failure the saved row keeps takestate 0, is not added to the list, and the
            // input keeps its text.
            loadAddData(message);
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = -1;
            msg.obj = "发送失败";
            this.handler.sendMessage(msg);
            return;
        }
        // Marks the in-memory copy sent and clears the input; code 1 then writes takestate to the
        // database on the main thread.
        message.setTakestate(1);
        mEditTextContent.setText("");
        Message msg = this.handler.obtainMessage();
        msg.what = 1;
        Bundle b = new Bundle();
        b.putInt("messageid", messageid);
        msg.setData(b);
        this.handler.sendMessage(msg);
    }

    /**
     * Joins the usernames of pending mentions, each followed by ';', ends them with "<&%]" and
     * clears the map. {Bob→bob01, Ann→ann7} gives "bob01;ann7;<&%]" in HashMap order; an empty map
     * gives "".
     */
    private String addNoticeUser() {
        StringBuffer sb = new StringBuffer();
        if (null != userNickMap && !userNickMap.isEmpty()) {
            for (String nick : userNickMap.keySet()) {
                sb.append(userNickMap.get(nick)).append(";");
            }
            sb.append("<&%]");
            userNickMap.clear();
        }
        return sb.toString();
    }

    /**
     * Sends a chosen card as a type-6 message whose content is the card id, shown right away and
     * sent as "<card_YY>|$|<id>". A null card does nothing.
     */
    private void sendCardMessage(final UserCardBean card) {
        if (card == null) {
            return;
        }
        final UserTalk message = new UserTalk();

        message.setMsgid(UUID.randomUUID().toString());
        message.setUsername(myUser.getUsername());
        message.setFromusername(myUser.getUsername());
        message.setFromnickname(myUser.getNickname());
        message.setFromavatar(myUser.getHttpico());

        if ((chatType == 1)) {
            message.setTousername(toUser.getUsername());
            message.setTonickname(toUser.getNickname());
            message.setToavatar(toUser.getHttpico());
        }

        message.setMsgcontent(card.getCardId() + "");
        message.setTime(new Date().getTime());
        message.setMsgtype(6);
        message.setTakestate(0);
        if (chatType == 2) {
            message.setRoomname(roomId);
        } else {
            message.setRoomname("single_talk");
        }
        final int messageid = userTalkDao.saveMessage(message);
        message.setId(messageid);
        loadAddData(message);
        try {
            // The room's admin and owner lists are read on the calling thread; the worker thread
            // then checks whether the sender holds either role.
            if (chatType == 2) {
                final MultiUserChat chat = ChatFactory.getMultiUserChat(roomId);
                chat.sendMessage("<card_YY>|$|" + message.getMsgcontent());
                final List<Affiliate> adminList = chat.getAdmins();
                final List<Affiliate> ownerList = chat.getOwners();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            RoomSettingToggle roomSetting = RoomSettingPage.getRoomSettingStatus(message.getRoomname());
                            boolean isRoomAdmin = false;
                            boolean isRoomOwner = false;
                            for (Affiliate af : adminList) {
                                if (myUser.getUsername().equals(af.getJid().split("@")[0])) {
                                    isRoomAdmin = true;
                                    break;
                                }
                            }
                            for (Affiliate af : ownerList) {
                                if (myUser.getUsername().equals(af.getJid().split("@")[0])) {
                                    isRoomOwner = true;
                                    break;
                                }
                            }
                            // Only room owners and admins also publish the card id as a topic on
                            // the server.
                            if (isRoomAdmin || isRoomOwner) {
                                insertTopicToServer(message.getMsgcontent());
                            }
                            // Success is posted from the worker thread after the topic step, so a
                            // topic exception reports failure even though the chat message was
                            // sent.
                            message.setTakestate(1);
                            Message msg = handler.obtainMessage();
                            msg.what = 1;
                            Bundle b = new Bundle();
                            b.putInt("messageid", messageid);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        } catch (Exception e) {
                            Message msg = new Message();
                            msg.what = -1;
                            msg.obj = "发送失败";
                            handler.sendMessage(msg);
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                org.jivesoftware.smack.chat.Chat chat = ChatFactory.getChat(toUserName);
                chat.sendMessage("<card_YY>|$|" + message.getMsgcontent());
                message.setTakestate(1);
                Message msg = handler.obtainMessage();
                msg.what = 1;
                Bundle b = new Bundle();
                b.putInt("messageid", messageid);
                msg.setData(b);
                this.handler.sendMessage(msg);
            }
        } catch (Exception e) {
            Message msg = new Message();
            msg.what = -1;
            msg.obj = "发送失败";
            handler.sendMessage(msg);
            e.printStackTrace();
        }
    }

    private void insertTopicToServer(String content) {
        // Builds a topic owned by the room (roomId as username) with fresh ids and the current
        // time, stores the card id as cid (an empty string if null), and posts it.
        final UserTopic userTopic = new UserTopic();
        userTopic.setId(UUID.randomUUID().toString());
        userTopic.setUsername(roomId);
        userTopic.setShareTime(new Date().getTime());
        Topic topic = new Topic();
        userTopic.setTopic(topic);
        topic.setId(UUID.randomUUID().toString());
        userTopic.setTid(topic.getId());
        topic.setCreateTime(new Date().getTime());
        topic.setPublisher(myUser.getUsername());
        topic.setCid((content == null) ? "" : content);
        sendTopicToServer(userTopic);
    }

    /**
     * Posts the topic with transcode 3001; result 0 shows the server's reason through code -1, and
     * other results are only logged.
     */
    private void sendTopicToServer(UserTopic userTopic) {
        JSONObject obj = new JSONObject();
        obj.put("transcode", 3001);
        obj.put("userTopic", userTopic);
        JSONObject res = RetrofitTools.dataTrans(obj.toJSONString());
        Log.i("AddThemeActivity", "insertTopicToServer Result:" + res);
        if (res.getInteger("result") == 0) {
            Message msg = new Message();
            msg.what = -1;
            msg.obj = "操作失败，" + res.getString("reason");
            handler.sendMessage(msg);
        }
    }

    /**
     * Same flow as text sending, but the content is the complete voice body, path is the local
     * clip, vlength is the rounded seconds and the type is 3.
     */
    private void sendVoiceMessage(String content, String vfile, String vlength) {
        if (StringUtils.isEmpty(content)) {
            return;
        }
        if (myUser == null) {
            Toast.makeText(this.getApplicationContext(), "访问服务器失败", Toast.LENGTH_SHORT).show();
            return;
        }
        UserTalk message = new UserTalk();

        message.setMsgid(UUID.randomUUID().toString());
        message.setUsername(myUser.getUsername());
        message.setFromusername(myUser.getUsername());
        message.setFromnickname(myUser.getNickname());
        message.setFromavatar(myUser.getHttpico());

        if ((chatType == 1)) {
            if ((toUser == null)) {
                Toast.makeText(this.getApplicationContext(), "访问服务器失败", Toast.LENGTH_SHORT).show();
                return;
            }
            message.setTousername(toUser.getUsername());
            message.setTonickname(toUser.getNickname());
            message.setToavatar(toUser.getHttpico());
        }

        message.setMsgcontent(content);
        message.setPath(vfile);
        message.setVlength(vlength);
        message.setTime(new Date().getTime());
        message.setMsgtype(3);
        message.setTakestate(0);
        if (chatType == 2) {
            message.setRoomname(roomId);
        } else {
            message.setRoomname("single_talk");
        }
        int messageid = userTalkDao.saveMessage(message);
        message.setId(messageid);
        try {
            if (chatType == 2) {
                MultiUserChat mulchat = ChatFactory.getMultiUserChat(roomId);
                mulchat.sendMessage(message.getMsgcontent());
            } else {
                org.jivesoftware.smack.chat.Chat chat = ChatFactory.getChat(toUserName);
                chat.sendMessage(message.getMsgcontent());
            }
            loadAddData(message);
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = -1;
            msg.obj = "发送失败";
            this.handler.sendMessage(msg);
            return;
        }
        message.setTakestate(1);
        Message msg = this.handler.obtainMessage();
        msg.what = 1;
        Bundle b = new Bundle();
        b.putInt("messageid", messageid);
        msg.setData(b);
        this.handler.sendMessage(msg);
    }

    /**
     * Saves and shows a type-2 message at once, then on a worker thread uploads the thumbnail at
     * path and the large image at attachfile together and sends both remote URLs. A failed upload
     * posts code 2; success replaces attachfile with the large image's URL.
     */
    private void sendImgMessage(final String path, String vfile, final String attachfile) {
        if (StringUtils.isEmpty(path)) {
            return;
        }
        if (myUser == null) {
            Toast.makeText(this.getApplicationContext(), "访问服务器失败", Toast.LENGTH_SHORT).show();
            return;
        }
        final UserTalk message = new UserTalk();

        message.setMsgid(UUID.randomUUID().toString());
        message.setUsername(myUser.getUsername());
        message.setFromusername(myUser.getUsername());
        message.setFromnickname(myUser.getNickname());
        message.setFromavatar(myUser.getHttpico());

        if ((chatType == 1)) {
            if ((toUser == null)) {
                Toast.makeText(this.getApplicationContext(), "访问服务器失败", Toast.LENGTH_SHORT).show();
                return;
            }
            message.setTousername(toUser.getUsername());
            message.setTonickname(toUser.getNickname());
            message.setToavatar(toUser.getHttpico());
        }

        message.setMsgcontent("");
        message.setTime(new Date().getTime());
        message.setMsgtype(2);
        message.setTakestate(0);

        message.setPath(path);
        message.setVlength(vfile);
        message.setAttachfile(attachfile);
        if (chatType == 2) {
            message.setRoomname(roomId);
        } else {
            message.setRoomname("single_talk");
        }
        final int messageid = userTalkDao.saveMessage(message);
        message.setId(messageid);
        loadAddData(message);

        new Thread() {
            @Override
            public void run() {
                String ishead = "0";
                // The digest is computed by ParamTools from "<username>$0"; the same ishead value
                // "0" goes into the request.
                String digest = ParamTools.getdigest(myUser.getUsername() + "$" + ishead);
                File f1 = new File(attachfile);
                File f2 = new File(path);
                List<File> file = new ArrayList<File>();
                file.add(f2);
                file.add(f1);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("username", myUser.getUsername());
                params.put("ishead", ishead);
                params.put("digest", digest);
                JSONObject map = RetrofitTools.fileBatchUpload(params, file);
                int result = map.getInteger("result");

                String path = "";
                String path1 = "";
                if (result == 1) {
                    Log.i("list", map.getString("list"));

                    JSONArray filearr = JSON.parseArray(map.getString("list"));
                    // The server may list the two files in either order, so the entry whose orgurl
                    // equals the thumbnail's file name supplies path and the other supplies path1.
                    // A list not of size two leaves both URLs empty.
                    if (filearr.size() == 2) {
                        if (f2.getName().equals(filearr.getJSONObject(1).getString("orgurl"))) {
                            path = filearr.getJSONObject(1).getString("httpico");
                            path1 = filearr.getJSONObject(0).getString("httpico");
                        } else {
                            path = filearr.getJSONObject(0).getString("httpico");
                            path1 = filearr.getJSONObject(1).getString("httpico");
                        }
                    }
                } else {
                    message.setTakestate(2);
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    Bundle b = new Bundle();
                    b.putInt("messageid", messageid);
                    msg.setData(b);
                    handler.sendMessage(msg);
                    return;
                }
                Log.i("RequestBody", map.toJSONString());
                // Body format "<picture_YY>|$|thumbnailUrl|$|largeUrl".
                String filebody = "<picture_YY>|$|" + path + "|$|" + path1;
                try {
                    if (chatType == 2) {
                        MultiUserChat mulchat = ChatFactory.getMultiUserChat(roomId);
                        mulchat.sendMessage(filebody);
                    } else {
                        org.jivesoftware.smack.chat.Chat chat = ChatFactory.getChat(toUserName);
                        chat.sendMessage(filebody);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = -1;
                    msg.obj = "发送失败";
                    handler.sendMessage(msg);
                    return;
                }
                message.setTakestate(1);
                // Storing the remote URL before code 1 lets putAttachfile write it to the
                // database.
                downloadPath = path1;
                message.setAttachfile(path1);
                Message msg = handler.obtainMessage();
                msg.what = 1;
                Bundle b = new Bundle();
                b.putInt("messageid", messageid);
                msg.setData(b);
                handler.sendMessage(msg);
            }

            ;
        }.start();
    }

    // 发送附件
    private void sendFileMessage(String path, String vfile,
                                 final String attachfile) {
        // Stores a type-5 message where path is the file name, vfile the size and attachfile the
        // local path, then uploads it with a progress listener and sends
        // "<file_YY>|$|name|$|url|$|bytes". Upload or parse failures post code 2.
        if (StringUtils.isEmpty(path)) {
            return;
        }
        if (myUser == null) {
            Toast.makeText(this.getApplicationContext(), "访问服务器失败",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final UserTalk message = new UserTalk();

        message.setMsgid(UUID.randomUUID().toString());
        message.setUsername(myUser.getUsername());
        message.setFromusername(myUser.getUsername());
        message.setFromnickname(myUser.getNickname());
        message.setFromavatar(myUser.getHttpico());

        if (chatType == 1) {
            if (toUser == null) {
                Toast.makeText(this.getApplicationContext(), "访问服务器失败",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            message.setTousername(toUser.getUsername());
            message.setTonickname(toUser.getNickname());
            message.setToavatar(toUser.getHttpico());
        }

        message.setMsgcontent("");
        message.setTime(new Date().getTime());
        message.setMsgtype(5);
        message.setTakestate(0);

        message.setPath(path);
        message.setVlength(vfile);
        message.setAttachfile(attachfile);
        if (chatType == 2) {
            message.setRoomname(roomId);
        } else {
            message.setRoomname("single_talk");
        }
        final int messageid = userTalkDao.saveMessage(message);
        message.setId(messageid);
        loadAddData(message);
        new Thread() {
            public void run() {
                String ishead = "0";
                String digest = ParamTools.getdigest(myUser.getUsername() + "$" + ishead);
                // 上传附件
                final File file = new File(attachfile);
                List<File> fileList = new ArrayList<File>();
                fileList.add(file);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("username", myUser.getUsername());
                params.put("ishead", ishead);
                params.put("digest", digest);
                Retrofit rest = RetrofitTools.retrofit;

                final Map<String, RequestBody> requestBodyMap = new HashMap<String, RequestBody>();

                for (File f : fileList) {
                    // The listener is given the handler and the message id so progress can be
                    // matched to the right row.
                    DefaultProgressListener listener = new DefaultProgressListener(handler, message.getId());
                    UploadFileRequestBody uploadFileRequestBody = new UploadFileRequestBody(f, listener);

                    // The part name embeds the file name so that the multipart header written for
                    // this part carries the filename.
                    requestBodyMap.put("file\"; filename=\"" + file.getName(), uploadFileRequestBody);
                }
                ApiService apiStore = rest.create(ApiService.class);
                Call<ResponseBody> call = apiStore.uploadFile(params, requestBodyMap);

                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> arg0, Throwable arg1) {
                        Log.i("失败", "失败");
                        message.setTakestate(2);
                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        Bundle b = new Bundle();
                        b.putInt("messageid", messageid);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> arg0, Response<ResponseBody> arg1) {

                        // result starts at 1 but is overwritten by the parsed response before it
                        // is tested.
                        int result = 1;
                        String path = "";
                        try {
                            JSONObject map = JSON.parseObject(arg1.body()
                                    .string());
                            result = map.getInteger("result");

                            if (result == 1) {
                                Log.i("list", map.getString("list"));
                                JSONArray filearr = JSON.parseArray(map.getString("list"));
                                // Only a one-entry list yields a URL; otherwise the body is sent
                                // with an empty URL.
                                if (filearr.size() == 1) {
                                    path = filearr.getJSONObject(0).getString(
                                            "httpico");
                                }
                            } else {
                                message.setTakestate(2);
                                Message msg = handler.obtainMessage();
                                msg.what = 2;
                                Bundle b = new Bundle();
                                b.putInt("messageid", messageid);
                                msg.setData(b);
                                handler.sendMessage(msg);
                                return;
                            }
                            Log.i("RequestBody", map.toJSONString());
                            String filebody = "<file_YY>|$|" + file.getName() + "|$|"
                                    + path + "|$|" + file.length();
                            if (chatType == 2) {
                                MultiUserChat mulchat = ChatFactory.getMultiUserChat(roomId);
                                mulchat.sendMessage(filebody);
                            } else {
                                org.jivesoftware.smack.chat.Chat chat = ChatFactory.getChat(toUserName);
                                chat.sendMessage(filebody);
                            }
                            message.setTakestate(1);
                            Message msg = handler.obtainMessage();
                            msg.what = 1;
                            Bundle b = new Bundle();
                            b.putInt("messageid", messageid);
                            msg.setData(b);
                            handler.sendMessage(msg);

                        } catch (Exception e) {
                            e.printStackTrace();
                            message.setTakestate(2);
                            Message msg = handler.obtainMessage();
                            msg.what = 2;
                            Bundle b = new Bundle();
                            b.putInt("messageid", messageid);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        }

                    }
                });
            }
        }.start();
    }

    /**
     * Hides the soft keyboard from the focused view, unless the window is already in the hidden
     * input state. manager is set in setUpView, so earlier calls end in the swallowed exception.
     */
    private void hideKeyboard() {
        try {
            if ((getWindow().getAttributes().softInputMode) != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                if (getCurrentFocus() != null) {
                    manager.hideSoftInputFromWindow(
                            getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Request code for the room-member picker opened when '@' is typed.
     */
    public static final int REQUEST_NOTICE_USER = 4;
    /**
     * Maps nickname to username for mentions in the input box; filled by the picker result and
     * setUserNickMap, trimmed when a mention is deleted, and emptied by addNoticeUser on each
     * group send.
     */
    private Map<String, String> userNickMap;

    /**
     * The mention-picker result is handled by its own if, and the other request codes by a
     * separate chain; a missing Intent ends the mention and card branches early.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("requestCode:", "" + requestCode);
        if (requestCode == REQUEST_NOTICE_USER) {
            if (data == null) {
                return;
            }
            if (data.hasExtra("noticeUsers")) {
                String[] noticeUsers = data.getStringArrayExtra("noticeUsers");
                String[] noticeUserNicks = data.getStringArrayExtra("noticeUserNicks");
                // The two arrays are matched by index: noticeUserNicks[i] is the key and
                // noticeUsers[i] the username.
                for (int i = 0; i < noticeUsers.length; i++) {
                    userNickMap.put(noticeUserNicks[i], noticeUsers[i]);
                }
                addNoticeText(noticeUserNicks);
            }
        }
        // The camera result is acted on whenever the capture file exists, regardless of
        // resultCode.
        if (requestCode == REQUEST_CODE_CAMERA) {// 发送照片
            if (cameraFile != null && cameraFile.exists())
                sendPicture(cameraFile.getAbsolutePath(), false);
        } else if (requestCode == PHOTO_REQUEST_GALLERY) {
            if (data != null) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    sendPicByUri(selectedImage);
                }
            }
        } else if (requestCode == REQUEST_CODE_CARD) {
            if (data == null || data.getExtras() == null) {
                return;
            }
            String userCardStr = data.getExtras().getString("result");
            // The card comes back as JSON and is mapped onto UserCardBean; a null result makes
            // sendCardMessage return.
            UserCardBean card = JSON.toJavaObject(JSON.parseObject(userCardStr), UserCardBean.class);
            sendCardMessage(card);
        } else if (requestCode == FILE_SELECT_CODE) {
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                sendFileByUri(uri);
            }
        }
    }

    public void addNoticeText(String[] notices) {
        Editable ed = mEditTextContent.getText();

        StringBuffer sb = new StringBuffer();

        for (String notice : notices) {
            sb.append("@");
            sb.append(notice);
            sb.append(" ");
        }
        ed.delete(ed.length() - 1, ed.length());
        SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
        int start = 0;
        for (String notice : notices) {
            ssb.setSpan(new ForegroundColorSpan(Color.rgb(202, 160, 83))
                    , start, notice.length() + start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Each mention takes nick length + 2 characters ('@' plus a space), so with "Bob" the
            // next span starts at 5.
            start = start + notice.length() + 2;
        }
        ed.append(ssb);
    }

    /**
     * Colours the whole given string and appends it; any '@' or spacing must already be in the
     * argument.
     */
    public void addSingleNoticeText(String notice) {
        Editable ed = mEditTextContent.getText();
        SpannableStringBuilder ssb = new SpannableStringBuilder(notice);
        ssb.setSpan(new ForegroundColorSpan(Color.rgb(202, 160, 83))
                , 0, notice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ed.append(ssb);
    }

    // 注册新消息广播
    private void loadMessageBroadcast() {
        // Listens for "broadcast_new_message"; each received talk goes through the control-marker
        // handling in MessageBroadcastReceiver before display.
        receiver = new MessageBroadcastReceiver();
        IntentFilter filter = new IntentFilter("broadcast_new_message");
        // Priority affects only ordered broadcasts, ranking this receiver among others for the
        // same action.
        filter.setPriority(10);
        // Only senders that hold this signature permission, that is this app, reach the chat.
        registerReceiver(receiver, filter, Manifest.permission.NEW_MESSAGE, null);
    }

    /**
     * 滑动监听
     */
    private class ListScrollListener implements AbsListView.OnScrollListener {

        /**
         * onScroll fires on every scroll step, so each call with the top row visible loads one
         * more page; loading stops after page 5, while pageindex keeps increasing.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // 滑到头部
            if (firstVisibleItem == 0) {
                Log.e("log", "滑到顶部");
                pageindex++;
                if (pageindex <= 5) {
                    List<UserTalk> moreList;
                    if (chatType == 1) {
                        moreList = userTalkDao.getAndSeeMessageList(myUser.getUsername(), myUser.getUsername(), toUser.getUsername(), pagesize, pageindex);
                    } else {
                        moreList = userTalkDao.getRoomMessagesList(SystemInit.getCurrentUsername(), roomId, pagesize, pageindex);
                    }
                    if (moreList != null && !moreList.isEmpty()) {
                        // Older rows are merged and re-sorted, so display order comes from
                        // UserTalk's ordering, not from page order.
                        messageList.addAll(moreList);
                        Collections.sort(messageList);
                        if (adapter != null) {
                            adapter.setUtList(messageList);
                        }
                        if (messageList != null) {
                            // Keeps roughly the previous position: with 40 messages after page 2,
                            // selection goes to 40 - 20 + 1 = 21.
                            listView.setSelection(messageList.size() - (pageindex - 1) * pagesize + 1);
                        }
                    }
                }
            }
            // 滑到底部
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                Log.e("log", "滑到底部");
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    public static final int REQUEST_CODE_COPY_AND_PASTE = 3;


    /**
     * 从相机或图库获取图片
     */
    public void selectPicFromCamera() {
        // Needs external storage and offers a two-item dialog. The camera item names the file
        // after getNowTime, exposes it through the FileProvider authority "<package>.fileprovider"
        // and waits for REQUEST_CODE_CAMERA; the gallery item waits for a Uri under
        // PHOTO_REQUEST_GALLERY.
        if (!CommonUtils.isExitsSdcard()) {
            Toast.makeText(getApplicationContext(), "SD卡不存在，不能拍照", Toast.LENGTH_LONG).show();
            return;
        }
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口的内容页面,alertdialog.xml文件中定义view内容
        window.setContentView(R.layout.alertdialog);
        // 为拍照按钮添加事件
        TextView tv_content1 = (TextView) window.findViewById(R.id.tv_content1);
        tv_content1.setText("拍照");
        tv_content1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imagedir = getNowTime();
                imageName = imagedir + ".jpg";
                Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // 存储照片文件
                cameraFile = new File(IMAGEPATH, imageName);
                cameraFile.getParentFile().mkdirs();
                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ChatActivity.this.getApplicationContext(), ChatActivity.this.getPackageName() + ".fileprovider", cameraFile));
                startActivityForResult(intentFromCapture, REQUEST_CODE_CAMERA);
                dlg.cancel();
            }
        });
        TextView tv_content2 = (TextView) window.findViewById(R.id.tv_content2);
        tv_content2.setText("相册");
        // The gallery path also assigns cameraFile, but its result is sent from the returned Uri
        // instead.
        tv_content2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imagedir = getNowTime();
                imageName = imagedir + ".jpg";
                //选择图片
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                // 存储照片文件
                cameraFile = new File(IMAGEPATH, imageName);
                cameraFile.getParentFile().mkdirs();
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
                dlg.cancel();
            }
        });
    }

    /**
     * Fourteen digits at one-second resolution, so two images taken in the same second get the
     * same name.
     */
    private String getNowTime() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return dateFormat.format(date);
    }

    // 生成缩略图和压缩图后发送图片
    private void sendPicture(String filePath, boolean isThumbnail) {
        // Writes a thumbnail from getImageThumbnail(300, 500) as <time>.jpg and a compressed copy
        // from getimage(1200, 1600) as <time>_b.jpg to IMAGEPATH, then sends both paths.
        ImageUtils imageUtils = new ImageUtils();
        Bitmap bitmap = imageUtils.getImageThumbnail(filePath, 300, 500);
        String imagedir = getNowTime();
        String imageName = imagedir + ".jpg";
        imageUtils.saveFile(bitmap, IMAGEPATH, imageName);
        Bitmap bitmap1 = imageUtils.getimage(filePath, 1200, 1600);
        String imageName1 = imagedir + "_b.jpg";
        imageUtils.saveFile(bitmap1, IMAGEPATH, imageName1);
        sendImgMessage(IMAGEPATH + imageName, "0", IMAGEPATH + imageName1);
    }

    /**
     * Resolves a gallery Uri to a file path through the "_data" column; a missing column, an empty
     * cursor or the text "null" shows the not-found toast.
     */
    private void sendPicByUri(Uri selectedImage) {
        Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
        if (cursor != null) {
            int index = cursor.moveToFirst() ? cursor.getColumnIndex("_data") : -1;
            String picturePath = index >= 0 ? cursor.getString(index) : null;
            cursor.close();
            if (picturePath == null || picturePath.equals("null")) {
                Toast.makeText(getApplicationContext(), "找不到图片", Toast.LENGTH_SHORT).show();
                return;
            }
            sendPicture(picturePath, false);
        } else {
            // When the resolver returns no cursor, the Uri's path is used directly as a file path.
            File file = new File(selectedImage.getPath());
            if (!file.exists()) {
                Toast.makeText(getApplicationContext(), "找不到图片", Toast.LENGTH_SHORT).show();
                return;
            }
            sendPicture(file.getAbsolutePath(), false);
        }

    }


    /**
     * Opens a chooser for any openable file type; the result returns under FILE_SELECT_CODE, and a
     * missing chooser app only shows a toast.
     */
    public void selectfileFromLocal() {
        Intent intent = null;
        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");//无类型限制
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "选择传输文件"), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "请开启图库访问权限", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Same resolution steps as sendPicByUri, ending in sendFile instead of an image send.
     */
    private void sendFileByUri(Uri selectedImage) {
        Log.i("sendFile1", "111");
        Cursor cursor = getContentResolver().query(selectedImage,
                null, null, null, null);
        if (cursor != null) {
            int index = cursor.moveToFirst() ? cursor.getColumnIndex("_data") : -1;

            String filePath = index >= 0 ? cursor.getString(index) : null;

            cursor.close();
            if (filePath == null || filePath.equals("null")) {
                Toast.makeText(getApplicationContext(), "找不到文件",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            sendFile(filePath, false);
        } else {
            File file = new File(selectedImage.getPath());
            if (!file.exists()) {
                Toast.makeText(getApplicationContext(), "找不到文件", Toast.LENGTH_SHORT).show();
                return;
            }
            sendFile(file.getAbsolutePath(), false);
        }

    }

    /**
     * Lets other code register a mention, nickname to username, for the next group text send.
     */
    public void setUserNickMap(String userNick, String userName) {
        userNickMap.put(userNick, userName);
    }

    /**
     * Each talk arrives in the "newTalk" extra. A control marker is stripped by keeping the text
     * after it: "x!<ROOM!TALK#hello" becomes "hello". Room mute and unmute change isRoomNoTalking,
     * exempting owners and admins from mute; user mute and unmute reload the per-user status from
     * the server.
     */
    private class MessageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("广播1", "  有执行1");
            UserTalk talk = (UserTalk) intent.getSerializableExtra("newTalk");
            if (talk.getMsgcontent() != null && talk.getMsgcontent().contains("!<ROOM!NO!TALK#")) {
                if (!isOwner && !isAdmin) {
                    isRoomNoTalking = true;
                }
                // split keeps only element 1, the text between the first and any second occurrence
                // of the marker.
                talk.setMsgcontent(talk.getMsgcontent().split("!<ROOM!NO!TALK#")[1]);
            }
            if (talk.getMsgcontent() != null && talk.getMsgcontent().contains("!<ROOM!TALK#")) {
                isRoomNoTalking = false;
                talk.setMsgcontent(talk.getMsgcontent().split("!<ROOM!TALK#")[1]);
            }

            if (talk.getMsgcontent() != null && talk.getMsgcontent().contains("!<ROOM!USER!NO!TALK#")) {
                loadUserSilence();
                talk.setMsgcontent(talk.getMsgcontent().split("!<ROOM!USER!NO!TALK#")[1]);
            }

            if (talk.getMsgcontent() != null && talk.getMsgcontent().contains("!<ROOM!USER!TALK#")) {
                loadUserSilence();
                talk.setMsgcontent(talk.getMsgcontent().split("!<ROOM!USER!TALK#")[1]);
            }
            // Whatever remains is passed to loadAddData, which drops talks that belong to other
            // conversations.
            loadAddData(talk);
        }
    }

    /**
     * Accepts a talk only if it belongs to this screen: in single chat its room name must be
     * "single_talk" and it must run between the current user and the peer in either direction; in
     * a group its room name must equal roomId. Accepted talks rebuild the adapter and scroll to
     * the end.
     */
    public void loadAddData(UserTalk talk) {
        Log.i("chatType", chatType + "");
        if (chatType == 1 && talk.getRoomname().equals("single_talk")) {
            if ((toUser.getUsername().equals(talk.getTousername()) && myUser.getUsername().equals(talk.getFromusername()))
                    || (myUser.getUsername().equals(talk.getTousername()) && toUser.getUsername().equals(talk.getFromusername()))) {
                messageList.add(talk);
                // A new adapter and scroll listener are installed on every accepted talk, which
                // also replaces the static adapter.
                adapter = new MessageAdapter(ChatActivity.this, messageList, chatType);
                listView.setAdapter(adapter);
                listView.setOnScrollListener(new ListScrollListener());
                int leg = listView.getCount();
                if (leg > 0) {
                    listView.setSelection(leg - 1);
                }
            }

        } else if (chatType == 2 && talk.getRoomname().equals(roomId)) {
            messageList.add(talk);
            adapter = new MessageAdapter(ChatActivity.this, messageList, chatType);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(new ListScrollListener());
            int leg = listView.getCount();
            if (leg > 0) {
                listView.setSelection(leg - 1);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Writes "isload" = "1" through the SystemInit service; onRestart and onResume write the
        // same value.
        SystemInit.getService().writeShare("isload", "1");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SystemInit.getService().writeShare("isload", "1");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (chatType == 2) {
            // Picks up a room name saved under "newRoomName", shows it in the title and deletes
            // the key so it is applied only once.
            String roomName = SystemInit.getService().getStringValue("newRoomName");
            if (StringUtils.isNotEmpty(roomName)) {
                TextView title_name = (TextView) findViewById(R.id.name);
                title_name.setText(roomName);
                SystemInit.getService().deleteSharename("newRoomName");
            }
        }
        SystemInit.getService().writeShare("isload", "1");
    }

    /**
     * msgtype here is the send state, not the message type: 1 and 2 write that takestate together
     * with the current attachfile to the row; any other value only redraws the list.
     */
    private void updateMessage(int messageid, int msgtype) {
        Log.i("有执行", "好的");


        if (msgtype == 1) {
            ContentValues cvalue = new ContentValues();
            cvalue.put("takestate", 1);
            putAttachfile(cvalue, messageid);
            userTalkDao.updateMessage(messageid, cvalue);
        }
        if (msgtype == 2) {
            ContentValues cvalue = new ContentValues();
            cvalue.put("takestate", 2);
            putAttachfile(cvalue, messageid);
            userTalkDao.updateMessage(messageid, cvalue);
        }
        if (adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * Copies attachfile from the first in-memory message with this id; messages with a null id are
     * skipped, and when none matches only takestate is written.
     */
    private void putAttachfile(ContentValues cvalue, int messageid) {
        for (UserTalk ut : messageList) {
            if (ut.getId() != null && ut.getId() == messageid) {
                cvalue.put("attachfile", ut.getAttachfile());
                return;
            }
        }
    }

    public void back(View view) {
        finish();
    }


    /**
     * Voice playback is stopped in onPause, onStop and onDestroy so it does not go on after the
     * screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        stopChatVoice();
        super.onPause();
    }

    @Override
    protected void onStop() {
        stopChatVoice();
        super.onStop();
    }

    /**
     * Unregisters the receiver, stops playback, the amplitude poll and the recorder, and clears
     * the static activity and adapter only if no newer ChatActivity has replaced them.
     */
    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        stopChatVoice();
        mHandler.removeCallbacks(mPollTask);
        if (mRecorder != null) {
            isRecordering = false;
            mRecorder.release();
            mRecorder = null;
        }
        if (activityInstance == this) {
            activityInstance = null;
            adapter = null;
        }
        super.onDestroy();
    }

    /**
     * Stops the shared voice player only while it reports playing.
     */
    private void stopChatVoice() {
        if (VoicePlayClickListener.isPlaying) {
            VoicePlayClickListener.stopPlayVoice();
        }
    }
    /**
     * 显示语音图标按钮
     *
     * @param view
     */
    public void setModeVoice(View view) {
        // Refuses voice mode while muted; otherwise hides the keyboard, input bar and clicked
        // toggle, and shows the talk button, the keyboard toggle and the button grid.
        if(isRoomNoTalking){
            Toast.makeText(this,"本群已禁言",Toast.LENGTH_SHORT).show();
            return;
        }
        if(isUserNoTalking){
            Toast.makeText(this,"你已被禁言",Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboard();
        if(edittext_layout!=null){
            edittext_layout.setVisibility(View.GONE);
        }
        if(more!=null){
            more.setVisibility(View.GONE);
        }
        if(view!=null){
            view.setVisibility(View.GONE);
        }
        if(buttonSetModeKeyboard!=null){
            buttonSetModeKeyboard.setVisibility(View.VISIBLE);
        }
        if(buttonSend!=null){
            buttonSend.setVisibility(View.GONE);
        }
        if(btnMore!=null){
            btnMore.setVisibility(View.VISIBLE);
        }
        if(buttonPressToSpeak!=null){
            buttonPressToSpeak.setVisibility(View.VISIBLE);
        }
        if(iv_emoticons_normal!=null){
            iv_emoticons_normal.setVisibility(View.VISIBLE);
        }
        if(iv_emoticons_checked!=null){
            iv_emoticons_checked.setVisibility(View.INVISIBLE);
        }
        if(btnContainer!=null){
            btnContainer.setVisibility(View.VISIBLE);
        }
        if(emojiIconContainer!=null){
            emojiIconContainer.setVisibility(View.GONE);
        }

    }

    /**
     * 显示键盘图标
     *
     * @param view
     */
    public void setModeKeyboard(View view) {
        // Reverses voice mode and focuses the input; the send and more buttons follow whether the
        // text is empty, matching the text watcher's rule.
        if(edittext_layout!=null){
            edittext_layout.setVisibility(View.VISIBLE);
        }
        if(more!=null){
            more.setVisibility(View.GONE);
        }
        view.setVisibility(View.GONE);
        if(buttonSetModeVoice!=null){
            buttonSetModeVoice.setVisibility(View.VISIBLE);
        }
        if(mEditTextContent!=null){
            mEditTextContent.requestFocus();
        }
        if(buttonPressToSpeak!=null){
            buttonPressToSpeak.setVisibility(View.GONE);
        }
        if(TextUtils.isEmpty(mEditTextContent.getText())){
            btnMore.setVisibility(View.VISIBLE);
            buttonSend.setVisibility(View.GONE);
        }else{
            btnMore.setVisibility(View.GONE);
            buttonSend.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 点击更多按钮
     *
     * @param view
     */
    public void more(View view) {
        // Toggles the more container: a closed container opens on the button grid; an open one
        // showing emojis switches to the grid; an open grid closes.
        if(more!=null){
            if (more.getVisibility() == View.GONE) {
                System.out.println("more gone");
                hideKeyboard();
                more.setVisibility(View.VISIBLE);
                btnContainer.setVisibility(View.VISIBLE);
                emojiIconContainer.setVisibility(View.GONE);
            } else {
                if (emojiIconContainer.getVisibility() == View.VISIBLE) {
                    emojiIconContainer.setVisibility(View.GONE);
                    btnContainer.setVisibility(View.VISIBLE);
                    iv_emoticons_normal.setVisibility(View.VISIBLE);
                    iv_emoticons_checked.setVisibility(View.INVISIBLE);
                } else {
                    more.setVisibility(View.GONE);
                }

            }
        }

    }

    /**
     * Passes the file name as path, its length in bytes as a string, and the full path as the
     * attachment.
     */
    private void sendFile(String filePath, boolean isThumbnail) {
        Log.i("sendFile", filePath);
        sendFileMessage(new File(filePath).getName(), String.valueOf(new File(filePath).length()), filePath);
    }

    /**
     * On a worker thread, marks the room muted only when a non-empty room name has settings with
     * noTalk == 1 and the user is neither owner nor admin; in every other case the flag is
     * cleared.
     */
    private void loadRoomChatSet(final String roomname) {
        new Thread() {
            public void run() {
                try {
                    if (org.apache.commons.lang.StringUtils.isNotEmpty(roomname)) {
                        RoomSettingToggle rst = RoomSettingPage.getRoomSettingStatus(roomname);
                        if (rst != null && rst.getNoTalk().shortValue() == 1 && !isOwner && !isAdmin) {
                            isRoomNoTalking = true;
                        } else {
                            isRoomNoTalking = false;
                        }
                    } else {
                        isRoomNoTalking = false;
                    }
                } catch (Exception e) {
                    // A failed settings lookup shows the exception message through code -1 and
                    // also puts it under "reason" in the bundle.
                    Message msg = handler.obtainMessage();
                    Bundle b = new Bundle();
                    msg.what = -1;
                    msg.obj = e.getMessage();
                    b.putString("reason", e.getMessage());
                    msg.setData(b);
                    handler.sendMessage(msg);
                }

            }
        }.start();
    }
}
