/*
 * Lets the user pick recipients for a group message and hands them to SendGroupMessageActivity. On
 * creation a background thread loads candidates: a department account gets its fans from a remote
 * call, and any other account gets the profiles of its local friends. It then posts message 1 to
 * the handler, which sorts the list by pinyin initial and wires up the checkbox list, search box
 * and buttons. Row checkboxes, select-all and the fans or group picker screens all change the
 * selection through showCheckImage and deleteImage, which keep addList, the avatar strip and total
 * in step.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.lang.StringUtils;

public class MessageGroupSendActivity extends Activity {
    private ListView listView;
    private TextView tv_checked_all;
    private EditText et_search;
    private ImageView iv_search;
    private RelativeLayout re_next;
    private RelativeLayout rl_choose_fans;
    private RelativeLayout rl_choose_group;
    private List<UserInfoBean> userList;
    /**
     * Count of avatars in the strip; it rises and falls with addList and decides whether the
     * search icon is shown.
     */
    int total = 0;
    // 图片列表
    private LinearLayout menuLinerLayout;
    private ProgressDialog progressDialog;
    private PickContactAdapter contactAdapter;
    private AvatarLoader avatarLoader;
    private String username;
    /**
     * Selected users in pick order; membership checks use List.contains, so they depend on
     * UserInfoBean.equals.
     */
    private List<UserInfoBean> addList = new ArrayList<>();
    /**
     * Orders by username and treats users with the same username as one entry; save uses it to
     * drop duplicates from addList.
     */
    private Set<UserInfoBean> addSet = new TreeSet<>(new Comparator<UserInfoBean>() {
        @Override
        public int compare(UserInfoBean o1, UserInfoBean o2) {
            return o1.getUsername().compareTo(o2.getUsername());
        }
    });
    /**
     * Written by the loader thread in initUserList; it decides whether the department or the
     * friends branch runs.
     */
    private UserInfoBean myInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads avatars for the selected-user strip; each list adapter creates its own loader.
        avatarLoader = new AvatarLoader(this);
        setContentView(R.layout.activity_message_group_send);
        // Current account name, used to leave the user out of the fetched fans list.
        username = SystemInit.getCurrentUsername();
        progressDialog = new ProgressDialog(this);
        tv_checked_all = (TextView) this.findViewById(R.id.tv_checked_all);
        listView = (ListView) this.findViewById(R.id.list);
        re_next = (RelativeLayout) this.findViewById(R.id.re_next);
        rl_choose_fans = (RelativeLayout) this.findViewById(R.id.rl_choose_fans);
        rl_choose_group = (RelativeLayout) this.findViewById(R.id.rl_choose_group);
        // 选中用户列表
        menuLinerLayout = (LinearLayout) this.findViewById(R.id.linearLayoutMenu);
        et_search = (EditText) this.findViewById(R.id.et_search);
        iv_search = (ImageView) this.findViewById(R.id.iv_search);
        // 获取通讯录数据
        initUserList();

        rl_choose_fans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageGroupSendActivity.this, ChooseFromFansActivity.class);
                // Request codes 101 and 102 are matched in onActivityResult to know which extra to
                // read.
                startActivityForResult(intent, 101);
            }
        });

        rl_choose_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageGroupSendActivity.this, ChooseFromGroupActivity.class);
                startActivityForResult(intent, 102);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("requestCode:", requestCode + "");
        // The result code is not checked; any returned intent carrying the expected extra is
        // merged into the selection.
        switch (requestCode) {
            case 101:
                if (data != null) {
                    if (data.hasExtra("fansList")) {
                        // showCheckImage skips users addList already contains, so picking someone
                        // twice adds no second avatar.
                        ArrayList<UserInfoBean> fansList = (ArrayList<UserInfoBean>) data.getSerializableExtra("fansList");
                        for (UserInfoBean user : fansList) {
                            showCheckImage(user);
                        }
                    }
                }
                break;
            case 102:
                if (data != null) {
                    if (data.hasExtra("userList")) {
                        // This local list shadows the userList field, which stays unchanged.
                        ArrayList<UserInfoBean> userList = (ArrayList<UserInfoBean>) data.getSerializableExtra("userList");
                        for (UserInfoBean bean : userList) {
                            showCheckImage(bean);
                        }
                    }
                }
                break;
        }
    }

    private void initUserList() {
        // Starts empty so the field is never null; the friends branch later replaces it with a new
        // list.
        userList = new ArrayList<UserInfoBean>();
        new Thread() {
            @Override
            public void run() {
                myInfo = UserPage.getUserInfoByUsername(username);
                if (myInfo != null) {
                    // A department account asks the server for the department's fans with
                    // transcode 1751, sending the department id in the username parameter.
                    if (1 == myInfo.getIsDepartment()) {
                        JSONObject param = new JSONObject();
                        param.put("transcode", 1751);
                        param.put("username", myInfo.getDepartmentId());
                        JSONObject json = RetrofitTools.dataTrans(param.toJSONString());
                        // Only result 1 counts as success; for other results, or when fansList is
                        // missing, no message is posted and the list is never built.
                        if (json.getInteger("result") == 1) {

                            if (json.getJSONArray("fansList") == null) {
                                return;
                            }
                            JSONArray array = json.getJSONArray("fansList");
                            for (int i = 0; i < array.size(); i++) {
                                UserInfoBean user = JSON.toJavaObject(array.getJSONObject(i), UserInfoBean.class);
                                // Leaves the logged-in user out of their own recipient list.
                                if (!username.equals(user.getUsername())) {
                                    userList.add(user);
                                }
                            }
                            // The handler runs initAdapter on the main thread, where the views may
                            // be touched.
                            handler.sendEmptyMessage(1);
                        }
                    } else {
                        // Friends come from the local FriendDao, and their profiles are then
                        // fetched by username.
                        FriendDao friendDao = new FriendDao(MessageGroupSendActivity.this);
                        List<Friend> friendLis = friendDao.getFriendList();
                        List<String> usernameList = new ArrayList<>();
                        for (Friend friend : friendLis) {
                            usernameList.add(friend.getUsername());
                        }
                        userList = UserPage.getUserInfoByUsernameList(usernameList);
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }.start();
    }


    private void initAdapter() {
        // Sorts by the first pinyin initial only; Collections.sort is stable, so users with the
        // same initial keep their fetched order.
        Collections.sort(userList, new PinyinComparator() {
        });
        // 搜索框的编辑改变事件
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change builds a new adapter, so select-all then acts only on the rows that
                // match.
                if (s.length() > 0) {
                    // The match is a case-sensitive substring of the nickname; text of only spaces
                    // trims to "", which every nickname contains, so all users show.
                    String search = et_search.getText().toString().trim();
                    List<UserInfoBean> list = new ArrayList<>();
                    for (UserInfoBean bean : userList) {
                        if (bean.getNickname().contains(search)) {
                            list.add(bean);
                        }
                    }
                    contactAdapter = new PickContactAdapter(MessageGroupSendActivity.this, R.layout.item_contactlist_listview_checkbox, list);
                    // 设置adapter
                    listView.setAdapter(contactAdapter);
                } else {
                    contactAdapter = new PickContactAdapter(MessageGroupSendActivity.this, R.layout.item_contactlist_listview_checkbox, userList);
                    // 设置adapter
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
        // 设置adapter
        listView.setAdapter(contactAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggling the checkbox fires the listener set in getView, which adds or removes
                // the avatar.
                CheckBox ck = (CheckBox) view.findViewById(R.id.cb_member);
                ck.toggle();

            }
        });
        tv_checked_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // contactAdapter is whichever adapter was set last, so after a search this acts on
                // the filtered rows.
                contactAdapter.checkedAll();
            }
        });
        re_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    // 根据昵称获取拼音首字母
    private String getPinYinHeadChar(String nickname) {
        // Builds one character per input character, for example "张three" gives "zthree": a
        // character with pinyin gives the first letter of its first reading, and any other
        // character is kept as it is. An empty nickname gives "".
        String convert = "";
        for (int j = 0; j < nickname.length(); j++) {
            char word = nickname.charAt(j);
            String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
            if (pinyinArray != null) {
                // pinyin4j returns readings with tone digits such as "zhang1"; only the first
                // letter is kept.
                convert += pinyinArray[0].charAt(0);
            } else {
                convert += word;
            }
        }
        return convert;
    }

    // 返回
    public void back(View view) {
        finish();
    }

    //显示选中用户的头像
    private void showCheckImage(UserInfoBean bean) {
        // Keeps one avatar per selected user.
        if(addList.contains(bean)){
            return;
        }
        total++;
        // Each avatar is 108 by 108 pixels with weight 1 and a 6-pixel margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(108, 108, 1);
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.item_chatroom_header_item, null);
        // 设置小头像
        ImageView smallAvatar = (ImageView) layout.findViewById(R.id.iv_avatar);
        params.setMargins(6, 6, 6, 6);
        showUserAvatar(smallAvatar, bean.getHttpico());
        // 以用户作为标记，便于删除
        layout.setTag(bean);
        menuLinerLayout.addView(layout, params);
        // The search icon is hidden once at least one avatar is shown.
        if (total > 0 && iv_search.getVisibility() == View.VISIBLE) {
            iv_search.setVisibility(View.GONE);
        }
        addList.add(bean);
    }

    // 显示头像
    private void showUserAvatar(ImageView iamgeView, final String url_avatar) {
        // The URL tag lets a late download callback check that the view still shows this URL
        // before drawing.
        iamgeView.setTag(url_avatar);
        if (url_avatar != null && !url_avatar.equals("")) {
            Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {

                @Override
                public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                    if (imageView.getTag() == url_avatar) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
            // A bitmap returned right away is drawn at once; otherwise only the callback sets the
            // image.
            if (bitmap != null)
                iamgeView.setImageBitmap(bitmap);

        }

    }

    private void deleteImage(UserInfoBean user) {
        // Unselected users have no avatar to remove, which keeps total from going below the real
        // count.
        if (!addList.contains(user)) {
            return;
        }
        View view = menuLinerLayout.findViewWithTag(user);
        menuLinerLayout.removeView(view);
        total--;
        addList.remove(user);
        // The search icon comes back when the strip becomes empty.
        if (total < 1 && iv_search.getVisibility() == View.GONE) {
            iv_search.setVisibility(View.VISIBLE);
        }
    }

    // 把选中的用户传给群发页面
    public void save() {
        // 获取list
        addSet.clear();
        addSet.addAll(addList);
        List<UserInfoBean> memberList = new ArrayList<>(addSet);
        if (memberList.size() == 0) {
            // 提示请选择用户
            Toast.makeText(getApplicationContext(), "请选择用户", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog.setMessage("正在创建群发...");
            progressDialog.show();
            Intent intent = new Intent(this, SendGroupMessageActivity.class);
            // ArrayList is Serializable, and each UserInfoBean is written into the intent with it.
            intent.putExtra("userList", (Serializable) memberList);
            startActivity(intent);
            progressDialog.dismiss();
        }
    }

    private class PickContactAdapter extends BaseAdapter {

        /**
         * Flags set by checkedAll and read in getView; each stays set until the opposite action,
         * and a new adapter starts with both false.
         */
        private boolean isSelectAll = false;
        private boolean isCancelAll = false;
        private LayoutInflater inflater;
        private List<UserInfoBean> list = new ArrayList<UserInfoBean>();
        private AvatarLoader imageLoader;
        private int res;
        /**
         * One slot per row, filled as rows are drawn; getBitmap returns null for rows not yet
         * drawn, rows without an avatar URL, or avatars not loaded yet.
         */
        private Bitmap[] bitmapArray;

        public PickContactAdapter(Context context, int resource, List<UserInfoBean> users) {
            inflater = LayoutInflater.from(context);
            imageLoader = new AvatarLoader(context);
            res = resource;
            // Kept by reference, so the full-list adapter works directly on userList.
            list = users;
            bitmapArray = new Bitmap[list.size()];
        }

        public Bitmap getBitmap(int position) {
            return bitmapArray[position];
        }


        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public String getItem(int position) {
            if (position < 0) {
                return "";
            }
            return StringUtils.left(getPinYinHeadChar(list.get(position).getNickname()), 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, so no checked state or listener carries over
            // from an earlier row.
            convertView = inflater.inflate(res, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
            ImageView kol = (ImageView) convertView.findViewById(R.id.iv_kol);
            ImageView ia = (ImageView) convertView.findViewById(R.id.iv_ia);
            TextView nickname = (TextView) convertView.findViewById(R.id.tv_name);
            // 用户分组导航头部
            TextView headerTextView = (TextView) convertView.findViewById(R.id.header);
            final UserInfoBean user = list.get(position);
            if (1 == user.getIsKol()) {
                kol.setVisibility(View.VISIBLE);
            }
            // When both flags are 1, the IA badge shows and the KOL badge is hidden.
            if (1 == user.getIsIA()) {
                ia.setVisibility(View.VISIBLE);
                kol.setVisibility(View.GONE);
            }
            final String avater = user.getHttpico();
            String nick = user.getNickname();
            String header = StringUtils.left(getPinYinHeadChar(nick), 1);
            final String username = user.getUsername();
            nickname.setText(nick);
            // 此处需要异步加载
            imageView.setImageResource(R.drawable.default_useravatar);
            imageView.setTag(avater);
            if (StringUtils.isNotEmpty(avater)) {
                Bitmap bitmap = imageLoader.loadImage(imageView, avater, new AvatarLoader.ImageDownloadedCallBack() {
                    @Override
                    public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                        if (imageView.getTag() == avater) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
                // Stored even when null, so the slot shows that the download has not finished.
                bitmapArray[position] = bitmap;
            }

            // A header shows only on the first row of each initial; the case-insensitive compare
            // means "Amy" (A) followed by "安" (a) shows one header, A. Empty initials show no
            // header.
            if (position != 0 && (header == null || header.equalsIgnoreCase(getItem(position - 1)))) {
                headerTextView.setVisibility(View.GONE);
            } else {
                if ("".equals(header)) {
                    headerTextView.setVisibility(View.GONE);
                } else {
                    headerTextView.setVisibility(View.VISIBLE);
                    headerTextView.setText(header);
                }
            }
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_member);
            // Restores the checked state of users already picked, for example in the avatar strip
            // or through a picker screen.
            if(addList!=null&&addList.contains(user)){
                checkBox.setChecked(true);
            }
            // After cancel-all, the flag unchecks every row; after select-all, rows still selected show checked.
            if (isSelectAll && addList.contains(user)) {
                checkBox.setChecked(true);
            }
            if (isCancelAll) {
                checkBox.setChecked(false);
            }
            // The listener is attached after the checked state is restored, so restoring it does
            // not call showCheckImage again.
            if (checkBox != null) {
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            //显示用户头像
                            showCheckImage(list.get(position));
                        } else {
                            // 删除选中的用户头像
                            deleteImage(list.get(position));
                        }

                    }
                });
            }
            return convertView;
        }

        public void checkedAll() {
            // A null or empty list leaves the selection and flags unchanged.
            if (list != null && !list.isEmpty()) {
                // If every user of this list is already selected, the call clears them; otherwise
                // it selects every row.
                if (addList.containsAll(list)) {
                    for (UserInfoBean user : list) {
                        // deleteImage also removes each user from addList and lowers total.
                        deleteImage(user);
                    }
                    // Drops this list's users from addList after the avatars are removed one by one.
                    addList.removeAll(list);
                    isSelectAll = false;
                    isCancelAll = true;
                } else {
                    for (UserInfoBean user : list) {
                        // Users already selected are skipped inside showCheckImage, so only new
                        // ones get avatars.
                        showCheckImage(user);
                    }
                    isCancelAll = false;
                    isSelectAll = true;
                }
                // Redraws the rows so the checkboxes follow the new flags and addList.
                notifyDataSetChanged();
            }
        }
    }

    public class PinyinComparator implements Comparator<UserInfoBean> {

        @Override
        public int compare(UserInfoBean o1, UserInfoBean o2) {
            // For example "张" gives "Z" and "李" gives "L", so 李 sorts before 张; names with empty
            // initials sort first.
            String py1 = getPinYinHeadChar(o1.getNickname()).toUpperCase();
            String py2 = getPinYinHeadChar(o2.getNickname()).toUpperCase();
            if (isEmpty(py1) && isEmpty(py2)) {
                return 0;
            }

            if (isEmpty(py1)) {
                return -1;
            }
            if (isEmpty(py2)) {
                return 1;
            }
            String str1 = "";
            String str2 = "";
            try {
                // Both strings are non-empty after trim here, so taking the first character
                // succeeds; a leading space gives " ", which sorts before letters.
                str1 = py1.substring(0, 1);
                str2 = py2.substring(0, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return str1.compareTo(str2);
        }

        private boolean isEmpty(String py) {
            // Trimming makes whitespace-only initials count as empty.
            return "".equals(py.trim());
        }

    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message.getData returns an empty Bundle when none was set, so reason is null for
            // message 1; it is only used for what -1.
            String data = msg.getData().getString("reason");
            switch (msg.what) {
                case 1:
                    initAdapter();
                    break;
                case -1:
                    Toast.makeText(MessageGroupSendActivity.this.getApplicationContext(), data, Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };


}
