/*
 * Produces the bitmap shown as a book's cover. loadCoverImage first tries a cover already stored
 * beside the book, then picks a builder by file extension: EPUB and MOBI use the book's own image,
 * UMD uses embedded bytes, and any other format gets a plain cover with the title drawn on a
 * bundled template. A book whose image is missing or cannot be decoded also falls back to the
 * plain cover. Framed covers are written back with storeCover so the next load finds them. Two
 * lazily decoded template bitmaps are static state shared by the builders, and the builders that
 * use them synchronize on the class.
 */
package com.branerex.shelves;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.appcompat.R;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileFormat;
import com.branerex.book.BookFile;
import com.branerex.book.BookInfo;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.epub.EpubFile;
import com.branerex.mobi.MobiFile;
import com.branerex.umd.UmdFile;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BookCoverManager {
    
    private static final String TAG = BookCoverManager.class.getName();
    
    /**
     * Maps a book file path to its last built cover. SoftReference lets the garbage collector drop
     * these bitmaps under memory pressure, so a looked-up reference can come back cleared.
     */
    public static final HashMap<String,SoftReference<Bitmap>> COVER_CACHE = new HashMap<String,SoftReference<Bitmap>>();
    
    /**
     * Only forgets the in-memory entry. A cover written beside the book by storeCover stays in
     * place.
     */
    public static void removeCover(String id) {
        COVER_CACHE.remove(id);
    }
    
    /**
     * The fallbacks end in createPlainCover, so a cover is produced even for unknown formats or
     * unreadable images. The file path serves both to open the book and as the cache key.
     */
    public static Drawable loadCoverImage(BookMarkDetails  bookMarkDetail, Resources resources) {
        Bitmap bitmap = null;
        String key = bookMarkDetail.getFilePath();
        
        // A cover stored by an earlier build wins. The format-specific builders run only when
        // nothing is stored or the stored bytes fail to decode.
        bitmap = createCachedCover(new BookFile(bookMarkDetail.getFilePath()), resources, new BitmapFactory.Options());
        
        if(bitmap == null) {
            if(FileFormat.EPUB.equalsIgnoreCase(bookMarkDetail.getFileExtension())) {
                EpubFile bookFile = new EpubFile(key);
                // The cover href is read from the saved info properties into bookInfo before use.
                // An empty value means no cover was recorded, and the book then gets a plain
                // cover.
                bookFile.bookInfo.setCoverHref(bookFile.loadInfoProperty("Cover"));
    
                if(bookFile.bookInfo.getCoverHref().equals("")) {
                    bitmap = createPlainCover(bookMarkDetail, resources);    
                } else{
                    bitmap = createEpubCover(bookFile, resources, bookMarkDetail);
                }
            } else if(MobiFile.isMobiFormat(bookMarkDetail.getFileExtension())) {
                MobiFile bookFile = new MobiFile(key);
                // Without an EXTH header there is no cover offset to look up, so the plain cover
                // is used.
                if(bookFile.bookInfo.getExtHeader() == null){
                    bitmap = createPlainCover(bookMarkDetail, resources);
                }else{
                    bitmap = createMobiCover(bookFile, resources, bookMarkDetail);
                }
            } else if(FileFormat.UMD.equalsIgnoreCase(bookMarkDetail.getFileExtension())) {
                UmdFile bookFile = new UmdFile(key);
                bitmap = createUmdCover(bookFile, resources, bookMarkDetail);
            } else {
                bitmap = createPlainCover(bookMarkDetail, resources);
            }
        }
        
        // The result is cached under the path whatever its source, replacing any earlier entry.
        COVER_CACHE.put(key, new SoftReference<Bitmap>(bitmap));
        return new BitmapDrawable(resources, bitmap);
    }

    /**
     * Draws the title in white, centred, on a copy of the bundled template and returns that copy.
     * For cached formats the title comes from the stored info properties. If that read throws or
     * yields null, the bookmark's name is used instead.
     */
    public synchronized static Bitmap createPlainCover(BookMarkDetails bookMarkDetail, Resources resources) { 
        String title = null;
        
        String fileExtension = bookMarkDetail.getFileExtension();
        if(BookFile.isCachedFile(fileExtension)) {
            BookFile file = new BookFile(bookMarkDetail.getFilePath());
            try{
                title = file.loadInfoProperty("Title");
            }catch(Exception e){
                Trace.e(TAG, "Load property failed. File might be not exist or property file is missing " + bookMarkDetail.getFilePath(), e);
            }
            
        } 
        
        if(title == null) {
            title = bookMarkDetail.getName();
        }
        
        // Decoded once and kept. The class lock held by this synchronized method keeps two threads
        // from decoding it at the same time.
        if (UNKNOWN_COVER_BITMAP == null) {
            UNKNOWN_COVER_BITMAP = BitmapFactory.decodeResource(resources, R.drawable.bookcover).copy(Bitmap.Config.ARGB_8888, true);
        }
       
        // Each call draws on a fresh mutable copy, so the shared template never carries a title.
        Bitmap bitmap = UNKNOWN_COVER_BITMAP.copy(Bitmap.Config.ARGB_8888, true);
        
        Canvas canvas = new Canvas(bitmap);
        
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        int coverFontSize = resources.getDimensionPixelSize(R.dimen.bookcover_font_size);
        paint.setTextSize(coverFontSize);
        paint.setColor(Color.WHITE);
        // Leaves an 8 px left margin and starts the text block coverFontSize + 8 px from the top.
        // With the layout width set to the bitmap width minus 16, the margin is 8 px on each side;
        // for example, a 120 px wide template wraps text at 104 px.
        canvas.translate(8, 8 + coverFontSize);
        
        CharSequence text = title;
        StaticLayout layout = new StaticLayout(text, paint, bitmap.getWidth() - 16, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false); 
        int MAX_LINES = 6;
        // Titles longer than the cover allows are cut after the last visible line
        if(layout.getLineCount() > MAX_LINES) {
            // getLineEnd(5) is the character offset just past the sixth line, so the title is laid
            // out again from that prefix only.
            layout = new StaticLayout(text.subSequence(0, layout.getLineEnd(MAX_LINES - 1)), paint, bitmap.getWidth() - 16, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        }
        
        layout.draw(canvas);
       
        return bitmap;
    }
    
    /**
     * Decodes the EPUB's cover image, pastes it over the frame template and saves the result.
     * Falls back to a plain cover when the image cannot be found or decoded.
     */
    private static synchronized Bitmap createEpubCover(EpubFile bookFile, Resources resources, BookMarkDetails bookMarkDetail) {
        Bitmap bitmap = null;
        float scaleHeight = 0;
        float scaleWidth = 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 makes BitmapFactory decode at half width and half height, a quarter of
        // the pixels. The image is rescaled to a fixed size afterwards anyway.
        options.inSampleSize = 2;
        Drawable drawable = bookFile.getDrawableByAbsoluteHref(bookFile.bookInfo.getCoverHref(), options);
        // getDrawableByAbsoluteHref must hand back a BitmapDrawable here. Any other Drawable type
        // would throw ClassCastException at this cast.
        if(drawable == null || ((BitmapDrawable)drawable).getBitmap() == null) {
            bitmap = BookCoverManager.createPlainCover(bookMarkDetail, resources);
        } else {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
            slightCoverEffect(resources);
            scaleWidth = (float) 120 / bitmap.getWidth();
            scaleHeight = (float) 120 / bitmap.getHeight();
            // The art is stretched to 116x160 and the frame to 123x160. Drawing the art at the
            // origin covers all but the rightmost 7 px columns of the frame, which stay visible.
            Bitmap book = Bitmap.createScaledBitmap(bitmap, 116, 160, false);
            bitmap = Bitmap.createScaledBitmap(COVER_EFFECT_BITMAP, 123, 160, false);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(book, 0, 0, null);
            // Stored so that the next loadCoverImage finds it through createCachedCover and skips
            // this decoding.
            bookFile.storeCover(bitmap);
        } 
        return bitmap;
    }
    
    /**
     * Lazily decodes the frame template shared by the EPUB, MOBI and UMD builders. It is not
     * synchronized itself and is only called from those synchronized methods.
     */
    private static void slightCoverEffect(Resources resources) {
        if(COVER_EFFECT_BITMAP == null) {
            COVER_EFFECT_BITMAP = BitmapFactory.decodeResource(resources, R.drawable.coverlayout).copy(Bitmap.Config.ARGB_8888, true);
        } 
    }

    private static synchronized Bitmap createMobiCover(MobiFile bookFile, Resources resources, BookMarkDetails bookMarkDetail) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        // The image key is the EXTH cover offset plus one, as a string; for example, offset 3 asks
        // for image "4".
        BitmapDrawable drawable = bookFile.getBitmapDrawable(((bookFile.bookInfo.getExtHeader().getCoverOffset()+1)+""), options);
        if(drawable == null || drawable.getBitmap() == null) {
            bitmap = BookCoverManager.createPlainCover(bookMarkDetail, resources);
        } else {
            Bitmap book = Bitmap.createScaledBitmap(drawable.getBitmap(), 116, 160, false);
            slightCoverEffect(resources);
            bitmap = Bitmap.createScaledBitmap(COVER_EFFECT_BITMAP, 123, 160, false);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(book, 0, 0, null);
            bookFile.storeCover(bitmap);
        } 
        return bitmap;
    }
    
    /**
     * Uses embedded cover bytes when present and decodable. Otherwise it tries a previously stored
     * cover and then a plain one. After composing, the raw embedded image is deleted and the
     * composed cover is stored in its place.
     */
    private static synchronized Bitmap createUmdCover(UmdFile bookFile, Resources resources, BookMarkDetails bookMarkDetail) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        byte[] image = bookFile.loadCoverImage();
        // image.length would throw on a null array, so null is checked first. Bytes that do not
        // decode give a null bitmap and take the same fallback.
        Bitmap book = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length, options);
        if(book == null){
            bitmap = createCachedCover(bookFile, resources, new BitmapFactory.Options());
            
            if(bitmap == null){
                bitmap = BookCoverManager.createPlainCover(bookMarkDetail, resources);
            }
        }else {
            book = Bitmap.createScaledBitmap(book, 116, 160, false);
            slightCoverEffect(resources);
            bitmap = Bitmap.createScaledBitmap(COVER_EFFECT_BITMAP, 123, 160, false);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(book, 0, 0, null);
            
            bookFile.deleteCoverImage();
            bookFile.storeCover(bitmap);
        } 
        return bitmap;
    }
    
    /**
     * Reads the cover stored beside the book and decodes it with the caller's options. Returns
     * null when nothing is stored or the bytes do not decode. It is used both as loadCoverImage's
     * first try and as the UMD fallback.
     */
    public static Bitmap createCachedCover(BookFile<? extends BookInfo> bookFile, Resources resources, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        byte[] image = bookFile.loadCover();
        if(image == null) {
            bitmap = null;
        } else {
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
        }
        
        return bitmap;
    }

    /**
     * UNKNOWN_COVER_BITMAP is the plain-cover template and COVER_EFFECT_BITMAP is the frame. Both
     * stay null until first needed and are then kept for reuse.
     */
    public static Bitmap UNKNOWN_COVER_BITMAP;
    static Bitmap COVER_EFFECT_BITMAP;

}
