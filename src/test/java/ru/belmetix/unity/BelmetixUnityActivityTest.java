/*
 * Checks that BelmetixUnityActivity passes each lifecycle callback to every registered listener,
 * in order, and stops calling a listener once it is removed.
 */
package ru.belmetix.unity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BelmetixUnityActivityTest {

	/**
	 * Records each call as a short word, with onActivityResult's request code, so one list
	 * comparison checks both which calls came and their order.
	 */
	static class RecordingListener implements IActivityLifecycleListener {
		final List<String> calls = new ArrayList<String>();
		public void onCreate(Bundle savedInstanceState) { calls.add("create"); }
		public void onResume() { calls.add("resume"); }
		public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }
		public void onSaveInstanceState(Bundle outState) { calls.add("save"); }
		public void onPause() { calls.add("pause"); }
		public void onStop() { calls.add("stop"); }
		public void onDestroy() { calls.add("destroy"); }
	}

	@Test
	public void relaysEachCallbackToListenersAndStopsAfterRemove() {
		ActivityController<BelmetixUnityActivity> controller =
				Robolectric.buildActivity(BelmetixUnityActivity.class);
		RecordingListener kept = new RecordingListener();
		RecordingListener removed = new RecordingListener();
		// Both are added before create() so onCreate reaches them.
		controller.get().addLifecycleListener(kept);
		controller.get().addLifecycleListener(removed);

		controller.create().start().resume();
		// Removed after resume, so this listener should hold exactly create and resume.
		controller.get().removeLifecycleListener(removed);
		// Called directly with request code 7, so the kept listener records "result 7".
		controller.get().onActivityResult(7, Activity.RESULT_OK, null);
		// saveInstanceState is driven after pause, which is why "save" follows "pause" in the
		// expected list.
		controller.pause().saveInstanceState(new Bundle()).stop().destroy();

		assertEquals(Arrays.asList("create", "resume", "result 7", "pause", "save", "stop", "destroy"),
				kept.calls);
		assertEquals(Arrays.asList("create", "resume"), removed.calls);
	}
}
