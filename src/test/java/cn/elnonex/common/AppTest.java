/*
 * Robolectric tests that drive MainActivity, UpdateHelper.download, PdfStudyActivity and
 * DownloadsProvider against a HomeServer on 127.0.0.1. The server serves files that serve writes
 * into a temporary folder. Each served file is named by the SHA-256 of its content, so the
 * expected hash can be read back from the path. The server starts on the first serve call and is
 * stopped after each test. The package manager shadow supplies signers and archive info for the
 * update tests. A create listener records each media player so tests can check its state.
 */
package cn.elnonex.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import stubs.HomeServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * FILES is the content URI prefix the provider's links are expected to have: the package name
   * plus ".files".
   */
  private static final String TOKEN = "secret", APP = "cn.elnonex.common", FILES = "content://" + APP + ".files/";
  /**
   * This is 15 bytes in UTF-8, 5 characters of 3 bytes each, which is why the argument tests pass
   * sizes 15 and 14.
   */
  private static final byte[] TEXT = "床前明月光".getBytes(UTF_8);
  private static final Signature SIGNER = new Signature(new byte[] {1, 2, 3});
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * JUnit builds a new test instance per test, so each test gets a fresh activity whose cache
   * directory receives the downloads.
   */
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final ShadowPackageManager packages = shadowOf(activity.getPackageManager());
  private final List<ShadowMediaPlayer> players = new ArrayList<>();
  private HttpServer server;
  private String base;

  {
    // Registered per instance so every player created during the test is appended in creation
    // order; players.get(0) is the first one made.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
  }

  @After
  public void stopServer() {
    // server stays null in tests that never serve a file.
    if (server != null) server.stop(0);
  }

  private String serve(byte[] data, String extension) throws Exception {
    // .apk files go under /releases/ and all others under /content/files/, the two path shapes
    // HomeServer answers with 200. The name is the 64-character hex SHA-256 of the content
    // followed by the extension.
    String path = (extension.equals(".apk") ? "/releases/" : "/content/files/")
        + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)) + extension;
    File file = new File(folder.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), data);
    // Only the first call starts a server, on port 0 so the system picks a free port. Later files
    // are still served because HomeServer reads the folder on every request.
    if (server == null) {
      server = HomeServer.start(folder.getRoot(), 0, TOKEN);
      base = "http://127.0.0.1:" + server.getAddress().getPort();
    }
    return path;
  }

  /** Serves an .mp3 whose media info Robolectric's player gets, as a device knows its own media. */
  private String track(String content) throws Exception {
    String path = serve(content.getBytes(UTF_8), ".mp3");
    // The media info is keyed to where the download will cache the file, so Robolectric's player
    // can prepare that file once it is there.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(cached(path))), new ShadowMediaPlayer.MediaInfo(1000, 0));
    return path;
  }

  private static String hash(String path) {
    // Takes the text between the last '/' and the last '.': "/content/files/ab12.txt" gives
    // "ab12".
    return path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
  }

  private File cached(String path) {
    // Keeps the '/' before the name, so "downloads" + "/ab12.txt" resolves to
    // cache/downloads/ab12.txt.
    return new File(activity.getCacheDir(), "downloads" + path.substring(path.lastIndexOf('/')));
  }

  private String download(String base, String path, String expected, long size, String token, boolean apk, boolean cacheOnly) {
    // A one-element array lets the callback store the reply. It stays null unless the callback
    // runs before download returns.
    String[] reply = {null};
    UpdateHelper.download(activity, base, path, expected, size, token, apk, cacheOnly,
        response -> reply[0] = response.optString("state") + ": " + response.optString("message"));
    return reply[0];
  }

  private String download(String path, boolean cacheOnly) {
    // Everything is derived from the served file: the hash from its name, the size from its length
    // and the apk flag from its extension.
    return download(base, path, hash(path), new File(folder.getRoot(), path).length(), TOKEN, path.endsWith(".apk"), cacheOnly);
  }

  private static String shown(Activity main) {
    // MainActivity's content view holds a single TextView as its first child.
    return ((TextView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
  }

  /** Starts the app with a download in its Intent, as adb would, and waits until it shows a reply. */
  private ActivityController<MainActivity> launch(String path) throws Exception {
    Intent intent = new Intent(activity, MainActivity.class).putExtra("base", base).putExtra("path", path)
        .putExtra("expected", hash(path)).putExtra("size", new File(folder.getRoot(), path).length()).putExtra("token", TOKEN);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    // Polls for up to 1000 × 10 ms, about ten seconds, while the text still starts with "{", the
    // version JSON shown before any reply. Idling the main looper runs the runOnUiThread posts
    // from the download thread.
    for (int wait = 0; wait < 1000 && shown(controller.get()).startsWith("{"); wait++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return controller;
  }

  @Test
  public void startShowsTheVersionAndOpensTheLessonTextOfItsIntent() throws Exception {
    // Before any download, the activity shows the installed version, versionCode 1, which the
    // update tests compare against.
    assertEquals("{\"versionCode\":1,\"versionName\":\"1.0\"}", shown(activity));
    assertEquals("课文已在应用内打开并缓存", shown(launch(serve(TEXT, ".txt")).get()));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("学习材料", shadowOf(dialog).getTitle().toString());
    assertEquals("床前明月光", ((TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0)).getText().toString());
  }

  @Test
  public void leavingStopsTheAudio() throws Exception {
    ActivityController<MainActivity> controller = launch(track("lesson"));
    controller.pause().stop().destroy();
    // The launch made exactly one player, and destroying the activity must end it.
    assertEquals(State.END, players.get(0).getState());
  }

  @Test
  public void audioPlaysAndANewTrackReleasesTheOld() throws Exception {
    assertEquals("audio: 示范音频已缓存", download(track("first"), false));
    assertEquals("audio: 示范音频已缓存", download(track("second"), false));
    // After the second track, the first player has been released to END while the second is
    // playing.
    assertEquals(State.END, players.get(0).getState());
    assertEquals(State.STARTED, players.get(1).getState());
  }

  @Test
  public void cachedAudioPlaysLaterWithoutAskingAgain() throws Exception {
    // cacheOnly accepts audio only, so text is refused.
    assertEquals("error: 只能缓存示范音频", download(serve(TEXT, ".txt"), true));
    String path = track("cached");
    assertEquals("cached: 音频已缓存", download(path, true));
    // Caching alone creates no player.
    assertTrue(players.isEmpty());
    // With the server stopped, the last download can only succeed from the cached copy.
    server.stop(0);
    assertEquals("audio: 示范音频已缓存", download(path, false));
  }

  @Test
  public void textbookOpensInTheAppAndPagesThrough() throws Exception {
    // A minimal PDF whose page tree says /Count 2; ShadowPdfProcessor counts pages from that
    // entry.
    String path = serve("%PDF-1.4\n2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n%%EOF\n".getBytes(UTF_8), ".pdf");
    assertEquals("ready: 教材已在应用内打开，下载后可离线阅读", download(path, false));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(PdfStudyActivity.class.getName(), intent.getComponent().getClassName());
    // The viewer receives the cached file's name, the hash plus ".pdf", not a path.
    assertEquals(hash(path) + ".pdf", intent.getStringExtra("file"));
    ViewGroup book = Robolectric.buildActivity(PdfStudyActivity.class, intent).setup().get().findViewById(android.R.id.content);
    // Content view, then the vertical layout (child 0), then the bar (its child 0), whose children
    // are previous, position and next.
    ViewGroup bar = (ViewGroup) ((ViewGroup) book.getChildAt(0)).getChildAt(0);
    TextView position = (TextView) bar.getChildAt(1);
    assertEquals("1 / 2", position.getText().toString());
    bar.getChildAt(2).performClick();
    // The second click lands past the last page and is ignored, so the label still reads "2 / 2".
    bar.getChildAt(2).performClick();
    assertEquals("2 / 2", position.getText().toString());
    bar.getChildAt(0).performClick();
    assertEquals("1 / 2", position.getText().toString());
  }

  @Test
  public void aMissingTextbookShowsAMessage() {
    Intent intent = new Intent(activity, PdfStudyActivity.class).putExtra("file", "missing.pdf");
    assertEquals("教材无法打开，请重新下载", shown(Robolectric.buildActivity(PdfStudyActivity.class, intent).setup().get()));
  }

  @Test
  public void imageOpensThroughTheProvider() throws Exception {
    byte[] image = {(byte) 0x89, 'P', 'N', 'G'};
    String path = serve(image, ".png");
    assertEquals("ready: 材料已下载并缓存", download(path, false));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse(FILES + hash(path) + ".png"), view.getData());
    assertEquals("image/png", view.getType());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Opening the Intent's URI goes through DownloadsProvider.openFile, and must return the served
    // bytes unchanged.
    try (InputStream input = activity.getContentResolver().openInputStream(view.getData())) {
      assertArrayEquals(image, input.readAllBytes());
    }
  }

  private static SigningInfo signing(Signature signer) {
    // Builds a SigningInfo through Robolectric and gives its shadow a single signer.
    SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(info).setSignatures(new Signature[] {signer});
    return info;
  }

  /** Serves an .apk that the device's parser would read with this package, signer and version. */
  private String update(String name, Signature signer, int version) throws Exception {
    // Gives the installed app SIGNER on every call, so each archive's signer is compared against
    // the same reference.
    packages.getInternalMutablePackageInfo(APP).signingInfo = signing(SIGNER);
    // The content mixes name, signer hash and version, so each archive gets its own SHA-256 name
    // and cache path.
    String path = serve((name + signer.hashCode() + version).getBytes(UTF_8), ".apk");
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.versionCode = version;
    info.signingInfo = signing(signer);
    // The archive info is keyed to the cached path, where the download will leave the file before
    // it is checked.
    packages.setPackageArchiveInfo(cached(path).getAbsolutePath(), info);
    return path;
  }

  @Test
  public void updateOpensTheInstallerOnceInstallsAreAllowed() throws Exception {
    String path = update(APP, SIGNER, 2);
    // Installs are disallowed first, so the download must send the user to the unknown-sources
    // settings for this package.
    packages.setCanRequestPackageInstalls(false);
    assertEquals("permission: 请允许晨帆课堂安装更新，然后返回应用再次点击更新。", download(path, false));
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals(Uri.parse("package:" + APP), settings.getData());
    packages.setCanRequestPackageInstalls(true);
    // Once installs are allowed, the same path opens the installer with a provider URI and the
    // package-archive type.
    assertEquals("ready: 安装确认已打开，更新会保留原数据", download(path, false));
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Uri.parse(FILES + hash(path) + ".apk"), install.getData());
    assertEquals("application/vnd.android.package-archive", install.getType());
  }

  @Test
  public void wrongUpdatesAreRefused() throws Exception {
    // Three refusals: another package name, another signer, and version 1, which is not above the
    // installed versionCode 1.
    assertEquals("error: 安装包不属于当前应用", download(update("cn.elnonex.other", SIGNER, 2), false));
    assertEquals("error: 更新签名与当前应用不一致，已拒绝安装", download(update(APP, new Signature(new byte[] {9}), 2), false));
    assertEquals("error: 安装包版本不高于当前版本", download(update(APP, SIGNER, 1), false));
  }

  @Test
  public void badArgumentsAreRefused() throws Exception {
    String path = serve(TEXT, ".txt"), hash = hash(path);
    // "ABC" is not a valid SHA-256 hex string, and a size of 20,000,001 is refused in the same
    // way.
    assertEquals("error: 下载信息无效", download(base, path, "ABC", 15, TOKEN, false, false));
    assertEquals("error: 下载信息无效", download(base, path, hash, 20_000_001, TOKEN, false, false));
    // An apk flag on a /content/files/ .txt path is refused as a bad path.
    assertEquals("error: 下载路径无效", download(base, path, hash, 15, TOKEN, true, false));
    // A base carrying its own path is refused, and plain http to a non-local host is refused as
    // needing HTTPS.
    assertEquals("error: 家庭服务地址无效", download(base + "/files", path, hash, 15, TOKEN, false, false));
    assertEquals("error: 外网下载需要HTTPS", download("http://example.com", path, hash, 15, TOKEN, false, false));
  }

  @Test
  public void badRepliesAreRefused() throws Exception {
    String path = serve(TEXT, ".txt");
    // With the wrong token HomeServer answers 401, which is reported as a download failure.
    assertEquals("error: 下载失败，请检查网络或重新登录", download(base, path, hash(path), 15, "wrong", false, false));
    // Size 14 is one byte short of the 15 served, so the size check fails.
    assertEquals("error: 下载大小与发布信息不一致", download(base, path, hash(path), 14, TOKEN, false, false));
    // "床前明月亮" is also 15 bytes, so the size still matches and only the hash check fails.
    Files.write(new File(folder.getRoot(), path).toPath(), "床前明月亮".getBytes(UTF_8));
    assertEquals("error: 下载校验未通过，请重新下载", download(path, false));
    // A file that fails verification is not left in the cache.
    assertFalse(cached(path).exists());
  }
}
