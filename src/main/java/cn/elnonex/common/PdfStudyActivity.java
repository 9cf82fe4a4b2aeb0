/*
 * Shows a PDF from cache/downloads one page at a time, named by the Intent's "file" extra, with
 * previous and next buttons and a position label. onCreate opens the renderer and builds a bar
 * above an image view, then shows page 0. Each button calls show, which ignores out-of-range pages
 * and updates the shared index and the label. If opening fails, only an error message is shown,
 * and onDestroy closes the renderer only when it exists.
 */
package cn.elnonex.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public final class PdfStudyActivity extends Activity {
  /**
   * Stays null when the file cannot be opened, which is why onDestroy checks it.
   */
  private PdfRenderer renderer;
  private ImageView page;
  private TextView position;
  /**
   * Zero-based number of the page on screen; the buttons step from it by one.
   */
  private int index;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    position = new TextView(this);
    try {
      // The renderer owns the descriptor and closes it with itself.
      renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(new File(getCacheDir(), "downloads"),
          getIntent().getStringExtra("file")), ParcelFileDescriptor.MODE_READ_ONLY));
    } catch (Exception error) {
      // Shown when the file is missing or is not a PDF. The layout is never built, so show is
      // never called with a null renderer or page.
      position.setText("教材无法打开，请重新下载");
      setContentView(position);
      return;
    }
    Button previous = new Button(this), next = new Button(this);
    previous.setText("上一页");
    next.setText("下一页");
    previous.setOnClickListener(view -> show(index - 1));
    next.setOnClickListener(view -> show(index + 1));
    LinearLayout bar = new LinearLayout(this);
    bar.addView(previous);
    bar.addView(position);
    bar.addView(next);
    page = new ImageView(this);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(bar);
    // A height of 0 with weight 1 gives the image all the space left below the bar.
    layout.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(layout);
    show(0);
  }

  private void show(int number) {
    // Clicks past either end do nothing: on page 2 of 2, "next" leaves both index and label
    // unchanged.
    if (number < 0 || number >= renderer.getPageCount()) return;
    index = number;
    // Textbooks may be large, so only the page being read is rendered.
    try (PdfRenderer.Page current = renderer.openPage(number)) {
      // The bitmap takes the page's own size, for example 595 by 842 under the test's PDF shadow.
      Bitmap bitmap = Bitmap.createBitmap(current.getWidth(), current.getHeight(), Bitmap.Config.ARGB_8888);
      // Filling white first keeps any area the page does not paint white instead of transparent.
      bitmap.eraseColor(Color.WHITE);
      current.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
      page.setImageBitmap(bitmap);
    }
    // The label is one-based: index 0 of a 2-page book reads "1 / 2".
    position.setText((number + 1) + " / " + renderer.getPageCount());
  }

  @Override
  protected void onDestroy() {
    if (renderer != null) renderer.close();
    super.onDestroy();
  }
}
