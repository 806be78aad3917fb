/*
 * Reads the subject and body from the form when prepare runs and returns a deferred request; the
 * forum call itself is made only when that request is run.
 */
package com.appyet.activity.forum;

import com.france.press.fr.R;

/** Posts a new topic in the forum ARG_FORUM_ID. */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected int getLayout() {
        return R.layout.forum_new_topic;
    }

    @Override
    protected Request prepare() {
        // A missing extra gives a null forumId, which is passed on unchanged.
        String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        String subject = text(R.id.subject);
        String body = text(R.id.body);
        return () -> appContext.forumManager.newTopic(moduleId, forumId, subject, body);
    }
}
