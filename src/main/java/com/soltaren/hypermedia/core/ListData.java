/*
 * Plain row record the engine fills; the text fields start as empty strings rather than null, so a
 * field the engine leaves unset reads as blank text.
 */
package com.soltaren.hypermedia.core;

/**
 * One row of the memo list or the search list as the engine hands it out. A memo row has its
 * memo text in tv1, the text it is attached to in tv2 and the page's name in tv3. A search row
 * has the text of the page that holds the hit in tv4 and the hit's index in that text in tv5.
 */
public class ListData {
    public String tv1 = "";
    public String tv2 = "";
    public String tv3 = "";
    public String tv4 = "";
    public int tv5;
}
