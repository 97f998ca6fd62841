/*
 * Shows a dialog with four text fields for entering a station by hand, checks that none is empty,
 * and hands the filled-in Stations object to the hosting HomeActivity. Views are bound in
 * onViewCreated, and the save button's click reaches onClickSave through the matching binding
 * class, so the fields are set only once the view exists.
 */
package com.privelor.jukebox.favourites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.privelor.jukebox.HomeActivity;
import com.privelor.jukebox.R;
import com.privelor.jukebox.apicalls.model.Stations;
import com.privelor.jukebox.utility.Util;

public class AddFavouriteFragment extends DialogFragment {
    public static final String TAG = "AddFavouriteFragment";

    @BindView(R.id.e_name_manualfavourite) EditText e_name_manualfavourite;
    @BindView(R.id.e_description_manualfavourite) EditText e_description_manualfavourite;
    @BindView(R.id.e_urilink_manualfavourite) EditText e_urilink_manualfavourite;
    @BindView(R.id.e_image_manualfavourite) EditText e_image_manualfavourite;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_favourite, container, false);
        Util.reveal(view,this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must happen here, after the view exists; onClickSave reads the four EditText
        // fields and would throw if they were still null.
        ButterKnife.bind(this, view);
    }

    @OnClick(R.id.b_fragment_manualfavourite)
    void onClickSave(Button button) {
        Stations stations = new Stations();
        String name = e_name_manualfavourite.getText().toString();
        String description = e_description_manualfavourite.getText().toString();
        String urilink = e_urilink_manualfavourite.getText().toString();
        String image = e_image_manualfavourite.getText().toString();

        // Every field is checked rather than stopping at the first empty one, so with name and
        // image both blank, both show "Mandatory" in the same pass.
        boolean hasError = false;
        // 1. Check for what is empty and show error
        if(name.isEmpty()) {
            e_name_manualfavourite.setError("Mandatory");
            hasError = true;
        }
        if(description.isEmpty()) {
            e_description_manualfavourite.setError("Mandatory");
            hasError = true;
        }
        if(urilink.isEmpty()) {
            e_urilink_manualfavourite.setError("Mandatory");
            hasError = true;
        }
        if(image.isEmpty()) {
            e_image_manualfavourite.setError("Mandatory");
            hasError = true;
        }

        // 2. If all required values exist then save
        if(hasError)
            return;

        stations.setName(name);
        stations.setCt(description);
        stations.setStation_uri(urilink);
        stations.setLogo(image);
        // Bit rate and type are fixed for hand-entered stations; only the four typed values vary.
        stations.setBr("256");
        stations.setType("TD_JUKEBOX");

        ((HomeActivity)getActivity()).addFavouriteStation(stations);

        // Allowing state loss lets the dialog close even if the activity has already saved its
        // state.
        dismissAllowingStateLoss();
    }
}
