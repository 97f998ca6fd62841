/*
 * Wires AddFavouriteFragment to its layout. The constructor looks up the four input fields and the
 * save button inside the given root view, stores them on the fragment, and unbind reverses that.
 * The root view must already hold all five ids, since each lookup is required.
 */
package com.privelor.jukebox.favourites;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.privelor.jukebox.R;

public class AddFavouriteFragment_ViewBinding implements Unbinder {
  private AddFavouriteFragment target;

  private View saveButton;

  @UiThread
  public AddFavouriteFragment_ViewBinding(final AddFavouriteFragment target, View source) {
    this.target = target;

    View view;
    // A required lookup throws if the id is missing or the view is not an EditText, naming the
    // field in the message.
    target.e_name_manualfavourite = Utils.findRequiredViewAsType(source, R.id.e_name_manualfavourite, "field 'e_name_manualfavourite'", EditText.class);
    target.e_description_manualfavourite = Utils.findRequiredViewAsType(source, R.id.e_description_manualfavourite, "field 'e_description_manualfavourite'", EditText.class);
    target.e_urilink_manualfavourite = Utils.findRequiredViewAsType(source, R.id.e_urilink_manualfavourite, "field 'e_urilink_manualfavourite'", EditText.class);
    target.e_image_manualfavourite = Utils.findRequiredViewAsType(source, R.id.e_image_manualfavourite, "field 'e_image_manualfavourite'", EditText.class);
    view = Utils.findRequiredView(source, R.id.b_fragment_manualfavourite, "method 'onClickSave'");
    saveButton = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a double tap does
    // not run onClickSave twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickSave(Utils.castParam(clickedView, "doClick", 0, "onClickSave", 0, Button.class));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AddFavouriteFragment target = this.target;
    // Clearing target first makes a second unbind call throw instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.e_name_manualfavourite = null;
    target.e_description_manualfavourite = null;
    target.e_urilink_manualfavourite = null;
    target.e_image_manualfavourite = null;

    saveButton.setOnClickListener(null);
    saveButton = null;
  }
}
