/*
 * The phone's part, played under Robolectric (the host program, not rebuilt): it starts the
 * server stand-in and points the app at it, starts the app from its launcher activity, lets the
 * splash timer run, opens the activity the app then starts, prints its name and writes a
 * screenshot of it to target/start.png. It is no test and checks nothing.
 * Run it with: mvn -q test-compile exec:exec@start
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixvonex.courier.activity.SplashActivity;
import com.ixvonex.courier.utils.MyPostThread;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneLauncher {

	public static void main(String[] args) throws Exception {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		int apiPort = CourierServer.freePort(), imagePort = CourierServer.freePort();
		CourierServer.start(apiPort, imagePort);
		System.setProperty("courier.server", "https://127.0.0.1:" + apiPort);
		System.setProperty("courier.image", "http://127.0.0.1:" + imagePort + "/image/");
		Result result = JUnitCore.runClasses(PhoneLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Lets the app's requests finish and its main thread run, the splash timer included. */
	static void settle(Duration clock) throws InterruptedException {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				busy |= thread instanceof MyPostThread && thread.isAlive();
			}
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idleFor(clock);
	}

	@Test
	public void start() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		settle(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		settle(Duration.ZERO);
		System.out.println("Showing: " + shown.getClass().getName());
		View screen = shown.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
	}
}
