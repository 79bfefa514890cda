// Replacement for PageTurner's ReadingFragment: a small reflowable reader for the book in its activity's intent.
package net.nightwhistler.pageturner.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.nightwhistler.pageturner.epub.PageTurnerSpine;
import net.nightwhistler.pageturner.tasks.SearchTextTask;
import net.nightwhistler.pageturner.tasks.SearchTextTask.SearchResult;
import net.nightwhistler.pageturner.view.bookview.BookView;
import net.nightwhistler.pageturner.view.bookview.BookViewListener;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.TocEntry;
import za.co.lannelor.encryption.util.EncryptionUtils;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.tasks.encryption.GetLicenceKey;
import za.co.lannelor.view.ContentsTabbedDialog;

/**
 * Opens the ePub named by the intent's "epub" extra (an encrypted one once its licence key is
 * applied), shows it in a BookView, turns entries on swipes and edge taps, and offers the contents
 * (with notes and highlights) and a search from the options menu.
 */
public class ReadingFragment extends Fragment implements BookViewListener {

	private static final int MENU_CONTENTS = 1;
	private static final int MENU_SEARCH = 2;

	private BookView bookView;
	private Book book;
	private PageTurnerSpine spine;
	private List<String> encryptedFilesList;
	private Cipher cipher;
	private String fileName;
	private String productId;
	private int productIntId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		bookView = new BookView(getActivity());
		bookView.setBookViewListener(this);
		return bookView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Intent intent = getActivity().getIntent();
		fileName = intent.getStringExtra("epub");
		productId = intent.getStringExtra("productId");
		productIntId = intent.getIntExtra("productIntId", 0);
		getActivity().setTitle(intent.getStringExtra("title"));

		if (!intent.getBooleanExtra("encrypted", false)) {
			openBook();
			return;
		}

		// The key is kept per asset, or asked of the licence server; without one the book stays shut.
		LicenceKey licenceKey = LicenceKey.getLicenceKeyByAssetId(productId);
		if (licenceKey != null) {
			applyLicenceKey(licenceKey);
		} else {
			final GetLicenceKey getLicenceKey = new GetLicenceKey(null, null, this, true);
			getLicenceKey.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, productId);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (getLicenceKey.getStatus() == AsyncTask.Status.RUNNING) {
						getLicenceKey.cancel(true);
					}
				}
			}, 20000);
		}
	}

	public BookView getBookView() {
		return bookView;
	}

	public void applyLicenceKey(LicenceKey licenceKey) {
		try {
			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(EncryptionUtils.getEpubLicenceKey(licenceKey), "AES"));
			openBook();
		} catch (Exception exception) {
			if (!StringUtils.isBlank(exception.getMessage())) {
				Log.e("ReadingFragment", exception.getMessage());
			}
		}
	}

	private void openBook() {
		new AsyncTask<Void, Void, Book>() {
			private String error;

			@Override
			protected Book doInBackground(Void... unused) {
				try {
					EpubReader epubReader = new EpubReader();
					if (cipher != null) {
						encryptedFilesList = epubReader.getEncryptedFilesListFixedLayout(fileName, "UTF-8");
					}
					return epubReader.readEpub(fileName, "UTF-8", cipher);
				} catch (Exception exception) {
					error = exception.toString();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Book result) {
				if (result != null) {
					bookOpened(result);
				} else {
					errorOnBookOpening(error);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, MENU_CONTENTS, Menu.NONE, "Table of Contents");
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.search);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (book == null) {
			return false;
		}
		if (item.getItemId() == MENU_CONTENTS) {
			showContents();
			return true;
		}
		if (item.getItemId() == MENU_SEARCH) {
			onSearchClick();
			return true;
		}
		return false;
	}

	private void showContents() {
		List<TocEntry> toc = new ArrayList<TocEntry>();
		addTocEntries(book.getTableOfContents().getTocReferences(), toc, "");

		List<LannelorHighlight> highlights = null;
		List<SearchResult> notesAndHighlights = new ArrayList<SearchResult>();
		if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
			LannelorApplication.getInstance().getUserManager().syncAssetHighlights(productId, productIntId);
			highlights = LannelorHighlight.findLannelorHighlightsForProductByDeleted(productIntId, false);
			// one result a highlight, in the same order, for the Notes & Highlights rows
			for (LannelorHighlight highlight : highlights) {
				Location location = highlight.getLocation();
				int percentage = 0;
				try {
					percentage = spine.getProgressPercentage(location.getPage(), location.getStart());
				} catch (Exception exception) {
					Log.e("ReadingFragment", "No progress for highlight " + highlight.getId());
				}
				notesAndHighlights.add(new SearchResult(highlight.getContent(), location.getPage(),
						location.getStart(), location.getEnd(), percentage, true, highlight));
			}
		}

		ContentsTabbedDialog contentsTabbedDialog = new ContentsTabbedDialog(getActivity());
		contentsTabbedDialog.init(null, null, this, toc, null, highlights, null, notesAndHighlights);
		contentsTabbedDialog.show();
	}

	private void addTocEntries(List<TOCReference> refs, List<TocEntry> entries, String indent) {
		for (TOCReference ref : refs) {
			if (ref.getResource() != null) {
				entries.add(new TocEntry(indent + ref.getTitle(), spine.resolveTocHref(ref.getCompleteHref()),
						ref.getResource(), book.getSpine().getResourceIndex(ref.getResource())));
			}
			addTocEntries(ref.getChildren(), entries, indent + "\t");
		}
	}

	private void onSearchClick() {
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.search)
				.setMessage(R.string.enter_query)
				.setView(input)
				.setPositiveButton(android.R.string.search_go, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						search(input.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void search(String query) {
		new SearchTextTask(book, encryptedFilesList, cipher) {
			@Override
			protected void onPostExecute(final List<SearchResult> results) {
				if (results == null || results.isEmpty()) {
					Toast.makeText(getActivity(), R.string.search_no_matches, Toast.LENGTH_LONG).show();
					return;
				}
				Collections.sort(results);

				String[] items = new String[results.size()];
				for (int i = 0; i < items.length; i++) {
					items[i] = results.get(i).getDisplay() + " (" + results.get(i).getPercentage() + "%)";
				}
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.search_results)
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								bookView.navigateBySearchResult(results.get(which));
							}
						})
						.show();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
	}

	/**
	 * Each swipe or edge tap moves by a whole spine entry here, with the sign flipped for
	 * right-to-left books, while PageTurner's ReadingFragment turns screen pages within a section.
	 */
	private boolean turn(int delta) {
		return book != null && bookView.showSection(bookView.getIndex() + (spine.isRightToLeft() ? -delta : delta));
	}

	@Override
	public void bookOpened(Book book) {
		this.book = book;
		this.spine = new PageTurnerSpine(book);
		bookView.setBook(book, encryptedFilesList, cipher, productIntId);
	}

	@Override
	public void errorOnBookOpening(String errorMessage) {
		Log.e("ReadingFragment", "Cannot open " + fileName + ": " + errorMessage);
		Toast.makeText(getActivity(), "The book could not be opened.", Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onSwipeLeft() {
		return turn(1);
	}

	@Override
	public boolean onSwipeRight() {
		return turn(-1);
	}

	@Override
	public boolean onTapLeftEdge() {
		return turn(-1);
	}

	@Override
	public boolean onTapRightEdge() {
		return turn(1);
	}

	/**
	 * Empty here, while PageTurner's ReadingFragment uses these loading callbacks to report
	 * progress while a book opens.
	 */
	@Override
	public void readingFile() {
	}

	@Override
	public void renderingText() {
	}

	@Override
	public void parseEntryStart(int entry) {
	}

	@Override
	public void parseEntryComplete(int entry, String name) {
	}

	/**
	 * Empty here, while PageTurner moves its progress bar and percentage display from this
	 * callback.
	 */
	@Override
	public void progressUpdate(int progressPercentage, int pageNumber, int totalPages) {
	}

	/**
	 * Does nothing here, while PageTurner offers lookups for the long-pressed word.
	 */
	@Override
	public void onWordLongPressed(CharSequence word) {
	}

	@Override
	public boolean onSwipeUp() {
		return false;
	}

	@Override
	public boolean onSwipeDown() {
		return false;
	}

	@Override
	public boolean onTapTopEdge() {
		return false;
	}

	@Override
	public boolean onTapBottomEdge() {
		return false;
	}

	/**
	 * Always false here, while PageTurner changes screen brightness on edge slides when that
	 * option is on.
	 */
	@Override
	public boolean onLeftEdgeSlide(int value) {
		return false;
	}

	@Override
	public boolean onRightEdgeSlide(int value) {
		return false;
	}

	/**
	 * Empty here, while in PageTurner a screen tap shows or hides the title bar.
	 */
	@Override
	public void onScreenTap() {
	}
}
