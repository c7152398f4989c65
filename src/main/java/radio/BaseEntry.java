/*
 * Base for entries that name their own cache key.
 */
package radio;

/** An entry that can be cached under a key of its own. */
public abstract class BaseEntry {
    public abstract String getCacheKey();
}
