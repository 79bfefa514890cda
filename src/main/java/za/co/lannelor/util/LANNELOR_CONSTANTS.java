/*
 * Holds shared constants: app mode names, broadcast action names with their id extras, asset type
 * tags, ETag key names, status strings, database version numbers, timeouts and the PDF file name
 * inside a content folder. AnnotationTraverser reads CONTENT_PDF, removing it from a document path
 * to get the folder that "localhost/" link targets resolve against. The class has no behaviour;
 * everything is a static final value.
 */
package za.co.lannelor.util;

public class LANNELOR_CONSTANTS 
{
	/*
	 * Application Mode Constants
	 */
	public static final String APP_MODE_STORE =							"store";
	public static final String APP_MODE_READER =						"reader";
	
	/*
	 * Events
	 */
	public static final String BROADCAST_ACTION_BOOKMARK_CREATED =			"broadcast.action.bookmark.created";
	/**
	 * Each action name has a partner whose value is the same string with ".id" appended.
	 */
	public static final String BROADCAST_ACTION_BOOKMARK_DELETED =			"broadcast.action.bookmark.deleted";
	public static final String BROADCAST_ACTION_BOOKMARK_CREATED_ID =		"broadcast.action.bookmark.created.id";
	public static final String BROADCAST_ACTION_BOOKMARK_DELETED_ID =		"broadcast.action.bookmark.deleted.id";
	public static final String BROADCAST_ACTION_NOTE_CREATED =				"broadcast.action.note.created";
	public static final String BROADCAST_ACTION_NOTE_CREATED_ID =			"broadcast.action.note.created.id";
	public static final String BROADCAST_ACTION_HIGHLIGHT_CREATED =			"broadcast.action.highlight.created";
	public static final String BROADCAST_ACTION_HIGHLIGHT_DELETED =			"broadcast.action.highlight.deleted";
	public static final String BROADCAST_ACTION_HIGHLIGHT_CREATED_ID =		"broadcast.action.highlight.created.id";
	public static final String BROADCAST_ACTION_HIGHLIGHT_DELETED_ID =		"broadcast.action.highlight.deleted.id";
	
	/*
	 * Assets Types
	 */
	public static final String ASSET_TYPE_SNAP = 						"snap";
	public static final String ASSET_TYPE_EPUB =						"epub";
	public static final String ASSET_TYPE_PDF =							"pdf";
	public static final String ASSET_TYPE_AUDIO = 						"mp3";
	public static final String ASSET_TYPE_VIDEO = 						"mp4";
	
	/*
	 * ETags
	 */
	public static final String GET_ASSET_BOOKMARKS_ETAG =				"GET_ASSET_BOOKMARKS_ETAG_";	//ETag
	/**
	 * The two per-asset ETag names end in an underscore, while the two all-items names do not.
	 */
	public static final String GET_ASSET_HIGHLIGHTS_ETAG =				"GET_ASSET_HIGHLIGHTS_ETAG_";	//ETag
	public static final String GET_ALL_BOOKMARKS_ETAG =					"GET_ALL_BOOKMARKS_ETAG";
	public static final String GET_ALL_HIGHLIGHTS_ETAG =				"GET_ALL_HIGHLIGHTS_ETAG";
	public static final String PREFIX_JACKET_IMAGE_ETAG =				"JACKET_IMAGE_";
	
	/*
	 * Status
	 */
	public static final String SUCCESS = 								"SUCCESS";
	public static final String FAILURE = 								"FAILURE";
	
	/*
	 * Sign In, Database, Content
	 */
	public static final int DATABASE_VERSION =							10;
	public static final int USER_DATABASE_VERSION =						10;
	
	public static final String FORWARD_SLASH_ESCAPE =					"fs_";
	
	/**
	 * Removed from a document path with String.replace, which drops every occurrence; for example
	 * "/books/b1/content.pdf" becomes "/books/b1/".
	 */
	public static final String CONTENT_PDF =							"content.pdf";
	
	/*
	 * Sync & Timeouts
	 */
	public static final int TIMEOUT_REQUEST_ASSETS = 					120000;
	public static final int TIMEOUT_REQUEST_APPLICATION_PROPERTIES =	20000;
	public static final int TIMEOUT_REQUEST_BOTTOM_TOOLBAR_ITEMS =		20000;
	public static final int TIMEOUT_GET_LICENCE_KEY =					20000;
	public static final int TIMEOUT_SIGNIN = 							60000;
	/**
	 * The bulk get and sync timeouts for bookmarks and highlights are all 600000, thirty times the
	 * single bookmark, highlight and note timeouts of 20000.
	 */
	public static final int TIMEOUT_GET_ASSET_BOOKMARKS =				600000;
	public static final int TIMEOUT_GET_ASSET_HIGHLIGHTS =				600000;
	public static final int TIMEOUT_GET_ALL_BOOKMARKS =					600000;
	public static final int TIMEOUT_GET_ALL_HIGHLIGHTS =				600000;
	public static final int TIMEOUT_SYNC_PURCHASES =					60000;
	public static final int TIMEOUT_SYNC_ALL_BOOKMARKS =				600000;
	public static final int TIMEOUT_SYNC_ALL_HIGHLIGHTS =				600000;
	public static final int TIMEOUT_SYNC_ASSET_BOOKMARKS =				600000;
	public static final int TIMEOUT_SYNC_ASSET_HIGHLIGHTS =				600000;
	public static final int TIMEOUT_SYNC_BOOKMARK =						20000;
	public static final int TIMEOUT_SYNC_HIGHLIGHT =					20000;
	public static final int TIMEOUT_SYNC_NOTE =							20000;
	public static final int HIGHLIGHTS_SYNCHRONISATION_PAGE_SIZE =		999999;
}
