/*
 * Style record for a text box; if the engine sets nothing, the text is 14-point, not bold and not
 * italic.
 */
package com.soltaren.hypermedia.core;

/**
 * How the engine wants a text box's text drawn: its size in points, bold and italic.
 */
public class TextEditObjectInfo {
    public float pointSize = 14;
    public boolean bold;
    public boolean italic;
}
