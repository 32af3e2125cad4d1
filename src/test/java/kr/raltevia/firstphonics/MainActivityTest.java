/*
 * Robolectric tests of MainActivity's chapter shelf. They run against a separate book server
 * process, started once for the class and reached through the JVM's HTTP proxy properties. Each
 * test builds a fresh activity after seeding chapter folders under the downloads directory, then
 * drives clicks, dialogs and toasts. Downloads finish after the click returns, so the helpers poll
 * the main looper until a new dialog shows or the shelf's first row view is replaced.
 */
package kr.raltevia.firstphonics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private static Process bookServer;
	/**
	 * Port of the shared server, copied from what Host left in http.proxyPort, so setUp can route
	 * requests back to it.
	 */
	private static String bookServerPort;
	private File downloads;

	@BeforeClass
	public static void startBookServer() throws IOException
	{
		bookServer = Host.startBookServer("stubs/books");
		bookServerPort = System.getProperty("http.proxyPort");
	}

	@AfterClass
	public static void stopBookServer()
	{
		bookServer.destroy();
	}

	@Before
	public void setUp()
	{
		// downloadErrorsLeaveTheChapterToDownload repoints the proxy at other servers, so every
		// test first routes back to the shared one.
		System.setProperty("http.proxyPort", bookServerPort);
		downloads = Host.downloads();
		// 1 << 18 = 262144 available blocks, plenty for a chapter; the error test drops this to 0.
		Host.registerFreeSpace(1 << 18);
	}

	private MainActivity start()
	{
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static View row(MainActivity activity, int i)
	{
		return ((LinearLayout) activity.findViewById(R.id.bookList)).getChildAt(i);
	}

	private static void click(Dialog dialog, int id)
	{
		dialog.findViewById(id).performClick();
	}

	/** Clicks a download button and runs the looper until its dialog shows; the click itself waits for no server. */
	private static Dialog openDownloadDialog(View btnDownload) throws InterruptedException
	{
		Dialog before = ShadowDialog.getLatestDialog();
		btnDownload.performClick();
		// Seeing the old dialog right after the click proves the size lookup behind the dialog
		// does not block the main thread.
		assertSame("the click waited for the book server", before, ShadowDialog.getLatestDialog());
		// Compares against the dialog seen before the click, so a leftover dialog from an earlier
		// step is not taken for the new one.
		waitUntil("no download dialog", () -> ShadowDialog.getLatestDialog() != before);
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks the first chapter's download button and Yes, then runs the looper until the shelf is built anew. */
	private static void downloadFirstChapter(MainActivity activity) throws InterruptedException
	{
		View before = row(activity, 0);
		click(openDownloadDialog(Host.downloadButton(before)), R.id.btnYes);
		waitForShelf(activity, before);
	}

	private static void waitForShelf(MainActivity activity, View before) throws InterruptedException
	{
		// A finished download, successful or failed, rebuilds the shelf with new row views, so a
		// different child at index 0 marks the refresh.
		waitUntil("the shelf was not refreshed", () -> row(activity, 0) != before);
	}

	private static void waitUntil(String failure, BooleanSupplier done) throws InterruptedException
	{
		// Allows 20000 ms; once the deadline passes, the assertion fails the test with the given
		// message.
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue(failure, System.currentTimeMillis() < deadline);
			// Runs work posted to the main looper, then sleeps 10 ms so background work can
			// progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void shelfShowsFiveChaptersAndWhichAreDownloaded()
	{
		new File(downloads, "002").mkdirs();
		MainActivity activity = start();

		assertEquals(5, ((LinearLayout) activity.findViewById(R.id.bookList)).getChildCount());
		for (int i = 0; i < 5; i++) {
			// Only row 1, backed by folder 002, lacks a download button and hides its progress
			// bar.
			assertEquals(i != 1, Host.downloadButton(row(activity, i)) != null);
			assertEquals(i == 1 ? View.GONE : View.VISIBLE, row(activity, i).findViewById(R.id.progressBar).getVisibility());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.chkTrash).getVisibility());
		// Drops any start left over from setup, so the assertion below sees only what the cover
		// click starts.
		shadowOf(activity).clearNextStartedActivities();
		row(activity, 0).findViewById(R.id.btnBook).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletShelfUsesTheTabletBook()
	{
		MainActivity activity = start();
		assertEquals(150, row(activity, 0).findViewById(R.id.btnBook).getLayoutParams().width);
	}

	@Test
	public void permissionsAreAskedAndARefusalClosesTheApp()
	{
		MainActivity activity = start();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
				Manifest.permission.READ_MEDIA_AUDIO), Arrays.asList(request.requestedPermissions));

		int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
		// Checked first because a finishing activity cannot be brought back for the partial-denial
		// case.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, granted, granted});
		assertFalse(activity.isFinishing());
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, denied, granted});
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadedChapterCoverOpensItsIndexPage() throws IOException
	{
		File chapter = new File(downloads, "003");
		chapter.mkdirs();
		Files.copy(Paths.get("stubs/books/003/index.html"), new File(chapter, "index.html").toPath());
		MainActivity activity = start();

		row(activity, 2).findViewById(R.id.btnBook).performClick();
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContentsActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(chapter.getPath(), it.getStringExtra("path"));

		ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, it).setup().get();
		WebView webView = contents.findViewById(R.id.webView);
		assertEquals("file://" + chapter.getPath() + "/index.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void trashDeletesAChapterOnYesOnly()
	{
		// Only chapter 001 is on disk, so only row 0 can show a delete button.
		File chapter = new File(downloads, "001");
		chapter.mkdirs();
		MainActivity activity = start();
		View chkTrash = activity.findViewById(R.id.chkTrash);
		View btnDelete = row(activity, 0).findViewById(R.id.btnDelete);

		// Checking the trash box shows delete buttons on downloaded rows only.
		chkTrash.performClick();
		assertEquals(View.VISIBLE, btnDelete.getVisibility());
		assertEquals(View.GONE, row(activity, 1).findViewById(R.id.btnDelete).getVisibility());
		btnDelete.performClick();
		click(ShadowDialog.getLatestDialog(), R.id.btnNo);
		assertTrue(chapter.exists());
		chkTrash.performClick();
		assertEquals(View.GONE, btnDelete.getVisibility());

		chkTrash.performClick();
		btnDelete.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.do_you_want_to_delete), ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
		click(dialog, R.id.btnYes);
		// Yes removes the folder, row 0 gets its download button back, and the trash box turns
		// INVISIBLE since nothing is left to delete.
		assertFalse(chapter.exists());
		assertNotNull(Host.downloadButton(row(activity, 0)));
		assertEquals(View.INVISIBLE, chkTrash.getVisibility());
	}

	private static void pressBack(MainActivity activity)
	{
		// Sends both halves of the key press, so the activity gets a complete back press whichever
		// event it handles.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backAsksBeforeClosing()
	{
		MainActivity activity = start();
		pressBack(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		click(dialog, R.id.btnCancel);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		pressBack(activity);
		click(ShadowDialog.getLatestDialog(), R.id.btnOkay);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadFetchesUnzipsAndShelvesAChapter() throws Exception
	{
		MainActivity activity = start();
		View btnDownload = Host.downloadButton(row(activity, 0));
		Dialog dialog = openDownloadDialog(btnDownload);
		// Asks the shared server for the zip's Content-Length through the proxy properties; it
		// answers by file name, so the host name does not matter.
		int size = new URL("http://books.example/001.zip").openConnection().getContentLength();
		// The message is the question followed by the byte count, e.g. a 1234-byte zip adds "
		// (1234 B)".
		assertEquals(activity.getString(R.string.do_you_want_to_download) + " (" + size + " B)",
				((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
		click(dialog, R.id.btnNo);
		assertFalse(dialog.isShowing());

		click(openDownloadDialog(btnDownload), R.id.btnYes);
		// While one download runs, a second one is refused with the downloading_file toast.
		Host.downloadButton(row(activity, 1)).performClick();
		assertEquals(activity.getString(R.string.downloading_file), ShadowToast.getTextOfLatestToast());
		waitForShelf(activity, row(activity, 0));

		assertTrue(new File(downloads, "001/index.html").isFile());
		assertFalse(new File(downloads, "001.zip").exists());
		assertNull(Host.downloadButton(row(activity, 0)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.chkTrash).getVisibility());
	}

	@Test
	public void downloadErrorsLeaveTheChapterToDownload() throws Exception
	{
		MainActivity activity = start();
		File chapter = new File(downloads, "001");

		Host.registerFreeSpace(0);
		downloadFirstChapter(activity);
		assertEquals(activity.getString(R.string.NOT_ENOUGH_MEMORY_SPACE), ShadowToast.getTextOfLatestToast());
		Host.registerFreeSpace(1 << 18);

		// A server over an empty folder answers 404 for every zip, reported as
		// NOT_EXISTS_SERVER_FILE.
		Process emptyServer = Host.startBookServer(Files.createTempDirectory("books").toString());
		try {
			downloadFirstChapter(activity);
		} finally {
			emptyServer.destroy();
		}
		assertEquals(activity.getString(R.string.NOT_EXISTS_SERVER_FILE), ShadowToast.getTextOfLatestToast());

		// Serves one zip for any path, holding a normal page and an entry whose name climbs out of
		// the chapter folder.
		HttpServer evilServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		evilServer.createContext("/", exchange -> {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				// Seen from downloads, 001/../../outside.html resolves to outside.html in the
				// parent of downloads, the file checked below.
				for (String name : new String[]{"001/index.html", "001/../../outside.html"}) {
					zip.putNextEntry(new ZipEntry(name));
					zip.write("<p>page</p>".getBytes());
				}
			}
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		});
		evilServer.start();
		Host.proxyTo(evilServer.getAddress().getPort());
		downloadFirstChapter(activity);
		assertFalse(new File(downloads.getParentFile(), "outside.html").exists());
		// Not even the well-formed 001/index.html may be kept once the zip holds an escaping
		// entry.
		assertFalse(chapter.exists());

		View before = row(activity, 0);
		// The dialog opens while this server still runs, because the size lookup behind it needs
		// an answer.
		Dialog dialog = openDownloadDialog(Host.downloadButton(before));
		evilServer.stop(0);
		// a port that never served: a stopped server's pooled connection would answer "not on the server"
		ServerSocket gone = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		// Closing the socket frees the port, so connections to it are refused and the download
		// fails outright.
		gone.close();
		Host.proxyTo(gone.getLocalPort());
		// Clears earlier toasts so the assertion below reads only this failure's toast.
		ShadowToast.reset();
		click(dialog, R.id.btnYes);
		waitForShelf(activity, before);
		assertEquals(activity.getString(R.string.DOWNLOAD_ERROR), ShadowToast.getTextOfLatestToast());
		assertFalse(chapter.exists());
		assertNotNull(Host.downloadButton(row(activity, 0)));
	}
}
