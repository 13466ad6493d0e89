/*
 * Plain request record; the engine fills type and id.
 */
package com.soltaren.hypermedia.core;

/**
 * A request of the engine to open (type 0) or close (type 1) the text box with the given id.
 */
public class TextEditObjectOperation {
    public int type;
    public long id;
}
