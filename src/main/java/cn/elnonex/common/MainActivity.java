/*
 * Shows the app's version info as text on start. When the launching Intent carries a "path" extra,
 * it also passes the Intent's download extras to UpdateHelper.download on a background thread. The
 * reply's "message" replaces the text on the UI thread. Audio is stopped when the activity is
 * destroyed.
 */
package cn.elnonex.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public final class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    TextView text = new TextView(this);
    text.setText(UpdateHelper.info(this));
    setContentView(text);
    Intent intent = getIntent();
    // Without a "path" extra only the version info is shown and no download starts.
    if (!intent.hasExtra("path")) return;
    // A missing token is passed on as an empty string rather than null.
    String token = intent.getStringExtra("token");
    // A device refuses network work on the UI thread, so the download runs on a thread of its own.
    new Thread(() -> UpdateHelper.download(this, intent.getStringExtra("base"), intent.getStringExtra("path"),
        intent.getStringExtra("expected"), intent.getLongExtra("size", 0), token == null ? "" : token,
        intent.getBooleanExtra("apk", false), intent.getBooleanExtra("cacheOnly", false),
        response -> runOnUiThread(() -> text.setText(response.optString("message"))))).start();
  }

  @Override
  protected void onDestroy() {
    // Leaving the app stops playback; the leavingStopsTheAudio test checks that the player ends up
    // in END.
    UpdateHelper.stopAudio();
    super.onDestroy();
  }
}
