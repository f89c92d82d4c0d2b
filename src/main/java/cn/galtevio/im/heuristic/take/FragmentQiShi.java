/*
 * Shows a home screen with a banner of up to three cards that advances on its own, a sideways grid
 * of IA users (or a follow prompt when there are none), up to three hot cards, and IA/KOL tabs.
 * Data comes from two caches first. If any list is missing, a worker thread asks the server
 * through RetrofitTools and hands the parsed lists back through the handler, whose message 2 binds
 * views via loadData and initAction. A Timer posts message 1 every five seconds to flip the
 * banner. The shared imgNum counter, changed by the timer and by swipes, picks which of three page
 * dots is drawn. The timer is cancelled on stop or hide and rebuilt on resume or show.
 */
package cn.galtevio.im.heuristic.take;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.galtevio.im.heuristic.adapter.GridViewAdapter;
import cn.galtevio.im.heuristic.bean.PublisherCardBean;
import cn.galtevio.im.heuristic.bean.HomeUserBean;
import cn.galtevio.im.heuristic.cache.HomeCardBeanCache;
import cn.galtevio.im.heuristic.cache.HomeUserBeanCache;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.view.MyScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

/**
 * Lifecycle callbacks drive the fragment: onCreateView sizes images, onActivityCreated finds views
 * and loads data, and onResume, onHiddenChanged and onStop start and stop the banner timer.
 */
public class FragmentQiShi extends Fragment {


    private Context context;
    private ViewFlipper home_card_flipper;
    private ImageView iv_qishi_search;
    private ImageView iv_tab_point, iv_more_hot_card;
    private ImageView iv_ia, iv_kol;
    private LinearLayout ll_kol_panel, ll_ia_panel, ll_hot_card_panel;
    private RelativeLayout rl_parent_ia, rl_parent_kol, rl_ia_kol_panel, rl_add_follow_ia_panel,rl_add_follow_ia;


    private TextView tv_ia, tv_kol;
    private View v_kol;
    private Timer timer;
    /**
     * Pixel size of each hot card thumbnail, set once in onCreateView from the screen width.
     */
    private int cardImgWidth;
    private int cardImgHeight;
    /**
     * Raised by each timer tick or left swipe and lowered by each right swipe, so it can go
     * negative. Only its value mod 3 is used, to choose the page dot.
     */
    private int imgNum = 1;
    /**
     * X of the last ACTION_DOWN on any banner image. All three touch listeners share it and
     * compare it on ACTION_UP.
     */
    private float startX;
    private String username;
    /**
     * Pixel size of each banner image: full screen width and two thirds of that as height.
     */
    private int homeImgWidth;
    private int homeImgHeight;
    /**
     * Filled from the caches in initData or replaced by the worker threads. loadData reads them
     * after message 2 arrives.
     */
    private List<PublisherCardBean> homeCardList;
    private List<PublisherCardBean> hotCardList;
    private List<HomeUserBean> iaUserList;
    private GridView gridView;
    private ProgressBar progressBar;
    private MyScrollView myScrollView;


    /**
     * Process-wide cache instances keyed by list name. initData reads them, and reLoadIAList
     * writes the IA list back.
     */
    private static HomeCardBeanCache homeCardCache = HomeCardBeanCache.getInstance();
    private static HomeUserBeanCache homeUserCache = HomeUserBeanCache.getInstance();
    /**
     * Built in onCreateView with the inflater's context and used only by showImage.
     */
    private ImageLoader imageLoader;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("FragmentQiShi--->onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.out.println("FragmentQiShi--->onCreateView");
        // Screen width drives every image size. For example, a 1080 px wide screen gives a
        // 1080x720 banner and 350x233 thumbnails (1080/3-10 = 350, then 350*2/3 = 233 with integer
        // division).
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        context = inflater.getContext();
        homeImgWidth = dm.widthPixels;
        homeImgHeight = homeImgWidth * 2 / 3;
        cardImgWidth = dm.widthPixels / 3 - 10;
        cardImgHeight = cardImgWidth * 2 / 3;
        imageLoader = new ImageLoader(inflater.getContext());
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_qishi, container, false);
    }

    @Override
    public void onStop() {
        System.out.println("FragmentQiShi--->onStop");
        // A cancelled Timer cannot schedule tasks again, so the field is cleared and onResume or
        // initAction later build a fresh one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding stops the banner ticks. Showing again starts a new five-second timer, whose first
        // tick comes after five seconds, and reloads the lists from cache or server.
        if (hidden) {
            if (timer != null) {// 停止timer定时器
                timer.cancel();
                timer = null;
            }
        } else {
            timer = new Timer();
            timer.schedule(new ImageTimeTask(), 5000, 5000);
            initData();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // username must be set before initData, because the worker threads put it in the server
        // request.
        username = SystemInit.getCurrentUsername();
        initView();//要放在initData()前
        initData();
    }

    /**
     * Runs on the Timer's own background thread, so it only posts message 1 and leaves all view
     * changes to the handler.
     */
    class ImageTimeTask extends TimerTask {
        @Override
        public void run() {
            handler.sendEmptyMessage(1);
        }
    }


    /**
     * Bound to the Looper of the thread that builds the fragment. It gets 1 from the timer to
     * advance the banner, 2 when a worker thread has lists ready, and -1 with a reason string in
     * the message data when a request failed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Ticks can still arrive after the view or activity is gone, and they are
                    // dropped then.
                    if (home_card_flipper == null || getActivity() == null) {
                        return;
                    }
                    home_card_flipper.setInAnimation(getActivity(), R.drawable.in_rightleft);//图片进场动画
                    home_card_flipper.setOutAnimation(getActivity(), R.drawable.out_rightleft);//图片出场动画
                    // The timer steps backward through the flipper with the right-to-left
                    // animation, the same as a left swipe, and so it raises imgNum as that swipe
                    // does.
                    home_card_flipper.showPrevious();
                    imgNum += 1;
                    // Swiping right lowers imgNum below zero, and Java's % keeps the sign, so 3 is
                    // added before a second % to stay in 0..2. For example, -1 becomes 2 and
                    // shows the same dot as imgNum 2.
                    switch ((imgNum % 3 + 3) % 3) {
                        case 0:
                            iv_tab_point.setImageResource(R.drawable.in_01);
                            break;
                        case 1:
                            iv_tab_point.setImageResource(R.drawable.in_02);
                            break;
                        case 2:
                            iv_tab_point.setImageResource(R.drawable.in_03);
                            break;
                    }
                    break;
                case 2:
                    // reLoadIAList also sends message 2 but fills only iaUserList, so this check
                    // makes sure the card lists already exist before loadData reads them.
                    if (getActivity() == null || homeCardList == null || hotCardList == null) {
                        return;
                    }
                    // Content and static controls are bound before the progress bar is hidden.
                    loadData();
                    initAction();
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    break;
                case -1:
                    if (getActivity() == null) {
                        return;
                    }
                    // The toast text is the reason string the worker thread put in the message
                    // bundle.
                    Toast.makeText(getActivity().getApplicationContext(), ""
                            + msg.getData().getString("reason"), Toast.LENGTH_LONG)
                            .show();
                    break;
            }
        }
    };

    /**
     * Binds the three lists into views. It runs again on each refresh, and each call replaces the
     * adapter and listeners rather than adding to them.
     */
    private void loadData() {
        //IA列表
        if (iaUserList.size() != 0) {
            rl_ia_kol_panel.setVisibility(View.VISIBLE);
            rl_add_follow_ia_panel.setVisibility(View.GONE);
            // The grid is one row wide enough for every user so it can scroll sideways. Each user
            // gets 84 dp of width for an 80 dp column: 5 users at density 2.0 give an 840 px wide
            // grid with 160 px columns.
            int length = iaUserList.size();
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            float density = dm.density;
            //设置GridView宽高
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) (length * 84 * density), LinearLayout.LayoutParams.MATCH_PARENT);
            gridView.setLayoutParams(params);
            //设置列表项集宽
            gridView.setColumnWidth((int) (80 * density));
            //设置列表项水平间距
            gridView.setHorizontalSpacing(1);
            //不拉伸
            gridView.setStretchMode(GridView.NO_STRETCH);
            //设置列数量
            gridView.setNumColumns(length);
            // A new adapter is set on every call so the grid shows the list just loaded.
            GridViewAdapter adapter = new GridViewAdapter(context, iaUserList);
            gridView.setAdapter(adapter);
        } else {
            rl_ia_kol_panel.setVisibility(View.GONE);
            rl_add_follow_ia_panel.setVisibility(View.VISIBLE);
            rl_add_follow_ia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    startActivity(intent);
                }
            });
        }

        // The cases have no break, so they fall through. A list of 3 binds banner images 3, 2 and
        // 1 in turn, a list of 2 binds 2 and 1, and a list of 1 binds only the first. Each image
        // is sized to the banner dimensions.
        switch (homeCardList.size()) {
            case 3:
                ImageView iv_home_card3 = (ImageView) home_card_flipper.findViewById(R.id.iv_home_card3);
                FrameLayout.LayoutParams mg3 = new FrameLayout.LayoutParams(homeImgWidth, homeImgHeight);
                iv_home_card3.setLayoutParams(mg3);
                // Type 1 is passed for banner images and 2 for hot card thumbnails. showImage
                // hands it on to ImageLoader unchanged.
                showImage(iv_home_card3, homeCardList.get(2).getHomeImg(), 1);
                // Each banner image reads its own gestures: ACTION_DOWN stores startX, and
                // ACTION_UP compares the lift point with it.
                iv_home_card3.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Log.i("EVENT ACTION", "iv_home_card3:" + event.getAction());
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startX = event.getX();
                                break;
                            case MotionEvent.ACTION_UP:
                                // Lifting to the right of the start moves the flipper forward with
                                // the left-to-right animation and lowers imgNum. Lifting to the
                                // left moves back and raises it, as the timer does.
                                if (event.getX() > startX) {
                                    home_card_flipper.setInAnimation(getActivity(), R.drawable.in_leftright);//图片进场动画
                                    home_card_flipper.setOutAnimation(getActivity(), R.drawable.out_leftright);//图片出场动画
                                    home_card_flipper.showNext();
                                    imgNum -= 1;
                                } else if (event.getX() < startX) {
                                    home_card_flipper.setInAnimation(getActivity(), R.drawable.in_rightleft);//图片进场动画
                                    home_card_flipper.setOutAnimation(getActivity(), R.drawable.out_rightleft);//图片出场动画
                                    home_card_flipper.showPrevious();
                                    imgNum += 1;
                                } else {
                                    Intent intent = new Intent(getActivity(), ShowCardTextActivity.class);
                                    // The card id is sent as a string extra, with the title next
                                    // to it.
                                    intent.putExtra("cardId", "" + homeCardList.get(2).getCardId());
                                    intent.putExtra("cardTitle", homeCardList.get(2).getTitle());
                                    startActivity(intent);
                                    return true;
                                }
                                // Uses the same 0..2 wrap as the timer path, so the dot stays in
                                // step whichever way imgNum moved. For example, two right swipes
                                // from 1 reach -1, which shows dot in_03.
                                switch ((imgNum % 3 + 3) % 3) {
                                    case 0:
                                        iv_tab_point.setImageResource(R.drawable.in_01);
                                        break;
                                    case 1:
                                        iv_tab_point.setImageResource(R.drawable.in_02);
                                        break;
                                    case 2:
                                        iv_tab_point.setImageResource(R.drawable.in_03);
                                        break;
                                }
                                break;
                        }
                        // Returning true consumes the gesture, which the view needs in order to
                        // receive the ACTION_UP that follows a consumed ACTION_DOWN.
                        return true;
                    }
                });
            // Same gesture handling for the second banner image, opening card index 1 on a tap.
            case 2:
                ImageView iv_home_card2 = (ImageView) home_card_flipper.findViewById(R.id.iv_home_card2);
                FrameLayout.LayoutParams mg2 = new FrameLayout.LayoutParams(homeImgWidth, homeImgHeight);
                iv_home_card2.setLayoutParams(mg2);
                showImage(iv_home_card2, homeCardList.get(1).getHomeImg(), 1);
                iv_home_card2.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startX = event.getX();
                                break;
                            case MotionEvent.ACTION_UP:
                                if (event.getX() > startX) {
                                    home_card_flipper.setInAnimation(getActivity(), R.drawable.in_leftright);//图片进场动画
                                    home_card_flipper.setOutAnimation(getActivity(), R.drawable.out_leftright);//图片出场动画
                                    home_card_flipper.showNext();
                                    imgNum -= 1;
                                } else if (event.getX() < startX) {
                                    home_card_flipper.setInAnimation(getActivity(), R.drawable.in_rightleft);//图片进场动画
                                    home_card_flipper.setOutAnimation(getActivity(), R.drawable.out_rightleft);//图片出场动画
                                    home_card_flipper.showPrevious();
                                    imgNum += 1;
                                } else {
                                    Intent intent = new Intent(getActivity(), ShowCardTextActivity.class);
                                    intent.putExtra("cardId", "" + homeCardList.get(1).getCardId());
                                    intent.putExtra("cardTitle", homeCardList.get(1).getTitle());
                                    startActivity(intent);
                                    return true;
                                }
                                switch ((imgNum % 3 + 3) % 3) {
                                    case 0:
                                        iv_tab_point.setImageResource(R.drawable.in_01);
                                        break;
                                    case 1:
                                        iv_tab_point.setImageResource(R.drawable.in_02);
                                        break;
                                    case 2:
                                        iv_tab_point.setImageResource(R.drawable.in_03);
                                        break;
                                }
                                break;
                        }
                        return true;
                    }
                });
            // Same gesture handling for the first banner image, opening card index 0 on a tap.
            case 1:
                ImageView iv_home_card1 = (ImageView) home_card_flipper.findViewById(R.id.iv_home_card1);
                FrameLayout.LayoutParams mg1 = new FrameLayout.LayoutParams(homeImgWidth, homeImgHeight);
                iv_home_card1.setLayoutParams(mg1);
                showImage(iv_home_card1, homeCardList.get(0).getHomeImg(), 1);
                iv_home_card1.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startX = event.getX();
                                break;
                            case MotionEvent.ACTION_UP:
                                if (event.getX() > startX) {
                                    home_card_flipper.setInAnimation(getActivity(), R.drawable.in_leftright);//图片进场动画
                                    home_card_flipper.setOutAnimation(getActivity(), R.drawable.out_leftright);//图片出场动画
                                    home_card_flipper.showNext();
                                    imgNum -= 1;
                                } else if (event.getX() < startX) {
                                    home_card_flipper.setInAnimation(getActivity(), R.drawable.in_rightleft);//图片进场动画
                                    home_card_flipper.setOutAnimation(getActivity(), R.drawable.out_rightleft);//图片出场动画
                                    home_card_flipper.showPrevious();
                                    imgNum += 1;
                                } else {
                                    Intent intent = new Intent(getActivity(), ShowCardTextActivity.class);
                                    intent.putExtra("cardId", "" + homeCardList.get(0).getCardId());
                                    intent.putExtra("cardTitle", homeCardList.get(0).getTitle());
                                    startActivity(intent);
                                    return true;
                                }
                                switch ((imgNum % 3 + 3) % 3) {
                                    case 0:
                                        iv_tab_point.setImageResource(R.drawable.in_01);
                                        break;
                                    case 1:
                                        iv_tab_point.setImageResource(R.drawable.in_02);
                                        break;
                                    case 2:
                                        iv_tab_point.setImageResource(R.drawable.in_03);
                                        break;
                                }
                                break;
                        }
                        return true;
                    }
                });
        }
        //主页推荐
        switch (hotCardList.size()) {
            case 3:
                // final so the click listener below can capture this card.
                final PublisherCardBean hotCard3 = hotCardList.get(2);
                ImageView iv_card_img3 = (ImageView) ll_hot_card_panel.findViewById(R.id.iv_card_img3);
                TextView tv_hot_card_title3 = (TextView) ll_hot_card_panel.findViewById(R.id.tv_card_title3);
                TextView tv_hot_card_from3 = (TextView) ll_hot_card_panel.findViewById(R.id.tv_card_from3);
                TextView tv_hot_card_smallcontent3 = (TextView) ll_hot_card_panel.findViewById(R.id.tv_card_smallcontent3);
                // A card without a head image hides its thumbnail. Otherwise only the first of the
                // semicolon-separated URLs is loaded, sized to the thumbnail dimensions.
                if (StringUtils.isEmpty(hotCard3.getHeadImg())) {
                    iv_card_img3.setVisibility(View.GONE);
                } else {
                    RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(cardImgWidth, cardImgHeight);
                    iv_card_img3.setLayoutParams(lp3);
                    iv_card_img3.setVisibility(View.VISIBLE);
                    showImage(iv_card_img3, hotCard3.getHeadImg().split(";")[0], 2);
                }
                tv_hot_card_title3.setText("" + hotCard3.getTitle());
                // The source line is blank when fromName is null or empty, and otherwise gets a
                // label prefixed to the name.
                tv_hot_card_from3.setText(StringUtils.isEmpty(hotCard3.getFromName()) ? "" : "来自 " + hotCard3.getFromName());
                tv_hot_card_smallcontent3.setText("" + hotCard3.getSmallText());
                RelativeLayout rl_hot_card_panel3 = (RelativeLayout) ll_hot_card_panel.findViewById(R.id.rl_hot_card_panel3);
                // A tap anywhere on the card's row opens its detail with id and title.
                rl_hot_card_panel3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ShowCardTextActivity.class);
                        intent.putExtra("cardId", "" + hotCard3.getCardId());
                        intent.putExtra("cardTitle", hotCard3.getTitle());
                        startActivity(intent);
                    }
                });
            case 2:
                // Second hot card slot, filled the same way from index 1.
                final PublisherCardBean hotCard2 = hotCardList.get(1);
                ImageView iv_card_img2 = (ImageView) ll_hot_card_panel.findViewById(R.id.iv_card_img2);
                TextView tv_hot_card_title2 = (TextView) ll_hot_card_panel.findViewById(R.id.tv_card_title2);
                TextView tv_hot_card_from2 = (TextView) ll_hot_card_panel.findViewById(R.id.tv_card_from2);
                TextView tv_hot_card_smallcontent2 = (TextView) ll_hot_card_panel.findViewById(R.id.tv_card_smallcontent2);
                if (StringUtils.isEmpty(hotCard2.getHeadImg())) {
                    iv_card_img2.setVisibility(View.GONE);
                } else {
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(cardImgWidth, cardImgHeight);
                    iv_card_img2.setLayoutParams(lp2);
                    iv_card_img2.setVisibility(View.VISIBLE);
                    showImage(iv_card_img2, hotCard2.getHeadImg().split(";")[0], 2);
                }
                tv_hot_card_title2.setText("" + hotCard2.getTitle());
                tv_hot_card_from2.setText(StringUtils.isEmpty(hotCard2.getFromName()) ? "" : "来自 " + hotCard2.getFromName());
                tv_hot_card_smallcontent2.setText("" + hotCard2.getSmallText());
                RelativeLayout rl_hot_card_panel2 = (RelativeLayout) ll_hot_card_panel.findViewById(R.id.rl_hot_card_panel2);
                rl_hot_card_panel2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ShowCardTextActivity.class);
                        intent.putExtra("cardId", "" + hotCard2.getCardId());
                        intent.putExtra("cardTitle", hotCard2.getTitle());
                        startActivity(intent);
                    }
                });
            case 1:
                // First hot card slot, filled the same way from index 0.
                final PublisherCardBean hotCard1 = hotCardList.get(0);
                ImageView iv_card_img1 = (ImageView) ll_hot_card_panel.findViewById(R.id.iv_card_img1);
                TextView tv_hot_card_title1 = (TextView) ll_hot_card_panel.findViewById(R.id.tv_card_title1);
                TextView tv_hot_card_from1 = (TextView) ll_hot_card_panel.findViewById(R.id.tv_card_from1);
                TextView tv_hot_card_smallcontent1 = (TextView) ll_hot_card_panel.findViewById(R.id.tv_card_smallcontent1);
                if (StringUtils.isEmpty(hotCard1.getHeadImg())) {
                    iv_card_img1.setVisibility(View.GONE);
                } else {
                    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(cardImgWidth, cardImgHeight);
                    iv_card_img1.setLayoutParams(lp1);
                    iv_card_img1.setVisibility(View.VISIBLE);
                    showImage(iv_card_img1, hotCard1.getHeadImg().split(";")[0], 2);
                }
                tv_hot_card_title1.setText("" + hotCard1.getTitle());
                tv_hot_card_from1.setText(StringUtils.isEmpty(hotCard1.getFromName()) ? "" : "来自 " + hotCard1.getFromName());
                tv_hot_card_smallcontent1.setText("" + hotCard1.getSmallText());
                RelativeLayout rl_hot_card_panel1 = (RelativeLayout) ll_hot_card_panel.findViewById(R.id.rl_hot_card_panel1);
                rl_hot_card_panel1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ShowCardTextActivity.class);
                        intent.putExtra("cardId", "" + hotCard1.getCardId());
                        intent.putExtra("cardTitle", hotCard1.getTitle());
                        startActivity(intent);
                    }
                });
        }
    }

    /**
     * Takes the lists from the caches under fixed keys. If any of the three is missing, a full
     * server reload runs. Otherwise the views are bound at once, without a request.
     */
    private void initData() {
        // progressBar must already have been found by initView at this point.
        progressBar.setVisibility(View.VISIBLE);
        iaUserList = homeUserCache.getHomeUser("iaUserList");
        homeCardList = homeCardCache.getHomeCard("homeCardList");
        hotCardList = homeCardCache.getHomeCard("hotCardList");
        if (iaUserList == null || homeCardList == null || hotCardList == null) {
            reInitData();
        } else {
            loadData();
            initAction();
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Requests all three lists on a new thread. The request is a JSON object with transcode 10000,
     * the current username and an empty conversationUsernames, sent as a string through
     * RetrofitTools.dataTrans.
     */
    private void reInitData() {
        progressBar.setVisibility(View.VISIBLE);
        new Thread() {//新建一个线程

            @Override
            public void run() {
                JSONObject data = new JSONObject();
                data.put("transcode", 10000);
                data.put("username", username);
                data.put("conversationUsernames", "");
                String queryStr = data.toJSONString();
                data = RetrofitTools.dataTrans(queryStr);
                // Success only when result is present and equals 1. A missing key or any other
                // value leads to the failure message.
                if (data.get("result") != null && data.getInteger("result") == 1) {
                    // The fields are replaced by new lists built element by element with fastjson,
                    // and message 2 then lets the handler thread bind them.
                    iaUserList = new ArrayList<>();
                    JSONArray jSONArray = data.getJSONArray("iaUserList");
                    HomeUserBean homeUser;
                    for (int i = 0; i < jSONArray.size(); i++) {
                        JSONObject jSONObject = jSONArray.getJSONObject(i);
                        homeUser = JSON.toJavaObject(jSONObject, HomeUserBean.class);
                        iaUserList.add(homeUser);
                    }
                    homeCardList = new ArrayList<>();
                    jSONArray = data.getJSONArray("homeCardList");
                    PublisherCardBean homeCard;
                    for (int i = 0; i < jSONArray.size(); i++) {
                        JSONObject jSONObject = jSONArray.getJSONObject(i);
                        homeCard = JSON.toJavaObject(jSONObject, PublisherCardBean.class);
                        homeCardList.add(homeCard);
                    }
                    hotCardList = new ArrayList<>();
                    jSONArray = data.getJSONArray("hotCardList");
                    for (int i = 0; i < jSONArray.size(); i++) {
                        JSONObject jSONObject = jSONArray.getJSONObject(i);
                        homeCard = JSON.toJavaObject(jSONObject, PublisherCardBean.class);
                        hotCardList.add(homeCard);
                    }
                    // Views are not touched here because this code runs off the handler's thread.
                    handler.sendEmptyMessage(2);
                } else {
                    // obtainMessage takes a message from the pool. The failure reason goes in its
                    // data bundle under the key the handler reads.
                    Message msg = handler.obtainMessage();
                    msg.what = -1;
                    Bundle bundle = new Bundle();
                    bundle.putString("reason", "数据获取失败");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }

        }.start();
    }

    /**
     * Sends the same request as reInitData but keeps only iaUserList, stores it in the user cache,
     * and sends message 2 so loadData redraws with the card lists already held.
     */
    private void reLoadIAList() {
        progressBar.setVisibility(View.VISIBLE);
        new Thread() {//新建一个线程

            @Override
            public void run() {
                JSONObject data = new JSONObject();
                data.put("transcode", 10000);
                data.put("username", username);
                data.put("conversationUsernames", "");
                String queryStr = data.toJSONString();
                data = RetrofitTools.dataTrans(queryStr);
                if (data.get("result") != null && data.getInteger("result") == 1) {
                    iaUserList = new ArrayList<>();
                    JSONArray jSONArray = data.getJSONArray("iaUserList");
                    HomeUserBean homeUser;
                    for (int i = 0; i < jSONArray.size(); i++) {
                        JSONObject jSONObject = jSONArray.getJSONObject(i);
                        homeUser = JSON.toJavaObject(jSONObject, HomeUserBean.class);
                        iaUserList.add(homeUser);
                    }
                    // Writing the list back lets the next initData find the IA list without a
                    // request.
                    homeUserCache.putHomeUser("iaUserList", iaUserList);
                    handler.sendEmptyMessage(2);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = -1;
                    Bundle bundle = new Bundle();
                    bundle.putString("reason", "数据获取失败");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }

        }.start();
    }


    /**
     * Looks views up through the activity, so the fragment's layout must already be in the
     * activity's view tree, which holds by onActivityCreated.
     */
    private void initView() {
        progressBar = (ProgressBar) getActivity().findViewById(R.id.pb_load_local);
        home_card_flipper = (ViewFlipper) getActivity().findViewById(R.id.vf_home_img);
        iv_qishi_search = (ImageView) getActivity().findViewById(R.id.iv_qishi_search);
        iv_tab_point = (ImageView) getActivity().findViewById(R.id.iv_tab_point);
        iv_more_hot_card = (ImageView) getActivity().findViewById(R.id.iv_more_hot_card);
        rl_parent_ia = (RelativeLayout) getActivity().findViewById(R.id.rl_parent_ia);
        rl_parent_kol = (RelativeLayout) getActivity().findViewById(R.id.rl_parent_kol);
        rl_ia_kol_panel = (RelativeLayout) getActivity().findViewById(R.id.rl_ia_kol_panel);
        rl_add_follow_ia_panel = (RelativeLayout) getActivity().findViewById(R.id.rl_add_follow_ia_panel);
        rl_add_follow_ia = (RelativeLayout) getActivity().findViewById(R.id.rl_add_follow_ia);
        ll_kol_panel = (LinearLayout) getActivity().findViewById(R.id.ll_kol_panel);
        ll_ia_panel = (LinearLayout) getActivity().findViewById(R.id.ll_ia_panel);
        ll_hot_card_panel = (LinearLayout) getActivity().findViewById(R.id.ll_hot_card_panel);
        iv_ia = (ImageView) getActivity().findViewById(R.id.iv_ia);
        iv_kol = (ImageView) getActivity().findViewById(R.id.iv_kol);
        tv_ia = (TextView) getActivity().findViewById(R.id.tv_ia);
        tv_kol = (TextView) getActivity().findViewById(R.id.tv_kol);
        v_kol = getActivity().findViewById(R.id.v_kol);
        gridView = (GridView) getActivity().findViewById(R.id.grid);
        myScrollView = (MyScrollView) getActivity().findViewById(R.id.myScrollView);
        //滑动到顶部时刷新操作
        myScrollView.setOnTouchListener(new View.OnTouchListener() {

            //0--按压(刺激),1--抬起,2--移动
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        //如果滚动到顶部,滚动条高度等于0时,则加载数据
                        if (v.getScrollY() == 0) {
                            //滑动到顶部刷新
                            reInitData();
                        }
                        break;
                }
                return false;

            }
        });
    }

    /**
     * Binds the search, tab and more-cards controls, selects the IA tab, and starts the banner
     * timer if none is running.
     */
    private void initAction() {

        iv_qishi_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });

        // The IA tab shows its panel, marks its icon selected and colours its label. The KOL tab
        // does the reverse and also shows v_kol.
        rl_parent_ia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_ia_panel.setVisibility(View.VISIBLE);
                ll_kol_panel.setVisibility(View.GONE);
                iv_ia.setSelected(true);
                iv_kol.setSelected(false);
                // Colours are ARGB ints with full alpha: the accent for the selected label, grey
                // for the other.
                tv_ia.setTextColor(0xffc5a881);
                tv_kol.setTextColor(0xff999999);
                v_kol.setVisibility(View.INVISIBLE);
            }
        });
        // callOnClick runs the IA handler now, so the IA tab is selected each time the actions are
        // bound.
        rl_parent_ia.callOnClick();

        rl_parent_kol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_ia_panel.setVisibility(View.GONE);
                ll_kol_panel.setVisibility(View.VISIBLE);
                iv_ia.setSelected(false);
                iv_kol.setSelected(true);
                tv_ia.setTextColor(0xff999999);
                tv_kol.setTextColor(0xffc5a881);
                v_kol.setVisibility(View.VISIBLE);
            }
        });

        iv_more_hot_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HotCardsActivity.class);
                startActivity(intent);
            }
        });
        // A timer is only created when none exists, because onResume may already have started one.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new ImageTimeTask(), 5000, 5000);
        }
    }

    /**
     * Tags the view with the URL before loading. The callback sets the bitmap only while the
     * view's tag is still that same String object, so a late result for an earlier URL is not
     * drawn over a newer one.
     */
    private void showImage(final ImageView iv_avatar, final String url_avatar, final int imageType) {
        iv_avatar.setTag(url_avatar);
        Bitmap bitmap = null;
        // A null or empty URL leaves the view's current image as it is.
        if (url_avatar != null && !url_avatar.equals("")) {
            bitmap = imageLoader.loadImage(iv_avatar, url_avatar, imageType, new ImageLoader.ImageDownloadedCallBack() {
                @Override
                public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                    if (imageView.getTag() == url_avatar) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
            // A non-null return means the loader had the bitmap ready, so it is shown at once.
            // Otherwise the callback delivers it later.
            if (bitmap != null) {
                iv_avatar.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop cleared the timer, so resuming builds a new one. The IA list is also fetched
        // again from the server on every resume.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new ImageTimeTask(), 5000, 5000);
        }
        reLoadIAList();
    }
}
