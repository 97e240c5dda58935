/*
 * Stand-in for the support library's Fragment, only so that the served Glide 3.7.0 jar's
 * Glide.with overloads resolve when com.a.a.e_2 calls Glide.with(Activity); the app names it nowhere.
 */
package android.support.v4.app;

public class Fragment {
}
