/*
 * Shows the details of one classroom meeting and lets the user enter it through the Zoom SDK.
 * onCreate reads roomId, orgId and userPhone from the intent, then starts a worker thread that
 * fetches meeting info, Zoom resource credentials and user info from the app server, reporting
 * each outcome to the UI thread as a message code on myHandler. Pressing join stores the nickname
 * and initializes the SDK with the fetched key, secret and domain. The init callback then starts,
 * joins or returns to the meeting. Fields written by the worker thread are read later on the UI
 * thread, so joining depends on the load having finished first.
 */
package cn.galtevio.lmeeting.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.lmeeting.R;
import cn.galtevio.lmeeting.beans.Meeting;
import cn.galtevio.lmeeting.utils.MyServerUtil;
import cn.galtevio.lmeeting.zoom.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import us.zoom.androidlib.util.StringUtil;
import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.StartMeetingOptions;
import us.zoom.sdk.StartMeetingParams4APIUser;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKInitializeListener;

/**
 * Acts as both the SDK initialize listener (passed to initialize) and a meeting service listener
 * (added after a successful init and removed in onDestroy).
 */
public class ClassRoomDetailActivity extends Activity implements Constants,  
MeetingServiceListener, ZoomSDKInitializeListener {
	  public static final String EXTRA_TAB_ID = "tabId";	
	  public static final String ACTION_RETURN_FROM_MEETING = "us.zoom.sdkexample2.action.ReturnFromMeeting";
	    private static final int STYPE = 99;
	    private static final String DISPLAY_NAME = "ZoomUS SDK";
	    
	    
	    private static final String TAG = "ClassRoomDetailActivity";
	    private ZoomSDK zoomSDK;
	    private Bitmap detailImgBM;
	    /**
	     * Filled by loadRoomData and loadUserData on the worker thread and read by startMeeting on
	     * the UI thread; each stays null until its load succeeds.
	     */
	    private String NICKNAME, MEETING_NUMBER,MEETING_ID,USER_PHONE,USER_TOKEN,USER_ID,SOURCE_KEY,
	    SOURCE_SECRET,SOURCE_DOMAIN,ORG_ID,ROOM_ID, ZOOM_TOKEN,OWN_USER_TOKEN;
	      //Meeting 用于存放当前课堂的信息
	    private Meeting meeting;
	    
	   	private TextView tv_classroom_title;
		private TextView tv_classroom_startTime;
		private TextView tv_classroom_classTime;
		private Button  bt_joinRoom ,classroom_detail_backBtn;
		private EditText et_classroom_nickname;
		private ImageView iv_detail_img;
		private Activity thisActivity;
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.classroom_detail);
	        thisActivity = this;
	        setupTabs();
	        Intent intent = getIntent();
	        ROOM_ID = intent.getStringExtra("roomId");
	        ORG_ID =  intent.getStringExtra("orgId");
	        USER_PHONE = intent .getStringExtra("userPhone");
	        
	        //接下来，我们需要进行两步操作：
	        
	        
	        //首先，我们需要调用Zoom自己的服务器，获取系统中这个课堂的信息
	        //然后，我们需要调用我们自己的服务器，获取Zoom的资源信息，主要是API Key之类
	        readyToJoinRoom();
	      
	    }
	    
	    /**
	     * Runs on the worker thread after loadRoomData and looks the user up by ORG_ID and
	     * USER_PHONE. A non-null result sets NICKNAME and USER_TOKEN and posts code 9 to pre-fill
	     * the nickname field. A null result or any exception posts nothing, so USER_TOKEN stays
	     * null.
	     */
	    private void loadUserData(){
	    	try{
				//json代表 自己服务器返回的 数据
				JSONObject json = MyServerUtil.getUserInfo(ORG_ID, USER_PHONE);
				Message mess = new Message();
				if (json!=null){
					
					NICKNAME = json.getString("name");
					// startMeeting compares this token with OWN_USER_TOKEN to choose between
					// hosting and joining.
					USER_TOKEN = json.getString("zoomToken");
					
					
					mess.what = 9;
					myHandler.sendMessage(mess);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	    }
	    
	    /**
	     * Fetches the meeting for ROOM_ID: null posts 8. Otherwise it copies the meeting fields,
	     * keeps the raw JSON for the handler to render, then requests Zoom resources; a result
	     * posts 7 and null posts 5. Any exception, such as a missing key in getString, posts 8,
	     * and fields already assigned before the throw keep their values.
	     */
	    private void loadRoomData(){
	    	try{
	    		
				//json代表 自己服务器返回的 数据
				JSONObject json = MyServerUtil.getMeetingInfo(ROOM_ID);
				Message mess = new Message();
				if (json==null){
					mess.what = 8;
					
				}else{
					// getData creates an empty Bundle when none is set yet; setData below attaches
					// it to the message.
					Bundle b = mess.getData();
					b.putString("meetingJSON", json.toString());
					USER_ID = json.getString("sourceId");
					ZOOM_TOKEN = json.getString("sourceToken");
					MEETING_NUMBER = json.getString("number");
					MEETING_ID = json.getString("id");
					OWN_USER_TOKEN = json.getString("userToken");
					//这里Bundle的大小有可能会出现问题，需要注意
					mess.setData(b);
					
					// The returned object must hold a "res" object with key, secret and domain,
					// which joinRoom passes to initialize.
					JSONObject res = MyServerUtil.initZoomSDK(2);
					
					
					if (res!=null){
						SOURCE_KEY = res.getJSONObject("res").getString("key");
						SOURCE_SECRET = res.getJSONObject("res").getString("secret");
						SOURCE_DOMAIN = res.getJSONObject("res").getString("domain");
						mess.what = 7;
						
					}else{
						
						mess.what = 5;
					}
				}
				// One send covers the 8, 7 and 5 outcomes chosen above.
				myHandler.sendMessage(mess);
			}catch(Exception e){
				e.printStackTrace();
				myHandler.sendEmptyMessage(8);
			}
	    }
	    
	    private void readyToJoinRoom(){
	    	// Keeps the network calls off the main thread. Both loads run in sequence on this one
	    	// thread, so the room message (7, 5 or 8) is queued before message 9.
	    	new Thread(){
	    		@Override
	    		public void run() {
	    			loadRoomData();
	    			loadUserData();
	    			super.run();
	    		}
	    	}.start();
	    }
	    
	    private void setupTabs() {
	         tv_classroom_title  = (TextView) findViewById(R.id.tv_classroom_title);
	         tv_classroom_startTime =(TextView) findViewById(R.id.tv_classroom_startTime);
	         tv_classroom_classTime=(TextView) findViewById(R.id.tv_classroom_classTime);
	         et_classroom_nickname = (EditText) findViewById(R.id.et_classroom_nickname);
	         iv_detail_img =(ImageView) findViewById(R.id.iv_detail_img);
	         
	         bt_joinRoom = (Button) findViewById(R.id.bt_joinRoom);
	         classroom_detail_backBtn =(Button) findViewById(R.id.classroom_detail_backBtn);
	         // Stays hidden until the handler receives 1 or 7, so join can't be pressed before the
	         // meeting and credential fields are loaded.
	         bt_joinRoom.setVisibility(View.INVISIBLE);
	         bt_joinRoom.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String nickName = et_classroom_nickname.getText().toString();
					// The field may already hold the server nickname from message 9, but the
					// user's edited text wins. An empty field stops the join with a toast.
					if (StringUtil.isEmptyOrNull(nickName)) {
						Toast.makeText(thisActivity, "请输入您的昵称", Toast.LENGTH_SHORT).show();
						return;
					}
					NICKNAME =  nickName;
					joinRoom();
				}
			});
	         classroom_detail_backBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					thisActivity.finish();;
				}
			});
	        
	    }
	    
	    /**
	     * initialize reports asynchronously to onZoomSDKInitializeResult, which goes on to
	     * startMeeting. Each click calls initialize again.
	     */
	    private void joinRoom(){	           
	         zoomSDK = ZoomSDK.getInstance();

	         /**
	         You need to use your ZoomSDK keyand ZoomSDK secret to initialize ZoomSDK.
	         ZoomSDK keyand secret are generated for every ZoomSDK APP Key request.
	         请注意：这里我们使用了 上文获得的 KEY、SECRET、DOMAIN
	         */
	         zoomSDK.initialize(this, SOURCE_KEY, SOURCE_SECRET, SOURCE_DOMAIN, this);
	    }
	    
	
	    /**
	     * 	开始Zoom的会议，注意，其中也有关于教室和课堂之前的互换
	     */
	    public void startMeeting () {
	        if(!zoomSDK.isInitialized()) {
	            Toast.makeText(this, "ZoomSDK has not been initialized successfully", Toast.LENGTH_LONG).show();
	            return;
	        }

	        if(MEETING_NUMBER == null) {
	            Toast.makeText(this, "MEETING_NUMBER in Constants can not be NULL", Toast.LENGTH_LONG).show();
	            return;
	        }

	        MeetingService meetingService = zoomSDK.getMeetingService();
	        int ret = 0;
	        // Hosts only when the user's token equals the meeting's userToken, starting as an API
	        // user with the meeting's sourceId and sourceToken. Otherwise, including when
	        // USER_TOKEN is null because the user lookup failed, it joins by meeting number and
	        // nickname.
	        if(USER_TOKEN != null && USER_TOKEN.equals(OWN_USER_TOKEN)){
	            StartMeetingOptions opts = new StartMeetingOptions();
	            opts.no_driving_mode = true;
	            opts.no_titlebar = true;
	            opts.no_bottom_toolbar = true;
		        
		        StartMeetingParams4APIUser params4WithoutLogin = new StartMeetingParams4APIUser ();
		        params4WithoutLogin.userId = USER_ID;
		        params4WithoutLogin.zoomToken = ZOOM_TOKEN;
		        params4WithoutLogin.meetingNo = MEETING_NUMBER;
		        params4WithoutLogin.displayName = NICKNAME;
		        
		        ret = meetingService.startMeetingWithParams(this, params4WithoutLogin, opts);
		        //更新课堂状态
		        if (ret == 0) new Thread(){
		        	public void run() {
		        		try {
							MyServerUtil.updateMeetingStatus(MEETING_ID, 1);
						} catch (Exception e) {
							e.printStackTrace();
						}
		        	};
		        }.start();
		        
		        Log.i(TAG, "onClickBtnStartMeeting, ret=" + ret);
	        }else{
	        	// Attendees also get the invite and share buttons hidden, which the host options
	        	// leave as they are.
	        	JoinMeetingOptions opts = new JoinMeetingOptions();
	            opts.no_driving_mode = true;
	            opts.no_titlebar = true;
	            opts.no_bottom_toolbar = true;
	            opts.no_invite = true;
	            opts.no_share = true;
	            
	            JoinMeetingParams params = new JoinMeetingParams();
		        params.meetingNo = MEETING_NUMBER;
		        params.displayName = NICKNAME;
		        
		        ret = meetingService.joinMeetingWithParams(this, params, opts);
	        }

	    }

	    @Override
	    protected void onNewIntent(Intent intent) {
	        super.onNewIntent(intent);
	        
	        // Suppresses the transition animation when the activity is brought back to the front.
	        overridePendingTransition(0,0);
	        
	        ACTION_RETURN_FROM_MEETING.equals(intent.getAction());
	    }

	    @Override
	    public void onZoomSDKInitializeResult(int errorCode, int internalErrorCode) {
	        Log.i(TAG, "onZoomSDKInitializeResult, errorCode=" + errorCode + ", internalErrorCode=" + internalErrorCode);

	        // 0 表示初始化成功
	        if(errorCode != 0) {
	            Toast.makeText(this, "Failed to initialize Zoom SDK. Error: " + errorCode + ", internalErrorCode=" + internalErrorCode, Toast.LENGTH_LONG).show();
	        } 
	        else{
	            registerMeetingServiceListener();
	        }

	        Log.e("zoomSDK.initialize", "errorCode = "+errorCode);
	        Log.e("zoomSDK.initialize", "internalErrorCode = "+internalErrorCode);
	      
	        if(!zoomSDK.isInitialized()) {
	            Toast.makeText(thisActivity, "ZoomSDK has not been initialized successfully", Toast.LENGTH_LONG).show();
	            return;
	        }

	        MeetingService meetingService = zoomSDK.getMeetingService();
	        if(meetingService == null)
	            return;
	        

	        MeetingStatus status = meetingService.getMeetingStatus();
	        // An idle service starts or joins the meeting; any other status means a meeting is
	        // already active, so the user is returned to it.
	        if(status == MeetingStatus.MEETING_STATUS_IDLE) {
	        	//正常流程，走这里
	            startMeeting();
	        } else {
	            meetingService.returnToMeeting(thisActivity);
	        }
	       
	        overridePendingTransition(0, 0);
	    }

	    private void registerMeetingServiceListener(){
	        MeetingService meetingService = zoomSDK.getMeetingService();
	        if(meetingService != null)
	            meetingService.addListener(this);
	    }

	    @Override
	    protected void onDestroy(){

	        // Fetched again because zoomSDK is assigned only in joinRoom and would be null if join
	        // was never pressed.
	        zoomSDK = ZoomSDK.getInstance();
	        if(zoomSDK.isInitialized()){
	            MeetingService meetingService = zoomSDK.getMeetingService();
	            meetingService.removeListener(this);
	        }
	        super.onDestroy();
	    }

	    @Override
	    public void onMeetingStatusChanged (MeetingStatus meetingStatus, int errorCode, int internalErrorCode) {
	        // 错误码 4 表示客户端版本不兼容
	        if(meetingStatus == MeetingStatus.MEETING_STATUS_FAILED && errorCode == 4) {
	            Toast.makeText(this, "Version of ZoomSDK is too low!", Toast.LENGTH_LONG).show();
	        }
	        
	        if (meetingStatus != MeetingStatus.MEETING_STATUS_IDLE && (meetingStatus != MeetingStatus.MEETING_STATUS_FAILED) ) {
	            
	        } else {
	        }
	        
	    }
	    
	    /**
	     * Created while the activity is constructed on the main thread, so handleMessage runs
	     * there and may touch views. Codes 1 and 7 reveal the join button; 2, 3, 4, 5 and 6 show a
	     * toast and close the activity; 8 shows a toast but keeps the activity open; 9 fills the
	     * nickname field.
	     */
	    private Handler myHandler = new Handler() {  
	        // 重写消息处理函数  
	        public void handleMessage(Message msg) {  
	            super.handleMessage(msg);    
	            switch (msg.what) {  
	            case 1:  
	                //刷新UI显示    
	            	Toast.makeText(thisActivity, "课堂创建成功", Toast.LENGTH_LONG).show();  
	            	bt_joinRoom.setVisibility(View.VISIBLE);
	            	break;
	            case 2:  
	                //刷新UI显示    
	            	Toast.makeText(thisActivity, "您已经有预约的课堂，请直接从列表进入", Toast.LENGTH_LONG).show();  
	            	thisActivity.finish();
	            	break;
	            case 3:  
	                //刷新UI显示    
	            	Toast.makeText(thisActivity, "账号初始化失败，请稍后再试", Toast.LENGTH_LONG).show();  
	            	thisActivity.finish();
	            	break;
	            case 4:  
	                //刷新UI显示    
	            	Bundle b = msg.getData();
	            	// Code 4 expects its text under "msg" in the message bundle.
	            	Toast.makeText(thisActivity, b.getString("msg"), Toast.LENGTH_LONG).show();  
	            	thisActivity.finish();
	            	break;
	            case 5:  
	                //刷新UI显示    
	            	Toast.makeText(thisActivity, "资源初始化失败，请稍后再试", Toast.LENGTH_LONG).show();  
	            	thisActivity.finish();
	            	break;
	            case 6:  
	                //刷新UI显示    
	            	Toast.makeText(thisActivity, "您已经有正在上课的课堂，请直接从列表进入", Toast.LENGTH_LONG).show();  
	            	thisActivity.finish();
	            	break;
	            case 7:  
	            	JSONObject meetingJSON;
					try {
						// Re-parses the JSON string loadRoomData stored. A JSONException skips the
						// remaining text fields, but the join button is still shown below.
						meetingJSON = new JSONObject(msg.getData().getString("meetingJSON"));
					
	            	
		            tv_classroom_title.setText(meetingJSON.getString("title"));
		            tv_classroom_startTime.setText(meetingJSON.getString("startTime"));
		            // The duration is shown with a minutes suffix appended.
		            tv_classroom_classTime.setText(meetingJSON.getString("duration")+"分钟");
		            
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            	  
	            	bt_joinRoom.setVisibility(View.VISIBLE);
	            	
	            	break;
	            case 8:  
	                //刷新UI显示    
	            	Toast.makeText(thisActivity, "课堂信息查询失败，请返回重试", Toast.LENGTH_LONG).show();  
	            	// Unlike code 5, the activity stays open and the join button stays hidden, so
	            	// the user can only go back.
	            	break;
	            case 9:  
            		// NICKNAME was set by loadUserData on the worker thread before this message
            		// was sent.
            		et_classroom_nickname.setText(NICKNAME);
            		break;
	            default:  
	                break;  
	            }  
	        }  
	             
	    };  

}
