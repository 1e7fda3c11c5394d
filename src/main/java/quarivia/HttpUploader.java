/*
 * Uploads one local recording file to an HTTP or HTTPS server as a multipart/form-data POST on its
 * own thread, and reports the result through events and logs on the shared PhoneCore. A
 * constructor stores the file, target and call details and may queue the file in
 * core.pendingUploads. run() then resolves the url and file name, fills placeholder tokens,
 * connects with TLS and url retries, streams the head, the file bytes and the closing boundary,
 * and reads the response code. It then removes or re-queues the pending entry and may delete the
 * local file. The static TLS fields are shared by all uploader threads.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Runs as a named thread and does all of its upload work in run(), so a caller starts the thread
 * after using one of the constructors.
 */
public class HttpUploader extends Thread
{
	/**
	 * Set by every constructor; run() uses it for settings, logging, events and file helpers.
	 */
	PhoneCore core = null;

	/**
	 * Local path to read; run() uses fileName instead when this is empty, and gives up when both
	 * are empty.
	 */
	String filePath = "";
	/**
	 * Name sent to the server; run() resolves it and replaces tokens in it, so once run() starts
	 * it no longer holds the constructor's value.
	 */
	String fileName = "";
	/**
	 * Only 2 leads to deletion in run(); the two constructors that take no mode keep this default
	 * of 3.
	 */
	int uploadMode = 3;
	/**
	 * When true, an empty targetUrl is replaced by core.serverUrl and then by core.fallbackUrl,
	 * and deleting the local file becomes possible.
	 */
	boolean fallbackTarget = false;
	/**
	 * Marks a re-upload of an entry that is already queued: the constructor skips queueing, run()
	 * does not re-queue on failure, and the deletion rule is looser.
	 */
	boolean retry = false;
	
	String targetUrl = ""; // filled if the upload does not go to the configured fallback target

	String callId = "";
	String userName = "";
	String callerId = "";
	String calledId = "";

	/**
	 * Version used by the last successful upload, shared by all threads; when it is set, run()
	 * starts with it and skips the TLS switch retry.
	 */
	static String lastTlsVersion = "";
	/**
	 * Version the latest run() wrote to the https.protocols property; it keeps its value between
	 * uploads.
	 */
	static String tlsVersion = "";

	/**
	 * Upload to the configured server, with a caller-chosen retry flag. The queued entry is the
	 * name and the path, each followed by a comma, which is the form run() later removes or
	 * re-adds.
	 */
	public HttpUploader(String aFilePath, String aFileName, PhoneCore aCore,
			int aUploadMode, // 2 = remove local file after upload
			boolean doretry
			) // upload as file, use fallbackTarget
	{
		try
		{
			core = aCore;

			setName("HTTPUp");

			fallbackTarget = true;

			retry = doretry;

			filePath = aFilePath;
			fileName = aFileName;
			uploadMode = aUploadMode;

			core.cfgSaveTime = PhoneCore.now();

			// Only a first attempt is queued, since a retry is for an entry that is already in
			// pendingUploads; asynccfgsave is stamped with the current time.
			if(core.keepFilesOnFail > 0 && !retry)
			{
				core.pendingUploads += fileName + "," + filePath + ",";
				core.configStore.asynccfgsave = PhoneCore.now();
			}
		}
		catch(Throwable t)
		{
			// A failure here is only logged; the thread can still be started with whatever fields
			// were set.
			core.logException(2, "HTTPFileUpload ctor", t);
		}

	}

	/**
	 * Same as the first constructor plus call details, which run() sends as headers and uses for
	 * the CALLID, USER, CALLER and CALLED tokens. retry is still false here, so the entry is
	 * queued whenever keepFilesOnFail is positive.
	 */
	public HttpUploader(String aFilePath, String aFileName, PhoneCore aCore,
			int aUploadMode, // 2 = remove local file after upload
			String callid, String user, String caller, String called
			) // upload as file, use fallbackTarget, with call details
	{
		try
		{
			core = aCore;

			setName("HTTPU4p");

			fallbackTarget = true;

			filePath = aFilePath;
			fileName = aFileName;
			uploadMode = aUploadMode;

			callId = callid;
			userName = user;
			callerId = caller;
			calledId = called;

			core.cfgSaveTime = PhoneCore.now();

			if(core.keepFilesOnFail > 0 && !retry)
			{
				core.pendingUploads += fileName + "," + filePath + ",";
				core.configStore.asynccfgsave = PhoneCore.now();
			}
		}
		catch(Throwable t)
		{
			core.logException(2, "HTTPFileUpload ctor", t);
		}

	}

	/**
	 * Upload to an explicit url with no fallback; uploadMode keeps its default of 3, so run()
	 * never deletes the local file for this instance.
	 */
	public HttpUploader(
			String aUrl,
			String aFilePath, String aFileName, PhoneCore aCore) // upload as file to the given url
	{
		try
		{
			core = aCore;

			setName("HTTPUp2");

			fallbackTarget = false;

			targetUrl = aUrl;
			filePath = aFilePath;
			fileName = aFileName;

			core.cfgSaveTime = PhoneCore.now();

			if(core.keepFilesOnFail > 0 && !retry)
			{
				core.pendingUploads += fileName + "," + filePath + ",";
				core.configStore.asynccfgsave = PhoneCore.now();
			}
		}
		catch(Throwable t)
		{
			core.logException(2, "HTTPUpload ctor2", t);
		}
	}
	
	/**
	 * No target is stored and fallbackTarget is false; the core comes from PhoneCore.getInstance()
	 * instead of a parameter.
	 */
	public HttpUploader(
			String aFilePath, String aFileName) // upload as file, no target url set
	{
		try
		{
			core = PhoneCore.getInstance();

			setName("HTTPUp2");
			
			fallbackTarget = false;
			
			filePath = aFilePath;
			fileName = aFileName;
			
			core.cfgSaveTime = PhoneCore.now();
			
			if(core.keepFilesOnFail > 0 && !retry)
			{
				core.pendingUploads += fileName + "," + filePath + ",";
				core.configStore.asynccfgsave = PhoneCore.now();
			}
		}
		catch(Throwable t)
		{			
			// core is still null if the exception came from PhoneCore.getInstance() itself.
			if(core != null)
			{
				core.logException(2, "HTTPUpload ctor3", t);
			}
		}
	}

	/**
	 * Stages in order: resolve the url and name, build the multipart head, connect with retries,
	 * send the body, read the response, close the streams, then decide on the pending entry and
	 * the local file. Each stage sets offs so that error logs show how far it got.
	 */
	@Override
	public void run()
	{
		try
		{
			boolean uploadOk = false;
			String furl = ""; // target url, maybe with filename
			// the pending entry exactly as the constructor added it; run() changes fileName
			String queued = fileName + "," + filePath + ",";

			try
			{
				core.setStage("HTTPFileUpload");

				int httpCode = 200;

				// An empty path means the name itself serves as the path.
				if(filePath.length() < 1)
				{
					filePath = fileName;
				}
				if(filePath.length() < 1)
				{
					// Returns before any event is sent, any change to the pending list or any
					// deletion.
					return;
				}
				
				core.setStage("http9");
				
				///----------------------------------------------------------------------
				
				if(lastTlsVersion.length() > 0)
				{
					// TLS choice: the last successful version first, then core.defaultTlsVersion,
					// then the current static value, and TLSv1.2 when that is empty too.
					tlsVersion = lastTlsVersion;
				}
				else
				{
					if(core.defaultTlsVersion.length() > 0)
					{
						tlsVersion = core.defaultTlsVersion;
					}
					else
					{
						if(tlsVersion.length() < 1)
						{
							tlsVersion = "TLSv1.2";
						}
					}
				}

				// https.protocols is a JVM-wide system property, so it is set before any
				// connection opens and it also affects other HTTPS connections in the process.
				PhoneCore.setSystemProperty("https.protocols", tlsVersion);
				
				///----------------------------------------------------------------------

				URLConnection conn = null;              

				OutputStream outs = null;        

				PrintWriter pw = null;

				BufferedInputStream bufi = null;		
				
				String uploadCharset = "UTF-8";                
				String uploadFilename = "filename";                
				// The hex form of the current millisecond time is the multipart boundary; it is
				// made once and reused on every retry, together with the head built from it.
				String boundary = Long.toHexString(System.currentTimeMillis());
				String crlf = "\r\n";
				
				///----------------------------------------------------------------------

				int offs = 2; // progress marker for error logs

				///----------------------------------------------------------------------

				int idxfn = -1;
				// Counts failed connection attempts; the loop allows trycount 0 to 4, but tryphase
				// ends it sooner.
				int trycount = 0;

				boolean useHttp = false; // https was replaced by plain http for a retry
				boolean changeTls = false; // tls version was changed for a retry

				int tryphase = 0; // retry stage: 0 = other tls version, 3 = cleaned url path

				///----------------------------------------------------------------------

				try
				{
					offs = 3;

					// targetUrl wins; the core server url and then the fallback url are used only
					// by fallbackTarget instances.
					furl = targetUrl;

					if(furl.length() < 1 && fallbackTarget)
					{
						furl = core.serverUrl;
					}

					if(furl.length() < 1 && fallbackTarget)
					{
						furl = core.fallbackUrl;
					}
					
					// resolveFileName gets the path when no name was given, and the name
					// otherwise; fallbackFileName built from the path covers an empty result.
					if(fileName.length() < 1)
					{
						fileName = core.resolveFileName(filePath);
					}
					else
					{
						fileName = core.resolveFileName(fileName);
					}

					if(fileName.length() < 1)
					{
						fileName = core.fallbackFileName(filePath);
					}

					// The static counter is shared by all uploads and grows even when the upload
					// later fails.
					PhoneCore.uploadCounter++;

					// COUNTER is replaced in the file name before the url is built from it.
					if(fileName.indexOf("COUNTER") >= 0)
					{
						fileName = core.replaceToken(fileName, "COUNTER",  PhoneCore.intToStr(PhoneCore.uploadCounter));
					}

					offs = 4;

					// replace the placeholder tokens in the url and in the file name

					idxfn = furl.indexOf("FILENAME");
					if(idxfn  < 0)
					{
						idxfn  = furl.indexOf("THEFILE");
					}

					if(idxfn  >= 0)
					{
						offs = 5;
						// Cuts the matched marker: "FILENAME" (8 characters) or "THEFILE" (7).
						furl = furl.substring(0,idxfn) + fileName + furl.substring(idxfn + (furl.startsWith("FILENAME", idxfn) ? 8 : 7));
					}				


					// DATETIME and DATE_TIME come before DATE, and DATE before TIME, because DATE
					// and TIME sit inside the longer tokens; otherwise "DATETIME" would become a
					// formatDate value followed by a timeStamp value.
					if(furl.indexOf("DATETIME") >= 0)
					{
						furl = core.replaceToken(furl, "DATETIME", PhoneCore.formatDateTime());
					}
					if(furl.indexOf("DATE_TIME") >= 0)
					{
						furl = core.replaceToken(furl, "DATE_TIME", PhoneCore.formatDateTime());
					}
					if(furl.indexOf("DATE") >= 0)
					{
						furl = core.replaceToken(furl, "DATE", PhoneCore.formatDate());
					}
					if(furl.indexOf("TIME") >= 0)
					{
						furl = core.replaceToken(furl, "TIME", PhoneCore.timeStamp());
					}
					if(furl.indexOf("SERVER") >= 0)
					{
						furl = core.replaceToken(furl, "SERVER", core.translate(core.lookupString(5343)));
					}
					if(furl.indexOf("DATE") >= 0)
					{
						furl = core.replaceToken(furl, "DATE", PhoneCore.formatDateTime());
					}
					
					
					// Call-detail tokens are replaced only when the value is not empty, so with no
					// call id the literal CALLID stays in the url.
					if(callId.length() > 0)
					{
						if(furl.indexOf("CALLID") >= 0)
						{
							furl = core.replaceToken(furl, "CALLID", callId);
						}
					}
					if(userName.length() > 0)
					{
						if(furl.indexOf("USER") >= 0)
						{
							furl = core.replaceToken(furl, "USER", userName);
						}
					}
					if(callerId.length() > 0)
					{
						if(furl.indexOf("CALLER") >= 0)
						{
							furl = core.replaceToken(furl, "CALLER", callerId);
						}
					}
					if(calledId.length() > 0)
					{
						if(furl.indexOf("CALLED") >= 0)
						{
							furl = core.replaceToken(furl, "CALLED", calledId);
						}
					}					
					
					
					
					// The same DATE, TIME and call-detail replacement order as for the url
					// follows for the file name.
					if(fileName.indexOf("DATETIME") >= 0)
					{
						fileName = core.replaceToken(fileName, "DATETIME", PhoneCore.formatDateTime());
					}
					
					if(fileName.indexOf("DATE_TIME") >= 0)
					{
						fileName = core.replaceToken(fileName, "DATE_TIME", PhoneCore.formatDateTime());
					}					

					if(fileName.indexOf("DATE") >= 0)
					{
						fileName = core.replaceToken(fileName, "DATE", PhoneCore.formatDate());
					}

					if(fileName.indexOf("TIME") >= 0)
					{
						fileName = core.replaceToken(fileName, "TIME", PhoneCore.timeStamp());
					}

					if(fileName.indexOf("SERVER") >= 0)
					{
						fileName = core.replaceToken(fileName, "SERVER", core.translate(core.lookupString(5343)));
					}

					if(fileName.indexOf("DATE") >= 0)
					{
						fileName = core.replaceToken(fileName, "DATE", PhoneCore.formatDateTime());
					}
					
					
					if(callId.length() > 0)
					{
						if(fileName.indexOf("CALLID") >= 0)
						{
							fileName = core.replaceToken(fileName, "CALLID", callId);
						}
					}
					if(userName.length() > 0)
					{
						if(fileName.indexOf("USER") >= 0)
						{
							fileName = core.replaceToken(fileName, "USER", userName);
						}
					}
					if(callerId.length() > 0)
					{
						if(fileName.indexOf("CALLER") >= 0)
						{
							fileName = core.replaceToken(fileName, "CALLER", callerId);
						}
					}
					if(calledId.length() > 0)
					{
						if(fileName.indexOf("CALLED") >= 0)
						{
							fileName = core.replaceToken(fileName, "CALLED", calledId);
						}
					}					
					
					// Backslashes become slashes and both kinds of quote become underscores before
					// the first attempt, so the retry cleanup later finds none of these.
					if(furl.indexOf("\\") >= 0)
					{
						furl = core.replaceToken(furl, "\\", "/");
					}

					if(furl.indexOf("'") >= 0)
					{
						furl = core.replaceToken(furl, "'", "_");
					}

					if(furl.indexOf("\"") >= 0)
					{
						furl = core.replaceToken(furl, "\"", "_");
					}
					
					///----------------------------------------------------------------
					
					core.logMessage(core.defaultLogLevel, "EVENT, http upload to: " + furl + " from file: " + filePath + " (" + fileName + ")");

					offs = 6;

					// Only a url that starts with exactly "https" or "HTTPS" calls prepareHttps;
					// mixed case does not match.
					if(furl.indexOf("https") == 0 || furl.indexOf("HTTPS") == 0)
					{
						core.prepareHttps();
					}
										
					///----------------------------------------------------------------

					// The multipart headers, made before the connection so that a fixed length can count them.
					StringWriter head = new StringWriter();
					// The head is built in memory before connecting, so its byte count can go into
					// a fixed streaming length and every retry can reuse it.
					pw = new PrintWriter(head);

					offs = 6004;

					pw.append("--" + boundary).append(crlf);
					pw.append("Content-Disposition: form-data; name=\"param\"").append(crlf);
					pw.append("Content-Type: text/plain; charset=" + uploadCharset).append(crlf);
					// The first part is a text field named param whose value is the literal word
					// held in uploadFilename.
					pw.append(crlf).append(uploadFilename).append(crlf).flush();

					offs = 6005;

					File uploadFile = new File(filePath);

					offs = 6006;

					pw.append("--" + boundary).append(crlf);
					pw.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(crlf);

					String uploadFileContentType = "";
					// The test only needs the extension somewhere after the first character, so
					// "x.wav.tmp" is also sent as audio/x-wav.
					if(fileName.indexOf(".wav") > 0)
					{
						uploadFileContentType = "audio/x-wav";
					}
					else if(fileName.indexOf(".mp3") > 0)
					{
						uploadFileContentType = "audio/mpeg";
					}
					else if(fileName.indexOf(".gsm") > 0)
					{
						uploadFileContentType = "audio/x-gsm";
					}
					else if(fileName.indexOf(".ogg") > 0)
					{
						uploadFileContentType = "audio/ogg";
					}

					if(uploadFileContentType.length() < 1)
					{
						try
						{
							// The JDK's file name map may return null, which the next check turns
							// into application/octet-stream.
							uploadFileContentType = URLConnection.guessContentTypeFromName(uploadFile.getName());
						}
						catch(Throwable t){}
					}

					if(uploadFileContentType == null || uploadFileContentType.length() < 1)
					{
						uploadFileContentType = "application/octet-stream";
					}

					pw.append("Content-Type: " + uploadFileContentType).append(crlf);
					pw.append("Content-Transfer-Encoding: binary").append(crlf);
					pw.append(crlf).flush();

					offs = 64310;

					///----------------------------------------------------------------
					
					while(trycount <= 4)
					{
						try
						{
							offs = 64311;

							// Reset
							if(outs != null)
							{
								try
								{
									outs.close();
								}
								catch(Throwable t){}
								outs = null;
							}

							if(conn != null)
							{
								conn = null;
							}

							offs = 64000;

							// Trace with lastTlsVersion empty and the property set: attempt 1
							// fails, and pass 2 switches TLS while tryphase goes from 0 to 1;
							// attempt 2 fails, and pass 3 runs phases 1, 2 and 3 and ends at 4;
							// when attempt 3 fails, the error is rethrown because tryphase is 4.
							// So there are at most three attempts, and two when the TLS switch is
							// skipped.
							if(trycount > 0)
							{
								if(tryphase == 0)
								{
									if(lastTlsVersion.length() < 1)
									{
										offs = 64001;
										
										String oldtls = tlsVersion;
										
										if(tlsVersion.length() >= 1)
										{
											// Toggle rule: TLS, TLSv1.1 and TLSv1.0 move to
											// TLSv1.2, and any other value moves to the generic
											// TLS, so a failing TLSv1.2 is retried as TLS.
											if(tlsVersion.equalsIgnoreCase("TLS") ||
													tlsVersion.equalsIgnoreCase("TLSv1.1") ||
													tlsVersion.equalsIgnoreCase("TLSv1.0"))
											{
												tlsVersion = "TLSv1.2";
											}
											else
											{
												tlsVersion = "TLS";
											}
										}
										else
										{
											tlsVersion = "TLSv1.2";
										}
										
										if(PhoneCore.setSystemProperty("https.protocols", tlsVersion))
										{
											core.logMessage(5, "EVENT, retry with TLS version: " + tlsVersion + " (old was: " + oldtls + ")");

											changeTls = true;
										}
										else
										{
											// If the property cannot be set, the TLS phase is
											// skipped and this same pass goes on to the url
											// cleanup.
											tryphase++;
										}
									}
									else
									{
										tryphase++;
									}
								}

								///----------------------------------------------------------------

								if(tryphase == 1)
								{
									tryphase++;
								}

								if(tryphase == 2)
								{
									offs = 64002;

									tryphase++;
								}

								if(tryphase == 3)
								{
									offs = 64004;

									// The cleanup runs only when the url holds one of these
									// characters or ends in a recording extension; otherwise the
									// last attempt reuses the same url.
									if(furl.contains("?") || furl.contains("|") ||
											furl.contains("{") || furl.contains("}") ||
											furl.contains("<") || furl.contains(">") ||
											furl.contains("^") ||  furl.contains("'") || furl.contains("\"") || furl.contains("\\")
											|| furl.contains("[") || furl.contains("]") || furl.endsWith(".wav")
											|| furl.endsWith(".mp3") || furl.endsWith(".gsm") || furl.endsWith(".ogg"))
									{
										offs = 64005;

										if(useHttp)
										{
											furl = "https" + furl.substring(4); // restore from forced http
										}

										// Applies the same toggle again, so a TLSv1.2 that became
										// TLS goes back to TLSv1.2 for the cleaned-url attempt.
										if(changeTls)
										{
											if(tlsVersion.length() >= 1)
											{
												if(tlsVersion.equalsIgnoreCase("TLS") ||
														tlsVersion.equalsIgnoreCase("TLSv1.1") ||
														tlsVersion.equalsIgnoreCase("TLSv1.0"))
												{
													tlsVersion = "TLSv1.2";
												}
												else
												{
													tlsVersion = "TLS";
												}
											}
											else
											{
												tlsVersion = "TLSv1.2";
											}

											PhoneCore.setSystemProperty("https.protocols", tlsVersion); // restore changed value
										}

										// The query is trimmed off through core.before before the
										// remaining characters are replaced.
										if(furl.contains("?"))
										{
											furl = core.before(furl, "?", true);
										}

										// replace bad chars

										if(furl.contains("\\"))
										{
											furl = core.replaceAll(furl, "\\", "/", true);
										}

										if(furl.contains("["))
										{
											furl = core.replaceAll(furl, "[", "_", true);
										}

										if(furl.contains("]"))
										{
											furl = core.replaceAll(furl, "]", "_", true);
										}

										if(furl.contains("|"))
										{
											furl = core.replaceAll(furl, "|", "_", true);
										}

										if(furl.contains("{"))
										{
											furl = core.replaceAll(furl, "{", "_", true);
										}

										if(furl.contains("}"))
										{
											furl = core.replaceAll(furl, "}", "_", true);
										}

										if(furl.contains("<"))
										{
											furl = core.replaceAll(furl, "<", "_", true);
										}

										if(furl.contains(">"))
										{
											furl = core.replaceAll(furl, ">", "_", true);
										}

										if(furl.contains("'"))
										{
											furl = core.replaceAll(furl, "'", "_", true);
										}

										if(furl.contains("\""))
										{
											furl = core.replaceAll(furl, "\"", "_", true);
										}

										if(furl.contains("^"))
										{
											furl = core.replaceAll(furl, "^", "_", true);
										}

										if(furl.endsWith(".wav") || furl.endsWith(".mp3")
												|| furl.endsWith(".gsm") || furl.endsWith(".ogg")) // cut the file name from the path
										{
											int idxslash = furl.lastIndexOf("/");
											if(idxslash > 9)
											{
												furl = furl.substring(0,idxslash);
											}
										}

										core.logMessage(5, "EVENT, retry with changed http path: " + furl);
									}
								}

								tryphase++;

								offs = 64006;
							}

							///----------------------------------------------------------------

							offs = 65000;

							// An http or https url gives an HttpURLConnection, which the casts
							// below need.
							conn = (new URL(furl)).openConnection();

							offs = 65001;

							conn.setDoOutput(true);

							offs = 65002;

							// Each attempt may wait 10 s to connect, and each read may wait 20 s.
							conn.setConnectTimeout(10000);  // ms connect
							conn.setAllowUserInteraction(false);
							conn.setReadTimeout(20000); // ms read

							// The X- headers carry the resolved name and the call details; empty
							// strings go out as empty header values.
							conn.setRequestProperty("X-type", "fileupload");

							conn.setRequestProperty("X-filename", fileName);

							conn.setRequestProperty("X-user", userName);
							conn.setRequestProperty("X-caller", callerId);
							conn.setRequestProperty("X-called", calledId);
							conn.setRequestProperty("X-callid", callId);
							conn.setRequestProperty("X-server", core.translate(core.lookupString(5343)));

							conn.setRequestProperty("Content-Type", 
									"multipart/form-data; boundary=" + boundary);

							offs = 6007;

							try
							{
								// httpUploadMode: nonzero values below 3 use a fixed length,
								// always for 2 and for the others only above 5 MiB (5242880
								// bytes); 3 uses 1 MiB chunks for files of 5 MiB or more, and 4
								// always does; any other value leaves the connection's default
								// handling.
								if(core.httpUploadMode != 0 && core.httpUploadMode < 3)
								{
									long flen = core.fileLength(filePath);

									// flen must fit an int, because the fixed length is passed as
									// an int here.
									if(flen > 0 && flen < Integer.MAX_VALUE - 1)
									{
										// The fixed length counts the multipart headers and the closing boundary too.
										if(core.httpUploadMode == 2 || flen > 5 * 1048576)
										{
											core.logMessage(5, "EVENT, http set precalculated content length " + PhoneCore.intToStr(flen));

											((HttpURLConnection)conn).setFixedLengthStreamingMode((int)flen + head.toString().getBytes(uploadCharset).length
													+ (crlf + "--" + boundary + "--" + crlf).length());
										}
									}
									else
									{
										core.logMessage(5, "EVENT, http (warn) content length was not preset " + PhoneCore.intToStr(flen));									
									}
								}
								else if(core.httpUploadMode == 3 || core.httpUploadMode == 4)
								{
									boolean doChunked = true;
									long flen = -2;
									if(core.httpUploadMode == 3)
									{
										flen = core.fileLength(filePath);

										if(flen < 5 * 1048576)
										{
											doChunked = false;
										}
									}
									if(doChunked)
									{
										core.logMessage(5, "EVENT, http set chuned streaming " + PhoneCore.intToStr(flen));

										((HttpURLConnection)conn).setChunkedStreamingMode(1024*1024);
									}
									else
									{
										core.logMessage(5, "EVENT, http (warn) not set chuned streaming " + PhoneCore.intToStr(flen));									
									}
								}
							}
							catch(Throwable t)
							{
								// A failed mode setting is only logged, and the upload goes on.
								core.logWarning(5, "http apply httpuploadmode", t);
							}

							offs = 65003;

							// Getting the output stream opens the connection, so a failure here
							// counts as a failed attempt for the retry logic.
							outs = conn.getOutputStream();
						}
						catch (Throwable e)
						{
							core.logWarning(5, "upload error cannot open url oop: " + PhoneCore.intToStr(offs) + " at trycount: " + PhoneCore.intToStr(trycount) + " url: " + furl + " short: " + fileName, e);

							// Retries stop early when the core is stopping or aborted, or once
							// trycount reaches 4 or tryphase reaches 4; the rethrown error goes to
							// the catch that sends the failure event.
							if(trycount < 4 && tryphase < 4)
							{
								if(PhoneCore.stopping || core.aborted)
								{
									throw e;
								}
								else
								{
									trycount++;
									continue;
								}
							}
							else
							{
								throw e;
							}
						}
						///----------------------------------------------------------------

						break;
					}


					///----------------------------------------------------------------

					offs = 6003;

					// This writer and the raw byte copy share outs, so each side is flushed before
					// the other writes, which keeps text and binary in order.
					pw = new PrintWriter(new OutputStreamWriter(outs, uploadCharset), true);  

					pw.append(head.toString()).flush();

					///----------------------------------------------------------------

					core.waitForFile(filePath, 40000L);

					bufi = new BufferedInputStream(new FileInputStream(filePath));

					offs = 6008;
					int totwritten = 0;

					offs = 11;

					// The read buffer is 2 KiB; totwritten counts only file bytes, not the
					// multipart text.
					int uploadlen = 2 * 1024;
					byte[] uploadbuff = new byte[uploadlen];

					int readBytes = 0;

					while ((readBytes = bufi.read(uploadbuff, 0, uploadlen)) != -1)
					{
						outs.write(uploadbuff, 0, readBytes);
						totwritten += readBytes;
					}

					offs = 6009;

					try
					{
						outs.flush();
					}
					catch(Throwable t)
					{
						core.logWarning(5, "http upload flush a", t);
					}				

					// The CRLF ends the file part, and the boundary with a trailing "--" closes
					// the multipart body.
					pw.append(crlf).flush();
					pw.append("--" + boundary + "--").append(crlf).flush();

					offs = 6010;

					try
					{
						pw.flush();
					}
					catch(Throwable t)
					{
						core.logWarning(5, "http upload flush b", t);
					}

					try
					{
						outs.flush();
					}
					catch(Throwable t)
					{
						core.logWarning(5, "http upload flush c", t);
					}

					try
					{
						// Reading the response code completes the request and waits for the
						// server's answer.
						httpCode =  ((HttpURLConnection)conn).getResponseCode();

						core.logMessage(5, "EVENT, http response: " + PhoneCore.intToStr(httpCode));

					}
					catch(Throwable t)
					{
						core.logWarning(4, "http upload cannot obtain response code", t);
						throw t; // without an answer the upload is not known to have arrived
					}

					offs = 6011;

					// Codes from 400 to 699 count as failure, as does an unreadable response code
					// (thrown above).
					if(httpCode < 400 || httpCode >= 700)
					{
						if(totwritten > 0)
						{
							uploadOk = true;
							
							// Remembering the version makes later uploads start with it and skip
							// the TLS switch.
							if(tlsVersion.length() > 0)
							{
								lastTlsVersion = tlsVersion;
							}
							
							if(core.keepFilesOnFail > 0 && core.pendingUploads.length() > 0)
							{
								// Removes the name and path entry the constructor added.
								core.pendingUploads = core.pendingUploads.replace(queued, "");
								core.configStore.asynccfgsave = PhoneCore.now();
							}

							// The url is escaped with escapeField because it is placed inside a
							// comma-separated event.
							core.sendEvent("VREC,-1,3,3," + PhoneCore.escapeField(furl) + ",uploaded " + PhoneCore.intToStr(totwritten) + " bytes,AUTO");

							core.logMessage(core.defaultLogLevel, "EVENT, http upload finished successfully " + PhoneCore.intToStr(totwritten) + " bytes for http upload to: " + furl + " from file: " + filePath + " (" + fileName + ")");
						}
						else
						{
							core.sendEvent("VREC,-1,4,3," + PhoneCore.escapeField(furl) + ",no upload data,AUTO");

							core.logMessage(core.defaultLogLevel, "WARNING, http no data uploaded " + PhoneCore.intToStr(totwritten) + " bytes for http upload to: " + furl + " from file: " + filePath + " (" + fileName + ") to " + furl);

						}
					}
					else
					{
						core.sendEvent("VREC,-1,4,3," + PhoneCore.escapeField(furl) + ",server response code " + PhoneCore.intToStr(httpCode) + ",AUTO");

						core.logMessage(core.defaultLogLevel, "WARNING, http upload server response code is " + PhoneCore.intToStr(httpCode) + " with data uploaded " + PhoneCore.intToStr(totwritten) + " bytes for http upload to: " + furl + " from file: " + filePath + " (" + fileName + ")");

					}
				}
				catch (Throwable e)
				{
					if(e != null)
					{
						// Any error from url building up to the response code ends here; offs in
						// the log shows the last stage reached.
						core.sendEvent("VREC,-1,4,3," + PhoneCore.escapeField(furl) + "," + PhoneCore.escapeField("upload error7 " + e.getMessage()) + ",AUTO");
					}
					else
					{
						core.sendEvent("VREC,-1,4,3," + PhoneCore.escapeField(furl) + ",upload error6,AUTO");
					}

					core.logException(2, "http upload error1 to " + furl + " (" + fileName + " " + PhoneCore.intToStr(offs) + ")", e);
				}

				try
				{
					// The file stream, the connection output and the writer are closed in that
					// order, each close guarded so that one failure does not stop the rest.
					if(bufi != null)
					{
						try
						{
							bufi.close();
						}
						catch(Throwable t){}
						bufi = null;								
					}

					if(outs != null)
					{
						try
						{
							outs.close();
						}
						catch(Throwable t){}
						outs = null;
					}

					if(pw != null)
					{
						try
						{
							pw.close();
						}
						catch(Throwable t){}
						pw = null;
					}

					bufi = null;

					conn = null;
					outs = null;
				}
				catch(Throwable t)
				{
					core.logWarning(5, "http upload close err " + fileName, t);
				}
			}
			catch(Throwable t)
			{

				// Reached by errors outside the upload try, such as from setStage or the TLS
				// setup; furl may still be empty then.
				if(t != null)
				{
					core.sendEvent("VREC,-1,4,3," + PhoneCore.escapeField(furl) + "," + PhoneCore.escapeField("upload error x " + t.getMessage()) + ",AUTO");
				}
				else
				{
					core.sendEvent("VREC,-1,4,3," + PhoneCore.escapeField(furl) + ",upload error x,AUTO");
				}

				core.logException(2, "http upload error4 " + fileName, t);
			}


			try
			{
				// Deletion needs a fallbackTarget instance with uploadMode 2, plus success, or
				// keepFilesOnFail below 1, or a retry with keepFilesOnFail below 2. Example: a
				// failed retry with keepFilesOnFail 1 deletes the file, and with 2 keeps it.
				if(fallbackTarget && uploadMode == 2 && (uploadOk || core.keepFilesOnFail < 1 || (retry && core.keepFilesOnFail < 2)))
				{
					core.logMessage(5, "EVENT, removing local file " + filePath);

					core.deleteFile(filePath);

					// Also deletes the names withExtension builds for the four recording
					// extensions, then clears core.lastFile.
					core.deleteFile(core.withExtension(filePath, "wav"));
					core.deleteFile(core.withExtension(filePath, "mp3"));
					core.deleteFile(core.withExtension(filePath, "ogg"));
					core.deleteFile(core.withExtension(filePath, "gsm"));

					core.lastFile = "";
				}
				else
				{
					// A failed first attempt stays queued; the contains check stops the entry from
					// being added twice, since the constructor may already have added it.
					if(!uploadOk && core.keepFilesOnFail > 0 && !retry)
					{
						core.logMessage(5, "EVENT, not removing local file h on fail and later retry: " + filePath);

						if(!core.pendingUploads.contains(queued))
						{
							core.pendingUploads += queued;
							core.configStore.asynccfgsave = PhoneCore.now();									
						}
					}
					else
					{
						core.logMessage(5, "EVENT, not removing local file i on cfg keep (" + PhoneCore.intToStr(uploadMode) + " / " + PhoneCore.intToStr(core.retryPolicy) + ") " + filePath);
					}
				}

			}
			catch(Throwable t)
			{
				core.logException(2, "http upload error5 " + fileName, t);
			}
		}
		catch(Throwable t)
		{
			// Last resort when the failure handling itself throws, for example with a null core.
			PhoneCore.reportFatal("FATALCATCH: hv564ddsdhhh");
		}

	} //run

} // HttpUploader
