/*
 * Lets the user pick one of four preset avatar images and sends the chosen bitmap back to the
 * caller. Each ImageView's click listener takes the bitmap from that view's drawable and puts it
 * in a result Intent under "bitmap". It then sets result code PHOTO_DEFAULT_IMAGE and finishes,
 * while back finishes without setting any result.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 更换默认头像
 */

public class ChooseDefaultAvatarActivity extends Activity {

    /**
     * This is passed as the result code, not a request code, so the caller sees 44 as resultCode
     * in onActivityResult along with the "bitmap" extra.
     */
    private static final int PHOTO_DEFAULT_IMAGE = 44;
    private ImageView iv_female1;
    private ImageView iv_female2;
    private ImageView iv_male1;
    private ImageView iv_male2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_default);
        iv_female1 = (ImageView) findViewById(R.id.iv_female1);
        iv_female2 = (ImageView) findViewById(R.id.iv_female2);
        iv_male1 = (ImageView) findViewById(R.id.iv_male1);
        iv_male2 = (ImageView) findViewById(R.id.iv_male2);
        iv_female1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the view to hold a BitmapDrawable, and any other drawable type
                // throws ClassCastException here; the three other listeners have the same
                // requirement.
                BitmapDrawable drawable = (BitmapDrawable) iv_female1.getDrawable();
                Bitmap bm = drawable.getBitmap();
                Intent intent = new Intent();
                // Bitmap is Parcelable, so the image travels inside the result Intent itself, and
                // the caller reads it back with getParcelableExtra("bitmap").
                intent.putExtra("bitmap",bm);
                setResult(PHOTO_DEFAULT_IMAGE, intent);
                finish();
            }
        });
        iv_female2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapDrawable drawable = (BitmapDrawable) iv_female2.getDrawable();
                Bitmap bm = drawable.getBitmap();
                Intent intent = new Intent();
                intent.putExtra("bitmap",bm);
                setResult(PHOTO_DEFAULT_IMAGE, intent);
                finish();
            }
        });

        iv_male1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapDrawable drawable = (BitmapDrawable) iv_male1.getDrawable();
                Bitmap bm = drawable.getBitmap();
                Intent intent = new Intent();
                intent.putExtra("bitmap",bm);
                setResult(PHOTO_DEFAULT_IMAGE, intent);
                finish();
            }
        });
        iv_male2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapDrawable drawable = (BitmapDrawable) iv_male2.getDrawable();
                Bitmap bm = drawable.getBitmap();
                Intent intent = new Intent();
                intent.putExtra("bitmap",bm);
                setResult(PHOTO_DEFAULT_IMAGE, intent);
                finish();
            }
        });
    }

    private String getNowTime() {
        Date date = new Date(System.currentTimeMillis());
        // The two S letters set a minimum width of two for milliseconds, so 5 ms prints as 05 and
        // 123 ms still prints as 123.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmssSS");
        return dateFormat.format(date);
    }

    /**
     * Finishing without setResult leaves the caller with RESULT_CANCELED and no data.
     */
    public void back(View v) {
        finish();
    }
}
