/*
 * Static helpers for file work in an Android app: copying, moving and deleting files and trees,
 * downloading a URL to a file, extracting zip archives, and saving a Bundle to disk and reading it
 * back. A saved Bundle is written as the magic header, a four-byte XOR checksum, then the
 * Parcel-marshalled bytes; readBundleFromFile passes the bytes to readBundleFromStream and then
 * readBundleFromMemory, which check the header and checksum and also accept raw marshalled data
 * that has no header. saveBundleToFile keeps the previous file as path + "_" and uses crcCache to
 * skip unchanged writes, while deleteFileWthBackup clears all three. Download cancellation goes
 * through the shared cancelled flag under the class lock.
 */
package util;

import android.os.Bundle;
import android.os.Parcel;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils
{
  // Written in front of the CRC and the marshalled bundle data
  static byte[] magicHeader = new byte[] { (byte)0x55, (byte)(0x06), (byte)(0x16), (byte)(0x36) };

  /**
   * Holds, per save path, the marshalled bundle data last written successfully in this process.
   */
  static HashMap<String, byte[]> crcCache = new HashMap<String, byte[]>();

  /**
   * Set by cancelCurrentDownload and cleared at the start of each downloadUrl call; it is read
   * under the class lock between buffer reads, so a cancel takes effect at the next chunk.
   */
  static boolean cancelled;
  /**
   * Text of the last download failure; it is read and written only through the synchronized static
   * accessors, which lock the same class object as the cancel blocks.
   */
  static String lastError;

  static
  {
    cancelled = false;
    lastError = null;
  }

  /**
   * Only a download already running sees this, because downloadUrl resets the flag when it starts,
   * so a cancel issued before a download begins has no effect on it.
   */
  public static void cancelCurrentDownload()
  {
    synchronized (FileUtils.class)
    {
      cancelled = true;
    }
  }

  /**
   * Folds the bytes from skip onward into four slots by XOR, with the byte at data[skip + i] going
   * into slot i % 4. Example: data {1,2,3,4,5} with skip 0 gives {1^5, 2, 3, 4} = {4, 2, 3, 4}.
   */
  public static byte[] getCRC(byte[] data, int skip)
  {
    byte[] crc = new byte[] {(byte)0, (byte)0, (byte)0, (byte)0};

    for (int i = 0; i < (data.length-skip); ++i)
    {
      int i2 = i%4;

      byte b1 = data[i+skip];
      byte b2 = crc[i2];

      crc[i2] = (byte)(b1 ^ b2);
    }

    return crc;
  }

  /**
   * Recomputes the checksum over everything after the eight-byte prefix (header plus stored
   * checksum) and compares it with the four bytes at index. readBundleFromMemory passes 4, which
   * matches the layout saveBundleToFile writes. The caller must ensure data has at least index + 4
   * bytes.
   */
  public static boolean checkCRC(byte[] data, int index)
  {
    byte[]  crc = getCRC(data, 8);

    if  (
        (crc[0] == data[index])
        &&  (crc[1] == data[index + 1])
        &&  (crc[2] == data[index + 2])
        &&  (crc[3] == data[index + 3])
        )
    {
      return true;
    }

    if (Logger.canLog)
    {
      Logger.writeLog(Logger.TAG_RECOVER, "Invalid Bundle File!!");
    }
    return false;
  }

  public static boolean copy(String src, String dst)
  {
    return copy(new File(src), new File(dst));
  }

  /**
   * Errors while opening or sizing the file are swallowed. Success is judged afterwards by whether
   * the file on disk is at least size bytes long, so any earlier content is always discarded
   * first.
   */
  public static boolean createEmptyFile(String path, long size)
  {
    deleteFile(path);

    RandomAccessFile    raf = null;
    try
    {
      raf = new RandomAccessFile(path, "rw");
      raf.setLength(size);
    }
    catch (Throwable t)
    {
    }

    if(raf != null)
    {
      try
      {
        raf.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    return FileUtils.getFileSize(path) >= size;
  }

  /**
   * Deletes depth-first: files and subdirectories, then the directory itself. The return value
   * reflects only the final delete, which fails if any child could not be removed. A plain file
   * also works, because listFiles returns null and the file is deleted directly.
   */
  public static boolean deleteDirectory(File file)
  {
    if (file.exists())
    {
      File[]  contents = file.listFiles();

      if ((contents != null) && (contents.length > 0))
      {
        for (File eachFile : contents)
        {
          if (eachFile.isDirectory())
          {
            deleteDirectory(eachFile);
          }
          else
          {
            eachFile.delete();
          }
        }
      }
    }

    return file.delete();
  }

  public static boolean deleteFile(String fileName)
  {
    if (fileName == null)
    {
      return false;
    }

    return (new File(fileName)).delete();
  }

  /**
   * Removes the file, the "_" backup that saveBundleToFile keeps, and the cached data, so the next
   * save to this path always writes. The result reports only the main file.
   */
  public static boolean deleteFileWthBackup(String fileName)
  {
    boolean res = deleteFile(fileName);

    deleteFile(fileName + "_");
    crcCache.remove(fileName);

    return res;
  }

  /**
   * Streams into targetFile + ".tmp" and renames it onto targetFile only after the whole body has
   * been read, so a partial download never replaces the target. If totalLen is given, each call
   * adds its byte count to totalLen[0] while locking the array, so parallel downloads can share
   * one counter.
   */
  public static boolean downloadUrl(String downloadUrl, String targetFile, long[] totalLen)
  {
    synchronized (FileUtils.class)
    {
      cancelled = false;
    }

    if (Logger.canLog)
    {
      Logger.writeLog(Logger.TAG_RES, "Download res file : " + downloadUrl);
    }

    // targetFile must contain '/'. Without one, lastIndexOf returns -1 and substring throws before
    // the try block is reached.
    int lastIndex = targetFile.lastIndexOf('/');
    makeDirectory(targetFile.substring(0, lastIndex));

    String downloadingFile = targetFile + ".tmp";

    final int BUFFER_SIZE = 8192;
    byte[] buffer = new byte[BUFFER_SIZE];
    URL url;
    URLConnection connection;
    InputStream input  = null;
    FileOutputStream output = null;
    long totalBytes = 0;
    boolean succeeded = true;

    try
    {
      url = new URL(downloadUrl);
      connection = url.openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      input = connection.getInputStream();
      output = new FileOutputStream(downloadingFile);

      int     len;

      // The cancel check runs after each read returns, so a cancel is noticed only once the next
      // chunk arrives or the ten-second read timeout fires. Throwing sends cancellation through
      // the same catch as I/O errors, so the temp file is deleted and lastError is set.
      while ((len = input.read(buffer, 0, BUFFER_SIZE)) != -1)
      {
        synchronized (FileUtils.class)
        {
          if (cancelled)
          {
            throw new Exception("Cancelled");
          }
        }

        if(len > 0)
        {
          output.write(buffer, 0, len);
          totalBytes += len;
        }
      }
      if (Logger.canLog)
      {
        Logger.writeLog(Logger.TAG_RES, "Download Succeeded");
      }
      succeeded = true;
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      FileUtils.setLastError(t.toString());

      if (Logger.canLog)
      {
        Logger.writeLog(Logger.TAG_RES, "Download Failed : " + downloadUrl + "/" + t.getMessage());
      }
      succeeded = false;
      // only completed downloads are added to the total
      totalBytes = 0;
    }

    // Both streams are closed before the temp file is renamed or deleted below.
    safeCloseOutputStream(output);
    safeCloseInputStream(input);

    if (totalLen != null)
    {
      synchronized(totalLen)
      {
        totalLen[0] += totalBytes;
      }
    }

    if (succeeded)
    {
      FileUtils.move(downloadingFile, targetFile);
    }
    else
    {
      deleteFile(downloadingFile);
    }

    return succeeded;
  }

  /**
   * With overwrite false, an existing destination, even an empty one, counts as success without
   * opening the entry. A missing entry returns false before any file is created.
   */
  public static boolean extractFileFromZip(ZipFile zipFile, String zipEntryName, String destFile, boolean overwrite)
  {
    File    targetFile = new File(destFile);

    if (!overwrite)
    {
      if (targetFile.exists())
      {
        return true;
      }
    }

    boolean result = true;

    ZipEntry    entry = zipFile.getEntry(zipEntryName);

    if (entry == null)
    {
      return false;
    }

    final int BUFFER_SIZE = 8192;
    byte[] buffer = new byte[BUFFER_SIZE];
    InputStream input = null;
    FileOutputStream output = null;
    try
    {
      input = zipFile.getInputStream(entry);
      output = new FileOutputStream(targetFile);

      int     len;

      // Stops when read returns 0 or -1; any exception leaves a partly written destination file
      // and returns false.
      while ((len = input.read(buffer, 0, BUFFER_SIZE)) > 0)
      {
        output.write(buffer, 0, len);
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      result = false;
    }

    safeCloseInputStream(input);
    safeCloseOutputStream(output);

    return result;
  }

  /**
   * Returns "" when the path has no '/', not the whole path; for example, "a/b/c.txt" gives
   * "c.txt".
   */
  public static String extractFileName(String path)
  {
    int lastIndex = path.lastIndexOf('/');
    if(lastIndex == -1)
    {
      return "";
    }
    return path.substring(lastIndex+1);
  }

  /**
   * Same split as extractFileName: "a/b/c.txt" gives "a/b", and a path with no '/' gives "".
   */
  public static String extractFilePath(String path)
  {
    int lastIndex = path.lastIndexOf('/');
    if(lastIndex == -1)
    {
      return "";
    }
    return path.substring(0, lastIndex);
  }

  /**
   * Reads the entry into a buffer sized from the entry's recorded size and returns null on any
   * error. If the stream ends early, the loop stops and the unread tail of the buffer stays zero.
   */
  public static byte[] extractZipEntryDataFromZip(ZipFile zipFile, ZipEntry zipEntry)
  {
    byte[]  result = null;
    int totalSize = (int)zipEntry.getSize();
    InputStream input = null;

    int offset = 0;
    result = new byte[totalSize];
    try
    {
      input = zipFile.getInputStream(zipEntry);

      int     len;

      while ((len = input.read(result, offset, (totalSize-offset))) > 0)
      {
        offset += len;

        if(offset >= totalSize)
          break;
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      result = null;
    }

    safeCloseInputStream(input);
    safeCloseOutputStream(null);

    return result;
  }

  public static boolean extractZipEntryFromZip(ZipFile zipFile, ZipEntry zipEntry, String destFile, boolean overwrite)
  {
    File    targetFile = new File(destFile);

    if (!overwrite)
    {
      if (targetFile.exists())
      {
        return true;
      }
    }

    boolean result = true;

    final int BUFFER_SIZE = 8192;
    byte[] buffer = new byte[BUFFER_SIZE];
    InputStream input = null;
    FileOutputStream output = null;
    try
    {
      input = zipFile.getInputStream(zipEntry);
      output = new FileOutputStream(targetFile);

      int     len;

      while ((len = input.read(buffer, 0, BUFFER_SIZE)) > 0)
      {
        output.write(buffer, 0, len);
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      result = false;
    }

    safeCloseInputStream(input);
    safeCloseOutputStream(output);

    return result;
  }

  /**
   * Wipes destPath first, so afterwards it holds only this archive's contents. Each entry's path
   * must resolve inside the destination, so names whose ".." segments climb out abort the whole
   * extraction. Files already written stay in place, and the method returns false.
   */
  public static boolean extractZipFile(String zipPath, String destPath)
  {
    deleteDirectory(destPath);

    File targetFolder = new File(destPath);
    targetFolder.mkdir();

    boolean result = true;

    ZipFile zipFile = null;
    try
    {
      zipFile = new ZipFile(zipPath);
      Enumeration<? extends ZipEntry> entries = zipFile.entries();

      while(entries.hasMoreElements())
      {
        ZipEntry entry = entries.nextElement();
        String target = destPath + "/" + entry.getName();

        if(!isInsideFolder(targetFolder, new File(target)))
        {
          throw new Exception("Zip Error!!");
        }

        if(entry.isDirectory())
          makeDirectory(target);
        else
        {
          makeDirectory(new File(target).getParent());
          if(!extractZipEntryFromZip(zipFile, entry, target, true))
          {
            throw new Exception("Zip Error!!");
          }
        }
      }
    }
    catch (Throwable t)
    {
      result = false;
    }

    safeCloseZipFile(zipFile);

    return result;
  }

  /**
   * Compares canonical paths, so ".", ".." and symbolic links are resolved before the check.
   * Adding the separator stops a sibling such as "/data/out2" from matching base "/data/out".
   */
  private static boolean isInsideFolder(File folder, File file) throws IOException
  {
    String base = folder.getCanonicalPath();
    String path = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.equals(base) || path.startsWith(prefix);
  }

  /**
   * A file counts as present only if its length is non-zero, so an existing empty file reports
   * false.
   */
  public static boolean fileExists(String fileName)
  {
    if (fileName == null)
    {
      return false;
    }

    return ((new File(fileName).length() > 0));
  }

  public static long getFileSize(String path)
  {
    return new File(path).length();
  }

  public static synchronized String getLastError()
  {
    return lastError;
  }

  /**
   * mkdirs returns false when the directory already exists, so false here does not mean the path
   * is unusable.
   */
  public static boolean makeDirectory(String path)
  {
    boolean result = false;
    try
    {
      result = new File(path).mkdirs();
    }
    catch(Throwable t)
    {
      return false;
    }

    return result;
  }

  public static boolean move(String srcPath, String destPath)
  {
    return move(new File(srcPath), new File(destPath));
  }

  /**
   * Uses a fresh Parcel that is recycled in the finally block. The result is null on any read
   * error or checksum mismatch. The file length is cast to int for the buffer size.
   */
  public static Bundle readBundleFromFile(ClassLoader classLoader, String filePath)
  {
    if (Logger.canLog)
    {
      Logger.writeLog(Logger.TAG_RECOVER, "readBundleFromFile : " + filePath + " Size : " + getFileSize(filePath));
    }

    Parcel parcel = Parcel.obtain();

    Bundle  result = null;
    FileInputStream fis = null;

    try
    {
      File    inputFile = new File(filePath);
      int size = (int)inputFile.length();
      fis = new FileInputStream(inputFile);
      result = readBundleFromStream(classLoader, parcel, fis, size);
    }
    catch (Throwable t)
    {
      if (Logger.canLog)
      {
        Logger.writeLog(Logger.TAG_RECOVER, "readBundleFromFile : " + filePath + " - Failed : " + t.toString());
      }
    }
    finally
    {
      if(parcel != null)
      {
        parcel.recycle();
      }
    }

    safeCloseInputStream(fis);

    return result;
  }

  /**
   * Data that is at least eight bytes long and starts with the magic header is treated as the
   * saved format: checksum in bytes 4 to 7 and Parcel data from byte 8. Anything else is
   * unmarshalled from byte 0 as raw Parcel data. A checksum mismatch returns null instead of
   * throwing. The caller owns parcel and recycles it.
   */
  public static Bundle readBundleFromMemory(ClassLoader classLoader, Parcel parcel, byte[] fileData)
  {
    if  (
        (fileData.length >= 8)
        &&  (fileData[0] == magicHeader[0])
        &&  (fileData[1] == magicHeader[1])
        &&  (fileData[2] == magicHeader[2])
        &&  (fileData[3] == magicHeader[3])
        )
    {
      if(!checkCRC(fileData, 4))   return null;

      parcel.unmarshall(fileData, 8, fileData.length - 8);
      // unmarshall leaves the data position at the end of the data, and readBundle reads from the
      // current position, so the position is rewound first.
      parcel.setDataPosition(0);
      return  parcel.readBundle(classLoader);
    }
    else
    {
      parcel.unmarshall(fileData, 0, fileData.length);
      parcel.setDataPosition(0);
      return  parcel.readBundle(classLoader);
    }
  }

  /**
   * Reads until dataSize bytes have arrived or the stream ends. On an early end, the zero-filled
   * rest of the buffer is still parsed as part of the data.
   */
  public static Bundle readBundleFromStream(ClassLoader classLoader, Parcel parcel, InputStream inputStream, int dataSize) throws IOException
  {
    byte[] fileData = new byte[dataSize];

    int offset = 0;
    for(;;)
    {
      int len = inputStream.read(fileData, offset, (dataSize - offset));
      if(len <= 0)
        break;

      offset += len;
      if(offset < dataSize)
        continue;

      break;
    }

    return readBundleFromMemory(classLoader, parcel, fileData);
  }

  /**
   * Returns null for a missing or empty file, since both report length 0. If the stream ends
   * before size bytes, the buffer is still returned with its unread tail left as zeros.
   */
  public static byte[] readFromFile(String path)
  {
    File    sourceFile = new File(path);

    int size = (int)sourceFile.length();
    if(size == 0)   return null;

    byte[]  result = null;

    FileInputStream inputStream = null;
    try
    {
      inputStream = new FileInputStream(sourceFile);
      byte[] fileData = new byte[size];

      int offset = 0;
      for(;;)
      {
        int len = inputStream.read(fileData, offset, (size-offset));
        if(len > 0)
        {
          offset += len;
          if(offset < size)
            continue;
        }
        result = fileData;
        break;
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      result = null;
    }

    if(inputStream != null)
    {
      try
      {
        inputStream.close();
      }
      catch (Throwable t)
      {
      }
    }

    return  result;
  }

  /**
   * Replaces the text after the last '.', keeping the dot, so "a/b.txt" with "png" gives
   * "a/b.png". If only a directory name has a dot, that dot is used: "a.d/file" gives "a.png".
   */
  public static String replaceExtName(String path, String extName)
  {
    int index = path.toLowerCase().lastIndexOf(".");
    if(index == -1) return path;

    return  path.substring(0, index+1) + extName;
  }

  /**
   * Ignores null and swallows close errors, so callers can pass streams that were never opened.
   */
  public static void safeCloseInputStream(InputStream input)
  {
    if (input == null)
    {
      return;
    }

    try
    {
      input.close();
    }
    catch (IOException e)
    {
    }
  }

  public static void safeCloseOutputStream(OutputStream output)
  {
    if (output == null)
    {
      return;
    }

    try
    {
      output.close();
    }
    catch (IOException ignored)
    {
    }
  }

  /**
   * Same pattern for a ZipFile; close errors are only printed.
   */
  public static void safeCloseZipFile(ZipFile zipFile)
  {
    if(zipFile == null) return;

    try
    {
      zipFile.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Before writing, the current file is renamed to savePath + "_", replacing any older backup, so
   * one previous version survives if the new write fails midway. All errors are swallowed, and
   * callers get no result.
   */
  public static void saveBundleToFile(Bundle bundle, String savePath)
  {
    if (Logger.canLog)
    {
      Logger.writeLog(Logger.TAG_RECOVER, "saveBundleToFile : " + savePath);
    }

    Parcel parcel = null;
    FileOutputStream outputFile = null;
    boolean succeeded = true;
    try
    {
      parcel = Parcel.obtain();
      bundle.writeToParcel(parcel, 0);
      byte[]  dataBytes = parcel.marshall();
      // The checksum covers only the marshalled bytes. checkCRC covers the same bytes on read,
      // because it skips the eight-byte prefix.
      byte[]  currentCRC = getCRC(dataBytes, 0);
      if(currentCRC == null)   throw new Exception("No CRC!!");
      byte[]  oldCRC = crcCache.get(savePath);
      // Identical data for the same path means the bundle matches what was last written, so
      // the file is left as is. The cache lives only in this process, so the first save after a
      // restart always writes.
      if(
          (oldCRC != null)
          &&Arrays.equals(oldCRC, dataBytes))
      {
        if (Logger.canLog)
        {
          Logger.writeLog(Logger.TAG_RECOVER, "No Modifcation : " + savePath);
        }
        return;   // no modification!!
      }
      deleteFile(savePath+"_");
      move(savePath, savePath+"_");

      // the cached data is dropped only when writing the file fails
      succeeded = false;
      outputFile = new FileOutputStream(savePath);
      outputFile.write(magicHeader);
      outputFile.write(currentCRC);
      outputFile.write(dataBytes);
      outputFile.flush();

      // The sync pushes the bytes to disk before the data is cached, so a cached entry only
      // ever describes a file that was fully written.
      FileDescriptor  fd = outputFile.getFD();
      fd.sync();

      outputFile.close();
      crcCache.put(savePath, dataBytes);
      succeeded = true;
    }
    catch (Throwable t)
    {
    }
    finally
    {
      if (parcel != null)
      {
        parcel.recycle();
      }

      safeCloseOutputStream(outputFile);
      // On the early "no modification" return succeeded is still true, so the cached data is
      // kept.
      if(!succeeded)
      {
        crcCache.remove(savePath);
      }
    }
  }

  /**
   * Copies until read returns 0 or -1. Only the output is closed; the input stream is left open
   * for the caller.
   */
  public static boolean saveStreamToFile(InputStream inputStream, String savePath)
  {
    boolean succeeded = true;

    FileOutputStream output = null;
    try
    {
      output = new FileOutputStream(savePath);

      final int       BUFFER_SIZE = 2048;
      byte[] buffer = new byte[BUFFER_SIZE];
      int     len;

      while ((len = inputStream.read(buffer, 0, BUFFER_SIZE)) > 0)
      {
        output.write(buffer, 0, len);
      }
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
      succeeded = false;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      succeeded = false;
    }

    safeCloseOutputStream(output);

    return succeeded;
  }

  public static synchronized void setLastError(String error)
  {
    lastError = error;
  }

  /**
   * Replaces any existing content with data. Unlike saveBundleToFile there is no sync, and any
   * error, including a null array, is caught and returns false.
   */
  public static boolean writeToFile(String path, byte[] data)
  {
    File    destFile = new File(path);

    boolean result = true;

    FileOutputStream  fos = null;

    try
    {
      fos = new FileOutputStream(destFile);
      fos.write(data);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      result = false;
    }

    if(fos != null)
    {
      try
      {
        fos.close();
      }
      catch (IOException e)
      {
      }
    }

    return  result;
  }

  /**
   * Directories are copied recursively, creating each target directory with mkdir, so the parent
   * of the top-level target must already exist. The return values of the recursive calls are not
   * used, so the result reflects only errors thrown at this level.
   */
  public static boolean copy(File from, File to)
  {
    if (Logger.canLog)
    {
      Logger.writeLog(Logger.TAG_RECOVER, "Copy File - Src : " + from.getAbsolutePath() + ", Dst : " + to.getAbsolutePath());
    }

    InputStream in = null;
    OutputStream out = null;
    try
    {
      if (from.isDirectory())
      {
        if (!to.exists())
        {
          to.mkdir();
        }
        String[] children = from.list();
        for (int i=0; i<children.length; i++)
        {
          copy(new File(from, children[i]), new File(to, children[i]));
        }
      }
      else
      {
        in = new FileInputStream(from);
        out = new FileOutputStream(to);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0)
        {
          out.write(buf, 0, len);
        }

        if (Logger.canLog)
        {
          Logger.writeLog(Logger.TAG_RECOVER, "Copy File - Succeeded");
        }
      }
    }
    catch (Exception e)
    {
      if (Logger.canLog)
      {
        Logger.writeLog(Logger.TAG_RECOVER, "Copy File - Failed : " + e.toString());
      }

      return false;
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (Exception ignore)
        {
        }
      }
      if (out != null)
      {
        try
        {
          out.close();
        }
        catch (Exception ignore)
        {
        }
      }
    }

    return true;
  }

  /**
   * Files are moved with renameTo, so the result is false when the rename fails, for example
   * across filesystems. Directories are moved entry by entry into dest and report true. The
   * emptied source directory itself is left in place.
   */
  public static boolean move(File src, File dest)
  {
    if (Logger.canLog)
    {
      Logger.writeLog(Logger.TAG_RECOVER, "Move File - Src : " + src.getAbsolutePath() + ", Dst : " + dest.getAbsolutePath());
    }

    boolean    result = false;

    try
    {
      if(src.isDirectory())
      {
        if(!dest.exists())
          dest.mkdir();

        String[]    entries = src.list();
        for(int i=0; i<entries.length; ++i)
        {
          move(new File(src, entries[i]), new File(dest, entries[i]));
        }

        return true;
      }

      if (src.renameTo(dest))
      {
        return true;
      }
    }
    catch(Exception e)
    {
    }
    finally
    {
      safeCloseInputStream(null);
      safeCloseOutputStream(null);
    }
    return  result;
  }

  public static boolean deleteDirectory(String path)
  {
    return deleteDirectory(new File(path));
  }
}
