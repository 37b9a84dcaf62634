/*
 * Relays the activity lifecycle of the Unity player to any number of registered listeners. Each
 * override runs the superclass handler first, then calls the listeners in registration order.
 * Listeners share a single list, which can change while a callback is being delivered.
 */
package ru.belmetix.unity;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public class BelmetixUnityActivity extends UnityPlayerActivity {

	/**
	 * Iteration works on a snapshot of the list, so a listener that removes itself during a
	 * callback causes no ConcurrentModificationException. The change applies from the next
	 * callback.
	 */
	private CopyOnWriteArrayList<IActivityLifecycleListener> activityLifecycleListeners =
			new CopyOnWriteArrayList<IActivityLifecycleListener>();

	public void addLifecycleListener(IActivityLifecycleListener listener) {
		// Duplicates are kept, so adding the same listener twice makes it receive each event
		// twice.
		activityLifecycleListeners.add(listener);
	}

	public void removeLifecycleListener(IActivityLifecycleListener listener) {
		activityLifecycleListeners.remove(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Listeners added after this loop never receive onCreate.
		for (IActivityLifecycleListener listener : activityLifecycleListeners) {
			listener.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		for (IActivityLifecycleListener listener : activityLifecycleListeners) {
			listener.onResume();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		for (IActivityLifecycleListener listener : activityLifecycleListeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		for (IActivityLifecycleListener listener : activityLifecycleListeners) {
			listener.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		for (IActivityLifecycleListener listener : activityLifecycleListeners) {
			listener.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		for (IActivityLifecycleListener listener : activityLifecycleListeners) {
			listener.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		for (IActivityLifecycleListener listener : activityLifecycleListeners) {
			listener.onDestroy();
		}
	}

}
