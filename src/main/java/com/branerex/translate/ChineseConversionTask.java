/*
 * Converts a book's text between simplified and traditional Chinese on a background thread and
 * reports the outcome to a listener on the UI thread. EPUB, MOBI and UMD books are handled through
 * their split text files: each is converted into a .temp sibling, and the originals are swapped
 * out only after all of them succeed. Any other format is treated as one text file and rewritten
 * as UTF-8. Exceptions inside the conversion become a false result, which shows an error dialog
 * before the listener is told.
 */
package com.branerex.translate;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.appcompat.R;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileFormat;
import com.velmelia.common.io.FileUtils;
import com.branerex.book.BookFile;
import com.branerex.book.BookInfo;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.manager.ApplicationManager;
import com.branerex.mobi.MobiFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ChineseConversionTask extends AsyncTask<Object, String, Boolean>
{
	private static final String TAG = ChineseConversionTask.class.getName();
	
	Activity activity;
	BookMarkDetails bookMarkDetails;
	onConversionCompleteListener completeListener;
	/**
	 * Set when the task object is created, so the logged duration also covers any time spent
	 * waiting to start.
	 */
	long startTime = System.currentTimeMillis();

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		activity = (Activity)params[0];
		bookMarkDetails = (BookMarkDetails)params[1];
		ChineseTranslater.ChineseCharacter chineseCharacter = (ChineseTranslater.ChineseCharacter)params[2];
		completeListener = (onConversionCompleteListener)params[3];

		try
		{
			this.bookFile = new BookFile<BookInfo>(bookMarkDetails.getFilePath());
			String charset = bookMarkDetails.getCharset();
			String fileFormat = FileUtils.getFileExtenstion(bookFile.bookFile.getAbsolutePath());
			if(FileFormat.EPUB.equalsIgnoreCase(fileFormat) || MobiFile.isMobiFormat(fileFormat) || FileFormat.UMD.equalsIgnoreCase(fileFormat))
			{
				BookInfo bookInfo = new BookInfo();
				bookInfo.populateProperties(bookFile.loadInfoProperties());
				// Must be set before convertChinese, whose loops and temp cleanup all run over
				// splitFileCount files.
				this.splitFileCount = bookInfo.getSplitFileCount();

				convertChinese(chineseCharacter, charset);

				if(FileFormat.UMD.equalsIgnoreCase(fileFormat))
				{
					bookMarkDetails.setCharset("UTF-8");
				}
			}
			else
			{
				convertChineseForTxt(chineseCharacter, charset);
				bookMarkDetails.setCharset("UTF-8");
				// The file was rewritten in UTF-8, so the saved reading position is reset to the
				// start and the size is taken again.
				bookMarkDetails.setIndex(0L);
				bookMarkDetails.setFileSize(bookFile.bookFile.length());
			}
		}
		catch(Exception e)
		{
			Trace.e(TAG, "Failed to convert book", e);
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The listener is called on both paths, so callers must handle a false result; the error
		// dialog is shown first.
		if(!result)
		{
			ApplicationManager.popupErrorDialog(activity, R.string.convert_failed);
			completeListener.onConversionComplete(bookMarkDetails, false);
		}
		else
		{
			completeListener.onConversionComplete(bookMarkDetails, true);
		}

		Trace.i(TAG, "======== Completed. " + (System.currentTimeMillis()-startTime) + " ms.");
	}
	
	private BookFile<BookInfo> bookFile;
	private int splitFileCount;

	/**
	 * Works in two phases: every split file is converted into a .temp copy, and only when all
	 * succeed are the originals replaced. A failure in the first phase deletes the temp copies and
	 * leaves the book as it was. i is declared outside the loop so the error names the file that
	 * failed.
	 */
	private void convertChinese(ChineseTranslater.ChineseCharacter chineseCharacter, String charset)
	{
		ChineseTranslater chineseTranslater = new ChineseTranslater();
		int i = 0;
		try
		{
			for(; i < splitFileCount; i ++)
			{
				Trace.d(TAG, "Converting file number: " + i);
				String splitFileString = bookFile.loadSplittedFile(i, charset);
				try (FileWriter fileWriter = new FileWriter(bookFile.getSplittedFilePath(i) + ".temp"))
				{
					switch (chineseCharacter)
					{
					case Simplified:
						fileWriter.write(chineseTranslater.toSimple(splitFileString));
						break;
					case Traditional:
						fileWriter.write(chineseTranslater.toLong(splitFileString));
						break;
					}
					fileWriter.flush();
				}
			}
		}
		catch(Exception e)
		{
			deleteAllTempFiles();
			throw new RuntimeException("Chinese conversion error at number: " + i);
		}
		// This call sits outside the try, so a delete or rename failure propagates as
		// IllegalStateException without temp cleanup. doInBackground then turns it into false.
		replaceAllSplitFiles();
	}
	
	/**
	 * Streams the book in 8192-character chunks, decoding with the bookmark charset and writing
	 * UTF-8 output to a fresh ".temp" file, which is removed on failure.
	 */
	private void convertChineseForTxt(ChineseTranslater.ChineseCharacter chineseCharacter, String charset)
	{
		ChineseTranslater chineseTranslater = new ChineseTranslater();
		String filePath = bookFile.bookFile.getAbsolutePath();
		try
		{
			OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(filePath + ".temp", false), "UTF-8");
			InputStreamReader isReader = new InputStreamReader(new FileInputStream(bookFile.bookFile), charset);
			BufferedReader fileReader = new BufferedReader(isReader);
			char[] buffer = new char[8192];
			while(true)
			{
				int numberOfCharacterRead = fileReader.read(buffer);
				// At end of stream, read returns -1, and both streams are flushed and closed
				// before leaving the loop.
				if(numberOfCharacterRead <= 0)
				{					
					fileWriter.flush();
					fileWriter.close();
					fileReader.close();
					break;
				}
				
				// A short read leaves stale characters at the end of the buffer, so trim it
				if(numberOfCharacterRead < buffer.length)
				{
					Trace.i(TAG, "numberOfCharacterRead: " + numberOfCharacterRead);
					char[] actualCharacters = new char[numberOfCharacterRead];
					System.arraycopy(buffer, 0, actualCharacters, 0, numberOfCharacterRead);
					buffer = actualCharacters;
				}
				
				String splitFileString = new String(buffer);
				switch (chineseCharacter)
				{
				case Simplified:
					fileWriter.write(chineseTranslater.toSimple(splitFileString));
					break;
				case Traditional:
					fileWriter.write(chineseTranslater.toLong(splitFileString));
					break;
				}
			}
		}
		catch(Exception e)
		{
			deleteAllTempFiles();
			// splitFileCount is still 0 on this text path, so deleteAllTempFiles removes nothing.
			// This line deletes the text file's own temp copy.
			new File(filePath + ".temp").delete();
			throw new RuntimeException("Chinese conversion error");
		}
		
		// The original is deleted first and the temp file then renamed. A rename failure leaves
		// the converted text only in the .temp file and throws IllegalStateException, which
		// doInBackground turns into false.
		File file = new File(filePath);
		if(!file.delete())
			throw new IllegalStateException("Failed to delete original file");
		
		File tempFile = new File(filePath + ".temp");
		if(!tempFile.renameTo(new File(filePath)))
			throw new IllegalStateException("Failed to rename file");
	}
	/**
	 * Swaps each split file for its .temp copy in index order. A failure at file i throws after
	 * files 0 to i-1 have already been replaced.
	 */
	private void replaceAllSplitFiles()
	{
		String filePath;
		for(int i = 0; i < splitFileCount; i ++)
		{
			filePath = bookFile.getSplittedFilePath(i);
			File file = new File(filePath);
			if(!file.delete())
				throw new IllegalStateException("Failed to delete file number: " + i);

			File tempFile = new File(filePath + ".temp");
			if(!tempFile.renameTo(new File(filePath)))
				throw new IllegalStateException("Failed to rename file number: " + i);
		}
	}
	
	/**
	 * Removes whichever .temp split copies exist and skips missing ones, so it works after a run
	 * that stopped partway.
	 */
	private void deleteAllTempFiles()
	{
		for(int i = 0; i < splitFileCount; i ++)
		{
			File tempFile = new File(bookFile.getSplittedFilePath(i) + ".temp");
			if(tempFile.exists())
				tempFile.delete();
		}
	}
	
	/**
	 * Called from onPostExecute on the UI thread with the bookmark object passed in. Its charset,
	 * index and size may have been updated by then.
	 */
	public interface onConversionCompleteListener
	{
		public void onConversionComplete(BookMarkDetails bookMarkDetails, boolean result);
	}
}
