/*
 * Holds one public conversation's server id and display name, both initially empty.
 */
package com.pelvora.Chatterly.Database;

@SuppressWarnings("UnusedDeclaration")
public class PublicConversation {

    public String serverId = "", name = "";
}
