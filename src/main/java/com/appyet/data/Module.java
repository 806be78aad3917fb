package com.appyet.data;

/** A part of the app; the forum module names the forum's address. */
public class Module {
    public long id;
    public String forumUrl;

    public Module(long id, String forumUrl) {
        this.id = id;
        this.forumUrl = forumUrl;
    }
}
