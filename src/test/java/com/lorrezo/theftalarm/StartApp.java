package com.lorrezo.theftalarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android's launcher does, from the manifest's launcher entry, and prints what
 * the main screen shows. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Resolves the manifest's launcher entry and starts that activity through to resume. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage picks the manifest's MAIN/LAUNCHER activity, so moving the
		// entry point in the manifest moves what the tests start.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start, post-create, resume and visible.
		return (ActivityController<Activity>) Robolectric.buildActivity(cls, intent).setup();
	}

	/** Clicks the view that shows this text, or its clickable row, as a user would. */
	public static void click(Activity activity, String text) {
		// findByText returns null when no view shows the text, and the loop below then throws,
		// failing the test at this click.
		View view = findByText(activity.getWindow().getDecorView(), text);
		// Climbs to the nearest clickable ancestor, as a touch on a label inside a row lands on
		// the row.
		while (!view.isClickable())
			view = (View) view.getParent();
		view.performClick();
		// Runs what the click posted to the main looper, such as a dialog being shown.
		ShadowLooper.idleMainLooper();
	}

	private static View findByText(View view, String text) {
		// Depth-first search in child order; the first match wins.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch().get();
		System.out.println("Started " + activity.getClass().getName() + "; the screen shows:");
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// Hidden views are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
		else if (!(view instanceof ViewGroup))
			System.out.println(indent + view.getClass().getSimpleName());
		// Containers show only through their children, and the indent never grows, so the output
		// is a flat list.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
