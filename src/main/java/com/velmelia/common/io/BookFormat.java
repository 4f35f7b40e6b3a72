/*
 * Lists three book formats, each carrying its lowercase file extension without a leading dot.
 */
package com.velmelia.common.io;

public enum BookFormat {

    TXT("txt"), EPUB("epub"), MOBI("mobi");

    private String extension;

    BookFormat(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
