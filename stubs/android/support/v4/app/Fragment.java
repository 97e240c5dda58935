/*
 * Stands in for the support library's Fragment: a framework android.app.Fragment, so the
 * activities' <fragment> tags host it. The served Glide 3.7.0 jar's Glide.with overloads name it too.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
