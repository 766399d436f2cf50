/*
 * Runs a SQL query on a JDBC connection, copies every row into an in-memory Vector of Object
 * arrays, and serves a Swing table from that copy. A connection comes from setConnection or
 * setHostURL; setQuery then replaces the column names, SQL types and rows and notifies listeners.
 * For FLOAT columns getValueAt formats the value as a money string, taking the symbol from a
 * column named "currency" in the same row.
 */
package velvozo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class QueryTableModel extends AbstractTableModel {
    // The table model is for showing the title sales

    Vector cache; // our internally stored data
    /**
     * colCount, headers and types are filled by setQuery; colCount is 0 and the arrays null until
     * a query gets past reading its metadata.
     */
    int colCount;
    String[] headers;
    int[] types;
    Connection db;
    Statement statement;
    String currentURL;
    /**
     * Each setQuery recomputes this from the headers, so a value given to setCurrencyCol(int)
     * lasts only until the next query.
     */
    int currencyCol = 5;

    public void setCurrencyCol(int cc){
        currencyCol = cc;
    }

    public void setCurrencyCol() {
        // Looks for a "currency" column in the headers and sets currencyCol
        currencyCol = -1;
        // The result is -1 when no header equals "currency" exactly; with duplicates the last one
        // wins.
        for (int i=0; i < headers.length; i++){
            if (headers[i].equals("currency"))
                currencyCol = i;
        }
    }

    public QueryTableModel() {
        // Constructor
        cache = new Vector();
        try { Class.forName("org.sqlite.JDBC"); }
        catch(Exception e){ e.printStackTrace(); }
    }

    public void setConnection( Connection conn ) {
        db = conn;
        statement = null;
    }

    public String getColumnName(int i) { return headers[i]; }

    public int getColumnCount() { return colCount; }

    /**
     * Number.class for DECIMAL and FLOAT is also what isMoneyCol tests, so INTEGER columns, mapped
     * to Integer, are never formatted as money.
     */
    public Class getColumnClass(int i) {
        // Determines what class to use to render each column
        switch(types[i]) { // See the java.sql.Types class
            case Types.DECIMAL:
               return Number.class;
               // Right-aligns number columns
            case Types.INTEGER: return Integer.class;
            case Types.FLOAT:  return Number.class;
            case Types.DATE : return String.class;
            default:
                return String.class;
            }
    }

    public int getRowCount() {  return cache.size(); }

    public Object getValueAt(int row, int col) {
        if (types[col] == Types.INTEGER || types[col] == Types.FLOAT){
            // money data
            String currSymbol = "$ "; // default is USD
            Object[] cacherow = ((Object[])cache.elementAt(row));
            // "GBP" gives a pound sign, "EUR" a euro sign and any other value the dollar default;
            // with no currency column there is no symbol at all.
            if (currencyCol >= 0 && currencyCol < cacherow.length){
                Object curr = cacherow[currencyCol];  // column that has currency
                if (curr instanceof String) {
                    if ("GBP".equals(curr))
                        currSymbol = "\u00a3 ";
                    else if ("EUR".equals(curr))
                        currSymbol = "\u20ac ";
                }
            } else {
                currSymbol = "";
            }
            
            Object value = cacherow[col];
            if (value instanceof String)
                return value;

            if (isMoneyCol(col)) {
                String str;
                float amount;
                if (value instanceof Integer) {
                    amount = ((Integer)value).intValue() / 100f;
                    str = new String(currSymbol + amount);
                } else if (value instanceof Float) {
                    str = value.toString();
                    // Values count hundredths: a Float 1234.0 has its ".0" removed, then 1234 /
                    // 100 gives "$ 12.34".
                    if (str.endsWith(".0")) {
                        value = new Float(str.substring(0, str.lastIndexOf(".0")));
                    }
                    amount = ((Float)value).floatValue() / 100f;
                    str = new String(currSymbol + amount);
                } else {
                    str = value.toString();
                }

                // Pads to two decimals: in "$ 12.5" the point sits 2 characters from the end, so a
                // "0" is added.
                if (str.length() - str.indexOf(".") < 3)
                    str += "0";
                return str;
            } else {
                return ((Object[])cache.elementAt(row))[col];
            }
        } else {
            return ((Object[])cache.elementAt(row))[col];
        }
    }

    private boolean isMoneyCol(int col){
        if (getColumnClass(col) == Number.class)
            return true;
        else
            return false;
    }

    public void setHostURL(String url) {
        // Reconnecting closes the old statement and connection first; an unchanged URL keeps them.
        if (url.equals(currentURL))
            return;
        closeDB();
        db = null;
        statement = null;
        initDB(url);
        // a failed connection is tried again on the next call
        currentURL = (db != null) ? url : null;
    }

    public void setQuery(String q) {
        cache = new Vector();
        ResultSet rs = null;
        try {
            // The statement is made lazily because setConnection clears it.
            if (statement == null) statement = db.createStatement();
            rs = statement.executeQuery(q);
            ResultSetMetaData meta = rs.getMetaData();
            colCount = meta.getColumnCount();
            headers = new String[colCount];
            types = new int[colCount];
            for(int i = 1; i <= colCount; i++) {
                headers[i-1] = meta.getColumnName(i);
                types[i-1] = meta.getColumnType(i);
            }
            setCurrencyCol();
            while(rs.next()) {
                Object[] record = new Object[colCount];
                for(int i = 0; i < colCount; i++) {
                    switch(meta.getColumnType(i+1)) {
                        case Types.DECIMAL:
                            // DECIMAL values are read as whole hundredths and scaled: 1234 becomes
                            // 12.34.
                            record[i] = BigDecimal.valueOf(rs.getInt(i+1), 2);
                            break;
                        case Types.INTEGER:
                            record[i] = rs.getInt(i+1);
                            break;
                        case Types.FLOAT:
                            record[i] = rs.getFloat(i+1);
                            break;
                        case Types.DATE:
                        record[i] = rs.getDate(i+1);
                             break;
                        default:
                            record[i] = rs.getString(i+1);
                    }
                }
                cache.addElement(record);
        }
        System.out.println("Firing TableChanged");
        fireTableChanged(null); // Tell the listeners a new table has arrived.
        } catch (Exception e) {
            // On failure the cache is emptied and no table-changed event fires.
            cache = new Vector();
            e.printStackTrace();
        }

        try {
            // The result set is closed whether or not the query succeeded.
            if (rs != null) rs.close();
        } catch (Exception e) { }
    }

    /**
     * If getConnection fails, db stays null, which setHostURL checks before recording the URL.
     */
    public void initDB(String url){
        try {
            // Connect to the database
            db = DriverManager.getConnection(url);
            // Create the Statement used for queries
            statement = db.createStatement();
        } catch (Exception e) {
            System.out.println("Could not initialize the database.");
            e.printStackTrace();
        }
    }

    public void closeDB() {
        try {
            // The statement is closed before its connection.
            if (statement != null) statement.close();
            if (db != null) db.close();
        } catch (Exception e) {
            System.out.println("Could not close the current connection.");
            e.printStackTrace();
        }
    }
}
