/*
 * Tests AtiyaMessagingService under Robolectric by building Firebase data messages from key and
 * value pairs, passing them to onMessageReceived, and checking what the NotificationManager then
 * holds. They cover the high-importance "default" channel, a tap intent that carries the message's
 * url as a "path" query parameter and opens MainActivity, and dropping a message that has no title
 * and no body. They also cover tag-based replacement and untagged stacking. A loopback server
 * counts image requests, so tests can show that images are fetched only over HTTPS. The server and
 * its request counter belong to one test instance, and stop shuts the server down after each test.
 */
package com.ixvivex.atiyatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtiyaMessagingServiceTest {

  private final AtiyaMessagingService service = Robolectric.setupService(AtiyaMessagingService.class);
  /**
   * Taken from the service itself, so it shows exactly the notifications and channels that the
   * service posts.
   */
  private final NotificationManager nm = service.getSystemService(NotificationManager.class);
  /**
   * The test checks that this is 0 to show a URL was skipped, and 1 to show it was downloaded.
   */
  private final AtomicInteger fetched = new AtomicInteger();
  private HttpServer server;

  @After
  public void stop() {
    // The field is null when a test never called serve; stop(0) closes the server without waiting,
    // which frees its port.
    if (server != null) server.stop(0);
  }

  /** Hands the service a data message as the Firebase SDK does. */
  private void send(String... data) {
    RemoteMessage.Builder m = new RemoteMessage.Builder("sender");
    // Arguments are read as alternating key and value, so the count must be even, or data[i + 1]
    // runs past the end.
    for (int i = 0; i < data.length; i += 2) m.addData(data[i], data[i + 1]);
    service.onMessageReceived(m.build());
  }

  private Notification only() {
    // Requires exactly one notification, so a caller fails if messages stacked or none was posted.
    assertEquals(1, nm.getActiveNotifications().length);
    return nm.getActiveNotifications()[0].getNotification();
  }

  /** Serves an image on loopback, over HTTP or over HTTPS that the app trusts; returns its URL. */
  private String serve(boolean https) throws Exception {
    File image = new File("src/main/res/mipmap/ic_launcher_foreground.png");
    // Port 0 lets the system choose a free port, so the returned URL reads the real one back from
    // the server.
    InetSocketAddress loopback = new InetSocketAddress("127.0.0.1", 0);
    server = https ? HttpsServer.create(loopback, 0) : HttpServer.create(loopback, 0);
    if (https) {
      char[] pass = "changeit".toCharArray();
      // One keystore gives both the server's key and the trusted certificates, so clients that use
      // the default factory accept this server.
      KeyStore keys = KeyStore.getInstance(new File("src/test/resources/localhost.p12"), pass);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
      kmf.init(keys, pass);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
      tmf.init(keys);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      // This sets a default for the whole JVM, and stop does not reset it.
      HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
      ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
    }
    server.createContext("/", x -> {
      // This counts every request to any path before replying.
      fetched.incrementAndGet();
      // The length is known in advance, so the file is sent as a fixed-length body.
      x.sendResponseHeaders(200, image.length());
      Files.copy(image.toPath(), x.getResponseBody());
      x.close();
    });
    server.start();
    return (https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @Test
  public void messageBecomesNotificationWhoseTapOpensMainActivityWithThePath() {
    send("title", "New film", "body", "Watch now", "url", "/watch?id=7&t=30");

    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("default").getImportance());
    Notification n = only();
    assertEquals("default", n.getChannelId());
    assertEquals("New film", n.extras.getString(Notification.EXTRA_TITLE));
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals("/watch?id=7&t=30", tap.getData().getQueryParameter("path"));
    assertEquals(MainActivity.class.getName(), service.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
  }

  @Test
  public void droppedOnlyWhenTitleAndBodyAreBothMissing() {
    // A url alone posts nothing, while a body without a title is enough to post.
    send("url", "/home");
    assertEquals(0, nm.getActiveNotifications().length);
    send("body", "No title");
    only();
  }

  @Test
  public void sharedTagReplacesWhileUntaggedOnesStack() throws Exception {
    send("title", "1-0", "tag", "match");
    send("title", "2-0", "tag", "match");
    assertEquals("2-0", only().extras.getString(Notification.EXTRA_TITLE));
    send("title", "A");
    Thread.sleep(5); // untagged ids are per millisecond
    send("title", "B");
    // The two "match" messages share one slot, and A and B each take their own, which makes 3.
    assertEquals(3, nm.getActiveNotifications().length);
  }

  @Test
  public void nonHttpsImagesAreNotFetched() throws Exception {
    String url = serve(false);
    send("title", "t", "body", "b", "icon", url, "image", url);
    Notification n = only();
    assertEquals(0, fetched.get());
    // Neither http URL is requested, so the large icon falls back to the app icon, and without a
    // picture the text style is used.
    assertNotNull(n.getLargeIcon()); // the app icon
    assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
  }

  @Test
  public void httpsImageShowsAsBigPictureWithTheBodyAsSummary() throws Exception {
    send("title", "t", "body", "Tonight", "image", serve(true));
    Notification n = only();
    assertEquals(1, fetched.get());
    assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
    assertEquals("Tonight", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
  }
}
