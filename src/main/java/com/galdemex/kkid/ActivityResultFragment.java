/*
 * Fragment that hands each activity result to the callback stored in callbacks under that result's
 * request code, passing only the data Intent.
 */
package com.galdemex.kkid;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

public class ActivityResultFragment extends Fragment {
    public int requestCode = 17;
    public SparseArray<ActivityResultDispatcher.ActivityResultCallback> callbacks = new SparseArray<>();

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultDispatcher.ActivityResultCallback callback = callbacks.get(requestCode);
        // Unknown request codes are ignored; resultCode is not forwarded, so callbacks cannot tell
        // success from cancel.
        if(callback != null) {
            callback.onResult(data);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
