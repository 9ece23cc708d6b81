package com.ixvivex.atiyatv;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Push service: renders data messages (title, body, optional big image and large icon)
 * and opens the in-app deep link from data.url when tapped.
 */
public class AtiyaMessagingService extends FirebaseMessagingService {

  private static final String CHANNEL_ID = "default";

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> d = message.getData();
    String title = d.get("title");
    String body = d.get("body");
    // Either field may be missing; a message is dropped only when both are.
    if (title == null && body == null) return; // nothing to show

    String url = d.get("url");     // in-app path to open on tap
    String image = d.get("image"); // optional big picture
    String tag = d.get("tag");     // a tag makes a newer notification replace an older one
    String icon = d.get("icon");   // optional large icon

    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Channel with the default sound; importance HIGH so it pops as a heads-up.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Once the channel exists, calling this again does not change its importance.
      nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "ATIYA TV", NotificationManager.IMPORTANCE_HIGH));
    }

    // Tapping the notification opens THIS deep link inside the app.
    Intent tap;
    try {
      String path = url != null ? url : "/";
      // Encoding keeps any query characters in the url inside the single path parameter.
      Uri deep = Uri.parse("com.ixvivex.atiyatv://open?path=" + URLEncoder.encode(path, "UTF-8"));
      tap = new Intent(Intent.ACTION_VIEW, deep);
      // Restricts the view intent to this app's own activities.
      tap.setPackage(getPackageName());
    } catch (Exception e) {
      tap = new Intent(this, MainActivity.class);
    }
    tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Masking drops the sign bit so the request code is never negative; it doubles as the
    // notification id below.
    int reqId = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
    PendingIntent pi = PendingIntent.getActivity(this, reqId, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Large icon from data.icon, falling back to the app icon.
    Bitmap large = download(icon);
    // Both images are fetched on this thread; at 6s connect plus 8s read each, two downloads can
    // block about 28s.
    if (large == null) large = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground);

    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_atiya)
        .setColor(0xFFE3B658) // gold
        .setLargeIcon(large)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body)) // full text, expanded
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pi);

    Bitmap banner = download(image); // banner image
    if (banner != null) {
      // This replaces the BigTextStyle, so the body then shows only as the summary line.
      b.setStyle(new NotificationCompat.BigPictureStyle()
          .bigPicture(banner)
          .setSummaryText(body));
    }

    // A shared tag with fixed id 1 replaces the earlier notification; untagged ones use a
    // per-millisecond id and stack.
    if (tag != null && !tag.isEmpty()) nm.notify(tag, 1, b.build());
    else nm.notify(reqId, b.build());
  }

  private Bitmap download(String url) {
    // Only https URLs are fetched; anything else falls back to no image.
    if (url == null || !url.startsWith("https://")) return null;
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(6000);
      c.setReadTimeout(8000);
      try (InputStream in = c.getInputStream()) {
        return BitmapFactory.decodeStream(in);
      }
    } catch (Exception e) {
      return null; // image is optional
    }
  }
}
