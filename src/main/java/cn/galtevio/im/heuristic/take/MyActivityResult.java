/*
 * Callback interface with the same signature as Activity's onActivityResult.
 */
package cn.galtevio.im.heuristic.take;

import android.content.Intent;

public interface MyActivityResult {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
