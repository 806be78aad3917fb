package com.appyet.activity.forum;

import com.france.press.fr.R;

/** Signs the module's account in; later calls run as that user. */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected int getLayout() {
        return R.layout.forum_sign_in;
    }

    @Override
    protected Request prepare() {
        String userName = text(R.id.user_name);
        String password = text(R.id.password);
        return () -> appContext.forumManager.signIn(moduleId, userName, password);
    }
}
