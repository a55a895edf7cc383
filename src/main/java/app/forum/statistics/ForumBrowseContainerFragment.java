/*
 * Hosts a ForumBrowseFragment inside this fragment's own child frame. onCreateView reads the
 * module id from the arguments and inflates the root layout. onActivityCreated then posts a task
 * that adds the child, handing it the same id, but only when no fragment with the tag
 * "ForumBrowseFragment" is present yet, so it is not added twice. onResume installs a title
 * callback on the host activity. The fragment lifecycle runs onCreateView before
 * onActivityCreated, so _moduleId is already set when the child is built.
 */
package app.forum.statistics;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.bassim.all2017.R;

import app.core.callback.ForumBrowseTitleCallback;
import app.feeditem.util.Logger;

public class ForumBrowseContainerFragment extends Fragment
{
	public ApplicationContext _applicationContext;
	public long _moduleId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		try
		{
			// With a delay of 0 the child transaction still runs on a later pass of the
			// main-thread queue, not inside this callback. By then the fragment may have been
			// removed, which is why the task checks isAdded first.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					/* Check if fragment has been added */
					if (!ForumBrowseContainerFragment.this.isAdded())
					{
						return;
					}

					/* Add ForumBrowseFragment if it is not there yet */
					if (ForumBrowseContainerFragment.this.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null)
					{
						ForumBrowseFragment forumBrowseFragment = new ForumBrowseFragment();
						Bundle bundle = new Bundle();
						bundle.putLong("ModuleId", _moduleId);
						forumBrowseFragment.setArguments(bundle);
						// The child's instance is kept across configuration changes, and the tag
						// lookup above then finds it again.
						forumBrowseFragment.setRetainInstance(true);

						FragmentTransaction t = ForumBrowseContainerFragment.this.getChildFragmentManager().beginTransaction();
						// replace removes anything else already in the frame before adding the
						// child under its tag.
						t.replace(R.id.forum_browse_root_frame, forumBrowseFragment, "ForumBrowseFragment");
						t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						t.commit();
					}

				}
			}, 0);
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This cast requires the app's Application object to be an ApplicationContext.
		_applicationContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Arguments must be set. A missing "ModuleId" key yields 0, the default of Bundle.getLong.
		_moduleId = getArguments().getLong("ModuleId");
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			setMenuVisibility(true);
			MainActivity mainActivity = (MainActivity) getActivity();
			// The cast fails outside a MainActivity; the exception is only logged.
			mainActivity.setTitleCallback(new ForumBrowseTitleCallback(mainActivity, this));
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}
}
