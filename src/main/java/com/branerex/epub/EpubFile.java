/*
 * Opens an EPUB archive, parses its container.xml and OPF package into an OPF model, cuts each
 * spine HTML into numbered split files, and stores a table of contents, split sizes, href map,
 * cover and metadata as book properties. populateOPF must run first because every later step reads
 * opf. It also sets opfParent and opsDirectory, which turn OPF-relative and image hrefs into
 * archive entry names. splitRecords fills hrefToFileNumberMapper and the split-size string, and
 * storeProperties then writes both. loadProperties restores the OPS directory and hands the stored
 * properties to EpubInfo, and image lookups reopen the archive on each call.
 */
package com.branerex.epub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileUtils;
import com.velmelia.common.io.IOUtils;
import com.velmelia.common.utils.StreamUtils;
import com.branerex.book.BookFile;
import com.branerex.book.BookInfo;
import com.branerex.epub.domain.OPF;
import com.branerex.epub.domain.OPFManifest;
import com.branerex.epub.domain.OPFManifestItem;
import com.branerex.epub.domain.OPFMetaData;
import com.branerex.epub.domain.OPFSpine;
import com.branerex.epub.domain.OPFSpineItemRef;
import com.branerex.utils.HtmlUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EpubFile extends BookFile<EpubInfo>{

	private static final String TAG = EpubFile.class.getName();

	/**
	 * Sizes in bytes of the split files in file-number order, each followed by
	 * BookInfo.DELIMITER_FULL. It stays null until splitRecords finishes, and storeProperties
	 * writes FileSize only when it is set.
	 */
	private StringBuilder splitFileBytesString;
	/**
	 * Top-level OPS or OEBPS folder of the archive with a trailing slash, or null when
	 * findOPSDirectory finds none. It is prefixed to image hrefs and stored as OPSDir, which is
	 * empty when null.
	 */
	private String opsDirectory;
	protected OPF opf;

	private String epubFilePath;
	/**
	 * Directory of the OPF file inside the archive, e.g. OEBPS for OEBPS/content.opf. It is null
	 * when the OPF sits at the archive root, and hrefs are then used unchanged.
	 */
	private String opfParent;

	// maps spine href to the split file number it starts at
	private HashMap<String, Integer> hrefToFileNumberMapper;

	/**
	 * The same path is kept as epubFilePath because every archive read in this class reopens the
	 * ZipFile by it.
	 */
	public EpubFile(String filePath) {
		super(filePath);
		this.bookInfo = new EpubInfo();
		this.epubFilePath = filePath;
		this.hrefToFileNumberMapper = new HashMap<>();
	}

	public OPF getOPF() {
		return opf;
	}

	/**
	 * Linear search of the manifest by id. A spine idref with no manifest item ends splitRecords
	 * with this exception.
	 */
	public String getHrefById(String id) {
		for (OPFManifestItem item : opf.getManifest().getItemList()) {
			if (id.equals(item.getId())) {
				return item.getHref();
			}
		}

		throw new IllegalStateException("href not found by id:" + id);
	}

	/**
	 * Turns an OPF-relative href into an archive entry name. With opfParent OEBPS and href
	 * Text/ch1.xhtml, it joins them with the platform file separator into OEBPS/Text/ch1.xhtml.
	 */
	public String getFullHref(String href) {
		if (opfParent == null || "".equals(opfParent)) {
			return href;
		} else {
			return opfParent + System.getProperty("file.separator") + href;
		}
	}

	/**
	 * opsDirectory already ends with a slash, so plain concatenation turns images/a.jpg into
	 * OEBPS/images/a.jpg. An empty OPSDir restored by loadProperties counts as no prefix.
	 */
	public String getFullHrefForImage(String href) {
		if (opsDirectory == null || "".equals(opsDirectory)) {
			return href;
		} else {
			return opsDirectory + href;
		}
	}

	@Override
	public synchronized BitmapDrawable getBitmapDrawable(String href, BitmapFactory.Options options) {
		// remove possible /../ to find the image
		href = href.replace("../", "");
		// Three lookups in order: under the OPS directory, then the href as it stands, then a
		// substring search over all entries; the first non-null drawable is returned.
		BitmapDrawable drawable = getDrawableByAbsoluteHref(
				getFullHrefForImage(href), options);

		if (drawable == null) {
			drawable = getDrawableByAbsoluteHref(href, options);
		}

		if (drawable == null) {
			drawable = findDrawableByHref(href, options);
		}

		return drawable;
	}

	/**
	 * Opens the archive afresh for one entry. ZipFile.getInputStream gives null for a missing
	 * entry, which is logged and returns null, while a read failure is rethrown as a
	 * RuntimeException.
	 */
	public synchronized BitmapDrawable getDrawableByAbsoluteHref(String href, BitmapFactory.Options options) {
		BitmapDrawable drawable = null;
		try (ZipFile zipFile = new ZipFile(this.epubFilePath)) {
			ZipEntry zipEntry = new ZipEntry(href);
			InputStream is = zipFile.getInputStream(zipEntry);
			if (is == null) {
				Trace.e(TAG, "image file:" + href + " not found in " + this.epubFilePath);
				return null;
			}

			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
			drawable = new BitmapDrawable(null, bitmap);
		} catch (IOException e) {
			Trace.e(TAG, e.getMessage());
			throw new RuntimeException(e);
		}

		return drawable;
	}

	@SuppressWarnings("unchecked")
	private synchronized BitmapDrawable findDrawableByHref(String href, BitmapFactory.Options options) {
		href = href.replace("../", "");
		try (ZipFile zipFile = new ZipFile(this.epubFilePath)) {

			Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry zipEntry = entries.nextElement();
				if (zipEntry.getName().indexOf(href) != -1) {
					Bitmap bitmap = BitmapFactory.decodeStream(zipFile.getInputStream(zipEntry), null, options);
					return new BitmapDrawable(null, bitmap);
				}
			}
		} catch (IOException e) {
			Trace.e(TAG, "image file:" + href + " not found in " + this.epubFilePath + " by full search");
		}

		return null;
	}

	/**
	 * Takes the full-path attribute of the first rootfile element in container.xml, e.g.
	 * OEBPS/content.opf, as the OPF location inside the archive.
	 */
	protected File findOPFPath(String mimeType) {
		Document mimeTypeXML = Jsoup.parse(mimeType, "UTF-8");
		String fullPath = mimeTypeXML.getElementsByTag("rootfile").first().attr("full-path");
		if (fullPath != null) {
			return new File(fullPath);
		} else {
			throw new RuntimeException("OPF path not found in META-INF/container.xml");
		}
	}

	/**
	 * Container.xml gives the OPF path; the OPF is then read and its namespace prefixes stripped.
	 * Metadata, manifest, cover href and spine are copied into a new OPF, which replaces opf only
	 * at the end.
	 */
	public void populateOPF(String epubDirectory) {
		String mimeType = null;
		try {
			// Container.xml is fixed path under META-INF folder
			byte[] mimeTypeBuffer = ZipUtils.readZipEntry(epubDirectory, "META-INF/container.xml");
			mimeType = new String(mimeTypeBuffer, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		File opfFile = findOPFPath(mimeType);
		this.opfParent = opfFile.getParent();
		findOPSDirectory();

		String opfFileContent;
		try {
			byte[] opfBuffer = ZipUtils.readZipEntry(epubDirectory, opfFile.getPath());
			opfFileContent = new String(opfBuffer, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// remove namespace prefixes from tag names
		opfFileContent = opfFileContent
				.replaceAll("(<)(\\w+:)(.*?>)", "$1$3")
				.replaceAll("(</)(\\w+:)(.*?>)", "$1$3");

		// After stripping, <dc:title> reads as <title> and </dc:title> as </title>, so the plain
		// tag lookups below find the Dublin Core elements.
		Document opfDocument = Jsoup.parse(opfFileContent, "UTF-8");

		OPF opf = new OPF();

		// read metaData
		OPFMetaData metaData = new OPFMetaData();
		// Elements.text() joins the text of every matching element, so several creator elements
		// end up in one string.
		metaData.setTitle(opfDocument.getElementsByTag("title").text());
		metaData.setCreator(opfDocument.getElementsByTag("creator").text());
		metaData.setPublisher(opfDocument.getElementsByTag("publisher").text());
		metaData.setDate(opfDocument.getElementsByTag("date").text());
		opf.setMetaData(metaData);

		// read manifest
		Elements manifestElements = opfDocument.select("package > manifest");
		// Only the first package > manifest is read, and get(0) throws when the OPF has none.
		Element manifestElement = manifestElements.get(0);
		List<Element> manifestItemList = manifestElement.getAllElements();
		OPFManifest manifest = new OPFManifest();
		List<OPFManifestItem> opfManifestItemList = new ArrayList<>();
		for (Element element : manifestItemList) {
			OPFManifestItem manifestItem = new OPFManifestItem();
			manifestItem.setId(element.attr("id"));
			manifestItem.setHref(element.attr("href"));
			manifestItem.setMediatype(element.attr("media-type"));
			opfManifestItemList.add(manifestItem);
		}
		manifest.setItemList(opfManifestItemList);
		opf.setManifest(manifest);

		// find cover href
		String coverHref = "";
		String coverContent = opfDocument.select("meta[name=cover]").attr("content");
		if ("".equals(coverContent)) {
			coverContent = opfDocument.select("[name=cover]").attr("content");
		}
		if ("".equals(coverContent)) {
			coverContent = "cover";
		}
		// The cover id comes from meta name=cover, then from any element with name=cover, then
		// from the literal id cover. The manifest href for that id is the cover when it names an
		// image.
		coverHref = manifestElement.select("item[id=" + coverContent + "]").attr("href");

		if ("".equals(coverHref) || !FileUtils.isImage(coverHref)) {
			// Otherwise the guide reference titled Cover, then one typed cover, names a page from
			// which findCoverUrl extracts the image. If neither exists, coverHref stays as found
			// and may be empty.
			String coverHtml = opfDocument.select("reference[title=Cover]").attr("href");
			if ("".equals(coverHtml)) {
				coverHtml = opfDocument.select("reference[type=cover]").attr("href");
			}
			if (!"".equals(coverHtml)) {
				coverHref = findCoverUrl(coverHtml);
				Trace.d(TAG, "coverHref found from cover html: " + coverHref);
			}
		}

		opf.getMetaData().setCoverHref(coverHref);

		// set spine
		Elements spineElements = opfDocument.select("package > spine");
		// Spine children keep document order, which becomes the reading order and the order of
		// split file numbers in splitRecords.
		Element spineElement = spineElements.get(0);
		OPFSpine spine = new OPFSpine();
		spine.setToc(spineElement.attr("toc"));

		List<OPFSpineItemRef> opfSpineItemRefList = new ArrayList<>();
		for (Element element : spineElement.children()) {
			OPFSpineItemRef opfspineItemRef = new OPFSpineItemRef();
			String idref = element.attr("idref");
			opfspineItemRef.setIdref(idref);
			opfSpineItemRefList.add(opfspineItemRef);
		}
		spine.setItemRefList(opfSpineItemRefList);
		opf.setSpine(spine);

		this.opf = opf;
	}

	@SuppressWarnings("unchecked")
	private void findOPSDirectory() {
		Enumeration<ZipEntry> entries = null;
		try (ZipFile zip = new ZipFile(this.epubFilePath)) {
			entries = (Enumeration<ZipEntry>) zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry zipEntry = entries.nextElement();
	            if ("OPS/".equalsIgnoreCase(zipEntry.getName())
	                    || "OEBPS/".equalsIgnoreCase(zipEntry.getName())) {
	                this.opsDirectory = zipEntry.getName();
	                break;
	            }

	            // A name such as OEBPS/Text/ch1.xhtml gives OEBPS here, which is stored with a
	            // slash added.
	            String directory = zipEntry.getName().split("/")[0];
	            if ("OPS".equalsIgnoreCase(directory)
	                    || "OEBPS".equalsIgnoreCase(directory)) {
	                this.opsDirectory = directory + "/";
	                break;
	            }
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to search OPF/OEBPS folder in " + this.epubFilePath, e);
		}
	}

	/**
	 * An href that already names an image is returned unchanged. Otherwise the page is read
	 * through getFullHref and the src of its first img is taken, and a read failure gives an empty
	 * string.
	 */
	private String findCoverUrl(String coverHtml) {
		String coverUrl = "";

		if (FileUtils.isImage(coverHtml)) {
			coverUrl = coverHtml;
		} else {
			String coverHtmlContent = null;
			try {
				// Guide hrefs are relative to the OPF, like manifest hrefs.
				byte[] coverHtmlBuffer = ZipUtils.readZipEntry(this.epubFilePath, getFullHref(coverHtml));
				coverHtmlContent = new String(coverHtmlBuffer, "UTF-8");
			} catch (IOException e) {
				// An unreadable cover page gives no cover.
				Trace.e(TAG, "failed to load coverHtml", e);
				return coverUrl;
			}

			String coverHtmlHref = "";
			String[] coverHtmlHrefSegment = coverHtml.split("\\/");
			if (coverHtmlHrefSegment.length > 1) {
				coverHtmlHref = coverHtmlHrefSegment[0];
			}

			Document coverDoc = Jsoup.parse(coverHtmlContent, "UTF-8");
			// The src is prefixed with the first segment of the page path. Page Text/cover.xhtml
			// with src ../Images/c.jpg gives Text/../Images/c.jpg, and page cover.xhtml with src
			// images/c.jpg gives /images/c.jpg.
			coverUrl = coverHtmlHref + "/" + coverDoc.select("img").attr("src");
		}

		return coverUrl;
	}

	/**
	 * Writes each spine HTML, in spine order, to split files numbered from 0. After each spine
	 * item it reports progress as the count done and the spine size; opf must be populated first.
	 */
	public void splitRecords(BookFile.OnFileSplittedListener listener) {
		HashMap<Integer, Integer> splitFileBytesHashMap = new HashMap<Integer, Integer>();
		int bufferSize = 8 * 1024;
		InputStream is;
		try {
			ZipFile epubFile = new ZipFile(this.epubFilePath);

			int fileNumber = 0;
			int totalBytesRead = 0;
			int totalBytesWritten = 0;
			int totalSplittedFileRead = 0;

			int totalSplittedFileWrite = opf.getSpine().getItemRefList().size();

			for (OPFSpineItemRef opfspineItemRef : opf.getSpine().getItemRefList()) {
				String idref = opfspineItemRef.getIdref();

				String fileHref = this.getHrefById(idref);

				try {
					fileHref = URLDecoder.decode(fileHref, "UTF-8");
				} catch(Exception ex) {
					Trace.e(TAG, "Failed to decode URL: " + fileHref);
				}

				// Records the first split file number of this decoded href. storeProperties and
				// the stored HrefMap resolve TOC links through this map.
				this.hrefToFileNumberMapper.put(fileHref, fileNumber);

				is = epubFile.getInputStream(new ZipEntry(this.getFullHref(fileHref)));
				byte[] htmlBuffer = StreamUtils.toByteArray(is);
				int htmlBufferLength = htmlBuffer.length;
				totalBytesRead += htmlBufferLength;

				// big file is split at the first paragraph end (or new line) after 43008 bytes
				int offset = 0;
				// Worked example for a 100000-byte html: the tag search starts 43008 bytes past
				// offset, and if it returns 500, file 0 gets 43508 bytes and offset becomes 43508.
				// 56492 bytes remain, so another cut is made, say of 43308 bytes, leaving 13184
				// for the tail below.
				while ((htmlBufferLength - offset) > 43008) {
					byte[] bufferedBytesForNextIndexSearch = new byte[htmlBufferLength - offset - 43008];
					System.arraycopy(htmlBuffer, offset + 43008, bufferedBytesForNextIndexSearch,
							0,
							bufferedBytesForNextIndexSearch.length);

					int index = HtmlUtils.findTagIndex(bufferedBytesForNextIndexSearch, HtmlUtils.Tag.Paragraph_End);
					// When the paragraph-end search gives 0, the new-line search is used instead.
					// Either result is relative to offset + 43008.
					if (index == 0) {
						index = HtmlUtils.findTagIndex(bufferedBytesForNextIndexSearch, HtmlUtils.Tag.New_Line);
					}

					// Turns the index into a byte count from offset, used both as the write length
					// and as the advance of offset.
					index = index + 43008;

					BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(this.getSplittedFilePath(fileNumber)), bufferSize);
					os.write(htmlBuffer, offset, index);
					os.flush();
					os.close();

					splitFileBytesHashMap.put(fileNumber, index);

					totalBytesWritten += index;
					offset += index;
					fileNumber++;
				}

				BufferedOutputStream os;
				int splitFileSize = htmlBufferLength - offset;
				// offset != 0 means this html already produced a split file, so a short tail joins
				// a file of the same html and never one of another spine item. A 13184-byte tail
				// becomes its own file, a 5000-byte one is appended, and an html with no cut
				// always gets its own file, even an empty one.
				if (splitFileSize < 10240 && offset != 0) {
					// merge to previous file if it's small than 10k and
					// previous file exist, this will avoid creating too small files.
					os = new BufferedOutputStream(new FileOutputStream(this.getSplittedFilePath(fileNumber - 1), true), bufferSize);
					splitFileBytesHashMap.put(fileNumber - 1, splitFileBytesHashMap.get(fileNumber - 1) + splitFileSize);
				} else {
					// otherwise create a new split file
					os = new BufferedOutputStream(new FileOutputStream(this.getSplittedFilePath(fileNumber)), bufferSize);
					splitFileBytesHashMap.put(fileNumber, splitFileSize);
					fileNumber++;
				}

				os.write(htmlBuffer, offset, splitFileSize);
				os.flush();
				os.close();

				totalBytesWritten += splitFileSize;

				listener.onFileSplitted(++totalSplittedFileRead, totalSplittedFileWrite);
			}

			boolean validate = false;
			if (validate) {
				if (totalBytesWritten != totalBytesRead) {
					throw new IllegalStateException(epubFile.getName() + ", totalBytesRead: " + totalBytesRead
							+ ", totalBytesWritten: " + totalBytesWritten);
				}

				if (fileNumber != splitFileBytesHashMap.size()) {
					throw new IllegalStateException(epubFile.getName() + ", expect file number: " + fileNumber
							+ ", actual: " + splitFileBytesHashMap.size());
				}

				totalBytesWritten = 0;
				for (int i = 0; i < splitFileBytesHashMap.size(); i++) {
					int bytes = splitFileBytesHashMap.get(i);
					if (bytes == 0) {
						throw new IllegalStateException(epubFile.getName() + ", split file length can NOT be 0.");
					}
					totalBytesWritten += bytes;
				}

				if (totalBytesWritten != totalBytesRead) {
					throw new IllegalStateException(epubFile.getName() + ", totalBytesRead: " + totalBytesRead
							+ ", totalBytesWritten: " + totalBytesWritten);
				}
			}

			this.splitFileBytesString = new StringBuilder();
			// Keys run from 0 with no gaps because fileNumber grows by one per new file, so
			// indexing by i yields the sizes in file order.
			for (int i = 0; i < splitFileBytesHashMap.size(); i++) {
				this.splitFileBytesString.append(String.valueOf(splitFileBytesHashMap.get(i))
						+ BookInfo.DELIMITER_FULL);
			}

			epubFile.close();

			Trace.i(TAG, "Finished splitting htmls to " + fileNumber +
					" files.");
		} catch (IOException e) {
			Trace.e(TAG, e.getMessage(), e);
			throw new RuntimeException("Failed to split html files", e);
		}
	}

	@Override
	public void storeProperties() {
		try {
			StringBuilder newToc = new StringBuilder();

			// An empty spine toc attribute defaults to the id ncx. The manifest item with that id,
			// matched case-insensitively with the last match winning, gives the NCX path, and
			// toc.ncx is used when none matches.
			if ("".equals(this.opf.getSpine().getToc())) {
				this.opf.getSpine().setToc("ncx");
			}

			String ncxFilePath = null;
			for (OPFManifestItem opfManifestItem : this.opf.getManifest().getItemList()) {
				if (this.opf.getSpine().getToc().equalsIgnoreCase(opfManifestItem.getId())) {
					ncxFilePath = opfManifestItem.getHref();
				}
			}

			if (ncxFilePath == null) {
				ncxFilePath = "toc.ncx";
			}

			byte[] ncxBuffer = ZipUtils.readZipEntry(this.epubFilePath, this.getFullHref(ncxFilePath));
			// The NCX bytes are decoded with the platform default charset.
			Document tocDoc = Jsoup.parse(new String(ncxBuffer));

			List<Element> navPointList = new ArrayList<>();
			try {
				// A missing navMap leaves the list empty, which gives an empty TOC property.
				navPointList = tocDoc.select("ncx > navMap").get(0).children();
			} catch (Exception ex) {
				Trace.e(TAG, "toc not found.");
			}

			Integer splitFileNumber = null;
			for (Element navPoint : navPointList) {
				// filter out entries holding navInfo instead of a chapter, like
				// <navInfo><text>$$$structure information for various constraints
				// (for example, precise paragraph counting) within the frameset.
				// </text></navInfo>
				Elements navInfoes = navPoint.select("navInfo");
				if (!navInfoes.isEmpty()) {
					continue;
				}

				// chapter name
				String chapter = navPoint.select("navPoint>navLabel>text").first().text();

				// href of chapter
				String href = navPoint.select("navPoint>content").attr("src");

				// decode href to match the keys of hrefToFileNumberMapper
				try {
					href = URLDecoder.decode(href, "UTF-8");
					splitFileNumber = this.hrefToFileNumberMapper.get(href);
				} catch(Exception ex) {
					Trace.e(TAG, "Failed to decode URL: " + href);
				}

				// An exact match on the decoded href gives the file. Otherwise the first map key,
				// in HashMap order, that the href contains is used, so ch1.xhtml#s2 finds
				// ch1.xhtml. With no match the chapter points at file 0, and if splitRecords has
				// not run every chapter gets 0.
				if (splitFileNumber != null) {
					newToc.append(BookFile.escapeDelimiters(chapter) + BookInfo.DELIMITER_SEMI
							+ splitFileNumber + BookInfo.DELIMITER_FULL);
				} else {
					split: for (Map.Entry<String, Integer> chaptersMap
							: this.hrefToFileNumberMapper.entrySet()) {
						if (href.indexOf(chaptersMap.getKey()) != -1) {
							splitFileNumber = chaptersMap.getValue();
							break split;
						}
					}

					if (splitFileNumber == null) {
						Trace.w(TAG, "There is error on mapping split file number to TOC chapter:"
								+ chapter + " , Epub file might contains error.");
						splitFileNumber = 0;
					}

					newToc.append(escapeDelimiters(chapter) + BookInfo.DELIMITER_SEMI
							+ splitFileNumber + BookInfo.DELIMITER_FULL);
				}
			}

			// Each TOC entry is the chapter name with its delimiters escaped, then DELIMITER_SEMI,
			// the file number and DELIMITER_FULL.
			Properties infoProp = new Properties();
			infoProp.setProperty("TOC", newToc.toString());
			if (this.splitFileBytesString != null) {
				// only set once the html files have been split
				infoProp.setProperty("FileSize", this.splitFileBytesString.toString());
			}
			infoProp
				.setProperty("OPSDir",
                             this.opsDirectory == null ? "" : this.opsDirectory);

			StringBuilder record = new StringBuilder();
			// HrefMap stores each recorded href with its first split file number in the same pair
			// format. EpubInfo.populateProperties splits it back into both lookup maps.
			for (Map.Entry<String, Integer> chaptersMap : this
					.hrefToFileNumberMapper.entrySet()) {
				record.append(escapeDelimiters(chaptersMap.getKey())
						+ BookInfo.DELIMITER_SEMI + chaptersMap.getValue()
						+ BookInfo.DELIMITER_FULL);
			}
			infoProp.setProperty("HrefMap", record.toString());

			// The cover is stored as an archive entry name by resolving it against the OPF folder,
			// and an empty cover href stays empty.
			infoProp.setProperty("Cover",
					this.opf.getMetaData().getCoverHref().equals("") ? "" :
						this.getFullHref(opf.getMetaData().getCoverHref()));

			OPFMetaData opfMetaData = this.opf.getMetaData();
			// A null or empty title falls back to FileUtils.getName of the book file's name.
			infoProp.setProperty("Title",
					(opfMetaData.getTitle() == null || opfMetaData.getTitle().length() == 0) ? FileUtils.getName(this.bookFile.getName()) : opfMetaData.getTitle());
			infoProp.setProperty("Author", opfMetaData.getCreator() == null ?
					"" : opfMetaData.getCreator());
			infoProp.setProperty("Publisher", opfMetaData.getPublisher() == null ?
					"" : opfMetaData.getPublisher());

			this.storeInfoProperties(infoProp);
		} catch(Exception ex) {
			Trace.e(TAG, "Failed to store properties", ex);
			throw new RuntimeException("Failed to store properties: " + this.epubFilePath, ex);
		}
	}

	@Override
	public void loadProperties() {
		Properties infoProp = this.loadInfoProperties();

		try {
			this.opsDirectory = infoProp.getProperty("OPSDir");
			this.bookInfo.populateProperties(infoProp);
		} catch(Exception ex) {
			Trace.e(TAG, "Failed to load property file:info.prop", ex);

			// delete the book data directory
			IOUtils.deleteDiretory(this.getFileDataDirectory());
		}
	}
}
