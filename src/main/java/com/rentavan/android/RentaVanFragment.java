package com.rentavan.android;

import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

abstract public class RentaVanFragment extends Fragment {

    /**
     * @return The key of the help text for this fragment.
     */
    abstract public String getHelpKey();


    /**
     * Delegates to the host activity, so it throws NullPointerException when called while the
     * fragment is detached.
     */
    protected SharedPreferences getSharedPreferences(final String name, final int mode) {
        return getActivity().getSharedPreferences(name, mode);
    }

}
