package app.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.AppEnums.ForumListMode;
import com.appyet.context.ApplicationContext;
import com.france.press.fr.R;

import java.util.List;

import model.ForumData;
import support.BackgroundTask;
import util.ErrorLogger;

/**
 * Lists one level of a module's forums (arguments ModuleId, and ForumId for a level below the
 * root). A forum with sub-forums opens the next level, a leaf opens its topics; both replace
 * forum_browse_root_frame in the parent fragment, on its back stack.
 */
public class ForumBrowseFragment extends Fragment {
    private ApplicationContext appContext;
    private long moduleId;
    private String forumId;
    private ListView listView;
    private TextView emptyView;
    private ForumAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId", ForumData.ROOT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The conversation box's layout holds just what a list of forums needs: list, empty, progress
        View view = inflater.inflate(R.layout.forum_conversation_box, container, false);
        view.setBackgroundColor(getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        listView.setOnItemClickListener((parent, row, position, id) -> openForum(adapter.getItem(position)));
        if (adapter == null) {
            new LoadForumsTask().execute();
        } else {
            view.findViewById(R.id.progress).setVisibility(View.GONE);
            listView.setAdapter(adapter);
        }
    }

    private void openForum(ForumData forum) {
        try {
            Fragment fragment;
            Bundle args = new Bundle();
            if (forum.subOnly || !appContext.forumManager.getForums(moduleId, forum.forumId).isEmpty()) {
                fragment = new ForumBrowseFragment();
                args.putLong("ModuleId", moduleId);
                args.putString("ForumId", forum.forumId);
            } else {
                fragment = new ForumTopicFragment();
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putString("ARG_FORUM_ID", forum.forumId);
                args.putSerializable("ARG_DISPLAY_MODE", ForumListMode.Browse);
            }
            fragment.setArguments(args);
            String tag = fragment.getClass().getSimpleName();
            FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
            ft.replace(R.id.forum_browse_root_frame, fragment, tag);
            ft.addToBackStack(tag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private class LoadForumsTask extends BackgroundTask<Void, Void, List<ForumData>> {
        @Override
        public List<ForumData> doInBackground(Void... params) {
            try {
                return appContext.forumManager.getForums(moduleId, forumId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(List<ForumData> forums) {
            if (!isAdded() || getView() == null)
                return;
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            if (forums == null)
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            else
                listView.setAdapter(adapter = new ForumAdapter(forums));
            emptyView.setVisibility(forums == null || forums.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private class ForumAdapter extends ArrayAdapter<ForumData> {
        ForumAdapter(List<ForumData> forums) {
            super(appContext, 0, forums);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            boolean dark = appContext.themeManager.isDarkTheme();
            if (view == null)
                view = LayoutInflater.from(appContext).inflate(dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
            int color = getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title);
            TextView title = view.findViewById(R.id.title);
            title.setText(getItem(position).name);
            title.setTextColor(color);
            ((ImageView) view.findViewById(R.id.icon)).setColorFilter(color);
            return view;
        }
    }
}
