package ru.belmetix.unity;

import android.content.Intent;
import android.os.Bundle;

/**
 * Callbacks relayed by BelmetixUnityActivity, each after the superclass handler has run.
 */
public interface IActivityLifecycleListener {

	void onCreate(Bundle savedInstanceState);
	void onResume();

	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onSaveInstanceState(Bundle outState);

	void onPause();
	void onStop();
	void onDestroy();

}
