/*
 * Holds a record's id, byte offset and length in the book file; HuffmanDecoder.process reads
 * offset and length to fetch each record.
 */
package com.branerex.mobi.huffman;

public class Record{
	private int recordId;
	private int recordOffset;
	private int recordLength;
		
	public Record(int recordId,int recordOffset,  int recordLength) {
		this.recordId = recordId;
		this.recordOffset = recordOffset;
		this.recordLength = recordLength;
	}

	public int getRecordLength(){
		return recordLength;
	}
	
	public int getRecordOffset(){
		return recordOffset;
	}
}
