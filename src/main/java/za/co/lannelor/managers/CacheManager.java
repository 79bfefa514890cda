/*
 * Keeps one process-wide LruCache of parsed epub Book objects keyed by product id, reached through
 * the singleton that cacheManager() creates on first use with double-checked locking. Loaders
 * store a book once per id, and later reads fetch it back by that same id.
 */
package za.co.lannelor.managers;

import android.annotation.SuppressLint;
import android.util.LruCache;

import nl.siegmann.epublib.domain.Book;

/**
 * Responsible for managing the LruCache so that downloaded and read books are retrieved quickly
 * and the app stays responsive.
 */
@SuppressLint("NewApi")
public class CacheManager {
    
    private static volatile CacheManager cacheManager;
    private int cacheSize = 16;
    private LruCache<String, Book> cache;
    
    private CacheManager() {
        // LruCache counts entries here, since sizeOf is not overridden, so adding a 17th book
        // evicts the least recently used one.
        cache = new LruCache<String, Book>(cacheSize);
        cacheManager = this;
    }
    
    public static CacheManager cacheManager() {       
        if(cacheManager == null) {
            synchronized(CacheManager.class) {
                if(cacheManager == null) {
                    cacheManager = new CacheManager();
                }
            }
        }
        return cacheManager;
    }
    
    public LruCache<String, Book> getCache() {
        return cache;
    }

    public void setCache(LruCache<String, Book> cache) {
        this.cache = cache;
    }
    
    public void trimCacheToSize(int maxSize) {
    }
    
    public void addToCache(String productId, Book book) {
        synchronized(cache) {
            // A book already cached under the id is kept, not replaced.
            if(cache.get(productId) == null) {
                cache.put(productId, book);
            }
        }
    }
    
    public Book getFromCache(String productId) {
        return cache.get(productId);
    }
    
}
