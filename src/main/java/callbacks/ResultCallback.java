/*
 * The result is a plain Object; CastHelper always passes a String.
 */
package callbacks;

/** Answers a request once it is done. */
public interface ResultCallback {
    void onResult(Object result);
}
