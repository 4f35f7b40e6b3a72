/*
 * Holds the header values parsed from a MOBI book on top of the shared BookInfo fields: record
 * offsets, text-record limits, Huffman record and table positions, the compression, book type and
 * text encoding, and an EXTH metadata block. The class computes nothing and checks no ranges; it
 * only keeps what a parser sets and hands it to readers such as MobiManager and the Huffman
 * decoder. Three nested enums tie integer codes or charset names to constants. EXTHeader is a
 * non-static inner class, so each instance belongs to one MobiInfo.
 */
package com.branerex.mobi;

import com.branerex.book.BookInfo;

import java.io.Serializable;

public final class MobiInfo extends BookInfo implements Serializable {
    /**
     * Public string constants; no code in this class reads them.
     */
    public static final String MOBI = "MOBI";
    public static final String EXTH = "EXTH";
    
    
    /**
     * Fixed stream version for Java serialization; changing it makes instances written earlier
     * fail to deserialize.
     */
    private static final long serialVersionUID = 7221272156317107565L;
    private final static String TAG = MobiInfo.class.getName();
    
    /**
     * The setter keeps the caller's array and the getter returns that same array, so later changes
     * made through either reference are seen by both.
     */
    private int[] offsets;
    
    /**
     * Null until a parser sets it, so callers of getExtHeader must expect null.
     */
    private EXTHeader extHeader;
    /**
     * Null until set; CompressionType has no lookup from a header code back to a constant, so the
     * parser must match codes itself.
     */
    private CompressionType compressionType;
    
    /**
     * Every int field from here on defaults to 0 until its setter runs, so a 0 read back cannot be
     * told apart from a value never set.
     */
    private int maxTextRecordSize;
    private int maxTextRecordIndex;
    private int firstImageRecordIndex;
    private int huffmanRecordOffset;
    private int huffmanRecordCount;
    private int huffmanTableOffset;
    private int huffmanTableLength;
    private int recordCount;
    private int fullNameOffset;
    private int fullNameLength;
    /**
     * Null until set; the enum's getCode gives the numeric value to compare with header data.
     */
    private MobiType mobiType;
    /**
     * MobiManager.pageSplittedFile calls getMobiEncodingType().getCharset() with no null check, so
     * this must be set before any split file is paged.
     */
    private MobiEncodingType mobiEncodingType;
    
    /**
     * @return the offsets
     */
    public int[] getOffsets() {
        return offsets;
    }
    /**
     * @param offsets the offsets to set
     */
    public void setOffsets(int[] offsets) {
        this.offsets = offsets;
    }
    /**
     * @return the extHeader
     */
    public EXTHeader getExtHeader() {
        return extHeader;
    }
    /**
     * @param extHeader the extHeader to set
     */
    public void setExtHeader(EXTHeader extHeader) {
        this.extHeader = extHeader;
    }
    /**
     * @return the compressionType
     */
    public CompressionType getCompressionType() {
        return compressionType;
    }
    /**
     * @param compressionType the compressionType to set
     */
    public void setCompressionType(CompressionType compressionType) {
        this.compressionType = compressionType;
    }
    /**
     * @return the maxTextRecordSize
     */
    public int getMaxTextRecordSize() {
        return maxTextRecordSize;
    }
    /**
     * @param maxTextRecordSize the maxTextRecordSize to set
     */
    public void setMaxTextRecordSize(int maxTextRecordSize) {
        this.maxTextRecordSize = maxTextRecordSize;
    }
    /**
     * @return the maxTextRecordIndex
     */
    public int getMaxTextRecordIndex() {
        return maxTextRecordIndex;
    }
    /**
     * @param maxTextRecordIndex the maxTextRecordIndex to set
     */
    public void setMaxTextRecordIndex(int maxTextRecordIndex) {
        this.maxTextRecordIndex = maxTextRecordIndex;
    }
    /**
     * @return the firstImageRecordIndex
     */
    public int getFirstImageRecordIndex() {
        return firstImageRecordIndex;
    }
    /**
     * @param firstImageRecordIndex the firstImageRecordIndex to set
     */
    public void setFirstImageRecordIndex(int firstImageRecordIndex) {
        this.firstImageRecordIndex = firstImageRecordIndex;
    }
    /**
     * @return the huffmanRecordOffset
     */
    public int getHuffmanRecordOffset() {
        return huffmanRecordOffset;
    }
    /**
     * @param huffmanRecordOffset the huffmanRecordOffset to set
     */
    public void setHuffmanRecordOffset(int huffmanRecordOffset) {
        this.huffmanRecordOffset = huffmanRecordOffset;
    }
    /**
     * @return the huffmanRecordCount
     */
    public int getHuffmanRecordCount() {
        return huffmanRecordCount;
    }
    /**
     * @param huffmanRecordCount the huffmanRecordCount to set
     */
    public void setHuffmanRecordCount(int huffmanRecordCount) {
        this.huffmanRecordCount = huffmanRecordCount;
    }
    /**
     * @return the huffmanTableOffset
     */
    public int getHuffmanTableOffset() {
        return huffmanTableOffset;
    }
    /**
     * @param huffmanTableOffset the huffmanTableOffset to set
     */
    public void setHuffmanTableOffset(int huffmanTableOffset) {
        this.huffmanTableOffset = huffmanTableOffset;
    }
    /**
     * @return the huffmanTableLength
     */
    public int getHuffmanTableLength() {
        return huffmanTableLength;
    }
    /**
     * @param huffmanTableLength the huffmanTableLength to set
     */
    public void setHuffmanTableLength(int huffmanTableLength) {
        this.huffmanTableLength = huffmanTableLength;
    }
    /**
     * @return the recordCount
     */
    public int getRecordCount() {
        return recordCount;
    }
    /**
     * @param recordCount the recordCount to set
     */
    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }
    /**
     * @return the fullNameOffset
     */
    public int getFullNameOffset() {
        return fullNameOffset;
    }
    /**
     * @param fullNameOffset the fullNameOffset to set
     */
    public void setFullNameOffset(int fullNameOffset) {
        this.fullNameOffset = fullNameOffset;
    }
    /**
     * @return the fullNameLength
     */
    public int getFullNameLength() {
        return fullNameLength;
    }
    /**
     * @param fullNameLength the fullNameLength to set
     */
    public void setFullNameLength(int fullNameLength) {
        this.fullNameLength = fullNameLength;
    }
    public MobiType getMobiType() {
        return mobiType;
    }
    public void setMobiType(MobiType mobiType) {
        this.mobiType = mobiType;
    }
    public MobiEncodingType getMobiEncodingType() {
        return mobiEncodingType;
    }
    public void setMobiEncodingType(MobiEncodingType mobiEncodingType) {
        this.mobiEncodingType = mobiEncodingType;
    }
    /**
     * Binds each compression kind to its numeric header code; getCode returns that number
     * unchanged.
     */
    public static enum CompressionType {
        No_COMPRESSION(1),
        PalmDOC_COMPRESSION(2),
        HUFF_CDIC_COMPRESSION(0x4448);
        
        private int code;
        private CompressionType(int type) {
            this.code = type;
        }
        public int getCode() {
            return this.code;
        }
    }
    
    /**
     * Each constant carries a charset name as a plain string, which MobiManager passes to the file
     * loader and HuffmanDecoder keeps for its dictionary entries.
     */
    public static enum MobiEncodingType {
        CP1252("Windows-1252"),
        UTF8("UTF-8");
        
        private String charset;
        
        private MobiEncodingType(String charset) {
            this.charset = charset;
        }
        
        public String getCharset() {
            return this.charset;
        }
    }

    /**
     * Each constant carries a display label and a numeric type code. getName returns the label,
     * for example "Mobipocket Book" for Mobipocket_Book, not the constant identifier that
     * Enum.name() returns.
     */
    public static enum MobiType {
        Mobipocket_Book("Mobipocket Book", 2), 
        PalmDoc_Book("PalmDoc Book", 3), 
        Mobipocket("mobi pocket", 232), 
        KF8("KF8", 248), 
        News("News", 257),
        News_Feed("News Feed", 258), 
        News_Magazine("News Magazine ", 259), 
        PICS("PICS", 513), 
        WORD("WORD", 514), 
        XLS("XLS", 515), 
        PPT("PPT", 516), 
        TEXT("TEXT", 517), 
        HTML("HTML", 518);

        private String name;
        private int code;

        private MobiType(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Being an inner class, it can only be built through an enclosing instance (info.new
     * EXTHeader()), and serializing it also writes that enclosing MobiInfo. The string fields
     * start as "", so the getters return null only after a setter was passed null.
     */
    public class EXTHeader implements Serializable{
        public EXTHeader(){
            
        }
        private static final long serialVersionUID = -3973031337220876024L;
        private String title = "";
        /**
         * Defaults to 0 until setCoverOffset runs.
         */
        private int coverOffset;
        private String author = "";
        private String publisher = "";
        private String subject = "";
        
        /**
         * @return the title
         */
        public String getTitle() {
            return title;
        }
        /**
         * @param title the title to set
         */
        public void setTitle(String title) {
            this.title = title;
        }
        /**
         * @return the coverOffset
         */
        public int getCoverOffset() {
            return coverOffset;
        }
        /**
         * @param coverOffset the coverOffset to set
         */
        public void setCoverOffset(int coverOffset) {
            this.coverOffset = coverOffset;
        }
        /**
         * @return the author
         */
        public String getAuthor() {
            return author;
        }
        /**
         * @param author the author to set
         */
        public void setAuthor(String author) {
            this.author = author;
        }
        /**
         * @return the publisher
         */
        public String getPublisher() {
            return publisher;
        }
        /**
         * @param publisher the publisher to set
         */
        public void setPublisher(String publisher) {
            this.publisher = publisher;
        }
        /**
         * @return the subject
         */
        public String getSubject() {
            return subject;
        }
        /**
         * @param subject the subject to set
         */
        public void setSubject(String subject) {
            this.subject = subject;
        }
    }
}
