/*
 * Exposes the files in the app's cache/downloads folder as read-only content. openFile turns a
 * URI's last path segment into a file in that folder, and getType derives a MIME type from the
 * URI's extension. query, insert, update and delete do nothing and return null or 0, so nothing
 * can be listed or changed through this provider.
 */
package cn.elnonex.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the files of cache/downloads by name, read-only, to apps given a grant by UpdateHelper. */
public final class DownloadsProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    // No setup is needed here because openFile resolves the folder from the context on each call.
    return true;
  }

  @Override
  public String getType(Uri uri) {
    // The extension alone decides the type: for ".../ab12.png" the extension "png" maps to
    // "image/png", which the image test checks on the view Intent. An extension with no known
    // mapping yields null.
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only the last path segment is used, so any directories in the URI are dropped and the name
    // is looked up in cache/downloads. A missing file makes the open throw FileNotFoundException.
    return ParcelFileDescriptor.open(new File(new File(getContext().getCacheDir(), "downloads"), uri.getLastPathSegment()),
        ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] arguments) {
    return 0;
  }
}
