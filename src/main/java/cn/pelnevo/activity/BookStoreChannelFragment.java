/*
 * Loads one bookstore category, named by the "identifier" argument, and shows its sub-categories
 * followed by its books in a grid. onCreateView attaches the adapter and calls refresh, which
 * requests the category through the network engine. On success the categories and books are copied
 * into dataSource, and showLocalBooks swaps in any book already in the local book list before
 * giving the list to the adapter. showLocalBooks is public so the host can run the swap again
 * after books start downloading elsewhere. The request is cancelled in onDestroyView.
 */
package cn.pelnevo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import cn.pelnevo.activity.addsub.NewBookGridViewAdapter;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.LocalBookList;
import cn.pelnevo.domainbean_model.book_categories.BookCategory;
import cn.pelnevo.domainbean_model.book_categories.BookCategoryNetRequestBean;
import cn.pelnevo.domainbean_model.book_categories.BookCategoryNetRespondBean;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;
import cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton.DomainBeanNetworkEngineSingleton;
import cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton.IDomainBeanAsyncNetRespondListener;
import cn.pelnevo.my_domainbean_engine.net_error_handle.NetErrorBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 书城的一个分类: 在 GridView 中显示它的子分类和图书. 参数 "identifier" 是分类的标识.
 */
public class BookStoreChannelFragment extends Fragment {
    public interface OnHandlerListener {
        void onBookClicked(Book book);

        void onCategoryClicked(BookCategory bookCategory);
    }

    /**
     * This may be null, and taps are ignored until it is set.
     */
    private OnHandlerListener onHandlerListener;

    private final DomainBeanNetworkEngineSingleton.NetRequestIndex netRequestIndexForBookCategory = new DomainBeanNetworkEngineSingleton.NetRequestIndex();

    private final NewBookGridViewAdapter adapter = new NewBookGridViewAdapter();

    /**
     * 分类的子分类和图书, 即 adapter 的数据源
     */
    private List<Object> dataSource = new ArrayList<Object>();

    public void setOnHandlerListener(OnHandlerListener onHandlerListener) {
        this.onHandlerListener = onHandlerListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_list, container, false);
        GridView gridView = (GridView) view.findViewById(R.id.book_list_gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = adapter.getItem(position);
                if (onHandlerListener == null) {
                    return;
                }
                // The list holds only BookCategory and Book objects, so anything that is not a
                // Book is a category.
                if (item instanceof Book) {
                    onHandlerListener.onBookClicked((Book) item);
                } else {
                    onHandlerListener.onCategoryClicked((BookCategory) item);
                }
            }
        });
        // Each new view fetches the category again, and the adapter keeps the old list until the
        // reply arrives.
        refresh();
        return view;
    }

    /**
     * 向书城请求这个分类的子分类和图书.
     */
    public void refresh() {
        // The fragment must have been created with arguments that carry an "identifier" string.
        BookCategoryNetRequestBean netRequestBean = new BookCategoryNetRequestBean(getArguments().getString("identifier"));
        DomainBeanNetworkEngineSingleton.getInstance.requestDomainProtocol(netRequestIndexForBookCategory, netRequestBean, new IDomainBeanAsyncNetRespondListener() {
            @Override
            public void onFailure(NetErrorBean error) {
                Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object respondDomainBean) {
                BookCategoryNetRespondBean respondBean = (BookCategoryNetRespondBean) respondDomainBean;
                // A new list is built with categories first and books after. For example, 2
                // categories and 3 books put categories at positions 0–1 and books at 2–4.
                dataSource = new ArrayList<Object>(respondBean.getCategories());
                dataSource.addAll(respondBean.getBooks());
                showLocalBooks();
            }
        });
    }

    /**
     * 已在本地的图书显示本地的那一本(和它的状态), 如在搜索界面开始下载的图书.
     */
    public void showLocalBooks() {
        LocalBookList localBookList = GlobalDataCacheForMemorySingleton.getInstance.getLocalBookList();
        // The loop walks by index so matching books can be replaced in place. Categories are
        // skipped, and running it again repeats the same lookups.
        for (int i = 0; i < dataSource.size(); i++) {
            if (dataSource.get(i) instanceof Book) {
                Book localBook = localBookList.getBookByContentID(((Book) dataSource.get(i)).getInfo().getContent_id());
                if (localBook != null) {
                    dataSource.set(i, localBook);
                }
            }
        }
        adapter.changeDataSource(dataSource);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any category request still pending is stopped when the view goes away.
        DomainBeanNetworkEngineSingleton.getInstance.cancelNetRequestByRequestIndex(netRequestIndexForBookCategory);
    }
}
