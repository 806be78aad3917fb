/*
 * Hosts a search-mode topic list that fills the window, titled with the query, and hands topic
 * taps on to MainActivity's static openTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.activity.MainActivity;
import com.appyet.context.AppEnums.ForumListMode;

import app.forum.ForumTopicFragment;

/** Lists the topics that match ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.ForumNavigationListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // Only on first creation; after recreation the fragment manager restores the fragment it
        // already holds, and adding another would stack a second list.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // A missing module id falls back to 0.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", getIntent().getStringExtra("ARG_SEARCH_QUERY"));
            args.putSerializable("ARG_DISPLAY_MODE", ForumListMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void openTopic(Long moduleId, String forumId, String topicId) {
        MainActivity.openTopic(this, moduleId, forumId, topicId);
    }
}
