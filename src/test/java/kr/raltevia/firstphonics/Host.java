package kr.raltevia.firstphonics;

import android.os.Environment;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;

/** The host's part of a run, for the tests and the start: the book server stand-in, the proxy setting, free space. */
final class Host
{
	/** Starts stubs/BookServer.java on a free loopback port, serving BOOKS, and points the app's requests at it. */
	static Process startBookServer(String books) throws IOException
	{
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process server = new ProcessBuilder(java, "stubs/BookServer.java", "0", books)
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		proxyTo(Integer.parseInt(line.replaceAll(".*:(\\d+) .*", "$1")));
		return server;
	}

	static void proxyTo(int port)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Free space on the volume that holds downloads(); the internal data partition is left empty. */
	static void registerFreeSpace(int availableBlocks)
	{
		ShadowStatFs.registerStats(downloads(), 1 << 20, availableBlocks, availableBlocks);
	}

	/** DOWNLOAD_PATH: where MainActivity keeps the chapters. */
	static File downloads()
	{
		return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
	}

	/** A shelf row's download button as a reader finds it (MainActivity gives it the row's index as id); null while hidden. */
	static View downloadButton(View row)
	{
		ArrayList<View> found = new ArrayList<>();
		row.findViewsWithText(found, "Download", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.isEmpty() ? null : found.get(0);
	}
}
