package widget;

import android.content.Context;
import android.graphics.Typeface;

/**
 * A cache which loads {@link Typeface}s from the
 * app's assets, and caches them for later use.
 */
public class TypefaceCache
{
    private static final androidx.collection.SimpleArrayMap<String, Typeface> cache = new androidx.collection.SimpleArrayMap<>();

    /**
     * Loads fonts/&lt;name&gt;.ttf from the assets and caches it.
     * If the same name is requested again, the font is
     * returned from the cache instead of the assets.
     *
     * @param context Context to load our assets from
     * @param typefaceName The typeface name to load
     * @return The new or cached typeface
     */
    public static Typeface loadTypeface(Context context, String typefaceName){
        Typeface returnVal;

        // Locking covers the check and the load together, so concurrent first requests load the
        // asset only once.
        synchronized (cache) {
            if (!cache.containsKey(typefaceName)) {
                // For example, "Roboto" loads fonts/Roboto.ttf. If this throws, nothing is cached
                // and the next call tries again.
                Typeface t = Typeface.createFromAsset
                        (context.getAssets(),
                                String.format("fonts/%s.ttf", typefaceName));
                // Entries are never removed, so every distinct name stays loaded for the life of
                // the process.
                cache.put(typefaceName, t);
                returnVal = t;
            } else {
                returnVal = cache.get(typefaceName);
            }
        }

        return returnVal;
    }
}
