/*
 * Shows a search box, a result grid and a cancel button. The search button sends the typed keyword
 * to the network engine under one request index, and a successful reply refills the adapter. A
 * result whose content_id is already in the in-memory local book list is replaced by that local
 * Book, so its cell shows the local download state rather than a fresh one. Result clicks and the
 * cancel button go to the listener given through setOnHandlerBookListener. The pending search is
 * cancelled when the view is destroyed.
 */
package cn.pelnevo.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import cn.pelnevo.activity.addsub.NewBookGridViewAdapter;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.LocalBookList;
import cn.pelnevo.domainbean_model.book_search.BookSearchNetRequestBean;
import cn.pelnevo.domainbean_model.book_search.BookSearchNetRespondBean;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;
import cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton.DomainBeanNetworkEngineSingleton;
import cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton.IDomainBeanAsyncNetRespondListener;
import cn.pelnevo.my_domainbean_engine.net_error_handle.NetErrorBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索界面: 按关键字搜索书城, 在 GridView 中列出找到的图书.
 */
public class BookSearchFragment extends Fragment {
    /**
     * 搜索的范围
     */
    public enum SearchTypeEnum {
        // 书城
        BookStore
    }

    public interface OnHandlerListener {
        void onClose();

        void onBookClicked(Book book);
    }

    /**
     * The host must set this before the view can be tapped, because the click handlers call it
     * directly.
     */
    private OnHandlerListener onHandlerListener;

    /**
     * One index is reused for every search, so onDestroyView can cancel whichever search is
     * pending through it.
     */
    private final DomainBeanNetworkEngineSingleton.NetRequestIndex netRequestIndexForSearch = new DomainBeanNetworkEngineSingleton.NetRequestIndex();

    /**
     * The adapter belongs to the fragment rather than to the view, so the last results are shown
     * again when onCreateView re-attaches it.
     */
    private final NewBookGridViewAdapter adapter = new NewBookGridViewAdapter();

    public void setOnHandlerBookListener(OnHandlerListener onHandlerListener) {
        this.onHandlerListener = onHandlerListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_search, container, false);
        final EditText searchEditText = (EditText) view.findViewById(R.id.search_editText);
        GridView gridView = (GridView) view.findViewById(R.id.book_list_gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid only ever holds Book objects from search results, so the cast holds.
                onHandlerListener.onBookClicked((Book) adapter.getItem(position));
            }
        });
        view.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed as typed, without trimming.
                search(searchEditText.getText().toString());
            }
        });
        view.findViewById(R.id.cancel_button_ImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHandlerListener.onClose();
            }
        });
        return view;
    }

    /**
     * 已在本地的图书显示本地的那一本(和它的状态).
     */
    private void search(String keyword) {
        DomainBeanNetworkEngineSingleton.getInstance.requestDomainProtocol(netRequestIndexForSearch, new BookSearchNetRequestBean(keyword), new IDomainBeanAsyncNetRespondListener() {
            @Override
            public void onFailure(NetErrorBean error) {
                Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object respondDomainBean) {
                // The list is rebuilt for every reply, keeping the server's order.
                List<Object> dataSource = new ArrayList<Object>();
                LocalBookList localBookList = GlobalDataCacheForMemorySingleton.getInstance.getLocalBookList();
                for (Book book : ((BookSearchNetRespondBean) respondDomainBean).getBooks()) {
                    // A book already downloaded or started elsewhere keeps its local instance, so
                    // its cell shows that book's progress or installed state instead of Unpaid or
                    // Free.
                    Book localBook = localBookList.getBookByContentID(book.getInfo().getContent_id());
                    dataSource.add(localBook != null ? localBook : book);
                }
                // This replaces the grid's whole list, so earlier results are dropped.
                adapter.changeDataSource(dataSource);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any search still pending is stopped once the grid it would fill is gone.
        DomainBeanNetworkEngineSingleton.getInstance.cancelNetRequestByRequestIndex(netRequestIndexForSearch);
    }
}
