/*
 * Wraps a list of Conversation records that are fetched together.
 */
package model;

import java.util.List;

public class ConversationList {
    public List<Conversation> conversations;
}
