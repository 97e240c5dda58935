/*
 * Stands in for the support library's Fragment (obfuscated android.support.v4.b.i): a framework
 * android.app.Fragment, so the activities' <fragment> tags host it, whose callbacks hand on to the
 * obfuscated hooks that the subclasses override.
 */
package android.support.v4.b;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class i extends Fragment {

    /** The view that a(LayoutInflater, ViewGroup, Bundle) created. */
    public View P;

    /** Creates the view; none by default. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** Attached to its activity. */
    public void a(Context context) {
    }

    /** Created. */
    public void a(Bundle savedInstanceState) {
    }

    /** Its view is created. */
    public void a(View view, Bundle savedInstanceState) {
    }

    /** Its activity is created. */
    public void c(Bundle savedInstanceState) {
    }

    /** Started. */
    public void c() {
    }

    /** Resumed. */
    public void p() {
    }

    /** Paused. */
    public void q() {
    }

    /** Destroyed. */
    public void r() {
    }

    public Context g() {
        return getActivity();
    }

    public Activity h() {
        return getActivity();
    }

    public boolean j() {
        return isAdded();
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    // onAttach(Activity) rather than onAttach(Context): the framework calls it on every API level.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        a(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        P = a(inflater, container, savedInstanceState);
        return P;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        a(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        c(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        c();
    }

    @Override
    public void onResume() {
        super.onResume();
        p();
    }

    @Override
    public void onPause() {
        super.onPause();
        q();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        r();
    }
}
