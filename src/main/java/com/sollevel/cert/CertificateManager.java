package com.sollevel.cert;

import android.content.Context;

import com.sollevel.config.ClientSettings;
import com.sollevel.device.Logger2;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

/**
 * CertificateManager Class Definition
 * 
 * This class manages the set of OM specific certificates. Certificates are
 * kept in a hashmap keyed by issuer, and certificate files can be registered
 * for installation.
 * 
 *    For each key:
 *      (Lists can contain multiple certs) 
 *      Valid Cert       - Returns the cert if found 
 *      Valid Cert Uname - Returns the uname of the certificate if found
 */

public class CertificateManager
{
  // private members
  //

  private Map<CertKey, LinkedList<CertificateWrapper>> certTable = null;
  private Context context = null;
  private boolean debugLogging = true;
  private int initialCapacity = 16;
  private final String unameSuffix = "_i";

  private boolean initialized = false;
  private ClientSettings suffixCounter = null;
  private final CertDbFactory.CertDbVersion dbVersion = CertDbFactory.CertDbVersion.VERSION_1;

  /**
   * Registry for install candidate entries, shared by all instances.
   */
  private static LinkedList<CertificateWrapper> certsToInstall = new LinkedList<CertificateWrapper>();

  private CertificateDb certDb = null;
  private RegistrationCertDb registryDb = null;

  // constructors
  //

  public CertificateManager(Context ctx)
  {
    logEntry("CertificateManager(): ");
    context = ctx;
    certTable = new HashMap<CertKey, LinkedList<CertificateWrapper>>();
    suffixCounter = ClientSettings.getInstance(context);
    certDb = new CertificateDb(context, dbVersion);
    registryDb = new RegistrationCertDb(context, dbVersion);
    initialize();
    logExit("CertificateManager(): ");
  }

  // private methods
  //

  /**
   * findCert Method
   * 
   * This method traverses the given list attempting to find a valid entry
   * matching the given key.
   * 
   * @param key
   * @param list
   * @return
   */
  private synchronized CertificateWrapper findCert(CertKey key, LinkedList<CertificateWrapper> list)
  {
    CertificateWrapper result = null;
    logEntry("findCert(): ");
    if (null == list || null == key)
    {
      logExitValue("findCert(): ", null == list ? "Exit: List is null" : "Exit: Key is null");
      return null;
    }

    ListIterator<CertificateWrapper> iter = list.listIterator();
    while (iter.hasNext())
    {
      CertificateWrapper elem = iter.next();
      if (elem.match(key) && elem.isValid())
      {
        logDebug("findCert(): ", "Found entry: " + elem.toString());
        result = elem;
        break;
      }
    }
    logExit("findCert(): ");
    return result;
  }

  /**
   * initialize Method
   * 
   * This method is responsible for restoring any persistent state, if it
   * exists.
   */
  private synchronized void initialize()
  {
    logEntry("initialize(): ");

    // A null map means the database had no rows, so the empty map from the constructor is kept.
    Map<CertKey, LinkedList<CertificateWrapper>> origMap = restoreFromDb();

    if (null != origMap)
    {
      certTable = origMap;
      debugCertTablePrint(certTable);
    }

    certsToInstall = restoreRegFromDb();

    initialized = true;
    logExit("initialize(): ");
  }

  /**
   * commit Method
   * 
   * This method saves the given certificate as an entry of the given
   * database.
   */
  private synchronized void commit(CertificateDb targetDb, CertKey key, CertificateWrapper cert)
  {

    logEntry("commit(): ");

    CertDb db = CertDbFactory.getDb(dbVersion,
        -1L,
        key.issuedBy,
        key.issuedTo,
        cert.getUname(),
        cert.getBytes());

    if (null == db)
    {
      logExitValue("commit(): ", "Failed to generate a db entry");
      return;
    }
    else
    {

      logDebug("commit(): ", "Adding entry into DB");
      try
      {
        // A false return from insert is ignored; only exceptions are reported, and they are
        // rethrown with the message but not the cause.
        targetDb.insert(db);
      }
      catch (RuntimeException re)
      {
        logExitValue("commit(): ", re.getMessage());
        re.printStackTrace();
        throw new RuntimeException(re.getMessage());
      }
      logExit("commit(): ");

    }
  }

  /**
   * Entry Logging Method
   * 
   * This method logs the entry point of a given method. A block of debug
   * messages are bound on the same level to this message using Debug.
   * 
   * @param methodName
   */
  private static void logEntry(String methodName)
  {
    Logger2.debug("OM.CertificateManager", methodName + "Entry");
  }

  /**
   * Exit Logging Method
   * 
   * This method logs the exit point of a function.
   * 
   * @param methodName
   */
  private static void logExit(String methodName)
  {
    Logger2.debug("OM.CertificateManager", methodName + "Exit");
  }

  /**
   * Exit logging method that must be passed the return string.
   * 
   * @param methodName
   * @param string
   */
  private static void logExitValue(String methodName, String string)
  {
    Logger2.debug("OM.CertificateManager", methodName + "Exit: " + string);
  }

  /**
   * Debug Logging Method
   * 
   * This method logs a debug message and is used for general
   * debugging purposes
   * 
   * @param methodName
   * @param message
   */
  private static void logDebug(String methodName, String message)
  {
    Logger2.debug("OM.CertificateManager", methodName + message);
  }

  /**
   * debugListPrettyPrint Method
   * 
   * A pretty print utility for a given cert list
   * 
   * @param cList
   */
  private synchronized void debugListPrint(LinkedList<CertificateWrapper> cList)
  {
    if (null == cList)
    {
      return;
    }

    int certCount = 0;
    ListIterator<CertificateWrapper> iter = cList.listIterator();
    while (iter.hasNext())
    {
      String certStr = iter.next().toString();
      logDebug("debugListPrettyPrint(): ", "Certificate " + certCount + "\n");
      logDebug("debugListPrettyPrint(): ", certStr);
      logDebug("debugListPrettyPrint(): ", "\n*****************************\n");
      certCount++;
    }
  }

  /**
   * debugCertTablePrettyPrint Method
   * 
   * This pretty prints a certificate table to the log.
   * 
   * @param tbl
   */
  private synchronized void debugCertTablePrint(Map<CertKey, LinkedList<CertificateWrapper>> tbl)
  {
    if (!debugLogging)
    {
      return;
    }

    for (Map.Entry<CertKey, LinkedList<CertificateWrapper>> m : tbl.entrySet())
    {
      logDebug("debugCertTablePrettyPrint(): ", "- - - - - - - - - - - - - - -");
      logDebug("debugCertTablePrettyPrint(): ", m.getKey().toString());
      logDebug("debugCertTablePrettyPrint(): ", "-----------------------------");
      debugListPrint(m.getValue());
    }
  }

  /**
   * findMatch Method
   * 
   * This method finds the presence of a certificate object in a given CertList.
   * If the same certificate entry exists in a list, it will return true. This
   * is useful in determining whether a certificate requires installation or if
   * it already exists.
   * 
   * @param cert
   * @param list
   * @return
   */
  private synchronized boolean findMatch(CertificateWrapper cert, LinkedList<CertificateWrapper> list)
  {
    boolean result = false;
    logEntry("findMatch(): ");
    if (null == list || null == cert)
    {
      logExitValue("findMatch(): ", null == list ? "Exit: List is null" : "Exit: Cert is null");
      return false;
    }
    ListIterator<CertificateWrapper> iter = list.listIterator();
    logDebug("findMatch(): ", "List length: " + list.size());
    while (iter.hasNext())
    {
      if (iter.next().equals(cert))
      {
        logDebug("findMatch(): ", "Found matching certificate");
        result = true;
        break;
      }
    }
    logExit("findMatch(): ");
    return result;
  }

  /**
   * add Method
   * 
   * This is a helper method to add an element to the given table. The entry may
   * or may not already exist. It returns true on success and false otherwise.
   * 
   * @param table
   * @param dbElement
   * @return true on success, false otherwise
   */
  private synchronized boolean addCert(Map<CertKey, LinkedList<CertificateWrapper>> table, CertDb dbElement)
  {
    logEntry("add(Map, Certificate): ");
    if (null == table || null == dbElement)
    {
      logExitValue("add(Map, Certificate): ", null == table ? "Exit: Table is null" : "Exit: dbElement is null");
      return false;
    }

    byte[] bytes = null;
    CertificateWrapper cert = null;

    try
    {
      bytes = dbElement.getCert();
      // A RuntimeException from parsing the stored bytes makes this row be skipped rather than
      // aborting the whole restore.
      cert = new CertificateWrapper(bytes);
    }
    catch (RuntimeException re)
    {
      logExitValue("add(Map, Certificate): ", re.getMessage());
      re.printStackTrace();
      return false;
    }

    CertKey key = cert.getCertKey();
    debugCertTablePrint(table);
    if (!table.containsKey(key))
    {
      // These logs run only when debugLogging is false.
      if (!debugLogging)
      {
        logDebug("add(Map, Certificate): ", "Adding list for Issued by/to: " + key.toString());
      }
      table.put(key, new LinkedList<CertificateWrapper>());
    }
    else if (true == findMatch(cert, table.get(key)))
    {
      logExitValue("add(Map, Certificate): ", "Cert is already registered");
      return true;
    }

    cert.setUname(dbElement.getUname());

    if (false == table.get(key).add(cert))
    {
      return false;
    }

    if (!debugLogging)
    {
      logDebug("add(Map, Certificate): ", "Adding to key: " + key.toString());
      logDebug("add(Map, Certificate): ", "Adding cert: " + cert.toString());
    }

    // Sort the list by time
    Collections.sort(table.get(key), new Comparator<CertificateWrapper>()
    {
      public int compare(CertificateWrapper o1, CertificateWrapper o2) {
        if (o1.getValidFromLong() < o2.getValidFromLong()) {
          return -1;
        }
        else if (o1.getValidFromLong() == o2.getValidFromLong()) {
          return 0;
        }
        else
          return 1;
      }
    });

    debugCertTablePrint(table);
    logExit("add(Map, Certificate): ");
    return true;
  }

  /**
   * restoreFromDb Method
   * 
   * This method is responsible for restoring valid entries from the
   * CertificateDB.
   * 
   * @return
   */
  private synchronized Map<CertKey, LinkedList<CertificateWrapper>> restoreFromDb()
  {

    Map<CertKey, LinkedList<CertificateWrapper>> table = null;
    CertDbList results = null;

    logEntry("restoreFromDb(): ");

    results = certDb.query();

    if (true == results.isEmpty())
    {
      logExitValue("restoreFromDb(): ", "Nothing returned from db");
      table = null;
    }
    else
    {

      // Create the temp table
      table = new HashMap<CertKey, LinkedList<CertificateWrapper>>(initialCapacity);

      // Store the entries into a temp table
      for (CertDb elem : results)
      {
        logDebug("restoreFromDb(): ", "Adding db entry: " + elem);
        if (!addCert(table, elem))
        {
          logDebug("restoreFromDb(): ", "Unable to add entry");
        }
      }

      logExit("restoreFromDb(): ");
    }
    return table;

  }

  /**
   * appendSuffix Method
   * 
   * This method appends the current suffix counter value to the given prefix
   * 
   * @param prefix
   */
  private synchronized String appendSuffix(String prefix)
  {
    logEntry("appendSuffix(): ");

    String uname = null;
    long nextSuffix = suffixCounter.getSuffix();
    logDebug("appendSuffix(): ", "Current suffix: " + nextSuffix);

    // With prefix "ab" and a suffix counter value of 7 the result is "ab_i7"; the counter is only
    // read here, so repeated calls give the same value unless ClientSettings changes it.
    uname = prefix + unameSuffix + nextSuffix;
    logExitValue("appendSuffix(): ", "Uname: " + uname);

    return uname;

  }

  /**
   * registerCertDirForInstall Method
   * 
   * This method is used to register all the certs contained in the directory
   * specified by the given file. If the file provided is not a directory, it is
   * attempted to be registered as a single *.cer or *.crt file.
   * 
   * @param dir
   * @return
   */
  public synchronized boolean registerCertDirForInstall(File dir)
  {
    logEntry("registerCertDirForInstall(): ");
    if (dir == null)
    {
      logExitValue("registerCertDirForInstall(): ", "Directory is null");
      return false;
    }

    if (!dir.isDirectory())
    {
      logExitValue("registerCertDirForInstall(): ", "Not a directory. Try installing as a file");
      return registerCertFileForInstall(dir);
    }

    FilenameFilter fileFilter = new FilenameFilter()
      {
        public boolean accept(File dir, String name)
        {
          return name.endsWith(".cer") || name.endsWith(".crt");
        }
      };

    // dir.list returns null on an I/O error; an empty directory gives an empty array and returns
    // true.
    String filenames[] = dir.list(fileFilter);

    if (null == filenames)
    {
      logExitValue("registerCertDirForInstall(): ", "No files in directory");
      return false;
    }

    for (int x = 0; x < filenames.length; ++x)
    {
      File fp = new File(dir + "/" + filenames[x]);

      // Registration stops at the first failing file; files registered before it stay queued and
      // stored.
      if (false == registerCertFileForInstall(fp))
      {
        logExitValue("registerCertDirForInstall(): ", "Failed to register file: " + fp);
        return false;
      }
    }
    logExitValue("registerCertDirForInstall(): ", "Registered files in: " + dir);
    return true;
  }

  /**
   * registerCertFileForInstall Method
   * 
   * This method is used to register a single certificate file for installation.
   * The current implementation will register the file into the install queue.
   * 
   * @param f
   * @return
   */
  public synchronized boolean registerCertFileForInstall(File f)
  {
    CertificateWrapper cert = null;
    logEntry("registerCertFileForInstall(): ");
    if (f == null)
    {
      logExitValue("registerCertFileForInstall(): ", "File is null");
      return false;
    }
    logDebug("registerCertFileForInstall(): ", "Registering file: " + f);
    try
    {
      cert = getCert(f);
    }
    catch (IOException ioe)
    {
      logExitValue("registerCertFileForInstall(): ", ioe.getMessage());
      return false;
    }
    if (null == cert)
    {
      logExitValue("registerCertFileForInstall(): ", "Unable to create cert. File: " + f);
      return false;
    }

    // If the cert is present in the main table, there is no point
    // lugging it around this method any further.
    if (true == findMatch(cert, certTable.get(cert.getCertKey())))
    {
      logExitValue("registerCertFileForInstall(): ", "Cert is already installed. File: " + f);
      return true;
    }

    // Otherwise verify whether an entry is in the install list already
    Iterator<CertificateWrapper> iter = certsToInstall.iterator();
    while (iter.hasNext())
    {
      if (cert.equals(iter.next()))
      {
        logExitValue("registerCertFileForInstall(): ", "Already registered file: " + f);
        return true;
      }
    }

    // Neither condition is true, so give the cert a uname with a serial
    // number appended, store it in the registry db and queue it for install.
    cert.setUname(appendSuffix(cert.getPrefix()));
    // The certificate is written to the registry database before it is queued, so it survives a
    // restart even if the add below fails.
    commit(registryDb, cert.getCertKey(), cert);

    logExit("registerCertFileForInstall(): ");
    return certsToInstall.add(cert);

  }

  /**
   * restoreRegFromDb Method
   * 
   * This method is responsible for restoring certificates that should be
   * installed.
   * 
   * @return
   */
  private synchronized LinkedList<CertificateWrapper> restoreRegFromDb()
  {

    LinkedList<CertificateWrapper> list = new LinkedList<CertificateWrapper>();
    CertDbList results = null;

    logEntry("restoreRegFromDb(): ");

    results = registryDb.query();

    if (true == results.isEmpty())
    {
      logExitValue("restoreRegFromDb(): ", "Nothing returned from db");
      return list;
    }

    for (CertDb elem : results)
    {
      // getCert returns null for unparsable bytes, and such rows are skipped.
      CertificateWrapper cw = getCert(elem.getCert());
      logDebug("restoreRegFromDb(): ", "Adding db entry: " + elem);
      if (null == cw)
      {
        logDebug("restoreRegFromDb(): ", "Unable to add entry");
        continue;
      }

      // Update the values that are applied over the top of the restored values
      cw.setUname(elem.getUname());

      if (!list.add(cw))
      {
        logDebug("restoreRegFromDb(): ", "Unable to add entry");
      }
    }

    logExit("restoreRegFromDb(): ");
    return list;

  }

  /**
   * getCert Method
   * 
   * This method is used to generate a certificate instance from the given file.
   * 
   * @param f
   * @return
   * @throws IOException
   */
  public static CertificateWrapper getCert(File f) throws IOException
  {
    logEntry("getCert(File): ");
    CertificateWrapper cert;
    if (f == null)
    {
      logExitValue("getCert(File): ", "File is null");
      return null;
    }

    String filename = f.getName();
    // Only the .cer and .crt extensions are accepted, matching the directory filter; other names
    // raise IOException rather than returning null.
    if (!filename.endsWith(".cer") && !filename.endsWith(".crt"))
    {
      throw new IOException("Invalid cert filename suffix");
    }

    try
    {
      cert = new CertificateWrapper(f);
      logDebug("getCert(File): ", "Was able to instantiate cert: " + f);
    }
    catch (RuntimeException re)
    {
      logDebug("getCert(File): ", re.getMessage());
      re.printStackTrace();
      logExitValue("getCert(File): ", "Unable to instantiate cert: " + f);
      // A parse failure returns null instead of throwing, so callers must check for null as well
      // as catch IOException.
      return null;
    }

    logExit("getCert(File): ");
    return cert;

  }

  /**
   * getCert Method Note: This certificate does NOT get the uname appended to it
   * 
   * @param arr
   * @return
   */
  public static CertificateWrapper getCert(byte[] arr)
  {
    logEntry("getCert(byte[]): ");
    CertificateWrapper cert;

    if (arr == null)
    {
      logExitValue("getCert(byte[]): ", "Array is null");
      return null;
    }

    try
    {
      cert = new CertificateWrapper(arr);
      logDebug("getCert(byte[]): ", "Was able to instantiate cert");
    }
    catch (RuntimeException re)
    {
      logDebug("getCert(byte[]): ", re.getMessage());
      re.printStackTrace();
      logExitValue("getCert(byte[]): ", "Unable to instantiate cert");
      return null;
    }

    logExit("getCert(byte[]): ");
    return cert;

  }

  /**
   * getKey Method
   * 
   * This returns a unique key for the given certificate file.
   * 
   * @param f
   * @return
   */
  public static CertKey getKey(File f) throws IOException
  {
    logEntry("getKey(): ");
    CertKey key = null;
    CertificateWrapper cert = null;
    try
    {
      cert = getCert(f);
    }
    catch (IOException ioe)
    {
      logExitValue("getKey(): ", ioe.getMessage());
      throw ioe;
    }

    if (null == cert)
    {
      logExitValue("getKey(): ", "Unable to generate cert from file");
      return null;
    }
    logDebug("getKey(): ", "Found valid key for: " + f);
    key = cert.getCertKey();
    logExitValue("getKey(): ", "Returned key: " + key);
    return key;
  }

  public static boolean needToInstallCerts()
  {
    return !certsToInstall.isEmpty();
  }

  // public members
  //

  /**
   * getValidCert Method
   * 
   * This method traverses the map searching for an entry using the given key
   * that fits within the current date of use.
   * 
   * TODO: Throw appropriate exceptions
   * 
   * @param certKey
   * @return
   */
  public synchronized CertificateWrapper getValidCert(CertKey certKey)
  {
    logEntry("getValidCert(): ");
    if (certKey == null)
    {
      logExitValue("getValidCert(): ", "Key is null");
      return null;
    }

    debugCertTablePrint(certTable);
    // Check if the element exists
    if (null == certTable.get(certKey))
    {
      logExitValue("getValidCert(): ", "Key not found: " + certKey);
      return null;
    }
    else if (true == certTable.get(certKey).isEmpty())
    {
      logExitValue("getValidCert(): ", "List is empty. Removing key");
      certTable.remove(certKey);
      return null;
    }
    // Returns null when the key has certificates but none is currently valid.
    return findCert(certKey, certTable.get(certKey));
  }

  /**
   * getValidCertUname Method
   * 
   * This method traverses the map searching for an entry using the given key
   * that fits within the current date of use.
   * 
   * If a valid key is found, the corresponding uname of the key is returned. This
   * is in the format: keystore://CACERT_<uname>
   * 
   * TODO: Throw appropriate exceptions
   * 
   * @param certKey
   * @return
   */
  public synchronized String getValidCertUname(CertKey certKey)
  {
    String uname = null;
    logEntry("getValidCertUname(): ");
    CertificateWrapper cert = null;
    if (certKey == null)
    {
      logExitValue("getValidCertUname(): ", "Key is null");
      return null;
    }

    debugCertTablePrint(certTable);
    // Check if the element exists
    if (null == certTable.get(certKey))
    {
      logExitValue("getValidCertUname(): ", "Key not found: " + certKey);
      return null;
    }
    else if (true == certTable.get(certKey).isEmpty())
    {
      logExitValue("getValidCertUname(): ", "List is empty. Removing key");
      certTable.remove(certKey);
      return null;
    }
    cert = findCert(certKey, certTable.get(certKey));
    if (null != cert)
    {
      uname = "keystore://CACERT_" + cert.getUname();
    }
    debugCertTablePrint(certTable);
    logExitValue("getValidCertUname(): ", "Exit: Uname = " + (null == uname ? "NULL. NO MATCH FOUND!" : uname));
    return uname;
  }
}
