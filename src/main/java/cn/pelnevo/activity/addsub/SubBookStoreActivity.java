/*
 * Shows the books of one category, named by the "categoryname" and "identifier" intent extras.
 * onCreate titles the bar, hosts a BookStoreChannelFragment for the identifier and sends a login
 * with the last successful credentials. bindAccount carries those same credentials into both
 * fragments. Book taps from the grid and from the search panel both reach bookClickedHandler,
 * which acts on the book's state: unzip, open, warn, start, resume or pause a download. Category
 * taps start a new copy of this activity for the subcategory. While the search panel is open the
 * content slides up; closeSearch or Back slides it back.
 */
package cn.pelnevo.activity.addsub;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.pelnevo.activity.BookSearchFragment;
import cn.pelnevo.activity.BookStoreChannelFragment;
import cn.pelnevo.activity.R;
import cn.pelnevo.activity.ShowBookActivity;
import cn.pelnevo.custom_control.TitleBarForBookStore;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookFile;
import cn.pelnevo.domainbean_model.book_categories.BookCategory;
import cn.pelnevo.domainbean_model.login.LogonNetRequestBean;
import cn.pelnevo.domainbean_model.login.LogonNetRespondBean;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;
import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton.DomainBeanNetworkEngineSingleton;
import cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton.IDomainBeanAsyncNetRespondListener;
import cn.pelnevo.my_domainbean_engine.net_error_handle.NetErrorBean;
import cn.pelnevo.toolutils.DebugLog;

import java.io.File;

/**
 * 作为图书大分类的子图书馆, 展示该分类下的图书.
 */
public class SubBookStoreActivity extends FragmentActivity {
    private static final String TAG = SubBookStoreActivity.class.getSimpleName();

    /**
     * 图书层级 GridView
     */
    private BookStoreChannelFragment fragment;

    /**
     * 搜索界面
     */
    private BookSearchFragment searchFragment;

    /**
     * Handle that onDestroy passes to the network engine to cancel the login.
     */
    private final DomainBeanNetworkEngineSingleton.NetRequestIndex netRequestIndexForLogin = new DomainBeanNetworkEngineSingleton.NetRequestIndex();
    /**
     * 绑定用户名, 密码
     */
    private final LogonNetRespondBean bindAccount = new LogonNetRespondBean();

    /**
     * 当前是否处于搜索状态, 直接点击 back 键时处理
     */
    private boolean isSearching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_book_store_layout);

        // getStringExtra returns null for a missing extra, so the title and the fragment argument
        // would then be null.
        final Intent intent = getIntent();
        final String categoryname = intent.getStringExtra("categoryname");
        final String identifier = intent.getStringExtra("identifier");

        // 绑定
        this.bindAccount.setUsername(GlobalDataCacheForMemorySingleton.getInstance.getUsernameForLastSuccessfulLogon());
        // Both fields are set before bindAccount goes into any bundle below, so each fragment
        // receives the credentials of the last successful logon.
        this.bindAccount.setPassword(GlobalDataCacheForMemorySingleton.getInstance.getPasswordForLastSuccessfulLogon());

        // 统一管理的 ActionBar 菜单栏
        final TitleBarForBookStore titleBarForBookStore = (TitleBarForBookStore) this.findViewById(R.id.titlebar);
        titleBarForBookStore.setTitle(categoryname);
        titleBarForBookStore.setOnButtonClickListener(new TitleBarForBookStore.OnButtonClickListener() {
            @Override
            public void OnSearchButtonClicked() {
                // 点击搜索按钮
                isSearching = true;
                // The search button stays disabled until the close animation in closeSearch ends.
                // This stops a second tap from adding another panel while one is open or sliding
                // back.
                SubBookStoreActivity.this.findViewById(R.id.search_ImageView).setClickable(false);

                // 打开搜索界面
                searchFragment = new BookSearchFragment();

                Bundle bundle = new Bundle();
                bundle.putSerializable("type", BookSearchFragment.SearchTypeEnum.BookStore);

                bundle.putSerializable("bindAccount", bindAccount);
                searchFragment.setArguments(bundle);

                // Close and book taps from the panel come back to this activity, so a book found
                // by search goes through the same bookClickedHandler as a book tapped in the grid.
                searchFragment.setOnHandlerBookListener(new BookSearchFragment.OnHandlerListener() {

                    @Override
                    public void onClose() {
                        // 关闭搜索界面
                        closeSearch();
                    }

                    @Override
                    public void onBookClicked(Book book) {
                        // 点击书籍的处理
                        bookClickedHandler(book);
                    }
                });

                // 动态添加fragment
                FragmentManager fragmentManager = getFragmentManager();
                // The panel is a framework fragment and goes through getFragmentManager. The
                // channel fragment below is a support fragment and uses getSupportFragmentManager.
                // closeSearch and the restore check in onCreate look for the panel in the
                // framework manager.
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.search_view_layout_sub, searchFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();

                View view = SubBookStoreActivity.this.findViewById(R.id.content_parent_store_layout);
                // Moves the content up by the title bar height plus 3 pixels. For example, a 144
                // px bar gives translationY -147. closeSearch animates it back to 0.
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", -(SubBookStoreActivity.this.findViewById(R.id.titlebar).getHeight() + 3));
                animator.start();
            }

            // fragment is assigned later in onCreate, before any button tap can be delivered.
            @Override
            public void OnRefreshButtonClicked() {
                // 点击刷新按钮
                fragment.refresh();
            }

            @Override
            public void OnBackButtonClicked() {
                // 点击返回按钮
                SubBookStoreActivity.this.finish();
            }
        });

        Bundle bundle = new Bundle();
        bundle.putString("identifier", identifier);
        bundle.putSerializable("bindAccount", this.bindAccount);
        // instantiate creates the fragment through its no-argument constructor and sets the bundle
        // as its arguments. The system uses the same path when it recreates the fragment.
        fragment = (BookStoreChannelFragment) Fragment.instantiate(this, BookStoreChannelFragment.class.getName(), bundle);
        // The listener is set in code, not passed through the arguments, so it has to be set again
        // every time onCreate runs.
        fragment.setOnHandlerListener(new BookStoreChannelFragment.OnHandlerListener() {
            @Override
            public void onBookClicked(Book book) {
                // 点击书籍的处理
                bookClickedHandler(book);
            }

            // Each subcategory opens a new instance of this activity, with its own channel
            // fragment and its own login request. Finishing it returns to the parent category.
            @Override
            public void onCategoryClicked(BookCategory bookCategory) {
                // 打开子分类
                Intent subCategoryIntent = new Intent(SubBookStoreActivity.this, SubBookStoreActivity.class);
                subCategoryIntent.putExtra("categoryname", bookCategory.getName());
                subCategoryIntent.putExtra("identifier", bookCategory.getIdentifier());
                startActivity(subCategoryIntent);
            }
        });

        // Support manager, because the cast above proves the channel fragment is a support
        // Fragment.
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace, not add: on recreation the fragment manager has restored the old fragment, which
        // has no listener; this one takes its place.
        fragmentTransaction.replace(R.id.new_bookstore_fragment_container, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();

        // On recreation the fragment manager also restores an open search panel, without its
        // listener, so its buttons would fail; the screen comes back without it, as isSearching does.
        android.app.Fragment restoredSearchFragment = getFragmentManager().findFragmentById(R.id.search_view_layout_sub);
        // Null on a first launch, because no panel has been added yet.
        if (restoredSearchFragment != null) {
            getFragmentManager().beginTransaction().remove(restoredSearchFragment).commit();
        }

        // 请求登陆
        this.requestLogin(GlobalDataCacheForMemorySingleton.getInstance.getUsernameForLastSuccessfulLogon(), GlobalDataCacheForMemorySingleton.getInstance.getPasswordForLastSuccessfulLogon());
    }

    /**
     * Sends the logon asynchronously through the shared engine, under netRequestIndexForLogin. A
     * failure shows the error message as a toast. A success is only logged, and this class does
     * nothing more with the response.
     */
    private void requestLogin(String userID, String userPassWord) {
        LogonNetRequestBean netRequestBean = new LogonNetRequestBean.Builder(userID, userPassWord).builder();
        DomainBeanNetworkEngineSingleton.getInstance.requestDomainProtocol(this.netRequestIndexForLogin, netRequestBean, new IDomainBeanAsyncNetRespondListener() {

            @Override
            public void onFailure(NetErrorBean error) {
                Toast.makeText(SubBookStoreActivity.this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object respondDomainBean) {
                DebugLog.d(TAG, "登陆成功!");
            }
        });
    }

    /**
     * 关闭搜索界面
     */
    private void closeSearch() {
        // Cleared first, so a later Back press takes the default path in onKeyDown.
        this.isSearching = false;

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Removes the panel held in searchFragment. This requires that OnSearchButtonClicked has
        // set the field to the panel now on screen.
        fragmentTransaction.remove(searchFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
        // 搜索界面开始下载的图书
        fragment.showLocalBooks();

        View view = findViewById(R.id.content_parent_store_layout);
        // Reverses the slide made in OnSearchButtonClicked.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Re-enables the search button only once the content is back in place.
                SubBookStoreActivity.this.findViewById(R.id.search_ImageView).setClickable(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back only closes the panel while isSearching is true. Every other key, and Back with no
        // panel open, goes to the default handling, which for Back finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.isSearching) {
            // 关闭搜索界面
            closeSearch();
            // 不回退
            result = false;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The login callback shows a toast on this activity, so the request is cancelled by its
        // index once the activity is destroyed.
        DomainBeanNetworkEngineSingleton.getInstance.cancelNetRequestByRequestIndex(this.netRequestIndexForLogin);
    }

    /**
     * 点击书籍的处理
     *
     * @param book 书籍
     */
    private void bookClickedHandler (Book book) {
        // A state that matches no case leaves the book untouched.
        switch (book.getState()) {

            case kBookStateEnum_NotInstalled:
                // 未安装(尚未解压)
                book.unzipBook();

                break;

            case kBookStateEnum_Installed:
                // 已经安装(已解压)
                openThisBookByPath(book.bookSaveDirPath());
                break;


            case kBookStateEnum_Unpaid:
                // 未支付(暂不考虑支付的问题)
                AlertDialog.Builder noticeDialogBuilder = new AlertDialog.Builder(this);
                noticeDialogBuilder.create();
                noticeDialogBuilder.setTitle("提示");
                noticeDialogBuilder.setMessage("暂不支持付费功能，请下载免费书籍");
                // A null listener makes the confirm button only dismiss the dialog.
                noticeDialogBuilder.setPositiveButton("确认", null);

                noticeDialogBuilder.show();
                break;

            case kBookStateEnum_Free:
                // 免费
                File saveBookDir = new File(book.bookSaveDirPath());
                // exists() is checked first, so a folder that is already there counts as success.
                // mkdir creates only the last path level, so the parent directory must already
                // exist.
                if (saveBookDir.exists() || saveBookDir.mkdir()) {
                    // 加到根目录列表开头 && 保存到文件系统
                    BookFile rootBookFile = GlobalDataCacheForMemorySingleton.getInstance.getRootDirectory();
                    BookFile newBookFile = BookFile.createFileWithContentID(book.getInfo().getContent_id());
                    // Index 0 makes the new entry the first in the root directory list before the
                    // whole root tree is saved.
                    rootBookFile.getListFiles().add(0, newBookFile);
                    GlobalDataCacheForNeedSaveToFileSystem.saveBookFileToFileSystem(rootBookFile);

                    // 加到本地书籍列表
                    GlobalDataCacheForMemorySingleton.getInstance.getLocalBookList().addBook(book);
                    // 开始下载这本书
                    book.startDownloadBook();
                    // 保存书籍数据到文件系统.
                    GlobalDataCacheForNeedSaveToFileSystem.saveLocalBookToFileSystem(book);
                } else {
                    // 提示错误
                    Toast.makeText(this, "创建书籍保存文件夹失败!", Toast.LENGTH_SHORT).show();
                }
                break;

            case kBookStateEnum_Pause:
                // 暂停
                book.startDownloadBook();
                break;


            // These three states all count as an active download, and a tap stops it. A later tap
            // in the Pause state resumes it through startDownloadBook.
            case kBookStateEnum_WaitForDownload:
            case kBookStateEnum_GetBookDownloadUrl:
            case kBookStateEnum_Downloading:
                // 等待下载 || 正在下载 ==> 暂停
                // 停止下载书籍
                book.stopDownloadBook();
                break;
        }
    }

    /**
     * Has the public void (View) signature that an android:onClick attribute requires, and does
     * nothing.
     */
    public void onClickForNothing (View view) {
        // 空按钮, 用去点击空白界面
    }

    private void openThisBookByPath (String path) {
        final File toBeOpenedFile = new File(path);
        // If the folder is gone, for example deleted from storage while the book's state still
        // says Installed, a toast is shown instead of opening the reader.
        if (!toBeOpenedFile.exists()) {
            Toast.makeText(this, "书籍资源文件已损坏, 请删除书籍文件后重新下载.", Toast.LENGTH_SHORT).show();
        } else {
            // 进入 "阅读界面"
            Intent intent = new Intent(this, ShowBookActivity.class);
            // The reader gets the book folder path that bookClickedHandler took from
            // bookSaveDirPath, under the EXTRA_ZIP_FILE key.
            intent.putExtra("EXTRA_ZIP_FILE", path);
            startActivity(intent);
        }

    }

}
