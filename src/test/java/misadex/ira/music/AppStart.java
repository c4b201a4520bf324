/*
 * Starts the app through TestHost, runs 40 idle passes for loading to settle, then measures and
 * lays out the decor view at exactly 1080x1920, prints every visible non-empty text depth-first
 * and renders the screen to a PNG. Nothing is asserted; it fails only on an exception.
 */
package misadex.ira.music;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import misadex.ira.music.views.SimpleTextView;

/**
 * The README's start: LaunchActivity in Robolectric (the host) against the VK stand-in on a free
 * loopback port. Prints the texts of the first screen and writes target/start.png.
 * Run: mvn -B -q test -Dtest=AppStart -Dredirect=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		TestHost.start();
		System.out.println("VK stand-in: " + TestHost.server.base());
		LaunchActivity activity = TestHost.activity();
		// A fixed number of idle passes rather than waiting on a condition.
		for (int i = 0; i < 40; i++) {
			TestHost.idle();
		}
		View root = activity.getWindow().getDecorView();
		// Exact measure and layout give the drawing the same size as the bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// Views that are not VISIBLE are skipped together with their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// SimpleTextView is not a TextView, so its text is read separately.
		CharSequence text = view instanceof TextView ? ((TextView) view).getText()
				: view instanceof SimpleTextView ? ((SimpleTextView) view).getText() : null;
		if (text != null && text.length() > 0) {
			System.out.println("  " + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
