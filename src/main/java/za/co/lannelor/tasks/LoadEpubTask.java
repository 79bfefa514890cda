/*
 * Opens an epub off the UI thread while a progress dialog shows, passing the cipher and encrypted
 * flag to the reader, then gives the ContentViewActivity the spine and the book's file folder.
 * Back on the UI thread the book is set on the activity, stored in CacheManager under the product
 * id, and the first resource is loaded.
 */
package za.co.lannelor.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Arrays;

import javax.crypto.Cipher;

import net.nightwhistler.pageturner.epub.PageTurnerSpine;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.service.MediatypeService;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.managers.CacheManager;
import za.co.lannelor.view.LannelorProgressDialog;

/**
 * An Asyncronous Task responsible for loading up the epub and putting it into the
 * CacheManager's cache
 *
 */
public class LoadEpubTask extends AsyncTask<Void, Void, Book>{

    private ContentViewActivity activity;
    private String fileName;
    private String productId;
    private Cipher cipher;
    private boolean encrypted;
    private LannelorProgressDialog progress;
    
    public LoadEpubTask(ContentViewActivity activity, String fileName, String productId,
            Cipher cipher, boolean encrypted){
        this.activity = activity;
        this.fileName = fileName;
        this.productId = productId;
        this.cipher = cipher;
        this.encrypted = encrypted;
    }
    
    @Override
    public void onPreExecute(){
        // start loading progress here
        progress = LannelorProgressDialog.show(activity, null, null, true, false);
    }
    
    @Override
    public Book doInBackground(Void... unused) {
        Book book = null;
        try{
            // A blank file name skips loading and returns a null book.
            if(!StringUtils.isBlank(fileName)){
                // Resources of these media types are read lazily, on first use, rather than when
                // the epub is opened.
                MediaType lazyTypes[] = {
                    MediatypeService.CSS,
                    MediatypeService.GIF,
                    MediatypeService.JPG,
                    MediatypeService.PNG,
                    MediatypeService.SVG,
                    MediatypeService.OPENTYPE,
                    MediatypeService.TTF,
                    MediatypeService.XPGT,
                    MediatypeService.M4V,
                    MediatypeService.OGG,
                    MediatypeService.MP3,
                    MediatypeService.MP4,
                    MediatypeService.SMIL,
                    MediatypeService.XPGT,
                    MediatypeService.PLS
                };
                book = new EpubReader().readEpubLazyFixedLayout(fileName, "UTF-8", 
                        Arrays.asList(lazyTypes), cipher, encrypted);
                PageTurnerSpine spine = new PageTurnerSpine(book);
                activity.setSpine(spine);
                // The folder is the file name with ".epub" replaced by "/", so "books/abc.epub"
                // gives "books/abc/".
                activity.setFileDir(fileName.replace(".epub", "/"));
                //if there are other uris available for this file then use those.
                activity.setFileDir(activity.getResourcePath(activity.getFileDir()));
                // Has its own catch so a failure here is logged while the book is still returned.
                try{
                    activity.loadFirstResource();
                }catch(Exception e){
                    if (!StringUtils.isBlank(e.getMessage())){
                        Log.e("ContentViewActivity", e.getMessage());
                    }
                }
            }
        }catch(Exception e){
            if(!StringUtils.isBlank(e.getMessage())){
                Log.e("ContentViewActivity", e.getMessage());
            }
            // Any failure while reading gives a null book.
            book = null;
        }
        return book;
    }
    
    @Override 
    public void onPostExecute(Book result){
        try{
            if(progress != null){
                progress.dismiss();
            }
            // result may be null; LruCache.put rejects a null value, so for a null book the cache
            // step throws into the catch below and the second loadFirstResource is skipped.
            activity.setBook(result);
            activity.copyTextSelectionFiles(activity.getFileDir());
            CacheManager cm = CacheManager.cacheManager();
            cm.addToCache(productId, result);
            activity.loadFirstResource();
        }catch(Exception e){
            if(!StringUtils.isBlank(e.getMessage())){
                Log.e("ContentViewActivity", e.getMessage());
            }
        }
    }
}
