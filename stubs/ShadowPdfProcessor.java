// Stand-in for the device's PDF renderer, which Robolectric lacks: a shadow of the hidden PdfProcessor
// behind PdfRenderer on SDK 35. It counts pages from the page tree (/Type /Pages ... /Count N), refuses
// a file that isn't a PDF, gives each page the size of A4 in points and paints it one plain colour.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false, minSdk = 35)
public class ShadowPdfProcessor {
  private int pages;

  @Implementation
  protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
    // The stream is left open: the descriptor belongs to the PdfRenderer.
    String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
    Matcher count = Pattern.compile("/Type\\s*/Pages\\b[^>]*/Count\\s+(\\d+)").matcher(text);
    if (!text.startsWith("%PDF-") || !count.find()) throw new IOException("not a PDF file");
    pages = Integer.parseInt(count.group(1));
  }

  @Implementation
  protected int getNumPages() {
    return pages;
  }

  @Implementation
  protected int getPageWidth(int page) {
    return 595;
  }

  @Implementation
  protected int getPageHeight(int page) {
    return 842;
  }

  @Implementation
  protected void retainPage(int page) {}

  @Implementation
  protected void releasePage(int page) {}

  @Implementation
  protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forPrinting) {
    bitmap.eraseColor(Color.LTGRAY);
  }
}
