/*
 * Downloads a zipped dictionary from a file host over HTTP, unpacks it into its own folder under
 * external storage, and records the unpacked files in the dictionary settings database. The
 * Dictionary enum gives each archive's display name, landing page, file address, archive name,
 * exact byte size and space label. download fetches the landing page first, then the file, sharing
 * one cookie store and sending the landing page as Referer. It streams the file to disk while a
 * listener sees progress and may cancel, then hands the archive to poccessZipFile. Any failure or
 * cancellation deletes the dictionary's whole folder.
 */
package com.velmelia.dict;

import com.velmelia.android.Trace;
import com.velmelia.android.exeception.InterruptedTaskException;
import com.velmelia.common.io.FileUtils;
import com.velmelia.common.io.IOUtils;
import com.velmelia.common.utils.NumberUtils;
import com.velmelia.common.utils.StreamUtils;
import com.branerex.epub.ZipUtils;
import com.branerex.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class DataFileHostDownloader {

	private static final String TAG = DataFileHostDownloader.class.getName();

	public static final String DICTS_DESTINATION_DIRECTORY = Constants.SDCARD_DIRECTORY_PATH
			+ File.separator
			+ "ZO Reader"
			+ File.separator + "dicts";

	/**
	 * The one dictionary this instance fetches. The download folder and the files to delete are
	 * derived from it.
	 */
	private Dictionary dictionary;

	/**
	 * Running total of bytes written to the archive. It is the first argument of every listener
	 * call and is compared with the expected size at the end.
	 */
	private long downloadedbytes;
	/**
	 * A value from 0 to 9, chosen once per instance, so both requests of one download carry the
	 * same User-Agent.
	 */
	private int randam;

	/**
	 * fileSize must be the archive's exact byte count, because download rejects any other total.
	 * spaceRequired is only a display label and is never checked.
	 */
	public enum Dictionary {
		StarDict(
				"stardict1.3英汉辞典",
				"http://www.datafilehost.com/download-293cb7de.html",
				"http://www.datafilehost.com/get.php?file=293cb7de",
				"stardict1.3.zip", 1427461, "2.8MB"),
		OxfordFormated("牛津英汉双解美化版",
				"http://www.datafilehost.com/download-b2de150c.html",
				"http://www.datafilehost.com/get.php?file=b2de150c",
				"oxford-gb-formated.zip", 7561257, "15.9MB"),
		Langdao(
				"朗道英汉字典5.0",
				"http://www.datafilehost.com/download-e9f649e0.html",
				"http://www.datafilehost.com/get.php?file=e9f649e0",
				"langdao-ec-gb.zip", 12615502, "28.5MB"),
		LangdaoB5("朗道英漢字典5.0",
				"http://www.datafilehost.com/download-7e1d7459.html",
				"http://www.datafilehost.com/get.php?file=7e1d7459",
				"langdao-ec-big5.zip", 12266131, "27.6MB"),
		CN21(
				"21世纪英汉汉英双向词典",
				"http://www.datafilehost.com/download-0346b3d5.html",
				"http://www.datafilehost.com/get.php?file=0346b3d5",
				"21shijishuangxiangcidian.zip", 14562803, "30.2MB"),
		CN21B5(
				"21世紀英漢漢英雙向詞典",
				"http://www.datafilehost.com/download-620b65b0.html",
				"http://www.datafilehost.com/get.php?file=620b65b0",
				"21shijishuangxiangcidian-big5.zip", 14559738, "30.1MB"),
		Collins(
				"Collins Cobuild 5",
				"http://www.datafilehost.com/download-0a8a156e.html",
				"http://www.datafilehost.com/get.php?file=0a8a156e",
				"Collins5.zip", 5858594, "23.2MB"),
		LongmanContemporaryEnglish("Longman Dictionary of Contemporary English",
				"http://www.datafilehost.com/download-37836367.html",
				"http://www.datafilehost.com/get.php?file=37836367",
				"longman.zip", 6313920, "17.3MB"),
		OxfordAdvancedLearner("Oxford Advanced Learner's Dictionary",
				"http://www.datafilehost.com/download-d6e22f1b.html",
				"http://www.datafilehost.com/get.php?file=d6e22f1b",
				"oald.zip", 4650127, "12.3MB"),
		WordNet(
				"WordNet",
				"http://www.datafilehost.com/download-a6421378.html",
				"http://www.datafilehost.com/get.php?file=a6421378",
				"dictd_www.dict.org_wn.zip", 11276134, "34.5MB"),
		EnThesaurus(
				"English Thesaurus",
				"http://www.datafilehost.com/download-b92511d0.html",
				"http://www.datafilehost.com/get.php?file=b92511d0",
				"thesaurus-ee.zip", 2172512, "7.4MB"),
		QuickEF(
				"Quick English French",
				"http://www.datafilehost.com/download-1d635f28.html",
				"http://www.datafilehost.com/get.php?file=1d635f28",
				"quick_english-french.zip", 424405, "914KB"),
		QuickFE(
				"Quick French English",
				"http://www.datafilehost.com/download-cf3a963a.html",
				"http://www.datafilehost.com/get.php?file=cf3a963a",
				"quick_french-english.zip", 538742, "1.2MB"),
		QuickEG(
				"Quick English German",
				"http://www.datafilehost.com/download-e6e0cf44.html",
				"http://www.datafilehost.com/get.php?file=e6e0cf44",
				"quick_english-german.zip", 1688695, "3.6MB"),
		GermanEn(
				"German English",
				"http://www.datafilehost.com/download-bfaea54f.html",
				"http://www.datafilehost.com/get.php?file=bfaea54f",
				"dictd_www.freedict.de_deu-eng.zip", 2677580, "6.6MB"),
		QuickEI(
				"Quick English Italian",
				"http://www.datafilehost.com/download-1a384e8a.html",
				"http://www.datafilehost.com/get.php?file=1a384e8a",
				"quick_english-italian.zip", 253284, "492KB"),
		QuickIE(
				"Quick Italian English",
				"http://www.datafilehost.com/download-93811f6f.html",
				"http://www.datafilehost.com/get.php?file=93811f6f",
				"quick_italian-english.zip", 211572, "403KB"),
		QuickER(
				"Quick English Russian",
				"http://www.datafilehost.com/download-df00a2b8.html",
				"http://www.datafilehost.com/get.php?file=df00a2b8",
				"quick_english-russian.zip", 600129, "1.4MB"),
		QuickRE(
				"Quick Russian English",
				"http://www.datafilehost.com/download-49b150e5.html",
				"http://www.datafilehost.com/get.php?file=49b150e5",
				"quick_russian-english.zip", 547610, "1.2MB"),
		QuickES(
				"Quick English Spanish",
				"http://www.datafilehost.com/download-d0cf7111.html",
				"http://www.datafilehost.com/get.php?file=d0cf7111",
				"quick_english-spanish.zip", 388691, "736KB"),
		QuickSE(
				"Quick Spanish English",
				"http://www.datafilehost.com/download-22f912b0.html",
				"http://www.datafilehost.com/get.php?file=22f912b0",
				"quick_spanish-english.zip", 375375, "719KB"),
		QuickEP(
				"Quick English Portuguese",
				"http://www.datafilehost.com/download-5426036d.html",
				"http://www.datafilehost.com/get.php?file=5426036d",
				"quick_english-portuguese.zip", 123566, "233KB"),
		QuickPE(
				"Quick Portuguese English",
				"http://www.datafilehost.com/download-e1d4c143.html",
				"http://www.datafilehost.com/get.php?file=e1d4c143",
				"quick_portuguese-english.zip", 112835, "216KB"),
		QuickEH(
				"Quick English Hungarian",
				"http://www.datafilehost.com/download-5aa87bc1.html",
				"http://www.datafilehost.com/get.php?file=5aa87bc1",
				"quick_english-hungarian.zip", 1872489, "4.1MB"),
		QuickHE(
				"Quick Hungarian English",
				"http://www.datafilehost.com/download-a3b7fd87.html",
				"http://www.datafilehost.com/get.php?file=a3b7fd87",
				"quick_hungarian-english.zip", 2460021, "5.0MB"),
		QuickEK(
				"Quick English Korean",
				"http://www.datafilehost.com/download-40276133.html",
				"http://www.datafilehost.com/get.php?file=40276133",
				"quick_english-korean.zip", 4086125, "12.5MB"),
		EJ_GENE95("English Japanese GENE95", "http://www.datafilehost.com/d/8c7564c7",
				"http://www.datafilehost.com/get.php?file=8c7564c7",
				"stardict-ej-gene95-2.4.2.zip", 2135512, "4.2MB"),
		ChineseGaoJi(
				"高级汉语大词典",
				"http://www.datafilehost.com/download-fb491e45.html",
				"http://www.datafilehost.com/get.php?file=fb491e45",
				"gaojihanyudacidian_fix.zip", 6688319, "13.0MB");

		private String url;
		private String fileUrl;
		private String displayName;
		private String fileName;
		private long fileSize;
		private String spaceRequired;

		private Dictionary(String displayName, String url, String fileUrl,
				String fileName, long fileSize, String spaceRequired) {
			this.displayName = displayName;
			this.url = url;
			this.fileUrl = fileUrl;
			this.fileName = fileName;
			this.fileSize = fileSize;
			this.spaceRequired = spaceRequired;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getUrl() {
			return url;
		}

		public String getFileUrl() {
			return fileUrl;
		}

		public String getFileName() {
			return fileName;
		}

		public long getFileSize() {
			return fileSize;
		}

		public String getSpaceRequired() {
			return spaceRequired;
		}
	}

	/**
	 * No network work happens here. Everything starts in download.
	 */
	public DataFileHostDownloader(Dictionary dictionary) {
		this.dictionary = dictionary;
		randam = (int) (Math.random() * 10.0);
	}

	/**
	 * Runs synchronously on the calling thread. The listener returning false at any checkpoint
	 * ends the task quietly after cleanup, while other failures are rethrown as RuntimeException
	 * after cleanup.
	 */
	public void download(OnDataDownloadedListener iOnDataDownloadedListener) {
		HttpClient httpclient = new DefaultHttpClient();
		BasicCookieStore cookieStore = new BasicCookieStore();
		HttpContext localContext = new BasicHttpContext();
		// The same context is passed to the second client below, so cookies set by the
		// landing-page response are sent with the file request.
		localContext.setAttribute("http.cookie-store", cookieStore);

		HttpGet httpget = new HttpGet(dictionary.getUrl());
		mockRequest(httpget);
		try {

			// Gives the listener a chance to cancel before any network traffic.
			if (!iOnDataDownloadedListener.onDataDownloaded(downloadedbytes,
					"connecting..."))
				throw new InterruptedTaskException();

			HttpResponse response = httpclient.execute(httpget, localContext);

			// Any status other than 200 aborts before the file URL is tried.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("Problem Connecting with server");
			}

			if (!iOnDataDownloadedListener.onDataDownloaded(downloadedbytes,
					"connected"))
				throw new InterruptedTaskException();

			response.getEntity();

			Trace.d(TAG, "======== Loading data ======");
			// The pause lies between 1000 and 6060 ms. For example, two random values of 0.5 give
			// 1015 + 1515 + 1000 = 3530 ms.
			long timeToWait = (long) (Math.random() * 2030 + Math.random()
					* 3030 + 1000);
			Trace.d(TAG, "timeToWait:" + timeToWait + "ms");
			Thread.sleep(timeToWait);

			if (!iOnDataDownloadedListener.onDataDownloaded(downloadedbytes,
					"preparing to download data"))
				throw new InterruptedTaskException();

			// A separate client, but the request below still uses localContext, so the cookie
			// store is shared.
			HttpClient fileHttpClient = new DefaultHttpClient();

			HttpGet fileHttpGet = new HttpGet(dictionary.getFileUrl());
			mockRequest(fileHttpGet);
			// The landing page is sent as the referring page of the file request.
			fileHttpGet.setHeader("Referer", dictionary.getUrl());

			HttpResponse fileResponse = fileHttpClient.execute(fileHttpGet, localContext);
			if (fileResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("Problem downloading data from server");
			}

			HttpEntity entity = fileResponse.getEntity();

			// The archive is saved inside the same per-dictionary folder that unzipping fills and
			// that deleteAllDownloadedData removes.
			String zipFilePath = populateDownloadDirectoryPath(dictionary)
					+ File.separator + dictionary.getFileName();

			// The folder must exist before FileOutputStream opens the file inside it.
			new File(populateDownloadDirectoryPath(dictionary)).mkdirs();

			byte[] buffer = new byte[1024];
			int readBytes = 0;
			InputStream inputStream = entity.getContent();
			FileOutputStream fileOutputStream = new FileOutputStream(
					zipFilePath);
			// Each chunk is written, counted and reported before the next read. For example, after
			// the first 1024 bytes of StarDict the message reads "1,024 / 1,427,461 bytes".
			while ((readBytes = inputStream.read(buffer)) > 0) {
				try {
					fileOutputStream.write(buffer, 0, readBytes);
				} catch (IOException e) {
					// A write failure becomes an Error so the handler below can report it as a
					// storage problem rather than a connection problem.
					throw new Error("Failed to download file");
				}
				downloadedbytes += readBytes;
				if (!iOnDataDownloadedListener.onDataDownloaded(
						downloadedbytes,
						NumberUtils.format("###,###,###", downloadedbytes)
								+ " / "
								+ NumberUtils
										.format("###,###,###",
												dictionary.getFileSize())
								+ " bytes"))
					throw new InterruptedTaskException();

			}

			// A short or over-long body fails even if the stream ended normally, and the partial
			// folder is deleted.
			if (downloadedbytes != dictionary.getFileSize()) {
				throw new IOException(
						"Problem downloading data from server, please try again later.");
			}

			if (!iOnDataDownloadedListener.onDataDownloaded(downloadedbytes,
					"installing..."))
				throw new InterruptedTaskException();

			// Unpacking and database registration run only after the size check and one more
			// chance for the listener to cancel.
			poccessZipFile(zipFilePath);

		} catch (IOException e) {
			// The two checked failures are rethrown with cleanup. Cancellation is only logged, so
			// download then returns normally.
			deleteAllDownloadedData();
			throw new RuntimeException("Problem connecting with server", e);
		} catch (InterruptedException e) {
			deleteAllDownloadedData();
			throw new RuntimeException(e);
		} catch (InterruptedTaskException e) {
			deleteAllDownloadedData();
			Trace.d(TAG, "Task interrupted by user");
		} catch (Error e) {
			deleteAllDownloadedData();
			throw new RuntimeException(
					"Failed to download file, please make sure you have enough space in SD card");
		}
	}

	/**
	 * Deletes the whole per-dictionary folder, including the archive and any files already
	 * unpacked.
	 */
	private void deleteAllDownloadedData() {
		File downloadDirectory = new File(
				populateDownloadDirectoryPath(dictionary));
		if (downloadDirectory.exists())
			IOUtils.deleteDiretory(downloadDirectory);
	}

	/**
	 * Unpacks the archive, registers the resulting manifest, then deletes the archive. The return
	 * value is only the outcome of that delete.
	 */
	public boolean poccessZipFile(String zipFilePath) throws IOException {
		StarDictionaryManifest manifest = unZipFiles(zipFilePath);

		// update database
		DictionarySettingsDatabase database = new DictionarySettingsDatabase();
		// The database is closed on both the failure and the success path.
		if (!database.insertStarDictionary(manifest)) {
			database.close();
			throw new IOException("Failed to insert record into database");
		}
		database.close();
		return new File(zipFilePath).delete();
	}

	/**
	 * Builds the manifest by extracting every entry next to the archive and recording entry paths
	 * by file extension.
	 */
	private StarDictionaryManifest unZipFiles(String zipFilePath)
			throws IOException {
		final StarDictionaryManifest manifest = new StarDictionaryManifest();

		final String outputDirectory = populateDownloadDirectoryPath(dictionary);

		try {
			// The callback runs once per entry. zipEntryExtension is overwritten each time and
			// only describes the current entry.
			ZipUtils.readZipEntry(zipFilePath, new ZipUtils.ZipEntryCallback() {
				String zipEntryExtension = null;

				@Override
				public boolean access(ZipEntry zipEntry, ZipFile zipFile)
						throws IOException {

					// Matching below ignores case, so "Book.IFO" is recorded as the info file.
					// When several entries share an extension, the last one seen wins.
					zipEntryExtension = "."
							+ FileUtils.getFileExtenstion(zipEntry.getName());

					// Each entry is resolved through resolveEntryFile before anything is written.
					FileOutputStream fos = new FileOutputStream(
							resolveEntryFile(outputDirectory,
									zipEntry.getName()));

					// StreamUtils.copy does not close either stream.
					StreamUtils.copy(zipFile.getInputStream(zipEntry), fos);

					Trace.d(TAG, "Unzipped file " + zipEntry.getName() + " to "
							+ outputDirectory + File.separator);

					// Manifest paths are built from the raw entry name, not from the canonical
					// file that was written.
					if (".dict".equalsIgnoreCase(zipEntryExtension))
						manifest.setDictFilePath(outputDirectory
								+ File.separator + zipEntry.getName());

					if (".idx".equalsIgnoreCase(zipEntryExtension))
						manifest.setIdxFilePath(outputDirectory
								+ File.separator + zipEntry.getName());

					if (".ifo".equalsIgnoreCase(zipEntryExtension))
						manifest.setInfoFilePath(outputDirectory
								+ File.separator + zipEntry.getName());

					if (".syn".equalsIgnoreCase(zipEntryExtension))
						manifest.setSynFilePath(outputDirectory
								+ File.separator + zipEntry.getName());
					if (".zidx".equalsIgnoreCase(zipEntryExtension))
						manifest.setzIndexFilePath(outputDirectory
								+ File.separator + zipEntry.getName());

					return true;
				}
			});
		} catch (IOException e) {
			Trace.e(TAG, e.getMessage(), e);
			throw new IOException(
					"Failed to unzip file, please make sure you have enough space in SD card",
					e);
		}
		// This needs an .ifo entry in the archive, because the book name is read from the info
		// file's metadata.
		manifest.setBookname(StarDictionary.getDictionaryInfo(
				manifest.getInfoFilePath()).getBookname());
		return manifest;
	}

	/**
	 * Resolves an entry name to a canonical file inside the output folder and throws IOException
	 * for any name that resolves elsewhere.
	 */
	private static File resolveEntryFile(String outputDirectory,
			String entryName) throws IOException {
		File base = new File(outputDirectory).getCanonicalFile();
		File target = new File(outputDirectory + File.separator + entryName)
				.getCanonicalFile();
		// The appended separator stops a sibling folder whose name starts with the same text from
		// passing. With base /d/foo, the entry "../foo2/x.dict" resolves to /d/foo2/x.dict, which
		// fails because it does not start with "/d/foo/".
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Zip entry outside target directory: "
					+ entryName);
		}
		return target;
	}

	/**
	 * Sets browser-like headers on a request. The parity of randam picks one of two User-Agent
	 * strings, and the other headers are fixed.
	 */
	private void mockRequest(HttpGet httpget) {
		if (randam % 2 == 1)
			httpget.setHeader("User-Agent",
					"Mozilla/5.0 (Windows NT 5.1; rv:12.0) Gecko/20100101 Firefox/12.0");
		else
			httpget.setHeader(
					"User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; rv:5.0) Gecko/20100101 Firefox/5.02011-10-16 20:21:42");

		httpget.setHeader("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		httpget.setHeader("Accept-Language", "en-us,en;q=0.5");
		httpget.setHeader("Accept-Encoding", "gzip, deflate");
		httpget.setHeader("Connection", "keep-alive");
	}

	/**
	 * Each dictionary gets its own folder under the dicts directory, named by FileUtils.getName
	 * applied to the archive name. Download, unzip and delete all use this path.
	 */
	public static String populateDownloadDirectoryPath(Dictionary dictionary) {
		return DICTS_DESTINATION_DIRECTORY + File.separator
				+ FileUtils.getName(dictionary.getFileName());
	}

	/**
	 * The listener is called before connecting, after connecting, before the file request, after
	 * every chunk and before installing.
	 */
	public interface OnDataDownloadedListener {
		/**
		 * @return true to continue, false to stop.
		 */
		boolean onDataDownloaded(long downloadedbytes, String message);
	}
}
