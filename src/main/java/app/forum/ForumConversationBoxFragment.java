/*
 * Shows one forum module's conversations as a list that loads one page at a time, with a spacer
 * header under the toolbar and a loading footer while more pages may exist. onActivityCreated
 * builds the list and starts the first LoadConversationsTask. The task fetches page currentPage +
 * 1 off the main thread, and its onPostExecute appends the rows through ConversationAdapter,
 * updates hasMore and switches between the list and the empty view. Scrolling to the end, the
 * refresh menu item and a qualifying onActivityResult each start a new task, and the last two
 * first reset the paging fields. Tapping a row stores that conversation in the app's forum session
 * and reports it to the host activity.
 */
package app.forum;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.france.press.fr.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import model.Conversation;
import model.ConversationList;
import model.ForumAccount;
import util.ColorParser;
import util.DateFormatter;
import util.DisplayUtils;
import util.ErrorLogger;
import api.ApiCall.ApiResponse;
import support.BackgroundTask;
import support.MenuIconUtils;

public class ForumConversationBoxFragment extends Fragment {
	/**
	 * Application object, set in onCreate and used for the forum manager, the theme manager and
	 * the session.
	 */
	public ApplicationContext appContext;
	/**
	 * The host activity. onAttach refuses any activity that does not implement the interface.
	 */
	public OnConversationSelectedListener listener;
	public ConversationAdapter adapter;
	public LoadConversationsTask loadTask;
	public ListView listView;
	public TextView emptyView;
	public View footerView;
	public long moduleId;
	public ForumAccount user;
	/**
	 * Index of the last page loaded. -1 means none, so the next request asks for page 0.
	 */
	public int currentPage = -1;
	/**
	 * Requested page size. A page shorter than this is taken as the last one.
	 */
	public int pageSize = 20;
	/**
	 * Stops scroll-triggered loads once a short page arrives. Refresh and onActivityResult set it
	 * back to true.
	 */
	public boolean hasMore = true;
	public boolean loading = false;	
	
	public ForumConversationBoxFragment() {
	}

    /**
     * Resolves the theme's actionBarSize into pixels. The result is -1 when the attribute cannot
     * be read, and the TypedArray is recycled because it is pooled.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        int[] attribute = new int[] {R.attr.actionBarSize};
        TypedArray array = getActivity().obtainStyledAttributes(tv.data, attribute);
        actionBarHeight = array.getDimensionPixelSize(0, -1);    
        array.recycle();

        return actionBarHeight;
    }
    
	/**
	 * Loads the next page. Only one task runs at a time, because each caller first checks that
	 * loadTask is null or FINISHED.
	 */
	public class LoadConversationsTask extends BackgroundTask<Void, Void, ApiResponse<ConversationList>> {
        @Override
        public void onPreExecute() {
        	emptyView.setVisibility(View.GONE);
        	ForumConversationBoxFragment.this.showProgressBar();
        }
        
        @Override
        public ApiResponse<ConversationList> doInBackground(Void... params) {
            try
            {
        		// Worked example: the first run has currentPage -1 and asks for page 0.
        		// onPostExecute raises currentPage to 0, so the next run asks for page 1.
        		int page = currentPage + 1;
          	    return appContext.forumManager.getConversations(moduleId, page, pageSize);
            }
            catch (Exception ex)
            {
            	ErrorLogger.log(ex);
            }
            // A null result sends onPostExecute down the error branch, which shows the empty view
            // and the standard error toast.
            return null;
        }

        @Override
        public void onPostExecute(ApiResponse<ConversationList> result) {
        	// The task can finish after the fragment was removed, when getString and the views
        	// would no longer be usable.
        	if (!isAdded())
        		return;
        	
        	if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0)
        	{
        		// Advanced only on success, so a failed page is requested again by the next load.
        		currentPage++;
        		if (adapter == null)
        		{
        	        // The first page's list becomes the adapter's backing list. Later pages are
        	        // appended to that same list.
        	        if (appContext.themeManager.isDarkTheme())
    		        	adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
    		        else
    		        	adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
            		listView.setAdapter(adapter);
        		}
        		else
        		{
        			adapter.addAll(result.data.conversations);
        			// Sets the adapter again if the list view lost it, which can happen after the
        			// view was rebuilt.
        			if (listView.getAdapter() == null)
        				listView.setAdapter(adapter);
        		}
        		// Example: with pageSize 20, a page of 13 rows ends paging and removes the footer.
        		// A page of exactly 20 keeps the footer, so one more request is made.
        		if (result.data.conversations.size() < pageSize)
        			hasMore = false;
        		
        		if (!hasMore)
        			listView.removeFooterView(footerView);
        		
        		if (adapter == null || adapter.getCount() == 0){
        			listView.setVisibility(View.GONE);
        			emptyView.setVisibility(View.VISIBLE);
        		} else {
        			listView.setVisibility(View.VISIBLE);
        			emptyView.setVisibility(View.GONE);        			
        		}
        		
        		// After the first page, the list scrolls to just below the spacer header.
        		if (currentPage == 0)
        	        listView.setSelectionAfterHeaderView();    
        		
        		loading = false;
        		
        		ForumConversationBoxFragment.this.fadeOutProgressBar();
        	}
        	else
        	{
        		listView.setVisibility(View.GONE);
    			emptyView.setVisibility(View.VISIBLE);
        		String msg = null;
        		// A non-empty server message is shown. Otherwise the generic error string is used.
        		if (result != null && result.message != null && result.message.length() > 0)
        			msg = result.message;
        		else
        			msg = getString(R.string.standard_error_message);
        		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        	}
        	ForumConversationBoxFragment.this.fadeOutProgressBar();
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        	
        }
	}
	
    /**
     * Child views of a row, cached in the row's tag so that recycled rows skip findViewById.
     */
    public class ConversationViewHolder {
    	public TextView author;
    	public TextView title;
    	public TextView shortContent;
    	public TextView time;
        public SimpleDraweeView avatar;
    }

	/**
	 * Binds conversations to rows. The resource id given to super is not used for inflation.
	 * getView inflates layoutRes, the card layout the caller chose for the theme.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {
		public ApplicationContext appContext;
		/**
		 * The same list as the one given to super, so addAll and clear on the adapter also change
		 * it.
		 */
		public List<Conversation> items;
		public int layoutRes;
		public LayoutInflater inflater;

		public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> conversations, int layoutRes) {
			super(context, textViewResourceId, conversations);
			this.appContext = (ApplicationContext)context.getApplicationContext();
			this.items = conversations;
			this.layoutRes = layoutRes;
			this.inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ConversationViewHolder holder;
		        if (convertView == null) {
		            convertView = inflater.inflate(layoutRes, null, false);
		            holder = new ConversationViewHolder();
		            holder.author = convertView.findViewById(R.id.conversationauthor);
                    holder.time = convertView.findViewById(R.id.conversationtime);
                    holder.title = convertView.findViewById(R.id.conversationtitle);
                    holder.shortContent = convertView.findViewById(R.id.shortcontent);
                    holder.avatar = convertView.findViewById(R.id.usericon);
		            convertView.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) convertView.getTag();
                }

		        Conversation item = items.get(position);
		        String participantName = null;
		        String participantAvatar = null;
		        if (item.participants != null)
		        {
		        	// The participants map is keyed by author. The entry is a raw map whose
		        	// "icon_url" holds a string and whose "username" holds bytes, which are
		        	// decoded with the platform default charset.
		        	if (item.participants.containsKey(item.author)){
                        @SuppressWarnings("rawtypes")
                        HashMap participant = (HashMap) item.participants.get(item.author);
                        if (participant.containsKey("icon_url"))
                            participantAvatar = (String)participant.get("icon_url");
                        if (participant.containsKey("username"))
                            participantName = new String((byte[])participant.get("username"));
                    }
		        }

		        	// With no participant avatar the theme's default is set, so a recycled row does
		        	// not keep another conversation's picture.
		        	if (participantAvatar != null && participantAvatar.length() > 0)
			        {
						Uri uri = Uri.parse(participantAvatar);
			        	// Passing the old controller lets Fresco reuse it for a recycled row.
			        	// Animated avatars start playing by themselves.
			        	DraweeController dc = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(holder.avatar.getController()).build();
			        	holder.avatar.setController(dc);
			        }
			        else
			        {
			        	if (appContext.themeManager.isDarkTheme())
		                    holder.avatar.setImageResource(R.drawable.default_avatar_dark);
		                else
		                	holder.avatar.setImageResource(R.drawable.default_avatar_light);
			        }

                // Falls back to the author field when no participant name was found.
                String author = participantName == null ? item.author : participantName;
                holder.author.setText(author);
                Date dt = item.time;
                if (dt != null)
                 {
                    holder.time.setVisibility(View.VISIBLE);
                    // Today's messages show only the time; older ones show only the date. Both use
                    // the device time zone.
                    if (DateFormatter.isSameDay(dt, new Date()))
                        holder.time.setText(DateFormatter.formatTime(this.appContext, dt, TimeZone.getDefault()));
                    else
                        holder.time.setText(DateFormatter.formatDate(this.appContext, dt, TimeZone.getDefault()));
                } else {
                    holder.time.setVisibility(View.VISIBLE);
                    // The text is cleared so that a recycled row does not keep the previous
                    // conversation's time.
                    holder.time.setText("");
                }
		        
		        
		        // Colours are set on every bind instead of only at inflation. A row is therefore
		        // always coloured for the current theme.
		        if (appContext.themeManager.isDarkTheme())
		        {
        	 		holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
			    	holder.time.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
			    	holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
			    	holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
		        }
		        else
		        {
        	 		holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
			    	holder.time.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
			    	holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
			    	holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
		        }
		        
		        // A missing or empty title hides the view, so the row shrinks instead of leaving a
		        // blank line.
		        if (item.title != null && item.title.length() > 0)
		        {
		        	holder.title.setVisibility(View.VISIBLE);
		        	holder.title.setText(item.title);
		        }
		        else
		        	holder.title.setVisibility(View.GONE);
			} catch (Exception ex) {
				// A failing row is logged and returned as it is, possibly half bound, so that the
				// list itself keeps working.
				ErrorLogger.log(ex);
			}
			return convertView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Needed for onCreateOptionsMenu to be called for this fragment.
    	setHasOptionsMenu(true); 
        appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			// Fails at attach time instead of at the first tap on a row.
			throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout parameters from the XML are not applied.
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final View view = getView();
		try {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
	    	activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    	activity.getSupportActionBar().setHomeButtonEnabled(true);

            // The module id comes from "ARG_MODULE_ID", and the sign-in account is looked up for
            // it.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            user = appContext.forumManager.getAccount(moduleId);

	    	emptyView = view.findViewById(R.id.empty);
	    	emptyView.setVisibility(View.GONE);
	        if (appContext.themeManager.isDarkTheme())
	        	emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
	        else
	        	emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
	        listView = view.findViewById(R.id.list);
	        listView.setVisibility(View.GONE);
	        // Header spacer so the list starts below the toolbar
	        View paddingView = new View(getActivity());
	        // Height is the action bar height plus 2dp, so the first row clears the overlaid
	        // toolbar. Because the spacer is a header, every adapter index is shifted by one in
	        // the list.
	        paddingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2.0f)));
	        paddingView.setMinimumHeight(getActionBarHeight());
	        paddingView.setClickable(true);
	        listView.addHeaderView(paddingView);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// The loading footer has no conversation behind it.
					if (adapterView.getItemAtPosition(position) != null)
						openConversation(position);
				}
	        });
	
	        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView absListView, int i) {
				}
	
				@Override
				public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (!hasMore)
						return;
					
							// Load the next page once the last item is visible
							if (visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
								// Requires an earlier task that has finished. The scroll listener
								// therefore never starts the first load and never overlaps a
								// running one.
								if (!loading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED){
									loadTask = new LoadConversationsTask();
									loadTask.execute();
								}
							}
				}
			});
	        
			// The footer is added only while more pages may exist. onPostExecute removes it after
			// the last page.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}
    
			// A non-null task means this fragment object outlived its previous view. The loaded
			// adapter is reattached instead of fetching again. If that task is still running, its
			// onPostExecute sets up the list.
			if (loadTask != null)
			{
    			if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
    			{
    				if (adapter != null)
    				{
	    				if (adapter.getCount() > 0)
	    				{
				    		listView.setAdapter(adapter);		    		
				    		listView.setVisibility(View.VISIBLE);
				    		emptyView.setVisibility(View.GONE);
	    				}
				    	else
				    	{
				    		listView.setAdapter(adapter);		    		
				    		listView.setVisibility(View.GONE);
				    		emptyView.setVisibility(View.VISIBLE);
				    	}
    				}
    				else
    		    	{
    		    		listView.setAdapter(adapter);		    		
    		    		listView.setVisibility(View.GONE);
    		    		emptyView.setVisibility(View.VISIBLE);
    		    	}
    			}
			}
            else
            {
                // First creation of this fragment object: the first page is loaded.
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Called with the list position, which counts the header. Example: the first conversation sits
	 * at position 1 and maps to adapter index 0.
	 */
	public final void openConversation(int position) {
		// Position 0 is the header spacer
		Conversation item = adapter.getItem(position - 1);
    	// The conversation is stored in the session before the listener runs, so whatever the
    	// listener opens can read it.
    	appContext.forumSession.currentConversation = item;
		listener.onConversationSelected(moduleId, item.id);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 8 is the one used when starting ForumNewConversationActivity. With result
		// code 1, the list is reloaded from page 0.
		if (requestCode == 8
				&& resultCode == 1) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
            currentPage = -1;
            hasMore = true;

            loadTask = new LoadConversationsTask();
            loadTask.execute();
		}
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem refreshBtn = menu.findItem(R.id.menu_refresh);
            MenuItem createConversationBtn = menu.findItem(R.id.menu_new_conversation);

            // A white foreground means the action bar needs white icons. Every other foreground
            // gets grey600.
            if (ColorParser.getForegroundColor(this.appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshBtn.setIcon(R.drawable.refresh);
                MenuIconUtils.tintIcon(appContext, refreshBtn, R.color.white);

                createConversationBtn.setIcon(R.drawable.pencil_outline);
                MenuIconUtils.tintIcon(appContext, createConversationBtn, R.color.white);
            }
            else {
                refreshBtn.setIcon(R.drawable.refresh);
                MenuIconUtils.tintIcon(appContext, refreshBtn, R.color.grey600);

                createConversationBtn.setIcon(R.drawable.pencil_outline);
                MenuIconUtils.tintIcon(appContext, createConversationBtn, R.color.grey600);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		MenuItem refreshBtn = menu.findItem(R.id.menu_refresh);
		// The refresh item is enabled again each time the menu is prepared.
		refreshBtn.setEnabled(true);
		
		super.onPrepareOptionsMenu(menu);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Refresh is ignored while a load is running, so two tasks never share the paging
			// fields.
			boolean canRefresh = loadTask == null;
			if (!canRefresh)
				canRefresh = loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED;
			if (canRefresh)
			{
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
                // Back to "no page loaded", so the new task asks for page 0 and the first page is
                // rebuilt into the cleared adapter.
                currentPage = -1;
                hasMore = true;

                loadTask = new LoadConversationsTask();
                loadTask.execute();
			}
			break;
		case R.id.menu_new_conversation:
	    	// Without a signed-in account, the sign-in screen opens instead. It is started from
	    	// the application context and returns no result.
	    	if (!user.isSignedIn())
	    	{
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);
	    	}
	    	else
	    	{
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				// Started through the activity with request code 8, which onActivityResult checks.
				getActivity().startActivityForResult(intent, 8);
	    	}
			break;
		}
		// Super's result is returned for every item, including the two handled here.
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setMenuVisibility(true);
	}

	/**
	 * Implemented by the host activity. It receives the module id and the selected conversation's
	 * id.
	 */
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

    /**
     * A view animation does not change visibility by itself. Hiding the bar when the fade ends
     * keeps it from reappearing afterwards.
     */
    public class ProgressFadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressFadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    public final void showProgressBar() {
        try {
            // Throws when the view is gone, in which case the error is only logged.
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    public final void fadeOutProgressBar() {
        try {
            // Unlike showProgressBar, this checks for a missing view, because it runs from the
            // task's completion, which may come after the view is destroyed.
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);

                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animation.setAnimationListener(new ProgressFadeOutListener(progressBar));
                progressBar.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

	
}
