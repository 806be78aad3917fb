package model;

import java.util.Date;
import java.util.HashMap;

/** A private conversation. participants is keyed by the author value; each entry holds "username" (bytes) and "icon_url". */
public class Conversation {
    public String id;
    public String title;
    public String author;
    public Date time;
    public HashMap<String, Object> participants;
}
