/*
 * Base fragment that provides a title string resource and runs an optional callback on attach and
 * on every resume. setRetainInstance(true) keeps the same instance, and so the callback, across
 * configuration changes.
 */
package sanity.podcast.freak.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class MyFragment extends Fragment {
	protected OnResumeCallback onAttachedCallback;

	public abstract int getFragmentNameRes();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The callback fires here only if it was set before the fragment was attached.
		if (onAttachedCallback != null) {
			onAttachedCallback.onResume();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

	}

	@Override
	public void onResume() {
		super.onResume();
		if (onAttachedCallback != null) {
			onAttachedCallback.onResume();
		}

	}

	public void setOnAttachedCallback(OnResumeCallback onAttachedCallback) {
		this.onAttachedCallback = onAttachedCallback;
	}

	public interface OnResumeCallback {
		void onResume();
	}
}
