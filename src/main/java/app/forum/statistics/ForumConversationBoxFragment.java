/*
 * Shows a paged list of forum conversations for one module and reports a tapped row to the host
 * activity. onActivityCreated wires the list, a header spacer, a loading footer and a scroll
 * listener, then starts a ConversationLoadTask. Each task fetches page _currentPage + 1 in the
 * background; on success it appends the rows to ConversationAdapter and advances _currentPage.
 * Three things start later tasks: scrolling to the end, the refresh menu item, and a result from
 * the new-conversation screen. Refresh and reload reset _currentPage to -1, so their next fetch is
 * page 0. _hasMore, _footerView, _loadTask and the adapter are shared state between the scroll
 * listener, the task and the menu handlers.
 */
package app.forum.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bassim.all2017.R;

import app.forum.api.ForumApi.ListResult;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumConversation;
import app.forum.data.model.ForumService;
import app.feeditem.helper.AsyncTaskEx;
import app.forum.ui.MenuItemTinter;
import app.forum.util.ColorUtils;
import app.forum.util.DateFormatUtils;
import app.feeditem.helper.DimenUtils;
import app.feeditem.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment
{
	public ApplicationContext _applicationContext;
	public long _moduleId;
	/**
	 * The last task started. Scrolling and refresh check its status before starting another task.
	 */
	public ConversationLoadTask _loadTask;
	/**
	 * -1 means no page has loaded yet. The next fetch asks for _currentPage + 1, so -1 gives page
	 * 0 and 0 gives page 1.
	 */
	public int _currentPage = -1;
	public ConversationAdapter _conversationAdapter;
	/**
	 * A page with fewer rows than this marks the end of the list.
	 */
	public int _pageSize = 20;
	public TextView _emptyView;
	public ListView _listView;
	/**
	 * Cleared once a short page arrives. The scroll listener then stops loading and the footer is
	 * removed. A load from page 0 sets it again.
	 */
	public boolean _hasMore = true;
	/**
	 * The scroll listener only loads while this is false; a successful task sets it to false.
	 */
	public boolean _loading = false;
	public View _footerView;

	/**
	 * Taken from the host activity in onAttach.
	 */
	public OnConversationSelectedListener _listener;
	public ForumService _forumService;

	/**
	 * Reads the theme's actionBarSize attribute as a pixel size, or -1 if it does not resolve. The
	 * TypedArray is recycled before returning.
	 */
	public int getActionBarHeight()
	{
		final TypedValue tv = new TypedValue();
		final int[] attr = new int[]{R.attr.actionBarSize};
		final TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attr);
		final int size = ta.getDimensionPixelSize(0, -1);
		ta.recycle();
		return size;
	}

	/**
	 * Fades the progress bar out, and ProgressHideListener hides it when the fade ends. Without a
	 * view nothing happens.
	 */
	public final void fadeOutProgressBar()
	{
		try
		{
			if (getView() != null)
			{
				final ProgressBar progressBar = getView().findViewById(R.id.progress);
				final Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out_fast);
				fadeOutAnim.setAnimationListener(new ProgressHideListener(progressBar));
				progressBar.startAnimation(fadeOutAnim);
			}
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}

	public final void selectConversation(int pos)
	{
		/* Position 0 is the header view */
		ForumConversation conversation = _conversationAdapter.getItem(pos - 1);
		// The chosen conversation is stored in the shared forumState before the listener is told,
		// so whatever handles the event can read it from there.
		_applicationContext.forumState.selectedConversation = conversation;
		_listener.onConversationSelected(_moduleId, conversation.conversationId);
	}

	public final void showProgress()
	{
		try
		{
			ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		final View view = getView();
		try
		{
			// The host must be an AppCompatActivity with a support action bar. Any exception in
			// this block is logged and skips the rest of the setup, including the first load.
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			_moduleId = getArguments().getLong("ARG_MODULE_ID");
			// This service is later asked whether the user is signed in before a new conversation
			// is started.
			_forumService = _applicationContext.forumManager.getForumService(_moduleId);

			_emptyView = view.findViewById(R.id.empty);
			_emptyView.setVisibility(View.GONE);
			if (_applicationContext.themeManager.isDarkTheme())
			{
				_emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			}
			else
			{
				_emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			_listView = view.findViewById(R.id.list);
			_listView.setVisibility(View.GONE);
			{
				View v = new View(getActivity());
				v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight()
						+ DimenUtils.toPixels(_applicationContext, 2.0F)));
				v.setMinimumHeight(getActionBarHeight());
				v.setClickable(true);
				_listView.addHeaderView(v);
			}

			_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					selectConversation(position);
				}
			});
			_listView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				// A page loads when the last visible item is the last item. For example, header +
				// 20 rows + footer make 22 items, and firstVisibleItem 15 with 7 visible gives 22.
				// Nothing starts if _loadTask is null or still running.
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount)
				{
					if (_hasMore)
					{
						if ((visibleItemCount > 0) && (totalItemCount > 0))
						{
							if ((firstVisibleItem + visibleItemCount == totalItemCount) && !_loading)
							{
								if (_loadTask != null)
								{
									if (_loadTask.getStatus() == AsyncTaskEx.Status.FINISHED)
									{
										_loadTask = new ConversationLoadTask();
										_loadTask.execute();
									}
								}
							}
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{

				}
			});

			/* Footer */
			if (_hasMore)
			{
				// The header and footer are both added before any adapter is set on the list.
				_footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, _listView, false);
				// Not selectable: a tap on the loading row is no conversation.
				_listView.addFooterView(_footerView, null, false);
			}

			/* Check if currently running LoadTask exists */
			if (_loadTask != null)
			{
				if (_loadTask.getStatus() == AsyncTaskEx.Status.FINISHED)
				{
					/* onPostExecute has finished */
					if (_conversationAdapter != null)
					{
						if (_conversationAdapter.getCount() > 0)
						{
							/* Make sure current data is set to the view */
							_listView.setAdapter(_conversationAdapter);
							_listView.setVisibility(View.VISIBLE);
							_emptyView.setVisibility(View.GONE);
						}
						else
						{
							/* No data to show */
							_listView.setAdapter(_conversationAdapter);
							_listView.setVisibility(View.GONE);
							_emptyView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						/* No data to show */
						_listView.setAdapter(_conversationAdapter);
						_listView.setVisibility(View.GONE);
						_emptyView.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				/* No load task yet, so start loading the conversations */
				_loadTask = new ConversationLoadTask();
				_loadTask.execute();
			}
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 8 matches the one used to start ForumNewConversationActivity. Its
		// RESULT_FIRST_USER reloads the list from page 0.
		if (requestCode == 8)
		{
			if (resultCode == Activity.RESULT_FIRST_USER)
			{
				if (_conversationAdapter != null)
				{
					_conversationAdapter.clear();
					_conversationAdapter.notifyDataSetChanged();

					_listView.setVisibility(View.GONE);
					_emptyView.setVisibility(View.GONE);
				}

				// Resetting to -1 makes the new task fetch page 0, and onPreExecute restores the
				// footer if paging had ended.
				_currentPage = -1;
				_loadTask = new ConversationLoadTask();
				_loadTask.execute();
			}
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The host activity must implement OnConversationSelectedListener. Otherwise the cast
			// failure is rethrown with a clearer message.
			_listener = (OnConversationSelectedListener) activity;
		}
		catch (ClassCastException ex)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without this call the system never calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);

		_applicationContext = (ApplicationContext) getActivity().getApplicationContext();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try
		{
			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationMenuItem = menu.findItem(R.id.menu_new_conversation);

			// Both icons are tinted white when the theme's action-bar color parses to white, and
			// grey600 otherwise.
			if (ColorUtils.parseColor(_applicationContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE)
			{
				refreshMenuItem.setIcon(R.drawable.refresh);
				MenuItemTinter.tint(_applicationContext, refreshMenuItem, R.color.white);

				newConversationMenuItem.setIcon(R.drawable.pencil_outline);
				MenuItemTinter.tint(_applicationContext, newConversationMenuItem,
						R.color.white);
			}
			else
			{
				refreshMenuItem.setIcon(R.drawable.refresh);
				MenuItemTinter.tint(_applicationContext, refreshMenuItem,
						R.color.grey600);

				newConversationMenuItem.setIcon(R.drawable.pencil_outline);
				MenuItemTinter.tint(_applicationContext, newConversationMenuItem,
						R.color.grey600);
			}
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState)
	{
		// With a null parent the root layout's own layout params are not applied.
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_new_conversation:
			{
				// A user who is not signed in is sent to sign-in instead. That screen is started
				// without a request code, so no result comes back.
				if (!_forumService.isSignedIn())
				{
					Intent loginIntent = new Intent(_applicationContext, ForumSignInActivity.class);
					loginIntent.putExtra("ARG_MODULE_ID", _moduleId);
					_applicationContext.startActivity(loginIntent);
				}
				else
				{
					Intent intent = new Intent(_applicationContext,
							ForumNewConversationActivity.class);
					intent.putExtra("ARG_MODULE_ID", _moduleId);
					// Request code 8 is the code onActivityResult checks to reload the list.
					getActivity().startActivityForResult(intent, 8);
				}
			}
			break;
			case R.id.menu_refresh:
			{
				// Refresh is ignored while the last task is still running.
				if (_loadTask != null)
				{
					if (_loadTask.getStatus() != AsyncTaskEx.Status.FINISHED)
					{
						break;
					}
				}

				if (_conversationAdapter != null)
				{
					_conversationAdapter.clear();
					_conversationAdapter.notifyDataSetChanged();

					_listView.setVisibility(View.GONE);
					_emptyView.setVisibility(View.GONE);
				}

				// The new task fetches page 0 into the adapter that was just cleared.
				_currentPage = -1;
				_loadTask = new ConversationLoadTask();
				_loadTask.execute();
			}
			break;
		}

		// Every item, handled or not, reaches the superclass call.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
		// Refresh is enabled again each time the menu is prepared.
		refreshMenuItem.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setMenuVisibility(true);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	public class ConversationLoadTask extends
			AsyncTaskEx<Void, Void, ListResult<ConversationPage>>
	{
		@Override
		public void onPreExecute()
		{
			// A load from page 0 (a refresh or a reload) pages again, with the footer back.
			if (_currentPage == -1 && !_hasMore)
			{
				_hasMore = true;
				_listView.addFooterView(_footerView, null, false);
			}
			_emptyView.setVisibility(View.GONE);
			// The progress bar is shown for every load, including page loads triggered by
			// scrolling.
			showProgress();
		}

		@Override
		public ListResult<ConversationPage> doInBackground(Void... params)
		{
			try
			{
				// Any exception is logged, and the null return leads onPostExecute into its
				// unexpected-error branch.
				return _applicationContext.forumManager.getConversations(_moduleId, _currentPage + 1, _pageSize);
			}
			catch (Exception ex)
			{
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(ListResult<ConversationPage> result)
		{
			// The fragment may have left its activity while the fetch ran; in that case no view is
			// touched.
			if (!ForumConversationBoxFragment.this.isAdded())
			{
				return;
			}

			if (result != null)
			{
				if (result.success && result.data != null && result.data.conversations != null
						&& result.data.conversations.size() >= 0)
				{
					// Only a successful result advances the page. After a failed load of page 3,
					// the next fetch asks for page 3 again.
					_currentPage++;

					// The first page creates the adapter with the dark or light card layout. The
					// ArrayAdapter is backed by the result list itself, so later addAll calls
					// append to that same list, and getView reads rows from it.
					if (_conversationAdapter == null)
					{
						if (_applicationContext.themeManager.isDarkTheme())
						{
							_conversationAdapter = new ConversationAdapter(_applicationContext,
									R.layout.forum_conversation_box, result.data.conversations,
									R.layout.forum_conversation_box_card_dark);
						}
						else
						{
							_conversationAdapter = new ConversationAdapter(_applicationContext,
									R.layout.forum_conversation_box, result.data.conversations,
									R.layout.forum_conversation_box_card_light);
						}

						_listView.setAdapter(_conversationAdapter);
					}
					else
					{
						_conversationAdapter.addAll(result.data.conversations);

						// Rebinds the existing adapter when the view was recreated and the new
						// ListView has no adapter yet.
						if (_listView.getAdapter() == null)
						{
							_listView.setAdapter(_conversationAdapter);
						}
					}

					// For example, with _pageSize 20, a page of 12 rows clears _hasMore, the
					// footer is removed and scrolling stops loading.
					if (result.data.conversations.size() < _pageSize)
					{
						_hasMore = false;
					}

					if (!_hasMore)
					{
						_listView.removeFooterView(_footerView);
					}

					if (_conversationAdapter == null || _conversationAdapter.getCount() == 0)
					{
						_listView.setVisibility(View.GONE);
						_emptyView.setVisibility(View.VISIBLE);
					}
					else
					{
						_listView.setVisibility(View.VISIBLE);
						_emptyView.setVisibility(View.GONE);
					}

					// After the first page the list is scrolled to the first row below the header.
					if (_currentPage == 0)
					{
						_listView.setSelectionAfterHeaderView();
					}

					_loading = false;
					fadeOutProgressBar();
				}
				else
				{
					// Rows already shown stay, so scrolling to the footer tries again.
					if (_conversationAdapter == null || _conversationAdapter.getCount() == 0)
					{
						_listView.setVisibility(View.GONE);
						_emptyView.setVisibility(View.VISIBLE);
					}

					// Uses the server's message when it is not empty, and the standard error text
					// otherwise.
					String message = "";
					if (result != null && result.message != null && result.message.length() > 0)
					{
						message = result.message;
					}
					else
					{
						message = getString(R.string.standard_error_message);
					}
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
				}
			}
			else
			{
				// Unexpected error
				if (_conversationAdapter == null || _conversationAdapter.getCount() == 0)
				{
					_listView.setVisibility(View.GONE);
					_emptyView.setVisibility(View.VISIBLE);
				}
				Toast.makeText(getActivity(), getString(R.string.standard_error_message),
						Toast.LENGTH_LONG).show();
			}

			// The progress bar fades out in every branch.
			fadeOutProgressBar();
		}

		@Override
		public void onProgressUpdate(final Void... values)
		{
		}
	}

	/**
	 * Builds conversation rows from the page data, caching each row's views in a ViewHolder. Each
	 * row gets an avatar, an author name, a time and a title, with colors taken from the current
	 * theme.
	 */
	public class ConversationAdapter extends ArrayAdapter<ForumConversation>
	{
		public List<ForumConversation> conversations;
		public LayoutInflater inflater;
		public ApplicationContext applicationContext;
		public int layoutResId;

		public ConversationAdapter(Context context, int resource,
								   List<ForumConversation> conversations, int layoutResourceid)
		{
			super(context, resource, conversations);

			// The adapter keeps the application context, not the passed context, for inflation,
			// resources and the theme check.
			this.applicationContext = (ApplicationContext) context.getApplicationContext();
			this.conversations = conversations;
			this.layoutResId = layoutResourceid;
			this.inflater = (LayoutInflater) applicationContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				ViewHolder viewHolder;
				// A new row is inflated only when there is no recycled view. A recycled view
				// already carries its ViewHolder as its tag.
				if (convertView == null)
				{
					convertView = inflater.inflate(layoutResId, null, false);
					viewHolder = new ViewHolder();
					viewHolder.authorView = convertView
							.findViewById(R.id.conversationauthor);
					viewHolder.timeView = convertView
							.findViewById(R.id.conversationtime);
					viewHolder.titleView = convertView
							.findViewById(R.id.conversationtitle);
					viewHolder.contentView = convertView
							.findViewById(R.id.shortcontent);
					viewHolder.avatarView = convertView.findViewById(R.id.usericon);
					convertView.setTag(viewHolder);
				}
				else
				{
					viewHolder = (ViewHolder) convertView.getTag();
				}

				/* Setting up item view */
				ForumConversation item = conversations.get(position);

				/* Setting up avatar, author name */
				String userIconUrl = null;
				String authorName = null;
				// participants maps an author to a map holding "icon_url" as a String and
				// "username" as a byte[]. The byte[] is decoded with the platform's default
				// charset.
				if (item.participants != null)
				{
					if (item.participants.containsKey(item.author))
					{
						HashMap<String, Object> authorNameAndIcon = (HashMap<String, Object>) item.participants.get(item.author);
						if (authorNameAndIcon.containsKey("icon_url"))
						{
							userIconUrl = (String) authorNameAndIcon.get("icon_url");
						}
						if (authorNameAndIcon.containsKey("username"))
						{
							authorName = new String((byte[]) authorNameAndIcon.get("username"));
						}
					}
				}

				// Set on every row, so a recycled row never keeps the previous row's avatar.
				if (userIconUrl != null && userIconUrl.length() > 0)
				{
					Uri uri = Uri.parse(userIconUrl);
					DraweeController controller = Fresco.newDraweeControllerBuilder()
							.setUri(uri)
							.setAutoPlayAnimations(true)
							.setOldController(viewHolder.avatarView.getController())
							.build();
					// set the controller to the avatar image view
					viewHolder.avatarView.setController(controller);
				}
				else
				{
					if (applicationContext.themeManager.isDarkTheme())
					{
						viewHolder.avatarView
								.setImageResource(R.drawable.default_avatar_dark);
					}
					else
					{
						viewHolder.avatarView
								.setImageResource(R.drawable.default_avatar_light);
					}
				}

				// Falls back to the raw author value when no username was found.
				String showName = authorName;
				if (showName == null)
				{
					showName = item.author;
				}
				viewHolder.authorView.setText(showName);

				// A date from today shows only the time; any other date shows the date. Both use
				// the device's default time zone.
				Date created = item.date;
				if (created != null)
				{
					viewHolder.timeView.setVisibility(View.VISIBLE);
					if (DateFormatUtils.isSameDay(created, new Date()))
					{
						viewHolder.timeView.setText(DateFormatUtils.formatTime(applicationContext, created, TimeZone.getDefault()));
					}
					else
					{
						viewHolder.timeView.setText(DateFormatUtils.formatDate(applicationContext, created, TimeZone.getDefault()));
					}
				}
				else
				{
					// An empty string clears the time a recycled row may still show.
					viewHolder.timeView.setVisibility(View.VISIBLE);
					viewHolder.timeView.setText("");
				}

				if (applicationContext.themeManager.isDarkTheme())
				{
					viewHolder.titleView.setTextColor(applicationContext.getResources()
							.getColor(R.color.theme_dark_title));
					viewHolder.timeView.setTextColor(applicationContext.getResources()
							.getColor(R.color.theme_dark_footer));
					viewHolder.authorView.setTextColor(applicationContext.getResources()
							.getColor(R.color.theme_dark_footer));
					viewHolder.contentView.setTextColor(applicationContext.getResources()
							.getColor(R.color.theme_dark_footer));
				}
				else
				{
					viewHolder.titleView.setTextColor(applicationContext.getResources()
							.getColor(R.color.theme_light_title));
					viewHolder.timeView.setTextColor(applicationContext.getResources()
							.getColor(R.color.theme_light_footer));
					viewHolder.authorView.setTextColor(applicationContext.getResources()
							.getColor(R.color.theme_light_footer));
					viewHolder.contentView.setTextColor(applicationContext.getResources()
							.getColor(R.color.theme_light_footer));
				}

				// The title row is hidden when the title is null or empty.
				if (item.title != null && item.title.length() > 0)
				{
					viewHolder.titleView.setVisibility(View.VISIBLE);
					viewHolder.titleView.setText(item.title);
				}
				else
				{
					viewHolder.titleView.setVisibility(View.GONE);
				}
			}
			catch (Exception ex)
			{
				// Any error is logged, and the row is returned as far as it was filled in.
				Logger.error(ex);
			}

			return convertView;
		}
	}

	/**
	 * Holds a row's looked-up child views, stored as the row's tag so lookups happen once per
	 * inflated row.
	 */
	public class ViewHolder
	{
		public TextView titleView;
		public TextView contentView;
		public TextView authorView;
		public TextView timeView;
		public SimpleDraweeView avatarView;
	}

	public class ProgressHideListener implements Animation.AnimationListener
	{
		public ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar)
		{
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Setting GONE at the end of the fade keeps the bar hidden once the animation stops.
			this.progressBar.setVisibility(View.GONE);

		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}

	}

	/**
	 * Implemented by the host activity. It receives the module id and the id of the tapped
	 * conversation.
	 */
	public interface OnConversationSelectedListener
	{
		public void onConversationSelected(Long moduleId, String conversationId);
	}
}
