package com.soltaren.hypermedia.core;

import static com.soltaren.hypermedia.core.Books.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import cn.pelnevo.activity.ShowBookActivity;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ScratchTest {
    @Test
    public void scratch() throws Exception {
        ShowBookActivity a = open(folder("document.st", "hypermedia-document 3", "size 400 300", "toolbar bookmarks textsearch", "page One", "scenes 2", "text The quick brown fox", "page Two", "text A fox again"));
        MTopLayout l = layout(a);
        for (int i = 0; i < 20; i++) {
            System.out.println("t" + i + " layout " + l.getWidth() + "x" + l.getHeight() + " gl " + l.getGlView().mWidth + "x" + l.getGlView().mHeight + " content " + MTopLayout.getContentWidth() + " finishing " + a.isFinishing() + " children " + l.getChildCount());
            Thread.sleep(100);
        }
    }
}
