/*
 * Shows a full-screen dialog with tabs for a document's table of contents, PDF sections, notes and
 * highlights, bookmarks and asset details, and moves the open reader to the entry the user taps.
 * The caller constructs it and must then call init once. init stores whichever host is non-null (a
 * PDF viewer, a content viewer or a reading fragment), builds the window and list adapters, and
 * wires the click listeners. Each tap goes to the host through that host's own navigation call,
 * and the dialog is then dismissed, except for a table-of-contents tap while a PDF viewer is the
 * host. The four private adapters read the same lists held in the dialog's fields, so a row's
 * position equals its list index, and showDetailView fills the details tab from the user manager's
 * current asset.
 */
package za.co.lannelor.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.nightwhistler.pageturner.activity.ReadingFragment;
import net.nightwhistler.pageturner.tasks.SearchTextTask.SearchResult;

import org.apache.commons.lang.StringUtils;

import pdftron.PDF.Action;
import pdftron.PDF.Bookmark;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorPDF;
import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.activities.ViewPDFCtrlActivity;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.TocEntry;
import za.co.lannelor.tajweedquran.R;

public class ContentsTabbedDialog extends Dialog {

	/**
	 * DecimalFormat pattern for the file size on the details tab, giving two fraction digits, for
	 * example 1.50.
	 */
	private static final String format = "0.00";

	private ViewPDFCtrlActivity viewPDFCtrlActivity;
	private ContentViewActivity contentViewActivity;
	private ReadingFragment readingFragment;

	/**
	 * Host activity used for system services and display metrics; init picks the first non-null of
	 * the PDF viewer, the content viewer, then the reading fragment's activity.
	 */
	private Activity activity = null;
	private List<TocEntry> tocList;
	private ArrayList<Bookmark> sections;
	private List<LannelorBookmark> bookmarks;
	private List<LannelorHighlight> highlights;
	/**
	 * Search results used as rows and tap targets in place of highlights when a reading fragment
	 * is the host; init replaces this starting empty list.
	 */
	private List<SearchResult> reflowableNotesAndHighlights = new ArrayList<SearchResult>();
	
	private TableOfContentsAdapter tableOfContentsAdapter = null;
	private SectionsAdapter sectionsAdapter = null;
	private NotesAndHighlightsAdapter notesAndHighlightsAdapter = null;
	private BookmarksAdapter bookmarksAdapter = null;

	/**
	 * Read by showDetailView, so it must be assigned in init before the details tab is built.
	 */
	private LayoutInflater inflater;

	public ContentsTabbedDialog(Context context) {
		super(context);
	}

	/**
	 * Must be called once after construction and before the dialog is shown. Null lists become
	 * empty lists, so the adapters and the tab checks never see null. The highlight and
	 * search-result lists are sorted in place, so the caller's own list objects are reordered and
	 * rows come out in their natural order.
	 */
	public void init(ContentViewActivity contentViewActivity, 
			ViewPDFCtrlActivity viewPDFCtrlActivity,
			ReadingFragment readingFragment, 
			List<TocEntry> toc, 
			ArrayList<Bookmark> sections,
			List<LannelorHighlight> highlights, 
			List<LannelorBookmark> bookmarks, 
			List<SearchResult> reflowableNotesAndHighlights) {

		this.viewPDFCtrlActivity = viewPDFCtrlActivity;

		this.contentViewActivity = contentViewActivity;
		
		this.readingFragment = readingFragment;
		
		this.tocList = (toc == null) ? new ArrayList<TocEntry>() : toc;
		this.sections = (sections == null) ? new ArrayList<Bookmark>() : sections;
		this.highlights = (highlights == null) ? new ArrayList<LannelorHighlight>() : highlights;
		this.bookmarks = (bookmarks  == null) ? new ArrayList<LannelorBookmark>() : bookmarks;
		this.reflowableNotesAndHighlights = (reflowableNotesAndHighlights == null) ? new ArrayList<SearchResult>() : reflowableNotesAndHighlights;

		Collections.sort(this.highlights);
		
		Collections.sort(this.reflowableNotesAndHighlights);

		// The host priority chosen here mirrors the order in which the click listeners below test
		// the same fields.
		if(viewPDFCtrlActivity != null) {

			this.activity = viewPDFCtrlActivity;

		} else if (contentViewActivity != null){

			this.activity = contentViewActivity;

		} else if (readingFragment != null){
			
			this.activity = readingFragment.getActivity();
		}
		
		// Stored in the field before showDetailView runs at the details-tab step further down.
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		WindowManager.LayoutParams params = this.getWindow().getAttributes();  

		Display mDisplay = activity.getWindowManager().getDefaultDisplay();

		// Display size in pixels, used only as the inflated layout's minimum size below.
		int deviceWidth = mDisplay.getWidth(), deviceHeight = mDisplay.getHeight();

		// Anchors the dialog window at offset zero before it is stretched to fill the screen.
		params.x = 0;
		params.y = 0;

		this.getWindow().setAttributes(params);

		// Android requires window features to be requested before content is set, so this call has
		// to stay above setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.contents_tabbed_view, null);

		// A minimum size equal to the display keeps the inflated layout from shrinking to its
		// content inside the dialog.
		layout.setMinimumWidth(deviceWidth);

		layout.setMinimumHeight(deviceHeight);

		// Copies the current window attributes and overrides only width and height, so the other
		// attributes, such as the zero offsets, are kept.
		LayoutParams lp = new LayoutParams();
		Window window = getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);

		this.setContentView(layout);

		ListView tableOfContentsTab = (ListView) this.findViewById(R.id.asset_table_of_contents);

		ListView sectionsTab = (ListView) this.findViewById(R.id.asset_pdf_sections);

		ListView notesAndHighlightsTab = (ListView) this.findViewById(R.id.asset_notes_highlights);

		ListView bookmarksTab = (ListView) this.findViewById(R.id.asset_bookmarks);

		// Long presses on bookmark rows open the dialog's context menu.
		this.registerForContextMenu(bookmarksTab);

		RelativeLayout detailsTab = (RelativeLayout) this.findViewById(R.id.asset_detail_view);

		// Fills the details container before the tabs are set up; when there is no current asset,
		// the container stays empty.
		showDetailView(detailsTab);

		tableOfContentsAdapter = new TableOfContentsAdapter(activity, tocList);

		tableOfContentsTab.setAdapter(tableOfContentsAdapter);

		sectionsAdapter = new SectionsAdapter(activity, this.sections);

		sectionsTab.setAdapter(sectionsAdapter);

		notesAndHighlightsAdapter = new NotesAndHighlightsAdapter(activity, this.highlights);

		notesAndHighlightsTab.setAdapter(notesAndHighlightsAdapter);

		bookmarksAdapter = new BookmarksAdapter(activity, this.bookmarks);

		bookmarksTab.setAdapter(bookmarksAdapter);

		// Table-of-contents taps act only when no PDF viewer is the host: the content viewer reads
		// to the entry's position, and the reading fragment navigates by the entry's href. With a
		// PDF viewer as host, the tap changes nothing and the dialog stays open.
		tableOfContentsTab.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {

				TocEntry entry = tocList.get(position);
				
				if(ContentsTabbedDialog.this.viewPDFCtrlActivity == null) {
					
					if(ContentsTabbedDialog.this.contentViewActivity != null){
						
						ContentsTabbedDialog.this.contentViewActivity.readTo(entry.getPosition(), true);
						
					} else if (ContentsTabbedDialog.this.readingFragment != null){
						
						
						ContentsTabbedDialog.this.readingFragment.getBookView().navigateTo(entry.getHref());
					}

					ContentsTabbedDialog.this.dismiss();					
				}
			}
		});

		// Section taps move the PDF view only for go-to actions, using the page index of the
		// action's destination. Any failure while reading the action or page is dropped, and the
		// dialog closes either way.
		sectionsTab.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {

				try {

					Bookmark bookmark = ContentsTabbedDialog.this.sections.get(position);

					Action action = bookmark.getAction();

					if(ContentsTabbedDialog.this.viewPDFCtrlActivity != null) {

						if(action.getType() == Action.e_GoTo) {

							ContentsTabbedDialog.this.viewPDFCtrlActivity.getmPDFView().setCurrentPage(action.getDest().getPage().getIndex());
						}

					}

				} catch(Exception e) {

					//Nothing to do
				}

				ContentsTabbedDialog.this.dismiss();
			}
		});

		// For PDF and content viewer hosts, the tapped position indexes the sorted highlights and
		// navigates to that highlight's page. For a reading fragment it indexes the sorted search
		// results instead, which matches what getView shows. A NullPointerException shows a toast,
		// other exceptions are logged only when they carry a non-blank message, and the dialog is
		// dismissed in every case.
		notesAndHighlightsTab.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {

				try {

					if(ContentsTabbedDialog.this.viewPDFCtrlActivity != null) {

						ContentsTabbedDialog.this.viewPDFCtrlActivity.getmPDFView().setCurrentPage(ContentsTabbedDialog.this.highlights.get(position).getLocation().getPage());

					} else if (ContentsTabbedDialog.this.contentViewActivity != null){

						ContentsTabbedDialog.this.contentViewActivity.readTo(ContentsTabbedDialog.this.highlights.get(position).getLocation().getPage(), true);

					} else if (ContentsTabbedDialog.this.readingFragment != null){

						ContentsTabbedDialog.this.readingFragment.getBookView().navigateBySearchResult(ContentsTabbedDialog.this.reflowableNotesAndHighlights.get(position));
					}

				} catch(NullPointerException npe) {

					Toast.makeText(ContentsTabbedDialog.this.getContext(), "The resource does not exist", Toast.LENGTH_LONG).show();

				} catch (Exception e) {

					if (!StringUtils.isBlank(e.getMessage()))
						Log.e("ContentsTabbedDialog", e.getMessage());
				}

				ContentsTabbedDialog.this.dismiss();
			}
		});

		// Bookmark taps go to the bookmark's page on PDF or content viewer hosts. There is no
		// reading fragment branch, so with that host the tap only closes the dialog. Errors are
		// handled as in the notes tab.
		bookmarksTab.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {

				try {

					if(ContentsTabbedDialog.this.viewPDFCtrlActivity != null) {
						ContentsTabbedDialog.this.viewPDFCtrlActivity.getmPDFView().setCurrentPage(ContentsTabbedDialog.this.bookmarks.get(position).getPage());
					} else if (ContentsTabbedDialog.this.contentViewActivity != null){
						ContentsTabbedDialog.this.contentViewActivity.readTo(ContentsTabbedDialog.this.bookmarks.get(position).getPage(), true);
					}

				} catch(NullPointerException npe) {

					Toast.makeText(ContentsTabbedDialog.this.getContext(), "The resource does not exist", Toast.LENGTH_LONG).show();

				} catch (Exception e) {

					if (!StringUtils.isBlank(e.getMessage()))
						Log.e("ContentsTabbedDialog", e.getMessage());
				}

				ContentsTabbedDialog.this.dismiss();
			}
		});

		// setup must run before any tab is added, because it looks up the tab widget and content
		// frame inside the host.
		TabHost tabs = (TabHost)findViewById(R.id.contents_tab_host);

		tabs.setup();

		// Tabs are added in a fixed order, and the visibility checks below address them by that
		// order: 0 contents, 1 sections, 2 notes and highlights, 3 bookmarks, 4 details.
		TabSpec tab1 = tabs.newTabSpec("tab2");

		tab1.setContent(R.id.asset_table_of_contents);

		tab1.setIndicator("Table of Contents");

		tabs.addTab(tab1);

		TabSpec tab2 = tabs.newTabSpec("tab2");

		tab2.setContent(R.id.asset_pdf_sections);

		tab2.setIndicator("Table of Contents");

		tabs.addTab(tab2);

		TabSpec tab3 = tabs.newTabSpec("tab3");

		tab3.setContent(R.id.asset_notes_highlights);

		tab3.setIndicator("Notes & Highlights");

		tabs.addTab(tab3);

		TabSpec tab4 = tabs.newTabSpec("tab4");

		tab4.setContent(R.id.asset_bookmarks);

		tab4.setIndicator("Bookmarks");

		tabs.addTab(tab4);

		TabSpec tab5 = tabs.newTabSpec("tab5");

		tab5.setContent(R.id.asset_detail_view);

		tab5.setIndicator("Details");

		tabs.addTab(tab5);

		// Empty tabs are hidden rather than removed, so the indexes stay fixed. When both the
		// contents and sections lists have entries, the sections check runs last and leaves
		// sections selected; with only contents, contents is selected.
		if(this.tocList == null || this.tocList.size() == 0) {

			tabs.getTabWidget().getChildAt(0).setVisibility(View.GONE);

		} else {

			tabs.setCurrentTab(0);

			tabs.getTabWidget().setCurrentTab(0);
		}

		if(this.sections == null || this.sections.size() == 0) {

			tabs.getTabWidget().getChildAt(1).setVisibility(View.GONE);

		} else {

			tabs.setCurrentTab(1);

			tabs.getTabWidget().setCurrentTab(1);
		}

		/* 
		 * Set if the notes and highlights tab is visible or not, based on:
		 * 1) Is a user signed in
		 * 2) Is notes and highlights disabled in the string resources
		 */
		boolean enableHighlightsAndNotes = Boolean.parseBoolean(LannelorApplication.getInstance().getApplicationContext().getString(R.string.enableHighlightsAndNotes));

		// parseBoolean yields true only for the text true in any letter case, so any other
		// resource value hides the tab.
		if(!LannelorApplication.getInstance().getUserManager().isUserSignedIn() || !enableHighlightsAndNotes) {

			tabs.getTabWidget().getChildAt(2).setVisibility(View.GONE);
		}

		// The details tab at index 4 has no check here, so this code never hides it.
		if(this.bookmarks == null || this.bookmarks.size() == 0) {

			tabs.getTabWidget().getChildAt(3).setVisibility(View.GONE);
		}

		// Recolours the title of every tab indicator, hidden ones included; each indicator is
		// expected to hold a TextView with the platform title id.
		for(int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {

			TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);

			tv.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Reads the current asset from the user manager and inflates a detail view into the given
	 * container. Each text field is shown only when its value is non-null, non-empty and not the
	 * literal text null. Otherwise the field and its label are made invisible and given zero
	 * height, so they take no vertical room. Nothing is added when there is no current asset.
	 */
	private void showDetailView(RelativeLayout layout) {

		LannelorPDF file = LannelorApplication.getInstance().getUserManager().getCurrentAsset();

		if(file != null) {

			View detailView = inflater.inflate(R.layout.detail_view, null);

			detailView.setId(2);

			LannelorImageView detailViewImage = (LannelorImageView) detailView.findViewById(R.id.detail_view_image);

			detailViewImage.setScaleType(ScaleType.FIT_CENTER);

			// Shows the jacket image; the download button below is hidden in this view.
			detailViewImage.setImageUrl(file.getJacket_image(), file.getAsset_url(), null);

			Button detailViewButton = (Button) detailView.findViewById(R.id.detail_view_download_button);

			detailViewButton.setVisibility(View.INVISIBLE);

			TextView title = (TextView) detailView.findViewById(R.id.detail_view_title);

			// Unlike the fields below, the title is not compared with the literal text null, and
			// it has no label to hide.
			if(file.getTitle() != null && file.getTitle().length() > 0) {

				title.setText(file.getTitle());

			} else {

				title.setVisibility(View.INVISIBLE);
				title.setHeight(0);
			}

			TextView category = (TextView) detailView.findViewById(R.id.detail_view_category);

			TextView categoryLabel = (TextView) detailView.findViewById(R.id.detail_view_category_label);

			if(file.getCategory() != null && file.getCategory().length() > 0 && !StringUtils.equals(file.getCategory(), "null")) {

				category.setText(file.getCategory());

			} else {

				category.setVisibility(View.INVISIBLE);
				categoryLabel.setVisibility(View.INVISIBLE);
				category.setHeight(0);
				categoryLabel.setHeight(0);
			}

			TextView authors = (TextView) detailView.findViewById(R.id.detail_view_authors);

			TextView authorsLabel = (TextView) detailView.findViewById(R.id.detail_view_authors_label);

			if(file.getAuthors() != null && file.getAuthors().length() > 0 && !StringUtils.equals(file.getAuthors(), "null")) {

				authors.setText(file.getAuthors());

			} else {

				authors.setVisibility(View.INVISIBLE);
				authorsLabel.setVisibility(View.INVISIBLE);
				authors.setHeight(0);
				authorsLabel.setHeight(0);
			}

			TextView edition = (TextView) detailView.findViewById(R.id.detail_view_edition);

			TextView editionLabel = (TextView) detailView.findViewById(R.id.detail_view_edition_label);

			if(file.getEdition() != null && file.getEdition().length() > 0 && !StringUtils.equals(file.getEdition(), "null")) {

				edition.setText(file.getEdition());

			} else {

				edition.setVisibility(View.INVISIBLE);
				editionLabel.setVisibility(View.INVISIBLE);
				edition.setHeight(0);
				editionLabel.setHeight(0);
			}

			TextView language = (TextView) detailView.findViewById(R.id.detail_view_language);

			TextView languageLabel = (TextView) detailView.findViewById(R.id.detail_view_language_label);

			if(file.getLanguage() != null && file.getLanguage().length() > 0 && !StringUtils.equals(file.getLanguage(), "null")) {

				language.setText(file.getLanguage());

			} else {

				language.setVisibility(View.INVISIBLE);
				languageLabel.setVisibility(View.INVISIBLE);
				language.setHeight(0);
				languageLabel.setHeight(0);
			}

			TextView publisher = (TextView) detailView.findViewById(R.id.detail_view_publisher);

			TextView publisherLabel = (TextView) detailView.findViewById(R.id.detail_view_publisher_label);

			if(file.getPublisher() != null && file.getPublisher().length() > 0 && !StringUtils.equals(file.getPublisher(), "null")) {

				publisher.setText(file.getPublisher());

			} else {

				publisher.setVisibility(View.INVISIBLE);
				publisherLabel.setVisibility(View.INVISIBLE);
				publisher.setHeight(0);
				publisherLabel.setHeight(0);
			}

			TextView pages = (TextView) detailView.findViewById(R.id.detail_view_pages);

			TextView pagesLabel = (TextView) detailView.findViewById(R.id.detail_view_pages_label);

			if(file.getPrint_length() != null && file.getPrint_length().length() > 0 && !StringUtils.equals(file.getPrint_length(), "null")) {

				pages.setText(file.getPrint_length());

			} else {

				pages.setVisibility(View.INVISIBLE);
				pagesLabel.setVisibility(View.INVISIBLE);
				pages.setHeight(0);
				pagesLabel.setHeight(0);
			}

			TextView size = (TextView) detailView.findViewById(R.id.detail_view_size);

			TextView sizeLabel = (TextView) detailView.findViewById(R.id.detail_view_size_label);

			if(file.getAsset_file_size() != null && file.getAsset_file_size().length() > 0  && !StringUtils.equals(file.getAsset_file_size(), "null")) {

				try {

					// The size is parsed as bytes and divided by 1024*1024, so 1572864 becomes
					// 1.50 MB and 5242880 becomes 5.00 MB; text that is not a number lands in the
					// catch and shows Unknown.
					double sizeMBytes = Double.parseDouble(file.getAsset_file_size())/(1024*1024);

					NumberFormat formatter = new DecimalFormat(format);

					formatter.setMinimumFractionDigits(2);

					size.setText(formatter.format(sizeMBytes) + " MB");

				} catch(Exception e) {

					size.setText("Unknown");
				}

			} else {

				size.setVisibility(View.INVISIBLE);
				sizeLabel.setVisibility(View.INVISIBLE);
				size.setHeight(0);
				sizeLabel.setHeight(0);
			}

			TextView description = (TextView) detailView.findViewById(R.id.detail_view_description);

			if(file.getDescription() != null && file.getDescription().length() > 0 && !StringUtils.equals(file.getDescription(), "null")) {

				// The description has no label, so only its own view is collapsed when it is
				// missing.
				SpannableString descriptionText = new SpannableString(file.getDescription());

				description.setText(descriptionText);

			} else {


				description.setVisibility(View.INVISIBLE);
				description.setHeight(0);
			}

			layout.addView(detailView);

			// Match-parent parameters let the detail view fill the details tab container.
			RelativeLayout.LayoutParams detailViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 
					RelativeLayout.LayoutParams.MATCH_PARENT);

			detailViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);

			detailView.setLayoutParams(detailViewParams);
		}
	}

	/**
	 * Serves table-of-contents titles from the same list the dialog's click listener indexes, so
	 * row position and list index agree.
	 */
	private class TableOfContentsAdapter extends BaseAdapter {

		private List<TocEntry> tocList;

		public TableOfContentsAdapter(Context context, List<TocEntry> tocList) {
			this.tocList = tocList;
		}

		@Override
		public int getCount() {

			return (tocList != null) ? tocList.size() : 0;
		}

		@Override
		public Object getItem(int position) {

			// Returns the position itself as a placeholder when the list is null; getCount reports
			// 0 in that case.
			return (tocList != null) ? tocList.get(position) : position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * A new holder is built on every call, recycled rows included, so each row's text is
		 * rebound to the entry at this position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TableOfContentsHolder holder = null;

			View row = convertView;

			if (row == null) {

				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.table_of_contents_tab, parent, false);

				holder = new TableOfContentsHolder(row, tocList.get(position));

				row.setTag(holder);

			} else {

				holder = new TableOfContentsHolder(row, tocList.get(position));

				row.setTag(holder);
			}

			return row;
		}

		class TableOfContentsHolder {

			public TextView text = null;

			TableOfContentsHolder(View row, TocEntry tocEntry) {

				text = (TextView) row.findViewById(R.id.list_view_01_row_text_view);

				text.setText(tocEntry.getTitle());
			}
		}
	}

	/**
	 * Lists PDF bookmarks as section rows, reusing the table-of-contents row layout.
	 */
	private class SectionsAdapter extends BaseAdapter {

		private ArrayList<Bookmark> sections;

		public SectionsAdapter(Context context, ArrayList<Bookmark> sections) {
			this.sections = sections;
		}

		@Override
		public int getCount() {

			return (sections != null) ? sections.size() : 0;
		}

		@Override
		public Object getItem(int position) {

			return (sections != null) ? sections.get(position) : position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			SectionsHolder holder = null;

			View row = convertView;

			if (row == null) {

				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.table_of_contents_tab, parent, false);

				holder = new SectionsHolder(row, sections.get(position));

				row.setTag(holder);

			} else {

				holder = new SectionsHolder(row, sections.get(position));

				row.setTag(holder);
			}

			return row;
		}

		class SectionsHolder {

			public TextView text = null;

			/**
			 * Worked example of the loop below: indent 3 gives two tabs before the title, while
			 * indent 0 or 1 gives none. Any failure leaves the row's text as it was.
			 */
			SectionsHolder(View row, Bookmark bookmark) {


				try {

					text = (TextView) row.findViewById(R.id.list_view_01_row_text_view);

					StringBuilder sb = new StringBuilder();

					// Indent nested sections with one tab per level
					for(int i = 1; i < bookmark.getIndent(); i++) {

						sb.append("\t");
					}

					sb.append(bookmark.getTitle());

					text.setText(sb.toString());

				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Serves rows for the notes and highlights tab. getCount comes from the highlights list in
	 * every host mode, while getView takes a reading fragment's rows from the search-result list
	 * at the same position.
	 */
	private class NotesAndHighlightsAdapter extends BaseAdapter {

		private List<LannelorHighlight> highlights;

		public NotesAndHighlightsAdapter(Context context, List<LannelorHighlight> highlights) {

			this.highlights = highlights;
		}

		@Override
		public int getCount() {

			return (highlights != null) ? highlights.size() : 0;
		}

		@Override
		public Object getItem(int position) {

			return (highlights != null) ? highlights.get(position) : position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Only the row view is recycled; the holder is rebuilt for each position. Exceptions while
		 * binding are printed, and the row is returned as it stands.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		

			NotesAndHighlightsHolder holder = null;

			View row = convertView;

			if (row == null) {

				row = getLayoutInflater().inflate(R.layout.notes_and_highlights_tab, parent, false);
			}

			try {

				if(readingFragment != null) {

					holder = new NotesAndHighlightsHolder(row, reflowableNotesAndHighlights.get(position));

				} else {

					holder = new NotesAndHighlightsHolder(row, highlights.get(position));
				}

				row.setTag(holder);

			} catch(Exception e) {
				
				e.printStackTrace();
			}

			return row;
		}

		class NotesAndHighlightsHolder {

			private TextView chapterText = null;
			private TextView highlightText = null;
			private TextView noteText = null;

			/**
			 * Labels the row Cover Page: for page 0 and, for example, Page 7 for page 7, then
			 * shows the highlight text and the first stored note. An exception, including one from
			 * the note lookup, stops filling the row and leaves any later fields unchanged.
			 */
			NotesAndHighlightsHolder(View row, LannelorHighlight highlight) {

				chapterText = (TextView) row.findViewById(R.id.note_highlight_chapter);

				highlightText = (TextView) row.findViewById(R.id.highlight_content);

				noteText = (TextView) row.findViewById(R.id.note_content);

				try {

					List<Note> notes = Note.findNotesByHighlightId(highlight.getId());

					if(highlight.getLocation().getPage() == 0) {


						chapterText.setText("Cover Page:");

					} else {

						chapterText.setText("Page " + highlight.getLocation().getPage());
					}

					highlightText.setText("Highlight:\n" + highlight.getContent());

					// Only the first note found for the highlight is shown. When there are no
					// notes, the note view is emptied.
					if((notes != null) && (notes.size() > 0))
						noteText.setText("Note:\n" + notes.get(0).getContent());
					else
						noteText.setText("");

				} catch(Exception e) {

					//Nothing to do
				}
			}

			/**
			 * Search-result rows show the result's percentage, for example 42%, in place of a
			 * page. When the result has no highlight, the three texts are left unchanged, which on
			 * a recycled row means they keep the previous row's text.
			 */
			NotesAndHighlightsHolder(View row, SearchResult searchResult) {

				chapterText = (TextView) row.findViewById(R.id.note_highlight_chapter);

				highlightText = (TextView) row.findViewById(R.id.highlight_content);

				noteText = (TextView) row.findViewById(R.id.note_content);

				try {

					LannelorHighlight highlight = searchResult.getHighlight();

					if(highlight != null) {

						List<Note> notes = Note.findNotesByHighlightId(highlight.getId());

						chapterText.setText(searchResult.getPercentage() + "%");

						highlightText.setText("Highlight:\n" + highlight.getContent());

						if((notes != null) && (notes.size() > 0))
							noteText.setText("Note:\n" + notes.get(0).getContent());
						else
							noteText.setText("");
					}


				} catch(Exception e) {

					//Nothing to do
				}
			}
		}
	}

	/**
	 * Serves bookmark rows from the same list the bookmark click listener indexes.
	 */
	private class BookmarksAdapter extends BaseAdapter {

		private List<LannelorBookmark> bookmarks;

		public BookmarksAdapter(Context context, List<LannelorBookmark> bookmarks) {
			this.bookmarks = bookmarks;
		}

		@Override
		public int getCount() {

			return (bookmarks != null) ? bookmarks.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (bookmarks != null) ? bookmarks.get(position) : position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * As in the other adapters, a fresh holder rebinds the text on both new and recycled rows.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BookmarksHolder holder = null;

			View row = convertView;

			if (row == null) {

				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.bookmarks_tab, parent, false);

				holder = new BookmarksHolder(row, bookmarks.get(position));

				row.setTag(holder);

			} else {

				holder = new BookmarksHolder(row, bookmarks.get(position));

				row.setTag(holder);
			}

			return row;
		}

		class BookmarksHolder {

			private TextView text = null;

			/**
			 * Page 0 reads Cover Page; any other page n reads Page n, for example Page 12.
			 */
			BookmarksHolder(View row, LannelorBookmark bookmark) {

				text = (TextView) row.findViewById(R.id.list_view_02_row_text_view);

				String content = null;

				if(bookmark.getPage() == 0) {

					content = "Cover Page";

				} else {

					content = "Page " + bookmark.getPage();
				}

				text.setText(content);
			}
		}
	}
}
