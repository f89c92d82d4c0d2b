/*
 * Plays chat voice messages when their bubble is clicked, with one clip playing at a time across
 * every listener. The constructor measures the clip with a short-lived player to size the bubble
 * and label it in whole seconds. The static player, isPlaying and playingId are shared by all
 * instances, so onClick can see what any other bubble started: clicking the playing clip stops it,
 * and clicking another stops the current one and then plays the new one. playVoice starts the icon
 * animation and, for incoming messages, stores takestate 3, and completion routes back through
 * stopPlayVoice.
 */
package cn.galtevio.im.heuristic.service;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galtevio.im.heuristic.app.db.UserTalkDao;
import cn.galtevio.im.heuristic.bean.UserTalk;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.utils.DisplayUtil;

import java.io.File;
import java.io.IOException;

public class VoicePlayClickListener implements View.OnClickListener {
    private UserTalk message;
    private ImageView voiceIconView;
    private ImageView iv_read_status;
    private TextView tv_length;

    private AnimationDrawable voiceAnimation = null;
    /**
     * Shared by every listener; it is null after stopPlayVoice until playVoice builds the next
     * one.
     */
    private static MediaPlayer mediaPlayer = null;
    public static boolean isPlaying = false;
    /**
     * Not reset on stop, so onClick checks isPlaying first and compares ids only then.
     */
    public static int playingId = -1;

    /**
     * Notified in stopPlayVoice so the list redraws its voice icons once playback ends.
     */
    public static BaseAdapter adapter;
    private boolean isOut;

    static {
        // Runs once at class load, so SystemInit must already hold a context by the first use of
        // this class.
        AudioManager audioManager = (AudioManager) SystemInit.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        mediaPlayer = new MediaPlayer();// 创建mediaplayer的对象
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
    }

    public VoicePlayClickListener(UserTalk message, ImageView voiceIconView, ImageView iv_read_status, TextView tv_length, BaseAdapter adapter, boolean isOut) {
        this.message = message;
        this.tv_length = tv_length;
        this.iv_read_status = iv_read_status;
        this.voiceIconView = voiceIconView;
        this.isOut = isOut;
        try {
            String path = message.getPath();
            if (path != null && new File(path).exists()) {
                // Used only to read the duration; the finally releases it even when prepare
                // throws.
                MediaPlayer tp = new MediaPlayer();
                int length;
                try {
                    tp.setDataSource(path);
                    tp.prepare();
                    length = tp.getDuration();
                } finally {
                    tp.release();
                }
                double len = length / 1000.0;
                // Rounds up to whole seconds and never shows 0, e.g. 5400 ms gives 5.4 and then 6,
                // and 0 ms becomes 1.
                int len_a = (int) Math.ceil(len);
                if (len_a == 0) {
                    len_a = 1;
                }

                ViewGroup.LayoutParams params = this.voiceIconView.getLayoutParams();

                int width = DisplayUtil.dip2px(SystemInit.getContext(), 48);
                if (len_a >= 2) {
                    // Adds 10 raw pixels per second, not dp, e.g. a 6 s clip gets the 48dp base
                    // plus 60 px.
                    width = width + len_a * 10;
                }
                if (len_a >= 30) {
                    // From 30 s on, the width is fixed at 200dp instead of growing.
                    width = DisplayUtil.dip2px(SystemInit.getContext(), 200);
                }
                params.width = width;
                params.height = DisplayUtil.dip2px(SystemInit.getContext(), 48);
                this.voiceIconView.setLayoutParams(params);
                this.tv_length.setText(len_a + "\"");
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops only a player that is running, then releases it and drops the reference, so the next
     * playback always starts from a new player.
     */
    public static void stopPlayVoice() {
        // stop play voice
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;

        }
        isPlaying = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * 播放语音
     *
     * @param filePath
     */

    public void playVoice(String filePath) {
        try {

            // A new player per clip, because stopPlayVoice releases and clears the old one.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayVoice();
                }

            });
            mediaPlayer.prepare();
            mediaPlayer.start();
            // Set only after start succeeds, so a second click on the same message is recognised
            // as a stop.
            playingId = message.getId();
            isPlaying = true;
            startAnimation();
            // Only received messages are marked; the database row and the in-memory bean both get
            // takestate 3, so the adapter sees it without reloading.
            if (!isOut) {
                UserTalkDao dao = new UserTalkDao(SystemInit.getContext());
                ContentValues values = new ContentValues();
                values.put("takestate", 3);

                dao.updateMessage(message.getId(), values);
                Log.i("有执行adapter.refresh()", "adapter.refresh()");
                message.setTakestate(3);
            }
        } catch (Exception e) {
            // A failed setup or start releases the half-built player, and the flags are not set.
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

    }

    private void startAnimation() {
        // play voice, and start animation
        if (isOut) {
            voiceIconView.setImageResource(R.drawable.voice_to_icon);
        } else {
            voiceIconView.setImageResource(R.drawable.voice_from_icon);
        }
        // The cast relies on both voice drawables being frame animations.
        voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
        voiceAnimation.start();
    }

    private void stopAnimation() {
        // stop animation
        if (voiceAnimation != null) {
            voiceAnimation.stop();
        }
        if (isOut) {
            voiceIconView.setImageResource(R.drawable.chatto_voice_playing);
        } else {
            voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing);
        }

    }

    @Override
    public void onClick(View v) {
        // If the same message is already playing, a click only stops it; if another message is
        // playing, that one is stopped before this one is played.
        if (isPlaying) {
            if (playingId == message.getId()) {
                stopPlayVoice();
                return;
            } else {
                stopPlayVoice();
            }
        }

        Log.i("message:", message.toString());

        if (message.getPath() == null) {
            return;
        }
        File file = new File(message.getPath());
        // A missing path, a missing file or a directory does nothing, without any message to the
        // user.
        if (file.exists() && file.isFile()) {
            playVoice(message.getPath());
        } else {
            return;
        }

    }
}
