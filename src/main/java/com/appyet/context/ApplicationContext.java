/*
 * Builds every manager in onCreate and answers settings lookups. The inner managers read the
 * default SharedPreferences through the outer app on each call and fall back to resources, so
 * nothing is cached and a stored value takes effect on the next read. The static classes only hold
 * plain mutable state.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.appyet.context.AppEnums.ScreenName;
import com.appyet.data.Module;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.france.press.fr.R;

import api.ForumManager;
import model.Conversation;
import model.ForumAccount;
import model.ForumListItem;

/**
 * The app: creates its managers once and reads its settings (res/values/settings.xml), each of
 * which the default SharedPreferences can override under the same name.
 */
public class ApplicationContext extends Application {
    /** The app's one forum module. */
    public static final long FORUM_MODULE_ID = 1;

    public DataManager dataManager;
    public ForumManager forumManager;
    public ThemeManager themeManager;
    public ForumSession forumSession;
    public LayoutSettings layoutSettings;
    public ScreenTracker screenTracker;
    public KeyProvider keyProvider;
    public ToolbarObserver toolbarObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be initialised before any of its views is inflated, so it comes first.
        Fresco.initialize(this);
        dataManager = new DataManager();
        // ForumManager takes the DataManager, so dataManager has to be built before it.
        forumManager = new ForumManager(dataManager);
        themeManager = new ThemeManager();
        forumSession = new ForumSession();
        layoutSettings = new LayoutSettings();
        screenTracker = new ScreenTracker();
        keyProvider = new KeyProvider();
        toolbarObserver = new ToolbarObserver();
    }

    /** The fragments start screens from here, outside any activity, so each goes in a new task. */
    @Override
    public void startActivity(Intent intent) {
        // Starting an activity from the application context without this flag throws on Android.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    /**
     * Fetched on every call, so a value written to the defaults, as the tests write forum_url,
     * applies to the next lookup.
     */
    private SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * A stored string under name wins; otherwise the string resource defaultRes is returned.
     */
    private String getSetting(String name, int defaultRes) {
        return settings().getString(name, getString(defaultRes));
    }

    public class DataManager {
        /**
         * A fresh Module on each call, carrying the given id and the current forum_url setting.
         */
        public Module getModule(long id) {
            return new Module(id, getSetting("forum_url", R.string.forum_url));
        }
    }

    public class ThemeManager {
        public boolean isDarkTheme() {
            // A stored boolean dark_theme overrides the R.bool.dark_theme resource.
            return settings().getBoolean("dark_theme", getResources().getBoolean(R.bool.dark_theme));
        }

        public ThemeConfig getThemeConfig() {
            // A new config each call; the colours stay as unparsed strings.
            ThemeConfig config = new ThemeConfig();
            config.ActionBarBgColor = getSetting("action_bar_bg_color", R.string.action_bar_bg_color);
            config.FloatActionButtonBgColor = getSetting("float_action_button_bg_color", R.string.float_action_button_bg_color);
            return config;
        }
    }

    public static class ThemeConfig {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public class LayoutSettings {
        /** 1: search in the menu; 2: the search field in the app bar. */
        public int getSearchBarMode() {
            // Stored as an int preference, with the integer resource as fallback.
            return settings().getInt("search_bar_mode", getResources().getInteger(R.integer.search_bar_mode));
        }
    }

    public class KeyProvider {
        public String getAppKey(ForumAccount account) {
            return getSetting("api_app_key", R.string.api_app_key);
        }

        public String getSecretKey(ForumAccount account) {
            return getSetting("api_secret_key", R.string.api_secret_key);
        }
    }

    /** What the user has picked: the topic and the conversation last opened. */
    public static class ForumSession {
        /**
         * Both stay null until assigned; the tests read currentItem.topicId after a topic row is
         * tapped.
         */
        public ForumListItem currentItem;
        public Conversation currentConversation;
    }

    public static class ScreenTracker {
        public ScreenName currentScreen;

        public void setCurrentScreen(ScreenName screen) {
            currentScreen = screen;
        }
    }

    public static class ToolbarObserver {
        /**
         * Starts true, so the toolbar counts as shown until onToolbarHidden is called.
         */
        public boolean toolbarShown = true;

        public void onToolbarHidden() {
            toolbarShown = false;
        }

        public void onToolbarShown() {
            toolbarShown = true;
        }
    }
}
