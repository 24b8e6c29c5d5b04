package com.jrummyapps.bootanimations;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.bootanimations.activities.MainActivity;
import com.jrummyapps.bootanimations.utils.AnimationListLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.CatalogServer;

/**
 * The start command (mvn -B test -Dtest=StartApp; not part of the normal test run): starts the
 * catalog stand-in, launches MainApp and MainActivity in Robolectric, runs the main looper until
 * the catalog has loaded, prints the tab titles and the cards' texts and writes a PNG of the
 * window to target/start-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class StartApp {

  @Test
  public void start() throws Exception {
    CatalogServer.ensureStarted();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("Started " + activity.getApplication().getClass().getName() + " and " + activity.getClass().getName());
    long end = System.currentTimeMillis() + 30000;
    while (AnimationListLoader.getCachedAnimations() == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
    // let the tabs sort, filter and show what was loaded, and the thumbnails arrive
    for (int i = 0; i < 40; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(25);
    }
    System.out.println(AnimationListLoader.getCachedAnimations() == null
        ? "The catalog did not load." : "Catalog loaded: " + AnimationListLoader.getCachedAnimations().size() + " animations");
    int pagerId = activity.getPager().getId();
    for (int tab = 0; tab < activity.getPageCount(); tab++) {
      System.out.println("Tab " + tab + ": " + activity.getPager().getAdapter().getPageTitle(tab));
      View page = activity.getFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + tab).getView();
      GridView grid = page == null ? null : (GridView) page.findViewById(R.id.observable_grid_view);
      ListAdapter adapter = grid == null ? null : grid.getAdapter();
      for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
        TextView text = (TextView) adapter.getView(i, null, grid).findViewById(R.id.text);
        System.out.println("  card: " + text.getText());
      }
    }
    View window = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    File png = new File("target/start-app.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Window (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ") written to " + png.getAbsolutePath());
  }
}
