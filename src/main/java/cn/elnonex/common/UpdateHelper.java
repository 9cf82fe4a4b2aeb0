/*
 * Downloads a release APK or a study file from a home service into the app cache, verifies it,
 * then installs, plays or opens it, and reports each outcome to a Callback as JSON with "state"
 * and "message". download checks the declared hash, size, path and base URL. It then reuses a
 * valid cached copy or streams a fresh one through a ".part" file, and only then posts the open,
 * play or install step to the UI thread. APKs must also pass checkApk before that step. The static
 * player is shared by stopAudio and the mp3 branch, so at most one player is held at a time.
 */
package cn.elnonex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

public final class UpdateHelper {
  /**
   * Holds the current mp3 player; each new playback releases the previous one first.
   */
  private static MediaPlayer audio;

  /**
   * Does nothing when no player exists; any failure to release is swallowed so the field is still
   * cleared.
   */
  public static void stopAudio() {
    if (audio != null) {
      try {
        audio.release();
      } catch (Exception ignored) {
      }
      audio = null;
    }
  }

  /**
   * Returns the installed versionCode and versionName as a JSON string, or "{}" when the package
   * lookup fails.
   */
  public static String info(Activity activity) {
    try {
      PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      JSONObject result = new JSONObject();
      result.put("versionCode", info.versionCode);
      result.put("versionName", info.versionName);
      return result.toString();
    } catch (Exception ignored) {
      return "{}";
    }
  }

  /**
   * Streams the file in 64 KiB chunks and returns lowercase hex, 64 characters for SHA-256, which
   * is the form download's "[a-f0-9]{64}" check expects; "value & 0xff" keeps a negative byte such
   * as -1 from printing sign bits, giving "ff".
   */
  private static String hash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      int count;
      while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
    }
    StringBuilder result = new StringBuilder();
    for (byte value : digest.digest()) result.append(String.format("%02x", value & 0xff));
    return result.toString();
  }

  /**
   * Android P and later populate signingInfo, older versions populate signatures; which one exists
   * depends on the flag checkApk passes.
   */
  private static Signature[] signatures(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.signingInfo.getApkContentsSigners() : info.signatures;
  }

  /**
   * Rejects an archive that cannot be parsed or names a different package, requires exactly one
   * signer on each side with identical bytes, and requires a strictly higher versionCode, so
   * reinstalling the same version fails.
   */
  private static void checkApk(Activity activity, File file) throws Exception {
    PackageManager manager = activity.getPackageManager();
    int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo downloaded = manager.getPackageArchiveInfo(file.getAbsolutePath(), flag);
    PackageInfo current = manager.getPackageInfo(activity.getPackageName(), flag);
    if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName)) throw new IOException("安装包不属于当前应用");
    Signature[] downloadedSignatures = signatures(downloaded);
    Signature[] currentSignatures = signatures(current);
    if (downloadedSignatures == null || currentSignatures == null || downloadedSignatures.length != 1 || currentSignatures.length != 1
        || !Arrays.equals(downloadedSignatures[0].toByteArray(), currentSignatures[0].toByteArray())) {
      throw new IOException("更新签名与当前应用不一致，已拒绝安装");
    }
    if (downloaded.versionCode <= current.versionCode) throw new IOException("安装包版本不高于当前版本");
  }

  /**
   * Errors while building the JSON or inside the callback are swallowed, so reporting never throws
   * back into download.
   */
  private static void result(Callback callback, String state, String message) {
    try {
      JSONObject response = new JSONObject();
      response.put("state", state);
      response.put("message", message);
      callback.send(response);
    } catch (Exception ignored) {
    }
  }

  /**
   * Same as the full overload with cacheOnly false.
   */
  public static void download(Activity activity, String base, String path, String expected, long size, String token,
      boolean apk, Callback callback) {
    download(activity, base, path, expected, size, token, apk, false, callback);
  }

  /**
   * Does blocking network and file work on the calling thread; only the final open, play or
   * install step runs on the UI thread.
   */
  public static void download(Activity activity, String base, String path, String expected, long size, String token,
      boolean apk, boolean cacheOnly, Callback callback) {
    HttpURLConnection connection = null;
    try {
      // Size caps are 55,000,000 bytes for APKs, 100,000,000 for PDFs and 20,000,000 otherwise, so
      // a 30,000,000-byte mp3 is rejected here.
      if (expected == null || !expected.matches("[a-f0-9]{64}") || size <= 0
          || size > (apk ? 55_000_000 : path != null && path.endsWith(".pdf") ? 100_000_000 : 20_000_000))
        throw new IOException("下载信息无效");
      // The file name must be the expected hash itself, e.g. "/content/files/<64 hex>.mp3", so
      // each cached file is keyed by its content.
      if (!path.matches(apk ? "/releases/" + expected + "\\.apk" : "/content/files/" + expected + "\\.(pdf|mp3|png|jpg|txt)"))
        throw new IOException("下载路径无效");
      URI endpoint = new URI(base);
      String host = endpoint.getHost(), scheme = endpoint.getScheme();
      // The base must be a bare scheme and host (port allowed), with no credentials, query,
      // fragment or path beyond "/". The path is then appended to it.
      if (host == null || endpoint.getUserInfo() != null || endpoint.getQuery() != null || endpoint.getFragment() != null
          || !endpoint.getPath().isEmpty() && !endpoint.getPath().equals("/"))
        throw new IOException("家庭服务地址无效");
      // Only "localhost" or an IPv4 literal in a loopback or private range counts as local; any
      // other host name is treated as remote.
      boolean local = host != null && host.equals("localhost");
      if (host != null && host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
        InetAddress address = InetAddress.getByName(host);
        local = address.isLoopbackAddress() || address.isSiteLocalAddress();
      }
      // Plain http is allowed only for local hosts.
      if (!"https".equals(scheme) && !("http".equals(scheme) && local)) throw new IOException("外网下载需要HTTPS");
      File directory = new File(activity.getCacheDir(), "downloads");
      if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法创建下载缓存");
      File target = new File(directory, path.substring(path.lastIndexOf('/') + 1));
      // A cached file with the right length and hash is reused with no network request.
      if (target.isFile() && target.length() == size && hash(target).equals(expected)) {
        // cached copy is already valid
      } else {
        // Needs the file size plus 5,000,000 bytes free, e.g. 25,000,000 bytes for a
        // 20,000,000-byte file.
        if (directory.getUsableSpace() < size + 5_000_000) throw new IOException("设备空间不足，请先清理空间");
        connection = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        // Redirects are not followed, so a 3xx reply fails the status check below.
        connection.setInstanceFollowRedirects(false);
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("下载失败，请检查网络或重新登录");
        File partial = new File(directory, target.getName() + ".part");
        long total = 0;
        // Writes to a separate ".part" file so the target is replaced only by data that has passed
        // verification.
        try (InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(partial)) {
          byte[] buffer = new byte[65536];
          int count;
          while ((count = input.read(buffer)) != -1) {
            total += count;
            // Stops as soon as the body exceeds the declared size instead of reading to the end.
            if (total > size) throw new IOException("下载大小与发布信息不一致");
            output.write(buffer, 0, count);
          }
        }
        // Both the byte count and the hash must match; on mismatch the partial file is removed.
        if (total != size || !hash(partial).equals(expected)) {
          partial.delete();
          throw new IOException("下载校验未通过，请重新下载");
        }
        // Any old target is deleted first so the rename can take its place.
        if (target.exists() && !target.delete()) throw new IOException("无法替换下载缓存");
        if (!partial.renameTo(target)) throw new IOException("无法保存下载文件");
      }
      // Cache-only requests are allowed just for mp3 study files and report "cached" without any
      // UI.
      if (cacheOnly) {
        if (apk || !path.endsWith(".mp3")) throw new IOException("只能缓存示范音频");
        result(callback, "cached", "音频已缓存");
        return;
      }
      // Runs before posting, so a rejected APK is reported by the outer catch and never reaches
      // the installer.
      if (apk) checkApk(activity, target);
      // Exceptions inside this block are reported by the inner catch, because the outer try has
      // already finished when it runs.
      activity.runOnUiThread(() -> {
        try {
          // On Android O and later the user must first allow installs from this app; the settings
          // screen opens and the user has to start the update again.
          if (apk && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            result(callback, "permission", "请允许晨帆课堂安装更新，然后返回应用再次点击更新。");
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
            return;
          }
          if (!apk && target.getName().endsWith(".mp3")) {
            stopAudio();
            audio = MediaPlayer.create(activity, Uri.fromFile(target));
            if (audio == null) throw new IOException("音频无法播放");
            audio.start();
            result(callback, "audio", "示范音频已缓存");
            return;
          }
          if (!apk && target.getName().endsWith(".txt")) {
            // Reads in a loop because read may return fewer bytes than requested; it stops early
            // if the stream ends.
            byte[] data = new byte[(int) target.length()];
            try (InputStream input = new FileInputStream(target)) {
              int offset = 0;
              while (offset < data.length) {
                int count = input.read(data, offset, data.length - offset);
                if (count == -1) break;
                offset += count;
              }
            }
            TextView content = new TextView(activity);
            content.setText(new String(data, "UTF-8"));
            content.setTextSize(18);
            content.setPadding(28, 24, 28, 24);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(content);
            new AlertDialog.Builder(activity).setTitle("学习材料").setView(scroll)
                .setPositiveButton("关闭", (dialog, which) -> {}).show();
            result(callback, "ready", "课文已在应用内打开并缓存");
            return;
          }
          if (!apk && target.getName().endsWith(".pdf")) {
            // The PDF is passed by file name only.
            activity.startActivity(new Intent(activity, PdfStudyActivity.class)
                .putExtra("file", target.getName()));
            result(callback, "ready", "教材已在应用内打开，下载后可离线阅读");
            return;
          }
          // Remaining files, including APKs and images, are opened through a content URI under
          // "<package>.files", with read permission granted to the receiving app.
          Uri uri = Uri.parse("content://" + activity.getPackageName() + ".files/" + target.getName());
          String type = activity.getContentResolver().getType(uri);
          activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
          result(callback, "ready", apk ? "安装确认已打开，更新会保留原数据" : "材料已下载并缓存");
        } catch (Exception error) {
          // IOException messages pass through unchanged; other failures, such as no app handling
          // the intent, get a message chosen by whether this was an APK.
          result(callback, "error", error instanceof IOException ? error.getMessage() : apk ? "无法打开系统安装页面，请检查安装权限" : "没有可打开此类型材料的应用，请安装对应阅读器后重试");
        }
      });
    } catch (Exception error) {
      // Falls back to a generic message when the exception has none.
      result(callback, "error", error.getMessage() == null ? "下载失败，请稍后重试" : error.getMessage());
    } finally {
      // This runs once the UI step is posted, possibly before it executes; that step does not use
      // the connection.
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Receives states "cached", "permission", "audio", "ready" or "error", each with a message.
   */
  public interface Callback {
    void send(JSONObject response);
  }
}
