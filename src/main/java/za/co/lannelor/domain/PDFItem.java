/*
 * Keeps per-product PDF attributes, the last page read and an encrypted flag, in the
 * pdf_attributes table of the main database. Reads go through findItemsWhere, which turns each row
 * into a PDFItem, and a lookup by product id takes the first match. Writes go through addItemList,
 * which deletes any row for each product id before one batch insert, so a product keeps at most
 * one row when ids match exactly. Removals bind ids as parameters rather than quoting them.
 */
package za.co.lannelor.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.DatabaseHelper;

/**
 * Represents any additional information stored about a pdf asset. For those PDFs that are either encrypted or
 * those that store the page number.
 *
 */
public class PDFItem {

  private String  productId;
  private int     lastPageNumber;
  private boolean encrypted;

  public String getProductId() {
    return productId;
  }

  public void setProductId(String productId) {
    this.productId = productId;
  }

  public int getLastPageNumber() {
    return lastPageNumber;
  }

  public void setLastPageNumber(int lastPageNumber) {
    this.lastPageNumber = lastPageNumber;
  }

  public static ArrayList<PDFItem> findAllItems() {
    return PDFItem.findItemsWhere(null);
  }

  /**
   * Returns the first row for the product id, or null when there is none, because get(0) on an
   * empty list throws and the catch leaves item null.
   */
  public static PDFItem findItemByProductId(String id) {
    // Quotes are doubled so the id stays inside the SQL string literal
    String whereClause = "product_id = '" + StringUtils.replace(id, "'", "''") + "'";
    ArrayList<PDFItem> items = null;
    PDFItem           item = null;

    try {
      items = PDFItem.findItemsWhere(whereClause);
      item = items.get(0);

    } catch (Exception e) {
      if(!StringUtils.isBlank(e.getMessage()))
        Log.e("PDFItem", e.getMessage());
    }
    return item;
  }

  /**
   * Any failure while reading gives an empty list, not a partial one, and a null cursor also gives
   * an empty list. The condition is appended as given, so callers must escape its values.
   */
  private static ArrayList<PDFItem> findItemsWhere(String whereClause) {
    ArrayList<PDFItem>  itemList = new ArrayList<PDFItem>();
    Cursor              cursor   = null;
    DatabaseHelper      dh = LannelorApplication.getInstance().getDatabaseHelper();
    String   queryString = "SELECT * FROM pdf_attributes";

    if (null != whereClause && !whereClause.equals("")) {
      queryString = queryString + " WHERE " + whereClause;
    }

    if (null == dh) {
      return new ArrayList<PDFItem>();
    }

    cursor = dh.executeQuery(queryString, null);

    try {
      if (null != cursor) {
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
          PDFItem item = new PDFItem();
          item.setProductId(cursor.getString(cursor.getColumnIndex("product_id")));
          item.setLastPageNumber(cursor.getInt(cursor.getColumnIndex("last_page_number")));
          try {
            // The column is read as an integer and only the value 1 marks the item as encrypted; a
            // read error here sets false for this row instead of dropping it.
            item.setEncrypted(StringUtils.equals(String.valueOf(cursor.getInt(cursor.getColumnIndex("encrypted"))), "1"));
          } catch (Exception e) {
            item.setEncrypted(false);
            if (!StringUtils.isBlank(e.getMessage()))
              Log.e("PDFItem", e.getMessage());
          }
          itemList.add(item);
          cursor.moveToNext();
        }
        cursor.close();
        if (null != dh)
          dh.close();
        return itemList;
      } else {
        itemList = new ArrayList<PDFItem>();
      }
    } catch (Exception e) {
      if (!StringUtils.isBlank(e.getMessage()))
        Log.e("PDFItem", e.getMessage());
      if (null != cursor)
        cursor.close();
      if (null != dh)
        dh.close();
      itemList = new ArrayList<PDFItem>();
    }

    return itemList;
  }

  public static void addItem(PDFItem pdfItem) {
    addItem(pdfItem, false);
  }

  /**
   * The duplicate check ignores case, so with overwrite false an existing product id in any letter
   * case stops the write.
   */
  public static void addItem(PDFItem pdfItem, boolean overwrite) {
    ArrayList<PDFItem> savedItemList = findAllItems();

    for (PDFItem savedItem : savedItemList) {
      if (StringUtils.equalsIgnoreCase(savedItem.getProductId(), pdfItem.getProductId())) {
        if (!overwrite) {
          return;
        }
      }
    }
    ArrayList<PDFItem> pdfItems = new ArrayList<PDFItem>();
    pdfItems.add(pdfItem);
    addItemList(pdfItems);
  }

  public static void addItemList(ArrayList<PDFItem> itemList) {
    DatabaseHelper  dh = LannelorApplication.getInstance().getDatabaseHelper();

    if (null == dh) {
      return;
    }

    try {
      if (!itemList.isEmpty()) {
        ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
        for (PDFItem item : itemList) {

          // Removing first keeps one row per product id, so adding a product again replaces its
          // page number and flag.
          PDFItem.removeItem(item.getProductId());
          ContentValues contentValues = new ContentValues();
          contentValues.put("product_id", item.getProductId());
          contentValues.put("last_page_number", item.getLastPageNumber());
          // ContentValues stores the boolean as 1 or 0 in SQLite, which matches the check in
          // findItemsWhere.
          contentValues.put("encrypted", item.isEncrypted());
          cvList.add(contentValues);
        }
        dh.insertContentValues("pdf_attributes", cvList);
      }
    } catch (Exception e) {
      if (!StringUtils.isBlank(e.getMessage())) {
        Log.e("PDFItem", e.getMessage());
      }
    }

    if (null != dh)
      dh.close();
  }

  public static void removeItem(String productId) {
    ArrayList<String> ids = new ArrayList<String>();
    ids.add(productId);
    PDFItem.removeItems(ids);
  }

  /**
   * Each id is deleted by its own call. If one call throws, the loop stops and later ids keep
   * their rows.
   */
  public static void removeItems(ArrayList<String> productIdList) {
    DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();

    if (null == dh) {
      return;
    }
    try {
      for (String productId : productIdList) {
        String whereClause = "product_id = ?";
        String[] whereClauseArgs = {productId};
        dh.deleteRows("pdf_attributes", whereClause, whereClauseArgs);
      }
    } catch (Exception e) {
      if (!StringUtils.isBlank(e.getMessage()))
        Log.e("PDFItem", e.getMessage());
    }
    if (null != dh)
      dh.close();
  }

  @Override
  public boolean equals(Object o) {
    boolean equals = false;
    if (this.getClass() == o.getClass()) {
      PDFItem pdfItem = (PDFItem) o;
      // Equality is by product id alone, ignoring case.
      equals = StringUtils.equalsIgnoreCase(this.getProductId(), pdfItem.getProductId());
    }
    return equals;
  }

  public boolean isEncrypted() {
    return encrypted;
  }

  public void setEncrypted(boolean encrypted) {
    this.encrypted = encrypted;
  }
}
