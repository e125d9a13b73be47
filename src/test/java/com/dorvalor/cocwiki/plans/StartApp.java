package com.dorvalor.cocwiki.plans;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The start command (see README): launches the app in its host against the website stand-in,
 * writes the screen to target/screen.png and prints the rows of the popular list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Host.launch().get();
        final ListView list = activity.findViewById(R.id.listView2);
        // Rows must be laid out first, or the picture and the printout would have none.
        Host.waitFor(() -> list.getChildCount() > 0);
        View screen = activity.getWindow().getDecorView();
        // The bitmap has the size of the window's decor view, so the whole screen is drawn into
        // it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 does not change the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getTitle() + " - " + list.getCount() + " plans loaded; shown:");
        // Only the rows laid out on screen are printed, fewer than the count loaded when the list
        // is longer than the screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.name)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.type)).getText());
        }
        System.out.println("screen: target/screen.png");
    }
}
