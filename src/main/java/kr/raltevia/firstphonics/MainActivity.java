/*
 * Shows five phonics books; each is fetched as a zip from a fixed server, unpacked into the app's
 * private downloads folder, and then opened in ContentsActivity. loadContents rebuilds the whole
 * list from what exists on disk, so every download, unzip, error or delete ends by calling it
 * again. A tap on a missing book first asks a worker thread for the remote size, then shows a
 * confirm dialog, and on yes chains DownloadAsyncTask into UnzipAsyncTask, which share the row's
 * progress bar and buttons. The isDownload and isOpenDownloadDialog flags are shared across these
 * steps so that further taps are turned away while a dialog is pending or a transfer runs.
 */
package kr.raltevia.firstphonics;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kr.raltevia.ui.DefaultActivity;

public class MainActivity extends DefaultActivity
{
	/**
	 * One request code for both permission requests, so onRequestPermissionsResult handles either
	 * the same way.
	 */
	private final int PERMISSION_REQUEST_ALL = 127;
	private final String DOWNLOAD_SERVER = "http://books.example";
	/**
	 * Parallel to BOOK_FILE and BOOK_IMAGE: entry i is the zip name on the server, BOOK_FILE[i]
	 * the folder it unpacks to and BOOK_IMAGE[i] the cover, so all three must keep the same length
	 * and order because the loops index them with the same i.
	 */
	private final String[] BOOK_URI = {"001.zip","002.zip","003.zip","004.zip","005.zip"};
	private final String[] BOOK_FILE = {"001","002","003","004","005"};

	/**
	 * Assigned in onCreate before loadContents; every book, zip and folder path in the class is
	 * built from it plus "/" and a BOOK_FILE name.
	 */
	private String DOWNLOAD_PATH;

	private int[] BOOK_IMAGE = {
		R.mipmap.book1,
		R.mipmap.book2,
		R.mipmap.book3,
		R.mipmap.book4,
		R.mipmap.book5
	};

	private Dialog closeDialog, downloadDialog, deleteDialog;
	private DownloadAsyncTask downloadAsyncTask;
	private UnzipAsyncTask unzipAsyncTask;
	private LinearLayout bookList;
	private CheckBox chkTrash;
	/**
	 * isDownload is true from the download confirm until the unzip's finally block or a download
	 * failure; isOpenDownloadDialog is true from the first tap until the dialog's yes/no or a
	 * failed size lookup.
	 */
	private boolean isDownload = false, isOpenDownloadDialog = false;
	private ArrayList<Integer> aryDelete = new ArrayList<>();
	/**
	 * Number of books found on disk by the last loadContents; the trash checkbox is shown only
	 * when it is above zero.
	 */
	private int downloadCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		if(Build.VERSION_CODES.FROYO < Build.VERSION.SDK_INT) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// The request is asynchronous: the code below runs before the user answers, and a denial
		// later closes the activity in onRequestPermissionsResult.
		checkAllPermission();

		// Must be set before loadContents, which builds every book path from it.
		DOWNLOAD_PATH = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
		//앱의 전용 저장소 경로 지정

		loadContents();
	}

	private void loadContents()
	{
		// Reset because loadContents runs on every refresh and counts the present books again
		// below.
		downloadCount = 0;
		bookList = findViewById(R.id.bookList);
		// Old rows are removed first so repeated refreshes do not stack duplicate rows.
		bookList.removeAllViews();

		chkTrash = findViewById(R.id.chkTrash);
		// Hidden and unchecked on each rebuild; it is shown again at the end only if some book
		// exists.
		chkTrash.setVisibility(View.INVISIBLE);
		chkTrash.setChecked(false);
		chkTrash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				playButtonSound();
				// Child index i equals the book index because the rows are added in order 0 to 4
				// and nothing else is added to bookList.
				int count = bookList.getChildCount();
				for (int i=0; i<count; i++) {
					View LL = bookList.getChildAt(i);
					File _book = new File(DOWNLOAD_PATH + "/" + BOOK_FILE[i]);
					// Only downloaded books get a delete button; the button is hidden first on
					// every pass, so unchecking the box hides them all again.
					if (_book.exists())
					{
						final ImageButton btnDelete = LL.findViewById(R.id.btnDelete);
						btnDelete.setVisibility(View.GONE);
						btnDelete.setEnabled(false);

						if (chkTrash.isChecked()) {
							btnDelete.setVisibility(View.VISIBLE);
							btnDelete.setEnabled(true);
							btnDelete.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view)
								{
									playButtonSound();
									deleteDialog = new Dialog(MainActivity.this);
									deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
									deleteDialog.setCancelable(false);
									deleteDialog.setContentView(R.layout.dialog_delete_alert);
									deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

									TextView txtMessage = deleteDialog.findViewById(R.id.txtMessage);
									txtMessage.setText(getString(R.string.do_you_want_to_delete));

									ImageButton btnYes = deleteDialog.findViewById(R.id.btnYes);
									btnYes.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v)
										{
											playButtonSound();
											// LL.getId() is the book index given to the row when
											// it was inflated, so each handler deletes its own
											// row's book.
											File file = new File(DOWNLOAD_PATH + "/" + BOOK_FILE[LL.getId()]);
											if (file.exists())
											{
												Log.d("--------",file.getAbsolutePath());
												deleteRecursive(file);
											}
											deleteDialog.dismiss();
											// Rebuilding turns the deleted book back into a
											// download row and hides the checkbox if no book is
											// left.
											loadContents();
										}
									});

									ImageButton btnNo = deleteDialog.findViewById(R.id.btnNo);
									btnNo.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v)
										{
											playButtonSound();
											deleteDialog.dismiss();
										}
									});

									deleteDialog.show();
								}
							});
						}
					}
				}
			}
		});

		LayoutInflater inflater = getLayoutInflater();

		for (int i=0; i<BOOK_URI.length; i++) {
			View LL;
			if (getResources().getBoolean(R.bool.isTablet)) LL = inflater.inflate(R.layout.book_tablet,null);
			else LL = inflater.inflate(R.layout.book,null);
			// The row id stores the book index, read back by the delete handler.
			LL.setId(i);
			final ImageButton btnBook = LL.findViewById(R.id.btnBook);
			btnBook.setContentDescription("Spotlight on First Phonics Chapter " + (i+1));
			btnBook.setImageResource(BOOK_IMAGE[i]);

			final ImageButton btnDownload = LL.findViewById(R.id.btnDownload);
			btnDownload.setContentDescription("Download Spotlight on First Phonics Chapter " + (i+1));
			// The loop counter cannot be captured by the anonymous listeners, so the index is kept
			// in the button id and read back with getId().
			btnDownload.setId(i);

			final ProgressBar progressBar = LL.findViewById(R.id.progressBar);

			File _book = new File(DOWNLOAD_PATH + "/" + BOOK_FILE[i]);
			if (_book.exists())
			{
				// A downloaded book hides its download button and progress bar, and its cover
				// opens the book instead.
				downloadCount++;
				btnDownload.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				btnBook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						playButtonSound();
						int id = btnDownload.getId();
						openContents(id);
					}
				});
			} else {
				btnDownload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Taps are ignored while a confirm dialog or size lookup is pending, and
						// answered with a toast while a transfer runs.
						if(isOpenDownloadDialog) return;
						if(isDownload) {
							Toast.makeText(MainActivity.this, getString(R.string.downloading_file), Toast.LENGTH_SHORT).show();
							return;
						}
						isOpenDownloadDialog = true;

						playButtonSound();
						// The size lookup uses the network, so it runs on a new thread and posts
						// its result back to the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run()
							{
								final int contentSize = getHttpFileSize(DOWNLOAD_SERVER + "/" + BOOK_URI[btnDownload.getId()]);
								runOnUiThread(new Runnable() {
									@Override
									public void run()
									{
										// The activity may have been destroyed while the lookup
										// ran; no dialog is built then.
										if (isDestroyed()) return;
										// getHttpFileSize gives -1 on an exception or when the
										// server sends no length; the flag is cleared so the user
										// can tap again.
										if (contentSize < 0) {
											isOpenDownloadDialog = false;
											Toast.makeText(MainActivity.this, getString(R.string.DOWNLOAD_ERROR), Toast.LENGTH_LONG).show();
											return;
										}
										downloadDialog = new Dialog(MainActivity.this);
										downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
										downloadDialog.setCancelable(false);
										downloadDialog.setContentView(R.layout.dialog_download_alert);
										downloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

										TextView txtMessage = downloadDialog.findViewById(R.id.txtMessage);
										// For example 5,242,880 bytes shows as "(5 MB)".
										txtMessage.setText(getString(R.string.do_you_want_to_download) + " (" + shortFileSize(contentSize) + ")");

										ImageButton btnYes = downloadDialog.findViewById(R.id.btnYes);
										btnYes.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v)
											{
												playButtonSound();

												int id = btnDownload.getId();
												// Set before the task starts so taps on other rows
												// get the downloading toast instead.
												isDownload = true;
												btnDownload.setImageResource(R.mipmap.book_downloading);
												btnDownload.setClickable(false);

												downloadAsyncTask = new DownloadAsyncTask();
												downloadAsyncTask.progressBar = progressBar;
												downloadAsyncTask.btnDownload = btnDownload;
												downloadAsyncTask.btnBook = btnBook;
												downloadAsyncTask.execute(id);

												// The screen stays on until UnzipAsyncTask's finally
												// block clears the flag.
												getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

												isOpenDownloadDialog = false;
												downloadDialog.dismiss();
											}
										});

										ImageButton btnNo = downloadDialog.findViewById(R.id.btnNo);
										btnNo.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v)
											{
												playButtonSound();
												isOpenDownloadDialog = false;
												downloadDialog.dismiss();
											}
										});

										downloadDialog.show();
									}
								});
							}
						}).start();
					}
				});
			}
			bookList.addView(LL);
		}
		if (downloadCount > 0)
		{
			chkTrash.setVisibility(View.VISIBLE);
		}
	}

	private void openContents(int id)
	{
		Intent it = new Intent(MainActivity.this, ContentsActivity.class);
		// ContentsActivity receives the unpacked folder of the chosen book as the "path" extra.
		it.putExtra("path", DOWNLOAD_PATH + "/" + BOOK_FILE[id]);
		startActivity(it);
	}

	@Override
	public void onBackPressed()
	{
		playButtonSound();
		// Back always asks first; okay cancels a running download and finishes, cancel just closes
		// the dialog.
		closeDialog = new Dialog(this);
		closeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		closeDialog.setCancelable(false);
		closeDialog.setContentView(R.layout.dialog_close_alert);
		closeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ImageButton okay = closeDialog.findViewById(R.id.btnOkay);
		okay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playButtonSound();
				closeDialog.dismiss();
				// Only the download task is cancelled here; an unzip already started is not
				// touched.
				if(downloadAsyncTask != null && downloadAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
					downloadAsyncTask.cancel(true);
				finish();
			}
		});

		ImageButton cancel = closeDialog.findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playButtonSound();
				closeDialog.dismiss();
			}
		});
		closeDialog.show();
	}

	/**
	 * Free space on the volume holding DOWNLOAD_PATH, as available blocks times block size, e.g.
	 * 1,000 blocks of 4,096 bytes give 4,096,000.
	 */
	private long getAvailableInternalMemorySize()
	{
		File path = new File(DOWNLOAD_PATH);
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Before Marshmallow, or with a null array, this returns true since no runtime check applies;
	 * otherwise it stops at the first permission not granted.
	 */
	private boolean hasPermissions(String... permissions)
	{
		if (isNewPermissionModel() && permissions != null)
		{
			for (String permission : permissions)
			{
				int ret = ActivityCompat.checkSelfPermission(this, permission);
				if (ret != PackageManager.PERMISSION_GRANTED) return false;
			}
		}
		return true;
	}

	private boolean isNewPermissionModel()
	{
		// True on API 23 and above.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1; // 6.0 (Marshmallow) 이상
	}

	/**
	 * Storage permissions are requested below API 33 (Tiramisu) and media permissions from 33 on,
	 * so exactly one of the two requests can run on a device.
	 */
	private void checkAllPermission()
	{
		String[] permissions;
		permissions = new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !this.hasPermissions(permissions))
			ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_ALL);

		permissions = new String[]{
				Manifest.permission.READ_MEDIA_IMAGES,
				Manifest.permission.READ_MEDIA_VIDEO,
				Manifest.permission.READ_MEDIA_AUDIO,
		};

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !this.hasPermissions(permissions))
			ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_ALL);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Any denied permission closes the activity; an empty result array passes without closing.
		if (requestCode == PERMISSION_REQUEST_ALL) {
			for (int i=0; i<grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					// 필수 권한이 허용되지 않았음
					finish();
					return;
				}
			}
		}
	}

	/**
	 * Streams one book's zip to DOWNLOAD_PATH/<name>.zip and returns a status string that
	 * onPostExecute turns into a toast or hands on to UnzipAsyncTask. The three view fields must
	 * be set before execute, since onPreExecute already uses progressBar.
	 */
	class DownloadAsyncTask extends AsyncTask<Integer, Integer, String>
	{
		/**
		 * Book index kept for the catch block and onPostExecute, which have no access to the
		 * arguments.
		 */
		public int step;
		public ImageButton btnDownload;//다운로드버튼
		public ImageButton btnBook;//책이미지버튼
		public ProgressBar progressBar;//프로그레스

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setProgress(0);
		}

		@Override
		protected String doInBackground(final Integer... step)
		{
			InputStream is = null;
			BufferedInputStream bis = null;
			OutputStream os = null;
			URLConnection conn = null;

			try {
				this.step = step[0];
				String serverFile = DOWNLOAD_SERVER + "/" + BOOK_URI[step[0]];
				String downFile = BOOK_FILE[step[0]];
				File folder = new File(DOWNLOAD_PATH);
				if (!folder.exists())
				{
					folder.mkdir();
				}
				int length;
				conn = new URL(serverFile).openConnection();
				conn.connect();
				// getContentLength gives -1 when the length is unknown and 0 for an empty body;
				// both lead to NOT_EXISTS_SERVER_FILE.
				final int contentLength = conn.getContentLength();
				if (contentLength > 0)
				{
					long availableSpace = getAvailableInternalMemorySize();
					// Requires 2.5 times the zip size to be free, e.g. a 10,000,000 byte zip needs
					// 25,000,000 bytes.
					double checkSize = contentLength * 2.5;
					Log.d("---------", "SIZE : " + checkSize + " / " + availableSpace);
					if(availableSpace < checkSize) {
						isDownload = false;
						return "NOT_ENOUGH_MEMORY_SPACE";
					}
					is = conn.getInputStream();
					bis = new BufferedInputStream(is, 16384);
					os = new FileOutputStream(DOWNLOAD_PATH + "/" + downFile + ".zip");

					long total = 0;
					int per = 0;
					byte[] buffer = new byte[16384];
					while ((length = bis.read(buffer)) != -1)
					{
						// Zero-length reads are skipped so they neither count toward progress nor
						// write anything.
						if (length == 0) continue;
						total += length;
						// total is a long, so 100 * total does not overflow; e.g. 8,192 of 16,384
						// bytes gives 50.
						per = (int) ((100 * total) / contentLength);
						progressBar.setProgress(per);
						os.write(buffer, 0, length);
					}
				} else {
					isDownload = false;
					return "NOT_EXISTS_SERVER_FILE";
				}
			} catch (Exception e) {
				Log.d("--------", "download throw e");
				// A partial zip is removed on any failure so it is not left on disk.
				File file = new File(DOWNLOAD_PATH + "/" + BOOK_FILE[this.step] + ".zip");
				if(file.exists()) file.delete();
				e.printStackTrace();

				isDownload = false;
				return "DOWNLOAD_ERROR";
			} finally {
				Log.d("--------", "download finally");
				// Each close has its own try so one failing close does not stop the others; flush
				// pushes buffered bytes out before closing.
				try {
					if(os != null) {
						os.flush();
						os.close();
					}
				} catch(Exception e) {
				}

				try {
					if(bis != null) bis.close();
				} catch (Exception e) {
				}

				try {
					if(is != null) is.close();
				} catch (Exception e) {
				}

				if(conn != null) ((HttpURLConnection) conn).disconnect();
			}
			// Reached only when no earlier return fired, i.e. the read loop ran to the end of the
			// stream.
			return "COMPLETED";
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			// Stays empty only for COMPLETED, the one result not matched below.
			String error = "";
			switch(result) {
				case "NOT_EXISTS_SERVER_FILE" :
					error = getString(R.string.NOT_EXISTS_SERVER_FILE);
					break;
				case "NOT_ENOUGH_MEMORY_SPACE" :
					error = getString(R.string.NOT_ENOUGH_MEMORY_SPACE);
					break;
				case "DOWNLOAD_ERROR" :
					error = getString(R.string.DOWNLOAD_ERROR);
					break;
			}

			if(!error.equals("")) {
				Toast.makeText(getBaseContext(), error, Toast.LENGTH_LONG).show();
				btnDownload.setImageResource(R.mipmap.book_download);
				btnDownload.setClickable(true);

				File file = new File(DOWNLOAD_PATH + "/" + BOOK_FILE[step]);
				if(file.exists()) file.delete();

				// Rebuilding restores the row's download button and hides its progress.
				loadContents();
			} else {
				//다운로드 완료 후 압축해제 실행
				unzipAsyncTask = new UnzipAsyncTask();
				unzipAsyncTask.progressBar = progressBar;
				unzipAsyncTask.btnDownload = btnDownload;
				unzipAsyncTask.btnBook = btnBook;
				// The same views and book index are passed on, so the unzip reads the zip just
				// written and reports on the same row.
				unzipAsyncTask.execute(step);
			}
		}
	}

	/**
	 * Extracts each entry of a book's zip under DOWNLOAD_PATH, reporting progress by compressed
	 * bytes, and in its finally block always deletes the zip and clears isDownload and the
	 * keep-screen-on flag.
	 */
	class UnzipAsyncTask extends AsyncTask<Integer, Integer, String>
	{
		public int step;
		public ImageButton btnDownload;//다운로드버튼
		public ImageButton btnBook;//책이미지버튼
		public ProgressBar progressBar;//프로그레스

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setProgress(0);
			// Swaps the bar's drawable so the unzip phase looks different from the download.
			progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_zip));
		}

		@Override
		protected String doInBackground(Integer... step)
		{
			ZipInputStream is = null;
			ZipEntry ze;
			FileOutputStream fout = null;
			File zipFile = null;
			try {
				this.step = step[0];
				File path = new File(DOWNLOAD_PATH);
				String downFile = BOOK_FILE[step[0]];
				zipFile = new File(DOWNLOAD_PATH + "/" + downFile + ".zip");
				is = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
				long byteCompressedSum = 0;
				// Progress is measured against the zip's size on disk.
				final long totalByteSum = zipFile.length();
				int per = 0, LENGTH = 8192;
				byte[] buffer = new byte[LENGTH];
				while ((ze = is.getNextEntry()) != null)
				{
					// Compressed sizes are summed as the numerator; e.g. 600 of a 1,000 byte zip
					// gives 60.
					byteCompressedSum += ze.getCompressedSize();
					// Entry names are resolved against path and checked below; the separator added
					// to the prefix means a sibling folder whose name only starts with the same
					// text also fails.
					File fileOrDirectory = new File(path, ze.getName());
					// 압축 해제 폴더 밖으로 나가는 항목은 거부
					if (!fileOrDirectory.getCanonicalPath().startsWith(path.getCanonicalPath() + File.separator)) {
						throw new FileNotFoundException("Invalid zip entry: " + ze.getName());
					}
					// For a file entry its parent folder is ensured; for a directory entry the
					// folder itself.
					if (!ze.isDirectory()) fileOrDirectory = fileOrDirectory.getParentFile();
					if (!fileOrDirectory.isDirectory() && !fileOrDirectory.mkdirs()) {
						Log.d("--------", " !dir.isDirectory() && !dir.mkdirs() throe e");
						throw new FileNotFoundException("Failed to ensure directory: " + fileOrDirectory.getAbsolutePath());
					}

					// Directory entries are finished once their folder exists.
					if (ze.isDirectory()) {
						continue;
					}
					// A new stream is opened for each file entry and closed after its bytes are
					// copied.
					fout = new FileOutputStream(new File(path, ze.getName()));
					while (true) {
						int read = is.read(buffer);
						if (read == -1)
							break;
						fout.write(buffer, 0, read);
					}
					fout.close();
					per = (int)(100 * byteCompressedSum / totalByteSum);
					progressBar.setProgress(per);
				}
			} catch (Exception e) {
				Log.d("--------", "unzip throw e");
				e.printStackTrace();

				// The partly extracted folder is removed because loadContents treats a book as
				// downloaded whenever its folder exists.
				File file = new File(DOWNLOAD_PATH + "/" + BOOK_FILE[this.step]);
				if(file.exists()) deleteRecursive(file);
				return "DOWNLOAD_ERROR";
			} finally {
				Log.d("--------", "unzip finally");
				// The finally block runs on success and failure alike, so both paths release the
				// flag and the zip.
				isDownload = false;
				File file = new File(DOWNLOAD_PATH + "/" + BOOK_FILE[this.step] + ".zip");
				if(file.exists()) file.delete();

				// Window flags are changed on the UI thread, so the clear is posted there.
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});

				try {
					if(fout != null) fout.close();
				} catch(Exception e) {
				}
				try {
					if(is != null) is.close();
				} catch (Exception e) {
				}

				if(zipFile != null && zipFile.exists()) {
					zipFile.delete();
				}
			}
			// Returned only when the catch block did not already return an error.
			return "COMPLETED";
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			if(result.equals("DOWNLOAD_ERROR"))
				Toast.makeText(getBaseContext(), getString(R.string.DOWNLOAD_ERROR), Toast.LENGTH_LONG).show();
			// The list is rebuilt on success and error, showing either the opened book or its
			// download button.
			loadContents();
		}
	}

	/**
	 * Children are deleted first, since File.delete does not remove a non-empty directory.
	 */
	private void deleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory())
		{
			for (File child : fileOrDirectory.listFiles())
			{
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Returns the server's Content-Length, or -1 if any step throws or no length is sent.
	 */
	private int getHttpFileSize(String fileUrl)
	{
		URL url;
		int size = -1;
		try {
			url = new URL(fileUrl);
			URLConnection conn = url.openConnection();
			conn.connect();
			size = conn.getContentLength();
			((HttpURLConnection) conn).disconnect();
		} catch (Exception ex) {}
		return size;
	}

	/**
	 * Picks the power of 1024 from the base-10 logs and formats with one optional decimal; e.g.
	 * 1,536 gives group 1 and "1.5 kB", 5,242,880 gives group 2 and "5 MB"; zero or negative gives
	 * "0".
	 */
	private String shortFileSize(long _bytes)
	{
		if(_bytes <= 0) return "0";

		String[] unit = new String[]{"B", "kB", "MB", "GB", "TB"};//단위

		int digitGroups = (int)(Math.log10(_bytes)/Math.log10(1024));

		DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");

		return decimalFormat.format(_bytes/Math.pow(1024, digitGroups)) + " " + unit[digitGroups];
	}
}
