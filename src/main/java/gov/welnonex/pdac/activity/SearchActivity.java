/*
 * Shows a paged list of search results filtered by keyword, categories, agencies and the fields of
 * an advanced-search dialog, and opens a detail screen for a tapped row. Network work runs on
 * worker threads: ReadDataThread fetches one page and posts it to ReadDataHandler, while
 * ShowCategoryThread and ShowAgencyThread load the category and agency lists and post to handlers
 * that build the choice dialogs on the main thread. Category choice lives in category_bool,
 * parallel to allCategory; agency choice lives in the check flags of allAgency; in both, index 0
 * is the "all" entry. Confirming any of the three filter dialogs calls refreshSearchList, which
 * clears the rows, resets paging and bumps refreshCount; scrolling to the end then requests
 * further pages.
 */
package gov.welnonex.pdac.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bj.android.util.CodeUtils;
import com.squareup.timessquare.alert.DateDialog;

import gov.welnonex.pdac.ActivityUtils;
import gov.welnonex.pdac.DataUtils;
import gov.welnonex.pdac.R;
import gov.welnonex.pdac.adapter.SearchAdapter;
import gov.welnonex.pdac.base.BasisRoboActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import roboguice.inject.InjectView;

import test.pinnedheaderlistview.demo.CustomAdapter;
import test.pinnedheaderlistview.demo.ItemEntity;
import test.pinnedheaderlistview.demo.PinnedHeaderListView;

/**
 * Implements the scroll listener so that reaching the bottom of search_view triggers the next page
 * load.
 */
public class SearchActivity extends BasisRoboActivity implements
		AbsListView.OnScrollListener {
	@InjectView(R.id.search_view)
	private ListView search_view;
	@InjectView(R.id.search_keyword)
	private TextView search_keyword;
	@InjectView(R.id.no_data)
	private TextView no_data;
	/**
	 * One flag per allCategory entry, same length; null until initAllCategory runs, which also
	 * makes a null value mean no category filter.
	 */
	private boolean[] category_bool = null;
	/**
	 * Filled once by initAllCategory; stays empty until a category or agency dialog is first
	 * requested.
	 */
	private List<String> allCategory = new ArrayList<String>();
	/**
	 * Replaced whole by initAllAgency on a worker thread, but refilled in place when the agency
	 * dialog is confirmed.
	 */
	private List<ItemEntity> allAgency = new ArrayList<ItemEntity>();
	@InjectView(R.id.text_category)
	private TextView text_category;
	@InjectView(R.id.text_agency)
	private TextView text_agency;
	@InjectView(R.id.text_more)
	private TextView text_more;

	private Calendar calendar;
	private DateDialog dateDialog;
	private EditText input, start_date, end_date, min_time, max_time, min_cost,
			max_cost, search_key;
	private CheckBox order1, order2, order3, order4;
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private SharedPreferences pre = null;
	private SearchAdapter searchAdapter = null;

	/**
	 * Index 0 to 3 of the checked order box, passed to DataUtils.getDatas; starts at 0 to match
	 * order1 being checked.
	 */
	private int order = 0;

	/**
	 * Next page to request; each ReadDataThread takes the current value and increments it when
	 * constructed.
	 */
	private int pageIndex = 0;
	public static int maxpage = 0;
	// Counts the refreshes, so that a page loaded for an older filter is dropped.
	private int refreshCount = 0;

	ProgressDialog dialog = null;
	/**
	 * Working copy that the agency dialog edits; copied into allAgency only on OK.
	 */
	List<ItemEntity> tempSelectAgency = null;
	/**
	 * Starts as the intent extra and is replaced by the advanced dialog's search field on OK; also
	 * forwarded to the detail screen.
	 */
	String keyword = null;
	private int year = 2014;
	private int month = 1;
	private int day = 1;
	private LayoutInflater layoutInflater;
	/**
	 * Gates onScroll loading: set true on refresh, then after each load true only if that page
	 * returned rows, so an empty page ends paging.
	 */
	boolean isReader = false;
	AlertDialog moreDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		keyword = this.getIntent().getStringExtra("keyword");
		// Hides the whole keyword bar, not just its text, when no keyword was passed in.
		if (CodeUtils.isEmpty(keyword)) {
			((View) search_keyword.getParent()).setVisibility(View.GONE);
		} else {
			search_keyword.setText(keyword);
		}
		layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pre = PreferenceManager.getDefaultSharedPreferences(this);
		initMoreDialog();
		// The OK button writes the date picked in dateDialog into input, formatted as yyyy-MM-dd.
		AlertDialog.Builder bulBuilder = new AlertDialog.Builder(this)
				.setNegativeButton(getString(R.string.msg_cancel), null)
				.setPositiveButton(getString(R.string.msg_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								input.setText(simpleDateFormat.format(dateDialog
										.getSelectDate()));
							}
						});

		AlertDialog alertDialog = bulBuilder.create();
		dateDialog = new DateDialog(this, alertDialog, false);

		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.msg_loading));
		text_category.setOnClickListener(new View.OnClickListener() {
			@Override
			public synchronized void onClick(View v) {

				// Prevents a second loader while one is still running; the progress dialog stays
				// up until the handler dismisses it.
				if (null == showCategoryThread || !showCategoryThread.isAlive()) {
					dialog.show();
					showCategoryThread = new ShowCategoryThread();
					showCategoryThread.start();

				}
			}
		});

		text_agency.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guard as the category button; both threads run initAllCategory, which
				// fetches only while allCategory is empty.
				if (null == showAgencyThread || !showAgencyThread.isAlive()) {
					dialog.show();
					showAgencyThread = new ShowAgencyThread();
					showAgencyThread.start();
				}
			}
		});
		text_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moreDialog.show();
			}
		});

		ActivityUtils.onBarBack(this);

		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		searchAdapter = new SearchAdapter(this, list);
		search_view.setAdapter(searchAdapter);
		search_view.setOnScrollListener(this);
		search_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The position indexes dataList directly, so list rows and dataList entries must
				// stay in the same order.
				HashMap<String, String> data = (HashMap<String, String>) searchAdapter.dataList
						.get(position);
				Intent i = new Intent(SearchActivity.this,
						SearchResultActivity.class);

				Bundle bundle = new Bundle();
				// The row's map is handed over whole as a serializable extra, together with the
				// current keyword.
				bundle.putSerializable("data", data);
				i.putExtra("keyword", keyword);
				i.putExtras(bundle);

				startActivityForResult(i, 1);
			}
		});

		// First load runs with category_bool still null and allAgency empty, so it sends no
		// category or agency filter.
		refreshSearchList(false);
	}

	/**
	 * Restarts the search from page 0 with the current filters; isFinishAgency asks the thread to
	 * rebuild agencies first, needed after the category choice changes.
	 */
	public void refreshSearchList(boolean isFinishAgency) {
		isReader = true;
		no_data.setVisibility(View.GONE);
		search_view.setVisibility(View.VISIBLE);
		searchAdapter.dataList.clear();
		searchAdapter.notifyDataSetChanged();
		// Resetting pageIndex before creating the thread makes that thread request page 0.
		this.pageIndex = 0;
		maxpage = 0;
		// The new value is captured by the thread below, so handler messages from loads started
		// earlier no longer match and are ignored.
		refreshCount++;
		readDataThread = new ReadDataThread();
		readDataThread.isFinishAgency = isFinishAgency;
		readDataThread.start();
	}

	/**
	 * Runs on a worker thread and does network work only while allCategory is empty; later calls
	 * return at once.
	 */
	public void initAllCategory() {

		if (CodeUtils.isEmpty(allCategory)) {
			String language = pre.getString("setLanguage", "0");

			// Language setting "1" selects langsel=P; any other value, including the default "0",
			// selects langsel=C.
			String langsel = "1".equals(language) ? "&langsel=P" : "&langsel=C";

			List<String> typeList = DataUtils
					.getType(DataUtils.allCategoryUrl
							+ pre.getInt("selectStyleis", 1) + langsel,
							language);

			allCategory.addAll(typeList);
			// Puts "all" at index 0, so real categories start at index 1 in allCategory and
			// category_bool.
			allCategory.add(0, getString(R.string.search_all));
			category_bool = new boolean[allCategory.size()];
			// With only the "all" flag set, getSelectCategoryToString returns every category, so
			// the first agency load covers all of them.
			category_bool[0] = true;
			initAllAgency();
		}
	}

	/**
	 * Rebuilds agencies for the currently selected categories. The "all" entry is placed at index
	 * 0 and checked, which resets any earlier agency selection. The new list replaces allAgency
	 * only when it is whole, so the main thread never copies a half-built one.
	 */
	public void initAllAgency() {
		List<ItemEntity> agencies = new ArrayList<ItemEntity>();
		// The selected categories joined with "!@" and URL-encoded as the tname parameter.
		String category = CodeUtils.encodeURIComponent(getSelectCategoryToString());
		String language = pre.getString("setLanguage", "0");

		String langsel = "1".equals(language) ? "&langsel=P" : "&langsel=C";

		List<ItemEntity> itemEntityList = DataUtils.getAllAgency(
				DataUtils.allAgencyUrl + pre.getInt("selectStyleis", 1)
						+ "&tname=" + category + langsel, language);
		ItemEntity allItemEntity = new ItemEntity(getString(R.string.search_all), getString(R.string.search_all));
		allItemEntity.setCheck(true);
		agencies.add(0, allItemEntity);

		// keep agencies grouped in category order
		for (int i = 1; i < category_bool.length; i++) {
			String name = allCategory.get(i);
			for (int j = 0; j < itemEntityList.size(); j++) {
				ItemEntity item = itemEntityList.get(j);
				// Agencies whose title matches no category are dropped; e.g. categories [all, A,
				// B] and items titled B, A, B give [all, A, B, B].
				if (name.equals(item.getTitle())) {
					agencies.add(item);
				}
			}
		}
		allAgency = agencies;

	}

	/**
	 * Loads the next page when the last row is visible, pages remain and no load is running; the
	 * new thread takes the already-advanced pageIndex.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (isReader
				&& firstVisibleItem + visibleItemCount == totalItemCount
				&& pageIndex < maxpage
				&& (null == readDataThread || !readDataThread.isAlive())) {

			readDataThread = new ReadDataThread();
			readDataThread.start();
		}
	}

	/**
	 * Required by the interface; paging depends only on onScroll.
	 */
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	public String getSelectAgencyToString() {
		StringBuffer strBuffer = new StringBuffer();
		if (CodeUtils.isNotEmpty(allAgency) && !allAgency.get(0).getCheck()) {
			for (int i = 1; i < allAgency.size(); i++) {
				ItemEntity itemEntity = allAgency.get(i);
				if (itemEntity.getCheck()) {
					strBuffer.append(itemEntity.getContent() + "!@");
				}
			}
		}
		return strBuffer.toString();
	}

	/**
	 * With index 0 checked every category is included; e.g. flags [false, true, false] over [all,
	 * A, B] give "A!@"; returns "" when category_bool is null.
	 */
	public String getSelectCategoryToString() {
		StringBuffer strBuffer = new StringBuffer();
		if (category_bool != null && category_bool.length > 0) {
			boolean isall = category_bool[0];
			for (int i = 1; i < category_bool.length; i++) {
				if (category_bool[i] || isall) {
					strBuffer.append(allCategory.get(i) + "!@");
				}
			}
		}
		return strBuffer.toString();
	}

	/**
	 * Built once in onCreate and reused, so the fields keep their values between openings; OK
	 * takes the keyword from search_key and refreshes the list.
	 */
	public void initMoreDialog() {
		AlertDialog.Builder filterListItemDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.search_complex_search))
				.setNegativeButton(getString(R.string.msg_cancel), null)
				.setPositiveButton(getString(R.string.msg_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								keyword = search_key.getText().toString().trim();
								// An empty keyword hides the bar; a non-empty one shows it again,
								// since it may have been hidden in onCreate.
								if (CodeUtils.isEmpty(keyword)) {
									((View) search_keyword.getParent())
											.setVisibility(View.GONE);
								} else {
									((View) search_keyword.getParent())
											.setVisibility(View.VISIBLE);
									search_keyword.setText(keyword);
								}
								refreshSearchList(false);
							}
						});

		moreDialog = filterListItemDialog.create();
		ScrollView searchComplex = (ScrollView) getLayoutInflater().inflate(
				R.layout.search_complex, null);

		start_date = (EditText) searchComplex.findViewById(R.id.start_date);
		end_date = (EditText) searchComplex.findViewById(R.id.end_date);
		min_time = (EditText) searchComplex.findViewById(R.id.min_time);
		max_time = (EditText) searchComplex.findViewById(R.id.max_time);
		min_cost = (EditText) searchComplex.findViewById(R.id.min_cost);
		max_cost = (EditText) searchComplex.findViewById(R.id.max_cost);
		order1 = (CheckBox) searchComplex.findViewById(R.id.order1);
		order2 = (CheckBox) searchComplex.findViewById(R.id.order2);
		order3 = (CheckBox) searchComplex.findViewById(R.id.order3);
		order4 = (CheckBox) searchComplex.findViewById(R.id.order4);
		search_key = (EditText) searchComplex.findViewById(R.id.search_key);

		// Prefills with the keyword from the intent, which onCreate reads before calling this
		// method.
		search_key.setText(keyword);
		order1.setChecked(true);

		final TextView lable = (TextView) searchComplex.findViewById(R.id.lable);
		final TextView lable1 = (TextView) searchComplex.findViewById(R.id.lable1);
		// Both labels get the same alternative text when the selectStyleis setting equals 2.
		if( 2 == pre.getInt("selectStyleis", 1) ){
			lable.setText(getString(R.string.search_start_date_lable1));
			lable1.setText(getString(R.string.search_start_date_lable1));
		}
		
		// Default range shown until the user picks dates; ReadDataThread sends these texts as they
		// stand.
		start_date.setText("2020-01-01");
		end_date.setText("2023-12-31");
		// the order check boxes behave like a radio group
		View.OnClickListener cbListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing all four and rechecking the clicked box keeps exactly one checked, even
				// when the clicked box was already checked.
				order1.setChecked(false);
				order2.setChecked(false);
				order3.setChecked(false);
				order4.setChecked(false);
				((CheckBox) v).setChecked(true);
				if (order1 == v) {
					order = 0;
				} else if (order2 == v) {
					order = 1;
				} else if (order3 == v) {
					order = 2;
				} else if (order4 == v) {
					order = 3;
				}
			}
		};
		order1.setOnClickListener(cbListener);
		order2.setOnClickListener(cbListener);
		order3.setOnClickListener(cbListener);
		order4.setOnClickListener(cbListener);
		start_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens at a fixed initial date, not at the date in the field.
				new DatePickerDialog(SearchActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker datePicker,
									int year, int monthOfYear, int dayOfMonth) {
								String month = String
										.valueOf(monthOfYear + 1) + "";
								// monthOfYear is 0-based, so the value is shifted up by one and
								// zero-padded; month index 2 with day 5 gives "-03-05" in the
								// text.
								if (monthOfYear + 1 <= 9)
									month = "0" + month;

								String day = String.valueOf(dayOfMonth) + "";
								if (dayOfMonth <= 9)
									day = "0" + day;
								SearchActivity.this.year = year;
								// Parsing the padded strings gives plain numbers again, so the
								// fields store 3 and 5, not "03" and "05".
								SearchActivity.this.month = Integer
										.parseInt(month.toString());
								SearchActivity.this.day = Integer
										.parseInt(day.toString());
								start_date.setText(SearchActivity.this.year
										+ "-" + month + "-" + day);
							}
						}, 2017, 0, 1).show();
			}
		});
		end_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same formatting as the start date, written into end_date.
				new DatePickerDialog(SearchActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker datePicker,
									int year, int monthOfYear, int dayOfMonth) {
								SearchActivity.this.year = year;
								String month = String
										.valueOf(monthOfYear + 1) + "";
								if (monthOfYear + 1 <= 9)
									month = "0" + month;

								String day = String.valueOf(dayOfMonth) + "";
								if (dayOfMonth <= 9)
									day = "0" + day;
								SearchActivity.this.month = Integer
										.parseInt(month.toString());
								SearchActivity.this.day = Integer
										.parseInt(day.toString());
								end_date.setText(SearchActivity.this.year + "-"
										+ month + "-" + day);
							}
						}, 2019, 11, 31).show();
			}
		});
		// The content view is set after create, which is allowed because the dialog has not been
		// shown yet.
		moreDialog.setView(searchComplex);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// removeCallbacks drops only pending posts of the thread as a Runnable; a running thread
		// still finishes, and the handlers' isDestroyed checks keep its result off the screen.
		if (null != readDataThread && readDataThread.isAlive()) {
			this.handler.removeCallbacks(this.readDataThread);
			this.readDataThread = null;
		}

		if (null != showCategoryThread && showCategoryThread.isAlive()) {
			this.showCategoryHandler.removeCallbacks(this.showCategoryThread);
			this.showCategoryThread = null;
		}
		if (null != showAgencyThread && showAgencyThread.isAlive()) {
			this.showAgencyHandler.removeCallbacks(this.showAgencyThread);
			this.showAgencyThread = null;
		}
	}

	/**
	 * Created with the activity on the main thread, so its messages are handled on the main
	 * thread.
	 */
	private ReadDataHandler handler = new ReadDataHandler();

	private ReadDataThread readDataThread = null;

	/**
	 * Loads one page of results off the main thread. Each load takes the next page index when it
	 * is made on the main thread, so the first load after refreshSearchList asks for page 0.
	 */
	public class ReadDataThread extends Thread {
		public boolean isFinishAgency;
		private int page = pageIndex++;
		/**
		 * Tags this load with the refresh generation current when the thread is made, not when it
		 * runs.
		 */
		private int refresh = refreshCount;

		public void run() {
			if (isFinishAgency) {
				initAllAgency();
			}

			String category = "";
			// A category filter is sent only when "all" is unchecked; an empty string means every
			// category.
			if (category_bool != null && !category_bool[0]) {
				category += getSelectCategoryToString();
			}

			String agency = "";
			if (CodeUtils.isNotEmpty(allAgency)) {
				agency += getSelectAgencyToString();
			}
			String language = pre.getString("setLanguage", "0");

			// The advanced fields are read as raw text from their EditTexts and sent unchecked
			// along with page, order and maxpage.
			List<HashMap<String, String>> searchList = DataUtils.getDatas(
					page,
					pre.getInt("selectStyleis", 1),
					category,
					agency,
					start_date.getText().toString(),
					end_date.getText().toString(), min_time.getText()
							.toString(), max_time.getText().toString(),
					min_cost.getText().toString(), max_cost.getText()
							.toString(), order, maxpage, language, keyword);

			Message m = new Message();
			m.obj = searchList;
			// arg1 carries the refresh tag that ReadDataHandler compares with refreshCount.
			m.arg1 = refresh;
			handler.sendMessage(m);

			if (CodeUtils.isNotEmpty(searchList)) {
				isReader = true;
			} else {
				isReader = false;
			}
		}
	}

	public class ReadDataHandler extends Handler {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// nothing is shown once the screen is gone or the filter has changed since the load
			if (isDestroyed() || msg.arg1 != refreshCount) {
				return;
			}
			List<HashMap<String, String>> list = (List<HashMap<String, String>>) msg.obj;
			if (CodeUtils.isNotEmpty(list)) {
				searchAdapter.dataList.addAll(list);
				searchAdapter.notifyDataSetChanged();
			}
			// The empty view appears only when the whole list is empty, so an empty later page
			// leaves earlier rows in place.
			if (CodeUtils.isEmpty(searchAdapter.dataList)) {
				no_data.setVisibility(View.VISIBLE);
				search_view.setVisibility(View.GONE);
			}
		}
	}

	private ShowAgencyHandler showAgencyHandler = new ShowAgencyHandler();

	private ShowAgencyThread showAgencyThread = null;

	/**
	 * Makes sure categories and their agencies are loaded, then lets the handler build the agency
	 * dialog on the main thread.
	 */
	private class ShowAgencyThread extends Thread {
		public void run() {
			initAllCategory();
			Message m = new Message();
			showAgencyHandler.sendMessage(m);
		}
	}

	public class ShowAgencyHandler extends Handler {

		public void handleMessage(Message msg) {
			if (isDestroyed()) {
				return;
			}
			LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
					R.layout.search_agency, null);
			final PinnedHeaderListView listView = (PinnedHeaderListView) layout
					.findViewById(R.id.listview);
			listView.setPinnedHeader(getLayoutInflater().inflate(
					R.layout.listview_item_header, listView, false));
			// edit a copy so that cancelling the dialog keeps the old selection
			tempSelectAgency = new ArrayList<ItemEntity>();
			for (int i = 0; i < allAgency.size(); i++) {
				ItemEntity itemEntity = allAgency.get(i);
				ItemEntity temp = new ItemEntity(itemEntity.getTitle(),
						itemEntity.getContent(), itemEntity.getCheck());
				tempSelectAgency.add(temp);
			}
			CustomAdapter adapter = new CustomAdapter(SearchActivity.this,
					tempSelectAgency, listView);
			listView.setAdapter(adapter);
			listView.setOnScrollListener(adapter);

			AlertDialog.Builder filterListItemDialog = new AlertDialog.Builder(
					SearchActivity.this)
					.setTitle(
							getString(R.string.search_agency_portfolio))
					.setNegativeButton(getString(R.string.msg_cancel), null)
					.setPositiveButton(getString(R.string.msg_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Copies the edited entries into the existing list, so the
									// "all" check and per-agency checks take effect in the next
									// search.
									allAgency.clear();
									allAgency.addAll(tempSelectAgency);
									refreshSearchList(false);
								}
							});
			AlertDialog alertDialog = filterListItemDialog.create();
			alertDialog.setView(layout);
			alertDialog.show();
			dialog.dismiss();
		}
	}

	private ShowCategoryHandler showCategoryHandler = new ShowCategoryHandler();

	private ShowCategoryThread showCategoryThread = null;

	/**
	 * Loads the categories if needed, then lets ShowCategoryHandler show the multi-choice dialog.
	 */
	private class ShowCategoryThread extends Thread {
		public void run() {
			initAllCategory();
			Message m = new Message();
			showCategoryHandler.sendMessage(m);
		}
	}

	public class ShowCategoryHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isDestroyed()) {
				return;
			}
			AlertDialog.Builder filterListItemDialog = new AlertDialog.Builder(
					SearchActivity.this)
					.setTitle(
							getString(R.string.search_combination_classification))
					.setMultiChoiceItems(allCategory
							.toArray(new String[] {}), null,
							new DialogInterface.OnMultiChoiceClickListener() {

								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									ListView listView = ((AlertDialog) dialog)
											.getListView();
									// the first item toggles all others
									if (which == 0) {
										for (int i = 1; i < listView
												.getAdapter().getCount(); i++) {
											// Copies item 0's new checked state to every other
											// item.
											listView.setItemChecked(i,
													listView
															.getCheckedItemPositions()
															.get(0));
										}
									} else {

										// Touching any single category, checked or not, unchecks
										// "all".
										listView.setItemChecked(0, false);
									}
								}
							})
					.setNegativeButton(getString(R.string.msg_cancel), null)
					.setPositiveButton(getString(R.string.msg_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									ListView listView = ((AlertDialog) dialog)
											.getListView();
									// The adapter is built from allCategory, so its count equals
									// category_bool's length and each position maps to one flag.
									for (int i = 0; i < listView.getAdapter()
											.getCount(); i++) {
										category_bool[i] = listView
												.getCheckedItemPositions()
												.get(i);
									}
									// Passing true rebuilds the agency list for the new
									// categories, which also resets the agency choice to "all".
									refreshSearchList(true);
								}
							});

			final AlertDialog alertDialog = filterListItemDialog.create();

			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					ListView listView = ((AlertDialog) dialog).getListView();
					for (int i = 0; i < listView.getAdapter().getCount(); i++) {
						// Restores the saved choice each time the dialog opens, so a cancelled
						// edit is not kept.
						listView.setItemChecked(i, category_bool[i]);
					}
				}
			});

			alertDialog.show();
			// Closes the progress dialog opened by the category button.
			dialog.dismiss();
		}

	}

}
