package cn.dralador.app;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** The whale mascot on empty and welcome screens. Pose 0 (welcome) is drawn a little larger. */
final class WhaleView extends ImageView {
  WhaleView(Context context, int pose) {
    super(context);
    setImageResource(R.drawable.ic_whale);
    setScaleType(ScaleType.FIT_CENTER);
    int size = Ui.dp(context, pose == 0 ? 120 : 96);
    // Callers add it without params, so it brings its own size.
    setLayoutParams(new LinearLayout.LayoutParams(size, size));
  }
}
