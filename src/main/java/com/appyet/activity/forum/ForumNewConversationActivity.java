package com.appyet.activity.forum;

import com.france.press.fr.R;

/** Starts a conversation with the recipients (user names, split by commas). */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected int getLayout() {
        return R.layout.forum_new_conversation;
    }

    @Override
    protected Request prepare() {
        String recipients = text(R.id.recipient);
        String subject = text(R.id.subject);
        String body = text(R.id.body);
        return () -> appContext.forumManager.newConversation(moduleId, recipients, subject, body);
    }
}
