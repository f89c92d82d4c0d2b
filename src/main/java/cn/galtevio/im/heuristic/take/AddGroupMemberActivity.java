/*
 * Lets the user pick people to add to a group and sends the picks to the server. On create it
 * reads a group id and a list of usernames from the intent; rows for those usernames start
 * checked. A worker thread then loads the candidates, and handler message 1 builds the checkbox
 * list on the main thread. Checking a row adds an avatar chip to the top strip and records the
 * user in addList and usernames; unchecking undoes both. Fans returned by ChooseFromFansActivity
 * join the same selection, and confirming merges addList by username and posts it with transcode
 * 7022.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.app.db.FriendDao;
import cn.galtevio.im.heuristic.bean.Friend;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.lang.StringUtils;

public class AddGroupMemberActivity extends Activity {
    private TextView tv_confirm_add;
    private RelativeLayout rl_choose_from_fans;
    private ListView listView;
    private List<UserInfoBean> userList;
    private LinearLayout menuLinerLayout;
    private String username;
    private AvatarLoader avatarLoader;
    private PickContactAdapter contactAdapter;
    private EditText et_search;
    private ArrayList<String> usernames;
    private String groupId;
    private ImageView iv_search;
    /**
     * Number of avatar chips currently in menuLinerLayout; the search icon is hidden while it is
     * above zero and shown again when it drops below one.
     */
    int total = 0;
    /**
     * Picked users, including the preset ones, which get no chip; duplicates by username are
     * collapsed only when saving, through addSet.
     */
    private List<UserInfoBean> addList = new ArrayList<>();
    private UserInfoBean myInfo;



    /**
     * Ordered by username, so beans that share a username count once when save copies addList into
     * it.
     */
    private Set<UserInfoBean> addSet = new TreeSet<UserInfoBean>(new Comparator<UserInfoBean>() {
        @Override
        public int compare(UserInfoBean o1,UserInfoBean o2) {
            return (o1.getUsername()).compareTo((o2.getUsername()));
        }
    });

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_add_group_member);

        avatarLoader = new AvatarLoader(this);
        username = SystemInit.getCurrentUsername();
        Intent intent = getIntent();
        // This list is changed in place as rows are checked and unchecked, and getView reads it to
        // decide which rows start checked.
        usernames = intent.getStringArrayListExtra("usernames");
        groupId = intent.getStringExtra("groupId");
        tv_confirm_add = (TextView) findViewById(R.id.tv_confirm_add);
        rl_choose_from_fans = (RelativeLayout) findViewById(R.id.rl_choose_from_fans);
        listView = (ListView) findViewById(R.id.list);
        LayoutInflater.from(this);
        menuLinerLayout = (LinearLayout) findViewById(R.id.linearLayoutMenu);
        et_search = (EditText) findViewById(R.id.et_search);
        iv_search = (ImageView) findViewById(R.id.iv_search);
        initUserList();
        rl_choose_from_fans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddGroupMemberActivity.this, ChooseFromFansActivity.class);
                // Request code 101 is the one onActivityResult checks for the returned fans.
                startActivityForResult(intent, 101);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 101 && data != null &&  data.hasExtra("fansList")){
            // Each returned fan goes through showCheckImage, which ignores users already in
            // addList, so fans that were already picked get no second chip.
            ArrayList<UserInfoBean> fansList = (ArrayList<UserInfoBean>)data.getSerializableExtra("fansList");
            for (UserInfoBean u: fansList) {
                showCheckImage(u);
            }
        }

    }

    private void initUserList() {
        userList = new ArrayList<>();
        // Loading runs off the main thread; userList is filled here and read only after message 1
        // reaches the handler on the main thread.
        new Thread() {
            public void run() {
                myInfo = UserPage.getUserInfoByUsername(username);
                if (myInfo != null) {
                    // A department account (flag 1) lists the fans of its department id from the
                    // server; any other account lists its locally stored friends.
                    if (1 == myInfo.getIsDepartment()) {
                        JSONObject json = new JSONObject();
                        json.put("transcode", 1751);
                        json.put("username", myInfo.getDepartmentId());
                        JSONObject result = RetrofitTools.dataTrans(json.toJSONString());
                        // Only a result code of 1 fills the list and sends message 1.
                        if (result.getInteger("result") == 1) {
                            if (result.getJSONArray("fansList") == null) return;
                            JSONArray list = result.getJSONArray("fansList");
                            for (int i = 0; i < list.size(); i++) {
                                JSONObject json2 = list.getJSONObject(i);
                                UserInfoBean user = JSON.toJavaObject(json2, UserInfoBean.class);
                                // The current user is left out of the candidates.
                                if(!username.equals(user.getUsername()))
                                    userList.add(user);
                            }
                            handler.sendEmptyMessage(1);
                        }
                    } else {
                        FriendDao friendDao = new FriendDao(AddGroupMemberActivity.this);
                        List<Friend> friendList = friendDao.getFriendList();
                        List<String> userList1 = new ArrayList<>();
                        for (Friend friend : friendList) {
                            userList1.add(friend.getUsername());
                        }
                        // Replaces the empty list made above with the user info looked up for the
                        // friends' usernames.
                        userList = UserPage.getUserInfoByUsernameList(userList1);
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }.start();
    }
    /**
     * Runs once the candidates are loaded; sorts them, moves the preset users into addList, then
     * wires the search box, the list, row taps and the confirm button.
     */
    private void initAdapter() {
        Collections.sort(userList, new PinyinComparator());
        // Example: with usernames ["a","b"] and candidates a, c, b, addList gains a and b, in the
        // order of usernames.
        for (String n : usernames) {
            for (UserInfoBean u : userList) {
                if (n.equals(u.getUsername())) {
                    addList.add(u);
                }
            }
        }
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text filters by a nickname substring against the trimmed text, and
                // an empty box restores the full list. Each change builds a new adapter, so its
                // bitmaps array matches the list it shows.
                if (s.length() > 0) {
                    String name = et_search.getText().toString().trim();
                    List<UserInfoBean> searchList = new ArrayList<>();
                    for (UserInfoBean u : userList) {
                        if (u.getNickname().contains(name)) searchList.add(u);
                        contactAdapter = new PickContactAdapter(AddGroupMemberActivity.this, R.layout.item_contactlist_listview_checkbox, searchList);
                        listView.setAdapter(contactAdapter);
                    }
                } else {
                    contactAdapter = new PickContactAdapter(AddGroupMemberActivity.this, R.layout.item_contactlist_listview_checkbox, userList);
                    listView.setAdapter(contactAdapter);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        contactAdapter = new PickContactAdapter(this, R.layout.item_contactlist_listview_checkbox, userList);
        listView.setAdapter(contactAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Toggling the box fires its change listener, so a tap on a row picks or drops
                // that user just like a tap on the box.
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb_member);
                checkBox.toggle();
            }
        });

        tv_confirm_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }


    /**
     * Shows each user as a row with avatar, badges, a letter header and a checkbox bound to the
     * shared selection.
     */
    private class PickContactAdapter extends BaseAdapter {

        private int res;
        private List<UserInfoBean> list = new ArrayList<UserInfoBean>();
        /**
         * One slot per row, filled as getView loads avatars, so getBitmap returns null for rows
         * not yet drawn or without an icon URL.
         */
        private Bitmap[] bitmaps;
        private LayoutInflater layoutInflater;
        private AvatarLoader avatarLoader;

        public PickContactAdapter(Context context, int resource, List<UserInfoBean> users) {
            layoutInflater = LayoutInflater.from(context);
            avatarLoader = new AvatarLoader(context);
            res = resource;
            list = users;
            bitmaps = new Bitmap[list.size()];
        }

        public Bitmap getBitmap(int position) {
            return bitmaps[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the first pinyin initial of the row's nickname, used to decide section headers;
         * a negative position returns "" so row 0 can be compared safely.
         */
        @Override
        public String getItem(int position) {
            if (position < 0) return "";
            return StringUtils.left(getPinYinHeadChar(list.get(position).getNickname()), 1);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call, so the listeners and visibility set below
            // belong only to this row.
            convertView = layoutInflater.inflate(res, null);
            // 用户头像
            final ImageView ava = (ImageView) convertView.findViewById(R.id.iv_avatar);
            ImageView kol = (ImageView) convertView.findViewById(R.id.iv_kol);
            ImageView ia = (ImageView) convertView.findViewById(R.id.iv_ia);
            TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
            TextView section = (TextView) convertView.findViewById(R.id.header);
            final UserInfoBean user = list.get(position);

            if (1 == user.getIsKol()) {
                kol.setVisibility(View.VISIBLE);
            }

            // The IA badge takes precedence: when both flags are 1, only the IA badge is shown.
            if (1 == user.getIsIA()) {
                ia.setVisibility(View.VISIBLE);
                kol.setVisibility(View.GONE);
            }
            final String ic = user.getHttpico();
            String name = user.getNickname();
            String currentStr = StringUtils.left(getPinYinHeadChar(name), 1);
            user.getUsername();
            tv.setText(name);
            ava.setImageResource(R.drawable.default_useravatar);
            // The downloaded bitmap is applied only if the view's tag is still this same URL
            // string, so a late download cannot overwrite a newer avatar.
            ava.setTag(ic);
            if (StringUtils.isNotEmpty(ic)) {
                final Bitmap bitmap = avatarLoader.loadImage(ava, ic, new AvatarLoader.ImageDownloadedCallBack() {
                    @Override
                    public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                        if (imageView.getTag() == ic)
                            imageView.setImageBitmap(bitmap);
                    }
                });
                if (bitmap != null)
                    ava.setImageBitmap(bitmap);
                bitmaps[position] = bitmap;
            }

            // A header shows on the first row and wherever the initial differs from the previous
            // row's, ignoring case. Example: nicknames "Amy", "alex", "Bob" give initials A, a, B,
            // so headers show on rows 0 and 2 only.
            if (position == 0 || (currentStr != null && !currentStr.equalsIgnoreCase(getItem(position - 1)))) {
                if ("".equals(currentStr)) {
                    section.setVisibility(View.GONE);
                } else {
                    section.setVisibility(View.VISIBLE);
                    section.setText(currentStr);
                }
            } else {
                section.setVisibility(View.GONE);
            }
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_member);
            if (usernames.contains(user.getUsername())) {
                // Clearing the listener first keeps setChecked(true) from calling showCheckImage,
                // so preset users stay checked without getting a chip.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(true);
                if (!addList.contains(user)) addList.add(user);
            }
            if (checkBox != null) {
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            // Uses this row's position in the list the adapter was built with,
                            // which is the filtered list while a search is active.
                            showCheckImage(list.get(position));
                        } else {
                            deleteImage(list.get(position));
                        }
                    }
                });
            }
            return convertView;
        }

        /**
         * Drops the user's chip, found by the bean used as its tag; total is decremented only if a
         * chip existed, so unchecking a preset user leaves the count alone.
         */
        private void deleteImage(UserInfoBean u) {
            View view = menuLinerLayout.findViewWithTag(u);
            if (view != null) {
                menuLinerLayout.removeView(view);
                total--;
            }
            if (usernames.contains(u.getUsername())) {
                usernames.remove(u.getUsername());
            }
            addList.remove(u);
            // With no chips left, the search icon becomes visible again.
            if (total < 1 && iv_search.getVisibility() == View.GONE)
                iv_search.setVisibility(View.VISIBLE);
        }

        @Override
        public int getCount() {
            return list.size();
        }
    }


    /**
     * Adds one picked user: ignored if already in addList, otherwise it counts a chip, shows it,
     * and records the username and the bean.
     */
    private void showCheckImage(UserInfoBean user) {
        if (addList.contains(user)) return;
        total++;
        // Chips are fixed at 108 by 108 pixels with equal weight and a 6-pixel margin on each
        // side.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(108,
                108, 1.0f);
        View view = LayoutInflater.from(AddGroupMemberActivity.this).inflate(R.layout.item_chatroom_header_item, null);
        ImageView ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
        params.setMargins(6, 6, 6, 6);
        showUserAvatar(ivAvatar, user.getHttpico());
        // The bean is the tag so deleteImage can find this chip again with findViewWithTag.
        view.setTag(user);
        menuLinerLayout.addView(view, params);

        if (total > 0 && iv_search.getVisibility() == View.VISIBLE)
            iv_search.setVisibility(View.GONE);
        if (!usernames.contains(user.getUsername())) {
            usernames.add(user.getUsername());
        }
        addList.add(user);
    }


    // 显示头像
    private void showUserAvatar(ImageView iamgeView, String avatar) {
        // The tag guards the async callback in the same way as in getView; a null or empty URL
        // leaves the layout's default image.
        iamgeView.setTag(avatar);
        if (avatar != null && !avatar.equals("")) {
            final Bitmap bitmap = avatarLoader.loadImage(iamgeView, avatar, new AvatarLoader.ImageDownloadedCallBack() {
                @Override
                public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                    if (imageView.getTag() == avatar)
                        imageView.setImageBitmap(bitmap);
                }
            });
            if (bitmap != null)
                iamgeView.setImageBitmap(bitmap);
        }

    }



    /**
     * Sends every picked user once. Example: addList holding two beans with username "u1" and one
     * with "u2" gives the set two entries and sends ["u1","u2"], ordered by username.
     */
    public void save() {
        addSet.addAll(addList);
        List<UserInfoBean> list = new ArrayList<>(addSet);
        // This local list shadows the usernames field; only the merged picks are sent.
        List<String> usernames = new ArrayList<String>();
        for (UserInfoBean u : list) {
            usernames.add(u.getUsername());
        }

        addMembers(usernames);
    }

    // 取每个字的拼音首字母，无拼音的字符原样保留
    private String getPinYinHeadChar(String chines) {
        String pinyinName = "";
        for (int i = 0; i < chines.length(); i++) {
            char c = chines.charAt(i);
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyins != null) {
                pinyinName += pinyins[0].charAt(0);
            } else {
                pinyinName += c;
            }
        }
        return pinyinName;
    }

    /**
     * Orders users by the uppercased first pinyin initial of their nickname only. Blank initials
     * sort first, and users with the same initial keep their relative order because
     * Collections.sort is stable. Example: "bob" and "Anna" compare as "B" against "A", so Anna
     * sorts first.
     */
    public class PinyinComparator implements Comparator<UserInfoBean> {
        @Override
        public int compare(UserInfoBean o1, UserInfoBean o2) {
            String str1 = getPinYinHeadChar(o1.getNickname()).toUpperCase();
            String str2 = getPinYinHeadChar(o2.getNickname()).toUpperCase();
            if (isEmpty(str1) && isEmpty(str2)) return 0;
            if (isEmpty(str1)) return -1;
            if (isEmpty(str2)) return 1;
            String s1 = "";
            String s2 = "";
            try{
                s1 = str1.substring(0,1);
                s2 = str2.substring(0,1);
            }catch(Exception e){e.printStackTrace();}

            return s1.compareTo(s2);
        }

        /**
         * Strings made only of whitespace count as empty too.
         */
        private boolean isEmpty(String str) {
            return "".equals(str.trim());
        }
    }

    // 添加群成员
    private void addMembers(final List<String> addList) {
        // The reply of transcode 7022 is checked. Message 2 closes the activity on success;
        // otherwise message -1 shows an error.
        new Thread() {
            public void run() {
                // Runs on a worker thread; the addList parameter shadows the field and holds the
                // usernames built by save.
                final JSONObject json = new JSONObject();
                json.put("transcode", 7022);
                json.put("groupId", groupId);
                json.put("addUsernames", addList);
                JSONObject result = RetrofitTools.dataTrans(json.toJSONString());
                Message msg = new Message();
                // A null reply counts as a failure, just like a result code other than 1.
                if (result != null && result.getIntValue("result") == 1) {
                    msg.what = 2;
                } else {
                    msg.what = -1;
                    Bundle data = new Bundle();
                    data.putString("reason", "添加群成员失败");
                    msg.setData(data);
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    // 返回
    public void back(View view) {
        // Closes the screen without sending anything, so picks made here are dropped.
        finish();
    }

    /**
     * Created on the main thread, so the list setup, finish and the toast all run there. Message 1
     * comes from initUserList, while 2 and -1 come from addMembers.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Only the failure message carries a reason; the others read null here, which is
            // unused for them.
            String error = msg.getData().getString("reason");
            switch (msg.what) {
                case 1:
                    initAdapter();
                    break;
                case 2:
                    finish();
                    break;
                case -1:
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

}
