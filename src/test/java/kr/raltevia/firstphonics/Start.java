package kr.raltevia.firstphonics;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: MainActivity on Robolectric's phone, with the host's part only (the book server stand-in
 * and the proxy setting that points the app at it, free space, the storage permissions granted), saves the
 * first screen as target/shelf.png and prints what the shelf shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start
{
	@Test
	public void start() throws Exception
	{
		Process bookServer = Host.startBookServer("stubs/books");
		try {
			Host.registerFreeSpace(1 << 18);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
					Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/shelf.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("First screen: " + png.getAbsolutePath());

			LinearLayout bookList = activity.findViewById(R.id.bookList);
			for (int i = 0; i < bookList.getChildCount(); i++) {
				boolean toDownload = Host.downloadButton(bookList.getChildAt(i)) != null;
				System.out.println("Chapter " + (i + 1) + ": cover, " + (toDownload ? "download button" : "downloaded, opens on a tap"));
			}
			boolean trash = activity.findViewById(R.id.chkTrash).getVisibility() == View.VISIBLE;
			System.out.println("Trash box: " + (trash ? "shown" : "hidden"));
		} finally {
			bookServer.destroy();
		}
	}
}
