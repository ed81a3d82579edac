/*
 * Shows a static getting-started layout, with no data or listeners of its own. Creating its view
 * clears the shared inParentFragment flag, as the FAQ screen does.
 */
package in.pelbevik.test.voltas.ac.localidu.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;

public class GettingStartedFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The flag is reset on every view creation, including when the user returns to this
        // screen.
        StaticTempStorage.inParentFragment = false;
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_getting_started, container, false);
    }
}
