/*
 * Connects FavouriteFragment to its inflated layout by filling its six view fields and attaching
 * click handlers for the add and sign-in buttons, and undoes both in unbind. The add button is
 * both a field and a click target, so it is looked up once and used for both.
 */
package com.privelor.jukebox.favourites;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.privelor.jukebox.R;

public class FavouriteFragment_ViewBinding implements Unbinder {
  private FavouriteFragment target;

  private View addFavouriteButton;

  private View signInGoogleButton;

  @UiThread
  public FavouriteFragment_ViewBinding(final FavouriteFragment target, View source) {
    this.target = target;

    View view;
    target.shimmer_view_container = Utils.findRequiredViewAsType(source, R.id.shimmer_view_container, "field 'shimmer_view_container'", ShimmerFrameLayout.class);
    target.rv_favourites = Utils.findRequiredViewAsType(source, R.id.rv_favourites, "field 'rv_favourites'", RecyclerView.class);
    target.rel_login_favourites = Utils.findRequiredViewAsType(source, R.id.rel_login_favourites, "field 'rel_login_favourites'", RelativeLayout.class);
    target.rel_empty_favourites = Utils.findRequiredViewAsType(source, R.id.rel_empty_favourites, "field 'rel_empty_favourites'", RelativeLayout.class);
    target.progress_bar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progress_bar'", ProgressBar.class);
    // One lookup serves both the b_addfavourite field and its click handler; castView then checks
    // that it is a FloatingActionButton.
    view = Utils.findRequiredView(source, R.id.b_addfavourite, "field 'b_addfavourite' and method 'onClickAddManualFavourite'");
    target.b_addfavourite = Utils.castView(view, R.id.b_addfavourite, "field 'b_addfavourite'", FloatingActionButton.class);
    addFavouriteButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // castParam hands the clicked view to onClickAddManualFavourite as a FloatingActionButton,
        // which that method passes on to Util.setXYWindowInBundle.
        target.onClickAddManualFavourite(Utils.castParam(clickedView, "doClick", 0, "onClickAddManualFavourite", 0, FloatingActionButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.b_signin_google, "method 'onClickSignInGoogle'");
    signInGoogleButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // The sign-in handler takes no parameters, so the clicked view is not passed on.
        target.onClickSignInGoogle();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FavouriteFragment target = this.target;
    // A second unbind throws here because target was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.shimmer_view_container = null;
    target.rv_favourites = null;
    target.rel_login_favourites = null;
    target.rel_empty_favourites = null;
    target.progress_bar = null;
    target.b_addfavourite = null;

    // Click listeners are detached before the stored button references are dropped, so the buttons
    // no longer call into the fragment.
    addFavouriteButton.setOnClickListener(null);
    addFavouriteButton = null;
    signInGoogleButton.setOnClickListener(null);
    signInGoogleButton = null;
  }
}
