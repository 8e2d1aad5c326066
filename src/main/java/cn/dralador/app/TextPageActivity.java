/*
 * Shows one intent extra as a page under the title extra. "text" wins when present. Otherwise
 * "file" is shown either as a picture or as UTF-8 text, and a read or decode failure becomes a
 * message on the page. The content sits in a padded scroll view below the frame.
 */
package cn.dralador.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A page showing the extra "text", or else the extra "file": as a picture when "image" is true,
 * otherwise as UTF-8 text.
 */
public final class TextPageActivity extends BaseActivity {
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    Intent intent = getIntent();
    String title = intent.getStringExtra("title");
    LinearLayout page = frame(title == null ? "" : title, true);
    String text = intent.getStringExtra("text");
    String file = intent.getStringExtra("file");
    View content;
    // The picture branch needs no "text", a "file", and "image" set true.
    if (text == null && file != null && intent.getBooleanExtra("image", false)) {
      Bitmap picture = BitmapFactory.decodeFile(file);
      // decodeFile gives null for a missing or undecodable file.
      if (picture == null) {
        content = body("无法显示这张图片");
      } else {
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        image.setImageBitmap(picture);
        content = image;
      }
    } else if (text == null && file != null) {
      String read;
      try {
        read = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
      } catch (Exception e) {
        // For example, an exception with no message shows its simple class name after the colon.
        read = "无法读取文件：" + CoreError.of(e).message;
      }
      content = body(read);
    } else {
      // With neither extra, the page is blank.
      content = body(text == null ? "" : text);
    }
    LinearLayout box = Ui.vbox(this);
    int pad = Ui.dp(this, 20);
    box.setPadding(pad, 0, pad, pad);
    box.addView(content, Ui.match());
    page.addView(Ui.scroll(this, box), Ui.lp(-1, -1));
    setContentView(page);
  }

  private TextView body(String s) {
    TextView view = Ui.body(this, s);
    // Selectable so the user can copy the text.
    view.setTextIsSelectable(true);
    return view;
  }
}
