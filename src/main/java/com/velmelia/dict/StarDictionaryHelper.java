package com.velmelia.dict;

import com.velmelia.common.utils.DataUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Turns a StarDict .idx file into a zip z-index. Each entry holds lines of word, NUL, and the
 * base-36 position of that word's '\0' terminator in the .idx file.
 */
public class StarDictionaryHelper {
	public static final String NULL_STRING = Character.toString('\0');
	private InputStream indexFileInputStream;
	private long fileLength;
	private String zIndexFilePath;
	/**
	 * Starts at 8 so the first parseIndexFile call skips nothing before reading.
	 */
	private long skippedBytes = 8; // bytes of offset/size data skipped after the previous word
	
	public StarDictionaryHelper(String idxFilePath, String zIndexFilePath){
		try {
			// The 819200-byte buffer (100*8192) matters because the file is read one byte at a
			// time.
			indexFileInputStream = new BufferedInputStream(new FileInputStream(idxFilePath),100*8192);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		File idxFile = new File(idxFilePath);
		fileLength = idxFile.length();
		System.out.println(idxFile.getName()+" file size: "+fileLength+" bytes.");
		this.zIndexFilePath = zIndexFilePath;
	}
	
	// builds the z-index file in a temporary file and renames it when complete
	public boolean createZIndexFile(IdxFileIndexListener listener){
		// Single use: the .idx stream is closed in finally, so a second call on this instance
		// finds no words.
		long startTime = System.currentTimeMillis();
		int wordCount = 0;
		int errorCount = 0;
		ZipArchiveOutputStream writer = null;
		StringBuilder indexData = new StringBuilder();
		int currentFirstLetter = 0;
		int currentSecondLetter = 0;
		long delimiterIndex = 0;
		boolean result = true;
		boolean interrupted = false;
		// A leftover temp file from an earlier run is removed so the zip starts empty.
		File tempFile = new File(zIndexFilePath+".temp");
		if(tempFile.exists()){
			tempFile.delete();
		}
		try{
			writer = new ZipArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
			byte[] wordBytes = new byte[0];
			while((wordBytes = parseIndexFile(wordBytes))!=null){
				wordCount++;
				String word = new String(wordBytes,"UTF-8");
				if(word.length()==0) {
					errorCount++;
					System.err.println("word.length() ===");
					// its '\0' still follows the previous entry's 8 bytes
					if(wordCount>1)
						delimiterIndex+=9;
					continue;// empty string is not indexed
				}
				// delimiterIndex is the .idx position of the current word's '\0'. For example,
				// "apple" then "bat" gives 5, then 5+3+9 = 17.
				if(wordCount==1)
					delimiterIndex+=wordBytes.length;//The length of the word.
				else
					delimiterIndex+=(wordBytes.length+9);// 8 bytes offset/size and 1 byte '\0'
				// write index data into z_idx file
				int firstLetter = word.charAt(0);
				if(firstLetter<=0x00ff){
					firstLetter = Character.toLowerCase(firstLetter);
					int secondLetter = word.length()==1?0:Character.toLowerCase(word.charAt(1));
					// The current letters advance even when no new entry is opened, so later words
					// compare against them.
					if((secondLetter>currentSecondLetter)||(firstLetter>currentFirstLetter)){
						// a new entry starts only when the second letter is a-z, absent, or this is the first word indexed
						if((secondLetter>=0x0061&&secondLetter<=0x007a) || secondLetter==0 || wordCount-errorCount==1){
							// Buffered lines are written before the new entry opens, so they land
							// in the previous entry.
							if(indexData.length()>0){
								writer.write(indexData.toString().getBytes("UTF-8"));
								indexData = new StringBuilder();
							}
							writer.putArchiveEntry(new ZipArchiveEntry(DataUtils.toEntryName(word)));
						}
						currentFirstLetter = firstLetter;
						currentSecondLetter = secondLetter;
					}
				}else if(firstLetter>currentFirstLetter){//Multibyte: one entry per first character
					if(indexData.length()>0){
						writer.write(indexData.toString().getBytes("UTF-8"));
						indexData = new StringBuilder();
					}
					writer.putArchiveEntry(new ZipArchiveEntry(Character.toString((char)firstLetter)));
					currentFirstLetter = firstLetter;
				}
				indexData.append("\n");
				// A trailing "(1)" is dropped from the stored word, but the offset still points at
				// the full word in the .idx file.
				indexData.append(word.endsWith("(1)")?word.substring(0, word.length()-3):word);
				indexData.append(NULL_STRING); // word<NULL>
				// For example, offset 17 is stored as "h".
				indexData.append(Long.toString(delimiterIndex,36)); // word<NULL>offset in base 36
				// If this returns false, the build aborts, the temp file is deleted and the method
				// returns false.
				if(!listener.onIndexUpdate(fileLength,delimiterIndex))
					throw new InterruptedException();
			}
			System.out.println("===================================================================");
		} catch (IOException e) {
			// finally still writes and closes the zip first, and the rename below is never
			// reached.
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			interrupted = true;
			result = false;
			System.out.println("createZIndexFile task interrupted.");
		}finally{
			try {
				if(indexData.length()>0){
					writer.write(indexData.toString().getBytes("UTF-8"));
					indexData = new StringBuilder();
				}
				indexFileInputStream.close();
				writer.closeArchiveEntry();
				writer.flush();
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
				result = false; // an incomplete zip is not renamed into place
			}
		}
		if(interrupted || !result){
			tempFile.delete();
		}else if(!tempFile.renameTo(new File(zIndexFilePath))){
			tempFile.delete();
			result = false;
			System.out.println("Failed to rename temp file to "+zIndexFilePath);
		}
		System.out.println("Time elapsed: "+(System.currentTimeMillis()-startTime)/1000+" seconds.");
		System.out.println("word count:"+wordCount);
		System.out.println("error count:"+errorCount);
		return result;
	}
	public static interface IdxFileIndexListener{
		/**
		 * The parameter "index" is the delimiterIndex, not the current indexFileInputStream index.
		 * @param total
		 * @param index
		 */
		public boolean onIndexUpdate(long total, long index);
	}
	/**
	 *  Reads the next null-terminated word from the index file and skips the 8 bytes
	 *  that follow it. Returns null at the end of the file.
	 */
	public byte[] parseIndexFile(byte[] wordBytes){
		int byteDate;
		ArrayList<Integer> byteArrayList = new ArrayList<Integer>(30);
		try {
			// Finishes skipping the 8 bytes after the previous word when skip() fell short last
			// time.
			if(skippedBytes!=8){
				indexFileInputStream.skip(8-skippedBytes);
			}
			while((byteDate = indexFileInputStream.read())!=-1){
				if(byteDate==0) {
					byte[] bs = new byte[byteArrayList.size()];
					for(int i = 0; i<bs.length; i++){
						bs[i] = byteArrayList.get(i).byteValue();
					}
					// Keeps the count actually skipped, since skip may return fewer than 8.
					skippedBytes = indexFileInputStream.skip(8);
					return bs;
				} else{
					byteArrayList.add(byteDate);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Trailing bytes with no '\0' after them are dropped.
		return null;
	}
}
