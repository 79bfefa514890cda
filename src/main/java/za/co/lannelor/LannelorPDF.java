/*
 * Holds one catalogue product's metadata as bean properties and links the product to a file
 * already downloaded to the device. loadAssets searches the application's download folders for a
 * file named after the title or product id. It checks that file's length against asset_file_size,
 * then either attaches the file or deletes it and removes the product's stored references. Price
 * and purchase checks combine a local flag with the application's store mode and StoreManager
 * entitlements. Equality, ordering and hashing all use the product id without regard to case.
 */
package za.co.lannelor;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

import za.co.lannelor.domain.Product;
import za.co.lannelor.downloaders.LannelorFileDownloader;

/**
 * Sorting with compareTo orders items by lowercased product id, so "b2" comes after "A1".
 */
public class LannelorPDF implements Comparable<LannelorPDF> {
	public LannelorPDF() 
	{
	}
	/**
	 * Jackson maps properties by these getter names, so keys such as product_id keep their
	 * underscores; product_id drives equality, ordering, file lookup and purchase checks.
	 */
	private String product_id;
	private String title;
	private String asset_url;
	/**
	 * Kept as text; loadAssets parses it as a byte count, where -1 means the size is unknown and a
	 * non-number skips the size check.
	 */
	private String asset_file_size;
	private String asset_sha256;
	private String jacket_image;
	private String authors;
	private String preview_url;
	private String preview_jacket_image;
    private String category;
    private String language;
    private String edition;
    private String publisher;
    private String print_length;
    private String copyright;
    private String magazine_type;
    private String description;
	private boolean double_page_mode_on_first_page = false;
	
    private boolean search_enabled;
    private boolean paidProduct;
    private String iapId;
    
    private double google_price;
    /**
     * Left out of Jackson serialization; it is set through setPdfFile, which loadAssets calls
     * after matching a downloaded file.
     */
    @JsonIgnore
    private File pdfFile;
    
    // Reference to the Database ID
    private int id;
    
    /**
     * A local flag only; isPurchased also reports true when StoreManager holds an entitlement for
     * the product id.
     */
    private boolean purchased;

	public File getPdfFile() 
	{
		return pdfFile;
	}
	
	public void setPdfFile(File pdfFile) 
	{
		this.pdfFile = pdfFile;
	}

	public String getProduct_id() 
	{
		return product_id;
	}

	public void setProduct_id(String product_id) 
	{
		this.product_id = product_id;
	}
	
	public String getTitle() 
	{
		return title;
	}
	
	public void setTitle(String title) 
	{
		this.title = title;
	}

	public String getAsset_url() 
	{
		return asset_url;
	}
	
	public void setAsset_url(String asset_url) 
	{
		this.asset_url = asset_url;
	}
	
	public String getAsset_file_size() 
	{
		return asset_file_size;
	}
	
	public void setAsset_file_size(String asset_file_size) 
	{
		this.asset_file_size = asset_file_size;
	}
	
	public String getAsset_sha256() {
		return asset_sha256;
	}
	
	public void setAsset_sha256(String asset_sha256) 
	{
		this.asset_sha256 = asset_sha256;
	}

	public String getJacket_image() 
	{
		return jacket_image;
	}
	
	public void setJacket_image(String jacket_image) 
	{
		this.jacket_image = jacket_image;
	}

	public String getPreview_url() 
	{
		return preview_url;
	}

	public void setPreview_url(String preview_url) 
	{
		this.preview_url = preview_url;
	}

	public String getPreview_jacket_image() 
	{
		return preview_jacket_image;
	}

	public void setPreview_jacket_image(String preview_jacket_image) 
	{
		this.preview_jacket_image = preview_jacket_image;
	}

	public String getAuthors() 
	{
		return authors;
	}

	public void setAuthors(String authors) 
	{
		this.authors = authors;
	}

    public String getCategory() 
    {
        return category;
    }

    public void setCategory(String category) 
    {
        this.category = category;
    }

    public String getLanguage() 
    {
        return language;
    }

    public void setLanguage(String language) 
    {
        this.language = language;
    }

    public String getEdition() 
    {
        return edition;
    }

    public void setEdition(String edition) 
    {
        this.edition = edition;
    }

    public String getPublisher() 
    {
        return publisher;
    }

    public void setPublisher(String publisher) 
    {
        this.publisher = publisher;
    }

    public String getPrint_length() 
    {
        return print_length;
    }

    public void setPrint_length(String print_length) 
    {
        this.print_length = print_length;
    }


    public String getCopyright() 
    {
        return copyright;
    }

    public void setCopyright(String copyright) 
    {
        this.copyright = copyright;
    }

    public boolean isDouble_page_mode_on_first_page() 
    {
        return double_page_mode_on_first_page;
    }

    public void setDouble_page_mode_on_first_page(boolean double_page_mode_on_first_page) 
    {
        this.double_page_mode_on_first_page = double_page_mode_on_first_page;
    }

    public boolean isSearch_enabled() 
    {
        return search_enabled;
    }

    public void setSearch_enabled(boolean search_enabled) 
    {
        this.search_enabled = search_enabled;
    }

    public String getMagazine_type() 
    {
        return magazine_type;
    }

    public void setMagazine_type(String magazine_type) 
    {
        this.magazine_type = magazine_type;
    }
    


    public String getDescription() 
    {
        return description;
    }

    public void setDescription(String description) 
    {
        this.description = description;
    }

    public boolean isPaidProduct() 
    {
        return paidProduct;
    }

    public void setPaidProduct(boolean paidProduct) 
    {
        this.paidProduct = paidProduct;
    }

    @Override
	public int compareTo(LannelorPDF pdf)
	{
		// A null argument or a null id on either side compares as 0. Ids are compared after
		// lowercasing, so "ABC" and "abc" give 0.
		String otherId = pdf == null ? null : StringUtils.lowerCase(pdf.getProduct_id());
		return otherId == null || this.getProduct_id() == null ? 0 : StringUtils.lowerCase(this.getProduct_id()).compareTo(otherId);
	}

	/**
	 * Two items are equal when their product ids match ignoring case or are both null, which
	 * agrees with hashCode and compareTo.
	 */
	@Override
	public boolean equals(Object pdf)
	{
		return StringUtils.equalsIgnoreCase(this.getProduct_id(), ((LannelorPDF)pdf).getProduct_id());
	}
	
	
	@Override
	public int hashCode() {
	
		// Built from the lowercased product id, as equals compares it; a null id gives 0.
		return StringUtils.defaultString(StringUtils.lowerCase(this.getProduct_id())).hashCode();
	}

	/**
	 * Needs the application singleton and asset_url to be set; pdfFile keeps any earlier value
	 * unless one of the branches below changes it.
	 */
	public void loadAssets(Context context)
	{
        LannelorFileDownloader downloader = new LannelorFileDownloader();
        
        File dirPDF = new File(LannelorApplication.getInstance().getInternalFilesDir());
        
        List<File> downloadedPDFFiles = downloader.findDownloadedFiles(dirPDF);
        
        // With external storage enabled, external files are appended after the internal ones, so
        // an internal match is found first.
        if (LannelorApplication.getInstance().saveEpubsToExternalStorage()){
            File externalDirPDF = new File(LannelorApplication.getInstance().getExternalEpubsDir());
            
            List<File> externalDownloadedPDFFiles = downloader.findDownloadedFiles(externalDirPDF);
            
            downloadedPDFFiles.addAll(externalDownloadedPDFFiles);
        }
        
        File pdfFile = null;
        
        String fileExt = this.getAsset_url().substring(this.getAsset_url().lastIndexOf(".")+1);
        
        String pdfFileName = null;
        // Epubs kept on external storage are named by product id; every other file is named by
        // title.
        if(LannelorApplication.getInstance().saveEpubsToExternalStorage() && StringUtils.equals(fileExt, "epub")) {
            pdfFileName = this.getProduct_id() + "." + fileExt;
        } else {
            pdfFileName = this.getTitle() + "." + fileExt;
        }
        // Each slash is replaced, so the title "A/B" with extension pdf gives "Afs_B.pdf".
        pdfFileName = pdfFileName.replaceAll("/", "fs_");
        
        if(downloadedPDFFiles!=null)
        {
	        for(File file: downloadedPDFFiles)
	        {
	        	// A file matches on the expected name, the bare title or the bare product id,
	        	// ignoring case, and the first match ends the search.
	        	if(StringUtils.equalsIgnoreCase(file.getName(), pdfFileName) || 
	        	   StringUtils.equalsIgnoreCase(file.getName(), this.getTitle()) ||
	        	   StringUtils.equalsIgnoreCase(file.getName(), this.getProduct_id()))
	        	{
	        		pdfFile = file;
	        		break;
	        	}
	        }
        }
        
        // When no file matched, nothing is changed.
        if(pdfFile!= null){
        	
        	long fileSize;
        	
        	try{
        		// A missing or non-numeric size makes Long.valueOf throw; the file is then
        		// attached with no size check, the message or "null" is logged with the product
        		// id, and the method returns.
        		fileSize = Long.valueOf(this.getAsset_file_size());
        	}
        	catch(Exception e)
            {
            	setPdfFile(pdfFile);
            	
            	if(!StringUtils.isBlank(e.getMessage())) {
                    Log.e("LannelorPDF",this.getProduct_id() + "\t" +e.getMessage());	
                } else {
                    Log.e("LannelorPDF",this.getProduct_id() + "\t" + "null");
                }
            	return;
            }
        	
        	try
            {
        		// Files other than pdf/epub, or files of the expected size
        		if ((!StringUtils.equalsIgnoreCase(fileExt, "pdf") && !StringUtils.equalsIgnoreCase(fileExt, "epub"))
        				|| pdfFile.length() == fileSize)
        		{
        			// Epub and snap files are attached through a new File built from the absolute
        			// path, and only if that path still exists; other accepted files are attached
        			// as found.
        			if (StringUtils.equalsIgnoreCase(fileExt, "epub") || StringUtils.equalsIgnoreCase(fileExt, "snap"))
        			{
        				File baseFile = new File(pdfFile.getAbsolutePath());
        				if(baseFile.exists()){
        					setPdfFile(baseFile);	
        				}
        			}
        			else
        			{
        				setPdfFile(pdfFile);
        			}
        		}
        		else if (fileSize == -1) // This looks for Valid PDFs that we don't have file size for
        		{
        			// A size of -1 marks a file whose size is unknown, and it is accepted whatever
        			// its length.
        			setPdfFile(pdfFile);
        		}
        		else if (pdfFile.length() > fileSize && pdfFile.delete())
        		{
        			// A file longer than expected is deleted and the product's references are
        			// removed; a shorter file that is not a directory is left unattached, keeping
        			// the earlier pdfFile value.
        			setPdfFile(null);
        			//delete references to it.
        			Product.removeProduct(getProduct_id());
        		}
        		else if (pdfFile.isDirectory())
        		{
        			setPdfFile(pdfFile);
        		}
                
            }
        	catch(Exception e)
            {
        		// Any error during the checks deletes the file if possible, and on success clears
        		// the link and the product's references before the message or "null" is logged.
        		if(pdfFile.delete())
        		{
        			setPdfFile(null);
                    //delete the reference to it
                    Product.removeProduct(getProduct_id());
        		}
        		if(!StringUtils.isBlank(e.getMessage())) {		
                    Log.e("LannelorPDF",this.getProduct_id() + "\t" +e.getMessage());	
                } else {
                    Log.e("LannelorPDF",this.getProduct_id() + "\t" + "null");  
                }
                
                
        	}
        }
	}

	public boolean isShowPrice()
	{
        // A price is shown only in store mode, outside the viewer, for a paid product that is
        // neither flagged purchased nor entitled in StoreManager.
        final boolean showPrice = LannelorApplication.getInstance().isStore() && this.isPaidProduct() && !this.isPurchased() && !LannelorApplication.getInstance().isLannelorViewer();
        return showPrice;
	}
	
    public boolean isEntitled()
    {
        // Asks StoreManager only, unlike isPurchased, which also honours the local purchased flag.
        final boolean haveEntitledProduct = LannelorApplication.getInstance().getStoreManager().haveEntitledProduct(this.getProduct_id());
        return haveEntitledProduct;
    }
    
    public boolean isPurchased()
    {
        // Clearing the local flag does not hide a purchase that StoreManager still reports as
        // entitled.
        return this.purchased || LannelorApplication.getInstance().getStoreManager().haveEntitledProduct(this.getProduct_id());
    }

    public void setPurchased(boolean purchased)
    {
        this.purchased = purchased;
    }

    public double getGoogle_price()
    {
        return this.google_price;
    }

    public void setGoogle_price(final double google_price)
    {
        this.google_price = google_price;
    }

    public String getIapId()
    {
        // Falls back to the product id when no in-app id was set.
        return iapId!=null?iapId:getProduct_id();
    }

    public void setIapId(String iapId)
    {
        this.iapId = iapId;
    }
    
    public String getFullIapId()
    {
        String packageName = null;
        // A blank id gives null; otherwise the lowercased id follows the application id, so
        // application id "app" with iap id "Book1" gives "app.nciap.book1".
        if (StringUtils.isBlank(this.getIapId())) {
            return packageName;
        } else {
        	String lIAPId = StringUtils.lowerCase(this.getIapId());
        	if (StringUtils.isBlank(lIAPId))
        	{
        		lIAPId = StringUtils.lowerCase(this.getProduct_id());
        	}
            packageName = LannelorApplication.getInstance().getApplicationId() + ".nciap." + lIAPId;
            return packageName;
        }
    }
    
    public int getId()
    {
        return id;
    }
    
    public void setId(int id)
    {
        this.id = id;
    }
}
