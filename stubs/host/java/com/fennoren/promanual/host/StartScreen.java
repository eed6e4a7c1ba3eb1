package com.fennoren.promanual.host;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.fennoren.promanual.MainActivity;
import com.fennoren.promanual.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the host, the start launcher: Robolectric stands in for the device's launcher and
 * window system. This is the host's part and no more: it starts MainActivity through its lifecycle on
 * the device in stubs/device, gives the preview its surface as the window system does, writes a
 * picture of the screen to target/start-screen.png and prints the controls shown.
 * Run it with: mvn -B -q test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class StartScreen {
	@Test
	public void start() throws IOException {
		// the user has allowed the camera and the microphone
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// the window system creates the preview's surface
		SurfaceView surfaceView = activity.findViewById(R.id.preview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, surfaceView.getWidth(), surfaceView.getHeight());
		}
		shadowOf(activity.getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Controls shown:");
		printShown((ViewGroup) activity.findViewById(android.R.id.content));
	}

	private static void printShown(ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View view = parent.getChildAt(i);
			if (view.getVisibility() != View.VISIBLE) {
				continue;
			}
			// ids from the app's resources (package 0x7f), not ones made at run time
			if (view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f) {
				System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + " (" + view.getClass().getSimpleName() + ")");
			}
			if (view instanceof ViewGroup) {
				printShown((ViewGroup) view);
			}
		}
	}
}
