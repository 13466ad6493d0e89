/*
 * Sends category requests through the engine singleton and records each callback's result as text
 * in answers. One request is cancelled at once, one asks for a category the server refuses, and
 * one is sent after the server stops. The answer count shows that the cancelled request stayed
 * silent, and the texts show which failures reached onFailure.
 */
package cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton;

import static cn.pelnevo.activity.addsub.SubBookStoreActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import cn.pelnevo.domainbean_model.book_categories.BookCategoryNetRequestBean;
import cn.pelnevo.my_domainbean_engine.net_error_handle.NetErrorBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** How the engine answers: a server's refusal and a lost connection reach onFailure; a cancelled request never answers. */
@RunWith(RobolectricTestRunner.class)
public class DomainBeanNetworkEngineSingletonTest {
    /**
     * Filled from the engine's callbacks; a success is recorded as the word success.
     */
    private final List<String> answers = new ArrayList<String>();

    private void request(DomainBeanNetworkEngineSingleton.NetRequestIndex index, String identifier) {
        DomainBeanNetworkEngineSingleton.getInstance.requestDomainProtocol(index, new BookCategoryNetRequestBean(identifier), new IDomainBeanAsyncNetRespondListener() {
            @Override
            public void onFailure(NetErrorBean error) {
                answers.add(error.getErrorMessage());
            }

            @Override
            public void onSuccess(Object respondDomainBean) {
                answers.add("success");
            }
        });
    }

    @Test
    public void failuresReachOnFailureAndACancelledRequestNeverAnswers() throws Exception {
        StubServer server = new StubServer(0, new File("stubs/catalogue"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(DomainBeanNetworkEngineSingleton.BOOKSTORE_SERVER_PREFERENCE, "http://127.0.0.1:" + server.getPort()).commit();
        DomainBeanNetworkEngineSingleton.NetRequestIndex cancelled = new DomainBeanNetworkEngineSingleton.NetRequestIndex();
        request(cancelled, "kids");
        // The request is cancelled straight after it is sent, through the same index object.
        DomainBeanNetworkEngineSingleton.getInstance.cancelNetRequestByRequestIndex(cancelled);
        request(new DomainBeanNetworkEngineSingleton.NetRequestIndex(), "none");
        // The one answer must be the refusal of none, carrying the server's message; the cancelled
        // kids request adds nothing.
        waitFor(() -> answers.size() == 1);
        assertEquals("分类不存在", answers.get(0));

        // With the server stopped, the next request fails to connect, and its message begins with
        // the connection-failure text.
        server.stop();
        request(new DomainBeanNetworkEngineSingleton.NetRequestIndex(), "kids");
        waitFor(() -> answers.size() == 2);
        assertTrue(answers.get(1), answers.get(1).startsWith("网络连接失败"));
    }
}
