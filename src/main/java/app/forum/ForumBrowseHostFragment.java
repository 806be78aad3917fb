/*
 * Inflates a root layout with a frame, then places a ForumBrowseFragment in that frame through the
 * child fragment manager and passes on the module id this host was given. onCreateView reads the
 * id from the arguments before onActivityCreated posts the insertion, so the child always gets a
 * value that has been set. onResume marks this host as the visible fragment by giving MainActivity
 * a new ActiveFragmentHandler.
 */
package app.forum;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.ActiveFragmentHandler;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.france.press.fr.R;

import util.ErrorLogger;

/**
 * Hosts ForumBrowseFragment as a child fragment.
 */
public class ForumBrowseHostFragment extends Fragment {
    public ApplicationContext appContext;
    /**
     * Forum module id from the "ModuleId" argument, forwarded unchanged to the child fragment
     * under the same key.
     */
    public long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		try
		{
			    // Adds the child fragment once, unless it is already attached
			    new Handler().postDelayed(new Runnable() {
			        @Override
			        public void run() {
			        	// The runnable runs on a later pass of the main loop. By then the fragment
			        	// may be detached, and getChildFragmentManager would throw.
			        	if (!isAdded())
			        		return;
			        	
		    			// After re-creation the child manager restores the earlier child under
		    			// this tag, so looking it up first keeps a second copy out of the frame.
		    			Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
		    	        if (fragment == null)
		    	        {
		    	        	fragment = new ForumBrowseFragment();
		    	            final Bundle bundle = new Bundle();
		    	            bundle.putLong("ModuleId", moduleId);
		    			    fragment.setArguments(bundle);
		    			    fragment.setRetainInstance(true);
			    	        FragmentTransaction sft = getChildFragmentManager().beginTransaction();
			    	        sft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
			    	        sft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			    	        sft.commit();
		    	        }
			        }
			    }, 0);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read here, before onActivityCreated posts the insertion. The arguments must carry
		// "ModuleId", otherwise getArguments() is null and this line throws.
		this.moduleId = this.getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		try{
			this.setMenuVisibility(true);
			MainActivity activity = (MainActivity)getActivity();
			activity.setActiveFragmentHandler(new ActiveFragmentHandler(activity, this));
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
}
