/*
 * Runs bookstore API calls. The runtime class of a request bean selects a DomainBeanProtocol,
 * which names the API, turns the bean into form fields and parses the JSON reply into a respond
 * bean. requestDomainProtocol posts on a cached thread pool, then returns to the main looper,
 * where a NetRequestIndex check drops cancelled or replaced requests before the protocol's
 * onSuccess hook and then the listener run. Every kind of failure reaches the listener as a
 * NetErrorBean along the same main-thread path.
 */
package cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.pelnevo.activity.MyApplication;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookInfo;
import cn.pelnevo.domainbean_model.book_categories.BookCategory;
import cn.pelnevo.domainbean_model.book_categories.BookCategoryNetRequestBean;
import cn.pelnevo.domainbean_model.book_categories.BookCategoryNetRespondBean;
import cn.pelnevo.domainbean_model.book_download_url.GetBookDownloadUrlNetRequestBean;
import cn.pelnevo.domainbean_model.book_download_url.GetBookDownloadUrlNetRespondBean;
import cn.pelnevo.domainbean_model.book_search.BookSearchNetRequestBean;
import cn.pelnevo.domainbean_model.book_search.BookSearchNetRespondBean;
import cn.pelnevo.domainbean_model.login.LogonNetRequestBean;
import cn.pelnevo.domainbean_model.login.LogonNetRespondBean;
import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import cn.pelnevo.my_domainbean_engine.net_error_handle.NetErrorBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 业务 Bean 网络引擎: 把请求 Bean 发给书城服务器, 把应答解析成应答 Bean, 在主线程回调.
 * <p>
 * 书城服务器的地址是设置项: 默认 SharedPreferences 中的 "bookstore_server", 服务器的根地址
 * (例如 http://127.0.0.1:8080/). 接口: POST 表单到 {地址}/bookstore/api/{接口名}, 应答是 JSON; 服务器拒绝时应答码不是 200,
 * 应答为 {"error": 消息}.
 */
public enum DomainBeanNetworkEngineSingleton {
    /**
     * The only instance; the constructor registers every protocol once, when the instance is first
     * used.
     */
    getInstance;

    /**
     * 书城服务器地址的设置项
     */
    public static final String BOOKSTORE_SERVER_PREFERENCE = "bookstore_server";

    /**
     * 一个网络请求的索引: 同一个索引上只有最后一次请求会回调, 可以用它取消请求. 只在主线程使用.
     */
    public static class NetRequestIndex {
        /**
         * Token of the latest request on this index, compared by reference on the main thread;
         * null when idle, cancelled or already answered.
         */
        private Object runningRequest;
    }

    /**
     * 一种业务请求: 接口名, 表单, 应答解析.
     */
    private abstract static class DomainBeanProtocol {
        /**
         * Path segment after bookstore/api/; for example, login is posted to the server root
         * followed by bookstore/api/login.
         */
        final String apiName;

        DomainBeanProtocol(String apiName) {
            this.apiName = apiName;
        }

        /**
         * Runs on the worker thread; the map's order is the order of fields in the body, and a
         * null value is posted as empty.
         */
        abstract Map<String, String> form(Object netRequestBean);

        /**
         * Gets the request bean as well, so a reply can be built from the request's data, as login
         * does.
         */
        abstract Object parse(Object netRequestBean, JSONObject json) throws JSONException;

        /**
         * 成功应答在主线程回调之前的处理
         */
        void onSuccess(Object respondDomainBean) {
        }
    }

    /**
     * Keyed by the exact runtime class of the request bean, so only the four registered classes
     * find an entry.
     */
    private final Map<Class<?>, DomainBeanProtocol> protocols = new HashMap<Class<?>, DomainBeanProtocol>();
    /**
     * Each concurrent request gets its own thread, and idle threads are reused for later requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    DomainBeanNetworkEngineSingleton() {
        // login: the reply body must parse as a JSON object, but none of its fields are read; a
        // 200 reply alone counts as accepted.
        protocols.put(LogonNetRequestBean.class, new DomainBeanProtocol("login") {
            @Override
            Map<String, String> form(Object netRequestBean) {
                LogonNetRequestBean bean = (LogonNetRequestBean) netRequestBean;
                Map<String, String> form = new LinkedHashMap<String, String>();
                form.put("username", bean.getUsername());
                form.put("password", bean.getPassword());
                return form;
            }

            @Override
            Object parse(Object netRequestBean, JSONObject json) {
                LogonNetRequestBean bean = (LogonNetRequestBean) netRequestBean;
                LogonNetRespondBean respondBean = new LogonNetRespondBean();
                respondBean.setUsername(bean.getUsername());
                respondBean.setPassword(bean.getPassword());
                return respondBean;
            }

            @Override
            void onSuccess(Object respondDomainBean) {
                // Runs on the main thread before the listener, so the credentials are already
                // cached and saved when the listener's onSuccess is called.
                GlobalDataCacheForNeedSaveToFileSystem.saveLastSuccessfulLogonToFileSystem((LogonNetRespondBean) respondDomainBean);
            }
        });
        // category: the reply needs a categories and a books array; a missing key or field throws
        // JSONException and is reported as a format error.
        protocols.put(BookCategoryNetRequestBean.class, new DomainBeanProtocol("category") {
            @Override
            Map<String, String> form(Object netRequestBean) {
                Map<String, String> form = new LinkedHashMap<String, String>();
                form.put("identifier", ((BookCategoryNetRequestBean) netRequestBean).getIdentifier());
                return form;
            }

            @Override
            Object parse(Object netRequestBean, JSONObject json) throws JSONException {
                List<BookCategory> categories = new ArrayList<BookCategory>();
                JSONArray array = json.getJSONArray("categories");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject category = array.getJSONObject(i);
                    categories.add(new BookCategory(category.getString("identifier"), category.getString("name"), category.getString("thumbnail")));
                }
                return new BookCategoryNetRespondBean(categories, parseBooks(json.getJSONArray("books")));
            }
        });
        protocols.put(BookSearchNetRequestBean.class, new DomainBeanProtocol("search") {
            @Override
            Map<String, String> form(Object netRequestBean) {
                Map<String, String> form = new LinkedHashMap<String, String>();
                form.put("keyword", ((BookSearchNetRequestBean) netRequestBean).getKeyword());
                return form;
            }

            @Override
            Object parse(Object netRequestBean, JSONObject json) throws JSONException {
                return new BookSearchNetRespondBean(parseBooks(json.getJSONArray("books")));
            }
        });
        // download_url: the reply needs a string field url.
        protocols.put(GetBookDownloadUrlNetRequestBean.class, new DomainBeanProtocol("download_url") {
            @Override
            Map<String, String> form(Object netRequestBean) {
                Map<String, String> form = new LinkedHashMap<String, String>();
                form.put("content_id", ((GetBookDownloadUrlNetRequestBean) netRequestBean).getContentID());
                return form;
            }

            @Override
            Object parse(Object netRequestBean, JSONObject json) throws JSONException {
                return new GetBookDownloadUrlNetRespondBean(json.getString("url"));
            }
        });
    }

    /**
     * Shared by category and search; every field is required and price is read as an int.
     */
    private static List<Book> parseBooks(JSONArray array) throws JSONException {
        List<Book> books = new ArrayList<Book>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject book = array.getJSONObject(i);
            books.add(new Book(new BookInfo(book.getString("content_id"), book.getString("name"),
                    book.getString("author"), book.getInt("price"), book.getString("thumbnail"))));
        }
        return books;
    }

    /**
     * 发出业务请求, 应答在主线程回调 listener.
     *
     * @param netRequestIndex 这次请求的索引, 原有的请求不再回调
     * @param netRequestBean  请求 Bean
     */
    public void requestDomainProtocol(final NetRequestIndex netRequestIndex, final Object netRequestBean, final IDomainBeanAsyncNetRespondListener listener) {
        // The server setting is read on the caller's thread for every call, so a changed setting
        // takes effect on the next request.
        final DomainBeanProtocol protocol = protocols.get(netRequestBean.getClass());
        // When the setting is absent the empty default cannot form a URL, so new URL throws
        // MalformedURLException, an IOException, and the listener gets a connection failure.
        final String server = PreferenceManager.getDefaultSharedPreferences(MyApplication.getApplication()).getString(BOOKSTORE_SERVER_PREFERENCE, "");
        // A new token per call; storing it in the index turns any earlier request on the same
        // index stale.
        final Object request = new Object();
        netRequestIndex.runningRequest = request;
        // Bound to the main looper whatever thread calls, so both callbacks always arrive on the
        // main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object respondDomainBean = null;
                NetErrorBean error = null;
                try {
                    // Relative resolution: with a server root ending in a slash the path is
                    // appended to it, while a root path without the trailing slash loses its last
                    // segment.
                    respondDomainBean = protocol.parse(netRequestBean, post(new URL(new URL(server), "bookstore/api/" + protocol.apiName), protocol.form(netRequestBean)));
                } catch (ServerRefusedException e) {
                    error = new NetErrorBean(e.getMessage());
                } catch (IOException e) {
                    // Also covers a malformed server address and timeouts.
                    error = new NetErrorBean("网络连接失败: " + e);
                } catch (JSONException e) {
                    error = new NetErrorBean("服务器应答格式错误: " + e.getMessage());
                }
                final Object respond = respondDomainBean;
                final NetErrorBean netError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reference check: a newer request on this index replaced the token, or
                        // cancel cleared it.
                        if (netRequestIndex.runningRequest != request) {
                            // 已取消, 或被同一索引上的新请求替换
                            return;
                        }
                        // Cleared before the callbacks, so a new request started from inside the
                        // listener keeps its token instead of having it wiped afterwards.
                        netRequestIndex.runningRequest = null;
                        if (netError != null) {
                            listener.onFailure(netError);
                        } else {
                            // The protocol hook runs first, so the listener sees its effects.
                            protocol.onSuccess(respond);
                            listener.onSuccess(respond);
                        }
                    }
                });
            }
        });
    }

    /**
     * 取消这个索引上的请求, 它不再回调. 索引为 null 时什么也不做.
     */
    public void cancelNetRequestByRequestIndex(NetRequestIndex netRequestIndex) {
        if (netRequestIndex != null) {
            // Only the token is cleared; the worker thread and the HTTP call still finish, and the
            // main-thread check drops the result.
            netRequestIndex.runningRequest = null;
        }
    }

    /**
     * 服务器拒绝了请求, 消息是服务器给出的.
     */
    private static class ServerRefusedException extends Exception {
        ServerRefusedException(String message) {
            super(message);
        }
    }

    /**
     * Sends the form as a UTF-8 URL-encoded body and returns the reply parsed as a JSON object, or
     * throws ServerRefusedException for any status other than 200.
     */
    private static JSONObject post(URL url, Map<String, String> form) throws IOException, JSONException, ServerRefusedException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Values are URL-encoded and keys are not; for example, keyword "a b" becomes
            // keyword=a+b.
            body.append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Allowing output makes HttpURLConnection send the request as a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Only 200 counts as success; any other code, including other 2xx codes, is treated as
            // a refusal.
            int code = connection.getResponseCode();
            // Error bodies come from getErrorStream, which can be null when there is no body; the
            // null check below handles that.
            InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((n = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            if (code != HttpURLConnection.HTTP_OK) {
                String text = bytes.toString("UTF-8");
                // A body starting with { gives its error field, or "HTTP <code>" when that field
                // is absent; any other body gives just "HTTP 404" for a 404. A body that starts
                // with { but is not valid JSON throws JSONException instead.
                throw new ServerRefusedException(text.startsWith("{") ? new JSONObject(text).optString("error", "HTTP " + code) : "HTTP " + code);
            }
            // A 200 body that is not a JSON object throws JSONException, which is reported as a
            // format error.
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            // Runs on every path, including the refusal above.
            connection.disconnect();
        }
    }
}
