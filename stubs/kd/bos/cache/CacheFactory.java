// Stand-in for the host platform: the caches shared by all pages.
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
