/*
 * Plain public-field record with no constructor or checks; which fields matter depends on type and
 * appObjectType.
 */
package com.soltaren.hypermedia.core;

/**
 * A request of the engine to add (type 1) or remove (any other type) the app object with the
 * given id. An added object is an image (appObjectType 0, stringData a file in the content folder)
 * or a web view (stringData a URL for mode 0, else HTML markup).
 */
public class AppObjectOperation {
    public int type;
    public int appObjectType;
    public long id;
    public int mode;
    public String stringData;
}
