/*
 * Fetches one file by URL on its own thread and either writes it to a local file or appends it as
 * text to the engine's downloadedContent, depending on the engine's downloadToMemory flag. run()
 * first fills in whatever is missing: the file name from the URL, the local path from the file
 * name, and the URL from engine settings. It then substitutes or appends the file name and
 * requests binary transfer. Afterwards it clears downloadToMemory, logs the outcome, opens the
 * saved file in MODE_OPEN, and shows an error dialog whenever no bytes were counted. The bind
 * counter records the last step reached, for the error logs.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

//************************************************************************
public class FtpDownloadThread extends Thread {
  // downloads a file over ftp in its own thread
  PhoneCore engine = null;
  String url = "";
  String fileName = "";
  String localPath = "";
  /**
   * Values for mode. MODE_OPEN makes run() open the saved file after a transfer that delivered
   * bytes; MODE_SAVE only saves it.
   */
  public static final int MODE_SAVE = 0;
  public static final int MODE_OPEN = 1;
  int mode = MODE_SAVE;
  
  /**
   * Empty fileName or localPath are derived later in run(), so callers may pass empty strings for
   * them.
   */
  public FtpDownloadThread(PhoneCore engine, String url, String fileName, String localPath, int mode) {
    // Create the thread supplying it with the thread name.
    super();
    this.engine = engine;
    this.url = url;
    this.fileName = fileName;
    this.localPath = localPath;
    this.mode = mode;
    // NOTE: We don't call the start method here. It is started externally.
  }


  //*************************
  public FtpDownloadThread(String fileName, String localPath) {
    // The engine comes from PhoneCore.getInstance(). url stays empty, so run() builds it from
    // engine settings, and mode stays MODE_SAVE.
    engine = PhoneCore.getInstance();
    this.fileName = fileName;
    this.localPath = localPath;
  }

  //***********************************
  @Override
  public void run() {
    // bind tracks progress through run() and is printed in every error log, so a failure can be
    // placed at a step. nRead counts the bytes received and alone decides success.
    int bind = 0;
    int nRead = 0;
    FileOutputStream out = null;
    try {
      
      try{
        bind = 1;
        engine.setStage( "FTPDownload" );
        engine.setStage( "ftp8" );
        bind = 2;
        // check url
        boolean nameInUrl = fileName.length()<1 && url.length()>0; // the url already names the file
        // Example: url host/dir/a.wav with an empty fileName gives fileName a.wav, if
        // pathSeparator is '/'. A url without a separator is taken whole as the name.
        if(fileName.length()<1 ) {
          if(url.length()>0 && url.lastIndexOf(engine.pathSeparator)>=0 ) {
            fileName = url.substring( url.lastIndexOf(engine.pathSeparator)+1 );
          } else {
            fileName = url;
          }
        }
        // With no local path, the file is written under its bare name, which FileOutputStream
        // resolves against the working directory.
        if(localPath.length()<1) {
          if(fileName.length()>0 && fileName.lastIndexOf(engine.pathSeparator)>=0 ) {
            localPath = fileName.substring( fileName.lastIndexOf(engine.pathSeparator)+1 );
          } else {
            localPath = fileName;
          }
        }
        if(url.length()<1) {
          url = engine.ftpUrl;
        }
        // When neither the caller nor the engine supplied a URL and ftpLevel is at least 2, a URL
        // is assembled from decrypted parts and the server domain, ending in the FILENAME
        // placeholder.
        if(url.length()<1 && engine.ftpLevel>=2) {
          String uname =  engine.decryptString("encrypted__3__FiIQWVgCExRoAw8MVFYA") ;
          url = engine.decryptString("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==") + uname+"@" + engine.formatAddress( engine.serverDomain , 27 ) +"/FILENAME";
        }
        // FILENAME is replaced by fileName, e.g. host/dir/FILENAME gives host/dir/a.wav. Otherwise
        // the name is appended after '/', unless it was taken from the url.
        int q = url.indexOf("FILENAME");
        
        if(q>0) {
          bind = 5;
          url = url.substring(0,q) + fileName + url.substring(q+8);
        }
        else if(url.length()>0) url = nameInUrl ? url : url + "/"+ fileName;
        else url = fileName; // until it only a name
        // A type= already present past the first character is kept; otherwise ;type=i requests
        // image (binary) transfer, in FTP URL syntax.
        if( url.indexOf("type=")<1) {
          url = url + ";type=i"; // binary mode always
        }
        engine.log( engine.eventLogLevel ,"EVENT, ftp download from: "+ url +" to file: "+ localPath);
        bind = 6;
        BufferedInputStream in = null;
        try {
          bind = 7;
          URL source = new URL(url);
          bind = 8;
          URLConnection cn = source.openConnection();
          bind = 9;
          // Ten-second connect and read timeouts keep a silent server from holding the thread
          // indefinitely; a timeout lands in the catch below as error A.
          cn.setConnectTimeout(10000);
          cn.setReadTimeout(10000);
          cn.setAllowUserInteraction(false);
          bind = 10;
          in = new BufferedInputStream(cn.getInputStream());
          bind = 11;
          // In memory mode no file is opened, and each chunk is converted to text and appended to
          // engine.downloadedContent.
          if( engine.downloadToMemory == 0  ) out = new FileOutputStream( localPath );
          bind = 12;
        
          byte[] data = new byte[1024];
          int read;
          // read() returns -1 at end of stream; a zero-length read adds nothing and the loop
          // continues.
          while((read=in.read(data)) >= 0) {
            if( engine.downloadToMemory != 0  ) 
              engine.downloadedContent = engine.downloadedContent + PhoneCore.bytesToText(data, 0, read);
            else {
              if(out!=null) out.write( data, 0 , read);
            }
            nRead += read;
          }
          bind = 13;
        } catch (Throwable e) { 
          engine.logError( 2 , "ftp dowload error A ("+PhoneCore.intToStr(bind)+")", e);
          nRead = 0; // a transfer broken off fails, whatever arrived before
          if( engine.downloadToMemory != 0 ) engine.downloadedContent = "";
        }
        // Streams are closed after both success and failure. Close errors are ignored, so they
        // cannot turn a completed transfer into a failure.
        try {
          if(out!=null) {
            out.close();
          }
          if(in!=null) {
            in.close();
          }
        } catch (Throwable e) { }
        // downloadToMemory is a one-shot flag cleared after every attempt, so the next download
        // goes to a file unless the caller sets the flag again.
        engine.downloadToMemory = 0;
        if(nRead>0) {
          engine.log( engine.eventLogLevel ,"EVENT, ftp download finished successfully "+ PhoneCore.intToStr(nRead)+" bytes from "+ url +" to file: "+ localPath);
        } else {
          engine.log( 2 , "WARNING, ftp download failed from "+ url +" to file: "+ localPath);
        }
        // Only MODE_OPEN combined with a transfer that delivered bytes opens the file.
        if(nRead>0) {
          if(this.mode==MODE_OPEN) {
            engine.openFile(false, localPath );
          }
        }
      } catch (Throwable e) { 
        engine.logError( 2 , "ftp dowload error B ("+PhoneCore.intToStr(bind)+")", e);
      }
      try {
        // Cleared again in case an exception skipped the earlier reset.
        engine.downloadToMemory = 0;
        // The error dialog appears whenever no bytes arrived or the transfer broke off.
        if(nRead<1) {
          engine.showError("ERROR: download failed", localPath );
        }
      } catch (Throwable e) { 
        engine.logError( 2 , "ftp dowload error BB ("+PhoneCore.intToStr(bind)+")", e);
      }
    } catch (Throwable e) { PhoneCore.reportFatal("FATALCATCH: hv99955aadsd");}
  }
}
