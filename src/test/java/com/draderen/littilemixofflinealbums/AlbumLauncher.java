package com.draderen.littilemixofflinealbums;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: opens an album screen as the launcher does
 * (Audio471013, or the one named by -Dalbum=...), runs the services it starts and binds as the
 * system would, and prints the screen's title and track list once its playlist is in. It asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumLauncher {

	@Test
	public void start() throws Exception {
		String album = System.getProperty("album", "Audio471013");
		Class<? extends Activity> screen = Class.forName(AlbumLauncher.class.getPackage().getName() + "." + album).asSubclass(Activity.class);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ServiceHost.app(), screen);
		ServiceHost.bind(AudioCacheService.class);
		Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
		ServiceHost.run();

		System.out.println(activity.getTitle());
		ListView tracks = findList(activity.getWindow().getDecorView());
		for (int i = 0; tracks != null && i < tracks.getCount(); i++) {
			Object track = tracks.getItemAtPosition(i);
			System.out.println("  " + (i + 1) + ". " + ((track instanceof AudioItem) ? ((AudioItem) track).title : track));
		}
	}

	private static ListView findList(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) return list;
			}
		}
		return null;
	}
}
