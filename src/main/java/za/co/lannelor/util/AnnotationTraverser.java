package za.co.lannelor.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Page;
import pdftron.PDF.PageIterator;
import pdftron.SDF.Obj;

import za.co.lannelor.activities.ViewPDFCtrlActivity;

public class AnnotationTraverser {
	
	/**
	 * Only URIs beginning with this are processed; it is then removed with replace, which drops
	 * every occurrence in the string, not just the leading one.
	 */
	private static final String URL_PREFIX_EMBED =			 		"embed://";
	
	private static final String URL_PREFIX_HTTP =					"http://";
	
	private static final String URL_PREFIX_HTTPS =					"https://";
	
	/**
	 * Matched case-insensitively anywhere in the URI; when present, removeOptionsFromURI returns
	 * the URI with its bracket block still in place.
	 */
	private static final String URL_TAG_TRACKING =				 	"[timestamp]";
	
	/**
	 * Dictionary key under which embedObject stores the AnnotationEmbeddedObjectType ordinal.
	 */
	public static final String ANNOT_OBJECT_TYPE = 					"AnnotObjectType";
	
	/**
	 * The extension constants are compared with endsWith, which is case-sensitive, so "photo.PNG"
	 * matches none of them and falls through to the web page branch.
	 */
	public static final String ANNOT_TYPE_IMAGE_PNG =				".png";
	
	public static final String ANNOT_TYPE_IMAGE_TIF =				".tif";
	
	public static final String ANNOT_TYPE_IMAGE_TIFF =				".tiff";
	
	public static final String ANNOT_TYPE_IMAGE_BMP =				".bmp";
	
	public static final String ANNOT_TYPE_IMAGE_JPEG =				".jpeg";
	
	public static final String ANNOT_TYPE_IMAGE_JPG =				".jpg";
	
	/**
	 * The localhost constants are tested with contains, so they match anywhere in the URI; the
	 * first match in the order video, audio, html, image wins.
	 */
	public static final String ANNOT_TYPE_IMAGE_LOCAL = 			"localhost/image";
	
	public static final String ANNOT_TYPE_EMAIL_MAILTO = 			"mailto:";
	
	public static final String ANNOT_TYPE_VIDEO_LOCAL =				"localhost/video";
	
	public static final String ANNOT_TYPE_VIDEO_YOUTUBE_URL = 		"www.youtube.com";
	
	public static final String ANNOT_TYPE_AUDIO_MP3 = 				".mp3";
	
	public static final String ANNOT_TYPE_AUDIO_M4A =				".m4a";
	
	public static final String ANNOT_TYPE_AUDIO_LOCAL = 			"localhost/audio";
	
	public static final String ANNOT_TYPE_VIDEO_MPG =				".mpg";
	
	public static final String ANNOT_TYPE_VIDEO_M4V =				".m4v";
	
	public static final String ANNOT_TYPE_VIDEO_AVI =				".avi";
	
	public static final String ANNOT_TYPE_VIDEO_MP4 =				".mp4";
	
	public static final String ANNOT_TYPE_VIDEO_MPEG =				".mpeg";
	
	public static final String ANNOT_TYPE_VIDEO_M3U8 =				".m3u8";
	
	public static final String ANNOT_TYPE_HTML_LOCAL =	 			"localhost/html";
	
	public static final String ANNOT_TYPE_MODE_INTERACT = 			"Interaction";
	
	/**
	 * hasPopoverURIOptions searches the whole URI for this word ignoring case, not only the
	 * bracket block, so a file named "Popover.png" also selects the popup kind.
	 */
	public static final String ANNOT_TYPE_MODE_POPOVER = 			"popover";
	
	public static final String ANNOT_TYPE_MODE_MODAL =				"modal";
	
	public static final String ANNOT_TYPE_MODE_SIZE = 				"size";
	
	public static final String ANNOT_TYPE_MODE_SCALE = 				"scale";
	
	/**
	 * Dictionary key holding the rewritten address written by embedObject.
	 */
	public static final String ANNOT_URL = 							"URL";

	/**
	 * path is the full path of the opened PDF; removing "content.pdf" from it gives the folder
	 * that "localhost/" links resolve against. The document's link dictionaries are changed in
	 * place.
	 */
	@SuppressWarnings("resource")
	public static void processAnnotations(PDFDoc doc, ViewPDFCtrlActivity currentActivity, String path) throws PDFNetException, UnsupportedEncodingException
	{
		// Traverse through all pages, all page annotations, flags, etc.
		System.out.println("Traversing all annotations in the document...");
		
		// Used only for the log line; post-increment makes the first page print as 0.
		int pageNum = 0;

		PageIterator itr = doc.getPageIterator();
		
		while(itr.hasNext())
		{
			Page page = (Page) itr.next();
			System.out.println("Page Num: " + pageNum++);
			int num_annots = page.getNumAnnots();

			for (int i=0; i<num_annots; i++) 
			{
				Annot annot = page.getAnnot(i);
				
				// Invalid annotations are skipped before their dictionary is read.
				if(!annot.isValid())
				{
					continue;
				}
				
				// PDF Annot Object : This will tell us the type of annoatation this is.
				Obj annotSDFObj = annot.getSDFObj();
				
				System.out.println("Annot Type: " + annotSDFObj.get("Subtype").value().getName());
				
				// get the position of the annotattion on the page
				double[] position = annot.getRect().get();
				
				// getRect().get() yields the four rectangle coordinates, printed in array order.
				System.out.println("  Position: , " + position[0] + ", " + position[1] + ", " + position[2] + ", " + position[3]);
				
				// Get the type of PDF annotation.
				int annotType = annot.getType();
				
				// Only link annotations are handled; every other type reaches the default and is
				// left alone.
				switch (annotType) {
				// Annot object of link type.
				case Annot.e_Link:
				{
					// PDF Link Annot object.
					Link link = new Link(annot);
					
					// Get the action at the position of the annotation.  
					// This action can be a javascript snapshot, web browser link, modal dialog, etc.
					Action action = link.getAction();
					
					// Links with no usable action are skipped; this continue moves the enclosing
					// for loop to the next annotation.
					if(action == null || !action.isValid())
					{
						continue;
					}
					
					// Now that we have an action, we can query it's type, and see what 
					// if it is declared as an annotation object.
					int actionType = action.getType();
					
					// Only URI actions are examined; GoTo, JavaScript and other action types are
					// ignored.
					switch (actionType) {
					case Action.e_URI:
					{
						// Retrieve the URI destination for processing.
						String uri = action.getSDFObj().get("URI").value().getAsPDFText();
						
						// Links without the embed prefix get no dictionary entries written.
						if(!uri.startsWith(URL_PREFIX_EMBED))
						{
							//URL is some regular link
							//Ignore this for now
						}
						else
						{	
							//URL is embedded object
							//Step 1: remove embed prefix
							uri = uri.replace(URL_PREFIX_EMBED, "");
							
							//Step 2: Add missing prefix, if required
							if (!(uri.contains(URL_PREFIX_HTTP) || uri.contains(URL_PREFIX_HTTPS))) {
								uri = URL_PREFIX_HTTP + uri;
							}
							
							// YouTube links get an empty option map, and their URI is stored
							// without any option stripping.
							if(uri.startsWith(URL_PREFIX_HTTP + ANNOT_TYPE_VIDEO_YOUTUBE_URL))
							{
								//YouTube video
								System.out.println("YouTube Video Annotation");
								embedObject(AnnotationEmbeddedObjectType.YOUTUBE_OBJECT_ANNOT, link, uri, new HashMap< String, String>());
							}
							else if(uri.contains(ANNOT_TYPE_VIDEO_LOCAL))
							{
								//Local video
								System.out.println("Local Video Annotation");
								
								// Starts empty so embedObject gets a map even when the URI has no
								// bracket block.
								Map<String, String> map = new HashMap<String, String>();
								//Step 3: Remove options from URI
								if(hasURIOptions(uri))
								{
									map = getOptionsFromURI(uri);
								}
								// Checked on the full URI before the options are stripped, so a
								// popover flag inside the brackets still counts.
								if (hasPopoverURIOptions(uri)) {
									// Options are stripped before the localhost rewrite so the
									// bracket text does not end up in the file path.
									uri = removeOptionsFromURI(uri);
									//Relative URL to absolute URL
									uri = uri.replace(URL_PREFIX_HTTP + "localhost/", path.replace(LANNELOR_CONSTANTS.CONTENT_PDF, ""));
									embedObject(AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT_POPUP, link, uri, map);
								} else {
									uri = removeOptionsFromURI(uri);
									//Relative URL to absolute URL
									uri = uri.replace(URL_PREFIX_HTTP + "localhost/", path.replace(LANNELOR_CONSTANTS.CONTENT_PDF, ""));
									embedObject(AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT, link, uri, map);
								}							
							}
							else if(uri.contains(ANNOT_TYPE_AUDIO_LOCAL))
							{
								//Local audio
								System.out.println("Local Audio Annotation");
								
								Map<String, String> map = new HashMap<String, String>();
								//Step 3: Remove options from URI
								if(hasURIOptions(uri)) {
									map = getOptionsFromURI(uri);
								}
								if (hasPopoverURIOptions(uri)) {
									uri = removeOptionsFromURI(uri);
									//Relative URL to absolute URL
									uri = uri.replace(URL_PREFIX_HTTP + "localhost/", path.replace(LANNELOR_CONSTANTS.CONTENT_PDF, ""));
									embedObject(AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT_POPUP, link, "file://" + uri, map);
								} else {
									uri = removeOptionsFromURI(uri);
									//Relative URL to absolute URL
									uri = uri.replace(URL_PREFIX_HTTP + "localhost/", path.replace(LANNELOR_CONSTANTS.CONTENT_PDF, ""));
									embedObject(AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT, link, "file://" + uri, map);
								}
							}
							else if(uri.contains(ANNOT_TYPE_HTML_LOCAL))
							{
								//Local HTML
								System.out.println("Local Web Page Annotation");
								
								Map<String, String> map = new HashMap<String, String>();
								//Step 3: Remove options from URI
								if(hasURIOptions(uri)) {
									map = getOptionsFromURI(uri);
								}
								if (hasPopoverURIOptions(uri)) {
									uri = removeOptionsFromURI(uri);
									//Relative URL to absolute URL
									uri = uri.replace(URL_PREFIX_HTTP + "localhost/", path.replace(LANNELOR_CONSTANTS.CONTENT_PDF, ""));
									embedObject(AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT_POPUP, link, "file://" + uri, map);
								} else {
									uri = removeOptionsFromURI(uri);
									//Relative URL to absolute URL
									uri = uri.replace(URL_PREFIX_HTTP + "localhost/", path.replace(LANNELOR_CONSTANTS.CONTENT_PDF, ""));
									embedObject(AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT, link, "file://" + uri, map);
								}
							}
							else if(uri.contains(ANNOT_TYPE_IMAGE_LOCAL))
							{
								//Local Image
								System.out.println("Local Image Annotation");
								
								Map<String, String> map = new HashMap<String, String>();
								//Step 3: Remove options from URI
								if(hasURIOptions(uri)) {
									map = getOptionsFromURI(uri);
								}

								if (hasPopoverURIOptions(uri)) {
									uri = removeOptionsFromURI(uri);
									//Relative URL to absolute URL
									uri = uri.replace(URL_PREFIX_HTTP + "localhost/", path.replace(LANNELOR_CONSTANTS.CONTENT_PDF, ""));
									embedObject(AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT_POPUP, link, "file://" + uri, map);
								} else {
									uri = removeOptionsFromURI(uri);
									//Relative URL to absolute URL
									uri = uri.replace(URL_PREFIX_HTTP + "localhost/", path.replace(LANNELOR_CONSTANTS.CONTENT_PDF, ""));
									embedObject(AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT, link, "file://" + uri, map);
								}
							}
							else
							{
								// The extension tests run on the URI without its trailing "[...]"
								// options.
								String file = StringUtils.substringBefore(uri, "[");
								if(file.endsWith(ANNOT_TYPE_VIDEO_M3U8) || file.endsWith(ANNOT_TYPE_VIDEO_AVI) || file.endsWith(ANNOT_TYPE_VIDEO_MPG) || file.endsWith(ANNOT_TYPE_VIDEO_MPEG) || file.endsWith(ANNOT_TYPE_VIDEO_M4V) || file.endsWith(ANNOT_TYPE_VIDEO_MP4))
								{
									//Web video
									System.out.println("Video Annotation");
									
									Map<String, String> map = new HashMap<String, String>();
									//Step 3: Remove options from URI
									if(hasURIOptions(uri)) {
										map = getOptionsFromURI(uri);
									}
									if (hasPopoverURIOptions(uri)) {
										uri = removeOptionsFromURI(uri);
										embedObject(AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT_POPUP, link, uri, map);
									} else {
										uri = removeOptionsFromURI(uri);
										embedObject(AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT, link, uri, map);
									}
								}
								
								else if(file.endsWith(ANNOT_TYPE_AUDIO_MP3) || file.endsWith(ANNOT_TYPE_AUDIO_M4A))
								{
									//Web audio
									System.out.println("Audio Annotation");
									
									Map<String, String> map = new HashMap<String, String>();
									//Step 3: Remove options from URI
									if(hasURIOptions(uri)) {
										map = getOptionsFromURI(uri);
									}
									if (hasPopoverURIOptions(uri)) {
										uri = removeOptionsFromURI(uri);
										embedObject(AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT_POPUP, link, uri, map);
									} else {
										uri = removeOptionsFromURI(uri);
										embedObject(AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT, link, uri, map);
									}
								}
								else if(file.endsWith(ANNOT_TYPE_IMAGE_JPG) || file.endsWith(ANNOT_TYPE_IMAGE_JPEG) || file.endsWith(ANNOT_TYPE_IMAGE_PNG) || file.endsWith(ANNOT_TYPE_IMAGE_TIFF) || file.endsWith(ANNOT_TYPE_IMAGE_TIF) || file.endsWith(ANNOT_TYPE_IMAGE_BMP))
								{
									//Web Image
									System.out.println("Image Annotation");
									
									Map<String, String> map = new HashMap<String, String>();
									//Step 3: Remove options from URI
									if(hasURIOptions(uri)) {
										map = getOptionsFromURI(uri);
									}
									if (hasPopoverURIOptions(uri)) {
										uri = removeOptionsFromURI(uri);
										embedObject(AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT_POPUP, link, uri, map);
									}  else {
										uri = removeOptionsFromURI(uri);
										embedObject(AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT, link, uri, map);
									}
								}
								else 
								{
									//Web Page
									System.out.println("Web Page Annotation");
									
									Map<String, String> map = new HashMap<String, String>();
									//Step 3: Remove options from URI
									if(hasURIOptions(uri)) {
										map = getOptionsFromURI(uri);
									}
									
									if (hasPopoverURIOptions(uri)) {
										uri = removeOptionsFromURI(uri);
										embedObject(AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT_POPUP, link, uri, map);
									} else {
										uri = removeOptionsFromURI(uri);
										embedObject(AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT, link, uri, map);
									}
								}
							}
						}						
						// Ends the URI case of the inner switch, which then leaves through the
						// outer case's break below.
						break;
					}
					default:
						break;
					}
					break;
				}
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * A null URI gives false, since the StringUtils check is null-safe.
	 */
	public static boolean hasPopoverURIOptions(String uri) {
		return StringUtils.containsIgnoreCase(uri, ANNOT_TYPE_MODE_POPOVER);
	}
	
	/**
	 * True when both brackets appear anywhere, in any order.
	 */
	public static boolean hasURIOptions(String uri) {
		return StringUtils.contains(uri, "[") && StringUtils.contains(uri, "]");
	}
	
	/**
	 * 
	 * Gets the options within the braces. <br /><br />
	 * The format of options are : <br />
	 * <code> [key1 : value1, key2 : value2, ..., keyX : valueX] </code>
	 * 
	 * @param	uri
	 * <br />
	 * 
	 *
	 * @return	<br />
	 * 			<br />
	 * 			Map - Map of Key-Value Pairs found in the URL
	 */
	public static Map<String, String> getOptionsFromURI(String uri) {
		
		
		Map<String, String> map = new HashMap<String,String>();
		
		// Only the first "[" and the first "]" are used, so a second bracket block is not read.
		if(StringUtils.contains(uri, "[") && StringUtils.contains(uri, "]")) {
			int startIndex = uri.indexOf("[");
			int endIndex = uri.indexOf("]");
			String options = uri.substring(startIndex+1, endIndex);
			// StringUtils.split drops empty pieces, so "[a : 1,,b : 2]" yields two pairs.
			// Duplicate keys keep the last value.
			String[] keyValues = StringUtils.split(options, ",");
			for(String kv: keyValues) {
				try {
					// A value containing ":" keeps only its first piece: "u : a:b" stores u=a. A
					// pair with no ":" throws ArrayIndexOutOfBoundsException, which is caught
					// below so only that pair is lost.
					String[] tokens = StringUtils.split(kv, ":");
					String key = StringUtils.trim(tokens[0]);
					String value = StringUtils.trim(tokens[1]);
					map.put(key, value);
				} catch(Exception ex) {
					// Only non-blank messages are logged.
					if(!StringUtils.isBlank(ex.getMessage())) {
						Log.e("AnnotationTraverser", ex.getMessage());
					}
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Removes the text from the first "[" through the first "]"; for example, "a.mp4[mode :
	 * popover]" becomes "a.mp4". Because String.replace is used, any identical bracket text
	 * elsewhere in the URI is removed as well.
	 */
	public static String removeOptionsFromURI(String uri) {
		//remove options from uri
		if(StringUtils.contains(uri, "[") && StringUtils.contains(uri, "]")) {
			int startIndex = uri.indexOf("[");
			int endIndex = uri.indexOf("]");
			String options = uri.substring(startIndex,endIndex+1);
			
			//Options are kept when the URI carries the tracking tag
			if(!StringUtils.containsIgnoreCase(uri, URL_TAG_TRACKING))
			{
				uri = uri.replace(options, "");
			}
		}
		return uri;
	}
	
	/**
	 * Writes into the link's own SDF dictionary. Options are written after "URL" and
	 * "AnnotObjectType", so an option with either key overwrites that entry. Any exception is
	 * caught and logged, and whatever was written before it remains.
	 */
	private static void embedObject(AnnotationEmbeddedObjectType aeot, Link link, String newURI, Map<String, String> options) throws PDFNetException {
		try {
	    	// get the link's SDF dictionary
	    	Obj sdfObj = link.getSDFObj();
			
			// Stores the ordinal, so this number depends on the order of the enum constants.
			sdfObj.putNumber(ANNOT_OBJECT_TYPE, aeot.ordinal());
			sdfObj.putName(ANNOT_URL, newURI);
			
			for (Entry<String, String> entry : options.entrySet()) {
				sdfObj.putName(entry.getKey(), entry.getValue());
			}
		} catch(Exception ex) {
			if(!StringUtils.isBlank(ex.getMessage())) {
				Log.e("AnnotationTraverser - Embedded Annotation Object", ex.getMessage());
			}
		}
	}
	
	/**
	 * Undoes the ordinal stored by embedObject: each case number matches the declaration position
	 * of its constant. Any value outside 0 to 8 returns null.
	 */
	public static AnnotationEmbeddedObjectType AnnotationEmbeddedObjectTypeFromOrdinalValue(int ordinalValue) {
		
		AnnotationEmbeddedObjectType aeot = null;
		
		switch (ordinalValue)
		{
			case 0:
				aeot = AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT;
			break;
			case 1:
				aeot = AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT;
			break;
			case 2:
				aeot = AnnotationEmbeddedObjectType.YOUTUBE_OBJECT_ANNOT;
			break;
			case 3:
				aeot = AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT;
			break;
			case 4:
				aeot = AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT;
			break;
			case 5:
				aeot = AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT_POPUP;
			break;
			case 6:
				aeot = AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT_POPUP;
			break;
			case 7:
				aeot = AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT_POPUP;
			break;
			case 8:
				aeot = AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT_POPUP;
			break;
		}
		
		return aeot;
	}
	
	/**
	 * 	Enumeration of all the possible embedded objects in the PDF.
	 */
	public enum AnnotationEmbeddedObjectType {
		/**
		 * Declaration order fixes the numbers stored in PDFs; reordering or inserting constants
		 * changes them and requires updating the switch above.
		 */
		AUDIO_OBJECT_ANNOT,
		VIDEO_OBJECT_ANNOT,
		YOUTUBE_OBJECT_ANNOT,
		IMAGE_OBJECT_ANNOT,
		WEB_OBJECT_ANNOT,
		AUDIO_OBJECT_ANNOT_POPUP,
		VIDEO_OBJECT_ANNOT_POPUP,
		IMAGE_OBJECT_ANNOT_POPUP,
		WEB_OBJECT_ANNOT_POPUP,
	}
}
