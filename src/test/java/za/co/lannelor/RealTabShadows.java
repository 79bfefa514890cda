/*
 * Replaces Robolectric's tab shadows with empty ones so the framework's real TabHost and
 * TabActivity code runs. LocalActivityManager is shadowed to start each tab's activity through an
 * ActivityController. The manager keeps one controller per tab id plus the one in front. Starting
 * a tab pauses the previous one, builds the new one once and resumes it. The host's resume and
 * pause go to the current child; stop and destroy go to every child built.
 */
package za.co.lannelor;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part: Robolectric's own shadows fake TabHost and TabActivity (tabs never start their
 * activities). Empty shadows take their place, so the framework's real tab code runs, and the
 * LocalActivityManager starts each tab's activity as the system would, as a child of the tab activity,
 * its window embedded in the tab activity's (so it draws no title or action bar of its own).
 */
@SuppressWarnings("deprecation")
public class RealTabShadows
{
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup
	{
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec
	{
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity
	{
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity
	{
	}

	@Implements(LocalActivityManager.class)
	public static class ChildActivityManager
	{
		private Activity parent;
		/**
		 * One controller per tab id, built on the first start of that id and reused after.
		 */
		private final Map<String, ActivityController<? extends Activity>> children = new HashMap<>();
		private ActivityController<? extends Activity> current;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode)
		{
			this.parent = parent;
		}

		@Implementation
		protected Window startActivity(String id, Intent intent)
		{
			ActivityController<? extends Activity> child = children.get(id);
			// Only a switch to a different tab pauses the one in front; starting the current id
			// again leaves it running.
			if (current != null && current != child)
			{
				current.pause();
			}
			if (child == null)
			{
				try
				{
					// The activity class comes from the intent's component, so the intent must
					// name its class.
					child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				}
				catch (ClassNotFoundException e)
				{
					throw new IllegalArgumentException(e);
				}
				// With mParent set, the child's startActivity goes through the tab activity, as a
				// real child activity's does.
				ReflectionHelpers.setField(Activity.class, child.get(), "mParent", parent);
				child.get().getWindow().setContainer(parent.getWindow());
				// Resume is left to the step below, so it is done once whether the child is new or
				// reused.
				child.create().start().postCreate(null);
				children.put(id, child);
			}
			if (current != child)
			{
				child.resume();
			}
			current = child;
			// TabHost embeds this window's content in the tab activity.
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity()
		{
			return current == null ? null : current.get();
		}

		@Implementation
		protected Activity getActivity(String id)
		{
			return children.containsKey(id) ? children.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume()
		{
			if (current != null) current.resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing)
		{
			if (current != null) current.pause();
		}

		@Implementation
		protected void dispatchStop()
		{
			// Every child built so far is stopped, not only the one in front.
			for (ActivityController<? extends Activity> child : children.values()) child.stop();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing)
		{
			for (ActivityController<? extends Activity> child : children.values()) child.destroy();
		}
	}
}
