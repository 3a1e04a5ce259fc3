package com.melredex.melredex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melredex.melredex.R;
import com.melredex.melredex.model.Constants;

/**
 * Fragment for the about screen
 * <ul>
 * <li> The name of the app
 * <li> The version of the app
 * <li> The contact email address
 * </ul>
 */
public class AboutFragment extends Fragment {
    protected Activity mActivity;

    public AboutFragment() {
        // Required empty public constructor
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater that will be used to inflate the layout.
     * @param container          The ViewGroup that this fragment's view will be added to.
     * @param savedInstanceState The Bundle of the state to saved to which any new state will be saved.
     *                           If not saved will be <em> null </em>.
     * @return The view that is inflated (the top view of the fragment layout)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        mActivity.setTitle(getString(R.string.about_title));

        TextView lblVersion = rootView.findViewById(R.id.lblAboutVersion);
        lblVersion.setText("Version " + getVersionName());
        TextView lblContact = rootView.findViewById(R.id.lblAboutContact);
        lblContact.setText(Constants.CONTACT_EMAIL);
        return rootView;
    }

    /**
     * Called first to an activity, passing in the activity that is attaching this fragment.
     *
     * @param context - The Context to attach to.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    /**
     * @return the version name of the app from the package manager, or "-" if it cannot be read
     */
    private String getVersionName() {
        try {
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "-";
        }
    }
}
