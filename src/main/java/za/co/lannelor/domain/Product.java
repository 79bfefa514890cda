/*
 * Product holds one downloadable publication and moves it between the "products" table, the
 * application's DatabaseHelper and LannelorPDF objects. The static finders build a SELECT, walk
 * the returned Cursor and copy each column into a new Product. The write methods build
 * ContentValues under the same column names. addProduct first checks the saved names
 * case-insensitively, then hands off to addProductList, which deletes any row with the same
 * product_id before one batch insert, so an accepted add replaces the stored row. Database errors
 * are logged and swallowed, and callers get an empty list, null or no change instead.
 */
package za.co.lannelor.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorPDF;
import za.co.lannelor.helpers.DatabaseHelper;

/**
 * Jackson skips these properties, so with the public getters left over the JSON form carries only
 * id, name, label and the derived type value from getType.
 */
@JsonIgnoreProperties({ "iapId", "productDescription", "productDownloadStatus", "productHash", "productDownloadSize", "productImageURL", "productDownloadURL", "magazineType", "paidProduct", "googlePrice", "doublePageModeOnFirstPage", "appSiteSynced" })
public class Product {

	// Row key of the products table; updateProduct targets the row by this value and
	// findProductById searches on it.
	private int id;
	// Stored in the product_id column and used as the product's identity by addProduct,
	// addProductList and removeProduct.
	private String name;
	// Stored in the title column.
	private String label;
	private String productDescription;
	// Boxed, so it can be null on a fresh instance; createProductFromLannelorPDF always sets it to
	// 1.
	private Integer productDownloadStatus;
	private String productHash;
	// Boxed and nullable; createProductFromLannelorPDF sets -1 when the source size string cannot
	// be parsed as an int.
	private Integer productDownloadSize;
	private String productImageURL;
	private String productDownloadURL;
	private boolean doublePageModeOnFirstPage;
	private boolean paidProduct;
	private String magazineType;
	// No products column holds this value, so Products loaded by the finders keep it null; it is
	// only filled from a LannelorPDF.
	private String iapId;
	private double googlePrice;
	// Starts false; findUnsyncedProducts selects the rows where this was written as 0.
	private boolean appSiteSynced = false;

	// A single static flag shared by every Product rather than a per-product value.
	public static boolean hasChanges = false;

	public Product() {
	}

	public boolean isAppSiteSynced() {
		return appSiteSynced;
	}

	public void setAppSiteSynced(boolean appSiteSynced) {
		this.appSiteSynced = appSiteSynced;
	}

	public String getProductDownloadURL() {
		return productDownloadURL;
	}

	public void setProductDownloadURL(String productDownloadURL) {
		this.productDownloadURL = productDownloadURL;
	}

	public String getProductImageURL() {
		return productImageURL;
	}

	public void setProductImageURL(String productImageURL) {
		this.productImageURL = productImageURL;
	}

	public String getName() {
		return name;
	}

	// The value passed here becomes the name, which is persisted in the product_id column.
	public void setName(String productID) {
		this.name = productID;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String productTitle) {
		this.label = productTitle;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public Integer getProductDownloadStatus() {
		return productDownloadStatus;
	}

	public void setProductDownloadStatus(Integer productDownloadStatus) {
		this.productDownloadStatus = productDownloadStatus;
	}

	public String getProductHash() {
		return productHash;
	}

	public void setProductHash(String productHash) {
		this.productHash = productHash;
	}

	public Integer getProductDownloadSize() {
		return productDownloadSize;
	}

	public void setProductDownloadSize(Integer productDownloadSize) {
		this.productDownloadSize = productDownloadSize;
	}

	public String getMagazineType() {
		return magazineType;
	}

	public void setMagazineType(String magazineType) {
		this.magazineType = magazineType;
	}

	public boolean isDoublePageModeOnFirstPage() {
		return doublePageModeOnFirstPage;
	}

	public void setDoublePageModeOnFirstPage(boolean doublePageModeOnFirstPage) {
		this.doublePageModeOnFirstPage = doublePageModeOnFirstPage;
	}

	public boolean isPaidProduct() {
		return paidProduct;
	}

	public void setPaidProduct(boolean paidProduct) {
		this.paidProduct = paidProduct;
	}

	public double getGooglePrice() {
		return googlePrice;
	}

	public void setGooglePrice(double googlePrice) {
		this.googlePrice = googlePrice;
	}

	// Takes the text after the last dot of the download URL and compares it ignoring case. For
	// example, ".../issue.SNAP" gives "SNAP", which matches "snap" and yields "pdf".
	// ".../book.epub" yields "epub", and ".../file.zip" yields null. With no dot, lastIndexOf
	// returns -1, so the whole URL is compared. A null URL throws inside the try, and the method
	// returns null.
	public String getType() {
		String docType = null;
		try {
			String fileExt = this.getProductDownloadURL().substring(this.getProductDownloadURL().lastIndexOf(".") + 1);
			if (StringUtils.equalsIgnoreCase(fileExt, "pdf") || StringUtils.equalsIgnoreCase(fileExt, "snap")) {
				docType = "pdf";
			} else if (StringUtils.equalsIgnoreCase(fileExt, "epub")) {
				docType = "epub";
			}
		} catch (Exception e) {
			// Some exceptions carry no message, and only a non-blank message is passed to Log.e.
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("Product", e.getMessage());
			}
		}
		return docType;
	}

	// Shared loader for findAllProducts and findUnsyncedProducts. A non-empty whereClause is
	// appended to the SQL as raw text, so it must be a complete, valid condition. Null or ""
	// selects every row. The result is an empty list when the helper is missing, the cursor is
	// null or any read fails.
	private static ArrayList<Product> findProductsWhere(String whereClause) {
		ArrayList<Product> productList = new ArrayList<Product>();
		DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
		String queryString = "select * from products";
		if (whereClause != null && !whereClause.equals("")) {
			queryString += " where " + whereClause;
		}
		if (dh == null) {
			return new ArrayList<Product>();
		} else {
			Cursor cursor = dh.executeQuery(queryString, null);
			try {
				if (cursor != null) {
					// On an empty result moveToFirst leaves the cursor after the last row, so the
					// loop is skipped and an empty list is returned.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						Product product = new Product();
						// Columns are looked up by name on every row, so a renamed column makes
						// getColumnIndex return -1, and the read then fails into the catch below.
						product.setId(cursor.getInt(cursor.getColumnIndex("id")));
						product.setName(cursor.getString(cursor.getColumnIndex("product_id")));
						product.setLabel(cursor.getString(cursor.getColumnIndex("title")));
						product.setProductDescription(cursor.getString(cursor.getColumnIndex("description")));
						product.setProductDownloadStatus(cursor.getInt(cursor.getColumnIndex("download_status")));
						product.setProductHash(cursor.getString(cursor.getColumnIndex("download_hash")));
						product.setProductDownloadSize(cursor.getInt(cursor.getColumnIndex("download_size")));
						product.setProductImageURL(cursor.getString(cursor.getColumnIndex("product_image_url")));
						product.setProductDownloadURL(cursor.getString(cursor.getColumnIndex("product_download_url")));
						product.setMagazineType(cursor.getString(cursor.getColumnIndex("magazine_type")));
						// Booleans are stored as 1/0, so only a stored 1 gives true.
						product.setDoublePageModeOnFirstPage(Boolean
								.valueOf(cursor.getInt(cursor.getColumnIndex("double_page_mode_on_first_page")) == 1));
						// Wrapping the 1/0 comparison in String and parseBoolean gives the same
						// result as the plain comparison used for double_page_mode_on_first_page
						// above.
						product.setPaidProduct(Boolean.parseBoolean(String.valueOf(cursor.getInt(cursor
								.getColumnIndex("paid_product")) == 1)));
						product.setGooglePrice(cursor.getDouble(cursor.getColumnIndex("google_price")));
						product.setAppSiteSynced(Boolean.parseBoolean(String.valueOf(cursor.getInt(cursor
								.getColumnIndex("app_site_synced")) == 1)));
						productList.add(product);
						cursor.moveToNext();
					}
					if (cursor != null) {
						cursor.close();
					}
					if (dh != null) {
						dh.close();
					}
					return productList;
				} else {
					return new ArrayList<Product>();
				}
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("Product", e.getMessage());
				}
				if (cursor != null) {
					cursor.close();
				}
				if (dh != null) {
					dh.close();
				}
				return new ArrayList<Product>();
			}
		}
	}

	public static ArrayList<Product> findAllProducts() {
		return (findProductsWhere(null));
	}

	// Relies on booleans being written as 0 or 1, so a row written with appSiteSynced false
	// matches this condition.
	public static ArrayList<Product> findUnsyncedProducts() {
		return (findProductsWhere("app_site_synced=0"));
	}

	// The int id is concatenated straight into the SQL, which can only put digits and a sign
	// there. When no row matches, reading from the empty cursor throws, and the catch returns
	// null. The finally block still closes the cursor and the helper on that path.
	public static Product findProductById(int id) {
		Product product;
		DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
		String queryString = "select * from products where id = " + id;
		if (dh == null) {
			return null;
		} else {
			Cursor cursor = dh.executeQuery(queryString, null);
			try {
				cursor.moveToFirst();
				product = new Product();
				product.setId(cursor.getInt(cursor.getColumnIndex("id")));
				product.setName(cursor.getString(cursor.getColumnIndex("product_id")));
				product.setLabel(cursor.getString(cursor.getColumnIndex("title")));
				product.setProductDescription(cursor.getString(cursor.getColumnIndex("description")));
				product.setProductDownloadStatus(cursor.getInt(cursor.getColumnIndex("download_status")));
				product.setProductHash(cursor.getString(cursor.getColumnIndex("download_hash")));
				product.setProductDownloadSize(cursor.getInt(cursor.getColumnIndex("download_size")));
				product.setProductImageURL(cursor.getString(cursor.getColumnIndex("product_image_url")));
				product.setProductDownloadURL(cursor.getString(cursor.getColumnIndex("product_download_url")));
				product.setMagazineType(cursor.getString(cursor.getColumnIndex("magazine_type")));
				product.setDoublePageModeOnFirstPage(Boolean.valueOf(cursor.getInt(cursor
						.getColumnIndex("double_page_mode_on_first_page")) == 1));
				product.setPaidProduct(Boolean.parseBoolean(String.valueOf(cursor.getInt(cursor
						.getColumnIndex("paid_product")) == 1)));
				product.setGooglePrice(cursor.getDouble(cursor.getColumnIndex("google_price")));
				product.setAppSiteSynced(Boolean.parseBoolean(String.valueOf(cursor.getInt(cursor
						.getColumnIndex("app_site_synced")) == 1)));
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("Product", e.getMessage());
				}
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (dh != null) {
					dh.close();
				}
			}
		}
		return product;
	}

	// The product_id is passed as a bound argument for the "?" placeholder rather than spliced
	// into the SQL. If several rows share the value, only the first row the cursor returns is
	// mapped.
	public static Product findProductByProductId(String productId) {
		Product product;
		DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
		String queryString = "select * from products where product_id = ?";
		if (dh == null) {
			return null;
		} else {
			String[] args = { productId };
			Cursor cursor = dh.executeQuery(queryString, args);
			try {
				// A null cursor makes this call throw, and the method then returns null through
				// the catch.
				cursor.moveToFirst();
				product = new Product();
				product.setId(cursor.getInt(cursor.getColumnIndex("id")));
				product.setName(cursor.getString(cursor.getColumnIndex("product_id")));
				product.setLabel(cursor.getString(cursor.getColumnIndex("title")));
				product.setProductDescription(cursor.getString(cursor.getColumnIndex("description")));
				product.setProductDownloadStatus(cursor.getInt(cursor.getColumnIndex("download_status")));
				product.setProductHash(cursor.getString(cursor.getColumnIndex("download_hash")));
				product.setProductDownloadSize(cursor.getInt(cursor.getColumnIndex("download_size")));
				product.setProductImageURL(cursor.getString(cursor.getColumnIndex("product_image_url")));
				product.setProductDownloadURL(cursor.getString(cursor.getColumnIndex("product_download_url")));
				product.setMagazineType(cursor.getString(cursor.getColumnIndex("magazine_type")));
				product.setDoublePageModeOnFirstPage(Boolean.valueOf(cursor.getInt(cursor
						.getColumnIndex("double_page_mode_on_first_page")) == 1));
				product.setPaidProduct(Boolean.parseBoolean(String.valueOf(cursor.getInt(cursor
						.getColumnIndex("paid_product")) == 1)));
				product.setGooglePrice(cursor.getDouble(cursor.getColumnIndex("google_price")));
				product.setAppSiteSynced(Boolean.parseBoolean(String.valueOf(cursor.getInt(cursor
						.getColumnIndex("app_site_synced")) == 1)));
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("Product", e.getMessage());
				}
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (dh != null) {
					dh.close();
				}
			}
		}
		return product;
	}

	// Wraps the single id in a one-element list so the delete logic lives only in removeProducts.
	public static void removeProduct(String productsId) {
		ArrayList<String> productsIds = new ArrayList<String>();
		productsIds.add(productsId);
		removeProducts(productsIds);
	}

	// Issues one delete per id. An exception on any id skips the remaining ids, and a null list
	// throws inside the try and is only logged.
	public static void removeProducts(ArrayList<String> productsIds) {
		DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
		if (dh != null) {
			try {
				for (String productId : productsIds) {
					String[] args = { productId };
					dh.deleteRows("products", "product_id = ?", args);
				}
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("Product", e.getMessage());
				}
			} finally {
				if (dh != null) {
					dh.close();
				}
			}
		}
	}

	// Overwrites every stored column, including id, for the row whose id equals product.getId(). A
	// null product writes nothing, but the helper is still closed. iapId and the derived type are
	// not stored.
	public static void updateProduct(Product product) {
		DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
		if (dh != null) {
			try {
				if (product != null) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("id", product.getId());
					contentValues.put("product_id", product.getName());
					contentValues.put("title", product.getLabel());
					contentValues.put("description", product.getProductDescription());
					contentValues.put("download_status", product.getProductDownloadStatus());
					contentValues.put("download_hash", product.getProductHash());
					contentValues.put("download_size", product.getProductDownloadSize());
					contentValues.put("product_image_url", product.getProductImageURL());
					contentValues.put("product_download_url", product.getProductDownloadURL());
					contentValues.put("magazine_type", product.getMagazineType());
					// Boolean values go in as-is, and the finders read them back as true only when
					// the column holds 1.
					contentValues.put("paid_product", product.isPaidProduct());
					contentValues.put("google_price", product.getGooglePrice());
					contentValues.put("double_page_mode_on_first_page", product.isDoublePageModeOnFirstPage());
					contentValues.put("app_site_synced", product.isAppSiteSynced());
					dh.updateContentValues("products", contentValues, product.getId());
				}
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("Product", e.getMessage());
				}
			} finally {
				if (dh != null) {
					dh.close();
				}
			}
		}
	}

	// Each product's existing rows are deleted by product_id before its values are queued. All
	// queued rows are then inserted in one insertContentValues call. An empty list writes nothing,
	// and a null list throws inside the try and is only logged.
	public static void addProductList(ArrayList<Product> productList) {
		DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
		if (dh != null) {
			try {
				if (!productList.isEmpty()) {
					ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();
					for (Product product : productList) {
						// This runs removeProducts, which gets and closes its own helper for each
						// product before the batch insert below.
						removeProduct(product.getName());
						ContentValues contentValues = new ContentValues();
						contentValues.put("id", product.getId());
						contentValues.put("product_id", product.getName());
						contentValues.put("title", product.getLabel());
						contentValues.put("description", product.getProductDescription());
						contentValues.put("download_status", product.getProductDownloadStatus());
						contentValues.put("download_hash", product.getProductHash());
						contentValues.put("download_size", product.getProductDownloadSize());
						contentValues.put("product_image_url", product.getProductImageURL());
						contentValues.put("product_download_url", product.getProductDownloadURL());
						contentValues.put("magazine_type", product.getMagazineType());
						contentValues.put("paid_product", product.isPaidProduct());
						contentValues.put("google_price", product.getGooglePrice());
						contentValues.put("double_page_mode_on_first_page", product.isDoublePageModeOnFirstPage());
						contentValues.put("app_site_synced", product.isAppSiteSynced());
						contentValuesList.add(contentValues);
					}
					dh.insertContentValues("products", contentValuesList);
				}
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("Product", e.getMessage());
				}
			} finally {
				if (dh != null) {
					dh.close();
				}
			}
		}
	}

	public static void addProduct(Product product) {
		addProduct(product, false);
	}

	// Loads every saved product and compares names ignoring case. For example, with "ISSUE1"
	// saved, adding "issue1" without overwrite returns without writing. With overwrite true, the
	// loop never returns, and addProductList deletes rows whose product_id matches the name before
	// inserting.
	public static void addProduct(Product product, boolean overwrite) {
		ArrayList<Product> savedProductList = findAllProducts();
		for (Product savedProduct : savedProductList) {
			if (savedProduct.getName().equalsIgnoreCase(product.getName()) && !overwrite) {
				return;
			}
		}

		ArrayList<Product> productList = new ArrayList<Product>();
		productList.add(product);
		addProductList(productList);
	}

	// Copies the LannelorPDF fields into a new Product that is not yet persisted. The asset size
	// string is parsed with Integer.valueOf, so "204800" gives 204800, while null, "" or "12.5"
	// throw and leave -1. appSiteSynced is not set, so it stays false.
	public static Product createProductFromLannelorPDF(LannelorPDF lannelorPDF) {
		Product product = new Product();
		product.setId(lannelorPDF.getId());
		product.setName(lannelorPDF.getProduct_id());
		product.setIapId(lannelorPDF.getIapId());
		product.setLabel(lannelorPDF.getTitle());
		product.setProductDescription(lannelorPDF.getDescription());
		product.setProductHash(lannelorPDF.getAsset_sha256());
		try {
			product.setProductDownloadSize(Integer.valueOf(lannelorPDF.getAsset_file_size()));
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				// Prefixes the log line with the product name and a tab so the failing size can be
				// traced to its product; "null" stands in when the exception has no message.
				Log.e("Product", product.getName() + "\t" + e.getMessage());
			} else {
				Log.e("Product", product.getName() + "\tnull");
			}
			product.setProductDownloadSize(-1);
		}
		// Every product built from a LannelorPDF starts with download status 1, whatever was
		// stored before.
		product.setProductDownloadStatus(1);
		product.setProductImageURL(lannelorPDF.getJacket_image());
		product.setProductDownloadURL(lannelorPDF.getAsset_url());
		product.setMagazineType(lannelorPDF.getMagazine_type());
		product.setPaidProduct(lannelorPDF.isPaidProduct());
		product.setGooglePrice(lannelorPDF.getGoogle_price());
		product.setDoublePageModeOnFirstPage(lannelorPDF.isDouble_page_mode_on_first_page());
		return product;
	}

	// Reverse of createProductFromLannelorPDF. A null download size becomes a null size string
	// rather than "null".
	public static LannelorPDF createLannelorPDFFromProduct(Context context, Product product) {
		LannelorPDF pdfFile = new LannelorPDF();
		pdfFile.setId(product.getId());
		pdfFile.setProduct_id(product.getName());
		pdfFile.setIapId(product.getIapId());
		pdfFile.setTitle(product.getLabel());
		pdfFile.setJacket_image(product.getProductImageURL());
		pdfFile.setAsset_url(product.getProductDownloadURL());
		pdfFile.setDescription(product.getProductDescription());
		pdfFile.setAsset_sha256(product.getProductHash());
		if (product.getProductDownloadSize() != null) {
			pdfFile.setAsset_file_size(product.getProductDownloadSize().toString());
		} else {
			pdfFile.setAsset_file_size(null);
		}
		// loadAssets runs after the id, URLs, hash and size are set and before the magazine type,
		// price and page-mode flags are copied.
		pdfFile.loadAssets(context);
		pdfFile.setMagazine_type(product.getMagazineType());
		pdfFile.setPaidProduct(product.isPaidProduct());
		pdfFile.setGoogle_price(product.getGooglePrice());
		pdfFile.setDouble_page_mode_on_first_page(product.isDoublePageModeOnFirstPage());
		return pdfFile;
	}

	// Compares the name, label, description, download size, status, both URLs, hash, magazine type
	// and paidProduct, treating two nulls as equal. id, iapId, googlePrice,
	// doublePageModeOnFirstPage and appSiteSynced are ignored. For example, two products that
	// differ only in googlePrice and id compare equal.
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		// Requires the exact runtime class, so a subclass instance never equals a Product.
		if (this.getClass() == obj.getClass()) {
			Product product = (Product) obj;
			if (((product.name == null && this.name == null) || (product.name != null && product.name.equals(name)))
					&& ((product.label == null && this.label == null) || (product.label != null && product.label.equals(label)))
					&& ((product.productDescription == null && this.productDescription == null) || (product.productDescription != null && product.productDescription
							.equals(productDescription)))
					&& ((product.productDownloadSize == null && this.productDownloadSize == null) || (product.productDownloadSize != null && product.productDownloadSize
							.equals(productDownloadSize)))
					&& ((product.productDownloadStatus == null && this.productDownloadStatus == null) || (product.productDownloadStatus != null && product.productDownloadStatus
							.equals(productDownloadStatus)))
					&& ((product.productDownloadURL == null && this.productDownloadURL == null) || (product.productDownloadURL != null && product.productDownloadURL
							.equals(productDownloadURL)))
					&& ((product.productImageURL == null && this.productImageURL == null) || (product.productImageURL != null && product.productImageURL
							.equals(productImageURL)))
					&& ((product.productHash == null && this.productHash == null) || (product.productHash != null && product.productHash.equals(productHash)))
					&& ((product.magazineType == null && this.magazineType == null) || (product.magazineType != null && product.magazineType.equals(magazineType)))
					&& product.paidProduct == this.paidProduct) {
				isEqual = true;
			}
		}
		return isEqual;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	// Set only from a LannelorPDF and copied back into one; updateProduct and addProductList do
	// not persist it.
	public String getIapId() {
		return iapId;
	}

	public void setIapId(String iapId) {
		this.iapId = iapId;
	}

}
