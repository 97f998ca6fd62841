/*
 * Lists the signed-in user's favourite stations in a two-column grid, read from Firebase Realtime
 * Database under a path built from the current user, and switches between a login prompt, an
 * empty-list panel and the grid. onViewCreated sets up the adapter and calls
 * updateUIBasedOnFirebaseAuth, which runs again after sign-in through successfullLoggedIn and
 * after any activity result. Tapping a station plays it through HomeActivity. The floating button
 * opens AddFavouriteFragment, which hands new entries to HomeActivity rather than to this
 * fragment. The class also acts as listener for sign-in, row clicks and native-ad events.
 */
package com.privelor.jukebox.favourites;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.thekhaeng.recyclerviewmargin.LayoutMarginDecoration;
import com.privelor.jukebox.HomeActivity;
import com.privelor.jukebox.R;
import com.privelor.jukebox.apicalls.ApiUtil;
import com.privelor.jukebox.apicalls.model.FavouriteDataResponse;
import com.privelor.jukebox.apicalls.model.Stations;
import com.privelor.jukebox.homefragment.AdapterRecommendedStaionsHome;
import com.privelor.jukebox.utility.Constants;
import com.privelor.jukebox.utility.OnClickStationListener;
import com.privelor.jukebox.utility.OnSignInSuccessfullListener;
import com.privelor.jukebox.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavouriteFragment extends Fragment implements OnSignInSuccessfullListener, OnClickStationListener, AdListener {
    public static final String TAG = "FavouriteFragment";

    @BindView(R.id.shimmer_view_container) ShimmerFrameLayout shimmer_view_container;
    @BindView(R.id.rv_favourites) RecyclerView rv_favourites;
    @BindView(R.id.rel_login_favourites) RelativeLayout rel_login_favourites;
    @BindView(R.id.rel_empty_favourites) RelativeLayout rel_empty_favourites;
    @BindView(R.id.progress_bar) ProgressBar progress_bar;
    @BindView(R.id.b_addfavourite) FloatingActionButton b_addfavourite;

    /**
     * Created in onViewCreated; onAdLoaded checks it for null since it stays null until then.
     */
    AdapterRecommendedStaionsHome adapter;

    private NativeAd nativeAd;

    /**
     * Attaches an empty argument bundle, so getArguments() is non-null from the start.
     */
    public static FavouriteFragment getFragment() {
        FavouriteFragment fragment = new FavouriteFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite, container, false);
        Util.reveal(view,this);
        return view;
    }

    /**
     * The context must be a HomeActivity; the call passes this fragment, which implements
     * OnSignInSuccessfullListener.
     */
    @OnClick(R.id.b_signin_google)
    void onClickSignInGoogle() {
        ((HomeActivity)getContext()).signIn(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Whatever the request code, the UI is re-read from the current Firebase user, so a
        // sign-in flow that returns here refreshes the view.
        updateUIBasedOnFirebaseAuth();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        adapter = new AdapterRecommendedStaionsHome(getContext(), 2);
        adapter.setOnRowClickListener(this);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        rv_favourites.setLayoutManager(staggeredGridLayoutManager);
        rv_favourites.setAdapter(adapter);
        rv_favourites.addItemDecoration(new LayoutMarginDecoration(2, 50));
        // Runs after the adapter is attached, because the database callback pushes rows into it
        // through updateStations.
        updateUIBasedOnFirebaseAuth();
    }


    private void updateUIBasedOnFirebaseAuth() {
        // A null current user means signed out: only the login panel shows, the add button hides
        // and no database read starts.
        if(FirebaseAuth.getInstance().getCurrentUser()!=null) {
            // 1. Check if user has any items that he has marked as favourite
            progress_bar.setVisibility(View.VISIBLE);
            // addValueEventListener fires once with the current data and again on every later
            // change under that path, so the grid follows remote edits while the listener stays
            // attached.
            FirebaseDatabase.getInstance().getReference(Constants.getUserFirebasePath(FirebaseAuth.getInstance().getCurrentUser()) + "/favourites").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    progress_bar.setVisibility(View.GONE);
                    Gson gson = new Gson();
                    if (dataSnapshot.getValue() != null) {
                        Log.e(TAG, gson.toJson(dataSnapshot.getValue()));
                        // The snapshot value is round-tripped through JSON to map it onto
                        // Stations. Child keys become map keys and only the values are kept, so
                        // list order follows HashMap iteration, not key order. For example, two
                        // children yield a two-item list and hide both panels.
                        HashMap<String, Stations> stationsHashMap = gson.fromJson(gson.toJson(dataSnapshot.getValue()), new TypeToken<HashMap<String, Stations>>() {
                        }.getType());
                        ArrayList<Stations> stationsArrayList = new ArrayList<>(stationsHashMap.values());
                        updateStations(stationsArrayList);
                        // The add button shows once data has arrived for a logged-in user,
                        // whether the list is empty or not, or the node does not exist yet.
                        b_addfavourite.setVisibility(View.VISIBLE);
                        if (stationsArrayList.size() > 0) {
                            rel_empty_favourites.setVisibility(View.GONE);
                            rel_login_favourites.setVisibility(View.GONE);
                        } else {
                            rel_empty_favourites.setVisibility(View.VISIBLE);
                            rel_login_favourites.setVisibility(View.GONE);
                        }
                    } else {
                        // A null value means nothing is stored at the path, and it is handled like
                        // an empty list.
                        b_addfavourite.setVisibility(View.VISIBLE);
                        rel_empty_favourites.setVisibility(View.VISIBLE);
                        rel_login_favourites.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // On cancel only the spinner is hidden; the panels and the add button keep
                    // their previous state.
                    progress_bar.setVisibility(View.GONE);
                    Log.e(TAG, databaseError.getMessage());
                }
            });
        }else {
            Log.e(TAG, "You are not logged in");
            b_addfavourite.setVisibility(View.GONE);
            rel_empty_favourites.setVisibility(View.GONE);
            rel_login_favourites.setVisibility(View.VISIBLE);
        }
    }

    private void callApiAndGetData() {
        // Fetches favourites over Retrofit with an empty string argument; a non-successful
        // response changes nothing and leaves the shimmer running.
        ApiUtil.getJukeboxService3().getFavrouriteStations("").enqueue(new Callback<FavouriteDataResponse>() {
            @Override
            public void onResponse(Call<FavouriteDataResponse> call, Response<FavouriteDataResponse> response) {
                if(response.isSuccessful()) {
                    FavouriteDataResponse favouriteDataResponse = response.body();
                    updateStations(favouriteDataResponse.getFavourites());
                }
            }

            @Override
            public void onFailure(Call<FavouriteDataResponse> call, Throwable t) {
                shimmer_view_container.stopShimmerAnimation();
            }
        });
    }

    private void updateStations(ArrayList<Stations> stations) {
        // Clearing first makes each call replace the list rather than append to it, which matters
        // because the Firebase listener can fire many times.
        adapter.clearList();
        adapter.addStationsAndUpdate(stations);
        shimmer_view_container.stopShimmerAnimation();
    }

    @OnClick(R.id.b_addfavourite)
    void onClickAddManualFavourite(FloatingActionButton b_addfavourite) {
        AddFavouriteFragment addFavouriteFragment = new AddFavouriteFragment();
        // The clicked button and the dialog's current arguments go to Util.setXYWindowInBundle,
        // and the returned bundle becomes the dialog's arguments.
        addFavouriteFragment.setArguments(Util.setXYWindowInBundle(b_addfavourite,addFavouriteFragment.getArguments()));
        addFavouriteFragment.show(getFragmentManager(), AddFavouriteFragment.TAG);
    }

    @Override
    public void successfullLoggedIn() {
        updateUIBasedOnFirebaseAuth();
    }

    @Override
    public void onClickRow(View view, Stations stations, int position) {
        // The null check skips playback if the fragment is detached when the click lands.
        if(getActivity()!=null)
            ((HomeActivity)getActivity()).playStation(stations);
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Log.e(TAG, adError.getErrorMessage());
        Crashlytics.log("SearchFragment: " + adError.getErrorCode() +" : " + adError.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.d(TAG, ad.getPlacementId());
        // The stored native ad is handed to the adapter together with 2; nothing happens before
        // the adapter exists.
        if(adapter!=null ) {
            adapter.putNewAdInIt(nativeAd, 2);
        }
    }

    @Override
    public void onFavouriteClicked(View view, Stations stations, int position) {

    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initAndLoadAd() {
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }
}
