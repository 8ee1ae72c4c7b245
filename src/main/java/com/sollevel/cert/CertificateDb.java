package com.sollevel.cert;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.device.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * CertificateDb Class
 *
 * This class maintains the persistent storage required for OM certificates.
 * Each persistent storage entry is represented by the CertDb class. The table
 * name is configurable.
 *
 */
public class CertificateDb
{
  // internal classes
  //

  /**
   * CertDbOpenHelper Class Definition
   *
   * This class extends SQLiteOpenHelper. It creates the SQLite table; upgrades
   * are only logged.
   *
   */
  private class CertDbOpenHelper extends SQLiteOpenHelper
  {
    // constructors
    //

    /**
     * Constructor
     *
     * @param context
     * @param name
     * @param factory
     * @param version
     */
    public CertDbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
      super(context, name, factory, version);
    }

    // overriden methods
    //

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      Entry("OpenHelper.onCreate(): ");
      try
      {
        // If the create statement fails here the exception is only logged, so the file can exist
        // with no table and later queries fail.
        db.execSQL(getDbExecStr(0));
      }
      catch (SQLiteException e)
      {
        Error("OpenHelper.onCreate(): ", e.getMessage());
        e.printStackTrace();
        Error("OpenHelper.onCreate(): ", "SQLite Exception");
      }
      finally
      {
        Exit("OpenHelper.onCreate(): ");
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
    {
      // No migration runs on upgrade; rows and schema stay as the old version left them.
      Entry("OpenHelper.onUpgrade(): ", String.format("Entry: from %d to %d", oldVer, newVer));
      Exit("OpenHelper.onUpgrade(): ");
    }
  }

  // private members
  //

  private static String tableName = "om_cert_table";
  private static String dbFileName = "cert.db";
  /**
   * The version both picks the schema row and, through its ordinal, is passed as the
   * SQLiteOpenHelper version; while it stays VERSION_INVALID every schema lookup throws.
   */
  private static CertDbFactory.CertDbVersion dbVersion = CertDbFactory.CertDbVersion.VERSION_INVALID;
  // statement indices: 0 create, 1 insert, 2 query columns, 3 id clause, 4 drop
  private static String statements[][] =
  {
    {
      "create table "+tableName+" (id integer primary key autoincrement, issued_by text, "+
      "issued_to text, uname text, cert blob)",
      "insert into "+tableName+" (issued_by, issued_to, uname, cert) values (?,?,?,?)",
      "id,issued_by,issued_to,uname,cert",
      "id=",
      "drop table "+tableName,
    },
  };

  private static CertificateDb instance;
  private CertDbOpenHelper dbHelper = null;
  private Context context = null;
  private SQLiteStatement insertStatement = null;

  // constructors
  //

  /**
   * Constructor with a custom table, file name and statements
   *
   * @param context
   * @param table
   * @param fileName
   * @param stmts
   * @param version
   */
  protected CertificateDb(Context context, String table, String fileName, String stmts[][], CertDbFactory.CertDbVersion version)
  {
    Entry("CertificateDb(): ");
    this.context = context;
    // These fields are static, so this constructor rewrites the table, file name and statements
    // for every CertificateDb instance, including ones built earlier.
    tableName = table;
    dbFileName = fileName;
    statements = stmts;
    dbVersion = version;
    // SQLiteOpenHelper rejects a version below 1, so the enum order sets which versions can open a
    // database at all.
    dbHelper = new CertDbOpenHelper(this.context, dbFileName, null, dbVersion.ordinal());
    Exit("CertificateDb(): ");
  }

  /**
   * Constructor
   *
   * @param context
   * @param version
   */
  public CertificateDb(Context context, CertDbFactory.CertDbVersion version)
  {
    Entry("CertificateDb(): ");
    this.context = context;
    dbVersion = version;
    dbHelper = new CertDbOpenHelper(this.context, dbFileName, null, dbVersion.ordinal());
    Exit("CertificateDb(): ");
  }

  // private methods
  //

  private int getSchemaIdx()
  {
    // Only VERSION_1 maps to a schema row; any other version yields -1, which getDbExecStr turns
    // into a RuntimeException.
    int idx = -1;
    switch(dbVersion)
    {
      case VERSION_1:
      {
        Debug("getSchemaIdx: ", "Version 1 schema");
        idx = 0;
        break;
      }

      default:
      {
        Debug("getSchemaIdx: ", "Invalid schema version");
        break;
      }
    }
    return idx;
  }

  private String getDbExecStr(int type)
  {
    int idx = getSchemaIdx();
    String str = null;
    Entry("getDbExecStr(): ");
    Debug("getDbExecStr(): ", "Type: "+type);
    Debug("getDbExecStr(): ", "Index: "+idx);
    if (0 > idx)
    {
      Exit("getDbExecStr(): ", "Index is invalid");
      throw new RuntimeException("Index is invalid");
    }
    // Type must be 0 to 4, one per entry in a statements row; a shorter custom row would still
    // fail with an array index exception.
    if (0 > type || type > 4)
    {
      Exit("getDbExecStr(): ", "Type is invalid");
      throw new RuntimeException("Type is invalid");
    }
    str = statements[idx][type];
    Exit("getDbExecStr(): ", "Exec String: "+str);
    return str;
  }

  private String[] getColumns(String format)
  {
    List<String> list = new ArrayList<String>();
    // Splits a comma list such as "id,issued_by,issued_to,uname,cert" into five column names; the
    // query reads columns by position, so this order must match.
    Scanner scanner = new Scanner(format).useDelimiter(",");
    Entry("getColumns(): ");
    while(scanner.hasNext())
    {
      list.add(scanner.next());
    }
    scanner.close();
    String[] result = new String[list.size()];
    for(int x=0; x<list.size(); ++x)
    {
      result [x] = list.get(x);
      Debug("getColumns(): ", "Adding column: "+result[x]);
    }
    Exit("getColumns(): ");
    return result;
  }

  private void beginDbTransaction()
  {
    Entry("beginDbTransaction(): ");
    dbHelper.getWritableDatabase().beginTransaction();
    Exit("beginDbTransaction(): ");
  }

  private void endDbTransaction()
  {
    Entry("endDbTransaction(): ");
    dbHelper.getWritableDatabase().endTransaction();
    Exit("endDbTransaction(): ");
  }

  private void successfulDbTransaction()
  {
    Entry("successfulDbTransaction(): ");
    dbHelper.getWritableDatabase().setTransactionSuccessful();
    Exit("successfulDbTransaction(): ");
  }

  // public generic members
  //

  /**
   * insert Method
   * 
   * This converts the generic CertDb object into a SQLiteStatement and
   * attempts to insert the bound object into the database.
   *
   * TODO: Better return specifics on failure/success
   *
   * @param dbElement
   * @return
   */
  public synchronized boolean insert(CertDb dbElement)
  {
    Entry("insert(): ");
    Debug("insert(): ", dbElement.toString());
    boolean begun = false;
    try
    {
      // The insert statement is compiled once and reused; it stays bound to the table name current
      // when it was first compiled.
      if(insertStatement == null)
      {
        Debug("insert(): ", "Getting writable db");
        insertStatement = dbHelper.getWritableDatabase().compileStatement(getDbExecStr(1));
      }
      beginDbTransaction();
      begun = true;
      dbElement.bind(insertStatement);
      // Returning here skips setTransactionSuccessful, so the finally block rolls the transaction
      // back.
      if(0 > insertStatement.executeInsert())
      {
        Exit("insert(): ", "Insertion failed");
        return false;
      }
      successfulDbTransaction();
    }
    catch (SQLiteException se)
    {
      Error("insert(): ", se.getMessage());
      se.printStackTrace();
      Error("insert(): ", "SQLite Exception");
      return false;
    }
    catch (RuntimeException re)
    {
      Error("insert(): ", re.getMessage());
      re.printStackTrace();
      Error("insert(): ", "Runtime exception");
      return false;
    }
    finally
    {
      // Runs on every path, including the early returns, and ends the transaction only if one was
      // begun, since endTransaction without a prior begin would throw.
      if(begun)
      {
        endDbTransaction();
      }
    }
    Exit("insert(): ");
    return true;
  }

  /**
   * query Method
   *
   * This returns a list of certificate entries from the database.
   *
   * TODO: Better return specifics on failure/success
   *
   * @return
   */
  public synchronized CertDbList query()
  {
    Cursor cursor = null;
    CertDbList results = new CertDbList();

    Entry("query(): ");
    try
    {
      try
      {
        // The distinct flag and the "like '%'" filter return every row whose issued_by is not
        // null.
        cursor = dbHelper.getReadableDatabase().query(
            true, tableName, getColumns(getDbExecStr(2)), 
            "issued_by like '%'",
            null, null, null, null, null 
            );
        CertDb elem = null;
        while(cursor.moveToNext())
        {
          elem = CertDbFactory.getDb(dbVersion,
              cursor.getLong(0),
              cursor.getString(1),
              cursor.getString(2),
              cursor.getString(3),
              cursor.getBlob(4));
          if(null == elem)
          {
            // This RuntimeException is not caught here; it propagates to the caller after the
            // cursor is closed.
            throw new RuntimeException("query(): Failed to generate Cert DB, version: "+dbVersion);
          }
          Debug("query(): ", "Adding: "+elem.toString());
          results.add(elem);
        }
      }
      catch(SQLiteException se)
      {
        Error("query(): ", se.getMessage());
        se.printStackTrace();
        Exit("query(): ", "SQLite Exception");
        // On a database error the caller gets an empty list, the same as an empty table.
        results.clear();
        return results;
      }
    }
    finally
    {
      if(null != cursor)
      {
        Debug("query(): ", "Closing cursor");
        cursor.close();
      }
    }
    Exit("query(): ");
    return results;
  }

  // protected static methods
  //

  protected static void Debug(String method, String message)
  {
    Logger2.debug("OM.CertificateDb", method+message);
  }

  protected static void Error(String method, String message)
  {
    Logger2.error("OM.CertificateDb", method+message);
  }

  protected static void Entry(String method)
  {
    Logger2.debug("OM.CertificateDb", method+"Entry");
  }

  protected static void Entry(String method, String message)
  {
    Logger2.debug("OM.CertificateDb", method+"Entry: "+message);
  }

  protected static void Exit(String method)
  {
    Logger2.debug("OM.CertificateDb", method+"Exit");
  }

  protected static void Exit(String method, String message)
  {
    Logger2.debug("OM.CertificateDb", method+"Exit: "+message);
  }
}
