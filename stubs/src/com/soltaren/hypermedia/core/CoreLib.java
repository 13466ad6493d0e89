package com.soltaren.hypermedia.core;

import com.soltaren.hypermedia.data.SceneCorrectMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * STAND-IN for the native hypermedia engine, which is not to be had. It has the static methods
 * the player calls, reads a document in the small text form below, keeps the reader's state
 * (page and scene, bookmarks, memos, highlights, search) and renders nothing. What content would
 * make the real engine ask of the player lies in the package fields under "Requests of the
 * content": runs and tests set them to play the content's part, and the player's next tick
 * (checkSupportInfo and the check* calls) takes them. A video (videoFile, a file of the content
 * folder, with videoId, its frame videoX, videoY, videoWidth, videoHeight in content pixels and
 * videoFullScreen) and a sound (soundFile with soundId) are started as the real engine starts
 * them, by calling VideoManager.activate and AudioManager.play from the next tick's update().
 *
 * <h3>Document form (document.dbx or document.st)</h3>
 * UTF-8 text, one statement a line; blank lines and lines starting with '#' are skipped.
 * <pre>
 * hypermedia-document 3      first statement: the form and its version (this engine reads 3)
 * size 1024 768              the content's width and height in pixels (needed)
 * orientation 0              0 landscape, 1 portrait, 2 follows the device (default 0)
 * toolbar bookmarks textsearch aspect contents
 *                            the toolbar buttons the content uses, any of the four (default none)
 * page Cover                 starts a page; the rest of the line is its name (one page at least)
 * scenes 3                   the page's number of scenes (default 1)
 * text Words on the page.    the page's text, searched by search(); more text lines are joined
 *                            to it with a space
 * </pre>
 * loadContent answers "NO_ERROR", or for a version below 3
 * "Could not open file: Object version mismatch", for a version above 3
 * "Could not open file: The content produced in the later version.", and for a missing file,
 * another form or a wrong statement "Could not open file: " and what is wrong.
 * The two int arguments of loadContent and its remote read server are not used here.
 */
public class CoreLib {
    static final int VERSION = 3;

    static class Page {
        String name;
        int scenes = 1;
        String text = "";
    }

    /** A memo (note is its text) or a highlight (color is 0xAARRGGBB) on a text of a scene. */
    static class Mark {
        int page;
        int scene;
        String text;
        String note;
        int color;
    }

    // The open document; documentPath is null while none is open.
    static String documentPath;
    static int width, height, orientation;
    static ArrayList<Page> pages = new ArrayList<Page>();

    // Where the reader is. shownPanel is the engine's own panel on show ("bookmarks", "contents"
    // or "thumbnails"), null when the page shows.
    static int curPage, curScene;
    static String shownPanel;
    static boolean frameChanged;
    static boolean paused;

    // What the reader made. Bookmarks are "page:scene".
    static HashSet<String> bookmarks = new HashSet<String>();
    static ArrayList<Mark> memos = new ArrayList<Mark>();
    static ArrayList<Mark> highlights = new ArrayList<Mark>();
    /** The memo being edited (set by content with supportInfo.isSelectedMemo), -1 for a new one. */
    static int selectedMemo = -1;
    /** Search hits as {page, index in the page's text}; found is {page, index, length} of the hit moved to. */
    static ArrayList<int[]> searchHits = new ArrayList<int[]>();
    static String searchKeyword;
    static int searchCursor = -1;
    static int[] found;

    // Requests of the content
    static SupportInfo supportInfo = new SupportInfo();
    static ArrayList<String> messages = new ArrayList<String>();
    static ArrayList<AppObjectOperation> appObjectOperations = new ArrayList<AppObjectOperation>();
    static HashMap<Long, AppObjectInfo> appObjects = new HashMap<Long, AppObjectInfo>();
    static ArrayList<TextEditObjectOperation> textEditObjectOperations = new ArrayList<TextEditObjectOperation>();
    static HashMap<Long, TextEditObjectInfo> textEditObjects = new HashMap<Long, TextEditObjectInfo>();
    static int textMaxLength;
    static ArrayList<SceneCorrectMessage> sceneCorrectMessages = new ArrayList<SceneCorrectMessage>();
    static int selectedTextPosX, selectedTextPosY;
    // Each pending while its file is not null.
    static long videoId, soundId;
    static String videoFile, soundFile;
    static int videoX, videoY, videoWidth, videoHeight;
    static boolean videoFullScreen;

    // What the player handed to the engine. touches holds "press|move|release pid x y".
    static ArrayList<String> touches = new ArrayList<String>();
    static HashMap<Integer, float[]> pressed = new HashMap<Integer, float[]>();
    static long textEditId = -1;
    static HashMap<Long, String> textEditTexts = new HashMap<Long, String>();
    static String photoFileName;
    static boolean cameraOn;
    static boolean videoStopped;
    static long stoppedVideoId = -1;

    /** Where each document was left (saveMemoryPreviousPage); it opens there again. */
    static HashMap<String, int[]> savedPages = new HashMap<String, int[]>();

    /** A press and release this close together (content pixels) make a tap. */
    static final float TAP_SLOP = 20;

    public static void init() {
        documentPath = null;
        pages = new ArrayList<Page>();
        curPage = 0;
        curScene = 0;
        shownPanel = null;
        frameChanged = false;
        paused = false;
        bookmarks = new HashSet<String>();
        memos = new ArrayList<Mark>();
        highlights = new ArrayList<Mark>();
        selectedMemo = -1;
        searchHits = new ArrayList<int[]>();
        searchKeyword = null;
        searchCursor = -1;
        found = null;
        supportInfo = new SupportInfo();
        messages = new ArrayList<String>();
        appObjectOperations = new ArrayList<AppObjectOperation>();
        appObjects = new HashMap<Long, AppObjectInfo>();
        textEditObjectOperations = new ArrayList<TextEditObjectOperation>();
        textEditObjects = new HashMap<Long, TextEditObjectInfo>();
        textMaxLength = 0;
        sceneCorrectMessages = new ArrayList<SceneCorrectMessage>();
        selectedTextPosX = 0;
        selectedTextPosY = 0;
        videoFile = null;
        soundFile = null;
        touches = new ArrayList<String>();
        pressed = new HashMap<Integer, float[]>();
        textEditId = -1;
        textEditTexts = new HashMap<Long, String>();
        photoFileName = null;
        cameraOn = false;
        videoStopped = false;
        stoppedVideoId = -1;
    }

    public static void uninit() {
        init();
    }

    public static String loadContent(String path, int unused1, int unused2, String remoteReadServer) {
        init();
        ArrayList<Page> newPages = new ArrayList<Page>();
        Page page = null;
        int version = -1;
        int lineNo = 0;
        boolean[] tools = new boolean[4];
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    lineNo++;
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    int space = line.indexOf(' ');
                    String word = space < 0 ? line : line.substring(0, space);
                    String rest = space < 0 ? "" : line.substring(space + 1).trim();
                    if (version < 0) {
                        if (!word.equals("hypermedia-document")) {
                            return "Could not open file: Not a hypermedia document";
                        }
                        version = Integer.parseInt(rest);
                        if (version < VERSION) {
                            return "Could not open file: Object version mismatch";
                        } else if (version > VERSION) {
                            return "Could not open file: The content produced in the later version.";
                        }
                    } else if (word.equals("size")) {
                        String[] size = rest.split("\\s+");
                        width = Integer.parseInt(size[0]);
                        height = Integer.parseInt(size[1]);
                    } else if (word.equals("orientation")) {
                        orientation = Integer.parseInt(rest);
                    } else if (word.equals("toolbar")) {
                        for (String tool : rest.split("\\s+")) {
                            int i = java.util.Arrays.asList("bookmarks", "textsearch", "aspect", "contents").indexOf(tool);
                            if (i < 0) {
                                return "Could not open file: Unknown toolbar button " + tool + " (line " + lineNo + ")";
                            }
                            tools[i] = true;
                        }
                    } else if (word.equals("page")) {
                        page = new Page();
                        page.name = rest;
                        newPages.add(page);
                    } else if (word.equals("scenes") && page != null) {
                        page.scenes = Integer.parseInt(rest);
                    } else if (word.equals("text") && page != null) {
                        page.text = page.text.length() == 0 ? rest : page.text + " " + rest;
                    } else {
                        return "Could not open file: Unknown statement " + word + " (line " + lineNo + ")";
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "Could not open file: " + e.getMessage();
        } catch (RuntimeException e) {
            return "Could not open file: Bad value (line " + lineNo + ")";
        }
        if (version < 0 || width <= 0 || height <= 0 || newPages.isEmpty()) {
            return "Could not open file: No size or no page";
        }
        pages = newPages;
        documentPath = path;
        MTopLayout.toolBarUseMenuSelect(tools[0], tools[1], tools[2], tools[3]);
        int[] saved = savedPages.get(path);
        goTo(saved != null ? saved[0] : 0, saved != null ? saved[1] : 0);
        return "NO_ERROR";
    }

    public static void getContentInfo(ContentInfo info) {
        info.width = width;
        info.height = height;
        info.orientation = orientation;
    }

    /** True when the document open is the one in dir, whose page texts search() reads. */
    public static boolean readTextFeatures(String dir) {
        return documentPath != null && dir != null && new File(documentPath).getParentFile().equals(new File(dir));
    }

    public static void pause() {
        paused = true;
    }

    public static void resume() {
        paused = false;
    }

    public static void saveMemoryPreviousPage() {
        if (documentPath != null) {
            savedPages.put(documentPath, new int[]{curPage, curScene});
        }
    }

    /**
     * One tick of the engine: true when its frame has changed since the last tick. It starts the
     * video and the sound the content asked for.
     */
    public static boolean update() {
        if (paused) {
            return false;
        }
        if (videoFile != null) {
            VideoManager.activate(videoId, videoFile, videoX, videoY, videoWidth, videoHeight, videoFullScreen);
            videoFile = null;
        }
        if (soundFile != null) {
            AudioManager.play(soundId, soundFile);
            soundFile = null;
        }
        boolean changed = frameChanged;
        frameChanged = false;
        return changed;
    }

    /** The engine draws its frame into the current GL context; the stand-in renders nothing. */
    public static void draw(int viewWidth, int viewHeight) {
    }

    /**
     * Hands the player this tick's requests: each request flag goes out once, then is cleared. The
     * messages the content sent go to the broadcast queue.
     */
    public static void checkSupportInfo(SupportInfo info) {
        copyFields(supportInfo, info);
        try {
            for (Field field : SupportInfo.class.getFields()) {
                if (field.getType() == boolean.class && !field.getName().equals("preserveAspectRatio") && !field.getName().equals("showAppLayer")) {
                    field.setBoolean(supportInfo, false);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        for (String message : messages) {
            BroadcastMessageQueue.add(message);
        }
        messages.clear();
    }

    // Pages and scenes

    private static void goTo(int page, int scene) {
        curPage = page;
        curScene = scene;
        shownPanel = null;
        frameChanged = true;
        supportInfo.ispageName = true;
        supportInfo.pageName = pages.get(page).name;
        MTopLayout.callbackHasBookmark(bookmarks.contains(page + ":" + scene));
    }

    public static int getMagazineDocumentTemplateTotalArticles() {
        return pages.size();
    }

    public static int getMagazineDocumentTemplateCurArticle() {
        return curPage;
    }

    public static int getMagazineDocumentTemplateCurScene() {
        return curScene;
    }

    /** The current page's number of scenes. */
    public static int getMagazineDocumentTemplateCurArticlePageCount() {
        return pages.isEmpty() ? 0 : pages.get(curPage).scenes;
    }

    /** The current page's number of scenes. */
    public static int getMagazineDocumentTemplateTotalScenes() {
        return getMagazineDocumentTemplateCurArticlePageCount();
    }

    /** Goes to a scene of a page; a page or scene that does not exist is ignored. */
    public static void magazineDocumentTemplateSceneChangeTo(int page, int scene) {
        if (page >= 0 && page < pages.size() && scene >= 0 && scene < pages.get(page).scenes) {
            goTo(page, scene);
        }
    }

    // Toolbar

    public static void onClickHome() {
        if (!pages.isEmpty()) {
            goTo(0, 0);
        }
    }

    public static void onClickBookmark() {
        if (documentPath == null) {
            return;
        }
        String key = curPage + ":" + curScene;
        boolean on = bookmarks.add(key);
        if (!on) {
            bookmarks.remove(key);
        }
        messages.add(on ? "__bookmarkon" : "__bookmarkoff");
        MTopLayout.callbackHasBookmark(on);
    }

    public static void onClickBookmarkList() {
        showPanel("bookmarks");
    }

    public static void onClickContentsList() {
        showPanel("contents");
    }

    public static void onClickThumbnail() {
        showPanel("thumbnails");
    }

    private static void showPanel(String panel) {
        shownPanel = panel;
        frameChanged = true;
    }

    /** Asks the player to flip between keeping the content's proportions and filling the view. */
    public static void onClickAspect() {
        supportInfo.preserveAspectRatio = !supportInfo.preserveAspectRatio;
        supportInfo.setPreserveAspectRatio = true;
    }

    // Touches, in content coordinates. A tap (press and release close together, not on a playing
    // video) lands on empty space: the stand-in has nothing else to land on.

    public static void pressEvent(int pid, float x, float y, boolean propagate) {
        touches.add("press " + pid + " " + x + " " + y);
        if (propagate) {
            pressed.put(pid, new float[]{x, y});
        }
    }

    public static void moveEvent(int pid, float x, float y) {
        touches.add("move " + pid + " " + x + " " + y);
    }

    public static void releaseEvent(int pid, float x, float y) {
        touches.add("release " + pid + " " + x + " " + y);
        float[] press = pressed.remove(pid);
        if (press != null && Math.abs(x - press[0]) < TAP_SLOP && Math.abs(y - press[1]) < TAP_SLOP) {
            MTopLayout.callbackClickEmptySpace();
        }
    }

    // Selected text, highlights and memos. The selection is supportInfo.strSelectedTextPart.

    public static int getSelectedTextPosX() {
        return selectedTextPosX;
    }

    public static int getSelectedTextPosY() {
        return selectedTextPosY;
    }

    /** Drops the selection and asks the player to close its text popup. */
    public static void clearTextSelect() {
        supportInfo.strSelectedTextPart = "";
        supportInfo.clearSelectedTextPart = true;
    }

    /** Highlights the selection in the colour given (red, green, blue, alpha), in place of an older one. */
    public static void setHighlight(int r, int g, int b, int a) {
        String text = supportInfo.strSelectedTextPart;
        if (text.length() > 0) {
            removeMark(highlights, text);
            Mark mark = newMark(text);
            mark.color = (a << 24) | (r << 16) | (g << 8) | b;
            highlights.add(mark);
            frameChanged = true;
        }
        clearTextSelect();
    }

    public static void removeHighlight() {
        removeMark(highlights, supportInfo.strSelectedTextPart);
        frameChanged = true;
        clearTextSelect();
    }

    public static void clearTempMemo() {
        selectedMemo = -1;
    }

    /** Saves the memo being edited, or a new memo on the selection. */
    public static void setMemo(String note) {
        if (selectedMemo >= 0 && selectedMemo < memos.size()) {
            memos.get(selectedMemo).note = note;
        } else {
            Mark mark = newMark(supportInfo.strSelectedTextPart);
            mark.note = note;
            memos.add(mark);
        }
        selectedMemo = -1;
        frameChanged = true;
        clearTextSelect();
    }

    public static int getMemos() {
        return memos.size();
    }

    public static ListData getMemoListData(ListData data, int index) {
        Mark mark = memos.get(index);
        data.tv1 = mark.note;
        data.tv2 = mark.text;
        data.tv3 = pages.get(mark.page).name;
        return data;
    }

    public static void deleteMemoList(int index) {
        memos.remove(index);
        selectedMemo = -1;
        frameChanged = true;
    }

    public static void gotoMemo(int index) {
        Mark mark = memos.get(index);
        goTo(mark.page, mark.scene);
    }

    private static Mark newMark(String text) {
        Mark mark = new Mark();
        mark.page = curPage;
        mark.scene = curScene;
        mark.text = text;
        return mark;
    }

    private static void removeMark(ArrayList<Mark> marks, String text) {
        for (int i = marks.size() - 1; i >= 0; i--) {
            Mark mark = marks.get(i);
            if (mark.page == curPage && mark.scene == curScene && mark.text.equals(text)) {
                marks.remove(i);
            }
        }
    }

    // Search over the page texts: case as typed, hits in page order, then text order.

    /** Searches anew; the hit moved to is kept while the keyword stays the same. */
    public static int search(String keyword) {
        if (!keyword.equals(searchKeyword)) {
            searchCursor = -1;
        }
        searchKeyword = keyword;
        searchHits.clear();
        if (keyword.length() > 0) {
            for (int p = 0; p < pages.size(); p++) {
                String text = pages.get(p).text;
                for (int i = text.indexOf(keyword); i >= 0; i = text.indexOf(keyword, i + keyword.length())) {
                    searchHits.add(new int[]{p, i});
                }
            }
        }
        return searchHits.size();
    }

    public static ListData getSearchListData(ListData data, int index) {
        int[] hit = searchHits.get(index);
        data.tv4 = pages.get(hit[0]).text;
        data.tv5 = hit[1];
        return data;
    }

    /** Goes to a hit's page and marks the hit (length characters). */
    public static void gotoSearch(int index, int length) {
        if (index >= 0 && index < searchHits.size()) {
            int[] hit = searchHits.get(index);
            searchCursor = index;
            found = new int[]{hit[0], hit[1], length};
            goTo(hit[0], 0);
        }
    }

    /** Goes to the next hit (forward) or the one before, going round at either end. */
    public static void moveToSearch(boolean forward, int length) {
        if (searchHits.isEmpty()) {
            return;
        }
        int index = searchCursor + (forward ? 1 : -1);
        if (index >= searchHits.size()) {
            index = 0;
        } else if (index < 0) {
            index = searchHits.size() - 1;
        }
        gotoSearch(index, length);
    }

    // App objects and text boxes the content asks for

    public static boolean existsAppObjectOperations() {
        return !appObjectOperations.isEmpty();
    }

    public static AppObjectOperation[] checkAppObjectOperations() {
        AppObjectOperation[] operations = appObjectOperations.toArray(new AppObjectOperation[0]);
        appObjectOperations.clear();
        return operations;
    }

    public static void checkAppObjectInfo(long id, AppObjectInfo info) {
        if (appObjects.containsKey(id)) {
            copyFields(appObjects.get(id), info);
        }
    }

    public static boolean existsTextEditObjectOperations() {
        return !textEditObjectOperations.isEmpty();
    }

    /** Hands out the text box requests; the last box opened takes the text the player sends. */
    public static TextEditObjectOperation[] checkTextEditObjectOperations() {
        TextEditObjectOperation[] operations = textEditObjectOperations.toArray(new TextEditObjectOperation[0]);
        textEditObjectOperations.clear();
        for (TextEditObjectOperation operation : operations) {
            if (operation.type == 0) {
                textEditId = operation.id;
            }
        }
        return operations;
    }

    public static void checkTextEditObjectInfo(long id, TextEditObjectInfo info) {
        if (textEditObjects.containsKey(id)) {
            copyFields(textEditObjects.get(id), info);
        }
    }

    /** The longest text the open box takes, 0 for no limit. */
    public static int getTextMaxLength() {
        return textMaxLength;
    }

    public static void setTextEditObjTextString(String text) {
        textEditTexts.put(textEditId, text);
    }

    public static void textEditUpdate(String text) {
        textEditTexts.put(textEditId, text);
    }

    // Quiz results

    public static int getSceneCorrectMessageCount() {
        return sceneCorrectMessages.size();
    }

    public static void getSceneCorrectMessage(SceneCorrectMessage message, int index) {
        SceneCorrectMessage from = sceneCorrectMessages.get(index);
        message.setScenePage(from.getScenePage());
        message.setCorrectAnswerCnt(from.getCorrectAnswerCnt());
        message.setTotalQuestionCnt(from.getTotalQuestionCnt());
    }

    // Camera, photos and video

    public static void setCoreCameraState(boolean on) {
        cameraOn = on;
    }

    /** The picture (from the camera or the album) the content asked for. */
    public static void photoSetFileName(String path) {
        photoFileName = path;
    }

    public static void notifyVideoStopped() {
        videoStopped = true;
    }

    public static void notifyVideoStoppedById(long id) {
        stoppedVideoId = id;
    }

    private static void copyFields(Object from, Object to) {
        try {
            for (Field field : from.getClass().getFields()) {
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
