/*
 * Uploads one local file to an FTP URL on its own thread and keeps engine.uploadQueue, a
 * comma-separated list of "remoteName,fileName," pairs, in step with the result. Each constructor
 * records the file, the remote name and where the destination comes from, and appends a queue
 * entry when engine.uploadMode is positive. run() chooses a URL, fills in the name and placeholder
 * tokens, and streams the file through a URLConnection. It reports each outcome as a VREC event
 * and refreshes engine.lastActivity along the way. Afterwards it either deletes the local files or
 * leaves or puts back the queue entry, depending on the result, mode and engine.uploadMode.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FtpUploadThread extends Thread
{
	PhoneCore engine = null;
	String fileName = "";
	String remoteName = "";
	/**
	 * In run, a value of 2 lets a new file be deleted after the upload; any value below 1 is
	 * replaced by an engine default first.
	 */
	int mode = 3;
	/**
	 * True only for the three constructors taking a mode. It allows engine.defaultName as a URL
	 * fallback, selects the login part of a built URL, and is required for local deletion.
	 */
	boolean isNew = false;

	/**
	 * Explicit destination; when empty, run picks one.
	 */
	String uploadUrl = "";
	/**
	 * callId, userName, caller and called fill the CALLID, USER, CALLER and CALLED tokens; an
	 * empty value leaves its token in the URL.
	 */
	String callId = "";
	String userName = "";
	String caller = "";
	String called = "";
    /**
     * When true, each VREC event ends with USER instead of AUTO.
     */
    boolean manual = false;
    /**
     * Only the six-argument constructor can set this. When true, the upload is kept out of
     * engine.uploadQueue, both at queuing and at requeuing, and the deletion rule changes.
     */
    boolean noCount = false;

	/**
	 * Queues the raw remoteName and fileName; they are resolved only later, in run. Errors are
	 * logged, not thrown.
	 */
	public FtpUploadThread(String fileName, String remoteName, PhoneCore engine, int mode)
	{
		try
		{
			this.setName("FTPUp");
			this.isNew = true;
			this.engine = engine;
			this.fileName = fileName;
			this.remoteName = remoteName;
			this.mode = mode;
			this.engine.lastActivity = PhoneCore.now();

			if (this.engine.uploadMode > 0 && !this.noCount)
			{
				this.engine.uploadQueue = this.engine.uploadQueue + this.remoteName + "," + this.fileName + ",";
				this.engine.configStore.asynccfgsave = PhoneCore.now();
			}
		} catch (Throwable err)
		{
			this.engine.logError(2, "FTPUpload ctor", err);
		}
	}

	/**
	 * Same as the four-argument form plus manual and noCount. noCount is assigned before the queue
	 * check, so passing true keeps this file out of the queue.
	 */
	public FtpUploadThread(String fileName, String remoteName, PhoneCore engine, int mode, boolean manual, boolean noCount)
	{
		try
		{
			this.setName("FTPUp7");
			this.isNew = true;

            this.manual = manual;
            this.noCount = noCount;

			this.engine = engine;
			this.fileName = fileName;
			this.remoteName = remoteName;
			this.mode = mode;
			this.engine.lastActivity = PhoneCore.now();

			if (this.engine.uploadMode > 0 && !this.noCount)
			{
				this.engine.uploadQueue = this.engine.uploadQueue + this.remoteName + "," + this.fileName + ",";
				this.engine.configStore.asynccfgsave = PhoneCore.now();
			}
		} catch (Throwable err)
		{
			this.engine.logError(2, "FTPUpload ctor", err);
		}
	}

	/**
	 * Adds the call details used for URL tokens. It resolves remoteName through
	 * engine.resolveFileName before queuing, taking fileName when remoteName is empty, so the
	 * entry matches the remoteName that run later reads.
	 */
	public FtpUploadThread(String fileName, String remoteName, PhoneCore engine, int mode, String callId, String userName, String caller, String called)
	{
		try    
		{
			this.setName("FTPUp4");
			this.isNew = true;
			this.engine = engine;
			this.fileName = fileName;
			this.remoteName = remoteName;
			this.mode = mode;
			this.engine.lastActivity = PhoneCore.now();          
			this.callId = callId;
			this.userName = userName;
			this.caller = caller;
			this.called = called;

			if (this.engine.uploadMode > 0 && !this.noCount)
			{
                if (this.remoteName.length() < 1) 
                {
                    this.remoteName = this.engine.resolveFileName(this.fileName); 
                } 
                else 
                {                 
                    this.remoteName = this.engine.resolveFileName(this.remoteName); 
                }

				this.engine.uploadQueue = this.engine.uploadQueue + this.remoteName + "," + this.fileName + ",";
				this.engine.configStore.asynccfgsave = PhoneCore.now();
			}
		} catch (Throwable err)
		{
			this.engine.logError(2, "FTPUpload ctor", err);
		}
	}    

	/**
	 * Uploads to an explicit targetUrl. Because isNew is false, run never deletes the local file
	 * and never falls back to engine.defaultName.
	 */
	public FtpUploadThread(String targetUrl, String fileName, String remoteName, PhoneCore engine)
	{
		try
		{
			this.setName("FTPUp2");
			this.isNew = false;
			this.uploadUrl = targetUrl;
			this.engine = engine;
			this.fileName = fileName;
			this.remoteName = remoteName;
			this.engine.lastActivity = PhoneCore.now();

			if (this.engine.uploadMode > 0 && !this.noCount)
			{
				if (this.remoteName.length() < 1)      
                {
                    this.remoteName = this.engine.resolveFileName(this.fileName); 
                } 
                else 
                {                 
                    this.remoteName = this.engine.resolveFileName(this.remoteName); 
                }

                this.engine.uploadQueue = this.engine.uploadQueue + this.remoteName + "," + this.fileName + ",";
				this.engine.configStore.asynccfgsave = PhoneCore.now();
			}
		} catch (Throwable err)
		{
			this.engine.logError(2, "FTPUpload ctor2", err);
		}
	}

	/**
	 * Same as the previous constructor, with the manual flag carried into the events.
	 */
	public FtpUploadThread(String targetUrl, String fileName, String remoteName, PhoneCore engine, boolean manual)
	{
		try
		{
			this.setName("FTPUp27");

            this.manual = manual;

			this.isNew = false;
			this.uploadUrl = targetUrl;
			this.engine = engine;
			this.fileName = fileName;
			this.remoteName = remoteName;
			this.engine.lastActivity = PhoneCore.now();

			if (this.engine.uploadMode > 0 && !this.noCount)
			{
				if (this.remoteName.length() < 1)      
                {
                    this.remoteName = this.engine.resolveFileName(this.fileName); 
                } 
                else 
                {                 
                    this.remoteName = this.engine.resolveFileName(this.remoteName); 
                }              
                
				this.engine.uploadQueue = this.engine.uploadQueue + this.remoteName + "," + this.fileName + ",";
				this.engine.configStore.asynccfgsave = PhoneCore.now();
			}
		} catch (Throwable err)
		{
			this.engine.logError(2, "FTPUpload ctor2", err);
		}
	}

	/**
	 * Takes the engine from PhoneCore.getInstance(). With no URL given, run uses
	 * engine.fallbackName or a built URL, because isNew is false.
	 */
	public FtpUploadThread(String fileName, String remoteName)
	{
		try
		{
			this.setName("FTPUp2");
			this.isNew = false;
			this.engine = PhoneCore.getInstance();
			this.fileName = fileName;
			this.remoteName = remoteName;
			this.engine.lastActivity = PhoneCore.now();

			if (this.engine.uploadMode > 0 && !this.noCount)
			{
				if (this.remoteName.length() < 1)      
                {
                    this.remoteName = this.engine.resolveFileName(this.fileName); 
                } 
                else 
                {                 
                    this.remoteName = this.engine.resolveFileName(this.remoteName); 
                }              
                
				this.engine.uploadQueue = this.engine.uploadQueue + this.remoteName + "," + this.fileName + ",";
				this.engine.configStore.asynccfgsave = PhoneCore.now();
			}
		} catch (Throwable err)
		{
			this.engine.logError(2, "FTPUpload ctor3", err);
		}
	}

	/**
	 * Nested try blocks let a transfer failure still reach stream closing and the
	 * delete-or-requeue step; only the outermost catch reports a fatal error.
	 */
	@Override
	public void run()  
	{
		try  
		{
			// Becomes 1 only after a non-empty transfer has flushed, and drops back to 0 if
			// closing fails; the final step decides on this value.
			int uploaded = 0;
			// What events and logs show of the target. It stays empty until a URL is chosen, so
			// early failures report an empty field.
			String shownUrl = "";
			// the queue entry exactly as the constructor added it; run() changes remoteName
			String queued = this.remoteName + "," + this.fileName + ",";

			try
			{
				this.engine.setStage("FTPUpload");

				// An empty fileName falls back to remoteName as the local path.
				if (this.fileName.length() < 1) this.fileName = this.remoteName;

				// With neither name set there is nothing to send; returning here also skips the
				// delete and requeue step.
				if (this.fileName.length() < 1) return;

				this.engine.setStage("ftp9");
				BufferedInputStream fileStream = null;
				OutputStream ftpStream = null;
				InputStream responseStream = null;
				// Marks progress and is printed in the error log so a failure can be placed. For
				// example, an exception in getOutputStream is logged with 99002.
				int stage = 2;
				this.engine.lastActivity = PhoneCore.now();

				try
				{  
					stage = 3;
          
					// A mode below 1 becomes engine.defaultRetries, or engine.fallbackRetries if
					// that is also below 1.
					if (this.mode < 1)          
					{                      
                        if (this.mode < 1)
                        {
                            this.mode = this.engine.defaultRetries;
                        }
                        
                        if (this.mode < 1)
                        {
                            this.mode = this.engine.fallbackRetries;
                        }               
					}

					String targetUrl = this.uploadUrl;              

					// URL order: explicit uploadUrl, then engine.defaultName for new files only,
					// then engine.fallbackName.
					if (targetUrl.length() < 1 && (this.isNew)) targetUrl = this.engine.defaultName; 					

					if (targetUrl.length() < 1) targetUrl = this.engine.fallbackName; 									

                    shownUrl = targetUrl;

					// With no URL and engine.protocolLevel at least 2, one is assembled from
					// decoded strings, a login part chosen by isNew, "@", charsFrom of
					// engine.hostName and a FILENAME marker for the replacement below.
					if (targetUrl.length() < 1 && (this.engine.protocolLevel >= 2))
					{ 
						String loginPart = "";

						if (this.isNew)
						{
                            loginPart = this.engine.decodeString("encrypted__3__FhZJc0NaEBEOHQ0KclcAEA==");
						} 
						else 
						{
                            loginPart = this.engine.decodeString("encrypted__3__FiIQWVgCExRoAw8MVFYA");
						}

                        targetUrl = this.engine.decodeString("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==") + 
                                    loginPart + "@" + this.engine.charsFrom(this.engine.hostName, 27) + "/FILENAME";    
					}
                                 
					// If resolving gives an empty name, engine.fallbackFileName supplies one from
					// fileName.
					if (this.remoteName.length() < 1) this.remoteName = this.engine.resolveFileName(this.fileName); 
                    else this.remoteName = this.engine.resolveFileName(this.remoteName);  
                   
					if (this.remoteName.length() < 1) this.remoteName = this.engine.fallbackFileName(this.fileName); 

                    // The shared counter rises once for every run that reaches this point, whether
                    // or not the name contains COUNTER.
                    PhoneCore.counter++;

					// COUNTER is replaced in remoteName before the URL is built from it.
					if (this.remoteName.indexOf("COUNTER") >= 0) this.remoteName = this.engine.replaceToken(this.remoteName, "COUNTER", PhoneCore.intToStr(PhoneCore.counter));

					stage = 4;
					int pos = targetUrl.indexOf("FILENAME");

					if (pos < 0) pos = targetUrl.indexOf("THEFILE");

					// The marker (FILENAME or THEFILE) is replaced by the name. Without a marker,
					// the name is appended after a slash.
					if (pos >= 0)
					{
						stage = 5;
						targetUrl = targetUrl.substring(0, pos) + this.remoteName + targetUrl.substring(pos + (targetUrl.startsWith("FILENAME", pos) ? 8 : 7));
					} 
					else if (targetUrl.length() > 0)
					{
                        targetUrl = targetUrl + "/" + this.remoteName;
					} 
					else if (targetUrl.length() < 1)
					{
                        targetUrl = this.remoteName;
					}

                    // DATETIME and DATE_TIME are replaced before DATE and TIME, which would
                    // otherwise match inside them and split one token into two values.
                    if (targetUrl.indexOf("DATETIME") >= 0) targetUrl = this.engine.replaceToken(targetUrl, "DATETIME", PhoneCore.formatDateTime());                 

					if (targetUrl.indexOf("DATE_TIME") >= 0) targetUrl = this.engine.replaceToken(targetUrl, "DATE_TIME", PhoneCore.formatDateTime());  

					if (targetUrl.indexOf("DATE") >= 0) targetUrl = this.engine.replaceToken(targetUrl, "DATE", PhoneCore.formatDate());

					if (targetUrl.indexOf("TIME") >= 0) targetUrl = this.engine.replaceToken(targetUrl, "TIME", PhoneCore.timeStamp());

					if (targetUrl.indexOf("SERVER") >= 0) targetUrl = this.engine.replaceToken(targetUrl, "SERVER", this.engine.translate(this.engine.stringById(5343)));

					if (this.callId.length() > 0 && targetUrl.indexOf("CALLID") >= 0) targetUrl = this.engine.replaceToken(targetUrl, "CALLID", this.callId);

					if (this.userName.length() > 0 && targetUrl.indexOf("USER") >= 0) targetUrl = this.engine.replaceToken(targetUrl, "USER", this.userName);

					if (this.caller.length() > 0 && targetUrl.indexOf("CALLER") >= 0) targetUrl = this.engine.replaceToken(targetUrl, "CALLER", this.caller);

					if (this.called.length() > 0 && targetUrl.indexOf("CALLED") >= 0) targetUrl = this.engine.replaceToken(targetUrl, "CALLED", this.called);

	 				if (targetUrl.indexOf("type=") < 1) targetUrl = targetUrl + ";type=i"; 

					shownUrl = targetUrl;

					// hide the credentials part of the url unless verbose logging is on
					if (shownUrl.indexOf('@') > 0 && (this.engine.logLevel < 5)) shownUrl = shownUrl.substring(shownUrl.indexOf('@')); 

					this.engine.log(this.engine.infoLevel, "EVENT, ftp upload to: " + shownUrl + " from file: " + this.fileName + " (" + this.remoteName + ")");
					stage = 6;
					// engine.waitForFile gets a 40000 ms limit before the file is opened; if the
					// open fails, the catch below logs it with stage 6.
					this.engine.waitForFile(this.fileName, 40000L);
					fileStream = new BufferedInputStream(new FileInputStream(this.fileName));
					// The file is copied in chunks of 2048 bytes.
					byte[] buffer = new byte[2048];
					stage = 7;
					URL url = new URL(targetUrl);
					stage = 8;

					if (url == null)
					{
						this.engine.sendEvent("VREC,-1,4,2," + this.engine.escapeField(shownUrl) + ",cannot create url," + (this.manual ? "USER" : "AUTO"));            
						this.engine.log(2, "ERROR, cannot create ftp url " + this.remoteName);

					} else
					{
						stage = 88;
						URLConnection urlconnection = url.openConnection();
						stage = 9;

						if (urlconnection == null)
						{
							this.engine.sendEvent("VREC,-1,4,2," + this.engine.escapeField(shownUrl) + ",cannot open connection," + (this.manual ? "USER" : "AUTO"));
							this.engine.log(2, "ERROR, cannot open ftp connection for  ftp upload to: " + shownUrl + " from file: " + this.fileName + " (" + this.remoteName + ")");
						} 
						else
						{
							stage = 99;
							this.engine.lastActivity = PhoneCore.now();

							stage = 99001;
                            // Timeouts are 10 s to connect and 30 s per read. They are set before
                            // getOutputStream opens the transfer, so they apply to it.
                            urlconnection.setConnectTimeout(10000);
                            urlconnection.setReadTimeout(30000);
                            urlconnection.setAllowUserInteraction(false);

							stage = 99002;

                            ftpStream = urlconnection.getOutputStream();

							stage = 99003;

							if (ftpStream == null)
							{
                                this.engine.sendEvent("VREC,-1,4,2," + this.engine.escapeField(shownUrl) + ",cannot open stream," + (this.manual ? "USER" : "AUTO"));
								this.engine.log(2, "ERROR, cannot open ftp stream for  ftp upload to: " + shownUrl + " from file: " + this.fileName + " (" + this.remoteName + ")");
							} 
							else
							{                
                                stage = 10;
								this.engine.lastActivity = PhoneCore.now();

								int totalBytes = 0;

                                stage = 11;
								int readBytes;

                                // Each chunk written refreshes engine.lastActivity, so a long
                                // transfer keeps counting as activity.
                                while((readBytes = fileStream.read(buffer)) != -1)
								{                   
                                    stage = 111;

									ftpStream.write(buffer, 0, readBytes);

                                    stage = 112;
									totalBytes += readBytes;
									this.engine.lastActivity = PhoneCore.now();

                                    stage = 113;
								}

                                stage = 12;

                                try
                                {
                                    if (ftpStream != null) ftpStream.flush();
                                }
                                catch(Throwable tt)
                                {
                                    throw tt; // bytes the server did not take are no upload
                                }

								// Success means at least one byte was written (undone below if the
								// stream does not close); an empty file is reported as "no upload
								// data" and stays queued.
								if (totalBytes > 0)
								{
									uploaded = 1;

									// Removes the string this run's constructor appended;
									// String.replace drops every occurrence of it.
									if (this.engine.uploadMode > 0 && this.engine.uploadQueue.length() > 0) 
                                    {
                                        this.engine.uploadQueue = this.engine.uploadQueue.replace(queued, "");
                                        this.engine.configStore.asynccfgsave = PhoneCore.now();
                                    }  

                                    // Success events carry code 3, while every failure path sends
                                    // code 4.
                                    this.engine.sendEvent("VREC,-1,3,2," + this.engine.escapeField(shownUrl) + ",uploaded " + PhoneCore.intToStr(totalBytes) + " bytes," + (this.manual ? "USER" : "AUTO"));
									this.engine.log(this.engine.infoLevel, "EVENT, ftp upload finished successfully " + PhoneCore.intToStr(totalBytes) + " bytes for ftp upload to: " + shownUrl + " from xfile: " + this.fileName + " (" + this.remoteName + ")");
								} 
								else
								{
                                    this.engine.sendEvent("VREC,-1,4,2," + this.engine.escapeField(shownUrl) + ",no upload data," + (this.manual ? "USER" : "AUTO"));
									this.engine.log(this.engine.infoLevel, "WARNING, ftp upload error no data uploaded " + PhoneCore.intToStr(totalBytes) + " bytes for ftp upload to: " + shownUrl + " from xfile: " + this.fileName + " (" + this.remoteName + ")");
								}
							}
						}
					}

				} catch (Throwable err)
				{
					// Any failure from URL building to flushing lands here. It sends a failure
					// event and logs the stage reached; the target URL is added to the log only at
					// logLevel 5 or higher.
					if (err != null)  
					{
						this.engine.sendEvent("VREC,-1,4,2," + this.engine.escapeField(shownUrl) + "," + this.engine.escapeField("upload error " + err.getMessage()) + "," + (this.manual ? "USER" : "AUTO"));            
					}
					else
					{
						this.engine.sendEvent("VREC,-1,4,2," + this.engine.escapeField(shownUrl) + ",upload error," + (this.manual ? "USER" : "AUTO"));
					}

					if (this.engine.logLevel >= 5)
					{                   
						this.engine.logError(2, "ftp upload error1 (" + this.remoteName + " " + PhoneCore.intToStr(stage) + ") to " + shownUrl, err);
					} 
					else
					{
						this.engine.logError(2, "ftp upload error1 (" + this.remoteName + " " + PhoneCore.intToStr(stage) + ")", err);
					}
				}

				// Streams are closed whether or not the transfer succeeded; the null checks skip
				// any that were never opened.
				try
				{
					this.engine.lastActivity = PhoneCore.now();

					if (fileStream != null) fileStream.close();

					if (ftpStream != null) ftpStream.close();

					if (responseStream != null) responseStream.close();

				} catch (Throwable err)
				{
					this.engine.logError(4, "ftp upload error3 " + this.remoteName, err);

					// Closing the ftp stream completes the transfer: when it fails, so did the upload.
					if (uploaded != 0) this.engine.sendEvent("VREC,-1,4,2," + this.engine.escapeField(shownUrl) + "," + this.engine.escapeField("upload error " + err.getMessage()) + "," + (this.manual ? "USER" : "AUTO"));
					// A failure to close any stream, including the local file stream, clears
					// uploaded, so the final step treats the file as not sent.
					uploaded = 0;
				}

			} catch (Throwable err)
			{
				// Catches failures outside the transfer block, such as those from setStage or from
				// the close step's own handler.
				if (err != null)  
				{
					this.engine.sendEvent("VREC,-1,4,2," + this.engine.escapeField(shownUrl) + "," + this.engine.escapeField("upload error x " + err.getMessage()) + "," + (this.manual ? "USER" : "AUTO"));         
				}
				else
				{
					this.engine.sendEvent("VREC,-1,4,2," + this.engine.escapeField(shownUrl) + ",upload error x," + (this.manual ? "USER" : "AUTO"));
				}

                this.engine.logError(2, "ftp upload error4 " + this.remoteName, err);
			}

			try
			{
                // Deletion needs isNew and mode 2, and then one of three things: a successful
                // upload, engine.uploadMode below 1, or a noCount upload with uploadMode below 2.
                // For example, mode 2 with uploadMode 1, a failed upload and noCount false keeps
                // the file and requeues it.
                if (this.isNew && this.mode == 2 && (uploaded != 0 || this.engine.uploadMode < 1 || (this.noCount && this.engine.uploadMode < 2)))
                {
					this.engine.log(5, "EVENT, removing local file " + this.fileName);
					this.engine.deleteFile(this.fileName);
					// Files with the same base name and the wav, mp3, ogg and gsm extensions built
					// by engine.withExtension are deleted too, and engine.pendingFile is cleared.
					this.engine.deleteFile(this.engine.withExtension(this.fileName, "wav"));
					this.engine.deleteFile(this.engine.withExtension(this.fileName, "mp3"));
					this.engine.deleteFile(this.engine.withExtension(this.fileName, "ogg"));
					this.engine.deleteFile(this.engine.withExtension(this.fileName, "gsm"));
					this.engine.pendingFile = "";

				} else if (uploaded == 0 && this.engine.uploadMode > 0 && !this.noCount)
				{        
					this.engine.log(5, "EVENT, not removing local file a " + this.fileName);

					// A failed counted upload keeps its entry; the contains check stops a second
					// copy being added when the entry was never removed.
					if (!this.engine.uploadQueue.contains(queued))
					{
						this.engine.uploadQueue = this.engine.uploadQueue + queued;
						this.engine.configStore.asynccfgsave = PhoneCore.now();
					}
				} 
				else
				{
					this.engine.log(5, "EVENT, not removing local file b " + this.fileName);
				}

				this.engine.lastActivity = PhoneCore.now();

			} catch (Throwable err)
			{
				this.engine.logError(2, "ftp upload error5 " + this.remoteName, err);
			}

		} catch (Throwable err)
		{
			// Last resort for errors the inner handlers did not take, including errors thrown
			// inside those handlers.
			PhoneCore.reportFatal("FATALCATCH: hv564ddsd");
		}

	}  
}
