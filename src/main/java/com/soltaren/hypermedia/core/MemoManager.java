/*
 * Builds and drives three overlays on a top layout: a popup for the current text selection, a
 * dialog for editing a memo, and a list panel that shows either saved memos or search hits, with a
 * translucent dim view behind the dialog and the panel. Popup buttons call CoreLib to highlight,
 * copy, write memos, search or step through matches, then swap which overlay is visible. Click
 * handlers fill memoList or searchList from a CoreLib count and per-index reads, set listMode and
 * searchingKeyword, and call notifyDataSetChanged; the adapter then reads those same fields to
 * pick its rows and header. init must run after the constructor and before any other public
 * method, because every view, the dim and the input manager are created there. setOrientation and
 * the show methods resize the overlays from fixed design sizes through ViewLayout.
 */
package com.soltaren.hypermedia.core;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.welrirex.viewer.ViewLayout;

public class MemoManager {
	/**
	 * Inflated in init but added to the top layout only on the first showSelectedTextPart call;
	 * its tag marks that it has been added.
	 */
	private View selectedTextView;
	private InputMethodManager imm;
	/**
	 * Memo editor, added in init and kept hidden until a memo button or isSelectedMemo shows it.
	 */
	private View dialogMemoView;
	/**
	 * Filled from the support info in isSelectedMemo and reset to an empty string in
	 * clearMemoEditText; it is only copied into the edit box and logged.
	 */
	private String strSelectedMemo;
	/**
	 * Panel holding the header, the search row and the list; memo mode and search mode share it.
	 */
	private View allListView;
	private allListAdapter listAdapter;
	private ListView listview;
	/**
	 * True makes the adapter show memoList with delete buttons and the memo header; false shows
	 * searchList with the search header. Each handler sets it before refreshing the adapter.
	 */
	boolean listMode = true;
	/**
	 * Keyword that the current searchList was built from; getView cuts and colours snippets with
	 * it, and the move button passes its length to CoreLib.gotoSearch.
	 */
	private String searchingKeyword;
	/**
	 * Rebuilt from index 0 each time the memo list is opened or a memo is deleted, so list
	 * position i is CoreLib's memo index i.
	 */
	private ArrayList<ListData> memoList = new ArrayList<ListData>();
	/**
	 * Cleared and refilled on each search, so list position i is CoreLib's search result i.
	 */
	private ArrayList<ListData> searchList = new ArrayList<ListData>();

	
	/**
	 * Full-screen translucent view that is shown together with the memo dialog or the list panel
	 * and hidden when they close.
	 */
	private ImageView dim;
	/**
	 * Set by setOrientation; showSelectedTextPart and isSelectedMemo pick landscape or portrait
	 * sizes from it. It starts false, so portrait sizes apply until setOrientation chooses
	 * landscape.
	 */
	private boolean isOrientationHor = false;
	private Activity mActivity;
	private MTopLayout mTopLayout;
	
	/**
	 * Only stores its arguments; no view exists until init runs.
	 */
	public MemoManager(Activity activity,MTopLayout topLayout) {
		this.mActivity = activity;
		this.mTopLayout = topLayout;
	}
	
	/**
	 * These helpers hand resource and size queries to the top layout; the four size getters feed
	 * only the longer ViewLayout.getLayoutParam calls in showSelectedTextPart and isSelectedMemo.
	 */
	private Resources getResources()
	{
		return mTopLayout.getResources();
	}
	
	private void addView(View view)
	{
		mTopLayout.addView(view);
	}
	
	
	
	private double getDisplayHeight()
	{
		return mTopLayout.getDisplayHeight();
	}
	
	private double getDisplayWidth()
	{
		return mTopLayout.getDisplayWidth();
	}
	
	private double getContentWidth()
	{
		return mTopLayout.getContentWidth();
	}
	
	
	private double getContentHeight()
	{
		return mTopLayout.getContentHeight();
	}
	
	/**
	 * The list row's move button hides the dim through this getter after it jumps.
	 */
	public ImageView getDim() {
		return dim;
	}

	public void setDim(ImageView dim) {
		this.dim = dim;
	}

	
	/**
	 * Creates the dim, the memo dialog and the list panel and adds them to the top layout in that
	 * order, so the dim comes before both overlays in child order. Every layout and id is looked
	 * up by name with getIdentifier against the app package at runtime.
	 */
	public void init()
	{
		dim = new ImageView(mActivity);
		// ARGB colour: alpha 0x99 is 153 of 255, so the black is a little over half opaque.
		dim.setBackgroundColor(0x99000000);
		dim.setLayoutParams(new MTopLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,0,0));
		dim.setVisibility(View.GONE);
		addView(dim);
		
		// Kept so isSelectedMemo can show the keyboard and clearMemoEditText can hide it.
		imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated with a null parent and not added here; showSelectedTextPart adds it on first
		// use.
		selectedTextView = inflater.inflate(getResources().getIdentifier("ntv_selectedtextview", "layout", mActivity.getPackageName()), null);
		
		setSelectedTextViewLayout();
		setSelectedTextViewEvent();
		
		final LayoutInflater dialogInflater  = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		dialogMemoView = dialogInflater.inflate(getResources().getIdentifier("ntv_dialogmemo", "layout", mActivity.getPackageName()), null);
		// Added before setDialogMemoViewLayout runs, so that step replaces the params the view
		// already has inside the top layout.
		addView(dialogMemoView);
		dialogMemoView.setVisibility(View.GONE);
		setDialogMemoViewLayout();
		setDialogMemoViewEvent();
		
		final LayoutInflater listInflater  = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		allListView = listInflater.inflate(getResources().getIdentifier("ntv_listview", "layout", mActivity.getPackageName()), null);
		addView(allListView);
		allListView.setVisibility(View.GONE);
		setAllListViewLayout();
		setAllListViewEvent();
		
		// The list is found inside the inflated panel and gets the adapter that reads listMode,
		// memoList and searchList.
		listview = (ListView)allListView.findViewById(getResources().getIdentifier("ntv_listview_list", "id", mActivity.getPackageName()));
		Log.i("DBPlayer","" + listview);
		 
		listAdapter = new allListAdapter();
		Log.i("DBPlayer", "" + listAdapter);
		listview.setAdapter(listAdapter);

	}
	
	/**
	 * Sizes the popup's five sub-layouts and its buttons, search box and arrows with fixed design
	 * values passed to ViewLayout.
	 */
	private void setSelectedTextViewLayout()
	{
		// The main, highlight, highlight sub list, memo and search layouts all wrap their content
		// and take the same last argument, 16.
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_main", "id", mActivity.getPackageName())), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,ViewLayout.NONE, 16);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_highlight", "id", mActivity.getPackageName())), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,ViewLayout.NONE, 16);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_highlight_sub_list", "id", mActivity.getPackageName())), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,ViewLayout.NONE, 16);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_memo", "id", mActivity.getPackageName())), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,ViewLayout.NONE, 16);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_search", "id", mActivity.getPackageName())), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,ViewLayout.NONE, 16);
		

		
		
		// The five main buttons share a width of 84 and a height of 56; the fifth argument steps
		// by 84, giving NONE, 84, 168, 252 and 336 for buttons 1 to 5.
		int btnWitdh = 84;
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1", "id", mActivity.getPackageName())), btnWitdh, 56, ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_2", "id", mActivity.getPackageName())), btnWitdh, 56, btnWitdh, ViewLayout.NONE);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_3", "id", mActivity.getPackageName())), btnWitdh, 56, btnWitdh * 2, ViewLayout.NONE);		
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_4", "id", mActivity.getPackageName())), btnWitdh, 56, btnWitdh * 3, ViewLayout.NONE);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_5", "id", mActivity.getPackageName())), btnWitdh, 56, btnWitdh * 4, ViewLayout.NONE);
		
		// The highlight layout has two buttons, at NONE and 84.
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1", "id", mActivity.getPackageName())), btnWitdh, 56, ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_2", "id", mActivity.getPackageName())), btnWitdh, 56, btnWitdh, ViewLayout.NONE);
		
		// The five colour buttons of the sub list reuse the same 84 step.
		btnWitdh = 84;
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_1", "id", mActivity.getPackageName())), btnWitdh, 56, ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_2", "id", mActivity.getPackageName())), btnWitdh, 56, btnWitdh, ViewLayout.NONE);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_3", "id", mActivity.getPackageName())), btnWitdh, 56, btnWitdh * 2, ViewLayout.NONE);		
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_4", "id", mActivity.getPackageName())), btnWitdh, 56, btnWitdh * 3, ViewLayout.NONE);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_5", "id", mActivity.getPackageName())), btnWitdh, 56, btnWitdh * 4, ViewLayout.NONE);
		
		// The memo layout has two buttons, at NONE and 84.
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_memo_btn_1", "id", mActivity.getPackageName())), btnWitdh, 56, ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_memo_btn_2", "id", mActivity.getPackageName())), btnWitdh, 56, btnWitdh, ViewLayout.NONE);
		
	

		
		// The search background is 38 * 8 = 304 wide; the edit box inside it is 220 wide with a
		// fifth argument of 27, and its text size is 8 scaled by ViewLayout.getHeightRate.
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext_background", "id", mActivity.getPackageName())), 38 * 8, 40, 7, 7);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName())), 220, 40, 27, 7);
		((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).setTextSize(8 * ViewLayout.getHeightRate());
		((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).setSingleLine(true);
		
		// The three search buttons take fifth arguments of 266, 158 * 2 = 316 and 182 * 2 = 364.
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_btn_1", "id", mActivity.getPackageName())), 39, 31, 266, 13);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_btn_2", "id", mActivity.getPackageName())), 48, 40, 158 * 2, 6);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_btn_3", "id", mActivity.getPackageName())), 48, 40, 182 * 2, 6);
		
		// Both arrows are 27 by 18; only the down arrow gets a sixth argument, 68.
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_arrow_up", "id", mActivity.getPackageName())), 27, 18, ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(mActivity, selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_arrow_down", "id", mActivity.getPackageName())), 27, 18, ViewLayout.NONE, 68);
	}
	
	/**
	 * Wires the popup. A main button either opens a sub-layout by hiding layout_main and showing
	 * another one, or acts at once; clearSelectedTextPart makes layout_main visible again for the
	 * next selection.
	 */
	private void setSelectedTextViewEvent()
	{
		// Opens the highlight choices: remove the highlight, or open the colour sub list.
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_main", "id", mActivity.getPackageName())).setVisibility(View.GONE);
				selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_highlight", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
			}
		});

		// Opens the memo choices: write a new memo or list all memos.
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_2", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
					
					
					@Override
					public void onClick(View v) {
						selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_main", "id", mActivity.getPackageName())).setVisibility(View.GONE);
						selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_memo", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
						
					
					}
				});
		
		// Copies the selected text from the support info through the text ClipboardManager, then
		// hides the popup and clears the selection in CoreLib.
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_3", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ClipboardManager clipboardManager = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.setText(mTopLayout.getSupportInfo().strSelectedTextPart);
				selectedTextView.setVisibility(View.GONE);
				CoreLib.clearTextSelect();
				
			}
		});
		
		// Opens the search layout with its edit box prefilled with the selected text, so the
		// search buttons start from that text.
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_4", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_main", "id", mActivity.getPackageName())).setVisibility(View.GONE);
				selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_search", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
				((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).setText(mTopLayout.getSupportInfo().strSelectedTextPart);
				
			}
		});
		
		// Starts a web search activity with the selected text as SearchManager.QUERY.
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_5", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View v) {
				// Any exception here, such as no activity that handles ACTION_WEB_SEARCH, is
				// caught and dropped, and the popup stays as it was.
				try{
				// Create the intent.   
				final Intent searchWeb = new Intent(android.content.Intent.ACTION_WEB_SEARCH);   
				// Set the query.   
				searchWeb.putExtra(SearchManager.QUERY, mTopLayout.getSupportInfo().strSelectedTextPart);
				// Fire the intent.   
				mActivity.startActivity(searchWeb); 
				}
				catch(Exception e){/* Ignore */}
			}
		});
		
		///////////////////////////////////          Start Sub Button Event          ////////////////////////////////////
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
			
			// Hides the highlight layout and shows the colour sub list in its place.
			@Override
			public void onClick(View v) {
				selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_highlight", "id", mActivity.getPackageName())).setVisibility(View.GONE);
				selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_highlight_sub_list", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
			}
		});

		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_2", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
					
					
					// Removes the highlight through CoreLib and hides the popup.
					@Override
					public void onClick(View v) {
						CoreLib.removeHighlight();
						selectedTextView.setVisibility(View.GONE);
						
					}
				});
		
		// The five colour buttons differ only in the first three numbers passed to
		// CoreLib.setHighlight; each passes 0xff last and hides the popup afterwards.
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_1", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CoreLib.setHighlight(255,0,28, 0xff);
				selectedTextView.setVisibility(View.GONE);
				
			}
		});
		
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_2", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CoreLib.setHighlight(251,149,40, 0xff);
				selectedTextView.setVisibility(View.GONE);
			}
		});
		
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_3", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CoreLib.setHighlight(254,232,99, 0xff);
				selectedTextView.setVisibility(View.GONE);
			}
		});
		
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_4", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CoreLib.setHighlight(139,230,252, 0xff);
				selectedTextView.setVisibility(View.GONE);
			}
		});
		
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_btn_1_1_5", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CoreLib.setHighlight(139,252,168, 0xff);
				selectedTextView.setVisibility(View.GONE);
			}
		});
		
		
		///////////////////////////////////          Start Memo Button Event          ////////////////////////////////////
		
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_memo_btn_1", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
			
			// Opens an empty memo dialog over the dim and calls CoreLib.clearTempMemo before any
			// text is typed; saving then goes through CoreLib.setMemo.
			@Override
			public void onClick(View v) {
				selectedTextView.setVisibility(View.GONE);
				dialogMemoView.setVisibility(View.VISIBLE);
				dim.setVisibility(View.VISIBLE);
				CoreLib.clearTempMemo();
				
			}
		});

		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_memo_btn_2", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
					
					
					// Rebuilds memoList from CoreLib: getMemos returns the count, and
					// getMemoListData fills one ListData for each index from 0 to count - 1.
					// listMode is set before notifyDataSetChanged so the adapter reads memoList
					// and shows the memo header.
					@Override
					public void onClick(View v) {
						memoList.clear();
						listMode = true;
						int memosEA = CoreLib.getMemos();
						Log.i("DBPlayer","memolist Ea : " + memosEA);
						
						for(int i = 0;i < memosEA;i++)
						{
							ListData listData = new ListData();
							// The object returned by CoreLib is the one stored, not necessarily
							// the one passed in.
							listData = CoreLib.getMemoListData(listData, i);
							Log.i("DBPlayer","memoListData number : " + i);
							Log.i("DBPlayer","memoListData tv1 : " + listData.tv1);
							Log.i("DBPlayer","memoListData tv2 : " + listData.tv2);
							Log.i("DBPlayer","memoListData tv3 : " + listData.tv3);
							
							memoList.add(listData);
						}
						
						
						// The adapter is told first, then the panel and the dim are shown and the
						// popup is hidden.
						listAdapter.notifyDataSetChanged();
						allListView.setVisibility(View.VISIBLE);
						dim.setVisibility(View.VISIBLE);
						selectedTextView.setVisibility(View.GONE);
						
						
						
						
					}
				});
		
		///////////////////////////////////          Start Search Button Event          ////////////////////////////////////
		
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_btn_1", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
					
					
					@Override
					public void onClick(View v) {
						// Switches to search mode and empties the old results before the refill.
						// The keyword is then copied into the list's own search box.
						listMode = false;
						searchList.clear();
						searchingKeyword = ((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).getText().toString();
						// CoreLib.search returns the hit count; getSearchListData then fills one
						// ListData per hit index, and its tv4 and tv5 are what getView uses as the
						// source text and the match offset.
						int searchEA = CoreLib.search(searchingKeyword);
						
						Log.i("DBPlayer","searchlist Ea : " + searchEA);
						
						for(int i = 0;i < searchEA;i++)
						{
							ListData listData = new ListData();
							listData = CoreLib.getSearchListData(listData, i);
							Log.i("DBPlayer","searchListData number : " + i);
							Log.i("DBPlayer","searchListData tv4 : " + listData.tv4);
							Log.i("DBPlayer","searchListData tv5 : " + listData.tv5);
							
							searchList.add(listData);
						}
						
						((EditText)allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_edittext", "id", mActivity.getPackageName()))).setText(((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).getText().toString());
						
						// Same show order as the memo list: adapter refresh, then panel and dim,
						// then the popup hidden.
						listAdapter.notifyDataSetChanged();
						allListView.setVisibility(View.VISIBLE);
						dim.setVisibility(View.VISIBLE);
						selectedTextView.setVisibility(View.GONE);
						
					}
				});
		
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_btn_2", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
					
					
					// Reruns the search with the popup's current text, then steps through matches
					// with CoreLib.moveToSearch(false, keyword length). The popup stays open.
					@Override
					public void onClick(View v) {
						searchingKeyword = ((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).getText().toString();
						int searchEA = CoreLib.search(searchingKeyword);
						Log.i("DBPlayer","searchlist Ea : " + searchEA);
						CoreLib.moveToSearch(false,searchingKeyword.length());
						
					}
				});
		
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_btn_3", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
					
					
					// Works like search button 2 but passes true to moveToSearch. The length
					// passed is the edit box's text length, from the same text searchingKeyword
					// was just read from.
					@Override
					public void onClick(View v) {
						searchingKeyword = ((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).getText().toString();
						int searchEA = CoreLib.search(searchingKeyword);
						Log.i("DBPlayer","searchlist Ea : " + searchEA);
						CoreLib.moveToSearch(true, ((EditText)selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_search_edittext", "id", mActivity.getPackageName()))).getText().length());

					}
		});

	}
	
	/**
	 * Sizes the memo dialog with its portrait values, the same ones setOrientation case 1 uses:
	 * 614 by 771 overall, a 514 by 571 edit box at 50 and 110, and a 614 by 691 background with a
	 * sixth argument of 80, the height of the top bar.
	 */
	private void setDialogMemoViewLayout() 
	{
		dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 771, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight,false));
		ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_top", "id", mActivity.getPackageName())), 614, 80, ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName())), 514, 571, 50, 110);
		((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).setTextSize(10 *ViewLayout.getHeightRate());
		((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).setSingleLine(true);
		ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext_background", "id", mActivity.getPackageName())), 614, 691, ViewLayout.NONE,80);
		
		ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_btn_save", "id", mActivity.getPackageName())), 68, 31, 40, 35);
		ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_btn_close", "id", mActivity.getPackageName())), 68, 31, 503, 35);
	}
	
	/**
	 * Both buttons end in clearMemoEditText, which empties the box, hides the keyboard and closes
	 * the dialog with the dim.
	 */
	private void setDialogMemoViewEvent(){
		dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_btn_save", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// An empty box writes nothing; any other text goes to CoreLib.setMemo
						// before the dialog closes.
						if(!((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).getText().toString().contentEquals(""))
							CoreLib.setMemo(((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).getText().toString());
						
						clearMemoEditText();
					}
				});
		
		dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_btn_close", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
					
					
					// Closing drops the typed text without calling CoreLib.
					@Override
					public void onClick(View v) {
						
						if(!((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).getText().toString().contentEquals(""))
						{
							
						}
						clearMemoEditText();
						
					}
				});
	}
	
	/**
	 * Resets the dialog: clears the edit box and strSelectedMemo, so a later new-memo button opens
	 * it empty.
	 */
	public void clearMemoEditText()
	{
		((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).setText("");
		strSelectedMemo = "";
		
		// The keyboard is dismissed through the dialog's window token, then the dialog and the dim
		// are hidden.
		imm.hideSoftInputFromWindow(dialogMemoView.getWindowToken(), 0);
		dialogMemoView.setVisibility(View.GONE);
		dim.setVisibility(View.GONE);
	}
	
	
	/**
	 * Sets the panel's portrait layout, which matches setOrientation case 1; the rotation read
	 * below is only logged.
	 */
	private void setAllListViewLayout() 
	{
		Log.i("DBPlayer","alllistview call");
		
		int rotation = mActivity.getWindowManager().getDefaultDisplay().getOrientation();
		Log.i("DBPlayer", "newConfig =  "+ rotation);
		
		
		allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView,640,960,ViewLayout.NONE,ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight,false));
		
		
		// Header sizes: the memo title at 277, the search title at 12 * 2 + 19 = 43, and the
		// search row 219 * 2 = 438 wide at 65 * 2 + 19 = 149. getCount later shows either the memo
		// title or the search pair.
		ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_top_memo", "id", mActivity.getPackageName())), 86, 25, 277, 30);
		ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search", "id", mActivity.getPackageName())), 86, 25, 12 * 2 + 19, 23);
		ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_layout", "id", mActivity.getPackageName())), 219 * 2, 37, 65 * 2 + 19, 19);
		// Inside the search row: the background is 379 wide, the edit box 270 wide at 25, and the
		// search button 59 wide at 320.
		ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_edittext_background", "id", mActivity.getPackageName())), 379, 37, ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_edittext", "id", mActivity.getPackageName())), 270, 37, 25, ViewLayout.NONE);
		((EditText)allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_edittext", "id", mActivity.getPackageName()))).setTextSize(10 * ViewLayout.getHeightRate());
		((EditText)allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_edittext", "id", mActivity.getPackageName()))).setSingleLine(true);
		
		ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_btn_search", "id", mActivity.getPackageName())), 59, 37, 320, ViewLayout.NONE);
		ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_top_btn_close", "id", mActivity.getPackageName())), 66, 35, 551, 23);

		// The list gets offsets of 30 and 70 here; setOrientation later sets its size to 583 by
		// 820 or 585 by 500.
		ViewLayout.setLayoutParam(mActivity, allListView.findViewById(getResources().getIdentifier("ntv_listview_list", "id", mActivity.getPackageName())), ViewLayout.NONE, ViewLayout.NONE, 30, 70);
	}
	
	/**
	 * Wires the panel header: a search button that reruns the search from the panel's own box, and
	 * a close button.
	 */
	private void setAllListViewEvent()
	{
		allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_btn_search", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
					
					
					@Override
					public void onClick(View v) {
						// Same refill as the popup's search button, but the panel is already
						// visible, so only the adapter is refreshed; the keyword comes from the
						// panel's box and becomes the snippet keyword.
						listMode = false;
						searchList.clear();
						searchingKeyword = ((EditText)allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_edittext", "id", mActivity.getPackageName()))).getText().toString();
						
						int searchEA = CoreLib.search(searchingKeyword);
						Log.i("DBPlayer","searchlist Ea : " + searchEA);
						for(int i = 0;i < searchEA;i++)
						{
							ListData listData = new ListData();
							listData = CoreLib.getSearchListData(listData, i);
							Log.i("DBPlayer","searchListData number : " + i);
							Log.i("DBPlayer","searchListData tv4 : " + listData.tv4);
							Log.i("DBPlayer","searchListData tv5 : " + listData.tv5);
							
							searchList.add(listData);
						}
						
						
						listAdapter.notifyDataSetChanged();
						Log.i("DBPlayer","listview height : " + listview.getHeight());
						
						
					}
				});
		
		// Closing hides only the panel and the dim; memoList, searchList and listMode keep their
		// values until the next fill.
		allListView.findViewById(getResources().getIdentifier("ntv_listview_top_btn_close", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
					
					
					@Override
					public void onClick(View v) {
						allListView.setVisibility(View.GONE);
						dim.setVisibility(View.GONE);
						
					}
				});
		
	}
	
	
	/**
	 * Runs a search from outside the popup, with the same refill and show steps as the popup's
	 * search button. While the panel is already visible the call does nothing, so a visible result
	 * list is not replaced.
	 */
	public void onSearch(String keyword) {
		if(allListView.getVisibility() != View.VISIBLE)
		{
			listMode = false;
			searchList.clear();
			searchingKeyword = keyword;
			int searchEA = CoreLib.search(searchingKeyword);
			Log.i("DBPlayer","searchlist Ea : " + searchEA);
			for(int i = 0;i < searchEA;i++)
			{
				ListData listData = new ListData();
				listData = CoreLib.getSearchListData(listData, i);
				Log.i("DBPlayer","searchListData number : " + i);
				Log.i("DBPlayer","searchListData tv4 : " + listData.tv4);
				Log.i("DBPlayer","searchListData tv5 : " + listData.tv5);
				
				searchList.add(listData);
			}
			
			((EditText)allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_edittext", "id", mActivity.getPackageName()))).setText(keyword);
			
			listAdapter.notifyDataSetChanged();
			allListView.setVisibility(View.VISIBLE);
			dim.setVisibility(View.VISIBLE);
			selectedTextView.setVisibility(View.GONE);
			
			
		}
	}
	
	/**
	 * One adapter serves both lists; on each call it reads listMode, memoList, searchList and
	 * searchingKeyword from the outer class.
	 */
	public class allListAdapter extends BaseAdapter {
		/**
		 * Row views cached in the row's tag, so their findViewById lookups run once per inflated
		 * row.
		 */
		class ViewHolder {
			TextView tv2;
			ImageView move;
			ImageView delete;
		}
		
		/**
		 * Holds the holder of the row bound most recently; each getView call reassigns it before
		 * use.
		 */
		private ViewHolder holder;
		/**
		 * Besides giving the count, switches the panel header: the memo title in list mode, the
		 * search title and search row otherwise. notifyDataSetChanged leads the ListView to call
		 * this again, so the header follows each mode change.
		 */
		@Override
		public int getCount() {
			int size = 0;
			if(listMode)
			{
				allListView.findViewById(getResources().getIdentifier("ntv_listview_top_memo", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
				allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search", "id", mActivity.getPackageName())).setVisibility(View.GONE);
				allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_layout", "id", mActivity.getPackageName())).setVisibility(View.GONE);
				size = memoList.size();
			}
			else
			{
				allListView.findViewById(getResources().getIdentifier("ntv_listview_top_memo", "id", mActivity.getPackageName())).setVisibility(View.GONE);
				allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
				allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_layout", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
				size = searchList.size();
			}
			
			
			return size;
		}
		
		/**
		 * Returns the position boxed, not the ListData; getItemId also returns the position.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Binds one row. The row layout is inflated only when there is no view to reuse, and
		 * applyListRowResolution sizes it at that point.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(getResources().getIdentifier("ntv_listview_row", "layout", mActivity.getPackageName()), null);
								
				holder = new ViewHolder();
				holder.tv2 = (TextView) convertView.findViewById(getResources().getIdentifier("ntv_listview_row_textview_2", "id", mActivity.getPackageName()));
				holder.move = (ImageView) convertView.findViewById(getResources().getIdentifier("ntv_listview_row_btn_move", "id", mActivity.getPackageName()));
				holder.delete = (ImageView) convertView.findViewById(getResources().getIdentifier("ntv_listview_row_btn_delete", "id", mActivity.getPackageName()));
				convertView.setTag(holder);
				
				
				applyListRowResolution(holder);
			}else 
				holder = (ViewHolder) convertView.getTag();
			
			ListData rowData;
			// The position indexes memoList or searchList, depending on listMode. An out-of-range
			// position ends in the catch, leaving rowData null and the row showing placeholder text.
			try{
				if(listMode)
				{
					rowData = memoList.get(position);
					holder.delete.setVisibility(View.VISIBLE);
					// Set on every bind because a reused row may come from the other mode, where
					// the move button sits elsewhere. In search mode the move button takes 509,
					// the place the delete button has in memo mode, since delete is hidden.
					ViewLayout.setLayoutParam(mActivity, holder.move, 49,30,440,18);
				}
				else
				{
					rowData = searchList.get(position);
					holder.delete.setVisibility(View.GONE);
					ViewLayout.setLayoutParam(mActivity, holder.move, 49,30,509,18);
				} 
			}
			catch(Exception e)
			{
				rowData = null;
			}
			
			
			Log.i("DBPlayer","listview Pos : " + position);
			
			if(rowData != null)
			{
				if(listMode)
				{
					// Memo rows show tv1.
					holder.tv2.setText(rowData.tv1);
				}
				else
				{
					String newSource;
					// Built for each row from the current searchingKeyword.
					String coloredString = "<font color=\"#ff0000\">";
					coloredString += TextUtils.htmlEncode(searchingKeyword);
					coloredString += "</font>";
					
					int start_index;
					int end_index;
					String splitStringBegin;
					String splitStringEnd;
					
					int searchStartIndex;
					int searchEndIndex;
					
					// The snippet width comes from searchingKeyword, the keyword the results were
					// found with, not from the list's search box, which the user may edit since.
					int keywordLength = searchingKeyword.length();
					// The window spans from rowData.tv5 - 7 to rowData.tv5 + keyword length + 7 within
					// rowData.tv4. Example: length 40, tv5 20, keyword 4 gives 13 to 31. A tv5 below 7
					// starts the window at 0.
					int searchTextLength = rowData.tv4.length();
					
					// Show up to 7 characters of context around the match
					if(rowData.tv5 < 7)
					{
						searchStartIndex = 0;
						searchEndIndex = rowData.tv5 + keywordLength + 7;
					}
					else if(rowData.tv5 + keywordLength + 7 > searchTextLength)
					{
						// Near the end the window is pinned to the end of rowData.tv4 and still holds
						// 14 context characters. Example: length 40, tv5 35, keyword 4 gives 22 to
						// 40.
						searchStartIndex = searchTextLength - keywordLength - 14;
						searchEndIndex = searchTextLength;
					}
					else
					{
						searchStartIndex = rowData.tv5 - 7;
						searchEndIndex = rowData.tv5 + keywordLength + 7;
					}
					
					// Both bounds are clamped so substring stays inside rowData.tv4. A short rowData.tv4 can
					// push either bound out of range.
					if(searchEndIndex > rowData.tv4.length())
					{
						searchEndIndex = rowData.tv4.length();
					}
					
					if(searchStartIndex < 0)
					{
						searchStartIndex = 0;
					}
					Log.i("DBPlayer",searchStartIndex + " / " + searchEndIndex);
					// substring's end is exclusive, so the window holds searchEndIndex -
					// searchStartIndex characters, 18 in the example below.
					String oldSource = rowData.tv4.substring(searchStartIndex,searchEndIndex);
					// start_index is the keyword's first place inside the window, which comes
					// before tv5 if the keyword repeats. Example: the window 3 to 21 of a
					// 40-character text, with tv5 10 and a 4-letter keyword, gives start_index 7
					// and end_index 10, a prefix of characters 0 to 6 and a suffix starting at 11.
					start_index = oldSource.indexOf(searchingKeyword);
					end_index = start_index + searchingKeyword.length() - 1;
					splitStringBegin = oldSource.substring(0,start_index);
					splitStringEnd = oldSource.substring(end_index+1,oldSource.length());
					
					// Only the keyword is wrapped in the red font tag. Html.fromHtml turns that
					// markup into styled text for the row; the text itself is escaped, so its <, >
					// and & show as they are.
					newSource = TextUtils.htmlEncode(splitStringBegin) + coloredString + TextUtils.htmlEncode(splitStringEnd);
					
					
					holder.tv2.setText(Html.fromHtml(newSource));
					
				}
			}
			else
			{
				holder.tv2.setText("temp");
			}
			
				
			
			// Listeners are set again on every bind, so a reused row acts on its current position,
			// which each listener captures as a final value.
			holder.move.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// In list mode the position is the memo index for CoreLib.gotoMemo; in search
					// mode it is the result index for CoreLib.gotoSearch, together with
					// searchingKeyword's length, while the panel box's length is only logged. The
					// panel and the dim then close.
					if(listMode)
						CoreLib.gotoMemo(position);
					else
					{
						CoreLib.gotoSearch(position,searchingKeyword.length());
						Log.i("DBPlayer","edittext length : " + ((EditText)allListView.findViewById(getResources().getIdentifier("ntv_listview_top_search_edittext", "id", mActivity.getPackageName()))).getText().length());
					}
					allListView.setVisibility(View.GONE);
					getDim().setVisibility(View.GONE);
				}
			});
			
			holder.delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Delete acts only in list mode, and search rows hide this button. After
					// CoreLib.deleteMemoList the whole memoList is reread from CoreLib, so every
					// row again matches CoreLib's index for it.
					if(listMode)
					{
						CoreLib.deleteMemoList(position);
						
						memoList.clear();
						int memosEA = CoreLib.getMemos();
						Log.i("DBPlayer","memolist Ea : " + memosEA);
						
						for(int i = 0;i < memosEA;i++)
						{
							ListData listData = new ListData();
							listData = CoreLib.getMemoListData(listData, i);
							Log.i("DBPlayer","memoListData number : " + i);
							Log.i("DBPlayer","memoListData tv1 : " + listData.tv1);
							Log.i("DBPlayer","memoListData tv2 : " + listData.tv2);
							Log.i("DBPlayer","memoListData tv3 : " + listData.tv3);
							
							memoList.add(listData);
						}
						
						
						listAdapter.notifyDataSetChanged();
						
					}
				}
			});
			
			
			return  convertView;
		}
	}
	/**
	 * Sizes a newly inflated row: the text is 210 * 2 = 420 wide at 20, single line, with text
	 * size 10 scaled by ViewLayout.getHeightRate; move sits at 220 * 2 = 440 and delete at 509,
	 * both 49 by 30. getView repositions move on every bind.
	 */
	public void applyListRowResolution(allListAdapter.ViewHolder holder) {
		
		ViewLayout.setLayoutParam(mActivity, holder.tv2, 210 * 2, 43,20,ViewLayout.NONE);
		holder.tv2.setTextSize(10 * ViewLayout.getHeightRate());
		holder.tv2.setSingleLine(true);
		
		ViewLayout.setLayoutParam(mActivity, holder.move, 49,30,220 * 2,18);
		ViewLayout.setLayoutParam(mActivity, holder.delete, 49,30,509,18);
		
		
		
	}
	
	// 0: landscape, 1: portrait, 2: follow the current display rotation
	public void setOrientation(int orientation){
		
		// Display.getOrientation returns a rotation using the Surface values: 0 is ROTATION_0 and
		// 3 is ROTATION_270. Case 2 takes 0 and 2 as portrait and 1 and 3 as landscape.
		int displayRotation = mActivity.getWindowManager().getDefaultDisplay().getOrientation();
		
		// Cases 0 and 1 set fixed landscape or portrait sizes and backgrounds, case 2 picks one of
		// them from displayRotation, and any other value changes nothing. The landscape memo
		// dialog, edit box and background are each 89 shorter than in portrait: 682, 482 and 602
		// against 771, 571 and 691.
		switch(orientation){
		case 0:
			Log.i("DBPlayer","changed Landscape");
			isOrientationHor = true;
			// findViewById here searches the top layout's tree, which holds the panel and the
			// dialog because init added them.
			findViewById(getResources().getIdentifier("ntv_listview_root", "id", mActivity.getPackageName())).setBackgroundResource(getResources().getIdentifier("ntv_alllistview_bg_hor", "drawable", mActivity.getPackageName()));
			findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext_background", "id", mActivity.getPackageName())).setBackgroundResource(getResources().getIdentifier("ntv_edittext_background_hor", "drawable", mActivity.getPackageName()));
			
			// The last argument is true in landscape and false in portrait, matching
			// isOrientationHor.
			allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView, 630, 680, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight, true));
			
			// The list itself is 585 by 500 in landscape and 583 by 820 in portrait.
			ViewLayout.setLayoutParam(mActivity, listview, 585, 500, ViewLayout.NONE, 80);
			
			dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 682, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight, true));
			ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName())), 514, 482, 50, 110);
			ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext_background", "id", mActivity.getPackageName())), 614, 602, ViewLayout.NONE,80);
			break;
		case 1:
			Log.i("DBPlayer","changed Portrait");
			isOrientationHor = false;
			findViewById(getResources().getIdentifier("ntv_listview_root", "id", mActivity.getPackageName())).setBackgroundResource(getResources().getIdentifier("ntv_alllistview_bg", "drawable", mActivity.getPackageName()));
			findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext_background", "id", mActivity.getPackageName())).setBackgroundResource(getResources().getIdentifier("ntv_edittext_background", "drawable", mActivity.getPackageName()));
			
			allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView, 640, 960, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight, false));
			
			ViewLayout.setLayoutParam(mActivity, listview, 583, 820, ViewLayout.NONE, 80);
			
			
			dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 771, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight, false));
			ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName())), 514, 571, 50, 110);
			ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext_background", "id", mActivity.getPackageName())), 614, 691, ViewLayout.NONE,80);
			break;
		case 2:
			Log.i("DBPlayer","changed Adaptive");
			
			// Both branches repeat the matching fixed case in full, so a size changed in case 0 or
			// 1 must also be changed here.
			if(displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180)
			{
				Log.i("DBPlayer","changed Portrait");
				isOrientationHor = false;
				findViewById(getResources().getIdentifier("ntv_listview_root", "id", mActivity.getPackageName())).setBackgroundResource(getResources().getIdentifier("ntv_alllistview_bg", "drawable", mActivity.getPackageName()));
				findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext_background", "id", mActivity.getPackageName())).setBackgroundResource(getResources().getIdentifier("ntv_edittext_background", "drawable", mActivity.getPackageName()));
				
				allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView, 640, 960, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight, false));
				
				ViewLayout.setLayoutParam(mActivity, listview, 583, 820, ViewLayout.NONE, 80);
				
				
				dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 771, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight, false));
				ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName())), 514, 571, 50, 110);
				ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext_background", "id", mActivity.getPackageName())), 614, 691, ViewLayout.NONE,80);
			}
			else if(displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270)
			{
				Log.i("DBPlayer","changed Landscape");
				isOrientationHor = true;
				findViewById(getResources().getIdentifier("ntv_listview_root", "id", mActivity.getPackageName())).setBackgroundResource(getResources().getIdentifier("ntv_alllistview_bg_hor", "drawable", mActivity.getPackageName()));
				findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext_background", "id", mActivity.getPackageName())).setBackgroundResource(getResources().getIdentifier("ntv_edittext_background_hor", "drawable", mActivity.getPackageName()));
				
				allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView, 630, 680, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight, true));
				
				ViewLayout.setLayoutParam(mActivity, listview, 585, 500, ViewLayout.NONE, 80);
				
				dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 682, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight, true));
				ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName())), 514, 482, 50, 110);
				ViewLayout.setLayoutParam(mActivity, dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext_background", "id", mActivity.getPackageName())), 614, 602, ViewLayout.NONE,80);
			}
			
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Searches the whole top layout rather than one overlay, so ids from both the panel and the
	 * dialog are reachable.
	 */
	private View findViewById(int findingId)
	{
		return mTopLayout.findViewById(findingId);
	}
	
	/**
	 * Resets the popup so its next show starts at the main buttons with every sub-layout hidden,
	 * then hides the popup.
	 */
	public void clearSelectedTextPart()
	{
		//Clear Selected Text Part
		
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_main", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_highlight", "id", mActivity.getPackageName())).setVisibility(View.GONE);
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_highlight_sub_list", "id", mActivity.getPackageName())).setVisibility(View.GONE);
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_memo", "id", mActivity.getPackageName())).setVisibility(View.GONE);
		selectedTextView.findViewById(getResources().getIdentifier("ntv_customdialog_layout_search", "id", mActivity.getPackageName())).setVisibility(View.GONE);
		
		selectedTextView.setVisibility(View.GONE);
		Log.i("DBPlayer","Clear SelectedTextPart !!");
	}

	/**
	 * Shows the popup at the selection position read from CoreLib, then resizes the memo dialog
	 * and the panel for the current isOrientationHor, adding the display and content sizes.
	 */
	public void showSelectedTextPart()
	{
		//Show Selected Text Part
		selectedTextView.setVisibility(View.VISIBLE);

		Log.i("DBPlayer","Catched SelectedTextPart !!");
		
		// The tag marks that the popup was added once; addView on a view that already has a parent
		// throws IllegalStateException, so the second and later calls only make it visible.
		if(selectedTextView.getTag() != null)
		{
			Log.i("DBPlayer","not null");
		}

		else
		{
			selectedTextView.setTag("selectedTextView");
			addView(selectedTextView);
			Log.i("DBPlayer","null");
		}
		
		// The selection coordinates from CoreLib go to ViewLayout as the popup's position, with
		// true as the seventh argument where the other overlays pass false.
		int coreX = CoreLib.getSelectedTextPosX();
		int coreY = CoreLib.getSelectedTextPosY();
		
		// The popup is 430 by 150 in design units.
		selectedTextView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, selectedTextView, 430, 150, coreX, coreY, true, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight, isOrientationHor, getDisplayWidth(),getDisplayHeight(),getContentWidth(),getContentHeight()));
		Log.i("DBPlayer","selectedTextView : "+selectedTextView.getWidth()+" "+selectedTextView.getHeight()+" "+coreX +" "+ coreY);
	
		Log.i("DBPlayer","Completed SelectedTextPart !!");
		// Same size pairs as setOrientation: 614 by 682 and 630 by 680 in landscape, 614 by 771
		// and 640 by 960 in portrait, here with the display and content sizes added.
		if(isOrientationHor)
		{
			dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 682, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight,true,getDisplayWidth(), getDisplayHeight(), getContentWidth(), getContentHeight()));
			allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView, 630, 680, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight, true, getDisplayWidth(),getDisplayHeight(),getContentWidth(),getContentHeight()));
		}
		else
		{
			dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 771, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight, false, getDisplayWidth(), getDisplayHeight(), getContentWidth(), getContentHeight()));
			allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView, 640, 960, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight, false, getDisplayWidth(),getDisplayHeight(),getContentWidth(),getContentHeight()));
		}
	}
	
	/**
	 * Opens the memo dialog on an existing memo: resizes the dialog and the panel for the
	 * orientation, takes the memo text from the support info, shows the dialog and the dim, fills
	 * the edit box and asks for the keyboard on it.
	 */
	public void isSelectedMemo()
	{
		if(isOrientationHor)
		{
			dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 682, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight,true,getDisplayWidth(), getDisplayHeight(), getContentWidth(), getContentHeight()));
			allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView, 630, 680, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight, true, getDisplayWidth(),getDisplayHeight(),getContentWidth(),getContentHeight()));
		}
		else
		{
			dialogMemoView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, dialogMemoView, 614, 771, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight, false, getDisplayWidth(), getDisplayHeight(), getContentWidth(), getContentHeight()));
			allListView.setLayoutParams(ViewLayout.getLayoutParam(mActivity, allListView, 640, 960, ViewLayout.NONE, ViewLayout.NONE, false, mTopLayout.getGlView().mWidth, mTopLayout.getGlView().mHeight, false, getDisplayWidth(),getDisplayHeight(),getContentWidth(),getContentHeight()));
		}
		
		
		Log.i("DBPlayer","isSelectedMemo !!");
		// Read again on each call; clearMemoEditText empties it when the dialog closes.
		strSelectedMemo = mTopLayout.getSupportInfo().strSelectedMemo;
		Log.i("DBPlayer","Edittext str = " + ((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).getText().toString());
		dialogMemoView.setVisibility(View.VISIBLE);
		dim.setVisibility(View.VISIBLE);
		
		((EditText)dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName()))).setText(strSelectedMemo);
		Log.i("DBPlayer","Memo str = " + strSelectedMemo);
		// showSoftInput targets the edit box once the dialog is visible.
		imm.showSoftInput(dialogMemoView.findViewById(getResources().getIdentifier("ntv_dialogmemo_edittext", "id", mActivity.getPackageName())), 0);
		
		
	}


}
