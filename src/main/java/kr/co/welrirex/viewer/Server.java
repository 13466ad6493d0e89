/*
 * Holds one fixed address, the location of an XML contents list.
 */
package kr.co.welrirex.viewer;

public class Server {
    public static final String URL = "http://contents.example/list/contentslist_demo.xml";
}
