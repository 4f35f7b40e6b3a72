package com.branerex.epub;

import com.velmelia.android.Trace;
import com.branerex.book.BookFile;
import com.branerex.book.BookInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class EpubInfo extends BookInfo implements Serializable {
    private static final long serialVersionUID = -2253404701703125687L;

    // these 2 maps are populated from the stored href map
    private HashMap<String, Integer> hrefToFileNumberMapper;
    private HashMap<Integer, String> fileNumberToHrefMapper;

    // cover image href in epub
    private String coverHref;

    public EpubInfo() {
        super();
        this.hrefToFileNumberMapper = new HashMap<>();
        this.fileNumberToHrefMapper = new HashMap<>();
    }

    public HashMap<String, Integer> getHrefToFileNumberMapper() {
        return hrefToFileNumberMapper;
    }

    public void setHrefToFileNumberMapper(
            HashMap<String, Integer> hrefToFileNumberMapper) {
        this.hrefToFileNumberMapper = hrefToFileNumberMapper;
    }

    public HashMap<Integer, String> getFileNumberToHrefMapper() {
        return fileNumberToHrefMapper;
    }

    public void setFileNumberToHrefMapper(
            HashMap<Integer, String> fileNumberToHrefMapper) {
        this.fileNumberToHrefMapper = fileNumberToHrefMapper;
    }

    public String getCoverHref() {
        return this.coverHref;
    }

    public void setCoverHref(String coverHref) {
        this.coverHref = coverHref;
    }

    @Override
    public void populateProperties(Properties infoProp) {
        super.populateProperties(infoProp);

        this.coverHref = infoProp.getProperty("Cover");

        String hrefTofileNumberMapperString = infoProp.getProperty("HrefMap");
        if (hrefTofileNumberMapperString == null) {
            // no href map stored, leave the mappers as they are
            return;
        }

        // Each pair is "href;number"; keys stay escaped, as storeProperties wrote them.
        String[] pairs = infoProp.getProperty("HrefMap").split(
                            DELIMITER_FULL_PATTERN);
        for (String pair : pairs) {
            String[] hrefAndNumber = pair.split(DELIMITER_SEMI_PATTERN);
            this.hrefToFileNumberMapper.put(hrefAndNumber[0],
                                            Integer.valueOf(hrefAndNumber[1]));
            // Only file numbers where an HTML starts get an entry here, which the start and end
            // searches below rely on.
            this.fileNumberToHrefMapper.put(Integer.valueOf(hrefAndNumber[1]),
                                            hrefAndNumber[0]);
        }

        Trace.d("EpubInfo", "hrefToFileNumberMapper size: " + this.hrefToFileNumberMapper.size());
    }

    /**
     * Finds the split file number for an href, ignoring "../" in it.
     * If there is no exact match, the first href containing or contained in
     * the given one is used, and 0 if none matches.
     * Returns null for a null or empty href.
     */
    public Integer findFileNumberByHref(String href) {
        if (href == null || href.length() == 0) {
            return null;
        }

        href = href.replace("../", "");
        // Escaped to match the escaped keys read from HrefMap.
        href = BookFile.escapeDelimiters(href);
        Integer fileNumber = this.hrefToFileNumberMapper.get(href);

        if (fileNumber == null) {
            // look for a partial match
            for (Map.Entry<String, Integer> chaptersMap : this.hrefToFileNumberMapper.entrySet()) {
                // HashMap order decides which partial match wins, so "ch1.html#p3" can match
                // "ch1.html", or any other key it contains or that contains it.
                if (href.indexOf(chaptersMap.getKey()) != -1
                        || chaptersMap.getKey().indexOf(href) != -1) {
                    fileNumber = chaptersMap.getValue();
                    break;
                }
            }

            if (fileNumber == null) {
                Trace.w("EpubInfo", href + " not found in hrefToFileNumberMapper");
                fileNumber = 0;
            }
        }

        return fileNumber;
    }

    /**
     * Finds the nearest file number at or before the given one that starts an html, or -1.
     */
    public int findStartFileNumber(int currentFileNumber) {
        // With HTMLs starting at files 0 and 3, file 5 gives 3; -1 only when no start exists at or
        // below the current number.
        int startFileNumber = currentFileNumber;
        while (startFileNumber >= 0) {
            if (getFileNumberToHrefMapper().containsKey(startFileNumber)) {
                break;
            }
            startFileNumber--;
        }

        return 	startFileNumber;
    }

    /**
     * Finds the last file number before the next file that starts an html.
     */
    public int findEndFileNumber(int currentFileNumber) {
        // With starts at 0, 3 and 7 and 9 split files, file 3 gives 6 and file 7 gives 8; the
        // result never exceeds getSplitFileCount() - 1.
        int nextFileNumber = currentFileNumber + 1;
        while (nextFileNumber < getSplitFileCount()) {
            if (getFileNumberToHrefMapper().containsKey(nextFileNumber)) {
                break;
            }
            nextFileNumber++;
        }

        return nextFileNumber - 1;
    }
}
